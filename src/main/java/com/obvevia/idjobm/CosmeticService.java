/*
 * Keeps two per-player settings in one JSON file keyed by UUID string: a map of preset ids and a
 * set of players with height scaling turned on. The constructor loads the file once. Each setter
 * then rewrites the whole file at once through save, so memory and file match after every change.
 * Getters read memory only.
 */
package com.obvevia.idjobm;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-player cosmetic preset and height-scale switch, persisted so they survive restarts and are
 * re-broadcast on join.
 */
public final class CosmeticService {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/IDJobM/CosmeticService");
    private final Path file;
    /**
     * load replaces this object as a whole with what Gson parses from the file.
     */
    private Data data = new Data();

    public CosmeticService() {
        this.file = ConfigPathUtil.resolveWithLegacy("idjobm", "cosmetics.json", "idjobm_cosmetics.json");
        this.load();
    }

    /**
     * NONE (or null) removes the player's entry.
     */
    public void set(UUID player, CosmeticPreset preset) {
        if (player == null) {
            return;
        }
        if (preset == null || preset == CosmeticPreset.NONE) {
            // A removed entry reads back as NONE, because fromId turns null into NONE.
            this.data.presetByPlayer.remove(player.toString());
        } else {
            this.data.presetByPlayer.put(player.toString(), preset.id());
        }
        this.save();
    }

    public CosmeticPreset get(UUID player) {
        if (player == null) {
            return CosmeticPreset.NONE;
        }
        // A stored id that matches no preset also yields NONE.
        return CosmeticPreset.fromId(this.data.presetByPlayer.get(player.toString()));
    }

    public void setHeightScaleEnabled(UUID player, boolean on) {
        if (player == null) {
            return;
        }
        if (on) {
            this.data.heightScaleEnabled.add(player.toString());
        } else {
            this.data.heightScaleEnabled.remove(player.toString());
        }
        this.save();
    }

    /**
     * Off unless the player turned it on.
     */
    public boolean isHeightScaleEnabled(UUID player) {
        return player != null && this.data.heightScaleEnabled.contains(player.toString());
    }

    private void load() {
        try {
            if (!Files.exists(this.file)) {
                // On first run, an empty store is written so the file exists.
                this.save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(this.file), Data.class);
            // A file whose JSON is just null parses to null.
            this.data = loaded == null ? new Data() : loaded;
            // Both collections are restored if the parse left them null, because every setter and
            // getter uses them directly.
            if (this.data.presetByPlayer == null) {
                this.data.presetByPlayer = new HashMap<>();
            }
            if (this.data.heightScaleEnabled == null) {
                this.data.heightScaleEnabled = new HashSet<>();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load cosmetic store from {}", this.file, e);
            // After the file is handed to keepUnreadable, the store starts empty; the next
            // setter's save writes new state to the same path.
            ConfigPathUtil.keepUnreadable(this.file);
            this.data = new Data();
        }
    }

    private void save() {
        // writeAtomically reports failure as false instead of throwing, so only a warning is left
        // and the change stays in memory.
        if (!ConfigPathUtil.writeAtomically(this.file, GSON.toJson(this.data))) {
            LOGGER.warn("Failed to save cosmetic store to {}", this.file);
        }
    }

    /**
     * This is the serialized shape of the file; player UUIDs are stored as their string form.
     */
    private static final class Data {
        Map<String, String> presetByPlayer = new HashMap<>();
        Set<String> heightScaleEnabled = new HashSet<>();
    }
}
