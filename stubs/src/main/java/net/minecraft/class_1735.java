// Stand-in for Minecraft's Slot (net.minecraft.screen.slot.Slot): one inventory index shown in a menu.
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871;
    private final int index;
    public int field_7874;

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.index = index;
    }

    public class_1799 method_7677() {
        return field_7871.method_5438(index);
    }

    public boolean method_7681() {
        return !method_7677().method_7960();
    }

    public void method_7673(class_1799 stack) {
        field_7871.method_5447(index, stack);
        method_7668();
    }

    public void method_7668() {
        field_7871.method_5431();
    }

    public boolean method_7680(class_1799 stack) {
        return true;
    }

    public boolean method_7674(class_1657 player) {
        return true;
    }

    public int method_7675() {
        return field_7871.method_5444();
    }

    public int method_7676(class_1799 stack) {
        return Math.min(method_7675(), stack.method_7914());
    }

    // Takes up to amount items if the player may take from this slot.
    public class_1799 method_7671(int amount, class_1657 player) {
        if (!method_7674(player)) return class_1799.field_8037;
        class_1799 out = field_7871.method_5434(index, amount);
        method_7668();
        return out;
    }

    // Puts up to count items of stack into this slot; returns what is left of stack.
    public class_1799 method_32756(class_1799 stack, int count) {
        if (stack.method_7960() || !method_7680(stack)) return stack;
        class_1799 here = method_7677();
        int n = Math.min(Math.min(count, stack.method_7947()), method_7676(stack) - here.method_7947());
        if (n <= 0) return stack;
        if (here.method_7960()) {
            method_7673(stack.method_7971(n));
        } else if (class_1799.method_31577(here, stack)) {
            stack.method_7934(n);
            here.method_7933(n);
            method_7673(here);
        }
        return stack;
    }
}
