// Stand-in for Minecraft's AbstractServerCommandSource (net.minecraft.server.command.AbstractServerCommandSource).
package net.minecraft;

public interface class_8839<S> extends class_2172 {
}
