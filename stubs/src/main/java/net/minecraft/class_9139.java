// Stand-in for Minecraft's PacketCodec (net.minecraft.network.codec.PacketCodec): encodes a value into a buffer and back.
package net.minecraft;

public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);
}
