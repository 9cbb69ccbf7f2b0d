/*
 * Client-side panel for a licence office that takes a target player name and, depending on the
 * active submenu, sends one networking payload to the server to issue, renew or check a licence,
 * add, pay, cancel or settle summonses, or fetch a page of licence records. The constructors fix
 * the mode and locking flags. method_25426 then builds every widget at fixed offsets from a panel
 * origin and ends by calling switchMode, which picks which of the overlapping widgets show for the
 * current MenuMode. Each action reads the target box and, if the name is empty, sets a red status
 * and stops; otherwise it sends its payload and sets a green status. Record results come back
 * through the shared DatabaseRecordPageClientState, which method_25394 reads every frame to draw a
 * summary, up to three record lines and a status that is applied once.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.DatabaseQueryC2SPayload;
import com.obvevia.idcardm.net.DatabaseRecordPageC2SPayload;
import com.obvevia.idcardm.net.JpjAddSummonsC2SPayload;
import com.obvevia.idcardm.net.JpjCreateLicenseC2SPayload;
import com.obvevia.idcardm.net.JpjPaySummonsC2SPayload;
import com.obvevia.idcardm.net.JpjSummonsActionC2SPayload;
import com.obvevia.idcardm.net.RenewLicenseExpiryC2SPayload;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class JpjDatabaseScreen extends class_437 {
	private static final class_2960 LOGO_JPJ = class_2960.method_60655("idcardm", "textures/gui/logo_jpj.png");
	/**
	 * Base sizes handed to ScreenUiHelper's responsive width and height helpers; the widget
	 * offsets in method_25426 are laid out against these values.
	 */
	private static final int PANEL_WIDTH = 320;
	private static final int PANEL_HEIGHT = 356;
	/**
	 * The 0xAA prefix is the alpha byte, so frame, panel and header fills are partly transparent
	 * over the screen background.
	 */
	private static final int COLOR_FRAME = 0xAA101010;
	private static final int COLOR_PANEL = 0xAA1A1A1A;
	private static final int COLOR_HEADER = 0xAA22404A;
	/**
	 * Two-digit day, two-digit month and four-digit year separated by slashes; autoExpiry formats
	 * with it and switchMode copies the result into both expiry boxes.
	 */
	private static final DateTimeFormatter EXPIRY_FMT = DateTimeFormatter.ofPattern("dd/MM/uuuu");

	@Environment(EnvType.CLIENT)
	public enum MenuMode {
		ISSUE,
		RENEW,
		CHECK,
		SUMMONS
	}

	private final class_437 parent;
	/**
	 * When true, the screen is pinned to CHECK with the player's own name as target, staff-only
	 * controls are hidden, and licence checks use the "license_public" query kind.
	 */
	private final boolean publicCounterMode;
	/**
	 * When true, method_25426 clears both flags on all three mode buttons, so the user cannot
	 * leave the starting submenu.
	 */
	private final boolean submenuLocked;
	private final String initialTargetName;
	/**
	 * With a non-blank initial name this makes the prefilled target box non-editable; render also
	 * shows a lock badge built from targetSource.
	 */
	private final boolean targetLocked;
	private final String targetSource;
	private MenuMode mode = MenuMode.ISSUE;

	private class_342 targetBox;

	private class_342 expiryBox;
	private class_342 renewExpiryBox;
	private class_342 summonReasonBox;
	private class_342 summonAmountBox;
	private class_342 summonDueBox;

	private class_4185 issueButton;
	private class_4185 renewButton;
	private class_4185 checkButton;
	private class_4185 addSummonButton;
	private class_4185 payOneButton;
	private class_4185 payAllButton;
	private class_4185 cancelSummonsButton;
	private class_4185 caseDoneButton;
	private class_4185 loadRecordsButton;
	private class_4185 prevPageButton;
	private class_4185 nextPageButton;
	private class_342 recordsFilterBox;
	private class_342 recordsPageBox;

	/**
	 * Text and colour of the bottom status line; actions set green 0x9CFF9C on send and red
	 * 0xFF8080 on a missing input.
	 */
	private String status = "";
	private int statusColor = 0xE0E0A0;
	/**
	 * Last shared record-page status copied into status, so render applies each new shared message
	 * only once.
	 */
	private String appliedQueryStatus = "";

	/**
	 * Opens in ISSUE with nothing locked and no prefilled target.
	 */
	public JpjDatabaseScreen(class_437 parent) {
		this(parent, MenuMode.ISSUE, false, false, "", false, "");
	}

	/**
	 * Opens in CHECK with targetLocked set and a fixed source label; when the flag is false, the
	 * initial name is empty, so the target box stays editable despite the lock.
	 */
	public JpjDatabaseScreen(class_437 parent, boolean publicCounterMode) {
		this(parent, MenuMode.CHECK, publicCounterMode, publicCounterMode, "", true, "Kaunter Sendiri");
	}

	public JpjDatabaseScreen(class_437 parent, MenuMode initialMode, boolean submenuLocked) {
		this(parent, initialMode, false, submenuLocked, "", false, "");
	}

	public JpjDatabaseScreen(class_437 parent, MenuMode initialMode, boolean submenuLocked, String initialTargetName, boolean targetLocked, String targetSource) {
		this(parent, initialMode, false, submenuLocked, initialTargetName, targetLocked, targetSource);
	}

	/**
	 * Null mode falls back to ISSUE, and null name or source become empty strings; both are
	 * trimmed so the isBlank checks later behave.
	 */
	private JpjDatabaseScreen(class_437 parent, MenuMode initialMode, boolean publicCounterMode, boolean submenuLocked, String initialTargetName, boolean targetLocked, String targetSource) {
		super(class_2561.method_43471("screen.idcardm.jpj.title"));
		this.parent = parent;
		this.publicCounterMode = publicCounterMode;
		this.submenuLocked = submenuLocked;
		this.mode = initialMode == null ? MenuMode.ISSUE : initialMode;
		this.initialTargetName = initialTargetName == null ? "" : initialTargetName.trim();
		this.targetLocked = targetLocked;
		this.targetSource = targetSource == null ? "" : targetSource.trim();
	}

	/**
	 * Builds all widgets from one origin (left, top). Several widgets share a position, because
	 * switchMode shows only the set for the current mode.
	 */
	@Override
	protected void method_25426() {
		// Drops any record page left in the shared state, so a page from an earlier screen is not
		// drawn here.
		DatabaseRecordPageClientState.clear();
		int panelWidth = this.panelWidth();
		int panelHeight = this.panelHeight();
		int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
		int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

		this.targetBox = new class_342(this.field_22793, left, top + 34, panelWidth, 20, class_2561.method_43471("screen.idcardm.common.target_player"));
		ScreenUiHelper.attachPlayerNameAutocomplete(this.targetBox, this.field_22787);
		// In public counter mode the player's own name is forced into the box and editing is
		// turned off, whatever initialTargetName holds.
		if (this.publicCounterMode && this.field_22787 != null && this.field_22787.field_1724 != null) {
			this.targetBox.method_1852(this.field_22787.field_1724.method_5477().getString());
			this.targetBox.method_1888(false);
		} else if (!this.initialTargetName.isBlank()) {
			this.targetBox.method_1852(this.initialTargetName);
			this.targetBox.method_1888(!this.targetLocked);
		}
		this.method_37063(this.targetBox);

		int modeGap = 4;
		// Three buttons with two 4-pixel gaps. For a panel 320 wide, (320 - 8) / 3 = 104 each, and
		// the third takes the remainder, 320 - 208 - 8 = 104, so the row ends at the panel edge.
		int modeWidth = Math.max(96, (panelWidth - (modeGap * 2)) / 3);
		class_4185 issueModeButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("1) KELUAR LESEN"), b -> this.switchMode(MenuMode.ISSUE)).method_46434(left, top + 60, modeWidth, 20).method_46431());
		class_4185 renewModeButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("2) PERBAHARUI"), b -> this.switchMode(MenuMode.RENEW)).method_46434(left + modeWidth + modeGap, top + 60, modeWidth, 20).method_46431());
		class_4185 checkModeButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("3) SEMAK SAMAN"), b -> this.switchMode(MenuMode.CHECK)).method_46434(left + (modeWidth * 2) + (modeGap * 2), top + 60, panelWidth - (modeWidth * 2) - (modeGap * 2), 20).method_46431());
		// Both flags are cleared on the three mode buttons; switchMode never touches them, so this
		// holds for the screen's lifetime.
		if (this.submenuLocked || this.publicCounterMode) {
			issueModeButton.field_22764 = false;
			issueModeButton.field_22763 = false;
			renewModeButton.field_22764 = false;
			renewModeButton.field_22763 = false;
			checkModeButton.field_22764 = false;
			checkModeButton.field_22763 = false;
		}

		// Non-editable and display only: switchMode fills it with autoExpiry, and issueLicense
		// computes its own date rather than reading this box.
		this.expiryBox = new class_342(this.field_22793, left, top + 90, panelWidth, 20, class_2561.method_43470("Expiry (dd/MM/yyyy)"));
		this.expiryBox.method_47404(class_2561.method_43470("Auto +1 bulan"));
		this.expiryBox.method_1888(false);
		this.method_37063(this.expiryBox);

		this.issueButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("KELUAR LESEN"), b -> this.issueLicense()).method_46434(left, top + 114, panelWidth, 20).method_46431());

		this.renewExpiryBox = new class_342(this.field_22793, left, top + 90, 320, 20, class_2561.method_43470("Renew Expiry (dd/MM/yyyy)"));
		this.renewExpiryBox.method_47404(class_2561.method_43470("Auto +1 bulan"));
		this.renewExpiryBox.method_1888(false);
		this.method_37063(this.renewExpiryBox);

		this.renewButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("PERBAHARUI LESEN"), b -> this.renewLicense()).method_46434(left, top + 114, 320, 20).method_46431());

		// Sits at the same y as the two expiry boxes; only one of the three is shown at a time.
		this.checkButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.jpj.check_license"), b -> this.queryLicense()).method_46434(left, top + 90, 320, 20).method_46431());

		this.summonReasonBox = new class_342(this.field_22793, left, top + 114, 160, 20, class_2561.method_43470("Sebab Saman"));
		this.summonReasonBox.method_47404(class_2561.method_43470("Contoh: Langgar lampu merah"));
		this.method_37063(this.summonReasonBox);

		this.summonAmountBox = new class_342(this.field_22793, left + 164, top + 114, 156, 20, class_2561.method_43470("Jumlah (RM)"));
		this.summonAmountBox.method_47404(class_2561.method_43470("Contoh: 300"));
		this.method_37063(this.summonAmountBox);

		this.summonDueBox = new class_342(this.field_22793, left, top + 138, 320, 20, class_2561.method_43470("Due Date (dd/MM/yyyy)"));
		this.summonDueBox.method_47404(class_2561.method_43470("Contoh: 15/03/2026"));
		this.method_37063(this.summonDueBox);

		// Summons row: add is shown only in SUMMONS, while the pay, cancel and settle buttons are
		// shown in CHECK.
		this.addSummonButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("TAMBAH SAMAN"), b -> this.addSummon()).method_46434(left, top + 162, 156, 20).method_46431());
		this.payOneButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("BAYAR 1 SAMAN"), b -> this.paySummon(false)).method_46434(left + 164, top + 162, 156, 20).method_46431());
		this.payAllButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("BAYAR SEMUA"), b -> this.paySummon(true)).method_46434(left, top + 186, 104, 20).method_46431());
		this.cancelSummonsButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("CANCEL SAMAN"), b -> this.cancelSummons()).method_46434(left + 108, top + 186, 104, 20).method_46431());
		this.caseDoneButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("SAMAN SELESAI"), b -> this.settleSummons()).method_46434(left + 216, top + 186, 104, 20).method_46431());
		// Record filter, page number and paging buttons exist in every mode but are shown only in
		// CHECK outside public counter mode.
		this.recordsFilterBox = new class_342(this.field_22793, left, top + 214, 242, 20, class_2561.method_43471("screen.idcardm.common.filter"));
		this.method_37063(this.recordsFilterBox);
		this.recordsPageBox = new class_342(this.field_22793, left + 250, top + 214, 70, 20, class_2561.method_43471("screen.idcardm.common.page"));
		this.recordsPageBox.method_1852("1");
		this.method_37063(this.recordsPageBox);
		this.loadRecordsButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.load_records"), b -> this.loadRecords()).method_46434(left, top + 240, 156, 20).method_46431());
		this.prevPageButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> this.shiftPage(-1)).method_46434(left + 164, top + 240, 76, 20).method_46431());
		this.nextPageButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> this.shiftPage(1)).method_46434(left + 244, top + 240, 76, 20).method_46431());

		this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419()).method_46434(left, top + 326, 320, 20).method_46431());

		// Must run after every widget exists, since switchMode dereferences them all; public
		// counter mode always starts in CHECK.
		this.switchMode(this.publicCounterMode ? MenuMode.CHECK : this.mode);

		this.method_48265(this.targetBox);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// 258 is the GLFW Tab key. When the helper completes a player name, the key is consumed;
		// otherwise normal handling runs, such as focus cycling.
		if (keyCode == 258 && ScreenUiHelper.completePlayerName(this.targetBox, this.field_22787)) {
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	/**
	 * Sends a licence lookup; the kind string tells the server whether this is the staff or the
	 * public counter query.
	 */
	private void queryLicense() {
		String target = this.targetBox.method_1882().trim();
		if (target.isEmpty()) {
			this.setStatus("Sila isi nama pemain sasaran.", 0xFF8080);
			return;
		}
		ClientPlayNetworking.send(new DatabaseQueryC2SPayload(this.publicCounterMode ? "license_public" : "license", target));
		this.setStatus("Semakan lesen dihantar untuk " + target, 0x9CFF9C);
	}

	/**
	 * The expiry is always today plus one month, computed at click time, even if the box shows a
	 * date from an earlier switch.
	 */
	private void issueLicense() {
		String target = this.targetBox.method_1882().trim();
		String expiry = this.autoExpiry();
		if (target.isEmpty()) {
			this.setStatus("Nama pemain sasaran diperlukan.", 0xFF8080);
			return;
		}
		ClientPlayNetworking.send(new JpjCreateLicenseC2SPayload(target, expiry));
		this.setStatus("Permintaan keluarkan lesen dihantar untuk " + target + " (auto tamat: " + expiry + ")", 0x9CFF9C);
	}

	private void renewLicense() {
		String target = this.targetBox.method_1882().trim();
		String expiry = this.autoExpiry();
		if (target.isEmpty()) {
			this.setStatus("Sila isi sasaran.", 0xFF8080);
			return;
		}
		ClientPlayNetworking.send(new RenewLicenseExpiryC2SPayload(target, expiry));
		this.setStatus("Permintaan perbaharui lesen dihantar untuk " + target + " (auto tamat: " + expiry + ")", 0x9CFF9C);
	}

	/**
	 * All four fields are required but only checked for emptiness; amount and due date go to the
	 * server as raw strings.
	 */
	private void addSummon() {
		String target = this.targetBox.method_1882().trim();
		String reason = this.summonReasonBox.method_1882().trim();
		String amount = this.summonAmountBox.method_1882().trim();
		String due = this.summonDueBox.method_1882().trim();
		if (target.isEmpty() || reason.isEmpty() || amount.isEmpty() || due.isEmpty()) {
			this.setStatus("Sila lengkapkan sasaran, sebab, jumlah dan tarikh akhir.", 0xFF8080);
			return;
		}
		ClientPlayNetworking.send(new JpjAddSummonsC2SPayload(target, reason, amount, due));
		this.setStatus("Permintaan tambah saman dihantar untuk " + target, 0x9CFF9C);
	}

	/**
	 * The payAll flag picks between paying one summons and all summonses for the target in a
	 * single payload.
	 */
	private void paySummon(boolean payAll) {
		String target = this.targetBox.method_1882().trim();
		if (target.isEmpty()) {
			this.setStatus("Nama pemain sasaran diperlukan.", 0xFF8080);
			return;
		}
		ClientPlayNetworking.send(new JpjPaySummonsC2SPayload(target, payAll));
		this.setStatus(payAll ? "Permintaan bayar semua saman dihantar." : "Permintaan bayar 1 saman dihantar.", 0x9CFF9C);
	}

	/**
	 * Cancel and settle share JpjSummonsActionC2SPayload and differ only in the action string.
	 */
	private void cancelSummons() {
		String target = this.targetBox.method_1882().trim();
		if (target.isEmpty()) {
			this.setStatus("Nama pemain sasaran diperlukan.", 0xFF8080);
			return;
		}
		ClientPlayNetworking.send(new JpjSummonsActionC2SPayload(target, "cancel"));
		this.setStatus("Permintaan cancel saman dihantar untuk " + target, 0x9CFF9C);
	}

	private void settleSummons() {
		String target = this.targetBox.method_1882().trim();
		if (target.isEmpty()) {
			this.setStatus("Nama pemain sasaran diperlukan.", 0xFF8080);
			return;
		}
		ClientPlayNetworking.send(new JpjSummonsActionC2SPayload(target, "settle"));
		this.setStatus("Permintaan saman selesai dihantar untuk " + target, 0x9CFF9C);
	}

	/**
	 * Two passes: the first sets visibility from the mode, then the public counter block overrides
	 * any widget the public may not use.
	 */
	private void switchMode(MenuMode newMode) {
		this.mode = this.publicCounterMode ? MenuMode.CHECK : newMode;
		boolean issue = this.mode == MenuMode.ISSUE;
		boolean renew = this.mode == MenuMode.RENEW;
		boolean check = this.mode == MenuMode.CHECK;
		boolean summons = this.mode == MenuMode.SUMMONS;
		boolean recordsVisible = check && !this.publicCounterMode;

		// Recomputed on each switch, so the expiry boxes show the date one month after the day the
		// mode last changed.
		String auto = this.autoExpiry();

		this.expiryBox.method_1862(issue);
		this.expiryBox.method_1852(auto);
		this.issueButton.field_22764 = issue;

		this.renewExpiryBox.method_1862(renew);
		this.renewExpiryBox.method_1852(auto);
		this.renewButton.field_22764 = renew;

		this.checkButton.field_22764 = check;

		this.summonReasonBox.method_1862(summons);
		this.summonAmountBox.method_1862(summons);
		this.summonDueBox.method_1862(summons);
		this.addSummonButton.field_22764 = summons;
		this.payOneButton.field_22764 = check;
		this.payAllButton.field_22764 = check;
		this.cancelSummonsButton.field_22764 = check && !this.publicCounterMode;
		this.caseDoneButton.field_22764 = check && !this.publicCounterMode;
		// The record widgets get editability and the active flag set as well as visibility, so
		// hidden record controls cannot take input.
		if (this.recordsFilterBox != null) {
			this.recordsFilterBox.method_1862(recordsVisible);
			this.recordsFilterBox.method_1888(recordsVisible);
		}
		if (this.recordsPageBox != null) {
			this.recordsPageBox.method_1862(recordsVisible);
			this.recordsPageBox.method_1888(recordsVisible);
		}
		if (this.loadRecordsButton != null) {
			this.loadRecordsButton.field_22764 = recordsVisible;
			this.loadRecordsButton.field_22763 = recordsVisible;
		}
		if (this.prevPageButton != null) {
			this.prevPageButton.field_22764 = recordsVisible;
			this.prevPageButton.field_22763 = recordsVisible;
		}
		if (this.nextPageButton != null) {
			this.nextPageButton.field_22764 = recordsVisible;
			this.nextPageButton.field_22763 = recordsVisible;
		}

		// Runs after the general pass; only the two pay buttons can stay visible here, and only in
		// CHECK.
		if (this.publicCounterMode) {
			this.issueButton.field_22764 = false;
			this.renewButton.field_22764 = false;
			this.addSummonButton.field_22764 = false;
			this.payOneButton.field_22764 = check;
			this.payAllButton.field_22764 = check;
			this.cancelSummonsButton.field_22764 = false;
			this.caseDoneButton.field_22764 = false;
			this.recordsFilterBox.method_1862(false);
			this.recordsPageBox.method_1862(false);
			this.loadRecordsButton.field_22764 = false;
			this.prevPageButton.field_22764 = false;
			this.nextPageButton.field_22764 = false;
		}
	}

	/**
	 * plusMonths clamps to the last valid day, so a day 31 followed by a 30-day month gives day
	 * 30.
	 */
	private String autoExpiry() {
		return LocalDate.now().plusMonths(1).format(EXPIRY_FMT);
	}

	/**
	 * Clears the shared page and appliedQueryStatus before sending, so even a reply status
	 * matching the previous text is applied again.
	 */
	private void loadRecords() {
		String target = this.targetBox.method_1882().trim();
		if (target.isEmpty()) {
			this.setStatus("Sila isi nama pemain sasaran.", 0xFF8080);
			return;
		}
		int page = this.parsePage();
		String filter = this.recordsFilterBox.method_1882().trim();
		DatabaseRecordPageClientState.clear();
		this.appliedQueryStatus = "";
		ClientPlayNetworking.send(new DatabaseRecordPageC2SPayload("license", target, page, filter));
		this.setStatus("Rekod diminta...", 0x9CFF9C);
	}

	/**
	 * The page is read from the box, moved and written back before loadRecords parses it again;
	 * from page 1, "prev" stays at 1 and still reloads.
	 */
	private void shiftPage(int delta) {
		int page = this.parsePage();
		int next = Math.max(1, page + delta);
		this.recordsPageBox.method_1852(Integer.toString(next));
		this.loadRecords();
	}

	/**
	 * Any parse failure, including blank text or a number too large for an int, gives 1; zero or
	 * negative values are raised to 1.
	 */
	private int parsePage() {
		try {
			return Math.max(1, Integer.parseInt(this.recordsPageBox.method_1882().trim()));
		} catch (Exception ignored) {
			return 1;
		}
	}

	private void setStatus(String msg, int color) {
		this.status = msg;
		this.statusColor = color;
	}

	/**
	 * Returns to the screen that opened this one; with no client reference it does nothing.
	 */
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

	/**
	 * Draws the panel layers, widgets, labels and then the record and status text, re-reading the
	 * shared record state each frame.
	 */
	@Override
	public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		// The screen background goes down first so it stays beneath the panel.
		super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
		int panelWidth = this.panelWidth();
		int panelHeight = this.panelHeight();
		int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
		int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
		// Four stacked fills, each inset 2 pixels from the one before, build the frame, body and
		// inner panel; the header band is drawn last over the top 24 pixels.
		guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight - 2, COLOR_FRAME);
		guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight - 4, COLOR_PANEL);
		guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight - 6, 0xDD263138);
		guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 20, COLOR_HEADER);
		// Lighter bands behind the mode-specific widgets (top+84 to top+210) and behind the record
		// summary and lines (top+262 to top+322).
		guiGraphics.method_25294(left, top + 84, left + panelWidth, top + 210, 0x4A2E3840);
		guiGraphics.method_25294(left, top + 262, left + panelWidth, top + 322, 0x4A22313D);
		// The large logo is drawn at 13% alpha as a watermark, then the tint is reset to opaque so
		// the rest of the frame is not faded.
		guiGraphics.method_51422(1.0F, 1.0F, 1.0F, 0.13F);
		guiGraphics.method_25290(LOGO_JPJ, left + 112, top + 116, 0.0F, 0.0F, 96, 96, 96, 96);
		guiGraphics.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
		// Widgets are drawn here, above the fills and watermark and below the header logo and text
		// drawn after.
		super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.method_25290(LOGO_JPJ, left + 6, top + 4, 0.0F, 0.0F, 20, 20, 20, 20);
		guiGraphics.method_27534(this.field_22793, class_2561.method_43471("screen.idcardm.jpj.header"), left + panelWidth / 2, top + 9, 0xFFFFFF);
		guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.common.target_player_label"), left, top + 22, 0xD0D0D0, false);
		// The badge shows only in staff mode with targetLocked; a blank source gives the generic
		// "Lock: ON".
		if (!this.publicCounterMode && this.targetLocked) {
			String badge = this.targetSource.isBlank() ? "Lock: ON" : ("Lock: " + this.targetSource);
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, badge, left + 124, top + 23, panelWidth - 124, 0xB8DFAF);
		}
		// The switch covers every MenuMode constant, so each mode has its own label.
		String menuLabel = this.publicCounterMode
			? "Mode Kaunter JPJ: SEMAK SAMAN"
			: ("Submenu: " + switch (this.mode) {
				case ISSUE -> "KELUAR LESEN";
				case RENEW -> "PERBAHARUI LESEN";
				case CHECK -> "SEMAK SAMAN";
				case SUMMONS -> "BERI SAMAN";
			});
		ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, menuLabel, left, top + 82, panelWidth, 0xD0D0D0);
		// Shown only once the box has text; in public counter mode the source is always the fixed
		// counter label, not targetSource.
		if ((this.publicCounterMode || this.targetLocked) && !this.targetBox.method_1882().trim().isBlank()) {
			String targetInfo = "Target: " + this.targetBox.method_1882().trim();
			String source = this.publicCounterMode ? "Kaunter Sendiri" : this.targetSource;
			if (source != null && !source.isBlank()) {
				targetInfo += " | Source: " + source;
			}
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, targetInfo, left, top + 72, panelWidth, 0xB8DFAF);
		}
		if (this.mode == MenuMode.CHECK && !this.publicCounterMode) {
			guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.common.pagination_label"), left, top + 202, 0xD0D0D0, false);
		}
		String summary = DatabaseRecordPageClientState.summary();
		if (this.mode == MenuMode.CHECK && !this.publicCounterMode && !summary.isBlank()) {
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, summary, left, top + 266, panelWidth, 0xBFE6FF);
		}
		if (this.mode == MenuMode.CHECK && !this.publicCounterMode) {
			// Lines start at top+278 and stop after y passes top+302, so at most three lines draw
			// (278, 288, 298) however many the page holds.
			int lineY = top + 278;
			for (String line : DatabaseRecordPageClientState.lines()) {
				if (lineY > top + 302) {
					break;
				}
				ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, lineY, panelWidth, 0xCFE8FF);
				lineY += 10;
			}
		}
		// While the check view is open, a new non-blank record-page status replaces this screen's
		// own status once, so a message set by a later button click stays.
		String sharedStatus = DatabaseRecordPageClientState.status();
		if (this.mode == MenuMode.CHECK && !this.publicCounterMode && !sharedStatus.isBlank() && !sharedStatus.equals(this.appliedQueryStatus)) {
			this.appliedQueryStatus = sharedStatus;
			// The colour follows the shared ok flag: green on success, red otherwise.
			this.setStatus(sharedStatus, DatabaseRecordPageClientState.ok() ? 0x9CFF9C : 0xFF8080);
		}

		// Public counter mode shows a fixed notice; otherwise the translated role-required text is
		// used.
		String footer = this.publicCounterMode
			? "Kaunter JPJ: semak & bayar saman sendiri sahaja."
			: class_2561.method_43471("screen.idcardm.jpj.role_required").getString();
		ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, footer, left, top + 310, panelWidth, 0xA0A0A0);
		// Drawn below the back button, clamped to the panel width.
		if (!this.status.isEmpty()) {
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, this.status, left, top + 338, panelWidth, this.statusColor);
		}
	}

	/**
	 * Both sizes come from ScreenUiHelper, so method_25426 and method_25394 get the same origin
	 * for a given window size.
	 */
	private int panelWidth() {
		return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
	}

	private int panelHeight() {
		return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
	}
}
