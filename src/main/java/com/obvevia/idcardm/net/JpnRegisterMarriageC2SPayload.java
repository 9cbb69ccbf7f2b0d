/*
 * Carries a client-to-server marriage request. It holds an action string capped at 16, two player
 * names capped at 64 each, a date capped at 32 and notes capped at 256. The CODEC writes and reads
 * the fields in record order, and IdCardPayloads registers the ID in the client-to-server group.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record JpnRegisterMarriageC2SPayload(
        String action,
        String husbandPlayerName,
        String wifePlayerName,
        String marriageDate,
        String notes
) implements class_8710 {
    public static final class_8710.class_9154<JpnRegisterMarriageC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "jpn_register_marriage"));

    public static final class_9139<class_9129, JpnRegisterMarriageC2SPayload> CODEC = new class_9139<>() {
        @Override
        public JpnRegisterMarriageC2SPayload decode(class_9129 buf) {
            // action is read first, before the two names, matching encode. If only one side
            // changed this order, the husband name would land in the action slot.
            return new JpnRegisterMarriageC2SPayload(
                    buf.method_10800(16),
                    buf.method_10800(64),
                    buf.method_10800(64),
                    buf.method_10800(32),
                    buf.method_10800(256)
            );
        }

        @Override
        public void encode(class_9129 buf, JpnRegisterMarriageC2SPayload value) {
            buf.method_10788(value.action(), 16);
            buf.method_10788(value.husbandPlayerName(), 64);
            buf.method_10788(value.wifePlayerName(), 64);
            buf.method_10788(value.marriageDate(), 32);
            buf.method_10788(value.notes(), 256);
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
