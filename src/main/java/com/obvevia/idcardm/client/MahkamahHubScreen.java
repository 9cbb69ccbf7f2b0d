/*
 * Builds a court hub menu whose buttons each open a sub-screen and pass this screen in as the
 * parent to come back to. Layout is computed from the current window size twice, once in
 * method_25426 for the buttons and once in method_25394 for the painted panel, through the same
 * ScreenUiHelper calls. Both places must therefore keep using panelWidth() and panelHeight() or
 * the buttons drift off the frame. Rendering paints the panel fills first, then super.method_25394
 * draws the buttons over them, then the header text, badge, ribbon and flavor lines go on top.
 * Closing reopens the parent.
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
public class MahkamahHubScreen extends class_437 {
    /**
     * Preferred panel size only; the size actually used comes from
     * ScreenUiHelper.responsivePanelWidth and responsivePanelHeight given the current window width
     * and height.
     */
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 280;
    /**
     * Drawn as a 12 by 12 texture at the left of the header strip in method_25394.
     */
    private static final class_2960 ICON_HR = class_2960.method_60655("idcardm", "textures/item/hr_tablet.png");

    /**
     * Set once by the constructor and reopened by method_25419, both on close and from the Back
     * button.
     */
    private final class_437 parent;

    public MahkamahHubScreen(class_437 parent) {
        super(class_2561.method_43470("Mahkamah Hub"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Runs on every call to method_25426, before any buttons are added.
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        // Same left and top formula as method_25394, so each button sits inside the frame painted
        // there.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Rows are stacked 24 px apart from top + 48, just under the description text at top + 40;
        // with top = 100 the five 20 px rows start at 148, 172, 196, 220 and 244. The four
        // category rows open the same MahkamahCategoryScreen and differ only in the Category value
        // passed in.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Laporan Kes"),
                button -> this.field_22787.method_1507(new MahkamahCategoryScreen(this, MahkamahCategoryScreen.Category.LAPORAN)))
                .method_46434(left, top + 48, panelWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Keputusan Guilty / Not Guilty"),
                button -> this.field_22787.method_1507(new MahkamahCategoryScreen(this, MahkamahCategoryScreen.Category.KEPUTUSAN)))
                .method_46434(left, top + 72, panelWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Urusan Cerai"),
                button -> this.field_22787.method_1507(new MahkamahCategoryScreen(this, MahkamahCategoryScreen.Category.CERAI)))
                .method_46434(left, top + 96, panelWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Urusan Denda"),
                button -> this.field_22787.method_1507(new MahkamahCategoryScreen(this, MahkamahCategoryScreen.Category.DENDA)))
                .method_46434(left, top + 120, panelWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Notis Peguam / Wanted"),
                button -> this.field_22787.method_1507(new MahkamahLegalScreen(this)))
                .method_46434(left, top + 144, panelWidth, 20).method_46431());
        // This row is 22 px tall, unlike the 20 px rows above it; the boolean arguments go to
        // AgencyOpsSubmenuScreen unchanged.
        this.method_37063(class_4185.method_46430(ScreenUiHelper.opsButtonLabel("Mahkamah"),
                button -> this.field_22787.method_1507(new AgencyOpsSubmenuScreen(this, "mahkamah", "Mahkamah", true, true, true, true, false)))
                .method_46434(left, top + 168, panelWidth, 22).method_46431());
        // Back calls method_25419, the same path as closing the screen, so both return to the
        // parent.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), button -> this.method_25419())
                .method_46434(left, top + 244, panelWidth, 20).method_46431());
    }

    @Override
    public void method_25419() {
        // The client reference is checked before the screen is swapped back to the parent.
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
        // Recomputed on every frame instead of cached, so a window resize moves the frame together
        // with the buttons.
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Three fills layered from the outside in: an 8 px outer border, a 6 px inner panel, and a
        // header strip that runs down to top + 20. Each uses an alpha byte of 0xAA, so what lies
        // behind stays partly visible.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA101010);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xAA171D1B);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 20, 0xAA2A3E2E);

        // Called after the fills so the buttons are drawn over the panel rather than hidden
        // beneath it.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(ICON_HR, left + 8, top + 4, 0, 0, 12, 12, 12, 12);
        // Centred at left + panelWidth / 2 and at top + 7, inside the header strip that ends at
        // top + 20.
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Tablet / PC Mahkamah"), left + panelWidth / 2, top + 7, 0xFFFFFF);
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, "mahkamah", left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "mahkamah", left, top + 26, panelWidth);
        // Sits at top + 40, between the status ribbon at top + 26 and the first button at top +
        // 48.
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Pilih kategori mahkamah. Cerai kekal di sini, bukan pada tablet kahwin.", left, top + 40, panelWidth, 0xCFE8FF);

        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, "mahkamah", left, top, panelWidth, top + 250, top + 262);
    }

    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }
}
