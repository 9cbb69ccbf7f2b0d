// Stand-in for Fabric API's ScreenEvents: after a screen's init, and per-screen after-render events.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(AfterInit.class);
    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = Collections.synchronizedMap(new WeakHashMap<>());

    public static Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, s -> new Event<>(AfterRender.class));
    }

    // Host hook, after screen.init: drops the screen's old per-screen listeners (as a re-init does), then fires AFTER_INIT.
    public static void fireAfterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight) {
        AFTER_RENDER.remove(screen);
        AFTER_INIT.invoker().afterInit(client, screen, scaledWidth, scaledHeight);
    }

    // Host hook, after screen.render.
    public static void fireAfterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta) {
        Event<AfterRender> event = AFTER_RENDER.get(screen);
        if (event != null) {
            event.invoker().afterRender(screen, drawContext, mouseX, mouseY, tickDelta);
        }
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
