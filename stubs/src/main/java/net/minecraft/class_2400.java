// Stand-in for Minecraft's SimpleParticleType (net.minecraft.particle.SimpleParticleType): a particle with no options.
package net.minecraft;

public class class_2400 implements class_2394 {
    private final String name;

    public class_2400(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
