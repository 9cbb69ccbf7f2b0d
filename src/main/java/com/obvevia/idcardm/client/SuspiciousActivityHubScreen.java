/*
 * Shows a paged, filtered list of "suspicious" records fetched from the server in a scrollable
 * panel with word wrapping. Opening the screen clears the shared DatabaseRecordPageClientState and
 * sends the first request. The load, prev and next buttons resend it with the current page number
 * and filter text. Each frame, the render pass reads the summary, lines and status from that
 * shared state. The scroll handler and the render pass both rebuild the wrapped lines from the
 * same state, so the scroll bounds follow whatever content is currently held.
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
public final class SuspiciousActivityHubScreen extends class_437 {
    private static final int PANEL_WIDTH = 350;
    private static final int PANEL_HEIGHT = 332;
    private final class_437 parent;
    private class_342 filterBox;
    private class_342 pageBox;
    /**
     * The local status message, drawn near the panel bottom. A non-blank status from
     * DatabaseRecordPageClientState replaces it during rendering.
     */
    private String status = "";
    private int statusColor = 14737568;
    /**
     * Index of the first wrapped line shown in the record area. Every new request resets it to 0,
     * so fresh results start at the top.
     */
    private int listScroll = 0;

    public SuspiciousActivityHubScreen(class_437 parent) {
        super(class_2561.method_43470("Suspicious Activity Hub"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Clears the shared record state before anything is drawn, so results from an earlier
        // query in the same static holder are not shown while the new request is pending.
        DatabaseRecordPageClientState.clear();
        listScroll = 0;
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // The filter is at least 170 px wide, otherwise panel width minus 84. On a 350 px panel
        // that gives 266 px, leaving a 6 px gap before the page box at left + panelWidth - 78.
        filterBox = new class_342(this.field_22793, left, top + 42, Math.max(170, panelWidth - 84), 20, class_2561.method_43470("Filter"));
        filterBox.method_47404(class_2561.method_43470("Cari siapa/apa/kenapa/di_mana"));
        this.method_37063(filterBox);

        pageBox = new class_342(this.field_22793, left + panelWidth - 78, top + 42, 78, 20, class_2561.method_43470("Page"));
        // Starting at "1" makes parsePage yield page 1 for the first request.
        pageBox.method_1852("1");
        this.method_37063(pageBox);

        // Takes half the panel minus 8, but never less than 128 px; a 350 px panel gives (350 -
        // 16) / 2 = 167.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Muat Suspicious"), b -> requestPage())
                .method_46434(left, top + 68, Math.max(128, (panelWidth - 16) / 2), 20)
                .method_46431());
        // Prev and next share the rightmost 152 px: two 72 px buttons with an 8 px gap, on the
        // same row as the load button.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1))
                .method_46434(left + panelWidth - 152, top + 68, 72, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1))
                .method_46434(left + panelWidth - 72, top + 68, 72, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left, top + panelHeight - 30, panelWidth, 20)
                .method_46431());
        // Loads page 1 with an empty filter as soon as the widgets exist.
        requestPage();
    }

    /**
     * Sends the page request for the "suspicious" record set with an empty second field, the
     * parsed page and the trimmed filter text. An unbuilt filter box counts as an empty filter.
     */
    private void requestPage() {
        listScroll = 0;
        DatabaseRecordPageClientState.clear();
        ClientPlayNetworking.send(new DatabaseRecordPageC2SPayload("suspicious", "", parsePage(), filterBox == null ? "" : filterBox.method_1882().trim()));
        // This loading message stays until the render pass sees a non-blank status in
        // DatabaseRecordPageClientState and overwrites it.
        setStatus("Muat suspicious activity...", 10289052);
    }

    private void shiftPage(int delta) {
        // Clamps at 1, so pressing prev on page 1 asks for page 1 again. No upper limit is applied
        // here.
        int next = Math.max(1, parsePage() + delta);
        pageBox.method_1852(Integer.toString(next));
        requestPage();
    }

    /**
     * Blank or non-numeric text gives 1, and "0" or "-3" is raised to 1, so the request never
     * carries a page below 1.
     */
    private int parsePage() {
        try {
            return Math.max(1, Integer.parseInt(pageBox.method_1882().trim()));
        } catch (Exception ignored) {
            return 1;
        }
    }

    private void setStatus(String msg, int color) {
        status = msg;
        statusColor = color;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        int recordTop = top + 114;
        int recordBottom = top + panelHeight - 42;
        if (mouseX < left || mouseX > left + panelWidth || mouseY < recordTop || mouseY > recordBottom) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }
        List<String> wrappedLines = buildWrappedLines(panelWidth - 6);
        // Rows are 10 px tall. A 332 px panel gives (332 - 42 - 114) / 10 = 17 visible rows.
        int visibleRows = Math.max(1, (recordBottom - recordTop) / 10);
        int maxScroll = Math.max(0, wrappedLines.size() - visibleRows);
        // Moves one row per wheel event whatever the magnitude: a positive scrollY scrolls up. The
        // result is clamped to [0, maxScroll]. With 30 wrapped lines and 17 rows, maxScroll is 13.
        listScroll = Math.max(0, Math.min(maxScroll, listScroll - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public void method_25419() {
        // Returns to the screen this one was opened from. Without a client instance nothing
        // happens.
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
        // Three nested frames 8, 6 and 4 px outside the panel, a header band ending at top + 24,
        // and a darker well behind the summary and records from top + 96 to 36 px above the
        // bottom.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, -1441984493);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, -870637282);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight + 4, -584898010);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 24, -531748310);
        guiGraphics.method_25294(left, top + 96, left + panelWidth, top + panelHeight - 36, 1243557178);

        // Widgets are drawn after the fills so they stay above them. The text below is drawn after
        // the widgets.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Suspicious Activity Hub"), left + panelWidth / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                "Detail penuh: SIAPA | APA | KENAPA | DI MANA | BILA",
                left,
                top + 28,
                panelWidth,
                16766151
        );

        String summary = DatabaseRecordPageClientState.summary();
        if (!summary.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, summary, left, top + 98, panelWidth, 12576511);
        }

        // The text is rewrapped every frame from the current lines, 6 px narrower than the panel.
        List<String> wrappedLines = buildWrappedLines(panelWidth - 6);
        int recordTop = top + 112;
        int recordBottom = top + panelHeight - 42;
        int visibleRows = Math.max(1, (recordBottom - recordTop) / 10);
        int maxScroll = Math.max(0, wrappedLines.size() - visibleRows);
        // Clamps the scroll again, because a new reply can leave fewer lines than the last scroll
        // position assumed.
        listScroll = Math.max(0, Math.min(maxScroll, listScroll));
        if (maxScroll > 0) {
            // Shows a 1-based position: listScroll 0 with maxScroll 13 reads "Scroll 1/14".
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Scroll " + (listScroll + 1) + "/" + (maxScroll + 1), left, top + 104, panelWidth, 10467032);
        }
        int y = recordTop;
        for (int i = listScroll; i < wrappedLines.size() && i < listScroll + visibleRows; i++) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, wrappedLines.get(i), left, y, panelWidth, 14543860);
            y += 10;
        }

        // Called on every frame while the shared status is non-blank, so the server's message and
        // its ok/fail colour win over the local loading text.
        if (!DatabaseRecordPageClientState.status().isBlank()) {
            setStatus(DatabaseRecordPageClientState.status(), DatabaseRecordPageClientState.ok() ? 10289052 : 16744576);
        }
        if (!status.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + panelHeight - 40, panelWidth, statusColor);
        }
    }

    /**
     * Greedy word wrap by pixel width. Each source line is split on single spaces, words are added
     * until the next one would overflow, and null or blank lines become empty rows so the spacing
     * is kept.
     */
    private List<String> buildWrappedLines(int maxWidth) {
        List<String> wrapped = new ArrayList<>();
        for (String line : DatabaseRecordPageClientState.lines()) {
            if (line == null || line.isBlank()) {
                wrapped.add("");
                continue;
            }
            String[] words = line.split(" ");
            StringBuilder current = new StringBuilder();
            for (String word : words) {
                String candidate = current.isEmpty() ? word : current + " " + word;
                // Adding the word would overflow, so the current line is flushed. An oversized
                // word is broken into character chunks and the next word starts a fresh line;
                // otherwise the word starts the new line.
                if (!current.isEmpty() && this.field_22793.method_1727(candidate) > maxWidth) {
                    wrapped.add(current.toString());
                    if (this.field_22793.method_1727(word) > maxWidth) {
                        appendBrokenWord(wrapped, word, maxWidth);
                        current = new StringBuilder();
                    } else {
                        current = new StringBuilder(word);
                    }
                } else {
                    // The first word on a line is already too wide, so it goes straight into
                    // chunks. Because current stays empty, the following word begins on its own
                    // row.
                    if (current.isEmpty() && this.field_22793.method_1727(word) > maxWidth) {
                        appendBrokenWord(wrapped, word, maxWidth);
                    } else {
                        current = new StringBuilder(candidate);
                    }
                }
            }
            // Flushes the last partial line of this source line.
            if (!current.isEmpty()) {
                wrapped.add(current.toString());
            }
        }
        return wrapped;
    }

    /**
     * Splits a word into pieces that each fit maxWidth. take grows until the prefix overflows and
     * then backs off by one. If 12 characters fit and 13 don't, the piece is 12. At least one
     * character is always taken, so a single glyph wider than maxWidth still makes progress.
     */
    private void appendBrokenWord(List<String> out, String word, int maxWidth) {
        if (word == null || word.isEmpty()) {
            return;
        }
        String remaining = word;
        while (!remaining.isEmpty()) {
            int take = 1;
            while (take <= remaining.length() && this.field_22793.method_1727(remaining.substring(0, take)) <= maxWidth) {
                take++;
            }
            take = Math.max(1, take - 1);
            out.add(remaining.substring(0, take));
            remaining = remaining.substring(take);
        }
    }

    /**
     * Panel size comes from the window size and the preferred constants, so layout, scroll
     * hit-testing and drawing all share the same numbers.
     */
    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }
}
