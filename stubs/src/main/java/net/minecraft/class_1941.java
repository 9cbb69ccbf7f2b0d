// Stand-in for Minecraft's CollisionView (net.minecraft.world.CollisionView): is a box free of blocks.
package net.minecraft;

public interface class_1941 extends class_1922 {
    boolean method_8587(class_1297 entity, class_238 box);
}
