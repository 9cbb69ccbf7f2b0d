// Stand-in for Minecraft's BlockEntityUpdateS2CPacket: carries a block entity's data to clients.
package net.minecraft;

public class class_2622 implements class_2596<class_2602> {
    private final class_2586 blockEntity;

    private class_2622(class_2586 blockEntity) {
        this.blockEntity = blockEntity;
    }

    // create(blockEntity)
    public static class_2622 method_38585(class_2586 blockEntity) {
        return new class_2622(blockEntity);
    }

    @Override
    public String toString() {
        return "BlockEntityUpdate[" + blockEntity + "]";
    }
}
