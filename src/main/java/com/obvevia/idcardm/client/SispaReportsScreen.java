/*
 * Lets a player load SISPA reports page by page and close one by ID. Each request is sent as a
 * SispaReportActionC2SPayload carrying an action string, a page number and a report ID. Requests
 * go out from method_25426, the two load buttons, Prev and Next, and Close Report. Results reach
 * this screen only through SispaReportsClientState, which method_25394 reads each frame. The
 * stored lines are then word-wrapped into display rows, and listScroll, moved by the mouse wheel
 * over the list area, picks which five rows show. lastOpenOnly records the last list kind so that
 * paging keeps it.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.SispaReportActionC2SPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class SispaReportsScreen extends class_437 {
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 214;
    private static final int COLOR_FRAME = 0xAA101820;
    private static final int COLOR_PANEL = 0xAA1B2C38;
    private static final int COLOR_HEADER = 0xAA2B5C7A;
    private static final class_2960 LOGO_JPN =
            class_2960.method_60655("idcardm", "textures/gui/logo_jpn.png");
    private final class_437 parent;
    /**
     * Holds free text; parsePage reads it on each request and falls back to 1.
     */
    private class_342 pageBox;
    private class_342 closeIdBox;
    /**
     * Index of the first wrapped row shown. method_25401 only keeps it at 0 or above, and
     * method_25394 clamps it to the top of the range each frame.
     */
    private int listScroll = 0;
    /**
     * Starts true to match the open-list request that method_25426 sends.
     */
    private boolean lastOpenOnly = true;
    private String status = "";
    private int statusColor = 0xE0E0A0;

    public SispaReportsScreen(class_437 parent) {
        super(class_2561.method_43470("SISPA Reports"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        this.pageBox = new class_342(this.field_22793, left, top + 38, 70, 20, class_2561.method_43471("screen.idcardm.common.page"));
        // Page 1 is the default, so the request sent at the end of method_25426 asks for page 1.
        this.pageBox.method_1852("1");
        this.method_37063(this.pageBox);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Load Open Reports"), b -> requestReports(true))
                .method_46434(left + 78, top + 38, 118, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Load All Reports"), b -> requestReports(false))
                .method_46434(left + 202, top + 38, 118, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1))
                .method_46434(left, top + 64, 76, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1))
                .method_46434(left + 82, top + 64, 76, 20).method_46431());

        this.closeIdBox = new class_342(this.field_22793, left + 164, top + 64, 70, 20, class_2561.method_43470("Report ID"));
        this.method_37063(this.closeIdBox);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Close Report"), b -> closeReport())
                .method_46434(left + 240, top + 64, 80, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left, top + 176, PANEL_WIDTH, 20).method_46431());

        // Each method_25426 run sends an open-report request for the page box value just set to 1,
        // and sets lastOpenOnly back to true.
        requestReports(true);
    }

    /**
     * Sends the parsed page-box value with report ID 0, sets a loading status, and resets
     * listScroll so the new list starts at its first row.
     */
    private void requestReports(boolean openOnly) {
        lastOpenOnly = openOnly;
        String action = openOnly ? "list_open" : "list_all";
        ClientPlayNetworking.send(new SispaReportActionC2SPayload(action, parsePage(), 0));
        // Stays until a later setStatus replaces it; the server's own status text is drawn
        // separately from SispaReportsClientState.
        setStatus("Loading report list...", 0x9CFF9C);
        listScroll = 0;
    }

    private void shiftPage(int delta) {
        // The page is floored at 1, so Prev on page 1 reloads page 1. Both Prev and Next reload
        // the list chosen by whichever load button was used last.
        int next = Math.max(1, parsePage() + delta);
        // The box is written first because requestReports parses it again; a box holding "abc"
        // counts as 1, so Next then sends 2.
        pageBox.method_1852(Integer.toString(next));
        requestReports(lastOpenOnly);
    }

    private void closeReport() {
        int id;
        try {
            // Any parse failure, including empty or non-numeric text, becomes 0 and is refused
            // below along with zero and negative IDs.
            id = Integer.parseInt(this.closeIdBox.method_1882().trim());
        } catch (Exception ignored) {
            id = 0;
        }
        if (id <= 0) {
            setStatus("Please enter valid report ID.", 0xFF8080);
            return;
        }
        // A close always sends page 1; the report ID goes in the third field.
        ClientPlayNetworking.send(new SispaReportActionC2SPayload("close", 1, id));
        // Requests the open list for the current page, which also sets lastOpenOnly to true even
        // if all reports were showing. The confirmation is set afterwards, so it replaces the
        // loading message.
        requestReports(true);
        setStatus("Close request sent for report #" + id, 0x9CFF9C);
    }

    private int parsePage() {
        try {
            // Values below 1, such as "0" or "-3", become 1; text that is not an int, including
            // numbers beyond int range, also yields 1.
            return Math.max(1, Integer.parseInt(this.pageBox.method_1882().trim()));
        } catch (Exception ignored) {
            return 1;
        }
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        if (mouseX >= left && mouseX <= left + PANEL_WIDTH && mouseY >= top + 92 && mouseY <= top + 148) {
            if (scrollY < 0) listScroll++;
            if (scrollY > 0) listScroll = Math.max(0, listScroll - 1);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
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
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + 208, COLOR_FRAME);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 207, COLOR_PANEL);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, COLOR_HEADER);
        // method_51422 gets an alpha of 0.12 only for the large logo and is reset to 1.0 before
        // the widgets draw, so nothing else takes the lowered value.
        guiGraphics.method_51422(1.0F, 1.0F, 1.0F, 0.12F);
        guiGraphics.method_25290(LOGO_JPN, left + 118, top + 88, 0.0F, 0.0F, 84, 84, 84, 84);
        guiGraphics.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("SISPA Reports"), left + (PANEL_WIDTH / 2), top + 8, 0xFFFFFF);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43470("Load reports and close by ID."), left, top + 24, 0xD0D0D0, false);

        String summary = SispaReportsClientState.summary();
        // The summary takes the top+92 row, just above the list rows that start at top+104.
        if (!summary.isEmpty()) {
            guiGraphics.method_51433(this.field_22793, summary, left, top + 92, 0xA8D8FF, false);
        }

        // Entries of the form "head | detail" show the detail on indented lines below the head.
        List<class_5481> wrapped = new ArrayList<>();
        for (String raw : SispaReportsClientState.lines()) {
            if (raw == null || raw.isBlank()) continue;
            // Only a separator after index 0 splits the line; one starting with " | " has sep 0
            // and is wrapped whole. For example, "#12 open | lost card" becomes "#12 open"
            // followed by "  - lost card".
            int sep = raw.indexOf(" | ");
            if (sep > 0) {
                String head = raw.substring(0, sep);
                // sep + 3 skips the three characters of " | ".
                String detail = raw.substring(sep + 3);
                // Both parts wrap at 312, 8 less than PANEL_WIDTH.
                wrapped.addAll(this.field_22793.method_1728(class_2561.method_43470(head), 312));
                for (class_5481 part : this.field_22793.method_1728(class_2561.method_43470("  - " + detail), 312)) wrapped.add(part);
            } else {
                for (class_5481 part : this.field_22793.method_1728(class_2561.method_43470(raw), 312)) wrapped.add(part);
            }
            // A blank row after every entry separates entries and also counts toward the scroll
            // range.
            wrapped.add(class_5481.method_30747("", class_2583.field_24360));
        }
        int maxVisibleLines = 5;
        // Example: 3 entries that each wrap to 2 rows plus a blank give 9 rows, so maxScroll is 4
        // and listScroll runs from 0 to 4.
        int maxScroll = Math.max(0, wrapped.size() - maxVisibleLines);
        // Brings back any overshoot from method_25401, which only keeps listScroll at 0 or above.
        if (listScroll > maxScroll) listScroll = maxScroll;
        // Five rows 10 apart from top+104 end at top+154, just above the status row at top+155.
        int y = top + 104;
        for (int i = listScroll; i < wrapped.size() && i < listScroll + maxVisibleLines; i++) {
            guiGraphics.method_35720(this.field_22793, wrapped.get(i), left, y, 0xD8D8D8);
            y += 10;
        }
        if (maxScroll > 0) {
            // Shown counting from 1: listScroll 0 with maxScroll 4 reads "Scroll: 1/5".
            guiGraphics.method_51439(this.field_22793, class_2561.method_43470("Scroll: " + (listScroll + 1) + "/" + (maxScroll + 1)), left + 218, top + 155, 0xA0A0A0, false);
        }
        String stateStatus = SispaReportsClientState.status();
        if (!stateStatus.isEmpty()) {
            // Server status shares the top+155 row with the scroll indicator at left+218. Local
            // status goes below it at top+166.
            guiGraphics.method_51433(this.field_22793, stateStatus, left, top + 155, 0x9CFF9C, false);
        }

        if (!status.isEmpty()) {
            // Local status from setStatus goes one row below the server status, at top+166.
            guiGraphics.method_51433(this.field_22793, status, left, top + 166, statusColor, false);
        }
    }
}
