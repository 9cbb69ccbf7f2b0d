/*
 * Builds a paged 27-slot chooser for a list of terminal options, with the player's inventory slots
 * added below it. refreshButtons draws the current page: slots 0 to 17 show up to 18 options,
 * slots 18 and 26 hold the previous and next buttons, slot 22 shows the page number, and every
 * other slot holds a filler. method_7593 reads the shared page field to turn a clicked slot into
 * an option index. It then passes that index to onChoose and calls closeForPlayer, or it moves the
 * page and redraws.
 */
package com.obvevia.idcardm.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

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
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_9334;

public final class TeleportTerminalMenu extends class_1703 {
    private static final int SLOT_COUNT = 27;
    /**
     * Options use only the top two rows of nine because the bottom row holds the three controls,
     * so page n starts at option n*18.
     */
    private static final int TERMINAL_SLOTS_PER_PAGE = 18;
    private static final int BTN_PREV = 18;
    private static final int BTN_INFO = 22;
    private static final int BTN_NEXT = 26;

    private final class_1277 container = new class_1277(SLOT_COUNT);
    private final List<TerminalOption> options;
    private final IntConsumer onChoose;
    private int page;

    public TeleportTerminalMenu(int syncId, class_1661 playerInventory, List<TerminalOption> options, IntConsumer onChoose) {
        super(class_3917.field_17326, syncId);
        // The list is copied into a new ArrayList and a null list becomes empty, so the indexes
        // given to onChoose refer to this copy's order.
        this.options = options == null ? List.of() : new ArrayList<>(options);
        // A null callback becomes a no-op, so a click on an option never needs a null check.
        this.onChoose = onChoose == null ? ignored -> {
        } : onChoose;
        this.page = 0;
        setupLayout(playerInventory);
        refreshButtons();
    }

    /**
     * method_7593 treats slotId 0 to 26 as container indexes. That matches the order here, where
     * the 27 container slots are added before any player inventory slot, so reordering these loops
     * would break option and button clicks.
     */
    private void setupLayout(class_1661 playerInventory) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int slotIndex = col + row * 9;
                // Slots are placed 18 units apart from (8, 18), and both overrides return false
                // for every stack and every player.
                this.method_7621(new class_1735(container, slotIndex, 8 + col * 18, 18 + row * 18) {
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

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indexes 9 to 35 fill three rows starting at y 86, and indexes 0
                // to 8 follow on their own row at y 144.
                this.method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18, 86 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.method_7621(new class_1735(playerInventory, col, 8 + col * 18, 144));
        }
    }

    private void refreshButtons() {
        // Every slot gets the filler first, so option slots past the end of the list and slots 19
        // to 21 and 23 to 25 keep it after drawing.
        class_1799 filler = named(class_1802.field_8871, " ");
        for (int i = 0; i < SLOT_COUNT; i++) {
            container.method_5447(i, filler.method_7972());
        }

        int start = page * TERMINAL_SLOTS_PER_PAGE;
        for (int i = 0; i < TERMINAL_SLOTS_PER_PAGE; i++) {
            int optionIndex = start + i;
            if (optionIndex >= options.size()) {
                break;
            }
            TerminalOption option = options.get(optionIndex);
            class_1792 item = switch (option.kind()) {
                case SPAWN -> class_1802.field_38747;
                case PUBLIC -> class_1802.field_8251;
                case PRIVATE -> class_1802.field_8449;
                case CUSTOM -> class_1802.field_8448;
            };
            String prefix = switch (option.kind()) {
                case SPAWN -> "[Akses]";
                case PUBLIC -> "[Public]";
                case PRIVATE -> "[Premium]";
                case CUSTOM -> "[Custom]";
            };
            container.method_5447(i, named(item, prefix + " " + option.label()));
        }

        boolean hasPrev = page > 0;
        // Example with 40 options: on page 1, options 18 to 35 are shown and 36 < 40 gives a next
        // button. On page 2, options 36 to 39 fill slots 0 to 3 and 54 < 40 is false, so slot 26
        // gets the blank item. method_7593 repeats this test for the next button, and the two must
        // stay equal.
        boolean hasNext = ((page + 1) * TERMINAL_SLOTS_PER_PAGE) < options.size();
        container.method_5447(BTN_PREV, hasPrev ? named(class_1802.field_8107, "Sebelumnya") : named(class_1802.field_8298, " "));
        container.method_5447(BTN_INFO, named(class_1802.field_8407, "Public=Ticket | Private/Custom=Premium | Pg " + (page + 1)));
        container.method_5447(BTN_NEXT, hasNext ? named(class_1802.field_8107, "Seterusnya") : named(class_1802.field_8298, " "));
    }

    private class_1799 named(class_1792 item, String text) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(text));
        return stack;
    }

    /**
     * A click counts as an option only when page*18 + slotId falls inside the list. Clicks on
     * empty option slots, disabled buttons, slot 22 or inventory slots fall through to the
     * superclass handler.
     */
    @Override
    public void method_7593(int slotId, int button, class_1713 actionType, class_1657 player) {
        if (slotId >= 0 && slotId < TERMINAL_SLOTS_PER_PAGE) {
            int optionIndex = page * TERMINAL_SLOTS_PER_PAGE + slotId;
            if (optionIndex < options.size()) {
                onChoose.accept(optionIndex);
                closeForPlayer(player);
                return;
            }
        }

        if (slotId == BTN_PREV && page > 0) {
            page--;
            refreshButtons();
            method_7623();
            return;
        }
        if (slotId == BTN_NEXT && ((page + 1) * TERMINAL_SLOTS_PER_PAGE) < options.size()) {
            page++;
            refreshButtons();
            method_7623();
            return;
        }
        super.method_7593(slotId, button, actionType, player);
    }

    /**
     * method_7346 is called only for a class_3222 player; any other class_1657 gets no call after
     * choosing.
     */
    private void closeForPlayer(class_1657 player) {
        if (player instanceof class_3222 sp) {
            sp.method_7346();
        }
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }

    public enum OptionKind {
        SPAWN,
        PUBLIC,
        PRIVATE,
        CUSTOM
    }

    /**
     * kind picks both the item and the bracketed prefix shown before label.
     */
    public record TerminalOption(String label, OptionKind kind) {
    }
}
