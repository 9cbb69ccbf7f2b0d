/*
 * Shows a menu panel leading to the SISPA reports list, an agency operations submenu for "sispa",
 * or back to the screen it was opened from. The panel's size and position come from
 * ScreenUiHelper, worked out from field_22789 and field_22790 both when buttons are placed in
 * method_25426 and again on every method_25394 call. The buttons and the drawn panel line up only
 * while both methods use the same helper calls and constants. Each child screen receives this
 * instance as its parent, so leaving it returns here.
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
public final class SiapHubScreen extends class_437 {
    private static final class_2960 LOGO_JPN =
            class_2960.method_60655("idcardm", "textures/gui/logo_jpn.png");
    /**
     * Desired panel size handed to ScreenUiHelper's responsive sizing, which works out the actual
     * width and height from the current field_22789 and field_22790.
     */
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 196;
    /**
     * Screen that method_25419 switches back to.
     */
    private final class_437 parent;

    public SiapHubScreen(class_437 parent) {
        super(class_2561.method_43470("SIAP / SISPA Menu"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Called at the start of every method_25426 run, before any button is added.
        ScreenUiHelper.requestShiftSnapshot();
        // Buttons are laid out against the same responsive panel size used for drawing, with
        // offsets measured from the panel top.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Rows sit at top+56, top+86 and top+144, while method_25394 draws text at top+120 and
        // passes top+136 and top+148 to drawAgencyFlavor, so moving a row here means checking
        // those drawing offsets too.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("SISPA Reports"), b -> this.field_22787.method_1507(new SispaReportsScreen(this)))
                .method_46434(left, top + 56, panelWidth, 22).method_46431());
        // The five booleans are passed positionally as true, true, false, true, false, so their
        // order must match the AgencyOpsSubmenuScreen constructor.
        this.method_37063(class_4185.method_46430(ScreenUiHelper.opsButtonLabel("SISPA"),
                        b -> this.field_22787.method_1507(new AgencyOpsSubmenuScreen(this, "sispa", "SISPA", true, true, false, true, false)))
                .method_46434(left, top + 86, panelWidth, 24).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
                .method_46434(left, top + 144, panelWidth, 22).method_46431());
    }

    @Override
    public void method_25419() {
        // field_22787 is checked first, so a call made while it is null changes nothing.
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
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
        // The same four helper calls as in method_25426, repeated each frame so the drawing
        // follows the current field_22789 and field_22790.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Three stacked fills step inward by 2 on each side; the bottom edge rises from 4 to 6 to
        // 8 above panelHeight. A header strip follows down to top+20, then a translucent inner
        // area from top+26 to 44 above the bottom, which is top+152 when panelHeight is 196.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight - 4, 0xAA0B0E10);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight - 6, 0xCC1B2220);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight - 8, 0xDD24302D);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 20, 0xDD235067);
        guiGraphics.method_25294(left, top + 26, left + panelWidth, top + panelHeight - 44, 0x55203541);
        // Widgets are drawn after the fills but before the logo and text, so the fills stay behind
        // the buttons and everything drawn below sits on top.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(LOGO_JPN, left + 4, top + 2, 0.0F, 0.0F, 22, 22, 22, 22);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("SIAP / SISPA Tablet"), left + (panelWidth / 2), top + 8, 0xFFFFFF);
        // The ribbon starts at top+28, just inside the inner area that begins at top+26.
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "sispa", left, top + 28, panelWidth);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "UI SISPA asal dikekalkan. Dashboard duty diasingkan untuk ops staff.", left, top + 120, panelWidth, 0xCFE8FF);
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, "sispa", left, top, panelWidth, top + 136, top + 148);
    }
}
