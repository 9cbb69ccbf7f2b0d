/*
 * Builds a 27-slot menu that shows a player's daily reward state and handles clicks on its three
 * buttons. The constructor stores the callbacks. setupLayout then adds the menu's own slots ahead
 * of the player's inventory slots, so a clicked slot id below 27 matches the container index that
 * setupButtons wrote to. setupButtons puts filler in every slot and then overwrites the header,
 * the three buttons and up to nine RewardPreview items. method_7593 compares the clicked slot id
 * with the button indices and runs the matching callback; any other click goes to the superclass.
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

public final class DailyRewardMenu extends class_1703 {
    /**
     * SLOT_COUNT sizes the container and bounds the filler loop, but setupLayout adds its 3 × 9 =
     * 27 slots on its own, so the two must stay equal.
     */
    private static final int SLOT_COUNT = 27;
    /**
     * These indices are both container indices in setupButtons and slot ids in method_7593. The
     * middle row covers indices 9–17, so 11, 13 and 15 are its columns 2, 4 and 6.
     */
    private static final int BTN_CLAIM = 11;
    private static final int BTN_STATUS = 13;
    private static final int BTN_BACK = 15;
    /**
     * Previews fill the third row, indices 18 to 26, which is why at most nine are shown.
     */
    private static final int PREVIEW_START = 18;

    private final class_1277 container = new class_1277(SLOT_COUNT);
    /**
     * The callbacks are not null-checked here, so each button needs a non-null callback from the
     * caller.
     */
    private final Runnable onClaim;
    private final Runnable onStatus;
    private final Runnable onBack;

    public DailyRewardMenu(
            int syncId,
            class_1661 playerInventory,
            Runnable onClaim,
            Runnable onStatus,
            Runnable onBack,
            boolean claimedToday,
            int streak,
            List<RewardPreview> previews
    ) {
        super(class_3917.field_17326, syncId);
        this.onClaim = onClaim;
        this.onStatus = onStatus;
        this.onBack = onBack;
        this.setupLayout(playerInventory);
        this.setupButtons(claimedToday, streak, previews);
    }

    /**
     * Adds 63 slots in a fixed order: 27 menu slots, then inventory indices 9–35, then 0–8.
     * Positions step 18 per column and row from x 8. For example, row 1, column 2 gives container
     * index 11 at (44, 36).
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

        // Inventory indices 9 to 35 fill three rows starting at y 86; row 2, column 8 is index 35
        // at (152, 122).
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.method_7621(new class_1735(playerInventory, column + row * 9 + 9, 8 + column * 18, 86 + row * 18));
            }
        }

        // Indices 0 to 8 form the last row at y 144. They are added last, so they take the highest
        // slot ids.
        for (int column = 0; column < 9; ++column) {
            this.method_7621(new class_1735(playerInventory, column, 8 + column * 18, 144));
        }
    }

    /**
     * Filler is written first and later writes overwrite it, so slots never named below (0–3,
     * 5–10, 12, 14, 16, 17) keep the filler.
     */
    private void setupButtons(boolean claimedToday, int streak, List<RewardPreview> previews) {
        class_1799 filler = this.named(class_1802.field_8871, " ");
        for (int i = 0; i < SLOT_COUNT; ++i) {
            this.container.method_5447(i, filler.method_7972());
        }

        // The header goes at index 4, the middle of the top row, and shows streak exactly as
        // passed. For example, claimedToday false with streak 3 gives "Daily Reward | Belum Claim
        // | Streak 3".
        this.container.method_5447(4, this.named(class_1802.field_8557, claimedToday
                ? "Daily Reward | Sudah Claim | Streak " + streak
                : "Daily Reward | Belum Claim | Streak " + streak));

        // Only the item and label change once claimed; method_7593 still runs onClaim on a click,
        // so any guard against a second claim belongs in that callback.
        this.container.method_5447(BTN_CLAIM, this.named(
                claimedToday ? class_1802.field_8077 : class_1802.field_8106,
                claimedToday ? "Sudah Claim Hari Ini" : "Claim Daily Reward"
        ));
        this.container.method_5447(BTN_STATUS, this.named(class_1802.field_8529, "Semak Status"));
        this.container.method_5447(BTN_BACK, this.named(class_1802.field_8107, "Kembali ke Hub"));

        // A null list shows no previews; a non-null list is copied before it is read.
        List<RewardPreview> safePreviews = previews == null ? List.of() : new ArrayList<>(previews);
        // Entries go in list order. With 12 previews, slots 18–26 hold entries 0–8 and the rest
        // are dropped; with 3 previews, slots 21–26 keep the filler.
        for (int i = 0; i < safePreviews.size() && i < 9; ++i) {
            RewardPreview preview = safePreviews.get(i);
            this.container.method_5447(PREVIEW_START + i, this.named(preview.item(), preview.label()));
        }
    }

    private class_1799 named(class_1792 item, String text) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(text));
        return stack;
    }

    @Override
    public void method_7593(int slotId, int button, class_1713 actionType, class_1657 player) {
        // Any click type on a button slot triggers it. The callback runs before the menu closes,
        // except Back, which closes it first so the hub it opens stays open.
        if (slotId == BTN_CLAIM) {
            this.onClaim.run();
            this.closeForPlayer(player);
            return;
        }
        if (slotId == BTN_STATUS) {
            this.onStatus.run();
            this.closeForPlayer(player);
            return;
        }
        if (slotId == BTN_BACK) {
            this.closeForPlayer(player);
            this.onBack.run();
            return;
        }
        // Every other slot id, including filler, header, preview and inventory slots, goes to the
        // superclass unchanged.
        super.method_7593(slotId, button, actionType, player);
    }

    /**
     * The menu closes only when player is a class_3222; the callback in method_7593 runs either
     * way.
     */
    private void closeForPlayer(class_1657 player) {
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

    /**
     * The position of a preview in the constructor's list decides its slot, 18 plus its index.
     */
    public record RewardPreview(class_1792 item, String label) {
    }
}
