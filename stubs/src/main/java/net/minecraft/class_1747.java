// Stand-in for Minecraft's BlockItem (net.minecraft.item.BlockItem): an item that places its block when used on a block.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1793 settings) {
        super(settings);
        this.block = block;
    }

    @Override
    public String method_7876() {
        return block.method_9539();
    }

    // Places the block at the placement position, runs onPlaced and uses up one item.
    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1750 pc = new class_1750(context);
        class_1937 world = pc.method_8045();
        class_2338 pos = pc.method_8037();
        if (!pc.method_7716()) return class_1269.field_5814;
        class_2680 state = block.method_9605(pc);
        if (state == null || !state.method_26184(world, pos) || !world.method_8652(pos, state, 11)) return class_1269.field_5814;
        class_1657 player = pc.method_8036();
        block.method_9567(world, pos, world.method_8320(pos), player, pc.method_8041());
        if (player == null || !player.method_7337()) pc.method_8041().method_7934(1);
        return class_1269.field_5812;
    }
}
