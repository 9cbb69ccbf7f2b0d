// Stand-in for Minecraft's Identifier (net.minecraft.util.Identifier): namespace:path ids.
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        if (!valid(namespace, false) || !valid(path, true)) {
            // Minecraft throws its own InvalidIdentifierException here, with separate messages for
            // namespace and path, while this stub throws IllegalArgumentException, which tryParse
            // below catches instead.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean valid(String s, boolean path) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || path && c == '/')) return false;
        }
        return true;
    }

    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    // of("ns:path"); no colon means the minecraft namespace
    public static class_2960 method_60654(String id) {
        int i = id.indexOf(':');
        return i < 0 ? new class_2960("minecraft", id) : new class_2960(i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1));
    }

    // tryParse: null instead of an exception
    public static class_2960 method_12829(String id) {
        try {
            return id == null ? null : method_60654(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String method_12832() {
        return path;
    }

    public String method_12836() {
        return namespace;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 i && namespace.equals(i.namespace) && path.equals(i.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(class_2960 o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
