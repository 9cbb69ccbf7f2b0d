package com.obvevia.idcardm;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.core.MasterPlayerRecordStore;
import com.obvevia.idcardm.net.JpjAddSummonsC2SPayload;
import com.obvevia.idcardm.net.JpjPaySummonsC2SPayload;
import com.obvevia.idcardm.net.PolisSetFlagC2SPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.DiscordWebhookStore;
import com.obvevia.idcardm.store.WantedLegalStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class IDCardM implements ModInitializer {
	/**
	 * Result of applySummonsPayment. The handler writes updatedDetails and unpaidAfter back to the
	 * card, and reports the rest to the payer, the receipts and the audit log.
	 */
	private record SummonsPaymentResult(String updatedDetails, int paidCount, int unpaidAfter, int totalAmount, int discountedCount) {}

	/**
	 * Checks run in a fixed order: role or counter, target name, self-only rule for counter users,
	 * online target, card type, unpaid count. Each failure messages the payer, writes an audit
	 * entry and returns before any card is changed.
	 */
	private void handlePaySummons(JpjPaySummonsC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 jpj = context.player();
		boolean staffJpj = AgencyPermissionStore.canUseJpj(jpj);
		// JPJ staff can pay from anywhere. Everyone else has to be within range 4 of the JPJ
		// counter block.
		if (!staffJpj && !isNearCounter(jpj, JPJ_COUNTER_BLOCK, 4)) {
			jpj.method_43496(class_2561.method_43470("Access denied: JPJ role atau kaunter JPJ diperlukan."));
			AuditLogger.log("jpj_pay_summons_denied", jpj.method_5477().getString(), payload.targetPlayerName(), "reason=need_jpj_or_counter");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		if (targetName.isEmpty()) {
			jpj.method_43496(class_2561.method_43470("Target is required."));
			AuditLogger.log("jpj_pay_summons_denied", jpj.method_5477().getString(), "", "reason=missing_target");
			return;
		}
		// Counter users may only pay their own summons. The name match ignores case.
		if (!staffJpj && !jpj.method_5477().getString().equalsIgnoreCase(targetName)) {
			jpj.method_43496(class_2561.method_43470("Kaunter JPJ hanya boleh bayar saman sendiri."));
			AuditLogger.log("jpj_pay_summons_denied", jpj.method_5477().getString(), targetName, "reason=counter_self_only");
			return;
		}
		class_3222 target = jpj.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			jpj.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("jpj_pay_summons_denied", jpj.method_5477().getString(), targetName, "reason=target_not_found");
			return;
		}
		// A blank type means no card holds summons, so there is nothing to pay. The add path never
		// rejects on this; it falls back to a temporary record.
		String summonsCardType = resolveJpjSummonsStorageTypeForExisting(target);
		if (summonsCardType.isBlank()) {
			jpj.method_43496(class_2561.method_43470("No ID/license card found for " + targetName));
			AuditLogger.log("jpj_pay_summons_denied", jpj.method_5477().getString(), targetName, "reason=no_id_or_license");
			return;
		}
		int unpaid = getJpjSummonsUnpaid(target, summonsCardType);
		// This is logged as a normal payment event with paid=0, not as a denial.
		if (unpaid <= 0) {
			jpj.method_43496(class_2561.method_43470("No unpaid summons for " + targetName));
			AuditLogger.log("jpj_pay_summons", jpj.method_5477().getString(), targetName, "paid=0;unpaid_before=0");
			return;
		}
		// payAll settles every unpaid summons; otherwise only one is paid.
		int requestedPayCount = payload.payAll() ? unpaid : 1;
		String details = getJpjSummonsDetails(target, summonsCardType);
		SummonsPaymentResult payment = applySummonsPayment(details, requestedPayCount);
		// The unpaid counter and the detail lines are stored separately, so the counter can be
		// positive while no UNPAID line exists. In that case nothing is written.
		if (payment.paidCount() <= 0) {
			jpj.method_43496(class_2561.method_43470("No unpaid summons lines found for " + targetName));
			AuditLogger.log("jpj_pay_summons_denied", jpj.method_5477().getString(), targetName, "reason=no_unpaid_lines");
			return;
		}
		setJpjSummonsState(target, summonsCardType, payment.unpaidAfter(), payment.updatedDetails());
		if (payment.unpaidAfter() <= 0) {
			// All summons settled: lift the JPJ warrant, and the police flag unless a POLIS warrant is still active
			IdCardData targetId = CardStore.getForPlayer(target, "id");
			// Without an ID card the warrant fields stay untouched, even when everything is paid.
			if (targetId != null) {
				Map<String, String> updates = new LinkedHashMap<>();
				updates.put("warrant_jpj", "cleared");
				// A missing warrant_polis counts as cleared. Only an exact "active" (after trim
				// and lowercasing) keeps police_flag set.
				String polisWarrant = targetId.fields.getOrDefault("warrant_polis", "cleared").trim().toLowerCase(Locale.ROOT);
				if (!polisWarrant.equals("active")) {
					updates.put("police_flag", "cleared");
				}
				String notes = targetId.fields.getOrDefault("criminal_notes", "");
				String line = LocalDate.now() + " | action=auto_clear_jpj_warrant | by " + jpj.method_5477().getString();
				// The first note has no leading newline; later notes are joined with "\n".
				updates.put("criminal_notes", notes.isBlank() ? line : notes + "\n" + line);
				CardStore.setFieldsForPlayer(target, "id", updates);
			}
		}
		// Sync runs after every card write, so the master record also picks up the cleared
		// warrant.
		MasterPlayerRecordStore.syncFromExistingStores(target);
		jpj.method_43496(class_2561.method_43470("Paid " + payment.paidCount() + " summons for " + targetName
			+ ". Total RM" + payment.totalAmount()
			+ (payment.discountedCount() > 0 ? (" (" + payment.discountedCount() + " discounted)") : "")
			+ ". Unpaid now: " + payment.unpaidAfter()));
		target.method_43496(class_2561.method_43470("[JPJ NOTICE] Bayaran saman dikemas kini: " + payment.paidCount() + " dibayar, baki belum bayar: " + payment.unpaidAfter()));
		// The issuer is POLIS whenever the payer also holds the POLIS role, even though this is a
		// JPJ action.
		String issuerAgency = AgencyPermissionStore.canUsePolis(jpj) ? "POLIS" : "JPJ";
		String paidAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		String meta = "paid_count=" + payment.paidCount()
			+ ";paid_total=RM" + payment.totalAmount()
			+ ";discounted=" + payment.discountedCount()
			+ ";unpaid_after=" + payment.unpaidAfter()
			+ ";paid_at=" + paidAt
			+ ";source=" + (staffJpj ? "staff" : "counter");
		giveSummonsReceipt(target, "BAYARAN_SAMAN", target.method_5477().getString(), jpj.method_5477().getString(), issuerAgency, meta);
		// A player paying their own summons gets one receipt, not a copy as well. This differs
		// from the add path, which always gives a copy.
		if (!jpj.method_5667().equals(target.method_5667())) {
			giveSummonsReceipt(jpj, "SALINAN_BAYARAN_SAMAN", target.method_5477().getString(), jpj.method_5477().getString(), issuerAgency, meta);
		}
		// Counter self-payments do not count toward duty stats or client visits.
		if (staffJpj) {
			recordDailyDutyAction(jpj, "jpj", "summons_action");
			trackClientVisitTarget(jpj, "jpj", target);
		}
		AuditLogger.log("jpj_pay_summons", jpj.method_5477().getString(), targetName,
			"paid=" + payment.paidCount() + ";total=" + payment.totalAmount()
			+ ";discounted=" + payment.discountedCount() + ";unpaid_before=" + unpaid
			+ ";unpaid_after=" + payment.unpaidAfter() + ";source=" + (staffJpj ? "staff" : "counter") + ";card_type=" + summonsCardType);
	}

	/**
	 * Issuing requires the JPJ role; there is no counter path.
	 */
	private void handleAddSummons(JpjAddSummonsC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 jpj = context.player();
		if (!AgencyPermissionStore.canUseJpj(jpj)) {
			jpj.method_43496(class_2561.method_43470("Access denied: JPJ role required."));
			AuditLogger.log("jpj_add_summons_denied", jpj.method_5477().getString(), payload.targetPlayerName(), "reason=need_jpj");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		String reason = payload.reason().trim();
		String amount = payload.amount().trim();
		String dueDate = payload.dueDate().trim();
		// All four fields are checked after trimming, so whitespace-only input is rejected.
		if (targetName.isEmpty() || reason.isEmpty() || amount.isEmpty() || dueDate.isEmpty()) {
			jpj.method_43496(class_2561.method_43470("Target, reason, amount, and due date are required."));
			AuditLogger.log("jpj_add_summons_denied", jpj.method_5477().getString(), targetName, "reason=missing_data");
			return;
		}
		if (!isValidExpiry(dueDate)) {
			jpj.method_43496(class_2561.method_43470("Invalid due date format. Use dd/MM/yyyy."));
			AuditLogger.log("jpj_add_summons_denied", jpj.method_5477().getString(), targetName, "reason=invalid_due_date:" + dueDate);
			return;
		}
		class_3222 target = jpj.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			jpj.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("jpj_add_summons_denied", jpj.method_5477().getString(), targetName, "reason=target_not_found");
			return;
		}
		// Always returns a storage type. Anything other than "id" or "license" is labelled a
		// temporary record below.
		String summonsCardType = resolveJpjSummonsStorageTypeForAdd(target);
		String summonsTier = classifySummonsTier(reason, amount);
		// The stored fine comes from reason and amount together, so it may differ from the typed
		// amount. Zero or below is rejected after it is computed.
		int fineAmount = resolveSummonsFine(reason, amount);
		String cleanReason = sanitizeSummonsReason(reason);
		if (fineAmount <= 0) {
			jpj.method_43496(class_2561.method_43470("Nilai saman tidak sah."));
			AuditLogger.log("jpj_add_summons_denied", jpj.method_5477().getString(), targetName, "reason=invalid_amount");
			return;
		}
		// Sanitizing can empty the reason, so a generic traffic-offence text stands in.
		if (cleanReason.isBlank()) {
			cleanReason = "Kesalahan trafik";
		}
		int unpaid = getJpjSummonsUnpaid(target, summonsCardType);
		String oldDetails = getJpjSummonsDetails(target, summonsCardType);
		String line = LocalDate.now() + " | Tier:" + summonsTier.toUpperCase(Locale.ROOT) + " | " + cleanReason + " | RM" + fineAmount + " | Due:" + dueDate + " | UNPAID";
		String newDetails = oldDetails.isBlank() ? line : (oldDetails + "\n" + line);
		// The counter goes up by one while one line is appended. The pay path depends on both
		// staying in step.
		setJpjSummonsState(target, summonsCardType, unpaid + 1, newDetails);
		MasterPlayerRecordStore.syncFromExistingStores(target);
		String destinationLabel = switch (summonsCardType) {
			case "id" -> "kad ID (tanpa lesen)";
			case "license" -> "kad lesen";
			default -> "rekod sementara (tiada IC/lesen)";
		};
		jpj.method_43496(class_2561.method_43470("Summons added for " + targetName + ". Unpaid now: " + (unpaid + 1) + " [" + destinationLabel + "]"));
		target.method_43496(class_2561.method_43470("[JPJ NOTICE] Saman baru (" + summonsTier.toUpperCase(Locale.ROOT) + "): " + cleanReason + " | RM" + fineAmount + " | Due " + dueDate + " | diskaun 20% jika bayar <= 48 jam"));
		String issuerAgency = AgencyPermissionStore.canUsePolis(jpj) ? "POLIS" : "JPJ";
		String issuedAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		String meta = "tier=" + summonsTier.toUpperCase(Locale.ROOT)
			+ ";reason=" + cleanReason
			+ ";amount=RM" + fineAmount
			+ ";due=" + dueDate
			+ ";status=UNPAID"
			+ ";issued_at=" + issuedAt;
		giveSummonsReceipt(target, "SAMAN_DIKELUARKAN", target.method_5477().getString(), jpj.method_5477().getString(), issuerAgency, meta);
		giveSummonsReceipt(jpj, "SALINAN_SAMAN_DIKELUARKAN", target.method_5477().getString(), jpj.method_5477().getString(), issuerAgency, meta);
		recordDailyDutyAction(jpj, "jpj", "summons_action");
		trackClientVisitTarget(jpj, "jpj", target);
		AuditLogger.log("jpj_add_summons", jpj.method_5477().getString(), targetName, "tier=" + summonsTier + ";reason=" + cleanReason + ";amount=" + fineAmount + ";due=" + dueDate + ";card_type=" + summonsCardType);
	}

	/**
	 * Either role passes the first gate. A role mismatch with the warrant agency is checked later,
	 * once the issuer is known.
	 */
	private void handleSetFlag(PolisSetFlagC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 polis = context.player();
		boolean hasPolis = AgencyPermissionStore.canUsePolis(polis);
		boolean hasJpj = AgencyPermissionStore.canUseJpj(polis);
		if (!hasPolis && !hasJpj) {
			polis.method_43496(class_2561.method_43470("Access denied: POLIS atau JPJ role required."));
			AuditLogger.log("polis_set_flag_denied", polis.method_5477().getString(), payload.targetPlayerName(), "reason=need_polis_or_jpj");
			notifySuspiciousActivity(polis, "Unauthorized POLIS/JPJ flag action");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		String flag = payload.flag().trim().toLowerCase();
		// Clamped to 0..5 before validation, so 9 becomes 5 and -3 becomes 0, which a wanted flag
		// then rejects.
		int wantedLevel = Math.max(0, Math.min(5, payload.wantedLevel()));
		// Unknown flags become empty and are rejected with the target check.
		flag = switch (flag) {
			case "cleared", "wanted", "wanted_polis", "wanted_jpj", "watchlist", "caught", "cancel_wanted" -> flag;
			default -> "";
		};
		if (targetName.isEmpty() || flag.isEmpty()) {
			polis.method_43496(class_2561.method_43470("Target dan flag sah diperlukan (wanted/watchlist/cancel_wanted/cleared/caught)."));
			AuditLogger.log("polis_set_flag_denied", polis.method_5477().getString(), targetName, "reason=invalid_input");
			return;
		}
		if (flag.startsWith("wanted") && wantedLevel < 1) {
			polis.method_43496(class_2561.method_43470("Wanted level sah diperlukan (1-5 bintang)."));
			AuditLogger.log("polis_set_flag_denied", polis.method_5477().getString(), targetName, "reason=invalid_wanted_level");
			return;
		}
		// A suffix fixes the agency. A plain flag goes to polis if the caller has POLIS, else jpj;
		// for example, a JPJ-only officer sending "wanted" sets warrant_jpj.
		String issuerAgency = flag.endsWith("_jpj") ? "jpj" : (flag.endsWith("_polis") ? "polis" : (hasPolis ? "polis" : "jpj"));
		if (issuerAgency.equals("polis") && !hasPolis) {
			polis.method_43496(class_2561.method_43470("Access denied: POLIS role required untuk waran polis."));
			AuditLogger.log("polis_set_flag_denied", polis.method_5477().getString(), targetName, "reason=need_polis_for_polis_warrant");
			return;
		}
		if (issuerAgency.equals("jpj") && !hasJpj) {
			polis.method_43496(class_2561.method_43470("Access denied: JPJ role required untuk waran JPJ."));
			AuditLogger.log("polis_set_flag_denied", polis.method_5477().getString(), targetName, "reason=need_jpj_for_jpj_warrant");
			return;
		}
		class_3222 target = polis.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			polis.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("polis_set_flag_denied", polis.method_5477().getString(), targetName, "reason=target_not_found");
			return;
		}

		IdCardData targetId = CardStore.getForPlayer(target, "id");
		// With no ID card nothing is stored. A wanted flag still triggers the no-IC broadcast, and
		// the audit log, webhook and summary still run.
		boolean ok = targetId != null;
		if (ok) {
			String normalizedFlag = flag;
			// Both agency variants are stored as plain "wanted"; the agency survives only in the
			// warrant key and the note.
			if (normalizedFlag.equals("wanted_polis") || normalizedFlag.equals("wanted_jpj")) {
				normalizedFlag = "wanted";
			}
			boolean watchlist = normalizedFlag.equals("watchlist");
			boolean clearedLike = normalizedFlag.equals("cleared") || normalizedFlag.equals("caught");
			boolean cancelWanted = normalizedFlag.equals("cancel_wanted");
			// cleared and caught keep the existing record, defaulting to "clear". Every other
			// flag, including watchlist and cancel_wanted, marks the record criminal.
			String existingRecord = clearedLike ? targetId.fields.getOrDefault("criminal_record", "clear") : "criminal";
			String notes = targetId == null ? "" : targetId.fields.getOrDefault("criminal_notes", "");
			String line = LocalDate.now() + " | action=" + normalizedFlag + " | issuer=" + issuerAgency + (normalizedFlag.equals("wanted") ? (" | level=" + wantedLevel) : "") + " | by " + polis.method_5477().getString();
			Map<String, String> updates = new LinkedHashMap<>();
			// cancel_wanted drops the player to watchlist rather than clearing them.
			updates.put("police_flag", clearedLike ? "cleared" : (cancelWanted ? "watchlist" : normalizedFlag));
			updates.put("wanted_level", normalizedFlag.equals("wanted") ? Integer.toString(wantedLevel) : "0");
			updates.put("criminal_record", existingRecord);
			// Every non-wanted flag clears both warrants. wanted sets only the issuer's warrant
			// and leaves the other agency's as it was.
			if (clearedLike || cancelWanted) {
				updates.put("warrant_polis", "cleared");
				updates.put("warrant_jpj", "cleared");
			} else if (normalizedFlag.equals("wanted")) {
				updates.put("warrant_" + issuerAgency, "active");
			} else if (watchlist) {
				updates.put("warrant_polis", "cleared");
				updates.put("warrant_jpj", "cleared");
			}
			updates.put("criminal_notes", notes.isBlank() ? line : (notes + "\n" + line));
			CardStore.setFieldsForPlayer(target, "id", updates);
			MasterPlayerRecordStore.syncFromExistingStores(target);
			// Every accepted flag matches here, so WantedLegalStore is always cleared on this
			// path.
			if (normalizedFlag.equals("wanted") || clearedLike || cancelWanted || watchlist) {
				WantedLegalStore.clear(target.method_5667().toString());
			}
			recordDailyDutyAction(polis, "polis", "flag_action");
			// Only watchlist is left out of the wanted_action count.
			if (normalizedFlag.equals("wanted") || clearedLike || cancelWanted) {
				recordDailyDutyAction(polis, "polis", "wanted_action");
			}
			pushAgencyInbox(polis.method_51469().method_8503(), "polis", "[POLIS] Tindakan Keselamatan", targetName + " -> " + normalizedFlag + (normalizedFlag.equals("wanted") ? (" level " + wantedLevel) : ""));
		} else if (flag.startsWith("wanted")) {
			broadcastWantedNoIcNotice(polis.method_51469().method_8503(), target.method_5477().getString(), polis.method_5477().getString(), wantedLevel);
		}

		// Shows the raw flag (e.g. wanted_jpj), not the normalized one that was stored.
		polis.method_43496(class_2561.method_43470(ok ? ("Waran/flag updated: " + targetName + " -> " + flag + (flag.startsWith("wanted") ? (" level=" + wantedLevel + "/5") : "") + " (" + issuerAgency.toUpperCase(Locale.ROOT) + ")") : ("Wanted popup dihantar: " + targetName + " | status=No IC | level=" + wantedLevel + "/5")));
		AuditLogger.log("polis_set_flag", polis.method_5477().getString(), targetName, "ok=" + ok + ";flag=" + flag + ";issuer=" + issuerAgency + ";wanted_level=" + wantedLevel);
		if (DiscordWebhookStore.sendPolisReports()) {
			sendDiscordWebhook("[POLIS] Flag Update\nPegawai: " + polis.method_5477().getString() + "\nTarget: " + targetName + "\nFlag: " + flag + (flag.startsWith("wanted") ? (" (level " + wantedLevel + "/5)") : "") + "\nIssuer: " + issuerAgency.toUpperCase(Locale.ROOT) + "\nIC Match: " + (ok ? "Ya" : "Tidak"));
		}
		broadcastWantedSummary(polis.method_51469().method_8503(), polis.method_5477().getString());
		// Guidance goes only to targets with an ID card; no-IC targets got the broadcast above
		// instead.
		if (ok && flag.startsWith("wanted")) {
			sendPersonalWantedGuidance(target, polis.method_5477().getString(), true);
		}
	}
}
