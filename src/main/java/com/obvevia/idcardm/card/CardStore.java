/*
 * Keeps every ID card in a JSON file as a map from card id to IdCardData, held in static memory
 * once init resolves the path and load reads it. A second static map indexes each owner UUID and
 * normalized type to one card id. rebuildIndex derives it from the cards on load, and
 * createCardFor and type changes keep it current. Mutators change the in-memory cards and then
 * call save, which rewrites the whole file. Item stacks carry only the card id in their custom
 * data tag, so getFromItem and toPayload resolve the stored card at the time of use.
 */
package com.obvevia.idcardm.card;

import com.obvevia.idcardm.IDCardM;
import com.obvevia.idcardm.config.ConfigPathUtil;
import com.obvevia.idcardm.net.OpenIdS2CPayload;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardStore {
    /**
     * Pretty printing keeps the saved file readable. GSON and MAP_TYPE are used together for
     * reading and writing, so the file holds a JSON object keyed by card id.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/CardStore");
    private static final Type MAP_TYPE = new TypeToken<Map<String, IdCardData>>() {}.getType();
    /**
     * Source for the numeric part of new serial numbers.
     */
    private static final Random RNG = new Random();

    /**
     * Set by init, and both load and save use it, so init must run before either.
     */
    private static Path FILE;
    /**
     * Maps card id to card. load swaps in a new map object, so a reference to the old map taken
     * before a load no longer reflects the store.
     */
    private static Map<String, IdCardData> CARDS = new HashMap<>();
    /**
     * Maps owner UUID to normalized type to card id, derived from CARDS. It holds one card id per
     * owner and type, and that is the card getForPlayer returns.
     */
    private static final Map<UUID, Map<String, String>> PLAYER_TYPE_TO_CARD = new HashMap<>();

    /**
     * Resolves the cards.json path, passing idcardm_cards.json as the legacy name, then reads the
     * cards.
     */
    public static void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "cards.json", "idcardm_cards.json");
        load();
    }

    /**
     * Each card whose ownerUuid parses is indexed under its normalized type. A card that throws,
     * from a bad UUID or a null entry, is left out. When two cards share an owner and type, the
     * one visited last in HashMap order wins.
     */
    private static void rebuildIndex() {
        PLAYER_TYPE_TO_CARD.clear();
        for (IdCardData d : CARDS.values()) {
            try {
                UUID owner = UUID.fromString(d.ownerUuid);
                String type = normalizeType(d.type);
                PLAYER_TYPE_TO_CARD.computeIfAbsent(owner, ignored -> new HashMap<>()).put(type, d.cardId);
            } catch (Exception ignored) {}
        }
    }

    public static void load() {
        try {
            // A missing file is created by saving the current map, which is empty on a first
            // start.
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            String json = Files.readString(FILE);
            Map<String, IdCardData> loaded = GSON.fromJson(json, MAP_TYPE);
            // Gson returns null for an empty file, and that becomes an empty map.
            CARDS = loaded != null ? loaded : new HashMap<>();
            boolean dirty = false;
            // Null entries are skipped. Cards without a fields map get one, and migrateCardData
            // fills in defaults. Both mark the store dirty, so the upgraded data is written back
            // once.
            for (IdCardData d : CARDS.values()) {
                if (d == null) {
                    continue;
                }
                if (d.fields == null) {
                    d.fields = new HashMap<>();
                    dirty = true;
                }
                if (migrateCardData(d)) {
                    dirty = true;
                }
            }
            // The index is rebuilt after migration because migration can normalize each card's
            // type, which is the index key.
            rebuildIndex();
            if (dirty) {
                save();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load card store from {}", FILE, e);
            // The unreadable file is copied aside first, so the next save does not erase its cards.
            ConfigPathUtil.keepUnreadable(FILE);
            CARDS = new HashMap<>();
            PLAYER_TYPE_TO_CARD.clear();
        }
    }

    public static void save() {
        // The whole map is serialized on each call. A failed write is only logged, and the
        // in-memory cards stay as they are.
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(CARDS, MAP_TYPE))) {
            LOGGER.warn("Failed to save card store to {}", FILE);
        }
    }

    /**
     * Replacing removes the player's indexed card of that type from the store and indexes the new
     * one.
     */
    public static String createOrReplaceCardFor(class_3222 player, String type) {
        return createCardFor(player, type, true);
    }

    /**
     * The new card is stored but not indexed, so getForPlayer keeps returning the earlier card of
     * this type. listForPlayer finds both because it scans every card.
     */
    public static String createAdditionalCardFor(class_3222 player, String type) {
        return createCardFor(player, type, false);
    }

    private static String createCardFor(class_3222 player, String type, boolean replaceExisting) {
        String normalizedType = normalizeType(type);
        UUID u = player.method_5667();
        // The player's index entry is created even when nothing is replaced.
        Map<String, String> typeMap = PLAYER_TYPE_TO_CARD.computeIfAbsent(u, ignored -> new HashMap<>());

        if (replaceExisting) {
            String old = typeMap.get(normalizedType);
            // Only the card data is removed, so an item stack still carrying the old id resolves
            // to null in getFromItem.
            if (old != null) {
                CARDS.remove(old);
            }
        }

        IdCardData d = new IdCardData();
        d.cardId = UUID.randomUUID().toString();
        d.ownerUuid = u.toString();
        d.ownerName = player.method_5477().getString();
        d.ownerUsername = player.method_7334().getName();
        d.type = normalizedType;
        // nextInt(900000) gives 0 to 899999, so serials run from IDM-100000 to IDM-999999 and
        // always have six digits.
        d.serial = "IDM-" + (100000 + RNG.nextInt(900000));
        d.photoUrl = "";

        // template_style starts equal to the type. agency_logo is chosen per type below, using the
        // same values migrateCardData adds to older cards.
        d.fields.put("mc_username", d.ownerUsername);
        d.fields.put("job", "");
        d.fields.put("expiry", "");
        d.fields.put("template_style", normalizedType);
        switch (normalizedType) {
            case "license" -> d.fields.put("agency_logo", "jpj");
            case "id" -> d.fields.put("agency_logo", "jpn");
            case "marriage" -> d.fields.put("agency_logo", "jpn");
            case "gym_leader", "boss", "custom" -> d.fields.put("agency_logo", "");
            default -> d.fields.put("agency_logo", "");
        }

        CARDS.put(d.cardId, d);
        // The index points at the new card only in replace mode.
        if (replaceExisting) {
            typeMap.put(normalizedType, d.cardId);
        }
        save();
        return d.cardId;
    }

    /**
     * Returns true whenever the player has an indexed card of that type, whether or not the value
     * differed. save runs only on a real change.
     */
    public static boolean setFieldForPlayer(class_3222 player, String type, String field, String value) {
        IdCardData d = getForPlayer(player, type);
        if (d == null) {
            return false;
        }
        boolean changed = applyFieldForPlayer(player.method_5667(), d, field, value);
        if (changed) {
            save();
        }
        return true;
    }

    /**
     * Resolves the player's indexed card and then delegates, so the result is true only if at
     * least one field changed.
     */
    public static boolean setFieldsForPlayer(class_3222 player, String type, Map<String, String> updates) {
        if (player == null || updates == null || updates.isEmpty()) {
            return false;
        }
        IdCardData d = getForPlayer(player, type);
        if (d == null) {
            return false;
        }
        return setFieldsForCardId(d.cardId, updates);
    }

    public static boolean setFieldsForCardId(String cardId, Map<String, String> updates) {
        if (cardId == null || cardId.isBlank() || updates == null || updates.isEmpty()) {
            return false;
        }
        IdCardData d = CARDS.get(cardId);
        if (d == null) {
            return false;
        }
        // If ownerUuid does not parse, ownerId stays null and applyFieldForPlayer rejects every
        // key, so no field changes.
        UUID ownerId;
        try {
            ownerId = UUID.fromString(d.ownerUuid);
        } catch (Exception ignored) {
            ownerId = null;
        }

        boolean changed = false;
        // All updates are applied before a single save. Blank keys are skipped, and null values
        // are stored as empty strings.
        for (Map.Entry<String, String> entry : updates.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) {
                continue;
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            if (applyFieldForPlayer(ownerId, d, key, value)) {
                changed = true;
            }
        }
        if (changed) {
            save();
        }
        return changed;
    }

    public static boolean setPhotoUrlForPlayer(class_3222 player, String type, String url) {
        IdCardData d = getForPlayer(player, type);
        if (d == null) {
            return false;
        }
        // The URL is trimmed first. An empty result clears the photo, and anything else must pass
        // isValidHttpUrl. An unchanged URL returns true without saving.
        url = url.trim();
        if (!url.isEmpty() && !isValidHttpUrl(url)) {
            return false;
        }
        if (Objects.equals(d.photoUrl, url)) {
            return true;
        }
        d.photoUrl = url;
        save();
        return true;
    }

    /**
     * Lowercases the field name and routes it to its storage: name and any other key go into the
     * fields map, while type and serial set the card's own properties. Returns true only when the
     * stored value changed, so callers save only then. Example: field "Job" with value "Chef"
     * stores fields["job"] = "Chef".
     */
    private static boolean applyFieldForPlayer(UUID playerId, IdCardData d, String field, String value) {
        if (d == null || playerId == null) {
            return false;
        }
        // A blank ownerUsername is refilled from the mc_username field before any update.
        if (d.ownerUsername == null || d.ownerUsername.isBlank()) {
            d.ownerUsername = d.fields.getOrDefault("mc_username", "");
        }
        if (d.fields == null) {
            d.fields = new HashMap<>();
        }

        String normalizedField = field == null ? "" : field.toLowerCase(Locale.ROOT);
        String safeValue = value == null ? "" : value;

        if (normalizedField.equals("name")) {
            String old = d.fields.getOrDefault("name", "");
            if (Objects.equals(old, safeValue)) {
                return false;
            }
            d.fields.put("name", safeValue);
            return true;
        }

        // Changing the type also moves the index entry. The owner's entry under the old type is
        // removed, and the new type points at this card, replacing whatever card was there.
        // Example: "License " normalizes to "license".
        if (normalizedField.equals("type")) {
            String newType = normalizeType(safeValue);
            String oldType = normalizeType(d.type);
            if (Objects.equals(oldType, newType)) {
                return false;
            }
            d.type = newType;
            Map<String, String> byType = PLAYER_TYPE_TO_CARD.computeIfAbsent(playerId, ignored -> new HashMap<>());
            byType.remove(oldType);
            byType.put(newType, d.cardId);
            return true;
        }

        if (normalizedField.equals("serial")) {
            if (Objects.equals(d.serial, safeValue)) {
                return false;
            }
            d.serial = safeValue;
            return true;
        }

        String old = d.fields.get(normalizedField);
        if (Objects.equals(old, safeValue)) {
            return false;
        }
        d.fields.put(normalizedField, safeValue);
        return true;
    }

    private static boolean isValidHttpUrl(String raw) {
        try {
            URI uri = URI.create(raw);
            String scheme = uri.getScheme();
            return scheme != null && (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The stack stores only the card id and normalized type in its custom data tag, and the card's
     * fields are read from the store later through that id. An unknown id yields a stack of
     * class_1802.field_8407 with no tag.
     */
    public static class_1799 createCardItem(String cardId) {
        IdCardData data = CARDS.get(cardId);
        if (data == null) {
            return new class_1799(class_1802.field_8407);
        }

        class_1799 stack = new class_1799(IDCardM.itemForType(data.type));
        class_2487 tag = new class_2487();
        tag.method_10582("CardId", cardId);
        tag.method_10582("CardType", normalizeType(data.type));
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
        // Only bank cards get a custom label, with the owner's name appended when one is known.
        if ("bank".equals(normalizeType(data.type))) {
            String label = data.ownerName != null && !data.ownerName.isBlank()
                ? "Kad Bank - " + data.ownerName
                : "Kad Bank";
            stack.method_57379(class_9334.field_49631, class_2561.method_43470(label));
        }
        return stack;
    }

    /**
     * Returns null for an empty stack, a stack without the tag or the CardId key, a blank id, or
     * an id no longer in the store, as after the card was replaced.
     */
    public static IdCardData getFromItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        class_9279 customData = stack.method_57824(class_9334.field_49628);
        if (customData == null) {
            return null;
        }
        class_2487 tag = customData.method_57461();
        if (!tag.method_10545("CardId")) {
            return null;
        }
        String cardId = tag.method_10558("CardId");
        if (cardId == null || cardId.isBlank()) {
            return null;
        }
        return CARDS.get(cardId);
    }

    /**
     * Uses the index, so only the one indexed card per type is found. A null or blank type means
     * "id".
     */
    public static IdCardData getForPlayer(class_3222 player, String type) {
        Map<String, String> byType = PLAYER_TYPE_TO_CARD.get(player.method_5667());
        if (byType == null) {
            return null;
        }
        String cardId = byType.get(normalizeType(type));
        if (cardId == null) {
            return null;
        }
        return CARDS.get(cardId);
    }

    /**
     * Scans all cards rather than the index, so cards added without indexing are included. Owner
     * ids are compared after trimming and ignoring case, and a null playerId gives an empty list.
     */
    public static List<IdCardData> listForPlayer(UUID playerId, String type) {
        String normalizedType = normalizeType(type);
        List<IdCardData> out = new ArrayList<>();
        if (playerId == null) {
            return out;
        }
        String ownerId = playerId.toString();
        for (IdCardData d : CARDS.values()) {
            if (d == null) {
                continue;
            }
            if (!ownerId.equalsIgnoreCase(safeTrim(d.ownerUuid))) {
                continue;
            }
            if (!normalizedType.equals(normalizeType(d.type))) {
                continue;
            }
            out.add(d);
        }
        return out;
    }

    /**
     * Does the same tag lookup as getFromItem, but returns the trimmed id or an empty string and
     * does not check that the card still exists.
     */
    public static String getCardIdFromItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "";
        }
        class_9279 customData = stack.method_57824(class_9334.field_49628);
        if (customData == null) {
            return "";
        }
        class_2487 tag = customData.method_57461();
        if (!tag.method_10545("CardId")) {
            return "";
        }
        String cardId = tag.method_10558("CardId");
        return cardId == null ? "" : cardId.trim();
    }

    /**
     * Lists the cards of every owner with the normalized type by a full scan.
     */
    public static List<IdCardData> listByType(String type) {
        String normalizedType = normalizeType(type);
        List<IdCardData> out = new ArrayList<>();
        for (IdCardData d : CARDS.values()) {
            if (d == null) {
                continue;
            }
            if (!normalizedType.equals(normalizeType(d.type))) {
                continue;
            }
            out.add(d);
        }
        return out;
    }

    /**
     * Works on a copy of the fields, so the stored card is not altered. The display name is the
     * trimmed name field, or else ownerName. For id cards it is upper-cased and written into the
     * copy, so an empty name with ownerName "Alex" sends "ALEX". The username falls back from
     * ownerUsername to the mc_username field, then to an ownerName that fits the username pattern.
     */
    public static OpenIdS2CPayload toPayload(IdCardData d) {
        Map<String, String> fields = new HashMap<>(d.fields);
        String displayName = fields.getOrDefault("name", "").trim();
        if (displayName.isBlank()) {
            displayName = d.ownerName == null ? "" : d.ownerName;
        }
        if (normalizeType(d.type).equals("id")) {
            displayName = displayName.toUpperCase(Locale.ROOT);
            if (!displayName.isBlank()) {
                fields.put("name", displayName);
            }
        }

        String mcUsername = d.ownerUsername == null ? "" : d.ownerUsername.trim();
        if (mcUsername.isBlank()) {
            mcUsername = fields.getOrDefault("mc_username", "").trim();
        }
        if (mcUsername.isBlank() && isLikelyMinecraftUsername(d.ownerName)) {
            mcUsername = d.ownerName.trim();
        }
        if (!mcUsername.isBlank()) {
            fields.put("mc_username", mcUsername);
        }

        return new OpenIdS2CPayload(
            safeTrim(d.ownerUuid),
            displayName,
            d.type,
            d.serial,
            d.photoUrl == null ? "" : d.photoUrl,
            fields
        );
    }

    /**
     * Brings the player's indexed id, license and gym_leader cards in line with the player and the
     * given profile values, then saves once if anything changed. Blank arguments leave the
     * matching fields untouched. A nationality is written to both nationality and citizenship.
     */
    public static void autoUpdatePlayerCards(class_3222 player, String birthday, String nationality, String heightCm) {
        if (player == null) {
            return;
        }

        boolean dirty = false;

        IdCardData id = getForPlayer(player, "id");
        if (id != null) {
            String playerUuid = player.method_5667().toString();
            // The owner UUID is rewritten when it is blank or differs from the player's.
            if (safeTrim(id.ownerUuid).isBlank() || !playerUuid.equalsIgnoreCase(safeTrim(id.ownerUuid))) {
                id.ownerUuid = playerUuid;
                dirty = true;
            }
            if (id.fields == null) {
                id.fields = new HashMap<>();
                dirty = true;
            }

            String username = safeTrim(player.method_7334().getName());
            if (!username.isBlank() && !username.equals(id.ownerUsername)) {
                id.ownerUsername = username;
                id.fields.put("mc_username", username);
                dirty = true;
            }
            if (id.ownerName == null || id.ownerName.isBlank()) {
                id.ownerName = player.method_5477().getString();
                dirty = true;
            }

            // Id cards keep the name upper-case, as migrateCardData and toPayload do.
            String existingName = safeTrim(id.fields.get("name"));
            if (!existingName.isBlank()) {
                String upper = existingName.toUpperCase(Locale.ROOT);
                if (!upper.equals(existingName)) {
                    id.fields.put("name", upper);
                    dirty = true;
                }
            }

            String b = safeTrim(birthday);
            if (!b.isBlank() && !b.equals(safeTrim(id.fields.get("birthday")))) {
                id.fields.put("birthday", b);
                dirty = true;
            }

            String n = safeTrim(nationality);
            if (!n.isBlank()) {
                if (!n.equals(safeTrim(id.fields.get("nationality")))) {
                    id.fields.put("nationality", n);
                    dirty = true;
                }
                if (!n.equals(safeTrim(id.fields.get("citizenship")))) {
                    id.fields.put("citizenship", n);
                    dirty = true;
                }
            }

            String h = safeTrim(heightCm);
            if (!h.isBlank() && !h.equals(safeTrim(id.fields.get("height_cm")))) {
                id.fields.put("height_cm", h);
                dirty = true;
            }

            if (migrateCardData(id)) {
                dirty = true;
            }
        }

        IdCardData license = getForPlayer(player, "license");
        if (license != null) {
            String playerUuid = player.method_5667().toString();
            if (safeTrim(license.ownerUuid).isBlank() || !playerUuid.equalsIgnoreCase(safeTrim(license.ownerUuid))) {
                license.ownerUuid = playerUuid;
                dirty = true;
            }
            if (license.fields == null) {
                license.fields = new HashMap<>();
                dirty = true;
            }

            String username = safeTrim(player.method_7334().getName());
            if (!username.isBlank() && !username.equals(license.ownerUsername)) {
                license.ownerUsername = username;
                license.fields.put("mc_username", username);
                dirty = true;
            }
            if (license.ownerName == null || license.ownerName.isBlank()) {
                license.ownerName = player.method_5477().getString();
                dirty = true;
            }

            // Unlike the id card, a license name is filled from the player only when blank and is
            // not upper-cased.
            String nameOnCard = safeTrim(license.fields.get("name"));
            String playerName = player.method_5477().getString();
            if (nameOnCard.isBlank() && !playerName.isBlank()) {
                license.fields.put("name", playerName);
                dirty = true;
            }

            String b = safeTrim(birthday);
            if (!b.isBlank() && !b.equals(safeTrim(license.fields.get("birthday")))) {
                license.fields.put("birthday", b);
                dirty = true;
            }

            String n = safeTrim(nationality);
            if (!n.isBlank()) {
                if (!n.equals(safeTrim(license.fields.get("nationality")))) {
                    license.fields.put("nationality", n);
                    dirty = true;
                }
                if (!n.equals(safeTrim(license.fields.get("citizenship")))) {
                    license.fields.put("citizenship", n);
                    dirty = true;
                }
            }

            String h = safeTrim(heightCm);
            if (!h.isBlank() && !h.equals(safeTrim(license.fields.get("height_cm")))) {
                license.fields.put("height_cm", h);
                dirty = true;
            }

            if (migrateCardData(license)) {
                dirty = true;
            }
        }

        // Gym leader cards get only the owner UUID and migration; the profile values are not
        // copied.
        IdCardData gymLeader = getForPlayer(player, "gym_leader");
        if (gymLeader != null) {
            String playerUuid = player.method_5667().toString();
            if (safeTrim(gymLeader.ownerUuid).isBlank() || !playerUuid.equalsIgnoreCase(safeTrim(gymLeader.ownerUuid))) {
                gymLeader.ownerUuid = playerUuid;
                dirty = true;
            }
            if (migrateCardData(gymLeader)) {
                dirty = true;
            }
        }

        if (dirty) {
            save();
        }
    }

    /**
     * Null or blank maps to "id", so a card or request without a type is treated as an id card.
     * Otherwise the type is trimmed and lowercased, so " License " becomes "license".
     */
    public static String normalizeType(String type) {
        if (type == null || type.isBlank()) {
            return "id";
        }
        return type.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * True for 1 to 16 ASCII letters, digits or underscores, so "Alex_01" passes and "Alex Smith"
     * does not.
     */
    private static boolean isLikelyMinecraftUsername(String value) {
        if (value == null) {
            return false;
        }
        return value.matches("^[A-Za-z0-9_]{1,16}$");
    }

    // Fills in missing or outdated fields on stored cards; returns true if anything changed.
    private static boolean migrateCardData(IdCardData d) {
        if (d == null) {
            return false;
        }
        boolean dirty = false;

        if (d.fields == null) {
            d.fields = new HashMap<>();
            dirty = true;
        }

        // The stored type is rewritten in normalized form so later string comparisons on d.type
        // match.
        String normalizedType = normalizeType(d.type);
        if (!normalizedType.equals(d.type)) {
            d.type = normalizedType;
            dirty = true;
        }

        // A blank username is recovered first from the mc_username field, then from ownerName if
        // it fits the username pattern. Whichever username results is copied into mc_username.
        String username = safeTrim(d.ownerUsername);
        if (username.isBlank()) {
            String fromField = safeTrim(d.fields.get("mc_username"));
            if (!fromField.isBlank()) {
                d.ownerUsername = fromField;
                username = fromField;
                dirty = true;
            } else if (isLikelyMinecraftUsername(d.ownerName)) {
                d.ownerUsername = safeTrim(d.ownerName);
                username = d.ownerUsername;
                dirty = true;
            }
        }
        if (!username.isBlank() && !username.equals(safeTrim(d.fields.get("mc_username")))) {
            d.fields.put("mc_username", username);
            dirty = true;
        }

        // Defaults are added only when a key is absent, so a value stored as an empty string is
        // kept.
        if (!d.fields.containsKey("template_style")) {
            d.fields.put("template_style", normalizedType);
            dirty = true;
        }
        if (!d.fields.containsKey("job")) {
            d.fields.put("job", "");
            dirty = true;
        }

        if (normalizedType.equals("license")) {
            if (!d.fields.containsKey("agency_logo")) {
                d.fields.put("agency_logo", "jpj");
                dirty = true;
            }
            if (!d.fields.containsKey("expiry")) {
                d.fields.put("expiry", "");
                dirty = true;
            }
        } else if (normalizedType.equals("id")) {
            if (!d.fields.containsKey("agency_logo")) {
                d.fields.put("agency_logo", "jpn");
                dirty = true;
            }
            // Id cards get criminal_record "clear", citizenship copied from nationality when
            // blank, height_cm copied from the older height key when absent, and an upper-cased
            // name.
            if (!d.fields.containsKey("criminal_record")) {
                d.fields.put("criminal_record", "clear");
                dirty = true;
            }

            String nationality = safeTrim(d.fields.get("nationality"));
            String citizenship = safeTrim(d.fields.get("citizenship"));
            if (citizenship.isBlank() && !nationality.isBlank()) {
                d.fields.put("citizenship", nationality);
                dirty = true;
            }

            if (!d.fields.containsKey("height_cm")) {
                String legacyHeight = safeTrim(d.fields.get("height"));
                if (!legacyHeight.isBlank()) {
                    d.fields.put("height_cm", legacyHeight);
                    dirty = true;
                }
            }

            String displayName = safeTrim(d.fields.get("name"));
            if (!displayName.isBlank()) {
                String upper = displayName.toUpperCase(Locale.ROOT);
                if (!upper.equals(displayName)) {
                    d.fields.put("name", upper);
                    dirty = true;
                }
            }
        } else if (normalizedType.equals("marriage")) {
            if (!d.fields.containsKey("agency_logo")) {
                d.fields.put("agency_logo", "jpn");
                dirty = true;
            }
            // Marriage cards are set to a template_style containing "marriage", even when another
            // style was set.
            if (!safeTrim(d.fields.get("template_style")).contains("marriage")) {
                d.fields.put("template_style", "marriage");
                dirty = true;
            }
        } else {
            if (!d.fields.containsKey("agency_logo")) {
                d.fields.put("agency_logo", "");
                dirty = true;
            }
        }
        return dirty;
    }

    /**
     * Null becomes an empty string, so comparisons and isBlank never see null.
     */
    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }
}
