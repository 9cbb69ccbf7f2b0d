// Stand-in for Minecraft's NativeImageBackedTexture (net.minecraft.client.texture.NativeImageBackedTexture): a texture
// made from a NativeImage.
package net.minecraft;

public class class_1043 extends class_1044 {
    public class_1043(class_1011 image) {
    }
}
