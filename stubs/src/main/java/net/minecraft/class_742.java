// Stand-in for Minecraft's AbstractClientPlayerEntity (net.minecraft.client.network.AbstractClientPlayerEntity): a
// player as the client sees it (also used for the other players a ClientWorld mirrors), with its skin textures.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
    public class_742(class_638 world, GameProfile profile) {
        super(world, world.method_43126(), 0.0F, profile);
    }

    public class_8685 method_52814() {
        class_634 handler = class_310.method_1551().method_1562();
        class_640 entry = handler == null ? null : handler.method_2871(method_5667());
        return entry == null ? class_8685.ofDefault(method_5667()) : entry.method_52810();
    }

    // Copies position, rotation and sneaking from the server-side player this one stands for.
    public void mirror(class_1657 source) {
        method_5808(source.method_23317(), source.method_23318(), source.method_23321(), source.method_36454(), source.method_36455());
        method_5660(source.method_5715());
    }
}
