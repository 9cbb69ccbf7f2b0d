/*
 * Defines four voice modes, each with a stored id, a display name and the distance the voice
 * plugin applies, from 6 for WHISPER to 96 for BLAST. fromInput parses user text into one of them.
 */
package com.obvevia.idcardm.voice;

import java.util.Locale;

public enum VoiceMode {
    WHISPER("whisper", "Personal Whisper", 6.0),
    NORMAL("normal", "Normal", 16.0),
    SHOUTING("shouting", "Shouting", 40.0),
    BLAST("blast", "Blast", 96.0);

    private final String id;
    private final String displayName;
    private final double distance;

    VoiceMode(String id, String displayName, double distance) {
        this.id = id;
        this.displayName = displayName;
        this.distance = distance;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public double distance() {
        return distance;
    }

    /**
     * Null becomes empty, and input is trimmed and lowercased, so " Shout " gives SHOUTING. Each
     * mode's id is among the accepted words, so id() parses back to the same mode. Unknown or
     * empty text returns null, and callers supply their own fallback.
     */
    public static VoiceMode fromInput(String raw) {
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "whisper", "personal" -> WHISPER;
            case "normal", "default" -> NORMAL;
            case "shout", "shouting" -> SHOUTING;
            case "blast" -> BLAST;
            default -> null;
        };
    }
}
