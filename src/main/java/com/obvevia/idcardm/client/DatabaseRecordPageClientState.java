/*
 * Holds one page of database-record results in static fields for client screens to read. apply
 * replaces every field from a server payload and splits the entries text into trimmed, non-empty
 * lines. clear restores the defaults, with ok set to true and everything else empty.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.DatabaseRecordPageS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class DatabaseRecordPageClientState {
    private static boolean ok = true;
    private static String mode = "";
    private static String summary = "";
    private static String status = "";
    private static List<String> lines = new ArrayList<>();

    private DatabaseRecordPageClientState() {
    }

    public static void apply(DatabaseRecordPageS2CPayload payload) {
        // The payload is dereferenced directly, so callers must never pass null. The nullable text
        // fields each fall back to "".
        ok = payload.ok();
        mode = payload.mode() == null ? "" : payload.mode();
        summary = payload.summary() == null ? "" : payload.summary();
        status = payload.statusText() == null ? "" : payload.statusText();
        // A new list is assigned rather than the old one cleared, so a list that lines() returned
        // earlier keeps its old contents.
        lines = new ArrayList<>();
        if (payload.entriesText() != null && !payload.entriesText().isBlank()) {
            for (String line : payload.entriesText().split("\n")) {
                // Each line is trimmed, and blank lines are dropped. For example, " a \n\n b"
                // gives [a, b].
                String trimmed = line == null ? "" : line.trim();
                if (!trimmed.isEmpty()) {
                    lines.add(trimmed);
                }
            }
        }
    }

    public static void clear() {
        ok = true;
        mode = "";
        summary = "";
        status = "";
        lines = new ArrayList<>();
    }

    public static boolean ok() {
        return ok;
    }

    public static String mode() {
        return mode;
    }

    public static String summary() {
        return summary;
    }

    public static String status() {
        return status;
    }

    /**
     * This returns the stored list itself, not a copy. The next apply or clear replaces the list
     * rather than changing it.
     */
    public static List<String> lines() {
        return lines;
    }
}
