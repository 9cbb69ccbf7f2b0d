// Stand-in for Minecraft's GenericContainerScreenHandler (net.minecraft.screen.GenericContainerScreenHandler): chest rows over player slots.
package net.minecraft;

public class class_1707 extends class_1703 {
    private final class_1263 inventory;
    private final int rows;

    public class_1707(class_3917<?> type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(type, syncId);
        this.inventory = inventory;
        this.rows = rows;
        // Unlike Minecraft, the inventory's size is not checked against rows * 9 and its open hook
        // is not called for the player.
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++) method_7621(new class_1735(inventory, c + r * 9, 8 + c * 18, 18 + r * 18));
        int y = 31 + rows * 18;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) method_7621(new class_1735(playerInventory, c + r * 9 + 9, 8 + c * 18, y + r * 18));
        for (int c = 0; c < 9; c++) method_7621(new class_1735(playerInventory, c, 8 + c * 18, y + 58));
    }

    public static class_1707 method_19245(int syncId, class_1661 playerInventory, class_1263 inventory) {
        return new class_1707(class_3917.field_17326, syncId, playerInventory, inventory, 3);
    }

    public static class_1707 method_19247(int syncId, class_1661 playerInventory, class_1263 inventory) {
        return new class_1707(class_3917.field_17327, syncId, playerInventory, inventory, 6);
    }

    // Shift-click: chest slots go to the player (hotbar end first), player slots go to the chest.
    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        class_1735 slot = field_7761.get(index);
        if (!slot.method_7681()) return class_1799.field_8037;
        class_1799 stack = slot.method_7677();
        class_1799 copy = stack.method_7972();
        int chest = rows * 9;
        if (index < chest ? !method_7616(stack, chest, field_7761.size(), true) : !method_7616(stack, 0, chest, false)) {
            return class_1799.field_8037;
        }
        if (stack.method_7960()) slot.method_7673(class_1799.field_8037);
        else slot.method_7668();
        return copy;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return inventory.method_5443(player);
    }
}
