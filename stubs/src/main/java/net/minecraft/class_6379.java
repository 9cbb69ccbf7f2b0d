// Stand-in for Minecraft's Selectable (net.minecraft.client.gui.Selectable): marker for narratable/selectable widgets.
package net.minecraft;

public interface class_6379 {
}
