// Stand-in for Fabric API's ServerLifecycleEvents: server started / stopping / stopped.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Unlike Fabric API, which also has SERVER_STARTING and data-pack reload events, this stub offers
 * only these three.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(ServerStarted.class);
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(ServerStopping.class);
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(ServerStopped.class);

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
