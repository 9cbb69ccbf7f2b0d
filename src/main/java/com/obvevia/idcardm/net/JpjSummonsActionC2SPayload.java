/*
 * Carries a client-to-server summons action for a named player, with the name capped at 64 and the
 * action at 24. The CODEC does not check the action against any set of values. It only moves the
 * two strings, name first, and IdCardPayloads registers the ID for the client-to-server direction.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record JpjSummonsActionC2SPayload(String targetPlayerName, String action) implements class_8710 {
    public static final class_8710.class_9154<JpjSummonsActionC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "jpj_summons_action"));

    public static final class_9139<class_9129, JpjSummonsActionC2SPayload> CODEC = new class_9139<>() {
        @Override
        public JpjSummonsActionC2SPayload decode(class_9129 buf) {
            return new JpjSummonsActionC2SPayload(
                    buf.method_10800(64),
                    buf.method_10800(24)
            );
        }

        @Override
        public void encode(class_9129 buf, JpjSummonsActionC2SPayload value) {
            buf.method_10788(value.targetPlayerName(), 64);
            buf.method_10788(value.action(), 24);
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
