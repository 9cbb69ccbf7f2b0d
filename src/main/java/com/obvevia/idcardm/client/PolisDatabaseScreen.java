/*
 * Builds and draws a client-side panel for police database actions on a named player: querying an
 * ID or an inventory, sending wanted levels and flags, and paging through records or the wanted
 * list. method_25426 places its widgets at offsets from a panel origin computed by ScreenUiHelper.
 * applySectionVisibility then hides the groups that a locked submenu excludes. Button lambdas read
 * the target box, send C2S payloads through ClientPlayNetworking and record feedback with
 * setStatus. Replies come back through the shared DatabaseRecordPageClientState, which this screen
 * clears before each records request; method_25394 draws its lines, summary and status every
 * frame, word-wrapped and scrolled by listScroll.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.DatabaseQueryC2SPayload;
import com.obvevia.idcardm.net.DatabaseRecordPageC2SPayload;
import com.obvevia.idcardm.net.PolisSetFlagC2SPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Constructor arguments fix the section, the locks and the initial target. The status, listScroll
 * and pagingWantedList fields change as handlers run and frames are drawn.
 */
@Environment(EnvType.CLIENT)
public class PolisDatabaseScreen extends class_437 {
    /**
     * Section matters only together with submenuLocked: every check in this class that reads
     * section is skipped when submenuLocked is false, so an unlocked screen shows all three
     * groups.
     */
    @Environment(EnvType.CLIENT)
    public enum Section {
        CHECK,
        FLAGS,
        RECORDS
    }

	/**
	 * Drawn twice in method_25394: once large with the 0.13F tint behind the widgets, and once
	 * small in the header.
	 */
	private static final net.minecraft.class_2960 LOGO_POLIS = net.minecraft.class_2960.method_60655("idcardm", "textures/gui/logo_polis.png");
    /**
     * Both sizes are preferred values handed to ScreenUiHelper; the sizes actually used come from
     * panelWidth() and panelHeight(), which also take the window size.
     */
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 382;
    private static final int COLOR_FRAME = -1441787880;
    private static final int COLOR_PANEL = -1441129948;
    private static final int COLOR_HEADER = -1439947208;
    /**
     * Prefix of each wanted button label, so wantedLabel(3) yields "★3".
     */
    private static final String FILLED_STAR = "★";
	private final class_437 parent;
    private final Section section;
    /**
     * When true, only the widgets of section stay visible and the reports button is hidden; see
     * applySectionVisibility.
     */
    private final boolean submenuLocked;
    private final String initialTargetName;
    /**
     * When true, targetBox gets method_1888(false) in method_25426, and the header shows a lock
     * badge built from targetSource.
     */
    private final boolean targetLocked;
    private final String targetSource;
	/**
	 * Widget fields stay null until method_25426 assigns them, which is why applySectionVisibility
	 * and setWidgetVisibility check for null.
	 */
	private class_342 targetBox;
	private class_342 recordsFilterBox;
	private class_342 recordsPageBox;
	private net.minecraft.class_4185 checkIdButton;
	private net.minecraft.class_4185 checkInventoryButton;
    /**
     * Holds the star buttons so applySectionVisibility can toggle them as one group; the first one
     * added is level 1.
     */
    private final List<net.minecraft.class_4185> wantedLevelButtons = new ArrayList<>();
    private net.minecraft.class_4185 watchlistButton;
    private net.minecraft.class_4185 cancelWantedButton;
    private net.minecraft.class_4185 clearedButton;
    private net.minecraft.class_4185 caughtButton;
	private net.minecraft.class_4185 loadRecordsButton;
	private net.minecraft.class_4185 wantedListButton;
	private net.minecraft.class_4185 prevPageButton;
	private net.minecraft.class_4185 nextPageButton;
	private net.minecraft.class_4185 openReportsButton;
	/**
	 * Drawn at the bottom of the panel when non-empty. Button handlers set it through setStatus,
	 * and method_25394 overwrites it each frame from DatabaseRecordPageClientState while the
	 * records group shows and that state has a non-blank status.
	 */
	private String status = "";
	private int statusColor = 14737568;
    /**
     * Index of the first wrapped record line drawn. It is reset to 0 on init and before each list
     * request, moved by mouse scrolling, and clamped again every frame, because a reply can change
     * the line count.
     */
    private int listScroll = 0;
    /**
     * Remembers which list was loaded last so shiftPage reloads the same one: loadWantedList sets
     * it to true and loadRecords sets it to false.
     */
    private boolean pagingWantedList = false;

