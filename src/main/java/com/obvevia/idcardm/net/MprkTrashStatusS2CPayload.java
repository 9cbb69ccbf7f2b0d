/*
 * Carries an ok flag plus two strings, summary and status, under the ID mprk_trash_status. encode
 * writes the flag and then both strings with a bound of 256, and decode reads them in the same
 * order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record MprkTrashStatusS2CPayload(boolean ok, String summary, String status) implements class_8710 {
    public static final class_8710.class_9154<MprkTrashStatusS2CPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "mprk_trash_status"));
    public static final class_9139<class_9129, MprkTrashStatusS2CPayload> CODEC =
            new class_9139<class_9129, MprkTrashStatusS2CPayload>() {
                public MprkTrashStatusS2CPayload decode(class_9129 buf) {
                    return new MprkTrashStatusS2CPayload(
                            buf.readBoolean(),
                            buf.method_10800(256),
                            buf.method_10800(256)
                    );
                }

                public void encode(class_9129 buf, MprkTrashStatusS2CPayload payload) {
                    buf.method_52964(payload.ok());
                    // A null summary or status is written as an empty string, so the reader gets
                    // empty text rather than null for these two fields.
                    buf.method_10788(payload.summary() == null ? "" : payload.summary(), 256);
                    buf.method_10788(payload.status() == null ? "" : payload.status(), 256);
                }
            };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
