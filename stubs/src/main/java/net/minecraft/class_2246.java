// Stand-in for Minecraft's Blocks (net.minecraft.block.Blocks): vanilla blocks the mod and the host use, under minecraft:.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = reg("air", new class_2248(class_4970.class_2251.method_9637().method_26250().method_51371().method_22488()));
    public static final class_2248 field_10340 = reg("stone", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_15978)));
    public static final class_2248 field_17350 = reg("campfire", new class_3922(class_4970.class_2251.method_9637().method_22488()));
    public static final class_2248 field_10121 = reg("oak_sign", new Sign());

    private static class_2248 reg(String id, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("minecraft", id), block);
    }

    // A sign block: holds a SignBlockEntity whose lines the host can set.
    static final class Sign extends class_2248 implements class_2343 {
        Sign() {
            super(class_4970.class_2251.method_9637().method_22488());
        }

        @Override
        public class_2586 method_10123(class_2338 pos, class_2680 state) {
            return new class_2625(pos, state);
        }
    }
}
