// Stand-in for Minecraft's PlayerEntity (net.minecraft.entity.player.PlayerEntity): profile, inventory, abilities, menus.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661(this);
    private final class_1656 abilities = new class_1656();
    private final class_1702 hunger = new class_1702();
    private final class_1796 cooldowns = new class_1796();
    // The player's own inventory menu, open whenever no other menu is.
    public final class_1703 field_7498 = new class_1703(null, 0) {
        // This menu has no slots and shift-moving gives nothing; Minecraft's player menu holds
        // crafting, armor, main and offhand slots.
        @Override
        public class_1799 method_7601(class_1657 player, int slot) {
            return class_1799.field_8037;
        }

        @Override
        public boolean method_7597(class_1657 player) {
            return true;
        }
    };
    public class_1703 field_7512 = field_7498;

    protected class_1657(class_1937 world, class_2338 pos, float yaw, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.profile = profile;
        this.uuid = profile.getId();
        method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, yaw, 0.0F);
    }

    public GameProfile method_7334() {
        return profile;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    @Override
    public String method_5820() {
        return profile.getName();
    }

    @Override
    public float method_5751() {
        return method_5715() ? 1.27F : 1.62F;
    }

    @Override
    public void method_5773() {
        cooldowns.method_7903();
        hunger.tick(this);
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    public class_1702 method_7344() {
        return hunger;
    }

    public class_1796 method_7357() {
        return cooldowns;
    }

    /**
     * Always false here; in Minecraft each player subclass answers from its game mode.
     */
    public boolean method_7337() {
        return false;
    }

    public void method_7355() {
    }

    // Equipment lives in the inventory: selected hotbar slot, offhand, armor.
    @Override
    public class_1799 method_6118(class_1304 slot) {
        if (slot == class_1304.field_6173) {
            return inventory.method_7391();
        }
        if (slot == class_1304.field_6171) {
            return inventory.field_7544.get(0);
        }
        return inventory.field_7548.get(slot.armorIndex);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) {
            inventory.field_7547.set(inventory.field_7545, stack);
        } else if (slot == class_1304.field_6171) {
            inventory.field_7544.set(0, stack);
        } else {
            inventory.field_7548.set(slot.armorIndex, stack);
        }
    }

    // dropItem: the stack becomes an item entity in front of the player.
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960() || world == null) {
            return null;
        }
        // The item gets no throw velocity or pickup delay here, unlike Minecraft.
        class_1542 item = new class_1542(world, x, method_33571().field_1351 - 0.3, z, stack);
        world.method_8649(item);
        return item;
    }

    public OptionalInt method_17355(class_3908 factory) {
        return OptionalInt.empty();
    }

    public void method_7346() {
        field_7512 = field_7498;
    }

    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    public void method_7353(class_2561 message, boolean overlay) {
    }
}
