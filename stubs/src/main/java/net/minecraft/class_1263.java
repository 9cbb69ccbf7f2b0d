// Stand-in for Minecraft's Inventory (net.minecraft.inventory.Inventory): numbered stack slots.
package net.minecraft;

public interface class_1263 {
    int method_5439();

    class_1799 method_5438(int slot);

    void method_5447(int slot, class_1799 stack);

    // Takes up to amount items out of a slot.
    default class_1799 method_5434(int slot, int amount) {
        class_1799 stack = method_5438(slot);
        if (stack.method_7960() || amount <= 0) return class_1799.field_8037;
        class_1799 out = stack.method_7971(amount);
        if (stack.method_7960()) method_5447(slot, class_1799.field_8037);
        else method_5431();
        return out;
    }

    default int method_5444() {
        return 99;
    }

    default void method_5431() {
    }

    default boolean method_5443(class_1657 player) {
        return true;
    }
}
