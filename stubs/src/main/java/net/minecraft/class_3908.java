// Stand-in for Minecraft's NamedScreenHandlerFactory (net.minecraft.screen.NamedScreenHandlerFactory): a menu factory with a title.
package net.minecraft;

public interface class_3908 extends class_3914 {
    class_2561 method_5476();
}
