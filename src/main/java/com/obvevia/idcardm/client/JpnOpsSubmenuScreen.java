/*
 * Shows the JPN duty dashboard: a right-aligned, vertically centred panel of buttons that send
 * shift check-in and check-out actions for the "jpn" agency, or open the duty, inbox, broadcast,
 * tax, guide and staff screens. Each opened screen receives this one as its parent. Closing this
 * screen sets the client back to the screen it was given. Init places the buttons and render
 * paints the panel behind them. Both take left and top from the same constants, so the two must
 * change together.
 */
package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class JpnOpsSubmenuScreen extends class_437 {
    /**
     * The panel size is fixed and, unlike the LHDN hub, never goes through the responsive width or
     * height helpers, so buttons and fills keep these sizes in any window.
     */
    private static final int PANEL_WIDTH = 292;
    private static final int PANEL_HEIGHT = 258;

    private final class_437 parent;

    public JpnOpsSubmenuScreen(class_437 parent) {
        super(class_2561.method_43470("JPN Ops"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Asks for fresh shift data each time the buttons are laid out, before either shift button
        // can be pressed.
        ScreenUiHelper.requestShiftSnapshot();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // Check-in takes half of the row and check-out takes the rest after an 8-pixel gap. If
        // half is 142, check-out starts at left + 150 with width 142 and ends at left + 292, the
        // panel's right edge.
        int half = ScreenUiHelper.responsiveHalfWidth(PANEL_WIDTH, 8);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§aCheck In Shift JPN"), b -> ScreenUiHelper.sendShiftAction("checkin", "jpn"))
                .method_46434(left, top + 44, half, 22).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§cCheck Out Shift"), b -> ScreenUiHelper.sendShiftAction("checkout", "jpn"))
                .method_46434(left + half + 8, top + 44, PANEL_WIDTH - half - 8, 22).method_46431());
        // Rows below step down by 26 pixels with 22-pixel buttons, leaving 4-pixel gaps. Each
        // sub-screen gets this screen as parent, so its back action can return here.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("JPN Daily Duty"), b -> this.field_22787.method_1507(new DailyDutyScreen(this, "jpn", "JPN Daily Duty")))
                .method_46434(left, top + 70, PANEL_WIDTH, 22).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Inbox Notifikasi"), b -> this.field_22787.method_1507(new TabletInboxScreen(this, "jpn", "JPN Inbox")))
                .method_46434(left, top + 96, PANEL_WIDTH, 22).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Broadcast"), b -> this.field_22787.method_1507(new BroadcastComposeScreen(this, "jpn", "JPN Broadcast")))
                .method_46434(left, top + 122, PANEL_WIDTH, 22).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("LHDN Tax Semakan"), b -> this.field_22787.method_1507(new TaxStatusScreen(this, "LHDN Tax Semakan")))
                .method_46434(left, top + 148, PANEL_WIDTH, 22).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Guide Job JPN"), b -> this.field_22787.method_1507(new JobGuideScreen(this, "jpn")))
                .method_46434(left, top + 174, PANEL_WIDTH, 22).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Urus Staff (Leader)"), b -> this.field_22787.method_1507(new HrManagementScreen(this, "jpn", "JPN")))
                .method_46434(left, top + 200, PANEL_WIDTH, 22).method_46431());
        // Back ends at top + 252, inside the 258-pixel panel.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left, top + 230, PANEL_WIDTH, 22).method_46431());
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while the dashboard is open.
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
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // There are three fills. The first is a dark 8-pixel border, then a lighter 6-pixel body,
        // then a header band from top - 4 to top + 22, drawn last so it covers the body behind the
        // title.
        guiGraphics.method_25294(left - 8, top - 8, left + PANEL_WIDTH + 8, top + PANEL_HEIGHT + 8, 0xAA0D131A);
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, 0xCC1D2A34);
        guiGraphics.method_25294(left - 4, top - 4, left + PANEL_WIDTH + 4, top + 22, 0xCC356888);
        // Widgets draw after the fills so the buttons sit on the panel. The title and hint line
        // come after them so they stay on top.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470(opsTitle()), left + (PANEL_WIDTH / 2), top + 8, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Flow ops: Shift -> Duty -> Inbox -> Broadcast -> Tax -> Guide.", left, top + 36, PANEL_WIDTH, 0xF0D9A8);
    }

    private String opsTitle() {
        return "Dashboard Duty JPN";
    }
}
