/*
 * Keeps a single static wanted-alert box for the HUD. show fills it from a server notice, render
 * draws it, and tick watches the left mouse button so the player can dismiss it. A notice with a
 * blank targetUuid switches to global mode. Otherwise it is shown only if the target matches the
 * local player. Labelled lines in the details text (such as "BY:", "RP:" and "- " bullets) are
 * pulled out into separate fields. render recomputes the box and close-button bounds each frame,
 * and tick hit-tests against those stored bounds, so clicks only land once render has run. Other
 * HUD code can use isVisible and bottomY to place itself below the box.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.WantedNoticeS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class WantedAlertOverlay {
    private static final float TEXT_SCALE = 0.75F;
    private static final String STAR_SYMBOL = "\u2605";

    /**
     * True once show accepts a notice for this player or for everyone. It is reset by clear, by an
     * inactive notice or by a notice for someone else.
     */
    private static boolean active;
    /**
     * Set when the player dismisses the box. It stays set until show or clear runs again, so the
     * box does not reappear on its own.
     */
    private static boolean hiddenByUser;
    /**
     * The button state seen on the previous tick, used to react only to a fresh press.
     */
    private static boolean lastLeftDown;
    private static String targetUuid = "";
    private static String title = "WANTED";
    private static String details = "";

    /**
     * Written by render and read by tick for the click test and by bottomY for placement.
     */
    private static int xLeft;
    private static int yTop;
    private static int boxWidth;
    private static int boxHeight;
    private static int closeLeft;
    private static int closeTop;
    private static int closeRight;
    private static int closeBottom;

    private static String playerLine = "";
    private static String rpLine = "";
    private static String byLine = "";
    private static String guideLine1 = "";
    private static String guideLine2 = "";

    /**
     * True when the notice has no target. It selects the server-wide layout in show and
     * buildContentLines.
     */
    private static boolean globalMode;
    private static String globalTotalLine = "";
    private static String globalListLine1 = "";
    private static String globalListLine2 = "";
    private static String globalListLine3 = "";
    private static String globalMoreLine = "";

    private WantedAlertOverlay() {
    }

    /**
     * Called for a null or inactive notice. It resets every field, including the stored bounds.
     */
    public static void clear() {
        active = false;
        hiddenByUser = false;
        lastLeftDown = false;
        targetUuid = "";
        title = "WANTED";
        details = "";

        xLeft = 0;
        yTop = 0;
        boxWidth = 0;
        boxHeight = 0;
        closeLeft = 0;
        closeTop = 0;
        closeRight = 0;
        closeBottom = 0;

        playerLine = "";
        rpLine = "";
        byLine = "";
        guideLine1 = "";
        guideLine2 = "";

        globalMode = false;
        globalTotalLine = "";
        globalListLine1 = "";
        globalListLine2 = "";
        globalListLine3 = "";
        globalMoreLine = "";
    }

    /**
     * A null or inactive payload wipes the alert. If there is no client or no local player yet,
     * the method returns and leaves the previous alert untouched.
     */
    public static void show(WantedNoticeS2CPayload payload) {
        if (payload == null || !payload.active()) {
            clear();
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return;
        }

        String target = payload.targetUuid() == null ? "" : payload.targetUuid().trim();
        // A blank target means a server-wide notice, shown to every player.
        globalMode = target.isBlank();
        String selfUuid = mc.field_1724.method_5667().toString();
        // A notice aimed at another player only hides the box. The previously parsed lines stay in
        // place until the next accepted notice.
        if (!globalMode && !selfUuid.equalsIgnoreCase(target)) {
            active = false;
            hiddenByUser = false;
            return;
        }

        active = true;
        hiddenByUser = false;
        targetUuid = target;
        title = payload.title() == null || payload.title().isBlank() ? "WANTED" : payload.title().trim();
        details = payload.details() == null ? "" : payload.details().trim();

        // Global mode reads the total, the first three bullets, the "lagi" overflow line and BY.
        // It clears the per-player lines so values from an earlier targeted notice do not show.
        if (globalMode) {
            globalTotalLine = extractField(details, "TOTAL:");
            globalListLine1 = extractBullet(details, 1);
            globalListLine2 = extractBullet(details, 2);
            globalListLine3 = extractBullet(details, 3);
            globalMoreLine = extractMore(details);
            playerLine = "";
            rpLine = "";
            byLine = extractField(details, "BY:");
            guideLine1 = "";
            guideLine2 = "";
            return;
        }

        // A "USERNAME:" line is preferred. "PLAYER:" is used only when no USERNAME value is found.
        playerLine = extractField(details, "USERNAME:");
        if (playerLine.isBlank()) {
            playerLine = extractField(details, "PLAYER:");
        }
        rpLine = extractField(details, "RP:");
        byLine = extractField(details, "BY:");
        guideLine1 = extractField(details, "GUIDE1:");
        guideLine2 = extractField(details, "GUIDE2:");
        globalTotalLine = "";
        globalListLine1 = "";
        globalListLine2 = "";
        globalListLine3 = "";
        globalMoreLine = "";
    }

    /**
     * While the box is hidden or inactive, the last press is forgotten, so the first click after
     * it reappears counts as a new press.
     */
    public static void tick() {
        if (!active || hiddenByUser) {
            lastLeftDown = false;
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_22683() == null) {
            return;
        }
        boolean leftDown = GLFW.glfwGetMouseButton(mc.method_22683().method_4490(), 0) == GLFW.GLFW_PRESS;

        // Only a transition from released to pressed is handled. Holding the button does nothing
        // further, and lastLeftDown is cleared only when a later tick sees the button up.
        if (leftDown && !lastLeftDown) {
            lastLeftDown = true;

            double rawX = mc.field_1729.method_1603();
            double rawY = mc.field_1729.method_1604();
            // Converts the raw cursor position into GUI units using the ratio of method_4486 (the
            // GUI width render uses) to method_4480. For example, raw x 1200 with 960 over 1920
            // gives 600.
            double x = rawX * mc.method_22683().method_4486() / mc.method_22683().method_4480();
            double y = rawY * mc.method_22683().method_4502() / mc.method_22683().method_4507();

            // The bounds are inclusive. Before the first render they are all zero, so only a click
            // at 0,0 would hit.
            if (x >= closeLeft && x <= closeRight && y >= closeTop && y <= closeBottom) {
                hiddenByUser = true;
            }

            // A click made while field_1822's method_1434 reports true also dismisses the box,
            // wherever the cursor is.
            if (mc.field_1690 != null && mc.field_1690.field_1822 != null && mc.field_1690.field_1822.method_1434()) {
                hiddenByUser = true;
            }
            // The early return skips the assignment below, which is harmless because lastLeftDown
            // was already set to true.
            return;
        }

        lastLeftDown = leftDown;
    }

    public static void render(class_332 gg) {
        if (!active || hiddenByUser) {
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1772 == null) {
            return;
        }
        // While field_1842 is set, nothing is drawn, and isVisible reports false for the same
        // condition.
        if (mc.field_1690 != null && mc.field_1690.field_1842) {
            return;
        }

        int guiWidth = mc.method_22683().method_4486();
        int guiHeight = mc.method_22683().method_4502();
        // The width is a fifth of the GUI width clamped to 112 to 148. For example, a 640-wide GUI
        // gives 128, leaving 112 for text after 8 pixels of padding on each side.
        boxWidth = Math.max(112, Math.min(148, guiWidth / 5));
        List<LineEntry> contentLines = buildContentLines(mc, boxWidth - 16);
        // Allows 24 pixels for the header area, 8 per wrapped line and 8 at the bottom, so six
        // lines need 80.
        int contentTotalHeight = 24 + (contentLines.size() * 8) + 8;
        // The height is at least 62 and at most the larger of 76 and half the GUI height. With a
        // 100-high GUI the cap is 76, and any extra lines are cut off in the loop below.
        boxHeight = Math.min(Math.max(62, contentTotalHeight), Math.max(76, guiHeight / 2));
        xLeft = 6;
        // The top offset is a twentieth of the GUI height clamped to 6 to 24. A 360-high GUI gives
        // 18.
        yTop = Math.max(6, Math.min(24, guiHeight / 20));

        // The close button is a 12-by-12 square, 18 pixels in from the right edge and 4 down from
        // the top. The same rectangle is used for drawing here and for the click test in tick.
        closeLeft = xLeft + boxWidth - 18;
        closeTop = yTop + 4;
        closeRight = closeLeft + 12;
        closeBottom = closeTop + 12;

        gg.method_25294(xLeft, yTop, xLeft + boxWidth, yTop + boxHeight, 0xC0202020);
        gg.method_25294(xLeft, yTop, xLeft + boxWidth, yTop + 15, 0xD09A1818);
        gg.method_25294(closeLeft, closeTop, closeRight, closeBottom, 0xE0454545);
        gg.method_25294(xLeft + 4, yTop + 20, xLeft + boxWidth - 4, yTop + boxHeight - 4, 0xA0101010);
        gg.method_25294(closeLeft + 1, closeTop + 1, closeRight - 1, closeBottom - 1, 0xC01A1A1A);

        drawSmallString(gg, mc, STAR_SYMBOL, xLeft + 6, yTop + 4, 0xFFF2B437);
        drawSmallString(gg, mc, title, xLeft + 14, yTop + 4, 0xFFFFFF);
        drawSmallCenteredString(gg, mc, "X", closeLeft + 6, closeTop + 2, 0xFFFFFF);

        int lineY = yTop + 22;
        int left = xLeft + 8;

        for (LineEntry line : contentLines) {
            // Stops before a line would come within 14 pixels of the box bottom, so text never
            // spills past the inner fill.
            if (lineY > yTop + boxHeight - 14) {
                break;
            }
            drawSmallString(gg, mc, line.text(), left, lineY, line.color());
            lineY += 8;
        }
    }

    /**
     * Unlike render, this does not check mc.field_1772, so it can report true on a frame where
     * render draws nothing.
     */
    public static boolean isVisible() {
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1690 != null && mc.field_1690.field_1842) {
            return false;
        }
        return active && !hiddenByUser;
    }

    /**
     * Returns -1 when hidden. Otherwise it gives the bottom edge from the most recent render,
     * which is zero before any render has run.
     */
    public static int bottomY() {
        if (!isVisible()) {
            return -1;
        }
        return yTop + boxHeight;
    }

    /**
     * Text is drawn at 0.75 scale, so the position is divided by the scale to land at the
     * requested GUI point: x 14 becomes 18 in scaled space. The push and pop keep the scale from
     * affecting later drawing.
     */
    private static void drawSmallString(class_332 gg, class_310 mc, String text, int x, int y, int color) {
        gg.method_51448().method_22903();
        gg.method_51448().method_22905(TEXT_SCALE, TEXT_SCALE, 1.0F);
        gg.method_51433(mc.field_1772, text, (int) (x / TEXT_SCALE), (int) (y / TEXT_SCALE), color, false);
        gg.method_51448().method_22909();
    }

    private static void drawSmallCenteredString(class_332 gg, class_310 mc, String text, int x, int y, int color) {
        gg.method_51448().method_22903();
        gg.method_51448().method_22905(TEXT_SCALE, TEXT_SCALE, 1.0F);
        gg.method_25300(mc.field_1772, text, (int) (x / TEXT_SCALE), (int) (y / TEXT_SCALE), color);
        gg.method_51448().method_22909();
    }

    /**
     * The key match ignores case because only the line is upper-cased, which works because every
     * key passed in is upper-case. The first matching line wins. For example, "by: Ali" with key
     * "BY:" yields "Ali".
     */
    private static String extractField(String raw, String key) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        for (String line : raw.split("\n")) {
            if (line == null) {
                continue;
            }
            String trimmed = line.trim();
            if (trimmed.toUpperCase().startsWith(key)) {
                return trimmed.substring(key.length()).trim();
            }
        }
        return "";
    }

    /**
     * index is 1-based and counts only lines starting with "- ". The dash is kept in the returned
     * text.
     */
    private static String extractBullet(String raw, int index) {
        if (raw == null || raw.isBlank() || index < 1) {
            return "";
        }
        int hit = 0;
        for (String line : raw.split("\n")) {
            if (line == null) {
                continue;
            }
            String t = line.trim();
            if (!t.startsWith("- ")) {
                continue;
            }
            hit++;
            if (hit == index) {
                return t;
            }
        }
        return "";
    }

    /**
     * Returns the first line that starts with "+" and contains "lagi", or empty if there is none.
     */
    private static String extractMore(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        for (String line : raw.split("\n")) {
            if (line == null) {
                continue;
            }
            String t = line.trim();
            if (t.startsWith("+") && t.contains("lagi")) {
                return t;
            }
        }
        return "";
    }

    @Environment(EnvType.CLIENT)
    private record LineEntry(String text, int color) {
    }

    /**
     * The global layout shows TOTAL as 1 when the notice carried no total. The targeted layout
     * falls back to the local player's name when no USERNAME or PLAYER value was given.
     */
    private static List<LineEntry> buildContentLines(class_310 mc, int maxWidth) {
        List<LineEntry> out = new ArrayList<>();

        if (globalMode) {
            addWrapped(out, mc, "SERVER ALERT", maxWidth, 0xFFA0A0A0);
            addWrapped(out, mc, "TOTAL: " + (globalTotalLine.isBlank() ? "1" : globalTotalLine), maxWidth, 0xFFFFFFFF);
            if (!globalListLine1.isBlank()) {
                addWrapped(out, mc, globalListLine1, maxWidth, 0xFFE8E8E8);
            }
            if (!globalListLine2.isBlank()) {
                addWrapped(out, mc, globalListLine2, maxWidth, 0xFFE8E8E8);
            }
            if (!globalListLine3.isBlank()) {
                addWrapped(out, mc, globalListLine3, maxWidth, 0xFFE8E8E8);
            }
            if (!globalMoreLine.isBlank()) {
                addWrapped(out, mc, globalMoreLine, maxWidth, 0xFFFFD37A);
            }
            if (!byLine.isBlank()) {
                addWrapped(out, mc, "BY: " + byLine, maxWidth, 0xFFD8D8D8);
            }
            addWrapped(out, mc, "STATUS: GLOBAL", maxWidth, 0xFFFF8A8A);
            return out;
        }

        String fallbackPlayer = mc.field_1724 == null ? "-" : mc.field_1724.method_5477().getString();
        addWrapped(out, mc, "PLAYER: " + (playerLine.isBlank() ? fallbackPlayer : playerLine), maxWidth, 0xFFFFFFFF);
        addWrapped(out, mc, "RP NAME: " + (rpLine.isBlank() ? "-" : rpLine), maxWidth, 0xFFFFFFFF);
        if (!byLine.isBlank()) {
            addWrapped(out, mc, "SET BY: " + byLine, maxWidth, 0xFFD8D8D8);
        }
        addWrapped(out, mc, "STATUS: WANTED", maxWidth, 0xFFFF8A8A);

        if (!guideLine1.isBlank()) {
            addWrapped(out, mc, guideLine1, maxWidth, 0xFFFFD37A);
        }
        if (!guideLine2.isBlank()) {
            addWrapped(out, mc, guideLine2, maxWidth, 0xFFFFD37A);
        }
        return out;
    }

    /**
     * Greedy word wrap. The width limit is divided by 0.75 because text is measured unscaled but
     * drawn at 0.75 scale, so a maxWidth of 112 allows 149 font pixels. A word too wide for a
     * whole line goes on a line of its own, cut down by fitText.
     */
    private static void addWrapped(List<LineEntry> out, class_310 mc, String raw, int maxWidth, int color) {
        if (raw == null || raw.isBlank() || mc == null || mc.field_1772 == null) {
            return;
        }
        int scaledWidth = Math.max(1, (int) (maxWidth / TEXT_SCALE));
        String[] words = raw.split(" ");
        StringBuilder current = new StringBuilder();
        for (String word : words) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            // When adding the word would overflow, the current line is emitted first. The word
            // then starts the next line, or is emitted shortened if it alone is too wide.
            if (!current.isEmpty() && mc.field_1772.method_1727(candidate) > scaledWidth) {
                out.add(new LineEntry(current.toString(), color));
                if (mc.field_1772.method_1727(word) > scaledWidth) {
                    out.add(new LineEntry(ScreenUiHelper.fitText(mc.field_1772, word, scaledWidth), color));
                    current = new StringBuilder();
                } else {
                    current = new StringBuilder(word);
                }
            } else {
                // Handles a too-wide word arriving when the line is still empty, which the branch
                // above cannot catch because it requires text already on the line.
                if (current.isEmpty() && mc.field_1772.method_1727(word) > scaledWidth) {
                    out.add(new LineEntry(ScreenUiHelper.fitText(mc.field_1772, word, scaledWidth), color));
                    current = new StringBuilder();
                } else {
                    current = new StringBuilder(candidate);
                }
            }
        }
        // Emits whatever remains on the last partial line.
        if (!current.isEmpty()) {
            out.add(new LineEntry(current.toString(), color));
        }
    }
}
