/*
 * Keeps radio settings per key (station, volume, range, playlist and playback flags) in a JSON map
 * and writes the whole map back after each change. init resolves the file and loads it, and must
 * run before put or remove, since both save to that path. put sanitizes its inputs and creates or
 * updates one entry, remove deletes one, and all returns a copy of the map.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RadioBlockStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/RadioBlockStore");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path FILE;
    private static Data DATA = new Data();

    private RadioBlockStore() {
    }

    public static void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "radio_blocks.json", "idcardm_radio_blocks.json");
        load();
    }

    public static Map<String, Entry> all() {
        if (DATA.entriesByKey == null) {
            DATA.entriesByKey = new HashMap<>();
        }
        // Copies the map but not the Entry objects, so changing a returned Entry alters stored
        // state without saving it until the next write.
        return new HashMap<>(DATA.entriesByKey);
    }

    public static void put(String key,
                           int station,
                           int volumePercent,
                           int radiusMeters,
                           String playlistSpec,
                           boolean musicEnabled,
                           boolean playAll,
                           int selectedIndex,
                           boolean loopEnabled) {
        if (key == null || key.isBlank()) {
            return;
        }
        if (DATA.entriesByKey == null) {
            DATA.entriesByKey = new HashMap<>();
        }
        // An existing entry is updated in place. The fresh Entry is used only for a new key,
        // though it is built on every call.
        Entry entry = DATA.entriesByKey.getOrDefault(key, new Entry());
        entry.station = Math.max(0, station);
        entry.volumePercent = Math.max(0, Math.min(100, volumePercent));
        // A radius of zero or less means the default 28, and the value is then clamped to 8..64.
        // For example, 0 gives 28, 3 gives 8 and 100 gives 64.
        entry.radiusMeters = Math.max(8, Math.min(64, radiusMeters <= 0 ? 28 : radiusMeters));
        entry.playlistSpec = playlistSpec == null ? "" : playlistSpec.trim();
        entry.musicEnabled = musicEnabled;
        entry.playAll = playAll;
        entry.selectedIndex = Math.max(0, selectedIndex);
        entry.loopEnabled = loopEnabled;
        DATA.entriesByKey.put(key, entry);
        save();
    }

    public static void remove(String key) {
        if (key == null || key.isBlank() || DATA.entriesByKey == null) {
            return;
        }
        // Writes only when a matching key was actually removed.
        if (DATA.entriesByKey.remove(key) != null) {
            save();
        }
    }

    /**
     * A missing file is created holding an empty map. An unreadable one is passed to
     * keepUnreadable and replaced in memory by an empty map.
     */
    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.entriesByKey == null) {
                DATA.entriesByKey = new HashMap<>();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load radio block store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save radio block store to {}", FILE);
        }
    }

    /**
     * Field defaults apply to entries created by put for new keys before its values overwrite
     * them.
     */
    public static final class Entry {
        public int station = 0;
        public int volumePercent = 70;
        public int radiusMeters = 28;
        public String playlistSpec = "";
        public boolean musicEnabled = true;
        public boolean playAll = true;
        public int selectedIndex = 0;
        public boolean loopEnabled = true;
    }

    private static final class Data {
        private Map<String, Entry> entriesByKey = new HashMap<>();
    }
}
