/*
 * Client-only Mixin accessor that lets code outside class_922 read its field_4737 field by casting
 * a class_922 instance to this interface.
 */
package com.obvevia.idcardm.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public interface LivingEntityRendererAccessorMixin<T extends class_1309> {
	/**
	 * Returns the field's current value, typed with the same T the caller binds on the interface.
	 */
	@Accessor("field_4737")
	class_583<T> idcardm$getModel();
}
