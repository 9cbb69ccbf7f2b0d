// Stand-in for Minecraft's NbtElement (net.minecraft.nbt.NbtElement): one typed NBT value.
package net.minecraft;

public interface class_2520 {
    byte field_33251 = 1; // BYTE (booleans)
    byte field_33253 = 3; // INT
    byte field_33258 = 8; // STRING
    byte field_33254 = 9; // LIST
    byte field_33260 = 10; // COMPOUND

    // getType
    byte method_10711();

    // copy
    class_2520 method_10707();
}
