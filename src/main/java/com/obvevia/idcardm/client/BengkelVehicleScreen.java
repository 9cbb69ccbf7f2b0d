/*
 * Shows a client-side panel that pages through vehicle records from the server in one of three
 * modes, and draws whatever lines DatabaseRecordPageClientState currently holds. Building the
 * widgets adds a filter box, a page box and load, prev, next and back buttons, then sends the
 * first request at once. Each request resets the scroll, clears the shared state and sends a
 * DatabaseRecordPageC2SPayload with the mode's query key, the page and the trimmed filter text.
 * The render and scroll handlers recompute the panel geometry and re-wrap the shared lines on
 * every call, so listScroll is always clamped against the current row count. Movement keys are
 * forwarded through ScreenUiHelper unless one of the text boxes has focus.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.DatabaseRecordPageC2SPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class BengkelVehicleScreen extends class_437 {

    /**
     * Base panel size; panelWidth() and panelHeight() pass these through ScreenUiHelper's
     * responsive sizing together with the window dimensions.
     */
    private static final int PANEL_WIDTH = 352;
    private static final int PANEL_HEIGHT = 336;

    /**
     * Picks the server query key, the title, the load button label and the filter hint, so a new
     * constant needs a case in each switch below.
     */
    @Environment(EnvType.CLIENT)
    public enum Mode {
        DETECT,
        TOWED,
        HISTORY
    }

    /**
     * Restored by method_25419 when the back button is pressed.
     */
    private final class_437 parent;
    private final Mode mode;

    private class_342 filterBox;
    private class_342 pageBox;
    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Index of the first wrapped row drawn; reset to 0 on each request and clamped again every
     * frame.
     */
    private int listScroll = 0;

    public BengkelVehicleScreen(class_437 parent, Mode mode) {
        super(class_2561.method_43470("Bengkel"));
        this.parent = parent;
        // A null mode falls back to DETECT so the mode switches never see null.
        this.mode = mode == null ? Mode.DETECT : mode;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While either text box has focus the key goes straight to super, so typed letters enter
        // the box instead of being forwarded as movement.
        if ((filterBox != null && filterBox.method_25370()) || (pageBox != null && pageBox.method_25370())) {
            return super.method_25404(keyCode, scanCode, modifiers);
        }
        // After forwarding, the key is reported as unhandled (false) rather than consumed.
        if (ScreenUiHelper.forwardMovementKey(this.field_22787, keyCode, scanCode, true)) {
            return false;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        // Key releases are forwarded without the focus check.
        if (ScreenUiHelper.forwardMovementKey(this.field_22787, keyCode, scanCode, false)) {
            return false;
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    protected void method_25426() {
        // Clears records left over from an earlier screen before anything is drawn.
        DatabaseRecordPageClientState.clear();
        listScroll = 0;
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        // The same left/top formula is used in the scroll handler and in rendering, so all three
        // must stay in step.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Width is never under 160; at panel width 352 it is 352 - 84 = 268, leaving room for the
        // 78-wide page box at the right edge.
        this.filterBox = new class_342(this.field_22793, left, top + 42, Math.max(160, panelWidth - 84), 20, class_2561.method_43470("Filter"));
        this.filterBox.method_47404(class_2561.method_43470(filterHint()));
        this.method_37063(this.filterBox);

        this.pageBox = new class_342(this.field_22793, left + panelWidth - 78, top + 42, 78, 20, class_2561.method_43470("Page"));
        this.pageBox.method_1852("1");
        this.method_37063(this.pageBox);

        // At panel width 352 the load button is max(128, 336 / 2) = 168 wide.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(loadButtonLabel()), b -> requestPage())
                .method_46434(left, top + 68, Math.max(128, (panelWidth - 16) / 2), 20).method_46431());
        // Prev spans 200..272 and next 280..352 at panel width 352, with an 8-pixel gap between
        // them.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1))
                .method_46434(left + panelWidth - 152, top + 68, 72, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1))
                .method_46434(left + panelWidth - 72, top + 68, 72, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left, top + panelHeight - 30, panelWidth, 20).method_46431());

        // Loads page 1 as soon as the screen opens.
        requestPage();
    }

    private void requestPage() {
        // Scroll and shared state are reset first, so the previous page's rows vanish until the
        // response fills the state again.
        this.listScroll = 0;
        DatabaseRecordPageClientState.clear();
        if (mode == Mode.DETECT) {
            // DETECT sends the "bengkel_detect" key with the same payload shape as the other
            // modes.
            ClientPlayNetworking.send(new DatabaseRecordPageC2SPayload("bengkel_detect", "", parsePage(), filterBox == null ? "" : filterBox.method_1882().trim()));
            setStatus("Muat detect kenderaan...", 0x9CFF9C);
            return;
        }

        ClientPlayNetworking.send(new DatabaseRecordPageC2SPayload(
                mode == Mode.TOWED ? "bengkel_towed" : "bengkel_history",
                "",
                parsePage(),
                filterBox == null ? "" : filterBox.method_1882().trim()));
        setStatus(mode == Mode.TOWED ? "Muat senarai tunda..." : "Muat history kenderaan...", 0x9CFF9C);
    }

    private void shiftPage(int delta) {
        // The page never goes below 1; prev on page 1 still sends a new request for page 1.
        int next = Math.max(1, parsePage() + delta);
        pageBox.method_1852(Integer.toString(next));
        requestPage();
    }

    /**
     * Blank text, non-numbers and a null box all end in the catch and give 1; "-3" gives 1 and " 4
     * " gives 4.
     */
    private int parsePage() {
        try {
            return Math.max(1, Integer.parseInt(pageBox.method_1882().trim()));
        } catch (Exception ignored) {
            return 1;
        }
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    private String title() {
        return switch (mode) {
            case DETECT -> "Bengkel: Detect Kenderaan";
            case TOWED -> "Bengkel: Senarai Tunda";
            case HISTORY -> "Bengkel: Rekod Tunda";
        };
    }

    private String loadButtonLabel() {
        return switch (mode) {
            case DETECT -> "Detect Radius 256";
            case TOWED -> "Muat Senarai Tunda";
            case HISTORY -> "Muat Rekod Tunda";
        };
    }

    private String filterHint() {
        return switch (mode) {
            case DETECT -> "Cari plate / owner / type";
            case TOWED -> "Cari plate / owner";
            case HISTORY -> "Cari record tunda";
        };
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Wheel events count only inside the record band from top + 114 down to panelHeight - 42
        // below the top; anywhere else they go to super.
        int recordTop = top + 114;
        int recordBottom = top + panelHeight - 42;
        if (mouseX < left || mouseX > left + panelWidth || mouseY < recordTop || mouseY > recordBottom) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }
        List<String> wrappedLines = buildWrappedLines(panelWidth - 6);
        // At panel height 336 the band is 336 - 42 - 114 = 180 pixels, which gives 18 rows of 10
        // pixels.
        int visibleRows = Math.max(1, (recordBottom - recordTop) / 10);
        int maxScroll = Math.max(0, wrappedLines.size() - visibleRows);
        // Each wheel event moves exactly one row whatever its size: a positive scrollY moves
        // toward the top. With 30 rows and 18 visible, the range is 0..12.
        this.listScroll = Math.max(0, Math.min(maxScroll, this.listScroll - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public void method_25419() {
        // With no client instance there is nothing to switch to, so the call does nothing.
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
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Three border layers of rising opacity, then a header band down to top + 24 and a tint
        // behind the summary and record area.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0x7010181C);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0x8A1B211E);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight + 4, 0xA0232A26);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 24, 0xC06A4C22);
        guiGraphics.method_25294(left, top + 96, left + panelWidth, top + panelHeight - 36, 0x351F2D3A);

        // Widgets are drawn after the fills so they sit on top of the panel.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470(title()), left + panelWidth / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                mode == Mode.DETECT
                        ? "Senarai kenderaan Automobility sekitar anda. Guna arah dan coords untuk cari."
                        : "Rekod registry kekal boleh disemak walaupun kereta sudah hilang/disamble.",
                left,
                top + 28,
                panelWidth,
                0xBFD7CF);

        String summary = DatabaseRecordPageClientState.summary();
        if (!summary.isBlank()) {
            // The summary line sits at top + 98, above the scroll indicator and the rows.
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, summary, left, top + 98, panelWidth, 0xBFE6FF);
        }

        List<String> wrappedLines = buildWrappedLines(panelWidth - 6);
        int recordTop = top + 112;
        int recordBottom = top + panelHeight - 42;
        int visibleRows = Math.max(1, (recordBottom - recordTop) / 10);
        int maxScroll = Math.max(0, wrappedLines.size() - visibleRows);
        // Clamping every frame covers a new page with fewer rows, for example listScroll 12 and a
        // 5-row page becomes 0.
        this.listScroll = Math.max(0, Math.min(maxScroll, this.listScroll));
        if (maxScroll > 0) {
            // Shown only when rows overflow; with maxScroll 12 it reads "Scroll 1/13" at the top.
            ScreenUiHelper.drawClampedSmallText(
                    guiGraphics,
                    this.field_22793,
                    "Scroll " + (this.listScroll + 1) + "/" + (maxScroll + 1),
                    left,
                    top + 104,
                    panelWidth,
                    0x9FB6D8);
        }

        int y = recordTop;
        // Draws at most visibleRows rows, one every 10 pixels from recordTop.
        for (int i = this.listScroll; i < wrappedLines.size() && i < this.listScroll + visibleRows; i++) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, wrappedLines.get(i), left, y, panelWidth, 0xDDEBF4);
            y += 10;
        }

        // Once the shared state reports a non-blank status, it replaces the local loading message
        // each frame, green when ok() is true and red otherwise.
        if (!DatabaseRecordPageClientState.status().isBlank()) {
            setStatus(DatabaseRecordPageClientState.status(), DatabaseRecordPageClientState.ok() ? 0x9CFF9C : 0xFF8080);
        }
        if (!status.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(
                    guiGraphics,
                    this.field_22793,
                    status,
                    left,
                    top + panelHeight - 40,
                    panelWidth,
                    statusColor);
        }
    }

    /**
     * Wraps the shared lines greedily, one word at a time: a null or blank line stays as one empty
     * row, and a word is added while the joined text fits maxWidth. Otherwise the current row is
     * emitted and the word starts a new one. A word that alone is wider than maxWidth at the start
     * of a row is shortened by fitText and emitted by itself.
     */
    private List<String> buildWrappedLines(int maxWidth) {
        List<String> wrapped = new ArrayList<>();
        for (String line : DatabaseRecordPageClientState.lines()) {
            if (line == null || line.isBlank()) {
                wrapped.add("");
                continue;
            }
            // Splitting on a single space means runs of spaces produce empty words, which join as
            // extra spaces.
            String[] words = line.split(" ");
            StringBuilder current = new StringBuilder();
            for (String word : words) {
                String candidate = current.isEmpty() ? word : current + " " + word;
                if (!current.isEmpty() && this.field_22793.method_1727(candidate) > maxWidth) {
                    wrapped.add(current.toString());
                    current = new StringBuilder(word);
                } else if (current.isEmpty() && this.field_22793.method_1727(word) > maxWidth) {
                    wrapped.add(ScreenUiHelper.fitText(this.field_22793, word, maxWidth));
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

    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }
}
