// Stand-in for Minecraft's World (net.minecraft.world.World): block states and block entities stored by position,
// entities in a list searched by box, a dimension key and a tick clock.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

/**
 * Stores only non-air states, so any position not in the map reads as air, with no chunks and no
 * height range. Entities live in one list that each box query scans in full.
 */
public abstract class class_1937 implements class_1936 {
    public static final class_5321<class_1937> field_25179 = key("overworld");
    public static final class_5321<class_1937> field_25180 = key("the_nether");
    public static final class_5321<class_1937> field_25181 = key("the_end");

    public final boolean field_9236; // isClient
    private final class_5321<class_1937> registryKey;
    protected final Map<class_2338, class_2680> blocks = new HashMap<>();
    protected final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
    protected final List<class_1297> entities = new ArrayList<>();
    protected long time;
    private class_2338 spawnPos = new class_2338(0, 64, 0);

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient) {
        this.registryKey = registryKey;
        this.field_9236 = isClient;
    }

    public static class_5321<class_1937> key(String id) {
        return class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(id));
    }

    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    @Override
    public boolean method_8608() {
        return field_9236;
    }

    @Override
    public MinecraftServer method_8503() {
        // Always null here, even for a server-side world, whereas Minecraft's server worlds return
        // their server.
        return null;
    }

    public long method_8510() {
        return time;
    }

    public class_2338 method_43126() {
        return spawnPos;
    }

    public void setSpawnPos(class_2338 pos) {
        this.spawnPos = pos;
    }

    // --- blocks ---
    private static class_2680 air() {
        return class_2246.field_10124.method_9564();
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos);
        return state != null ? state : air();
    }

    // Stores the state, then runs the old state's replaced hook and the new state's added hook (server side);
    // a block with an entity gets one if it has none.
    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        // There is no height-limit check, and the flags are ignored: neighbors are never updated
        // and no listeners or clients are told, unlike Minecraft.
        pos = pos.method_10062();
        class_2680 old = method_8320(pos);
        if (old == state) {
            return false;
        }
        if (state.method_26215()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        if (!field_9236) {
            old.method_26197(this, pos, state, false);
        } else if (!old.method_27852(state.method_26204())) {
            method_8544(pos);
        }
        if (!method_8320(pos).method_27852(state.method_26204())) {
            return false;
        }
        if (!field_9236) {
            state.method_26182(this, pos, old, false);
        }
        if (state.method_26204() instanceof class_2343 provider) {
            class_2586 be = blockEntities.get(pos);
            if (be == null) {
                be = provider.method_10123(pos, state);
                if (be != null) {
                    method_8438(be);
                }
            } else {
                be.method_31664(state);
            }
        }
        return true;
    }

    @Override
    public boolean method_8650(class_2338 pos, boolean move) {
        // Always writes air and ignores the move argument, while Minecraft leaves a fluid's own
        // block in place.
        return method_8652(pos, air(), 3);
    }

    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public void method_8438(class_2586 be) {
        be.method_31662(this);
        blockEntities.put(be.method_11016().method_10062(), be);
    }

    public void method_8544(class_2338 pos) {
        blockEntities.remove(pos);
    }

    @Override
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        // Ignores the heightmap type: any stored block counts, so one block above the rest raises
        // the top even where Minecraft's heightmap would skip it.
        int top = method_31607();
        for (class_2338 p : blocks.keySet()) {
            if (p.method_10263() == x && p.method_10260() == z) {
                top = Math.max(top, p.method_10264() + 1);
            }
        }
        return top;
    }

    // isSpaceEmpty: no stored (non-air) block overlaps the box.
    @Override
    public boolean method_8587(class_1297 entity, class_238 box) {
        // Every stored block counts as a full cube and the entity is ignored. Block shapes such as
        // slabs and collisions with other entities play no part, unlike Minecraft.
        for (class_2338 p : blocks.keySet()) {
            class_238 cell = new class_238(p.method_10263(), p.method_10264(), p.method_10260(),
                    p.method_10263() + 1, p.method_10264() + 1, p.method_10260() + 1);
            if (cell.method_994(box)) {
                return false;
            }
        }
        return true;
    }

    // --- entities ---
    @Override
    public boolean method_8649(class_1297 entity) {
        if (entity.method_31481() || entities.contains(entity)) {
            return false;
        }
        entity.setWorld(this);
        entities.add(entity);
        return true;
    }

    public void removeEntity(class_1297 entity) {
        entities.remove(entity);
    }

    @Override
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && !e.method_31481() && e.method_5829().method_994(box) && (predicate == null || predicate.test(e))) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public List<? extends class_1657> method_18456() {
        return entities.stream().filter(e -> e instanceof class_1657).map(e -> (class_1657) e).toList();
    }

    // --- sounds: nothing to hear in a console ---
    @Override
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    // One game tick: time, entities, then block entities with a ticker.
    public void tick() {
        time++;
        for (class_1297 e : new ArrayList<>(entities)) {
            e.method_5773();
        }
        for (class_2586 be : new ArrayList<>(blockEntities.values())) {
            class_2680 state = be.method_11010();
            if (state.method_26204() instanceof class_2343 provider) {
                tickEntity(provider.method_31645(this, state, be.method_11017()), be, state);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends class_2586> void tickEntity(class_5558<E> ticker, class_2586 be, class_2680 state) {
        if (ticker != null) {
            ticker.tick(be.method_10997(), be.method_11016(), state, (E) be);
        }
    }
}
