// Stand-in for Minecraft's HeightLimitView (net.minecraft.world.HeightLimitView): the world's vertical range.
package net.minecraft;

public interface class_5539 {
    default int method_31600() {
        return 320;
    }

    default int method_31607() {
        return -64;
    }
}
