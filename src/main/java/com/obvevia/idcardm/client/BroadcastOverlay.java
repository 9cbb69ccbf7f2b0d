/*
 * Shows one broadcast at a time as a banner near the top of the screen. show() copies and
 * normalises a payload, picks a header colour from its priority (rkstar always gets its own
 * colour), plays a throttled sound and sets a 120-call lifetime. tick() counts the lifetime down,
 * and render() draws only while it is above zero. A new broadcast replaces the previous one
 * outright.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.BroadcastMessageS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;

@Environment(EnvType.CLIENT)
public final class BroadcastOverlay {
    private static int ticksLeft;
    private static String title = "";
    private static String message = "";
    private static String footer = "";
    private static int headerColor = 0xCC385E7A;
    /**
     * Wall-clock time of the last sound played, used to keep sounds at least 1200 ms apart.
     */
    private static long lastSoundAtMs;

    private BroadcastOverlay() {
    }

    public static void show(BroadcastMessageS2CPayload payload) {
        if (payload == null) {
            return;
        }
        title = payload.title() == null ? "Broadcast" : payload.title().trim();
        message = payload.message() == null ? "" : payload.message().trim();
        // The footer joins the upper-cased agency and the trimmed timestamp with ' | '. Missing
        // parts become empty, so a payload with neither prints only the separator.
        footer = (payload.agency() == null ? "" : payload.agency().toUpperCase()) + " | "
                + (payload.timestamp() == null ? "" : payload.timestamp().trim());
        String agency = payload.agency() == null ? "" : payload.agency().trim().toLowerCase();
        headerColor = switch (payload.priority() == null ? "" : payload.priority().trim().toLowerCase()) {
            case "emergency" -> 0xCCD24830;
            case "alert" -> 0xCC8C4C1C;
            case "news" -> 0xCC9B2C57;
            default -> 0xCC385E7A;
        };
        if ("rkstar".equals(agency)) {
            headerColor = 0xCC9B2C57;
        }
        playBroadcastSound(payload);
        ticksLeft = 120;
    }

    public static void tick() {
        if (ticksLeft > 0) {
            ticksLeft--;
        }
    }

    public static void render(class_332 gg) {
        if (ticksLeft <= 0) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1772 == null) {
            return;
        }
        int width = 250;
        List<String> wrappedMessage = wrapSmallText(mc, message, width - 16, 3);
        // Height is a 44 px base plus 8 px per wrapped line plus 12 px for the footer, so three
        // lines give 80. The banner is centred on the scaled width from
        // method_22683().method_4486().
        int height = 44 + (wrappedMessage.size() * 8) + 12;
        int left = (mc.method_22683().method_4486() - width) / 2;
        int top = 12;
        gg.method_25294(left - 2, top - 2, left + width + 2, top + height + 2, 0xFF111418);
        gg.method_25294(left, top, left + width, top + height, 0xE021262B);
        gg.method_25294(left, top, left + width, top + 18, headerColor);
        gg.method_25300(mc.field_1772, title, left + width / 2, top + 5, 0xFFFFFF);
        int lineY = top + 28;
        for (String line : wrappedMessage) {
            ScreenUiHelper.drawClampedSmallText(gg, mc.field_1772, line, left + 8, lineY, width - 16, 0xE6EDF2);
            lineY += 8;
        }
        ScreenUiHelper.drawClampedSmallText(gg, mc.field_1772, footer, left + 8, lineY + 2, width - 16, 0xB6C7D0);
    }

    /**
     * Greedy word wrap: a word joins the current line while field_1772.method_1727 stays within
     * maxWidth/0.75 (234 becomes 312). A word that does not fit starts a new line, and a word too
     * wide even on its own is cut by ScreenUiHelper.fitText onto a line by itself. Newlines force
     * breaks, whitespace runs collapse, and empty input yields a single dash.
     */
    private static List<String> wrapSmallText(class_310 mc, String raw, int maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        if (mc == null || mc.field_1772 == null) {
            lines.add(raw == null ? "" : raw);
            return lines;
        }

        float scale = 0.75f;
        int scaledWidth = Math.max(8, (int) (maxWidth / scale));
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) {
            lines.add("-");
            return lines;
        }

        for (String segment : text.split("\\n")) {
            String trimmed = segment == null ? "" : segment.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            StringBuilder current = new StringBuilder();
            for (String word : trimmed.split("\\s+")) {
                if (word.isBlank()) {
                    continue;
                }
                String candidate = current.isEmpty() ? word : current + " " + word;
                if (mc.field_1772.method_1727(candidate) <= scaledWidth) {
                    current.setLength(0);
                    current.append(candidate);
                } else {
                    if (!current.isEmpty()) {
                        lines.add(current.toString());
                    }
                    if (mc.field_1772.method_1727(word) <= scaledWidth) {
                        current.setLength(0);
                        current.append(word);
                    } else {
                        lines.add(ScreenUiHelper.fitText(mc.field_1772, word, scaledWidth));
                        current.setLength(0);
                    }
                }
                // Once maxLines is reached, the remaining words and segments are dropped, so any
                // text past three lines is not shown.
                if (lines.size() >= maxLines) {
                    break;
                }
            }
            if (!current.isEmpty() && lines.size() < maxLines) {
                lines.add(current.toString());
            }
            if (lines.size() >= maxLines) {
                break;
            }
        }

        if (lines.isEmpty()) {
            lines.add("-");
        }
        if (lines.size() > maxLines) {
            return lines.subList(0, maxLines);
        }
        return lines;
    }

    /**
     * Skipped when field_1724 is null or when a sound played less than 1200 ms ago, so a burst of
     * broadcasts sounds once while each one still replaces the banner. Emergency is the loudest
     * and lowest-pitched. News keeps the default volume but gets the highest pitch, and unknown
     * priorities use the info settings.
     */
    private static void playBroadcastSound(BroadcastMessageS2CPayload payload) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastSoundAtMs < 1200L) {
            return;
        }
        String priority = payload == null || payload.priority() == null ? "info" : payload.priority().trim().toLowerCase();
        float volume = switch (priority) {
            case "emergency" -> 0.24f;
            case "alert" -> 0.20f;
            default -> 0.16f;
        };
        float pitch = switch (priority) {
            case "emergency" -> 0.62f;
            case "alert" -> 0.68f;
            case "news" -> 0.92f;
            default -> 0.74f;
        };
        mc.field_1724.method_5783(class_3417.field_15015.comp_349(), volume, pitch);
        // The timestamp moves only when a sound actually plays, so suppressed broadcasts do not
        // extend the quiet window.
        lastSoundAtMs = now;
    }
}
