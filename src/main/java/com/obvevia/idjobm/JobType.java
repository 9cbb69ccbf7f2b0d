package com.obvevia.idjobm;

import java.util.Locale;

/**
 * RP jobs known to IDJobM. The id is the stable, lowercase key used in commands and JSON files;
 * display is the label shown in chat and on uniform pieces; color is the leather dye (RGB).
 */
public enum JobType {
    CITIZEN("citizen", "Citizen", 0xA06540),
    POLICE("police", "Polis", 0x1F2A5C),
    JPJ("jpj", "JPJ", 0x2B4C7E),
    JPN("jpn", "JPN", 0x5B7FA6),
    SEVENE("sevene", "7E", 0x00845A),
    FNB("fnb", "F&B", 0xF2F2F2),
    JKR("jkr", "JKR", 0xF57C00),
    MEDIC("medic", "Medic", 0xE8F1F5),
    MASJID("masjid", "Masjid", 0xF0EDE4),
    POKEMON("pokemon", "Pokemon", 0xE3350D);

    private final String id;
    private final String display;
    private final int color;

    JobType(String id, String display, int color) {
        this.id = id;
        this.display = display;
        this.color = color;
    }

    public String id() {
        return id;
    }

    public String display() {
        return display;
    }

    public int color() {
        return color;
    }

    /**
     * Matches the id or the display label, ignoring case and surrounding spaces. Blank or unknown
     * input gives CITIZEN, never null.
     */
    public static JobType fromId(String raw) {
        if (raw == null || raw.isBlank()) {
            return CITIZEN;
        }
        String key = raw.trim().toLowerCase(Locale.ROOT);
        for (JobType job : values()) {
            if (job.id.equals(key) || job.display.toLowerCase(Locale.ROOT).equals(key)) {
                return job;
            }
        }
        return CITIZEN;
    }
}
