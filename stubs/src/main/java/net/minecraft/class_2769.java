// Stand-in for Minecraft's Property (net.minecraft.state.property.Property): a named state property and its allowed values.
package net.minecraft;

import java.util.List;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected class_2769(String name, Class<T> type, List<T> values) {
        this.name = name;
        this.type = type;
        this.values = values;
    }

    public Class<T> method_11902() {
        return type;
    }

    public List<T> method_11898() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
