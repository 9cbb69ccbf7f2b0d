/*
 * Keeps a record for each block position of up to 27 stored entries, each an item id with a count
 * capped at 64, plus the owner's name, lowercased name key and UUID, and persists all of it as
 * pretty-printed JSON. All state lives in the static DATA map, keyed by a string built from the
 * dimension and coordinates. init must run first so FILE is set before load, and every change ends
 * in save, which rewrites the whole file. getContents rebuilds class_1799 values from stored ids,
 * setContents replaces a record wholesale, and collectValuables strips the entries that
 * BankVaultStore.itemValue scores above zero and reports what it took.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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

public final class BankAtmStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/BankAtmStore");
    /**
     * Maximum entries per record: setContents stops adding at this size, normalizeAtm truncates to
     * it, and isFull requires exactly this many.
     */
    public static final int SLOT_LIMIT = 27;
    /**
     * Per-entry count ceiling, enforced when writing, when loading and again when rebuilding
     * contents.
     */
    private static final int SLOT_STACK_LIMIT = 64;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Unset until init runs; load and save both resolve the file through it, so init must come
     * before any other call.
     */
    private static Path FILE;
    /**
     * The entire in-memory state: load replaces it, and every other method mutates it in place.
     */
    private static Data DATA = new Data();

    private BankAtmStore() {}

    public static void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "bank_atms.json", "idcardm_bank_atms.json");
        load();
    }

    /**
     * Returns a new list, empty for an unknown position; entries whose id fails to parse, fails to
     * resolve or resolves to class_1802.field_8162 are skipped, so the list can be shorter than
     * the stored entries.
     */
    public static List<class_1799> getContents(class_1937 level, class_2338 pos) {
        AtmData atm = getAtm(level, pos);
        if (atm == null || atm.slots == null || atm.slots.isEmpty()) {
            return List.of();
        }
        List<class_1799> out = new ArrayList<>();
        for (SlotData slot : atm.slots) {
            if (slot == null || slot.itemId == null || slot.itemId.isBlank() || slot.count <= 0) {
                continue;
            }
            class_2960 id = class_2960.method_12829(slot.itemId);
            if (id == null) {
                continue;
            }
            class_1792 item = class_7923.field_41178.method_10223(id);
            if (item == null || item == class_1802.field_8162) {
                continue;
            }
            // The count is clamped again here; for example, a stored count of 100 yields a count
            // of 64.
            out.add(new class_1799(item, Math.min(slot.count, SLOT_STACK_LIMIT)));
        }
        return out;
    }

    /**
     * A null or empty list clears the position instead of storing an empty record; otherwise the
     * owner fields and all entries are overwritten, with null owner values stored as empty
     * strings.
     */
    public static void setContents(class_1937 level, class_2338 pos, String ownerNameRaw, String ownerUuidRaw, List<class_1799> stacks) {
        if (level == null || pos == null) {
            return;
        }
        if (stacks == null || stacks.isEmpty()) {
            clearAtm(level, pos);
            return;
        }

        AtmData atm = getOrCreateAtm(level, pos);
        String ownerName = ownerNameRaw == null ? "" : ownerNameRaw.trim();
        atm.ownerName = ownerName;
        // This lowercased key is what collectValuables compares the expected owner against.
        atm.ownerNameKey = ownerName.toLowerCase(Locale.ROOT);
        atm.ownerUuid = ownerUuidRaw == null ? "" : ownerUuidRaw.trim();
        atm.slots.clear();
        for (class_1799 stack : stacks) {
            if (stack == null || stack.method_7960()) {
                continue;
            }
            String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            if (itemId.isBlank() || Objects.equals(itemId, "minecraft:air")) {
                continue;
            }
            // Counts below 1 become 1 and counts above 64 become 64; for example, a stack of 200
            // is stored as 64.
            int count = Math.min(SLOT_STACK_LIMIT, Math.max(1, stack.method_7947()));
            // The size check comes after the skip checks, so skipped stacks take no slot; the 28th
            // valid stack ends the loop and any stacks after it are dropped.
            if (atm.slots.size() >= SLOT_LIMIT) {
                break;
            }
            SlotData slot = new SlotData();
            slot.itemId = itemId;
            slot.count = count;
            atm.slots.add(slot);
        }
        // If every stack was skipped, the record is removed so that no empty record is persisted.
        if (atm.slots.isEmpty()) {
            DATA.atmsByKey.remove(key(level, pos));
        }
        save();
    }

    public static String ownerName(class_1937 level, class_2338 pos) {
        AtmData atm = getAtm(level, pos);
        return atm == null ? "" : (atm.ownerName == null ? "" : atm.ownerName);
    }

    public static String ownerNameKey(class_1937 level, class_2338 pos) {
        AtmData atm = getAtm(level, pos);
        return atm == null ? "" : (atm.ownerNameKey == null ? "" : atm.ownerNameKey);
    }

    public static String ownerUuid(class_1937 level, class_2338 pos) {
        AtmData atm = getAtm(level, pos);
        return atm == null ? "" : (atm.ownerUuid == null ? "" : atm.ownerUuid);
    }

    /**
     * True only when there are 27 entries and each holds 64; normalizeAtm may first drop or cap
     * entries in memory without saving.
     */
    public static boolean isFull(class_1937 level, class_2338 pos) {
        AtmData atm = getAtm(level, pos);
        if (atm == null || atm.slots == null) {
            return false;
        }
        normalizeAtm(atm);
        if (atm.slots.size() < SLOT_LIMIT) {
            return false;
        }
        for (SlotData slot : atm.slots) {
            if (slot == null || slot.count < SLOT_STACK_LIMIT) {
                return false;
            }
        }
        return true;
    }

    /**
     * Negative counts add nothing to the total; for example, entries of 64, 10 and 5 give "3/27
     * slot | item=79".
     */
    public static String summary(class_1937 level, class_2338 pos) {
        AtmData atm = getAtm(level, pos);
        if (atm == null || atm.slots == null || atm.slots.isEmpty()) {
            return "ATM kosong";
        }
        int totalItems = 0;
        for (SlotData slot : atm.slots) {
            if (slot != null) {
                totalItems += Math.max(0, slot.count);
            }
        }
        String owner = atm.ownerName == null || atm.ownerName.isBlank() ? "-" : atm.ownerName;
        return "Pemilik: " + owner + " | " + atm.slots.size() + "/" + SLOT_LIMIT + " slot | item=" + totalItems;
    }

    /**
     * A blank expected owner skips the ownership check; otherwise the trimmed, lowercased value
     * must equal the stored key. Each failure returns ok=false and leaves the stored data
     * unchanged.
     */
    public static CollectValuablesResult collectValuables(class_1937 level, class_2338 pos, String expectedOwnerRaw) {
        if (level == null || pos == null) {
            return new CollectValuablesResult(false, "", "", new LinkedHashMap<>(), 0, 0, "ATM tak sah.");
        }
        AtmData atm = getAtm(level, pos);
        if (atm == null || atm.slots == null || atm.slots.isEmpty()) {
            return new CollectValuablesResult(false, "", "", new LinkedHashMap<>(), 0, 0, "ATM kosong.");
        }

        String expectedOwner = expectedOwnerRaw == null ? "" : expectedOwnerRaw.trim().toLowerCase(Locale.ROOT);
        if (!expectedOwner.isBlank() && !expectedOwner.equals(ownerNameKey(level, pos))) {
            return new CollectValuablesResult(false, atm.ownerName, atm.ownerUuid, new LinkedHashMap<>(), 0, 0, "ATM ini bukan milik target.");
        }

        Map<String, Integer> movedByItem = new LinkedHashMap<>();
        int movedStacks = 0;
        int movedItems = 0;
        List<SlotData> remaining = new ArrayList<>();

        for (SlotData slot : atm.slots) {
            if (slot == null || slot.itemId == null || slot.itemId.isBlank() || slot.count <= 0) {
                continue;
            }
            // The lowercased id is used both for valuation and as the key in movedByItem, so ids
            // that differ only by case are merged.
            String itemId = slot.itemId.trim().toLowerCase(Locale.ROOT);
            int value = BankVaultStore.itemValue(itemId);
            if (value <= 0) {
                // Entries with no value are copied into remaining, which replaces the stored list;
                // invalid entries skipped above are dropped from storage only when something is
                // moved.
                SlotData copy = new SlotData();
                copy.itemId = slot.itemId;
                copy.count = slot.count;
                remaining.add(copy);
                continue;
            }
            // Example: two valuable entries of the same id holding 64 and 10 give movedByItem 74,
            // movedStacks 2 and movedItems 74.
            movedByItem.merge(itemId, slot.count, Integer::sum);
            movedStacks++;
            movedItems += slot.count;
        }

        // Nothing valuable was found, so the stored record stays untouched and movedByItem is
        // empty.
        if (movedItems <= 0) {
            return new CollectValuablesResult(false, atm.ownerName, atm.ownerUuid, movedByItem, 0, 0, "Tiada item bernilai dalam ATM.");
        }

        atm.slots = remaining;
        // When every entry was valuable, the whole record is removed rather than kept with no
        // entries.
        if (atm.slots.isEmpty()) {
            DATA.atmsByKey.remove(key(level, pos));
        }
        save();
        return new CollectValuablesResult(true, atm.ownerName, atm.ownerUuid, movedByItem, movedStacks, movedItems, "Item ATM berjaya diambil.");
    }

    /**
     * Writes the file only when a record actually existed and was removed.
     */
    public static void clearAtm(class_1937 level, class_2338 pos) {
        if (level == null || pos == null) {
            return;
        }
        if (DATA.atmsByKey.remove(key(level, pos)) != null) {
            save();
        }
    }

    /**
     * Returns null for null arguments or an unknown position and never creates a record.
     */
    private static AtmData getAtm(class_1937 level, class_2338 pos) {
        if (level == null || pos == null) {
            return null;
        }
        return DATA.atmsByKey.get(key(level, pos));
    }

    /**
     * Requires a non-null level and pos because key dereferences both; setContents checks them
     * before calling.
     */
    private static AtmData getOrCreateAtm(class_1937 level, class_2338 pos) {
        String key = key(level, pos);
        AtmData atm = DATA.atmsByKey.get(key);
        if (atm == null) {
            atm = new AtmData();
            DATA.atmsByKey.put(key, atm);
        }
        if (atm.slots == null) {
            atm.slots = new ArrayList<>();
        }
        return atm;
    }

    /**
     * Example: a dimension string D with coordinates 10, 64 and -5 gives the key "D|10,64,-5".
     */
    private static String key(class_1937 level, class_2338 pos) {
        String dim = level.method_27983().method_29177().toString();
        return dim + "|" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    /**
     * A missing file is created by saving the current empty state, and a file parsing to null
     * yields an empty Data.
     */
    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.atmsByKey == null) {
                DATA.atmsByKey = new HashMap<>();
            }
            // Normalizing rebuilds each ownerNameKey from ownerName, so a key edited in the file
            // does not survive loading.
            for (AtmData atm : DATA.atmsByKey.values()) {
                normalizeAtm(atm);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load bank ATM store from {}", FILE, e);
            DATA = new Data();
            // Keep a copy of the unreadable file so the next save does not lose its contents.
            ConfigPathUtil.keepUnreadable(FILE);
        }
    }

    /**
     * Serializes the whole of DATA; on a failed write the in-memory state is kept and the failure
     * is only logged.
     */
    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save bank ATM store to {}", FILE);
        }
    }

    /**
     * Drops entries that are null, lack an id or have a count of zero or less, caps counts at 64
     * and keeps only the first 27 entries; for example, 30 valid entries leave 27.
     */
    private static void normalizeAtm(AtmData atm) {
        if (atm == null) {
            return;
        }
        if (atm.ownerName == null) {
            atm.ownerName = "";
        }
        if (atm.ownerUuid == null) {
            atm.ownerUuid = "";
        }
        atm.ownerNameKey = atm.ownerName.toLowerCase(Locale.ROOT);
        if (atm.slots == null) {
            atm.slots = new ArrayList<>();
            return;
        }
        Iterator<SlotData> it = atm.slots.iterator();
        while (it.hasNext()) {
            SlotData slot = it.next();
            if (slot == null || slot.itemId == null || slot.itemId.isBlank() || slot.count <= 0) {
                it.remove();
                continue;
            }
            if (slot.count > SLOT_STACK_LIMIT) {
                slot.count = SLOT_STACK_LIMIT;
            }
        }
        if (atm.slots.size() > SLOT_LIMIT) {
            // Copies the sublist so that the stored list is not a view backed by the longer list.
            atm.slots = new ArrayList<>(atm.slots.subList(0, SLOT_LIMIT));
        }
    }

    /**
     * movedByItem is keyed by lowercased item id; status carries the message shown for each
     * outcome.
     */
    public record CollectValuablesResult(boolean ok,
                                         String ownerName,
                                         String ownerUuid,
                                         Map<String, Integer> movedByItem,
                                         int movedStacks,
                                         int movedItems,
                                         String status) {
    }

    /**
     * Serialized by Gson, so the field name becomes the top-level JSON key.
     */
    private static final class Data {
        Map<String, AtmData> atmsByKey = new HashMap<>();
    }

    /**
     * The empty defaults cover new records; values read from JSON can still be null, which
     * normalizeAtm and the getters handle.
     */
    private static final class AtmData {
        String ownerName = "";
        String ownerNameKey = "";
        String ownerUuid = "";
        List<SlotData> slots = new ArrayList<>();
    }

    /**
     * A count of zero or less marks an entry as invalid, and such entries are skipped or removed
     * everywhere.
     */
    private static final class SlotData {
        String itemId = "";
        int count = 0;
    }
}
