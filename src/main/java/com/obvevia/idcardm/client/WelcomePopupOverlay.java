/*
 * Shows one timed popup held in static fields. show() stores the trimmed names, looks up a texture
 * and sets a 90-tick countdown. tick() lowers that countdown by one per call, and render() draws a
 * 220x74 panel while the countdown is above zero. The texture lookup compares the stored name,
 * ignoring case, against three sources in turn, and falls back to the texture of mc.field_1724.
 * All three methods share these fields, so a second show() replaces the first popup and restarts
 * its countdown.
 */
package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_640;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class WelcomePopupOverlay {
    /**
     * Zero or below means hidden, and render() checks this before anything else.
     */
    private static int ticksLeft = 0;
    private static String username = "";
    private static String rpName = "";
    /**
     * Stays null when no source matched and mc.field_1724 was null; render() then retries the
     * lookup every frame until one succeeds.
     */
    private static class_2960 headTexture;

    private WelcomePopupOverlay() {
    }

    public static void show(String user, String rp) {
        username = user == null ? "" : user.trim();
        rpName = rp == null ? "" : rp.trim();
        class_310 mc = class_310.method_1551();
        headTexture = findHeadTextureByUsername(mc, username);
        // A name that matches nobody still gets a picture, because the texture of mc.field_1724 is
        // used instead.
        if (headTexture == null && mc.field_1724 != null) {
            headTexture = mc.field_1724.method_52814().comp_1626();
        }
        ticksLeft = 90; // ~4.5 detik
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

        // Retried here because show() may run before the lookup sources hold the named entry, in
        // which case its lookup returned null.
        if (headTexture == null) {
            headTexture = findHeadTextureByUsername(mc, username);
        }

        if (headTexture == null && mc.field_1724 != null) {
            headTexture = mc.field_1724.method_52814().comp_1626();
        }

        int w = 220;
        int h = 74;
        // Centres the panel horizontally: if method_4486() returns 500, left is (500 - 220) / 2 =
        // 140.
        int left = (mc.method_22683().method_4486() - w) / 2;
        int top = 10;

        // The three fills are drawn in order: a frame 2 pixels larger on every side, the body over
        // it, then an 18-pixel band across the top behind the title line.
        gg.method_25294(left - 2, top - 2, left + w + 2, top + h + 2, 0xFF4D0F12);
        gg.method_25294(left, top, left + w, top + h, 0xEE222529);
        gg.method_25294(left, top, left + w, top + 18, 0xFF6F1419);

        gg.method_51433(mc.field_1772, "Welcome " + (username.isBlank() ? "Player" : username) + " to RamadhanKraf", left + 8, top + 5, 0xFFFFE26A, false);
        gg.method_51433(mc.field_1772, "RP: " + (rpName.isBlank() ? "-" : rpName), left + 56, top + 30, 0xFFE3E5E8, false);

        int hx = left + 10;
        int hy = top + 26;
        int head = 36;
        gg.method_25294(hx - 1, hy - 1, hx + head + 1, hy + head + 1, 0xFF3A3F45);
        if (headTexture != null) {
            // The 8x8 source regions are scaled by 36 / 8 = 4.5 to fill the 36-pixel box. The push
            // before and the pop after keep this translation and scale out of later drawing.
            float scale = head / 8.0F;
            gg.method_51448().method_22903();
            gg.method_51448().method_46416(hx, hy, 0.0F);
            gg.method_51448().method_22905(scale, scale, 1.0F);
            // Two 8x8 regions of a 64x64 texture are drawn at the same spot, first from (8, 8) and
            // then from (40, 8), so the second is layered over the first.
            gg.method_25290(headTexture, 0, 0, 8.0F, 8.0F, 8, 8, 64, 64);
            gg.method_25290(headTexture, 0, 0, 40.0F, 8.0F, 8, 8, 64, 64);
            gg.method_51448().method_22909();
        } else {
            // Without a texture, a "?" is drawn near the middle of the 36-pixel box instead.
            gg.method_51439(mc.field_1772, class_2561.method_43470("?"), hx + 14, hy + 12, 0xFFD0D0D0, false);
        }
    }

    /**
     * Returns null for a null mc or a blank name. Otherwise it tries the method_2880() entries of
     * mc.method_1562(), then the method_18456() players of mc.field_1687, then mc.field_1724
     * itself. It returns the first texture whose name equals the trimmed target ignoring case, so
     * "Steve" and " steve " find the same entry.
     */
    private static class_2960 findHeadTextureByUsername(class_310 mc, String rawUsername) {
        if (mc == null) {
            return null;
        }
        String target = rawUsername == null ? "" : rawUsername.trim();
        if (target.isBlank()) {
            return null;
        }

        if (mc.method_1562() != null) {
            for (class_640 info : mc.method_1562().method_2880()) {
                // Entries without a profile are skipped. A matching entry whose method_52810() is
                // null is also passed over, and the search goes on.
                if (info == null || info.method_2966() == null) {
                    continue;
                }
                String profileName = info.method_2966().getName();
                if (profileName != null && profileName.equalsIgnoreCase(target) && info.method_52810() != null) {
                    return info.method_52810().comp_1626();
                }
            }
        }

        if (mc.field_1687 != null) {
            for (class_742 p : mc.field_1687.method_18456()) {
                String profileName = p.method_7334() == null ? "" : p.method_7334().getName();
                if (profileName.equalsIgnoreCase(target)) {
                    return p.method_52814().comp_1626();
                }
            }
        }

        if (mc.field_1724 != null && mc.field_1724.method_7334() != null) {
            String self = mc.field_1724.method_7334().getName();
            if (self != null && self.equalsIgnoreCase(target)) {
                return mc.field_1724.method_52814().comp_1626();
            }
        }

        return null;
    }
}
