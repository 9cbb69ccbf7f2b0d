/*
 * Holds the newest HR list reply from the server in static fields, which HrManagementScreen reads
 * on every frame.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.HrStaffListS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class HrStaffClientState {
    private static String summary = "";
    private static String status = "";
    private static List<String> lines = new ArrayList<String>();

    private HrStaffClientState() {
    }

    /**
     * Replaces all three values from one payload, turning null texts into empty ones. Entries are
     * split on newlines, trimmed, and blank ones dropped, so "a\n\n b " yields ["a", "b"]. Each
     * call builds a fresh list, so a list obtained earlier is not changed.
     */
    public static void apply(HrStaffListS2CPayload payload) {
        summary = payload.summary() == null ? "" : payload.summary();
        status = payload.statusText() == null ? "" : payload.statusText();
        lines = new ArrayList<String>();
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
