/*
 * Builds the workshop tablet hub: a right-aligned, vertically centered panel with a column of
 * buttons that each open a workshop sub-screen, plus a header, status ribbon, flavor text and the
 * latest agency action. method_25426 places the buttons and method_25394 draws the fills using the
 * same ScreenUiHelper layout calls, so the two line up each frame. Every sub-screen gets this
 * screen as its parent, and closing the hub reopens the screen that opened it.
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
public final class BengkelHubScreen extends class_437 {
    /**
     * Base panel size. responsivePanelWidth and responsivePanelHeight adapt it to the current
     * window, so layout code uses panelWidth() and panelHeight() rather than these constants.
     */
    private static final int PANEL_WIDTH = 308;
    private static final int PANEL_HEIGHT = 280;

    private static final class_2960 ICON_BENGKEL = class_2960.method_60655("idcardm", "textures/item/idm_tablet.png");

    /**
     * Screen that method_25419 reopens. The constructor does not check it, so whatever was passed
     * in is what gets reopened.
     */
    private final class_437 parent;

    public BengkelHubScreen(class_437 parent) {
        super(class_2561.method_43470("Bengkel Hub"));
        this.parent = parent;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // When ScreenUiHelper.forwardMovementKey reports true, the press returns false and never
        // reaches the superclass, so widget and escape handling are skipped for that key. The
        // release handler below does the same, passing false as the last argument.
        if (ScreenUiHelper.forwardMovementKey(this.field_22787, keyCode, scanCode, true)) {
            return false;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        if (ScreenUiHelper.forwardMovementKey(this.field_22787, keyCode, scanCode, false)) {
            return false;
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    protected void method_25426() {
        // Runs on every init, including the re-init after a window resize, before the buttons are
        // rebuilt.
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // The four navigation buttons sit 24 pixels apart, starting 54 pixels below the panel top.
        // That leaves room for the header, ribbon and hint line that method_25394 draws above
        // them.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("1. Detect Kenderaan"), b ->
                this.field_22787.method_1507(new BengkelVehicleScreen(this, BengkelVehicleScreen.Mode.DETECT)))
            .method_46434(left, top + 54, panelWidth, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("2. Senarai Tunda"), b ->
                this.field_22787.method_1507(new BengkelVehicleScreen(this, BengkelVehicleScreen.Mode.TOWED)))
            .method_46434(left, top + 78, panelWidth, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("3. Rekod Tunda"), b ->
                this.field_22787.method_1507(new BengkelVehicleScreen(this, BengkelVehicleScreen.Mode.HISTORY)))
            .method_46434(left, top + 102, panelWidth, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("4. Vehicle Map"), b ->
                this.field_22787.method_1507(new BengkelVehicleMapScreen(this)))
            .method_46434(left, top + 126, panelWidth, 20)
            .method_46431());

        // This button is 22 pixels tall, so it ends at top + 172. The boolean flags are passed to
        // AgencyOpsSubmenuScreen exactly as written.
        this.method_37063(class_4185.method_46430(ScreenUiHelper.opsButtonLabel("Bengkel"), b ->
            this.field_22787.method_1507(new AgencyOpsSubmenuScreen(this, "bengkel", "Bengkel", true, true, false, true, false)))
            .method_46434(left, top + 150, panelWidth, 22)
            .method_46431());

        // Placed at top + 244, below the flavor text block drawn from top + 212.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.close"), b -> this.method_25419())
            .method_46434(left, top + 244, panelWidth, 20)
            .method_46431());
    }

    @Override
    public void method_25419() {
        // Without a client there is no screen to switch to, so closing does nothing in that case.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while the tablet is open.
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
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // The outer border reaches 8 pixels past the panel and the body 6 pixels. The header band
        // runs from 6 pixels above the top to top + 20, behind the icon at top + 4 and the title
        // at top + 7.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA101010);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xAA181C1A);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 20, 0xAA6A4B22);

        // The superclass pass draws the buttons over the fills, and the icon and text drawn after
        // it sit on top of both.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        // Draws the whole 16x16 texture scaled to 12x12.
        guiGraphics.method_25290(ICON_BENGKEL, left + 8, top + 4, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_25300(this.field_22793, "Tablet Bengkel", left + (panelWidth / 2), top + 7, 0xFFFFFF);

        // The badge, the ribbon at top + 24 and the hint at top + 40 fill the gap above the first
        // button at top + 54.
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, "bengkel", left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "bengkel", left, top + 24, panelWidth);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
            "Detect + Vehicle Map untuk jejak kenderaan Automobility ikut radius besar.",
            left,
            top + 40,
            panelWidth,
            0xFFE7C0);
        // Flavor text is bounded between top + 212 and top + 224, below the last button and above
        // the tablet note and the recent-action line.
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, "bengkel", left, top, panelWidth, top + 212, top + 224);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
            "Tablet ini disediakan untuk workflow roleplay yang lebih laju.",
            left,
            top + 228,
            panelWidth,
            0xD8E6FF);
        // recentAgencyAction is queried on every frame instead of once at init.
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
            "Recent: " + ScreenUiHelper.recentAgencyAction("bengkel"),
            left,
            top + 240,
            panelWidth,
            0xD8E6FF);
    }

    /**
     * Recomputed on each call from the current window width, so init and render agree after a
     * resize.
     */
    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }
}
