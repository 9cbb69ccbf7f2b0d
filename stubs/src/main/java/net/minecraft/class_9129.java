// Stand-in for Minecraft's RegistryByteBuf (net.minecraft.network.RegistryByteBuf): the packet buffer payload codecs use.
package net.minecraft;

public class class_9129 extends class_2540 {
    public class_9129() {
    }

    public class_9129(byte[] bytes) {
        super(bytes);
    }
}
