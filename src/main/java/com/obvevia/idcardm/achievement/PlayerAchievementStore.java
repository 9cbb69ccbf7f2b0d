/*
 * Keeps a set of achievement ids for each player UUID string and stores it as pretty-printed JSON.
 * init resolves the file path and loads it into the static DATA once; unlock must run after it so
 * that save has a path. unlock normalizes the id and rewrites the whole file only when the id is
 * new for that player.
 */
package com.obvevia.idcardm.achievement;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlayerAchievementStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/PlayerAchievementStore");
    private static Path FILE;

    private static Data DATA = new Data();

    private PlayerAchievementStore() {}

    public static void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "achievements.json", "idcardm_achievements.json");
        load();
    }

    public static boolean unlock(UUID playerId, String achievementId) {
        if (playerId == null) {
            return false;
        }
        String id = normalizeId(achievementId);
        if (id.isEmpty()) {
            return false;
        }

        String key = playerId.toString();
        // Ids are normalized before lookup, so "  First Kill " and "first kill" both become
        // "first_kill" and count as one unlock.
        Set<String> set = DATA.byPlayer.computeIfAbsent(key, ignored -> new HashSet<>());
        // Saving only on a real add keeps repeated unlocks from rewriting the file; the return
        // value tells the caller whether this was the first unlock.
        boolean added = set.add(id);
        if (added) {
            save();
        }
        return added;
    }

    private static String normalizeId(String raw) {
        if (raw == null) {
            return "";
        }
        // Only spaces become underscores; tabs and hyphens inside the id are kept.
        return raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    private static void load() {
        try {
            // A missing file is created at once from the empty in-memory store.
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            // JSON with "byPlayer": null, or a player mapped to null, would leave nulls that
            // unlock's set.add cannot handle, so both are replaced with empty collections.
            if (DATA.byPlayer == null) {
                DATA.byPlayer = new HashMap<>();
            }
            for (Map.Entry<String, Set<String>> entry : DATA.byPlayer.entrySet()) {
                if (entry.getValue() == null) {
                    entry.setValue(new HashSet<>());
                }
            }
        } catch (Exception e) {
            // Any read or parse error drops to an empty store, and the next successful unlock
            // saves over this path.
            LOGGER.warn("Failed to load player achievement store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    private static void save() {
        // The whole store is serialized on every save; a failed write is only logged and the
        // in-memory change stays.
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save player achievement store to {}", FILE);
        }
    }

    private static final class Data {
        Map<String, Set<String>> byPlayer = new HashMap<>();
    }
}
