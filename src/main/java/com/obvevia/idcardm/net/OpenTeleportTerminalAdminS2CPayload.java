/*
 * Carries a dimensionId string, three int coordinates and three text settings (displayName,
 * accessMode, allowedPlayersCsv) under the ID open_terminal_admin. encode swaps each null string
 * for empty text before writing, so a null on the sending side arrives as "".
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record OpenTeleportTerminalAdminS2CPayload(
        String dimensionId,
        int x,
        int y,
        int z,
        String displayName,
        String accessMode,
        String allowedPlayersCsv
) implements class_8710 {
    public static final class_8710.class_9154<OpenTeleportTerminalAdminS2CPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "open_terminal_admin"));

    public static final class_9139<class_9129, OpenTeleportTerminalAdminS2CPayload> CODEC =
            new class_9139<class_9129, OpenTeleportTerminalAdminS2CPayload>() {
                public OpenTeleportTerminalAdminS2CPayload decode(class_9129 buf) {
                    // The coordinates are read with readInt as fixed-width ints between the
                    // dimension and displayName strings, and encode uses the matching int write at
                    // the same place. The string bounds are 128 for the dimension, 96 for the
                    // name, 16 for the access mode and 512 for the player list.
                    return new OpenTeleportTerminalAdminS2CPayload(
                            buf.method_10800(128),
                            buf.readInt(),
                            buf.readInt(),
                            buf.readInt(),
                            buf.method_10800(96),
                            buf.method_10800(16),
                            buf.method_10800(512)
                    );
                }

                public void encode(class_9129 buf, OpenTeleportTerminalAdminS2CPayload payload) {
                    buf.method_10788(payload.dimensionId() == null ? "" : payload.dimensionId(), 128);
                    buf.method_53002(payload.x());
                    buf.method_53002(payload.y());
                    buf.method_53002(payload.z());
                    buf.method_10788(payload.displayName() == null ? "" : payload.displayName(), 96);
                    buf.method_10788(payload.accessMode() == null ? "" : payload.accessMode(), 16);
                    // The player list travels as one string, so its whole text counts against the
                    // 512 bound.
                    buf.method_10788(payload.allowedPlayersCsv() == null ? "" : payload.allowedPlayersCsv(), 512);
                }
            };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
