// Stand-in for Minecraft's ServerPlayerEntity (net.minecraft.server.network.ServerPlayerEntity): a connected player.
// Chat and action-bar lines are kept in `messages` and printed as "[NAME] chat: ..." / "[NAME] actionbar: ...".
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    public class_3244 field_13987;
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final class_2985 advancements = new class_2985(this);
    private class_1934 gameMode = class_1934.field_9215;
    private int syncId;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, world.method_43126(), 0.0F, profile);
        this.server = server;
        this.field_13987 = new class_3244(server, this);
    }

    @Override
    public MinecraftServer method_5682() {
        return server;
    }

    public class_3218 method_51469() {
        return (class_3218) world;
    }

    public class_2985 method_14236() {
        return advancements;
    }

    // --- messages ---
    private void print(String kind, class_2561 text) {
        String line = kind + ": " + text.getString();
        messages.add(line);
        System.out.println("[" + method_5820() + "] " + line);
    }

    /**
     * Where the real player sends chat and action-bar packets to its client, this stub only stores
     * and prints the line.
     */
    @Override
    public void method_43496(class_2561 message) {
        print("chat", message);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        print(overlay ? "actionbar" : "chat", message);
    }

    // --- permissions and commands ---
    public int method_5691() {
        return server.method_3760().getOpLevel(method_5667());
    }

    @Override
    public boolean method_5687(int level) {
        return method_5691() >= level;
    }

    public class_2168 method_5671() {
        return new class_2168(this, method_19538(), method_51469(), method_5691(), server, this);
    }

    // --- game mode ---
    @Override
    public boolean method_7337() {
        // gameMode is assigned only at construction, so this check and the spectator one never
        // change for a player, unlike the real class, whose game mode can be switched.
        return gameMode == class_1934.field_9220;
    }

    @Override
    public boolean method_7325() {
        return gameMode == class_1934.field_9219;
    }

    @Override
    public void method_7355() {
        // Prints the ability flags rather than sending them to the client.
        System.out.println("[" + method_5820() + "] abilities: allowFlying=" + method_31549().field_7478 + " flying=" + method_31549().field_7479);
    }

    // --- menus ---
    @Override
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null) {
            return OptionalInt.empty();
        }
        if (field_7512 != field_7498) {
            method_7346();
        }
        syncId = syncId % 100 + 1;
        class_1703 handler = factory.createMenu(syncId, method_31548(), this);
        if (handler == null) {
            return OptionalInt.empty();
        }
        field_7512 = handler;
        System.out.println("[" + method_5820() + "] menu opened: " + factory.method_5476().getString());
        return OptionalInt.of(syncId);
    }

    @Override
    public void method_7346() {
        if (field_7512 != field_7498) {
            field_7512.method_7595(this);
            System.out.println("[" + method_5820() + "] menu closed");
        }
        super.method_7346();
    }

    // --- movement ---
    public void method_14251(class_3218 target, double x, double y, double z, float yaw, float pitch) {
        if (target != world) {
            world.removeEntity(this);
            target.method_8649(this);
        }
        method_5808(x, y, z, yaw, pitch);
    }
}
