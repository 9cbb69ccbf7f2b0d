/*
 * Keeps runtime settings in one JSON file, held in memory as a single Data object in a static
 * field. init() must run first: it settles the file path, moving an older file in if present, and
 * loads it, writing defaults when no file exists. Readers get a Snapshot copy. Each setter changes
 * Data and then saves the whole object. Every public read and write is synchronized on the class,
 * so a snapshot never sees a tax update that is only partly applied.
 */
package com.obvevia.idcardm.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RuntimeConfigStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/RuntimeConfigStore");

    /**
     * Null until init(). Before then, a setter's save passes null to writeAtomically, which
     * returns false, so the change only stays in memory and a warning is logged.
     */
    private static Path FILE;
    /**
     * Starts with defaults so snapshot() works before init(). load() replaces the whole object
     * rather than changing its fields.
     */
    private static Data DATA = new Data();

    private RuntimeConfigStore() {
    }

    public static void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "runtime_config.json", "idcardm_runtime_config.json");
        load();
    }

    /**
     * Copies every field under the lock, so callers get values from one consistent state and can
     * use them without holding the lock.
     */
    public static synchronized Snapshot snapshot() {
        return new Snapshot(
            DATA.replaceNametagWithRpName,
            DATA.enableWantedOverlay,
            DATA.autoIssueIdWhenNoJpn,
            DATA.requireGuidebookForAutoIssue,
            DATA.enableWelcomePopup,
            DATA.allowFly,
            DATA.idleAfkTimeout,
            DATA.halfHealthOnSpawn,
            DATA.disableHealingFromFood,
            DATA.enableBroadcastCooldown,
            DATA.blockPokemonSpawnNearElection,
            DATA.enableCobblemonBountyEvents,
            DATA.enablePlayerBountyEvents,
            DATA.enableBombaFireEvents,
            DATA.enableMedicIncidentEvents,
            DATA.seveneCatalogCsv,
            DATA.enableWeeklyTaxSeason,
            DATA.weeklyTaxThresholdLow,
            DATA.weeklyTaxThresholdMid,
            DATA.weeklyTaxRateLow,
            DATA.weeklyTaxRateMid,
            DATA.weeklyTaxRateHigh,
            DATA.taxDueDays
        );
    }

    /**
     * Keys are trimmed and lower-cased, so " Allow_Fly " sets allowFly. An unknown key returns
     * false and saves nothing. A known key saves even when the value is unchanged. The tax key
     * here flips only the flag and leaves thresholds and rates alone.
     */
    public static synchronized boolean setToggle(String key, boolean value) {
        String normalized = key == null ? "" : key.trim().toLowerCase();
        switch (normalized) {
            case "replace_nametag_with_rp_name" -> DATA.replaceNametagWithRpName = value;
            case "enable_wanted_overlay" -> DATA.enableWantedOverlay = value;
            case "auto_issue_id_when_no_jpn" -> DATA.autoIssueIdWhenNoJpn = value;
            case "require_guidebook_for_auto_issue" -> DATA.requireGuidebookForAutoIssue = value;
            case "enable_welcome_popup" -> DATA.enableWelcomePopup = value;
            case "allow_fly" -> DATA.allowFly = value;
            case "idle_afk_timeout" -> DATA.idleAfkTimeout = value;
            case "half_health_on_spawn" -> DATA.halfHealthOnSpawn = value;
            case "disable_healing_from_food" -> DATA.disableHealingFromFood = value;
            case "enable_broadcast_cooldown" -> DATA.enableBroadcastCooldown = value;
            case "block_pokemon_spawn_near_election" -> DATA.blockPokemonSpawnNearElection = value;
            case "enable_cobblemon_bounty_events" -> DATA.enableCobblemonBountyEvents = value;
            case "enable_player_bounty_events" -> DATA.enablePlayerBountyEvents = value;
            case "enable_bomba_fire_events" -> DATA.enableBombaFireEvents = value;
            case "enable_medic_incident_events" -> DATA.enableMedicIncidentEvents = value;
            case "enable_weekly_tax_season" -> DATA.enableWeeklyTaxSeason = value;
            default -> {
                return false;
            }
        }
        save();
        return true;
    }

    /**
     * Each id is trimmed and lower-cased, blanks are dropped and duplicates removed in first-seen
     * order, so [" A:b ", "a:b", "", "c:d"] becomes "a:b,c:d". A null or empty list stores an
     * empty string, which clears the catalog. Returns true even when the save failed.
     */
    public static synchronized boolean setSeveneCatalog(List<String> itemIds) {
        Set<String> uniq = new LinkedHashSet<>();
        if (itemIds != null) {
            for (String raw : itemIds) {
                String v = normalizeItemId(raw);
                if (!v.isBlank()) {
                    uniq.add(v);
                }
            }
        }
        DATA.seveneCatalogCsv = String.join(",", uniq);
        save();
        return true;
    }

    /**
     * Values are forced into range before they are stored. With arguments (true, -50, 10, 120, 5,
     * 7, 30), the stored values are low threshold 0, mid 10, rates 100, 5 and 7, and due days 14.
     * Rates are only clamped to 0–100, not ordered, so rateHigh may end up below rateMid.
     */
    public static synchronized boolean setWeeklyTaxConfig(
        boolean enabled,
        int thresholdLow,
        int thresholdMid,
        int rateLow,
        int rateMid,
        int rateHigh,
        int dueDays
    ) {
        if (thresholdLow < 0) {
            thresholdLow = 0;
        }
        // Keeps the two thresholds ordered: a mid below low is raised to low rather than rejected.
        if (thresholdMid < thresholdLow) {
            thresholdMid = thresholdLow;
        }
        rateLow = clampPercent(rateLow);
        rateMid = clampPercent(rateMid);
        rateHigh = clampPercent(rateHigh);
        if (dueDays < 1) {
            dueDays = 1;
        }
        if (dueDays > 14) {
            dueDays = 14;
        }

        DATA.enableWeeklyTaxSeason = enabled;
        DATA.weeklyTaxThresholdLow = thresholdLow;
        DATA.weeklyTaxThresholdMid = thresholdMid;
        DATA.weeklyTaxRateLow = rateLow;
        DATA.weeklyTaxRateMid = rateMid;
        DATA.weeklyTaxRateHigh = rateHigh;
        DATA.taxDueDays = dueDays;
        save();
        return true;
    }

    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Uses the same normalising as setSeveneCatalog, so "a:b, ,A:B,c:d" gives [a:b, c:d] in saved
     * order. Null or blank input gives a new empty list.
     */
    public static List<String> parseCatalogCsv(String csv) {
        Set<String> uniq = new LinkedHashSet<>();
        if (csv == null || csv.isBlank()) {
            return new ArrayList<>();
        }
        for (String raw : csv.split(",")) {
            String v = normalizeItemId(raw);
            if (!v.isBlank()) {
                uniq.add(v);
            }
        }
        return new ArrayList<>(uniq);
    }

    private static String normalizeItemId(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A missing file is created from the current defaults. Gson yields null for empty input, and
     * that case also falls back to default Data.
     */
    private static synchronized void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
        } catch (Exception e) {
            LOGGER.warn("Failed to load runtime config store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    /**
     * Writes the whole Data object each time. A failed write only logs, so memory and disk can
     * differ until the next successful save.
     */
    private static synchronized void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save runtime config store to {}", FILE);
        }
    }

    /**
     * The Gson builder sets no naming policy, so these field names are used as the JSON keys
     * exactly as written. The initial values serve as defaults for a new file and after a failed
     * load.
     */
    private static final class Data {
        boolean replaceNametagWithRpName = false;
        boolean enableWantedOverlay = true;
        boolean autoIssueIdWhenNoJpn = false;
        boolean requireGuidebookForAutoIssue = false;
        boolean enableWelcomePopup = true;
        boolean allowFly = false;
        boolean idleAfkTimeout = false;
        boolean halfHealthOnSpawn = false;
        boolean disableHealingFromFood = false;
        boolean enableBroadcastCooldown = true;
        boolean blockPokemonSpawnNearElection = false;
        boolean enableCobblemonBountyEvents = true;
        boolean enablePlayerBountyEvents = true;
        boolean enableBombaFireEvents = true;
        boolean enableMedicIncidentEvents = true;
        String seveneCatalogCsv = "";
        boolean enableWeeklyTaxSeason = true;
        int weeklyTaxThresholdLow = 5000;
        int weeklyTaxThresholdMid = 20000;
        int weeklyTaxRateLow = 5;
        int weeklyTaxRateMid = 10;
        int weeklyTaxRateHigh = 15;
        int taxDueDays = 3;
    }

    /**
     * The copy returned by snapshot(); its components follow Data's fields in the same order.
     */
    public record Snapshot(
        boolean replaceNametagWithRpName,
        boolean enableWantedOverlay,
        boolean autoIssueIdWhenNoJpn,
        boolean requireGuidebookForAutoIssue,
        boolean enableWelcomePopup,
        boolean allowFly,
        boolean idleAfkTimeout,
        boolean halfHealthOnSpawn,
        boolean disableHealingFromFood,
        boolean enableBroadcastCooldown,
        boolean blockPokemonSpawnNearElection,
        boolean enableCobblemonBountyEvents,
        boolean enablePlayerBountyEvents,
        boolean enableBombaFireEvents,
        boolean enableMedicIncidentEvents,
        String seveneCatalogCsv,
        boolean enableWeeklyTaxSeason,
        int weeklyTaxThresholdLow,
        int weeklyTaxThresholdMid,
        int weeklyTaxRateLow,
        int weeklyTaxRateMid,
        int weeklyTaxRateHigh,
        int taxDueDays
    ) {
        /**
         * Parses the stored text again on every call and returns a new list each time.
         */
        public List<String> seveneCatalogItemIds() {
            return RuntimeConfigStore.parseCatalogCsv(seveneCatalogCsv);
        }
    }
}
