// Stand-in for Minecraft's ItemStack (net.minecraft.item.ItemStack): an item, a count, damage and data components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps item, count and damage as fields beside a plain component map. In Minecraft, damage is
 * itself a data component, but here it lives only in its own field. Component reads, writes and
 * removals therefore never see or change it, and copies and equality handle it separately.
 */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);

    private final class_1792 item;
    private int count;
    private int damage;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public boolean method_31574(class_1792 other) {
        return method_7909() == other;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7939(int count) {
        if (this != field_8037) this.count = count;
    }

    public void method_7933(int amount) {
        method_7939(count + amount);
    }

    public void method_7934(int amount) {
        method_7939(count - amount);
    }

    // Splits off up to amount items into a new stack.
    public class_1799 method_7971(int amount) {
        int n = Math.min(amount, method_7947());
        class_1799 out = copy(n);
        method_7934(n);
        return out;
    }

    public int method_7914() {
        return method_7960() ? 64 : item.method_7882();
    }

    public boolean method_7963() {
        return method_7936() > 0;
    }

    public int method_7936() {
        return method_7960() ? 0 : item.maxDamage;
    }

    public int method_7919() {
        return damage;
    }

    public void method_7974(int damage) {
        this.damage = Math.max(0, Math.min(damage, method_7936()));
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) {
        if (this == field_8037) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57381(class_9331<? extends T> type) {
        return this == field_8037 ? null : (T) components.remove(type);
    }

    // Custom name if set, else the item's name.
    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        return custom != null ? custom : method_7909().method_7864(this);
    }

    public class_1799 method_7972() {
        return copy(method_7947());
    }

    private class_1799 copy(int n) {
        if (method_7960()) return field_8037;
        class_1799 c = new class_1799(item, n);
        c.damage = damage;
        c.components.putAll(components);
        return c;
    }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && a.damage == b.damage && a.components.equals(b.components);
    }
}
