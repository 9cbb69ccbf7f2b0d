/*
 * Requests one page of a shop's history, optionally filtered, and shows the reply held in
 * DatabaseRecordPageClientState as word-wrapped, scrollable lines. requestHistory resets the
 * scroll, clears the shared state and sends a "history" payload built from pageBox and filterBox.
 * The prev and next buttons change the page number and resend the request. Each frame,
 * method_25394 rebuilds the wrapped lines and copies any non-blank status from the shared state
 * into the local status. The panel size comes from ScreenUiHelper's responsive helpers and is
 * recomputed in init, scrolling and rendering.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.SevenEActionC2SPayload;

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
public class SevenEHistoryScreen extends class_437 {
    private static final int PANEL_WIDTH = 312;
    private static final int PANEL_HEIGHT = 328;

    private final class_437 parent;
    private final String shopId;
    private class_342 filterBox;
    private class_342 pageBox;
    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Index of the first wrapped line shown; it is clamped to 0..maxScroll on every frame.
     */
    private int listScroll = 0;

    public SevenEHistoryScreen(class_437 parent, String shopId) {
        super(class_2561.method_43471("screen.idcardm.7e_history.title"));
        this.parent = parent;
        // Only null falls back to "7e"; any other value, including blank, is used trimmed.
        this.shopId = shopId == null ? "7e" : shopId.trim();
    }

    @Override
    protected void method_25426() {
        // Clears the shared state on open so a page from an earlier visit is not shown before the
        // new reply arrives.
        DatabaseRecordPageClientState.clear();
        listScroll = 0;
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(field_22790, panelHeight);

        // The filter box takes the width left over after the page box, but never less than 150 px;
        // the page box is 78 px at the right edge.
        filterBox = new class_342(field_22793, left, top + 40, Math.max(150, panelWidth - 84), 20, class_2561.method_43471("screen.idcardm.common.filter"));
        filterBox.method_47404(class_2561.method_43471("screen.idcardm.7e_history.filter_hint"));
        method_37063(filterBox);
        pageBox = new class_342(field_22793, left + panelWidth - 78, top + 40, 78, 20, class_2561.method_43471("screen.idcardm.common.page"));
        pageBox.method_1852("1");
        method_37063(pageBox);
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e_history.load"), b -> requestHistory())
                .method_46434(left, top + 66, Math.max(120, (panelWidth - 16) / 2), 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1))
                .method_46434(left + panelWidth - 152, top + 66, 72, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1))
                .method_46434(left + panelWidth - 72, top + 66, 72, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left, top + panelHeight - 30, panelWidth, 20).method_46431());
        // The first page is requested as soon as the screen opens.
        requestHistory();
    }

    private void requestHistory() {
        listScroll = 0;
        // The previous reply is dropped so its status does not replace the loading message.
        DatabaseRecordPageClientState.clear();
        // The filterBox null check covers calls made before the widgets exist; the page argument
        // is never below 1.
        ClientPlayNetworking.send(new SevenEActionC2SPayload("history", shopId, "", parsePage(), "", filterBox == null ? "" : filterBox.method_1882().trim()));
        setStatus(class_2561.method_43471("screen.idcardm.7e_history.status.loading").getString(), 0x9CFF9C);
    }

    private void shiftPage(int delta) {
        // Never goes below page 1; pressing prev on page 1 still sends page 1 again.
        int next = Math.max(1, parsePage() + delta);
        pageBox.method_1852(Integer.toString(next));
        requestHistory();
    }

    /**
     * Empty, non-numeric, zero or negative input all give page 1, for example "-3" gives 1.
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
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(field_22790, panelHeight);
        int recordTop = top + 112;
        int recordBottom = top + panelHeight - 42;
        // Wheel events outside the record area go to super unchanged.
        if (mouseX < left || mouseX > left + panelWidth || mouseY < recordTop || mouseY > recordBottom) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        List<String> wrappedLines = buildWrappedLines(panelWidth - 6);
        // Rows are 10 px tall. With a panel height of 328, the area from top + 112 to top + 286
        // holds 174 / 10 = 17 rows.
        int visibleRows = Math.max(1, (recordBottom - recordTop) / 10);
        int maxScroll = Math.max(0, wrappedLines.size() - visibleRows);
        // Each event moves exactly one line whatever its magnitude; a positive verticalAmount
        // moves toward the first line.
        listScroll = Math.max(0, Math.min(maxScroll, listScroll - (int) Math.signum(verticalAmount)));
        return true;
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            // Goes back to the screen that opened this history view.
            field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 gg, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(gg, mouseX, mouseY, partialTick);
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(field_22790, panelHeight);
        // Three nested fills form the frame; the header strip's colour depends on whether shopId
        // equals "m&m", ignoring case.
        gg.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA0D1013);
        gg.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xCC1B2126);
        gg.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight + 4, 0xDD232B31);
        gg.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 24, shopId.equalsIgnoreCase("m&m") ? 0xE06A2A4A : 0xE0217C52);
        // Darker band behind the summary and record lines, ending 36 px above the panel bottom to
        // leave room for the status line and the back button.
        gg.method_25294(left, top + 94, left + panelWidth, top + panelHeight - 36, 0x4A1F2D3A);
        super.method_25394(gg, mouseX, mouseY, partialTick);

        String header = shopId.equalsIgnoreCase("m&m")
                ? class_2561.method_43471("screen.idcardm.7e_history.header.mm").getString()
                : class_2561.method_43471("screen.idcardm.7e_history.header.7e").getString();
        gg.method_27534(field_22793, class_2561.method_43470(header), left + panelWidth / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(gg, field_22793, class_2561.method_43471("screen.idcardm.7e_history.subtitle").getString(), left, top + 28, panelWidth, 0xBFD7CF);

        String summary = DatabaseRecordPageClientState.summary();
        if (!summary.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(gg, field_22793, summary, left, top + 96, panelWidth, 0xBFE6FF);
        }

        List<String> wrappedLines = buildWrappedLines(panelWidth - 6);
        int recordTop = top + 110;
        int recordBottom = top + panelHeight - 42;
        // Repeats the scroll arithmetic so that a list which shrank since the last scroll cannot
        // leave listScroll past the end.
        int visibleRows = Math.max(1, (recordBottom - recordTop) / 10);
        int maxScroll = Math.max(0, wrappedLines.size() - visibleRows);
        listScroll = Math.max(0, Math.min(maxScroll, listScroll));
        // The position indicator is 1-based: listScroll 0 with maxScroll 5 reads as position 1 of
        // 6.
        if (maxScroll > 0) {
            ScreenUiHelper.drawClampedSmallText(gg, field_22793,
                    class_2561.method_43469("screen.idcardm.7e_history.scroll", listScroll + 1, maxScroll + 1).getString(),
                    left, top + 104, panelWidth, 0x9FB6D8);
        }
        int y = recordTop;
        for (int i = listScroll; i < wrappedLines.size() && i < listScroll + visibleRows; i++) {
            ScreenUiHelper.drawClampedSmallText(gg, field_22793, wrappedLines.get(i), left, y, panelWidth, 0xDDEBF4);
            y += 10;
        }
        // Once the shared state holds a status, it replaces the local text every frame, with the
        // colour chosen by ok().
        if (!DatabaseRecordPageClientState.status().isBlank()) {
            setStatus(DatabaseRecordPageClientState.status(), DatabaseRecordPageClientState.ok() ? 0x9CFF9C : 0xFF8080);
        }
        if (!status.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(gg, field_22793, status, left, top + panelHeight - 40, panelWidth, statusColor);
        }
    }

    // Word-wraps the record lines to the given pixel width; blank lines stay as empty rows.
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
                // Greedy wrapping: when adding the next word would exceed maxWidth, the current
                // row is emitted and the word starts a new row.
                if (!current.isEmpty() && field_22793.method_1727(candidate) > maxWidth) {
                    wrapped.add(current.toString());
                    current = new StringBuilder(word);
                } else if (current.isEmpty() && field_22793.method_1727(word) > maxWidth) {
                    wrapped.add(ScreenUiHelper.fitText(field_22793, word, maxWidth));
                } else {
                    current = new StringBuilder(candidate);
                }
            }
            // Emits the last partial row of each record line.
            if (!current.isEmpty()) {
                wrapped.add(current.toString());
            }
        }
        return wrapped;
    }

    private int panelWidth() {
        // Width adapts to the window, with PANEL_WIDTH passed in as the base size.
        return ScreenUiHelper.responsivePanelWidth(field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(field_22790, PANEL_HEIGHT);
    }
}
