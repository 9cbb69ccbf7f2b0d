/*
 * Keeps one record per player, holding sections such as identity, license, bank and medical of
 * string fields, behind a bounded in-memory cache backed by one JSON file per player. getOrCreate
 * serves every read: it returns the cached record, else loads the file, else builds an empty
 * record. syncFromExistingStores copies current values from the profile, card, bank and agency
 * stores into the record and saves only when some field changed. readProjection passes a record's
 * sections through MasterPlayerAccessMatrix, so each surface sees only its permitted fields. Every
 * public method synchronizes on the class, and until init runs nothing is read from or written to
 * disk.
 */
package com.obvevia.idcardm.core;

import com.obvevia.idcardm.agency.AgencyServiceStore;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.config.ConfigPathUtil;
import com.obvevia.idcardm.profile.PlayerProfileStore;
import com.obvevia.idcardm.store.BankVaultStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MasterPlayerRecordStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/MasterPlayerRecordStore");

    /**
     * Set by init; while it is null, load finds nothing and save returns early.
     */
    private static Path ROOT;
    private static final int CACHE_LIMIT = 256;
    /**
     * Access-ordered, so get refreshes an entry, and removeEldestEntry drops the least recently
     * used one once a put brings the size to 257. An evicted record is read back from its file on
     * next use, so edits that never went through save are gone.
     */
    private static final Map<String, MasterPlayerRecord> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, MasterPlayerRecord> eldest) {
            return size() > CACHE_LIMIT;
        }
    };

    private MasterPlayerRecordStore() {
    }

    /**
     * Resolves the config directory's idcardm/playerdata folder. A failure to create it is only
     * logged, and ROOT stays set, so save tries to create it again later.
     */
    public static synchronized void init() {
        ROOT = FabricLoader.getInstance().getConfigDir().resolve("idcardm").resolve("playerdata");
        try {
            Files.createDirectories(ROOT);
        } catch (Exception e) {
            LOGGER.warn("Failed to initialize master player record directory {}", ROOT, e);
        }
    }

    /**
     * A blank uuid yields a fresh record that is neither cached nor saveable. A non-blank username
     * replaces the stored one in memory only, and a newly built record reaches disk only through
     * save.
     */
    public static synchronized MasterPlayerRecord getOrCreate(String playerUuid, String username) {
        if (playerUuid == null || playerUuid.isBlank()) {
            return new MasterPlayerRecord();
        }
        MasterPlayerRecord cached = CACHE.get(playerUuid);
        if (cached != null) {
            if (username != null && !username.isBlank()) {
                cached.username = username.trim();
            }
            return cached;
        }

        MasterPlayerRecord loaded = load(playerUuid);
        if (loaded == null) {
            loaded = new MasterPlayerRecord();
            loaded.playerUuid = playerUuid.trim();
            loaded.username = safeTrim(username);
            // Both timestamps start equal, and save moves updatedAtMs forward on each write.
            long now = System.currentTimeMillis();
            loaded.createdAtMs = now;
            loaded.updatedAtMs = now;
        } else if (username != null && !username.isBlank()) {
            loaded.username = username.trim();
        }

        CACHE.put(playerUuid.trim(), loaded);
        return loaded;
    }

    /**
     * Does nothing for a record without a uuid or before init. The record is cached before
     * writing, so the in-memory copy stays current even if the write fails, and failures are
     * logged rather than thrown.
     */
    public static synchronized void save(MasterPlayerRecord record) {
        if (record == null || record.playerUuid == null || record.playerUuid.isBlank() || ROOT == null) {
            return;
        }
        record.updatedAtMs = System.currentTimeMillis();
        CACHE.put(record.playerUuid, record);
        try {
            Files.createDirectories(ROOT);
        } catch (Exception e) {
            LOGGER.warn("Failed to ensure master player record directory {}", ROOT, e);
            return;
        }
        Path file = fileFor(record.playerUuid);
        if (!ConfigPathUtil.writeAtomically(file, GSON.toJson(record))) {
            LOGGER.warn("Failed to save master player record to {}", file);
        }
    }

    /**
     * Profile values are written first and the id card's values go into the same identity section
     * afterwards, so a card value under the same key wins. When the two disagree, each call
     * changes that field twice, reports a change and saves again.
     */
    public static synchronized void syncFromExistingStores(class_3222 player) {
        if (player == null) {
            return;
        }

        MasterPlayerRecord record = getOrCreate(player.method_5667().toString(), player.method_7334().getName());
        boolean changed = false;

        PlayerProfileStore.ProfileSnapshot snapshot = PlayerProfileStore.ensurePlayer(player);
        changed |= put(record, "identity", "username", snapshot.username());
        changed |= put(record, "identity", "rp_name", snapshot.rpName());
        changed |= put(record, "identity", "birthday", snapshot.birthday());
        changed |= put(record, "identity", "nationality", snapshot.nationality());
        changed |= put(record, "identity", "height_cm", snapshot.heightCm());

        changed |= syncCardSection(record, "identity", CardStore.getForPlayer(player, "id"));
        changed |= syncCardSection(record, "license", CardStore.getForPlayer(player, "license"));
        // Bank and medical data are looked up by the player's name string, not by uuid.
        changed |= syncBankSection(record, player.method_5477().getString());
        changed |= syncMedicalSection(record, player.method_5477().getString());

        if (changed) {
            save(record);
        }
    }

    /**
     * Falls back from the record's own username to identity.username, then owner_username, then
     * owner_name, and returns an empty string if all are blank. For an unknown uuid this caches an
     * empty record without saving it.
     */
    public static synchronized String lookupUsername(String playerUuid) {
        if (playerUuid == null || playerUuid.isBlank()) {
            return "";
        }
        MasterPlayerRecord record = getOrCreate(playerUuid.trim(), "");
        String direct = safeTrim(record.username);
        if (!direct.isBlank()) {
            return direct;
        }
        Map<String, String> identity = record.sections.getOrDefault("identity", Map.of());
        String identityUsername = safeTrim(identity.getOrDefault("username", ""));
        if (!identityUsername.isBlank()) {
            return identityUsername;
        }
        String ownerUsername = safeTrim(identity.getOrDefault("owner_username", ""));
        if (!ownerUsername.isBlank()) {
            return ownerUsername;
        }
        String ownerName = safeTrim(identity.getOrDefault("owner_name", ""));
        return ownerName;
    }

    /**
     * Returns an immutable empty map on bad input; otherwise it returns freshly built maps, so
     * callers cannot change the record through the result.
     */
    public static synchronized Map<String, Map<String, String>> readProjection(String playerUuid, MasterPlayerAccessMatrix.AccessSurface surface) {
        if (playerUuid == null || playerUuid.isBlank() || surface == null) {
            return Map.of();
        }
        MasterPlayerRecord record = getOrCreate(playerUuid.trim(), "");
        return MasterPlayerAccessMatrix.filterReadable(surface, record.sections);
    }

    /**
     * Returns null when there is no file, when the JSON parses to null or when reading fails; a
     * file that fails to read is passed to ConfigPathUtil.keepUnreadable.
     */
    private static MasterPlayerRecord load(String playerUuid) {
        if (ROOT == null || playerUuid == null || playerUuid.isBlank()) {
            return null;
        }
        Path file = fileFor(playerUuid.trim());
        if (!Files.exists(file)) {
            return null;
        }
        try {
            MasterPlayerRecord record = GSON.fromJson(Files.readString(file), MasterPlayerRecord.class);
            if (record == null) {
                return null;
            }
            // Null sections or section values from the file become empty maps, so put and
            // filterReadable can iterate them without null checks.
            if (record.sections == null) {
                record.sections = new LinkedHashMap<>();
            }
            for (Map.Entry<String, Map<String, String>> entry : record.sections.entrySet()) {
                if (entry.getValue() == null) {
                    entry.setValue(new LinkedHashMap<>());
                }
            }
            return record;
        } catch (Exception e) {
            LOGGER.warn("Failed to load master player record for {}", playerUuid, e);
            ConfigPathUtil.keepUnreadable(file);
            return null;
        }
    }

    /**
     * The uuid is lower-cased, so uuids that differ only in letter case share one file.
     */
    private static Path fileFor(String playerUuid) {
        return ROOT.resolve(playerUuid.toLowerCase(Locale.ROOT) + ".json");
    }

    /**
     * A null card leaves the section as it was, and old values are never cleared. Entries of
     * card.fields are written after the fixed keys, so a field named serial or owner_name replaces
     * the card's own value.
     */
    private static boolean syncCardSection(MasterPlayerRecord record, String section, IdCardData card) {
        if (record == null || section == null || card == null) {
            return false;
        }
        boolean changed = false;
        changed |= put(record, section, "card_id", card.cardId);
        changed |= put(record, section, "card_type", card.type);
        changed |= put(record, section, "serial", card.serial);
        changed |= put(record, section, "photo_url", card.photoUrl);
        changed |= put(record, section, "owner_uuid", card.ownerUuid);
        changed |= put(record, section, "owner_name", card.ownerName);
        changed |= put(record, section, "owner_username", card.ownerUsername);
        if (card.fields != null) {
            for (Map.Entry<String, String> entry : card.fields.entrySet()) {
                String key = safeTrim(entry.getKey());
                if (key.isBlank()) {
                    continue;
                }
                changed |= put(record, section, key, entry.getValue());
            }
        }
        return changed;
    }

    /**
     * Section and key are trimmed and lower-cased, and a null value is stored as an empty string.
     * Returns true only when the stored value changes, and a missing key counts as empty: putting
     * null into a missing key stores nothing and returns false, though the section map is still
     * created.
     */
    private static boolean put(MasterPlayerRecord record, String section, String key, String value) {
        if (record == null || section == null || section.isBlank() || key == null || key.isBlank()) {
            return false;
        }
        Map<String, String> sectionMap = record.sections.computeIfAbsent(section.trim().toLowerCase(Locale.ROOT), ignored -> new LinkedHashMap<>());
        String normalizedKey = key.trim().toLowerCase(Locale.ROOT);
        String safeValue = safeTrim(value);
        String current = sectionMap.get(normalizedKey);
        if (safeValue.equals(current == null ? "" : current)) {
            return false;
        }
        sectionMap.put(normalizedKey, safeValue);
        return true;
    }

    /**
     * Numbers are stored as decimal strings, and the ledger preview keeps at most six non-blank
     * lines.
     */
    private static boolean syncBankSection(MasterPlayerRecord record, String targetName) {
        if (record == null || targetName == null || targetName.isBlank()) {
            return false;
        }
        BankVaultStore.AccountSnapshot snapshot = BankVaultStore.snapshot(targetName);
        boolean changed = false;
        changed |= put(record, "bank", "target_name", snapshot.targetName());
        changed |= put(record, "bank", "target_uuid", snapshot.targetUuid());
        changed |= put(record, "bank", "balance_value", Long.toString(snapshot.balanceValue()));
        changed |= put(record, "bank", "total_deposit_value", Long.toString(snapshot.totalDepositValue()));
        changed |= put(record, "bank", "total_withdraw_value", Long.toString(snapshot.totalWithdrawValue()));
        changed |= put(record, "bank", "holdings_summary", summarizeHoldings(snapshot.holdingsByItem()));
        changed |= put(record, "bank", "ledger_preview", joinLimited(snapshot.ledgerLines(), 6));
        return changed;
    }

    /**
     * history_count counts every entry, blank ones included, while the preview skips blank lines.
     * last_entry is the list's first element.
     */
    private static boolean syncMedicalSection(MasterPlayerRecord record, String targetName) {
        if (record == null || targetName == null || targetName.isBlank()) {
            return false;
        }
        List<String> history = AgencyServiceStore.fullHistory("medic", targetName);
        boolean changed = false;
        changed |= put(record, "medical", "history_count", Integer.toString(history.size()));
        changed |= put(record, "medical", "history_preview", joinLimited(history, 6));
        changed |= put(record, "medical", "last_entry", history.isEmpty() ? "" : history.get(0));
        return changed;
    }

    /**
     * Joins entries as name xQty separated by " | ", shows null or negative quantities as 0 and
     * skips blank names without counting them. count rises before the limit test, so the seventh
     * entry adds " | ..." and stops: holdings a to g, each 1, give a x1 | b x1 | c x1 | d x1 | e
     * x1 | f x1 | ...
     */
    private static String summarizeHoldings(Map<String, Integer> holdings) {
        if (holdings == null || holdings.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (Map.Entry<String, Integer> entry : holdings.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getKey().isBlank()) {
                continue;
            }
            if (count++ > 0) {
                builder.append(" | ");
            }
            if (count > 6) {
                builder.append("...");
                break;
            }
            builder.append(entry.getKey()).append(" x").append(Math.max(0, entry.getValue() == null ? 0 : entry.getValue()));
        }
        return builder.toString();
    }

    /**
     * Uses the same scheme as summarizeHoldings but joins with newlines: with limit 6, eight lines
     * give the first six trimmed lines and then a line holding ... and blank lines are skipped
     * without counting.
     */
    private static String joinLimited(Iterable<String> lines, int limit) {
        if (lines == null || limit <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            if (count++ > 0) {
                builder.append('\n');
            }
            if (count > limit) {
                builder.append("...");
                break;
            }
            builder.append(line.trim());
        }
        return builder.toString();
    }

    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Gson serializes this as-is; sections maps each section name to field keys and their string
     * values, which put stores lower-cased.
     */
    public static final class MasterPlayerRecord {
        public String playerUuid = "";
        public String username = "";
        public long createdAtMs = 0L;
        public long updatedAtMs = 0L;
        public Map<String, Map<String, String>> sections = new LinkedHashMap<>();
    }
}
