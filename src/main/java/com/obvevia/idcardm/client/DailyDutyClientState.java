/*
 * Holds the most recent daily-duty status reply in static fields so that any screen can read it
 * while rendering. apply replaces every field at once. A null payload resets the flags to false
 * and the strings to empty.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.DailyDutyStatusS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class DailyDutyClientState {
    private static boolean ok;
    private static boolean claimable;
    private static boolean claimed;
    private static String agency = "";
    private static String summary = "";
    private static String status = "";
    private static final List<String> lines = new ArrayList<>();

    private DailyDutyClientState() {
    }

    public static void apply(DailyDutyStatusS2CPayload payload) {
        ok = payload != null && payload.ok();
        claimable = payload != null && payload.claimable();
        claimed = payload != null && payload.claimed();
        agency = payload == null ? "" : payload.agency();
        summary = payload == null ? "" : payload.summary();
        status = payload == null ? "" : payload.status();
        lines.clear();
        // The lines blob is split on newlines and blank pieces are dropped. For example, "a\n\nb"
        // gives the list [a, b]. A null or blank blob leaves the list empty.
        if (payload != null && payload.linesBlob() != null && !payload.linesBlob().isBlank()) {
            for (String line : payload.linesBlob().split("\n")) {
                if (!line.isBlank()) {
                    lines.add(line);
                }
            }
        }
    }

    public static boolean ok() {
        return ok;
    }

    public static boolean claimable() {
        return claimable;
    }

    public static boolean claimed() {
        return claimed;
    }

    public static String agency() {
        return agency;
    }

    public static String summary() {
        return summary;
    }

    public static String status() {
        return status;
    }

    /**
     * List.copyOf returns an unmodifiable copy, so callers cannot change the stored lines, and a
     * later apply does not change a list they already hold.
     */
    public static List<String> lines() {
        return List.copyOf(lines);
    }
}
