/*
 * Stores each player's roleplay profile in a JSON file keyed by UUID string. init sets the path
 * and loads it, and load runs normalize to drop keys that are not UUIDs and to clean every field.
 * Write methods reach the shared static DATA through computeIfAbsent and rewrite the whole file on
 * each call. Readers get immutable ProfileSnapshot records, never the mutable Profile. isComplete,
 * isValidBirthday and isValidHeight hold the validation rules.
 */
package com.obvevia.idcardm.profile;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Player RP profile data used by UI + validation.
 */
public final class PlayerProfileStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter BIRTHDAY_FMT = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/PlayerProfileStore");

    private static Path FILE;
    private static Data DATA = new Data();

    private PlayerProfileStore() {}

    public static void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "player_profiles.json", "idcardm_player_profiles.json");
        load();
    }

    /**
     * Ensures there is a profile record for this player and keeps username in sync.
     */
    public static ProfileSnapshot ensurePlayer(class_3222 player) {
        String uuid = player.method_5667().toString();
        // The first call for a UUID creates an empty profile, so a record always exists
        // afterwards.
        Profile profile = DATA.byUuid.computeIfAbsent(uuid, ignored -> new Profile());

        // Keep username synced from server identity.
        String username = player.method_7334().getName();
        if (username != null && !username.isBlank()) {
            profile.username = username.trim();
            // RP name falls back to the username only while blank; a name the player chose is
            // kept.
            if (safeTrim(profile.rpName).isBlank()) profile.rpName = profile.username;
        }

        // Saves on every call, even if nothing changed, since a record may just have been created.
        save();
        return toSnapshot(profile);
    }

    public static ProfileSnapshot saveProfile(class_3222 player,
                                              String rpName,
                                              String birthday,
                                              String nationality,
                                              String heightCm) {
        String uuid = player.method_5667().toString();
        Profile profile = DATA.byUuid.computeIfAbsent(uuid, ignored -> new Profile());
        // The username is copied as returned, without the blank check ensurePlayer applies;
        // toSnapshot later trims it and maps null to "".
        profile.username = player.method_7334().getName();
        // Nothing is validated here, so a bad birthday is saved as typed and only isComplete later
        // rejects it.
        profile.rpName = safeTrim(rpName);
        profile.birthday = safeTrim(birthday);
        profile.nationality = safeTrim(nationality);
        // Height is stored as digits only, e.g. " 175 cm " becomes "175".
        profile.heightCm = normalizeHeight(heightCm);

        save();
        return toSnapshot(profile);
    }

    /**
     * Returns the player's preferred main role.
     * Empty string means none.
     */
    public static String preferredMainRole(class_3222 player) {
        if (player == null) return "";
        Profile profile = DATA.byUuid.get(player.method_5667().toString());
        // Normalized on read too, giving the same form setPreferredMainRole stores; no profile
        // gives "".
        return profile == null ? "" : normalizePreferredRole(profile.preferredMainRole);
    }

    /**
     * Persists the player's preferred main role.
     * Blank value clears the preference.
     */
    public static void setPreferredMainRole(class_3222 player, String rawRole) {
        if (player == null) return;
        String uuid = player.method_5667().toString();
        // Creates the profile if absent, so even clearing a role leaves a record for this player.
        Profile profile = DATA.byUuid.computeIfAbsent(uuid, ignored -> new Profile());
        String username = player.method_7334().getName();
        if (username != null && !username.isBlank()) profile.username = username.trim();
        // Example: " Street-Medic " is stored as "street_medic"; blank input stores "", which
        // clears the preference.
        profile.preferredMainRole = normalizePreferredRole(rawRole);
        save();
    }

    /**
     * True when RP name, a valid birthday, nationality and height are all filled in.
     */
    public static boolean isComplete(ProfileSnapshot snapshot) {
        if (snapshot == null) return false;
        // Relies on non-null fields, which toSnapshot guarantees for the snapshots it builds.
        return !snapshot.rpName().isBlank() &&
            isValidBirthday(snapshot.birthday()) &&
            !snapshot.nationality().isBlank() &&
            !snapshot.heightCm().isBlank();
    }

    public static boolean isValidBirthday(String birthday) {
        String value = safeTrim(birthday);
        if (value.isBlank()) return false;
        try {
            // STRICT resolving rejects calendar-impossible days, such as a 31st in a 30-day month,
            // and any text not in dd/MM/uuuu form; parse errors return false.
            LocalDate date = LocalDate.parse(value, BIRTHDAY_FMT);
            // Today counts as valid; only future dates fail, using the system default zone.
            return !date.isAfter(LocalDate.now());
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isValidHeight(String heightCm) {
        // Digits are extracted first, so "180cm" passes and "1,80" becomes 180.
        String normalized = normalizeHeight(heightCm);
        if (normalized.isBlank()) return false;
        try {
            // Digit strings too long for int make parseInt throw and are rejected; the accepted
            // range is 80 to 260 inclusive.
            int h = Integer.parseInt(normalized);
            return h >= 80 && h <= 260;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Finds a saved profile by Minecraft username (case-insensitive).
     */
    public static ProfileSnapshot findByPlayerName(MinecraftServer server, String rawName) {
        if (rawName == null || rawName.isBlank()) return null;
        String query = rawName.trim().toLowerCase(Locale.ROOT);

        // 1) If player is online, resolve by UUID and read the saved profile.
        class_3222 online = server.method_3760().method_14566(rawName.trim());
        if (online != null) {
            Profile profile = DATA.byUuid.get(online.method_5667().toString());
            if (profile == null) return null;
            return toSnapshot(profile);
        }

        // 2) Otherwise, look through saved profiles by exact Minecraft username (case-insensitive).
        for (Profile profile : DATA.byUuid.values()) {
            String username = safeTrim(profile.username);
            if (username.isBlank()) continue;
            if (username.equalsIgnoreCase(query)) {
                return toSnapshot(profile);
            }
        }
        return null;
    }

    /**
     * Finds a player's UUID (stored as a string) by exact Minecraft username (case-insensitive).
     */
    public static String findUuidByPlayerName(MinecraftServer server, String rawName) {
        if (rawName == null || rawName.isBlank()) return "";
        String query = rawName.trim();

        // 1) Prefer an online player if server is provided.
        if (server != null) {
            class_3222 online = server.method_3760().method_14566(query);
            if (online != null) {
                return online.method_5667().toString();
            }
        }

        // 2) Look through saved profiles (works for offline players too).
        for (java.util.Map.Entry<String, Profile> entry : DATA.byUuid.entrySet()) {
            if (entry == null || entry.getValue() == null) continue;
            String username = safeTrim(entry.getValue().username);
            if (username.isBlank()) continue;
            if (username.equalsIgnoreCase(query)) {
                // Returns the map key, which normalize or uuid.toString produced, so it parses as
                // a UUID; "" means not found.
                return safeTrim(entry.getKey());
            }
        }
        return "";
    }

    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                // A missing file is written out as an empty store.
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            // byUuid must be non-null before normalize iterates it; Gson leaves it null if the
            // JSON lacks it.
            if (DATA.byUuid == null) DATA.byUuid = new HashMap<>();
            normalize();
        } catch (Exception e) {
            LOGGER.warn("Failed to load player profile store from {}", FILE, e);
            // On any failure the path goes to keepUnreadable and the store starts empty.
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    private static void normalize() {
        // Fills a new map instead of editing in place, so bad entries can be skipped during
        // iteration.
        Map<String, Profile> clean = new HashMap<>();
        for (var entry : DATA.byUuid.entrySet()) {
            String uuid = safeTrim(entry.getKey());
            if (uuid.isBlank()) continue;
            try {
                // Only checks the format: a key such as "steve" is dropped.
                UUID.fromString(uuid);
            } catch (Exception ignored) {
                continue;
            }

            Profile p = entry.getValue();
            // A null profile under a valid key becomes an empty record rather than being dropped.
            if (p == null) p = new Profile();
            p.username = safeTrim(p.username);
            p.rpName = safeTrim(p.rpName);
            p.birthday = safeTrim(p.birthday);
            p.nationality = safeTrim(p.nationality);
            p.heightCm = normalizeHeight(p.heightCm);
            p.preferredMainRole = normalizePreferredRole(p.preferredMainRole);
            // Two keys that trim to the same UUID collapse; the later one in iteration order
            // replaces the earlier.
            clean.put(uuid, p);
        }
        DATA.byUuid = clean;
    }

    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save player profile store to {}", FILE);
        }
    }

    private static ProfileSnapshot toSnapshot(Profile profile) {
        if (profile == null) {
            return new ProfileSnapshot("", "", "", "", "");
        }
        return new ProfileSnapshot(
            safeTrim(profile.username),
            safeTrim(profile.rpName),
            safeTrim(profile.birthday),
            safeTrim(profile.nationality),
            normalizeHeight(profile.heightCm)
        );
    }

    private static String normalizeHeight(String raw) {
        // Removes "cm" anywhere, then every non-digit, so "-5" becomes "5" and text without digits
        // becomes "".
        String value = safeTrim(raw).toLowerCase(Locale.ROOT).replace("cm", "").trim();
        return value.replaceAll("[^0-9]", "");
    }

    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }

    private static String normalizePreferredRole(String raw) {
        // Lowercases and turns spaces and hyphens into underscores; other characters stay.
        return safeTrim(raw).toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    /**
     * Omits preferredMainRole, which is read through preferredMainRole(player) instead.
     */
    public record ProfileSnapshot(String username, String rpName, String birthday, String nationality, String heightCm) {}

    private static final class Data {
        Map<String, Profile> byUuid = new HashMap<>();
    }

    private static final class Profile {
        String username = "";
        String rpName = "";
        String birthday = "";
        String nationality = "";
        String heightCm = "";
        String preferredMainRole = "";
    }
}