	/**
	 * Opens the unlocked screen on the CHECK section with an empty target that is not locked.
	 */
	public PolisDatabaseScreen(class_437 parent) {
        this(parent, Section.CHECK, false, "", false, "");
    }

    /**
     * Same as the full constructor with an empty, unlocked target; the caller picks the section
     * and whether the other groups are hidden.
     */
    public PolisDatabaseScreen(class_437 parent, Section section, boolean submenuLocked) {
        this(parent, section, submenuLocked, "", false, "");
    }

    /**
     * A null section becomes CHECK and null strings become empty, so later code can call trim and
     * isBlank without null checks. Non-null names are trimmed, so " Bob " fills the box as "Bob".
     */
    public PolisDatabaseScreen(class_437 parent, Section section, boolean submenuLocked, String initialTargetName, boolean targetLocked, String targetSource) {
        super(net.minecraft.class_2561.method_43471("screen.idcardm.polis.title"));
		this.parent = parent;
        this.section = section == null ? Section.CHECK : section;
        this.submenuLocked = submenuLocked;
        this.initialTargetName = initialTargetName == null ? "" : initialTargetName.trim();
        this.targetLocked = targetLocked;
        this.targetSource = targetSource == null ? "" : targetSource.trim();
	}

	/**
	 * Clearing DatabaseRecordPageClientState first drops lines, summary and status left over from
	 * an earlier request, so the records area starts empty. Widgets stack downward from top. The
	 * record list area that method_25401 and method_25394 use, top + 280 to top + 340, sits
	 * between the reports button at top + 254 and the status line at top + 344, so a moved y
	 * offset here has to be checked against those.
	 */
	@Override
	protected void method_25426() {
		DatabaseRecordPageClientState.clear();
        listScroll = 0;
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        targetBox = new class_342(
            this.field_22793,
            left,
            top + 34,
			panelWidth,
			20,
			net.minecraft.class_2561.method_43471("screen.idcardm.common.target_player")
			);
        ScreenUiHelper.attachPlayerNameAutocomplete(targetBox, this.field_22787);
        if (!this.initialTargetName.isBlank()) {
            targetBox.method_1852(this.initialTargetName);
        }
        // method_1888 receives false when targetLocked is true; applySectionVisibility makes the
        // same call on the records boxes, passing their group flag.
        targetBox.method_1888(!this.targetLocked);
		this.method_37063(targetBox);

        // The 8 passed here is the gap between paired buttons: the second button of each pair
        // starts at left + halfWidth + 8.
        int halfWidth = ScreenUiHelper.responsiveHalfWidth(panelWidth, 8);
		this.checkIdButton = this.method_37063(class_4185.method_46430(
			net.minecraft.class_2561.method_43471("screen.idcardm.polis.check"),
			b -> queryId())
            .method_46434(left, top + 60, halfWidth, 20)
			.method_46431());
		this.checkInventoryButton = this.method_37063(class_4185.method_46430(
            net.minecraft.class_2561.method_43470("Semak Inventori"),
			b -> queryInventory())
            .method_46434(left + halfWidth + 8, top + 60, halfWidth, 20)
			.method_46431());

        // At a panel width of 320 this gives (320 - 96 - 16) / 5 = 41, so the five buttons start
        // at left + 96, 141, 186, 231 and 276, and the last one ends at left + 317; 28 is the
        // floor for narrower panels.
        int starButtonWidth = Math.max(28, (panelWidth - 96 - (4 * 4)) / 5);
        for (int level = 1; level <= 5; level++) {
            // The lambda needs an effectively final copy of the loop counter; capturing level
            // directly would not compile.
            final int buttonLevel = level;
            net.minecraft.class_4185 starButton = this.method_37063(class_4185.method_46430(
                net.minecraft.class_2561.method_43470(wantedLabel(level)),
                b -> setWantedLevel(buttonLevel))
                .method_46434(left + 96 + ((level - 1) * (starButtonWidth + 4)), top + 94, starButtonWidth, 20)
                .method_46431());
            wantedLevelButtons.add(starButton);
        }

        // At width 320 this is (320 - 8) / 3 = 104. Watchlist spans left to left + 104 and cleared
        // starts at left + 108. Caught starts at left + 216 and takes the remaining 320 - 208 - 8
        // = 104, so any rounding leftover goes to the last button.
        int thirdWidth = Math.max(72, (panelWidth - 8) / 3);
        this.cancelWantedButton = this.method_37063(class_4185.method_46430(
            net.minecraft.class_2561.method_43470("Cancel Wanted").method_27692(net.minecraft.class_124.field_1061),
            b -> setFlag("cancel_wanted"))
            .method_46434(left, top + 118, panelWidth, 20)
            .method_46431());

        this.watchlistButton = this.method_37063(class_4185.method_46430(net.minecraft.class_2561.method_43471("screen.idcardm.polis.watchlist").method_27661().method_27692(net.minecraft.class_124.field_1054), b -> setFlag("watchlist"))
            .method_46434(left, top + 142, thirdWidth, 20)
            .method_46431());

        this.clearedButton = this.method_37063(class_4185.method_46430(net.minecraft.class_2561.method_43471("screen.idcardm.polis.cleared").method_27661().method_27692(net.minecraft.class_124.field_1060), b -> setFlag("cleared"))
            .method_46434(left + thirdWidth + 4, top + 142, thirdWidth, 20)
            .method_46431());

        this.caughtButton = this.method_37063(class_4185.method_46430(net.minecraft.class_2561.method_43470("Ditangkap").method_27692(net.minecraft.class_124.field_1065), b -> setFlag("caught"))
            .method_46434(left + (thirdWidth * 2) + 8, top + 142, panelWidth - (thirdWidth * 2) - 8, 20)
            .method_46431());

        // The page box sits flush with the right edge, and the filter takes the rest minus an
        // 8-pixel gap, with a minimum of 140. At width 320 the filter is 242 wide and the page box
        // starts at left + 250.
        int pageWidth = 70;
        this.recordsFilterBox = new class_342(
            this.field_22793,
            left,
            top + 176,
            Math.max(140, panelWidth - pageWidth - 8),
            20,
            net.minecraft.class_2561.method_43471("screen.idcardm.common.filter"));
        this.method_37063(recordsFilterBox);
        this.recordsPageBox = new class_342(
            this.field_22793,
            left + panelWidth - pageWidth,
            top + 176,
            pageWidth,
            20,
            net.minecraft.class_2561.method_43471("screen.idcardm.common.page"));
        // Starts at "1" so parsePage returns 1 before anything is typed.
        this.recordsPageBox.method_1852("1");
        this.method_37063(recordsPageBox);

        this.loadRecordsButton = this.method_37063(class_4185.method_46430(
            net.minecraft.class_2561.method_43471("screen.idcardm.common.load_records"),
            b -> loadRecords())
            .method_46434(left, top + 202, halfWidth, 20)
            .method_46431());
        this.wantedListButton = this.method_37063(class_4185.method_46430(
            net.minecraft.class_2561.method_43470("Wanted List"),
            b -> loadWantedList())
            .method_46434(left + halfWidth + 8, top + 202, halfWidth, 20)
            .method_46431());

        this.prevPageButton = this.method_37063(class_4185.method_46430(
            net.minecraft.class_2561.method_43471("screen.idcardm.common.prev"),
            b -> shiftPage(-1))
            .method_46434(left, top + 226, halfWidth, 20)
            .method_46431());
        this.nextPageButton = this.method_37063(class_4185.method_46430(
            net.minecraft.class_2561.method_43471("screen.idcardm.common.next"),
            b -> shiftPage(1))
            .method_46434(left + halfWidth + 8, top + 226, halfWidth, 20)
            .method_46431());

        this.openReportsButton = this.method_37063(class_4185.method_46430(
            net.minecraft.class_2561.method_43471("screen.idcardm.polis.open_reports"),
            b -> this.field_22787.method_1507(new PolisReportsScreen(this)))
            .method_46434(left, top + 254, panelWidth, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(
            net.minecraft.class_2561.method_43471("screen.idcardm.common.back"),
            b -> this.method_25419())
            .method_46434(left, top + 350, panelWidth, 20)
            .method_46431());
		this.method_48265(targetBox);

        // Runs last because it needs the widget fields assigned; any field that is still null is
        // skipped.
        applySectionVisibility();
	}

    /**
     * Each group flag is true whenever submenuLocked is false, so an unlocked screen keeps every
     * group, and a locked one keeps only the group matching section. The target box and the back
     * button are never passed here, so they show in every mode. The reports button follows
     * submenuLocked alone.
     */
    private void applySectionVisibility() {
        boolean check = !this.submenuLocked || this.section == Section.CHECK;
        boolean flags = !this.submenuLocked || this.section == Section.FLAGS;
        boolean records = !this.submenuLocked || this.section == Section.RECORDS;

        setWidgetVisibility(this.checkIdButton, check);
        setWidgetVisibility(this.checkInventoryButton, check);

        for (net.minecraft.class_4185 button : this.wantedLevelButtons) {
            setWidgetVisibility(button, flags);
        }
        setWidgetVisibility(this.cancelWantedButton, flags);
        setWidgetVisibility(this.watchlistButton, flags);
        setWidgetVisibility(this.clearedButton, flags);
        setWidgetVisibility(this.caughtButton, flags);

        // The records boxes are not buttons, so they are handled here: field_22764 is set as for
        // buttons, and method_1888 is called in place of setting field_22763.
        if (this.recordsFilterBox != null) {
            this.recordsFilterBox.field_22764 = records;
            this.recordsFilterBox.method_1888(records);
        }
        if (this.recordsPageBox != null) {
            this.recordsPageBox.field_22764 = records;
            this.recordsPageBox.method_1888(records);
        }
        setWidgetVisibility(this.loadRecordsButton, records);
        setWidgetVisibility(this.wantedListButton, records);
        setWidgetVisibility(this.prevPageButton, records);
        setWidgetVisibility(this.nextPageButton, records);

        setWidgetVisibility(this.openReportsButton, !this.submenuLocked);
    }

    /**
     * Sets field_22764 and field_22763 to the same value so both change together; a null button is
     * ignored.
     */
    private void setWidgetVisibility(net.minecraft.class_4185 button, boolean visible) {
        if (button == null) {
            return;
        }
        button.field_22764 = visible;
        button.field_22763 = visible;
    }

    /**
     * When completePlayerName returns false, the key goes on to super.method_25404 unchanged.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 258 is the Tab key: autocomplete the target player name
        if (keyCode == 258
            && com.obvevia.idcardm.client.ScreenUiHelper.completePlayerName(this.targetBox, this.field_22787)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

	/**
	 * A blank target only sets the status and sends nothing. The status confirms that the request
	 * went out, not that the server answered.
	 */
	private void queryId() {
		String target = targetBox.method_1882().trim();
		if (target.isEmpty()) {
			setStatus("Please enter target player.", 16744576);
			return;
		}
		net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(new DatabaseQueryC2SPayload("id", target));
		setStatus("POLIS query sent for " + target, 10289052);
	}

    /**
     * Unlike queryId, this sends even with an empty target, carrying the empty string in the
     * payload. Which of the two status messages appears depends on whether a name was entered.
     */
    private void queryInventory() {
        String target = targetBox.method_1882().trim();
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(new DatabaseQueryC2SPayload("inventory", target));
        setStatus(target.isEmpty()
            ? "Permintaan preview inventori dihantar. Hanya player di depan mata akan disemak."
            : "Permintaan preview inventori dihantar. Sasaran depan mata mesti sama dengan nama diisi.", 10289052);
    }

	/**
	 * Plain flags go out with level 0; only setWantedLevel sends a nonzero level. The switch picks
	 * only the status text, so an unlisted flag is still sent and gets the generic message.
	 */
	private void setFlag(String flag) {
		String target = targetBox.method_1882().trim();
		if (target.isEmpty()) {
			setStatus("Please enter target player.", 16744576);
			return;
		}
		net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(new com.obvevia.idcardm.net.PolisSetFlagC2SPayload(target, flag, 0));
        String statusText = switch (flag) {
            case "watchlist" -> "POLIS action dihantar: " + target + " -> watchlist";
            case "cancel_wanted" -> "POLIS action dihantar: " + target + " -> cancel wanted (turun ke watchlist)";
            case "caught" -> "POLIS action dihantar: " + target + " -> ditangkap";
            case "cleared" -> "POLIS action dihantar: " + target + " -> cleared (reset status kes)";
            default -> "POLIS flag update sent: " + target + " -> " + flag;
        };
        setStatus(statusText, 10289052);
	}

    /**
     * The level is clamped to 1..5 before it is sent under the flag name "wanted_polis": 7 would
     * go out as 5 and 0 as 1, and the status shows, for example, "3/5".
     */
    private void setWantedLevel(int level) {
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            setStatus("Please enter target player.", 16744576);
            return;
        }
        int wantedLevel = Math.max(1, Math.min(5, level));
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(new PolisSetFlagC2SPayload(target, "wanted_polis", wantedLevel));
        setStatus("POLIS wanted level sent: " + target + " -> " + wantedLevel + "/5", 10289052);
    }

