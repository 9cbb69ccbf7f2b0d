// Stand-in for Minecraft's WorldView (net.minecraft.world.WorldView): read access to a world.
package net.minecraft;

public interface class_4538 extends class_1941, class_5539 {
    boolean method_8608();

    int method_8624(class_2902.class_2903 heightmap, int x, int z);
}
