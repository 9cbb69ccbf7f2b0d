/*
 * Builds the JPN hub menu, whose buttons open sub-screens that receive this screen as their
 * parent, while the back button returns to this screen's own parent. Panel size depends on the
 * window and is computed the same way in method_25426 and method_25394, so the buttons and the
 * drawn panel stay aligned. Layout also calls ScreenUiHelper.requestShiftSnapshot before placing
 * buttons. Rendering draws layered fills first, then the widgets, then the logo, title, rank
 * badge, status ribbon and hint text over them.
 */
package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class JpnHubScreen extends class_437 {
    private static final class_2960 LOGO_JPN = class_2960.method_60655("idcardm", "textures/gui/logo_jpn.png");
    /**
     * Base size handed to the responsive helpers; the drawn size can differ and is what both
     * layout and drawing use.
     */
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 268;
    private final class_437 parent;

    public JpnHubScreen(class_437 parent) {
        super(class_2561.method_43470("JPN Menu"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Called on every layout pass, before any button is placed.
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // openJpnAdmin runs when the button is clicked, so the front target is looked up at that
        // moment rather than when the menu opened.
        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Daftar IC"), b -> this.field_22787.method_1507(openJpnAdmin()))
                        .method_46434(left, top + 48, panelWidth, 22)
                        .method_46431()
        );

        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Daftar SSM (Lesen Perniagaan)"), b -> this.field_22787.method_1507(new JpnBusinessLicenseScreen(this)))
                        .method_46434(left, top + 74, panelWidth, 22)
                        .method_46431()
        );

        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("SISPA Reports"), b -> this.field_22787.method_1507(new SispaReportsScreen(this)))
                        .method_46434(left, top + 100, panelWidth, 22)
                        .method_46431()
        );

        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Kad Kahwin"), b -> this.field_22787.method_1507(new MarriageHubScreen(this)))
                        .method_46434(left, top + 126, panelWidth, 22)
                        .method_46431()
        );

        // This button is 24 tall and leaves a 6 pixel gap after the one above (126 + 22 = 148),
        // while the others leave 4 pixels.
        this.method_37063(
                class_4185.method_46430(opsButtonLabel(), b -> this.field_22787.method_1507(new JpnOpsSubmenuScreen(this)))
                        .method_46434(left, top + 154, panelWidth, 24)
                        .method_46431()
        );

        // Placed from the responsive height, so it follows the bottom edge of the drawn panel.
        this.method_37063(
                class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
                        .method_46434(left, top + panelHeight - 30, panelWidth, 22)
                        .method_46431()
        );
    }

    @Override
    public void method_25419() {
        // With no client set, nothing happens and this screen stays open.
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public boolean shouldBlurBackground() {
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
        // The panel drawn here uses the responsive size, and init places buttons using the same
        // responsive size. Layout changes need both kept in step.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Fills step inward by 2 pixels per layer at the sides (8, 6, 4) and upward at the bottom
        // (-4, -6, -8), then a header band ends at top+20 and an inner area runs from top+26 to
        // panelHeight-44.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight - 4, 0xAA0B0E10);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight - 6, 0xCC1B2220);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight - 8, 0xDD24302D);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 20, 0xDD2A514A);
        guiGraphics.method_25294(left, top + 26, left + panelWidth, top + panelHeight - 44, 0x55243A35);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(LOGO_JPN, left + 4, top + 2, 0.0F, 0.0F, 22, 22, 22, 22);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("JPN Tablet Menu"), left + panelWidth / 2, top + 8, 0xFFFFFF);
        // Drawn after the widgets so the badge and ribbon stay visible above the buttons.
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, "jpn", left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "jpn", left, top + 28, panelWidth);
        // Placed at top+182, just below the ops button, which ends at 154 + 24 = 178.
        ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                "Atas: urusan client. Bawah: operasi pengguna tablet (Ops).",
                left,
                top + 182,
                panelWidth,
                0xC8D6FF
        );
    }

    /**
     * A blank front target gives an empty source label; otherwise the label "Front Target" is
     * passed along with the name.
     */
    private JpnAdminScreen openJpnAdmin() {
        String target = ScreenUiHelper.resolveFrontTargetPlayerName(this.field_22787);
        return new JpnAdminScreen(this, target, false, target.isBlank() ? "" : "Front Target");
    }

    private String opsLabel() {
        return "Dashboard Duty JPN";
    }

    /**
     * Joins three styled parts: the brackets share one formatting pair and the label uses a
     * different one, so the label stands out from the other buttons.
     */
    private class_2561 opsButtonLabel() {
        String label = opsLabel();
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470("[").method_27695(new class_124[]{class_124.field_1065, class_124.field_1067}))
                .method_10852(class_2561.method_43470(label).method_27695(new class_124[]{class_124.field_1075, class_124.field_1067}))
                .method_10852(class_2561.method_43470("]").method_27695(new class_124[]{class_124.field_1065, class_124.field_1067}));
    }
}
