// Stand-in for Minecraft's VertexConsumerProvider (net.minecraft.client.render.VertexConsumerProvider): where world
// renderers send their geometry; here each drawn piece arrives as one descriptive line (host: e.g. lines::add).
package net.minecraft;

@FunctionalInterface
public interface class_4597 {
    void record(String line);
}
