// Stand-in for Minecraft's ItemGroups (net.minecraft.item.ItemGroups): keys of the vanilla creative tabs the mod adds to.
package net.minecraft;

public final class class_7706 {
    public static final class_5321<class_1761> field_41060 = key("tools_and_utilities");
    public static final class_5321<class_1761> field_40197 = key("functional_blocks");
    public static final class_5321<class_1761> field_40198 = key("redstone_blocks");

    private static class_5321<class_1761> key(String id) {
        return class_5321.method_29179(class_7924.field_44688, class_2960.method_60655("minecraft", id));
    }
}
