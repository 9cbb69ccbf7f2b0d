/*
 * Carries a uiType and an optional targetName under the ID open_database_ui. The codec sends both
 * strings with a bound of 64, uiType first.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record OpenDatabaseUiS2CPayload(String uiType, String targetName) implements class_8710 {
    public static final class_8710.class_9154<OpenDatabaseUiS2CPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "open_database_ui"));

    /**
     * Lets callers that have no target leave it out. targetName becomes "", which encode writes
     * the same way it writes a null.
     */
    public OpenDatabaseUiS2CPayload(String uiType) {
        this(uiType, "");
    }

    public static final class_9139<class_9129, OpenDatabaseUiS2CPayload> CODEC =
            new class_9139<class_9129, OpenDatabaseUiS2CPayload>() {
                public OpenDatabaseUiS2CPayload decode(class_9129 buf) {
                    return new OpenDatabaseUiS2CPayload(buf.method_10800(64), buf.method_10800(64));
                }

                public void encode(class_9129 buf, OpenDatabaseUiS2CPayload payload) {
                    buf.method_10788(payload.uiType(), 64);
                    // A null targetName goes out as empty text, so decode builds the two-argument
                    // form with an empty string in that case.
                    buf.method_10788(payload.targetName() == null ? "" : payload.targetName(), 64);
                }
            };

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
