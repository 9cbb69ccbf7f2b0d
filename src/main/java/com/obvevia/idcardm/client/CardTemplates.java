/*
 * Maps a free-form card type string to one of eight fixed Style records by case-insensitive
 * substring tests, checked in a fixed order where the first match wins.
 */
package com.obvevia.idcardm.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CardTemplates {
    /**
     * Five colours as packed ints, plus the heading text for the card.
     */
    @Environment(EnvType.CLIENT)
    public record Style(int frameColor, int baseColor, int bannerColor, int textColor, int accentColor, String label) {
    }

    private static final Style ID_STYLE =
        new Style(-300079307, -989229, -13279609, -14671840, -7639225, "IDENTITY CARD");
    private static final Style LICENSE_STYLE =
        new Style(-300404424, -1707534, -13992057, -14800083, -13470342, "LICENSE CARD");
    private static final Style BOSS_STYLE =
        new Style(-298641379, -726808, -7592911, -13821668, -5141942, "BOSS ACCESS");
    private static final Style GYM_LEADER_STYLE =
        new Style(-298178038, -3383, -4158950, -13950198, -932783, "GYM LEADER CARD");
    private static final Style MARRIAGE_STYLE =
        new Style(-298181074, -528653, -4894850, -13951452, -3379561, "MARRIAGE CARD");
    private static final Style HOUSE_STYLE =
        new Style(-299946461, -1379604, -13734839, -14996961, -11757455, "HOUSE CARD");
    private static final Style BUSINESS_STYLE =
        new Style(-299162344, -593694, -8758228, -13818342, -4879029, "BUSINESS LICENSE");
    private static final Style DEFAULT_STYLE =
        new Style(-299489754, -987932, -11184811, -14540254, -7697782, "CARD");

    private CardTemplates() {
    }

    /**
     * Because of the order, "Business License" contains "license" and gets LICENSE_STYLE, and "gym
     * id" gets GYM_LEADER_STYLE. The short "id" test comes last, and anything containing it, such
     * as "resident", gets ID_STYLE. Null or unmatched input falls back to DEFAULT_STYLE.
     */
    public static Style forType(String type) {
        String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (normalized.contains("license")) {
            return LICENSE_STYLE;
        }
        if (normalized.contains("boss")) {
            return BOSS_STYLE;
        }
        if (normalized.contains("gym")) {
            return GYM_LEADER_STYLE;
        }
        if (normalized.contains("marriage")) {
            return MARRIAGE_STYLE;
        }
        if (normalized.contains("house")) {
            return HOUSE_STYLE;
        }
        if (normalized.contains("business")) {
            return BUSINESS_STYLE;
        }
        if (normalized.contains("id")) {
            return ID_STYLE;
        }
        return DEFAULT_STYLE;
    }
}
