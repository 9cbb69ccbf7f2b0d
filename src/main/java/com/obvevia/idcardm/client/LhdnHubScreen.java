/*
 * Shows the LHDN tax hub: a panel whose size follows the window. It has one button that opens the
 * staff tax audit screen, one that opens the agency ops submenu for "lhdn", and a back button that
 * returns to the parent screen. Init and render each recompute the same responsive width, height,
 * left and top from the window size. The buttons and the painted panel line up only while both
 * keep making the same helper calls. Render adds a logo, a status ribbon, a hint line and agency
 * flavour text over the fills.
 */
package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class LhdnHubScreen extends class_437 {
    private static final class_2960 LOGO_JPN = class_2960.method_60655("idcardm", "textures/gui/logo_jpn.png");

    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 196;

    private final class_437 parent;

    public LhdnHubScreen(class_437 parent) {
        super(class_2561.method_43470("LHDN Menu"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Asks for fresh shift data each time the buttons are laid out.
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Button offsets leave room above for the header band and for the status ribbon drawn at
        // top + 28.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Audit Tunggakan Staff"), b -> this.field_22787.method_1507(new TaxStatusScreen(this, "LHDN Audit Staff")))
                .method_46434(left, top + 56, panelWidth, 22).method_46431());
        // Passes this screen as parent so that backing out of the submenu returns here.
        this.method_37063(class_4185.method_46430(
                        ScreenUiHelper.opsButtonLabel("LHDN"),
                        b -> this.field_22787.method_1507(new AgencyOpsSubmenuScreen(this, "lhdn", "LHDN", true, true, false, true, false)))
                .method_46434(left, top + 86, panelWidth, 24).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left, top + 144, panelWidth, 22).method_46431());
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        // Keeps the game running while the hub is open.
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
        // The background uses the responsive panel size, recomputed every frame. The buttons use
        // the same responsive panel size, computed in init.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Unlike the JPN panel, these fills stop short of the panel bottom, by 4, 6 and 8 pixels.
        // The amber header band spans top - 4 to top + 20. A translucent inset runs from top + 26
        // to 44 pixels above the bottom.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight - 4, 0xAA0B0E10);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight - 6, 0xCC1B2220);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight - 8, 0xDD24302D);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 20, 0xDD64541F);
        guiGraphics.method_25294(left, top + 26, left + panelWidth, top + panelHeight - 44, 0x553A3020);
        // Buttons draw over the fills, and the logo and text drawn after them stay on top.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        // This draws the whole 64x64 texture scaled to 22x22.
        guiGraphics.method_25290(LOGO_JPN, left + 4, top + 2, 0.0F, 0.0F, 22, 22, 22, 22);
        // The title is centred on the panel's midpoint in the header band, to the right of the
        // 22-pixel logo at left + 4.
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("LHDN / Tax Tablet"), left + (panelWidth / 2), top + 8, 0xFFFFFF);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "lhdn", left, top + 28, panelWidth);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Tablet LHDN fokus pada audit tunggakan, hasil, dan operasi staff.", left, top + 120, panelWidth, 0xF0D9A8);
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, "lhdn", left, top, panelWidth, top + 136, top + 148);
    }
}
