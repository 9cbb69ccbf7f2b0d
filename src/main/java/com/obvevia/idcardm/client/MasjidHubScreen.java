/*
 * Shows the masjid tablet's hub menu. Three buttons open sub-screens with this hub as their
 * parent, and a back button returns to the screen that opened the hub. The panel size comes from
 * the responsive helpers applied to the base size of 320 × 272. Widget setup and drawing both work
 * out the same left and top, so the buttons sit inside the fills. Setup also requests a shift
 * snapshot from ScreenUiHelper, and every draw passes the "masjid" key to the helpers for the rank
 * badge, status ribbon and flavor text.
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
public final class MasjidHubScreen extends class_437 {
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 272;
    private static final class_2960 ICON_MASJID = class_2960.method_60655("idcardm", "textures/item/masjid_tablet.png");
    private final class_437 parent;

    public MasjidHubScreen(class_437 parent) {
        super(class_2561.method_43470("Masjid Hub"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Requested each time the widgets are built, before any button is added.
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Each sub-screen is given this hub as its parent, so closing it comes back here and not
        // to the hub's own parent.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("1. Hub Kahwin"), button ->
                this.field_22787.method_1507(new MarriageHubScreen(this))
            )
            .method_46434(left, top + 52, panelWidth, 22)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("2. Rekod Aktiviti Masjid"), button ->
                this.field_22787.method_1507(new MasjidActivityScreen(this))
            )
            .method_46434(left, top + 78, panelWidth, 22)
            .method_46431());
        // Opens the shared agency ops submenu with the key "masjid", the label "Masjid" and a
        // fixed set of flags: four true and the last one false.
        this.method_37063(class_4185.method_46430(ScreenUiHelper.opsButtonLabel("Masjid"), button ->
                this.field_22787.method_1507(new AgencyOpsSubmenuScreen(this, "masjid", "Masjid", true, true, true, true, false))
            )
            .method_46434(left, top + 104, panelWidth, 24)
            .method_46431());
        // Anchored to panelHeight - 30, so the button follows the responsive height instead of
        // using a fixed offset.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
            .method_46434(left, top + panelHeight - 30, panelWidth, 22)
            .method_46431());
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Three stacked fills end 6, 8 and 10 pixels above the bottom edge, then a header strip
        // goes down to top + 20. After that, a faint content area runs from top + 28 to
        // panelHeight - 46.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight - 6, 0xAA101214);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight - 8, 0xCC1A2226);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight - 10, 0xDD22352A);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 20, 0xDD31654E);
        guiGraphics.method_25294(left, top + 28, left + panelWidth, top + panelHeight - 46, 0x44303A35);
        // The widgets are drawn after the fills so the buttons appear on top of them.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(ICON_MASJID, left + 6, top + 4, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Tablet Masjid"), left + panelWidth / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, "masjid", left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "masjid", left, top + 28, panelWidth);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Tablet Masjid fokus urusan nikah, rekod aktiviti masjid, dan operasi harian staff.", left, top + 40, panelWidth, 0xD6F1E2);
        // Placed at the fixed offset top + 194, so it does not move with the responsive height the
        // way the flavor text below does.
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Rekod aktiviti sesuai untuk majlis, tilawah, solat berjemaah, kebajikan dan program komuniti.", left, top + 194, panelWidth, 0xF0E0B0);
        // The two y bounds, panelHeight - 46 and panelHeight - 34, line up with the bottom of the
        // content fill and sit above the back button at panelHeight - 30.
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, "masjid", left, top, panelWidth, top + panelHeight - 46, top + panelHeight - 34);
    }

    @Override
    public void method_25419() {
        // Does nothing if there is no client.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
