// Stand-in for Minecraft's ComponentType (net.minecraft.component.ComponentType): the key of an item data component.
package net.minecraft;

public final class class_9331<T> {
    public class_9331(String name) {
    }
}
