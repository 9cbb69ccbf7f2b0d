// Stand-in for Minecraft's EquipmentHolder (net.minecraft.entity.EquipmentHolder): reads and sets equipment slots.
package net.minecraft;

public interface class_9460 {
    void method_5673(class_1304 slot, class_1799 stack);

    class_1799 method_6118(class_1304 slot);
}
