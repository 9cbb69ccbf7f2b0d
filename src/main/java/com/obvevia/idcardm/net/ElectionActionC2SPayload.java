/*
 * A client-to-server election request with an action name plus fields for a target player, a
 * candidate uuid, display and flag names, two URLs and a details text. Encode passes every string
 * through safe, so unset fields travel as empty strings. Decode reads the eight strings back in
 * the same order and with the same limits. ID binds it to "idcardm:election_action".
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ElectionActionC2SPayload(
        String action,
        String targetPlayerName,
        String candidateUuid,
        String displayName,
        String flagName,
        String flagImageUrl,
        String photoUrl,
        String details
) implements class_8710 {
    public static final class_8710.class_9154<ElectionActionC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "election_action"));

    public static final class_9139<class_9129, ElectionActionC2SPayload> CODEC =
            new class_9139<>() {
                @Override
                public ElectionActionC2SPayload decode(class_9129 buf) {
                    // Reads follow component order. The two URL fields allow 1024, details allows
                    // 240, and the rest allow 32 or 40.
                    return new ElectionActionC2SPayload(
                            buf.method_10800(32),
                            buf.method_10800(32),
                            buf.method_10800(40),
                            buf.method_10800(40),
                            buf.method_10800(40),
                            buf.method_10800(1024),
                            buf.method_10800(1024),
                            buf.method_10800(240)
                    );
                }

                @Override
                public void encode(class_9129 buf, ElectionActionC2SPayload payload) {
                    // A receiver cannot tell a null field from an empty one, since safe maps both
                    // to "". This lets an action that needs no candidate leave those components
                    // null.
                    buf.method_10788(safe(payload.action()), 32);
                    buf.method_10788(safe(payload.targetPlayerName()), 32);
                    buf.method_10788(safe(payload.candidateUuid()), 40);
                    buf.method_10788(safe(payload.displayName()), 40);
                    buf.method_10788(safe(payload.flagName()), 40);
                    buf.method_10788(safe(payload.flagImageUrl()), 1024);
                    buf.method_10788(safe(payload.photoUrl()), 1024);
                    buf.method_10788(safe(payload.details()), 240);
                }
            };

    /**
     * Returns "" for null and any other value unchanged.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
