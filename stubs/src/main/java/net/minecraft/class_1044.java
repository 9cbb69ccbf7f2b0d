// Stand-in for Minecraft's AbstractTexture (net.minecraft.client.texture.AbstractTexture): a GPU texture (here nothing).
package net.minecraft;

public abstract class class_1044 {
}
