// Stand-in for Minecraft's Registries (net.minecraft.registry.Registries): the static game registries.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_1792> field_41178 = new class_7922<>("air", key("item"), "net.minecraft.class_1802");
    public static final class_7922<class_2248> field_41175 = new class_7922<>("air", key("block"), "net.minecraft.class_2246");
    public static final class_7922<class_1299<?>> field_41177 = new class_7922<>("pig", key("entity_type"), "net.minecraft.class_1299");
    public static final class_2378<class_2591<?>> field_41181 = new class_2378<>(key("block_entity_type"), "net.minecraft.class_2591");
    public static final class_2378<class_1761> field_44687 = new class_2378<>(class_7924.field_44688, "net.minecraft.class_7706");

    private static <T> class_5321<class_2378<T>> key(String name) {
        return class_5321.method_29180(class_2960.method_60654(name));
    }
}
