/*
 * Static client-side helpers shared by the tablet screens: panel placement and sizing math,
 * width-clamped text drawing, agency-specific labels and screen routing, shift-board requests, and
 * text-box behaviours for player-name completion and a date mask. Agency strings usually pass
 * through ShiftStore.normalizeAgency before the switch lookups. The badge, ribbon and
 * recent-action helpers read ShiftBoardClientState and TabletInboxClientState, so they show only
 * what those states already hold. Name completion is split in two: attachPlayerNameAutocomplete
 * refreshes a suggestion on every edit, and completePlayerName commits the match; both resolve
 * names through findMatchingPlayerName over a sorted, de-duplicated list of online player names.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.net.ShiftBoardActionC2SPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_640;
import net.minecraft.class_742;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
@Environment(EnvType.CLIENT)
public final class ScreenUiHelper {
    /**
     * MIN_LEFT and MIN_TOP are floors for panel position, so a panel is never placed flush against
     * or past the top-left corner.
     */
    private static final int MIN_LEFT = 6;
    private static final int MIN_TOP = 8;
    /**
     * Gap kept to the right of a right-aligned panel; responsivePanelWidth subtracts it too, so a
     * clamped width still fits beside it.
     */
    private static final int RIGHT_MARGIN = 24;

    private ScreenUiHelper() {
    }

    /**
     * Example: screen 400, panel 300 gives 400 - 300 - 24 = 76. When the panel is wider than the
     * room left, the result floors at 6, so the panel runs off the right edge rather than the
     * left.
     */
    public static int panelLeftRightAligned(int screenWidth, int panelWidth) {
        return Math.max(MIN_LEFT, screenWidth - panelWidth - RIGHT_MARGIN);
    }

    /**
     * Integer division centres the panel: screen 240, panel 200 gives 20. A panel taller than the
     * screen would give a negative top, which is raised to 8.
     */
    public static int panelTopCentered(int screenHeight, int panelHeight) {
        return Math.max(MIN_TOP, (screenHeight - panelHeight) / 2);
    }

    /**
     * Clamps the preferred width into [220, screenWidth - 36]. Example: screen 300, preferred 320
     * gives max 264, so 264. On screens narrower than 256 the cap itself floors at 220, so 220 is
     * returned even when it does not fit.
     */
    public static int responsivePanelWidth(int screenWidth, int preferredWidth) {
        int maxWidth = Math.max(220, screenWidth - (MIN_LEFT * 2) - RIGHT_MARGIN);
        return Math.max(220, Math.min(preferredWidth, maxWidth));
    }

    /**
     * Same clamp vertically, into [140, screenHeight - 16]. Example: screen 200, preferred 220
     * gives 184.
     */
    public static int responsivePanelHeight(int screenHeight, int preferredHeight) {
        int maxHeight = Math.max(140, screenHeight - (MIN_TOP * 2));
        return Math.max(140, Math.min(preferredHeight, maxHeight));
    }

    /**
     * Width of each of two side-by-side columns split by gap, floored at 72. Example: panel 220,
     * gap 8 gives 106.
     */
    public static int responsiveHalfWidth(int panelWidth, int gap) {
        return Math.max(72, (panelWidth - gap) / 2);
    }

    /**
     * Returns the text unchanged when it fits, otherwise its longest fitting prefix plus "...".
     * Null text becomes ""; a null font, blank text or a non-positive width skip measuring and
     * return the text as given.
     */
    public static String fitText(class_327 font, String text, int maxWidth) {
        if (font == null || text == null || text.isBlank() || maxWidth <= 0) {
            return text == null ? "" : text;
        }
        if (font.method_1727(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        // If even the ellipsis alone does not fit, it is returned anyway, so the result can still
        // be wider than maxWidth.
        if (maxWidth <= font.method_1727(ellipsis)) {
            return ellipsis;
        }

        // The limit reserves room for the ellipsis. Each step re-measures the whole candidate
        // prefix and stops at the first character that would push it past the limit, so later
        // narrower characters are never tried.
        int limit = maxWidth - font.method_1727(ellipsis);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String candidate = builder.toString() + text.charAt(i);
            if (font.method_1727(candidate) > limit) {
                break;
            }
            builder.append(text.charAt(i));
        }

        return builder + ellipsis;
    }

    public static void drawClampedText(class_332 guiGraphics, class_327 font, String text, int x, int y, int maxWidth, int color) {
        guiGraphics.method_51433(font, fitText(font, text, maxWidth), x, y, color, false);
    }

    /**
     * Draws at 75% scale. Because the pose is scaled, the width budget and the coordinates are
     * divided by the scale: maxWidth 90 becomes 120 and x 40 becomes 53 after the int cast. The
     * pose is saved before scaling and restored after, so the scale does not carry into later
     * drawing.
     */
    public static void drawClampedSmallText(class_332 guiGraphics, class_327 font, String text, int x, int y, int maxWidth, int color) {
        float scale = 0.75F;
        int scaledWidth = Math.max(1, (int) (maxWidth / scale));

        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_22905(scale, scale, 1.0F);
        guiGraphics.method_51433(font, fitText(font, text, scaledWidth), (int) (x / scale), (int) (y / scale), color, false);
        guiGraphics.method_51448().method_22909();
    }

    /**
     * Fills two nested translucent rectangles, 16 and 8 pixels out from the panel. Their overlap
     * covers the band nearest the panel twice, so it shows darker than the outer ring.
     */
    public static void drawLocalBackdrop(class_332 guiGraphics, int left, int top, int panelWidth, int panelHeight) {
        int pad = 16;
        int x1 = left - pad;
        int y1 = top - pad;
        int x2 = left + panelWidth + pad;
        int y2 = top + panelHeight + pad;

        // Local translucent backdrop (no full-screen dim).
        guiGraphics.method_25294(x1, y1, x2, y2, 0x3A000000);
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0x22000000);
    }

    /**
     * Sends the same payload as sendShiftAction(null, null): action "query" with an empty agency.
     */
    public static void requestShiftSnapshot() {
        ClientPlayNetworking.send(new ShiftBoardActionC2SPayload("query", ""));
    }

    /**
     * Lets a screen pass key events through to seven key bindings from the options object. The
     * first binding whose key matches gets its pressed state set, and true tells the caller the
     * key was handled. No options, or no match, returns false and leaves every binding as it was.
     */
    public static boolean forwardMovementKey(class_310 minecraft, int keyCode, int scanCode, boolean pressed) {
        if (minecraft == null || minecraft.field_1690 == null) {
            return false;
        }

        class_304[] mappings = new class_304[]{
                minecraft.field_1690.field_1894,
                minecraft.field_1690.field_1913,
                minecraft.field_1690.field_1881,
                minecraft.field_1690.field_1849,
                minecraft.field_1690.field_1903,
                minecraft.field_1690.field_1832,
                minecraft.field_1690.field_1867
        };

        for (class_304 mapping : mappings) {
            if (mapping != null && mapping.method_1417(keyCode, scanCode)) {
                mapping.method_23481(pressed);
                return true;
            }
        }

        return false;
    }

    /**
     * Only null is replaced by a default; other values are trimmed and lowercased with Locale.ROOT
     * so the result does not depend on the user's locale. Example: " POLIS " is sent as "polis";
     * an empty action is sent as "".
     */
    public static void sendShiftAction(String action, String agency) {
        String safeAction = action == null ? "query" : action.trim().toLowerCase(Locale.ROOT);
        String safeAgency = agency == null ? "" : agency.trim().toLowerCase(Locale.ROOT);
        ClientPlayNetworking.send(new ShiftBoardActionC2SPayload(safeAction, safeAgency));
    }

    /**
     * Draws only when the agency normalizes to the active shift agency and a rank title is set.
     * The badge is a 100 by 14 box ending 8 pixels inside the panel's right edge. Its text is
     * centred at badgeLeft + 50 and clamped to 92 pixels, leaving 4 pixels on each side.
     */
    public static void drawShiftRankBadge(class_332 guiGraphics, class_327 font, String agency, int left, int top, int panelWidth) {
        String normalized = ShiftStore.normalizeAgency(agency);
        if (normalized.isBlank()) {
            return;
        }

        String activeAgency = ShiftBoardClientState.activeAgency();
        if (!normalized.equals(activeAgency) || ShiftBoardClientState.rankTitle().isBlank()) {
            return;
        }

        int badgeLeft = left + panelWidth - 108;
        int badgeTop = top + 6;
        guiGraphics.method_25294(badgeLeft, badgeTop, badgeLeft + 100, badgeTop + 14, 0xCC2D6C5B);
        String text = ShiftBoardClientState.rankTitle() + " | " + ShiftBoardClientState.rankPoints() + "pt";
        guiGraphics.method_25300(font, fitText(font, text, 92), badgeLeft + 50, badgeTop + 3, 0xFFFFFF);
    }

    /**
     * On duty means the normalized agency equals the active shift agency; this picks both the word
     * and the fill colour. The rank part falls back to "-" and is read whether or not this agency
     * is the active one. The text is clamped to panelWidth - 8 and centred on the panel.
     */
    public static void drawHubStatusRibbon(class_332 guiGraphics, class_327 font, String agency, int left, int y, int panelWidth) {
        String normalized = ShiftStore.normalizeAgency(agency);
        String duty = normalized.equals(ShiftBoardClientState.activeAgency()) ? "On Duty" : "Off Duty";
        int unread = TabletInboxClientState.unreadCount(normalized);
        String rank = ShiftBoardClientState.rankTitle().isBlank() ? "-" : ShiftBoardClientState.rankTitle();
        String text = duty + " | Rank " + rank + " | Inbox " + unread;
        int color = normalized.equals(ShiftBoardClientState.activeAgency()) ? 0xCC2F6B54 : 0xCC5D4A32;
        guiGraphics.method_25294(left, y, left + panelWidth, y + 12, color);
        guiGraphics.method_25300(font, fitText(font, text, panelWidth - 8), left + panelWidth / 2, y + 2, 0xFFFFFF);
    }

    /**
     * Both lines go through drawClampedSmallText at the given x and y positions, with the full
     * panel width as the budget before scaling.
     */
    public static void drawAgencyFlavor(class_332 guiGraphics, class_327 font, String agency, int left, int top, int panelWidth, int welcomeY, int recentY) {
        drawClampedSmallText(guiGraphics, font, welcomeLine(agency), left, welcomeY, panelWidth, 0xCFE8FF);
        drawClampedSmallText(guiGraphics, font, "Recent: " + recentAgencyAction(agency), left, recentY, panelWidth, 0xF0D9A8);
    }

    /**
     * Any agency with no case here, including blank, gets the default line.
     */
    public static String welcomeLine(String agency) {
        return switch (ShiftStore.normalizeAgency(agency)) {
            case "bank" -> "Semua transaksi RP disusun untuk operasi lebih cepat.";
            case "lhdn" -> "Audit hasil, semakan cukai, dan tunggakan kini diasingkan.";
            case "jpj" -> "Semakan lesen, saman, dan kenderaan di hujung jari.";
            case "jpn" -> "Rekod rakyat dan dokumen rasmi tersedia untuk diproses.";
            case "medic" -> "Pusat rawatan bersedia untuk panggilan seterusnya.";
            case "bomba" -> "Pasukan respons kecemasan sedia bergerak.";
            case "sispa" -> "Aduan SISPA dan tindakan susulan tersedia dalam satu panel.";
            case "polis" -> "Status keselamatan semasa siap dipantau.";
            case "pekerjaan" -> "Pantau staff, rank, dan agensi dengan cepat.";
            case "admin" -> "Panel kawalan server dan broadcast sedia digunakan.";
            default -> "Tablet ini disediakan untuk workflow roleplay yang lebih laju.";
        };
    }

    /**
     * Priority: the first entry TabletInboxClientState returns for this agency with a limit of 1,
     * shown as "[timestamp] title"; then the shift board's last summary if it is not blank; then a
     * fixed placeholder.
     */
    public static String recentAgencyAction(String agency) {
        String normalized = ShiftStore.normalizeAgency(agency);
        List<TabletInboxClientState.Entry> entries = TabletInboxClientState.recentEntries(normalized, 1);
        if (!entries.isEmpty()) {
            TabletInboxClientState.Entry entry = entries.get(0);
            return "[" + entry.timestamp() + "] " + entry.title();
        }
        if (!ShiftBoardClientState.lastSummary().isBlank()) {
            return ShiftBoardClientState.lastSummary();
        }
        return "Belum ada tindakan direkod.";
    }

    /**
     * Only builds the screen, with parent as the screen it goes back to; the caller must open it.
     * Unlisted agencies, including blank, get a generic AgencyDashboardScreen titled with the
     * display name plus " Dashboard".
     */
    public static class_437 openAgencyQuickAction(class_437 parent, String agency) {
        String normalized = ShiftStore.normalizeAgency(agency);
        return switch (normalized) {
            case "polis" -> new PolisDatabaseScreen(parent, PolisDatabaseScreen.Section.RECORDS, true);
            case "medic" -> new MedicServicesScreen(parent, true);
            case "bank" -> new BankerVaultScreen(parent, BankerVaultScreen.Mode.DETAIL);
            case "bomba" -> new BroadcastComposeScreen(parent, "bomba", "Bomba Broadcast");
            case "jpj" -> new JpjDatabaseScreen(parent, JpjDatabaseScreen.MenuMode.CHECK, true);
            case "jpn" -> new JpnAdminScreen(parent);
            case "lhdn" -> new TaxStatusScreen(parent, "LHDN Audit Staff");
            case "sispa" -> new SispaReportsScreen(parent);
            case "masjid" -> new MasjidHubScreen(parent);
            case "pekerjaan" -> new HrManagementScreen(parent);
            case "admin" -> new BroadcastComposeScreen(parent, "admin", "Admin Broadcast");
            default -> new AgencyDashboardScreen(parent, normalized, ShiftStore.displayAgencyName(normalized) + " Dashboard", false, false, false);
        };
    }

    /**
     * Each case matches a case in openAgencyQuickAction, so a label names the screen that method
     * builds; adding an agency to one needs the same case in the other.
     */
    public static String quickActionLabel(String agency) {
        return switch (ShiftStore.normalizeAgency(agency)) {
            case "polis" -> "Quick Action: Rekod";
            case "medic" -> "Quick Action: Operasi";
            case "bank" -> "Quick Action: Vault";
            case "bomba" -> "Quick Action: Broadcast";
            case "jpj" -> "Quick Action: Semak";
            case "jpn" -> "Quick Action: Citizen";
            case "lhdn" -> "Quick Action: Audit";
            case "sispa" -> "Quick Action: SISPA";
            case "masjid" -> "Quick Action: Servis";
            case "pekerjaan" -> "Quick Action: HR";
            case "admin" -> "Quick Action: Broadcast";
            default -> "Quick Action";
        };
    }

    /**
     * Null or blank input falls back to "Agency". The result is "[Dashboard Duty X]" built from
     * three parts: both brackets share one pair of formats and the label uses another.
     */
    public static class_2561 opsButtonLabel(String agencyDisplay) {
        String safe = agencyDisplay == null || agencyDisplay.isBlank() ? "Agency" : agencyDisplay.trim();
        String label = "Dashboard Duty " + safe;
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470("[").method_27695(class_124.field_1065, class_124.field_1067))
                .method_10852(class_2561.method_43470(label).method_27695(class_124.field_1075, class_124.field_1067))
                .method_10852(class_2561.method_43470("]").method_27695(class_124.field_1065, class_124.field_1067));
    }

    /**
     * Unlike the quick-action router, this switches on the entry's raw agency string, not a
     * normalized one, so a null agency throws. Title and details are lowercased for keyword
     * checks, so both must be non-null. A null entry returns parent, so the caller stays on the
     * current screen.
     */
    public static class_437 openInboxEntry(class_437 parent, TabletInboxClientState.Entry entry) {
        if (entry == null) {
            return parent;
        }
        String agency = entry.agency();
        String title = entry.title().toLowerCase(Locale.ROOT);
        String details = entry.details().toLowerCase(Locale.ROOT);
        return switch (agency) {
            case "polis" -> title.contains("report")
                    ? new PolisReportsScreen(parent)
                    : new PolisDatabaseScreen(parent, PolisDatabaseScreen.Section.RECORDS, true);
            // The "kad bank" test runs first, so a bank title that also mentions "tukaran" opens
            // card issue, not exchange.
            case "bank" -> title.contains("kad bank")
                    ? new BankerVaultScreen(parent, BankerVaultScreen.Mode.ISSUE_CARD)
                    : (title.contains("tukaran") || details.contains("amethyst"))
                            ? new BankerVaultScreen(parent, BankerVaultScreen.Mode.EXCHANGE)
                            : new BankerVaultScreen(parent, BankerVaultScreen.Mode.DETAIL);
            // The boolean is true when the title mentions heal, scale or height, or the details
            // mention rawatan.
            case "medic" -> new MedicServicesScreen(parent,
                    title.contains("heal") || title.contains("scale") || title.contains("height") || details.contains("rawatan"));
            case "jpj" -> new JpjDatabaseScreen(parent, JpjDatabaseScreen.MenuMode.CHECK, true);
            case "jpn" -> new JpnAdminScreen(parent);
            case "lhdn" -> new TaxStatusScreen(parent, "LHDN Audit Staff");
            case "sispa" -> new SispaReportsScreen(parent);
            case "masjid" -> new MasjidHubScreen(parent);
            case "bomba" -> new CivicUtilityTabletScreen(parent, "bomba", CivicUtilityTabletScreen.BombaSection.FIRE);
            case "pekerjaan" -> new HrManagementScreen(parent);
            case "admin" -> new AdminTabletHubScreen(parent);
            default -> new AgencyDashboardScreen(parent, agency, ShiftStore.displayAgencyName(agency) + " Dashboard", false, false, false);
        };
    }

    /**
     * Follows the same branch order as openInboxEntry so the label names the screen a click opens.
     * The specific polis and bank keyword checks must stay ahead of the plain agency checks, or
     * those entries would get the generic label.
     */
    public static String inboxEntryActionLabel(TabletInboxClientState.Entry entry) {
        if (entry == null) {
            return "Buka modul";
        }
        String agency = entry.agency();
        String title = entry.title().toLowerCase(Locale.ROOT);
        String details = entry.details().toLowerCase(Locale.ROOT);
        if ("polis".equals(agency) && title.contains("report")) {
            return "Klik untuk buka Polis Reports";
        }
        if ("bank".equals(agency) && title.contains("kad bank")) {
            return "Klik untuk buka menu issue kad";
        }
        if ("bank".equals(agency) && (title.contains("tukaran") || details.contains("amethyst"))) {
            return "Klik untuk buka menu tukaran bank";
        }
        if ("bank".equals(agency)) {
            return "Klik untuk buka detail vault";
        }
        if ("medic".equals(agency)) {
            return "Klik untuk buka modul medic";
        }
        if ("polis".equals(agency)) {
            return "Klik untuk buka rekod polis";
        }
        if ("jpj".equals(agency)) {
            return "Klik untuk buka semakan JPJ";
        }
        if ("jpn".equals(agency)) {
            return "Klik untuk buka modul JPN";
        }
        if ("lhdn".equals(agency)) {
            return "Klik untuk buka semakan cukai";
        }
        if ("sispa".equals(agency)) {
            return "Klik untuk buka laporan SISPA";
        }
        if ("masjid".equals(agency)) {
            return "Klik untuk buka modul Masjid";
        }
        if ("bomba".equals(agency)) {
            return "Klik untuk buka modul BOMBA";
        }
        if ("pekerjaan".equals(agency)) {
            return "Klik untuk buka panel HR";
        }
        if ("admin".equals(agency)) {
            return "Klik untuk buka panel admin";
        }
        return "Klik untuk buka modul berkaitan";
    }

    public static void attachPlayerNameAutocomplete(class_342 box, class_310 minecraft) {
        attachPlayerNameAutocomplete(box, minecraft, null);
    }

    /**
     * Registers a change callback that refreshes the suggestion before handing the raw value to
     * onChanged. The suggestion is also computed once now, so text already in the box gets one
     * without waiting for an edit.
     */
    public static void attachPlayerNameAutocomplete(class_342 box, class_310 minecraft, Consumer<String> onChanged) {
        if (box == null) {
            return;
        }
        box.method_1863(value -> {
            updateSuggestion(box, minecraft, value);
            if (onChanged != null) {
                onChanged.accept(value);
            }
        });
        updateSuggestion(box, minecraft, box.method_1882());
    }

    /**
     * Caps input at 10 characters, the length of dd/mm/yyyy. Setting the masked text fires the
     * change callback again, so the flag makes that nested call return early. It is a one-element
     * array because a lambda cannot reassign a captured local. After a rewrite the cursor and
     * selection both move to the end.
     */
    public static void attachDateMaskDdMmYyyy(class_342 box) {
        if (box == null) {
            return;
        }
        box.method_1880(10);
        final boolean[] internalUpdate = {false};
        box.method_1863(value -> {
            if (internalUpdate[0]) {
                return;
            }
            String masked = maskDateDdMmYyyy(value);
            if (!masked.equals(value)) {
                internalUpdate[0] = true;
                box.method_1852(masked);
                box.method_1875(masked.length());
                box.method_1884(masked.length());
                internalUpdate[0] = false;
            }
        });
        box.method_1852(maskDateDdMmYyyy(box.method_1882()));
    }

    /**
     * Keeps at most 8 digits, drops every other character, then inserts slashes after the 2nd and
     * 4th digits. Example: "1a2b3c4d5e" gives digits "12345" and returns "12/34/5"; "1234" returns
     * "12/34". Day and month ranges are not checked.
     */
    private static String maskDateDdMmYyyy(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        StringBuilder digits = new StringBuilder(8);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isDigit(c)) {
                if (digits.length() >= 8) {
                    break;
                }
                digits.append(c);
            }
        }
        int len = digits.length();
        if (len <= 2) {
            return digits.toString();
        }
        if (len <= 4) {
            return digits.substring(0, 2) + "/" + digits.substring(2);
        }
        return digits.substring(0, 2) + "/" + digits.substring(2, 4) + "/" + digits.substring(4);
    }

    /**
     * Acts only while the box has focus. Returns false when there is no match or the text already
     * equals it ignoring case, so the caller can let the key fall through. An empty box still
     * matches the first name alphabetically, so it is filled with that name.
     */
    public static boolean completePlayerName(class_342 box, class_310 minecraft) {
        if (box == null || !box.method_25370()) {
            return false;
        }
        String typed = box.method_1882().trim();
        String match = findMatchingPlayerName(minecraft, typed);
        if (match == null || match.equalsIgnoreCase(typed)) {
            return false;
        }
        box.method_1852(match);
        box.method_1875(match.length());
        box.method_1884(match.length());
        box.method_1887("");
        return true;
    }

    /**
     * Prefers a player under the crosshair hit result, then minecraft.field_1692 if that is a
     * player. The profile name is used first, and the display name when the profile or its name is
     * missing or blank. Returns "" when neither is a player.
     */
    public static String resolveFrontTargetPlayerName(class_310 minecraft) {
        if (minecraft == null) {
            return "";
        }
        if (minecraft.field_1765 instanceof class_3966 hit && hit.method_17782() instanceof class_1657 player) {
            String name = player.method_7334() == null ? "" : player.method_7334().getName();
            return name == null || name.isBlank() ? player.method_5477().getString() : name;
        }
        if (minecraft.field_1692 instanceof class_1657 player) {
            String name = player.method_7334() == null ? "" : player.method_7334().getName();
            return name == null || name.isBlank() ? player.method_5477().getString() : name;
        }
        return "";
    }

    /**
     * The suggestion is the untyped rest of the match: typed "ste", match "Steve" gives "ve". It
     * is cleared when the text is empty, nothing matches, the match equals the text, or the match
     * does not start with the text. A match found only by the substring pass therefore shows no
     * suggestion.
     */
    private static void updateSuggestion(class_342 box, class_310 minecraft, String value) {
        String typed = value == null ? "" : value.trim();
        if (typed.isEmpty()) {
            box.method_1887("");
            return;
        }
        String match = findMatchingPlayerName(minecraft, typed);
        if (match == null || match.equalsIgnoreCase(typed) || match.length() <= typed.length() || !match.regionMatches(true, 0, typed, 0, typed.length())) {
            box.method_1887("");
            return;
        }
        box.method_1887(match.substring(typed.length()));
    }

    /**
     * Three passes over the alphabetically sorted names: exact match ignoring case, then
     * case-insensitive prefix, then lowercase substring. Within a pass the first name
     * alphabetically wins. An empty query returns the first name; no names returns null.
     */
    private static String findMatchingPlayerName(class_310 minecraft, String typed) {
        List<String> names = onlinePlayerNames(minecraft);
        if (names.isEmpty()) {
            return null;
        }
        String query = typed == null ? "" : typed.trim();
        if (query.isEmpty()) {
            return names.get(0);
        }

        for (String name : names) {
            if (name.equalsIgnoreCase(query)) {
                return name;
            }
        }

        for (String name : names) {
            if (name.regionMatches(true, 0, query, 0, query.length())) {
                return name;
            }
        }

        String lowerQuery = query.toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (name.toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                return name;
            }
        }
        return null;
    }

    /**
     * Collects profile names from the info entries under minecraft.method_1562(). Only if that
     * gives none does it fall back to the names of players in minecraft.field_1687. Sorting
     * ignoring case keeps the order, and so the winning match, the same between calls.
     */
    private static List<String> onlinePlayerNames(class_310 minecraft) {
        List<String> names = new ArrayList<>();
        if (minecraft != null && minecraft.method_1562() != null) {
            for (class_640 info : minecraft.method_1562().method_2880()) {
                if (info == null || info.method_2966() == null) {
                    continue;
                }
                addUniqueIgnoreCase(names, info.method_2966().getName());
            }
        }
        if (names.isEmpty() && minecraft != null && minecraft.field_1687 != null) {
            for (class_742 player : minecraft.field_1687.method_18456()) {
                addUniqueIgnoreCase(names, player.method_5477().getString());
            }
        }
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    /**
     * Skips null or blank names and any name already present ignoring case, so the first spelling
     * seen is the one kept.
     */
    private static void addUniqueIgnoreCase(List<String> names, String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return;
        }
        for (String existing : names) {
            if (existing.equalsIgnoreCase(candidate)) {
                return;
            }
        }
        names.add(candidate);
    }
}
