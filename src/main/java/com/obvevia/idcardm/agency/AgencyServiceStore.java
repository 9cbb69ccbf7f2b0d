/*
 * Keeps a service log for each agency and each target player name, held in a static map and stored
 * as pretty-printed JSON. init resolves the file and loads it; load then runs normalizeData, which
 * merges stored keys under their normalized agency and lowercase target name. submit adds a
 * timestamped entry and rewrites the file. query turns entries into text lines, filters them by
 * substring, sorts them newest first and cuts out one page, while fullHistory returns all lines
 * sorted the same way. Every public entry point passes the agency through normalizeAgency, and a
 * blank result makes it do nothing or return an empty result.
 */
package com.obvevia.idcardm.agency;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgencyServiceStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/AgencyServiceStore");
    /**
     * Number of lines on each page that query returns.
     */
    private static final int PAGE_SIZE = 5;
    /**
     * Canonical agency names; Set.of makes the set unmodifiable, so allAgencies can return it
     * directly.
     */
    private static final Set<String> AGENCIES = Set.of(
            "medic",
            "mahkamah",
            "bank",
            "masjid",
            "penjara",
            "perumahan",
            "pertanian",
            "perniagaan",
            "pekerjaan",
            "jkr",
            "media",
            "rkstar",
            "bomba",
            "mprk",
            "pru",
            "bengkel",
            "logistik");

    private static Path FILE;

    private static Data DATA = new Data();

    private AgencyServiceStore() {}

    public static void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "agency_services.json", "idcardm_agency_services.json");
        load();
    }

    public static String normalizeAgency(String raw) {
        if (raw == null) {
            return "";
        }
        // Alias branches return before the AGENCIES check, so "lhdn" yields "jpn" even though
        // "jpn" is not in AGENCIES. A name that is neither an alias nor in the set yields "":
        // "Real Estate" becomes "real_estate" and then "perumahan", and "Pertanian" stays
        // "pertanian".
        String v = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (v.equals("judge") || v.equals("hakim") || v.equals("judiciary")) {
            return "mahkamah";
        }
        if (v.equals("bank") || v.equals("banker")) {
            return "bank";
        }
        if (v.equals("lhdn") || v.equals("ssm") || v.equals("lhdn/ssm") || v.equals("lhdnssm") || v.equals("jpn")) {
            return "jpn";
        }
        if (v.equals("medic") || v.equals("klinik") || v.equals("jkrk") || v.equals("hospital")) {
            return "medic";
        }
        if (v.equals("jakim") || v.equals("jark")) {
            return "masjid";
        }
        if (v.equals("jakim_masjid")) {
            return "masjid";
        }
        if (v.equals("real_estate") || v.equals("realestate") || v.equals("re") || v.equals("housing")) {
            return "perumahan";
        }
        if (v.equals("majlis_perbandaran") || v.equals("majlis") || v.equals("pbt")) {
            return "mprk";
        }
        if (v.equals("pru") || v.equals("election") || v.equals("pegawai_undi") || v.equals("pegawaiundi")
                || v.equals("spr")) {
            return "pru";
        }
        if (v.equals("workshop") || v.equals("towing") || v.equals("tow") || v.equals("mechanic")) {
            return "bengkel";
        }
        if (v.equals("logistik") || v.equals("logistic") || v.equals("llm") || v.equals("supplier")
                || v.equals("pembekal")) {
            return "logistik";
        }
        if (v.equals("rkstar") || v.equals("rk_star") || v.equals("media_rkstar") || v.equals("wartawan")) {
            return "rkstar";
        }
        return AGENCIES.contains(v) ? v : "";
    }

    public static Set<String> allAgencies() {
        return AGENCIES;
    }

    /**
     * targetName must not be null because it is trimmed directly; the other text arguments may be
     * null and are stored as "".
     */
    public static void submit(String agency, String targetName, String title, String status, String notes, String actorName) {
        String normalized = normalizeAgency(agency);
        if (normalized.isEmpty()) {
            return;
        }
        // The history key is the trimmed lowercase name, so "Ali " and "ali" share one history,
        // while the entry keeps the name as given.
        String targetKey = targetName.trim().toLowerCase(Locale.ROOT);
        if (targetKey.isEmpty()) {
            return;
        }

        Entry e = new Entry();
        // This fixed-width timestamp sorts as plain text in time order, which the reverse string
        // sort in query and fullHistory relies on.
        e.timestamp = LocalDateTime.now().format(TS_FMT);
        e.targetName = targetName.trim();
        e.title = title == null ? "" : title.trim();
        e.status = status == null ? "" : status.trim();
        e.notes = notes == null ? "" : notes.trim();
        e.actor = actorName == null ? "" : actorName.trim();

        // Both map levels are created on first use, and entries are appended, never replaced.
        DATA.entriesByAgency
                .computeIfAbsent(normalized, k -> new HashMap<>())
                .computeIfAbsent(targetKey, k -> new ArrayList<>())
                .add(e);
        save();
    }

    public static QueryResult query(String agency, String targetName, int page, String filter) {
        String normalized = normalizeAgency(agency);
        // Unlike fullHistory, query does not accept a null targetName.
        String targetKey = targetName.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || targetKey.isEmpty()) {
            return new QueryResult(List.of(), 1, 1, 0);
        }

        List<Entry> entries = DATA.entriesByAgency
                .getOrDefault(normalized, Map.of())
                .getOrDefault(targetKey, List.of());

        String needle = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        List<String> lines = new ArrayList<>();
        for (Entry e : entries) {
            // The filter is matched against the whole formatted line, so a needle can hit the
            // timestamp, title, status, notes, actor or even the " | by " text.
            String line = "[" + e.timestamp + "] " + e.title + " | " + e.status + " | " + e.notes + " | by " + e.actor;
            if (!needle.isEmpty() && !line.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            lines.add(line);
        }

        // Each line starts with "[yyyy-MM-dd HH:mm:ss]", so a reverse string sort puts the newest
        // first; entries from the same second are ordered by the rest of the text.
        lines.sort(Comparator.reverseOrder());
        int total = lines.size();
        // 12 matches give ceil(2.4) = 3 pages, and 0 matches still count as 1 page, so page
        // numbers stay valid.
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        // A page of 0 or less becomes 1, and page 9 of 3 becomes 3.
        int current = Math.min(Math.max(1, page), totalPages);
        // For page 3 of 12 lines, from is 10 and to is 12; from reaches to only when nothing
        // matched.
        int from = (current - 1) * PAGE_SIZE;
        int to = Math.min(lines.size(), from + PAGE_SIZE);
        List<String> pageLines = from >= to ? List.of() : lines.subList(from, to);
        return new QueryResult(pageLines, current, totalPages, total);
    }

    public static List<String> fullHistory(String agency, String targetName) {
        String normalized = normalizeAgency(agency);
        // Here a null target gives an empty list instead of failing.
        String targetKey = targetName == null ? "" : targetName.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || targetKey.isEmpty()) {
            return List.of();
        }
        List<Entry> entries = DATA.entriesByAgency
                .getOrDefault(normalized, Map.of())
                .getOrDefault(targetKey, List.of());

        List<String> lines = new ArrayList<>();
        for (Entry e : entries) {
            lines.add("[" + e.timestamp + "] " + e.title + " | " + e.status + " | " + e.notes + " | by " + e.actor);
        }
        // Same order as query, but with no filter or paging.
        lines.sort(Comparator.reverseOrder());
        return lines;
    }

    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.entriesByAgency == null) {
                DATA.entriesByAgency = new HashMap<>();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load agency service store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
        // Runs after both the success and the failure path, so DATA always leaves load in
        // normalized form.
        normalizeData();
    }

    /**
     * Rebuilds the map from scratch: agency keys that normalize to "" are dropped and are gone
     * after the next save, alias or differently cased keys merge into one list, null entries are
     * skipped, and null fields become "" so line formatting shows "" rather than "null". Merged
     * lists keep the map's iteration order, which is fine because readers sort the lines.
     */
    private static void normalizeData() {
        Map<String, Map<String, List<Entry>>> clean = new HashMap<>();
        for (Map.Entry<String, Map<String, List<Entry>>> agencyEntry : DATA.entriesByAgency.entrySet()) {
            String agency = normalizeAgency(agencyEntry.getKey());
            if (agency.isEmpty()) {
                continue;
            }
            Map<String, List<Entry>> byTarget = clean.computeIfAbsent(agency, k -> new HashMap<>());
            for (Map.Entry<String, List<Entry>> targetEntry : agencyEntry.getValue().entrySet()) {
                String target = targetEntry.getKey() == null ? "" : targetEntry.getKey().trim().toLowerCase(Locale.ROOT);
                if (target.isEmpty()) {
                    continue;
                }
                List<Entry> list = new ArrayList<>();
                for (Entry e : targetEntry.getValue()) {
                    if (e == null) {
                        continue;
                    }
                    if (e.timestamp == null) {
                        e.timestamp = "";
                    }
                    if (e.targetName == null) {
                        e.targetName = "";
                    }
                    if (e.title == null) {
                        e.title = "";
                    }
                    if (e.status == null) {
                        e.status = "";
                    }
                    if (e.notes == null) {
                        e.notes = "";
                    }
                    if (e.actor == null) {
                        e.actor = "";
                    }
                    list.add(e);
                }
                byTarget.computeIfAbsent(target, k -> new ArrayList<>()).addAll(list);
            }
        }
        DATA.entriesByAgency = clean;
    }

    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save agency service store to {}", FILE);
        }
    }

    /**
     * page is the clamped page actually returned, which can differ from the page asked for;
     * totalMatches counts lines after filtering.
     */
    public record QueryResult(List<String> lines, int page, int totalPages, int totalMatches) {
    }

    private static final class Data {
        Map<String, Map<String, List<Entry>>> entriesByAgency = new HashMap<>();
    }

    /**
     * One log record; targetName keeps the casing given at submit, and all fields are non-null
     * after load or submit.
     */
    private static final class Entry {
        String timestamp;
        String targetName;
        String title;
        String status;
        String notes;
        String actor;
    }
}
