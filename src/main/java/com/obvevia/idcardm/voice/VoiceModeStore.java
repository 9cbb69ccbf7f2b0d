/*
 * Keeps each player's voice mode in a JSON map from UUID string to mode id, held in memory and
 * written in full after every change. init resolves the file path and loads it, so it must run
 * before setMode writes. getMode and setMode work on the in-memory map under the class lock and
 * fall back to NORMAL when no valid mode is given or stored.
 */
package com.obvevia.idcardm.voice;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VoiceModeStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/VoiceModeStore");

    /**
     * Set by init; load and save both depend on it.
     */
    private static Path FILE;
    private static Data DATA = new Data();

    private VoiceModeStore() {
    }

    public static synchronized void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "voice_modes.json", "idcardm_voice_modes.json");
        load();
    }

    public static synchronized VoiceMode getMode(UUID playerId) {
        if (playerId == null) {
            return VoiceMode.NORMAL;
        }
        // fromInput is applied to the stored value, and a missing or unknown value falls back to
        // NORMAL.
        String stored = DATA.playerModes.get(playerId.toString());
        VoiceMode mode = VoiceMode.fromInput(stored);
        return mode == null ? VoiceMode.NORMAL : mode;
    }

    public static synchronized VoiceMode setMode(UUID playerId, VoiceMode mode) {
        // A null mode stores NORMAL. A null player id stores nothing but still returns the chosen
        // mode.
        VoiceMode next = mode == null ? VoiceMode.NORMAL : mode;
        if (playerId == null) {
            return next;
        }
        DATA.playerModes.put(playerId.toString(), next.id());
        // A failed write is only logged, and the in-memory value stays changed.
        save();
        return next;
    }

    private static synchronized void load() {
        try {
            // A missing file is not an error: it is created from the current data.
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.playerModes == null) {
                DATA.playerModes = new LinkedHashMap<>();
            }
            // Each stored value is rewritten to a known id, so "Shout" becomes "shouting" and
            // "yell" becomes "normal"; keys are left as read.
            DATA.playerModes.replaceAll((uuid, mode) -> normalize(mode));
        } catch (Exception e) {
            LOGGER.warn("Failed to load voice mode store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    private static synchronized void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save voice mode store to {}", FILE);
        }
    }

    /**
     * Null or unknown input maps to NORMAL's id, so every normalized value is one of the four mode
     * ids.
     */
    private static String normalize(String raw) {
        VoiceMode mode = VoiceMode.fromInput(raw == null ? "" : raw.toLowerCase(Locale.ROOT));
        return mode == null ? VoiceMode.NORMAL.id() : mode.id();
    }

    private static final class Data {
        Map<String, String> playerModes = new LinkedHashMap<>();
    }
}
