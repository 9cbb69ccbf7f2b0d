package com.obvevia.idjobm;

import java.util.Locale;

/**
 * Wearable cosmetic looks synced to clients by id (see CosmeticPresetS2CPayload). NONE means no
 * cosmetic.
 */
public enum CosmeticPreset {
    NONE("none"),
    POLIS("polis"),
    JKR("jkr"),
    MEDIC("medic"),
    NIGHT_PATROL("night_patrol");

    private final String id;

    CosmeticPreset(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Case-insensitive; '-' and ' ' count as '_'. Blank or unknown input gives NONE, never null.
     */
    public static CosmeticPreset fromId(String raw) {
        if (raw == null || raw.isBlank()) {
            return NONE;
        }
        String key = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (CosmeticPreset preset : values()) {
            if (preset.id.equals(key)) {
                return preset;
            }
        }
        return NONE;
    }
}
