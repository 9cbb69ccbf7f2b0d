package com.obvevia.idcardm;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.item.GovernmentTabletItem;
import com.obvevia.idcardm.net.SevenECatalogS2CPayload;
import com.obvevia.idcardm.store.SevenEStore;
import com.obvevia.idcardm.store.TaxSeasonStore;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_3917;
import net.minecraft.class_747;
import net.minecraft.class_7923;

public class IDCardM implements ModInitializer {

    /**
     * STRICT resolution rejects impossible dates such as 31/02 instead of adjusting them. Under
     * STRICT, "uuuu" is needed because "yyyy" would also demand an era field.
     */
    private static final DateTimeFormatter EXPIRY_FMT = DateTimeFormatter
            .ofPattern("dd/MM/uuuu")
            .withResolverStyle(ResolverStyle.STRICT);
    /**
     * Keyed by the full item id string; giveShopItem looks it up with id.toString(). Items missing
     * from the table count as value 0.
     */
    private static final Map<String, Integer> TABUNG_MASJID_VALUES = createTabungMasjidValueTable();

    /**
     * Registered during static initialisation, so the item exists before any instance method runs.
     */
    public static final class_1792 SEVENE_TABLET = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "sevene_tablet"),
            new GovernmentTabletItem("7e", new class_1792.class_1793().method_7889(1)));

    private record CheckResult(boolean ok, String message) {
    }

    private record SevenESignConfig(String shopId, String itemId) {
    }

    // Looks up a static single-argument factory on the class that accepts the value and returns an instance.
    private Object makeFilterable(Class<?> cls, Object val) {
        if (val == null)
            return null;
        // The first static factory that accepts the value and returns without throwing wins.
        // getDeclaredMethods has no fixed order, so when several factories fit, which one is used
        // is not guaranteed. Returns null if every candidate fails.
        for (Method m : cls.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) &&
                    cls.isAssignableFrom(m.getReturnType()) &&
                    m.getParameterCount() == 1) {
                Class<?> pt = m.getParameterTypes()[0];
                if (pt.isAssignableFrom(val.getClass()) || pt == Object.class) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(null, val);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any parse failure, including a null string, yields false rather than an exception.
     */
    private boolean isValidExpiry(String raw) {
        try {
            LocalDate.parse(raw, EXPIRY_FMT);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Negative once the date has passed, 0 on the expiry day itself. Throws on malformed input, so
     * check isValidExpiry first. Example: today 01/03/2025 and expiry 08/03/2025 gives 7.
     */
    private long daysUntilExpiry(String raw) {
        LocalDate expiry = LocalDate.parse(raw, EXPIRY_FMT);
        return ChronoUnit.DAYS.between(LocalDate.now(), expiry);
    }

    /**
     * A value made here returns 7 from daysUntilExpiry on the same day.
     */
    private String autoLicenseExpiry() {
        return LocalDate.now().plusWeeks(1).format(EXPIRY_FMT);
    }

    /**
     * Items given without an explicit source are tagged "system"/"idcardm".
     */
    private void giveShopItem(class_3222 player, String itemId, int count) {
        giveShopItem(player, itemId, count, "system", "idcardm");
    }

    /**
     * Every failure ends in a chat message to the player rather than an exception. A count below 1
     * still gives one item.
     */
    private void giveShopItem(class_3222 player, String itemId, int count, String source, String sourceDetail) {
        try {
            class_2960 id = class_2960.method_12829(itemId);
            if (id == null) {
                player.method_43496(class_2561.method_43470("[7E] ITEM_ID tidak sah: " + itemId));
                return;
            }

            class_1792 item = class_7923.field_41178.method_10223(id);
            // Both null and class_1802.field_8162 are treated as "item not found".
            if (item == null || item == class_1802.field_8162) {
                player.method_43496(class_2561.method_43470("[7E] Item tidak jumpa: " + itemId));
                return;
            }

            int safeCount = Math.max(1, count);
            class_1799 stack = new class_1799(item, safeCount);
            // Provenance and use-by data are stamped before insertion, so whatever ends up in the
            // inventory carries them.
            markItemProvenance(stack, source, sourceDetail);
            stampItemUseBy(stack, player, "idcardm");
            player.method_31548().method_7394(stack);

            // The insert call can leave part of the stack behind. Only the part that left the
            // stack counts as delivered. Example: 16 requested and 4 left over gives 12 delivered,
            // and income of 12 × unit value.
            int delivered = Math.max(0, safeCount - stack.method_7947());
            if (delivered > 0) {
                int unitValue = TABUNG_MASJID_VALUES.getOrDefault(id.toString(), 0);
                if (unitValue > 0) {
                    // The multiplication is done in long so large counts cannot overflow int.
                    TaxSeasonStore.recordIncome(player.method_5667(), player.method_5477().getString(), (long) unitValue * delivered);
                }
            }
        } catch (Exception e) {
            // Any exception is reported as an invalid ITEM_ID, even if it came from stamping or
            // recording income.
            player.method_43496(class_2561.method_43470("[7E] ITEM_ID tidak sah: " + itemId));
        }
    }

    /**
     * All-or-nothing. The first pass only counts and stops once enough is found, and the second
     * pass removes. Nothing is taken when the total falls short. An amount below 1 still charges
     * one item.
     */
    private boolean takePaymentItems(class_3222 player, String paymentItemId, int amount) {
        class_2960 id = class_2960.method_12829(paymentItemId);
        if (id == null) {
            return false;
        }
        class_1792 paymentItem = class_7923.field_41178.method_10223(id);
        if (paymentItem == class_1802.field_8162 || paymentItem == null) {
            return false;
        }

        int need = Math.max(1, amount);
        int total = 0;
        for (class_1799 s : player.method_31548().field_7547) {
            if (!s.method_7960() && s.method_7909() == paymentItem) {
                total += s.method_7947();
                if (total >= need) {
                    break;
                }
            }
        }
        if (total < need) {
            return false;
        }

        int remaining = need;
        // Takes from slots in the same order they were counted, draining earlier stacks first.
        for (class_1799 s : player.method_31548().field_7547) {
            if (remaining <= 0) {
                break;
            }
            if (s.method_7960() || s.method_7909() != paymentItem) {
                continue;
            }
            int take = Math.min(remaining, s.method_7947());
            s.method_7934(take);
            remaining -= take;
        }
        return true;
    }

    /**
     * Refunds at least one item, mirroring the minimum of one in takePaymentItems.
     */
    private void refundPaymentItems(class_3222 player, String paymentItemId, int amount) {
        class_2960 id = class_2960.method_12829(paymentItemId);
        if (id == null) {
            return;
        }
        class_1792 paymentItem = class_7923.field_41178.method_10223(id);
        if (paymentItem == class_1802.field_8162 || paymentItem == null) {
            return;
        }

        int remaining = Math.max(1, amount);
        while (remaining > 0) {
            // Chunks are a fixed 64, not the per-item cap that refundTaxPaymentValue uses.
            int add = Math.min(64, remaining);
            player.method_31548().method_7394(new class_1799(paymentItem, add));
            remaining -= add;
        }
    }

    /**
     * Greedy payment in TAX_PAYMENT_ORDER that never overpays. Each denomination contributes at
     * most floor(remaining / value) items. The result can be below targetCopper when the coins
     * held cannot make the exact amount, and the caller must handle the shortfall. Example with
     * values 100 and 10: a target of 250 takes 2×100, then 5×10.
     */
    private int takeTaxPaymentValue(class_3222 player, int targetCopper) {
        if (player == null || targetCopper <= 0) {
            return 0;
        }

        int paid = 0;
        for (DonationDenomination denomination : TAX_PAYMENT_ORDER) {
            int remainingTarget = targetCopper - paid;
            if (remainingTarget <= 0) {
                break;
            }
            if (denomination.value() <= 0) {
                continue;
            }

            class_1792 item = itemById(denomination.itemId());
            if (item == null) {
                continue;
            }

            int available = countItemInInventory(player, item);
            if (available <= 0) {
                continue;
            }

            // Integer division skips any denomination worth more than what is still owed.
            int maxTake = Math.min(available, remainingTarget / denomination.value());
            if (maxTake <= 0) {
                continue;
            }

            // Adds what was actually removed, which can be less than maxTake.
            int removed = removeItemFromInventory(player, item, maxTake);
            paid += removed * denomination.value();
        }

        return paid;
    }

    /**
     * Splits the value greedily into denominations in TAX_PAYMENT_ORDER. Any remainder smaller
     * than the last usable denomination is not returned.
     */
    private void refundTaxPaymentValue(class_3222 player, int copperValue) {
        if (player == null || copperValue <= 0) {
            return;
        }

        int remaining = copperValue;
        for (DonationDenomination denomination : TAX_PAYMENT_ORDER) {
            // Denominations larger than what is left are skipped, and the modulo passes the
            // leftover on to smaller ones.
            if (remaining < denomination.value()) {
                continue;
            }
            class_1792 item = itemById(denomination.itemId());
            if (item == null) {
                continue;
            }

            int count = remaining / denomination.value();
            remaining %= denomination.value();
            while (count > 0) {
                // Stacks are capped by the item's own method_7882 limit. Anything the inventory
                // does not accept is passed to method_7328.
                int stackSize = Math.min(count, item.method_7882());
                class_1799 stack = new class_1799(item, stackSize);
                boolean added = player.method_31548().method_7394(stack);
                if (!added && !stack.method_7960()) {
                    player.method_7328(stack, false);
                }
                count -= stackSize;
            }
        }
    }

    private int countItemInInventory(class_3222 player, class_1792 item) {
        if (player == null || item == null) {
            return 0;
        }

        int total = 0;
        for (class_1799 stack : player.method_31548().field_7547) {
            if (!stack.method_7960() && stack.method_7909() == item) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    /**
     * Returns the count actually removed, which is below amount when the player holds fewer.
     */
    private int removeItemFromInventory(class_3222 player, class_1792 item, int amount) {
        if (player == null || item == null || amount <= 0) {
            return 0;
        }

        int remaining = amount;
        int removed = 0;
        for (class_1799 stack : player.method_31548().field_7547) {
            if (remaining <= 0) {
                break;
            }
            if (stack.method_7960() || stack.method_7909() != item) {
                continue;
            }
            int take = Math.min(remaining, stack.method_7947());
            stack.method_7934(take);
            remaining -= take;
            removed += take;
        }
        return removed;
    }

    /**
     * Takes at most 200 listings, then filters them by the configured allow list. An empty list
     * means no filtering. Each entry is sent as "itemId,stock,priceItemId,priceAmount", and
     * entries are joined with ';'.
     */
    private void sendSevenECatalog(class_3222 player, String shopId) {
        String shop = SevenEStore.normalizeShopId(shopId);
        List<SevenEStore.ListingView> entries = SevenEStore.catalog(shop, 200);
        List<String> allow = RuntimeConfigStore.snapshot().seveneCatalogItemIds();
        if (!allow.isEmpty()) {
            entries = entries.stream().filter(e -> allow.contains(e.itemId())).toList();
        }
        List<String> payments = SevenEStore.paymentOptions(shop);

        StringBuilder entryCsv = new StringBuilder();
        for (SevenEStore.ListingView e : entries) {
            if (!entryCsv.isEmpty()) {
                entryCsv.append(';');
            }
            entryCsv.append(e.itemId())
                    .append(',')
                    .append(e.stock())
                    .append(',')
                    .append(e.priceItemId())
                    .append(',')
                    .append(e.priceAmount());
        }

        String paymentCsv = String.join(",", payments);
        String allowedCsv = String.join(",", allow);
        ServerPlayNetworking.send(player, new SevenECatalogS2CPayload(shop, entryCsv.toString(), paymentCsv, allowedCsv));
    }

    /**
     * Scans a 9×6×9 box around the player's block (dy from -2 up to +3). Line 2 goes through the
     * same normalizeShopId as the needle, and line 3 is matched trimmed and lowercased. Only an
     * exact match on both succeeds.
     */
    private CheckResult findNearby7ESign(class_3222 player, String shopId, String itemId) {
        class_2338 origin = player.method_24515();
        String shopNeedle = SevenEStore.normalizeShopId(shopId);
        String itemNeedle = itemId.trim().toLowerCase();

        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -2; dy <= 3; dy++) {
                for (int dz = -4; dz <= 4; dz++) {
                    class_2338 pos = origin.method_10069(dx, dy, dz);
                    class_2586 be = player.method_37908().method_8321(pos);
                    if (!(be instanceof class_2625 sign)) {
                        continue;
                    }
                    String l1 = sign.method_49853().method_49859(0, false).getString().trim().toLowerCase();
                    if (!l1.equals("[7e]")) {
                        continue;
                    }
                    String l2 = SevenEStore.normalizeShopId(sign.method_49853().method_49859(1, false).getString());
                    String l3 = sign.method_49853().method_49859(2, false).getString().trim().toLowerCase();
                    if (l2.equals(shopNeedle) && l3.equals(itemNeedle)) {
                        return new CheckResult(true, "ok");
                    }
                }
            }
        }
        return new CheckResult(false, "Sign [7E] dengan SHOP_ID/ITEM_ID ini tidak dijumpai berhampiran.");
    }

    /**
     * Every radius scans its full cube, so nearer cells are checked again at each step. A sign at
     * a smaller radius is still found first. The origin itself is included at r=1. Returns the raw
     * trimmed text, not normalised, or null when no usable sign exists.
     */
    private SevenESignConfig findNearest7ESignConfig(class_3222 player, class_2338 origin) {
        for (int r = 1; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        class_2338 pos = origin.method_10069(dx, dy, dz);
                        class_2586 be = player.method_37908().method_8321(pos);
                        if (!(be instanceof class_2625 sign)) {
                            continue;
                        }
                        String l1 = sign.method_49853().method_49859(0, false).getString().trim().toLowerCase(Locale.ROOT);
                        if (!l1.equals("[7e]")) {
                            continue;
                        }
                        String shop = sign.method_49853().method_49859(1, false).getString().trim();
                        String item = sign.method_49853().method_49859(2, false).getString().trim();
                        // Signs with a blank shop or item line are skipped and the search goes on.
                        if (!shop.isBlank() && !item.isBlank()) {
                            return new SevenESignConfig(shop, item);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks only the six face neighbours, in class_2350.values() order, and returns the first
     * match.
     */
    private class_2338 findAdjacentCounter(class_1937 level, class_2338 origin, class_2248 counterBlock) {
        for (class_2350 d : class_2350.values()) {
            class_2338 pos = origin.method_10093(d);
            if (level.method_8320(pos).method_27852(counterBlock)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Three header spellings are accepted. The first matching sign ends the search, even if its
     * lines are all blank. So "" means either no sign or an empty one.
     */
    private String findNearestPdrkSignMessage(class_3222 player, class_2338 origin) {
        for (int r = 1; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        class_2338 pos = origin.method_10069(dx, dy, dz);
                        class_2586 be = player.method_37908().method_8321(pos);
                        if (!(be instanceof class_2625 sign)) {
                            continue;
                        }
                        String l1 = sign.method_49853().method_49859(0, false).getString().trim().toLowerCase(Locale.ROOT);
                        if (l1.equals("[pdrk]") || l1.equals("[polis_kaunter]") || l1.equals("[kaunter_polis]")) {
                            String l2 = sign.method_49853().method_49859(1, false).getString().trim();
                            String l3 = sign.method_49853().method_49859(2, false).getString().trim();
                            String l4 = sign.method_49853().method_49859(3, false).getString().trim();
                            StringBuilder sb = new StringBuilder();
                            if (!l2.isBlank()) {
                                sb.append(l2);
                            }
                            if (!l3.isBlank()) {
                                if (!sb.isEmpty()) sb.append(" | ");
                                sb.append(l3);
                            }
                            if (!l4.isBlank()) {
                                if (!sb.isEmpty()) sb.append(" | ");
                                sb.append(l4);
                            }
                            return sb.toString();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Scans a (2r+1)×5×(2r+1) box. A radius of 0 checks only the player's column.
     */
    private boolean isNearCounter(class_3222 player, class_2248 counterBlock, int radius) {
        class_2338 origin = player.method_24515();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (player.method_37908().method_8320(origin.method_10069(dx, dy, dz)).method_27852(counterBlock)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isHoldingSevenETablet(class_3222 player) {
        if (player == null) {
            return false;
        }
        class_1799 main = player.method_6047();
        class_1799 off = player.method_6079();
        return (!main.method_7960() && main.method_7909() == SEVENE_TABLET)
                || (!off.method_7960() && off.method_7909() == SEVENE_TABLET);
    }

    private class_3222 findPolisInventoryTargetInFront(class_3222 requester) {
        return findRoleplayTargetInFront(requester, 4.5);
    }

    private void openPolisInventoryPreview(class_3222 requester, class_3222 target) {
        if (requester == null || target == null) {
            return;
        }

        // Layout of the 54 slots: 0–26 show target indices 9–35, 27–35 show 0–8, 36–39 show
        // field_7548, and 40 shows the offhand. Slots 41–53 stay empty. The size checks guard
        // against shorter lists.
        int slots = 6 * 9;
        class_1277 container = new class_1277(slots);
        for (int i = 0; i < 27 && (i + 9) < target.method_31548().field_7547.size(); i++) {
            class_1799 stack = target.method_31548().field_7547.get(i + 9);
            if (stack != null && !stack.method_7960()) {
                container.method_5447(i, stack.method_7972());
            }
        }
        for (int i = 0; i < 9 && i < target.method_31548().field_7547.size(); i++) {
            class_1799 stack = target.method_31548().field_7547.get(i);
            if (stack != null && !stack.method_7960()) {
                container.method_5447(27 + i, stack.method_7972());
            }
        }
        for (int i = 0; i < 4 && i < target.method_31548().field_7548.size(); i++) {
            class_1799 stack = target.method_31548().field_7548.get(i);
            if (stack != null && !stack.method_7960()) {
                container.method_5447(36 + i, stack.method_7972());
            }
        }
        class_1799 offhand = target.method_6079();
        if (offhand != null && !offhand.method_7960()) {
            container.method_5447(40, offhand.method_7972());
        }

        class_3908 provider = new class_747(
                (containerId, inventory, menuPlayer) -> new ReadOnlyChestMenu(containerId, inventory, container),
                class_2561.method_43470("POLIS Preview: " + target.method_5477().getString()));
        requester.method_17355(provider);
        requester.method_43496(class_2561.method_43470("[POLIS] Preview inventori dibuka untuk " + target.method_5477().getString() + "."));
        for (String line : buildPolisOpItemSourceReport(target)) {
            requester.method_43496(class_2561.method_43470("[POLIS] " + line));
        }
    }

    /**
     * Any label other than BELI or SYSTEM counts as DROP/UNKNOWN. Each stack counts at least 1.
     */
    private List<String> buildPolisOpItemSourceReport(class_3222 target) {
        List<String> lines = new ArrayList<>();
        if (target == null) {
            return lines;
        }
        int buy = 0;
        int system = 0;
        int unknown = 0;
        Map<String, Integer> perItem = new LinkedHashMap<>();
        List<String> traces = new ArrayList<>();
        List<class_1799> stacks = new ArrayList<>();
        // Scans all three inventory lists, not just the main one.
        stacks.addAll(target.method_31548().field_7547);
        stacks.addAll(target.method_31548().field_7544);
        stacks.addAll(target.method_31548().field_7548);

        for (class_1799 stack : stacks) {
            if (stack == null || stack.method_7960() || !isDependencyOpItem(stack)) {
                continue;
            }
            int count = Math.max(1, stack.method_7947());
            String label = sourceLabelForPolis(stack);
            if (label.equals("BELI")) {
                buy += count;
            } else if (label.equals("SYSTEM")) {
                system += count;
            } else {
                unknown += count;
            }
            String key = itemId(stack) + " [" + label + "]";
            perItem.put(key, perItem.getOrDefault(key, 0) + count);
            // Keeps at most two traces, and only those with a first, last or via value.
            if (traces.size() < 2) {
                String first = itemFirstOwner(stack);
                String last = itemLastOwner(stack);
                String via = itemProvenanceDetail(stack);
                StringBuilder trace = new StringBuilder(itemId(stack));
                if (!first.isBlank()) {
                    trace.append(" first=").append(first);
                }
                if (!last.isBlank()) {
                    trace.append(" last=").append(last);
                }
                if (!via.isBlank()) {
                    trace.append(" via=").append(via);
                }
                if (trace.length() > itemId(stack).length()) {
                    traces.add(trace.toString());
                }
            }
        }

        int total = buy + system + unknown;
        if (total <= 0) {
            lines.add("OP dependency item: tiada dijumpai.");
            return lines;
        }

        lines.add("Sumber OP item -> BELI:" + buy + " | SYSTEM:" + system + " | DROP/UNKNOWN:" + unknown);
        int shown = 0;
        // Only the first four item/label groups are listed, in the order they were first seen.
        for (var entry : perItem.entrySet()) {
            if (shown >= 4) {
                break;
            }
            lines.add(entry.getKey() + " x" + entry.getValue());
            shown++;
        }
        for (String trace : traces) {
            lines.add("trace: " + trace);
        }
        // Four or more unknown-source items trigger a suspicious-activity notice on top of the
        // report.
        if (unknown >= 4) {
            notifySuspiciousActivity(target, "OP dependency items with unknown source x" + unknown + " (possible drop chain/bug abuse)");
        }
        return lines;
    }

    private record DonationDenomination(String itemId, int value) {
    }

    /**
     * Six-row chest view whose slot contents the viewer cannot change.
     */
    private static final class ReadOnlyChestMenu extends class_1707 {
        private final int previewSlots;

        private ReadOnlyChestMenu(int syncId, class_1661 playerInventory, class_1277 container) {
            super(class_3917.field_17327, syncId, playerInventory, container, 6);
            this.previewSlots = container.method_5439();
        }

        @Override
        public class_1799 method_7601(class_1657 player, int index) {
            // An empty stack here makes shift-click moves do nothing.
            return class_1799.field_8037;
        }

        @Override
        public void method_7593(int slotId, int button, class_1713 slotType, class_1657 player) {
            // Read-only preview: ignore all inventory interactions.
        }
    }

}
