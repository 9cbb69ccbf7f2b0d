/*
 * Shows a timed rank-up banner from static state. show fills the title and subtitle and sets
 * ticksLeft to 90, and tick lowers it by one per call. render draws only while ticksLeft is
 * positive, so a later show restarts the 90-tick count.
 */
package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class RankMilestoneOverlay {
    private static int ticksLeft = 0;
    private static String title = "";
    private static String subtitle = "";

    private RankMilestoneOverlay() {
    }

    public static void show(String agency, String rankTitle, int points) {
        title = "Rank Up";
        // A null agency becomes 'Role' and a null rank title becomes empty: show(null, "Chief",
        // 120) gives 'Role | Chief | 120 pt'.
        subtitle = (agency == null ? "Role" : agency) + " | " + (rankTitle == null ? "" : rankTitle) + " | " + points + " pt";
        ticksLeft = 90;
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
        // Nothing is drawn when method_1551 returns null or its field_1772 is null.
        if (mc == null || mc.field_1772 == null) {
            return;
        }

        int width = 190;
        int height = 42;
        int left = (mc.method_22683().method_4486() - width) / 2;
        int top = 86;

        gg.method_25294(left - 2, top - 2, left + width + 2, top + height + 2, 0xFF111418);
        gg.method_25294(left, top, left + width, top + height, 0xDD203028);
        gg.method_25294(left, top, left + width, top + 16, 0xCC3B7A55);

        gg.method_25300(mc.field_1772, title, left + width / 2, top + 4, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(gg, mc.field_1772, subtitle, left + 8, top + 24, width - 16, 0xE6F0E9);
    }
}
