/*
 * Carries a client-to-server request to register a citizen record for a named player. It sends
 * display name, job, birthday, nationality and height, all as capped strings. The CODEC writes the
 * six fields in record order and reads them back identically. IdCardPayloads registers the ID in
 * the client-to-server group.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record JpnRegisterCitizenC2SPayload(
        String targetPlayerName,
        String citizenDisplayName,
        String job,
        String birthday,
        String nationality,
        String heightCm
) implements class_8710 {
    public static final class_8710.class_9154<JpnRegisterCitizenC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "jpn_register_citizen"));

    public static final class_9139<class_9129, JpnRegisterCitizenC2SPayload> CODEC = new class_9139<>() {
        @Override
        public JpnRegisterCitizenC2SPayload decode(class_9129 buf) {
            // Six reads in record order, with caps of 64, 128, 128, 32, 64 and 8. heightCm is a
            // string capped at 8, so a height such as "175" travels as text, and this CODEC does
            // no number conversion.
            return new JpnRegisterCitizenC2SPayload(
                    buf.method_10800(64),
                    buf.method_10800(128),
                    buf.method_10800(128),
                    buf.method_10800(32),
                    buf.method_10800(64),
                    buf.method_10800(8)
            );
        }

        @Override
        public void encode(class_9129 buf, JpnRegisterCitizenC2SPayload value) {
            buf.method_10788(value.targetPlayerName(), 64);
            buf.method_10788(value.citizenDisplayName(), 128);
            buf.method_10788(value.job(), 128);
            buf.method_10788(value.birthday(), 32);
            buf.method_10788(value.nationality(), 64);
            buf.method_10788(value.heightCm(), 8);
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