	/**
	 * Clears the client state before sending, so the old list and status vanish until the reply
	 * arrives, and resets listScroll so the new list starts at its first line.
	 */
	private void loadRecords() {
		String target = targetBox.method_1882().trim();
		if (target.isEmpty()) {
			setStatus("Please enter target player.", 16744576);
			return;
		}
        listScroll = 0;
        pagingWantedList = false;
		int page = parsePage();
		String filter = recordsFilterBox.method_1882().trim();
		DatabaseRecordPageClientState.clear();
		net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(new DatabaseRecordPageC2SPayload("id", target, page, filter));
		setStatus("Records requested...", 10289052);
	}

	/**
	 * Needs no target: it sends type "wanted" with an empty name, using the same page and filter
	 * boxes as loadRecords.
	 */
	private void loadWantedList() {
        listScroll = 0;
        pagingWantedList = true;
		int page = parsePage();
		String filter = recordsFilterBox.method_1882().trim();
        DatabaseRecordPageClientState.clear();
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(new DatabaseRecordPageC2SPayload("wanted", "", page, filter));
        setStatus("Wanted list requested...", 10289052);
	}

	/**
	 * The page box is rewritten before reloading, so the box and the request always show the same
	 * page. The wanted list is paged when it was the last list loaded or the target is empty,
	 * because loadRecords would refuse an empty target.
	 */
	private void shiftPage(int delta) {
		int page = parsePage();
		// The page never goes below 1, so on page 1 Prev computes 1 again and reloads the same
		// page.
		int next = Math.max(1, page + delta);
		recordsPageBox.method_1852(Integer.toString(next));
		if (pagingWantedList || targetBox.method_1882().trim().isEmpty()) {
			loadWantedList();
		} else {
			loadRecords();
		}
	}

