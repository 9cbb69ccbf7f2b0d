// Stand-in for Minecraft's MinecraftServer (net.minecraft.server.MinecraftServer): worlds by key, players, ticks,
// commands, scoreboard, game rules and advancements. The host builds it with `new MinecraftServer()`.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.*;

public class MinecraftServer implements class_8599, class_2165 {
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324(this);
    private final class_2170 commandManager = new class_2170();
    private final class_2995 scoreboard = new class_2995(this);
    private final class_1928 gameRules = new class_1928();
    private final class_2989 advancementLoader = new class_2989();
    private int ticks;
    private String motd = "A Minecraft Server";

    public MinecraftServer() {
        for (class_5321<class_1937> key : java.util.List.of(class_1937.field_25179, class_1937.field_25180, class_1937.field_25181)) {
            worlds.put(key, new class_3218(this, key));
        }
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    public class_2995 method_3845() {
        return scoreboard;
    }

    public class_1928 method_3767() {
        return gameRules;
    }

    public class_2989 method_3851() {
        return advancementLoader;
    }

    public Iterable<class_3218> method_3738() {
        return worlds.values();
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    public int method_3780() {
        return ticks;
    }

    // setPlayerIdleTimeout: nothing here kicks idle players, so the value is not kept.
    public void method_3803(int minutes) {
    }

    @Override
    public String method_3818() {
        return motd;
    }

    @Override
    public int method_3788() {
        return playerManager.method_14574();
    }

    // The console's command source: op level 4, at the overworld spawn.
    public class_2168 method_3739() {
        class_3218 w = method_30002();
        class_2338 s = w.method_43126();
        return new class_2168(this, new class_243(s.method_10263(), s.method_10264(), s.method_10260()), w, 4, this, null);
    }

    @Override
    public void method_43496(class_2561 message) {
        System.out.println("[Server] " + message.getString());
    }

    // --- host entry points ---
    public class_3222 join(String name) {
        return playerManager.join(name);
    }

    public class_3222 leave(String name) {
        return playerManager.leave(name);
    }

    public void setOpLevel(String name, int level) {
        playerManager.setOpLevel(class_3324.offlineUuid(name), level);
    }

    // Runs "/command args" as the player (their own permission level); returns the command result.
    public int runCommand(class_3222 player, String command) {
        return commandManager.run(player.method_5671(), command);
    }

    // One server tick: the tick counter, then every world (time, entities, block entity tickers).
    public void tick() {
        ticks++;
        for (class_3218 w : worlds.values()) {
            w.tick();
        }
    }
}
