// Stand-in for Minecraft's NbtCompound (net.minecraft.nbt.NbtCompound): named, typed NBT values.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2487 implements class_2520 {
    /**
     * Keys come back in insertion order here; the game's compound is backed by a hash map, so its
     * key order does not follow insertion.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    // a primitive value (byte/int/string) with its NBT type id
    record Prim(byte type, Object value) implements class_2520 {
        public byte method_10711() {
            return type;
        }

        public class_2520 method_10707() {
            return this;
        }
    }

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    public boolean method_33133() {
        return entries.isEmpty();
    }

    public class_2520 method_10566(String key, class_2520 value) {
        return entries.put(key, value);
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    public void method_10582(String key, String value) {
        entries.put(key, new Prim(field_33258, value));
    }

    public void method_10569(String key, int value) {
        entries.put(key, new Prim(field_33253, value));
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, new Prim(field_33251, (byte) (value ? 1 : 0)));
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof Prim p && p.type == field_33258 ? (String) p.value : "";
    }

    public int method_10550(String key) {
        return entries.get(key) instanceof Prim p && p.value instanceof Number n ? n.intValue() : 0;
    }

    public boolean method_10577(String key) {
        return entries.get(key) instanceof Prim p && p.value instanceof Number n && n.byteValue() != 0;
    }

    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    // getList(key, element type): an empty list when missing or of another element type
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 l && (l.isEmpty() || l.method_10601() == type)) return l;
        return new class_2499();
    }

    @Override
    public byte method_10711() {
        return field_33260;
    }

    // copy (deep)
    public class_2487 method_10553() {
        class_2487 c = new class_2487();
        entries.forEach((k, v) -> c.entries.put(k, v.method_10707()));
        return c;
    }

    @Override
    public class_2520 method_10707() {
        return method_10553();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 c && entries.equals(c.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
