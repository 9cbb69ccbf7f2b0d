/*
 * Client screen that lets a user pick an agency and send HR staff or payroll commands to the
 * server as HrStaffActionC2SPayload messages, then shows the reply stored in HrStaffClientState.
 * One panel holds two modes: switchMode shows one widget set and hides the other. Each mode
 * switch, agency change or list button sends a fresh list or payroll request. Every outgoing
 * request uses managedAgency, which comes from the locked agency or the selector index, so the
 * payload and the drawn badges follow the same agency. Rendering draws the panel fills, then the
 * widgets, then the server summary, a six-row scrollable list and the local status line.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.net.HrStaffActionC2SPayload;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class HrManagementScreen extends class_437 {
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 378;
    @Environment(EnvType.CLIENT)
    private static enum Mode {
        ASSIGN,
        PAYROLL;

        private Mode() {
        }
    }

    private static final class_2960 ICON_HR = class_2960.method_60655("idcardm", "textures/item/hr_tablet.png");
    /**
     * Selectable agency keys in cycling order; agencyIndex points into this array and wraps at
     * either end, and the array is ignored while a locked agency is set.
     */
    private static final String[] MANAGED_AGENCIES = new String[]{
            "jpn", "jpj", "polis", "7e", "pokemon", "medic", "mprk", "mahkamah",
            "masjid", "bomba", "bengkel", "bank", "jkr", "pru", "penjara", "perumahan", "pekerjaan", "logistik"
    };
    private final class_437 parent;
    /**
     * Trimmed, lower-cased agency key; when non-blank it pins the screen to that agency and
     * disables the selector, and when blank the user can cycle MANAGED_AGENCIES.
     */
    private final String lockedAgency;
    /**
     * Label shown for the locked agency; if it is blank, the raw locked key is shown instead.
     */
    private final String lockedAgencyDisplay;
    private class_342 targetBox;
    private class_342 payrollRankBox;
    private class_342 payrollAmountBox;
    /**
     * Starts at 15, which selects "perumahan" from MANAGED_AGENCIES when no agency is locked.
     */
    private int agencyIndex = 15;
    /**
     * Local feedback from the last button press, drawn at the panel bottom; kept separate from the
     * server's status in HrStaffClientState.
     */
    private String status = "";
    private int statusColor = 14737568;
    /**
     * First visible row of the reply list; the mouse wheel raises it, render clamps it to the list
     * length, and every new request resets it to 0.
     */
    private int listScroll = 0;
    /**
     * Kept across re-initialisation, so init restores whichever tab was open.
     */
    private Mode mode;
    private class_4185 assignTabButton;
    private class_4185 payrollTabButton;
    private class_4185 prevAgencyButton;
    private class_4185 agencySelectorButton;
    private class_4185 nextAgencyButton;
    private class_4185 assignButton;
    private class_4185 fireButton;
    private class_4185 promoteButton;
    private class_4185 demoteButton;
    private class_4185 setLeaderButton;
    private class_4185 unsetLeaderButton;
    private class_4185 staffListButton;
    private class_4185 checkInButton;
    private class_4185 checkOutButton;
    private class_4185 payrollListButton;
    private class_4185 payrollSetButton;
    private class_4185 payrollResetRankButton;
    private class_4185 payrollResetAllButton;

    public HrManagementScreen(class_437 parent) {
        // Blank lock values leave the agency selector free.
        this(parent, "", "");
    }

    public HrManagementScreen(class_437 parent, String lockedAgency, String lockedAgencyDisplay) {
        super(class_2561.method_43471("screen.idcardm.hr.title"));
        this.mode = Mode.ASSIGN;
        this.parent = parent;
        // Null becomes empty, and the key is trimmed and lower-cased so " Polis " is stored and
        // sent as "polis".
        this.lockedAgency = lockedAgency == null ? "" : lockedAgency.trim().toLowerCase();
        this.lockedAgencyDisplay = lockedAgencyDisplay == null ? "" : lockedAgencyDisplay.trim();
    }

    /**
     * Builds every widget for both modes up front, at fixed offsets from the panel origin;
     * switchMode then decides which set is visible. Also requests a shift snapshot before laying
     * anything out.
     */
    protected void method_25426() {
        ScreenUiHelper.requestShiftSnapshot();
        int panelLeft = ScreenUiHelper.panelLeftRightAligned(this.field_22789, 320);
        int panelTop = ScreenUiHelper.panelTopCentered(this.field_22790, 378);
        this.targetBox = new class_342(this.field_22793, panelLeft, panelTop + 86, 320, 20, class_2561.method_43471("screen.idcardm.common.target_player"));
        ScreenUiHelper.attachPlayerNameAutocomplete(this.targetBox, this.field_22787);
        this.method_37063(this.targetBox);
        // The rank box sits at the same position as the target box; after switchMode only one of
        // them is visible.
        this.payrollRankBox = new class_342(this.field_22793, panelLeft, panelTop + 86, 80, 20, class_2561.method_43470("Rank"));
        this.payrollRankBox.method_47404(class_2561.method_43470("Rank 1-10"));
        this.method_37063(this.payrollRankBox);
        this.payrollAmountBox = new class_342(this.field_22793, panelLeft + 86, panelTop + 86, 234, 20, class_2561.method_43470("Gaji (copper)"));
        this.payrollAmountBox.method_47404(class_2561.method_43470("Contoh: 50"));
        this.method_37063(this.payrollAmountBox);

        this.assignTabButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Assign Role"), button -> this.switchMode(Mode.ASSIGN)).method_46434(panelLeft, panelTop + 36, 156, 20).method_46431());
        this.payrollTabButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Payroll / Gaji"), button -> this.switchMode(Mode.PAYROLL)).method_46434(panelLeft + 164, panelTop + 36, 156, 20).method_46431());
        this.prevAgencyButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> this.cycleAgency(-1)).method_46434(panelLeft, panelTop + 60, 28, 20).method_46431());
        this.agencySelectorButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Role: -"), button -> this.cycleAgency(1)).method_46434(panelLeft + 32, panelTop + 60, 256, 20).method_46431());
        this.nextAgencyButton = this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> this.cycleAgency(1)).method_46434(panelLeft + PANEL_WIDTH - 28, panelTop + 60, 28, 20).method_46431());

        this.assignButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.hr.assign"), button -> this.sendStaffAction("assign")).method_46434(panelLeft, panelTop + 126, 104, 20).method_46431());
        this.fireButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.hr.fire"), button -> this.sendStaffAction("fire")).method_46434(panelLeft + 108, panelTop + 126, 104, 20).method_46431());
        this.promoteButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.hr.promote"), button -> this.sendStaffAction("promote")).method_46434(panelLeft + 216, panelTop + 126, 104, 20).method_46431());
        this.demoteButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.hr.demote"), button -> this.sendStaffAction("demote")).method_46434(panelLeft, panelTop + 150, 104, 20).method_46431());
        this.setLeaderButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.hr.set_leader"), button -> this.sendStaffAction("set_leader")).method_46434(panelLeft + 108, panelTop + 150, 104, 20).method_46431());
        this.unsetLeaderButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.hr.unset_leader"), button -> this.sendStaffAction("unset_leader")).method_46434(panelLeft + 216, panelTop + 150, 104, 20).method_46431());
        this.staffListButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.hr.list"), button -> this.sendStaffAction("list")).method_46434(panelLeft, panelTop + 174, 320, 20).method_46431());
        // Shift check-in and check-out send agency() rather than managedAgency, so "jkr" goes out
        // as "jkr" here.
        this.checkInButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Check In Shift"), button -> ScreenUiHelper.sendShiftAction("checkin", this.agency())).method_46434(panelLeft, panelTop + 198, 156, 20).method_46431());
        this.checkOutButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Check Out Shift"), button -> ScreenUiHelper.sendShiftAction("checkout", this.agency())).method_46434(panelLeft + 164, panelTop + 198, 156, 20).method_46431());

        // Payroll buttons reuse the rows at +126, +150 and +174 that the assign buttons occupy in
        // the other mode.
        this.payrollListButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Semak Payroll"), button -> this.sendPayrollList()).method_46434(panelLeft, panelTop + 126, 320, 20).method_46431());
        this.payrollSetButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Set Gaji Rank"), button -> this.sendPayrollSet()).method_46434(panelLeft, panelTop + 150, 156, 20).method_46431());
        this.payrollResetRankButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Reset Rank"), button -> this.sendPayrollResetRank()).method_46434(panelLeft + 164, panelTop + 150, 156, 20).method_46431());
        this.payrollResetAllButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Reset Semua Rank"), button -> this.sendPayrollResetAll()).method_46434(panelLeft, panelTop + 174, 320, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), button -> this.method_25419()).method_46434(panelLeft, panelTop + 330, 320, 20).method_46431());

        // The selector label is set before switchMode so the "Role: -" placeholder is replaced at
        // once; switchMode then applies visibility and sends the first request for the current
        // mode.
        this.refreshAgencySelector();
        this.switchMode(this.mode);
        this.sendStaffAction("list");
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Tab completes the typed player name only while the target box is visible, which is
        // assign mode; if no completion happens, the key falls through to default handling.
        if (keyCode == GLFW.GLFW_KEY_TAB && this.targetBox != null && this.targetBox.field_22764 && ScreenUiHelper.completePlayerName(this.targetBox, this.field_22787)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void switchMode(Mode nextMode) {
        this.mode = nextMode;
        boolean assignMode = this.mode == Mode.ASSIGN;
        if (this.targetBox != null) this.targetBox.field_22764 = assignMode;
        if (this.payrollRankBox != null) this.payrollRankBox.field_22764 = !assignMode;
        if (this.payrollAmountBox != null) this.payrollAmountBox.field_22764 = !assignMode;

        if (this.assignButton != null) this.assignButton.field_22764 = assignMode;
        if (this.fireButton != null) this.fireButton.field_22764 = assignMode;
        if (this.promoteButton != null) this.promoteButton.field_22764 = assignMode;
        if (this.demoteButton != null) this.demoteButton.field_22764 = assignMode;
        if (this.setLeaderButton != null) this.setLeaderButton.field_22764 = assignMode;
        if (this.unsetLeaderButton != null) this.unsetLeaderButton.field_22764 = assignMode;
        if (this.staffListButton != null) this.staffListButton.field_22764 = assignMode;
        if (this.checkInButton != null) this.checkInButton.field_22764 = assignMode;
        if (this.checkOutButton != null) this.checkOutButton.field_22764 = assignMode;

        if (this.payrollListButton != null) this.payrollListButton.field_22764 = !assignMode;
        if (this.payrollSetButton != null) this.payrollSetButton.field_22764 = !assignMode;
        if (this.payrollResetRankButton != null) this.payrollResetRankButton.field_22764 = !assignMode;
        if (this.payrollResetAllButton != null) this.payrollResetAllButton.field_22764 = !assignMode;

        // The tab for the current mode is made inactive so it cannot be pressed again; in PAYROLL,
        // for example, only the Assign tab is clickable.
        if (this.assignTabButton != null) this.assignTabButton.field_22763 = !assignMode;
        if (this.payrollTabButton != null) this.payrollTabButton.field_22763 = assignMode;
        // Agency cycling buttons are inactive whenever a locked agency is set, matching the early
        // return in cycleAgency.
        if (this.prevAgencyButton != null) this.prevAgencyButton.field_22763 = this.lockedAgency.isBlank();
        if (this.nextAgencyButton != null) this.nextAgencyButton.field_22763 = this.lockedAgency.isBlank();
        if (this.agencySelectorButton != null) this.agencySelectorButton.field_22763 = this.lockedAgency.isBlank();

        // Reset before the request so the new reply is shown from its first row.
        this.listScroll = 0;
        if (assignMode) {
            this.sendStaffAction("list");
        } else {
            this.sendPayrollList();
        }
    }

    /**
     * Sends one staff action for managedAgency with the trimmed target name. Only "list" may go
     * out with an empty target; any other action with an empty box stops with a local message and
     * sends nothing.
     */
    private void sendStaffAction(String action) {
        String target = this.targetBox == null ? "" : this.targetBox.method_1882().trim();
        if (!"list".equals(action) && target.isEmpty()) {
            this.setStatus(class_2561.method_43471("screen.idcardm.admin_tools.target_required").getString(), 16744576);
            return;
        }
        ClientPlayNetworking.send(new HrStaffActionC2SPayload(action, this.managedAgency(), target));
        // This status only confirms that the request was sent; the server's answer arrives through
        // HrStaffClientState.
        this.setStatus("HR action sent: " + action + " [" + this.managedAgency() + "]", 10289052);
        if ("list".equals(action)) {
            this.listScroll = 0;
        }
    }

    /**
     * The payroll list request carries no argument, only the agency.
     */
    private void sendPayrollList() {
        ClientPlayNetworking.send(new HrStaffActionC2SPayload("payroll_list", this.managedAgency(), ""));
        this.setStatus("Payroll list requested [" + this.managedAgency() + "]", 10289052);
        this.listScroll = 0;
    }

    /**
     * Both boxes must be non-empty. Rank and amount are not checked as numbers here and go out as
     * one space-separated argument, e.g. rank "3" and amount "50" send "3 50".
     */
    private void sendPayrollSet() {
        String rank = this.payrollRankBox == null ? "" : this.payrollRankBox.method_1882().trim();
        String amount = this.payrollAmountBox == null ? "" : this.payrollAmountBox.method_1882().trim();
        if (rank.isEmpty() || amount.isEmpty()) {
            this.setStatus("Isi rank dan jumlah gaji dahulu.", 16744576);
            return;
        }
        ClientPlayNetworking.send(new HrStaffActionC2SPayload("payroll_set", this.managedAgency(), rank + " " + amount));
        this.setStatus("Payroll updated for rank " + rank + " [" + this.managedAgency() + "]", 10289052);
        this.listScroll = 0;
    }

    /**
     * Uses the same payroll_reset action as the reset-all button and differs only in the argument,
     * so a rank box containing "all" sends the same payload as reset-all.
     */
    private void sendPayrollResetRank() {
        String rank = this.payrollRankBox == null ? "" : this.payrollRankBox.method_1882().trim();
        if (rank.isEmpty()) {
            this.setStatus("Isi rank untuk reset rank.", 16744576);
            return;
        }
        ClientPlayNetworking.send(new HrStaffActionC2SPayload("payroll_reset", this.managedAgency(), rank));
        this.setStatus("Payroll reset for rank " + rank + " [" + this.managedAgency() + "]", 10289052);
        this.listScroll = 0;
    }

    private void sendPayrollResetAll() {
        ClientPlayNetworking.send(new HrStaffActionC2SPayload("payroll_reset", this.managedAgency(), "all"));
        this.setStatus("Payroll reset all ranks [" + this.managedAgency() + "]", 10289052);
        this.listScroll = 0;
    }

    /**
     * Moves the selector by delta with wraparound, then requests the list for the new agency in
     * the current mode; it does nothing while an agency is locked. With 18 entries, index 0 and
     * delta -1 give floorMod(-1, 18) = 17 ("logistik"), and index 17 with delta 1 gives 0 ("jpn").
     */
    private void cycleAgency(int delta) {
        if (!this.lockedAgency.isBlank()) {
            return;
        }
        this.agencyIndex = Math.floorMod(this.agencyIndex + delta, MANAGED_AGENCIES.length);
        this.refreshAgencySelector();
        this.listScroll = 0;
        if (this.mode == Mode.ASSIGN) {
            this.sendStaffAction("list");
        } else {
            this.sendPayrollList();
        }
    }

    /**
     * Raw agency key: the locked one if set, otherwise the selected array entry.
     */
    private String agency() {
        if (!this.lockedAgency.isBlank()) {
            return this.lockedAgency;
        }
        return MANAGED_AGENCIES[this.agencyIndex];
    }

    // "jkr" staff are handled under the "mprk" agency on the server side.
    private String managedAgency() {
        return switch (this.agency()) {
            case "jkr" -> "mprk";
            default -> this.agency();
        };
    }

    /**
     * Text for the selector button. A locked agency shows its display name, or its key if that is
     * blank. "jkr" and "pru" get fixed labels; "jkr" needs one because managedAgency would
     * otherwise produce the mprk name. All other agencies use ShiftStore's name for managedAgency.
     */
    private String agencyLabel() {
        if (!this.lockedAgency.isBlank()) {
            return this.lockedAgencyDisplay.isBlank() ? this.agency() : this.lockedAgencyDisplay;
        }
        return switch (this.agency()) {
            case "jkr" -> "JKR";
            case "pru" -> "PRU / Pegawai Undi";
            default -> ShiftStore.displayAgencyName(this.managedAgency());
        };
    }

    /**
     * Null text is stored as empty, which render treats as no status.
     */
    private void setStatus(String text, int color) {
        this.status = text == null ? "" : text;
        this.statusColor = color;
    }

    /**
     * Updates the selector label and hides the arrow buttons when an agency is locked; returns
     * early if the selector does not exist yet.
     */
    private void refreshAgencySelector() {
        if (this.agencySelectorButton == null) {
            return;
        }
        this.agencySelectorButton.method_25355(class_2561.method_43470("Role Job: " + this.agencyLabel()));
        if (this.prevAgencyButton != null) this.prevAgencyButton.field_22764 = this.lockedAgency.isBlank();
        if (this.nextAgencyButton != null) this.nextAgencyButton.field_22764 = this.lockedAgency.isBlank();
    }

    /**
     * Closing hands control back to the parent screen given at construction.
     */
    public void method_25419() {
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }

    public boolean method_25421() {
        return false;
    }

    public boolean shouldBlurBackground() {
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The hit area, from panelTop+228 to +322, is the same rectangle that render fills as the
        // list background.
        int panelLeft = ScreenUiHelper.panelLeftRightAligned(this.field_22789, 320);
        int panelTop = ScreenUiHelper.panelTopCentered(this.field_22790, 378);
        if (mouseX >= panelLeft && mouseX <= panelLeft + 320 && mouseY >= panelTop + 228 && mouseY <= panelTop + 322) {
            // Wheel down moves one row further and leaves the upper bound to render, which clamps
            // listScroll to lines.size() - 6; wheel up stops at 0. Wheel events inside the list
            // are consumed either way.
            if (scrollY < 0.0) this.listScroll++;
            if (scrollY > 0.0) this.listScroll = Math.max(0, this.listScroll - 1);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    /**
     * Draws in layers: screen background, panel fills, widgets, header icon and title, agency
     * badges, mode text, then the reply area and status lines on top.
     */
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        int panelLeft = ScreenUiHelper.panelLeftRightAligned(this.field_22789, 320);
        int panelTop = ScreenUiHelper.panelTopCentered(this.field_22790, 378);

        // Outer border, then the body, then a header strip covering the top 25 pixels of the body.
        guiGraphics.method_25294(panelLeft - 6, panelTop - 6, panelLeft + PANEL_WIDTH + 6, panelTop + PANEL_HEIGHT + 6, -1441787888);
        guiGraphics.method_25294(panelLeft - 5, panelTop - 5, panelLeft + PANEL_WIDTH + 5, panelTop + PANEL_HEIGHT + 5, -1441258972);
        guiGraphics.method_25294(panelLeft - 5, panelTop - 5, panelLeft + PANEL_WIDTH + 5, panelTop + 20, -1440064203);

        // Widgets are drawn after the fills so they appear on top of the panel.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_25290(ICON_HR, panelLeft + 6, panelTop + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_27534(this.field_22793, this.field_22785, panelLeft + PANEL_WIDTH / 2, panelTop + 7, 16777215);

        // Both badges use managedAgency, so "jkr" shows the mprk agency's data.
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, this.managedAgency(), panelLeft, panelTop, PANEL_WIDTH);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, this.managedAgency(), panelLeft, panelTop + 24, PANEL_WIDTH);

        String modeDesc = this.mode == Mode.ASSIGN
                ? class_2561.method_43471("screen.idcardm.hr.desc").getString()
                : "Tetapkan gaji ikut rank untuk agency semasa.";
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, modeDesc, panelLeft, panelTop + 112, PANEL_WIDTH, 13625556);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "HR boleh pilih role/job sasaran pada baris Role Job di atas.", panelLeft, panelTop + 74, PANEL_WIDTH, 12576511);

        guiGraphics.method_25294(panelLeft, panelTop + 228, panelLeft + PANEL_WIDTH, panelTop + 322, 1428171309);
        if (this.mode == Mode.PAYROLL) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Reset rank: isi rank. Reset semua: tekan butang reset semua.", panelLeft + 6, panelTop + 232, PANEL_WIDTH - 12, 11521999);
        }
        String summary = HrStaffClientState.summary();
        if (!summary.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, summary, panelLeft + 6, panelTop + 244, PANEL_WIDTH - 12, 12576511);
        }

        List<String> lines = HrStaffClientState.lines();
        int visible = 6;
        // Six rows fit. For example, 10 lines give maxScroll 4, so rows 4 to 9 form the last page.
        // Clamping here also undoes wheel over-scroll and handles a shorter reply arriving.
        int maxScroll = Math.max(0, lines.size() - visible);
        if (this.listScroll > maxScroll) this.listScroll = maxScroll;

        int y = panelTop + 262;
        // Rows are 11 pixels apart, starting 262 pixels below the panel top.
        for (int i = this.listScroll; i < lines.size() && i < this.listScroll + visible; i++) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, lines.get(i), panelLeft + 6, y, PANEL_WIDTH - 12, 14737632);
            y += 11;
        }

        // Server status text, separate from the local status drawn at the bottom.
        String stateStatus = HrStaffClientState.status();
        if (!stateStatus.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, stateStatus, panelLeft + 6, panelTop + 310, PANEL_WIDTH - 12, 10289052);
        }
        ScreenUiHelper.drawAgencyFlavor(guiGraphics, this.field_22793, this.managedAgency(), panelLeft, panelTop, PANEL_WIDTH, panelTop + 356, panelTop + 368);
        // The local status sits 18 pixels above the panel's bottom edge.
        if (!this.status.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, this.status, panelLeft, panelTop + PANEL_HEIGHT - 18, PANEL_WIDTH, this.statusColor);
        }
    }
}
