/*
 * Lets an admin pick a set of item ids for the 7E catalog from a paged, searchable grid of every
 * registered item, then sends the set to the server as one comma-joined string. buildItemPool
 * fills allItems, and applySearch narrows it into filteredItems. The page index walks
 * filteredItems in 48-cell steps, and the click handler and the renderer share that index. The
 * selected set starts as a copy of AdminRuntimeConfigClientState, grid clicks toggle ids in it,
 * and it goes to the server only when SAVE is pressed; each save, refresh or layout also asks the
 * server for the runtime config again.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.AdminRuntimeConfigActionC2SPayload;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public class AdminSevenECatalogConfigScreen extends class_437 {
    /**
     * Panel size in GUI pixels; init, render and click handling each recompute left and top from
     * these, so all three must use the same values.
     */
    private static final int PANEL_W = 360;
    private static final int PANEL_H = 292;
    private static final int GRID_COLS = 8;
    private static final int GRID_ROWS = 6;
    /**
     * 48 cells per page, so page p shows filteredItems[p*48] through filteredItems[p*48+47].
     */
    private static final int GRID_PAGE_SIZE = GRID_COLS * GRID_ROWS;

    private final class_437 parent;
    private final List<String> allItems = new ArrayList<>();
    private final List<String> filteredItems = new ArrayList<>();
    /**
     * Insertion order is kept, so the saved CSV lists ids in the order they were picked, and the
     * same id can never appear twice.
     */
    private final Set<String> selected = new LinkedHashSet<>();

    private class_342 searchBox;
    private int page = 0;
    private String status = "";
    private int statusColor = 0xB0E0B0;
    /**
     * Guards the one-time copy from client state so that laying out the widgets again does not
     * throw away unsaved picks; LOAD SERVER still reloads on demand.
     */
    private boolean stateLoaded = false;

    public AdminSevenECatalogConfigScreen(class_437 parent) {
        super(class_2561.method_43471("screen.idcardm.admin_cfg.7e_catalog"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, PANEL_W);
        int top = ScreenUiHelper.panelTopCentered(field_22790, PANEL_H);

        searchBox = new class_342(field_22793, left + 6, top + 28, 180, 18, class_2561.method_43470("Search item"));
        // Every text change refilters the list and resets to page 0.
        searchBox.method_1863(v -> applySearch());
        searchBox.method_47404(class_2561.method_43470("minecraft:bread"));
        method_37063(searchBox);

        method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> page = Math.max(0, page - 1))
                .method_46434(left + 192, top + 28, 20, 18).method_46431());
        // Clamped against the current filter size at click time, so this button never moves past
        // the last filled page.
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> page = Math.min(maxPage(), page + 1))
                .method_46434(left + 216, top + 28, 20, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_cfg.refresh"), b -> requestRuntime())
                .method_46434(left + 240, top + 28, 114, 18).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("CLR"), b -> {
            selected.clear();
            setStatus("Selection cleared.", 0xFFD090);
        }).method_46434(left + 6, top + PANEL_H - 46, 84, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("SAVE"), b -> saveSelection())
                .method_46434(left + 94, top + PANEL_H - 46, 84, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("LOAD SERVER"), b -> loadFromState())
                .method_46434(left + 182, top + PANEL_H - 46, 110, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left + 296, top + PANEL_H - 46, 58, 20).method_46431());

        // Order matters: the pool must exist before applySearch fills filteredItems, and the
        // search box must already be built because applySearch reads its text.
        buildItemPool();
        if (!stateLoaded) {
            loadFromState();
            stateLoaded = true;
        }
        applySearch();
        // Asks the server for fresh runtime config on every layout; the selection is not replaced
        // by that answer unless LOAD SERVER is pressed.
        requestRuntime();
    }

    private void requestRuntime() {
        // The request carries nothing beyond the action name; the other fields are empty or false.
        ClientPlayNetworking.send(new AdminRuntimeConfigActionC2SPayload("request", "", false, ""));
    }

    private void saveSelection() {
        // An empty selection joins to an empty string, which is still sent as the new catalog.
        String csv = String.join(",", selected);
        ClientPlayNetworking.send(new AdminRuntimeConfigActionC2SPayload("set_7e_catalog", "", false, csv));
        setStatus("7E catalog saved (" + selected.size() + " item).", 0xA8F7A8);
        requestRuntime();
    }

    private void buildItemPool() {
        allItems.clear();
        // Walks every registry id, skipping null lookups and the excluded item constant, then
        // sorts the ids as plain strings, so ids that share a namespace group together.
        for (class_2960 id : class_7923.field_41178.method_10235()) {
            class_1792 item = class_7923.field_41178.method_10223(id);
            if (item == null || item == class_1802.field_8162) continue;
            allItems.add(id.toString());
        }
        allItems.sort(String::compareTo);
    }

    private void loadFromState() {
        selected.clear();
        // Replaces the selection rather than merging into it, so picks made since the last save
        // are dropped.
        selected.addAll(AdminRuntimeConfigClientState.seveneCatalogItems());
        setStatus("Loaded from runtime config (" + selected.size() + ").", 0x9CD5FF);
    }

    private void applySearch() {
        // Case-insensitive substring match on the full namespaced id; a blank query or a missing
        // box keeps every item.
        String q = searchBox == null ? "" : searchBox.method_1882().trim().toLowerCase(Locale.ROOT);
        filteredItems.clear();
        for (String id : allItems) {
            if (!q.isBlank() && !id.toLowerCase(Locale.ROOT).contains(q)) continue;
            filteredItems.add(id);
        }
        // Back to the first page, because the old index may exceed the new page count.
        page = 0;
    }

    private int maxPage() {
        // Integer division of size minus one: 100 matches give 99/48 = 2, so pages 0..2; 48
        // matches give 47/48 = 0; an empty list gives -1/48 = 0 in Java, so page 0 always exists.
        return Math.max(0, (filteredItems.size() - 1) / GRID_PAGE_SIZE);
    }

    private void setStatus(String text, int color) {
        status = text;
        statusColor = color;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, PANEL_W);
        int top = ScreenUiHelper.panelTopCentered(field_22790, PANEL_H);
        int gx = left + 6;
        int gy = top + 54;
        // Hit-tests the same 8x6 layout that render draws: cell i sits at column i%8 and row i/8
        // on a 22 px pitch, so i = 10 is at (gx+44, gy+22). Only the 18x18 interior counts, so
        // clicks in the 4 px gaps fall through to the widgets.
        for (int i = 0; i < GRID_PAGE_SIZE; i++) {
            int x = gx + (i % GRID_COLS) * 22;
            int y = gy + (i / GRID_COLS) * 22;
            if (!inside(mouseX, mouseY, x, y, 18, 18)) continue;
            int idx = page * GRID_PAGE_SIZE + i;
            // An empty cell past the end of the filtered list still consumes the click.
            if (idx >= filteredItems.size()) return true;
            String id = filteredItems.get(idx);
            if (selected.contains(id)) selected.remove(id);
            else selected.add(id);
            // Membership is read again after the toggle to choose the message and its colour.
            setStatus((selected.contains(id) ? "Added: " : "Removed: ") + id, selected.contains(id) ? 0xA8F7A8 : 0xFFD090);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, PANEL_W);
        int top = ScreenUiHelper.panelTopCentered(field_22790, PANEL_H);
        // Three stacked fills: an outer border one pixel wider than the body, the body itself, and
        // a header band ending at top+20 behind the title.
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_W + 6, top + PANEL_H + 6, 0xAA0E151A);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_W + 5, top + PANEL_H + 5, 0xAA1A2A36);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_W + 5, top + 20, 0xAA2B4960);
        // Widgets draw after the panel fills so the buttons and search box sit on top, and the
        // grid draws after the widgets.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(field_22793, field_22785, left + PANEL_W / 2, top + 8, 0xFFFFFF);

        int gx = left + 6;
        int gy = top + 54;
        for (int i = 0; i < GRID_PAGE_SIZE; i++) {
            int x = gx + (i % GRID_COLS) * 22;
            int y = gy + (i / GRID_COLS) * 22;
            int idx = page * GRID_PAGE_SIZE + i;
            // Cells past the end get an empty id, which draws an unselected slot with no item.
            String id = idx < filteredItems.size() ? filteredItems.get(idx) : "";
            boolean on = !id.isBlank() && selected.contains(id);
            guiGraphics.method_25294(x - 1, y - 1, x + 19, y + 19, on ? 0xCC2F8055 : 0xAA2A2F34);
            if (!id.isBlank()) {
                class_1799 stack = stackFor(id);
                guiGraphics.method_51427(stack, x + 1, y + 1);
                // Hover uses the same 18x18 test as clicks, so a tooltip appears exactly where a
                // click would toggle.
                if (inside(mouseX, mouseY, x, y, 18, 18)) {
                    List<class_2561> tip = new ArrayList<>();
                    tip.add(stack.method_7964());
                    tip.add(class_2561.method_43470(id));
                    tip.add(class_2561.method_43470(on ? "Selected" : "Click to select"));
                    guiGraphics.method_51434(field_22793, tip, mouseX, mouseY);
                }
            }
        }

        // Pages are shown 1-based, so an empty filter reads as page 1/1.
        int max = maxPage() + 1;
        int p = page + 1;
        guiGraphics.method_51433(field_22793, "Page " + p + "/" + max + " | Selected: " + selected.size(), left + 6, top + PANEL_H - 62, 0xD2E4EA, false);
        if (!status.isBlank()) guiGraphics.method_51433(field_22793, status, left + 6, top + PANEL_H - 18, statusColor, false);
    }

    @Override
    public void method_25419() {
        // Returns to the screen that opened this one; does nothing if no client is attached.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public boolean shouldBlurBackground() {
        return false;
    }

    private static class_1799 stackFor(String itemId) {
        // Falls back to field_8077 when the id does not parse, or when the lookup gives null or
        // the excluded item, so a saved id that no longer resolves still draws an icon.
        class_2960 id = class_2960.method_12829(itemId == null ? "" : itemId.trim());
        class_1792 item = id == null ? class_1802.field_8077 : class_7923.field_41178.method_10223(id);
        if (item == null || item == class_1802.field_8162) item = class_1802.field_8077;
        return new class_1799(item);
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: x and y count as inside, x+w and y+h do not.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }
}
