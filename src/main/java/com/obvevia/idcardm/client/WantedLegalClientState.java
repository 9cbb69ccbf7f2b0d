/*
 * Holds the latest legal-status data from the server in static fields. apply replaces all three
 * values on every call, and the accessors return whatever the last apply stored.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.WantedLegalStatusS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class WantedLegalClientState {
    private static String summary = "";
    private static String status = "";
    private static List<String> lines = new ArrayList<>();

    private WantedLegalClientState() {
    }

    /**
     * Null texts become empty. Entries are split on newlines, trimmed and blank ones dropped, so
     * "a\n\n b " gives ["a", "b"].
     */
    public static void apply(WantedLegalStatusS2CPayload payload) {
        summary = payload.summary() == null ? "" : payload.summary();
        status = payload.statusText() == null ? "" : payload.statusText();
        lines = new ArrayList<>();
        if (payload.entriesText() == null || payload.entriesText().isBlank()) {
            return;
        }
        for (String line : payload.entriesText().split("\n")) {
            String trimmed = line == null ? "" : line.trim();
            if (!trimmed.isEmpty()) {
                lines.add(trimmed);
            }
        }
    }

    public static String summary() {
        return summary;
    }

    public static String status() {
        return status;
    }

    /**
     * Returns the internal list itself, so a caller's changes show in later reads until the next
     * apply replaces it.
     */
    public static List<String> lines() {
        return lines;
    }
}
