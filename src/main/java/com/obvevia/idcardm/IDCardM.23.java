package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.AgencyServiceStore;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.net.AgencyServiceQueryS2CPayload;
import com.obvevia.idcardm.net.DatabaseRecordPageS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.SevenEStore;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {
	/**
	 * Running totals for one owner across all of that owner's cards.
	 */
	private static final class SummonsRankingAccumulator {
		private String name = "";
		private int total = 0;
		private int unpaid = 0;
	}

	private void accumulateSummonsRankingFromCards(Map<String, SummonsRankingAccumulator> aggregate, List<IdCardData> cards) {
		if (aggregate == null || cards == null) {
			return;
		}
		for (IdCardData card : cards) {
			if (card == null || card.fields == null) {
				continue;
			}
			// The grouping key falls back from UUID to username to display name, and cards with
			// none of these are skipped. Cards with the same key, such as several cards of one
			// owner, add into one entry.
			String key = safeText(card.ownerUuid);
			if (key.isBlank()) {
				key = safeText(card.ownerUsername);
			}
			if (key.isBlank()) {
				key = safeText(card.ownerName);
			}
			if (key.isBlank()) {
				continue;
			}

			String name = safeText(card.ownerName);
			if (name.isBlank()) {
				name = safeText(card.ownerUsername);
			}
			if (name.isBlank()) {
				name = key;
			}

			String details = card.fields.getOrDefault("summons_details", "");
			int total = countTotalSummonsEntries(details);
			int unpaid = countUnpaidSummons(details);
			// Unpaid is the larger of the count parsed from the details and the stored
			// unpaid_summons field, never their sum, so the same summons is not counted twice.
			unpaid = Math.max(unpaid, parseIntSafe(card.fields.get("unpaid_summons")));

			SummonsRankingAccumulator acc = aggregate.computeIfAbsent(key, k -> new SummonsRankingAccumulator());
			// The first non-blank name seen for a key is kept, and later cards never rename the
			// entry.
			if (acc.name.isBlank()) {
				acc.name = name;
			}
			acc.total += total;
			acc.unpaid += unpaid;
		}
	}

	private void sendSuspiciousActivityPage(class_3222 requester, int page, String rawFilter) {
		boolean allowed = false;
		if (requester != null) {
			// Permission level 2 or a POLIS rank of at least 2 may view this page, and lower POLIS
			// ranks are refused.
			if (requester.method_5687(2)) {
				allowed = true;
			} else if (AgencyPermissionStore.canUsePolis(requester)) {
				int polisRank = AgencyPermissionStore.getCoreAgencyRank("polis", requester.method_5667());
				allowed = polisRank >= 2;
			}
		}
		if (!allowed) {
			ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "suspicious", "", "", "Access denied: POLIS Trainee tidak dibenarkan."));
			return;
		}

		String filter = rawFilter == null ? "" : rawFilter.trim().toLowerCase(Locale.ROOT);
		String contains = filter.isEmpty() ? "" : filter;
		List<String> actions = List.of("suspicious_activity");
		int pageSize = 6;
		int total = AuditLogger.countRecent(actions, contains);
		// There is always at least one page, even with zero matches, and the requested page is
		// clamped into range. For example, 13 matches at 6 per page give 3 pages, and a request
		// for page 9 shows page 3.
		int totalPages = Math.max(1, (int) Math.ceil((double) total / (double) pageSize));
		int current = Math.min(Math.max(1, page), totalPages);
		List<String> pageLines = AuditLogger.queryRecent(actions, contains, current, pageSize);

		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < pageLines.size(); i++) {
			if (!entries.isEmpty()) {
				entries.append('\n');
			}
			// Numbers run across pages rather than restarting at 1. For example, on page 3 the
			// first line is #13.
			entries.append("#").append(((current - 1) * pageSize) + i + 1)
					.append(" ").append(formatSuspiciousAuditLine(pageLines.get(i)));
		}

		String summary = "Suspicious Activity Hub page " + current + "/" + totalPages + " (matches=" + total + ")";
		ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(
			true,
			"suspicious",
			summary,
			entries.toString(),
			pageLines.isEmpty() ? "Tiada rekod suspicious untuk page/filter ini." : ""
		));
	}

	private String formatSuspiciousAuditLine(String rawLine) {
		if (rawLine == null || rawLine.isBlank()) {
			return "-";
		}
		String timestamp = extractAuditSegment(rawLine, "[", "]");
		String actor = extractAuditField(rawLine, "actor=");
		String details = extractAuditField(rawLine, "details=");
		String world = extractDetailField(details, "world=");
		String pos = extractDetailField(details, "pos=");
		// The reason is the part of details before ";world=". For example,
		// "xray:ore;world=overworld;pos=10,64,-5" gives reason "xray:ore", what "xray" and where
		// "overworld 10,64,-5".
		String reason = details;
		int sep = details.indexOf(";world=");
		if (sep > 0) {
			reason = details.substring(0, sep).trim();
		}
		if (reason.isBlank()) {
			reason = "unknown";
		}
		String what = reason;
		int colon = reason.indexOf(':');
		if (colon > 0) {
			what = reason.substring(0, colon).trim();
		}
		String where = (world.isBlank() ? "-" : world) + (pos.isBlank() ? "" : " " + pos);
		return "SIAPA=" + actor + " | APA=" + what + " | KENAPA=" + reason + " | DI_MANA=" + where + " | BILA=" + timestamp;
	}

	private String extractDetailField(String details, String key) {
		if (details == null || details.isBlank() || key == null || key.isBlank()) {
			return "";
		}
		int idx = details.indexOf(key);
		if (idx < 0) {
			return "";
		}
		int start = idx + key.length();
		// A detail value runs up to the next ';' or to the end of the string.
		int next = details.indexOf(';', start);
		if (next < 0) {
			next = details.length();
		}
		return details.substring(start, next).trim();
	}

	private void sendSevenEHistory(class_3222 requester, String rawShopId, int page, String rawFilter) {
		String shopId = SevenEStore.normalizeShopId(rawShopId);
		if (shopId.isEmpty()) {
			ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "7e_history", "7E History", "", "SHOP_ID tidak sah."));
			return;
		}
		String filter = rawFilter == null ? "" : rawFilter.trim().toLowerCase(Locale.ROOT);
		// The shop marker and the lowercased filter go out as one string, separated by a space.
		String contains = "shop=" + shopId + (filter.isEmpty() ? "" : " " + filter);
		List<String> actions = List.of("7e_topup", "7e_staff_sell");
		int pageSize = 6;
		int total = AuditLogger.countRecent(actions, contains);
		int totalPages = Math.max(1, (int) Math.ceil((double) total / (double) pageSize));
		int current = Math.min(Math.max(1, page), totalPages);
		List<String> pageLines = AuditLogger.queryRecent(actions, contains, current, pageSize);

		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < pageLines.size(); i++) {
			if (!entries.isEmpty()) {
				entries.append('\n');
			}
			entries.append("#").append(((current - 1) * pageSize) + i + 1)
					.append(" ").append(formatSevenEHistoryLine(pageLines.get(i)));
		}

		String summary = "7E History " + shopId.toUpperCase(Locale.ROOT) + " page " + current + "/" + totalPages + " (matches=" + total + ")";
		ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(
			true,
			"7e_history",
			summary,
			entries.toString(),
			pageLines.isEmpty() ? "Tiada rekod jualan/topup untuk page atau filter ini." : ""
		));
	}

	private String formatSevenEHistoryLine(String rawLine) {
		if (rawLine == null || rawLine.isBlank()) {
			return "-";
		}
		String timestamp = extractAuditSegment(rawLine, "[", "]");
		String action = extractAuditField(rawLine, "action=");
		String actor = extractAuditField(rawLine, "actor=");
		String target = extractAuditField(rawLine, "target=");
		String details = extractAuditField(rawLine, "details=");
		String label = switch (action) {
			case "7e_topup" -> "TOPUP";
			case "7e_staff_sell" -> "JUAL";
			default -> action;
		};
		// The specific ";key=" replacements must run before the blanket ';' to ' ' replacement, or
		// their markers would already be gone. Both amount and qty are shown as qty.
		String compact = details.replace("shop=", "shop:")
			.replace(";item=", " | item:")
			.replace(";amount=", " | qty:")
			.replace(";qty=", " | qty:")
			.replace(";pay=", " | pay:")
			.replace(";ok=", " | ok:")
			.replace(';', ' ')
			.trim();

		// The target is shown only when it differs from the actor.
		if (!target.isBlank() && !target.equals(actor)) {
			compact += " | target:" + target;
		}
		return "[" + timestamp + "] " + label + " | " + actor + " | " + compact;
	}

	private String extractAuditSegment(String line, String start, String end) {
		if (line == null) {
			return "";
		}
		// This takes the text between the first start marker and the first end marker after it, or
		// "" if either is missing.
		int from = line.indexOf(start);
		int to = line.indexOf(end, from + start.length());
		if (from < 0 || to <= from) {
			return "";
		}
		return line.substring(from + start.length(), to).trim();
	}

	private String extractAuditField(String line, String key) {
		if (line == null || key == null || key.isBlank()) {
			return "";
		}
		int idx = line.indexOf(key);
		if (idx < 0) {
			return "";
		}
		int start = idx + key.length();
		// A field value ends at the next space, so a value cannot itself contain spaces. Only the
		// first occurrence of the key is read.
		int next = line.indexOf(" ", start);
		if (next < 0) {
			next = line.length();
		}
		return line.substring(start, next).trim();
	}

	private void handleAgencyServiceSubmit(class_3222 requester, String rawAgency, String rawTargetName,
		String title, String status, String notes) {
		String agency = AgencyServiceStore.normalizeAgency(rawAgency);
		if (agency.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Invalid agency."));
			return;
		}
		boolean allowed = AgencyPermissionStore.canUseServiceAgency(requester, agency)
			|| ("jpn".equals(agency) && AgencyPermissionStore.canUseJpn(requester));
		if (!allowed) {
			requester.method_43496(class_2561.method_43470("Access denied: role required for agency " + agency + "."));
			return;
		}

		String targetName = rawTargetName == null ? "" : rawTargetName.trim();
		if (targetName.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Target player name is required."));
			return;
		}

		// The record is saved before the pink book is tried, so an offline target or a book that
		// cannot be given never blocks the save.
		AgencyServiceStore.submit(agency, targetName, title, status, notes, requester.method_5477().getString());
		tryIssueMedicPinkBook(requester, agency, targetName, title, status, notes);
		requester.method_43496(class_2561.method_43470("Agency service form saved: " + agency + " -> " + targetName));
		AuditLogger.log("agency_service_submit", requester.method_5477().getString(), targetName, "agency=" + agency);
	}

	private void tryIssueMedicPinkBook(class_3222 requester, String agency, String targetName, String title, String status, String notes) {
		// A book is only issued for medic submissions whose title or notes read as a child
		// registration.
		if (requester == null || agency == null || !"medic".equals(agency)) {
			return;
		}
		if (!isChildRegistrationRequest(title, notes)) {
			return;
		}
		MinecraftServer inventoryHost = requester.method_51469().method_8503();
		if (inventoryHost == null || targetName == null || targetName.isBlank()) {
			return;
		}
		class_3222 target = inventoryHost.method_3760().method_14566(targetName.trim());
		if (target == null) {
			requester.method_43496(class_2561.method_43470("[MEDIC] Buku Pink belum dapat diberi kerana target offline."));
			return;
		}
		class_1799 pinkBook = createMedicPinkBook(targetName, requester.method_5477().getString(), status, notes);
		boolean added = target.method_31548().method_7394(pinkBook);
		// Drop whatever did not fit into the inventory
		if (!added && !pinkBook.method_7960()) {
			target.method_7328(pinkBook, false);
		}
		// The target gets this message whether the book went into the inventory or was dropped.
		target.method_43496(class_2561.method_43470("[MEDIC] Buku Pink daftar anak diberikan ke inventory."));
		requester.method_43496(class_2561.method_43470("[MEDIC] Buku Pink diberikan kepada " + target.method_5477().getString() + "."));
	}

	private boolean isChildRegistrationRequest(String title, String notes) {
		// Title and notes are joined with " | ", so a phrase split across the two fields does not
		// match. Matching ignores case.
		String haystack = ((title == null ? "" : title) + " | " + (notes == null ? "" : notes)).toLowerCase(Locale.ROOT);
		return haystack.contains("pendaftaran anak")
			|| haystack.contains("daftar anak")
			|| haystack.contains("buku pink")
			|| haystack.contains("anak:");
	}

	private record HrListResult(boolean ok, String summary, List<String> lines, String status) {
	}

	private void handleAgencyServiceQuery(class_3222 requester, String rawAgency, String rawTargetName,
		int rawPage, String rawFilter) {
		String agency = AgencyServiceStore.normalizeAgency(rawAgency);
		String targetName = rawTargetName == null ? "" : rawTargetName.trim();
		// The page is floored at 1 here, and the page shown comes back from the store's result.
		int page = Math.max(1, rawPage);
		// Unlike the audit views, this filter keeps its case.
		String filter = rawFilter == null ? "" : rawFilter.trim();
		if (agency.isEmpty()) {
			ServerPlayNetworking.send(requester, new AgencyServiceQueryS2CPayload(false, "", "", "Invalid agency."));
			return;
		}
		boolean allowed = AgencyPermissionStore.canUseServiceAgency(requester, agency)
			|| ("jpn".equals(agency) && AgencyPermissionStore.canUseJpn(requester));
		if (!allowed) {
			ServerPlayNetworking.send(requester, new AgencyServiceQueryS2CPayload(false, "", "", "Access denied: role required for agency " + agency + "."));
			return;
		}
		if (targetName.isEmpty()) {
			// Without a target, managers get the staff roster instead of records
			boolean manager = AgencyPermissionStore.canManageServiceAgency(requester, agency)
				|| AgencyPermissionStore.canManageCoreAgency(requester, agency)
				|| requester.method_5687(2);
			if (manager) {
				MinecraftServer server = requester.method_51469().method_8503();
				// Core agencies and service agencies keep their staff through different builders.
				HrListResult roster = AgencyPermissionStore.isCoreAgency(agency)
					? buildCoreHrList(server, agency)
					: buildServiceHrList(server, agency);
				String summary = "Agency staff [" + agency + "] total=" + roster.lines().size();
				String entries = String.join("\n", roster.lines());
				String status = roster.lines().isEmpty() ? "Tiada anak buah direkod dalam agency ini." : "Ketua mode: pilih nama anak buah untuk semak rekod detail.";
				ServerPlayNetworking.send(requester, new AgencyServiceQueryS2CPayload(true, summary, entries, status));
				AuditLogger.log("agency_service_staff_roster", requester.method_5477().getString(), agency, "count=" + roster.lines().size());
				return;
			}
			ServerPlayNetworking.send(requester, new AgencyServiceQueryS2CPayload(false, "", "", "Target player name is required."));
			return;
		}

		AgencyServiceStore.QueryResult result = AgencyServiceStore.query(agency, targetName, page, filter);
		String summary = "Agency records [" + agency + "] " + targetName + " page " + result.page() + "/" + result.totalPages() + " (matches=" + result.totalMatches() + ")";
		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < result.lines().size(); i++) {
			if (i > 0) {
				entries.append('\n');
			}
			// Numbering restarts at #1 on every page, unlike the audit history views.
			entries.append("#").append(i + 1).append(" ").append(result.lines().get(i));
		}
		String status = result.lines().isEmpty() ? "No records for this page/filter." : "";
		ServerPlayNetworking.send(requester, new AgencyServiceQueryS2CPayload(true, summary, entries.toString(), status));
		AuditLogger.log("agency_service_query", requester.method_5477().getString(), targetName, "agency=" + agency + ";page=" + result.page());
	}

}
