/*
 * Holds the last marriage statistics payload on the client in static fields. apply replaces all of
 * them at once, clear resets them, and screens read them through the getters.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.MarriageStatsS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MarriageStatsClientState {
    private static String summary = "";
    private static String status = "";
    private static boolean ok;
    private static List<String> lines = new ArrayList<>();

    private MarriageStatsClientState() {
    }

    public static void clear() {
        summary = "";
        status = "";
        ok = false;
        lines = new ArrayList<>();
    }

    public static void apply(MarriageStatsS2CPayload payload) {
        ok = payload.ok();
        // A null summary or status becomes "", so readers can call isEmpty() without checking for
        // null.
        summary = payload.summary() == null ? "" : payload.summary();
        status = payload.statusText() == null ? "" : payload.statusText();
        // A new list on each apply, so a list returned earlier by lines() keeps its old contents.
        lines = new ArrayList<>();
        if (payload.detailsText() != null && !payload.detailsText().isBlank()) {
            // Each line is trimmed and empty ones are dropped; " a\n\n b " gives [a, b].
            for (String line : payload.detailsText().split("\n")) {
                if (line == null) continue;
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
    }

    public static boolean ok() { return ok; }
    public static String summary() { return summary; }
    public static String status() { return status; }
    public static List<String> lines() { return lines; }
}
