// Stand-in for Minecraft's ServerCommonNetworkHandler (net.minecraft.server.network.ServerCommonNetworkHandler): the
// server end of a connection. There is no socket: a sent packet is printed.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public abstract class class_8609 {
    protected class_8609(MinecraftServer server) {
    }

    protected abstract String who();

    public void method_14364(class_2596<?> packet) {
        System.out.println("[" + who() + "] packet: " + packet.getClass().getSimpleName());
    }
}
