// Stand-in for Minecraft's StopSoundS2CPacket: tells a client to stop a sound (null = all) in a category (packets are
// printed by type only, so nothing reads it).
package net.minecraft;

public class class_2770 implements class_2596<class_2602> {
    public class_2770(class_2960 soundId, class_3419 category) {
    }
}
