/*
 * Holds the latest agency service query reply in static fields for client-side readers. apply
 * copies the payload, replaces null strings with empty ones and splits the entries text into
 * trimmed, non-empty lines; clear resets every field. The getters return the current list object,
 * and a later apply or clear swaps in a new list rather than changing the old one.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.AgencyServiceQueryS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class AgencyServiceQueryClientState {
    /**
     * Starts true, and clear sets it back to true, so before any reply or after a reset the state
     * reads as success.
     */
    private static boolean ok = true;
    private static String summary = "";
    private static String status = "";
    private static List<String> lines = new ArrayList<>();

    private AgencyServiceQueryClientState() {
    }

    public static void apply(AgencyServiceQueryS2CPayload payload) {
        ok = payload.ok();
        summary = payload.summary() == null ? "" : payload.summary();
        status = payload.statusText() == null ? "" : payload.statusText();
        // A new list each time, so a list a reader got earlier keeps its old contents.
        lines = new ArrayList<>();
        if (payload.entriesText() != null && !payload.entriesText().isBlank()) {
            // Blank lines are dropped after trimming, so "a\n  \nb " gives ["a", "b"].
            for (String line : payload.entriesText().split("\n")) {
                String trimmed = line == null ? "" : line.trim();
                if (!trimmed.isEmpty()) {
                    lines.add(trimmed);
                }
            }
        }
    }

    public static void clear() {
        ok = true;
        summary = "";
        status = "";
        lines = new ArrayList<>();
    }

    public static boolean ok() {
        return ok;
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
