// Stand-in for Minecraft's ScreenHandler (net.minecraft.screen.ScreenHandler): a container menu with slots, a cursor and clicks.
package net.minecraft;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211();
    private class_1799 cursor = class_1799.field_8037;

    /**
     * Type and syncId are dropped here, while Minecraft keeps both on the handler.
     */
    protected class_1703(class_3917<?> type, int syncId) {
    }

    protected class_1735 method_7621(class_1735 slot) {
        // The slot is only listed; Minecraft also records a tracked copy of its stack for syncing
        // to the client.
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    public abstract class_1799 method_7601(class_1657 player, int slot);

    public abstract boolean method_7597(class_1657 player);

    public class_1799 method_34255() {
        return cursor;
    }

    public void method_34254(class_1799 stack) {
        cursor = stack;
    }

    // Nothing is synced to a client here; the host prints menus itself.
    public void method_7623() {
    }

    // Gives a carried stack back to the player.
    public void method_7595(class_1657 player) {
        if (!cursor.method_7960()) player.method_31548().method_7398(cursor);
        cursor = class_1799.field_8037;
    }

    // Vanilla click handling for PICKUP, QUICK_MOVE, SWAP and THROW; slot -999 is outside the menu.
    public void method_7593(int index, int button, class_1713 action, class_1657 player) {
        // Any other action, such as QUICK_CRAFT, CLONE or PICKUP_ALL, falls through and does
        // nothing here; Minecraft handles those too.
        if (action == class_1713.field_7790 && index == -999) {
            if (!cursor.method_7960()) player.method_7328(button == 0 ? cursor : cursor.method_7971(1), true);
            if (button == 0 || cursor.method_7960()) cursor = class_1799.field_8037;
            return;
        }
        if (index < 0 || index >= field_7761.size()) return;
        class_1735 slot = field_7761.get(index);
        class_1799 here = slot.method_7677();
        if (action == class_1713.field_7794) {
            if (!slot.method_7674(player)) return;
            class_1799 moved = method_7601(player, index);
            while (!moved.method_7960() && slot.method_7677().method_7909() == moved.method_7909()) moved = method_7601(player, index);
        } else if (action == class_1713.field_7790) {
            if (here.method_7960()) {
                cursor = slot.method_32756(cursor, button == 0 ? cursor.method_7947() : 1);
            } else if (slot.method_7674(player)) {
                if (cursor.method_7960()) {
                    cursor = slot.method_7671(button == 0 ? here.method_7947() : (here.method_7947() + 1) / 2, player);
                } else if (slot.method_7680(cursor)) {
                    if (class_1799.method_31577(here, cursor)) {
                        cursor = slot.method_32756(cursor, button == 0 ? cursor.method_7947() : 1);
                    } else if (cursor.method_7947() <= slot.method_7676(cursor)) {
                        slot.method_7673(cursor);
                        cursor = here;
                    }
                } else if (class_1799.method_31577(here, cursor)) {
                    cursor.method_7933(slot.method_7671(cursor.method_7914() - cursor.method_7947(), player).method_7947());
                }
            }
            if (cursor.method_7960()) cursor = class_1799.field_8037;
            slot.method_7668();
        } else if (action == class_1713.field_7791) {
            class_1661 inv = player.method_31548();
            class_1799 other = inv.method_5438(button);
            if (other.method_7960() && !here.method_7960() && slot.method_7674(player)) {
                inv.method_5447(button, here);
                slot.method_7673(class_1799.field_8037);
            } else if (!other.method_7960() && slot.method_7680(other) && (here.method_7960() || slot.method_7674(player))) {
                int max = slot.method_7676(other);
                if (other.method_7947() > max) {
                    slot.method_7673(other.method_7971(max));
                    if (!here.method_7960() && !inv.method_7394(here)) player.method_7328(here, true);
                } else {
                    inv.method_5447(button, here);
                    slot.method_7673(other);
                }
            }
        } else if (action == class_1713.field_7795 && cursor.method_7960() && !here.method_7960()) {
            player.method_7328(slot.method_7671(button == 0 ? 1 : here.method_7947(), player), true);
        }
    }

    // Moves stack into slots start..end-1: first onto equal stacks, then into the first empty slot.
    protected boolean method_7616(class_1799 stack, int start, int end, boolean fromLast) {
        boolean moved = false;
        if (stack.method_7914() > 1) {
            for (int i = fromLast ? end - 1 : start; !stack.method_7960() && (fromLast ? i >= start : i < end); i += fromLast ? -1 : 1) {
                class_1735 slot = field_7761.get(i);
                class_1799 here = slot.method_7677();
                if (here.method_7960() || !class_1799.method_31577(stack, here)) continue;
                int room = slot.method_7676(here) - here.method_7947();
                if (room <= 0) continue;
                int n = Math.min(room, stack.method_7947());
                stack.method_7934(n);
                here.method_7933(n);
                slot.method_7668();
                moved = true;
            }
        }
        if (!stack.method_7960()) {
            for (int i = fromLast ? end - 1 : start; fromLast ? i >= start : i < end; i += fromLast ? -1 : 1) {
                class_1735 slot = field_7761.get(i);
                if (slot.method_7677().method_7960() && slot.method_7680(stack)) {
                    slot.method_7673(stack.method_7971(Math.min(stack.method_7947(), slot.method_7676(stack))));
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
