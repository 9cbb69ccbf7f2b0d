// Stand-in for Minecraft's RegistryWrapper (net.minecraft.registry.RegistryWrapper) and its WrapperLookup.
package net.minecraft;

public interface class_7225<T> {
    // WrapperLookup: passed to block entity NBT read/write; nothing here looks into it
    interface class_7874 {
    }
}
