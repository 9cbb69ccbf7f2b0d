/*
 * Carries a client-to-server request to add a summons for a named player, along with a reason, an
 * amount and a due date. All four values travel as strings, and the CODEC does no parsing or range
 * check on amount or due date. IdCardPayloads registers its idcardm ID in the client-to-server
 * group.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record JpjAddSummonsC2SPayload(String targetPlayerName, String reason, String amount, String dueDate) implements class_8710 {
    public static final class_8710.class_9154<JpjAddSummonsC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "jpj_add_summons"));

    public static final class_9139<class_9129, JpjAddSummonsC2SPayload> CODEC = new class_9139<>() {
        @Override
        public JpjAddSummonsC2SPayload decode(class_9129 buf) {
            // The caps here, in order 64, 128, 32 and 64, must match encode field for field.
            return new JpjAddSummonsC2SPayload(
                    buf.method_10800(64),
                    buf.method_10800(128),
                    buf.method_10800(32),
                    buf.method_10800(64)
            );
        }

        @Override
        public void encode(class_9129 buf, JpjAddSummonsC2SPayload value) {
            // Each value is written with the same cap that its decode read uses.
            buf.method_10788(value.targetPlayerName(), 64);
            buf.method_10788(value.reason(), 128);
            buf.method_10788(value.amount(), 32);
            buf.method_10788(value.dueDate(), 64);
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
