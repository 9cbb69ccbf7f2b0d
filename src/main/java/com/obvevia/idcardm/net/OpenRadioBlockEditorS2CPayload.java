/*
 * Carries a long blockPos, a currentUrl string, volume and radius numbers, three toggles and a
 * selected index under the ID open_radio_block_editor. encode and decode walk the eight fields in
 * record order with the long first. Adding or moving a field therefore means changing both sides
 * at the same position, or every later value shifts.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record OpenRadioBlockEditorS2CPayload(
        long blockPos,
        String currentUrl,
        int volumePercent,
        int radiusMeters,
        boolean musicEnabled,
        boolean playAll,
        int selectedIndex,
        boolean loopEnabled
) implements class_8710 {
    public static final class_8710.class_9154<OpenRadioBlockEditorS2CPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "open_radio_block_editor"));

    public static final class_9139<class_9129, OpenRadioBlockEditorS2CPayload> CODEC =
            new class_9139<class_9129, OpenRadioBlockEditorS2CPayload>() {
                public OpenRadioBlockEditorS2CPayload decode(class_9129 buf) {
                    // The sequence is long, string, int, int, bool, bool, int, bool, with the
                    // booleans interleaved among the ints. It has to match encode's write order
                    // exactly.
                    return new OpenRadioBlockEditorS2CPayload(
                            buf.readLong(),
                            buf.method_10800(1024),
                            buf.method_10816(),
                            buf.method_10816(),
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.method_10816(),
                            buf.readBoolean()
                    );
                }

                public void encode(class_9129 buf, OpenRadioBlockEditorS2CPayload payload) {
                    buf.method_52974(payload.blockPos());
                    // A null URL is sent as empty text under the 1024 bound, so the reader gets ""
                    // rather than null.
                    buf.method_10788(payload.currentUrl() == null ? "" : payload.currentUrl(), 1024);
                    // No range checks happen in this codec: volumePercent, radiusMeters and
                    // selectedIndex arrive exactly as they were given.
                    buf.method_10804(payload.volumePercent());
                    buf.method_10804(payload.radiusMeters());
                    buf.method_52964(payload.musicEnabled());
                    buf.method_52964(payload.playAll());
                    buf.method_10804(payload.selectedIndex());
                    buf.method_52964(payload.loopEnabled());
                }
            };

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
