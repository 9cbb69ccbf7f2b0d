// Stand-in for Minecraft's SoundEvents (net.minecraft.sound.SoundEvents): the vanilla sounds the code plays.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_14567 = of("field_14567");
    public static final class_3414 field_14627 = of("field_14627");
    public static final class_3414 field_14709 = of("field_14709");
    public static final class_3414 field_15102 = of("field_15102");
    public static final class_3414 field_17481 = of("field_17481");
    public static final class_6880.class_6883<class_3414> field_14744 = ref("field_14744");
    public static final class_6880.class_6883<class_3414> field_14578 = ref("field_14578");
    public static final class_6880.class_6883<class_3414> field_14944 = ref("field_14944");
    public static final class_6880.class_6883<class_3414> field_15015 = ref("field_15015");
    public static final class_6880.class_6883<class_3414> field_15191 = ref("field_15191");

    private class_3417() {
    }

    // ids named after the fields: nothing plays sounds here
    private static class_3414 of(String name) {
        return class_3414.method_47908(class_2960.method_60654("sound/" + name));
    }

    private static class_6880.class_6883<class_3414> ref(String name) {
        class_3414 s = of(name);
        return new class_6880.class_6883<>(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("sound_event")), s.method_14833()), s);
    }
}
