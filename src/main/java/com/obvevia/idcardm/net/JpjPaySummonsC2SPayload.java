/*
 * Carries a client-to-server request to pay summons for a named player, along with a payAll flag.
 * The CODEC writes the name and then the boolean, and reads them back in that order.
 * IdCardPayloads registers it with the other client-to-server types.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record JpjPaySummonsC2SPayload(String targetPlayerName, boolean payAll) implements class_8710 {
    public static final class_8710.class_9154<JpjPaySummonsC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "jpj_pay_summons"));

    public static final class_9139<class_9129, JpjPaySummonsC2SPayload> CODEC = new class_9139<>() {
        @Override
        public JpjPaySummonsC2SPayload decode(class_9129 buf) {
            return new JpjPaySummonsC2SPayload(
                    buf.method_10800(64),
                    buf.readBoolean()
            );
        }

        @Override
        public void encode(class_9129 buf, JpjPaySummonsC2SPayload value) {
            buf.method_10788(value.targetPlayerName(), 64);
            // The flag follows the string on the wire, so decode must read the string first, as it
            // does.
            buf.method_52964(value.payAll());
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
