/*
 * Holds the latest runtime configuration sent by the server, as static client-side fields that
 * apply fills in one pass from an AdminRuntimeConfigS2CPayload and that same-named static getters
 * read back. Until apply first runs with a non-null payload, readers see the defaults declared on
 * the fields. apply overwrites every scalar and assigns new lists instead of editing the old ones
 * in place. A null payload returns early and keeps all earlier values. The list getters hand out
 * the stored list objects, which callers share with this class until the next apply reassigns
 * them.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.net.AdminRuntimeConfigS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class AdminRuntimeConfigClientState {
    /**
     * Fields with no initializer start false; those set to true start enabled, so a screen opened
     * before any payload shows that mix.
     */
    private static boolean replaceNametagWithRpName;
    private static boolean enableWantedOverlay = true;
    private static boolean autoIssueIdWhenNoJpn;
    private static boolean requireGuidebookForAutoIssue;
    private static boolean enableWelcomePopup = true;
    private static boolean allowFly;
    private static boolean idleAfkTimeout;
    private static boolean halfHealthOnSpawn;
    private static boolean disableHealingFromFood;
    private static boolean enableBroadcastCooldown = true;
    private static boolean blockPokemonSpawnNearElection;

    private static boolean enableCobblemonBountyEvents = true;
    private static boolean enablePlayerBountyEvents = true;
    private static boolean enableBombaFireEvents = true;
    private static boolean enableMedicIncidentEvents = true;
    private static boolean enableWeeklyTaxSeason = true;

    /**
     * These hold their defaults until apply copies the payload's numbers, and nothing here checks
     * their ranges or that the low threshold stays below the mid one.
     */
    private static int weeklyTaxThresholdLow = 5000;
    private static int weeklyTaxThresholdMid = 20000;
    private static int weeklyTaxRateLow = 5;
    private static int weeklyTaxRateMid = 10;
    private static int weeklyTaxRateHigh = 15;
    private static int taxDueDays = 3;

    /**
     * Each list starts empty and is reassigned on every apply, so a reader holding an old
     * reference keeps seeing the old contents.
     */
    private static List<String> seveneCatalogItems = new ArrayList<>();
    private static List<String> eventLines = new ArrayList<>();
    private static List<String> integrationLines = new ArrayList<>();
    /**
     * Never null: it starts empty, and apply stores either the trimmed payload status or an empty
     * string.
     */
    private static String status = "";

    private AdminRuntimeConfigClientState() {
    }

    /**
     * Copies every value with no validation; the catalog CSV is turned into a list by
     * RuntimeConfigStore.parseCatalogCsv, and both summaries are split into lines.
     */
    public static void apply(AdminRuntimeConfigS2CPayload payload) {
        if (payload == null) {
            return;
        }
        replaceNametagWithRpName = payload.replaceNametagWithRpName();
        enableWantedOverlay = payload.enableWantedOverlay();
        autoIssueIdWhenNoJpn = payload.autoIssueIdWhenNoJpn();
        requireGuidebookForAutoIssue = payload.requireGuidebookForAutoIssue();
        enableWelcomePopup = payload.enableWelcomePopup();
        allowFly = payload.allowFly();
        idleAfkTimeout = payload.idleAfkTimeout();
        halfHealthOnSpawn = payload.halfHealthOnSpawn();
        disableHealingFromFood = payload.disableHealingFromFood();
        enableBroadcastCooldown = payload.enableBroadcastCooldown();
        blockPokemonSpawnNearElection = payload.blockPokemonSpawnNearElection();
        enableCobblemonBountyEvents = payload.enableCobblemonBountyEvents();
        enablePlayerBountyEvents = payload.enablePlayerBountyEvents();
        enableBombaFireEvents = payload.enableBombaFireEvents();
        enableMedicIncidentEvents = payload.enableMedicIncidentEvents();
        enableWeeklyTaxSeason = payload.enableWeeklyTaxSeason();
        weeklyTaxThresholdLow = payload.weeklyTaxThresholdLow();
        weeklyTaxThresholdMid = payload.weeklyTaxThresholdMid();
        weeklyTaxRateLow = payload.weeklyTaxRateLow();
        weeklyTaxRateMid = payload.weeklyTaxRateMid();
        weeklyTaxRateHigh = payload.weeklyTaxRateHigh();
        taxDueDays = payload.taxDueDays();
        seveneCatalogItems = RuntimeConfigStore.parseCatalogCsv(payload.seveneCatalogCsv());

        // Splits only on newline, trims each piece and drops blank ones, so "A\n\n  B \r" gives
        // ["A", "B"] because trim also strips the carriage return; a null or blank summary leaves
        // the list empty.
        eventLines = new java.util.ArrayList<>();
        var rawEvents = payload.eventSummary();
        if (rawEvents != null && !rawEvents.isBlank()) {
            for (String ln : rawEvents.split("\n")) {
                String t = ln == null ? "" : ln.trim();
                if (!t.isBlank()) {
                    eventLines.add(t);
                }
            }
        }

        // Same splitting rule as the event lines; AdminServerConfigScreen draws these entries
        // under its Server Integrations heading.
        integrationLines = new java.util.ArrayList<>();
        var raw = payload.integrationSummary();
        if (raw != null && !raw.isBlank()) {
            for (String ln : raw.split("\n")) {
                String t = ln == null ? "" : ln.trim();
                if (!t.isBlank()) {
                    integrationLines.add(t);
                }
            }
        }
        status = payload.status() == null ? "" : payload.status().trim();
    }

    /**
     * Each getter returns what the last apply with a non-null payload stored, or the declared
     * default if none has run.
     */
    public static boolean replaceNametagWithRpName() {
        return replaceNametagWithRpName;
    }

    public static boolean enableWantedOverlay() {
        return enableWantedOverlay;
    }

    public static boolean autoIssueIdWhenNoJpn() {
        return autoIssueIdWhenNoJpn;
    }

    public static boolean requireGuidebookForAutoIssue() {
        return requireGuidebookForAutoIssue;
    }

    public static boolean enableWelcomePopup() {
        return enableWelcomePopup;
    }

    public static boolean allowFly() {
        return allowFly;
    }

    public static boolean idleAfkTimeout() {
        return idleAfkTimeout;
    }

    public static boolean halfHealthOnSpawn() {
        return halfHealthOnSpawn;
    }

    public static boolean disableHealingFromFood() {
        return disableHealingFromFood;
    }

    public static boolean enableBroadcastCooldown() {
        return enableBroadcastCooldown;
    }

    public static boolean blockPokemonSpawnNearElection() {
        return blockPokemonSpawnNearElection;
    }

    public static boolean enableCobblemonBountyEvents() {
        return enableCobblemonBountyEvents;
    }

    public static boolean enablePlayerBountyEvents() {
        return enablePlayerBountyEvents;
    }

    public static boolean enableBombaFireEvents() {
        return enableBombaFireEvents;
    }

    public static boolean enableMedicIncidentEvents() {
        return enableMedicIncidentEvents;
    }

    public static boolean enableWeeklyTaxSeason() {
        return enableWeeklyTaxSeason;
    }

    public static int weeklyTaxThresholdLow() {
        return weeklyTaxThresholdLow;
    }

    public static int weeklyTaxThresholdMid() {
        return weeklyTaxThresholdMid;
    }

    public static int weeklyTaxRateLow() {
        return weeklyTaxRateLow;
    }

    public static int weeklyTaxRateMid() {
        return weeklyTaxRateMid;
    }

    public static int weeklyTaxRateHigh() {
        return weeklyTaxRateHigh;
    }

    public static int taxDueDays() {
        return taxDueDays;
    }

    public static String status() {
        return status;
    }

    /**
     * These list getters return the stored list itself rather than a copy, so a caller sees the
     * same object until apply assigns a new one.
     */
    public static List<String> seveneCatalogItems() {
        return seveneCatalogItems;
    }

    public static List<String> eventLines() {
        return eventLines;
    }

    public static List<String> integrationLines() {
        return integrationLines;
    }
}
