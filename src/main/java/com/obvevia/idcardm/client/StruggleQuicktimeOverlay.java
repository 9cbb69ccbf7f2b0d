/*
 * Runs a timed key-press prompt on the client as static state. show starts or ends it from a
 * server payload. tick counts down and checks six movement keys on each call, and render draws a
 * small box at the top centre while the prompt is active. A press of the key named by promptKey
 * sends a StruggleQuicktimeInputC2SPayload and ends the prompt, so at most one input goes out per
 * show. progress and targetProgress come only from the payload and are just displayed. The
 * *WasDown flags keep each key's state from the previous active tick, so holding a key sends at
 * most once.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.StruggleQuicktimeInputC2SPayload;
import com.obvevia.idcardm.net.StruggleQuicktimeS2CPayload;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class StruggleQuicktimeOverlay {
    private static boolean active;
    private static String promptKey = "";
    private static int secondsLeft;
    private static int ticksUntilSecond;
    private static int progress;
    private static int targetProgress;
    private static boolean upWasDown;
    private static boolean leftWasDown;
    private static boolean downWasDown;
    private static boolean rightWasDown;
    private static boolean jumpWasDown;
    private static boolean shiftWasDown;

    private StruggleQuicktimeOverlay() {
    }

    public static void show(StruggleQuicktimeS2CPayload payload) {
        if (payload == null || !payload.active()) {
            clear();
            return;
        }
        active = true;
        // Trimmed and upper-cased so " w " matches the "W" label in tick; a null key becomes empty
        // and matches none of the six labels.
        promptKey = payload.promptKey() == null ? "" : payload.promptKey().trim().toUpperCase();
        // Negative seconds and progress are raised to 0 and the target to at least 1;
        // ticksUntilSecond restarts at 20 so the first second lasts a full 20 ticks.
        secondsLeft = Math.max(0, payload.secondsLeft());
        ticksUntilSecond = 20;
        progress = Math.max(0, payload.progress());
        targetProgress = Math.max(1, payload.targetProgress());
    }

    public static void tick(class_310 client) {
        // Does nothing while inactive or while field_1724 or field_1690 is null.
        if (!active || client == null || client.field_1724 == null || client.field_1690 == null) {
            return;
        }
        ticksUntilSecond--;
        // Example: with secondsLeft 3, ticks 20, 40 and 60 lower it to 2, 1 and 0, and the check
        // below ends the prompt on tick 60 before any key is read. A payload with secondsLeft 0
        // ends on its first tick.
        if (ticksUntilSecond <= 0) {
            ticksUntilSecond = 20;
            secondsLeft = Math.max(0, secondsLeft - 1);
        }
        if (secondsLeft <= 0) {
            // Only active is cleared; the other fields keep their values until the next show or
            // clear.
            active = false;
            return;
        }
        // Each label is compared with promptKey, so only "W", "A", "S", "D", "SPACE" or "SHIFT"
        // can ever match.
        checkKey(client.field_1690.field_1894, "W", upWasDown, v -> upWasDown = v);
        checkKey(client.field_1690.field_1913, "A", leftWasDown, v -> leftWasDown = v);
        checkKey(client.field_1690.field_1881, "S", downWasDown, v -> downWasDown = v);
        checkKey(client.field_1690.field_1849, "D", rightWasDown, v -> rightWasDown = v);
        checkKey(client.field_1690.field_1903, "SPACE", jumpWasDown, v -> jumpWasDown = v);
        checkKey(client.field_1690.field_1832, "SHIFT", shiftWasDown, v -> shiftWasDown = v);
    }

    public static void render(class_332 guiGraphics) {
        if (!active) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1772 == null) {
            return;
        }
        int width = 176;
        int height = 42;
        // Centred horizontally using method_4486 of method_22683, 10 from the top.
        int left = (mc.method_22683().method_4486() - width) / 2;
        int top = 10;
        guiGraphics.method_25294(left - 2, top - 2, left + width + 2, top + height + 2, 0xFF141619);
        guiGraphics.method_25294(left, top, left + width, top + height, 0xE01E252C);
        guiGraphics.method_25294(left, top, left + width, top + 14, 0xCC7E2318);
        guiGraphics.method_25300(mc.field_1772, "STRUGGLE QUICKTIME", left + (width / 2), top + 3, 0xFFFFFF);
        guiGraphics.method_25300(mc.field_1772, "Tekan: " + promptKey + "  (" + secondsLeft + "s)", left + (width / 2), top + 19, 0xFFEAAE);
        guiGraphics.method_25300(mc.field_1772, "Progress: " + progress + "/" + targetProgress, left + (width / 2), top + 31, 0xD7F4FF);
    }

    private static void clear() {
        active = false;
        promptKey = "";
        secondsLeft = 0;
        ticksUntilSecond = 0;
        progress = 0;
        // Reset to 1, the same floor that show applies.
        targetProgress = 1;
        upWasDown = false;
        leftWasDown = false;
        downWasDown = false;
        rightWasDown = false;
        jumpWasDown = false;
        shiftWasDown = false;
    }

    // Sends the input once on the press edge of the prompted key, then ends the prompt.
    private static void checkKey(class_304 keyMapping, String logical, boolean wasDown, Consumer<Boolean> setWasDown) {
        // A null mapping counts as not pressed.
        boolean isDown = keyMapping != null && keyMapping.method_1434();
        if (isDown && !wasDown && active && logical.equals(promptKey)) {
            ClientPlayNetworking.send(new StruggleQuicktimeInputC2SPayload(logical));
            active = false;
        }
        // Stored on every call, even after a send, so a held key has to be seen released by an
        // active tick before it can match again.
        setWasDown.accept(isDown);
    }
}
