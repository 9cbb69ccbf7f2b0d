// Stand-in for Minecraft's SoundEvent (net.minecraft.sound.SoundEvent): a sound (nothing plays sounds here, so it keeps
// no id).
package net.minecraft;

public class class_3414 {
}
