// Stand-in for Minecraft's StateManager (net.minecraft.state.StateManager): the properties of an owner and its states.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public final class class_2689<O, S extends class_2688<O, S>> {
    private final O owner;
    private final BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory;
    private final Map<Map<class_2769<?>, Comparable<?>>, S> states = new HashMap<>();
    private final S defaultState;

    private class_2689(O owner, List<class_2769<?>> properties, BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.factory = factory;
        Map<class_2769<?>, Comparable<?>> first = new LinkedHashMap<>();
        for (class_2769<?> p : properties) first.put(p, p.method_11898().get(0));
        this.defaultState = state(first);
    }

    // The one state for these values, created on first use.
    S state(Map<class_2769<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, v -> {
            S s = factory.apply(owner, v);
            s.manager = this;
            return s;
        });
    }

    public S method_11664() {
        return defaultState;
    }

    // StateManager.Builder: collects the properties, then builds the manager.
    public static class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final List<class_2769<?>> properties = new ArrayList<>();

        public class_2690(O owner) {
            this.owner = owner;
        }

        public class_2690<O, S> method_11667(class_2769<?>... props) {
            // Adds properties without checks, so a repeated property or one with fewer than two
            // values is accepted, whereas Minecraft's builder throws IllegalArgumentException for
            // both and for badly formed names.
            properties.addAll(Arrays.asList(props));
            return this;
        }

        public class_2689<O, S> method_11668(BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory) {
            return new class_2689<>(owner, List.copyOf(properties), factory);
        }
    }
}
