// Stand-in for Minecraft's PlayerAbilities (net.minecraft.entity.player.PlayerAbilities): flight flags.
package net.minecraft;

public class class_1656 {
    public boolean field_7479; // flying
    public boolean field_7478; // allowFlying
}
