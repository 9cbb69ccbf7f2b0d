// Stand-in for Minecraft's Registry (net.minecraft.registry.Registry): ids <-> values, filled by register.
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private String bootstrap; // class whose static init registers the game's own entries

    public class_2378(class_5321<? extends class_2378<T>> key, String bootstrap) {
        this.key = key;
        this.bootstrap = bootstrap;
    }

    // register: stores the value under the id and returns it
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        registry.add(id, value);
        return value;
    }

    private synchronized void add(class_2960 id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key);
        if (ids.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key);
        byId.put(id, value);
        ids.put(value, id);
    }

    protected final void bootstrap() {
        String b = bootstrap;
        if (b == null) return;
        bootstrap = null;
        try {
            Class.forName(b, true, class_2378.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            // the game's own entries are not part of this build
        }
    }

    // getId
    public class_2960 method_10221(T value) {
        bootstrap();
        return ids.get(value);
    }

    // get
    public T method_10223(class_2960 id) {
        bootstrap();
        return id == null ? null : byId.get(id);
    }

    // getIds
    public Set<class_2960> method_10235() {
        bootstrap();
        return Collections.unmodifiableSet(byId.keySet());
    }
}
