// Stand-in for Minecraft's CommandSource (net.minecraft.command.CommandSource): a permission-checked command source.
package net.minecraft;

public interface class_2172 {
    boolean method_9259(int level);
}
