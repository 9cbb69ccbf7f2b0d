package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Hub for the polis sections. Every screen opened from here gets this screen as its parent, so
 * backing out of a section lands here again.
 */
@Environment(EnvType.CLIENT)
public class PolisHubScreen extends class_437 {
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 312;
    private static final class_2960 ICON_POLIS = class_2960.method_60655("idcardm", "textures/item/polis_tablet.png");
    private final class_437 parent;

    public PolisHubScreen(class_437 parent) {
        super(class_2561.method_43470("Polis Tablet Menu"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Called on every run of method_25426, before any button is built.
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        // method_25394 recomputes left and top with the same helpers. Buttons and the drawn panel
        // line up only while both places use the same calls.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Buttons stack in 24-pixel steps starting at top+44. The band from top+28 is left for the
        // status ribbon drawn in method_25394.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("1. Semak Profil"), b -> this.field_22787.method_1507(openSection(PolisDatabaseScreen.Section.CHECK)))
                .method_46434(left, top + 44, panelWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("2. Tanda Flag"), b -> this.field_22787.method_1507(openSection(PolisDatabaseScreen.Section.FLAGS)))
                .method_46434(left, top + 68, panelWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("3. Rekod / Wanted"), b -> this.field_22787.method_1507(openSection(PolisDatabaseScreen.Section.RECORDS)))
                .method_46434(left, top + 92, panelWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("4. Laporan Polis"), b -> this.field_22787.method_1507(new PolisReportsScreen(this)))
                .method_46434(left, top + 116, panelWidth, 20).method_46431());
        // This button is 22 tall instead of 20, so the stack ends at top+162.
        this.method_37063(class_4185.method_46430(ScreenUiHelper.opsButtonLabel("Polis"), b -> this.field_22787.method_1507(
                        new AgencyOpsSubmenuScreen(this, "polis", "Polis", true, true, true, true, false)))
                .method_46434(left, top + 140, panelWidth, 22).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.close"), b -> this.method_25419())
                .method_46434(left, top + 272, panelWidth, 20).method_46431());
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Three fills, each inset 2 pixels from the last, form a layered frame. The header band
        // (top-4 to top+24) goes over them. All of this is drawn before super so the widgets paint
        // on top.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA11101B);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xCC222034);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight + 4, 0xD02F2B46);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 24, 0xD043315E);
        // The icon, title and badges come after super so they sit above the buttons.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_25290(ICON_POLIS, left + 8, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Polis Tablet Menu"), left + (panelWidth / 2), top + 8, 0xFFFFFF);
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, "polis", left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "polis", left + 8, top + 28, panelWidth - 16);
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, "polis", left + 8, top, panelWidth - 16, top + 252, top + 264);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Ops Polis dikompilasi dalam [Dashboard Duty Polis].", left + 8, top + 276, panelWidth - 16, 0xC9C5E6);
        drawInboxBadge(guiGraphics, left, top);
    }

    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }

    /**
     * RECORDS always opens with no target. The other sections prefill the name from the front
     * target, and lock it with source "Front Target" only when that name is non-blank.
     */
    private PolisDatabaseScreen openSection(PolisDatabaseScreen.Section section) {
        if (section == PolisDatabaseScreen.Section.RECORDS) {
            return new PolisDatabaseScreen(this, section, true);
        }
        String target = ScreenUiHelper.resolveFrontTargetPlayerName(this.field_22787);
        boolean locked = !target.isBlank();
        String source = locked ? "Front Target" : "";
        return new PolisDatabaseScreen(this, section, true, target, locked, source);
    }

    /**
     * Draws nothing when the unread count is zero or negative.
     */
    private void drawInboxBadge(class_332 guiGraphics, int left, int top) {
        int unread = TabletInboxClientState.unreadCount("polis");
        if (unread <= 0) {
            return;
        }
        // The badge's right edge is at left+panelWidth-10. Its rows top+120 to top+132 fall inside
        // the fourth button's row (top+116 to top+136).
        int badgeLeft = left + panelWidth() - 36;
        int badgeTop = top + 120;
        guiGraphics.method_25294(badgeLeft, badgeTop, badgeLeft + 26, badgeTop + 12, 0xD0A82B2B);
        // The count is capped at 99 so at most two digits go in the 26-pixel badge. For example,
        // 140 unread shows "99".
        guiGraphics.method_25300(this.field_22793, Integer.toString(Math.min(unread, 99)), badgeLeft + 13, badgeTop + 2, 0xFFFFFF);
    }
}
