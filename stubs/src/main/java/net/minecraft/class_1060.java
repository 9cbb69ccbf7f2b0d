// Stand-in for Minecraft's TextureManager (net.minecraft.client.texture.TextureManager): textures registered by id
// (drawing records the id only, so nothing looks a texture up here).
package net.minecraft;

public class class_1060 {
    public void method_4616(class_2960 id, class_1044 texture) {
    }
}
