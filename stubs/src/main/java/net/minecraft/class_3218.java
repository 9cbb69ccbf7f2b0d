// Stand-in for Minecraft's ServerWorld (net.minecraft.server.world.ServerWorld): a server-side world of the server.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(key, false);
        this.server = server;
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    @Override
    public List<class_3222> method_18456() {
        return entities.stream().filter(e -> e instanceof class_3222).map(e -> (class_3222) e).toList();
    }

    public class_1297 method_14190(UUID uuid) {
        for (class_1297 e : entities) {
            if (e.method_5667().equals(uuid)) {
                return e;
            }
        }
        return null;
    }

    public Iterable<class_1297> method_27909() {
        return new ArrayList<>(entities);
    }

    // Particles are only drawn by clients: nothing to do here.
    public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count,
                                                 double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends class_2394> boolean method_14166(class_3222 viewer, T particle, boolean force, double x, double y,
                                                     double z, int count, double dx, double dy, double dz, double speed) {
        // The particle packet goes to that one viewer: printed like the other things a player receives.
        System.out.println(String.format(java.util.Locale.ROOT, "[%s] particles %s x%d at %.2f %.2f %.2f",
                viewer.method_5820(), particle, count, x, y, z));
        return true;
    }
}
