/*
 * A server-to-client reply listing HR staff: a success flag, a summary, the entries as one text
 * block, and a status text. The codec writes and reads these fields in the same order with
 * matching limits, and ID binds it to "idcardm:hr_staff_list".
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record HrStaffListS2CPayload(
        boolean ok,
        String summary,
        String entriesText,
        String statusText
) implements class_8710 {
    public static final class_8710.class_9154<HrStaffListS2CPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "hr_staff_list"));

    public static final class_9139<class_9129, HrStaffListS2CPayload> CODEC =
            new class_9139<>() {
                @Override
                public HrStaffListS2CPayload decode(class_9129 buf) {
                    // entriesText is capped at 8000 here, lower than the 12000 used for record
                    // pages. Summary and status both use 256.
                    return new HrStaffListS2CPayload(
                            buf.readBoolean(),
                            buf.method_10800(256),
                            buf.method_10800(8000),
                            buf.method_10800(256)
                    );
                }

                @Override
                public void encode(class_9129 buf, HrStaffListS2CPayload payload) {
                    // Strings are written without null-to-empty substitution, so the sender sets
                    // each of the three text fields directly.
                    buf.method_52964(payload.ok());
                    buf.method_10788(payload.summary(), 256);
                    buf.method_10788(payload.entriesText(), 8000);
                    buf.method_10788(payload.statusText(), 256);
                }
            };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
