/*
 * Tracks one legal-request entry per wanted player's UUID in a JSON file, each with a status
 * string and an optional assigned lawyer. init resolves the path and loads the file, every public
 * method is synchronized, and each change rewrites the whole file. Callers get copies of entries,
 * never the stored objects.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WantedLegalStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/WantedLegalStore");

    private static Path FILE;
    private static Data DATA = new Data();

    private WantedLegalStore() {}

    public static synchronized void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "wanted_legal_requests.json", "idcardm_wanted_legal_requests.json");
        load();
    }

    /**
     * Creates the entry on first use or overwrites it. Text is trimmed and cut to 64 characters,
     * or to 32 for the action, which is also lowercased. The level is clamped to 0 to 5, so 7
     * becomes 5 and -2 becomes 0. Any status other than "lawyer_assigned" clears the lawyer
     * fields. A blank UUID returns null and saves nothing.
     */
    public static synchronized Entry upsertPlayerAction(String wantedUuid, String wantedName, String rpName, int wantedLevel, String action, long nowMs) {
        String key = safe(wantedUuid, 64);
        if (key.isBlank()) return null;
        Entry entry = DATA.byWantedUuid.computeIfAbsent(key, ignored -> new Entry());
        entry.wantedUuid = key;
        entry.wantedName = safe(wantedName, 64);
        entry.rpName = safe(rpName, 64);
        entry.wantedLevel = Math.max(0, Math.min(5, wantedLevel));
        entry.status = safe(action, 32).toLowerCase(Locale.ROOT);
        entry.updatedAtMs = Math.max(0L, nowMs);
        if (!"lawyer_assigned".equals(entry.status)) {
            entry.assignedLawyerUuid = "";
            entry.assignedLawyerName = "";
        }
        save();
        return copy(entry);
    }

    /**
     * Only updates an existing entry; a blank or unknown UUID returns null without saving.
     */
    public static synchronized Entry assignLawyer(String wantedUuid, String lawyerUuid, String lawyerName, long nowMs) {
        String wantedKey = safe(wantedUuid, 64);
        if (wantedKey.isBlank()) return null;
        Entry entry = DATA.byWantedUuid.get(wantedKey);
        if (entry == null) return null;
        entry.status = "lawyer_assigned";
        entry.assignedLawyerUuid = safe(lawyerUuid, 64);
        entry.assignedLawyerName = safe(lawyerName, 64);
        entry.updatedAtMs = Math.max(0L, nowMs);
        save();
        return copy(entry);
    }

    /**
     * Saves even when there was nothing to remove.
     */
    public static synchronized void clear(String wantedUuid) {
        String key = safe(wantedUuid, 64);
        if (key.isBlank()) return;
        DATA.byWantedUuid.remove(key);
        save();
    }

    public static synchronized Entry find(String wantedUuid) {
        String key = safe(wantedUuid, 64);
        if (key.isBlank()) return null;
        Entry entry = DATA.byWantedUuid.get(key);
        return entry == null ? null : copy(entry);
    }

    /**
     * Skips the "resolved" and "cleared" statuses and sorts by latest update first; entries with
     * equal times keep the HashMap's iteration order, which is unspecified.
     */
    public static synchronized List<Entry> activeEntries() {
        List<Entry> rows = new ArrayList<>();
        for (Entry entry : DATA.byWantedUuid.values()) {
            if (entry == null) continue;
            if ("resolved".equals(entry.status) || "cleared".equals(entry.status)) continue;
            rows.add(copy(entry));
        }
        rows.sort(Comparator.comparingLong((Entry e) -> e.updatedAtMs).reversed());
        return rows;
    }

    /**
     * A missing file is created by saving the empty store. On a read or parse failure the file is
     * handed to ConfigPathUtil.keepUnreadable and the store starts empty.
     */
    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.byWantedUuid == null) DATA.byWantedUuid = new HashMap<>();
        } catch (Exception e) {
            LOGGER.warn("Failed to load wanted legal store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save wanted legal store to {}", FILE);
        }
    }

    /**
     * Trims and then truncates to maxLen; null becomes empty.
     */
    private static String safe(String value, int maxLen) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.length() <= maxLen ? trimmed : trimmed.substring(0, maxLen);
    }

    /**
     * Field-by-field copy, so changes a caller makes never reach the stored entry.
     */
    private static Entry copy(Entry entry) {
        Entry out = new Entry();
        out.wantedUuid = entry.wantedUuid;
        out.wantedName = entry.wantedName;
        out.rpName = entry.rpName;
        out.wantedLevel = entry.wantedLevel;
        out.status = entry.status;
        out.assignedLawyerUuid = entry.assignedLawyerUuid;
        out.assignedLawyerName = entry.assignedLawyerName;
        out.updatedAtMs = entry.updatedAtMs;
        return out;
    }

    public static final class Entry {
        public String wantedUuid = "";
        public String wantedName = "";
        public String rpName = "";
        public int wantedLevel = 0;
        public String status = "";
        public String assignedLawyerUuid = "";
        public String assignedLawyerName = "";
        public long updatedAtMs = 0L;
    }

    private static final class Data {
        Map<String, Entry> byWantedUuid = new HashMap<>();
    }
}
