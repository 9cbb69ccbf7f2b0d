/*
 * Hub panel that opens the two PenjaraCategoryScreen variants and an AgencyOpsSubmenuScreen for
 * the "penjara" service. Each one is created with this hub as its parent, so its back action
 * returns here. Every widget rebuild asks ScreenUiHelper for a shift snapshot. Each frame the hub
 * draws its own fills and header, then hands the rank badge, status ribbon and flavor text for
 * "penjara" to ScreenUiHelper.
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
public final class PenjaraHubScreen extends class_437 {
    private static final int PANEL_WIDTH = 308;
    private static final int PANEL_HEIGHT = 238;
    /**
     * The icon is drawn as a 12x12 texture at left+8, top+4, inside the header strip painted by
     * method_25394.
     */
    private static final class_2960 ICON = class_2960.method_60655("idcardm", "textures/item/idm_tablet.png");

    private final class_437 parent;

    public PenjaraHubScreen(class_437 parent) {
        super(class_2561.method_43470("Penjara Hub"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // This runs on every call of method_25426, so each rebuild of the widgets sends the
        // snapshot request again.
        ScreenUiHelper.requestShiftSnapshot();

        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // The menu buttons stack at top+42, 66 and 90, each spanning the full responsive panel
        // width. The two category entries differ only in the Category they pass.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("1. Tahanan"),
                b -> this.field_22787.method_1507(new PenjaraCategoryScreen(this, PenjaraCategoryScreen.Category.TAHANAN)))
            .method_46434(left, top + 42, panelWidth, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("2. Ikat Jamin"),
                b -> this.field_22787.method_1507(new PenjaraCategoryScreen(this, PenjaraCategoryScreen.Category.IKAT_JAMIN)))
            .method_46434(left, top + 66, panelWidth, 20)
            .method_46431());

        // The ops entry passes this hub as parent, the service key "penjara" and the display name
        // "Penjara"; its button is 22 px tall instead of 20.
        this.method_37063(class_4185.method_46430(ScreenUiHelper.opsButtonLabel("Penjara"),
                b -> this.field_22787.method_1507(new AgencyOpsSubmenuScreen(this, "penjara", "Penjara", false, false, true, true, false)))
            .method_46434(left, top + 90, panelWidth, 22)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
            .method_46434(left, top + 194, panelWidth, 20)
            .method_46431());
    }

    /**
     * Returns to the screen that opened the hub, and does nothing when field_22787 is null.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public boolean shouldBlurBackground() {
        return false;
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA111013);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xAA1D1A20);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 20, 0xAA6A4020);

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(ICON, left + 8, top + 4, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_25300(this.field_22793, "Tablet Penjara", left + panelWidth / 2, top + 7, 0xFFFFFF);
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, "penjara", left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "penjara", left, top + 24, panelWidth);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Menu penjara diasingkan kepada tahanan dan ikat jamin.", left, top + 40, panelWidth, 0xE5D9BF);
        // The flavor helper gets the panel origin and width plus two extra y positions, top+204
        // and top+216, below the back button row at top+194.
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, "penjara", left, top, panelWidth, top + 204, top + 216);
    }

    /**
     * Width and height come from the responsive helpers with 308 and 238 as the base values;
     * method_25426 and method_25394 both use them so the layout and the fills agree.
     */
    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }
}
