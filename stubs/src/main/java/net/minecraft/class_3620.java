// Stand-in for Minecraft's MapColor (net.minecraft.block.MapColor): a block's colour on maps.
package net.minecraft;

/**
 * Unlike Minecraft's MapColor, these constants carry neither an id nor a colour, so only their
 * identity tells them apart.
 */
public final class class_3620 {
    public static final class_3620 field_15987 = new class_3620(0xD87F33);
    public static final class_3620 field_16024 = new class_3620(0x6699D8);
    public static final class_3620 field_15993 = new class_3620(0x999999);
    public static final class_3620 field_15978 = new class_3620(0x4C4C4C);
    public static final class_3620 field_16026 = new class_3620(0x4C7F99);
    public static final class_3620 field_15984 = new class_3620(0x334CB2);
    public static final class_3620 field_15977 = new class_3620(0x664C33);
    public static final class_3620 field_15995 = new class_3620(0x667F33);
    public static final class_3620 field_16020 = new class_3620(0x993333);
    public static final class_3620 field_16009 = new class_3620(0x191919);
    public static final class_3620 field_15994 = new class_3620(0xFAEE4D);

    private class_3620(int color) { // the colour is not kept: nothing reads it
    }
}
