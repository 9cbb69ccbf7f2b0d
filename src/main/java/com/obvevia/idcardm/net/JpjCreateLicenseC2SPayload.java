/*
 * Carries a client-to-server request to create a license for a named player, with the expiry given
 * as text. Both fields are capped at 64. IdCardPayloads registers its ID in the client-to-server
 * group, and the CODEC writes and reads the two strings in record order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record JpjCreateLicenseC2SPayload(String targetPlayerName, String expiry) implements class_8710 {
    public static final class_8710.class_9154<JpjCreateLicenseC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "jpj_create_license"));

    public static final class_9139<class_9129, JpjCreateLicenseC2SPayload> CODEC = new class_9139<>() {
        @Override
        public JpjCreateLicenseC2SPayload decode(class_9129 buf) {
            // The target name is read first and the expiry second. Swapping the order on one side
            // alone would deliver the expiry as the player name.
            return new JpjCreateLicenseC2SPayload(
                    buf.method_10800(64),
                    buf.method_10800(64)
            );
        }

        @Override
        public void encode(class_9129 buf, JpjCreateLicenseC2SPayload value) {
            buf.method_10788(value.targetPlayerName(), 64);
            buf.method_10788(value.expiry(), 64);
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
