/*
 * Builds a 54-slot ranking board from six lists of text lines, with a single button that closes it
 * and runs onBack. The constructor stores onBack, adds six rows of board slots above the player's
 * inventory, then calls setupButtons. setupButtons fills every board slot with filler and lays out
 * each category as one row. Each row has a header in column 0 and up to five entries to its right,
 * or a single placeholder when the list is null or empty. Only slot 49 reacts to clicks. Lines are
 * shown as given, so their order and wording come from the caller.
 */
package com.obvevia.idloginm.menu;

import java.util.ArrayList;
import java.util.List;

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

public final class IdLoginRankingMenu extends class_1703 {
    /**
     * Six rows of nine; this sizes the container and the filler loop, while setupLayout hard-codes
     * the six rows separately.
     */
    private static final int SLOT_COUNT = 54;
    /**
     * Index 49 is the middle of the bottom row, so the best-staff entries skip over it.
     */
    private static final int BTN_BACK = 49;

    private final class_1277 container = new class_1277(SLOT_COUNT);
    private final Runnable onBack;

    public IdLoginRankingMenu(
            int syncId,
            class_1661 playerInventory,
            Runnable onBack,
            List<String> dailyLines,
            List<String> bountyLines,
            List<String> summonsTotalLines,
            List<String> summonsUnpaidLines,
            List<String> wantedTotalLines,
            List<String> bestStaffByAgencyLines
    ) {
        super(class_3917.field_17327, syncId);
        this.onBack = onBack;
        this.setupLayout(playerInventory);
        this.setupButtons(
                dailyLines,
                bountyLines,
                summonsTotalLines,
                summonsUnpaidLines,
                wantedTotalLines,
                bestStaffByAgencyLines
        );
    }

    /**
     * Board slots run from y 18 to 108. The inventory rows start at 140 and the last row sits at
     * 198, each 54 (three rows of 18) lower than in the three-row menus because the board has
     * three extra rows.
     */
    private void setupLayout(class_1661 playerInventory) {
        for (int row = 0; row < 6; ++row) {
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

        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.method_7621(new class_1735(playerInventory, column + row * 9 + 9, 8 + column * 18, 140 + row * 18));
            }
        }

