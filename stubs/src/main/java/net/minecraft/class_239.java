// Stand-in for Minecraft's HitResult (net.minecraft.util.hit.HitResult): what a ray hit.
package net.minecraft;

public abstract class class_239 {
    protected final class_243 pos; // where the ray hit

    protected class_239(class_243 pos) {
        this.pos = pos;
    }

    public abstract class_240 method_17783();

    // Type
    public enum class_240 {
        field_1333, // MISS
        field_1332, // BLOCK
        field_1331 // ENTITY
    }
}
