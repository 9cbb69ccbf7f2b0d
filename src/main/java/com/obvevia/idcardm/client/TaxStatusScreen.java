/*
 * Shows the player's tax status. A TaxStatusQueryC2SPayload is sent when the screen opens and each
 * time Refresh is pressed. Each frame draws whatever TaxStatusClientState currently holds: the
 * summary, or a fallback chosen from the title, then the lines, then the coloured status. The
 * state is not cleared before a query, so an earlier reply stays visible until a new one replaces
 * it.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.TaxStatusQueryC2SPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class TaxStatusScreen extends class_437 {
    private static final int PANEL_WIDTH = 332;
    private static final int PANEL_HEIGHT = 220;

    private final class_437 parent;
    private final String title;

    public TaxStatusScreen(class_437 parent, String title) {
        super(class_2561.method_43470("Tax Status"));
        this.parent = parent;
        // A null or blank title falls back to a default that contains "lhdn", so the default
        // screen runs in audit mode.
        this.title = title == null || title.isBlank() ? "LHDN Tax Semakan" : title.trim();
    }

    @Override
    protected void method_25426() {
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Refresh takes the width ScreenUiHelper gives for half the panel with an 8 px gap. Back
        // fills the rest after that gap.
        int half = ScreenUiHelper.responsiveHalfWidth(panelWidth, 8);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), b -> query())
                .method_46434(left, top + panelHeight - 24, half, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left + half + 8, top + panelHeight - 24, panelWidth - half - 8, 20)
                .method_46431());
        // Queries as soon as the widgets exist. The reply is not awaited here.
        query();
    }

    private void query() {
        ClientPlayNetworking.send(new TaxStatusQueryC2SPayload());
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
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, -1441786854);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, -870702294);
        // Two frames 8 and 6 px outside the panel, and a header band ending at top + 22 behind the
        // title.
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 22, -869373095);

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470(title), left + panelWidth / 2, top + 7, 0xFFFFFF);
        // Audit mode holds when the lowercased title contains "audit" or "lhdn". A null title
        // becomes "LHDN Tax Semakan" in the constructor, so it gives the audit fallback text.
        String fallbackSummary = isAuditMode()
                ? "Audit tunggakan staff dan semakan hasil semasa."
                : "Semakan tax semasa.";
        ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                TaxStatusClientState.summary().isBlank() ? fallbackSummary : TaxStatusClientState.summary(),
                left,
                top + 32,
                panelWidth,
                14149359
        );

        // Lines are 14 px apart from top + 50. Drawing stops once y passes 44 px above the bottom.
        // With a 220 px panel, rows land at top + 50 through top + 176, so at most 10 lines show.
        int y = top + 50;
        for (String line : TaxStatusClientState.lines()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, y, panelWidth, 15262152);
            y += 14;
            if (y > top + panelHeight - 44) {
                break;
            }
        }

        if (!TaxStatusClientState.status().isBlank()) {
            // The status colour follows the ok flag of the last reply.
            int color = TaxStatusClientState.ok() ? 10289052 : 16748688;
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, TaxStatusClientState.status(), left, top + panelHeight - 38, panelWidth, color);
        }
    }

    /**
     * Lowercases with the default locale before matching the two keywords.
     */
    private boolean isAuditMode() {
        String value = title == null ? "" : title.toLowerCase();
        return value.contains("audit") || value.contains("lhdn");
    }
}
