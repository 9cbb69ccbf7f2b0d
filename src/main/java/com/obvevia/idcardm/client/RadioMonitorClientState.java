/*
 * Keeps the latest radio monitor snapshot in static fields, which RadioMonitorScreen reads while
 * drawing. apply replaces both fields together, copying the line list. A null payload or a null
 * part becomes an empty list or empty summary, so the getters never return null.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.RadioMonitorSnapshotS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class RadioMonitorClientState {
    private static List<String> lines = new ArrayList<>();
    private static String summary = "";

    private RadioMonitorClientState() {}

    public static void apply(RadioMonitorSnapshotS2CPayload payload) {
        if (payload == null) {
            lines = new ArrayList<>();
            summary = "";
            return;
        }
        lines = payload.lines() == null ? new ArrayList<>() : new ArrayList<>(payload.lines());
        summary = payload.summary() == null ? "" : payload.summary();
    }

    public static List<String> lines() {
        return lines;
    }

    public static String summary() {
        return summary;
    }
}
