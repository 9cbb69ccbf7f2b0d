// Stand-in for Minecraft's ServerCommandSource (net.minecraft.server.command.ServerCommandSource): who runs a command,
// where, at what permission level, and where its feedback goes.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private static final SimpleCommandExceptionType REQUIRES_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private final class_2165 output;
    private final class_243 position;
    private final class_3218 world;
    private final int level;
    private final MinecraftServer server;
    private final class_1297 entity;
    private final boolean silent;

    public class_2168(class_2165 output, class_243 position, class_3218 world, int level,
                      MinecraftServer server, class_1297 entity) {
        this(output, position, world, level, server, entity, false);
    }

    private class_2168(class_2165 output, class_243 position, class_3218 world, int level,
                       MinecraftServer server, class_1297 entity, boolean silent) {
        this.output = output;
        this.position = position;
        this.world = world;
        this.level = level;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public class_2168 method_9206(int level) {
        return new class_2168(output, position, world, level, server, entity, silent);
    }

    public class_2168 method_9217() {
        return new class_2168(output, position, world, level, server, entity, true);
    }

    public class_2168 method_9227(class_3218 world) {
        return new class_2168(output, position, world, level, server, entity, silent);
    }

    @Override
    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3218 method_9225() {
        return world;
    }

    public class_243 method_9222() {
        return position;
    }

    public class_1297 method_9228() {
        return entity;
    }

    public class_3222 method_44023() {
        return entity instanceof class_3222 p ? p : null;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 p) {
            return p;
        }
        throw REQUIRES_PLAYER.create();
    }

    /**
     * broadcastToOps is ignored, and the message goes only to this source's output unless it is
     * silent; Minecraft also relays it to operators when asked.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        if (!silent) {
            output.method_43496(feedback.get());
        }
    }

    /**
     * Sends the message as given, while Minecraft colors error messages red.
     */
    public void method_9213(class_2561 message) {
        if (!silent) output.method_43496(message);
    }
}
