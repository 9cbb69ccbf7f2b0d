// Stand-in for Minecraft's Packet (net.minecraft.network.packet.Packet): something sent to a packet listener.
package net.minecraft;

public interface class_2596<T> {
}
