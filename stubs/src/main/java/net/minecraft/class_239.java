// Stand-in for Minecraft's HitResult (net.minecraft.util.hit.HitResult): what a ray hit (the kind is the subclass).
package net.minecraft;

public abstract class class_239 {
}
