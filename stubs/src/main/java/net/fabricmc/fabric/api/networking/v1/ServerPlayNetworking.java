// Stand-in for Fabric API's ServerPlayNetworking: server receivers by payload id, and sending to a player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.impl.networking.HostNetwork;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    // False if the id already has a receiver.
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends class_8710> PlayPayloadHandler<T> getReceiver(class_8710.class_9154<T> id) {
        return (PlayPayloadHandler<T>) RECEIVERS.get(id);
    }

    public static void send(class_3222 player, class_8710 payload) {
        HostNetwork.sendToClient(player, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    // What a server receiver knows: the player who sent the payload.
    public record Context(class_3222 player) {
    }
}
