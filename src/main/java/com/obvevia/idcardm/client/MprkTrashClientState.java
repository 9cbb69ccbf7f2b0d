/*
 * Holds the last storage status the server sent, for client screens to read. apply replaces all
 * three values together and increments a version counter, which screens poll to learn that new
 * data has arrived.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.MprkTrashStatusS2CPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MprkTrashClientState {
    private static boolean ok;
    private static String summary = "";
    private static String status = "";
    private static int version;

    private MprkTrashClientState() {
    }

    public static void apply(MprkTrashStatusS2CPayload payload) {
        // A null payload resets the state to not-ok with empty text, but it still counts as an
        // update and bumps the version.
        ok = payload != null && payload.ok();
        summary = payload == null ? "" : payload.summary();
        status = payload == null ? "" : payload.status();
        version++;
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

    public static int version() {
        return version;
    }
}
