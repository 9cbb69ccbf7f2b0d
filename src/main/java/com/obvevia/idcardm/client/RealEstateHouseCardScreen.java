/*
 * Builds a client panel that runs in one of two modes fixed at construction. REGISTER collects a
 * target name, lot, location, detail and notes and sends them in one
 * RealEstateRegisterHouseCardC2SPayload. RECORDS sends paged "house" DatabaseRecordPageC2SPayload
 * queries and draws whatever DatabaseRecordPageClientState currently holds. method_25426 lays out
 * the widgets, and method_25394 recomputes the same left/top geometry so the drawn panel lines up
 * with them. The status line is shared state: button actions set it, and every frame replaces it
 * with the record state's status whenever that status is non-blank.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.DatabaseRecordPageC2SPayload;
import com.obvevia.idcardm.net.RealEstateRegisterHouseCardC2SPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * One class serves both modes, so the boxes belonging to the other mode stay null and only the
 * matching buttons can reach the methods that read them.
 */
@Environment(EnvType.CLIENT)
public final class RealEstateHouseCardScreen extends class_437 {
    /**
     * Base sizes handed to ScreenUiHelper's responsive helpers; the real width and height come
     * from panelWidth() and panelHeight().
     */
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 290;

    @Environment(EnvType.CLIENT)
    public enum Mode {
        REGISTER,
        RECORDS
    }

    private static final class_2960 ICON_RE = class_2960.method_60655("idcardm", "textures/item/real_estate_tablet.png");

    /**
     * Restored by method_25419 so that back or close returns to the screen that opened this one.
     */
    private final class_437 parent;
    private final Mode mode;

    private class_342 targetBox;
    /**
     * lotBox, locationBox, detailBox and notesBox are created only in REGISTER mode; filterBox and
     * pageBox only in RECORDS mode.
     */
    private class_342 lotBox;
    private class_342 locationBox;
    private class_342 detailBox;
    private class_342 notesBox;
    private class_342 filterBox;
    private class_342 pageBox;

    /**
     * Shown at top+274 whenever non-empty; statusColor is kept alongside it by setStatus.
     */
    private String status = "";
    private int statusColor = 0xE0E0A0;

    public RealEstateHouseCardScreen(class_437 parent, Mode mode) {
        // The title text depends on the mode; the render pass draws its own header string rather
        // than reading this title.
        super(class_2561.method_43470(mode == Mode.REGISTER ? "RE - Daftar House Card" : "RE - Rekod House"));
        this.parent = parent;
        this.mode = mode;
    }

