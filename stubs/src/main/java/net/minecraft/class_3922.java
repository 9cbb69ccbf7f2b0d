// Stand-in for Minecraft's CampfireBlock (net.minecraft.block.CampfireBlock): a campfire with its LIT property.
package net.minecraft;

public class class_3922 extends class_2248 {
    public static final class_2746 field_17352 = class_2746.method_11825("lit");

    public class_3922(class_2251 settings) {
        super(settings);
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_17352, class_2741.field_12481);
    }
}
