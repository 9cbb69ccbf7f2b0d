// Stand-in for Minecraft's ArmorItem (net.minecraft.item.ArmorItem): a wearable item (the mod only tests for the type).
package net.minecraft;

public class class_1738 extends class_1792 {
    public class_1738(class_1793 settings) {
        super(settings);
    }
}
