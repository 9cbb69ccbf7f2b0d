// Stand-in for Fabric API's HudRenderCallback: draws on the HUD after the game's own HUD
// (the second argument is the frame's tick delta instead of a RenderTickCounter; the mod ignores it).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(HudRenderCallback.class);

    void onHudRender(class_332 drawContext, float tickDelta);
}
