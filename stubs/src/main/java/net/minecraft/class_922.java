// Stand-in for Minecraft's LivingEntityRenderer (net.minecraft.client.render.entity.LivingEntityRenderer): holds the
// entity model (field_4737, read through the mod's accessor mixin).
package net.minecraft;

public abstract class class_922<T extends class_1309, M extends class_583<T>> {
    protected M field_4737;
}
