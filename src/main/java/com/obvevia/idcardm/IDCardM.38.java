package com.obvevia.idcardm;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.core.MasterPlayerRecordStore;
import com.obvevia.idcardm.net.BroadcastActionC2SPayload;
import com.obvevia.idcardm.net.DailyDutyActionC2SPayload;
import com.obvevia.idcardm.net.ElectionActionC2SPayload;
import com.obvevia.idcardm.net.JpjCreateLicenseC2SPayload;
import com.obvevia.idcardm.net.JpjRegisterVehicleC2SPayload;
import com.obvevia.idcardm.net.JpnRegisterBusinessLicenseC2SPayload;
import com.obvevia.idcardm.net.JpnRegisterCitizenC2SPayload;
import com.obvevia.idcardm.net.JpnRegisterMarriageC2SPayload;
import com.obvevia.idcardm.net.JpnReissueCardC2SPayload;
import com.obvevia.idcardm.net.MedicOperationC2SPayload;
import com.obvevia.idcardm.net.MprkTrashActionC2SPayload;
import com.obvevia.idcardm.net.PokemonCreateGymLeaderC2SPayload;
import com.obvevia.idcardm.net.PunchCardAdminActionC2SPayload;
import com.obvevia.idcardm.net.RealEstateRegisterHouseCardC2SPayload;
import com.obvevia.idcardm.net.RenewLicenseExpiryC2SPayload;
import com.obvevia.idcardm.net.ShiftBoardActionC2SPayload;
import com.obvevia.idcardm.net.StruggleQuicktimeInputC2SPayload;
import com.obvevia.idcardm.net.TaxStatusQueryC2SPayload;
import com.obvevia.idcardm.net.TeleportTerminalAdminActionC2SPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.profile.PlayerProfileStore;
import com.obvevia.idcardm.store.DiscordWebhookStore;
import com.obvevia.idcardm.store.VehicleRegistryStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Server-side handlers for client-to-server payloads. The full handlers follow one order:
 * permission check, trimmed target name, target lookup, card write, master record sync, receipts,
 * duty tracking, audit log. Each rejection returns early with a message and, in most handlers, a
 * "_denied" audit entry.
 */
public class IDCardM implements ModInitializer {

	/**
	 * Replaces the target's ID card and hands them a new card item, carrying over the old fields
	 * except mc_username, plus the old photo.
	 */
	private void onJpnReissueCard(JpnReissueCardC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		if (!AgencyPermissionStore.canUseJpn(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: JPN role required."));
			AuditLogger.log("reissue_id_denied", requester.method_5477().getString(), payload.targetPlayerName(),
					"reason=need_jpn");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		if (targetName.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Target player name is required."));
			AuditLogger.log("reissue_id_denied", requester.method_5477().getString(), "", "reason=missing_target");
			return;
		}
		// A null result means no player matched the trimmed name, and the request stops here.
		class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("reissue_id_denied", requester.method_5477().getString(), targetName,
					"reason=target_not_found");
			return;
		}
		// Keep the old card's fields and photo so they can be copied onto the new card
		IdCardData existing = CardStore.getForPlayer(target, "id");
		// This snapshot must be taken before createOrReplaceCardFor below, so it reflects the card
		// as it stood before the reissue. The fields go into a new HashMap, so the loop below
		// works on a separate map.
		Map<String, String> preservedFields = existing == null ? Map.of() : new HashMap<>(existing.fields);
		String preservedPhoto = existing == null ? "" : existing.photoUrl;
		String idCardId = CardStore.createOrReplaceCardFor(target, "id");
		target.method_31548().method_7394(CardStore.createCardItem(idCardId));
		Map<String, String> reissueUpdates = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : preservedFields.entrySet()) {
			String key = entry.getKey();
			// mc_username is not copied over from the old card
			if (key != null && !key.isBlank() && !key.equalsIgnoreCase("mc_username")) {
				String value = entry.getValue() == null ? "" : entry.getValue();
				reissueUpdates.put(key, value);
			}
		}
		CardStore.setFieldsForPlayer(target, "id", reissueUpdates);
		// A blank old photo is not written, so the new card keeps the photo it was created with.
		if (preservedPhoto != null && !preservedPhoto.isBlank()) {
			CardStore.setPhotoUrlForPlayer(target, "id", preservedPhoto);
		}
		// Runs after every card write so the master record sees the final fields and photo.
		MasterPlayerRecordStore.syncFromExistingStores(target);
		sendAgencyReceipt(requester, target, "[JPN]", "Reissue IC", "Kad IC berjaya diganti untuk " + targetName + ".");
		recordDailyDutyAction(requester, "jpn", "citizen_action");
		trackClientVisitTarget(requester, "jpn", target);
		AuditLogger.log("reissue_id", requester.method_5477().getString(), targetName,
				"had_existing=" + (existing != null) + ";card_id=" + idCardId);
		// The webhook is sent only when JPN events are enabled, after the audit entry is written.
		if (DiscordWebhookStore.sendJpnEvents()) {
			sendDiscordWebhook("[JPN] Reissue IC\nPegawai: " + requester.method_5477().getString() + "\nTarget: "
					+ targetName + "\nHad Existing: " + (existing != null ? "Ya" : "Tidak"));
		}
	}

