/*
 * Carries a client-to-server request to register a business license for a named player. The
 * business name, category, registration date and notes all travel as capped text. The CODEC writes
 * the five strings in record order and decode rebuilds them in that same order. IdCardPayloads
 * registers the ID in the client-to-server group.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record JpnRegisterBusinessLicenseC2SPayload(
        String targetPlayerName,
        String businessName,
        String businessCategory,
        String registrationDate,
        String notes
) implements class_8710 {
    public static final class_8710.class_9154<JpnRegisterBusinessLicenseC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "jpn_register_business_license"));

    public static final class_9139<class_9129, JpnRegisterBusinessLicenseC2SPayload> CODEC = new class_9139<>() {
        @Override
        public JpnRegisterBusinessLicenseC2SPayload decode(class_9129 buf) {
            // Caps in order are 64, 96, 64, 32 and 256, with notes allowed the most text. The
            // registration date is plain text capped at 32, and the CODEC does no format check on
            // it.
            return new JpnRegisterBusinessLicenseC2SPayload(
                    buf.method_10800(64),
                    buf.method_10800(96),
                    buf.method_10800(64),
                    buf.method_10800(32),
                    buf.method_10800(256)
            );
        }

        @Override
        public void encode(class_9129 buf, JpnRegisterBusinessLicenseC2SPayload value) {
            buf.method_10788(value.targetPlayerName(), 64);
            buf.method_10788(value.businessName(), 96);
            buf.method_10788(value.businessCategory(), 64);
            buf.method_10788(value.registrationDate(), 32);
            buf.method_10788(value.notes(), 256);
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
