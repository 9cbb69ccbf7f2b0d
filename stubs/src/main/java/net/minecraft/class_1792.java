// Stand-in for Minecraft's Item (net.minecraft.item.Item): settings plus the use/tooltip hooks items override.
package net.minecraft;

import java.util.List;

public class class_1792 implements class_1935 {
    final int maxCount;
    final int maxDamage;

    public class_1792(class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.maxDamage = settings.maxDamage;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    public int method_7882() {
        return maxCount;
    }

    // Translation key from the registry id: item.<ns>.<path>
    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return "item." + id.method_12836() + "." + id.method_12832();
    }

    public class_2561 method_7864(class_1799 stack) {
        return class_2561.method_43471(method_7876());
    }

    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        return class_1271.method_22430(user.method_5998(hand));
    }

    public class_1269 method_7884(class_1838 context) {
        return class_1269.field_5811;
    }

    public void method_7851(class_1799 stack, class_9635 context, List<class_2561> tooltip, class_1836 type) {
    }

    // hasGlint: no enchantments exist here, so only overrides add a glint.
    public boolean method_7886(class_1799 stack) {
        return false;
    }

    // Item.Settings: the max stack size and durability of an item.
    public static class class_1793 {
        int maxCount = 64;
        int maxDamage;

        public class_1793 method_7889(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public class_1793 method_7895(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxCount = 1;
            return this;
        }
    }

    // Item.TooltipContext: what a tooltip is built in; nothing here reads it.
    public interface class_9635 {
    }
}
