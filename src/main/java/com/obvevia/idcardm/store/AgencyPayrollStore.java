/*
 * Keeps per-agency salary overrides for ranks 1 to 10 in a JSON file, falling back to 50 per rank.
 * Public methods are synchronized on the class and share the static DATA. init must run first to
 * set the path and load. Agency names go through normalizeAgency so different spellings reach one
 * key, ranks are clamped before use, and every change rewrites the file.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.agency.AgencyServiceStore;
import com.obvevia.idcardm.config.ConfigPathUtil;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores configurable payroll values (salary per rank) by agency.
 */
public final class AgencyPayrollStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/AgencyPayrollStore");

    private static Path FILE;
    private static Data DATA = new Data();

    private AgencyPayrollStore() {}

    public static synchronized void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "agency_payroll.json", "idcardm_agency_payroll.json");
        load();
    }

    /**
     * Tries AgencyPermissionStore's core names, then AgencyServiceStore's; if neither gives a key,
     * uses lowercased text with spaces and hyphens as underscores, e.g. "Fire Dept" becomes
     * "fire_dept".
     */
    public static synchronized String normalizeAgency(String raw) {
        String core = AgencyPermissionStore.normalizeCoreAgency(raw);
        if (!core.isBlank()) return core;

        // Fall back to service agencies, then to a plain normalized key.
        String service = AgencyServiceStore.normalizeAgency(raw);
        if (!service.isBlank()) return service;

        if (raw == null) return "";
        return raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    public static synchronized int salaryFor(String agencyRaw, int rank) {
        String agency = normalizeAgency(agencyRaw);
        // Out-of-range ranks are clamped, so rank 0 reads rank 1 and rank 15 reads rank 10.
        int safeRank = clampRank(rank);
        if (agency.isBlank()) return defaultSalaryForRank(safeRank);

        Map<String, Integer> byRank = DATA.agencyRankSalary.get(agency);
        if (byRank == null) return defaultSalaryForRank(safeRank);

        // Ranks are string keys to match JSON object keys; a missing rank uses the default, and a
        // stored negative value reads as 0.
        return Math.max(0, byRank.getOrDefault(Integer.toString(safeRank), defaultSalaryForRank(safeRank)));
    }

    public static synchronized Map<Integer, Integer> payrollByRank(String agencyRaw) {
        String agency = normalizeAgency(agencyRaw);
        Map<Integer, Integer> out = new LinkedHashMap<>();
        for (int rank = 1; rank <= 10; rank++) {
            // Always ten entries ordered 1 to 10, mixing overrides and defaults.
            out.put(rank, salaryFor(agency, rank));
        }
        return out;
    }

    public static synchronized int setSalaryForRank(String agencyRaw, int rank, int amount) {
        String agency = normalizeAgency(agencyRaw);
        int safeRank = clampRank(rank);
        int safeAmount = Math.max(0, amount);
        // A blank agency stores nothing, yet the clamped amount is still returned.
        if (agency.isBlank()) return safeAmount;

        Map<String, Integer> byRank = DATA.agencyRankSalary.computeIfAbsent(agency, ignored -> new HashMap<>());
        byRank.put(Integer.toString(safeRank), safeAmount);
        save();
        return safeAmount;
    }

    public static synchronized void resetAgency(String agencyRaw) {
        String agency = normalizeAgency(agencyRaw);
        if (agency.isBlank()) return;
        DATA.agencyRankSalary.remove(agency);
        save();
    }

    public static synchronized void resetRank(String agencyRaw, int rank) {
        String agency = normalizeAgency(agencyRaw);
        if (agency.isBlank()) return;
        Map<String, Integer> byRank = DATA.agencyRankSalary.get(agency);
        if (byRank == null) return;
        byRank.remove(Integer.toString(clampRank(rank)));
        // Drops the agency once its last override is gone, so it reads as all defaults.
        if (byRank.isEmpty()) DATA.agencyRankSalary.remove(agency);
        // Saves even when that rank had no override.
        save();
    }

    public static int defaultSalaryForRank(int rank) {
        // Unsynchronized because it reads no shared state; rank 12 clamps to 10 and pays 500, rank
        // -1 pays 50.
        int safeRank = clampRank(rank);
        // Rank 1 earns 50; each further rank adds 50.
        return safeRank * 50;
    }

    private static int clampRank(int rank) {
        return Math.max(1, Math.min(10, rank));
    }

    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            // Gson leaves the map null when the JSON omits it; later lookups need it non-null.
            if (DATA.agencyRankSalary == null) DATA.agencyRankSalary = new HashMap<>();
        } catch (Exception e) {
            LOGGER.warn("Failed to load agency payroll store from {}", FILE, e);
            // Any failure passes the path to keepUnreadable and starts with no overrides.
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save agency payroll store to {}", FILE);
        }
    }

    private static final class Data {
        Map<String, Map<String, Integer>> agencyRankSalary = new HashMap<>();
    }
}
