/*
 * Shows a shift and duty panel for one agency. Two shift buttons are always at the top, then an
 * optional stack of buttons chosen by the constructor flags, then a staff-management button and a
 * back button. The agency code is normalized once in the constructor; it is then sent with each
 * shift action and handed to the sub-screens, while the display name goes into titles.
 * method_25426 requests a shift snapshot before it adds any button. method_25394 paints the panel
 * behind the widgets and the header text over them.
 */
package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class AgencyOpsSubmenuScreen extends class_437 {
    private static final int PANEL_WIDTH = 296;
    private static final int PANEL_HEIGHT = 278;

    private final class_437 parent;
    /**
     * Trimmed and lower-cased, or empty when null, so the "lhdn" check in method_25426 matches
     * whatever the case and spacing of the input.
     */
    private final String agencyCode;
    /**
     * Falls back to "Agency" when null or blank, so the button labels and titles built from it
     * never start empty.
     */
    private final String agencyDisplay;
    /**
     * Each true flag adds one optional row in method_25426, and each such row takes 26 pixels of
     * height.
     */
    private final boolean hasDailyDuty;
    private final boolean hasInbox;
    private final boolean hasBroadcast;
    private final boolean hasGuide;
    private final boolean hasTaxStatus;

    public AgencyOpsSubmenuScreen(
            class_437 parent,
            String agencyCode,
            String agencyDisplay,
            boolean hasDailyDuty,
            boolean hasInbox,
            boolean hasBroadcast,
            boolean hasGuide,
            boolean hasTaxStatus
    ) {
        super(class_2561.method_43470("Agency Ops"));
        this.parent = parent;
        this.agencyCode = agencyCode == null ? "" : agencyCode.trim().toLowerCase();
        this.agencyDisplay = agencyDisplay == null || agencyDisplay.isBlank() ? "Agency" : agencyDisplay.trim();
        this.hasDailyDuty = hasDailyDuty;
        this.hasInbox = hasInbox;
        this.hasBroadcast = hasBroadcast;
        this.hasGuide = hasGuide;
        this.hasTaxStatus = hasTaxStatus;
    }

    @Override
    protected void method_25426() {
        // Runs at the start of every button build, before any widget is added.
        ScreenUiHelper.requestShiftSnapshot();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // The first button takes half the width; the second gets PANEL_WIDTH - half - 8. Together
        // with the 8-pixel gap they fill exactly 296 pixels, however half is rounded.
        int half = ScreenUiHelper.responsiveHalfWidth(PANEL_WIDTH, 8);
        // The first row starts at top + 44, below the header band that ends at top + 22 and the
        // hint line drawn at top + 32.
        int y = top + 44;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§aCheck In Shift"), btn -> ScreenUiHelper.sendShiftAction("checkin", this.agencyCode))
                .method_46434(left, y, half, 22).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§cCheck Out Shift"), btn -> ScreenUiHelper.sendShiftAction("checkout", this.agencyCode))
                .method_46434(left + half + 8, y, PANEL_WIDTH - half - 8, 22).method_46431());
        y += 26;

        // Optional rows stack downward from y with a 26-pixel pitch (22 high plus a 4-pixel gap).
        // With all five flags set, the staff button lands at top + 70 + 5 × 26 = top + 200 and
        // ends at top + 222, clear of the back button at top + 248.
        if (this.hasDailyDuty) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470(this.agencyDisplay + " Daily Duty"),
                            btn -> this.field_22787.method_1507(new DailyDutyScreen(this, this.agencyCode, this.agencyDisplay + " Daily Duty")))
                    .method_46434(left, y, PANEL_WIDTH, 22).method_46431());
            y += 26;
        }
        if (this.hasInbox) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Inbox Notifikasi"),
                            btn -> this.field_22787.method_1507(new TabletInboxScreen(this, this.agencyCode, this.agencyDisplay + " Inbox")))
                    .method_46434(left, y, PANEL_WIDTH, 22).method_46431());
            y += 26;
        }
        if (this.hasBroadcast) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Broadcast"),
                            btn -> this.field_22787.method_1507(new BroadcastComposeScreen(this, this.agencyCode, this.agencyDisplay + " Broadcast")))
                    .method_46434(left, y, PANEL_WIDTH, 22).method_46431());
            y += 26;
        }
        if (this.hasTaxStatus) {
            // Because agencyCode is already lower-cased, an input of "LHDN" also selects the audit
            // title; the same title string is passed on to TaxStatusScreen.
            String title = "lhdn".equals(this.agencyCode) ? "LHDN Audit Staff" : "LHDN Tax Semakan";
            this.method_37063(class_4185.method_46430(class_2561.method_43470(title),
                            btn -> this.field_22787.method_1507(new TaxStatusScreen(this, title)))
                    .method_46434(left, y, PANEL_WIDTH, 22).method_46431());
            y += 26;
        }
        if (this.hasGuide) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Guide Job " + this.agencyDisplay),
                            btn -> this.field_22787.method_1507(new JobGuideScreen(this, this.agencyCode)))
                    .method_46434(left, y, PANEL_WIDTH, 22).method_46431());
            y += 26;
        }
        // Added whatever the flags are, at the y reached after the optional rows.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Urus Staff (Leader)"),
                        btn -> this.field_22787.method_1507(new HrManagementScreen(this, this.agencyCode, this.agencyDisplay)))
                .method_46434(left, y, PANEL_WIDTH, 22).method_46431());

        // Anchored to the panel bottom (278 - 30 = 248) rather than to y, so it stays in place
        // however many rows are shown.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), btn -> this.method_25419())
                .method_46434(left, top + PANEL_HEIGHT - 30, PANEL_WIDTH, 22).method_46431());
    }

    @Override
    public void method_25419() {
        // Guard for the case where field_22787 has not been set; the parent is then not shown.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(context, mouseX, mouseY, delta);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // Outer border, inner body and header band (top - 4 to top + 22); the header band holds
        // the title drawn at top + 8.
        context.method_25294(left - 8, top - 8, left + PANEL_WIDTH + 8, top + PANEL_HEIGHT + 8, 0xAA0D131A);
        context.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, 0xCC1D2A34);
        context.method_25294(left - 4, top - 4, left + PANEL_WIDTH + 4, top + 22, 0xCC356888);
        // Widgets are drawn over the fills; the title and hint line follow so they sit on top.
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, class_2561.method_43470("Dashboard Duty " + this.agencyDisplay), left + PANEL_WIDTH / 2, top + 8, 0xFFFFFF);
        // The hint goes at top + 32, between the header band and the first button row at top + 44.
        ScreenUiHelper.drawClampedSmallText(context, this.field_22793, "Flow ops: Shift -> Duty -> Guide.", left, top + 32, PANEL_WIDTH, 0xF0D9A8);
    }
}
