// Stand-in for Minecraft's Items (net.minecraft.item.Items): the vanilla items the mod names, registered under minecraft:.
package net.minecraft;

/**
 * Registers the named vanilla items with their stack sizes and durabilities. In Minecraft, chest,
 * barrier, diamond_block, the glass panes and amethyst_cluster are BlockItems; here every item but
 * the armor is a plain item, whose use on a block does nothing and passes.
 */
public final class class_1802 {
    public static final class_1792 field_8162 = reg("air", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8077 = reg("barrier", 64);
    public static final class_1792 field_8106 = reg("chest", 64);
    public static final class_1792 field_8603 = reg("diamond_block", 64);
    public static final class_1792 field_8871 = reg("gray_stained_glass_pane", 64);
    public static final class_1792 field_8298 = reg("black_stained_glass_pane", 64);
    public static final class_1792 field_27069 = reg("amethyst_cluster", 64);
    public static final class_1792 field_27063 = reg("amethyst_shard", 64);
    public static final class_1792 field_27022 = reg("copper_ingot", 64);
    public static final class_1792 field_8620 = reg("iron_ingot", 64);
    public static final class_1792 field_8695 = reg("gold_ingot", 64);
    public static final class_1792 field_8397 = reg("gold_nugget", 64);
    public static final class_1792 field_8477 = reg("diamond", 64);
    public static final class_1792 field_8687 = reg("emerald", 64);
    public static final class_1792 field_8137 = reg("nether_star", 64);
    public static final class_1792 field_8107 = reg("arrow", 64);
    public static final class_1792 field_8131 = reg("lime_dye", 64);
    public static final class_1792 field_8251 = reg("compass", 64);
    public static final class_1792 field_38747 = reg("recovery_compass", 64);
    public static final class_1792 field_8557 = reg("clock", 64);
    public static final class_1792 field_8407 = reg("paper", 64);
    public static final class_1792 field_8895 = reg("map", 64);
    public static final class_1792 field_8529 = reg("book", 64);
    public static final class_1792 field_8674 = reg("writable_book", 1);
    public static final class_1792 field_8360 = reg("written_book", 16);
    public static final class_1792 field_8448 = reg("name_tag", 64);
    public static final class_1792 field_8449 = reg("ender_eye", 64);
    public static final class_1792 field_8719 = reg("feather", 64);
    public static final class_1792 field_8600 = reg("stick", 64);
    /**
     * A plain item here, not a sword, so it has no sword behavior beyond its 250 durability.
     */
    public static final class_1792 field_8371 = reg("iron_sword", new class_1792(new class_1792.class_1793().method_7895(250)));
    public static final class_1792 field_8833 = reg("elytra", new class_1792(new class_1792.class_1793().method_7895(432)));
    public static final class_1792 field_8267 = armor("leather_helmet", 55);
    public static final class_1792 field_8577 = armor("leather_chestplate", 80);
    public static final class_1792 field_8570 = armor("leather_leggings", 75);
    public static final class_1792 field_8370 = armor("leather_boots", 65);
    public static final class_1792 field_8283 = armor("chainmail_helmet", 165);
    public static final class_1792 field_8862 = armor("golden_helmet", 77);
    public static final class_1792 field_8805 = armor("diamond_helmet", 363);
    public static final class_1792 field_8090 = armor("turtle_helmet", 275);

    private static class_1792 reg(String id, int maxCount) {
        return reg(id, new class_1792(new class_1792.class_1793().method_7889(maxCount)));
    }

    private static class_1792 armor(String id, int durability) {
        return reg(id, new class_1738(new class_1792.class_1793().method_7895(durability)));
    }

    private static class_1792 reg(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("minecraft", id), item);
    }
}
