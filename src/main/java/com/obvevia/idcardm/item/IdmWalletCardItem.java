/*
 * Implements a wallet item whose state lives in the stack's custom data. Card ids are keyed by
 * slot index "0" to "17" under WalletCards, and coin counts are keyed by item id under
 * WalletCoinTotals. An older WalletCoins layout of per-slot item/count tags for slots 18 to 26 is
 * still read. Using the wallet while shift is held sweeps bound ID cards and listed coins from the
 * player's inventory into it via autoStoreAssets. A plain use opens IdmWalletMenu for that hand
 * and reports the item count and value from summarizeCoins.
 */
package com.obvevia.idcardm.item;

import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_747;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public class IdmWalletCardItem extends class_1792 {
    /**
     * WALLET_SIZE minus CARD_SLOTS leaves indices 18 to 26, the only range read from the older
     * WalletCoins layout.
     */
    private static final int WALLET_SIZE = 27;
    private static final int CARD_SLOTS = 18;
    private static final String KEY_WALLET_CARDS = "WalletCards";
    private static final String KEY_WALLET_COINS = "WalletCoins";
    private static final String KEY_WALLET_COIN_TOTALS = "WalletCoinTotals";
    /**
     * Matched against lowercased registry id strings. It decides which inventory stacks the sweep
     * takes, and which WalletCoinTotals keys the summary counts.
     */
    private static final Set<String> ALLOWED_COIN_IDS = Set.of(
            "idcardm:bs_coin",
            "bsroleplay:copper_coin",
            "bsroleplay:copper_coin_stack",
            "bsroleplay:gold_coin",
            "bsroleplay:gold_coin_stack",
            "bsroleplay:amethyst_coin",
            "bsroleplay:amethyst_coin_stack",
            "bsroleplay:netherite_coin",
            "bsroleplay:netherite_coin_stack"
    );
    /**
     * Value of one item of each id. Each stack id is worth nine of its base coin, e.g.
     * gold_coin_stack 90 = 9 × 10. An id missing from this map contributes 0 to a summary.
     */
    private static final Map<String, Integer> COIN_VALUE = Map.of(
            "idcardm:bs_coin", 1,
            "bsroleplay:copper_coin", 1,
            "bsroleplay:copper_coin_stack", 9,
            "bsroleplay:gold_coin", 10,
            "bsroleplay:gold_coin_stack", 90,
            "bsroleplay:amethyst_coin", 100,
            "bsroleplay:amethyst_coin_stack", 900,
            "bsroleplay:netherite_coin", 1000,
            "bsroleplay:netherite_coin_stack", 9000
    );

    public IdmWalletCardItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        if (level.field_9236) return class_1271.method_29237(stack, true);
        if (user instanceof class_3222 player) {
            // Shift-use only stores assets and reports the result; the menu is not opened on that
            // path.
            if (player.method_5715()) {
                StoreResult moved = autoStoreAssets(player, hand, stack);
                if (moved.cardsMoved <= 0 && moved.coinsMoved <= 0) {
                    player.method_43496(class_2561.method_43470("[IDM Wallet] Tiada card/coin dipindahkan."));
                } else {
                    player.method_43496(class_2561.method_43470("[IDM Wallet] Stored " + moved.cardsMoved + " card(s), " + moved.coinsMoved + " coin item(s)."));
                }
                return class_1271.method_22427(stack);
            }
            WalletCoinSummary summary = summarizeCoins(stack);
            player.method_17355(new class_747((syncId, inv, p) -> new IdmWalletMenu(syncId, inv, hand),
                    class_2561.method_43470("IDM Wallet | Coin Item: " + summary.totalItems + " | Nilai: " + summary.totalValue)));
            player.method_43496(class_2561.method_43470("[IDM Wallet] Coin total: item=" + summary.totalItems + " | value=" + summary.totalValue));
            return class_1271.method_22427(stack);
        }
        return class_1271.method_22430(stack);
    }

    private static StoreResult autoStoreAssets(class_3222 player, class_1268 hand, class_1799 walletStack) {
        class_9279 customData = walletStack.method_57824(class_9334.field_49628);
        class_2487 root = customData == null ? new class_2487() : customData.method_57461();
        // The three compounds are edited locally and written back to the stack only at the end,
        // when something moved.
        class_2487 cardData = root.method_10545(KEY_WALLET_CARDS) ? root.method_10562(KEY_WALLET_CARDS) : new class_2487();
        class_2487 coinTotals = root.method_10545(KEY_WALLET_COIN_TOTALS) ? root.method_10562(KEY_WALLET_COIN_TOTALS) : new class_2487();

        // Seeded with the ids already in the wallet, so a card already stored is skipped. Within
        // one sweep, a second inventory copy of the same card id also stays in the inventory.
        Set<String> used = new HashSet<>();
        for (int i = 0; i < CARD_SLOTS; i++) {
            String storedId = cardData.method_10558(String.valueOf(i)).trim();
            if (!storedId.isEmpty()) used.add(storedId);
        }

        int movedCards = 0;
        int movedCoins = 0;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            if (hand == class_1268.field_5808 && slot == player.method_31548().field_7545) continue;
            class_1799 inSlot = player.method_31548().method_5438(slot);
            if (isWalletStorableCard(inSlot)) {
                IdCardData card = resolveCardData(inSlot);
                // Unbound cards and cards with a blank id are left in the inventory.
                if (card == null || card.cardId == null || card.cardId.isBlank()) continue;
                if (used.contains(card.cardId)) continue;
                int emptyWalletSlot = firstEmptyCardSlot(cardData);
                // With all 18 card slots taken, the card stays put and the loop continues, so
                // coins are still collected.
                if (emptyWalletSlot < 0) continue;
                cardData.method_10582(String.valueOf(emptyWalletSlot), card.cardId);
                used.add(card.cardId);
                player.method_31548().method_5447(slot, class_1799.field_8037);
                movedCards++;
                continue;
            }

            if (isWalletCoin(inSlot)) {
                String itemId = class_7923.field_41178.method_10221(inSlot.method_7909()).toString().toLowerCase();
                int count = Math.max(0, inSlot.method_7947());
                if (count <= 0) continue;
                // putCoinsIntoWallet returns the whole count for a positive count and non-blank
                // id, so the stack shrinks to empty and the slot is then cleared. coinsMoved
                // counts items, not value.
                int inserted = putCoinsIntoWallet(coinTotals, itemId, count);
                if (inserted <= 0) continue;
                inSlot.method_7934(inserted);
                if (inSlot.method_7960()) player.method_31548().method_5447(slot, class_1799.field_8037);
                movedCoins += inserted;
            }
        }

        // Wallet data is rewritten only when something moved; at that point the per-slot
        // WalletCoins tag is folded into the totals when no totals tag exists yet, then removed,
        // and the totals tag is the only coin record.
        if (movedCards > 0 || movedCoins > 0) {
            if (!root.method_10545(KEY_WALLET_COIN_TOTALS) && root.method_10545(KEY_WALLET_COINS)) {
                class_2487 coinData = root.method_10562(KEY_WALLET_COINS);
                for (int i = CARD_SLOTS; i < WALLET_SIZE; i++) {
                    String key = String.valueOf(i);
                    if (!coinData.method_10545(key)) continue;
                    class_2487 slotTag = coinData.method_10562(key);
                    // Old entries with a zero or negative count, or a blank item id, add nothing.
                    putCoinsIntoWallet(coinTotals, slotTag.method_10558("item").trim().toLowerCase(), slotTag.method_10550("count"));
                }
            }
            root.method_10566(KEY_WALLET_CARDS, cardData);
            root.method_10566(KEY_WALLET_COIN_TOTALS, coinTotals);
            root.method_10551(KEY_WALLET_COINS);
            // When nothing moved, the stack's custom data is left exactly as it was, including any
            // old WalletCoins tag.
            walletStack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
        }
        return new StoreResult(movedCards, movedCoins);
    }

    /**
     * Returns the lowest index from 0 to 17 whose stored id is blank, or -1 when all 18 hold ids.
     * For example, with slots 0 and 1 filled and slot 2 blank, the result is 2.
     */
    private static int firstEmptyCardSlot(class_2487 cardData) {
        for (int i = 0; i < CARD_SLOTS; i++) {
            String key = String.valueOf(i);
            String v = cardData.method_10558(key).trim();
            if (v.isEmpty()) return i;
        }
        return -1;
    }

    private static boolean isWalletStorableCard(class_1799 stack) {
        if (stack.method_7960()) return false;
        return stack.method_7909() instanceof IdCardItem;
    }

    private static IdCardData resolveCardData(class_1799 stack) {
        return CardStore.getFromItem(stack);
    }

    private static boolean isWalletCoin(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase();
        return ALLOWED_COIN_IDS.contains(itemId);
    }

    /**
     * Adds in long and clamps the stored total at Integer.MAX_VALUE. It returns the full requested
     * count, or 0 when the count is not positive or the id is blank.
     */
    private static int putCoinsIntoWallet(class_2487 coinTotals, String itemId, int count) {
        int safeCount = Math.max(0, count);
        if (safeCount <= 0 || itemId == null || itemId.isBlank()) return 0;
        int current = Math.max(0, coinTotals.method_10550(itemId));
        long next = (long) current + safeCount;
        coinTotals.method_10569(itemId, (int) Math.min(Integer.MAX_VALUE, next));
        return safeCount;
    }

    /**
     * WalletCoinTotals takes precedence; the old layout is read only when no totals tag exists. In
     * the totals branch, keys outside ALLOWED_COIN_IDS are ignored. The old-layout branch counts
     * any item id but values unknown ones at 0. For example, 3 gold_coin and 1
     * netherite_coin_stack give 4 items worth 30 + 9000 = 9030.
     */
    private static WalletCoinSummary summarizeCoins(class_1799 walletStack) {
        class_9279 customData = walletStack.method_57824(class_9334.field_49628);
        if (customData == null) return new WalletCoinSummary(0, 0L);
        class_2487 root = customData.method_57461();
        if (root.method_10545(KEY_WALLET_COIN_TOTALS)) {
            class_2487 coinTotals = root.method_10562(KEY_WALLET_COIN_TOTALS);
            int items = 0;
            long value = 0L;
            for (String key : coinTotals.method_10541()) {
                String itemId = key == null ? "" : key.trim().toLowerCase();
                int count = Math.max(0, coinTotals.method_10550(key));
                if (count <= 0 || !ALLOWED_COIN_IDS.contains(itemId)) continue;
                items += count;
                // The product is formed in long so large counts of high-value coins do not
                // overflow int.
                value += (long) COIN_VALUE.getOrDefault(itemId, 0) * count;
            }
            return new WalletCoinSummary(items, value);
        }
        if (!root.method_10545(KEY_WALLET_COINS)) return new WalletCoinSummary(0, 0L);
        class_2487 coinData = root.method_10562(KEY_WALLET_COINS);
        int items = 0;
        long value = 0L;
        for (int i = CARD_SLOTS; i < WALLET_SIZE; i++) {
            String key = String.valueOf(i);
            if (!coinData.method_10545(key)) continue;
            class_2487 slotTag = coinData.method_10562(key);
            String itemId = slotTag.method_10558("item").trim().toLowerCase();
            int count = Math.max(0, slotTag.method_10550("count"));
            if (count <= 0) continue;
            items += count;
            value += (long) COIN_VALUE.getOrDefault(itemId, 0) * count;
        }
        return new WalletCoinSummary(items, value);
    }

    /**
     * Counts returned by a sweep. Cards count one per stack cleared, and coins count the items
     * removed.
     */
    private static final class StoreResult {
        private final int cardsMoved;
        private final int coinsMoved;

        private StoreResult(int cardsMoved, int coinsMoved) {
            this.cardsMoved = cardsMoved;
            this.coinsMoved = coinsMoved;
        }
    }

    private static final class WalletCoinSummary {
        /**
         * The item count stays int while value is long, since value can exceed an int even when
         * the item count does not.
         */
        private final int totalItems;
        private final long totalValue;

        private WalletCoinSummary(int totalItems, long totalValue) {
            this.totalItems = totalItems;
            this.totalValue = totalValue;
        }
    }
}
