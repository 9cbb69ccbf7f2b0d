/*
 * Marriage registration hub whose three numbered buttons open the counselling notes, the marriage
 * form and the job guide, each with this screen as parent; Back returns to the caller. As in the
 * court hub, method_25426 and method_25394 work out the same responsive size and position on their
 * own, so a layout change has to be made in both. The badge, ribbon and flavor text use the agency
 * "masjid" when ShiftBoardClientState reports it active and "jpn" otherwise. The buttons
 * themselves are the same for both agencies.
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
public final class MarriageHubScreen extends class_437 {
    /**
     * Drawn 18 by 18 at the top-left of the header strip.
     */
    private static final class_2960 LOGO_JPN = class_2960.method_60655("idcardm", "textures/gui/logo_jpn.png");
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 216;
    private final class_437 parent;

    public MarriageHubScreen(class_437 parent) {
        super(class_2561.method_43470("Hub Tablet Kahwin"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Runs on each call to method_25426, before the buttons are laid out.
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("1. Nota Kaunseling"), button ->
                this.field_22787.method_1507(new JpnMarriageCardScreen(this, JpnMarriageCardScreen.Section.COUNSELING)))
                .method_46434(left, top + 72, panelWidth, 22).method_46431());
        // The form section is opened through a three-argument constructor with false, while
        // counselling uses the two-argument one.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("2. Daftar Kahwin"), button ->
                this.field_22787.method_1507(new JpnMarriageCardScreen(this, JpnMarriageCardScreen.Section.FORM, false)))
                .method_46434(left, top + 98, panelWidth, 22).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("3. Guide Job"), button ->
                this.field_22787.method_1507(new JobGuideScreen(this, "jpn")))
                .method_46434(left, top + 124, panelWidth, 22).method_46431());
        // Anchored to the bottom edge instead of a fixed offset: with panelHeight = 216 it spans
        // top + 186 to top + 208.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), button -> this.method_25419())
                .method_46434(left, top + panelHeight - 30, panelWidth, 22).method_46431());
    }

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

        // Bottom edges are pulled up rather than pushed out. With panelHeight = 216 the outer fill
        // ends at top + 208, level with the bottom of the Back button, and the inner layers end 2
        // and 4 px higher.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight - 8, 0xAA111014);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight - 10, 0xCC1E2028);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight - 12, 0xDD2B3044);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 20, 0xDD3E4662);
        // Content band from top + 28 down to top + panelHeight - 54, which is top + 162 when the
        // height is 216.
        guiGraphics.method_25294(left, top + 28, left + panelWidth, top + panelHeight - 54, 0x4429343F);

        // The buttons are drawn over the fills; the logo, title and text that follow go on top of
        // both.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_25290(LOGO_JPN, left + 6, top + 3, 0, 0, 18, 18, 18, 18);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Hub Tablet Kahwin"), left + panelWidth / 2, top + 8, 0xFFFFFF);
        // Any agency other than "masjid", including "jpn" itself, falls back to the "jpn" styling.
        String badgeAgency = ShiftBoardClientState.activeAgency().equals("masjid") ? "masjid" : "jpn";
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, badgeAgency, left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, badgeAgency, left, top + 28, panelWidth);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Tablet ini untuk daftar kahwin dan nota kaunseling. Urusan cerai dibuat melalui tablet Mahkamah.", left, top + 44, panelWidth, 0xC8D6FF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Akses sah untuk JPN atau Masjid. Rekod lama tidak akan overwrite pasangan sedia ada.", left, top + 56, panelWidth, 0xE2D6FF);
        // Flavor lines at panelHeight - 52 and - 40 (164 and 176 for a height of 216) fall between
        // the content band and the Back button at 186.
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, badgeAgency, left, top, panelWidth, top + panelHeight - 52, top + panelHeight - 40);
    }
}
