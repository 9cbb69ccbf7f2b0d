// Stand-in for Minecraft's EntityAttribute (net.minecraft.entity.attribute.EntityAttribute): an id and a default value.
package net.minecraft;

public class class_1320 {
    private final String id;
    private final double fallback;

    public class_1320(String id, double fallback) {
        this.id = id;
        this.fallback = fallback;
    }

    public String getId() {
        return id;
    }

    public double method_6116() {
        return fallback;
    }
}
