// Stand-in for Minecraft's BlockEntityUpdateS2CPacket: carries a block entity's data to clients (packets are printed by
// type only, so nothing reads it).
package net.minecraft;

public class class_2622 implements class_2596<class_2602> {
    // create(blockEntity)
    public static class_2622 method_38585(class_2586 blockEntity) {
        return new class_2622();
    }
}
