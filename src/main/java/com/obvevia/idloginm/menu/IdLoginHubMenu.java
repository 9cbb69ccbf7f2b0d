/*
 * Builds the 27-slot hub menu and routes clicks on five fixed slot indices to the five callbacks
 * given to the constructor. setupLayout adds the menu's own slots before the player's inventory
 * slots, so a clicked slot id below 27 equals its container index. setupButtons relies on that
 * when it writes each button at the same index that method_7593 compares against. Filler is
 * written to every slot first, and the buttons then overwrite five of them. Clicks that hit none
 * of the buttons go to the superclass.
 */
package com.obvevia.idloginm.menu;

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

/**
 * Three-row hub menu with five buttons over filler. Each button runs its callback and closes the
 * menu; the buttons that open another menu close this one first, so the new menu stays open.
 */
public final class IdLoginHubMenu extends class_1703 {
    /**
     * Indices 11, 13 and 15 are columns 2, 4 and 6 of the middle row, and 21 and 23 are columns 3
     * and 5 of the bottom row, which gives three buttons over two.
     */
    private static final int BTN_RANKING = 11;
    private static final int BTN_UPDATES = 13;
    private static final int BTN_DISCORD = 15;
    private static final int BTN_DAILY = 21;
    private static final int BTN_SESSION = 23;

    /**
     * The literal 27 must match the 3 × 9 slots added in setupLayout and the filler loop bound in
     * setupButtons.
     */
    private final class_1277 container = new class_1277(27);
    private final Runnable onRanking;
    private final Runnable onUpdates;
    private final Runnable onDiscord;
    private final Runnable onDailyReward;
    private final Runnable onSession;

    public IdLoginHubMenu(
            int syncId,
            class_1661 playerInventory,
            Runnable onRanking,
            Runnable onUpdates,
            Runnable onDiscord,
            Runnable onDailyReward,
            Runnable onSession
    ) {
        super(class_3917.field_17326, syncId);
        this.onRanking = onRanking;
        this.onUpdates = onUpdates;
        this.onDiscord = onDiscord;
        this.onDailyReward = onDailyReward;
        this.onSession = onSession;
        this.setupLayout(playerInventory);
        this.setupButtons();
    }

    /**
     * Adds 63 slots: 27 menu slots, then inventory indices 9–35 from y 86, then 0–8 at y 144. For
     * example, column 5 of the bottom menu row gives index 23 at (98, 54).
     */
    private void setupLayout(class_1661 playerInventory) {
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                int slotIndex = column + row * 9;
                this.method_7621(new class_1735(this.container, slotIndex, 8 + column * 18, 18 + row * 18) {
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

        // Player indices start at 9 here because 0–8 are added separately as the last row.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.method_7621(new class_1735(playerInventory, column + row * 9 + 9, 8 + column * 18, 86 + row * 18));
            }
        }

        for (int column = 0; column < 9; ++column) {
            this.method_7621(new class_1735(playerInventory, column, 8 + column * 18, 144));
        }
    }

    /**
     * Every slot except 11, 13, 15, 21 and 23 keeps the filler written in the loop.
     */
    private void setupButtons() {
        class_1799 filler = this.named(class_1802.field_8871, " ");
        for (int i = 0; i < 27; ++i) {
            this.container.method_5447(i, filler.method_7972());
        }

        this.container.method_5447(BTN_RANKING, this.named(class_1802.field_8695, "Ranking"));
        this.container.method_5447(BTN_UPDATES, this.named(class_1802.field_8674, "New Update / Upcoming"));
        this.container.method_5447(BTN_DISCORD, this.named(class_1802.field_8449, "Discord Integration"));
        this.container.method_5447(BTN_DAILY, this.named(class_1802.field_8106, "Daily Reward"));
        this.container.method_5447(BTN_SESSION, this.named(class_1802.field_8251, "Login Location Menu"));
    }

    private class_1799 named(class_1792 item, String text) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(text));
        return stack;
    }

    /**
     * The order of closing and running differs per button. Ranking, Daily and Session close first
     * and then run their callback, while Updates and Discord run their callback first and then
     * close.
     */
    @Override
    public void method_7593(int slotId, int button, class_1713 actionType, class_1657 player) {
        if (slotId == BTN_RANKING) {
            this.closeForPlayer(player);
            this.onRanking.run();
            return;
        }
        if (slotId == BTN_UPDATES) {
            this.onUpdates.run();
            this.closeForPlayer(player);
            return;
        }
        if (slotId == BTN_DISCORD) {
            this.onDiscord.run();
            this.closeForPlayer(player);
            return;
        }
        if (slotId == BTN_DAILY) {
            this.closeForPlayer(player);
            this.onDailyReward.run();
            return;
        }
        if (slotId == BTN_SESSION) {
            this.closeForPlayer(player);
            this.onSession.run();
            return;
        }
        // Any other slot id, including filler and inventory slots, falls through unchanged.
        super.method_7593(slotId, button, actionType, player);
    }

    private void closeForPlayer(class_1657 player) {
        // The menu closes only for a server player; the callback runs either way.
        if (player instanceof class_3222 sp) {
            sp.method_7346();
        }
    }

    /**
     * Returns class_1799.field_8037 for every index and does nothing else.
     */
    public class_1799 method_7601(class_1657 player, int index) {
        return class_1799.field_8037;
    }

    /**
     * Returns true for any player; no check is made here.
     */
    public boolean method_7597(class_1657 player) {
        return true;
    }
}
