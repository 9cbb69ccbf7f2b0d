/*
 * A client-to-server request naming a mode and a target player name, bound to the
 * "idcardm:database_query" channel through ID. The codec writes the mode and then the name, and
 * reads them back in the same order, with limits 16 and 64 on both sides.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record DatabaseQueryC2SPayload(String mode, String targetPlayerName) implements class_8710 {
    public static final class_8710.class_9154<DatabaseQueryC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "database_query"));
    public static final class_9139<class_9129, DatabaseQueryC2SPayload> CODEC =
            new class_9139<>() {
                @Override
                public DatabaseQueryC2SPayload decode(class_9129 buf) {
                    // The constructor argument order is the read order: mode first, then
                    // targetPlayerName.
                    return new DatabaseQueryC2SPayload(buf.method_10800(16), buf.method_10800(64));
                }

                @Override
                public void encode(class_9129 buf, DatabaseQueryC2SPayload payload) {
                    // There is no null-to-empty substitution here, so both fields reach
                    // method_10788 exactly as the caller set them.
                    buf.method_10788(payload.mode(), 16);
                    buf.method_10788(payload.targetPlayerName(), 64);
                }
            };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
