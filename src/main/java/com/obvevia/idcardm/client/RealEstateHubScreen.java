/*
 * Shows a hub panel that sends the player to sub-screens. Two buttons open
 * RealEstateHouseCardScreen in REGISTER or RECORDS mode, and a third opens AgencyOpsSubmenuScreen
 * for "perumahan"; each passes this screen as its parent, so closing those screens returns here.
 * method_25426 also calls ScreenUiHelper.requestShiftSnapshot on every layout. method_25394 draws
 * the framed panel plus the rank badge, status ribbon and flavor text that ScreenUiHelper renders
 * for the same "perumahan" key.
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
public final class RealEstateHubScreen extends class_437 {
    /**
     * Base sizes handed to ScreenUiHelper's responsive helpers, which work out the actual panel
     * size from the window size.
     */
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 262;
    private static final class_2960 ICON_RE = class_2960.method_60655("idcardm", "textures/item/real_estate_tablet.png");

    /**
     * Passed back in method_25419 so that closing the hub returns to the screen that opened it.
     */
    private final class_437 parent;

    public RealEstateHubScreen(class_437 parent) {
        super(class_2561.method_43470("RE Tablet Hub"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The snapshot is requested on every layout, including a reopen or a resize, so the badge
        // and ribbon drawn later can reflect current data.
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(field_22790, panelHeight);

        // A new sub-screen is built on each click with this hub as its parent, so its back button
        // returns to the hub rather than further out.
        method_37063(class_4185.method_46430(
                class_2561.method_43470("1. Daftar House Card"),
                b -> field_22787.method_1507(new RealEstateHouseCardScreen(this, RealEstateHouseCardScreen.Mode.REGISTER)))
                .method_46434(left, top + 42, panelWidth, 20)
                .method_46431());

        method_37063(class_4185.method_46430(
                class_2561.method_43470("2. Semak Rekod House"),
                b -> field_22787.method_1507(new RealEstateHouseCardScreen(this, RealEstateHouseCardScreen.Mode.RECORDS)))
                .method_46434(left, top + 66, panelWidth, 20)
                .method_46431());

        // The label and the string and boolean arguments are passed to AgencyOpsSubmenuScreen as
        // they stand; this button is 22 pixels tall where the others are 20.
        method_37063(class_4185.method_46430(
                ScreenUiHelper.opsButtonLabel("Perumahan"),
                b -> field_22787.method_1507(new AgencyOpsSubmenuScreen(
                        this,
                        "perumahan",
                        "Perumahan",
                        false,
                        true,
                        true,
                        true,
                        false)))
                .method_46434(left, top + 90, panelWidth, 22)
                .method_46431());

        // The close button sits at top+218, below the flavor rows that render draws at top+188 and
        // top+200.
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.close"), b -> method_25419())
                .method_46434(left, top + 218, panelWidth, 20)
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
        // Uses the same geometry helpers as method_25426, so the drawn frame lines up with the
        // buttons placed there.
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(field_22790, panelHeight);
        // The fills are layered: an outer border, the panel body, then a header strip ending at
        // top+20 behind the icon and title.
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xAA101010);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + panelHeight + 5, 0xAA191D1A);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + 20, 0xAA21443B);
        // The superclass render runs after the fills so the buttons draw over the panel; the icon,
        // title and helper text follow it.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(ICON_RE, left + 6, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_25300(
                this.field_22793,
                "RE Tablet Hub",
                left + (panelWidth / 2),
                top + 8,
                0xFFFFFF);
        // The badge, ribbon and flavor text all use the key "perumahan", the same key the ops
        // button passes to AgencyOpsSubmenuScreen.
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, "perumahan", left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "perumahan", left, top + 24, panelWidth);
        ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                "Pilih submenu ikut urusan RE.",
                left,
                top + 40,
                panelWidth,
                0xC8D6FF);
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, "perumahan", left, top, panelWidth, top + 188, top + 200);
    }

    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(field_22790, PANEL_HEIGHT);
    }
}
