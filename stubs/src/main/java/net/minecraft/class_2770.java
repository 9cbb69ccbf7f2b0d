// Stand-in for Minecraft's StopSoundS2CPacket: tells a client to stop a sound (null = all) in a category.
package net.minecraft;

public class class_2770 implements class_2596<class_2602> {
    private final class_2960 soundId;
    private final class_3419 category;

    public class_2770(class_2960 soundId, class_3419 category) {
        this.soundId = soundId;
        this.category = category;
    }

    @Override
    public String toString() {
        return "StopSound[" + (soundId == null ? "*" : soundId) + ", " + category + "]";
    }
}
