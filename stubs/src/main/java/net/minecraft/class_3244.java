// Stand-in for Minecraft's ServerPlayNetworkHandler (net.minecraft.server.network.ServerPlayNetworkHandler): a player's connection.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 extends class_8609 {
    public class_3222 field_14140;

    /**
     * Takes no network connection, unlike the real handler.
     */
    public class_3244(MinecraftServer server, class_3222 player) {
        super(server);
        this.field_14140 = player;
    }

    @Override
    protected String who() {
        return field_14140.method_5820();
    }

}
