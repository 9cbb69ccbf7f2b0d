// Host side of the Fabric networking stand-in (no real class): every payload is encoded with its registered
// codec, printed, decoded again and handed to the receiver on the other side (one client: the current player).
package net.fabricmc.fabric.impl.networking;

import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class HostNetwork {
    // Where the lines go; the host or a test may replace it.
    public static volatile Consumer<String> out = System.out::println;
    private static volatile class_3222 clientPlayer;

    // The player whose client runs in this process ("as NAME").
    public static void setClientPlayer(class_3222 player) {
        clientPlayer = player;
    }

    public static class_3222 getClientPlayer() {
        return clientPlayer;
    }

    public static boolean isClientPlayer(class_3222 player) {
        class_3222 client = clientPlayer;
        return client != null && player != null && client.method_5667().equals(player.method_5667());
    }

    // Server -> client: "[NAME] <- id (n bytes)", then the client receiver runs if NAME is the current client player.
    public static void sendToClient(class_3222 player, class_8710 payload) {
        String who = "[" + player.method_5477().getString() + "] ";
        class_8710 copy = transfer(PayloadTypeRegistry.playS2C(), payload, who + "<- ");
        if (copy == null || !isClientPlayer(player)) {
            return;
        }
        deliverToClient(copy, who);
    }

    // Client -> server: "[NAME] -> id (n bytes)", then the server receiver runs with the current client player.
    public static void sendToServer(class_8710 payload) {
        class_3222 player = clientPlayer;
        if (player == null) {
            out.accept("[?] -> " + idName(payload.method_56479()) + " (no client player; not sent)");
            return;
        }
        String who = "[" + player.method_5477().getString() + "] ";
        class_8710 copy = transfer(PayloadTypeRegistry.playC2S(), payload, who + "-> ");
        if (copy != null) {
            deliverToServer(copy, player, who);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends class_8710> void deliverToClient(T payload, String who) {
        class_8710.class_9154<T> id = (class_8710.class_9154<T>) payload.method_56479();
        ClientPlayNetworking.PlayPayloadHandler<T> handler = ClientPlayNetworking.getReceiver(id);
        if (handler == null) {
            out.accept(who + "no client receiver for " + idName(id));
            return;
        }
        try {
            handler.receive(payload, new ClientPlayNetworking.Context(class_310.method_1551()));
        } catch (RuntimeException e) {
            out.accept(who + "client receiver for " + idName(id) + " failed: " + e);
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends class_8710> void deliverToServer(T payload, class_3222 player, String who) {
        class_8710.class_9154<T> id = (class_8710.class_9154<T>) payload.method_56479();
        ServerPlayNetworking.PlayPayloadHandler<T> handler = ServerPlayNetworking.getReceiver(id);
        if (handler == null) {
            out.accept(who + "no server receiver for " + idName(id));
            return;
        }
        try {
            handler.receive(payload, new ServerPlayNetworking.Context(player));
        } catch (RuntimeException e) {
            out.accept(who + "server receiver for " + idName(id) + " failed: " + e);
            e.printStackTrace();
        }
    }

    // Encodes with the codec registered for the payload's id, prints the line, and decodes a copy (null on failure).
    @SuppressWarnings("unchecked")
    private static <T extends class_8710> T transfer(PayloadTypeRegistry<class_9129> registry, T payload, String prefix) {
        class_8710.class_9154<T> id = (class_8710.class_9154<T>) payload.method_56479();
        class_9139<? super class_9129, T> codec = registry.get(id);
        if (codec == null) {
            out.accept(prefix + idName(id) + " (unknown payload id; not sent)");
            return null;
        }
        try {
            class_9129 buf = new class_9129();
            codec.encode(buf, payload);
            byte[] bytes = buf.toByteArray();
            out.accept(prefix + idName(id) + " (" + bytes.length + " bytes)");
            return codec.decode(new class_9129(bytes));
        } catch (RuntimeException e) {
            out.accept(prefix + idName(id) + " failed: " + e);
            return null;
        }
    }

    public static String idName(class_8710.class_9154<?> id) {
        return String.valueOf(id.comp_2242());
    }
}
