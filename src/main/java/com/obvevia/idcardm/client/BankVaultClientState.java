/*
 * Keeps the latest bank vault summary reply in static fields. apply copies ok, replaces a null
 * summary or status with an empty string, and rebuilds the line list from the entries text,
 * skipping lines that are blank after trimming. There is no reset method, and ok starts false, so
 * until the first reply arrives readers see a failed state with empty text and no lines.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.BankVaultSummaryS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class BankVaultClientState {
    private static boolean ok;
    private static String summary = "";
    private static String status = "";
    private static List<String> lines = new ArrayList<>();

    private BankVaultClientState() {
    }

    public static void apply(BankVaultSummaryS2CPayload payload) {
        ok = payload.ok();
        summary = payload.summary() == null ? "" : payload.summary();
        status = payload.statusText() == null ? "" : payload.statusText();
        // Replaced rather than cleared, so a list returned by an earlier lines() call is left
        // unchanged.
        lines = new ArrayList<>();
        if (payload.entriesText() != null && !payload.entriesText().isBlank()) {
            // Splitting on \n and then trimming also strips a trailing \r, so "x\r\ny" gives ["x",
            // "y"].
            for (String line : payload.entriesText().split("\n")) {
                String trimmed = line == null ? "" : line.trim();
                if (!trimmed.isEmpty()) {
                    lines.add(trimmed);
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
        return lines;
    }
}
