/*
 * Keeps a persistent store of item bins, each keyed by the level's dimension id and a block
 * position, saved as pretty-printed JSON through Gson. init must run first: it resolves the file
 * path and loads the map. Calls that change a bin (deposit, setContents, collectAll, clearBin)
 * write the whole map back to disk, while the query methods work only on the in-memory map. Each
 * bin is a list of at most SLOT_LIMIT slots, each holding an item id string and a count capped by
 * stackLimitFor. normalizeBin rebuilds a bin's slots so blank, unparseable or unknown entries drop
 * out and oversized counts split into capped slots.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TrashCanStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/TrashCanStore");

    /**
     * Maximum number of slots per bin; deposit, setContents and normalizeBin stop adding slots
     * once a bin reaches it.
     */
    public static final int SLOT_LIMIT = 27;
    /**
     * Upper cap for any one slot, applied even when the item's own limit is higher.
     */
    private static final int SLOT_STACK_LIMIT = 64;

    /**
     * Set only by init; load and save both read it, so init has to run before any call that
     * writes.
     */
    private static Path FILE;
    /**
     * Replaced wholesale by load, so code must always go through DATA rather than keep an old
     * reference to the map.
     */
    private static Data DATA = new Data();

    private TrashCanStore() {}

    public static void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "trash_cans.json", "idcardm_trash_cans.json");
        load();
    }

    /**
     * Returns how many items from stack were accepted; the stack itself is only read, so the
     * caller must reduce it by the returned amount. Items that do not fit are left out of the
     * count.
     */
    public static int deposit(class_1937 level, class_2338 pos, class_1799 stack) {
        if (level == null || pos == null || stack == null || stack.method_7960()) {
            return 0;
        }
        class_1792 item = stack.method_7909();
        String itemId = class_7923.field_41178.method_10221(item).toString();
        if (itemId.isBlank() || "minecraft:air".equals(itemId)) {
            return 0;
        }
        int itemStackLimit = stackLimitFor(item);

        int remaining = stack.method_7947();
        if (remaining <= 0) {
            return 0;
        }

        BinData bin = getOrCreateBin(level, pos);
        // Normalizing first ensures existing slots hold valid ids and capped counts, so the room
        // computed below is never negative because of stale data.
        normalizeBin(bin);
        int accepted = 0;

        // First tops up existing slots of the same item. Example with a limit of 64: a slot
        // holding 50 and a deposit of 30 takes 14 here, and the other 16 open a new slot below.
        for (SlotData slot : bin.slots) {
            if (remaining <= 0) {
                break;
            }
            if (!itemId.equals(slot.itemId)) {
                continue;
            }
            int room = itemStackLimit - slot.count;
            if (room <= 0) {
                continue;
            }
            int move = Math.min(room, remaining);
            slot.count += move;
            remaining -= move;
            accepted += move;
        }

        // Then opens new slots, each filled up to the stack limit, until the items run out or the
        // bin has SLOT_LIMIT slots.
        while (remaining > 0 && bin.slots.size() < SLOT_LIMIT) {
            int move = Math.min(itemStackLimit, remaining);
            SlotData slot = new SlotData();
            slot.itemId = itemId;
            slot.count = move;
            bin.slots.add(slot);
            remaining -= move;
            accepted += move;
        }

        // Nothing is saved when nothing moved, although getOrCreateBin may already have put an
        // empty bin into the map.
        if (accepted > 0) {
            save();
        }
        return accepted;
    }

    /**
     * Builds fresh stacks from the stored slots without changing the store; a slot whose count
     * exceeds the item's current limit is split, e.g. 100 with a limit of 64 gives stacks of 64
     * and 36.
     */
    public static List<class_1799> getContents(class_1937 level, class_2338 pos) {
        if (level == null || pos == null) {
            return List.of();
        }
        BinData bin = DATA.binsByKey.get(key(level, pos));
        if (bin == null || bin.slots == null || bin.slots.isEmpty()) {
            return List.of();
        }

        List<class_1799> out = new ArrayList<>();
        for (SlotData slot : bin.slots) {
            if (slot == null || slot.itemId == null || slot.itemId.isBlank() || slot.count <= 0) {
                continue;
            }
            class_2960 id;
            try {
                // A slot whose id fails to parse is skipped rather than aborting the whole
                // listing.
                id = class_2960.method_60654(slot.itemId);
            } catch (Exception ignored) {
                continue;
            }
            class_1792 item = class_7923.field_41178.method_10223(id);
            if (item == null || item == class_1802.field_8162) {
                continue;
            }
            int remaining = slot.count;
            int max = stackLimitFor(item);
            while (remaining > 0) {
                int move = Math.min(max, remaining);
                out.add(new class_1799(item, move));
                remaining -= move;
            }
        }
        return out;
    }

    /**
     * Replaces the bin's contents entirely; a null or empty list removes the bin instead.
     */
    public static void setContents(class_1937 level, class_2338 pos, List<class_1799> stacks) {
        if (level == null || pos == null) {
            return;
        }
        if (stacks == null || stacks.isEmpty()) {
            clearBin(level, pos);
            return;
        }
        BinData bin = getOrCreateBin(level, pos);
        bin.slots.clear();

        for (class_1799 stack : stacks) {
            if (stack == null || stack.method_7960()) {
                continue;
            }
            class_1792 item = stack.method_7909();
            String itemId = class_7923.field_41178.method_10221(item).toString();
            if (itemId.isBlank() || Objects.equals(itemId, "minecraft:air")) {
                continue;
            }
            // A stack reporting a count below 1 is still stored as one item.
            int remaining = Math.max(1, stack.method_7947());
            int max = stackLimitFor(item);
            while (remaining > 0 && bin.slots.size() < SLOT_LIMIT) {
                int move = Math.min(max, remaining);
                SlotData slot = new SlotData();
                slot.itemId = itemId;
                slot.count = move;
                bin.slots.add(slot);
                remaining -= move;
            }
            // Once the bin holds SLOT_LIMIT slots, the remaining stacks are dropped without being
            // stored.
            if (bin.slots.size() >= SLOT_LIMIT) {
                break;
            }
        }

        // If every stack was skipped, the bin is removed from the map; the save below runs either
        // way.
        if (bin.slots.isEmpty()) {
            DATA.binsByKey.remove(key(level, pos));
        }
        save();
    }

    public static int usedSlots(class_1937 level, class_2338 pos) {
        BinData bin = DATA.binsByKey.get(key(level, pos));
        if (bin == null || bin.slots == null) {
            return 0;
        }
        // Normalizes the bin in memory without saving, so the count reflects only valid, capped
        // slots.
        normalizeBin(bin);
        return bin.slots.size();
    }

    public static boolean isFull(class_1937 level, class_2338 pos) {
        BinData bin = DATA.binsByKey.get(key(level, pos));
        if (bin == null || bin.slots == null) {
            return false;
        }
        // A bin counts as full only with SLOT_LIMIT slots each at its item's limit; one slot
        // holding 63 of a 64-limit item makes this false.
        normalizeBin(bin);
        if (bin.slots.size() < SLOT_LIMIT) {
            return false;
        }
        for (SlotData slot : bin.slots) {
            if (slot == null || slot.count < slotStackLimit(slot)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empties the bin into stacks the same way getContents does, then removes it and saves.
     * distinctTypes counts valid slots, not unique ids, so two slots of the same item add 2.
     */
    public static CollectResult collectAll(class_1937 level, class_2338 pos) {
        if (level == null || pos == null) {
            return new CollectResult(List.of(), 0, 0);
        }
        String key = key(level, pos);
        BinData bin = DATA.binsByKey.get(key);
        if (bin == null || bin.slots == null || bin.slots.isEmpty()) {
            return new CollectResult(List.of(), 0, 0);
        }

        List<class_1799> out = new ArrayList<>();
        int totalItems = 0;
        int distinct = 0;
        for (SlotData slot : bin.slots) {
            if (slot == null || slot.itemId == null || slot.itemId.isBlank() || slot.count <= 0) {
                continue;
            }
            class_2960 id;
            try {
                id = class_2960.method_60654(slot.itemId);
            } catch (Exception ignored) {
                continue;
            }
            class_1792 item = class_7923.field_41178.method_10223(id);
            if (item == null || item == class_1802.field_8162) {
                continue;
            }
            distinct++;
            int remaining = slot.count;
            int max = stackLimitFor(item);
            while (remaining > 0) {
                int move = Math.min(max, remaining);
                out.add(new class_1799(item, move));
                remaining -= move;
                totalItems += move;
            }
        }

        DATA.binsByKey.remove(key);
        save();
        return new CollectResult(out, totalItems, distinct);
    }

    public static void clearBin(class_1937 level, class_2338 pos) {
        if (level == null || pos == null) {
            return;
        }
        // Saves only when a bin was actually present.
        if (DATA.binsByKey.remove(key(level, pos)) != null) {
            save();
        }
    }

    /**
     * Reads the raw slots without normalizing, so invalid slots still count toward the slot
     * number; negative counts add nothing. Example output: "3/27 slot | item=150".
     */
    public static String summary(class_1937 level, class_2338 pos) {
        BinData bin = DATA.binsByKey.get(key(level, pos));
        if (bin == null || bin.slots == null || bin.slots.isEmpty()) {
            return "0/" + SLOT_LIMIT + " slot | item=0";
        }
        int total = 0;
        for (SlotData slot : bin.slots) {
            if (slot == null) {
                continue;
            }
            total += Math.max(0, slot.count);
        }
        return bin.slots.size() + "/" + SLOT_LIMIT + " slot | item=" + total;
    }

    /**
     * Returns positions in this level's dimension whose bin has SLOT_LIMIT slots each holding at
     * least its item's stack limit.
     */
    public static List<class_2338> fullBinPositions(class_1937 level) {
        if (level == null) {
            return List.of();
        }
        String dimensionId = level.method_27983().method_29177().toString();
        List<class_2338> positions = new ArrayList<>();
        for (Map.Entry<String, BinData> entry : DATA.binsByKey.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            String key = entry.getKey();
            // The key splits at its first '|'; keys with nothing before or after it are skipped.
            int split = key.indexOf('|');
            if (split <= 0 || split >= key.length() - 1) {
                continue;
            }
            if (!dimensionId.equals(key.substring(0, split))) {
                continue;
            }
            BinData bin = entry.getValue();
            // This normalization also rewrites the stored bin in memory, without saving.
            normalizeBin(bin);
            if (bin.slots.size() < SLOT_LIMIT) {
                continue;
            }
            boolean full = true;
            for (SlotData slot : bin.slots) {
                if (slot == null || slot.count < slotStackLimit(slot)) {
                    full = false;
                    break;
                }
            }
            if (!full) {
                continue;
            }
            // Rebuilds the position from the "x,y,z" part of the key; keys without exactly three
            // integer parts are skipped by the catch below.
            String coords = key.substring(split + 1);
            String[] parts = coords.split(",");
            if (parts.length != 3) {
                continue;
            }
            try {
                positions.add(new class_2338(
                        Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2])
                ));
            } catch (NumberFormatException ignored) {
            }
        }
        return positions;
    }

    /**
     * Adds an empty bin to the map when none exists, without saving; callers decide whether to
     * save.
     */
    private static BinData getOrCreateBin(class_1937 level, class_2338 pos) {
        String key = key(level, pos);
        BinData bin = DATA.binsByKey.get(key);
        if (bin == null) {
            bin = new BinData();
            DATA.binsByKey.put(key, bin);
        }
        if (bin.slots == null) {
            bin.slots = new ArrayList<>();
        }
        return bin;
    }

    // Key format: "<dimension id>|x,y,z"
    private static String key(class_1937 level, class_2338 pos) {
        String dim = level.method_27983().method_29177().toString();
        return dim + "|" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    private static void load() {
        try {
            // A missing file is created by saving the current, empty store.
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.binsByKey == null) {
                DATA.binsByKey = new HashMap<>();
            }
            // Loaded bins are normalized once so hand-edited or stale JSON is reduced to valid,
            // capped slots.
            for (BinData bin : DATA.binsByKey.values()) {
                normalizeBin(bin);
            }
        } catch (Exception e) {
            // Any read or parse failure leaves the store empty after passing the file to
            // ConfigPathUtil.keepUnreadable.
            LOGGER.warn("Failed to load trash can store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    private static void save() {
        // Writes the whole map each time; a failed write is only logged and the in-memory state
        // stays as it is.
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save trash can store to {}", FILE);
        }
    }

    /**
     * Rebuilds the slot list without merging partial slots of the same item. Example: one slot of
     * 100 for a 64-limit item becomes 64 and 36; anything past SLOT_LIMIT slots is discarded.
     */
    private static void normalizeBin(BinData bin) {
        if (bin == null) {
            return;
        }
        // A bin with a null list is given an empty one so callers can iterate slots safely.
        if (bin.slots == null) {
            bin.slots = new ArrayList<>();
            return;
        }

        List<SlotData> normalized = new ArrayList<>();
        for (SlotData slot : bin.slots) {
            if (slot == null || slot.itemId == null || slot.itemId.isBlank() || slot.count <= 0) {
                continue;
            }
            class_2960 id;
            try {
                id = class_2960.method_60654(slot.itemId);
            } catch (Exception ignored) {
                continue;
            }
            class_1792 item = class_7923.field_41178.method_10223(id);
            if (item == null || item == class_1802.field_8162) {
                continue;
            }
            int remaining = slot.count;
            int max = stackLimitFor(item);
            while (remaining > 0 && normalized.size() < SLOT_LIMIT) {
                SlotData clean = new SlotData();
                clean.itemId = slot.itemId;
                clean.count = Math.min(max, remaining);
                normalized.add(clean);
                remaining -= clean.count;
            }
            if (normalized.size() >= SLOT_LIMIT) {
                break;
            }
        }
        bin.slots = normalized;
    }

    /**
     * Takes the item's own limit from method_7882, capped at SLOT_STACK_LIMIT and never below 1: a
     * limit of 16 stays 16, one of 99 becomes 64, and a null item gives 1.
     */
    private static int stackLimitFor(class_1792 item) {
        if (item == null) {
            return 1;
        }
        return Math.max(1, Math.min(SLOT_STACK_LIMIT, item.method_7882()));
    }

    /**
     * Falls back to SLOT_STACK_LIMIT when the id cannot be parsed; an id that parses but returns
     * null from the lookup gets 1 through stackLimitFor.
     */
    private static int slotStackLimit(SlotData slot) {
        try {
            return stackLimitFor(class_7923.field_41178.method_10223(class_2960.method_60654(slot.itemId)));
        } catch (Exception ignored) {
            return SLOT_STACK_LIMIT;
        }
    }

    /**
     * Root object that Gson serializes; the field names become the JSON keys, so renaming them
     * breaks files already written.
     */
    private static final class Data {
        Map<String, BinData> binsByKey = new HashMap<>();
    }

    private static final class BinData {
        List<SlotData> slots = new ArrayList<>();
    }

    /**
     * Default values cover slots whose JSON omits a field; normalizeBin discards such slots
     * because of the blank id or zero count.
     */
    private static final class SlotData {
        String itemId = "";
        int count = 0;
    }

    /**
     * Result of collectAll: the stacks to hand out, their total item count and the number of valid
     * slots emptied.
     */
    public record CollectResult(List<class_1799> stacks, int totalItems, int distinctTypes) {}
}
