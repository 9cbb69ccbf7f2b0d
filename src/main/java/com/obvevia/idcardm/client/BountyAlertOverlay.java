/*
 * Keeps one client-side bounty notice in static fields and draws it as a small chip near the
 * bottom of the screen, which a click expands into a panel with wrapped details and a countdown.
 * show() loads a payload and starts the countdown. tick() removes one second per 20 calls and
 * processes mouse clicks. render() draws the chip and panel and stores their rectangles, which the
 * following tick() hit-tests against. clear() resets every field to its starting value.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.BountyNoticeS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class BountyAlertOverlay {
    private static final float TITLE_SCALE = 0.85f;
    private static final int CHIP_SIZE = 22;

    /**
     * hiddenByUser stops both drawing and click handling, and only clear() resets it because
     * show() leaves it alone. lastLeftDown holds the previous tick's left-button state so that a
     * held press acts once.
     */
    private static boolean active;
    private static boolean hiddenByUser;
    private static boolean expanded;
    private static boolean lastLeftDown;

    private static String mode = "";
    private static String role = "";
    private static String title = "BOUNTY";
    private static String details = "";
    private static int secondsLeft;
    private static int ticksUntilSecond;

    private static int closeLeft;
    private static int closeTop;
    private static int closeRight;
    private static int closeBottom;

    private static int chipLeft;
    private static int chipTop;
    private static int chipRight;
    private static int chipBottom;

    private BountyAlertOverlay() {
    }

    public static void clear() {
        active = false;
        hiddenByUser = false;
        expanded = false;
        lastLeftDown = false;
        mode = "";
        role = "";
        title = "BOUNTY";
        details = "";
        secondsLeft = 0;
        ticksUntilSecond = 0;
        closeLeft = 0;
        closeTop = 0;
        closeRight = 0;
        closeBottom = 0;
        chipLeft = 0;
        chipTop = 0;
        chipRight = 0;
        chipBottom = 0;
    }

    /**
     * A null or inactive payload counts as a dismissal and wipes all state. Otherwise mode and
     * role are trimmed and lower-cased so they match render()'s switch cases, a blank title falls
     * back to BOUNTY, and negative seconds become zero.
     */
    public static void show(BountyNoticeS2CPayload payload) {
        if (payload == null || !payload.active()) {
            clear();
            return;
        }
        String nextMode = payload.mode() == null ? "" : payload.mode().trim().toLowerCase();
        String nextRole = payload.role() == null ? "" : payload.role().trim().toLowerCase();
        String nextTitle = payload.title() == null || payload.title().isBlank() ? "BOUNTY" : payload.title().trim();
        String nextDetails = payload.details() == null ? "" : payload.details().trim();

        active = true;
        mode = nextMode;
        role = nextRole;
        title = nextTitle;
        details = nextDetails;
        secondsLeft = Math.max(0, payload.secondsLeft());
        ticksUntilSecond = 20;
        expanded = false;
        lastLeftDown = false;
    }

    /**
     * A notice that arrives with zero seconds is switched off on its first call. With secondsLeft
     * 3, active turns false on the 60th call, because each run of 20 calls removes one second.
     */
    public static void tick() {
        if (!active) {
            lastLeftDown = false;
            return;
        }
        if (!hiddenByUser) {
            handleCloseClick();
        } else {
            lastLeftDown = false;
        }
        if (secondsLeft <= 0) {
            active = false;
            return;
        }
        ticksUntilSecond--;
        if (ticksUntilSecond <= 0) {
            ticksUntilSecond = 20;
            secondsLeft = Math.max(0, secondsLeft - 1);
            if (secondsLeft <= 0) {
                active = false;
            }
        }
    }

    public static void render(class_332 gg) {
        if (!active || hiddenByUser) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1772 == null) {
            return;
        }
        if (mc.field_1690 != null && mc.field_1690.field_1842) {
            return;
        }

        // The chip is a CHIP_SIZE square centred horizontally, with its bottom edge 26 px above
        // the scaled bottom. A 480x270 scaled size gives chipLeft 229, chipTop 222, chipRight 251
        // and chipBottom 244.
        int chipCenterX = mc.method_22683().method_4486() / 2;
        int chipBaseY = mc.method_22683().method_4502() - 26;
        chipLeft = chipCenterX - (CHIP_SIZE / 2);
        chipTop = chipBaseY - CHIP_SIZE;
        chipRight = chipLeft + CHIP_SIZE;
        chipBottom = chipTop + CHIP_SIZE;

        int chipColor = switch (mode) {
            case "player" -> 0xD08B5A1E;
            case "cobblemon" -> 0xD0285E8A;
            default -> 0xD05C3A80;
        };
        gg.method_25294(chipLeft - 1, chipTop - 1, chipRight + 1, chipBottom + 1, 0xE0101216);
        gg.method_25294(chipLeft, chipTop, chipRight, chipBottom, chipColor);
        gg.method_25294(chipLeft + 2, chipTop + 2, chipRight - 2, chipBottom - 2, 0xE0151B21);
        gg.method_25300(mc.field_1772, "!", chipLeft + 11, chipTop + 7, 0xFFFFFF);

        // While collapsed, only the countdown is drawn above the chip. The close rectangle is not
        // rewritten, so it keeps the values from the last expanded frame.
        if (!expanded) {
            String timerMini = secondsLeft > 0 ? formatSeconds(secondsLeft) : "";
            if (!timerMini.isBlank()) {
                ScreenUiHelper.drawClampedSmallText(gg, mc.field_1772, timerMini, chipLeft - 18, chipTop - 10, 58, 0xFFDFA8);
            }
            return;
        }

        // Panel height follows the details: 9 px per line starting at 22, then a 3 px gap and a 14
        // px timer row, with a 60 px minimum. Five lines give timerTop 70 and height 84, and no
        // lines give timerTop 25 and height 60.
        int width = 186;
        int detailMaxWidth = width - 16;
        var detailLines = wrapDetails(mc, details, detailMaxWidth, 5);
        int detailTop = 22;
        int detailHeight = detailLines.size() * 9;
        int timerTop = detailTop + detailHeight + 3;
        int height = Math.max(60, timerTop + 14);

        // The panel sits 10 px above the chip and is clamped between 6 px from the top and 6 px
        // short of the bottom. When the panel is taller than the screen allows, the 6 px top floor
        // wins.
        int left = chipCenterX - (width / 2);
        int top = chipTop - height - 10;
        int maxTop = Math.max(6, mc.method_22683().method_4502() - height - 6);
        top = Math.max(6, Math.min(top, maxTop));

        int headerColor = switch (mode) {
            case "player" -> 0xCC8B5A1E;
            case "cobblemon" -> 0xCC285E8A;
            default -> 0xCC5C3A80;
        };

        closeLeft = left + width - 16;
        closeTop = top + 2;
        closeRight = closeLeft + 12;
        closeBottom = closeTop + 12;

        gg.method_25294(left - 2, top - 2, left + width + 2, top + height + 2, 0xFF111418);
        gg.method_25294(left, top, left + width, top + height, 0xE021262B);
        gg.method_25294(left, top, left + width, top + 16, headerColor);
        gg.method_25294(closeLeft, closeTop, closeRight, closeBottom, 0xE0454545);
        gg.method_25294(closeLeft + 1, closeTop + 1, closeRight - 1, closeBottom - 1, 0xC01A1A1A);
        drawScaledCentered(gg, mc, title, left + (width / 2), top + 4, 0xFFFFFF, TITLE_SCALE);
        ScreenUiHelper.drawClampedSmallText(gg, mc.field_1772, "X", closeLeft + 4, closeTop + 3, 8, 0xFFFFFF);

        drawWrappedSmallText(gg, mc, detailLines, left + 8, top + detailTop, 0xE6EDF2);
        String timer = "Masa baki: " + formatSeconds(secondsLeft) + " | " + (role.isBlank() ? "-" : role.toUpperCase());
        ScreenUiHelper.drawClampedSmallText(gg, mc.field_1772, timer, left + 8, top + timerTop, width - 16, 0xFFDFA8);
    }

    /**
     * Acts only on the rising edge of the left button. A new press sets lastLeftDown and returns
     * early, and lastLeftDown follows the live state only on other ticks. Targets are tried in a
     * fixed order, close button (only when expanded), then chip, then the field_1822 check, and
     * the first match wins. All bounds are inclusive.
     */
    private static void handleCloseClick() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_22683() == null) {
            return;
        }
        boolean leftDown = GLFW.glfwGetMouseButton(mc.method_22683().method_4490(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        if (leftDown && !lastLeftDown) {
            lastLeftDown = true;
            // Convert the raw cursor position into GUI-scaled coordinates
            double rawX = mc.field_1729.method_1603();
            double rawY = mc.field_1729.method_1604();
            double scaledX = rawX * mc.method_22683().method_4486() / mc.method_22683().method_4480();
            double scaledY = rawY * mc.method_22683().method_4502() / mc.method_22683().method_4507();

            if (expanded && scaledX >= closeLeft && scaledX <= closeRight && scaledY >= closeTop && scaledY <= closeBottom) {
                hiddenByUser = true;
                expanded = false;
                return;
            }

            if (scaledX >= chipLeft && scaledX <= chipRight && scaledY >= chipTop && scaledY <= chipBottom) {
                expanded = !expanded;
                return;
            }

            // A press outside both targets hides the overlay only when
            // field_1690.field_1822.method_1434() reports true at that moment.
            if (mc.field_1690 != null && mc.field_1690.field_1822 != null && mc.field_1690.field_1822.method_1434()) {
                hiddenByUser = true;
                expanded = false;
            }
            return;
        }
        lastLeftDown = leftDown;
    }

    /**
     * Minutes are not rolled into hours, so 125 gives 02:05, 3600 gives 60:00 and negative input
     * gives 00:00.
     */
    private static String formatSeconds(int total) {
        int safe = Math.max(0, total);
        int minutes = safe / 60;
        int seconds = safe % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    private static void drawScaledCentered(class_332 gg, class_310 mc, String text, int x, int y, int color, float scale) {
        gg.method_51448().method_22903();
        gg.method_51448().method_22905(scale, scale, 1.0f);
        gg.method_25300(mc.field_1772, text, (int) (x / scale), (int) (y / scale), color);
        gg.method_51448().method_22909();
    }

    /**
     * The lines are later drawn at 0.75 scale, so the wrap width is widened by the inverse,
     * turning 170 into 226. ' | ' and a bare '|' both become line breaks, and blank segments are
     * dropped. Output stops once maxLines lines exist, which can cut a segment partway through.
     */
    private static List<class_5481> wrapDetails(class_310 mc, String text, int maxWidth, int maxLines) {
        List<class_5481> out = new ArrayList<>();
        if (mc == null || mc.field_1772 == null || maxWidth <= 0 || maxLines <= 0) {
            return out;
        }
        float scale = 0.75f;
        int scaledWidth = Math.max(8, (int) (maxWidth / scale));
        String normalized = text == null ? "" : text.trim().replace(" | ", "\n").replace("|", "\n");
        if (normalized.isBlank()) {
            return out;
        }

        for (String partRaw : normalized.split("\\n")) {
            String part = partRaw == null ? "" : partRaw.trim();
            if (part.isBlank()) {
                continue;
            }
            List<class_5481> split = mc.field_1772.method_1728(class_2561.method_43470(part), scaledWidth);
            for (class_5481 seq : split) {
                out.add(seq);
                if (out.size() >= maxLines) {
                    return out;
                }
            }
        }
        return out;
    }

    /**
     * The origin is divided by the scale inside a pushed pose so that it matches unscaled
     * coordinates. The line step is field_2000 divided by the scale with a floor of 10 scaled
     * units, which is at least 7.5 screen pixels.
     */
    private static void drawWrappedSmallText(class_332 gg, class_310 mc, List<class_5481> lines, int x, int y, int color) {
        if (mc == null || mc.field_1772 == null || lines == null || lines.isEmpty()) {
            return;
        }
        float scale = 0.75f;
        int lineStep = Math.max(10, (int) (mc.field_1772.field_2000 / scale));
        gg.method_51448().method_22903();
        gg.method_51448().method_22905(scale, scale, 1.0f);
        int sx = (int) (x / scale);
        int sy = (int) (y / scale);
        for (int i = 0; i < lines.size(); i++) {
            gg.method_51430(mc.field_1772, lines.get(i), sx, sy + (i * lineStep), color, false);
        }
        gg.method_51448().method_22909();
    }
}
