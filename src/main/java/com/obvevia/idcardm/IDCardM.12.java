package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.net.MprkTrashStatusS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.MprkTrashInventoryStore;
import com.obvevia.idcardm.store.TrashCanStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {
    private static final Map<String, Integer> TABUNG_MASJID_VALUES = createTabungMasjidValueTable();
    private static final Map<String, Integer> TABUNG_MASJID_TOTAL = new HashMap<>();

    private record DonationDenomination(String itemId, int value) {
    }

    /**
     * Each of the three inventory lists is scored the same way. Only the first matching rule below
     * is reported, so one scan sends at most one notice.
     */
    private void scanSuspiciousInventory(class_3222 player) {
        int totalItems = 0;
        int suspiciousStacks = 0;
        long valuableValue = 0;
        int unknownOpItems = 0;
        // The counters are summed over all three lists before any threshold is checked.
        for (class_1799 stack : player.method_31548().field_7547) {
            if (stack == null || stack.method_7960()) continue;
            int count = stack.method_7947();
            // The limit is floored at 1 so a zero or negative limit still gives a usable
            // comparison.
            int max = Math.max(1, stack.method_7914());
            totalItems += Math.max(0, count);
            // The multiplication is done in long so large counts of high-value items cannot
            // overflow. For example, 64 netherite_coin_stack items count as 576,000.
            valuableValue += (long) TABUNG_MASJID_VALUES.getOrDefault(itemId(stack), 0) * Math.max(0, count);
            // Each matching stack adds at least 1, even when its count reads zero or less.
            if (isDependencyOpItem(stack) && sourceLabelForPolis(stack).equals("DROP-UNKNOWN")) unknownOpItems += Math.max(1, count);
            if (count > max) suspiciousStacks++;
            // An unstackable item with count 2 also meets the rule above, so that stack adds 2 to
            // suspiciousStacks.
            if (max == 1 && count > 1) suspiciousStacks++;
        }
        for (class_1799 stack : player.method_31548().field_7548) {
            if (stack == null || stack.method_7960()) continue;
            int count = stack.method_7947();
            int max = Math.max(1, stack.method_7914());
            totalItems += Math.max(0, count);
            valuableValue += (long) TABUNG_MASJID_VALUES.getOrDefault(itemId(stack), 0) * Math.max(0, count);
            if (isDependencyOpItem(stack) && sourceLabelForPolis(stack).equals("DROP-UNKNOWN")) unknownOpItems += Math.max(1, count);
            if (count > max) suspiciousStacks++;
            if (max == 1 && count > 1) suspiciousStacks++;
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (stack == null || stack.method_7960()) continue;
            int count = stack.method_7947();
            int max = Math.max(1, stack.method_7914());
            totalItems += Math.max(0, count);
            valuableValue += (long) TABUNG_MASJID_VALUES.getOrDefault(itemId(stack), 0) * Math.max(0, count);
            if (isDependencyOpItem(stack) && sourceLabelForPolis(stack).equals("DROP-UNKNOWN")) unknownOpItems += Math.max(1, count);
            if (count > max) suspiciousStacks++;
            if (max == 1 && count > 1) suspiciousStacks++;
        }

        // This is the priority order: stack counts, then total items (over 6000), then
        // coin-equivalent value (over 250,000), then four or more dependency items from an unknown
        // source.
        if (suspiciousStacks > 0) {
            notifySuspiciousActivity(player, "Inventory anomaly: invalid stack count x" + suspiciousStacks + " (possible duplicate/bug abuse)");
        } else if (totalItems > 6000) {
            notifySuspiciousActivity(player, "Inventory overflow: total item count " + totalItems + " (too much stack)");
        } else if (valuableValue > 250_000L) {
            notifySuspiciousActivity(player, "Inventory value anomaly: coin-equivalent " + valuableValue + " (possible duplicate/hack)");
        } else if (unknownOpItems >= 4) {
            notifySuspiciousActivity(player, "Dependency OP items unknown source x" + unknownOpItems + " (possible drop/bug abuse)");
        }
    }

    // No-op: break activity is not tracked.
    private void recordBreakActivity(class_3222 player) {
    }

    /**
     * Permission is checked first and the shift only after it. An unknown or blank agency always
     * gets false. Some names accept another agency's members: perumahan and real_estate accept
     * each other's, rkstar also takes media, and masjid also takes JPN users.
     */
    private boolean canReceiveInbox(class_3222 player, String targetAgency, boolean requireOnShift) {
        if (player == null || targetAgency == null || targetAgency.isBlank()) return false;
        boolean allowed = switch (targetAgency) {
            case "admin" -> player.method_5687(2);
            case "polis" -> AgencyPermissionStore.canUsePolis(player);
            case "lhdn" -> AgencyPermissionStore.canUseLhdn(player);
            case "perumahan", "real_estate" -> AgencyPermissionStore.canUseServiceAgency(player, "perumahan")
                || AgencyPermissionStore.canManageServiceAgency(player, "perumahan")
                || AgencyPermissionStore.canUseServiceAgency(player, "real_estate")
                || AgencyPermissionStore.canManageServiceAgency(player, "real_estate");
            case "jpj" -> AgencyPermissionStore.canUseJpj(player);
            case "rkstar" -> AgencyPermissionStore.canUseServiceAgency(player, "rkstar")
                || AgencyPermissionStore.canManageServiceAgency(player, "rkstar")
                || AgencyPermissionStore.canUseServiceAgency(player, "media")
                || AgencyPermissionStore.canManageServiceAgency(player, "media");
            case "jpn" -> AgencyPermissionStore.canUseJpn(player);
            case "sispa" -> AgencyPermissionStore.canUseSispa(player);
            case "medic" -> AgencyPermissionStore.canUseServiceAgency(player, "medic");
            case "bomba" -> AgencyPermissionStore.canUseServiceAgency(player, "bomba");
            case "masjid" -> AgencyPermissionStore.canUseServiceAgency(player, "masjid")
                || AgencyPermissionStore.canManageServiceAgency(player, "masjid")
                || AgencyPermissionStore.canUseJpn(player);
            case "bengkel" -> AgencyPermissionStore.canUseServiceAgency(player, "bengkel")
                || AgencyPermissionStore.canManageServiceAgency(player, "bengkel");
            case "mahkamah" -> AgencyPermissionStore.canUseServiceAgency(player, "mahkamah")
                || AgencyPermissionStore.canManageServiceAgency(player, "mahkamah");
            case "mprk" -> AgencyPermissionStore.canUseServiceAgency(player, "mprk")
                || AgencyPermissionStore.canManageServiceAgency(player, "mprk");
            case "bank" -> AgencyPermissionStore.canUseServiceAgency(player, "bank")
                || AgencyPermissionStore.canManageServiceAgency(player, "bank");
            default -> false;
        };
        if (!allowed) return false;
        // The shift lookup uses targetAgency exactly as passed, keyed by the player's UUID string.
        return !requireOnShift || ShiftStore.isOnShift(player.method_5667().toString(), targetAgency);
    }

    /**
     * This only checks shift state, not permission. Any online player on shift for the agency
     * counts.
     */
    private boolean hasOnShiftAgencyRecipient(MinecraftServer server, String agency) {
        if (server == null || agency == null || agency.isBlank()) return false;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (ShiftStore.isOnShift(player.method_5667().toString(), agency)) return true;
        }
        return false;
    }

    /**
     * admin and rkstar are not in this list, so they never use shift routing.
     */
    private boolean agencySupportsShiftRouting(String agency) {
        String normalized = agency == null ? "" : agency.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.equals("polis")
            || normalized.equals("medic")
            || normalized.equals("bank")
            || normalized.equals("bomba")
            || normalized.equals("jpj")
            || normalized.equals("jpn")
            || normalized.equals("lhdn")
            || normalized.equals("sispa")
            || normalized.equals("masjid")
            || normalized.equals("bengkel")
            || normalized.equals("mprk")
            || normalized.equals("mahkamah")
            || normalized.equals("perumahan")
            || normalized.equals("real_estate");
    }

    /**
     * The dimension id is trimmed and matched case-insensitively. Null comes back when nothing
     * matches.
     */
    private class_3218 findServerLevelByDimensionId(MinecraftServer server, String dimensionId) {
        if (server == null || dimensionId == null || dimensionId.isBlank()) return null;
        String target = dimensionId.trim();
        for (class_3218 level : server.method_3738()) {
            if (level.method_27983().method_29177().toString().equalsIgnoreCase(target)) {
                return level;
            }
        }
        return null;
    }

    private String sanitizeTerminalDisplayName(String rawName) {
        String value = rawName == null ? "" : rawName.trim();
        // The text is trimmed again after cutting to 48 characters, so the cut cannot leave
        // trailing spaces.
        if (value.length() > 48) value = value.substring(0, 48).trim();
        return value;
    }

    /**
     * Duplicates are dropped case-insensitively while order and the first spelling are kept. For
     * example, "a, A ,b" gives [a, b].
     */
    private List<String> parseTerminalAllowedPlayers(String csv) {
        if (csv == null || csv.isBlank()) return List.of();
        List<String> list = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String part : csv.split(",")) {
            String value = part == null ? "" : part.trim();
            if (value.isBlank()) continue;
            String key = value.toLowerCase(java.util.Locale.ROOT);
            if (seen.add(key)) list.add(value);
        }
        return list;
    }

    /**
     * The fare is 1 per started 500 blocks of straight-line distance, with a minimum of 1. Another
     * dimension costs a flat 4, and incomplete input costs 1. For example, 1,200 blocks gives
     * ceil(2.4) = 3.
     */
    private int calculateTerminalFare(class_3222 player, String targetDimensionId, class_2338 targetPos, class_2338 fromPos) {
        if (player == null) return 1;
        if (targetDimensionId == null || targetDimensionId.isBlank() || targetPos == null) return 1;
        String currentDimensionId = player.method_37908().method_27983().method_29177().toString();
        // The dimension ids are compared exactly, with no case folding.
        if (!currentDimensionId.equals(targetDimensionId)) return 4;
        // Without a start position the fare is measured from the player's current position.
        class_2338 origin = fromPos == null ? player.method_24515() : fromPos;
        double dx = targetPos.method_10263() - origin.method_10263();
        double dy = targetPos.method_10264() - origin.method_10264();
        double dz = targetPos.method_10260() - origin.method_10260();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return Math.max(1, (int) Math.ceil(distance / 500.0));
    }

    /**
     * A fare below 1 is charged as 1. Only the field_7547 list is searched for the fare item, and
     * stacks are drained in list order.
     */
    private boolean consumeTeleportFare(class_3222 player, int fare) {
        if (player == null) return false;
        int remaining = Math.max(1, fare);
        for (class_1799 stack : player.method_31548().field_7547) {
            if (stack == null || stack.method_7960() || !stack.method_31574(class_1802.field_8603)) continue;
            int take = Math.min(remaining, stack.method_7947());
            stack.method_7934(take);
            remaining -= take;
            if (remaining <= 0) {
                player.method_31548().method_5431();
                return true;
            }
        }
        if (remaining <= 0) {
            player.method_31548().method_5431();
            return true;
        }

        // Not enough fare: give back what was already taken.
        int consumed = Math.max(1, fare) - remaining;
        // The refund comes back as a new stack through the normal insert, so it may land in other
        // slots than it came from.
        restoreTeleportFare(player, consumed);
        return false;
    }

    private void restoreTeleportFare(class_3222 player, int fare) {
        if (player == null || fare <= 0) return;
        class_1799 refund = new class_1799(class_1802.field_8603, fare);
        player.method_31548().method_7398(refund);
        player.method_31548().method_5431();
    }

    private void teleportPlayerToPosition(class_3222 player, String terminalName, String dimensionId, class_2338 pos, int fare) {
        if (player == null || dimensionId == null || dimensionId.isBlank() || pos == null) return;
        // The target is the block's centre, one block up, so the player stands on top of it.
        double cx = pos.method_10263() + 0.5;
        double cy = pos.method_10264() + 1.0;
        double cz = pos.method_10260() + 0.5;
        // Coordinates go through fmt so the decimal separator is always a dot in the command text.
        String command = "execute in " + dimensionId + " run tp " + player.method_5820() + " " + fmt(cx) + " " + fmt(cy) + " " + fmt(cz);
        // The command runs from the server command source at level 4, not as the player.
        player.method_51469().method_8503().method_3734().method_44252(
            player.method_51469().method_8503().method_3739().method_9206(4).method_9217(),
            command
        );
        player.method_7353(class_2561.method_43470("[TERMINAL] Teleport ke Terminal " + terminalName + ". Caj: " + fare + " diamond block."), true);
    }

    private String fmt(double value) {
        // Locale.ROOT stops locales that use a decimal comma from breaking the command. Values are
        // rounded to two places.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private void handleTabungMasjidUse(class_3222 player, class_1937 world, class_2338 usedPos) {
        if (player == null || world == null || usedPos == null) return;
        String uuid = player.method_5667().toString();
        // Collectors are the masjid members or leaders, matched by UUID string.
        boolean isTabungCollector = AgencyPermissionStore.listServiceAgency("masjid").contains(uuid)
            || AgencyPermissionStore.listServiceAgencyLeaders("masjid").contains(uuid);

        // Each box keeps its own total under its world-and-position key. A key that has never been
        // used reads as 0.
        String key = tabungKey(world, usedPos);

        // Collecting needs sneaking. A collector who is not sneaking donates or views like anyone
        // else.
        if (isTabungCollector && player.method_5715()) {
            int total = TABUNG_MASJID_TOTAL.getOrDefault(key, 0);
            if (total <= 0) {
                player.method_7353(class_2561.method_43470("[TABUNG] Tabung kosong."), true);
                return;
            }
            List<class_1799> payout = createTabungMasjidPayout(total);
            // When no exact payout can be built, the total is left untouched, so nothing is lost.
            if (payout.isEmpty()) {
                player.method_7353(class_2561.method_43470("[TABUNG] Tiada item payout yang tersedia untuk kutipan."), true);
                return;
            }
            for (class_1799 stack : payout) {
                giveDonationItem(player, stack);
            }
            // The total is reset only after every payout stack has been handed over.
            TABUNG_MASJID_TOTAL.put(key, 0);
            player.method_7353(class_2561.method_43470("[TABUNG] Kutipan berjaya: " + total + " nilai derma."), true);
            recordDailyDutyAction(player, "masjid", "collect_action");
            AuditLogger.log("masjid_donation_collect", player.method_5477().getString(), "", "total=" + total + ";pos=" + usedPos.method_23854());
            return;
        }

        class_1799 hand = player.method_6047();
        if (hand.method_7960()) {
            int total = TABUNG_MASJID_TOTAL.getOrDefault(key, 0);
            player.method_7353(class_2561.method_43470("[TABUNG] Jumlah derma semasa: " + total + " nilai."), true);
            if (isTabungCollector) {
                player.method_7353(class_2561.method_43470("[TABUNG] Shift + right click untuk kutip."), true);
            }
            return;
        }

        int value = tabungMasjidDonationValue(hand);
        if (value <= 0) {
            player.method_7353(class_2561.method_43470("[TABUNG] Derma diterima: BSRoleplay coin/stack, BS Coin, Emerald, Emerald Block, Diamond."), true);
            return;
        }

        // Only one item is taken per use, whatever the stack size. The value counts for that
        // single item.
        hand.method_7934(1);
        int updated = TABUNG_MASJID_TOTAL.getOrDefault(key, 0) + value;
        TABUNG_MASJID_TOTAL.put(key, updated);
        player.method_7353(class_2561.method_43470("[TABUNG] Terima kasih! Derma +" + value + " | Jumlah: " + updated), true);
        recordDailyDutyAction(player, "masjid", "donation_action");
        AuditLogger.log("masjid_donation", player.method_5477().getString(), "", "value=" + value + ";total=" + updated + ";pos=" + usedPos.method_23854());
    }

    private void handleMprkTrashAction(class_3222 requester, String rawAction) {
        if (requester == null) return;
        // Level 2 or any mprk member or manager passes this check.
        boolean allowed = requester.method_5687(2)
            || AgencyPermissionStore.canUseServiceAgency(requester, "mprk")
            || AgencyPermissionStore.canManageServiceAgency(requester, "mprk");
        if (!allowed) {
            requester.method_7353(class_2561.method_43470("[MPRK] Akses ditolak."), true);
            return;
        }
        // The action is trimmed and lower-cased. An unknown action is echoed back with ok=false.
        String action = rawAction == null ? "" : rawAction.trim().toLowerCase(java.util.Locale.ROOT);
        if (action.equals("status_storage")) {
            int fullBins = TrashCanStore.fullBinPositions(requester.method_51469()).size();
            sendMprkTrashStatus(requester, true,
                MprkTrashInventoryStore.summary(requester.method_5667()) + " | Tong penuh: " + fullBins,
                "Status inventori khas dikemas kini.");
            return;
        }

        if (action.equals("open_storage") || action.equals("preview_storage")) {
            openMprkStorageMenu(requester);
            int fullBins = TrashCanStore.fullBinPositions(requester.method_51469()).size();
            sendMprkTrashStatus(requester, true,
                MprkTrashInventoryStore.summary(requester.method_5667()) + " | Tong penuh: " + fullBins,
                "Storan khas dibuka.");
            recordDailyDutyAction(requester, "mprk", "trash_action");
            return;
        }

        // All three names clear the special storage, including clear_hand.
        if (action.equals("clear_storage") || action.equals("clear_inventory") || action.equals("clear_hand")) {
            int removed = MprkTrashInventoryStore.clear(requester.method_5667());
            int fullBins = TrashCanStore.fullBinPositions(requester.method_51469()).size();
            sendMprkTrashStatus(requester, true,
                MprkTrashInventoryStore.summary(requester.method_5667()) + " | Tong penuh: " + fullBins,
                "Inventori khas dibersihkan: " + removed + " item.");
            recordDailyDutyAction(requester, "mprk", "trash_action");
            AuditLogger.log("mprk_clear_special_inventory", requester.method_5477().getString(), "",
                "removed=" + removed);
            return;
        }
        sendMprkTrashStatus(requester, false, "", "Aksi tak sah: " + action);
    }

    private void sendMprkTrashStatus(class_3222 requester, boolean ok, String summary, String message) {
        if (requester == null) return;
        // Nulls are sent as empty strings.
        ServerPlayNetworking.send(requester, new MprkTrashStatusS2CPayload(ok, summary == null ? "" : summary, message == null ? "" : message));
    }

    /**
     * Only the form "x,y,z" with exactly three integers is accepted, and spaces around each part
     * are allowed. For example, "10, 64,-5" works, and anything else gives null.
     */
    private class_2338 parseBlockPos(String encoded) {
        String raw = safeText(encoded);
        if (raw.isBlank()) return null;
        String[] parts = raw.split(",");
        if (parts.length != 3) return null;
        try {
            return new class_2338(
                Integer.parseInt(parts[0].trim()),
                Integer.parseInt(parts[1].trim()),
                Integer.parseInt(parts[2].trim())
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    private void giveDonationItem(class_3222 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) return;
        class_1799 remaining = stack.method_7972();
        boolean inserted = player.method_31548().method_7394(remaining);
        // When the insert reports failure and something is left over, the rest is dropped at the
        // player.
        if (!inserted && !remaining.method_7960()) {
            player.method_7328(remaining, false);
        }
    }

    /**
     * These values are in coin-equivalent units and are shared by donations and the inventory
     * value scan. Each _stack item is worth 9 of its coin.
     */
    private static Map<String, Integer> createTabungMasjidValueTable() {
        Map<String, Integer> values = new LinkedHashMap<>();
        values.put("idcardm:bs_coin", 1);
        values.put("bsroleplay:copper_coin", 1);
        values.put("bsroleplay:gold_coin", 10);
        values.put("bsroleplay:amethyst_coin", 100);
        values.put("bsroleplay:netherite_coin", 1000);
        values.put("bsroleplay:copper_coin_stack", 9);
        values.put("bsroleplay:gold_coin_stack", 90);
        values.put("bsroleplay:amethyst_coin_stack", 900);
        values.put("bsroleplay:netherite_coin_stack", 9000);
        values.put("minecraft:emerald", 1);
        values.put("minecraft:emerald_block", 9);
        values.put("minecraft:diamond", 5);
        return values;
    }

    private int tabungMasjidDonationValue(class_1799 stack) {
        if (stack == null || stack.method_7960()) return 0;
        class_2960 identifier = class_7923.field_41178.method_10221(stack.method_7909());
        return TABUNG_MASJID_VALUES.getOrDefault(identifier.toString(), 0);
    }

    /**
     * Greedy payout follows TABUNG_MASJID_PAYOUT_ORDER. If that order were 1000, 100, 10, 1, a
     * total of 1234 would become 1, 2, 3 and 4 items.
     */
    private List<class_1799> createTabungMasjidPayout(int totalValue) {
        List<class_1799> payout = new ArrayList<>();
        int remaining = Math.max(0, totalValue);

        for (DonationDenomination denomination : TABUNG_MASJID_PAYOUT_ORDER) {
            // A denomination larger than what is left is skipped. So is an item not in the
            // registry, which leaves its share to the later denominations.
            if (remaining < denomination.value()) continue;
            class_1792 item = itemById(denomination.itemId());
            if (item == null) {
                continue;
            }

            // The count is split into stacks of at most the item's limit. For example, 130 with a
            // limit of 64 gives 64, 64 and 2.
            int needed = remaining / denomination.value();
            while (needed > 0) {
                int amount = Math.min(needed, item.method_7882());
                payout.add(new class_1799(item, amount));
                needed -= amount;
            }

            remaining %= denomination.value();
        }

        // Only pay out when the total can be matched exactly.
        if (remaining != 0) {
            return List.of();
        }

        return payout;
    }

    private class_1792 itemById(String id) {
        // A malformed id gives null here, and so does an id that resolves to field_8162.
        class_2960 identifier = class_2960.method_12829(id);
        if (identifier == null) return null;
        class_1792 item = class_7923.field_41178.method_10223(identifier);
        return item == null || item == class_1802.field_8162 ? null : item;
    }
    /**
     * Any lookup failure gives an empty string, so callers can compare the result without a null
     * check.
     */
    private String itemId(class_1799 stack) {
        if (stack == null || stack.method_7960()) return "";
        try {
            class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
            return id == null ? "" : id.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
    /**
     * The current source and detail are overwritten on every call. The origin fields are written
     * only the first time they are missing. A null or blank source is stored as "system".
     */
    private void markItemProvenance(class_1799 stack, String source, String detail) {
        if (stack == null || stack.method_7960()) return;
        String normalized = source == null ? "system" : source.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isBlank()) normalized = "system";
        String detailValue = detail == null ? "" : detail.trim();

        class_9279 existing = stack.method_57824(class_9334.field_49628);
        class_2487 tag = existing == null ? new class_2487() : existing.method_57461();
        tag.method_10582("idcardm_source", normalized);
        if (!tag.method_10545("idcardm_origin_source")) {
            tag.method_10582("idcardm_origin_source", normalized);
        }
        // A blank detail leaves any earlier detail as it was.
        if (!detailValue.isBlank()) {
            tag.method_10582("idcardm_source_detail", detailValue);
            if (!tag.method_10545("idcardm_origin_detail")) {
                tag.method_10582("idcardm_origin_detail", detailValue);
            }
        }
        // The tag is stored back as a new component, so the change reaches the stack only here.
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
    }
}
