// Stand-in for Minecraft's SkinTextures (net.minecraft.client.util.SkinTextures): the skin texture id of a player.
package net.minecraft;

import java.util.UUID;

public record class_8685(class_2960 comp_1626) {
    // The default skin a player with this UUID gets (Steve or Alex, as DefaultSkinHelper picks).
    public static class_8685 ofDefault(UUID id) {
        return new class_8685(class_2960.method_60655("minecraft", (id.hashCode() & 1) == 0 ? "textures/entity/player/wide/steve.png"
                : "textures/entity/player/slim/alex.png"));
    }
}
