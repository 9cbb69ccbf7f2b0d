/*
 * Backs a chest-style menu opened from a wallet item held in one hand. It pairs a 27-slot wallet
 * inventory with the player's inventory and hotbar. Slots 0–17 hold at most one ID card each, and
 * no card id may appear twice. Slots 18–26 each show one fixed coin type, but the real count lives
 * in an integer bucket map rather than in the slot. Contents are read from the held stack's custom
 * data when the menu is built and written back when it closes, while the click and transfer
 * overrides route coin-slot traffic through the bucket map and keep the held wallet from being
 * moved.
 */
package com.obvevia.idcardm.item;

import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3917;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public class IdmWalletMenu extends class_1703 {
  /**
   * Menu indices 0–26 are these wallet slots, so WALLET_SIZE is also the first player-inventory
   * index used as the start of transfer ranges.
   */
  private static final int WALLET_SIZE = 27;
  /**
   * Card and coin slots split the wallet at index 18; COIN_SLOT_START to COIN_SLOT_END covers nine
   * slots, one for each entry of COIN_SLOT_ORDER.
   */
  private static final int CARD_SLOTS = 18;
  private static final int COIN_SLOT_START = 18;
  private static final int COIN_SLOT_END = 27;

  /**
   * Saved layout: WalletCards maps slot-index strings to card ids, WalletCoinTotals maps coin item
   * id to count, and WalletCoins is the older per-slot coin tag that loading migrates and saving
   * removes.
   */
  private static final String KEY_WALLET_CARDS = "WalletCards";
  private static final String KEY_WALLET_COINS = "WalletCoins";
  private static final String KEY_WALLET_COIN_TOTALS = "WalletCoinTotals";
  private static final String KEY_WALLET_LEGACY = "WalletCards";

  /**
   * Position in this list fixes which coin each coin slot shows: entry 0 is slot 18 and entry 8 is
   * slot 26. Saving also writes totals in this order.
   */
  private static final List<String> COIN_SLOT_ORDER = List.of(
      "idcardm:bs_coin",
      "bsroleplay:copper_coin",
      "bsroleplay:copper_coin_stack",
      "bsroleplay:gold_coin",
      "bsroleplay:gold_coin_stack",
      "bsroleplay:amethyst_coin",
      "bsroleplay:amethyst_coin_stack",
      "bsroleplay:netherite_coin",
      "bsroleplay:netherite_coin_stack");
  private static final Set<String> ALLOWED_COIN_IDS = Set.copyOf(COIN_SLOT_ORDER);

  private final class_1277 wallet = new class_1277(WALLET_SIZE);
  /**
   * Coin counts per item id. The coin slot stacks only display these, capped at one max stack, so
   * this map is what gets saved.
   */
  private final Map<String, Integer> coinTotals = new LinkedHashMap<>();
  private final class_1661 playerInventory;
  private final class_1268 hand;
  /**
   * Menu index of the hotbar slot holding a main-hand wallet, or -1 for the offhand, which has no
   * slot in this menu.
   */
  private final int lockedPlayerSlot;

  public IdmWalletMenu(int syncId, class_1661 playerInventory, class_1268 hand) {
    super(class_3917.field_17326, syncId);
    this.playerInventory = playerInventory;
    this.hand = hand;
    // Hotbar slots start at menu index 54; lock the slot holding the wallet
    this.lockedPlayerSlot = hand == class_1268.field_5808
        ? 54 + playerInventory.field_7545
        : -1;

    // Loading runs before the slots are added, so the wallet inventory already holds the stored
    // cards and coin visuals; it may also save straight away to prune bad entries.
    loadWalletItems(getWalletStack());
    setupLayout();
  }

  private void setupLayout() {
    // Adds the wallet's 27 slots as menu indices 0–26, then main inventory indices 9–35 as 27–53,
    // then the hotbar 0–8 as 54–62. Click and transfer code relies on this order.
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 9; col++) {
        int walletSlot = col + row * 9;
        this.method_7621(new class_1735(this.wallet, walletSlot, 8 + col * 18, 18 + row * 18) {
          @Override
          public boolean method_7680(class_1799 stack) {
            // A card slot accepts only a card CardStore can resolve whose id is not in another
            // card slot; passing this slot's own index lets a card match itself.
            if (this.field_7874 < CARD_SLOTS) {
              return canStoreCardInWallet(stack) && !isDuplicateCardInWallet(stack, this.field_7874);
            }
            // A coin slot accepts only its own coin item, e.g. slot 21 takes only
            // bsroleplay:gold_coin.
            String expectedCoin = coinIdForWalletSlot(this.field_7874);
            return !expectedCoin.isBlank()
                && isWalletCoin(stack)
                && expectedCoin.equals(itemIdOf(stack));
          }

          @Override
          public int method_7676(class_1799 stack) {
            // Card slots hold a single card.
            if (this.field_7874 < CARD_SLOTS) return 1;
            return super.method_7676(stack);
          }
        });
      }
    }

    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 9; col++) {
        this.method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
      }
    }

    for (int col = 0; col < 9; col++) {
      this.method_7621(new class_1735(playerInventory, col, 8 + col * 18, 142));
    }
  }

  @Override
  public void method_7593(int slotId, int button, class_1713 clickType, class_1657 player) {
    // Clicks on the hotbar slot holding the wallet are dropped, so the held stack cannot be picked
    // up while its contents are open.
    if (slotId == lockedPlayerSlot) return;
    // A click of this type whose button is the selected hotbar index (main hand) or the offhand
    // slot 40 (offhand) would move the held wallet, so it is ignored.
    if (clickType == class_1713.field_7791
        && button == (hand == class_1268.field_5808 ? playerInventory.field_7545 : 40)) return;

    // On coin slots one click type still goes to the base handling; every other type goes to
    // handleCoinSlotClick, which works on the bucket totals instead of the slot's display stack.
    if (slotId >= COIN_SLOT_START && slotId < COIN_SLOT_END) {
      if (clickType == class_1713.field_7794) {
        super.method_7593(slotId, button, clickType, player);
        return;
      }
      handleCoinSlotClick(slotId, button, clickType, player);
      return;
    }
    super.method_7593(slotId, button, clickType, player);
  }

  @Override
  public class_1799 method_7601(class_1657 player, int index) {
    // Returns what was moved, or an empty stack when nothing moved.
    if (index < 0 || index >= this.field_7761.size()) return class_1799.field_8037;
    class_1735 slot = (class_1735) this.field_7761.get(index);
    // Empty card and player slots have nothing to move, but a coin slot carries on because its
    // count comes from coinTotals.
    if (!slot.method_7681() && (index < CARD_SLOTS || index >= COIN_SLOT_END)) return class_1799.field_8037;

    if (index >= COIN_SLOT_START && index < COIN_SLOT_END) {
      String coinId = coinIdForWalletSlot(index);
      int total = coinTotals.getOrDefault(coinId, 0);
      if (coinId.isBlank() || total <= 0) return class_1799.field_8037;

      class_2960 rid = class_2960.method_12829(coinId);
      if (rid == null) return class_1799.field_8037;
      class_1792 item = (class_1792) class_7923.field_41178.method_10223(rid);
      if (item == null || item == class_1802.field_8162) return class_1799.field_8037;

      // Moves up to one max stack from the bucket into player slots, filling from the end of the
      // range. E.g. total 100 with max 64: move is 64; if the inventory takes only 40, give keeps
      // 24, moved is 40 and the total drops to 60.
      int move = Math.min(Math.max(1, item.method_7882()), total);
      class_1799 give = new class_1799(item, move);
      if (!method_7616(give, WALLET_SIZE, this.field_7761.size(), true)) return class_1799.field_8037;
      int moved = move - give.method_7947();
      if (moved <= 0) return class_1799.field_8037;
      setCoinTotal(coinId, total - moved);
      refreshCoinVisuals();
      return new class_1799(item, moved);
    }

    // For other slots the real stack is moved in place, and copy reports what was there.
    class_1799 source = slot.method_7677();
    class_1799 copy = source.method_7972();

    // A card slot empties into the player inventory, last slot first.
    if (index < CARD_SLOTS) {
      if (!this.method_7616(source, WALLET_SIZE, this.field_7761.size(), true)) return class_1799.field_8037;
    } else if (canStoreCardInWallet(source)) {
      if (isDuplicateCardInWallet(source, -1)) return class_1799.field_8037;
      if (!this.method_7616(source, 0, CARD_SLOTS, false)) return class_1799.field_8037;
    } else if (isWalletCoin(source)) {
      // Coins from the player are added whole to the bucket, so the source slot is always emptied.
      int moved = source.method_7947();
      addCoinTotal(itemIdOf(source), moved);
      source.method_7934(moved);
      refreshCoinVisuals();
    } else {
      return class_1799.field_8037;
    }

    // Clears an emptied slot, or marks a partly moved one as changed.
    if (source.method_7960()) slot.method_7673(class_1799.field_8037);
    else slot.method_7668();
    return copy;
  }

  @Override
  public void method_7595(class_1657 player) {
    // Writes the wallet back to the held stack before base closing; apart from the save loading
    // may do, this is the only save.
    saveWalletItems(getWalletStack());
    super.method_7595(player);
  }

  @Override
  public boolean method_7597(class_1657 player) {
    // The menu stays usable only while the chosen hand holds a wallet item.
    return getWalletStack().method_7909() instanceof IdmWalletCardItem;
  }

  private class_1799 getWalletStack() {
    // Reads the hand fresh on each call, so load and save act on whatever stack that hand holds at
    // that moment.
    return this.hand == class_1268.field_5810
        ? playerInventory.field_7546.method_6079()
        : playerInventory.field_7546.method_6047();
  }

  private void loadWalletItems(class_1799 walletStack) {
    // No custom data means an empty wallet: nothing is loaded or saved.
    class_9279 customData = (class_9279) walletStack.method_57824(class_9334.field_49628);
    if (customData == null) {
      return;
    }
    class_2487 root = customData.method_57461();
    class_2487 cardData;
    if (root.method_10545(KEY_WALLET_CARDS)) {
      cardData = root.method_10562(KEY_WALLET_CARDS);
    } else if (root.method_10545(KEY_WALLET_LEGACY)) {
      cardData = root.method_10562(KEY_WALLET_LEGACY);
    } else {
      cardData = new class_2487();
    }
    coinTotals.clear();

    // dirty is set whenever an entry is dropped or migrated, so the cleaned data is written back
    // at the end.
    boolean dirty = false;
    Set<String> seenCardIds = new HashSet<>();
    // Keys "0" to "17" hold card ids. Blank ids, repeated ids and ids CardStore cannot turn into a
    // card item are skipped, so the first slot with a given id wins.
    for (int i = 0; i < CARD_SLOTS; i++) {
      String key = String.valueOf(i);
      if (!cardData.method_10545(key)) {
        continue;
      }
      String cardId = cardData.method_10558(key).trim();
      if (cardId.isEmpty()) {
        dirty = true;
        continue;
      }
      if (!seenCardIds.add(cardId)) {
        dirty = true;
        continue;
      }
      class_1799 cardStack = CardStore.createCardItem(cardId);
      if (cardStack.method_7960() || !isWalletStorableCard(cardStack)) {
        dirty = true;
        continue;
      }
      wallet.method_5447(i, cardStack);
    }

    // New-format totals take precedence; the legacy per-slot coin tags are read only when no
    // totals tag exists.
    if (root.method_10545(KEY_WALLET_COIN_TOTALS)) {
      class_2487 totals = root.method_10562(KEY_WALLET_COIN_TOTALS);
      for (String key : totals.method_10541()) {
        // Ids are trimmed and lowercased before the allow-list check, so " IDCARDM:BS_COIN "
        // counts as idcardm:bs_coin. Zero, negative or unknown entries are dropped.
        String itemId = key == null ? "" : key.trim().toLowerCase();
        int count = Math.max(0, totals.method_10550(key));
        if (itemId.isBlank() || count <= 0 || !ALLOWED_COIN_IDS.contains(itemId)) {
          dirty = true;
          continue;
        }
        addCoinTotal(itemId, count);
      }
    } else if (root.method_10545(KEY_WALLET_COINS)) {
      // Legacy data stored each coin slot as an item id and count. Valid entries are summed into
      // the totals, and dirty is set even for good ones so the data is resaved in the totals
      // format.
      class_2487 coinData = root.method_10562(KEY_WALLET_COINS);
      for (int i = COIN_SLOT_START; i < COIN_SLOT_END; i++) {
        String key = String.valueOf(i);
        if (!coinData.method_10545(key)) continue;
        class_2487 slotTag = coinData.method_10562(key);
        String itemId = slotTag.method_10558("item").trim().toLowerCase();
        int count = Math.max(0, slotTag.method_10550("count"));
        if (itemId.isBlank() || count <= 0 || !ALLOWED_COIN_IDS.contains(itemId)) {
          dirty = true;
          continue;
        }
        addCoinTotal(itemId, count);
        dirty = true;
      }
    }
    // Rebuilds the coin display from the loaded totals.
    refreshCoinVisuals();
    if (dirty) {
      saveWalletItems(walletStack);
    }
  }

  private void saveWalletItems(class_1799 walletStack) {
    // Only a wallet item is written to, so a different stack now in that hand is left untouched.
    if (!(walletStack.method_7909() instanceof IdmWalletCardItem)) {
      return;
    }
    class_9279 customData = (class_9279) walletStack.method_57824(class_9334.field_49628);
    // Starts from the stack's existing tag so unrelated keys survive; the card and totals tags are
    // rebuilt from scratch on each save.
    class_2487 root = customData == null ? new class_2487() : customData.method_57461();
    class_2487 cardData = new class_2487();
    class_2487 totals = new class_2487();
    Set<String> seenCardIds = new HashSet<>();

    // A card that cannot be stored, has no resolvable id, or repeats an earlier slot's id is not
    // written; a copy goes back to the player instead, so it is not lost with the wallet data.
    for (int i = 0; i < CARD_SLOTS; i++) {
      class_1799 stack = wallet.method_5438(i);
      if (stack.method_7960()) continue;
      if (!canStoreCardInWallet(stack)) {
        recoverToPlayerInventory(stack);
        continue;
      }
      IdCardData card = resolveCardDataForSave(stack);
      if (card == null || card.cardId == null || card.cardId.isBlank()) {
        recoverToPlayerInventory(stack);
        continue;
      }
      if (!seenCardIds.add(card.cardId)) {
        recoverToPlayerInventory(stack);
        continue;
      }
      cardData.method_10582(String.valueOf(i), card.cardId);
    }

    // Only positive totals are written, in slot order.
    for (String coinId : COIN_SLOT_ORDER) {
      int count = coinTotals.getOrDefault(coinId, 0);
      if (count <= 0) continue;
      totals.method_10569(coinId, count);
    }

    root.method_10566(KEY_WALLET_CARDS, cardData);
    root.method_10566(KEY_WALLET_COIN_TOTALS, totals);
    // Removing the legacy coin tag finishes the migration started in loadWalletItems.
    root.method_10551(KEY_WALLET_COINS);
    walletStack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
  }

  private void recoverToPlayerInventory(class_1799 stack) {
    class_1799 recovered = stack.method_7972();
    // Gives the player a copy of the stack, dropping it from the player when the inventory has no
    // room.
    if (!playerInventory.method_7394(recovered)) {
      playerInventory.field_7546.method_7328(recovered, false);
    }
  }

  private static boolean isWalletStorableCard(class_1799 stack) {
    if (stack.method_7960()) return false;
    return stack.method_7909() instanceof IdCardItem;
  }

  private boolean canStoreCardInWallet(class_1799 stack) {
    // Storable means an IdCardItem that CardStore can also resolve to card data.
    return isWalletStorableCard(stack) && CardStore.getFromItem(stack) != null;
  }

  private static boolean isWalletCoin(class_1799 stack) {
    return stack != null && !stack.method_7960() && ALLOWED_COIN_IDS.contains(itemIdOf(stack));
  }

  private boolean isDuplicateCardInWallet(class_1799 candidate, int ignoreWalletSlot) {
    // A candidate without a resolvable id is never a duplicate. Only other card slots with
    // resolvable ids are compared, and an ignoreWalletSlot of -1 checks all eighteen.
    IdCardData card = resolveCardDataForSave(candidate);
    if (card == null || card.cardId == null || card.cardId.isBlank()) {
      return false;
    }
    for (int i = 0; i < CARD_SLOTS; i++) {
      if (i == ignoreWalletSlot) continue;
      class_1799 existing = wallet.method_5438(i);
      if (existing.method_7960()) continue;
      IdCardData existingCard = resolveCardDataForSave(existing);
      if (existingCard == null || existingCard.cardId == null || existingCard.cardId.isBlank()) {
        continue;
      }
      if (existingCard.cardId.equals(card.cardId)) {
        return true;
      }
    }
    return false;
  }

  private IdCardData resolveCardDataForSave(class_1799 stack) {
    return CardStore.getFromItem(stack);
  }

  private void handleCoinSlotClick(int slotId, int button, class_1713 clickType, class_1657 player) {
    // Only this one click type acts on a coin slot; any other is ignored.
    if (clickType != class_1713.field_7790) return;
    String coinId = coinIdForWalletSlot(slotId);
    if (coinId.isBlank()) return;

    class_1799 carried = this.method_34255();
    // A carried stack of this slot's own coin is emptied into the bucket in full. Carrying any
    // other item does nothing, so coin slots never swap.
    if (!carried.method_7960()) {
      if (!isWalletCoin(carried) || !coinId.equals(itemIdOf(carried))) return;
      int add = Math.max(0, carried.method_7947());
      if (add <= 0) return;
      addCoinTotal(coinId, add);
      this.method_34254(class_1799.field_8037);
      refreshCoinVisuals();
      return;
    }

    int total = coinTotals.getOrDefault(coinId, 0);
    if (total <= 0) return;
    class_2960 rid = class_2960.method_12829(coinId);
    if (rid == null) return;
    class_1792 item = (class_1792) class_7923.field_41178.method_10223(rid);
    if (item == null || item == class_1802.field_8162) return;

    // Button 1 takes one coin; any other button takes a full stack or the remainder. E.g. total
    // 100 with max 64: button 0 leaves 36, button 1 leaves 99.
    int maxStack = Math.max(1, item.method_7882());
    int take = button == 1 ? 1 : Math.min(maxStack, total);
    if (take <= 0) return;

    setCoinTotal(coinId, total - take);
    this.method_34254(new class_1799(item, take));
    refreshCoinVisuals();
  }

  private void refreshCoinVisuals() {
    // Each coin slot shows its coin at up to one max stack, named with the full bucket total; e.g.
    // 150 gold coins show as 64 named "Gold Coin | Bucket: 150". A slot with no total or an
    // unknown id is cleared.
    for (int i = COIN_SLOT_START; i < COIN_SLOT_END; i++) {
      String coinId = coinIdForWalletSlot(i);
      int total = coinTotals.getOrDefault(coinId, 0);
      if (coinId.isBlank() || total <= 0) {
        wallet.method_5447(i, class_1799.field_8037);
        continue;
      }
      class_2960 rid = class_2960.method_12829(coinId);
      if (rid == null) {
        wallet.method_5447(i, class_1799.field_8037);
        continue;
      }
      // The item registry returns air for an unknown id, hence the air check.
      class_1792 item = (class_1792) class_7923.field_41178.method_10223(rid);
      if (item == null || item == class_1802.field_8162) {
        wallet.method_5447(i, class_1799.field_8037);
        continue;
      }
      int maxStack = Math.max(1, item.method_7882());
      class_1799 visual = new class_1799(item, Math.min(maxStack, total));
      String category = coinCategoryLabel(coinId);
      String display = category + " | Bucket: " + total;
      visual.method_57379(class_9334.field_49631, class_2561.method_43470(display));
      wallet.method_5447(i, visual);
    }
  }

  private void addCoinTotal(String coinId, int amount) {
    // Ids outside the coin list and non-positive amounts are ignored. The sum is taken as a long
    // and clamped, so MAX_VALUE - 10 plus 20 stays at MAX_VALUE.
    if (coinId == null || coinId.isBlank() || amount <= 0 || !ALLOWED_COIN_IDS.contains(coinId)) return;
    long next = (long) coinTotals.getOrDefault(coinId, 0) + amount;
    coinTotals.put(coinId, (int) Math.min(Integer.MAX_VALUE, next));
  }

  private void setCoinTotal(String coinId, int amount) {
    if (coinId == null || coinId.isBlank()) return;
    // A zero or negative total removes the entry, so an emptied coin reads as 0 through
    // getOrDefault.
    int safe = Math.max(0, amount);
    if (safe <= 0) {
      coinTotals.remove(coinId);
      return;
    }
    coinTotals.put(coinId, safe);
  }

  private static String itemIdOf(class_1799 stack) {
    if (stack == null || stack.method_7960()) return "";
    // Returns the registry id as a lowercase string, e.g. "bsroleplay:gold_coin", which is the
    // form used in every coin comparison.
    return class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase();
  }

  private static String coinIdForWalletSlot(int slotIndex) {
    // Slots 18 to 26 map in order onto COIN_SLOT_ORDER. Any other index gives an empty string,
    // which callers treat as no coin.
    int offset = slotIndex - COIN_SLOT_START;
    if (offset < 0 || offset >= COIN_SLOT_ORDER.size()) {
      return "";
    }
    return COIN_SLOT_ORDER.get(offset);
  }

  private static String coinCategoryLabel(String coinId) {
    if (coinId == null || coinId.isBlank()) return "Coin";
    // Matching by substring gives stack variants their coin's label, and idcardm:bs_coin is
    // labelled as copper.
    String v = coinId.trim().toLowerCase();
    if (v.contains("netherite")) return "Netherite Coin";
    if (v.contains("amethyst")) return "Amethyst Coin";
    if (v.contains("gold")) return "Gold Coin";
    if (v.contains("copper") || v.contains("bs_coin")) return "Copper Coin";
    return "Coin";
  }
}
