package com.obvevia.idcardm;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.net.DatabaseRecordPageS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.VehicleRegistryStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Registered once at class load under idcardm:vehicle_packer_bengkel, with at most one item per
 * stack.
 */
public class IDCardM implements ModInitializer {
    public static final class_1792 VEHICLE_PACKER_BENGKEL = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "vehicle_packer_bengkel"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );

    private boolean isBengkelVehiclePackerStack(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_31574(VEHICLE_PACKER_BENGKEL);
    }

    /**
     * Returns the "vehicle_packer" compound, or null when the stack is not a packer, has no data
     * component, or lacks that key.
     */
    private class_2487 vehiclePackerData(class_1799 stack) {
        if (!isVehiclePackerStack(stack)) {
            return null;
        }
        class_9279 data = stack.method_57824(class_9334.field_49628);
        if (data == null) {
            return null;
        }
        class_2487 root = data.method_57461();
        if (!root.method_10545("vehicle_packer")) {
            return null;
        }
        return root.method_10562("vehicle_packer");
    }

    private class_2487 vehiclePackerBindData(class_1799 stack) {
        if (!isVehiclePackerStack(stack)) {
            return null;
        }
        class_9279 data = stack.method_57824(class_9334.field_49628);
        if (data == null) {
            return null;
        }
        class_2487 root = data.method_57461();
        if (!root.method_10545("vehicle_bind")) {
            return null;
        }
        return root.method_10562("vehicle_bind");
    }

    /**
     * Reads the existing root, sets only "vehicle_packer" and writes the whole root back, so a
     * "vehicle_bind" entry on the same stack is kept. A null packed compound leaves the stack
     * untouched.
     */
    private void saveVehiclePackerPackedData(class_1799 stack, class_2487 packed) {
        if (!isVehiclePackerStack(stack) || packed == null) {
            return;
        }
        class_2487 root = stack.method_57824(class_9334.field_49628) == null
                ? new class_2487()
                : stack.method_57824(class_9334.field_49628).method_57461();
        root.method_10566("vehicle_packer", packed);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
    }

    /**
     * Same merge rule as the packed save, for the "vehicle_bind" key. The display name is
     * refreshed afterwards.
     */
    private void saveVehiclePackerBindData(class_1799 stack, class_2487 bind) {
        if (!isVehiclePackerStack(stack) || bind == null) {
            return;
        }
        class_2487 root = stack.method_57824(class_9334.field_49628) == null
                ? new class_2487()
                : stack.method_57824(class_9334.field_49628).method_57461();
        root.method_10566("vehicle_bind", bind);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
        refreshVehiclePackerDisplayName(stack);
    }

    /**
     * A missing packed compound or a blank label removes the name component. Otherwise the name
     * becomes, for example, "Vehicle Packer [PACKED " + compactUiValue(label, 16) + "]".
     */
    private void refreshVehiclePackerDisplayName(class_1799 stack) {
        if (!isVehiclePackerStack(stack)) {
            return;
        }
        class_2487 packed = vehiclePackerData(stack);
        String packedLabel = packed == null ? "" : safeText(packed.method_10558("label"));
        if (packed == null || packedLabel.isBlank()) {
            stack.method_57381(class_9334.field_49631);
            return;
        }
        stack.method_57379(class_9334.field_49631, class_2561.method_43470("Vehicle Packer [PACKED " + compactUiValue(packedLabel, 16) + "]"));
    }

    /**
     * Removes only "vehicle_packer". If that was the last key, the component is removed rather
     * than left as an empty compound.
     */
    private void clearVehiclePackerData(class_1799 stack) {
        if (!isVehiclePackerStack(stack)) {
            return;
        }
        class_9279 data = stack.method_57824(class_9334.field_49628);
        if (data == null) {
            return;
        }
        class_2487 root = data.method_57461();
        root.method_10551("vehicle_packer");
        if (root.method_33133()) {
            stack.method_57381(class_9334.field_49628);
            return;
        }
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
    }

    private void clearVehiclePackerBindData(class_1799 stack) {
        if (!isVehiclePackerStack(stack)) {
            return;
        }
        class_9279 data = stack.method_57824(class_9334.field_49628);
        if (data == null) {
            return;
        }
        class_2487 root = data.method_57461();
        root.method_10551("vehicle_bind");
        if (root.method_33133()) {
            stack.method_57381(class_9334.field_49628);
            return;
        }
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
    }

    /**
     * Scans every entity in every level, so the cost grows with the world's entity count. It does
     * nothing when the automobility mod is absent.
     */
    private void syncAutomobilityVehicleNameplates(MinecraftServer server) {
        if (server == null || !FabricLoader.getInstance().isModLoaded("automobility")) {
            return;
        }
        // Several raw entities can normalize to the same vehicle. This set makes each vehicle UUID
        // get one lookup and one rename per pass.
        Set<UUID> processed = new HashSet<>();
        for (class_3218 level : server.method_3738()) {
            for (class_1297 raw : level.method_27909()) {
                if (!isAutomobilityVehicle(raw)) {
                    continue;
                }
                class_1297 vehicle = normalizeAutomobilityVehicleEntity(raw);
                if (vehicle == null || !processed.add(vehicle.method_5667())) {
                    continue;
                }
                // Lookup order: the direct binding, then the current custom name as a plate or
                // tag, then proximity within 8.0 using the first player passenger's UUID (empty
                // when none). The rebind calls can change the registry.
                VehicleRegistryStore.VehicleRecord reg = VehicleRegistryStore.findByVehicle(vehicle);
                if (reg == null) {
                    String label = vehicle.method_5797() == null ? "" : vehicle.method_5797().getString();
                    reg = VehicleRegistryStore.tryRebindByPlateOrTag(vehicle, label);
                    if (reg == null) {
                        reg = VehicleRegistryStore.tryRebindByProximity(vehicle, resolveAutomobilityDriverUuid(vehicle), 8.0);
                    }
                }
                if (reg == null) {
                    continue;
                }
                String plate = safeText(reg.plateNumber);
                if (plate.isBlank()) {
                    continue;
                }
                String displayTag = safeText(reg.displayTag);
                if (displayTag.isBlank()) {
                    displayTag = plate;
                }
                // Renames only when the text differs, so a matching name is left as is. The
                // nameplate is set visible every pass.
                if (vehicle.method_5797() == null || !displayTag.equals(vehicle.method_5797().getString())) {
                    vehicle.method_5665(class_2561.method_43470(displayTag));
                }
                vehicle.method_5880(true);
            }
        }
    }

    /**
     * Picks the visible, non-spectator player nearest the look line. The starting score of -1 is
     * beaten by any candidate while distance is under 96, since the score is at least 0.92 - 0.02
     * * distance.
     */
    private class_3222 findRoleplayTargetInFront(class_3222 requester, double maxDistance) {
        if (requester == null) {
            return null;
        }
        class_243 eye = requester.method_33571();
        class_243 look = requester.method_5720().method_1029();
        class_3222 best = null;
        double bestScore = -1.0D;

        for (class_3222 candidate : requester.method_51469().method_18456()) {
            if (candidate == null || candidate == requester || candidate.method_7325()) {
                continue;
            }
            double distance = requester.method_5739(candidate);
            if (distance > maxDistance || !requester.method_6057(candidate)) {
                continue;
            }

            class_243 toTarget = candidate.method_5829().method_1005().method_1020(eye);
            double length = toTarget.method_1033();
            // The vector is normalized next, so a target whose box centre sits at the eye position
            // is skipped.
            if (length <= 0.0001D) {
                continue;
            }

            double alignment = look.method_1026(toTarget.method_1029());
            // Alignment is a cosine: 0.92 admits targets within about 23 degrees of the view
            // direction.
            if (alignment < 0.92D) {
                continue;
            }

            // Each block of distance costs 0.02. For example, 0.99 at 5 blocks scores 0.89 and
            // loses to 0.95 at 1 block, which scores 0.93.
            double score = alignment - (distance * 0.02D);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Sends a message and writes an audit entry on each failure. The name comparison ignores case
     * and trims only the supplied name. A null prefix falls back to "[RP]".
     */
    private boolean ensureFrontTargetMatches(class_3222 requester, class_3222 frontTarget, String targetName, String prefix, String auditAction) {
        if (requester == null) {
            return false;
        }
        String safePrefix = prefix == null ? "[RP]" : prefix;
        String safeTarget = targetName == null ? "" : targetName.trim();
        if (frontTarget == null) {
            requester.method_43496(class_2561.method_43470(safePrefix + " Sasaran mesti berada di depan mata."));
            AuditLogger.log(auditAction, requester.method_5477().getString(), safeTarget, "reason=target_not_in_front");
            return false;
        }
        String frontName = frontTarget.method_5477().getString();
        if (!frontName.equalsIgnoreCase(safeTarget)) {
            requester.method_43496(class_2561.method_43470(safePrefix + " Nama sasaran tidak sama dengan player di depan mata: " + frontName));
            AuditLogger.log(auditAction, requester.method_5477().getString(), safeTarget, "reason=front_target_mismatch;front=" + frontName);
            return false;
        }
        return true;
    }

    /**
     * Either use or manage rights on "bengkel" are enough.
     */
    private void sendBengkelVehicleDetect(class_3222 requester, int page, String filter) {
        if (!AgencyPermissionStore.canUseServiceAgency(requester, "bengkel") && !AgencyPermissionStore.canManageServiceAgency(requester, "bengkel")) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "bengkel_detect", "", "", "Access denied: BENGKEL role required."));
            return;
        }
        if (!FabricLoader.getInstance().isModLoaded("automobility")) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "bengkel_detect", "", "", "Automobility tidak dipasang pada server."));
            return;
        }

        int scanRadius = 256;
        String needle = safeText(filter).toLowerCase(Locale.ROOT);
        class_243 origin = requester.method_19538();
        // The box reaches 256 blocks horizontally but only 48 vertically. The distance check below
        // then drops the box corners beyond a 256-block radius.
        class_238 searchBox = requester.method_5829().method_1009(scanRadius, 48.0, scanRadius);
        List<class_1297> vehicles = new ArrayList<>(requester.method_51469().method_8333(requester, searchBox, this::isAutomobilityVehicle));
        // Sorting by squared distance gives the same order as true distance, nearest first.
        vehicles.sort(Comparator.comparingDouble(v -> v.method_19538().method_1025(origin)));

        List<String> lines = new ArrayList<>();
        class_3222 trackedOwner = null;
        for (class_1297 vehicle : vehicles) {
            double distance = vehicle.method_19538().method_1022(origin);
            if (distance > scanRadius) {
                continue;
            }
            VehicleRegistryStore.VehicleRecord reg = VehicleRegistryStore.findByVehicle(vehicle);
            class_2960 key = class_7923.field_41177.method_10221(vehicle.method_5864());
            String typeName = shortVehicleType(key);
            if (reg == null) {
                String label = vehicle.method_5797() == null ? "" : vehicle.method_5797().getString();
                reg = VehicleRegistryStore.tryRebindByPlateOrTag(vehicle, label);
                if (reg == null) {
                    reg = VehicleRegistryStore.tryRebindByProximity(vehicle, resolveAutomobilityDriverUuid(vehicle), 8.0);
                }
            }
            String plate = reg == null ? "UNREGISTERED" : safeText(reg.plateNumber);
            if (plate.isBlank()) {
                plate = "UNREGISTERED";
            }
            String owner = reg == null ? "-" : safeText(reg.ownerName);
            if (owner.isBlank()) {
                owner = "-";
            }
            // The first registered vehicle, in distance order, whose owner is online and is not
            // the requester sets the tracked owner. This happens before the filter, so that
            // vehicle need not appear in the listed page.
            if (trackedOwner == null && reg != null && reg.ownerName != null && !reg.ownerName.isBlank()) {
                class_3222 onlineOwner = requester.method_51469().method_8503().method_3760().method_14566(reg.ownerName);
                if (onlineOwner != null && !onlineOwner.method_5667().equals(requester.method_5667())) {
                    trackedOwner = onlineOwner;
                }
            }
            class_2338 pos = vehicle.method_24515();
            String direction = directionLabel(requester.method_19538(), vehicle.method_19538());
            String status = vehicle.method_5685().isEmpty() ? "IDLE" : "IN_USE";
            String line = typeName + " | plate=" + plate + " | owner=" + owner + " | " + direction + " | " + Math.round(distance) + "m | " + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260() + " | " + status;
            // The filter matches anywhere in the rendered line, so a plate, owner, type,
            // direction, coordinates or status all match.
            if (!needle.isEmpty() && !line.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            lines.add(line);
        }

        int pageSize = 8;
        int total = lines.size();
        // Example with 17 lines: 3 pages. A requested page of 0 becomes 1, and a page of 99
        // becomes 3, giving from=16 and to=17. With no lines there is still one empty page, with
        // from=to=0.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
        int current = Math.min(Math.max(1, page), totalPages);
        int from = (current - 1) * pageSize;
        int to = Math.min(total, from + pageSize);

        StringBuilder entries = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (!entries.isEmpty()) {
                entries.append('\n');
            }
            // Numbering uses the index across the full list, so page 2 starts at #9.
            entries.append("#").append(i + 1).append(" ").append(lines.get(i));
        }

        String status = total == 0
                ? "Tiada kenderaan Automobility dalam radius " + scanRadius + " block (rondaan tetap direkod)."
            : "Detect radius " + scanRadius + " block | guna coords + arah untuk cari di Xaero.";
        // Both duty actions are recorded even when nothing matched, as the status text states.
        recordDailyDutyAction(requester, "bengkel", "patrol_action");
        recordDailyDutyAction(requester, "bengkel", "patrol_report_action");
        if (trackedOwner != null) {
            trackClientVisitTarget(requester, "bengkel", trackedOwner);
        }
        ServerPlayNetworking.send(
                requester,
                new DatabaseRecordPageS2CPayload(
                true,
                "bengkel_detect",
                "Bengkel Detect page " + current + "/" + totalPages + " (matches=" + total + ")",
                entries.toString(),
                    status
                )
        );
    }

    private void sendBengkelVehicleMap(class_3222 requester, String filter) {
        if (!AgencyPermissionStore.canUseServiceAgency(requester, "bengkel") && !AgencyPermissionStore.canManageServiceAgency(requester, "bengkel")) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "bengkel_map", "", "", "Access denied: BENGKEL role required."));
            return;
        }
        if (!FabricLoader.getInstance().isModLoaded("automobility")) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "bengkel_map", "", "", "Automobility tidak dipasang pada server."));
            return;
        }

        // Same cuboid search and radius trim as the detect page. Here distance is measured from
        // the normalized entity.
        int scanRadius = 256;
        String needle = safeText(filter).toLowerCase(Locale.ROOT);
        class_243 origin = requester.method_19538();
        class_238 searchBox = requester.method_5829().method_1009(scanRadius, 48.0, scanRadius);
        List<class_1297> vehicles = new ArrayList<>(requester.method_51469().method_8333(requester, searchBox, this::isAutomobilityVehicle));
        vehicles.sort(Comparator.comparingDouble(v -> v.method_19538().method_1025(origin)));

        List<String> lines = new ArrayList<>();
        for (class_1297 rawVehicle : vehicles) {
            class_1297 vehicle = normalizeAutomobilityVehicleEntity(rawVehicle);
            if (vehicle == null) {
                continue;
            }
            double distance = vehicle.method_19538().method_1022(origin);
            if (distance > scanRadius) {
                continue;
            }
            VehicleRegistryStore.VehicleRecord reg = VehicleRegistryStore.findByVehicle(vehicle);
            if (reg == null) {
                String label = vehicle.method_5797() == null ? "" : vehicle.method_5797().getString();
                reg = VehicleRegistryStore.tryRebindByPlateOrTag(vehicle, label);
                if (reg == null) {
                    reg = VehicleRegistryStore.tryRebindByProximity(vehicle, resolveAutomobilityDriverUuid(vehicle), 8.0);
                }
            }
            class_2960 key = class_7923.field_41177.method_10221(vehicle.method_5864());
            String typeName = shortVehicleType(key);
            String plate = reg == null ? "UNREGISTERED" : safeText(reg.plateNumber);
            if (plate.isBlank()) {
                plate = "UNREGISTERED";
            }
            String owner = reg == null ? "-" : safeText(reg.ownerName);
            if (owner.isBlank()) {
                owner = "-";
            }
            String status = vehicle.method_5685().isEmpty() ? "IDLE" : "IN_USE";
            class_2338 pos = vehicle.method_24515();
            // Each entry is a single line of semicolon-separated key=value fields.
            String entry = "plate=" + plate
                    + ";owner=" + owner
                    + ";type=" + typeName
                    + ";x=" + pos.method_10263()
                    + ";y=" + pos.method_10264()
                    + ";z=" + pos.method_10260()
                    + ";distance=" + Math.round(distance)
                    + ";status=" + status;
            if (needle.isEmpty() || entry.toLowerCase(Locale.ROOT).contains(needle)) {
                lines.add(entry);
            }
            // Checked after adding, so at most 96 entries are sent. Because the list is sorted,
            // the vehicles dropped are the farthest.
            if (lines.size() >= 96) {
                break;
            }
        }

        recordDailyDutyAction(requester, "bengkel", "patrol_action");
        String status = lines.isEmpty()
                ? "Tiada kenderaan dalam radius " + scanRadius + " block."
                : "Map live radius " + scanRadius + " block. Titik ikut posisi semasa.";
        ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(
                true,
                "bengkel_map",
                "Bengkel Vehicle Map (count=" + lines.size() + ")",
                String.join("\n", lines),
                status
        ));
    }

    /**
     * The towOnly flag selects the page id and the title; the records and the filtering do not
     * depend on it.
     */
    private void sendBengkelVehicleHistory(class_3222 requester, int page, String filter, boolean towOnly) {
        if (!AgencyPermissionStore.canUseServiceAgency(requester, "bengkel") && !AgencyPermissionStore.canManageServiceAgency(requester, "bengkel")) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, towOnly ? "bengkel_towed" : "bengkel_history", "", "", "Access denied: BENGKEL role required."));
            return;
        }

        String needle = safeText(filter).toLowerCase(Locale.ROOT);
        List<VehicleRegistryStore.VehicleRecord> records = new ArrayList<>(VehicleRegistryStore.listRecords());
        // Newest registration first. Null records sort as time 0 and are skipped in the loop.
        records.sort(Comparator.comparingLong((VehicleRegistryStore.VehicleRecord r) -> r == null ? 0L : r.registeredAtMs).reversed());

        List<String> lines = new ArrayList<>();
        for (VehicleRegistryStore.VehicleRecord record : records) {
            if (record == null) {
                continue;
            }
            // Owner falls back from name to UUID text and then to "-".
            String owner = safeText(record.ownerName);
            if (owner.isBlank()) {
                owner = safeText(record.ownerUuid);
            }
            if (owner.isBlank()) {
                owner = "-";
            }
            String plate = safeText(record.plateNumber);
            if (plate.isBlank()) {
                plate = "UNREGISTERED";
            }
            String type = shortVehicleType(class_2960.method_12829(safeText(record.entityTypeId)));
            String location = compactUiValue(safeText(record.dimensionId), 16)
                    + "@"
                    + (int) Math.round(record.lastX)
                    + ","
                    + (int) Math.round(record.lastY)
                    + ","
                    + (int) Math.round(record.lastZ);
            // Each record searches every level by UUID, so the cost is records times levels on
            // every request.
            boolean exists = isVehicleEntityOnline(requester.method_5682(), record.vehicleUuid);
            String state = exists ? "ACTIVE" : "MISSING";
            String line = type
                    + " | plate=" + compactUiValue(plate, 12)
                    + " | owner=" + compactUiValue(owner, 14)
                    + " | state=" + state
                    + " | last=" + location;
            if (!needle.isEmpty() && !line.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            lines.add(line);
        }

        int pageSize = 8;
        int total = lines.size();
        int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
        int current = Math.min(Math.max(1, page), totalPages);
        int from = (current - 1) * pageSize;
        int to = Math.min(total, from + pageSize);
        StringBuilder entries = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (!entries.isEmpty()) {
                entries.append('\n');
            }
            entries.append("#").append(i + 1).append(" ").append(lines.get(i));
        }

        String summary = (towOnly ? "Bengkel Towed" : "Bengkel History")
                + " page " + current + "/" + totalPages
                + " (matches=" + total + ")";
        String status = total == 0
                ? "Tiada rekod kenderaan untuk page/filter ini."
                : "Rekod owner/plate disimpan dari daftar JPJ; state=MISSING biasanya kereta sudah hilang/disamble.";
        ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(
                true,
                towOnly ? "bengkel_towed" : "bengkel_history",
                summary,
                entries.toString(),
                status
        ));
    }

    /**
     * A blank or unparsable UUID returns false instead of throwing. Every level is searched, not
     * only the recorded dimension.
     */
    private boolean isVehicleEntityOnline(MinecraftServer server, String rawVehicleUuid) {
        if (server == null) {
            return false;
        }
        String text = rawVehicleUuid == null ? "" : rawVehicleUuid.trim();
        if (text.isBlank()) {
            return false;
        }
        UUID vehicleId;
        try {
            vehicleId = UUID.fromString(text);
        } catch (Exception ignored) {
            return false;
        }
        for (class_3218 level : server.method_3738()) {
            if (level != null && level.method_14190(vehicleId) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "tow_truck" gives "Tow Truck". Repeated underscores produce empty parts, which are
     * skipped. A path made only of underscores is returned unchanged. A null key, such as an id
     * that failed to parse, gives "Vehicle".
     */
    private String shortVehicleType(class_2960 key) {
        if (key == null) {
            return "Vehicle";
        }
        String path = key.method_12832();
        if (path == null || path.isBlank()) {
            return "Vehicle";
        }
        String[] parts = path.split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.isEmpty() ? path : out.toString();
    }

    private String directionLabel(class_243 from, class_243 to) {
        double dx = to.field_1352 - from.field_1352;
        double dz = to.field_1350 - from.field_1350;
        // The result of atan2 lies in (-180, 180]. Negative angles are shifted by 360 so the angle
        // falls in [0, 360).
        double angle = Math.toDegrees(Math.atan2(-dx, dz));
        if (angle < 0.0D) {
            angle += 360.0D;
        }
        String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Each sector spans 45 degrees. The mask wraps the top: 350 degrees rounds to 8, and 8 & 7
        // = 0, the same entry as 0 degrees.
        int index = (int) Math.round(angle / 45.0D) & 7;
        return dirs[index];
    }

    /**
     * Returns the first player passenger's UUID. With no player aboard it returns an empty string,
     * never null.
     */
    private String resolveAutomobilityDriverUuid(class_1297 vehicle) {
        if (vehicle == null) {
            return "";
        }
        for (class_1297 passenger : vehicle.method_5685()) {
            if (passenger instanceof class_3222 sp) {
                return sp.method_5667().toString();
            }
        }
        return "";
    }

}
