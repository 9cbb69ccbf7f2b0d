/*
 * Client-only Mixin invoker that lets outside code call method_37063 of class_437 by casting a
 * class_437 instance to this interface.
 */
package com.obvevia.idcardm.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_6379;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_437.class)
public interface ScreenAccessorMixin {
	/**
	 * T must meet all three bounds at once, and the same T comes back, so callers keep the
	 * widget's concrete type.
	 */
	@Invoker("method_37063")
	<T extends class_364 & class_4068 & class_6379> T idcardm$invokeAddRenderableWidget(T widget);
}
