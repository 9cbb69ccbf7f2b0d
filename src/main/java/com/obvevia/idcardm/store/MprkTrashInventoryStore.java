/*
 * Keeps a per-player tally of item counts, keyed by player UUID string and then by item id string,
 * and persists it as pretty-printed JSON. init must run first: it resolves FILE and loads the
 * data, and every later change is written back to FILE straight away. addStacks merges incoming
 * stacks into the tally, while fromStacks replaces the player's whole record. toStacks rebuilds
 * stacks from the tally without changing it, and clear deletes the record and reports how many
 * items it held. Loading passes the data through normalize, which drops entries that do not parse
 * or resolve.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MprkTrashInventoryStore {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/MprkTrashInventoryStore");

	/**
	 * Stays null until init sets it; save writes here, so no method that saves should run before
	 * init.
	 */
	private static Path FILE;
	/**
	 * Holds player UUID string, then item id, then count; load replaces the whole object.
	 */
	private static Data DATA = new Data();

	private MprkTrashInventoryStore() {
	}

	public static void init() {
		FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "mprk_trash_inventory.json",
			"idcardm_mprk_trash_inventory.json");
		load();
	}

	public static void addStacks(UUID playerId, List<class_1799> stacks) {
		if (playerId == null || stacks == null || stacks.isEmpty()) {
			return;
		}

		String key = playerId.toString();
		// The map is created even if every stack below is skipped, so an empty record can be
		// saved; normalize drops it on the next load.
		Map<String, Integer> inv = DATA.byPlayer.computeIfAbsent(key, k -> new HashMap<>());
		for (class_1799 stack : stacks) {
			if (stack == null || stack.method_7960()) {
				continue;
			}

			// The item's registry key as text, such as "minecraft:stone", is the map key, so
			// stacks of the same item merge into one count.
			String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
			if (itemId == null || itemId.isBlank() || "minecraft:air".equals(itemId)) {
				continue;
			}

			int count = Math.max(0, stack.method_7947());
			if (count <= 0) {
				continue;
			}
			// Adds to any existing count: 10 stored plus a stack of 64 gives 74.
			inv.put(itemId, inv.getOrDefault(itemId, 0) + count);
		}

		// One save per call, after the whole batch, rather than one per stack.
		save();
	}

	/**
	 * Removes the record and returns the sum of its positive counts; with no record it returns 0
	 * without saving.
	 */
	public static int clear(UUID playerId) {
		if (playerId == null) {
			return 0;
		}

		String key = playerId.toString();
		Map<String, Integer> inv = DATA.byPlayer.remove(key);
		if (inv == null || inv.isEmpty()) {
			return 0;
		}

		int total = 0;
		// Negative counts count as 0, the same way totalItems sums them.
		for (int v : inv.values()) {
			total += Math.max(0, v);
		}

		save();
		return total;
	}

	public static int totalItems(UUID playerId) {
		if (playerId == null) {
			return 0;
		}

		Map<String, Integer> inv = DATA.byPlayer.get(playerId.toString());
		if (inv == null || inv.isEmpty()) {
			return 0;
		}

		int total = 0;
		for (int v : inv.values()) {
			total += Math.max(0, v);
		}
		return total;
	}

	public static int distinctTypes(UUID playerId) {
		if (playerId == null) {
			return 0;
		}

		Map<String, Integer> inv = DATA.byPlayer.get(playerId.toString());
		if (inv == null || inv.isEmpty()) {
			return 0;
		}

		int total = 0;
		for (Map.Entry<String, Integer> e : inv.entrySet()) {
			// Only counts above zero make an item id count as a type.
			if (e.getValue() != null && e.getValue() > 0) {
				total++;
			}
		}
		return total;
	}

	public static String summary(UUID playerId) {
		int total = totalItems(playerId);
		int types = distinctTypes(playerId);
		return "Inventori khas MPRK: item=" + total + " | jenis=" + types;
	}

	/**
	 * Reads the tally without changing it, so any items left out of the result stay stored.
	 */
	public static List<class_1799> toStacks(UUID playerId, int maxSlots) {
		if (playerId == null || maxSlots <= 0) {
			return List.of();
		}

		Map<String, Integer> inv = DATA.byPlayer.get(playerId.toString());
		if (inv == null || inv.isEmpty()) {
			return List.of();
		}

		List<Map.Entry<String, Integer>> entries = new ArrayList<>(inv.entrySet());
		// Sorted by count, largest first, with null treated as 0; ties keep HashMap order, which
		// is unspecified.
		entries.sort(Comparator.comparingInt((Map.Entry<String, Integer> e) -> e.getValue() == null ? 0 : e.getValue()).reversed());

		List<class_1799> stacks = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : entries) {
			String itemId = entry.getKey();
			int count = entry.getValue() == null ? 0 : entry.getValue();
			if (count <= 0 || itemId == null || itemId.isBlank()) {
				continue;
			}

			class_2960 id;
			try {
				// An id that fails to parse throws, and that entry is skipped.
				id = class_2960.method_60654(itemId);
			} catch (Exception ignored) {
				continue;
			}

			class_1792 item = class_7923.field_41178.method_10223(id);
			// An id that resolves to null or to the field_8162 item is skipped.
			if (item == null || item == class_1802.field_8162) {
				continue;
			}

			int remain = count;
			// Splits the count by the item's cap from method_7882: 150 with a cap of 64 and
			// maxSlots 2 gives 64 and 64, and the other 22 are left out.
			while (remain > 0 && stacks.size() < maxSlots) {
				int stackCount = Math.min(item.method_7882(), remain);
				stacks.add(new class_1799(item, stackCount));
				remain -= stackCount;
			}

			// Once every slot is used, the remaining item types are not visited.
			if (stacks.size() >= maxSlots) {
				break;
			}
		}

		return stacks;
	}

	public static void fromStacks(UUID playerId, List<class_1799> stacks) {
		if (playerId == null) {
			return;
		}

		if (stacks == null || stacks.isEmpty()) {
			// A null or empty list deletes the player's record.
			DATA.byPlayer.remove(playerId.toString());
			save();
			return;
		}

		Map<String, Integer> inv = new HashMap<>();
		for (class_1799 stack : stacks) {
			if (stack == null || stack.method_7960()) {
				continue;
			}

			String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
			if (itemId == null || itemId.isBlank() || "minecraft:air".equals(itemId)) {
				continue;
			}

			int count = Math.max(0, stack.method_7947());
			if (count <= 0) {
				continue;
			}
			inv.put(itemId, inv.getOrDefault(itemId, 0) + count);
		}

		// If every stack was skipped, the record is removed instead of being stored empty.
		if (inv.isEmpty()) {
			DATA.byPlayer.remove(playerId.toString());
		} else {
			DATA.byPlayer.put(playerId.toString(), inv);
		}

		save();
	}

	private static void load() {
		try {
			if (!Files.exists(FILE)) {
				// A missing file is created holding an empty store.
				save();
				return;
			}

			Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
			DATA = loaded == null ? new Data() : loaded;
			if (DATA.byPlayer == null) {
				DATA.byPlayer = new HashMap<>();
			}
			normalize();
		} catch (Exception e) {
			LOGGER.warn("Failed to load MPRK trash inventory store from {}", FILE, e);
			// An unreadable file is passed to keepUnreadable and the store starts empty.
			ConfigPathUtil.keepUnreadable(FILE);
			DATA = new Data();
		}
	}

	/**
	 * Builds a new map that keeps only UUID-shaped player keys and items with a positive count, a
	 * parseable id and a resolvable item; players left with no items are dropped.
	 */
	private static void normalize() {
		Map<String, Map<String, Integer>> clean = new HashMap<>();
		for (Map.Entry<String, Map<String, Integer>> playerEntry : DATA.byPlayer.entrySet()) {
			String playerId = playerEntry.getKey();
			try {
				UUID.fromString(playerId);
			} catch (Exception ignored) {
				continue;
			}

			Map<String, Integer> inv = new HashMap<>();
			if (playerEntry.getValue() != null) {
				for (Map.Entry<String, Integer> itemEntry : playerEntry.getValue().entrySet()) {
					String itemId = itemEntry.getKey();
					Integer count = itemEntry.getValue();
					if (itemId == null || itemId.isBlank() || count == null || count <= 0) {
						continue;
					}

					class_2960 id;
					try {
						id = class_2960.method_60654(itemId);
					} catch (Exception ignored) {
						continue;
					}

					class_1792 item = class_7923.field_41178.method_10223(id);
					if (item == null || item == class_1802.field_8162) {
						continue;
					}
					inv.put(itemId, count);
				}
			}

			if (!inv.isEmpty()) {
				clean.put(playerId, inv);
			}
		}
		DATA.byPlayer = clean;
	}

	private static void save() {
		// A failed write is only logged, and the in-memory data stays as it is.
		if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
			LOGGER.warn("Failed to save MPRK trash inventory store to {}", FILE);
		}
	}

	private static final class Data {
		Map<String, Map<String, Integer>> byPlayer = new HashMap<>();
	}
}
