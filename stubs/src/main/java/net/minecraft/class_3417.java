// Stand-in for Minecraft's SoundEvents (net.minecraft.sound.SoundEvents): the vanilla sounds the code plays.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_14567 = new class_3414();
    public static final class_3414 field_14627 = new class_3414();
    public static final class_3414 field_14709 = new class_3414();
    public static final class_3414 field_15102 = new class_3414();
    public static final class_3414 field_17481 = new class_3414();
    public static final class_6880.class_6883<class_3414> field_14744 = ref();
    public static final class_6880.class_6883<class_3414> field_14578 = ref();
    public static final class_6880.class_6883<class_3414> field_14944 = ref();
    public static final class_6880.class_6883<class_3414> field_15015 = ref();
    public static final class_6880.class_6883<class_3414> field_15191 = ref();

    /**
     * Each reference wraps a fresh sound with no id, not a registry entry as in the real class.
     */
    private static class_6880.class_6883<class_3414> ref() {
        return new class_6880.class_6883<>(new class_3414());
    }
}
