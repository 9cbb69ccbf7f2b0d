package com.obvevia.idcardm;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.net.SispaReportsS2CPayload;
import com.obvevia.idcardm.net.WantedLegalStatusS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.profile.PlayerProfileStore;
import com.obvevia.idcardm.store.DiscordWebhookStore;
import com.obvevia.idcardm.store.PdrkReportStore;
import com.obvevia.idcardm.store.SispaReportStore;
import com.obvevia.idcardm.store.WantedLegalStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class IDCardM implements ModInitializer {
	private static final Map<UUID, Long> LAST_SISPA_REPORT_AT = new HashMap<>();

	/**
	 * Entry point for the wanted-legal actions. A null requester is ignored. A null action becomes
	 * "" and falls to the default branch, like any unknown action.
	 */
	private void handleWantedLegalAction(class_3222 requester, String rawAction, String rawTargetName) {
		if (requester == null) {
			return;
		}
		String action = rawAction == null ? "" : rawAction.trim().toLowerCase(Locale.ROOT);
		switch (action) {
			case "surrender_self" -> {
				// The counter check runs before the wanted check. A player away from the counter
				// gets the location message whether or not they are wanted.
				if (!isNearCounter(requester, POLIS_COUNTER_BLOCK, 4)) {
					requester.method_43496(class_2561.method_43470("[POLIS] Serah diri perlu dibuat di kaunter POLIS."));
					return;
				}
				if (!isPlayerWanted(requester)) {
					requester.method_43496(class_2561.method_43470("[POLIS] Anda tiada status wanted aktif."));
					return;
				}
				// Keyed by the requester's UUID string and stamped with the "surrendered" status.
				// The wanted level is read from the current "id" card at this moment.
				WantedLegalStore.Entry entry = WantedLegalStore.upsertPlayerAction(
						requester.method_5667().toString(),
						requester.method_5477().getString(),
						resolveRpName(requester),
						parseWantedLevel(CardStore.getForPlayer(requester, "id")),
						"surrendered",
						System.currentTimeMillis()
				);
				requester.method_43496(class_2561.method_43470("[POLIS] Status serah diri direkod. Sila tunggu tindakan polis."));
				notifyOnlinePolisAboutSurrender(requester, entry);
				AuditLogger.log("wanted_surrender", requester.method_5477().getString(), requester.method_5477().getString(), "ok=true");
				if (DiscordWebhookStore.sendPolisReports()) {
					sendDiscordWebhook("[POLIS] Wanted Serah Diri\nPlayer: " + requester.method_5477().getString()
							+ "\nWanted Level: " + parseWantedLevel(CardStore.getForPlayer(requester, "id"))
							+ "\nLokasi: Kaunter POLIS");
				}
			}
			case "request_lawyer" -> {
				if (!isNearCounter(requester, POLIS_COUNTER_BLOCK, 4)) {
					requester.method_43496(class_2561.method_43470("[POLIS] Permintaan peguam perlu dibuat di kaunter POLIS."));
					return;
				}
				if (!isPlayerWanted(requester)) {
					requester.method_43496(class_2561.method_43470("[POLIS] Anda tiada status wanted aktif."));
					return;
				}
				// Same upsert as surrender, but with the "lawyer_requested" status. Only this
				// status can later be claimed through assign_self.
				WantedLegalStore.Entry entry = WantedLegalStore.upsertPlayerAction(
						requester.method_5667().toString(),
						requester.method_5477().getString(),
						resolveRpName(requester),
						parseWantedLevel(CardStore.getForPlayer(requester, "id")),
						"lawyer_requested",
						System.currentTimeMillis()
				);
				requester.method_43496(class_2561.method_43470("[MAHKAMAH] Permintaan peguam dihantar. Tunggu staff mahkamah/peguam sign."));
				notifyOnlineMahkamahAboutLawyerRequest(requester, entry);
				AuditLogger.log("wanted_request_lawyer", requester.method_5477().getString(), requester.method_5477().getString(), "ok=true");
				if (DiscordWebhookStore.sendPolisReports()) {
					sendDiscordWebhook("[POLIS/MAHKAMAH] Permintaan Peguam\nPlayer Wanted: " + requester.method_5477().getString()
							+ "\nWanted Level: " + parseWantedLevel(CardStore.getForPlayer(requester, "id"))
							+ "\nStatus: lawyer_requested");
				}
			}
			case "list_requests" -> {
				if (!canUseLegalAgency(requester)) {
					requester.method_43496(class_2561.method_43470("Access denied: role Peguam/Mahkamah diperlukan."));
					return;
				}
				sendWantedLegalRequestsTo(requester);
			}
			case "assign_self" -> {
				if (!canUseLegalAgency(requester)) {
					requester.method_43496(class_2561.method_43470("Access denied: role Peguam/Mahkamah diperlukan."));
					return;
				}
				// A null or whitespace-only target name is rejected before any player lookup.
				String targetName = rawTargetName == null ? "" : rawTargetName.trim();
				if (targetName.isBlank()) {
					ServerPlayNetworking.send(requester, new WantedLegalStatusS2CPayload(false, "", "", "[MAHKAMAH] Nama player wanted diperlukan."));
					return;
				}
				// The name lookup covers online players only, so an offline wanted player cannot
				// be assigned a lawyer.
				class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
				if (target == null) {
					ServerPlayNetworking.send(requester, new WantedLegalStatusS2CPayload(false, "", "", "[MAHKAMAH] Player wanted mesti online untuk sign peguam."));
					return;
				}
				if (!isPlayerWanted(target)) {
					ServerPlayNetworking.send(requester, new WantedLegalStatusS2CPayload(false, "", "", "[MAHKAMAH] Player itu tiada status wanted aktif."));
					return;
				}
				WantedLegalStore.Entry existing = WantedLegalStore.find(target.method_5667().toString());
				// A missing entry or any other status, such as "surrendered" or an already
				// assigned case, blocks the claim.
				if (existing == null || !"lawyer_requested".equals(existing.status)) {
					ServerPlayNetworking.send(requester, new WantedLegalStatusS2CPayload(false, "", "", "[MAHKAMAH] Tiada permintaan peguam aktif untuk player itu."));
					return;
				}
				WantedLegalStore.Entry assigned = WantedLegalStore.assignLawyer(
						target.method_5667().toString(),
						requester.method_5667().toString(),
						requester.method_5477().getString(),
						System.currentTimeMillis()
				);
				// The target notice, duty record, visit tracking and audit all run even if
				// assignLawyer returns null. Only the webhook checks the result.
				sendOrQueueNotice(target, "[MAHKAMAH] " + requester.method_5477().getString() + " telah sign sebagai peguam anda.");
				requester.method_43496(class_2561.method_43470("[MAHKAMAH] Anda kini peguam kepada " + target.method_5477().getString() + "."));
				recordDailyDutyAction(requester, "mahkamah", "legal_action");
				trackClientVisitTarget(requester, "mahkamah", target);
				AuditLogger.log("wanted_assign_lawyer", requester.method_5477().getString(), target.method_5477().getString(), "ok=" + (assigned != null));
				if (assigned != null && DiscordWebhookStore.sendPolisReports()) {
					sendDiscordWebhook("[MAHKAMAH] Lawyer Assigned\nPeguam: " + requester.method_5477().getString()
							+ "\nPlayer Wanted: " + target.method_5477().getString()
							+ "\nStatus: lawyer_assigned");
				}
				// Resends the list so the claimer's tablet shows the updated status.
				sendWantedLegalRequestsTo(requester);
			}
			default -> requester.method_43496(class_2561.method_43470("[WANTED] Action tidak sah."));
		}
	}

	/**
	 * Builds one line per active entry, joined by '\n' with no trailing newline. A blank rp name
	 * shows as "-". The lawyer part is left out until one is assigned.
	 */
	private void sendWantedLegalRequestsTo(class_3222 requester) {
		List<WantedLegalStore.Entry> rows = WantedLegalStore.activeEntries();
		StringBuilder entries = new StringBuilder();
		String summary = "[MAHKAMAH] Wanted legal requests total=" + rows.size();
		for (WantedLegalStore.Entry row : rows) {
			String line = row.wantedName
					+ " | rp=" + (row.rpName == null || row.rpName.isBlank() ? "-" : row.rpName)
					+ " | level=" + formatWantedLevel(row.wantedLevel)
					+ " | status=" + row.status
					+ (row.assignedLawyerName == null || row.assignedLawyerName.isBlank() ? "" : " | peguam=" + row.assignedLawyerName)
					+ " | masa=" + PdrkReportStore.fmtTs(row.updatedAtMs);
			if (!entries.isEmpty()) {
				entries.append('\n');
			}
			entries.append(line);
		}
		String status = rows.isEmpty()
				? "Tiada request serah diri/peguam aktif."
				: "Isi nama player dan klik 'Sign as Peguam' untuk claim kes.";
		ServerPlayNetworking.send(requester, new WantedLegalStatusS2CPayload(true, summary, entries.toString(), status));
	}

	private boolean canUseLegalAgency(class_3222 player) {
		// Either the use or the manage permission for "mahkamah" is enough.
		return AgencyPermissionStore.canUseServiceAgency(player, "mahkamah") || AgencyPermissionStore.canManageServiceAgency(player, "mahkamah");
	}

	private boolean isPlayerWanted(class_3222 player) {
		if (player == null) {
			return false;
		}
		IdCardData idCard = CardStore.getForPlayer(player, "id");
		if (idCard == null) {
			return false;
		}
		// A card with no "police_flag" field counts as "cleared". A player is wanted only when the
		// flag is "wanted" and the level is above 0.
		String flag = safeText(idCard.fields.getOrDefault("police_flag", "cleared")).toLowerCase(Locale.ROOT);
		return flag.equals("wanted") && parseWantedLevel(idCard) > 0;
	}

	/**
	 * Fallback order: full_name on the "id" card, then the profile rp name, then the account name.
	 * Blank values are skipped.
	 */
	private String resolveRpName(class_3222 player) {
		if (player == null) {
			return "-";
		}
		IdCardData idCard = CardStore.getForPlayer(player, "id");
		if (idCard != null) {
			String rp = safeText(idCard.fields.getOrDefault("full_name", ""));
			if (!rp.isBlank()) {
				return rp;
			}
		}
		PlayerProfileStore.ProfileSnapshot profile = PlayerProfileStore.ensurePlayer(player);
		if (profile != null && profile.rpName() != null && !profile.rpName().isBlank()) {
			return profile.rpName();
		}
		return player.method_5477().getString();
	}

	private void notifyOnlinePolisAboutSurrender(class_3222 requester, WantedLegalStore.Entry entry) {
		if (requester == null) {
			return;
		}
		// With no entry or a blank stored name, the requester's own name is used, and a null entry
		// shows level 0.
		String name = entry == null || entry.wantedName == null || entry.wantedName.isBlank()
				? requester.method_5477().getString()
				: entry.wantedName;
		String level = entry == null ? formatWantedLevel(0) : formatWantedLevel(entry.wantedLevel);
		for (class_3222 online : requester.method_51469().method_8503().method_3760().method_14571()) {
			if (!AgencyPermissionStore.canUsePolis(online)) {
				continue;
			}
			online.method_7353(class_2561.method_43470("[POLIS] Wanted serah diri: " + name + " | " + level + " | lokasi kaunter polis"), true);
		}
	}

	private void notifyOnlineMahkamahAboutLawyerRequest(class_3222 requester, WantedLegalStore.Entry entry) {
		if (requester == null) {
			return;
		}
		String name = entry == null || entry.wantedName == null || entry.wantedName.isBlank()
				? requester.method_5477().getString()
				: entry.wantedName;
		String level = entry == null ? formatWantedLevel(0) : formatWantedLevel(entry.wantedLevel);
		for (class_3222 online : requester.method_51469().method_8503().method_3760().method_14571()) {
			if (!canUseLegalAgency(online)) {
				continue;
			}
			online.method_7353(class_2561.method_43470("[MAHKAMAH] Peguam diperlukan: " + name + " | " + level + " | semak tablet mahkamah"), true);
		}
	}

	/**
	 * Delivers only to a non-null target. Nothing is stored for later, so a null target drops the
	 * notice.
	 */
	private void sendOrQueueNotice(class_3222 target, String notice) {
		if (notice == null || notice.isBlank()) {
			return;
		}
		if (target != null) {
			target.method_43496(class_2561.method_43470(notice));
		}
	}

	/**
	 * The reporter must be non-null, since its UUID is read before any check.
	 */
	private void submitSispaReport(class_3222 reporter, String rawMessage, boolean fromCounter) {
		String message = rawMessage == null ? "" : rawMessage.trim();
		long now = System.currentTimeMillis();
		// A player with no earlier report defaults to 0, so their first report always passes the
		// cooldown. The map lives only in memory and is never pruned.
		long last = LAST_SISPA_REPORT_AT.getOrDefault(reporter.method_5667(), 0L);
		// per-player cooldown between reports
		if ((now - last) < 7000L) {
			reporter.method_43496(class_2561.method_43470("[SISPA] Tunggu sekejap sebelum hantar report seterusnya."));
			return;
		}
		// The cooldown is checked first, so a short message sent during the cooldown gets the wait
		// message. Example: a report at 10000 ms and another at 15000 ms gives a gap of 5000,
		// which is below 7000, so the second is refused.
		if (message.length() < 5) {
			reporter.method_43496(class_2561.method_43470("[SISPA] Report terlalu pendek. Minimum 5 aksara."));
			return;
		}
		String world = reporter.method_37908().method_27983().method_29177().toString();
		class_2338 pos = reporter.method_24515();
		// Block coordinates as "x, y, z", e.g. "12, 64, -30".
		String location = pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260();
		// The timestamp is recorded only after the length check. A rejected short message does not
		// start the cooldown.
		LAST_SISPA_REPORT_AT.put(reporter.method_5667(), now);
		SispaReportStore.Entry entry = SispaReportStore.create(
				reporter.method_5477().getString(),
				reporter.method_5667().toString(),
				message,
				world,
				location,
				now
		);
		// Returns true if at least one JPN player is online. This picks which confirmation text
		// the reporter sees.
		boolean onlineJpn = notifyOnlineJpnAboutSispaReport(reporter, entry);
		if (onlineJpn) {
			reporter.method_43496(class_2561.method_43470("[SISPA] Report dihantar (ID #" + entry.id + "). JPN online telah dimaklumkan."));
		} else {
			String via = fromCounter ? "Kaunter" : "JPN offline";
			reporter.method_43496(class_2561.method_43470("[SISPA] Report disimpan (ID #" + entry.id + "). " + via + ": akan diproses bila JPN online."));
		}
		AuditLogger.log("sispa_report_submit", reporter.method_5477().getString(), reporter.method_5477().getString(), "id=" + entry.id + ";online_jpn=" + onlineJpn + ";counter=" + fromCounter + ";world=" + world + ";pos=" + location);
		if (DiscordWebhookStore.sendSispaReports()) {
			sendDiscordWebhook("[SISPA] Report Baru #" + entry.id
					+ "\nPelapor: " + reporter.method_5477().getString()
					+ "\nLokasi: " + location + " @ " + world
					+ "\nKaunter: " + (fromCounter ? "Ya" : "Tidak")
					+ "\nMesej: " + trimWords(message, 32));
		}
	}

	/**
	 * Every online JPN player is notified. The loop does not stop at the first one found.
	 */
	private boolean notifyOnlineJpnAboutSispaReport(class_3222 reporter, SispaReportStore.Entry entry) {
		boolean found = false;
		for (class_3222 p : reporter.method_51469().method_8503().method_3760().method_14571()) {
			if (!AgencyPermissionStore.canUseJpn(p)) {
				continue;
			}
			found = true;
			p.method_7353(class_2561.method_43470("[SISPA] Report baru #" + entry.id + " (semak kaunter SISPA)"), true);
		}
		return found;
	}

	private void sendSispaReportsTo(class_3222 requester, boolean openOnly, int page) {
		// Page 0 or any negative page is raised to 1. Each page holds 8 reports, and the summary
		// shows the page the store reports back.
		int safePage = Math.max(1, page);
		SispaReportStore.QueryResult qr = SispaReportStore.query(openOnly, safePage, 8);
		StringBuilder entries = new StringBuilder();
		String mode = openOnly ? "OPEN" : "ALL";
		String summary = "[SISPA] " + mode + " page " + qr.page() + "/" + qr.totalPages() + " total=" + qr.total();
		for (SispaReportStore.Entry e : qr.entries()) {
			String line = "#" + e.id + " [" + e.status + "] " + e.reporterName + " @ " + e.location + " (" + SispaReportStore.fmtTs(e.timestampMs) + ") | " + e.message;
			if (!entries.isEmpty()) {
				entries.append('\n');
			}
			entries.append(line);
		}
		String status = qr.entries().isEmpty()
				? "Tiada report pada page ini."
				: "Masukkan ID dan klik close untuk buang/setel report.";
		ServerPlayNetworking.send(requester, new SispaReportsS2CPayload(true, summary, entries.toString(), status));
	}

	private void closeSispaReport(class_3222 requester, int reportId) {
		// Zero and negative IDs are refused without asking the store.
		if (reportId <= 0) {
			ServerPlayNetworking.send(requester, new SispaReportsS2CPayload(false, "", "", "[SISPA] ID report tidak sah."));
			return;
		}
		SispaReportStore.CloseResult result = SispaReportStore.close(reportId, requester.method_5477().getString());
		if (result.ok() && result.entry() != null) {
			ServerPlayNetworking.send(requester, new SispaReportsS2CPayload(true, "", "", "[SISPA] Report #" + reportId + " ditutup."));
			SispaReportStore.Entry closed = result.entry();
			String notice = "[SISPA] Report #" + closed.id + " telah selesai oleh " + requester.method_5477().getString() + ".";
			try {
				// UUID.fromString throws on a malformed reporter UUID. The catch then stores the
				// notice as pending, the same as when the reporter is offline.
				class_3222 reporter = requester.method_51469().method_8503().method_3760().method_14602(UUID.fromString(closed.reporterUuid));
				if (reporter != null) {
					reporter.method_43496(class_2561.method_43470(notice));
				} else {
					SispaReportStore.addPendingNotice(closed.reporterUuid, notice);
				}
			} catch (Exception ignored) {
				SispaReportStore.addPendingNotice(closed.reporterUuid, notice);
			}
			AuditLogger.log("sispa_report_close", requester.method_5477().getString(), requester.method_5477().getString(), "id=" + reportId);
			if (DiscordWebhookStore.sendSispaReports()) {
				sendDiscordWebhook("[SISPA] Report Selesai #" + closed.id
						+ "\nDitutup oleh: " + requester.method_5477().getString()
						+ "\nPelapor: " + closed.reporterName
						+ "\nLokasi: " + closed.location
						+ "\nMesej: " + trimWords(closed.message, 28));
			}
			return;
		}
		// Reached when the store says not ok or returns no entry. The text covers both an unknown
		// ID and an already closed report.
		ServerPlayNetworking.send(requester, new SispaReportsS2CPayload(false, "", "", "[SISPA] Report tidak ditemui atau sudah ditutup."));
	}
}
