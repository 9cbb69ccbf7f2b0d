/*
 * Keeps a bank account per player, keyed by the player's lower-cased, trimmed name, and saves all
 * accounts as pretty-printed JSON. Each account holds a value balance, running deposit and
 * withdrawal totals, counts of deposited items and a text ledger with the newest entry first.
 * Deposits price items through VALUE_TABLE and either strip them from a live inventory or take a
 * ready-made item map. Withdrawals hand stacks back and lower the balance, and the exchange turns
 * listed ores into coin items. Every public mutator is synchronized on the class, edits the shared
 * DATA, trims the ledger and saves the whole store, so init must run first.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BankVaultStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/BankVaultStore");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Timestamps use the server's default time zone, so ledger times follow the host clock rather
     * than UTC.
     */
    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withLocale(Locale.ROOT).withZone(ZoneId.systemDefault());
    /**
     * Entries are always inserted at index 0, so trimming to this cap keeps the newest 120 and
     * drops the oldest.
     */
    private static final int MAX_LEDGER_LINES = 120;
    private static final int PAGE_SIZE = 8;
    /**
     * Bank value of one item, used by deposits, withdrawals and itemValue; an item that is absent
     * or priced at zero is never deposited.
     */
    private static final Map<String, Integer> VALUE_TABLE = createValueTable();
    /**
     * Separate price list used only by the exchange; only items listed here are taken from the
     * inventory when converting.
     */
    private static final Map<String, Integer> ORE_EXCHANGE_VALUE_TABLE = createOreExchangeValueTable();

    /**
     * Set only by init; load and save both read it, so every other call depends on init having
     * run.
     */
    private static Path FILE;
    /**
     * The whole in-memory store; load replaces it outright and each save serializes all of it.
     */
    private static Data DATA = new Data();

    private BankVaultStore() {
    }

    public record DepositResult(boolean ok, String targetName, int movedStacks, int movedItems, long totalValue, String status) {}

    public record DetailResult(boolean ok, String summary, List<String> lines, String status) {}

    public record WithdrawResult(boolean ok, String targetName, String itemId, int amount, String status) {}

    public record ExchangeResult(boolean ok, String targetName, int sourceAmount, int convertedAmount, String status) {}
    /**
     * A coin item resolved from the registry, with its worth in bank units and the label used in
     * payout summaries.
     */
    private record CoinDenomination(net.minecraft.class_1792 item, long value, String shortLabel) {}

    /**
     * Resolves the store path, passing the legacy file name as well, then loads the file or
     * creates it when absent.
     */
    public static synchronized void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "bank_vault.json", "idcardm_bank_vault.json");
        load();
    }

    /**
     * Walks every inventory slot, removes each whole stack whose item has a positive VALUE_TABLE
     * price, and hands the per-item tallies to depositItems, which re-prices and books them.
     * Example: a slot of 3 diamonds and a slot of 5 iron ingots give movedStacks 2, movedItems 8
     * and a value of 3×100 + 5×10 = 350.
     */
    public static synchronized DepositResult depositValuables(class_3222 target, String bankerName) {
        if (target == null) {
            return new DepositResult(false, "", 0, 0, 0L, "Target tiada.");
        }

        long totalValue = 0L;
        int movedStacks = 0;
        int movedItems = 0;
        Map<String, Integer> movedByItem = new LinkedHashMap<>();

        class_1661 inv = target.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack.method_7960()) {
                continue;
            }
            // The registry id as text, such as "minecraft:diamond", in the same form as the
            // VALUE_TABLE keys.
            String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            int unitValue = VALUE_TABLE.getOrDefault(itemId, 0);
            if (unitValue <= 0) {
                continue;
            }
            int count = stack.method_7947();
            if (count <= 0) {
                continue;
            }

            movedStacks++;
            movedItems += count;
            totalValue += (long) unitValue * (long) count;
            movedByItem.put(itemId, movedByItem.getOrDefault(itemId, 0) + count);
            // The whole stack is removed, never part of it, by putting the empty-stack constant
            // into the slot.
            inv.method_5447(i, class_1799.field_8037);
        }

        // When nothing priced was found, no account is created and nothing is saved.
        if (movedItems <= 0) {
            return new DepositResult(false, target.method_5477().getString(), 0, 0, 0L, "Tiada item bernilai ditemui.");
        }

        return depositItems(
            target.method_5477().getString(),
            target.method_5667().toString(),
            movedByItem,
            movedStacks,
            movedItems,
            bankerName
        );
    }

    /**
     * Books a deposit from an item-to-count map without touching any inventory. Each entry is
     * priced again from VALUE_TABLE, and rawMovedItems is never used: the item count is recounted
     * from the map, so only the table decides the value.
     */
    public static synchronized DepositResult depositItems(
        String targetNameRaw,
        String targetUuidRaw,
        Map<String, Integer> movedByItem,
        int rawMovedStacks,
        int rawMovedItems,
        String bankerName
    ) {
        String targetName = targetNameRaw == null ? "" : targetNameRaw.trim();
        // Lower-casing the key makes "Steve" and " steve" share one account, while targetName
        // keeps the caller's spelling.
        String targetKey = targetName.toLowerCase(Locale.ROOT);
        if (targetKey.isBlank()) {
            return new DepositResult(false, "", 0, 0, 0L, "Nama target tidak sah.");
        }

        if (movedByItem == null || movedByItem.isEmpty()) {
            return new DepositResult(false, targetName, 0, 0, 0L, "Tiada item bernilai ditemui.");
        }

        long totalValue = 0L;
        int movedItems = 0;
        int movedStacks = Math.max(0, rawMovedStacks);
        Map<String, Integer> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : movedByItem.entrySet()) {
            if (entry == null) {
                continue;
            }
            // Ids are trimmed and lower-cased, so entries that differ only in case or spacing are
            // merged below. Blank, unpriced or non-positive entries are dropped without error.
            String itemId = entry.getKey() == null ? "" : entry.getKey().trim().toLowerCase(Locale.ROOT);
            int count = Math.max(0, entry.getValue() == null ? 0 : entry.getValue());
            int unitValue = VALUE_TABLE.getOrDefault(itemId, 0);
            if (itemId.isBlank() || count <= 0 || unitValue <= 0) {
                continue;
            }
            normalized.merge(itemId, count, Integer::sum);
            movedItems += count;
            totalValue += (long) unitValue * (long) count;
        }

        if (normalized.isEmpty() || totalValue <= 0L || movedItems <= 0) {
            return new DepositResult(false, targetName, 0, 0, 0L, "Tiada item bernilai ditemui.");
        }
        // When the caller gives no stack count, the number of distinct item ids is used instead,
        // e.g. a map of diamonds and emeralds counts as 2.
        if (movedStacks <= 0) {
            movedStacks = normalized.size();
        }

        Account account = DATA.accountsByTarget.computeIfAbsent(targetKey, k -> new Account());
        // The display name is overwritten with the latest spelling; a null UUID leaves the stored
        // one in place.
        account.targetName = targetName;
        account.targetUuid = targetUuidRaw == null ? account.targetUuid : targetUuidRaw.trim();
        account.balanceValue += totalValue;
        account.totalDepositValue += totalValue;
        for (Map.Entry<String, Integer> e : normalized.entrySet()) {
            account.holdingsByItem.merge(e.getKey(), e.getValue(), Integer::sum);
        }

        // The ledger entry goes in first, then the list is trimmed, then the store is saved, so
        // the file always holds a ledger already cut to the cap.
        account.ledgerLines.add(0, formatLedger("DEPOSIT", targetName, bankerName, totalValue, normalized));
        trimLedger(account.ledgerLines);
        save();

        return new DepositResult(true, targetName, movedStacks, movedItems, totalValue, "Deposit berjaya.");
    }

    /**
     * Builds a read-only view: a one-line summary, the six largest holdings and one page of the
     * ledger. An unknown account returns ok=true with no lines, so callers tell a missing account
     * apart only by the status text.
     */
    public static synchronized DetailResult details(String targetNameRaw, int page) {
        String key = targetNameRaw == null ? "" : targetNameRaw.trim().toLowerCase(Locale.ROOT);
        if (key.isBlank()) {
            return new DetailResult(false, "Target wajib diisi.", List.of(), "Target kosong.");
        }

        Account account = DATA.accountsByTarget.get(key);
        if (account == null) {
            return new DetailResult(true, "Akaun bank belum wujud untuk " + targetNameRaw + ".", List.of(), "Tiada data.");
        }

        String summary = "Akaun: " + account.targetName
            + " | Balance: " + account.balanceValue
            + " | Total simpanan: " + account.totalDepositValue
            + " | Total keluaran: " + account.totalWithdrawValue;

        List<String> lines = new ArrayList<>();
        lines.add("Pegangan item bernilai:");
        List<Map.Entry<String, Integer>> holdings = new ArrayList<>(account.holdingsByItem.entrySet());
        // Sorted by count, largest first; holdings with equal counts keep the HashMap's
        // unspecified order.
        holdings.sort(Comparator.comparingInt(e -> ((Map.Entry<String, Integer>) e).getValue()).reversed());
        if (holdings.isEmpty()) {
            lines.add("- (kosong)");
        } else {
            for (int i = 0; i < Math.min(6, holdings.size()); i++) {
                Map.Entry<String, Integer> e = holdings.get(i);
                lines.add("- " + e.getKey() + " x" + e.getValue());
            }
        }

        // Page numbers below 1 become 1, and numbers past the end show the last page. Example: 20
        // entries give ceil(20/8) = 3 pages, and a request for page 5 shows page 3, entries 16 to
        // 19.
        int safePage = Math.max(1, page);
        int totalLedger = account.ledgerLines.size();
        int totalPages = Math.max(1, (int) Math.ceil(totalLedger / (double) PAGE_SIZE));
        int current = Math.min(safePage, totalPages);
        int from = (current - 1) * PAGE_SIZE;
        int to = Math.min(totalLedger, from + PAGE_SIZE);
        lines.add("Ledger page " + current + "/" + totalPages + " (total " + totalLedger + "):");
        if (from >= to) {
            lines.add("- (tiada rekod)");
        } else {
            // addAll copies the entries out of the subList view, so the returned list does not
            // change when the ledger changes later.
            lines.addAll(account.ledgerLines.subList(from, to));
        }

        return new DetailResult(true, summary, lines, "OK");
    }

    /**
     * Gives up to rawAmount of one held item back to the player and lowers the balance by the
     * item's current VALUE_TABLE price. An amount below 1 becomes 1, and an amount above the
     * holding is cut down to it: with 10 diamonds held and 64 requested, 10 are given and the
     * value is 1000.
     */
    public static synchronized WithdrawResult withdrawItem(class_3222 target, String rawItemId, int rawAmount, String bankerName) {
        if (target == null) {
            return new WithdrawResult(false, "", "", 0, "Target tiada.");
        }
        String targetKey = target.method_5477().getString().trim().toLowerCase(Locale.ROOT);
        if (targetKey.isBlank()) {
            return new WithdrawResult(false, "", "", 0, "Nama target tidak sah.");
        }
        String itemId = rawItemId == null ? "" : rawItemId.trim().toLowerCase(Locale.ROOT);
        if (itemId.isBlank()) {
            return new WithdrawResult(false, target.method_5477().getString(), "", 0, "Pilih item untuk keluaran.");
        }
        int amount = Math.max(1, rawAmount);
        Account account = DATA.accountsByTarget.get(targetKey);
        if (account == null) {
            return new WithdrawResult(false, target.method_5477().getString(), itemId, 0, "Akaun bank belum wujud.");
        }
        int available = Math.max(0, account.holdingsByItem.getOrDefault(itemId, 0));
        if (available <= 0) {
            return new WithdrawResult(false, target.method_5477().getString(), itemId, 0, "Item tiada dalam simpanan.");
        }
        int withdrawCount = Math.min(available, amount);

        class_2960 rid;
        try {
            // A malformed id makes the parse throw; the exception is turned into a failure result
            // before anything changes.
            rid = class_2960.method_60654(itemId);
        } catch (Exception ex) {
            return new WithdrawResult(false, target.method_5477().getString(), itemId, 0, "ID item tidak sah.");
        }
        class_1792 item = class_7923.field_41178.method_10223(rid);
        // Both null and the class_1802.field_8162 default count as "not found", so nothing is
        // given and the holdings stay as they were.
        if (item == null || item == class_1802.field_8162) {
            return new WithdrawResult(false, target.method_5477().getString(), itemId, 0, "Item tak ditemui pada server.");
        }

        // Hands the items over in stacks no larger than method_7882. Any stack that method_7394
        // does not fully take is passed to method_7328 rather than dropped from the count.
        int remaining = withdrawCount;
        while (remaining > 0) {
            int stackSize = Math.min(item.method_7882(), remaining);
            class_1799 stack = new class_1799(item, stackSize);
            boolean added = target.method_31548().method_7394(stack);
            if (!added || !stack.method_7960()) {
                target.method_7328(stack, false);
            }
            remaining -= stackSize;
        }

        // A holding that reaches zero is removed, so details never lists an entry with zero items.
        int newCount = available - withdrawCount;
        if (newCount <= 0) {
            account.holdingsByItem.remove(itemId);
        } else {
            account.holdingsByItem.put(itemId, newCount);
        }
        // The price is read at withdrawal time, and the balance is clamped at zero: a balance of
        // 50 minus a value of 100 leaves 0, while the withdrawal total still grows by 100.
        long unitValue = Math.max(0, VALUE_TABLE.getOrDefault(itemId, 0));
        long value = unitValue * withdrawCount;
        account.balanceValue = Math.max(0L, account.balanceValue - value);
        account.totalWithdrawValue += value;

        Map<String, Integer> moved = new LinkedHashMap<>();
        moved.put(itemId, withdrawCount);
        account.ledgerLines.add(0, formatLedger("WITHDRAW", target.method_5477().getString(), bankerName, value, moved));
        trimLedger(account.ledgerLines);
        save();

        return new WithdrawResult(true, target.method_5477().getString(), itemId, withdrawCount, "Keluaran berjaya.");
    }

    /**
     * Converts every item listed in ORE_EXCHANGE_VALUE_TABLE, not only diamonds, into coin items,
     * and only when the bsroleplay mod is loaded and at least one coin item resolves. It never
     * changes the balance or the holdings; it only appends a ledger entry.
     */
    public static synchronized ExchangeResult exchangeDiamondToAmethyst(class_3222 target, int rawAmount, String bankerName) {
        if (target == null) {
            return new ExchangeResult(false, "", 0, 0, "Target tiada.");
        }
        if (!FabricLoader.getInstance().isModLoaded("bsroleplay")) {
            return new ExchangeResult(false, target.method_5477().getString(), 0, 0, "BSRoleplay tidak aktif pada server.");
        }

        List<CoinDenomination> payoutDenoms = resolveBsRoleplayPayoutDenominations();
        if (payoutDenoms.isEmpty()) {
            return new ExchangeResult(false, target.method_5477().getString(), 0, 0, "Item BSRoleplay currency tidak ditemui.");
        }

        // rawAmount of zero or less means no limit; otherwise it caps the total number of items
        // consumed across all stacks.
        int maxItems = rawAmount <= 0 ? Integer.MAX_VALUE : Math.max(1, rawAmount);
        int convertedItems = 0;
        long totalValue = 0L;
        Map<String, Integer> consumed = new LinkedHashMap<>();

        class_1661 inv = target.method_31548();
        // Slots are consumed in index order, and the loop ends as soon as the cap is reached, so
        // earlier slots are used up first.
        for (int i = 0; i < inv.method_5439() && convertedItems < maxItems; i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack.method_7960()) {
                continue;
            }
            String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase(Locale.ROOT);
            int unitValue = ORE_EXCHANGE_VALUE_TABLE.getOrDefault(itemId, 0);
            if (unitValue <= 0) {
                continue;
            }
            int canTake = Math.min(stack.method_7947(), maxItems - convertedItems);
            if (canTake <= 0) {
                continue;
            }

            // method_7934 shrinks the stack in place by canTake; a slot emptied this way is reset
            // to the empty-stack constant.
            stack.method_7934(canTake);
            if (stack.method_7960()) {
                inv.method_5447(i, class_1799.field_8037);
            }

            convertedItems += canTake;
            totalValue += (long) canTake * (long) unitValue;
            consumed.merge(itemId, canTake, Integer::sum);
        }

        if (convertedItems <= 0 || totalValue <= 0L) {
            return new ExchangeResult(false, target.method_5477().getString(), 0, 0, "Tiada ore bernilai untuk ditukar.");
        }

        // Pays out greedily from the highest coin down, relying on the order from
        // resolveBsRoleplayPayoutDenominations. Example: 1234 becomes netherite_coin x1,
        // amethyst_coin x2, gold_coin x3 and copper_coin x4.
        long remainingValue = totalValue;
        List<String> payoutParts = new ArrayList<>();
        for (CoinDenomination denom : payoutDenoms) {
            if (denom.value() <= 0L) {
                continue;
            }
            int payoutCount = (int) (remainingValue / denom.value());
            if (payoutCount <= 0) {
                continue;
            }
            giveItem(target, denom.item(), payoutCount);
            remainingValue -= (long) payoutCount * denom.value();
            payoutParts.add(denom.shortLabel() + " x" + payoutCount);
        }

        // Some value can be left over only when a smaller coin item did not resolve; for example,
        // without copper_coin a value of 15 leaves 5. The unpaid value is reported in the status.
        if (remainingValue > 0L) {
            return new ExchangeResult(false, target.method_5477().getString(), convertedItems, (int) Math.min(Integer.MAX_VALUE, totalValue), "Pertukaran separa: baki nilai " + remainingValue + " tidak dapat dibayar.");
        }

        String consumedSummary = summarizeItems(consumed, 4);
        String payoutSummary = payoutParts.isEmpty() ? "-" : String.join(", ", payoutParts);

        // Creates the account if needed so that the exchange still leaves a ledger entry; the
        // balance is left as it is.
        Account account = DATA.accountsByTarget.computeIfAbsent(target.method_5477().getString().trim().toLowerCase(Locale.ROOT), k -> new Account());
        account.targetName = target.method_5477().getString();
        account.targetUuid = target.method_5667().toString();
        account.ledgerLines.add(0, "[" + TS_FMT.format(Instant.now()) + "] EXCHANGE | target=" + target.method_5477().getString()
            + " | banker=" + (bankerName == null ? "-" : bankerName)
            + " | items=" + consumedSummary
            + " | value=" + totalValue
            + " | payout=" + payoutSummary);
        trimLedger(account.ledgerLines);
        save();

        // convertedAmount carries the total value, clamped to Integer.MAX_VALUE so the cast to int
        // cannot wrap.
        return new ExchangeResult(true, target.method_5477().getString(), convertedItems, (int) Math.min(Integer.MAX_VALUE, totalValue), "Pertukaran berjaya: " + consumedSummary + " -> " + payoutSummary);
    }

    /**
     * Formats one ledger entry with the timestamp, action, target, banker ("-" when null) and
     * value, then at most three items.
     */
    private static String formatLedger(String action, String target, String banker, long value, Map<String, Integer> movedByItem) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(TS_FMT.format(Instant.now())).append("] ")
            .append(action)
            .append(" | target=").append(target)
            .append(" | banker=").append(banker == null ? "-" : banker)
            .append(" | value=").append(value);
        if (!movedByItem.isEmpty()) {
            sb.append(" | items=");
            int i = 0;
            for (Map.Entry<String, Integer> e : movedByItem.entrySet()) {
                // The check runs before the increment, so the fourth entry appends "..." straight
                // after the third with no comma, as in "a x1, b x2, c x3...".
                if (i++ >= 3) {
                    sb.append("...");
                    break;
                }
                if (i > 1) {
                    sb.append(", ");
                }
                sb.append(e.getKey()).append(" x").append(e.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Drops every entry from index MAX_LEDGER_LINES onward, and these are always the oldest ones.
     */
    private static void trimLedger(List<String> lines) {
        if (lines.size() <= MAX_LEDGER_LINES) {
            return;
        }
        lines.subList(MAX_LEDGER_LINES, lines.size()).clear();
    }

    /**
     * Coin-stack entries are worth nine coins and block entries nine ingots, e.g. diamond_block
     * 900 = 9 × 100 and gold_block 162 = 9 × 18.
     */
    private static Map<String, Integer> createValueTable() {
        Map<String, Integer> map = new HashMap<>();
        map.put("idcardm:bs_coin", 1);
        map.put("bsroleplay:copper_coin", 1);
        map.put("bsroleplay:gold_coin", 10);
        map.put("bsroleplay:amethyst_coin", 100);
        map.put("bsroleplay:netherite_coin", 1000);
        map.put("bsroleplay:copper_coin_stack", 9);
        map.put("bsroleplay:gold_coin_stack", 90);
        map.put("bsroleplay:amethyst_coin_stack", 900);
        map.put("bsroleplay:netherite_coin_stack", 9000);
        map.put("minecraft:diamond", 100);
        map.put("minecraft:emerald", 90);
        map.put("minecraft:netherite_ingot", 800);
        map.put("minecraft:gold_ingot", 18);
        map.put("minecraft:iron_ingot", 10);
        map.put("minecraft:diamond_block", 900);
        map.put("minecraft:emerald_block", 810);
        map.put("minecraft:netherite_block", 7200);
        map.put("minecraft:gold_block", 162);
        map.put("minecraft:iron_block", 90);
        map.put("minecraft:ancient_debris", 250);
        map.put("minecraft:totem_of_undying", 500);
        return map;
    }

    private static Map<String, Integer> createOreExchangeValueTable() {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("minecraft:coal", 2);
        map.put("minecraft:redstone", 2);
        map.put("minecraft:lapis_lazuli", 3);
        map.put("minecraft:quartz", 3);
        map.put("minecraft:copper_ingot", 4);
        map.put("minecraft:iron_ingot", 10);
        map.put("minecraft:gold_ingot", 18);
        map.put("minecraft:emerald", 90);
        map.put("minecraft:diamond", 100);
        map.put("minecraft:ancient_debris", 250);
        map.put("minecraft:netherite_scrap", 200);
        map.put("minecraft:netherite_ingot", 800);
        map.put("minecraft:iron_block", 90);
        map.put("minecraft:gold_block", 162);
        map.put("minecraft:emerald_block", 810);
        map.put("minecraft:diamond_block", 900);
        map.put("minecraft:netherite_block", 7200);
        return map;
    }

    /**
     * The order runs from highest to lowest value, which the greedy payout in the exchange depends
     * on; coins that cannot be resolved are left out of the list.
     */
    private static List<CoinDenomination> resolveBsRoleplayPayoutDenominations() {
        List<CoinDenomination> denoms = new ArrayList<>();
        addDenom(denoms, "bsroleplay:netherite_coin", 1000L, "netherite_coin");
        addDenom(denoms, "bsroleplay:amethyst_coin", 100L, "amethyst_coin");
        addDenom(denoms, "bsroleplay:gold_coin", 10L, "gold_coin");
        addDenom(denoms, "bsroleplay:copper_coin", 1L, "copper_coin");
        return denoms;
    }

    /**
     * Ids that fail to parse or are not registered are skipped, so the list holds only coin items
     * the server knows.
     */
    private static void addDenom(List<CoinDenomination> denoms, String itemId, long value, String shortLabel) {
        var rid = net.minecraft.class_2960.method_12829(itemId);
        if (rid == null) {
            return;
        }
        var item = class_7923.field_41178.method_10223(rid);
        if (item == null || item == class_1802.field_8162) {
            return;
        }
        denoms.add(new CoinDenomination(item, value, shortLabel));
    }

    /**
     * Uses the same stack splitting and method_7328 fallback as withdrawItem; an amount of zero or
     * less gives nothing.
     */
    private static void giveItem(class_3222 target, net.minecraft.class_1792 item, int amount) {
        int left = Math.max(0, amount);
        while (left > 0) {
            int take = Math.min(item.method_7882(), left);
            class_1799 stack = new class_1799(item, take);
            boolean added = target.method_31548().method_7394(stack);
            if (!added || !stack.method_7960()) {
                target.method_7328(stack, false);
            }
            left -= take;
        }
    }

    /**
     * Joins up to limit entries, skipping null or non-positive counts, then adds ", ..." if more
     * remain. Example: five entries with limit 4 give "a x1, b x2, c x3, d x4, ...". An empty
     * result becomes "-".
     */
    private static String summarizeItems(Map<String, Integer> map, int limit) {
        if (map == null || map.isEmpty()) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            if (e == null || e.getValue() == null || e.getValue() <= 0) {
                continue;
            }
            if (i > 0) {
                sb.append(", ");
            }
            if (i >= limit) {
                sb.append("...");
                break;
            }
            sb.append(e.getKey()).append(" x").append(e.getValue());
            i++;
        }
        return sb.isEmpty() ? "-" : sb.toString();
    }

    /**
     * Not synchronized; it reads only VALUE_TABLE, which no shown code changes after it is built.
     */
    public static int itemValue(String itemId) {
        if (itemId == null) {
            return 0;
        }
        return VALUE_TABLE.getOrDefault(itemId.trim().toLowerCase(Locale.ROOT), 0);
    }

    public record AccountSnapshot(
        String targetName,
        String targetUuid,
        long balanceValue,
        long totalDepositValue,
        long totalWithdrawValue,
        Map<String, Integer> holdingsByItem,
        List<String> ledgerLines
    ) {}

    /**
     * A blank name returns an all-empty snapshot, and an unknown name returns the trimmed name
     * with zeros. For a real account the holdings and ledger are copied, so a caller who edits
     * them leaves the store unchanged.
     */
    public static synchronized AccountSnapshot snapshot(String targetNameRaw) {
        String key = targetNameRaw == null ? "" : targetNameRaw.trim().toLowerCase(Locale.ROOT);
        if (key.isBlank()) {
            return new AccountSnapshot("", "", 0L, 0L, 0L, Map.of(), List.of());
        }
        Account account = DATA.accountsByTarget.get(key);
        if (account == null) {
            return new AccountSnapshot(targetNameRaw == null ? "" : targetNameRaw.trim(), "", 0L, 0L, 0L, Map.of(), List.of());
        }
        return new AccountSnapshot(
            account.targetName == null ? "" : account.targetName,
            account.targetUuid == null ? "" : account.targetUuid,
            account.balanceValue,
            account.totalDepositValue,
            account.totalWithdrawValue,
            new LinkedHashMap<>(account.holdingsByItem),
            new ArrayList<>(account.ledgerLines)
        );
    }

    /**
     * Raises the balance and the deposit total with no item holdings behind them, so the balance
     * can exceed the priced value of the holdings. The UUID is left as it is. A blank name or a
     * value of zero or less returns false without saving.
     */
    public static synchronized boolean depositSystemFunds(String targetNameRaw, long value, String source, String details) {
        String targetName = targetNameRaw == null ? "" : targetNameRaw.trim();
        if (targetName.isBlank() || value <= 0L) {
            return false;
        }

        String targetKey = targetName.toLowerCase(Locale.ROOT);
        Account account = DATA.accountsByTarget.computeIfAbsent(targetKey, k -> new Account());
        account.targetName = targetName;
        account.balanceValue += value;
        account.totalDepositValue += value;

        String ledger = "[" + TS_FMT.format(Instant.now()) + "] SYSTEM_DEPOSIT"
            + " | target=" + targetName
            + " | source=" + (source == null || source.isBlank() ? "-" : source.trim())
            + " | value=" + value
            + " | details=" + (details == null || details.isBlank() ? "-" : details.trim());
        account.ledgerLines.add(0, ledger);
        trimLedger(account.ledgerLines);
        save();
        return true;
    }

    /**
     * A missing file is created by saving the empty store. Fields that are null after parsing are
     * filled with empty values so later code can skip null checks, and ledgers are cut to the cap.
     * On any failure the unreadable file is kept aside through keepUnreadable and an empty store
     * is used.
     */
    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.accountsByTarget == null) {
                DATA.accountsByTarget = new HashMap<>();
            }
            for (Account account : DATA.accountsByTarget.values()) {
                // Null accounts are skipped here but remain in the map.
                if (account == null) {
                    continue;
                }
                if (account.targetName == null) {
                    account.targetName = "";
                }
                if (account.targetUuid == null) {
                    account.targetUuid = "";
                }
                if (account.holdingsByItem == null) {
                    account.holdingsByItem = new HashMap<>();
                }
                if (account.ledgerLines == null) {
                    account.ledgerLines = new ArrayList<>();
                }
                trimLedger(account.ledgerLines);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load bank vault store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    /**
     * Writes the whole store through writeAtomically; a failure is only logged, and the in-memory
     * data stays as it is.
     */
    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save bank vault store to {}", FILE);
        }
    }

    /**
     * Gson maps these field names to the JSON keys, so renaming a field changes the file format.
     */
    private static final class Data {
        Map<String, Account> accountsByTarget = new HashMap<>();
    }

    /**
     * The field defaults cover accounts created in code; load repairs the same fields when the
     * JSON leaves them null.
     */
    private static final class Account {
        String targetName = "";
        String targetUuid = "";
        long balanceValue;
        long totalDepositValue;
        long totalWithdrawValue;
        Map<String, Integer> holdingsByItem = new HashMap<>();
        List<String> ledgerLines = new ArrayList<>();
    }
}
