// Stand-in for Minecraft's ClientPlayerEntity (net.minecraft.client.network.ClientPlayerEntity): the local player;
// the host keeps it in step with the server player the client belongs to (mirror copies position and inventory).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    @Override
    public void mirror(class_1657 source) {
        super.mirror(source);
        class_1661 from = source.method_31548(), to = method_31548();
        for (int i = 0; i < from.method_5439(); i++) to.method_5447(i, from.method_5438(i).method_7972());
        to.field_7545 = from.field_7545;
    }
}
