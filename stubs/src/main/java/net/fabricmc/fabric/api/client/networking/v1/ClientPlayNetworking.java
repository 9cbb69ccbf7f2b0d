// Stand-in for Fabric API's ClientPlayNetworking: client receivers by payload id, and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.impl.networking.HostNetwork;
import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    // False if the id already has a receiver.
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends class_8710> PlayPayloadHandler<T> getReceiver(class_8710.class_9154<T> id) {
        return (PlayPayloadHandler<T>) RECEIVERS.get(id);
    }

    public static void send(class_8710 payload) {
        HostNetwork.sendToServer(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    // What a client receiver knows: the client.
    public record Context(class_310 client) {
    }
}
