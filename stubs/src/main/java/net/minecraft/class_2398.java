// Stand-in for Minecraft's ParticleTypes (net.minecraft.particle.ParticleTypes): the particles the code spawns.
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11251 = new class_2400("field_11251");
    public static final class_2400 field_28479 = new class_2400("field_28479");
}
