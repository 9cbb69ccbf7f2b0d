// Stand-in for Minecraft's PlayerManager (net.minecraft.server.PlayerManager): online players and operator levels.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    // Offline-mode UUID, as a server without authentication gives.
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // The host's "join NAME": a new player at the overworld spawn. Returns the existing one if already online.
    public class_3222 join(String name) {
        class_3222 existing = method_14566(name);
        if (existing != null) {
            return existing;
        }
        class_3218 world = server.method_30002();
        class_3222 player = new class_3222(server, world, new GameProfile(offlineUuid(name), name));
        players.add(player);
        world.method_8649(player);
        return player;
    }

    // The host's "leave NAME": closes the player's menu and removes them. Returns the player, or null.
    public class_3222 leave(String name) {
        class_3222 player = method_14566(name);
        if (player != null) {
            player.method_7346();
            players.remove(player);
            player.method_37908().removeEntity(player);
        }
        return player;
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14566(String name) {
        for (class_3222 p : players) {
            if (p.method_7334().getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public class_3222 method_14602(UUID uuid) {
        for (class_3222 p : players) {
            if (p.method_5667().equals(uuid)) {
                return p;
            }
        }
        return null;
    }

    public int method_14574() {
        return players.size();
    }

    public void method_43514(class_2561 message, boolean overlay) {
        System.out.println("[Server] broadcast: " + message.getString());
        for (class_3222 p : new ArrayList<>(players)) {
            p.method_7353(message, overlay);
        }
    }

    // --- operators: level 0 = not an operator, 1-4 = op level ---
    public void setOpLevel(UUID uuid, int level) {
        if (level <= 0) {
            opLevels.remove(uuid);
        } else {
            opLevels.put(uuid, Math.min(4, level));
        }
    }

    public int getOpLevel(UUID uuid) {
        return opLevels.getOrDefault(uuid, 0);
    }

}
