/*
 * Holds the latest SISPA report list received from the server in static fields, which apply
 * replaces all at once and SispaReportsScreen reads on every frame. apply turns a null summary or
 * status into an empty string. It splits entriesText on newlines into trimmed, non-empty lines,
 * and a null or blank entriesText leaves an empty list.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.SispaReportsS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SispaReportsClientState {
    private static String summary = "";
    private static String status = "";
    private static List<String> lines = new ArrayList<>();

    private SispaReportsClientState() {}

    public static void apply(SispaReportsS2CPayload payload) {
        summary = payload.summary() == null ? "" : payload.summary();
        status = payload.statusText() == null ? "" : payload.statusText();
        lines = new ArrayList<>();
        if (payload.entriesText() == null || payload.entriesText().isBlank()) return;
        for (String line : payload.entriesText().split("\n")) {
            String trimmed = line == null ? "" : line.trim();
            if (!trimmed.isEmpty()) lines.add(trimmed);
        }
    }

    public static String summary() {
        return summary;
    }

    public static String status() {
        return status;
    }

    /**
     * Returns the stored list itself; apply swaps in a new list instead of clearing this one.
     */
    public static List<String> lines() {
        return lines;
    }
}
