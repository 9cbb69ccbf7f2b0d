package com.obvevia.idcardm;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.net.WantedNoticeS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.profile.PlayerProfileStore;
import com.obvevia.idcardm.store.VehicleRegistryStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {
	/**
	 * Keyed by viewer UUID and shared by the summary and personal pushes, so whichever was sent
	 * last owns the slot. A personal push therefore breaks the dedupe of the next summary for that
	 * player. Entries are never removed here.
	 */
	private static final Map<UUID, WantedPushState> LAST_WANTED_PUSH = new HashMap<>();
	private static final Set<UUID> NAMETAG_RPNAME_PLAYERS = new HashSet<>();
	private record WantedPushState(long sentAtMs, String signature) {}

	public static final class_1792 VEHICLE_PACKER = (class_1792) class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "vehicle_packer"),
			new class_1792(new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 VEHICLE_PACKER_BENGKEL = (class_1792) class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "vehicle_packer_bengkel"),
			new class_1792(new class_1792.class_1793().method_7889(1))
	);

	/**
	 * Players in NAMETAG_RPNAME_PLAYERS bypass the config. Everyone else has the name cleared when
	 * the setting is off.
	 */
	private void applyNameTag(class_3222 player, String rpName) {
		if (player == null) return;
		// Player dalam senarai ini SELALU paparkan RPName (tak ikut config replaceNametagWithRpName)
		if (NAMETAG_RPNAME_PLAYERS.contains(player.method_5667())) {
			String forced = rpName == null ? "" : rpName.trim();
			// A null or blank RP name falls back to the profile name.
			if (forced.isBlank()) forced = player.method_7334().getName();
			player.method_5665(class_2561.method_43470(forced));
			player.method_5880(true);
			return;
		}

		// Player-player lain ikut setting config
		boolean enabled = RuntimeConfigStore.snapshot().replaceNametagWithRpName();
		if (!enabled) {
			player.method_5665(null);
			player.method_5880(false);
			return;
		}
		String value = rpName == null ? "" : rpName.trim();
		if (value.isBlank()) value = player.method_7334().getName();
		player.method_5665(class_2561.method_43470(value));
		player.method_5880(true);
	}

	/**
	 * Checks run from cheapest to costliest. Any existing "id" card or any online JPN staff stops
	 * auto-issue.
	 */
	private void tryAutoIssueIdCard(class_3222 player, PlayerProfileStore.ProfileSnapshot snapshot, boolean fromOnboarding) {
		if (player == null || snapshot == null) return;
		RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
		if (!cfg.autoIssueIdWhenNoJpn()) return;
		if (!PlayerProfileStore.isComplete(snapshot)) return;
		if (CardStore.getForPlayer(player, "id") != null) return;

		MinecraftServer server = player.method_51469().method_8503();
		if (hasOnlineJpn(server)) return;

		if (cfg.requireGuidebookForAutoIssue() && !hasWrittenBook(player)) {
			// Only onboarding explains the missing guidebook; other callers skip silently.
			if (fromOnboarding) {
				player.method_43496(class_2561.method_43470("[IDCardM] Auto-IC perlukan guidebook. Guna /idcardm guidebook dulu."));
			}
			return;
		}

		// The card item is given before its fields are written.
		String idCardId = CardStore.createOrReplaceCardFor(player, "id");
		player.method_31548().method_7394(CardStore.createCardItem(idCardId));
		Map<String, String> autoIdUpdates = new LinkedHashMap<>();
		autoIdUpdates.put("name", snapshot.rpName());
		autoIdUpdates.put("birthday", snapshot.birthday());
		autoIdUpdates.put("nationality", snapshot.nationality());
		autoIdUpdates.put("height_cm", snapshot.heightCm());
		autoIdUpdates.put("criminal_record", "clear");
		CardStore.setFieldsForPlayer(player, "id", autoIdUpdates);
		player.method_43496(class_2561.method_43470("[JPN AUTO] IC dibuat automatik kerana tiada staff JPN online."));
	}

	private boolean hasOnlineJpn(MinecraftServer server) {
		if (server == null) return false;
		for (class_3222 online : server.method_3760().method_14571()) {
			if (AgencyPermissionStore.canUseJpn(online)) return true;
		}
		return false;
	}

	private boolean hasWrittenBook(class_3222 player) {
		// Only stacks in field_7547 are checked, and either of the two book items counts.
		for (class_1799 stack : player.method_31548().field_7547) {
			if (stack.method_7960()) continue;
			if (stack.method_7909() == class_1802.field_8360 || stack.method_7909() == class_1802.field_8674) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When the overlay is disabled an empty payload is sent so the client clears any shown notice.
	 * Otherwise both pushes are forced past the dedupe.
	 */
	private void syncWantedNotice(class_3222 player) {
		RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
		if (!cfg.enableWantedOverlay()) {
			ServerPlayNetworking.send(player, new WantedNoticeS2CPayload(false, "", "", ""));
			return;
		}
		sendWantedSummaryTo(player.method_51469().method_8503(), player, "", true);
		sendPersonalWantedGuidance(player, "", true);
	}

	private void broadcastWantedSummary(MinecraftServer server, String setBy) {
		if (server == null) return;
		for (class_3222 online : server.method_3760().method_14571()) {
			sendWantedSummaryTo(server, online, setBy, false);
		}
	}

	private void sendWantedSummaryTo(MinecraftServer server, class_3222 viewer, String setBy, boolean force) {
		if (server == null || viewer == null) return;
		List<class_3222> wantedPlayers = new ArrayList<>();
		for (class_3222 online : server.method_3760().method_14571()) {
			IdCardData idCard = CardStore.getForPlayer(online, "id");
			if (idCard == null) continue;
			// The flag is trimmed and lowercased, so " Wanted " also matches.
			String flag = idCard.fields.getOrDefault("police_flag", "").trim().toLowerCase(Locale.ROOT);
			if (flag.equals("wanted")) wantedPlayers.add(online);
		}
		if (wantedPlayers.isEmpty()) {
			WantedPushState last = LAST_WANTED_PUSH.get(viewer.method_5667());
			// An empty notice is deduped with no time limit. After "NONE" is stored, non-forced
			// empty states send nothing until another signature replaces it.
			if (!force && last != null && last.signature().equals("NONE")) {
				return;
			}
			ServerPlayNetworking.send(viewer, new WantedNoticeS2CPayload(false, "", "", ""));
			LAST_WANTED_PUSH.put(viewer.method_5667(), new WantedPushState(System.currentTimeMillis(), "NONE"));
			return;
		}
		String wantedSignature = buildWantedSignature(wantedPlayers);
		if (!force) {
			WantedPushState last = LAST_WANTED_PUSH.get(viewer.method_5667());
			long now = System.currentTimeMillis();
			// The same wanted set within 5000 ms is skipped. After that it is resent even if
			// nothing changed.
			if (last != null && last.signature().equals(wantedSignature) && now - last.sentAtMs() < 5000L) {
				return;
			}
		}
		// At most three players are listed. With 5 wanted this gives three lines plus "+2 lagi".
		int limit = Math.min(3, wantedPlayers.size());
		StringBuilder details = new StringBuilder();
		details.append("MODE: GLOBAL\n");
		details.append("TOTAL: ").append(wantedPlayers.size()).append("\n");
		for (int i = 0; i < limit; i++) {
			class_3222 wanted = wantedPlayers.get(i);
			String rp = wanted.method_5477().getString();
			IdCardData card = CardStore.getForPlayer(wanted, "id");
			if (card != null) {
				String fromCard = card.fields.getOrDefault("name", "").trim();
				if (!fromCard.isBlank()) rp = fromCard;
			}
			// The first column is always the game name; the second is the card name when that is
			// not blank.
			details.append("- ").append(wanted.method_5477().getString())
				.append(" / ").append(rp)
				.append(" | ").append(formatWantedLevel(parseWantedLevel(card))).append("\n");
		}
		if (wantedPlayers.size() > limit) {
			details.append("+").append(wantedPlayers.size() - limit).append(" lagi");
		}
		if (setBy != null && !setBy.isBlank()) {
			details.append("\nBY: ").append(setBy);
		}
		// The trim drops the trailing newline left when there is no overflow line and no BY line.
		ServerPlayNetworking.send(viewer, new WantedNoticeS2CPayload(true, "", "WANTED ALERT", details.toString().trim()));
		LAST_WANTED_PUSH.put(viewer.method_5667(), new WantedPushState(System.currentTimeMillis(), wantedSignature));
		// Penonton yang bukan wanted dapat panduan cara tutup overlay.
		if (!isPlayerWanted(viewer)) {
			sendWantedOverlayCloseGuide(viewer);
		}
	}

	private void broadcastWantedNoIcNotice(MinecraftServer server, String targetName, String setBy, int wantedLevel) {
		if (server == null || targetName == null || targetName.isBlank()) return;
		StringBuilder details = new StringBuilder();
		details.append("MODE: GLOBAL\n");
		details.append("TOTAL: 1\n");
		details.append("- ").append(targetName.trim()).append(" / No IC | ").append(formatWantedLevel(wantedLevel));
		if (setBy != null && !setBy.isBlank()) details.append("\nBY: ").append(setBy.trim());
		for (class_3222 online : server.method_3760().method_14571()) {
			// Goes to every online player with no signature check and no LAST_WANTED_PUSH update.
			ServerPlayNetworking.send(online, new WantedNoticeS2CPayload(true, "", "WANTED ALERT", details.toString()));
		}
	}

	/**
	 * Sorted "name:level" pairs, lowercased, so the order of the online list does not matter. For
	 * example "alice:2,bob:0". A level change alone produces a new signature.
	 */
	private String buildWantedSignature(List<class_3222> wantedPlayers) {
		List<String> names = new ArrayList<>();
		for (class_3222 p : wantedPlayers) {
			IdCardData idCard = CardStore.getForPlayer(p, "id");
			names.add(p.method_5477().getString().toLowerCase(Locale.ROOT) + ":" + parseWantedLevel(idCard));
		}
		names.sort(String::compareTo);
		return String.join(",", names);
	}

	private String buildWantedDetails(class_3222 player, String setBy) {
		String mcName = player.method_5477().getString();
		String rpName = mcName;
		IdCardData idCard = CardStore.getForPlayer(player, "id");
		if (idCard != null) {
			String fromCard = idCard.fields.getOrDefault("name", "").trim();
			if (!fromCard.isBlank()) rpName = fromCard;
		}
		StringBuilder details = new StringBuilder();
		details.append("USERNAME: ").append(mcName)
			.append("\nRP: ").append(rpName)
			.append("\nLEVEL: ").append(formatWantedLevel(parseWantedLevel(idCard)))
			.append("\nGUIDE1: Pergi ke Kaunter POLIS untuk serah diri.")
			.append("\nGUIDE2: Jika mahu bantuan, pilih 'Panggil Peguam' di kaunter.");
		if (setBy != null && !setBy.isBlank()) details.append("\nBY: ").append(setBy.trim());
		return details.toString();
	}

	private void sendPersonalWantedGuidance(class_3222 player, String setBy, boolean force) {
		// Does nothing for players who are not wanted.
		if (player == null || !isPlayerWanted(player)) return;
		// Includes the UUID, so it can never equal a summary signature or "NONE".
		String signature = "SELF:" + player.method_5667() + ":" + parseWantedLevel(CardStore.getForPlayer(player, "id"));
		if (!force) {
			WantedPushState last = LAST_WANTED_PUSH.get(player.method_5667());
			long now = System.currentTimeMillis();
			if (last != null && last.signature().equals(signature) && now - last.sentAtMs() < 5000L) {
				return;
			}
		}
		ServerPlayNetworking.send(player, new WantedNoticeS2CPayload(true, player.method_5667().toString(), "WANTED ALERT", buildWantedDetails(player, setBy)));
		LAST_WANTED_PUSH.put(player.method_5667(), new WantedPushState(System.currentTimeMillis(), signature));
		sendWantedGuidanceChat(player);
	}

	private void sendWantedGuidanceChat(class_3222 player) {
		if (player == null) return;
		player.method_43496(class_2561.method_43470("[POLIS] Anda berstatus wanted. Pergi ke Kaunter POLIS untuk serah diri."));
		player.method_43496(class_2561.method_43470("[MAHKAMAH] Jika mahu bantuan guaman, pilih 'Panggil Peguam' di Kaunter POLIS."));
	}

	private void sendWantedOverlayCloseGuide(class_3222 player) {
		if (player == null) return;
		player.method_43496(class_2561.method_43470("[WANTED] Ini notis server. Tekan T untuk buka chat. Klik X pada overlay atau buka inventori untuk tutup paparan di skrin."));
	}

	/**
	 * Clamped to 0..5. Missing or unparsable values give 0. For example "7" gives 5, "-1" gives 0
	 * and "abc" gives 0.
	 */
	private int parseWantedLevel(IdCardData idCard) {
		if (idCard == null || idCard.fields == null) return 0;
		try {
			return Math.max(0, Math.min(5, Integer.parseInt(idCard.fields.getOrDefault("wanted_level", "0").trim())));
		} catch (Exception ignored) {
			return 0;
		}
	}

	/**
	 * For example 3 gives "level=*** (3/5)" and 0 or less gives "level=0/5".
	 */
	private String formatWantedLevel(int wantedLevel) {
		int level = Math.max(0, Math.min(5, wantedLevel));
		if (level <= 0) return "level=0/5";
		return "level=" + "*".repeat(level) + " (" + level + "/5)";
	}

	/**
	 * Looks 8 blocks along the view from the eye. The search box grows by 2 and each hitbox by
	 * 0.35, and the closest intersection wins. Returns null when the mod is not loaded.
	 */
	private class_1297 findAutomobilityVehicleInFront(class_3222 player) {
		if (player == null || !FabricLoader.getInstance().isModLoaded("automobility")) return null;
		class_243 eye = player.method_33571();
		class_243 end = eye.method_1019(player.method_5720().method_1021(8.0));
		class_238 searchBox = player.method_5829().method_18804(player.method_5720().method_1021(8.0)).method_1014(2.0);
		class_1297 best = null;
		double bestDistance = Double.MAX_VALUE;
		for (class_1297 entity : player.method_51469().method_8333(player, searchBox, this::isAutomobilityVehicle)) {
			Optional<class_243> hit = entity.method_5829().method_1014(0.35).method_992(eye, end);
			if (hit.isEmpty()) continue;
			double distance = eye.method_1025(hit.get());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = entity;
			}
		}
		return best;
	}

	/**
	 * Any entity type registered under the "automobility" namespace counts, compared
	 * case-insensitively.
	 */
	private boolean isAutomobilityVehicle(class_1297 entity) {
		if (entity == null) return false;
		class_2960 key = class_7923.field_41177.method_10221(entity.method_5864());
		return key != null && "automobility".equalsIgnoreCase(key.method_12836());
	}

	/**
	 * Returns null for anything outside the automobility namespace. It prefers method_5668 when
	 * that is also such a vehicle, and otherwise climbs parents while they stay in the namespace.
	 */
	private class_1297 normalizeAutomobilityVehicleEntity(class_1297 entity) {
		if (entity == null || !isAutomobilityVehicle(entity)) return null;

		class_1297 root = entity.method_5668();
		if (root != null && isAutomobilityVehicle(root)) return root;

		// Naik rantai kenderaan sebagai fallback
		class_1297 current = entity;
		int guard = 0;
		// Caps the climb at 8 steps so a long or cyclic chain cannot loop forever.
		while (current.method_5854() != null && guard++ < 8) {
			class_1297 parent = current.method_5854();
			if (!isAutomobilityVehicle(parent)) break;
			current = parent;
		}
		return current;
	}

	/**
	 * Returns false when the click is not a packer use on a vehicle. Every refusal after those
	 * checks returns true after messaging the player.
	 */
	private boolean tryPackAutomobilityVehicle(class_3222 player, class_1297 rawEntity, class_1268 hand) {
		if (player == null || rawEntity == null || !FabricLoader.getInstance().isModLoaded("automobility")) return false;
		class_1799 stack = player.method_5998(hand);
		if (!isVehiclePackerStack(stack)) return false;
		boolean bengkelMaster = isBengkelVehiclePackerStack(stack);
		// The Bengkel packer needs either the use or the manage permission for "bengkel".
		if (bengkelMaster
			&& !AgencyPermissionStore.canUseServiceAgency(player, "bengkel")
			&& !AgencyPermissionStore.canManageServiceAgency(player, "bengkel")) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Item ini khas staff Bengkel."));
			return true;
		}
		class_1297 vehicle = normalizeAutomobilityVehicleEntity(rawEntity);
		if (vehicle == null) return false;
		// Refuses while anything rides the vehicle, so riders are never discarded with it.
		if (vehicle.method_5642() != null || !vehicle.method_5685().isEmpty()) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Turunkan semua penumpang dulu sebelum pack."));
			return true;
		}
		// A packer holds one vehicle, so a filled stack is refused.
		if (vehiclePackerData(stack) != null) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Vehicle Packer sudah berisi. Letak kenderaan dulu."));
			return true;
		}
		class_2960 typeKey = class_7923.field_41177.method_10221(vehicle.method_5864());
		if (typeKey == null) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Gagal pack: jenis kenderaan tidak sah."));
			return true;
		}
		VehicleRegistryStore.VehicleRecord reg = VehicleRegistryStore.findByVehicle(vehicle);
		if (reg == null) {
			String currentLabel = vehicle.method_5797() == null ? "" : vehicle.method_5797().getString();
			reg = VehicleRegistryStore.tryRebindByPlateOrTag(vehicle, currentLabel);
		}
		String plate = reg == null ? "" : safeText(reg.plateNumber);
		String label = reg == null ? "" : safeText(reg.displayTag);
		// The label falls back in turn to the registry tag, the entity's current name, the plate,
		// and then the type path.
		if (label.isBlank()) label = vehicle.method_5797() == null ? "" : vehicle.method_5797().getString();
		if (label.isBlank()) label = plate;
		if (label.isBlank()) label = typeKey.method_12832();

		class_2487 packed = new class_2487();
		packed.method_10582("type", typeKey.toString());
		packed.method_10582("plate", plate);
		packed.method_10582("label", label);
		// The packed data is written to the stack before method_31472 runs on the vehicle.
		saveVehiclePackerPackedData(stack, packed);
		clearVehiclePackerBindData(stack);
		refreshVehiclePackerDisplayName(stack);
		vehicle.method_31472();
		// The cooldown is set on the item, so it covers every stack of this packer item.
		player.method_7357().method_7906(stack.method_7909(), 10);
		player.method_43496(class_2561.method_43470("[VEHICLE] Kenderaan dipack jadi satu item."));
		AuditLogger.log("vehicle_pack", player.method_5477().getString(), "", "type=" + typeKey + ";plate=" + plate + ";label=" + trimWords(label, 6));
		return true;
	}

	private boolean tryUnpackAutomobilityVehicle(class_3222 player, class_1937 world, class_2338 clickedPos, class_2350 face, class_1268 hand) {
		// Runs only when field_9236 is false on the world.
		if (player == null || world == null || world.field_9236) return false;
		if (!FabricLoader.getInstance().isModLoaded("automobility")) return false;
		class_1799 stack = player.method_5998(hand);
		if (!isVehiclePackerStack(stack)) return false;
		boolean bengkelMaster = isBengkelVehiclePackerStack(stack);
		if (bengkelMaster
			&& !AgencyPermissionStore.canUseServiceAgency(player, "bengkel")
			&& !AgencyPermissionStore.canManageServiceAgency(player, "bengkel")) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Item ini khas staff Bengkel."));
			return true;
		}
		class_2487 packed = vehiclePackerData(stack);
		// An empty packer returns false and leaves the click unhandled here.
		if (packed == null) return false;

		String typeId = safeText(packed.method_10558("type"));
		String plate = safeText(packed.method_10558("plate"));
		String label = safeText(packed.method_10558("label"));
		class_2960 typeKey = class_2960.method_12829(typeId);
		if (typeKey == null) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Data pack rosak: type tidak sah."));
			return true;
		}
		class_1299<?> entityType = class_7923.field_41177.method_10223(typeKey);
		if (entityType == null) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Jenis kenderaan tidak dijumpai: " + typeId));
			return true;
		}

		// Spawns in the block next to the clicked face, using field_11036 when no face is given,
		// centred and raised 0.1.
		class_2338 spawnPos = clickedPos.method_10093(face == null ? class_2350.field_11036 : face);
		class_1297 spawned = entityType.method_5883(world);
		if (spawned == null) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Gagal cipta kenderaan dari pack."));
			return true;
		}
		spawned.method_5808(spawnPos.method_10263() + 0.5, spawnPos.method_10264() + 0.1, spawnPos.method_10260() + 0.5, player.method_36454(), 0.0f);
		// The space check and spawn failures return before the stack is cleared, so the vehicle
		// stays stored in the packer.
		if (!world.method_8587(spawned, spawned.method_5829())) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Ruang sempit. Cari tempat lapang untuk unpack."));
			return true;
		}
		if (!world.method_8649(spawned)) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Gagal letak kenderaan."));
			return true;
		}

		// Normalize root vehicle entity for reliable registry binding.
		class_1297 vehicle = normalizeAutomobilityVehicleEntity(spawned);
		if (vehicle == null) vehicle = spawned;
		// The display tag falls back from label to plate, then to "VEHICLE".
		String displayTag = label.isBlank() ? (plate.isBlank() ? "VEHICLE" : plate) : label;
		vehicle.method_5665(class_2561.method_43470(displayTag));
		vehicle.method_5880(true);
		// Tries the plate first, then the display tag. With a blank plate both keys are the same,
		// so the second call repeats the first.
		String rebindKey = plate.isBlank() ? displayTag : plate;
		VehicleRegistryStore.VehicleRecord rebound = VehicleRegistryStore.tryRebindByPlateOrTag(vehicle, rebindKey);
		if (rebound == null) {
			VehicleRegistryStore.tryRebindByPlateOrTag(vehicle, displayTag);
		}

		// Only reached after a successful spawn, which empties the packer.
		clearVehiclePackerData(stack);
		clearVehiclePackerBindData(stack);
		refreshVehiclePackerDisplayName(stack);
		player.method_7357().method_7906(stack.method_7909(), 10);
		player.method_43496(class_2561.method_43470("[VEHICLE] Kenderaan dilepaskan dari Vehicle Packer."));
		AuditLogger.log("vehicle_unpack", player.method_5477().getString(), "", "type=" + typeId + ";plate=" + plate + ";label=" + trimWords(displayTag, 6));
		return true;
	}

	private boolean isVehiclePackerStack(class_1799 stack) {
		return stack != null
			&& !stack.method_7960()
			&& (stack.method_31574(VEHICLE_PACKER) || stack.method_31574(VEHICLE_PACKER_BENGKEL));
	}

}
