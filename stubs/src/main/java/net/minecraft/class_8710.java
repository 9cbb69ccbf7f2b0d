// Stand-in for Minecraft's CustomPayload (net.minecraft.network.packet.CustomPayload): a mod's network payload.
package net.minecraft;

public interface class_8710 {
    // getId
    class_9154<? extends class_8710> method_56479();

    // Id: the payload's channel identifier
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
        @Override
        public String toString() {
            return comp_2242.toString();
        }
    }
}
