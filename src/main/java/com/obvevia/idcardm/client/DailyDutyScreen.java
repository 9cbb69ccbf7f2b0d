/*
 * Shows one agency's daily-duty board and lets the player claim the duty allowance or refresh the
 * board. Opening the screen sends a "query" action for the agency. The claim and refresh buttons
 * send "claim" and "query". Replies land in DailyDutyClientState, which render reads every frame
 * to draw the summary, the task lines and the status, and to enable or disable the claim button.
 * That state is not cleared here, so until the first reply arrives the screen shows whatever the
 * last reply held.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.DailyDutyActionC2SPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class DailyDutyScreen extends class_437 {
    private static final int PANEL_WIDTH = 336;
    private static final int PANEL_HEIGHT = 232;

    private final class_437 parent;
    private final String agency;
    private final String title;
    private class_4185 claimButton;

    public DailyDutyScreen(class_437 parent, String agency, String title) {
        super(class_2561.method_43470("Daily Duty"));
        this.parent = parent;
        // The agency is normalized the same way as elsewhere, trimmed and lowercased, because it
        // is sent to the server with every action. A null agency becomes "".
        this.agency = agency == null ? "" : agency.trim().toLowerCase();
        // A null or blank title falls back to "Daily Duty".
        this.title = title == null || title.isBlank() ? "Daily Duty" : title.trim();
    }

    @Override
    protected void method_25426() {
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // The bottom row holds claim and refresh. Refresh takes the width left after half plus the
        // 8 px gap, so the row fills the panel exactly.
        int half = ScreenUiHelper.responsiveHalfWidth(panelWidth, 8);
        // The claim button is kept in a field so render can switch its enabled state on each
        // frame.
        this.claimButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Claim Elaun Duty"), b -> sendAction("claim"))
                .method_46434(left, top + panelHeight - 24, half, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), b -> sendAction("query"))
                .method_46434(left + half + 8, top + panelHeight - 24, panelWidth - half - 8, 20)
                .method_46431());
        // Back sits one row above the claim/refresh row, 48 px up from the panel bottom.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
                .method_46434(left, top + panelHeight - 48, panelWidth, 20)
                .method_46431());
        // Querying on open fills DailyDutyClientState without a button press.
        sendAction("query");
    }

    /**
     * Each action carries the normalized agency, so the server can tell which agency's board is
     * meant.
     */
    private void sendAction(String action) {
        ClientPlayNetworking.send(new DailyDutyActionC2SPayload(agency, action));
    }

    @Override
    public void method_25419() {
        // Closing returns to the screen that opened this one. If the client is null, nothing
        // happens.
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
        // The same helpers as in init recompute the layout, so the fills match the button
        // positions.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA10141A);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xCC1A232A);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 22, 0xCC2E6B59);
        // This backdrop runs from top + 66 to 56 px above the panel bottom, which is the area
        // where the task lines are drawn.
        guiGraphics.method_25294(left, top + 66, left + panelWidth, top + panelHeight - 56, 0x55323D45);

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470(title), left + panelWidth / 2, top + 7, 0xFFFFFF);

        // While no summary has arrived, a fixed intro line is shown in its place.
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
            DailyDutyClientState.summary().isBlank() ? "Task board harian agensi anda." : DailyDutyClientState.summary(),
            left, top + 30, panelWidth, 0xD7E6EF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
            "Semua task daily duty adalah optional (tak wajib).", left, top + 44, panelWidth, 0xBFE6FF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
            "Progress duty hanya dikira bila role ini sedang on shift.", left, top + 56, panelWidth, 0xF0D9A8);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
            "Min 1 [OPTIONAL-SIAP] untuk claim. Lagi banyak siap, lagi tinggi elaun.", left, top + 68, panelWidth, 0xC8D6FF);

        // Lines are drawn every 14 px from top + 94. The check comes after each draw, so with a
        // 232 px panel the limit is top + 160, and five lines draw at 94, 108, 122, 136 and 150
        // before the loop stops.
        int y = top + 94;
        for (String line : DailyDutyClientState.lines()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, y, panelWidth, 0xE8E1C8);
            y += 14;
            if (y > top + panelHeight - 72) {
                break;
            }
        }

        String status = DailyDutyClientState.status();
        // The color follows the last reply's ok flag and is used only when a status exists.
        int color = DailyDutyClientState.ok() ? 0x9CFF9C : 0xFF9090;
        if (!status.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + panelHeight - 62, panelWidth, color);
        }

        // The null check covers any render before init has run. Claim is enabled only while the
        // last reply reports the allowance as claimable and not yet claimed.
        if (claimButton != null) {
            claimButton.field_22763 = DailyDutyClientState.claimable() && !DailyDutyClientState.claimed();
        }
    }
}
