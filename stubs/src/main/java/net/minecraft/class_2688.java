// Stand-in for Minecraft's State (net.minecraft.state.State): an owner plus property values; with() returns the shared state.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class class_2688<O, S> {
    protected final O field_24739;
    private final Map<class_2769<?>, Comparable<?>> entries;
    class_2689<O, ?> manager;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries) {
        this.field_24739 = owner;
        this.entries = entries;
    }

    public boolean method_28498(class_2769<?> property) {
        return entries.containsKey(property);
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> v = entries.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + field_24739);
        return property.method_11902().cast(v);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        if (!entries.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + field_24739);
        if (!property.method_11898().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + field_24739);
        Map<class_2769<?>, Comparable<?>> next = new LinkedHashMap<>(entries);
        next.put(property, value);
        return (S) manager.state(next);
    }
}