	private void onRealEstateRegisterHouseCard(RealEstateRegisterHouseCardC2SPayload payload,
			ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleRealEstateRegisterHouseCard(requester, payload);
	}

	private void onJpnRegisterBusinessLicense(JpnRegisterBusinessLicenseC2SPayload payload,
			ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleJpnRegisterBusinessLicense(requester, payload);
	}

	private void onJpnRegisterMarriage(JpnRegisterMarriageC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleJpnRegisterMarriage(requester, payload);
	}

	/**
	 * Issues a new ID card to the target. The name and job come only from the form, and birthday,
	 * nationality and height may fall back to the stored profile.
	 */
	private void onJpnRegisterCitizen(JpnRegisterCitizenC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		if (!AgencyPermissionStore.canUseJpn(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: JPN role required."));
			AuditLogger.log("register_citizen_denied", requester.method_5477().getString(), payload.targetPlayerName(),
					"reason=need_jpn");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		String citizenName = payload.citizenDisplayName().trim();
		String job = payload.job().trim();
		String birthday = payload.birthday().trim();
		String nationality = payload.nationality().trim();
		String heightCm = payload.heightCm().trim();
		if (targetName.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Target player name is required."));
			AuditLogger.log("register_citizen_denied", requester.method_5477().getString(), "", "reason=missing_target");
			return;
		}
		class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("register_citizen_denied", requester.method_5477().getString(), targetName,
					"reason=target_not_found");
			return;
		}
		// Every registration hands the target a new card item, even if they already hold an ID.
		String idCardId = CardStore.createOrReplaceCardFor(target, "id");
		target.method_31548().method_7394(CardStore.createCardItem(idCardId));
		Map<String, String> idUpdates = new LinkedHashMap<>();
		if (!citizenName.isEmpty()) {
			idUpdates.put("name", citizenName);
		}
		if (!job.isEmpty()) {
			idUpdates.put("job", job);
		}
		// Fields left empty in the form fall back to the stored profile
		PlayerProfileStore.ProfileSnapshot profile = PlayerProfileStore.findByPlayerName(requester.method_51469()
				.method_8503(), targetName);
		// Each value prefers the form, then the stored profile, then empty. An invalid typed value
		// is cleared below and does not fall back to the profile: typed height "abc" with a
		// profile height of "170" ends up empty, not "170".
		String birthdayFinal = !birthday.isEmpty() ? birthday : profile == null ? "" : profile.birthday();
		String nationalityFinal = !nationality.isEmpty() ? nationality : profile == null ? "" : profile.nationality();
		String heightFinal = !heightCm.isEmpty() ? heightCm : profile == null ? "" : profile.heightCm();
		// Only birthday and height are validated; nationality is passed through as typed or
		// stored.
		if (!birthdayFinal.isEmpty() && !PlayerProfileStore.isValidBirthday(birthdayFinal)) {
			birthdayFinal = "";
		}
		if (!heightFinal.isEmpty() && !PlayerProfileStore.isValidHeight(heightFinal)) {
			heightFinal = "";
		}
		if (!birthdayFinal.isEmpty()) {
			idUpdates.put("birthday", birthdayFinal);
		}
		if (!nationalityFinal.isEmpty()) {
			idUpdates.put("nationality", nationalityFinal);
		}
		if (!heightFinal.isEmpty()) {
			idUpdates.put("height_cm", heightFinal);
		}
		// The profile is rewritten only when the officer typed a birthday, nationality or height;
		// a name or job alone leaves it untouched. The merged values are saved, so a typed value
		// that failed validation overwrites that profile field with "".
		if (!birthday.isEmpty() || !nationality.isEmpty() || !heightCm.isEmpty()) {
			// A blank form name falls back to the player name for the profile's display name.
			PlayerProfileStore.saveProfile(target, citizenName.isBlank() ? targetName : citizenName, birthdayFinal,
					nationalityFinal, heightFinal);
		}
		// Registering always sets criminal_record to "clear", whatever the earlier card held.
		idUpdates.put("criminal_record", "clear");
		CardStore.setFieldsForPlayer(target, "id", idUpdates);
		MasterPlayerRecordStore.syncFromExistingStores(target);
		sendAgencyReceipt(requester, target, "[JPN]", "Daftar IC",
				"ID berjaya dikeluarkan untuk " + targetName + ". Lesen diurus oleh JPJ.");
		unlockPersonalAchievement(target, "identity_established", "Warganegara Berdaftar");
		recordDailyDutyAction(requester, "jpn", "citizen_action");
		trackClientVisitTarget(requester, "jpn", target);
		AuditLogger.log("register_citizen", requester.method_5477().getString(), targetName,
				"ok=true;jpn_scope=id_only;birthday=" + birthdayFinal + ";nationality=" + nationalityFinal
				+ ";height_cm=" + heightFinal);
		if (DiscordWebhookStore.sendJpnEvents()) {
			sendDiscordWebhook("[JPN] Daftar IC\nPegawai: " + requester.method_5477().getString() + "\nTarget: "
					+ targetName + "\nNama IC: " + (citizenName.isBlank() ? targetName : citizenName)
					+ "\nData: birthday=" + (birthdayFinal.isBlank() ? "-" : birthdayFinal) + ", nationality="
					+ (nationalityFinal.isBlank() ? "-" : nationalityFinal) + ", height="
					+ (heightFinal.isBlank() ? "-" : heightFinal));
		}
	}

	private static void onPokemonCreateGymLeader(PokemonCreateGymLeaderC2SPayload payload,
			ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		if (!AgencyPermissionStore.canUsePokemonLeague(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: Pokemon League role required."));
			AuditLogger.log("pokemon_create_gym_leader_denied", requester.method_5477().getString(),
					payload.targetPlayerName(), "reason=need_pokemon_league");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		if (targetName.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Target player name is required."));
			AuditLogger.log("pokemon_create_gym_leader_denied", requester.method_5477().getString(), "",
					"reason=missing_target");
			return;
		}
		class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("pokemon_create_gym_leader_denied", requester.method_5477().getString(), targetName,
					"reason=target_not_found");
			return;
		}
		String cardId = CardStore.createOrReplaceCardFor(target, "gym_leader");
		target.method_31548().method_7394(CardStore.createCardItem(cardId));
		// The history is read after the card is recreated and each run appends one line. A card
		// with one history line ends up with two, separated by a newline; a blank history starts
		// over with just this line.
		String oldHistory = CardStore.getForPlayer(target, "gym_leader").fields.getOrDefault("gym_history", "");
		// LocalDate.now() uses the server's default time zone.
		String historyLine = LocalDate.now() + " | Created/updated by " + requester.method_5477().getString();
		Map<String, String> gymUpdates = new LinkedHashMap<>();
		gymUpdates.put("gym_type", payload.gymType().trim());
		gymUpdates.put("badge_name", payload.badgeName().trim());
		gymUpdates.put("city", payload.city().trim());
		gymUpdates.put("rank", payload.rank().trim());
		gymUpdates.put("template_style", "gym_leader");
		// Every field except the history is overwritten from the form on each run, including with
		// empty strings.
		gymUpdates.put("gym_history", oldHistory.isBlank() ? historyLine : oldHistory + "\n" + historyLine);
		CardStore.setFieldsForPlayer(target, "gym_leader", gymUpdates);
		requester.method_43496(class_2561.method_43470("Gym Leader card created for " + targetName + "."));
		AuditLogger.log("pokemon_create_gym_leader", requester.method_5477().getString(), targetName,
				"card_id=" + cardId);
	}

	private void onJpjRegisterVehicle(JpjRegisterVehicleC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		if (!AgencyPermissionStore.canUseJpj(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: JPJ role required."));
			return;
		}
		// This handler writes no audit entry for rejected requests; only a completed registration
		// is logged. The Automobility check comes before any name or entity lookup.
		if (!FabricLoader.getInstance().isModLoaded("automobility")) {
			requester.method_43496(class_2561.method_43470("[JPJ] Mod Automobility tidak dipasang pada server."));
			return;
		}
		String targetName = payload.targetPlayerName() == null ? "" : payload.targetPlayerName().trim();
		if (targetName.isBlank()) {
			requester.method_43496(class_2561.method_43470("[JPJ] Nama pemilik wajib diisi."));
			return;
		}
		class_3222 owner = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (owner == null) {
			requester.method_43496(class_2561.method_43470("[JPJ] Pemilik tidak dijumpai: " + targetName));
			return;
		}
		// The vehicle is taken from what the requester is facing, not from the owner's position,
		// so the officer must look at it directly.
		class_1297 vehicle = normalizeAutomobilityVehicleEntity(findAutomobilityVehicleInFront(requester));
		if (vehicle == null) {
			requester.method_43496(class_2561.method_43470("[JPJ] Pandang terus pada kenderaan Automobility untuk daftar."));
			return;
		}
		VehicleRegistryStore.RegisterResult result = VehicleRegistryStore.register(vehicle, owner, requester,
				payload.plateNumber(), payload.vehicleTag());
		if (!result.ok()) {
			requester.method_43496(class_2561.method_43470("[JPJ] " + result.message()));
			return;
		}
		// The name tag shown on the vehicle falls back to the plate number
		String appliedTag = result.displayTag() != null && !result.displayTag().isBlank() ? result.displayTag()
				: result.plateNumber();
		vehicle.method_5665(class_2561.method_43470(appliedTag));
		vehicle.method_5880(true);
		class_2960 vehicleTypeKey = class_7923.field_41177.method_10221(vehicle.method_5864());
		requester.method_43496(class_2561.method_43470("[JPJ] Kenderaan didaftarkan: " + result.plateNumber()
				+ " | tag=" + appliedTag + " | owner=" + owner.method_5477().getString()));
		owner.method_43496(class_2561.method_43470("[JPJ] Kenderaan anda didaftarkan dengan no plate "
				+ result.plateNumber() + " dan tag " + appliedTag + "."));
		// On success, a non-blank result message is sent as an extra note after the confirmation
		// lines.
		if (!result.message().isBlank()) {
			requester.method_43496(class_2561.method_43470("[JPJ] " + result.message()));
		}
		recordDailyDutyAction(requester, "jpj", "vehicle_action");
		trackClientVisitTarget(requester, "jpj", owner);
		// A null vehicle type key is logged as "unknown".
		AuditLogger.log("jpj_register_vehicle", requester.method_5477().getString(), owner.method_5477().getString(),
				"plate=" + result.plateNumber() + ";tag=" + appliedTag + ";vehicle_uuid="
				+ String.valueOf(vehicle.method_5667()) + ";type="
				+ String.valueOf(vehicleTypeKey == null ? "unknown" : vehicleTypeKey));
	}

	private void onJpjCreateLicense(JpjCreateLicenseC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		if (!AgencyPermissionStore.canUseJpj(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: JPJ role required."));
			AuditLogger.log("jpj_create_license_denied", requester.method_5477().getString(),
					payload.targetPlayerName(), "reason=need_jpj");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		if (targetName.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Target is required."));
			AuditLogger.log("jpj_create_license_denied", requester.method_5477().getString(), targetName,
					"reason=missing_data");
			return;
		}
		// Create and renew both take the expiry from autoLicenseExpiry, so a new license and a
		// renewed one get the same term. The value is computed before the target lookup and
		// appears in the message, the card and the audit entry.
		String expiry = autoLicenseExpiry();
		class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("jpj_create_license_denied", requester.method_5477().getString(), targetName,
					"reason=target_not_found");
			return;
		}
		// Creating a license resets unpaid_summons to "0" and clears summons_details, even when
		// the player already had a license card.
		String licenseCardId = CardStore.createOrReplaceCardFor(target, "license");
		target.method_31548().method_7394(CardStore.createCardItem(licenseCardId));
		Map<String, String> licenseDefaults = new LinkedHashMap<>();
		licenseDefaults.put("expiry", expiry);
		licenseDefaults.put("unpaid_summons", "0");
		licenseDefaults.put("summons_details", "");
		CardStore.setFieldsForPlayer(target, "license", licenseDefaults);
		MasterPlayerRecordStore.syncFromExistingStores(target);
		requester.method_43496(class_2561.method_43470("License created for " + targetName + " until " + expiry));
		recordDailyDutyAction(requester, "jpj", "license_action");
		trackClientVisitTarget(requester, "jpj", target);
		unlockPersonalAchievement(target, "license_approved", "Lesen Diluluskan");
		AuditLogger.log("jpj_create_license", requester.method_5477().getString(), targetName,
				"expiry=" + expiry + ";card_id=" + licenseCardId);
	}

	private void onRenewLicenseExpiry(RenewLicenseExpiryC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		if (!AgencyPermissionStore.canUseJpj(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: JPJ role required."));
			AuditLogger.log("renew_license_denied", requester.method_5477().getString(), payload.targetPlayerName(),
					"reason=need_jpj");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		if (targetName.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Target is required."));
			AuditLogger.log("renew_license_denied", requester.method_5477().getString(), targetName,
					"reason=missing_data");
			return;
		}
		String newExpiry = autoLicenseExpiry();
		class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("renew_license_denied", requester.method_5477().getString(), targetName,
					"reason=target_not_found");
			return;
		}
		// Renewal changes only the expiry field of the existing license card; ok is false when
		// there is none, and no card is created. The master sync and the audit entry still run on
		// failure, but daily duty and visit tracking count only successful renewals.
		boolean ok = CardStore.setFieldForPlayer(target, "license", "expiry", newExpiry);
		MasterPlayerRecordStore.syncFromExistingStores(target);
		requester.method_43496(class_2561.method_43470(ok ? "License renewed for " + targetName + " until " + newExpiry
				: "No license card found for " + targetName));
		if (ok) {
			recordDailyDutyAction(requester, "jpj", "license_action");
			trackClientVisitTarget(requester, "jpj", target);
		}
		AuditLogger.log("renew_license", requester.method_5477().getString(), targetName,
				"ok=" + ok + ";expiry=" + newExpiry);
	}

	/**
	 * The thin handlers below only take the sending player and pass the payload or its fields on;
	 * permission checks, if any, happen in the called methods.
	 */
	private void onPunchCardAdminAction(PunchCardAdminActionC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handlePunchCardAdminAction(requester, payload);
	}

	private void onMprkTrashAction(MprkTrashActionC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleMprkTrashAction(requester, payload.action());
	}

	private void onMedicOperation(MedicOperationC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleMedicOperation(requester, payload.agency(), payload.targetPlayerName(), payload.operation(),
				payload.extra());
	}

	private void onTeleportTerminalAdminAction(TeleportTerminalAdminActionC2SPayload payload,
			ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleTeleportTerminalAdminAction(requester, payload);
	}

	private void onStruggleQuicktimeInput(StruggleQuicktimeInputC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleStruggleQuicktimeInput(requester, payload.key());
	}

	private void onBroadcastAction(BroadcastActionC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleBroadcastAction(requester, payload);
	}

	private void onElectionAction(ElectionActionC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleElectionAction(requester, payload);
	}

	private void onTaxStatusQuery(TaxStatusQueryC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleTaxStatusQuery(requester);
	}

	private void onShiftBoardAction(ShiftBoardActionC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleShiftBoardAction(requester, payload.action(), payload.agency());
	}

	private void onDailyDutyAction(DailyDutyActionC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleDailyDutyAction(requester, payload.agency(), payload.action());
	}
}
