// Stand-in for Minecraft's ButtonBlock (net.minecraft.block.ButtonBlock): a button (the mod only tests for the type).
package net.minecraft;

public class class_2269 extends class_2248 {
    public class_2269(class_2251 settings) {
        super(settings);
    }
}
