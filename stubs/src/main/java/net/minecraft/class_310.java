// Stand-in for Minecraft's MinecraftClient (net.minecraft.client.MinecraftClient): the client singleton with its
// window, mouse, options, font, textures, local player, world, network handler and current screen. Tasks given to
// execute run at once on the calling thread, except during a tick: then after it, as the game runs tasks handed in from
// the network on its next frame; tick() ticks the screen and fires Fabric's END_CLIENT_TICK.
package net.minecraft;

import java.io.File;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

public class class_310 implements Executor {
    private static class_310 instance;
    private final class_1041 window = new class_1041();
    private final class_1060 textureManager = new class_1060();
    public final class_312 field_1729 = new class_312();
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final File field_1697;
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_239 field_1765;
    public class_1297 field_1692;
    // Host: the handler of the connected client (null while not connected) and whether the server runs in-process
    // as a singleplayer one would.
    public class_634 networkHandler;
    public boolean integratedServerRunning;
    private java.util.List<Runnable> pending;

    private class_310() {
        this.field_1697 = FabricLoader.getInstance().getGameDir().toFile();
    }

    public static synchronized class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public boolean method_1496() {
        return integratedServerRunning;
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) {
            for (class_304 k : field_1690.allKeys()) k.reset();
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    @Override
    public void execute(Runnable task) {
        if (pending != null) pending.add(task);
        else task.run();
    }

    // Host: make this the client of the given server player: a world mirroring the player's world, a local player
    // mirroring the player, and a player list of the given online players. Any open screen is closed first.
    public void joinAs(class_1657 player, Iterable<? extends class_1657> online) {
        method_1507(null);
        field_1687 = new class_638(player.method_37908());
        field_1724 = new class_746(field_1687, player.method_7334());
        field_1724.mirror(player);
        networkHandler = new class_634();
        for (class_1657 p : online) networkHandler.addPlayer(p.method_7334());
    }

    // Host: drop the connection (screen, world, local player, player list).
    public void disconnect() {
        method_1507(null);
        field_1687 = null;
        field_1724 = null;
        networkHandler = null;
        field_1765 = null;
        field_1692 = null;
    }

    // One client tick: the open screen ticks, then END_CLIENT_TICK listeners run.
    public void method_1574() {
        pending = new java.util.ArrayList<>();
        try {
            if (field_1755 != null) field_1755.method_25393();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        } finally {
            java.util.List<Runnable> tasks = pending;
            pending = null;
            tasks.forEach(Runnable::run);
        }
    }
}