        for (int column = 0; column < 9; ++column) {
            this.method_7621(new class_1735(playerInventory, column, 8 + column * 18, 198));
        }
    }

    private void setupButtons(
        List<String> dailyLines,
        List<String> bountyLines,
        List<String> summonsTotalLines,
        List<String> summonsUnpaidLines,
        List<String> wantedTotalLines,
        List<String> bestStaffByAgencyLines
    ) {
        // Filler goes into all 54 slots first, so positions no category uses, such as 6–8, 15–17,
        // 24–26, 33–35, 42–44 and 52–53, keep it.
        class_1799 filler = this.named(class_1802.field_8871, " ");
        for (int i = 0; i < SLOT_COUNT; ++i) {
            this.container.method_5447(i, filler.method_7972());
        }

        // The title takes index 4, the middle of the top row, which leaves the daily row with only
        // four entry slots.
        this.container.method_5447(4, this.named(class_1802.field_8137, "IDLoginM Ranking Board"));
        // Each category header sits in column 0 of its row: 0, 9, 18, 27 and 36 here, with the
        // sixth at 45 written further down.
        this.container.method_5447(0, this.named(class_1802.field_8557, "Top Daily Streak"));
        this.container.method_5447(9, this.named(class_1802.field_8719, "Top Fastest Bounty"));
        this.container.method_5447(18, this.named(class_1802.field_8407, "Top Total Saman"));
        this.container.method_5447(27, this.named(class_1802.field_8077, "Top Saman Belum Bayar"));
        this.container.method_5447(36, this.named(class_1802.field_8371, "Top Total Wanted"));
        this.container.method_5447(BTN_BACK, this.named(class_1802.field_8107, "Kembali ke Hub"));

        // Null lists become empty and then show their placeholder; non-null lists are copied
        // before use.
        List<String> safeDaily = dailyLines == null ? List.of() : new ArrayList<>(dailyLines);
        List<String> safeBounty = bountyLines == null ? List.of() : new ArrayList<>(bountyLines);
        List<String> safeSummonsTotal = summonsTotalLines == null ? List.of() : new ArrayList<>(summonsTotalLines);
        List<String> safeSummonsUnpaid = summonsUnpaidLines == null ? List.of() : new ArrayList<>(summonsUnpaidLines);
        List<String> safeWantedTotal = wantedTotalLines == null ? List.of() : new ArrayList<>(wantedTotalLines);
        List<String> safeBestStaff = bestStaffByAgencyLines == null ? List.of() : new ArrayList<>(bestStaffByAgencyLines);
        // Daily entries jump from 3 to 5 to step over the title at 4, so at most four daily lines
        // appear.
        int[] dailySlots = new int[]{1, 2, 3, 5};
        // An empty category shows only its header and this one placeholder, placed on an entry
        // slot near the middle of the row.
        if (safeDaily.isEmpty()) {
            this.container.method_5447(2, this.named(class_1802.field_8077, "Tiada data daily streak."));
        } else {
            // The loop stops at whichever is shorter, the list or the slot array. Two lines fill
            // slots 1 and 2 and leave 3 and 5 as filler, while six lines show only the first four.
            for (int i = 0; i < safeDaily.size() && i < dailySlots.length; ++i) {
                this.container.method_5447(dailySlots[i], this.named(class_1802.field_8407, safeDaily.get(i)));
            }
        }

        // Entries use columns 1 to 5 of the row. For example, 7 bounty lines put the first five in
        // 10–14 and drop the other two.
        int[] bountySlots = new int[]{10, 11, 12, 13, 14};
        if (safeBounty.isEmpty()) {
            this.container.method_5447(12, this.named(class_1802.field_8077, "Tiada data bounty."));
        } else {
            for (int i = 0; i < safeBounty.size() && i < bountySlots.length; ++i) {
                this.container.method_5447(bountySlots[i], this.named(class_1802.field_8895, safeBounty.get(i)));
            }
        }

        // The next three rows follow the same pattern, each placing its placeholder on the third
        // entry slot: 21, 30 and 39.
        int[] summonsTotalSlots = new int[]{19, 20, 21, 22, 23};
        if (safeSummonsTotal.isEmpty()) {
            this.container.method_5447(21, this.named(class_1802.field_8077, "Tiada data total saman."));
        } else {
            for (int i = 0; i < safeSummonsTotal.size() && i < summonsTotalSlots.length; ++i) {
                this.container.method_5447(summonsTotalSlots[i], this.named(class_1802.field_8407, safeSummonsTotal.get(i)));
            }
        }

        int[] summonsUnpaidSlots = new int[]{28, 29, 30, 31, 32};
        if (safeSummonsUnpaid.isEmpty()) {
            this.container.method_5447(30, this.named(class_1802.field_8077, "Tiada data saman belum bayar."));
        } else {
            for (int i = 0; i < safeSummonsUnpaid.size() && i < summonsUnpaidSlots.length; ++i) {
                this.container.method_5447(summonsUnpaidSlots[i], this.named(class_1802.field_8407, safeSummonsUnpaid.get(i)));
            }
        }

        int[] wantedTotalSlots = new int[]{37, 38, 39, 40, 41};
        if (safeWantedTotal.isEmpty()) {
            this.container.method_5447(39, this.named(class_1802.field_8077, "Tiada data wanted."));
        } else {
            for (int i = 0; i < safeWantedTotal.size() && i < wantedTotalSlots.length; ++i) {
                this.container.method_5447(wantedTotalSlots[i], this.named(class_1802.field_8620, safeWantedTotal.get(i)));
            }
        }

        // The sixth header is written here, at 45, column 0 of the bottom row.
        this.container.method_5447(45, this.named(class_1802.field_8862, "Best Staff by Agency"));
        // The entries skip 49 so the Back button written earlier is not overwritten; five lines go
        // to 46, 47, 48, 50 and 51.
        int[] bestStaffSlots = new int[]{46, 47, 48, 50, 51};
        if (safeBestStaff.isEmpty()) {
            this.container.method_5447(47, this.named(class_1802.field_8077, "Tiada calon staff minggu ini."));
        } else {
            for (int i = 0; i < safeBestStaff.size() && i < bestStaffSlots.length; ++i) {
                this.container.method_5447(bestStaffSlots[i], this.named(class_1802.field_8448, safeBestStaff.get(i)));
            }
        }
    }

    /**
     * A null text becomes an empty name, so a null line inside a list still produces a stack here.
     */
    private class_1799 named(class_1792 item, String text) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(text == null ? "" : text));
        return stack;
    }

    @Override
    public void method_7593(int slotId, int button, class_1713 actionType, class_1657 player) {
        // Only Back is handled: it closes the menu first and then runs onBack. Header, entry and
        // placeholder slots go to the superclass like any other slot.
        if (slotId == BTN_BACK) {
            this.closeForPlayer(player);
            this.onBack.run();
            return;
        }
        super.method_7593(slotId, button, actionType, player);
    }

    private void closeForPlayer(class_1657 player) {
        // The menu closes only for a server player; onBack runs either way.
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
