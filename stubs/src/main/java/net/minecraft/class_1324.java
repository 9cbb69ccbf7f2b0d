// Stand-in for Minecraft's EntityAttributeInstance (net.minecraft.entity.attribute.EntityAttributeInstance): a base value.
package net.minecraft;

/**
 * Keeps only a base value; Minecraft's instance also applies modifiers to it.
 */
public class class_1324 {
    private double base;

    public class_1324(class_6880<class_1320> attribute) {
        this.base = attribute.comp_349().method_6116();
    }

    public double method_6201() {
        return base;
    }

    public void method_6192(double value) {
        this.base = value;
    }

}
