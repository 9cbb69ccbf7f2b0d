/*
 * A server-side chest-style menu: its top 27 cells hold display stacks, and four of them act as
 * buttons that run callbacks supplied by whoever opens it. The constructor adds all slots first,
 * then fills the container. Clicks on the four button ids are caught before default slot handling.
 * Shift-click moves nothing anywhere.
 */
package com.obvevia.idjobm;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3917;
import net.minecraft.class_9334;

/**
 * Three-row duty menu with four buttons over filler: duty on, duty off, show job and next step.
 * Menu slots 0-26 are the container, 27-53 the player's main inventory and 54-62 the hotbar.
 */
public final class DutyMenu extends class_1703 {
    /**
     * These are container indices and, because container slots are added first, also the menu slot
     * ids that method_7593 receives: the second row at columns 1, 3, 5 and 7.
     */
    private static final int BTN_DUTY_ON = 10;
    private static final int BTN_DUTY_OFF = 12;
    private static final int BTN_SHOW_JOB = 14;
    private static final int BTN_NEXT_STEP = 16;

    /**
     * This container is created by the menu itself and backed by no block, so its contents exist
     * only while the menu is open.
     */
    private final class_1277 container = new class_1277(27);
    private final Runnable onDutyOn;
    private final Runnable onDutyOff;
    private final Runnable showJob;
    private final Runnable nextStep;

    public DutyMenu(int syncId, class_1661 playerInventory, Runnable onDutyOn, Runnable onDutyOff, Runnable showJob, Runnable nextStep) {
        super(class_3917.field_17326, syncId);
        this.onDutyOn = onDutyOn;
        this.onDutyOff = onDutyOff;
        this.showJob = showJob;
        this.nextStep = nextStep;
        // Layout runs first so menu slot ids 0 to 26 map to container indices 0 to 26, which the
        // button ids depend on.
        this.setupLayout(playerInventory);
        this.setupButtons();
    }

    private void setupLayout(class_1661 playerInventory) {
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Display-only cells: they refuse any stack and any taking player.
                this.method_7621(new class_1735(this.container, col + row * 9, 8 + col * 18, 18 + row * 18) {
                    @Override
                    public boolean method_7680(class_1799 stack) {
                        return false;
                    }

                    @Override
                    public boolean method_7674(class_1657 player) {
                        return false;
                    }
                });
            }
        }

        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // The +9 offset takes player inventory indices 9 to 35, the main rows. The hotbar,
                // indices 0 to 8, is added last at y 144.
                this.method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18, 86 + row * 18));
            }
        }

        for (int col = 0; col < 9; ++col) {
            this.method_7621(new class_1735(playerInventory, col, 8 + col * 18, 144));
        }
    }

    private void setupButtons() {
        // The filler is named " ", so hovering over it shows a blank-looking name.
        class_1799 filler = this.named(class_1802.field_8871, " ");
        for (int i = 0; i < 27; ++i) {
            // Each cell gets its own copy, so no two slots share one stack object.
            this.container.method_5447(i, filler.method_7972());
        }
        // The four buttons overwrite filler copies at their indices.
        this.container.method_5447(BTN_DUTY_ON, this.named(class_1802.field_8131, "Duty ON"));
        this.container.method_5447(BTN_DUTY_OFF, this.named(class_1802.field_8077, "Duty OFF"));
        this.container.method_5447(BTN_SHOW_JOB, this.named(class_1802.field_8529, "Job Semasa"));
        this.container.method_5447(BTN_NEXT_STEP, this.named(class_1802.field_8107, "Step Seterusnya"));
    }

    private class_1799 named(class_1792 item, String text) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(text));
        return stack;
    }

    @Override
    public void method_7593(int slotId, int button, class_1713 actionType, class_1657 player) {
        // Buttons run their callback and keep the menu open. Other clicks get default handling,
        // where the display cells still refuse moves.
        Runnable action = switch (slotId) {
            case BTN_DUTY_ON -> this.onDutyOn;
            case BTN_DUTY_OFF -> this.onDutyOff;
            case BTN_SHOW_JOB -> this.showJob;
            case BTN_NEXT_STEP -> this.nextStep;
            default -> null;
        };
        // A button click returns before super, so nothing is picked up or swapped on that cell.
        // This holds for every click type and mouse button that reports that slot id.
        if (action != null) {
            action.run();
            return;
        }
        // Clicks on player inventory slots, and clicks with ids outside the container, are handled
        // normally here.
        super.method_7593(slotId, button, actionType, player);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        // Always returning an empty stack makes shift-click move nothing in either direction,
        // including from the player's own inventory.
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // With no distance or block check, the menu stays usable until the player closes it.
        return true;
    }
}
