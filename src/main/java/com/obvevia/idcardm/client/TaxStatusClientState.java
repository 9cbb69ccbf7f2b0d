/*
 * Holds the most recent tax status reply in static fields: an ok flag, a summary, a status and the
 * non-blank lines split out of a newline-separated text. apply replaces all of them at once, and a
 * null payload resets them to false and empty values. lines() returns an immutable copy, so
 * callers cannot change the stored list.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.TaxStatusS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class TaxStatusClientState {
    private static boolean ok;
    private static String summary = "";
    private static String status = "";
    private static final List<String> lines = new ArrayList<>();

    private TaxStatusClientState() {
    }

    public static void apply(TaxStatusS2CPayload payload) {
        ok = payload != null && payload.ok();
        summary = payload == null ? "" : payload.summary();
        status = payload == null ? "" : payload.status();
        lines.clear();
        // A missing or blank text gives no lines. Lines made only of whitespace are dropped, so
        // they leave no empty rows.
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

    public static String summary() {
        return summary;
    }

    public static String status() {
        return status;
    }

    public static List<String> lines() {
        return List.copyOf(lines);
    }
}
