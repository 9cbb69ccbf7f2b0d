/*
 * Shows a short-lived "Now Playing" banner near the bottom of the screen in response to radio
 * control messages. onRadioControl sets the banner text and a countdown in ticks, tick lowers the
 * countdown by one per call, and render draws the banner only while the countdown is above zero.
 * All state is static, so a new message overwrites any banner already showing.
 */
package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class NowPlayingOverlay {
    private static int ticksLeft = 0;
    private static String title = "";
    private static String subtitle = "";

    private NowPlayingOverlay() {}

    public static void onRadioControl(String action, String url, int volumePercent) {
        String cmd = action == null ? "" : action.trim().toLowerCase();
        // A stop command, or a volume change to 0 or below, shows a short muted banner for 20
        // ticks with no subtitle.
        if ("stop".equals(cmd) || ("volume".equals(cmd) && volumePercent <= 0)) {
            ticksLeft = 20;
            title = "Now Playing: (Muted)";
            subtitle = "";
            return;
        }
        // Any command other than play or volume leaves the current banner as it is.
        if (!"play".equals(cmd) && !"volume".equals(cmd)) {
            return;
        }
        ticksLeft = 80; // ~4s
        title = "Now Playing";
        // The volume is clamped to 0..100 for display, so 150 is shown as 100%.
        subtitle = extractTrackLabel(url) + " | " + Math.max(0, Math.min(100, volumePercent)) + "%";
    }

    public static void tick() {
        if (ticksLeft > 0) {
            ticksLeft--;
        }
    }

    public static void render(class_332 guiGraphics) {
        if (ticksLeft <= 0) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1772 == null) {
            return;
        }
        int width = 220;
        int height = 34;
        // The banner is centred horizontally in the scaled window, with its bottom edge 42 pixels
        // above the bottom of the window.
        int left = (mc.method_22683().method_4486() - width) / 2;
        int top = mc.method_22683().method_4502() - height - 42;
        guiGraphics.method_25294(left - 1, top - 1, left + width + 1, top + height + 1, 0xCC0D1018);
        guiGraphics.method_25294(left, top, left + width, top + height, 0xD9212A36);
        guiGraphics.method_25300(mc.field_1772, title, left + width / 2, top + 6, 0xE8F1F8);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, mc.field_1772, subtitle, left + 8, top + 20, width - 16, 0xAEE6B7);
    }

    private static String extractTrackLabel(String raw) {
        if (raw == null || raw.isBlank()) {
            return "(No Track)";
        }
        // Only the first entry of a list separated by newlines, commas, semicolons or pipes is
        // used for the label. For "Intro<::>music/intro.ogg,next" the text before "<::>" gives
        // "Intro". For "<::>music/intro.ogg?v=2" the label part is blank, so the part after the
        // marker is used, cut at the last slash and at '?', which gives "intro.ogg".
        String first = raw.split("[\\n\\r,;|]")[0].trim();
        int sep = first.indexOf("<::>");
        if (sep >= 0) {
            String label = first.substring(0, sep).trim();
            if (!label.isBlank()) {
                return label;
            }
            first = first.substring(sep + 4).trim();
        }
        int slash = first.lastIndexOf('/');
        String tail = slash >= 0 ? first.substring(slash + 1) : first;
        int q = tail.indexOf('?');
        if (q >= 0) {
            tail = tail.substring(0, q);
        }
        // A value that ends in a slash leaves an empty tail, which is shown as "(Track)".
        return tail.isBlank() ? "(Track)" : tail;
    }
}
