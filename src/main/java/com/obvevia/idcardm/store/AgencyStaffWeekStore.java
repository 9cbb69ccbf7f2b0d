/*
 * Records one staff-of-the-week nomination per agency per calendar week, saved as JSON mapping
 * week key to agency to Nomination. The week key is that week's Monday, recomputed from
 * LocalDate.now() on each call, so nominating, finding and clearing act only on the current week
 * while past weeks stay in the file. Agency names pass through ShiftStore.normalizeAgency, public
 * methods are synchronized on the class around the shared static DATA, and callers receive copies.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weekly agency "staff of week" nomination store.
 */
public final class AgencyStaffWeekStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/AgencyStaffWeekStore");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path FILE;
    private static Data DATA = new Data();

    private AgencyStaffWeekStore() {}

    public static synchronized void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "agency_staff_week.json", "idcardm_agency_staff_week.json");
        load();
    }

    public static synchronized Nomination nominate(String agencyRaw,
                                                   String staffId,
                                                   String staffName,
                                                   String leaderId,
                                                   String leaderName,
                                                   String reason,
                                                   long nowMs) {
        String agency = ShiftStore.normalizeAgency(agencyRaw);
        // The week comes from LocalDate.now(), not from nowMs, which only fills nominatedAtMs.
        String week = weekKey(LocalDate.now());
        if (agency.isBlank()) return null;

        Nomination n = new Nomination();
        n.agency = agency;
        // Text fields are trimmed, line breaks become spaces, and length is cut to 64 characters,
        // or 160 for the reason.
        n.staffId = safe(staffId, 64);
        n.staffName = safe(staffName, 64);
        n.leaderId = safe(leaderId, 64);
        n.leaderName = safe(leaderName, 64);
        n.reason = safe(reason, 160);
        // A negative timestamp is stored as 0.
        n.nominatedAtMs = Math.max(0L, nowMs);

        // Replaces any earlier nomination for this agency this week; the inner LinkedHashMap keeps
        // insertion order.
        DATA.byWeek.computeIfAbsent(week, ignored -> new LinkedHashMap<>()).put(agency, n);
        save();
        // A copy is returned so callers cannot change stored data without a save.
        return copy(n);
    }

    public static synchronized boolean clearAgency(String agencyRaw) {
        String agency = ShiftStore.normalizeAgency(agencyRaw);
        String week = weekKey(LocalDate.now());
        if (agency.isBlank()) return false;
        Map<String, Nomination> weekMap = DATA.byWeek.get(week);
        if (weekMap == null) return false;
        Nomination removed = weekMap.remove(agency);
        // An emptied week is removed so the file keeps no empty maps.
        if (weekMap.isEmpty()) DATA.byWeek.remove(week);
        // Saves only when a nomination was removed; an unknown agency or empty week gives false.
        if (removed != null) {
            save();
            return true;
        }
        return false;
    }

    public static synchronized Nomination findCurrent(String agencyRaw) {
        String agency = ShiftStore.normalizeAgency(agencyRaw);
        String week = weekKey(LocalDate.now());
        if (agency.isBlank()) return null;
        // A missing week reads as an empty map, so nothing is created and the result is null.
        Map<String, Nomination> weekMap = DATA.byWeek.getOrDefault(week, Map.of());
        return copy(weekMap.get(agency));
    }

    public static synchronized List<Nomination> listCurrentWeek() {
        String week = weekKey(LocalDate.now());
        Map<String, Nomination> weekMap = DATA.byWeek.getOrDefault(week, Map.of());
        List<Nomination> out = new ArrayList<>();
        for (Nomination n : weekMap.values()) {
            Nomination copy = copy(n);
            if (copy != null) out.add(copy);
        }
        // Sorted by agency ignoring case, because the stored map keeps nomination order.
        out.sort((a, b) -> {
            String agencyA = a.agency == null ? "" : a.agency;
            String agencyB = b.agency == null ? "" : b.agency;
            return agencyA.compareToIgnoreCase(agencyB);
        });
        return out;
    }

    private static String weekKey(LocalDate date) {
        // DayOfWeek.MONDAY moves within the ISO Monday-to-Sunday week, so a Sunday maps six days
        // back; the key is that Monday's yyyy-MM-dd text.
        LocalDate monday = date.with(DayOfWeek.MONDAY);
        return monday.toString();
    }

    private static String safe(String value, int maxLen) {
        // Null becomes ""; trimming and newline replacement happen before the cut, so a
        // 200-character reason keeps its first 160.
        String out = value == null ? "" : value.trim().replace('\n', ' ').replace('\r', ' ');
        if (out.length() <= maxLen) return out;
        return out.substring(0, maxLen);
    }

    private static Nomination copy(Nomination src) {
        // Null in gives null out, which findCurrent returns when the agency has no nomination.
        if (src == null) return null;
        Nomination out = new Nomination();
        out.agency = src.agency == null ? "" : src.agency;
        out.staffId = src.staffId == null ? "" : src.staffId;
        out.staffName = src.staffName == null ? "" : src.staffName;
        out.leaderId = src.leaderId == null ? "" : src.leaderId;
        out.leaderName = src.leaderName == null ? "" : src.leaderName;
        out.reason = src.reason == null ? "" : src.reason;
        out.nominatedAtMs = src.nominatedAtMs;
        return out;
    }

    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.byWeek == null) DATA.byWeek = new HashMap<>();

            for (Map.Entry<String, Map<String, Nomination>> weekEntry : DATA.byWeek.entrySet()) {
                // A null week map is replaced in place; setValue is allowed during this loop,
                // unlike removing entries.
                if (weekEntry.getValue() == null) {
                    weekEntry.setValue(new LinkedHashMap<>());
                    continue;
                }
                Map<String, Nomination> normalized = new LinkedHashMap<>();
                for (Map.Entry<String, Nomination> agencyEntry : weekEntry.getValue().entrySet()) {
                    // Keys are re-normalized and each agency field rewritten to match; keys that
                    // normalize alike collapse, the later one winning.
                    String agency = ShiftStore.normalizeAgency(agencyEntry.getKey());
                    Nomination n = agencyEntry.getValue();
                    // Entries with a blank agency or a null nomination are dropped.
                    if (agency.isBlank() || n == null) continue;
                    n.agency = agency;
                    // Explicit JSON nulls become empty strings.
                    if (n.staffId == null) n.staffId = "";
                    if (n.staffName == null) n.staffName = "";
                    if (n.leaderId == null) n.leaderId = "";
                    if (n.leaderName == null) n.leaderName = "";
                    if (n.reason == null) n.reason = "";
                    normalized.put(agency, n);
                }
                weekEntry.setValue(normalized);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load agency staff week store from {}", FILE, e);
            // Any failure passes the path to keepUnreadable and starts with no nominations.
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save agency staff week store to {}", FILE);
        }
    }

    public static final class Nomination {
        public String agency = "";
        public String staffId = "";
        public String staffName = "";
        public String leaderId = "";
        public String leaderName = "";
        public String reason = "";
        public long nominatedAtMs = 0L;
    }

    private static final class Data {
        /**
         * Outer key is the Monday date text; inner key is the normalized agency.
         */
        private Map<String, Map<String, Nomination>> byWeek = new HashMap<>();
    }
}
