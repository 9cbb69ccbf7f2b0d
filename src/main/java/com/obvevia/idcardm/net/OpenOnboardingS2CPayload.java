/*
 * Carries a required flag and four profile strings (rpName, birthday, nationality, heightCm) under
 * the ID open_onboarding. encode writes the flag and then the strings in record order, and decode
 * reads them back in that same order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record OpenOnboardingS2CPayload(boolean required, String rpName, String birthday, String nationality, String heightCm) implements class_8710 {
    public static final class_8710.class_9154<OpenOnboardingS2CPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "open_onboarding"));
    public static final class_9139<class_9129, OpenOnboardingS2CPayload> CODEC =
            new class_9139<class_9129, OpenOnboardingS2CPayload>() {
                // The bounds by position are 64, 32, 64 and 8. heightCm travels as text under a
                // bound of 8, so whatever the sender puts there has to fit. These bounds have to
                // stay equal to the ones encode passes.
                public OpenOnboardingS2CPayload decode(class_9129 buf) {
                    return new OpenOnboardingS2CPayload(
                            buf.readBoolean(),
                            buf.method_10800(64),
                            buf.method_10800(32),
                            buf.method_10800(64),
                            buf.method_10800(8)
                    );
                }

                public void encode(class_9129 buf, OpenOnboardingS2CPayload payload) {
                    buf.method_52964(payload.required());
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
