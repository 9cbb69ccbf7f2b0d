// Stand-in for Minecraft's LivingEntity (net.minecraft.entity.LivingEntity): health, attributes, hands and equipment.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    private final Map<class_6880<class_1320>, class_1324> attributes = new HashMap<>();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private float maxHealth = 20.0F;
    private float health = 20.0F;

    protected class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(maxHealth, health));
    }

    /**
     * Fixed at 20 here; Minecraft reads it from the max-health attribute.
     */
    public float method_6063() {
        return maxHealth;
    }

    // Every living entity carries every known attribute; the instance is made on first use.
    public class_1324 method_5996(class_6880<class_1320> attribute) {
        // Minecraft gives null for an attribute the entity's type lacks.
        return attributes.computeIfAbsent(attribute, class_1324::new);
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    public void method_6122(class_1268 hand, class_1799 stack) {
        method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack);
    }

    public class_1799 method_6047() {
        return method_5998(class_1268.field_5808);
    }

    public class_1799 method_6079() {
        return method_5998(class_1268.field_5810);
    }

    public void method_23667(class_1268 hand, boolean fromServer) {
        // swingHand: an animation only
    }

    // canSee: same world and within 128 blocks (no occlusion in these worlds).
    public boolean method_6057(class_1297 other) {
        return other.method_37908() == world && method_5858(other) < 128.0 * 128.0;
    }
}
