// Stand-in for Minecraft's DataComponentTypes (net.minecraft.component.DataComponentTypes): the component keys used here.
package net.minecraft;

public final class class_9334 {
    public static final class_9331<class_9279> field_49628 = new class_9331<>("minecraft:custom_data");
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name");
    public static final class_9331<class_9282> field_49644 = new class_9331<>("minecraft:dyed_color");
    public static final class_9331<class_9302> field_49606 = new class_9331<>("minecraft:written_book_content");
}