	/**
	 * A failed parse, such as empty text or "abc", yields 1, and parsed values below 1 such as "0"
	 * or "-3" are raised to 1, so requests never carry a page under 1.
	 */
	private int parsePage() {
		try {
			return Math.max(1, Integer.parseInt(recordsPageBox.method_1882().trim()));
		} catch (Exception ignored) {
			return 1;
		}
	}

	private void setStatus(String msg, int color) {
		this.status = msg;
		this.statusColor = color;
	}

    private String wantedLabel(int level) {
        // Clamped the same way as setWantedLevel, so a label never names a level that handler
        // would not send.
        int safeLevel = Math.max(1, Math.min(5, level));
        return FILLED_STAR + safeLevel;
	}

	/**
	 * Switches field_22787 to parent; nothing happens when field_22787 is null.
	 */
	public void method_25419() {
		if (this.field_22787 != null) {
			this.field_22787.method_1507(this.parent);
		}
	}

	public boolean method_25421() {
		return false;
	}

    /**
     * Takes scroll events only over the record list, from top + 280 to top + 340 across the panel
     * width, and only when the records group shows; anything else goes to super. The 60 pixels at
     * 10 pixels per row give 6 visible rows, so 10 wrapped lines give maxScroll 4. A positive
     * scrollY lowers listScroll by one line, a negative one raises it, and the result is clamped
     * to 0..maxScroll.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.submenuLocked && this.section != Section.RECORDS) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        int recordTop = top + 280;
        int recordBottom = top + 340;
        if (mouseX < left || mouseX > left + panelWidth || mouseY < recordTop || mouseY > recordBottom) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }

        // Wraps at the same width as method_25394, so both compute the same line count and
        // maxScroll.
        List<String> wrappedLines = buildWrappedRecordLines(Math.max(1, panelWidth - 6));
        int visibleRows = Math.max(1, (recordBottom - recordTop) / 10);
        int maxScroll = Math.max(0, wrappedLines.size() - visibleRows);
        // When every line fits, the offset snaps to 0, but the event still counts as handled.
        if (maxScroll <= 0) {
            this.listScroll = 0;
            return true;
        }
        this.listScroll = Math.max(0, Math.min(maxScroll, this.listScroll - (int)Math.signum(scrollY)));
        return true;
    }

	public boolean shouldBlurBackground() {
		return false;
	}

	@Override
	public void method_25420(net.minecraft.class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Drawn from method_25394 ahead of the panel fills instead.
	}

	/**
	 * Drawing is layered: background, nested fills and the faint logo go first, then the
	 * superclass pass, then header text, labels, the record list and the status on top. The record
	 * list is rewrapped and the offset re-clamped on every frame, so it follows replies as they
	 * arrive.
	 */
	@Override
	public void method_25394(net.minecraft.class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		// The screen background goes down first so it stays beneath the panel.
		super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        boolean recordsSection = !this.submenuLocked || this.section == Section.RECORDS;

        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Each fill is inset 2 pixels more than the one before, leaving 2-pixel bands of frame and
        // panel color around the inner fill; the header band then covers top - 4 to top + 20.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight - 2, COLOR_FRAME);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight - 4, COLOR_PANEL);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight - 6, -584963530);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 20, COLOR_HEADER);

        // Two tinted blocks: one behind the flag and records controls, from top + 82 to top + 248,
        // and one behind the reports button and the record list, from top + 254 to top + 344.
        guiGraphics.method_25294(left, top + 82, left + panelWidth, top + 248, 1244278074);
        guiGraphics.method_25294(left, top + 254, left + panelWidth, top + 344, 1243557178);

		// The 0.13F fourth component applies only to the large logo; it is set back to 1.0F right
		// after, so later draws are unchanged.
		guiGraphics.method_51422(1.0F, 1.0F, 1.0F, 0.13F);
		guiGraphics.method_25290(LOGO_POLIS, left + 112, top + 126, 0.0F, 0.0F, 96, 96, 96, 96);
		guiGraphics.method_51422(1.0F, 1.0F, 1.0F, 1.0F);

		// The fills and the large logo come before this call so whatever it draws lands on top;
		// the small header logo comes after it so it sits above the header band.
		super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

		guiGraphics.method_25290(LOGO_POLIS, left + 6, top + 4, 0.0F, 0.0F, 20, 20, 20, 20);

        guiGraphics.method_27534(this.field_22793, net.minecraft.class_2561.method_43471("screen.idcardm.polis.header"), left + (panelWidth / 2), top + 9, 0xFFFFFF);
        guiGraphics.method_51439(this.field_22793, net.minecraft.class_2561.method_43471("screen.idcardm.common.target_player_label"), left, top + 22, 13684944, false);

        // The badge reads "Lock: ON" when no source was given, and otherwise "Lock: " followed by
        // targetSource, starting 124 pixels in from left.
        if (this.targetLocked) {
            String badge = this.targetSource.isBlank() ? "Lock: ON" : "Lock: " + this.targetSource;
            com.obvevia.idcardm.client.ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, badge, left + 124, top + 23, panelWidth - 124, 12115887);
        }

