// Stand-in for Minecraft's ItemPlacementContext (net.minecraft.item.ItemPlacementContext): where a block item would place.
package net.minecraft;

public class class_1750 extends class_1838 {
    private final class_2338 placePos;
    private final boolean replacingClicked;

    public class_1750(class_1838 ctx) {
        super(ctx.method_8045(), ctx.method_8036(), ctx.method_20287(), ctx.method_8041(), ctx.hit());
        class_2338 clicked = ctx.method_8037();
        replacingClicked = ctx.method_8045().method_8320(clicked).method_45474();
        placePos = replacingClicked ? clicked : clicked.method_10093(ctx.method_8038());
    }

    @Override
    public class_2338 method_8037() {
        return placePos;
    }

    // canPlace: the target position holds a replaceable block.
    public boolean method_7716() {
        return replacingClicked || method_8045().method_8320(placePos).method_26166(this);
    }
}
