/*
 * Holds the last reports payload from the server so client screens can read it. apply overwrites
 * all three values together, and the getters return them until the next payload arrives.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.PolisReportsS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class PolisReportsClientState {
    private static String summary = "";
    private static String status = "";
    private static List<String> lines = new ArrayList<>();

    private PolisReportsClientState() {
    }

    /**
     * Null fields become empty strings. The entries text is split on newlines, each line is
     * trimmed, and blank lines are dropped, so "a\n \n b" gives ["a", "b"]. A new list replaces
     * the old one, so a list returned earlier by lines() keeps its old contents.
     */
    public static void apply(PolisReportsS2CPayload payload) {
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

    public static List<String> lines() {
        return lines;
    }
}
