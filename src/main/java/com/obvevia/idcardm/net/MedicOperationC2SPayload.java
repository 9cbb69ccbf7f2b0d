/*
 * Bundles four strings (agency, targetPlayerName, operation, extra) into a record under the ID
 * medic_operation. The codec writes and reads them strictly by position, so the field order in
 * encode and decode is the whole format.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record MedicOperationC2SPayload(String agency, String targetPlayerName, String operation, String extra) implements class_8710 {
    public static final class_8710.class_9154<MedicOperationC2SPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "medic_operation"));
    public static final class_9139<class_9129, MedicOperationC2SPayload> CODEC =
            new class_9139<class_9129, MedicOperationC2SPayload>() {
                // Reads by position with bounds of 32, 64, 32 and 64. Each bound has to equal the
                // one encode uses for the same field, and a reordering on only one side would put,
                // for example, operation text into agency.
                public MedicOperationC2SPayload decode(class_9129 buf) {
                    return new MedicOperationC2SPayload(
                            buf.method_10800(32),
                            buf.method_10800(64),
                            buf.method_10800(32),
                            buf.method_10800(64)
                    );
                }

                public void encode(class_9129 buf, MedicOperationC2SPayload payload) {
                    buf.method_10788(payload.agency(), 32);
                    buf.method_10788(payload.targetPlayerName(), 64);
                    buf.method_10788(payload.operation(), 32);
                    buf.method_10788(payload.extra(), 64);
                }
            };

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
