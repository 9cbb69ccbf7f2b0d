// Stand-in for Minecraft's ScreenHandlerFactory (net.minecraft.screen.ScreenHandlerFactory): makes a menu for a player.
package net.minecraft;

@FunctionalInterface
public interface class_3914 {
    class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player);
}
