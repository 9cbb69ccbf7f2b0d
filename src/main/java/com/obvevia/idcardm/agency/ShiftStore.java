/*
 * Tracks duty shifts that players take in agency roles and keeps all of it as one pretty-printed
 * JSON document. init sets FILE and loads the store, and FILE stays null until it runs. Every
 * public method that reads or changes the store is synchronized on the class and works on the
 * single static DATA tree; a mutating call then writes the whole tree back through save. checkOut
 * turns elapsed shift time into daily minutes, a daily salary flag, overtime minutes and capped
 * weekly minutes. Those weekly minutes drive rank titles, next goals, weekly reward tier claims
 * and the weekly staff ranking, and every agency string passes through normalizeAgency so aliases
 * share one bucket.
 */
package com.obvevia.idcardm.agency;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShiftStore {
    /**
     * The same instance both reads and writes the Data tree, and pretty printing keeps the stored
     * file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Day/month and 24-hour time with no year, used only for the "since" text in a snapshot.
     */
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofPattern("dd/MM HH:mm");
    /**
     * Only the first 120 minutes a player works per agency per day count toward weekly rank
     * minutes; checkOut applies this cap.
     */
    private static final int WEEKLY_RANK_DAILY_CAP_MINUTES = 120;
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/ShiftStore");

    private static Path FILE;
    /**
     * The whole in-memory store; load replaces it outright, and the other methods change it in
     * place under the class lock.
     */
    private static Data DATA = new Data();

    private ShiftStore() {
    }

    /**
     * Resolves the store path through ConfigPathUtil, passing a legacy file name, then loads it;
     * calling it again re-reads the file and replaces DATA.
     */
    public static void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "active_shifts.json", "idcardm_active_shifts.json");
        load();
    }

    /**
     * Builds a read-only view for a player: the normalized roles, the active shift, a status line,
     * the last checkout summary, and leaderboard and rank data for one focus agency. A blank focus
     * gives the name "Role", an empty leaderboard and zero points.
     */
    public static synchronized ShiftSnapshot snapshot(String playerId, String playerName, List<String> availableRoles) {
        // getOrDefault does not insert, so an unknown player gets a throwaway Entry and snapshot
        // never adds players.
        Entry entry = DATA.players.getOrDefault(playerId, new Entry());
        // Only fills in a missing name; for a stored entry the change stays in memory until a
        // later mutating call saves.
        if (entry.playerName == null || entry.playerName.isBlank()) {
            entry.playerName = playerName == null ? "" : playerName.trim();
        }
        List<String> roles = new ArrayList<>();
        if (availableRoles != null) {
            for (String role : availableRoles) {
                String normalized = normalizeAgency(role);
                // Aliases such as "pdrk" and "polis" normalize to the same key, so the contains
                // check drops duplicates and the blank check drops unrecognised roles.
                if (!normalized.isBlank() && !roles.contains(normalized)) {
                    roles.add(normalized);
                }
            }
        }
        String activeAgency = normalizeAgency(entry.activeAgency);
        String activeSince = formatTimestamp(entry.startedAt);
        String status;
        if (activeAgency.isBlank()) {
            status = roles.isEmpty() ? "Tiada role duty tersedia pada masa ini." : "Anda belum check-in. Pilih satu role untuk mula shift.";
        } else {
            status = "Sedang on duty sebagai " + displayAgencyName(activeAgency) + (activeSince.isBlank() ? "." : " sejak " + activeSince + ".");
        }
        // The active shift takes priority; otherwise the first available role is shown, so an
        // off-duty player still sees a leaderboard.
        String focusAgency = !activeAgency.isBlank() ? activeAgency : (roles.isEmpty() ? "" : roles.get(0));
        return new ShiftSnapshot(true, roles, activeAgency, activeSince, status,
                entry.lastSummary == null ? "" : entry.lastSummary,
                displayAgencyName(focusAgency),
                leaderboardBlob(focusAgency),
                rankTitle(focusAgency, playerId),
                rankPoints(focusAgency, playerId),
                nextRankGoal(focusAgency, playerId));
    }

    /**
     * Checks run in order: invalid id or agency, missing permission, already on this role, on
     * another role. Only a clean start resets the per-shift counters and saves.
     */
    public static synchronized ActionResult checkIn(String playerId, String playerName, String agency, List<String> availableRoles) {
        String normalized = normalizeAgency(agency);
        if (playerId == null || playerId.isBlank() || normalized.isBlank()) {
            return new ActionResult(false, "Role shift tidak sah.", "", 0, 0, 0, false, 0);
        }
        // isAvailable compares normalized names, so a granted role "pdrk" allows check-in as
        // "polis".
        if (!isAvailable(normalized, availableRoles)) {
            return new ActionResult(false, "Anda tiada permission untuk role ini.", "", 0, 0, 0, false, 0);
        }
        // computeIfAbsent stores an Entry even if a later check rejects the request; it reaches
        // the file only with a later save.
        Entry entry = DATA.players.computeIfAbsent(playerId, ignored -> new Entry());
        entry.playerName = playerName == null ? "" : playerName.trim();
        String active = normalizeAgency(entry.activeAgency);
        if (!active.isBlank() && active.equals(normalized)) {
            return new ActionResult(false, "Anda sudah on duty sebagai " + displayAgencyName(normalized) + ".", normalized, entry.actionsRecorded, 0, 0, false, 0);
        }
        // A player holds at most one active shift; changing role needs a checkOut first.
        if (!active.isBlank()) {
            return new ActionResult(false, "Check-out " + displayAgencyName(active) + " dahulu sebelum tukar role.", active, entry.actionsRecorded, 0, 0, false, 0);
        }
        entry.activeAgency = normalized;
        // Stored as ISO LocalDateTime text with no zone; minutesBetween and formatDuration parse
        // it back.
        entry.startedAt = LocalDateTime.now().toString();
        // Clears the action counter and the previous summary, so the snapshot shows no summary
        // until the next checkout.
        entry.actionsRecorded = 0;
        entry.lastSummary = "";
        save();
        return new ActionResult(true, "Shift bermula: " + displayAgencyName(normalized) + ".", normalized, 0, 0, 0, false, 0);
    }

    /**
     * A blank agency means "whatever is active"; naming a different agency than the active one is
     * refused without changes.
     */
    public static synchronized ActionResult checkOut(String playerId, String playerName, String agency) {
        if (playerId == null || playerId.isBlank()) {
            return new ActionResult(false, "Player shift tidak sah.", "", 0, 0, 0, false, 0);
        }
        Entry entry = DATA.players.get(playerId);
        if (entry == null || normalizeAgency(entry.activeAgency).isBlank()) {
            return new ActionResult(false, "Tiada active shift untuk di-check-out.", "", 0, 0, 0, false, 0);
        }
        String active = normalizeAgency(entry.activeAgency);
        String requested = normalizeAgency(agency);
        if (!requested.isBlank() && !requested.equals(active)) {
            return new ActionResult(false, "Shift aktif semasa ialah " + displayAgencyName(active) + ".", active, entry.actionsRecorded, 0, 0, false, 0);
        }
        entry.playerName = playerName == null ? "" : playerName.trim();
        int actionsRecorded = entry.actionsRecorded;
        // Whole elapsed minutes; an unparsable or future start counts as 0.
        int workedMinutes = minutesBetween(entry.startedAt, LocalDateTime.now());
        // Daily buckets use the checkout date, so a shift that crosses midnight counts entirely
        // toward the day it ends.
        String today = LocalDate.now().toString();
        int dailyMinutes = accumulateDailyMinutes(today, active, playerId, workedMinutes);
        // The day's total before this shift, recovered from the new total.
        int dailyBefore = Math.max(0, dailyMinutes - workedMinutes);
        // Example: 90 minutes earlier today plus a 60-minute shift gives dailyMinutes 150, so
        // min(120,150) - min(120,90) = 30 rank minutes; any later shift that day adds 0.
        int rankMinutesThisShift = Math.max(0,
                Math.min(WEEKLY_RANK_DAILY_CAP_MINUTES, dailyMinutes) - Math.min(WEEKLY_RANK_DAILY_CAP_MINUTES, dailyBefore));
        boolean payDailySalary = false;
        // The salary flag is raised at most once per date, agency and player, on the first
        // checkout that brings the day to 120 minutes or more.
        if (dailyMinutes >= 120) {
            payDailySalary = markDailySalaryIfFirst(today, active, playerId);
        }
        // Example: the day reaches 530 minutes, so 50 overtime minutes are payable; a later
        // checkout reaching 620 caps at 120 and pays 120 - 50 = 70.
        int payableOvertimeMinutes = consumePayableOvertimeMinutes(today, active, playerId, dailyMinutes);
        if (rankMinutesThisShift > 0) addWeeklyMinutes(active, playerId, entry.playerName, rankMinutesThisShift);
        // Built before the fields are cleared because it needs startedAt.
        String summary = buildCheckoutSummary(active, entry.startedAt, actionsRecorded, dailyMinutes);
        entry.lastSummary = summary;
        entry.activeAgency = "";
        entry.startedAt = "";
        entry.actionsRecorded = 0;
        save();
        // workedMinutes covers this shift alone while dailyMinutes is the day's total; the caller
        // acts on the salary flag and overtime minutes.
        return new ActionResult(true, summary, active, actionsRecorded, workedMinutes, dailyMinutes, payDailySalary, payableOvertimeMinutes);
    }

    /**
     * An unrecognised agency normalizes to blank and always yields false.
     */
    public static synchronized boolean isOnShift(String playerId, String agency) {
        String normalized = normalizeAgency(agency);
        if (playerId == null || playerId.isBlank() || normalized.isBlank()) return false;
        Entry entry = DATA.players.get(playerId);
        return entry != null && normalized.equals(normalizeAgency(entry.activeAgency));
    }

    public static synchronized String activeAgency(String playerId) {
        if (playerId == null || playerId.isBlank()) return "";
        Entry entry = DATA.players.get(playerId);
        return entry == null ? "" : normalizeAgency(entry.activeAgency);
    }

    /**
     * Counts an action only while the player is on shift for that agency; otherwise it returns
     * without change. One call bumps the shift counter, today's per-agency count and the all-time
     * count, then saves.
     */
    public static synchronized void recordShiftAction(String playerId, String agency) {
        String normalized = normalizeAgency(agency);
        if (playerId == null || playerId.isBlank() || normalized.isBlank()) return;
        Entry entry = DATA.players.get(playerId);
        if (entry == null || !normalized.equals(normalizeAgency(entry.activeAgency))) return;
        // Math.max turns a negative stored count back to 0 before adding one.
        entry.actionsRecorded = Math.max(0, entry.actionsRecorded) + 1;
        String today = LocalDate.now().toString();
        DailyAgencyStats stats = DATA.dailyStats.computeIfAbsent(today, ignored -> new HashMap<>())
                .computeIfAbsent(normalized, ignored -> new DailyAgencyStats());
        // The name is rewritten on every action, so leaderboards show the latest known name.
        stats.playerNames.put(playerId, entry.playerName == null ? "" : entry.playerName);
        stats.actions.put(playerId, stats.actions.getOrDefault(playerId, 0) + 1);
        TotalAgencyStats total = DATA.totalStats.computeIfAbsent(normalized, ignored -> new TotalAgencyStats());
        total.playerNames.put(playerId, entry.playerName == null ? "" : entry.playerName);
        total.actions.put(playerId, total.actions.getOrDefault(playerId, 0) + 1);
        save();
    }

    /**
     * Grants each tier above the one already claimed this week for this agency, in ascending
     * order, and returns nothing when no new tier is unlocked.
     */
    public static synchronized List<RankRewardUnlock> claimUnlockedRankRewards(String playerId, String playerName, String agency) {
        String normalized = normalizeAgency(agency);
        if (normalized.isBlank() || playerId == null || playerId.isBlank()) return List.of();
        // computeIfAbsent may add an empty stats record that is written only if a tier is granted.
        TotalAgencyStats total = DATA.totalStats.computeIfAbsent(normalized, ignored -> new TotalAgencyStats());
        if (playerName != null && !playerName.isBlank()) total.playerNames.put(playerId, playerName.trim());
        int weeklyActions = total.actions.getOrDefault(playerId, 0);
        String weekKey = weekKey(LocalDate.now());
        int weeklyMinutes = total.weeklyMinutes.getOrDefault(weekKey, Map.of()).getOrDefault(playerId, 0);
        // Thresholds are 600, 1200, 1800 and 2400 minutes, i.e. 10, 20, 30 and 40 hours.
        int unlockedTier = rewardTierForWeeklyMinutes(weeklyMinutes);
        String lockedHighTierAgency = DATA.weeklyHighTierAgencyByPlayer.getOrDefault(weekKey, Map.of()).getOrDefault(playerId, "");
        // After a player passes 2400 weekly minutes in one agency, that agency is recorded for the
        // week; in any other agency tier 4 drops to 3.
        if (!lockedHighTierAgency.isBlank() && !lockedHighTierAgency.equals(normalized) && unlockedTier >= 4) {
            unlockedTier = 3;
        }
        // Claims are stored per week key, so a new week starts from 0 claimed.
        int claimedTier = Math.max(0, total.weeklyRewardTierClaims.getOrDefault(weekKey, Map.of()).getOrDefault(playerId, 0));
        if (unlockedTier <= claimedTier) return List.of();
        List<RankRewardUnlock> unlocks = new ArrayList<>();
        for (int tier = claimedTier + 1; tier <= unlockedTier; tier++) {
            // points is whole hours, e.g. 1250 minutes gives 20.
            unlocks.add(new RankRewardUnlock(normalized, rankTitleForTier(tier), tier, weeklyMinutes / 60));
        }
        // Stores the unlocked tier so repeat calls return empty until more minutes unlock a higher
        // tier.
        total.weeklyRewardTierClaims.computeIfAbsent(weekKey, ignored -> new LinkedHashMap<>()).put(playerId, unlockedTier);
        save();
        return unlocks;
    }

    /**
     * Reads through getOrDefault with a throwaway stats object, so looking up never creates
     * entries.
     */
    public static synchronized int weeklyWorkedMinutes(String agency, String playerId) {
        String normalized = normalizeAgency(agency);
        if (normalized.isBlank() || playerId == null || playerId.isBlank()) return 0;
        String weekKey = weekKey(LocalDate.now());
        return Math.max(0, DATA.totalStats.getOrDefault(normalized, new TotalAgencyStats())
                .weeklyMinutes.getOrDefault(weekKey, Map.of())
                .getOrDefault(playerId, 0));
    }

    /**
     * Lists players by this week's minutes for one agency; a limit below 1 is treated as 1.
     */
    public static synchronized List<WeeklyStaffEntry> topWeeklyStaff(String agency, int limit) {
        String normalized = normalizeAgency(agency);
        int safeLimit = Math.max(1, limit);
        if (normalized.isBlank()) return List.of();
        TotalAgencyStats total = DATA.totalStats.get(normalized);
        if (total == null || total.weeklyMinutes == null || total.weeklyMinutes.isEmpty()) return List.of();
        String weekKey = weekKey(LocalDate.now());
        Map<String, Integer> weekMap = total.weeklyMinutes.getOrDefault(weekKey, Map.of());
        if (weekMap.isEmpty()) return List.of();
        List<WeeklyStaffEntry> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : weekMap.entrySet()) {
            String playerId = e.getKey();
            int minutes = Math.max(0, e.getValue() == null ? 0 : e.getValue());
            // Rows with a blank id or zero or negative minutes are skipped.
            if (playerId == null || playerId.isBlank() || minutes <= 0) continue;
            String name = total.playerNames == null ? "" : total.playerNames.getOrDefault(playerId, playerId);
            // Falls back to the id when no name, or a blank one, is stored.
            if (name == null || name.isBlank()) name = playerId;
            rows.add(new WeeklyStaffEntry(playerId, name, minutes));
        }
        // Most minutes first, ties by name ignoring case: 300 "bob", 300 "Alice" and 500 "Cy" sort
        // as Cy, Alice, bob.
        rows.sort(Comparator.comparingInt(WeeklyStaffEntry::weeklyMinutes)
                .reversed()
                .thenComparing(WeeklyStaffEntry::playerName, String.CASE_INSENSITIVE_ORDER));
        // A short list comes back as the list built here; a truncated one as an immutable copy.
        return rows.size() <= safeLimit ? rows : List.copyOf(rows.subList(0, safeLimit));
    }

    /**
     * Lowercases with Locale.ROOT and turns hyphens and spaces into underscores before matching,
     * so "Real Estate" and "real-estate" both become "real_estate" and then "perumahan". Anything
     * unlisted returns "", which every caller treats as invalid.
     */
    public static String normalizeAgency(String agency) {
        if (agency == null) return "";
        String normalized = agency.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (normalized) {
            case "polis", "pdrk" -> "polis";
            case "medic", "jkrk", "hospital", "klinik" -> "medic";
            case "bank", "banker" -> "bank";
            case "bomba" -> "bomba";
            case "jpn" -> "jpn";
            case "lhdn", "tax", "ssm" -> "lhdn";
            case "sispa", "siap" -> "sispa";
            case "jpj" -> "jpj";
            case "mahkamah", "judge", "hakim" -> "mahkamah";
            case "mprk" -> "mprk";
            case "pru", "election", "pegawai_undi", "pegawaiundi", "spr" -> "pru";
            case "bengkel", "workshop", "towing", "tow" -> "bengkel";
            case "penjara", "prison" -> "penjara";
            case "perumahan", "real_estate", "realestate", "re" -> "perumahan";
            case "masjid", "jakim", "jark" -> "masjid";
            case "pekerjaan", "hr", "ksm" -> "pekerjaan";
            case "logistik", "logistic", "llm", "supplier", "pembekal", "delivery" -> "logistik";
            case "rkstar", "media", "news", "wartawan" -> "rkstar";
            case "7e", "sevene" -> "7e";
            case "pokemon", "pokemon_league" -> "pokemon";
            default -> "";
        };
    }

    /**
     * Normalizes first, so aliases show the canonical name; blank or unknown input shows "Role".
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
            case "mahkamah" -> "Mahkamah";
            case "mprk" -> "MPRK";
            case "pru" -> "PRU";
            case "bengkel" -> "Bengkel";
            case "penjara" -> "Penjara";
            case "perumahan" -> "Perumahan";
            case "masjid" -> "Masjid";
            case "pekerjaan" -> "HR";
            case "logistik" -> "Logistik";
            case "rkstar" -> "RKStar";
            case "7e" -> "7E";
            case "pokemon" -> "Pokemon League";
            default -> "Role";
        };
    }

    /**
     * A null role list means no permission.
     */
    private static boolean isAvailable(String agency, List<String> roles) {
        if (roles == null) return false;
        for (String role : roles) {
            if (normalizeAgency(role).equals(agency)) return true;
        }
        return false;
    }

    /**
     * Text that cannot be parsed is shown unchanged rather than dropped.
     */
    private static String formatTimestamp(String raw) {
        if (raw == null || raw.isBlank()) return "";
        try {
            return DISPLAY_TIME.format(LocalDateTime.parse(raw));
        } catch (Exception ignored) {
            return raw;
        }
    }

    /**
     * Example: 95 minutes today adds "Kumpul hari ini: 1j 35m | Baki ke 2 jam: 25m"; the
     * 120-minute line matches the salary threshold in checkOut.
     */
    private static String buildCheckoutSummary(String agency, String startedAt, int actionsRecorded, int dailyMinutes) {
        String duration = formatDuration(startedAt);
        String summary = "Shift " + displayAgencyName(agency) + " tamat";
        if (!duration.isBlank()) summary += " | Tempoh: " + duration;
        summary += " | Tindakan: " + Math.max(0, actionsRecorded);
        int totalToday = Math.max(0, dailyMinutes);
        summary += " | Kumpul hari ini: " + formatMinutesCompact(totalToday);
        if (totalToday < 120) {
            summary += " | Baki ke 2 jam: " + formatMinutesCompact(120 - totalToday);
        } else {
            summary += " | Cukup syarat 2 jam";
        }
        return summary + ".";
    }

    /**
     * 0 gives "0m", 60 gives "1j", 95 gives "1j 35m"; negatives count as 0.
     */
    private static String formatMinutesCompact(int totalMinutes) {
        int safe = Math.max(0, totalMinutes);
        int hours = safe / 60;
        int minutes = safe % 60;
        if (hours <= 0) return minutes + "m";
        if (minutes <= 0) return hours + "j";
        return hours + "j " + minutes + "m";
    }

    /**
     * Top three players by today's action count for the agency, one per line as "name | n
     * tindakan"; the sort is stable, so equal counts keep map iteration order.
     */
    private static String leaderboardBlob(String agency) {
        String normalized = normalizeAgency(agency);
        if (normalized.isBlank()) return "";
        DailyAgencyStats stats = DATA.dailyStats.getOrDefault(LocalDate.now().toString(), Map.of()).get(normalized);
        if (stats == null || stats.actions.isEmpty()) return "";
        return stats.actions.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(3)
                .map(entry -> {
                    String name = stats.playerNames.getOrDefault(entry.getKey(), entry.getKey());
                    return name + " | " + Math.max(0, entry.getValue()) + " tindakan";
                })
                .reduce((a, b) -> a + "\n" + b)
                .orElse("");
    }

    /**
     * Uses weekly hours from rankPoints; when the high tier is held by another agency, 40 or more
     * hours are treated as 30, so the title stops at "Pegawai Kelas 1".
     */
    private static String rankTitle(String agency, String playerId) {
        int hours = rankPoints(agency, playerId);
        String normalized = normalizeAgency(agency);
        String weekKey = weekKey(LocalDate.now());
        String lockedHighTierAgency = DATA.weeklyHighTierAgencyByPlayer.getOrDefault(weekKey, Map.of()).getOrDefault(playerId, "");
        if (!lockedHighTierAgency.isBlank() && !lockedHighTierAgency.equals(normalized) && hours >= 40) {
            hours = 30;
        }
        if (hours >= 40) return "Pegawai Tinggi Kelas 2";
        if (hours >= 30) return "Pegawai Kelas 1";
        if (hours >= 20) return "Pegawai Kelas 2";
        if (hours >= 10) return "Trainee";
        return "Trainee";
    }

    /**
     * Whole weekly hours, truncated: 599 minutes gives 9.
     */
    private static int rankPoints(String agency, String playerId) {
        String normalized = normalizeAgency(agency);
        if (normalized.isBlank() || playerId == null || playerId.isBlank()) return 0;
        String weekKey = weekKey(LocalDate.now());
        int weeklyMinutes = DATA.totalStats.getOrDefault(normalized, new TotalAgencyStats())
                .weeklyMinutes.getOrDefault(weekKey, Map.of())
                .getOrDefault(playerId, 0);
        return Math.max(0, weeklyMinutes / 60);
    }

    /**
     * Returns the next hour threshold, or -1 when none is left; e.g. 25 hours gives 30. With the
     * high tier held by another agency, -1 already from 30 hours, since 40 can't be reached here.
     */
    private static int nextRankGoal(String agency, String playerId) {
        int hours = rankPoints(agency, playerId);
        String normalized = normalizeAgency(agency);
        String weekKey = weekKey(LocalDate.now());
        String lockedHighTierAgency = DATA.weeklyHighTierAgencyByPlayer.getOrDefault(weekKey, Map.of()).getOrDefault(playerId, "");
        if (!lockedHighTierAgency.isBlank() && !lockedHighTierAgency.equals(normalized) && hours >= 30) return -1;
        if (hours < 10) return 10;
        if (hours < 20) return 20;
        if (hours < 30) return 30;
        if (hours < 40) return 40;
        return -1;
    }

    private static int rewardTierForWeeklyMinutes(int weeklyMinutes) {
        if (weeklyMinutes >= 2400) return 4;
        if (weeklyMinutes >= 1800) return 3;
        if (weeklyMinutes >= 1200) return 2;
        if (weeklyMinutes >= 600) return 1;
        return 0;
    }

    /**
     * The titles match rankTitle at the same hour thresholds.
     */
    private static String rankTitleForTier(int tier) {
        return switch (tier) {
            case 1 -> "Trainee";
            case 2 -> "Pegawai Kelas 2";
            case 3 -> "Pegawai Kelas 1";
            case 4 -> "Pegawai Tinggi Kelas 2";
            default -> "Trainee";
        };
    }

    /**
     * A start later than the end gives 0, and the long result is clamped into int range.
     */
    private static int minutesBetween(String startedAt, LocalDateTime endAt) {
        if (startedAt == null || startedAt.isBlank() || endAt == null) return 0;
        try {
            LocalDateTime started = LocalDateTime.parse(startedAt);
            long minutes = Duration.between(started, endAt).toMinutes();
            return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, minutes));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Layout is date, then agency, then player. Zero or negative minutes return the stored total
     * without creating entries; otherwise the minutes are added and the new total returned.
     */
    private static int accumulateDailyMinutes(String dateKey, String agency, String playerId, int workedMinutes) {
        if (dateKey == null || dateKey.isBlank() || agency == null || agency.isBlank() || playerId == null || playerId.isBlank()) {
            return 0;
        }
        if (workedMinutes <= 0) {
            return DATA.dailyWorkedMinutes.getOrDefault(dateKey, Map.of())
                    .getOrDefault(agency, Map.of())
                    .getOrDefault(playerId, 0);
        }
        Map<String, Map<String, Integer>> byAgency = DATA.dailyWorkedMinutes.computeIfAbsent(dateKey, ignored -> new HashMap<>());
        Map<String, Integer> byPlayer = byAgency.computeIfAbsent(agency, ignored -> new HashMap<>());
        int total = Math.max(0, byPlayer.getOrDefault(playerId, 0)) + workedMinutes;
        byPlayer.put(playerId, total);
        return total;
    }

    /**
     * True only on the first call for a date, agency and player; every later call that day returns
     * false.
     */
    private static boolean markDailySalaryIfFirst(String dateKey, String agency, String playerId) {
        if (dateKey == null || dateKey.isBlank() || agency == null || agency.isBlank() || playerId == null || playerId.isBlank()) {
            return false;
        }
        Map<String, Map<String, Boolean>> byAgency = DATA.dailySalaryPaid.computeIfAbsent(dateKey, ignored -> new HashMap<>());
        Map<String, Boolean> byPlayer = byAgency.computeIfAbsent(agency, ignored -> new HashMap<>());
        if (Boolean.TRUE.equals(byPlayer.get(playerId))) {
            return false;
        }
        byPlayer.put(playerId, true);
        return true;
    }

    /**
     * Records what has been paid, so overtime paid across all checkouts of one day never exceeds
     * 120 minutes.
     */
    private static int consumePayableOvertimeMinutes(String dateKey, String agency, String playerId, int dailyMinutes) {
        if (dateKey == null || dateKey.isBlank() || agency == null || agency.isBlank() || playerId == null || playerId.isBlank()) {
            return 0;
        }
        int totalOvertimeMinutes = Math.max(0, Math.min(120, dailyMinutes - 480));
        Map<String, Map<String, Integer>> byAgency = DATA.dailyPaidOvertimeMinutes.computeIfAbsent(dateKey, ignored -> new HashMap<>());
        Map<String, Integer> byPlayer = byAgency.computeIfAbsent(agency, ignored -> new HashMap<>());
        int alreadyPaid = Math.max(0, byPlayer.getOrDefault(playerId, 0));
        int payable = Math.max(0, totalOvertimeMinutes - alreadyPaid);
        if (payable > 0) {
            byPlayer.put(playerId, alreadyPaid + payable);
        }
        return payable;
    }

    /**
     * putIfAbsent keeps the first agency in which the player crossed 2400 weekly minutes, even if
     * another agency crosses later.
     */
    private static void addWeeklyMinutes(String agency, String playerId, String playerName, int workedMinutes) {
        if (agency == null || agency.isBlank() || playerId == null || playerId.isBlank() || workedMinutes <= 0) return;
        TotalAgencyStats total = DATA.totalStats.computeIfAbsent(agency, ignored -> new TotalAgencyStats());
        if (playerName != null && !playerName.isBlank()) {
            total.playerNames.put(playerId, playerName.trim());
        }
        String weekKey = weekKey(LocalDate.now());
        Map<String, Integer> weekMap = total.weeklyMinutes.computeIfAbsent(weekKey, ignored -> new LinkedHashMap<>());
        int weeklyTotal = Math.max(0, weekMap.getOrDefault(playerId, 0)) + workedMinutes;
        weekMap.put(playerId, weeklyTotal);
        if (weeklyTotal >= 2400) {
            DATA.weeklyHighTierAgencyByPlayer
                    .computeIfAbsent(weekKey, ignored -> new LinkedHashMap<>())
                    .putIfAbsent(playerId, agency);
        }
    }

    /**
     * Monday of the same Monday-to-Sunday week as an ISO date string, so a Sunday maps to the
     * Monday six days before; every weekly map starts fresh when this key changes.
     */
    private static String weekKey(LocalDate date) {
        LocalDate monday = date.with(java.time.DayOfWeek.MONDAY);
        return monday.toString();
    }

    /**
     * Measures from the start to now separately from checkOut's workedMinutes, so the two can
     * differ by a minute. Under an hour it shows minutes only, e.g. "45m"; 2 hours 5 minutes shows
     * "2j 5m".
     */
    private static String formatDuration(String raw) {
        if (raw == null || raw.isBlank()) return "";
        try {
            LocalDateTime started = LocalDateTime.parse(raw);
            Duration duration = Duration.between(started, LocalDateTime.now());
            long hours = duration.toHours();
            long minutes = duration.toMinutesPart();
            if (hours > 0) return hours + "j " + minutes + "m";
            return Math.max(0, duration.toMinutes()) + "m";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A missing file is created by saving the current, default DATA. Null collections from older
     * or partial JSON are replaced so later code can use them without checks. On a read or parse
     * failure the file goes to ConfigPathUtil.keepUnreadable and the store starts empty.
     */
    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.players == null) DATA.players = new HashMap<>();
            if (DATA.dailyStats == null) DATA.dailyStats = new HashMap<>();
            if (DATA.totalStats == null) DATA.totalStats = new HashMap<>();
            if (DATA.dailyWorkedMinutes == null) DATA.dailyWorkedMinutes = new HashMap<>();
            if (DATA.dailySalaryPaid == null) DATA.dailySalaryPaid = new HashMap<>();
            if (DATA.dailyPaidOvertimeMinutes == null) DATA.dailyPaidOvertimeMinutes = new HashMap<>();
            if (DATA.weeklyHighTierAgencyByPlayer == null) DATA.weeklyHighTierAgencyByPlayer = new HashMap<>();
            // The inner maps of each total-stats record are filled in too, because claim, rank and
            // ranking code reads them directly.
            for (TotalAgencyStats stats : DATA.totalStats.values()) {
                if (stats.playerNames == null) stats.playerNames = new LinkedHashMap<>();
                if (stats.actions == null) stats.actions = new LinkedHashMap<>();
                if (stats.weeklyMinutes == null) stats.weeklyMinutes = new LinkedHashMap<>();
                if (stats.weeklyRewardTierClaims == null) stats.weeklyRewardTierClaims = new LinkedHashMap<>();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load shift store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    /**
     * Writes the entire tree on every call; a failed write is only logged, and the in-memory state
     * stays as it is.
     */
    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save shift store to {}", FILE);
        }
    }

    /**
     * snapshot always sets ok to true; nextRankGoal -1 means no further goal.
     */
    public record ShiftSnapshot(boolean ok, List<String> roles, String activeAgency, String activeSince, String status, String lastSummary, String leaderboardAgency, String leaderboardBlob, String rankTitle, int rankPoints, int nextRankGoal) {
    }

    /**
     * On refusal ok is false and status holds the message; only agency and actionsRecorded may
     * carry values then.
     */
    public record ActionResult(boolean ok, String status, String agency, int actionsRecorded, int workedMinutes, int dailyMinutes, boolean payDailySalary, int payableOvertimeMinutes) {
    }

    /**
     * points is whole weekly hours at claim time.
     */
    public record RankRewardUnlock(String agency, String rankTitle, int tier, int points) {
    }

    public record WeeklyStaffEntry(String playerId, String playerName, int weeklyMinutes) {
    }

    /**
     * Daily maps are keyed by ISO date, then agency, then player id; weeklyHighTierAgencyByPlayer
     * is keyed by week key, then player id.
     */
    private static final class Data {
        Map<String, Entry> players = new HashMap<>();
        Map<String, Map<String, DailyAgencyStats>> dailyStats = new HashMap<>();
        Map<String, TotalAgencyStats> totalStats = new HashMap<>();
        Map<String, Map<String, Map<String, Integer>>> dailyWorkedMinutes = new HashMap<>();
        Map<String, Map<String, Map<String, Boolean>>> dailySalaryPaid = new HashMap<>();
        Map<String, Map<String, Map<String, Integer>>> dailyPaidOvertimeMinutes = new HashMap<>();
        Map<String, Map<String, String>> weeklyHighTierAgencyByPlayer = new HashMap<>();
    }

    /**
     * One per player id; a blank activeAgency means off shift.
     */
    private static final class Entry {
        String playerName = "";
        String activeAgency = "";
        String startedAt = "";
        int actionsRecorded = 0;
        String lastSummary = "";
    }

    /**
     * Per date and agency: action counts and names keyed by player id.
     */
    private static final class DailyAgencyStats {
        Map<String, Integer> actions = new LinkedHashMap<>();
        Map<String, String> playerNames = new LinkedHashMap<>();
    }

    /**
     * actions is an all-time count, while weeklyMinutes and weeklyRewardTierClaims are keyed by
     * week key and then player id.
     */
    private static final class TotalAgencyStats {
        Map<String, Integer> actions = new LinkedHashMap<>();
        Map<String, String> playerNames = new LinkedHashMap<>();
        Map<String, Map<String, Integer>> weeklyMinutes = new LinkedHashMap<>();
        Map<String, Map<String, Integer>> weeklyRewardTierClaims = new LinkedHashMap<>();
    }
}
