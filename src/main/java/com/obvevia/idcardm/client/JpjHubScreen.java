/*
 * Shows the JPJ tablet hub, a panel of buttons that each replace the current screen with a JPJ
 * task screen, plus a close button that restores the screen the hub was opened from. Init and
 * render both recompute the panel size and position from the current window size through
 * ScreenUiHelper, so the buttons placed in init line up with the frame, icon and texts drawn each
 * frame. Four of the buttons go through openMode, which builds a JpjDatabaseScreen in one menu
 * mode and locks it to the player in front when one is found.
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
public class JpjHubScreen extends class_437 {
    /**
     * Preferred panel size; responsivePanelWidth and responsivePanelHeight receive it together
     * with the window size, so the size actually used can differ from these values.
     */
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 340;
    private static final class_2960 ICON_JPJ = class_2960.method_60655("idcardm", "textures/item/jpj_tablet.png");

    /**
     * Screen restored by method_25419 when the hub closes; each sub-screen opened from here is
     * built with this hub as its own parent.
     */
    private final class_437 parent;

    public JpjHubScreen(class_437 parent) {
        super(class_2561.method_43470("JPJ Tablet Menu"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Runs at the start of each init, so a snapshot is requested whenever the hub is laid out,
        // before any button exists.
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Buttons stack in 24-pixel steps from top+44 (44, 68, 92, 116, 140), below the header
        // band ending at top+24 and the ribbon drawn at top+28; the lambdas run only on click, so
        // openMode resolves the target at click time and not during init.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("1. Keluar Lesen"), b -> this.field_22787.method_1507(openMode(JpjDatabaseScreen.MenuMode.ISSUE)))
                .method_46434(left, top + 44, panelWidth, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("2. Perbaharui Lesen"), b -> this.field_22787.method_1507(openMode(JpjDatabaseScreen.MenuMode.RENEW)))
                .method_46434(left, top + 68, panelWidth, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("3. Daftar Kenderaan"), b -> this.field_22787.method_1507(new JpjVehicleRegisterScreen(this)))
                .method_46434(left, top + 92, panelWidth, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("4. Semak Saman"), b -> this.field_22787.method_1507(openMode(JpjDatabaseScreen.MenuMode.CHECK)))
                .method_46434(left, top + 116, panelWidth, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("5. Beri Saman"), b -> this.field_22787.method_1507(openMode(JpjDatabaseScreen.MenuMode.SUMMONS)))
                .method_46434(left, top + 140, panelWidth, 20)
                .method_46431());
        // The ops button starts 6 pixels below the last numbered button (140 + 20 = 160) and is 22
        // pixels tall rather than 20.
        this.method_37063(class_4185.method_46430(ScreenUiHelper.opsButtonLabel("JPJ"), b -> this.field_22787.method_1507(
                new AgencyOpsSubmenuScreen(this, "jpj", "JPJ", true, true, true, true, false)))
                .method_46434(left, top + 166, panelWidth, 22)
                .method_46431());
        // Close sits at top+300, under the flavor rows at top+262 and top+274 and the note at
        // top+286; it calls method_25419 so the parent screen comes back.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.close"), b -> this.method_25419())
                .method_46434(left, top + 300, panelWidth, 20)
                .method_46431());
    }

    @Override
    public void method_25419() {
        // Without a client there is no screen to switch to, so closing does nothing.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        // Returning false means opening the hub does not pause the game.
        return false;
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Fills go from outermost to innermost so each covers the previous one. The last is the
        // header band ending at top+24. All of them run before super so the widgets paint over
        // them. The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        // Worked example: with left=100 and panelWidth=300 the outer frame spans x 92 to 408, the
        // next 94 to 406 and the panel 96 to 404.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, -1441787371);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, -870505686);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight + 4, -802540483);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 24, -802534813);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        // Icon, title and helper texts are drawn after super so they land above the fills, in rows
        // the buttons do not use: the header, the ribbon at top+28 and the text rows from top+262
        // to top+286.
        guiGraphics.method_25290(ICON_JPJ, left + 8, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        // Title is centred on the panel midpoint, for example 100 + 300/2 = 250 when left is 100.
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("JPJ Tablet Menu"), left + panelWidth / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, "jpj", left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "jpj", left + 8, top + 28, panelWidth - 16);
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, "jpj", left + 8, top, panelWidth - 16, top + 262,
                top + 274);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Kaunter JPJ untuk semak/bayar saman sendiri hanya melalui block jpj_counter.",
                left + 8, top + 286, panelWidth - 16, 12572623);
    }

    /**
     * Computed on every call rather than stored, so init and render agree for whatever the window
     * size is at that moment.
     */
    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }

    /**
     * A non-blank front target locks the database screen to that player and marks the source
     * "Front Target"; a blank one leaves it unlocked with an empty source, so the user picks the
     * player there.
     */
    private JpjDatabaseScreen openMode(JpjDatabaseScreen.MenuMode mode) {
        String target = ScreenUiHelper.resolveFrontTargetPlayerName(this.field_22787);
        boolean locked = !target.isBlank();
        String source = locked ? "Front Target" : "";
        return new JpjDatabaseScreen(this, mode, true, target, locked, source);
    }
}