    @Override
    protected void method_25426() {
        // Clearing here means a freshly opened or re-laid-out screen does not show pages left over
        // from an earlier query.
        DatabaseRecordPageClientState.clear();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        // The same left/top calculation is repeated in method_25394; both must change together or
        // the widgets drift off the drawn panel.
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(field_22790, panelHeight);

        // The target box sits at top+34 in both modes, so it is the one box every method can rely
        // on being non-null.
        targetBox = new class_342(field_22793, left, top + 34, panelWidth, 20, class_2561.method_43470("Target player"));
        if (mode == Mode.RECORDS) {
            targetBox.method_47404(class_2561.method_43470("Optional: nama owner"));
        }
        ScreenUiHelper.attachPlayerNameAutocomplete(targetBox, field_22787);
        method_37063(targetBox);

        if (mode == Mode.REGISTER) {
            // Two boxes share one row with an 8-pixel gap, so the second starts at left +
            // halfWidth + 8.
            int halfWidth = ScreenUiHelper.responsiveHalfWidth(panelWidth, 8);
            lotBox = new class_342(field_22793, left, top + 58, halfWidth, 20, class_2561.method_43470("No Lot"));
            lotBox.method_47404(class_2561.method_43470("Contoh: LOT-12A"));
            method_37063(lotBox);

            locationBox = new class_342(field_22793, left + halfWidth + 8, top + 58, halfWidth, 20, class_2561.method_43470("Lokasi Rumah"));
            locationBox.method_47404(class_2561.method_43470("Contoh: Seksyen 9"));
            method_37063(locationBox);

            detailBox = new class_342(field_22793, left, top + 82, panelWidth, 20, class_2561.method_43470("Detail Rumah"));
            detailBox.method_47404(class_2561.method_43470("Ringkas: rumah teres / apartment / lot tanah"));
            method_37063(detailBox);

            notesBox = new class_342(field_22793, left, top + 106, panelWidth, 20, class_2561.method_43470("Catatan tambahan"));
            notesBox.method_47404(class_2561.method_43470("Optional"));
            method_37063(notesBox);

            // These buttons sit at top+176 and top+200, just below the sign-format hint lines that
            // render draws from top+130 to top+166.
            method_37063(class_4185.method_46430(class_2561.method_43470("Daftar House Card"), b -> registerHouseCard())
                    .method_46434(left, top + 176, panelWidth, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Import Dari Sign"), b -> importFromNearestSign())
                    .method_46434(left, top + 200, panelWidth, 20).method_46431());
        } else {
            int pageWidth = 66;
            // The filter takes the row minus the page box and an 8-pixel gap, with a floor of 140;
            // for example, a 320 panel gives 320 - 66 - 8 = 246.
            filterBox = new class_342(field_22793, left, top + 58, Math.max(140, panelWidth - pageWidth - 8), 20, class_2561.method_43470("Filter records"));
            method_37063(filterBox);

            pageBox = new class_342(field_22793, left + panelWidth - pageWidth, top + 58, pageWidth, 20, class_2561.method_43470("Page"));
            // Paging starts at 1, matching the minimum that parsePage enforces.
            pageBox.method_1852("1");
            method_37063(pageBox);

            method_37063(class_4185.method_46430(class_2561.method_43470("Query House Records"), b -> queryHouseRecords())
                    .method_46434(left, top + 82, panelWidth, 20).method_46431());
            int halfWidth = ScreenUiHelper.responsiveHalfWidth(panelWidth, 8);
            // Prev and next both go through shiftPage, which rewrites the page box and re-sends
            // the query at once.
            method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1))
                    .method_46434(left, top + 106, halfWidth, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1))
                    .method_46434(left + halfWidth + 8, top + 106, halfWidth, 20).method_46431());
        }

        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left, top + 262, panelWidth, 20).method_46431());
        // Focus starts on the target box so the Tab completion in method_25404 works without a
        // click.
        method_48265(targetBox);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 258 = Tab: autocomplete the player name
        if (keyCode == 258 && ScreenUiHelper.completePlayerName(targetBox, field_22787)) {
            // The key is consumed only when a completion actually happened; otherwise Tab keeps
            // its normal handling in the superclass.
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Reads lotBox and locationBox directly, which is sound only because the button that calls
     * this exists only in REGISTER mode.
     */
    private void registerHouseCard() {
        String target = targetBox.method_1882().trim();
        String lot = lotBox.method_1882().trim();
        String location = locationBox.method_1882().trim();

        // Target and lot are required; detail and notes may be empty and are sent as empty
        // strings.
        if (target.isEmpty() || lot.isEmpty()) {
            setStatus("Target dan lot number wajib diisi.", 0xFF8080);
            return;
        }

        if (location.isEmpty()) {
            // The hint drawn at top+22 says an empty location means auto-detect, so the literal
            // "auto" is sent instead of an empty value.
            location = "auto";
        }

        // The second payload argument is always sent as an empty string from this screen.
        ClientPlayNetworking.send(new RealEstateRegisterHouseCardC2SPayload(
                target,
                "",
                lot,
                location,
                detailBox.method_1882().trim(),
                notesBox.method_1882().trim()));
        // The message only confirms that the request was sent; any reply that shows up in
        // DatabaseRecordPageClientState.status() replaces it during the next render.
        setStatus("Permintaan daftar house card dihantar.", 0x9CFF9C);
    }

    private void importFromNearestSign() {
        // Without a world and a player there are no block entities to scan and no origin, so the
        // method stops with a status message.
        if (field_22787 == null || field_22787.field_1687 == null || field_22787.field_1724 == null) {
            setStatus("Dunia belum sedia untuk baca sign.", 0xFF8080);
            return;
        }

        // The current lot text, normalized, becomes a filter; for example, "LOT-12A" becomes
        // "lot12a", and an empty box disables filtering.
        String lotNeedle = normalizeLotToken(lotBox == null ? "" : lotBox.method_1882().trim());
        class_2338 origin = field_22787.field_1724.method_24515();
        SignImport best = null;
        double bestDist = Double.MAX_VALUE;
        // The scan covers 17 x 7 x 17 = 2023 positions: 8 blocks out on each horizontal axis and 3
        // blocks up and down.
        int radius = 8;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    class_2338 pos = origin.method_10069(dx, dy, dz);
                    class_2586 be = field_22787.field_1687.method_8321(pos);
                    if (!(be instanceof class_2625 sign)) {
                        continue;
                    }

                    // All four lines are read, null text becomes an empty string, and each line is
                    // trimmed before the format is worked out.
                    String l1 = safeText(sign.method_49853().method_49859(0, false).getString()).trim();
                    String l2 = safeText(sign.method_49853().method_49859(1, false).getString()).trim();
                    String l3 = safeText(sign.method_49853().method_49859(2, false).getString()).trim();
                    String l4 = safeText(sign.method_49853().method_49859(3, false).getString()).trim();

                    boolean reaHeader = l1.equalsIgnoreCase("[rea]") || l1.equalsIgnoreCase("[real_estate]");
                    String lot = reaHeader ? l2 : (!l1.isBlank() ? l1 : l2);
                    String owner = reaHeader ? l3 : (!l1.isBlank() ? l2 : "");
                    String location = reaHeader ? l4 : (!l3.isBlank() ? l3 : l4);

                    // Signs with nothing usable in any of the three fields are ignored rather than
                    // counted as the nearest match.
                    if (lot.isBlank() && owner.isBlank() && location.isBlank()) {
                        continue;
                    }
                    // This is a substring match on normalized text, so the needle "12a" accepts
                    // both "LOT-12A" and "lot 12a-b".
                    if (!lotNeedle.isBlank() && !normalizeLotToken(lot).contains(lotNeedle)) {
                        continue;
                    }

                    double dist = pos.method_10262(origin);
                    // The comparison is strictly less-than, so on equal distances the first sign
                    // met in dx, dy, dz loop order is kept.
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = new SignImport(lot, owner, location);
                    }
                }
            }
        }

        // Either no sign lies in range, or none passed the blank check and the lot filter.
        if (best == null) {
            setStatus("Tiada sign lot berdekatan ditemui.", 0xFF8080);
            return;
        }

        // Each box is filled only if it is still empty and the sign supplied a non-blank value, so
        // typed input is never overwritten.
        if (lotBox != null && lotBox.method_1882().trim().isEmpty() && !best.lot.isBlank()) {
            lotBox.method_1852(best.lot);
        }
        if (targetBox != null && targetBox.method_1882().trim().isEmpty() && !best.owner.isBlank()) {
            targetBox.method_1852(best.owner);
        }
        if (locationBox != null && locationBox.method_1882().trim().isEmpty() && !best.location.isBlank()) {
            locationBox.method_1852(best.location);
        }
        // The success message is shown even when every box was already filled and nothing changed.
        setStatus("Import sign berjaya: lot/owner/lokasi diisi jika kosong.", 0x9CFF9C);
    }

    private void queryHouseRecords() {
        String target = targetBox.method_1882().trim();
        // Clearing before sending blanks out the old page until the reply arrives, so stale lines
        // are never labelled with the new page number.
        DatabaseRecordPageClientState.clear();
        ClientPlayNetworking.send(new DatabaseRecordPageC2SPayload(
                "house",
                target,
                parsePage(),
                filterBox.method_1882().trim()));
        setStatus("House records requested...", 0x9CFF9C);
    }

    /**
     * The page is clamped at 1, so Prev on page 1 re-sends page 1; a non-numeric box counts as
     * page 1, so Next from it goes to page 2.
     */
    private void shiftPage(int delta) {
        int page = parsePage();
        int next = Math.max(1, page + delta);
        pageBox.method_1852(Integer.toString(next));
        queryHouseRecords();
    }

    /**
     * Empty or non-numeric text falls back to 1, and "0" or "-3" are raised to 1, so a page below
     * 1 is never sent.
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

    @Override
    public void method_25419() {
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
        // Recomputed every frame with the same helpers as method_25426, so the frame follows the
        // widget positions.
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(field_22790, panelHeight);
        // The fills are layered: an outer border 6 pixels out, a body 5 pixels out, then a header
        // strip that ends at top+20 behind the icon and title.
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xAA101010);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + panelHeight + 5, 0xAA191D1A);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + 20, 0xAA21443B);
        // The superclass render runs after the fills, so the widgets appear on top of the panel;
        // the icon and title come after it so they stay visible.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(ICON_RE, left + 6, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_25300(
                this.field_22793,
                mode == Mode.REGISTER ? "RE - Daftar House Card" : "RE - Semak Rekod House",
                left + (panelWidth / 2),
                top + 8,
                0xFFFFFF);

        if (mode == Mode.REGISTER) {
            guiGraphics.method_51433(this.field_22793, "Lokasi kosong = auto detect (REA marker > signboard > fallback).", left, top + 22, 0xC8D6FF, false);
            guiGraphics.method_51433(this.field_22793, "Format sign normal: line1 LOT, line2 nama player, line3 lokasi.", left, top + 130, 0xB8E8C8, false);
            guiGraphics.method_51433(this.field_22793, "Format [rea]: line1 [rea], line2 LOT, line3 nama, line4 lokasi.", left, top + 142, 0xB8E8C8, false);
            guiGraphics.method_51433(this.field_22793, "Import akan auto isi field yang masih kosong sahaja.", left, top + 154, 0xB8E8C8, false);
            guiGraphics.method_51433(this.field_22793, "Jika owner kosong/tiada, nama player akan kekal kosong.", left, top + 166, 0xB8E8C8, false);
        } else {
            guiGraphics.method_51433(this.field_22793, "Semak log perumahan ikut lot/lokasi/nama.", left, top + 22, 0xC8D6FF, false);
            String summary = DatabaseRecordPageClientState.summary();
            if (!summary.isBlank()) {
                ScreenUiHelper.drawClampedText(guiGraphics, this.field_22793, summary, left, top + 138, panelWidth, 0xBFE6FF);
            }
            // The lines are wrapped 6 pixels narrower than the panel and drawn 10 pixels apart
            // from top+150 while y stays at or below top+206, which allows six lines (150 through
            // 200).
            List<String> wrappedLines = buildWrappedLines(panelWidth - 6);
            int lineY = top + 150;
            for (String line : wrappedLines) {
                if (lineY > top + 206) {
                    break;
                }
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, lineY, panelWidth, 0xCFE8FF);
                lineY += 10;
            }
        }

        // This runs in both modes and overrides any local message each frame while the record
        // state has a status.
        if (!DatabaseRecordPageClientState.status().isBlank()) {
            setStatus(DatabaseRecordPageClientState.status(), DatabaseRecordPageClientState.ok() ? 0x9CFF9C : 0xFF8080);
        }

        guiGraphics.method_51433(this.field_22793, "Akses: role Perumahan (RE).", left, top + 250, 0xA0A0A0, false);
        if (!status.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + 274, panelWidth, statusColor);
        }
    }

    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(field_22790, PANEL_HEIGHT);
    }

    /**
     * Greedy word wrap over DatabaseRecordPageClientState.lines(): words are added to the current
     * line until the measured width would exceed maxWidth; then that line is emitted and a new one
     * starts. Blank source lines are kept as empty rows, and a single word wider than maxWidth at
     * the start of a line is cut with fitText and emitted on its own.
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
                if (current.isEmpty() || field_22793.method_1727(candidate) <= maxWidth) {
                    if (current.isEmpty() && field_22793.method_1727(word) > maxWidth) {
                        wrapped.add(ScreenUiHelper.fitText(field_22793, word, maxWidth));
                    } else {
                        current = new StringBuilder(candidate);
                    }
                } else {
                    wrapped.add(current.toString());
                    current = new StringBuilder(word);
                }
            }
            if (!current.isEmpty()) {
                wrapped.add(current.toString());
            }
        }
        return wrapped;
    }

    /**
     * Lowercases with Locale.ROOT and keeps only letters and digits, so "Lot-12 A" and "lot12a"
     * compare equal.
     */
    private String normalizeLotToken(String raw) {
        if (raw == null) {
            return "";
        }
        String lower = raw.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                out.append(ch);
            }
        }
        return out.toString();
    }

    private String safeText(String raw) {
        return raw == null ? "" : raw;
    }

    /**
     * Holds the fields picked from the winning sign, trimmed, with null turned into an empty
     * string so the import step can test isBlank directly.
     */
    @Environment(EnvType.CLIENT)
    private static final class SignImport {
        private final String lot;
        private final String owner;
        private final String location;

        private SignImport(String lot, String owner, String location) {
            this.lot = lot == null ? "" : lot.trim();
            this.owner = normalizeOwner(owner);
            this.location = location == null ? "" : location.trim();
        }

        /**
         * Placeholder owner words such as "-", "none" or "tiada" (matched in any case) become
         * empty, so the import step leaves the target box unfilled instead of copying a non-name
         * into it.
         */
        private static String normalizeOwner(String raw) {
            String v = raw == null ? "" : raw.trim();
            if (v.isBlank()) {
                return "";
            }
            String lower = v.toLowerCase(Locale.ROOT);
            if (lower.equals("-")
                    || lower.equals("none")
                    || lower.equals("null")
                    || lower.equals("tiada")
                    || lower.equals("kosong")
                    || lower.equals("unowned")
                    || lower.equals("belum ada")) {
                return "";
            }
            return v;
        }
    }
}
