// Stand-in for Minecraft's Block (net.minecraft.block.Block): state manager, default state and placement hooks.
package net.minecraft;

public class class_2248 extends class_4970 {
    protected final class_2689<class_2248, class_2680> field_10647;
    private class_2680 defaultState;

    public class_2248(class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        this.field_10647 = builder.method_11668(class_2680::new);
        method_9590(field_10647.method_11664());
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
    }

    public final class_2680 method_9564() {
        return defaultState;
    }

    protected final void method_9590(class_2680 state) {
        this.defaultState = state;
    }

    public class_2680 method_9605(class_1750 context) {
        return method_9564();
    }

    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
    }

    // A box in 1/16 block units.
    public static class_265 method_9541(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new class_265(new class_238(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16));
    }

    /**
     * Looks the registry id up on every call, while Minecraft's Block keeps the translation key in
     * a field once it is made.
     */
    public String method_9539() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "block." + id.method_12836() + "." + id.method_12832();
    }
}
