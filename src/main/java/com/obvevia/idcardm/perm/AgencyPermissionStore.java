/*
 * Keeps a JSON-backed registry of which player ids may use each agency, split into seven fixed
 * core agencies held as flat id sets and free-named service agencies held in maps keyed by a
 * normalized agency name. init resolves the file and loads it, and every mutator then edits the
 * shared static DATA and rewrites the whole file at once. Core agencies also keep leader sets and
 * ranks from 1 to 10 in maps keyed by the same strings that normalizeCoreAgency returns. Access
 * checks pass when the player is listed or when DATA.allowOps is set and p.method_5687(2) holds.
 */
package com.obvevia.idcardm.perm;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgencyPermissionStore {

    /**
     * Pretty printing keeps the saved file readable; the same instance both parses in load and
     * writes in save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/AgencyPermissionStore");

    /**
     * Set only by init, so init has to run before any mutator, because each mutator ends by
     * calling save with this path.
     */
    private static Path FILE;
    /**
     * Starts as empty defaults so the checks can run before init; load replaces the reference
     * rather than filling it in.
     */
    private static Data DATA = new Data();

    private AgencyPermissionStore() {}

    /**
     * The legacy file name is handed to ConfigPathUtil.resolveWithLegacy together with the current
     * name, and the path it returns is used for both reading and writing from then on.
     */
    public static void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "agency_permissions.json", "idcardm_agency_permissions.json");
        load();
    }

    // ================= persistence =================

    private static void load() {
        try {
            // When no file exists yet, the defaults are written out and the method returns from
            // inside the try, so normalizeData is skipped; the defaults have nothing to merge.
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            // fromJson returns null for empty content, which falls back to fresh defaults here
            // instead of leaving DATA null.
            DATA = (loaded == null) ? new Data() : loaded;

            // A field written as null in the JSON comes back null, so each top-level collection is
            // replaced with an empty one before any contains or computeIfAbsent call can reach it.
            if (DATA.jpjUuids == null) DATA.jpjUuids = new HashSet<>();
            if (DATA.polisUuids == null) DATA.polisUuids = new HashSet<>();
            if (DATA.jpnUuids == null) DATA.jpnUuids = new HashSet<>();
            if (DATA.lhdnUuids == null) DATA.lhdnUuids = new HashSet<>();
            if (DATA.sispaUuids == null) DATA.sispaUuids = new HashSet<>();
            if (DATA.sevenEUuids == null) DATA.sevenEUuids = new HashSet<>();
            if (DATA.pokemonLeagueUuids == null) DATA.pokemonLeagueUuids = new HashSet<>();
            if (DATA.serviceAgencyUuids == null) DATA.serviceAgencyUuids = new HashMap<>();
            if (DATA.serviceAgencyLeaderUuids == null) DATA.serviceAgencyLeaderUuids = new HashMap<>();
            if (DATA.serviceAgencyRanks == null) DATA.serviceAgencyRanks = new HashMap<>();
            if (DATA.coreAgencyLeaderUuids == null) DATA.coreAgencyLeaderUuids = new HashMap<>();
            if (DATA.coreAgencyRanks == null) DATA.coreAgencyRanks = new HashMap<>();
            // Null per-agency values are swapped in place through setValue, which changes the
            // entry without changing the map's structure while it is being iterated.
            for (Map.Entry<String, Set<String>> e : DATA.serviceAgencyUuids.entrySet()) {
                if (e.getValue() == null) {
                    e.setValue(new HashSet<>());
                }
            }
            for (Map.Entry<String, Set<String>> e : DATA.serviceAgencyLeaderUuids.entrySet()) {
                if (e.getValue() == null) {
                    e.setValue(new HashSet<>());
                }
            }
            for (Map.Entry<String, Map<String, Integer>> e : DATA.serviceAgencyRanks.entrySet()) {
                if (e.getValue() == null) {
                    e.setValue(new HashMap<>());
                }
            }
            for (Map.Entry<String, Set<String>> e : DATA.coreAgencyLeaderUuids.entrySet()) {
                if (e.getValue() == null) {
                    e.setValue(new HashSet<>());
                }
            }
            for (Map.Entry<String, Map<String, Integer>> e : DATA.coreAgencyRanks.entrySet()) {
                if (e.getValue() == null) {
                    e.setValue(new HashMap<>());
                }
            }
        } catch (Exception e) {
            // Any read or parse failure falls through to here: the file is passed to
            // ConfigPathUtil.keepUnreadable and the store starts empty, and normalizeData below
            // still runs and saves that empty state.
            LOGGER.warn("Failed to load agency permission store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
        // Runs after a successful parse and after the catch alike, so every load that finds a file
        // ends with a save.
        normalizeData();
    }

    /**
     * Builds new service-agency maps instead of editing the old ones, because two raw keys can
     * fold into one key. For example, "Hakim" and "judge" both become "mahkamah" and their members
     * are merged. Keys that normalize to "" are dropped, and so are null or blank ids. Core-agency
     * data is not touched here.
     */
    private static void normalizeData() {
        // Normalize + merge keys that map to the same service agency.
        Map<String, Set<String>> normalizedMembers = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : DATA.serviceAgencyUuids.entrySet()) {
            String normalized = normalizeAgency(entry.getKey());
            if (normalized.isEmpty()) continue;
            Set<String> dst = normalizedMembers.computeIfAbsent(normalized, k -> new HashSet<>());
            if (entry.getValue() != null) {
                for (String id : entry.getValue()) {
                    if (id != null && !id.isBlank()) dst.add(id);
                }
            }
        }

        Map<String, Set<String>> normalizedLeaders = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : DATA.serviceAgencyLeaderUuids.entrySet()) {
            String normalized = normalizeAgency(entry.getKey());
            if (normalized.isEmpty()) continue;
            Set<String> dst = normalizedLeaders.computeIfAbsent(normalized, k -> new HashSet<>());
            if (entry.getValue() != null) {
                for (String id : entry.getValue()) {
                    if (id != null && !id.isBlank()) dst.add(id);
                }
            }
        }

        Map<String, Map<String, Integer>> normalizedRanks = new HashMap<>();
        for (Map.Entry<String, Map<String, Integer>> entry : DATA.serviceAgencyRanks.entrySet()) {
            String normalized = normalizeAgency(entry.getKey());
            if (normalized.isEmpty()) continue;
            Map<String, Integer> dst = normalizedRanks.computeIfAbsent(normalized, k -> new HashMap<>());
            if (entry.getValue() != null) {
                for (Map.Entry<String, Integer> rankEntry : entry.getValue().entrySet()) {
                    String id = rankEntry.getKey();
                    if (id == null || id.isBlank()) continue;
                    // A rank is clamped to 1..10, and a null counts as 1. For example, 12 becomes
                    // 10 and -4 becomes 1.
                    int rank = Math.max(1, Math.min(10, rankEntry.getValue() == null ? 1 : rankEntry.getValue()));
                    // When merged keys rank the same id, the higher rank wins. For example,
                    // "hakim" {a:3} and "judge" {a:12} give mahkamah {a:10} whichever key comes
                    // first.
                    int prev = dst.getOrDefault(id, 1);
                    dst.put(id, Math.max(prev, rank));
                }
            }
        }

        // Keep only leaders that are members.
        for (Map.Entry<String, Set<String>> e : normalizedLeaders.entrySet()) {
            String agency = e.getKey();
            // An agency that has leaders or ranks but no members matches the empty set here, so
            // all its ids are removed and only an empty entry stays.
            Set<String> members = normalizedMembers.getOrDefault(agency, Set.of());
            e.getValue().removeIf(id -> !members.contains(id));
        }

        // Trim ranks for non-members.
        for (Map.Entry<String, Map<String, Integer>> e : normalizedRanks.entrySet()) {
            String agency = e.getKey();
            Set<String> members = normalizedMembers.getOrDefault(agency, Set.of());
            e.getValue().entrySet().removeIf(r -> !members.contains(r.getKey()));
        }

        // The merged maps replace the old ones before save, so the file is rewritten with
        // canonical keys and no later lookup sees the raw aliases again.
        DATA.serviceAgencyUuids = normalizedMembers;
        DATA.serviceAgencyLeaderUuids = normalizedLeaders;
        DATA.serviceAgencyRanks = normalizedRanks;
        save();
    }

    /**
     * Serializes all of DATA on every call. A failed write is only logged, so the changes stay in
     * memory and callers are not told about the failure.
     */
    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save agency permission store to {}", FILE);
        }
    }

    // ================= JPJ =================

    public static boolean canUseJpj(class_3222 p) {
        // Same pattern for every core check: the operator path first, then membership of the id
        // string from p.method_5667() in the flat set. Ranks and leader status play no part in
        // whether a player may use the agency.
        return (DATA.allowOps && p.method_5687(2)) || DATA.jpjUuids.contains(p.method_5667().toString());
    }

    // ================= POLIS =================

    public static boolean canUsePolis(class_3222 p) {
        return (DATA.allowOps && p.method_5687(2)) || DATA.polisUuids.contains(p.method_5667().toString());
    }

    // ================= JPN =================

    public static boolean canUseJpn(class_3222 p) {
        return (DATA.allowOps && p.method_5687(2)) || DATA.jpnUuids.contains(p.method_5667().toString());
    }

    // ================= LHDN =================

    public static boolean canUseLhdn(class_3222 p) {
        return (DATA.allowOps && p.method_5687(2)) || DATA.lhdnUuids.contains(p.method_5667().toString());
    }

    // ================= SISPA =================

    public static boolean canUseSispa(class_3222 p) {
        return (DATA.allowOps && p.method_5687(2)) || DATA.sispaUuids.contains(p.method_5667().toString());
    }

    // ================= POKEMON LEAGUE =================

    public static boolean canUsePokemonLeague(class_3222 p) {
        return (DATA.allowOps && p.method_5687(2)) || DATA.pokemonLeagueUuids.contains(p.method_5667().toString());
    }

    // ================= 7E =================

    public static boolean canUseSevenE(class_3222 p) {
        return (DATA.allowOps && p.method_5687(2)) || DATA.sevenEUuids.contains(p.method_5667().toString());
    }

    // ================= mutation =================

    public static void addJpj(UUID uuid) {
        // Ids are stored as UUID strings, which is the form the canUse checks compare against.
        String id = uuid.toString();
        DATA.jpjUuids.add(id);
        // putIfAbsent gives a new member rank 1 but keeps an existing rank when the same id is
        // added again. The key "jpj" matches what normalizeCoreAgency returns, so
        // getCoreAgencyRank finds it.
        DATA.coreAgencyRanks.computeIfAbsent("jpj", k -> new HashMap<>()).putIfAbsent(id, 1);
        save();
    }

    public static void removeJpj(UUID uuid) {
        String id = uuid.toString();
        DATA.jpjUuids.remove(id);
        // Removal also clears leader status and rank. computeIfAbsent creates an empty container
        // for an agency that had none, and save then writes it.
        DATA.coreAgencyLeaderUuids.computeIfAbsent("jpj", k -> new HashSet<>()).remove(id);
        DATA.coreAgencyRanks.computeIfAbsent("jpj", k -> new HashMap<>()).remove(id);
        save();
    }

    public static void addPolis(UUID uuid) {
        String id = uuid.toString();
        DATA.polisUuids.add(id);
        DATA.coreAgencyRanks.computeIfAbsent("polis", k -> new HashMap<>()).putIfAbsent(id, 1);
        save();
    }

    public static void removePolis(UUID uuid) {
        String id = uuid.toString();
        DATA.polisUuids.remove(id);
        DATA.coreAgencyLeaderUuids.computeIfAbsent("polis", k -> new HashSet<>()).remove(id);
        DATA.coreAgencyRanks.computeIfAbsent("polis", k -> new HashMap<>()).remove(id);
        save();
    }

    public static Set<String> listJpj() {
        // Set.copyOf returns an unmodifiable snapshot, so callers can't change the live set and
        // won't see later changes.
        return Set.copyOf(DATA.jpjUuids);
    }

    public static Set<String> listPolis() {
        return Set.copyOf(DATA.polisUuids);
    }

    public static void addJpn(UUID uuid) {
        String id = uuid.toString();
        DATA.jpnUuids.add(id);
        DATA.coreAgencyRanks.computeIfAbsent("jpn", k -> new HashMap<>()).putIfAbsent(id, 1);
        save();
    }

    public static void removeJpn(UUID uuid) {
        String id = uuid.toString();
        DATA.jpnUuids.remove(id);
        DATA.coreAgencyLeaderUuids.computeIfAbsent("jpn", k -> new HashSet<>()).remove(id);
        DATA.coreAgencyRanks.computeIfAbsent("jpn", k -> new HashMap<>()).remove(id);
        save();
    }

    public static Set<String> listJpn() {
        return Set.copyOf(DATA.jpnUuids);
    }

    public static void addLhdn(UUID uuid) {
        String id = uuid.toString();
        DATA.lhdnUuids.add(id);
        DATA.coreAgencyRanks.computeIfAbsent("lhdn", k -> new HashMap<>()).putIfAbsent(id, 1);
        save();
    }

    public static void removeLhdn(UUID uuid) {
        String id = uuid.toString();
        DATA.lhdnUuids.remove(id);
        DATA.coreAgencyLeaderUuids.computeIfAbsent("lhdn", k -> new HashSet<>()).remove(id);
        DATA.coreAgencyRanks.computeIfAbsent("lhdn", k -> new HashMap<>()).remove(id);
        save();
    }

    public static Set<String> listLhdn() {
        return Set.copyOf(DATA.lhdnUuids);
    }

    public static void addSispa(UUID uuid) {
        String id = uuid.toString();
        DATA.sispaUuids.add(id);
        DATA.coreAgencyRanks.computeIfAbsent("sispa", k -> new HashMap<>()).putIfAbsent(id, 1);
        save();
    }

    public static void removeSispa(UUID uuid) {
        String id = uuid.toString();
        DATA.sispaUuids.remove(id);
        DATA.coreAgencyLeaderUuids.computeIfAbsent("sispa", k -> new HashSet<>()).remove(id);
        DATA.coreAgencyRanks.computeIfAbsent("sispa", k -> new HashMap<>()).remove(id);
        save();
    }

    public static Set<String> listSispa() {
        return Set.copyOf(DATA.sispaUuids);
    }

    public static void addSevenE(UUID uuid) {
        String id = uuid.toString();
        DATA.sevenEUuids.add(id);
        // The rank key is "7e", not "sevene", to match the output of normalizeCoreAgency.
        DATA.coreAgencyRanks.computeIfAbsent("7e", k -> new HashMap<>()).putIfAbsent(id, 1);
        save();
    }

    public static void removeSevenE(UUID uuid) {
        String id = uuid.toString();
        DATA.sevenEUuids.remove(id);
        DATA.coreAgencyLeaderUuids.computeIfAbsent("7e", k -> new HashSet<>()).remove(id);
        DATA.coreAgencyRanks.computeIfAbsent("7e", k -> new HashMap<>()).remove(id);
        save();
    }

    public static Set<String> listSevenE() {
        return Set.copyOf(DATA.sevenEUuids);
    }

    public static void addPokemonLeague(UUID uuid) {
        String id = uuid.toString();
        DATA.pokemonLeagueUuids.add(id);
        // The key "pokemon" is the canonical core name that normalizeCoreAgency returns for
        // "pokemon_league".
        DATA.coreAgencyRanks.computeIfAbsent("pokemon", k -> new HashMap<>()).putIfAbsent(id, 1);
        save();
    }

    public static void removePokemonLeague(UUID uuid) {
        String id = uuid.toString();
        DATA.pokemonLeagueUuids.remove(id);
        DATA.coreAgencyLeaderUuids.computeIfAbsent("pokemon", k -> new HashSet<>()).remove(id);
        DATA.coreAgencyRanks.computeIfAbsent("pokemon", k -> new HashMap<>()).remove(id);
        save();
    }

    public static Set<String> listPokemonLeague() {
        return Set.copyOf(DATA.pokemonLeagueUuids);
    }

    public static boolean canUseServiceAgency(class_3222 p, String agency) {
        String normalized = normalizeAgency(agency);
        // The blank-name check comes before the operator check, so an empty or null agency name is
        // refused even for an operator.
        if (normalized.isEmpty()) return false;
        return (DATA.allowOps && p.method_5687(2))
            || DATA.serviceAgencyUuids.getOrDefault(normalized, Set.of()).contains(p.method_5667().toString());
    }

    /** Any agency user, core or service agency. */
    public static boolean canUseAnyAgency(class_3222 p) {
        // The operator path returns before the id is built. After that, the seven core sets are
        // checked first and then each service agency's members.
        if (DATA.allowOps && p.method_5687(2)) return true;
        String id = p.method_5667().toString();
        if (DATA.jpjUuids.contains(id)
                || DATA.polisUuids.contains(id)
                || DATA.jpnUuids.contains(id)
            || DATA.lhdnUuids.contains(id)
            || DATA.sispaUuids.contains(id)
            || DATA.sevenEUuids.contains(id)
            || DATA.pokemonLeagueUuids.contains(id)) {
            return true;
        }
        // A null member set is skipped here, though load and normalizeData already replace nulls.
        for (Set<String> members : DATA.serviceAgencyUuids.values()) {
            if (members != null && members.contains(id)) return true;
        }
        return false;
    }

    /**
     * Any non-empty name is accepted, because normalizeAgency passes unknown names through. For
     * example, "Fire Dept" creates the agency "fire_dept". A new member gets rank 1, and an
     * existing rank is kept.
     */
    public static void addServiceAgency(String agency, UUID uuid) {
        String normalized = normalizeAgency(agency);
        if (normalized.isEmpty()) return;
        String id = uuid.toString();
        DATA.serviceAgencyUuids.computeIfAbsent(normalized, k -> new HashSet<>()).add(id);
        DATA.serviceAgencyRanks.computeIfAbsent(normalized, k -> new HashMap<>()).putIfAbsent(id, 1);
        save();
    }

    /**
     * Clears membership, leadership and rank together, so no leader or rank is left for a removed
     * member.
     */
    public static void removeServiceAgency(String agency, UUID uuid) {
        String normalized = normalizeAgency(agency);
        if (normalized.isEmpty()) return;
        String id = uuid.toString();
        DATA.serviceAgencyUuids.computeIfAbsent(normalized, k -> new HashSet<>()).remove(id);
        DATA.serviceAgencyLeaderUuids.computeIfAbsent(normalized, k -> new HashSet<>()).remove(id);
        DATA.serviceAgencyRanks.computeIfAbsent(normalized, k -> new HashMap<>()).remove(id);
        save();
    }

    /**
     * Returns an empty set for a blank name or an unknown agency, and otherwise an unmodifiable
     * copy.
     */
    public static Set<String> listServiceAgency(String agency) {
        String normalized = normalizeAgency(agency);
        if (normalized.isEmpty()) return Set.of();
        return Set.copyOf(DATA.serviceAgencyUuids.getOrDefault(normalized, Set.of()));
    }

    /**
     * Allows operators, subject to allowOps, or leaders of that agency. Being an ordinary member
     * is not enough.
     */
    public static boolean canManageServiceAgency(class_3222 p, String agency) {
        String normalized = normalizeAgency(agency);
        if (normalized.isEmpty()) return false;
        if (DATA.allowOps && p.method_5687(2)) return true;
        return DATA.serviceAgencyLeaderUuids.getOrDefault(normalized, Set.of()).contains(p.method_5667().toString());
    }

    /**
     * Unlike canManageServiceAgency, this has no operator bypass and reports only what is recorded
     * in the leader set.
     */
    public static boolean isServiceAgencyLeader(class_3222 p, String agency) {
        String normalized = normalizeAgency(agency);
        if (normalized.isEmpty()) return false;
        return DATA.serviceAgencyLeaderUuids.getOrDefault(normalized, Set.of()).contains(p.method_5667().toString());
    }

    /**
     * The player is made a member, with rank 1 unless a rank already exists, before the leader
     * flag is changed, which keeps every leader a member. Clearing the flag keeps the player's
     * membership and rank.
     */
    public static void setServiceAgencyLeader(String agency, UUID uuid, boolean leader) {
        String normalized = normalizeAgency(agency);
        if (normalized.isEmpty()) return;
        String id = uuid.toString();
        DATA.serviceAgencyUuids.computeIfAbsent(normalized, k -> new HashSet<>()).add(id);
        DATA.serviceAgencyRanks.computeIfAbsent(normalized, k -> new HashMap<>()).putIfAbsent(id, 1);
        Set<String> leaders = DATA.serviceAgencyLeaderUuids.computeIfAbsent(normalized, k -> new HashSet<>());
        if (leader) {
            leaders.add(id);
        } else {
            leaders.remove(id);
        }
        save();
    }

    /**
     * Returns 0 for a blank name, an unknown agency or an id with no rank, which is below the
     * stored range of 1..10.
     */
    public static int getServiceAgencyRank(String agency, UUID uuid) {
        String normalized = normalizeAgency(agency);
        if (normalized.isEmpty()) return 0;
        return DATA.serviceAgencyRanks.getOrDefault(normalized, Map.of()).getOrDefault(uuid.toString(), 0);
    }

    /**
     * For a non-member the rank read is 0, so this sets rank 1 and adds them as a member. At rank
     * 10 the result stays 10.
     */
    public static int promoteServiceAgency(String agency, UUID uuid) {
        return setServiceAgencyRank(agency, uuid, Math.min(10, getServiceAgencyRank(agency, uuid) + 1));
    }

    /**
     * Never goes below 1, so a rank-1 member stays at 1. For a non-member, max(1, -1) gives 1, so
     * they are added as a member at rank 1.
     */
    public static int demoteServiceAgency(String agency, UUID uuid) {
        return setServiceAgencyRank(agency, uuid, Math.max(1, getServiceAgencyRank(agency, uuid) - 1));
    }

    /**
     * Returns the rank actually stored, after clamping, so callers can report it. It returns 0
     * with no save only when the name is blank.
     */
    public static int setServiceAgencyRank(String agency, UUID uuid, int rank) {
        String normalized = normalizeAgency(agency);
        if (normalized.isEmpty()) return 0;
        // For example, a requested rank of 15 is stored as 10, and 0 is stored as 1.
        int safe = Math.max(1, Math.min(10, rank));
        String id = uuid.toString();
        // Setting a rank also grants membership, which keeps ranks limited to members just as
        // normalizeData does.
        DATA.serviceAgencyUuids.computeIfAbsent(normalized, k -> new HashSet<>()).add(id);
        DATA.serviceAgencyRanks.computeIfAbsent(normalized, k -> new HashMap<>()).put(id, safe);
        save();
        return safe;
    }

    /**
     * Map.copyOf gives an unmodifiable snapshot of id to rank, or an empty map for a blank name or
     * an unknown agency.
     */
    public static Map<String, Integer> listServiceAgencyRanks(String agency) {
        String normalized = normalizeAgency(agency);
        if (normalized.isEmpty()) return Map.of();
        return Map.copyOf(DATA.serviceAgencyRanks.getOrDefault(normalized, Map.of()));
    }

    public static Set<String> listServiceAgencyLeaders(String agency) {
        String normalized = normalizeAgency(agency);
        if (normalized.isEmpty()) return Set.of();
        return Set.copyOf(DATA.serviceAgencyLeaderUuids.getOrDefault(normalized, Set.of()));
    }

    /**
     * True only for names that fold into one of the seven canonical core keys.
     */
    public static boolean isCoreAgency(String agency) {
        return !normalizeCoreAgency(agency).isEmpty();
    }

    /**
     * Cleans the name the same way normalizeAgency does, then maps aliases and returns "" for
     * anything that is not a core agency.
     */
    public static String normalizeCoreAgency(String agency) {
        if (agency == null) return "";
        // Only '-' and ' ' become '_'. For example, " Pokemon-League " becomes "pokemon_league"
        // and then "pokemon", while '/' is kept, so "lhdn/ssm" is listed as its own alias.
        String v = agency.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (v.equals("pdrk")) v = "polis";
        if (v.equals("sevene")) v = "7e";
        if (v.equals("pokemon_league")) v = "pokemon";
        // Several tax and registry aliases all fold into "lhdn".
        if (v.equals("tax") || v.equals("ssm") || v.equals("lhdn_ssm") || v.equals("lhdn/ssm") || v.equals("lhdnssm")) {
            v = "lhdn";
        }
        if (v.equals("siap")) v = "sispa";
        // The switch lets only the seven canonical keys through, so callers can use a non-empty
        // result directly as a key in the core maps.
        return switch (v) {
            case "jpn", "jpj", "polis", "lhdn", "sispa", "7e", "pokemon" -> v;
            default -> "";
        };
    }

    /**
     * Core management rights come from the core leader map, not from the flat member sets, with
     * the same operator bypass as the other checks.
     */
    public static boolean canManageCoreAgency(class_3222 p, String agency) {
        String normalized = normalizeCoreAgency(agency);
        if (normalized.isEmpty()) return false;
        if (DATA.allowOps && p.method_5687(2)) return true;
        return DATA.coreAgencyLeaderUuids.getOrDefault(normalized, Set.of()).contains(p.method_5667().toString());
    }

    /**
     * The switch adds the player to the matching flat set first, so a core leader can always use
     * the agency. Clearing the flag later keeps that membership.
     */
    public static void setCoreAgencyLeader(String agency, UUID uuid, boolean leader) {
        String normalized = normalizeCoreAgency(agency);
        if (normalized.isEmpty()) return;
        String id = uuid.toString();
        switch (normalized) {
            case "jpn" -> DATA.jpnUuids.add(id);
            case "jpj" -> DATA.jpjUuids.add(id);
            case "polis" -> DATA.polisUuids.add(id);
            case "lhdn" -> DATA.lhdnUuids.add(id);
            case "sispa" -> DATA.sispaUuids.add(id);
            case "7e" -> DATA.sevenEUuids.add(id);
            case "pokemon" -> DATA.pokemonLeagueUuids.add(id);
            default -> {
            }
        }
        // A leader gets rank 1 unless a rank is already stored.
        DATA.coreAgencyRanks.computeIfAbsent(normalized, k -> new HashMap<>()).putIfAbsent(id, 1);
        Set<String> leaders = DATA.coreAgencyLeaderUuids.computeIfAbsent(normalized, k -> new HashSet<>());
        if (leader) {
            leaders.add(id);
        } else {
            leaders.remove(id);
        }
        save();
    }

    /**
     * Returns 0 when there is no rank. This includes members who are in a flat set but have no
     * rank entry.
     */
    public static int getCoreAgencyRank(String agency, UUID uuid) {
        String normalized = normalizeCoreAgency(agency);
        if (normalized.isEmpty()) return 0;
        return DATA.coreAgencyRanks.getOrDefault(normalized, Map.of()).getOrDefault(uuid.toString(), 0);
    }

    /**
     * Like setServiceAgencyRank, this clamps to 1..10, adds the player to the core set named by
     * the normalized key, and returns the stored value, or 0 for a name that is not a core agency.
     */
    public static int setCoreAgencyRank(String agency, UUID uuid, int rank) {
        String normalized = normalizeCoreAgency(agency);
        if (normalized.isEmpty()) return 0;
        int safe = Math.max(1, Math.min(10, rank));
        String id = uuid.toString();
        switch (normalized) {
            case "jpn" -> DATA.jpnUuids.add(id);
            case "jpj" -> DATA.jpjUuids.add(id);
            case "polis" -> DATA.polisUuids.add(id);
            case "lhdn" -> DATA.lhdnUuids.add(id);
            case "sispa" -> DATA.sispaUuids.add(id);
            case "7e" -> DATA.sevenEUuids.add(id);
            case "pokemon" -> DATA.pokemonLeagueUuids.add(id);
            default -> {
            }
        }
        DATA.coreAgencyRanks.computeIfAbsent(normalized, k -> new HashMap<>()).put(id, safe);
        save();
        return safe;
    }

    /**
     * Starting from 0 when there is no rank, one promotion gives rank 1 and also adds the player
     * to the core set. Each step is capped at 10.
     */
    public static int promoteCoreAgency(String agency, UUID uuid) {
        return setCoreAgencyRank(agency, uuid, Math.min(10, getCoreAgencyRank(agency, uuid) + 1));
    }

    public static int demoteCoreAgency(String agency, UUID uuid) {
        return setCoreAgencyRank(agency, uuid, Math.max(1, getCoreAgencyRank(agency, uuid) - 1));
    }

    /**
     * Returns an unmodifiable copy of id to rank, or an empty map when the name is not a core
     * agency.
     */
    public static Map<String, Integer> listCoreAgencyRanks(String agency) {
        String normalized = normalizeCoreAgency(agency);
        if (normalized.isEmpty()) return Map.of();
        return Map.copyOf(DATA.coreAgencyRanks.getOrDefault(normalized, Map.of()));
    }

    public static Set<String> listCoreAgencyLeaders(String agency) {
        String normalized = normalizeCoreAgency(agency);
        if (normalized.isEmpty()) return Set.of();
        return Set.copyOf(DATA.coreAgencyLeaderUuids.getOrDefault(normalized, Set.of()));
    }

    /**
     * Cleans the name as normalizeCoreAgency does, but returns the cleaned name for anything it
     * doesn't recognize, so any non-blank name is a valid service-agency key. A null or all-blank
     * name gives "", which every caller treats as a refusal.
     */
    private static String normalizeAgency(String agency) {
        if (agency == null) return "";
        String v = agency.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        // Several different aliases map to one key. For example, "Lawyer" and "judge" both become
        // "mahkamah", so members filed under either share one set.
        if (v.equals("judge") || v.equals("hakim") || v.equals("judiciary")) return "mahkamah";
        if (v.equals("peguam") || v.equals("lawyer") || v.equals("advocate")) return "mahkamah";
        if (v.equals("bank") || v.equals("banker")) return "bank";
        if (v.equals("lhdn") || v.equals("ssm") || v.equals("lhdn/ssm") || v.equals("lhdnssm") || v.equals("tax")) return "lhdn";
        if (v.equals("sispa") || v.equals("siap")) return "sispa";
        if (v.equals("medic") || v.equals("klinik") || v.equals("jkrk") || v.equals("hospital")) return "medic";
        if (v.equals("jakim") || v.equals("jark") || v.equals("jakim_masjid") || v.equals("masjid")) return "masjid";
        // For example, "Real Estate" becomes "real_estate" and then "perumahan".
        if (v.equals("real_estate") || v.equals("realestate") || v.equals("re") || v.equals("housing")) return "perumahan";
        if (v.equals("pru") || v.equals("election") || v.equals("pegawai_undi") || v.equals("pegawaiundi") || v.equals("spr")) return "pru";
        if (v.equals("workshop") || v.equals("towing") || v.equals("tow") || v.equals("mechanic")) return "bengkel";
        if (v.equals("logistik") || v.equals("logistic") || v.equals("llm") || v.equals("supplier") || v.equals("pembekal")) return "logistik";
        if (v.equals("rkstar") || v.equals("rk_star") || v.equals("media_rkstar") || v.equals("wartawan")) return "rkstar";
        // Falls through to the cleaned input, so an alias missing from these checks becomes a
        // separate agency of its own.
        return v;
    }

    // ================= data model =================

    private static final class Data {
        /**
         * When true, any player for whom p.method_5687(2) holds passes every use and manage check
         * except isServiceAgencyLeader. It defaults to true when the file leaves it out.
         */
        boolean allowOps = true;
        /**
         * The core member sets hold UUID strings, one set per fixed agency, and are read directly
         * by the canUse checks.
         */
        Set<String> jpjUuids        = new HashSet<>();
        Set<String> polisUuids      = new HashSet<>();
        Set<String> jpnUuids        = new HashSet<>();
        Set<String> lhdnUuids       = new HashSet<>();
        Set<String> sispaUuids      = new HashSet<>();
        Set<String> sevenEUuids     = new HashSet<>();
        Set<String> pokemonLeagueUuids = new HashSet<>();
        /**
         * Maps a normalized service-agency name to its member ids. normalizeData rebuilds it on
         * load so that only canonical keys remain.
         */
        Map<String, Set<String>> serviceAgencyUuids = new HashMap<>();
        Map<String, Set<String>> serviceAgencyLeaderUuids = new HashMap<>();
        /**
         * Maps an agency to a map of id to rank, where ranks lie in 1..10 and are kept only for
         * members.
         */
        Map<String, Map<String, Integer>> serviceAgencyRanks = new HashMap<>();
        /**
         * Core leaders and ranks are keyed by the values normalizeCoreAgency returns, such as "7e"
         * and "pokemon", rather than by the field names.
         */
        Map<String, Set<String>> coreAgencyLeaderUuids = new HashMap<>();
        Map<String, Map<String, Integer>> coreAgencyRanks = new HashMap<>();
    }
}
