// Stand-in for Minecraft's SlotActionType (net.minecraft.screen.slot.SlotActionType): kinds of container clicks.
package net.minecraft;

public enum class_1713 {
    field_7790, field_7794, field_7791, field_7795 // PICKUP, QUICK_MOVE, SWAP, THROW
}
