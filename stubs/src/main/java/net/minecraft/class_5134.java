// Stand-in for Minecraft's EntityAttributes (net.minecraft.entity.attribute.EntityAttributes): the attributes the mod names.
package net.minecraft;

import java.util.List;

public class class_5134 {
    public static final class_6880<class_1320> field_47760 = class_6880.method_40223(new class_1320("minecraft:generic.scale", 1.0));
    public static final List<class_6880<class_1320>> ALL = List.of(field_47760);

    // Looks an attribute up by id ("minecraft:generic.scale" or "generic.scale"), null if unknown.
    public static class_6880<class_1320> byId(String id) {
        String full = id.contains(":") ? id : "minecraft:" + id;
        return ALL.stream().filter(a -> a.comp_349().getId().equals(full)).findFirst().orElse(null);
    }
}
