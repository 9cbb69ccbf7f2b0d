/*
 * Shows the BOMBA agency hub, a menu whose buttons open CivicUtilityTabletScreen sections or
 * AgencyOpsSubmenuScreen with this hub as their parent. The back action from those screens can
 * come back here, and close returns to the screen given to the constructor. Building the widgets
 * asks ScreenUiHelper for a shift snapshot, and rendering draws the rank badge, status ribbon and
 * agency text through the same helper under the key "bomba". An unread count from
 * TabletInboxClientState is drawn last as a badge over the ops button.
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
public final class BombaHubScreen extends class_437 {

    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 290;
    /**
     * Icon drawn at 12 by 12 pixels in the header's left corner.
     */
    private static final class_2960 ICON_BOMBA = class_2960.method_60655("idcardm", "textures/item/bomba_tablet.png");

    private final class_437 parent;

    public BombaHubScreen(class_437 parent) {
        super(class_2561.method_43470("BOMBA Hub"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Sent on every widget build, before the buttons are laid out.
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Menu buttons start at top + 58 and step by 24 pixels; the ops button below them is 22
        // high, spanning top + 106 to top + 128.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("1. Kebakaran"), b ->
                this.field_22787.method_1507(new CivicUtilityTabletScreen(this, "bomba", CivicUtilityTabletScreen.BombaSection.FIRE)))
                .method_46434(left, top + 58, panelWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("2. Pemeriksaan Keselamatan"), b ->
                this.field_22787.method_1507(new CivicUtilityTabletScreen(this, "bomba", CivicUtilityTabletScreen.BombaSection.SAFETY)))
                .method_46434(left, top + 82, panelWidth, 20).method_46431());

        // Passes the agency key "bomba", the label "BOMBA" and the five boolean flags exactly as
        // written.
        this.method_37063(class_4185.method_46430(ScreenUiHelper.opsButtonLabel("BOMBA"), b ->
                this.field_22787.method_1507(new AgencyOpsSubmenuScreen(this, "bomba", "BOMBA", true, true, true, true, false)))
                .method_46434(left, top + 106, panelWidth, 22).method_46431());

        // The close button at top + 254 ends 16 pixels above the bottom of a 290-high panel.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.close"), b -> this.method_25419())
                .method_46434(left, top + 254, panelWidth, 20).method_46431());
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
        // Dark outer border, body fill, then a header band from top - 5 to top + 20.
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xAA101010);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + panelHeight + 5, 0xAA191D1A);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + 20, 0xAA5A2A2A);
        // Widgets are drawn after the fills so they appear above them.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(ICON_BOMBA, left + 6, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_25300(this.field_22793, "BOMBA Hub", left + panelWidth / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, "bomba", left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "bomba", left, top + 24, panelWidth);
        ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                "Pilih submenu ikut operasi BOMBA. Menu Ops kumpul duty staff.",
                left,
                top + 40,
                panelWidth,
                0xFFD7C8);
        // The flavor text is placed using the two y positions top + 218 and top + 230.
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, "bomba", left, top, panelWidth, top + 218, top + 230);
        ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                "Ops BOMBA dikompilasi dalam [Dashboard Duty BOMBA].",
                left,
                top + 242,
                panelWidth,
                0xFFDFA8);
        // Drawn after every other element so it covers the ops button's right end.
        drawInboxBadge(guiGraphics, left, top);
    }

    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }

    private void drawInboxBadge(class_332 guiGraphics, int left, int top) {
        int unread = TabletInboxClientState.unreadCount("bomba");
        // No badge is drawn when there are no unread items or the count is negative.
        if (unread <= 0) {
            return;
        }
        // At panel width 300 the badge runs from left + 264 to left + 290, inside the panel; at
        // top + 110 it overlays the ops button.
        int badgeLeft = left + panelWidth() - 36;
        int badgeTop = top + 110;
        guiGraphics.method_25294(badgeLeft, badgeTop, badgeLeft + 26, badgeTop + 12, 0xD0A82B2B);
        // The count is capped at 99 so it fits the 26-pixel badge.
        guiGraphics.method_25300(this.field_22793, Integer.toString(Math.min(unread, 99)), badgeLeft + 13, badgeTop + 2, 0xFFFFFF);
    }
}
