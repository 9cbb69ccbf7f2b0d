/*
 * Draws a dashboard for one agency: building the layout requests a shift snapshot and places a
 * quick-action button, a check-in and check-out pair, optional Daily Duty, Inbox and Broadcast
 * buttons, and Back. Each frame reads ShiftBoardClientState, DailyDutyClientState and
 * TabletInboxClientState to draw status lines, so the text follows those states without a rebuild.
 * The inbox flag adds INBOX_ALERTS_HEIGHT to the panel. Layout and render compute the same size
 * from the same inputs, so buttons and fills agree. Sub-screens receive this screen as their
 * parent, and Back returns to the parent given here.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.agency.ShiftStore;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class AgencyDashboardScreen extends class_437 {
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 286;
    // Room the recent inbox alerts take above the buttons: a header and two entries of two lines.
    private static final int INBOX_ALERTS_HEIGHT = 50;

    private final class_437 parent;
    /**
     * Normalized once in the constructor and used as the key for every action, lookup and
     * sub-screen below.
     */
    private final String agency;
    /**
     * Falls back to "Agency Dashboard" when null or blank; otherwise the text is trimmed.
     */
    private final String titleText;
    /**
     * These three flags choose which optional buttons and status lines appear, and they are fixed
     * for the life of the screen.
     */
    private final boolean hasDuty;
    private final boolean hasInbox;
    private final boolean hasBroadcast;

    public AgencyDashboardScreen(class_437 parent, String agency, String titleText, boolean hasDuty, boolean hasInbox, boolean hasBroadcast) {
        super(class_2561.method_43470("Agency Dashboard"));
        this.parent = parent;
        this.agency = ShiftStore.normalizeAgency(agency);
        this.titleText = titleText == null || titleText.isBlank() ? "Agency Dashboard" : titleText.trim();
        this.hasDuty = hasDuty;
        this.hasInbox = hasInbox;
        this.hasBroadcast = hasBroadcast;
    }

    @Override
    protected void method_25426() {
        // A snapshot request goes out each time the layout is built.
        ScreenUiHelper.requestShiftSnapshot();

        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        // With the inbox the requested height is 286 + 50 = 336, which ScreenUiHelper may reduce
        // to fit the screen.
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT + (hasInbox ? INBOX_ALERTS_HEIGHT : 0));
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // The check-out button takes panelWidth - half - 8, so the pair always spans the full
        // width whatever half comes out to.
        int half = ScreenUiHelper.responsiveHalfWidth(panelWidth, 8);
        // Rows advance by 24 (20px button plus 4px gap). An optional button advances y only when
        // present, so a later one moves up to fill the gap. With the inbox, the buttons start
        // below the recent alerts drawn from top + 154.
        int y = top + 158 + (hasInbox ? INBOX_ALERTS_HEIGHT : 0);

        this.method_37063(class_4185.method_46430(class_2561.method_43470(ScreenUiHelper.quickActionLabel(agency)),
                b -> this.field_22787.method_1507(ScreenUiHelper.openAgencyQuickAction(this, agency))).method_46434(left, y, panelWidth, 20).method_46431());
        y += 24;

        // Section-sign codes colour the two labels. Both buttons send a shift action for this
        // agency directly and do not change screens.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§aCheck In Shift"), b -> ScreenUiHelper.sendShiftAction("checkin", agency))
                .method_46434(left, y, half, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§cCheck Out Shift"), b -> ScreenUiHelper.sendShiftAction("checkout", agency))
                .method_46434(left + half + 8, y, panelWidth - half - 8, 20).method_46431());
        y += 24;

        // Each sub-screen gets this screen as its parent and a title made from the agency's
        // display name.
        if (hasDuty) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Daily Duty"),
                    b -> this.field_22787.method_1507(new DailyDutyScreen(this, agency, ShiftStore.displayAgencyName(agency) + " Daily Duty")))
                    .method_46434(left, y, panelWidth, 20).method_46431());
            y += 24;
        }

        if (hasInbox) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Inbox Notifikasi"),
                    b -> this.field_22787.method_1507(new TabletInboxScreen(this, agency, ShiftStore.displayAgencyName(agency) + " Inbox")))
                    .method_46434(left, y, panelWidth, 20).method_46431());
            y += 24;
        }

        if (hasBroadcast) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Broadcast"),
                    b -> this.field_22787.method_1507(new BroadcastComposeScreen(this, agency, ShiftStore.displayAgencyName(agency) + " Broadcast")))
                    .method_46434(left, y, panelWidth, 20).method_46431());
            y += 24;
        }

        // The max keeps Back below the last button. With only Daily Duty and no inbox, y ends at
        // top + 230, so Back sits at top + 286 - 24 = top + 262. On a shorter panel, y wins
        // instead.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left, Math.max(top + panelHeight - 24, y), panelWidth, 20)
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
        // The same derivation as in method_25426, repeated every frame.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT + (hasInbox ? INBOX_ALERTS_HEIGHT : 0));
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // An 8px dark border goes first, then a 6px body, then a header strip to top + 22. Each
        // fill paints over the one before it.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA10141A);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xCC1A232A);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 22, 0xCC2E566B);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470(titleText), left + panelWidth / 2, top + 7, 0xFFFFFF);

        // A dash stands in when no agency holds an active shift.
        String active = ShiftBoardClientState.activeAgency().isBlank() ? "Active Shift: -" : "Active Shift: " + ShiftStore.displayAgencyName(ShiftBoardClientState.activeAgency());
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, active, left, top + 30, panelWidth, 0xD7E6EF);
        String rank = ShiftBoardClientState.rankTitle().isBlank()
                ? "Performance Rank: -"
                : "Performance Rank: " + ShiftBoardClientState.rankTitle() + " | Point: " + ShiftBoardClientState.rankPoints();
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, rank, left, top + 42, panelWidth, 0xF0D9A8);
        // A goal of zero or less is treated as the top tier already reached.
        String rankProgress = ShiftBoardClientState.nextRankGoal() > 0
                ? "Next Rank Goal: " + ShiftBoardClientState.nextRankGoal() + " point"
                : "Next Rank Goal: Max tier dicapai";
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, rankProgress, left, top + 54, panelWidth, 0xF5E6BA);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, agency, left, top + 66, panelWidth);

        // This covers three cases. Without duty there is a fixed notice. When DailyDutyClientState
        // holds another agency there is a prompt to open Daily Duty. Otherwise the stored status
        // appears, or a dash if it is blank.
        String duty = hasDuty
                ? (DailyDutyClientState.agency().equals(agency)
                ? "Duty: " + (DailyDutyClientState.status().isBlank() ? "-" : DailyDutyClientState.status())
                : "Duty: Buka Daily Duty untuk refresh status.")
                : "Duty: Tiada modul duty untuk role ini.";
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, duty, left, top + 82, panelWidth, 0xBFE6FF);

        String lastSummary = ShiftBoardClientState.lastSummary().isBlank()
                ? "Shift Summary: Belum ada ringkasan check-out."
                : "Shift Summary: " + ShiftBoardClientState.lastSummary();
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, lastSummary, left, top + 94, panelWidth, 0xD7E6EF);
        // The unread count is drawn only when the inbox is enabled, matching the extra panel
        // height.
        if (hasInbox) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Unread Inbox: " + TabletInboxClientState.unreadCount(agency), left, top + 106, panelWidth, 0xCFE8FF);
        }
        // The line is shown only when the leaderboard belongs to this agency, compared
        // case-insensitively by display name. Only the first entry is drawn.
        if (ShiftBoardClientState.leaderboardAgency().equalsIgnoreCase(ShiftStore.displayAgencyName(agency))) {
            String leaderboard = ShiftBoardClientState.leaderboardLines().isEmpty()
                    ? "Leaderboard Hari Ini: Belum ada rekod."
                    : "Leaderboard Hari Ini: " + ShiftBoardClientState.leaderboardLines().get(0);
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, leaderboard, left, top + 118, panelWidth, 0xB8E1AF);
        }
        // Agency-specific lines are drawn at top + 130 and top + 142, just above the recent
        // alerts.
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, agency, left, top, panelWidth, top + 130, top + 142);
        if (hasInbox) {
            int y = top + 154;
            // At most two entries. Each one uses 20px (title line plus details line), so two
            // entries run from top + 154 to top + 204, above the buttons.
            List<TabletInboxClientState.Entry> recent = TabletInboxClientState.recentEntries(agency, 2);
            // With no entries only one line is drawn, leaving the rest of the reserved space
            // empty.
            if (recent.isEmpty()) {
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Recent Alerts: Tiada notifikasi terkini.", left, y, panelWidth, 0xBFCAD1);
            } else {
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Recent Alerts:", left, y, panelWidth, 0xF5E6BA);
                y += 10;
                for (TabletInboxClientState.Entry entry : recent) {
                    ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "[" + entry.timestamp() + "] " + entry.title(), left, y, panelWidth, 0xE6E0C2);
                    y += 10;
                    ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, entry.details(), left, y, panelWidth, 0xCFE8FF);
                    y += 10;
                }
            }
        }
    }

    @Override
    public void method_25419() {
        // Without a client instance, closing does nothing.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
