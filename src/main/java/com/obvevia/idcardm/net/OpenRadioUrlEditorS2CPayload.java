/*
 * Follows the same pattern as OpenRadioBlockEditorS2CPayload, but starts with an int slot instead
 * of a long position. It adds a personalMode flag after the URL and names the radius
 * publicRadiusMeters, giving nine fields under the ID open_radio_url_editor.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record OpenRadioUrlEditorS2CPayload(
        int slot,
        String currentUrl,
        boolean personalMode,
        int volumePercent,
        int publicRadiusMeters,
        boolean musicEnabled,
        boolean playAll,
        int selectedIndex,
        boolean loopEnabled
) implements class_8710 {
    public static final class_8710.class_9154<OpenRadioUrlEditorS2CPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "open_radio_url_editor"));
    public static final class_9139<class_9129, OpenRadioUrlEditorS2CPayload> CODEC =
            new class_9139<class_9129, OpenRadioUrlEditorS2CPayload>() {
                public OpenRadioUrlEditorS2CPayload decode(class_9129 buf) {
                    // The read order is slot, URL, personalMode, volume, radius, musicEnabled,
                    // playAll, selectedIndex, loopEnabled, and encode writes that same sequence.
                    // The extra flag shifts the later fields relative to the block variant, so the
                    // two codecs cannot read each other's data.
                    return new OpenRadioUrlEditorS2CPayload(
                            buf.method_10816(),
                            buf.method_10800(1024),
                            buf.readBoolean(),
                            buf.method_10816(),
                            buf.method_10816(),
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.method_10816(),
                            buf.readBoolean()
                    );
                }

                public void encode(class_9129 buf, OpenRadioUrlEditorS2CPayload payload) {
                    buf.method_10804(payload.slot());
                    // A null URL goes out as empty text under the 1024 bound.
                    buf.method_10788(payload.currentUrl() == null ? "" : payload.currentUrl(), 1024);
                    buf.method_52964(payload.personalMode());
                    // volumePercent, publicRadiusMeters and selectedIndex are written without
                    // range checks; the codec passes on whatever values it is given.
                    buf.method_10804(payload.volumePercent());
                    buf.method_10804(payload.publicRadiusMeters());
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
