/*
 * Keeps a JSON-backed map from a vehicle's UUID to its plate record, and answers lookups by that
 * UUID, by plate, by display tag or by nearness. init must run first: it resolves the file path
 * and loads the map, and until then save writes nothing. Every public method is synchronized on
 * the class, and each one that changes a record rewrites the whole file through save. Registering
 * and both rebind paths end in updateRecordVehicleBinding, which re-keys a record to the current
 * entity and refreshes its type, dimension and linked UUIDs, so a record can follow a vehicle
 * whose UUID changed.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent vehicle plate registry.
 * Records are keyed by the registered vehicle entity's UUID; linked UUIDs (parent and passengers) also resolve to the record.
 */
public final class VehicleRegistryStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/VehicleRegistryStore");

    /**
     * Set only by init; while null, load yields an empty store and save returns without writing.
     */
    private static Path FILE;
    /**
     * Replaced wholesale by load; lookups scan this map in insertion order, so that order decides
     * which record a first-match search returns.
     */
    private static Data DATA = new Data();

    private VehicleRegistryStore() {}

    /**
     * Resolves the store path through ConfigPathUtil, which is given a current and an alternate
     * file name, and reloads, replacing whatever was held in memory.
     */
    public static synchronized void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "vehicle_registry.json", "idcardm_vehicle_registry.json");
        load();
    }

    /**
     * Registers with no tag, so the display tag falls back to the plate.
     */
    public static synchronized RegisterResult register(class_1297 vehicle, class_3222 owner, class_3222 officer, String rawPlate) {
        return register(vehicle, owner, officer, rawPlate, "");
    }

    /**
     * Fails early on a missing vehicle or owner; a plate that is blank after normalizing is
     * replaced by the next free generated plate for the owner's name.
     */
    public static synchronized RegisterResult register(class_1297 vehicle, class_3222 owner, class_3222 officer, String rawPlate, String rawTag) {
        if (vehicle == null) return new RegisterResult(false, "", "", "Kenderaan tidak dijumpai.");
        if (owner == null) return new RegisterResult(false, "", "", "Pemilik tidak dijumpai.");

        String plate = normalizePlate(rawPlate);
        if (plate.isBlank()) plate = nextPlate(owner.method_5477().getString());
        String displayTag = normalizeDisplayTag(rawTag, plate);

        String vehicleUuid = vehicle.method_5667().toString();
        // Matching is on the normalized plate and ignores case, so input "ab 12" is looked up as
        // "AB-12".
        VehicleRecord existing = findRecordByPlateInternal(plate);
        VehicleRecord record;
        boolean rebound = false;

        // A plate held by another vehicle may move to this one only when the same player owns it,
        // judged by UUID or else by name ignoring case; the old entry is removed first because
        // rebinding changes its key, and the reused record keeps its registration time.
        if (existing != null && !vehicleUuid.equals(existing.vehicleUuid)) {
            String ownerUuid = owner.method_5667().toString();
            boolean sameOwner = ownerUuid.equalsIgnoreCase(safeText(existing.ownerUuid))
                    || owner.method_5477().getString().equalsIgnoreCase(safeText(existing.ownerName));
            if (!sameOwner) return new RegisterResult(false, plate, "", "Nombor plate sudah digunakan oleh owner lain.");
            DATA.recordsByVehicleUuid.remove(existing.vehicleUuid);
            record = existing;
            rebound = true;
        } else {
            // Either the plate is unused or it is already this vehicle's; the fresh record
            // replaces any entry stored under this vehicle's UUID, including its old plate and
            // registration time.
            record = new VehicleRecord();
        }

        // Rechecks every record except this vehicle's own, so a plate duplicated under another
        // vehicle still blocks registration.
        if (!rebound && plateExists(plate, vehicleUuid)) return new RegisterResult(false, plate, "", "Nombor plate sudah digunakan.");

        class_243 pos = vehicle.method_19538();
        updateRecordVehicleBinding(record, vehicle);
        record.ownerUuid = owner.method_5667().toString();
        record.ownerName = owner.method_5477().getString();
        record.plateNumber = plate;
        record.displayTag = displayTag;
        // The officer is optional; an empty name marks a registration made without one.
        record.registeredBy = officer == null ? "" : officer.method_5477().getString();
        record.lastX = pos.field_1352;
        record.lastY = pos.field_1351;
        record.lastZ = pos.field_1350;
        if (record.registeredAtMs <= 0L) {
            record.registeredAtMs = System.currentTimeMillis();
        }

        // Stored under the UUID just written by updateRecordVehicleBinding, and the whole map is
        // saved before returning.
        DATA.recordsByVehicleUuid.put(record.vehicleUuid, record);
        save();
        return new RegisterResult(true, plate, displayTag, rebound ? "Kenderaan berjaya dipaut semula." : "Kenderaan berjaya didaftarkan.");
    }

    /**
     * Read-only lookup; the returned object is the stored record itself, so edits by a caller
     * change the store without saving it.
     */
    public static synchronized VehicleRecord findByVehicle(class_1297 vehicle) {
        if (vehicle == null) return null;
        return findBoundRecord(vehicle.method_5667().toString());
    }

    /**
     * A new list, but it holds the same record objects as the store.
     */
    public static synchronized List<VehicleRecord> listRecords() {
        return new ArrayList<>(DATA.recordsByVehicleUuid.values());
    }

    /**
     * A vehicle that is already bound is returned unchanged. Otherwise the label is tried first as
     * a plate, then as a display tag, and the first match is moved onto this vehicle with its last
     * position updated and the file saved.
     */
    public static synchronized VehicleRecord tryRebindByPlateOrTag(class_1297 vehicle, String rawLabel) {
        if (vehicle == null) return null;
        VehicleRecord direct = findBoundRecord(vehicle.method_5667().toString());
        if (direct != null) return direct;

        String label = safeText(rawLabel);
        if (label.isBlank()) return null;

        VehicleRecord byPlate = findRecordByPlateInternal(label);
        if (byPlate == null) {
            // The tag comparison keeps only lowercase letters and digits, so a label of "My Car
            // #2" matches a stored tag "mycar2".
            byPlate = findRecordByDisplayTagInternal(label);
        }
        if (byPlate == null) return null;

        // Removed before rebinding because updateRecordVehicleBinding changes the key the record
        // is stored under.
        DATA.recordsByVehicleUuid.remove(byPlate.vehicleUuid);
        class_243 pos = vehicle.method_19538();
        updateRecordVehicleBinding(byPlate, vehicle);
        byPlate.lastX = pos.field_1352;
        byPlate.lastY = pos.field_1351;
        byPlate.lastZ = pos.field_1350;
        DATA.recordsByVehicleUuid.put(byPlate.vehicleUuid, byPlate);
        save();
        return byPlate;
    }

    /**
     * Considers only records with the same entity type and dimension whose bound vehicle is not
     * loaded in any world. Of these it picks the one whose last saved position is nearest, within
     * the radius, and rebinds it the way tryRebindByPlateOrTag does.
     */
    public static synchronized VehicleRecord tryRebindByProximity(class_1297 vehicle, String preferredOwnerUuid, double maxDistanceBlocks) {
        if (vehicle == null) return null;
        VehicleRecord direct = findBoundRecord(vehicle.method_5667().toString());
        if (direct != null) return direct;

        class_2960 typeKey = class_7923.field_41177.method_10221(vehicle.method_5864());
        String entityTypeId = typeKey == null ? vehicle.method_5864().toString() : typeKey.toString();
        String dimensionId = vehicle.method_37908().method_27983().method_29177().toString();
        String ownerNeedle = safeText(preferredOwnerUuid);
        // The radius is clamped to at least one block and compared squared to avoid a square root;
        // 16 blocks gives 256, and 0.5 gives 1.
        double maxDistanceSq = Math.max(1.0D, maxDistanceBlocks) * Math.max(1.0D, maxDistanceBlocks);

        class_243 pos = vehicle.method_19538();
        VehicleRecord best = null;
        // Only a strictly smaller distance replaces best, so on a tie the record met first in map
        // order wins.
        double bestDistanceSq = Double.MAX_VALUE;

        MinecraftServer server = vehicle.method_37908().method_8503();

        for (VehicleRecord record : DATA.recordsByVehicleUuid.values()) {
            if (record == null) continue;
            if (!entityTypeId.equalsIgnoreCase(safeText(record.entityTypeId))) continue;
            if (!dimensionId.equalsIgnoreCase(safeText(record.dimensionId))) continue;
            // A blank preferred owner turns the owner filter off; a record with no owner passes it
            // either way.
            if (!ownerNeedle.isBlank()) {
                String ownerUuid = safeText(record.ownerUuid);
                if (!ownerUuid.isBlank() && !ownerNeedle.equalsIgnoreCase(ownerUuid)) continue;
            }
            // Skip records whose bound vehicle is still loaded in some world
            if (isVehicleUuidCurrentlyActive(server, safeText(record.vehicleUuid))) continue;

            double dx = record.lastX - pos.field_1352;
            double dy = record.lastY - pos.field_1351;
            double dz = record.lastZ - pos.field_1350;
            double distSq = (dx * dx) + (dy * dy) + (dz * dz);
            if (distSq > maxDistanceSq) continue;
            if (distSq < bestDistanceSq) {
                best = record;
                bestDistanceSq = distSq;
            }
        }

        if (best == null) return null;

        DATA.recordsByVehicleUuid.remove(best.vehicleUuid);
        updateRecordVehicleBinding(best, vehicle);
        best.lastX = pos.field_1352;
        best.lastY = pos.field_1351;
        best.lastZ = pos.field_1350;
        DATA.recordsByVehicleUuid.put(best.vehicleUuid, best);
        save();
        return best;
    }

    /**
     * Returns false for a null server, a blank UUID or text that does not parse as a UUID, which
     * leaves such records eligible for proximity rebinding; otherwise asks each server world for
     * an entity with that UUID.
     */
    private static boolean isVehicleUuidCurrentlyActive(MinecraftServer server, String rawVehicleUuid) {
        if (server == null) return false;
        String text = safeText(rawVehicleUuid);
        if (text.isBlank()) return false;

        UUID vehicleId;
        try {
            vehicleId = UUID.fromString(text);
        } catch (Exception ignored) {
            return false;
        }

        for (class_3218 level : server.method_3738()) {
            if (level == null) continue;
            if (level.method_14190(vehicleId) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares ignoring case against every stored plate; a null currentVehicleUuid counts every
     * match, while a non-null one ignores the record bound to that vehicle.
     */
    private static boolean plateExists(String plate, String currentVehicleUuid) {
        String needle = plate.trim().toUpperCase(Locale.ROOT);
        for (VehicleRecord record : DATA.recordsByVehicleUuid.values()) {
            if (record == null || record.plateNumber == null) continue;
            if (record.plateNumber.equalsIgnoreCase(needle) && (currentVehicleUuid == null || !currentVehicleUuid.equals(record.vehicleUuid))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Normalizes the input the way register does, so raw text and stored plates compare alike; a
     * blank result matches nothing.
     */
    private static VehicleRecord findRecordByPlateInternal(String rawPlate) {
        String needle = normalizePlate(rawPlate);
        if (needle.isBlank()) return null;
        for (VehicleRecord record : DATA.recordsByVehicleUuid.values()) {
            if (record == null) continue;
            if (!needle.equalsIgnoreCase(safeText(record.plateNumber))) continue;
            return record;
        }
        return null;
    }

    private static VehicleRecord findRecordByDisplayTagInternal(String rawTag) {
        String needle = normalizeTagLookup(rawTag);
        if (needle.isBlank()) return null;
        for (VehicleRecord record : DATA.recordsByVehicleUuid.values()) {
            if (record == null) continue;
            if (!needle.equals(normalizeTagLookup(record.displayTag))) continue;
            return record;
        }
        return null;
    }

    /**
     * Tries an exact, case-sensitive key lookup first, then scans each record's linked list
     * ignoring case, so a parent's or passenger's UUID also resolves; the first record in map
     * order that lists it wins.
     */
    private static VehicleRecord findBoundRecord(String vehicleUuid) {
        String needle = safeText(vehicleUuid);
        if (needle.isBlank()) return null;

        VehicleRecord direct = DATA.recordsByVehicleUuid.get(needle);
        if (direct != null) return direct;

        for (VehicleRecord record : DATA.recordsByVehicleUuid.values()) {
            if (record == null || record.linkedVehicleUuids == null) continue;
            for (String linkedUuid : record.linkedVehicleUuids) {
                if (needle.equalsIgnoreCase(safeText(linkedUuid))) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Rewrites every binding field from the live entity. The type id is the registry key when one
     * exists, else the type's own string, which is the same rule tryRebindByProximity uses when it
     * compares types.
     */
    private static void updateRecordVehicleBinding(VehicleRecord record, class_1297 vehicle) {
        if (record == null || vehicle == null) return;
        record.vehicleUuid = vehicle.method_5667().toString();
        class_2960 typeKey = class_7923.field_41177.method_10221(vehicle.method_5864());
        record.entityTypeId = typeKey == null ? vehicle.method_5864().toString() : typeKey.toString();
        record.dimensionId = vehicle.method_37908().method_27983().method_29177().toString();
        record.linkedVehicleUuids = new ArrayList<>(collectLinkedVehicleUuids(vehicle));
    }

    private static java.util.Set<String> collectLinkedVehicleUuids(class_1297 vehicle) {
        java.util.Set<String> linked = new LinkedHashSet<>();
        collectLinkedVehicleUuids(vehicle, linked, new java.util.HashSet<>());
        return linked;
    }

    /**
     * Depth-first walk in which the visited set of UUIDs stops cycles, since a parent's passenger
     * list leads back to the child. The entity is added first, then its parent chain, then its
     * passengers, and the LinkedHashSet keeps that order.
     */
    private static void collectLinkedVehicleUuids(class_1297 entity, java.util.Set<String> linked, java.util.Set<UUID> visited) {
        if (entity == null || !visited.add(entity.method_5667())) return;
        linked.add(entity.method_5667().toString());

        class_1297 parent = entity.method_5854();
        if (parent != null) {
            collectLinkedVehicleUuids(parent, linked, visited);
        }
        for (class_1297 passenger : entity.method_5685()) {
            collectLinkedVehicleUuids(passenger, linked, visited);
        }
    }

    /**
     * Builds a two-character prefix from the name's letters and digits: "Steve_99" gives "ST", "a"
     * gives "AV", and a null name or one with none of them gives "VH". It returns the lowest
     * unused number from 1 to 9999, such as "ST-0001", and once all are taken falls back to the
     * current time modulo 100000 written in base 36.
     */
    private static String nextPlate(String ownerName) {
        String prefix = ownerName == null ? "VH" : ownerName.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        if (prefix.length() >= 2) prefix = prefix.substring(0, 2);
        else if (prefix.length() == 1) prefix = prefix + "V";
        else prefix = "VH";

        java.util.Set<String> used = new java.util.HashSet<>();
        for (VehicleRecord record : DATA.recordsByVehicleUuid.values()) {
            if (record == null || record.plateNumber == null || record.plateNumber.isBlank()) continue;
            used.add(record.plateNumber.toUpperCase(Locale.ROOT));
        }
        for (int i = 1; i <= 9999; i++) {
            String candidate = prefix + "-" + String.format(Locale.ROOT, "%04d", i);
            if (!used.contains(candidate)) return candidate;
        }
        return prefix + "-" + Long.toString(System.currentTimeMillis() % 100000L, 36).toUpperCase(Locale.ROOT);
    }

    /**
     * Uppercases, drops everything but letters, digits, spaces and hyphens, turns each run of
     * spaces into one hyphen and cuts the result to 12 characters; " ab 12 c!" becomes "AB-12-C".
     */
    private static String normalizePlate(String raw) {
        if (raw == null) return "";
        String cleaned = raw.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9 -]", "");
        cleaned = cleaned.replaceAll("\\s+", " ").trim().replace(' ', '-');
        if (cleaned.length() > 12) cleaned = cleaned.substring(0, 12);
        return cleaned;
    }

    /**
     * Collapses whitespace and caps the tag at 48 characters. A blank tag, or one that reduces to
     * a generic word such as "Car" or "vehicle", is replaced by the plate.
     */
    private static String normalizeDisplayTag(String rawTag, String plateFallback) {
        String tag = rawTag == null ? "" : rawTag.trim();
        tag = tag.replaceAll("\\s+", " ");
        if (tag.length() > 48) tag = tag.substring(0, 48);

        String normalized = tag.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
        if (tag.isBlank()
                || normalized.equals("automobile")
                || normalized.equals("automobility")
                || normalized.equals("vehicle")
                || normalized.equals("car")) {
            return plateFallback == null ? "" : plateFallback.trim();
        }
        return tag;
    }

    private static String normalizeTagLookup(String raw) {
        String text = safeText(raw).toLowerCase(Locale.ROOT);
        text = text.replaceAll("[^a-z0-9]+", "");
        return text;
    }

    private static String safeText(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A null path or a missing file gives an empty store. On any read or parse failure the file is
     * handed to ConfigPathUtil.keepUnreadable and the store starts empty.
     */
    private static void load() {
        if (FILE == null || !Files.exists(FILE)) {
            DATA = new Data();
            return;
        }
        try {
            String json = Files.readString(FILE);
            Data loaded = GSON.fromJson(json, Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.recordsByVehicleUuid == null) DATA.recordsByVehicleUuid = new LinkedHashMap<>();
            for (VehicleRecord record : DATA.recordsByVehicleUuid.values()) {
                if (record == null) continue;
                // Ensures each loaded record's linked list holds its own vehicle UUID, so the
                // linked scan in findBoundRecord finds it too.
                if (record.linkedVehicleUuids == null) record.linkedVehicleUuids = new ArrayList<>();
                String vehicleUuid = safeText(record.vehicleUuid);
                if (!vehicleUuid.isBlank()
                        && record.linkedVehicleUuids.stream().noneMatch(vehicleUuid::equalsIgnoreCase)) {
                    record.linkedVehicleUuids.add(vehicleUuid);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load vehicle registry store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    /**
     * Writes the whole map in one call to ConfigPathUtil.writeAtomically; a failed write is only
     * logged, leaving memory ahead of the file.
     */
    private static void save() {
        if (FILE == null) return;
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save vehicle registry store to {}", FILE);
        }
    }

    /**
     * ok is false on failure, with message saying why; plateNumber is filled whenever a plate had
     * been settled, including the plate-conflict failures.
     */
    public record RegisterResult(boolean ok, String plateNumber, String displayTag, String message) {}

    /**
     * Serialized by Gson field for field. lastX, lastY and lastZ hold the position from the last
     * register or rebind, and tryRebindByProximity measures distance from them.
     */
    public static final class VehicleRecord {
        public String vehicleUuid = "";
        public List<String> linkedVehicleUuids = new ArrayList<>();
        public String entityTypeId = "";
        public String ownerUuid = "";
        public String ownerName = "";
        public String plateNumber = "";
        public String displayTag = "";
        public String registeredBy = "";
        public String dimensionId = "";
        public double lastX = 0.0D;
        public double lastY = 0.0D;
        public double lastZ = 0.0D;
        public long registeredAtMs = 0L;
    }

    /**
     * Wrapper so the JSON file is an object holding one map keyed by the bound vehicle's UUID
     * string.
     */
    private static final class Data {
        Map<String, VehicleRecord> recordsByVehicleUuid = new LinkedHashMap<>();
    }
}
