// Stand-in for Minecraft's PlayerInventory (net.minecraft.entity.player.PlayerInventory): 36 main slots (0-8 hotbar),
// 4 armor slots (36-39, feet first) and the offhand (40).
package net.minecraft;

import java.util.List;

public class class_1661 implements class_1263 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037);
    public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037);
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037);
    private final List<class_2371<class_1799>> lists = List.of(field_7547, field_7548, field_7544);
    public int field_7545; // selectedSlot
    public final class_1657 field_7546;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }

    public class_1799 method_7391() {
        return field_7545 >= 0 && field_7545 < 9 ? field_7547.get(field_7545) : class_1799.field_8037;
    }

    public int method_5439() {
        return 41;
    }

    public class_1799 method_5438(int slot) {
        for (class_2371<class_1799> l : lists) {
            if (slot < l.size()) {
                return slot >= 0 ? l.get(slot) : class_1799.field_8037;
            }
            slot -= l.size();
        }
        return class_1799.field_8037;
    }

    public void method_5447(int slot, class_1799 stack) {
        for (class_2371<class_1799> l : lists) {
            if (slot < l.size()) {
                l.set(slot, stack);
                return;
            }
            slot -= l.size();
        }
    }

    /**
     * Checks identity only; Minecraft instead refuses when the owner is removed or the player is
     * more than 8 blocks away.
     */
    public boolean method_5443(class_1657 player) {
        return player == field_7546;
    }

    // insertStack: fills stacks of the same item first (main hand, offhand, then main slots), then empty main slots.
    // The passed stack shrinks by what went in; true when anything went in.
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) {
            return false;
        }
        int before = stack.method_7947();
        int[] order = new int[37];
        order[0] = field_7545;
        order[1] = 40;
        for (int i = 0, n = 2; i < 36; i++) {
            if (i != field_7545) {
                order[n++] = i;
            }
        }
        for (int slot : order) {
            class_1799 cur = method_5438(slot);
            if (!cur.method_7960() && class_1799.method_31577(cur, stack)) {
                int move = Math.min(stack.method_7947(), cur.method_7914() - cur.method_7947());
                if (move > 0) {
                    cur.method_7933(move);
                    stack.method_7934(move);
                }
            }
            if (stack.method_7960()) {
                return true;
            }
        }
        for (int i = 0; i < 36 && !stack.method_7960(); i++) {
            if (field_7547.get(i).method_7960()) {
                field_7547.set(i, stack.method_7971(Math.min(stack.method_7947(), stack.method_7914())));
            }
        }
        return stack.method_7947() < before;
    }

    // offerOrDrop: what does not fit is dropped at the player's feet.
    public void method_7398(class_1799 stack) {
        method_7394(stack);
        if (!stack.method_7960()) {
            field_7546.method_7328(stack, false);
        }
    }

}
