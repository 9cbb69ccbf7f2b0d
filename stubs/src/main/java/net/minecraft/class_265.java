// Stand-in for Minecraft's VoxelShape (net.minecraft.util.shape.VoxelShape): here a single box in block units (0..1).
package net.minecraft;

public class class_265 {
    private final class_238 box;

    public class_265(class_238 box) {
        this.box = box;
    }

    // getBoundingBox
    public class_238 method_1107() {
        return box;
    }
}
