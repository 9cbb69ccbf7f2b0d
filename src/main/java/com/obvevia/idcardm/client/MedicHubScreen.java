/*
 * Shows the medic tablet's hub menu. Two buttons open MedicServicesScreen in record mode or
 * operation mode, one opens the shared agency ops submenu for "medic", and a close button returns
 * to the parent screen. Widget setup and drawing both get the size from panelWidth() and
 * panelHeight(), so the buttons and the fills line up. Drawing also shows the shift badge, hub
 * ribbon and flavor text, whether a mod with id "medic" is loaded, and an unread-count badge fed
 * by TabletInboxClientState.
 */
package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class MedicHubScreen extends class_437 {
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 340;
    private static final class_2960 ICON_MEDIC = class_2960.method_60655("idcardm", "textures/item/medic_tablet.png");
    private final class_437 parent;

    public MedicHubScreen(class_437 parent) {
        super(class_2561.method_43470("Medic Tablet Menu"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Requested each time the widgets are built, before any button exists; the badge and
        // ribbon in method_25394 use the same "medic" key.
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Both entries go through openMedicScreen, which works out the front target when the
        // button is clicked, not when the widgets are built; false here picks record mode.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("1. Rekod JKRK"), button ->
                this.field_22787.method_1507(openMedicScreen(false))
            )
            .method_46434(left, top + 44, panelWidth, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("2. Operasi Pesakit"), button ->
                this.field_22787.method_1507(openMedicScreen(true))
            )
            .method_46434(left, top + 68, panelWidth, 20)
            .method_46431());
        // Opens the shared agency ops submenu with the key "medic", the label "Medic", four true
        // flags and a final false one.
        this.method_37063(class_4185.method_46430(ScreenUiHelper.opsButtonLabel("Medic"), button ->
                this.field_22787.method_1507(new AgencyOpsSubmenuScreen(this, "medic", "Medic", true, true, true, true, false))
            )
            .method_46434(left, top + 92, panelWidth, 22)
            .method_46431());
        // Placed at the fixed offset top + 300, unlike the base height of 340, which goes through
        // the responsive helper.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.close"), button -> this.method_25419())
            .method_46434(left, top + 300, panelWidth, 20)
            .method_46431());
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
        // Later fills paint over earlier ones: borders 8, 6 and 4 pixels out, then a header strip
        // from top - 4 down to top + 24.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA0B0F10);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xCC182126);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight + 4, 0xD0242D33);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 24, 0xD0275D6B);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_25290(ICON_MEDIC, left + 8, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("JKRK Tablet Menu"), left + panelWidth / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, "medic", left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "medic", left + 8, top + 28, panelWidth - 16);
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, "medic", left + 8, top, panelWidth - 16, top + 240, top + 252);
        // The loader is asked on every draw, so the text always reflects the current loader state.
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Medic! mod: " + (FabricLoader.getInstance().isModLoaded("medic") ? "ON" : "OFF"), left + 8, top + 264, panelWidth - 16, 0xBFD7CF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Treatment utama: bandage, plaster, med_kit, painkillers, salve, splint.", left + 8, top + 276, panelWidth - 16, 0xBFD7CF);
        // Drawn last so the badge sits over the ops button it overlaps.
        drawInboxBadge(guiGraphics, left, top);
    }

    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }

    /**
     * When no front target is found, the name and label are both blank; otherwise the label is
     * "Front Target". The fourth argument is always false from this hub.
     */
    private MedicServicesScreen openMedicScreen(boolean operationMode) {
        String target = ScreenUiHelper.resolveFrontTargetPlayerName(this.field_22787);
        return new MedicServicesScreen(this, operationMode, target, false, target.isBlank() ? "" : "Front Target");
    }

    /**
     * Draws nothing when the count is zero or below. The badge is 26 × 12, 36 pixels in from the
     * right edge at top + 96, on the ops button row. The text is centred at badgeLeft + 13 and
     * capped, so 150 unread shows "99".
     */
    private void drawInboxBadge(class_332 guiGraphics, int left, int top) {
        int unread = TabletInboxClientState.unreadCount("medic");
        if (unread <= 0) {
            return;
        }
        int badgeLeft = left + panelWidth() - 36;
        int badgeTop = top + 96;
        guiGraphics.method_25294(badgeLeft, badgeTop, badgeLeft + 26, badgeTop + 12, 0xD0A82B2B);
        guiGraphics.method_25300(this.field_22793, Integer.toString(Math.min(unread, 99)), badgeLeft + 13, badgeTop + 2, 0xFFFFFF);
    }
}
