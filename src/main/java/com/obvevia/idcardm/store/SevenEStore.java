/*
 * Keeps per-shop item stock, listing prices, accepted payment items and two kinds of cooldown in
 * one static Data object, loaded from and rewritten to a JSON file. Every record is keyed by a
 * normalized shop id and item id joined as "shop|item", so shop aliases collapse onto the same
 * entry. init must run first: it resolves the file path, loads the file, then folds any stored
 * alias keys into their canonical form. Each mutating method updates the maps in memory and then
 * saves the whole Data object at once, while read methods fill gaps with defaults.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1738;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SevenEStore {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/SevenEStore");

	/**
	 * The top-up cooldown per shop|item key is 12 hours; the package cooldown per buyer and key is
	 * 1 hour.
	 */
	private static final long TOPUP_COOLDOWN_MS = 12 * 60 * 60 * 1000L;
	private static final long PACKAGE_COOLDOWN_MS = 60 * 60 * 1000L;
	/**
	 * Unit counts for a small and a stack top-up; TOPUP_STACK_UNITS is also the ceiling that
	 * topupAmount clamps any requested amount to.
	 */
	private static final int TOPUP_SMALL_UNITS = 16;
	private static final int TOPUP_STACK_UNITS = 64;
	/**
	 * Upper bound on stock for one key; top-ups that would exceed it are clipped to it.
	 */
	private static final int MAX_STOCK_PER_KEY = 256;
	private static final int DEFAULT_PRICE_AMOUNT = 1;
	/**
	 * Chosen once at class load: the copper coin item when the bsroleplay mod is present,
	 * otherwise this mod's own coin. It is the fallback price item and payment option everywhere
	 * in the class.
	 */
	private static final String DEFAULT_PRICE_ITEM = defaultPriceItem();

	/**
	 * Canonical shop ids that normalizeShopId maps aliases onto; listings in the M&M shop are
	 * restricted by isMmAllowedItem.
	 */
	private static final String SHOP_7E = "7e";
	private static final String SHOP_MM = "m&m";

	/**
	 * Set by init; every save writes here, so init has to run before any mutating call.
	 */
	private static Path FILE;
	/**
	 * Whole in-memory state; load replaces this reference and the alias remap step replaces its
	 * maps.
	 */
	private static Data DATA = new Data();

	private SevenEStore() {}

	private static String defaultPriceItem() {
		if (FabricLoader.getInstance().isModLoaded("bsroleplay")) {
			return "bsroleplay:copper_coin";
		}
		return "idcardm:bs_coin";
	}

	public static void init() {
		// Resolves the config file, passing a legacy file name as well, then loads it.
		FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "7e_store.json", "idcardm_7e_store.json");
		load();
	}

	/**
	 * stack picks 64 units instead of 16 before delegating.
	 */
	public static Result topup(String shopId, String itemId, boolean stack, long now) {
		int add = stack ? TOPUP_STACK_UNITS : TOPUP_SMALL_UNITS;
		return topupAmount(shopId, itemId, add, now);
	}

	/**
	 * Adds stock to one listing if its top-up cooldown has passed, seeds default price and payment
	 * entries for new listings, starts a new 12 hour cooldown and saves. now is a millisecond
	 * timestamp compared against the stored next-allowed time.
	 */
	public static Result topupAmount(String shopId, String itemId, int amount, long now) {
		String shop = normalizeShopId(shopId);
		String item = normalizeItemId(itemId);
		if (shop.isEmpty() || item.isEmpty()) return Result.err("SHOP_ID dan ITEM_ID diperlukan.");
		// The M&M shop only accepts items that isMmAllowedItem approves; other shops take any item
		// id.
		if (SHOP_MM.equals(shop) && !isMmAllowedItem(item)) {
			return Result.err("Shop M&M hanya untuk item accessories/fashion/armor.");
		}

		String key = stockKey(shop, item);
		long nextAllowedAt = DATA.topupCooldownByKey.getOrDefault(key, 0L);
		if (now < nextAllowedAt) {
			// Remaining time is floored to whole minutes but shown as at least 1: 90 seconds left
			// gives 90000/60000 = 1, and 30 seconds gives 0, which is raised to 1.
			long mins = Math.max(1L, (nextAllowedAt - now) / (60 * 1000L));
			return Result.err("Topup cooldown aktif. Cuba lagi dalam " + mins + " minit.");
		}

		// The requested amount is clamped to 1..64, so 0 becomes 1 and 100 becomes 64; the sum is
		// then capped at 256, so current 240 plus 64 stores 256.
		int add = Math.max(1, Math.min(TOPUP_STACK_UNITS, amount));
		int current = DATA.stockByKey.getOrDefault(key, 0);
		int next = Math.min(MAX_STOCK_PER_KEY, Math.max(0, current + add));
		DATA.stockByKey.put(key, next);
		// putIfAbsent keeps any price, price item or payment option already set for this key or
		// shop.
		DATA.priceByKey.putIfAbsent(key, DEFAULT_PRICE_AMOUNT);
		DATA.priceItemByKey.putIfAbsent(key, DEFAULT_PRICE_ITEM);
		DATA.paymentOptionsByShop.putIfAbsent(shop, DEFAULT_PRICE_ITEM);
		DATA.topupCooldownByKey.put(key, now + TOPUP_COOLDOWN_MS);
		save();
		// The cap message appears only when clipping actually happened: 192 + 64 lands exactly on
		// 256 and still reports +64.
		if (next >= MAX_STOCK_PER_KEY && current + add > MAX_STOCK_PER_KEY) {
			return Result.ok("Topup berjaya. Stok cap maksimum 256.");
		}
		return Result.ok("Topup berjaya: +" + add + " unit. Stok sekarang: " + next);
	}

	public static Result buyOne(String shopId, String itemId) {
		return buyQty(shopId, itemId, 1);
	}

	/**
	 * Removes qty units from stock when enough is left, then saves; a qty below 1 is treated as 1.
	 * Only the stock map changes; prices and cooldowns are not read here.
	 */
	public static Result buyQty(String shopId, String itemId, int qty) {
		String shop = normalizeShopId(shopId);
		String item = normalizeItemId(itemId);
		if (shop.isEmpty() || item.isEmpty()) return Result.err("SHOP_ID dan ITEM_ID diperlukan.");
		int need = Math.max(1, qty);
		String key = stockKey(shop, item);
		int current = DATA.stockByKey.getOrDefault(key, 0);
		// On a shortfall nothing changes and the current balance is reported; a key with no entry
		// counts as 0.
		if (current < need) return Result.err("Stok tidak cukup. Baki: " + current);
		DATA.stockByKey.put(key, current - need);
		save();
		return Result.ok("Pembelian berjaya x" + need + ". Baki stok: " + (current - need));
	}

	/**
	 * Checks and starts a one hour cooldown per buyer for one shop|item listing, without touching
	 * stock. The buyer id only goes through trim and lowercase.
	 */
	public static Result buyPackage(String shopId, String itemId, String buyerUuid, long now) {
		String shop = normalizeShopId(shopId);
		String item = normalizeItemId(itemId);
		String buyer = normalizeItemId(buyerUuid);
		if (shop.isEmpty() || item.isEmpty()) return Result.err("SHOP_ID dan ITEM_ID diperlukan.");
		if (buyer.isEmpty()) return Result.err("Data pembeli tidak sah.");

		// The key is buyer|shop|item, so the same buyer has a separate cooldown for each listing
		// in each shop.
		String packageKey = buyer + "|" + stockKey(shop, item);
		long nextAllowedAt = DATA.packageCooldownByBuyerKey.getOrDefault(packageKey, 0L);
		if (now < nextAllowedAt) {
			long mins = Math.max(1L, (nextAllowedAt - now) / (60 * 1000L));
			return Result.err("Package cooldown aktif. Cuba lagi dalam " + mins + " minit.");
		}

		// The cooldown is recorded before success is returned, so a second call within the hour
		// fails.
		DATA.packageCooldownByBuyerKey.put(packageKey, now + PACKAGE_COOLDOWN_MS);
		save();
		return Result.ok("Package disahkan. Anda boleh guna semula selepas 1 jam.");
	}

	/**
	 * A blank shop or item reads as 0 stock rather than an error.
	 */
	public static int stock(String shopId, String itemId) {
		String shop = normalizeShopId(shopId);
		String item = normalizeItemId(itemId);
		if (shop.isEmpty() || item.isEmpty()) return 0;
		return DATA.stockByKey.getOrDefault(stockKey(shop, item), 0);
	}

	/**
	 * Sets the price amount (at least 1) and the payment item for one listing. The payment item
	 * joins the shop's payment options only if the shop has none stored yet; an existing option
	 * list stays unchanged.
	 */
	public static Result setListingPrice(String shopId, String itemId, String paymentItemId, int amount) {
		String shop = normalizeShopId(shopId);
		String item = normalizeItemId(itemId);
		String pay = normalizeItemId(paymentItemId);
		int safeAmount = Math.max(1, amount);
		if (shop.isEmpty() || item.isEmpty() || pay.isEmpty()) {
			return Result.err("SHOP_ID, ITEM_ID, PAYMENT_ITEM diperlukan.");
		}
		if (SHOP_MM.equals(shop) && !isMmAllowedItem(item)) {
			return Result.err("Shop M&M hanya untuk item accessories/fashion/armor.");
		}
		String key = stockKey(shop, item);
		DATA.priceByKey.put(key, safeAmount);
		DATA.priceItemByKey.put(key, pay);
		DATA.paymentOptionsByShop.putIfAbsent(shop, pay);
		save();
		return Result.ok("Harga diset: " + safeAmount + " x " + pay);
	}

	/**
	 * Replaces the shop's payment options with the normalized, deduplicated ids in input order,
	 * stored as one comma-joined string. If none survive normalization, the default price item is
	 * stored alone.
	 */
	public static Result setPaymentOptions(String shopId, List<String> optionItemIds) {
		String shop = normalizeShopId(shopId);
		if (shop.isEmpty()) return Result.err("SHOP_ID diperlukan.");
		Set<String> uniq = new LinkedHashSet<>();
		for (String raw : optionItemIds) {
			String normalized = normalizeItemId(raw);
			if (normalized.isEmpty()) continue;
			uniq.add(normalized);
		}
		if (uniq.isEmpty()) uniq.add(DEFAULT_PRICE_ITEM);
		String csv = String.join(",", uniq);
		DATA.paymentOptionsByShop.put(shop, csv);
		save();
		return Result.ok("Payment option disimpan: " + uniq.size() + " item.");
	}

	/**
	 * Splits the stored comma string back into normalized, distinct ids. A shop with nothing
	 * stored, or with an empty string, yields just the default item. The returned list is a fresh
	 * ArrayList.
	 */
	public static List<String> paymentOptions(String shopId) {
		String shop = normalizeShopId(shopId);
		if (shop.isEmpty()) return List.of(DEFAULT_PRICE_ITEM);
		String csv = DATA.paymentOptionsByShop.getOrDefault(shop, DEFAULT_PRICE_ITEM);
		List<String> list = Arrays.stream(csv.split(",")).map(SevenEStore::normalizeItemId).filter(s -> !s.isEmpty()).distinct().collect(Collectors.toCollection(ArrayList::new));
		if (list.isEmpty()) list.add(DEFAULT_PRICE_ITEM);
		return list;
	}

	/**
	 * Returns null for a blank shop or item. Otherwise it builds a view even for an unknown
	 * listing, with stock 0 and the default price.
	 */
	public static ListingView listing(String shopId, String itemId) {
		String shop = normalizeShopId(shopId);
		String item = normalizeItemId(itemId);
		if (shop.isEmpty() || item.isEmpty()) return null;
		String key = stockKey(shop, item);
		int stock = DATA.stockByKey.getOrDefault(key, 0);
		// Stored prices below 1 are shown as 1.
		int priceAmount = Math.max(1, DATA.priceByKey.getOrDefault(key, DEFAULT_PRICE_AMOUNT));
		String priceItem = DATA.priceItemByKey.getOrDefault(key, DEFAULT_PRICE_ITEM);
		return new ListingView(item, stock, priceItem, priceAmount);
	}

	/**
	 * Lists every item that has a stock entry for the shop, including ones at 0, sorted by item id
	 * and cut to the first limit entries. Items that only have a price entry are not listed.
	 */
	public static List<ListingView> catalog(String shopId, int limit) {
		String shop = normalizeShopId(shopId);
		if (shop.isEmpty()) return List.of();
		List<ListingView> out = new ArrayList<>();
		// The separator is part of the prefix, so shop 7e does not pick up keys of a shop named
		// 7ex.
		String prefix = shop + "|";
		for (var it : DATA.stockByKey.entrySet()) {
			String key = it.getKey();
			if (!key.startsWith(prefix)) continue;
			String itemId = key.substring(prefix.length());
			int stock = Math.max(0, it.getValue() == null ? 0 : it.getValue());
			int priceAmount = Math.max(1, DATA.priceByKey.getOrDefault(key, DEFAULT_PRICE_AMOUNT));
			String priceItem = DATA.priceItemByKey.getOrDefault(key, DEFAULT_PRICE_ITEM);
			out.add(new ListingView(itemId, stock, priceItem, priceAmount));
		}
		out.sort(Comparator.comparing(ListingView::itemId));
		if (out.size() > limit) return new ArrayList<>(out.subList(0, limit));
		return out;
	}

	private static String stockKey(String shopId, String itemId) {
		return shopId + "|" + itemId;
	}

	/**
	 * Trims and lowercases, then folds the listed spellings onto the two canonical ids; the h&m
	 * spellings also map to m&m. Any other value is returned in its lowercased form as its own
	 * shop id.
	 */
	public static String normalizeShopId(String raw) {
		if (raw == null) return "";
		String v = raw.trim().toLowerCase(Locale.ROOT);
		if (v.isEmpty()) return "";
		if (v.equals("h&m") || v.equals("hm") || v.equals("h_and_m") || v.equals("h-and-m")) {
			return SHOP_MM;
		}
		if (v.equals("m&m") || v.equals("mm") || v.equals("m_and_m") || v.equals("m-and-m")) {
			return SHOP_MM;
		}
		if (v.equals("sevene") || v.equals("7-eleben") || v.equals("7eleben") || v.equals("convenience")
			|| v.equals("convenience_store") || v.equals("convenient_store")) {
			return SHOP_7E;
		}
		return v;
	}

	private static String normalizeItemId(String raw) {
		if (raw == null) return "";
		return raw.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Parses the id, looks the item up through method_10223, and rejects a parse failure, a null
	 * result or the field_8162 item. Instances of class_1738 and the field_8833 item pass
	 * directly. Anything else passes only if its path contains one of the listed words as a
	 * substring.
	 */
	private static boolean isMmAllowedItem(String itemId) {
		class_2960 id = class_2960.method_12829(itemId);
		if (id == null) return false;
		class_1792 item = class_7923.field_41178.method_10223(id);
		if (item == null || item == class_1802.field_8162) return false;
		if (item instanceof class_1738 || item == class_1802.field_8833) return true;
		String path = id.method_12832().toLowerCase(Locale.ROOT);
		return path.contains("helmet")
			|| path.contains("chestplate")
			|| path.contains("leggings")
			|| path.contains("boots")
			|| path.contains("accessory")
			|| path.contains("trinket")
			|| path.contains("ring")
			|| path.contains("necklace")
			|| path.contains("bracelet")
			|| path.contains("earring")
			|| path.contains("fashion")
			|| path.contains("gloves")
			|| path.contains("cloak")
			|| path.contains("cape")
			|| path.contains("shirt")
			|| path.contains("jacket")
			|| path.contains("pants")
			|| path.contains("hoodie")
			|| path.contains("cap")
			|| path.contains("hat");
	}

	/**
	 * Rewrites every stored key into canonical shop form. Where two stored keys become one, stock
	 * is summed, cooldowns keep the later time, prices and price items keep whichever entry is met
	 * first, and payment options are merged.
	 */
	private static void normalizeStoredShopAliases() {
		DATA.stockByKey = remapStockIntMap(DATA.stockByKey, false);
		DATA.topupCooldownByKey = remapStockLongMap(DATA.topupCooldownByKey);
		DATA.priceByKey = remapStockIntMap(DATA.priceByKey, true);
		DATA.priceItemByKey = remapStockStringMap(DATA.priceItemByKey);
		DATA.paymentOptionsByShop = remapShopStringMap(DATA.paymentOptionsByShop);
		DATA.packageCooldownByBuyerKey = remapPackageCooldownMap(DATA.packageCooldownByBuyerKey);
	}

	private static Map<String, Integer> remapStockIntMap(Map<String, Integer> src, boolean preferExisting) {
		Map<String, Integer> out = new HashMap<>();
		for (Map.Entry<String, Integer> e : src.entrySet()) {
			String key = remapStockKey(e.getKey());
			if (key.isBlank()) continue;
			// Stock 5 under 7-eleben|minecraft:bread and 3 under 7e|minecraft:bread become 8 under
			// 7e|minecraft:bread. With preferExisting the first value seen wins, and HashMap
			// iteration order decides which one that is.
			Integer value = e.getValue() == null ? 0 : e.getValue();
			if (preferExisting) {
				out.putIfAbsent(key, value);
			} else {
				out.merge(key, value, Integer::sum);
			}
		}
		return out;
	}

	private static Map<String, Long> remapStockLongMap(Map<String, Long> src) {
		Map<String, Long> out = new HashMap<>();
		for (Map.Entry<String, Long> e : src.entrySet()) {
			String key = remapStockKey(e.getKey());
			if (key.isBlank()) continue;
			long value = e.getValue() == null ? 0L : e.getValue();
			out.merge(key, value, Math::max);
		}
		return out;
	}

	private static Map<String, String> remapStockStringMap(Map<String, String> src) {
		Map<String, String> out = new HashMap<>();
		for (Map.Entry<String, String> e : src.entrySet()) {
			String key = remapStockKey(e.getKey());
			if (key.isBlank()) continue;
			String value = e.getValue() == null ? "" : e.getValue();
			out.putIfAbsent(key, value);
		}
		return out;
	}

	private static Map<String, String> remapShopStringMap(Map<String, String> src) {
		Map<String, String> out = new HashMap<>();
		for (Map.Entry<String, String> e : src.entrySet()) {
			String shop = normalizeShopId(e.getKey());
			if (shop.isEmpty()) continue;
			String value = e.getValue() == null ? "" : e.getValue();
			if (out.containsKey(shop)) {
				// Colliding shops get their comma lists concatenated, then normalized and
				// deduplicated; a shop seen only once keeps its raw string.
				String merged = out.get(shop) + "," + value;
				out.put(shop, Arrays.stream(merged.split(",")).map(SevenEStore::normalizeItemId).filter(s -> !s.isEmpty()).distinct().collect(Collectors.joining(",")));
			} else {
				out.put(shop, value);
			}
		}
		return out;
	}

	private static Map<String, Long> remapPackageCooldownMap(Map<String, Long> src) {
		Map<String, Long> out = new HashMap<>();
		for (Map.Entry<String, Long> e : src.entrySet()) {
			String key = remapPackageKey(e.getKey());
			if (key.isBlank()) continue;
			long value = e.getValue() == null ? 0L : e.getValue();
			out.merge(key, value, Math::max);
		}
		return out;
	}

	/**
	 * Splits at the first separator. A key without one, with it at either end, or with a half that
	 * normalizes to empty is kept unchanged. Blank keys return empty and are dropped by the
	 * callers.
	 */
	private static String remapStockKey(String rawKey) {
		if (rawKey == null || rawKey.isBlank()) return "";
		int sep = rawKey.indexOf('|');
		if (sep <= 0 || sep >= rawKey.length() - 1) return rawKey;
		String shop = normalizeShopId(rawKey.substring(0, sep));
		String item = normalizeItemId(rawKey.substring(sep + 1));
		if (shop.isEmpty() || item.isEmpty()) return rawKey;
		return shop + "|" + item;
	}

	/**
	 * Only the part after the buyer id is remapped; the buyer id is kept as stored.
	 */
	private static String remapPackageKey(String rawKey) {
		if (rawKey == null || rawKey.isBlank()) return "";
		int first = rawKey.indexOf('|');
		if (first <= 0 || first >= rawKey.length() - 1) return rawKey;
		String buyer = rawKey.substring(0, first);
		String stock = rawKey.substring(first + 1);
		return buyer + "|" + remapStockKey(stock);
	}

	/**
	 * A missing file is created from the empty defaults. After parsing, any map left null is
	 * replaced with an empty one so later getOrDefault calls cannot hit null, and then aliases are
	 * remapped. Any failure logs a warning, passes the file to keepUnreadable and starts from
	 * empty state.
	 */
	private static void load() {
		try {
			if (!Files.exists(FILE)) {
				save();
				return;
			}
			Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
			DATA = loaded == null ? new Data() : loaded;
			if (DATA.stockByKey == null) DATA.stockByKey = new HashMap<>();
			if (DATA.topupCooldownByKey == null) DATA.topupCooldownByKey = new HashMap<>();
			if (DATA.packageCooldownByBuyerKey == null) DATA.packageCooldownByBuyerKey = new HashMap<>();
			if (DATA.priceByKey == null) DATA.priceByKey = new HashMap<>();
			if (DATA.priceItemByKey == null) DATA.priceItemByKey = new HashMap<>();
			if (DATA.paymentOptionsByShop == null) DATA.paymentOptionsByShop = new HashMap<>();
			normalizeStoredShopAliases();
		} catch (Exception e) {
			LOGGER.warn("Failed to load 7E store from {}", FILE, e);
			ConfigPathUtil.keepUnreadable(FILE);
			DATA = new Data();
		}
	}

	/**
	 * Serializes the full state on every call; a failed write is only logged, and the in-memory
	 * change stands.
	 */
	private static void save() {
		if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
			LOGGER.warn("Failed to save 7E store to {}", FILE);
		}
	}

	/**
	 * Outcome of the store operations; message carries the text for both success and failure.
	 */
	public record Result(boolean ok, String message) {
		public static Result ok(String msg) {
			return new Result(true, msg);
		}

		public static Result err(String msg) {
			return new Result(false, msg);
		}
	}

	private static final class Data {
		Map<String, Integer> stockByKey = new HashMap<>();
		Map<String, Long> topupCooldownByKey = new HashMap<>();
		Map<String, Long> packageCooldownByBuyerKey = new HashMap<>();
		Map<String, Integer> priceByKey = new HashMap<>();
		Map<String, String> priceItemByKey = new HashMap<>();
		Map<String, String> paymentOptionsByShop = new HashMap<>();
	}

	/**
	 * Read-only snapshot of one listing.
	 */
	public record ListingView(String itemId, int stock, String priceItemId, int priceAmount) {}
}
