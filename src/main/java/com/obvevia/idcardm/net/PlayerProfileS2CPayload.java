/*
 * Pairs a targetPlayerName and a found flag with four profile strings (rpName, birthday,
 * nationality, heightCm) under the ID player_profile. encode writes the name first, then the flag,
 * then the four strings, and decode reads them in that same order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record PlayerProfileS2CPayload(
        String targetPlayerName,
        boolean found,
        String rpName,
        String birthday,
        String nationality,
        String heightCm
) implements class_8710 {
    public static final class_8710.class_9154<PlayerProfileS2CPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "player_profile"));
    public static final class_9139<class_9129, PlayerProfileS2CPayload> CODEC =
            new class_9139<class_9129, PlayerProfileS2CPayload>() {
                public PlayerProfileS2CPayload decode(class_9129 buf) {
                    // The profile strings use the same bounds as OpenOnboardingS2CPayload (64, 32,
                    // 64 and 8), so values that fit one payload fit the other. targetPlayerName is
                    // also bounded at 64.
                    return new PlayerProfileS2CPayload(
                            buf.method_10800(64),
                            buf.readBoolean(),
                            buf.method_10800(64),
                            buf.method_10800(32),
                            buf.method_10800(64),
                            buf.method_10800(8)
                    );
                }

                public void encode(class_9129 buf, PlayerProfileS2CPayload payload) {
                    buf.method_10788(payload.targetPlayerName(), 64);
                    buf.method_52964(payload.found());
                    buf.method_10788(payload.rpName(), 64);
                    buf.method_10788(payload.birthday(), 32);
                    buf.method_10788(payload.nationality(), 64);
                    buf.method_10788(payload.heightCm(), 8);
                }
            };

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
