// Stand-in for Minecraft's TooltipType (net.minecraft.item.tooltip.TooltipType): basic or advanced tooltips (nothing
// here reads it).
package net.minecraft;

public interface class_1836 {
}
