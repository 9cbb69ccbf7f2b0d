/*
 * Keeps per-day, per-agency, per-player counts of duty actions in memory and writes them to a JSON
 * file after each change. Callers record actions with recordAction, read a player's progress with
 * snapshot, and take a once-a-day allowance with claim. A claim succeeds when at least one of the
 * day's chosen duties has reached its target. Each player sees up to three duties a day, picked
 * from the agency's pool by a shuffle seeded with date, agency and player id, so repeated reads
 * agree within a day. All state lives in DATA, keyed by ISO date, canonical agency and player id;
 * init must run first to set FILE and load it, and only the newest 14 dates are kept.
 */
package com.obvevia.idcardm.agency;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DailyDutyStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/DailyDutyStore");

    /**
     * Set only by init, and load and save both read it, so init must run before any call that
     * stores data.
     */
    private static Path FILE;
    /**
     * Whole store: date, then agency, then player id, then Progress. load replaces it wholesale;
     * it starts empty, so calls made before load see no progress.
     */
    private static Data DATA = new Data();

    private DailyDutyStore() {}

    /**
     * Passes the current and older file names to ConfigPathUtil.resolveWithLegacy, then reads the
     * resolved file into DATA.
     */
    public static void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "daily_duties.json", "idcardm_daily_duties.json");
        load();
    }

    /**
     * Adds one to the named counter for today, creating the date, agency and player entries on
     * first use, then prunes old dates and writes the file. The metric is trimmed and lowercased
     * but not checked against any pool, so counters for duties not chosen today are still stored.
     * Example: two calls with " Profile_Check " for the same player leave profile_check at 2.
     */
    public static synchronized void recordAction(String agency, String playerId, String playerName, String metric) {
        String normalizedAgency = normalizeAgency(agency);
        String normalizedMetric = metric == null ? "" : metric.trim().toLowerCase(Locale.ROOT);
        // Unknown agency aliases normalize to blank, so such calls are dropped without error, as
        // are null or blank player ids and metrics.
        if (normalizedAgency.isBlank() || playerId == null || playerId.isBlank() || normalizedMetric.isBlank()) {
            return;
        }

        // LocalDate.toString gives yyyy-MM-dd in the JVM's default time zone, and this string is
        // the day key throughout the store.
        String date = LocalDate.now().toString();
        Progress progress = DATA.days.computeIfAbsent(date, ignored -> new HashMap<>())
            .computeIfAbsent(normalizedAgency, ignored -> new HashMap<>())
            .computeIfAbsent(playerId, ignored -> new Progress());
        // The latest name wins, and a null name is stored as an empty string.
        progress.playerName = playerName == null ? "" : playerName.trim();
        progress.metrics.put(normalizedMetric, progress.metrics.getOrDefault(normalizedMetric, 0) + 1);

        // Pruning and saving on every action keeps the file in step with memory. A failed save is
        // only logged, and the in-memory count stays.
        cleanupOldDays();
        save();
    }

    /**
     * Builds today's view for one player without creating entries. A missing player gets a
     * throwaway Progress, so reading never adds to DATA or the file.
     */
    public static synchronized DutySnapshot snapshot(String agency, String playerId, String playerName) {
        String normalizedAgency = normalizeAgency(agency);
        if (normalizedAgency.isBlank() || playerId == null || playerId.isBlank()) {
            return new DutySnapshot(false, "", List.of(), false, false, "Agency duty tidak sah.");
        }

        String date = LocalDate.now().toString();
        // Map.of() stands in for missing levels, and getOrDefault on it just returns the default.
        Progress progress = DATA.days.getOrDefault(date, Map.of()).getOrDefault(normalizedAgency, Map.of())
            .getOrDefault(playerId, new Progress());
        // For a stored entry this changes the name in memory only; nothing here saves it.
        if (progress.playerName == null || progress.playerName.isBlank()) {
            progress.playerName = playerName == null ? "" : playerName.trim();
        }

        // The same date, agency and player always yield the same duties, so this list matches the
        // one claim sees.
        List<DutyTemplate> duties = dutiesFor(normalizedAgency, playerId);
        List<String> lines = new ArrayList<>();
        int completedCount = 0;
        for (DutyTemplate duty : duties) {
            // Counts kept under metric names outside today's chosen duties are ignored here.
            int current = progress.metrics.getOrDefault(duty.metric(), 0);
            boolean done = current >= duty.target();
            if (done) {
                completedCount++;
            }
            String prefix = done ? "[OPTIONAL-SIAP] " : "[OPTIONAL] ";
            // Shown progress is capped at the target, so 5 recorded against a target of 4 prints
            // 4/4.
            lines.add(prefix + duty.label() + " | " + Math.min(current, duty.target()) + "/" + duty.target());
        }

        // One finished duty is enough to claim, however many were chosen.
        boolean claimable = completedCount >= 1;

        String summary = displayAgencyName(normalizedAgency) + " Daily Duty | " + LocalDate.now();
        // Math.max keeps the denominator at 1 or more. Every agency that normalizes to a non-blank
        // key has a non-empty pool here.
        String status = progress.claimed
            ? "Elaun duty hari ini sudah di-claim."
            : "Task optional siap: " + completedCount + "/" + Math.max(1, duties.size()) + " | Min 1 task siap untuk claim elaun.";
        return new DutySnapshot(true, summary, lines, claimable, progress.claimed, status);
    }

    /**
     * Returns ok only when today's snapshot is valid, not yet claimed and has at least one
     * finished duty. The checks run in that order, so an already-claimed day reports claimed true
     * even if nothing is finished now.
     */
    public static synchronized ClaimResult claim(String agency, String playerId, String playerName) {
        // Both methods are static synchronized on the same class, so this nested call re-enters
        // the lock. The claimed check and the flag set below happen as one step per JVM.
        // The snapshot is taken again if the day changed while it was built, so the check and the
        // write below use the same day.
        String date;
        DutySnapshot snapshot;
        do {
            date = LocalDate.now().toString();
            snapshot = snapshot(agency, playerId, playerName);
        } while (!date.equals(LocalDate.now().toString()));
        if (!snapshot.ok()) {
            return new ClaimResult(false, snapshot.status(), false, 0);
        }
        if (snapshot.claimed()) {
            return new ClaimResult(false, "Elaun duty hari ini sudah di-claim.", true, 0);
        }
        if (!snapshot.claimable()) {
            return new ClaimResult(false, "Selesaikan sekurang-kurangnya 1 task optional dahulu.", false, 0);
        }

        String normalizedAgency = normalizeAgency(agency);
        // Unlike snapshot, this creates the entry, because the claimed flag has to persist. The
        // date from the loop above keeps the flag on the day that was checked.
        Progress progress = DATA.days.computeIfAbsent(date, ignored -> new HashMap<>())
            .computeIfAbsent(normalizedAgency, ignored -> new HashMap<>())
            .computeIfAbsent(playerId, ignored -> new Progress());
        progress.playerName = playerName == null ? "" : playerName.trim();
        progress.claimed = true;

        cleanupOldDays();
        save();
        // Counts from the lines already built, so the number matches what the player was just
        // shown. Only done lines match, because "[OPTIONAL] " does not start with the done prefix.
        int completedCount = countCompletedOptionals(snapshot.lines());
        return new ClaimResult(true, "Elaun duty berjaya di-claim.", true, completedCount);
    }

    /**
     * Maps aliases to one canonical key after trimming and lowercasing with Locale.ROOT, so " PDRK
     * " gives polis. Null and anything unknown give an empty string, which every caller in this
     * class treats as invalid input.
     */
    public static String normalizeAgency(String agency) {
        if (agency == null) {
            return "";
        }
        return switch (agency.trim().toLowerCase(Locale.ROOT)) {
            case "polis", "pdrk" -> "polis";
            case "medic", "jkrk", "hospital", "klinik" -> "medic";
            case "bank", "banker" -> "bank";
            case "bomba" -> "bomba";
            case "jpn" -> "jpn";
            case "lhdn", "ssm", "tax" -> "lhdn";
            case "sispa", "siap" -> "sispa";
            case "jpj" -> "jpj";
            case "7e", "sevene" -> "7e";
            case "mprk", "jkr", "landscape" -> "mprk";
            case "pru", "election", "pegawai_undi", "pegawaiundi", "spr" -> "pru";
            case "bengkel", "workshop", "towing", "tow" -> "bengkel";
            case "mahkamah", "judge", "hakim", "peguam" -> "mahkamah";
            case "masjid", "jakim", "jark" -> "masjid";
            case "penjara", "prison" -> "penjara";
            case "perumahan", "real_estate", "realestate", "re", "housing" -> "perumahan";
            case "pekerjaan", "hr", "ksm" -> "pekerjaan";
            case "logistik", "logistic", "llm", "supplier", "pembekal", "delivery" -> "logistik";
            case "rkstar", "media", "news", "wartawan" -> "rkstar";
            case "pokemon", "pokemon_league" -> "pokemon";
            default -> "";
        };
    }

    /**
     * Normalizes first, so aliases such as hospital show Medic, while unknown input shows Agency.
     */
    public static String displayAgencyName(String agency) {
        return switch (normalizeAgency(agency)) {
            case "polis" -> "Polis";
            case "medic" -> "Medic";
            case "bank" -> "Bank";
            case "bomba" -> "Bomba";
            case "jpn" -> "JPN";
            case "lhdn" -> "LHDN";
            case "sispa" -> "SISPA";
            case "jpj" -> "JPJ";
            case "7e" -> "7E";
            case "mprk" -> "MPRK / JKR";
            case "pru" -> "PRU";
            case "bengkel" -> "Bengkel";
            case "mahkamah" -> "Mahkamah";
            case "masjid" -> "Masjid";
            case "penjara" -> "Penjara";
            case "perumahan" -> "Perumahan";
            case "pekerjaan" -> "HR";
            case "logistik" -> "Logistik";
            case "rkstar" -> "RKStar";
            case "pokemon" -> "Pokemon League";
            default -> "Agency";
        };
    }

    /**
     * Lists every template in the agency's pool, not just the three or fewer chosen for a player
     * today. Unknown agencies give an empty list, and the result is unmodifiable.
     */
    public static List<DutyDescription> describeDutyPool(String agency) {
        List<DutyTemplate> templates = dutyPoolFor(agency);
        if (templates.isEmpty()) {
            return List.of();
        }
        List<DutyDescription> lines = new ArrayList<>();
        for (DutyTemplate template : templates) {
            lines.add(new DutyDescription(template.metric(), template.label(), template.target()));
        }
        return List.copyOf(lines);
    }

    /**
     * Pools of three or fewer are used whole. Larger pools keep every non-bonus template and fill
     * up to three with bonus ones in shuffled order; if more than three are non-bonus, only the
     * first three in pool order are kept. Every template in the pools below is bonus, so polis's
     * five templates become three chosen by the shuffle alone.
     */
    private static List<DutyTemplate> dutiesFor(String agency, String playerId) {
        List<DutyTemplate> pool = dutyPoolFor(agency);
        if (pool.size() <= 3) {
            return pool;
        }

        List<DutyTemplate> required = new ArrayList<>();
        List<DutyTemplate> bonus = new ArrayList<>();
        for (DutyTemplate duty : pool) {
            if (duty.bonus()) {
                bonus.add(duty);
            } else {
                required.add(duty);
            }
        }

        // Same selection for a given day, agency and player
        List<DutyTemplate> shuffled = new ArrayList<>(bonus);
        // String.hashCode is widened to long. The same date, agency and player give the same seed,
        // and with the pool's fixed List.of order Collections.shuffle then gives the same order,
        // so snapshot and claim see the same duties all day. A new date gives a new seed and
        // usually a different set.
        long seed = (LocalDate.now() + "|" + normalizeAgency(agency) + "|" + (playerId == null ? "" : playerId)).hashCode();
        Collections.shuffle(shuffled, new Random(seed));

        List<DutyTemplate> chosen = new ArrayList<>();
        chosen.addAll(required);
        for (DutyTemplate duty : shuffled) {
            if (chosen.size() >= 3) {
                break;
            }
            chosen.add(duty);
        }
        if (chosen.isEmpty()) {
            return List.of();
        }
        if (chosen.size() > 3) {
            return List.copyOf(chosen.subList(0, 3));
        }
        return List.copyOf(chosen);
    }

    /**
     * Fixed catalogue per canonical agency: the metric key that recordAction counts, the label
     * shown to players, the target count and the bonus flag. The same metric key appears under
     * several agencies, but their counts stay separate because they are stored under each agency.
     */
    private static List<DutyTemplate> dutyPoolFor(String agency) {
        return switch (normalizeAgency(agency)) {
            case "polis" -> List.of(
                new DutyTemplate("profile_check", "Semak 2 profil / inventori", 2, true),
                new DutyTemplate("flag_action", "Failkan 2 tindakan keselamatan", 2, true),
                new DutyTemplate("wanted_action", "Urus 1 status wanted / clear / caught", 1, true),
                new DutyTemplate("visit_client_action", "Lawat 1 client sasaran kes", 1, true),
                new DutyTemplate("duty_action", "Mini Game: rekod 4 operasi polis harian", 4, true)
            );
            case "medic" -> List.of(
                new DutyTemplate("record_action", "Buat 2 operasi rawatan", 2, true),
                new DutyTemplate("heal_action", "Selesaikan 1 rawatan penuh", 1, true),
                new DutyTemplate("scale_action", "Buat 1 tindakan scale / height", 1, true),
                new DutyTemplate("visit_client_action", "Lawat 1 pesakit/client sasaran", 1, true),
                new DutyTemplate("duty_action", "Mini Game: lengkapkan 4 operasi perubatan", 4, true)
            );
            case "bank" -> List.of(
                new DutyTemplate("account_check", "Semak 2 akaun vault", 2, true),
                new DutyTemplate("vault_action", "Selesaikan 2 tindakan vault", 2, true),
                new DutyTemplate("exchange_action", "Buat 1 tukaran currency", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 tindakan bank", 4, true)
            );
            case "jpn" -> List.of(
                new DutyTemplate("citizen_action", "Daftar/Reissue 2 dokumen identiti", 2, true),
                new DutyTemplate("business_action", "Proses 1 lesen perniagaan", 1, true),
                new DutyTemplate("report_action", "Selesaikan 1 SISPA report", 1, true),
                new DutyTemplate("visit_client_action", "Lawat 1 client sasaran rekod", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 operasi JPN", 4, true)
            );
            case "lhdn" -> List.of(
                new DutyTemplate("tax_audit_action", "Semak 2 rekod cukai / audit", 2, true),
                new DutyTemplate("tax_notice_action", "Urus 1 notis tunggakan", 1, true),
                new DutyTemplate("tax_payment_action", "Sahkan 1 pembayaran cukai", 1, true),
                new DutyTemplate("visit_client_action", "Lawat 1 client sasaran audit", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 operasi LHDN", 4, true)
            );
            case "sispa" -> List.of(
                new DutyTemplate("report_action", "Semak 2 laporan SISPA", 2, true),
                new DutyTemplate("close_report_action", "Selesaikan 1 laporan SISPA", 1, true),
                new DutyTemplate("visit_client_action", "Lawat 1 lokasi/client aduan", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 operasi SISPA", 4, true)
            );
            case "jpj" -> List.of(
                new DutyTemplate("license_action", "Keluar/perbaharui 2 lesen", 2, true),
                new DutyTemplate("summons_action", "Urus 2 transaksi saman", 2, true),
                new DutyTemplate("vehicle_action", "Daftar 1 kenderaan", 1, true),
                new DutyTemplate("visit_client_action", "Lawat 1 pemilik/client sasaran", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 operasi JPJ", 4, true)
            );
            case "7e" -> List.of(
                new DutyTemplate("topup_action", "Topup stok 2 item", 2, true),
                new DutyTemplate("sell_action", "Bantu jualan 2 transaksi", 2, true),
                new DutyTemplate("config_action", "Kemaskini 1 tetapan harga/payopts", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 5 operasi 7E", 5, true)
            );
            case "mprk" -> List.of(
                new DutyTemplate("trash_action", "Selesaikan 2 tindakan kebersihan", 2, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 operasi MPRK/JKR", 4, true)
            );
            case "pru" -> List.of(
                new DutyTemplate("election_action", "Urus 1 tindakan pilihan raya", 1, true),
                new DutyTemplate("broadcast_action", "Hantar 1 notis rasmi PRU", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 3 operasi PRU", 3, true)
            );
            case "bengkel" -> List.of(
                new DutyTemplate("patrol_action", "Buat 2 rondaan bengkel (detect radius)", 2, true),
                new DutyTemplate("patrol_report_action", "Hantar 1 laporan rondaan kawasan", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 operasi bengkel", 4, true)
            );
            case "mahkamah" -> List.of(
                new DutyTemplate("legal_action", "Urus 2 tindakan guaman", 2, true),
                new DutyTemplate("visit_client_action", "Lawat 1 client kes mahkamah", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 operasi mahkamah", 4, true)
            );
            case "masjid" -> List.of(
                new DutyTemplate("donation_action", "Terima 3 transaksi derma tabung", 3, true),
                new DutyTemplate("collect_action", "Buat 1 kutipan tabung", 1, true),
                new DutyTemplate("marriage_action", "Selesai 1 urusan nikah/khidmat", 1, true),
                new DutyTemplate("visit_client_action", "Lawat 1 client kebajikan", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 operasi masjid", 4, true)
            );
            case "bomba" -> List.of(
                new DutyTemplate("broadcast_action", "Hantar 1 broadcast operasi", 1, true),
                new DutyTemplate("fire_event_action", "Padam 2 titik kebakaran random event", 2, true),
                new DutyTemplate("fire_rescue_action", "Selamatkan 1 mangsa kebakaran", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 operasi bomba", 4, true)
            );
            case "penjara" -> List.of(
                new DutyTemplate("jail_action", "Urus 1 tindakan tahanan / ikat jamin", 1, true),
                new DutyTemplate("record_action", "Kemas kini 2 rekod penjara", 2, true),
                new DutyTemplate("visit_client_action", "Lawat 1 tahanan / waris sasaran", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 operasi penjara", 4, true)
            );
            case "perumahan" -> List.of(
                new DutyTemplate("house_card_action", "Proses 1 house card / pemilikan", 1, true),
                new DutyTemplate("record_action", "Semak 2 rekod lot / rumah", 2, true),
                new DutyTemplate("visit_client_action", "Lawat 1 client hartanah", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 operasi perumahan", 4, true)
            );
            case "pekerjaan" -> List.of(
                new DutyTemplate("staff_action", "Urus 2 tindakan staff / rank", 2, true),
                new DutyTemplate("payroll_action", "Semak / kemas kini 1 payroll", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 3 operasi HR", 3, true)
            );
            case "logistik" -> List.of(
                new DutyTemplate("delivery_action", "Rekod 2 penghantaran / pickup", 2, true),
                new DutyTemplate("stock_action", "Semak 1 stok / gudang", 1, true),
                new DutyTemplate("visit_client_action", "Lawat 1 client / destinasi penghantaran", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 4 operasi logistik", 4, true)
            );
            case "rkstar" -> List.of(
                new DutyTemplate("broadcast_action", "Hantar 1 broadcast / news alert", 1, true),
                new DutyTemplate("news_action", "Sediakan 1 bahan berita / laporan", 1, true),
                new DutyTemplate("visit_client_action", "Lawat 1 lokasi liputan", 1, true),
                new DutyTemplate("duty_action", "Mini Game: capai 3 operasi RKStar", 3, true)
            );
            case "pokemon" -> List.of(
                new DutyTemplate("battle_action", "Lengkap 1 battle / penilaian rasmi", 1, true),
                new DutyTemplate("record_action", "Semak 2 rekod trainer", 2, true),
                new DutyTemplate("duty_action", "Mini Game: capai 3 operasi league", 3, true)
            );
            default -> List.of();
        };
    }

    /**
     * ISO yyyy-MM-dd strings sort in date order, so removing from the front drops the oldest. This
     * keeps the newest 14 recorded dates, not the last 14 calendar days, because dates with no
     * activity have no key.
     */
    private static void cleanupOldDays() {
        List<String> dates = new ArrayList<>(DATA.days.keySet());
        dates.sort(String::compareTo);
        while (dates.size() > 14) {
            String oldest = dates.remove(0);
            DATA.days.remove(oldest);
        }
    }

    /**
     * A missing file is created by saving the current DATA, which is normally empty. A null parse
     * result or a null days field is replaced with empty structures so later calls can index into
     * them.
     */
    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.days == null) {
                DATA.days = new HashMap<>();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load daily duty store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    /**
     * Serializes all of DATA on every call. A false return from writeAtomically is only logged, so
     * callers carry on with memory and file out of step.
     */
    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save daily duty store to {}", FILE);
        }
    }

    /**
     * ok is false when the agency or player id was invalid. lines holds one formatted entry per
     * chosen duty, and claimable means at least one of them is done.
     */
    public record DutySnapshot(boolean ok, String summary, List<String> lines, boolean claimable, boolean claimed, String status) {}

    /**
     * claimed is true both after a fresh claim and when today was already claimed, and
     * completedCount is 0 on every failure.
     */
    public record ClaimResult(boolean ok, String status, boolean claimed, int completedCount) {}

    public record DutyDescription(String metric, String label, int target) {}

    /**
     * Relies on the done prefix text written by snapshot; changing that prefix there without
     * changing it here makes this count stay at zero.
     */
    private static int countCompletedOptionals(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (String line : lines) {
            if (line != null && line.startsWith("[OPTIONAL-SIAP]")) {
                count++;
            }
        }
        return count;
    }

    /**
     * metric must equal the lowercase key passed to recordAction. bonus marks templates that
     * dutiesFor may leave out when a pool has more than three.
     */
    private record DutyTemplate(String metric, String label, int target, boolean bonus) {}

    /**
     * Root of the JSON file: date, then canonical agency, then player id.
     */
    private static final class Data {
        Map<String, Map<String, Map<String, Progress>>> days = new HashMap<>();
    }

    /**
     * One player's day under one agency: the last known name, whether the allowance was claimed,
     * and counters by metric in the order they were first recorded.
     */
    private static final class Progress {
        String playerName = "";
        boolean claimed = false;
        Map<String, Integer> metrics = new LinkedHashMap<>();
    }
}
