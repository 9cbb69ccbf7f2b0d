// Stand-in for Minecraft's ScreenHandlerType (net.minecraft.screen.ScreenHandlerType): the kind of a container menu.
package net.minecraft;

public final class class_3917<T extends class_1703> {
    public static final class_3917<class_1707> field_18664 = new class_3917<>("generic_9x1");
    public static final class_3917<class_1707> field_17326 = new class_3917<>("generic_9x3");
    public static final class_3917<class_1707> field_17327 = new class_3917<>("generic_9x6");

    public class_3917(String name) {
    }
}