        if (this.submenuLocked) {
            // This switch expression over Section has no default, so adding a constant needs a new
            // case here or the code stops compiling.
            String sectionLabel = switch (this.section) {
                case CHECK -> "Submenu: Semak Profil";
                case FLAGS -> "Submenu: Tanda Flag";
                case RECORDS -> "Submenu: Rekod / Wanted";
            };
            com.obvevia.idcardm.client.ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, sectionLabel, left, top + 82, panelWidth, 13684944);
            // Shown only for a locked, non-blank target, at top + 72, just above the section
            // label.
            if (this.targetLocked && !this.targetBox.method_1882().trim().isBlank()) {
                String targetInfo = "Target: " + this.targetBox.method_1882().trim();
                if (!this.targetSource.isBlank()) {
                    targetInfo += " | Source: " + this.targetSource;
                }
                com.obvevia.idcardm.client.ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, targetInfo, left, top + 72, panelWidth, 12115887);
            }
            if (this.section == Section.CHECK) {
                com.obvevia.idcardm.client.ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Semak inventori hanya untuk player di depan mata.", left, top + 220, panelWidth, 0xA0A0A0);
            }
        } else {
            guiGraphics.method_51439(this.field_22793, net.minecraft.class_2561.method_43471("screen.idcardm.polis.flags_label"), left, top + 82, 13684944, false);
            guiGraphics.method_51439(this.field_22793, net.minecraft.class_2561.method_43471("screen.idcardm.common.pagination_label"), left, top + 164, 13684944, false);
        }
        // Same condition as the flags group in applySectionVisibility, so this label shows exactly
        // when the star buttons do.
        if (!this.submenuLocked || this.section == Section.FLAGS) {
            com.obvevia.idcardm.client.ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, net.minecraft.class_2561.method_43471("screen.idcardm.polis.wanted").getString() + " 1-5 bintang:", left, top + 86, panelWidth, 16767120);
        }

		String summary = DatabaseRecordPageClientState.summary();
        if (recordsSection && !summary.isBlank()) {
            com.obvevia.idcardm.client.ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, summary, left, top + 256, panelWidth, 12576511);
		}
		
        if (recordsSection) {
            List<String> wrappedLines = buildWrappedRecordLines(Math.max(1, panelWidth - 6));
            int recordTop = top + 280;
            int recordBottom = top + 340;
            int visibleRows = Math.max(1, (recordBottom - recordTop) / 10);
            int maxScroll = Math.max(0, wrappedLines.size() - visibleRows);
            // Re-clamped because a new reply can shrink the list below the stored offset. The
            // indicator is 1-based: offset 0 with maxScroll 4 reads "Scroll 1/5".
            this.listScroll = Math.max(0, Math.min(maxScroll, this.listScroll));
            if (maxScroll > 0) {
                com.obvevia.idcardm.client.ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Scroll " + (this.listScroll + 1) + "/" + (maxScroll + 1), left, top + 268, panelWidth, 10467032);
            }

            int lineY = recordTop;
            for (int i = this.listScroll; i < wrappedLines.size() && i < this.listScroll + visibleRows; i++) {
                String line = wrappedLines.get(i);
                if (lineY > recordBottom) {
                    break;
                }
                com.obvevia.idcardm.client.ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, lineY, panelWidth, 13625599);
                lineY += 10;
            }
        }

        // Copies the shared status into this screen every frame, with the color chosen by ok().
        // While that status is non-blank, it replaces any message a button handler set.
        if (recordsSection && !DatabaseRecordPageClientState.status().isBlank()) {
			this.setStatus(DatabaseRecordPageClientState.status(),
					  DatabaseRecordPageClientState.ok() ? 10289052 : 16744576);
		}
		
        // Hidden only in the locked CHECK submenu.
        if (!this.submenuLocked || this.section != Section.CHECK) {
            com.obvevia.idcardm.client.ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, net.minecraft.class_2561.method_43471("screen.idcardm.polis.role_required").getString(), left, top + 244, panelWidth, 0xA0A0A0);
        }
		
        if (!this.status.isEmpty()) {
            com.obvevia.idcardm.client.ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, this.status, left, top + 344, panelWidth, this.statusColor);
		}
	}

    /**
     * Greedy wrap by pixel width. Words split on single spaces are added to the current line while
     * method_1727 measures it within maxWidth, and a word that would overflow starts the next
     * line. A word wider than maxWidth that arrives while the line is empty goes through
     * ScreenUiHelper.fitText as a line of its own. Null or blank source lines become empty rows,
     * which keeps the reply's spacing.
     */
    private List<String> buildWrappedRecordLines(int maxWidth) {
        List<String> wrapped = new ArrayList<>();
        for (String line : DatabaseRecordPageClientState.lines()) {
            if (line == null || line.isBlank()) {
                wrapped.add("");
                continue;
            }
            // Splitting on a single space turns a double space into an empty word, which is kept
            // as an extra space in the candidate text.
            String[] words = line.split(" ");
            StringBuilder current = new StringBuilder();
            for (String word : words) {
                String candidate = current.isEmpty() ? word : current + " " + word;
                if (!current.isEmpty() && this.field_22793.method_1727(candidate) > maxWidth) {
                    wrapped.add(current.toString());
                    current = new StringBuilder(word);
                } else if (current.isEmpty() && this.field_22793.method_1727(word) > maxWidth) {
                    wrapped.add(com.obvevia.idcardm.client.ScreenUiHelper.fitText(this.field_22793, word, maxWidth));
                    current = new StringBuilder();
                } else {
                    current = new StringBuilder(candidate);
                }
            }
            if (!current.isEmpty()) {
                wrapped.add(current.toString());
            }
        }
        return wrapped;
    }

    /**
     * Recomputed from the current field_22789 on every call, so scrolling and drawing follow the
     * window size without storing a width.
     */
    private int panelWidth() {
        return com.obvevia.idcardm.client.ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return com.obvevia.idcardm.client.ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }
}
