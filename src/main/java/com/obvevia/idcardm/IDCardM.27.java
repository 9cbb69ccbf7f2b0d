package com.obvevia.idcardm;

import com.obvevia.idcardm.achievement.PlayerAchievementStore;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.item.ReaLocationMarkerItem;
import com.obvevia.idcardm.net.JpnRegisterBusinessLicenseC2SPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.DiscordWebhookStore;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {
	/**
	 * The marker item is registered when the class loads and stacks to 1.
	 */
	public static final class_1792 REA_LOCATION_MARKER = (class_1792) class_2378.method_10230(class_7923.field_41178,
			class_2960.method_60655("idcardm", "rea_location_marker"),
			new ReaLocationMarkerItem(new class_1792.class_1793().method_7889(1)));

	private record HouseSignDetectResult(
			class_2338 pos,
			String locationHint) {
	}

	private record ReaAreaSignResult(
			class_2338 pos,
			String areaType,
			String areaName,
			String reaSerial,
			int radius) {
	}

	private void handleJpnRegisterBusinessLicense(
			class_3222 requester,
			JpnRegisterBusinessLicenseC2SPayload payload) {
		if (!AgencyPermissionStore.canUseJpn(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: JPN role required."));
			AuditLogger.log("register_business_denied", requester.method_5477().getString(), "", "reason=need_jpn");
			return;
		}
		// Null payload fields become empty strings so the blank checks below cannot throw.
		String targetName = payload.targetPlayerName() == null ? "" : payload.targetPlayerName().trim();
		String businessName = payload.businessName() == null ? "" : payload.businessName().trim();
		String detail = payload.notes() == null ? "" : payload.notes().trim();
		String registrationDateRaw = payload.registrationDate() == null ? "" : payload.registrationDate().trim();
		if (targetName.isBlank() || businessName.isBlank()) {
			requester.method_43496(class_2561.method_43470("[JPN] Nama player dan nama perniagaan wajib diisi."));
			AuditLogger.log("register_business_denied", requester.method_5477().getString(), targetName, "reason=missing_data");
			return;
		}
		detail = trimWords(detail, 35);
		class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			requester.method_43496(class_2561.method_43470("[JPN] Player not found: " + targetName));
			AuditLogger.log("register_business_denied", requester.method_5477().getString(), targetName, "reason=target_not_found");
			return;
		}
		LocalDate registeredDate;
		try {
			// A blank date means the server's current date. Otherwise the strict ISO yyyy-MM-dd
			// form is required.
			registeredDate = registrationDateRaw.isBlank() ? LocalDate.now() : LocalDate.parse(registrationDateRaw);
		} catch (Exception e) {
			requester.method_43496(class_2561.method_43470("[JPN] Tarikh daftar tidak sah. Guna format yyyy-MM-dd."));
			AuditLogger.log("register_business_denied", requester.method_5477().getString(), targetName, "reason=invalid_date");
			return;
		}
		// A licence always lasts exactly one week from its registration date, even when that date
		// is in the past.
		LocalDate expiryDate = registeredDate.plusWeeks(1);
		// The card is created or replaced before its fields are written, so the fields land on the
		// new business card.
		String businessCardId = CardStore.createOrReplaceCardFor(target, "business");
		target.method_31548().method_7394(CardStore.createCardItem(businessCardId));
		Map<String, String> businessUpdates = new LinkedHashMap<>();
		businessUpdates.put("template_style", "business");
		businessUpdates.put("name", target.method_5477().getString());
		businessUpdates.put("owner_name", target.method_5477().getString());
		businessUpdates.put("business_name", businessName);
		businessUpdates.put("business_registered_by", requester.method_5477().getString());
		businessUpdates.put("business_registered_date", registeredDate.toString());
		businessUpdates.put("business_expiry_date", expiryDate.toString());
		// The same trimmed text is stored under both detail and notes keys.
		businessUpdates.put("business_detail", detail);
		businessUpdates.put("business_notes", detail);
		CardStore.setFieldsForPlayer(target, "business", businessUpdates);
		target.method_43496(class_2561.method_43470(
				"[JPN] Lesen perniagaan didaftarkan. Daftar: " + registeredDate + " | Expired: " + expiryDate));
		requester.method_43496(class_2561.method_43470("[JPN] Lesen perniagaan berjaya didaftarkan untuk " + targetName + "."));
		// Duty tracking and the audit entry happen only after the licence is fully written.
		recordDailyDutyAction(requester, "jpn", "business_action");
		trackClientVisitTarget(requester, "jpn", target);
		AuditLogger.log(
				"register_business",
				requester.method_5477().getString(),
				targetName,
				"business=" + businessName + ";registered=" + registeredDate + ";expiry=" + expiryDate);
		if (DiscordWebhookStore.sendJpnEvents()) {
			sendDiscordWebhook("[JPN] Daftar Lesen Perniagaan\nPegawai: " + requester.method_5477().getString()
					+ "\nPemilik: " + targetName + "\nPerniagaan: " + businessName + "\nDaftar: " + registeredDate + " | Tamat: " + expiryDate);
		}
	}

	private HouseLocationResolution resolveHouseLocationForRegistration(
			class_3222 requester,
			String lotNo,
			String rawLocationInput) {
		String locationInput = rawLocationInput == null ? "" : rawLocationInput.trim();
		String lower = locationInput.toLowerCase(Locale.ROOT);
		boolean wantsAuto = locationInput.isBlank() || lower.equals("auto") || lower.equals("detect");
		// A short area code is 1 to 5 letters or digits with no spaces. "TM12" counts, but "TM 12"
		// does not. Words such as "auto" and "rea" also satisfy this test.
		boolean shortAreaCode = !locationInput.isBlank() && locationInput.length() <= 5
				&& locationInput.chars().allMatch(ch -> Character.isLetterOrDigit(ch));
		boolean wantsReaArea = lower.equals("rea") || lower.startsWith("rea ");
		HouseLocationResolution markerResolution = resolveHouseLocationFromMarker(requester, lotNo, locationInput, shortAreaCode);
		// A held marker overrides sign detection only for auto, rea or short-code input. Longer
		// free text skips straight to the sign search.
		if ((wantsAuto || wantsReaArea || shortAreaCode) && markerResolution != null) {
			return markerResolution;
		}
		HouseSignDetectResult sign = findNearestHouseLotSign(requester, lotNo, 8);
		class_2338 anchorPos = sign != null ? sign.pos() : requester.method_24515();
		// REA area signs are searched around the matched house sign when one exists, otherwise
		// around the player.
		ReaAreaSignResult reaAreaSign = findNearestReaAreaSignForAnchor(requester, anchorPos, 32);
		if ((wantsAuto || wantsReaArea || shortAreaCode) && reaAreaSign != null) {
			// The coordinate comes from the house sign when found, while the area text comes from
			// the REA sign.
			class_2338 pos = sign != null ? sign.pos() : reaAreaSign.pos();
			String area = reaAreaSign.areaType() + " " + reaAreaSign.areaName() + " | " + reaAreaSign.reaSerial();
			return new HouseLocationResolution(area, formatHouseCoord(requester, pos));
		}
		if (sign != null) {
			class_2338 pos = sign.pos();
			String coord = formatHouseCoord(requester, pos);
			String hint = sign.locationHint();
			// A typed short code replaces the sign's own hint as the area name.
			if (shortAreaCode) {
				String area = locationInput.toUpperCase(Locale.ROOT);
				return new HouseLocationResolution(area, area + " | " + coord);
			}
			if (!hint.isBlank()) {
				return new HouseLocationResolution(hint, hint + " | " + coord);
			}
			return new HouseLocationResolution("LOT " + lotNo, coord);
		}
		if (!locationInput.isBlank()) {
			return new HouseLocationResolution(locationInput, locationInput);
		}
		if (wantsAuto) {
			String fallback = "LOT " + lotNo + " (lokasi belum dikesan)";
			return new HouseLocationResolution(fallback, fallback);
		}
		return new HouseLocationResolution(locationInput, locationInput);
	}

	private HouseLocationResolution resolveHouseLocationFromMarker(
			class_3222 requester,
			String lotNo,
			String locationInput,
			boolean shortAreaCode) {
		if (requester == null) {
			return null;
		}
		class_1799 markerStack = findReaMarkerStack(requester);
		if (markerStack.method_7960()) {
			return null;
		}
		class_9279 custom = markerStack.method_57824(class_9334.field_49628);
		if (custom == null) {
			return null;
		}
		class_2487 tag = custom.method_57461();
		String markerLocation = safeText(tag.method_10558("rea_marker_location")).trim();
		String markerStaff = safeText(tag.method_10558("rea_marker_staff")).trim();
		// A marker with no stored location still resolves, labelled by lot number.
		if (markerLocation.isBlank()) {
			markerLocation = "LOT " + lotNo;
		}
		if (shortAreaCode && locationInput != null && !locationInput.isBlank()) {
			String area = locationInput.toUpperCase(Locale.ROOT);
			if (!markerStaff.isBlank()) {
				markerStaff = area + " | " + markerStaff;
			}
			// With a short code, the staff text becomes "CODE | staff" or just the code when the
			// marker carries no staff text.
			return new HouseLocationResolution(area, markerStaff.isBlank() ? area : markerStaff);
		}
		if (markerStaff.isBlank()) {
			markerStaff = markerLocation;
		}
		return new HouseLocationResolution(markerLocation, markerStaff);
	}

	private class_1799 findReaMarkerStack(class_3222 player) {
		if (player == null) {
			return class_1799.field_8037;
		}
		class_1799 main = player.method_6047();
		// The main hand is checked before the off hand, so a marker in the main hand takes
		// precedence.
		if (!main.method_7960() && main.method_31574(REA_LOCATION_MARKER)) {
			return main;
		}
		class_1799 off = player.method_6079();
		if (!off.method_7960() && off.method_31574(REA_LOCATION_MARKER)) {
			return off;
		}
		return class_1799.field_8037;
	}

	private String formatHouseCoord(class_3222 requester, class_2338 pos) {
		if (requester == null || pos == null) {
			return "-";
		}
		// The dimension id is appended so equal coordinates in different dimensions stay distinct.
		String dim = requester.method_51469().method_27983().method_29177().toString();
		return "x=" + pos.method_10263() + ", y=" + pos.method_10264() + ", z=" + pos.method_10260() + " @" + dim;
	}

	private ReaAreaSignResult findNearestReaAreaSignForAnchor(class_3222 player, class_2338 anchor, int searchRadius) {
		if (player == null || anchor == null || searchRadius < 1) {
			return null;
		}
		class_2338 origin = player.method_24515();
		ReaAreaSignResult bestCovered = null;
		double bestCoveredDist = Double.MAX_VALUE;
		ReaAreaSignResult bestNearest = null;
		double bestNearestDist = Double.MAX_VALUE;
		for (int dx = -searchRadius; dx <= searchRadius; dx++) {
			// Only three blocks above and below are scanned. Radius 32 still means 65*7*65 =
			// 29,575 positions checked per call.
			for (int dy = -3; dy <= 3; dy++) {
				for (int dz = -searchRadius; dz <= searchRadius; dz++) {
					class_2338 pos = anchor.method_10069(dx, dy, dz);
					class_2586 be = player.method_37908().method_8321(pos);
					if (!(be instanceof class_2625 sign)) {
						continue;
					}
					String l1 = safeText(sign.method_49853().method_49859(0, false).getString()).trim();
					String l2 = safeText(sign.method_49853().method_49859(1, false).getString()).trim();
					String l3 = safeText(sign.method_49853().method_49859(2, false).getString()).trim();
					String l4 = safeText(sign.method_49853().method_49859(3, false).getString()).trim();
					// Area signs must have type, name and serial on lines 1 to 3. Line 4, the
					// radius, may be blank.
					if (l1.isBlank() || l2.isBlank() || l3.isBlank()) {
						continue;
					}
					String l3Lower = l3.toLowerCase(Locale.ROOT);
					if (!l3Lower.startsWith("rea")) {
						continue;
					}
					String typeUpper = l1.toUpperCase(Locale.ROOT);
					// Only these four area types are accepted, compared after upper-casing.
					boolean knownType = typeUpper.equals("TAMAN") || typeUpper.equals("KAMPUNG") || typeUpper.equals("JALAN") || typeUpper.equals("BANDAR");
					if (!knownType) {
						continue;
					}
					int signRadius = parseReaSignRadius(l4);
					double distToAnchor = pos.method_10262(anchor);
					ReaAreaSignResult candidate = new ReaAreaSignResult(pos, typeUpper, l2, l3, signRadius);
					// Distances here are squared block distances, so the sign's radius is squared
					// before comparing. For example, radius 48 covers an anchor up to 2304 away in
					// squared terms.
					if (distToAnchor <= (double) signRadius * (double) signRadius && distToAnchor < bestCoveredDist) {
						bestCoveredDist = distToAnchor;
						bestCovered = candidate;
					}
					double distToPlayer = pos.method_10262(origin);
					if (distToPlayer < bestNearestDist) {
						bestNearestDist = distToPlayer;
						bestNearest = candidate;
					}
				}
			}
		}
		// A sign whose radius reaches the anchor always wins over one that is merely closer.
		// Without a covering sign, the nearest sign to the player is used, measured from the
		// player rather than the anchor.
		return bestCovered != null ? bestCovered : bestNearest;
	}

	private int parseReaSignRadius(String raw) {
		if (raw == null || raw.isBlank()) {
			return 48;
		}
		String lower = raw.toLowerCase(Locale.ROOT);
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < lower.length(); i++) {
			char ch = lower.charAt(i);
			if (Character.isDigit(ch)) {
				digits.append(ch);
			}
		}
		if (digits.isEmpty()) {
			return 48;
		}
		try {
			// Every digit on line 4 is joined into one number, so "r=1 20" gives 120. The result
			// is clamped to 8..256, and digit runs too long for an int fall back to 48.
			return Math.max(8, Math.min(256, Integer.parseInt(digits.toString())));
		} catch (Exception ignored) {
			return 48;
		}
	}

	private HouseSignDetectResult findNearestHouseLotSign(class_3222 player, String lotNo, int radius) {
		if (player == null || lotNo == null || lotNo.isBlank() || radius < 1) {
			return null;
		}
		class_2338 origin = player.method_24515();
		String lotNeedle = normalizeLotToken(lotNo);
		HouseSignDetectResult best = null;
		double bestDist = Double.MAX_VALUE;
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dy = -3; dy <= 3; dy++) {
				for (int dz = -radius; dz <= radius; dz++) {
					class_2338 pos = origin.method_10069(dx, dy, dz);
					class_2586 be = player.method_37908().method_8321(pos);
					if (!(be instanceof class_2625 sign)) {
						continue;
					}
					String[] lines = new String[4];
					for (int i = 0; i < 4; i++) {
						lines[i] = safeText(sign.method_49853().method_49859(i, false).getString());
					}
					boolean matched = false;
					for (String line : lines) {
						// Lot text is compared after lower-casing and dropping everything but
						// letters and digits, so "Lot-12A" matches "lot 12a".
						if (normalizeLotToken(line).contains(lotNeedle)) {
							matched = true;
							break;
						}
					}
					if (!matched) {
						continue;
					}
					String hint = extractHouseLocationHint(lines, lotNeedle);
					double dist = pos.method_10262(origin);
					if (dist < bestDist) {
						bestDist = dist;
						best = new HouseSignDetectResult(pos, hint);
					}
				}
			}
		}
		return best;
	}

	private String normalizeLotToken(String raw) {
		if (raw == null) {
			return "";
		}
		String lower = raw.toLowerCase(Locale.ROOT);
		StringBuilder out = new StringBuilder(lower.length());
		for (int i = 0; i < lower.length(); i++) {
			char ch = lower.charAt(i);
			if (Character.isLetterOrDigit(ch)) {
				out.append(ch);
			}
		}
		return out.toString();
	}

	private String extractHouseLocationHint(String[] lines, String lotNeedle) {
		if (lines == null || lines.length == 0) {
			return "";
		}
		String l1 = safeText(lines.length > 0 ? lines[0] : "").trim();
		String l2 = safeText(lines.length > 1 ? lines[1] : "").trim();
		String l3 = safeText(lines.length > 2 ? lines[2] : "").trim();
		String l4 = safeText(lines.length > 3 ? lines[3] : "").trim();
		String l1Lower = l1.toLowerCase(Locale.ROOT);
		// On a REA-headed sign, line 4 and then line 3 hold the location hint.
		boolean reaHeader = l1Lower.equals("[rea]") || l1Lower.equals("[real_estate]");
		if (reaHeader) {
			if (!l4.isBlank()) {
				return l4;
			}
			if (!l3.isBlank()) {
				return l3;
			}
		}
		// When the lot number sits on line 1, line 3 is preferred for the hint and line 4 is the
		// fallback.
		if (!l1.isBlank() && normalizeLotToken(l1).contains(lotNeedle) && !l3.isBlank()) {
			return l3;
		}
		if (!l1.isBlank() && normalizeLotToken(l1).contains(lotNeedle) && !l4.isBlank()) {
			return l4;
		}
		// The fallback hint is the first line that is not the lot itself, not a known header, and
		// not a copy of line 2.
		for (String line : lines) {
			String clean = safeText(line).trim();
			if (clean.isBlank()) {
				continue;
			}
			String normalized = normalizeLotToken(clean);
			if (normalized.contains(lotNeedle)) {
				continue;
			}
			if (clean.equalsIgnoreCase("[house]")
					|| clean.equalsIgnoreCase("[lot]")
					|| clean.equalsIgnoreCase("[rea]")
					|| clean.equalsIgnoreCase("[real_estate]")
					|| (!l2.isBlank() && clean.equalsIgnoreCase(l2))
					|| (reaHeader && !l3.isBlank() && clean.equalsIgnoreCase(l3))) {
				continue;
			}
			return clean;
		}
		return "";
	}

	private String compactUiValue(String raw, int maxLen) {
		String text = safeText(raw);
		// Text up to max(4, maxLen) characters is kept whole. Otherwise it is cut to maxLen-3
		// characters plus "...", so with maxLen 10 the result is 10 characters.
		if (text.length() <= Math.max(4, maxLen)) {
			return text;
		}
		return text.substring(0, Math.max(1, maxLen - 3)) + "...";
	}

	private record HouseLocationResolution(String houseCardLocation, String staffLocation) {
	}

	private void unlockPersonalAchievement(class_3222 player, String achievementId, String title) {
		if (player == null) {
			return;
		}
		// unlock reports false for an achievement already held, so the advancement and message
		// happen once.
		boolean unlocked = PlayerAchievementStore.unlock(player.method_5667(), achievementId);
		if (!unlocked) {
			return;
		}
		grantAdvancement(player, achievementId);
		player.method_43496(class_2561.method_43470("[ACHIEVEMENT] " + title + " unlocked."));
		AuditLogger.log("achievement_unlock", player.method_5477().getString(), "", "id=" + achievementId + ";title=" + title);
	}

	private void grantAdvancement(class_3222 player, String advancementId) {
		if (player == null || advancementId == null || advancementId.isBlank()) {
			return;
		}
		if (!"root".equalsIgnoreCase(advancementId)) {
			// The root advancement is granted first. The recursive call stops because "root" does
			// not recurse again.
			grantAdvancement(player, "root");
		}
		MinecraftServer server = player.method_51469().method_8503();
		if (server == null) {
			return;
		}
		String playerName = player.method_7334().getName();
		if (playerName == null || playerName.isBlank()) {
			return;
		}
		String cmd = "advancement grant " + playerName + " only idcardm:" + advancementId;
		// The grant runs from a permission level 4 server source, independent of the player's own
		// permission level.
		server.method_3734().method_44252(server.method_3739().method_9206(4).method_9217(), cmd);
	}

}
