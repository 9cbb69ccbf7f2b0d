/*
 * Keeps the client's latest copy of the shift board status in static fields, which apply replaces
 * wholesale each time a status payload arrives, and exposes them through getters. Before
 * overwriting, apply saves the old agency, rank title and points so it can play a sound when the
 * player goes on or off duty and show a popup when the rank changes. It then bumps a version
 * counter that screens compare to decide when to rebuild. A null payload resets every field to
 * empty, 0 or -1.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.net.ShiftBoardStatusS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

@Environment(EnvType.CLIENT)
public final class ShiftBoardClientState {
	private static boolean ok;
	private static String activeAgency = "";
	private static String activeSince = "";
	private static String preferredAgency = "";
	private static String preferredJobLabel = "";
	private static String status = "";
	private static String lastSummary = "";
	private static String leaderboardAgency = "";
	private static String rankTitle = "";
	private static int rankPoints;
	/**
	 * -1 is both the start value and the reset for a null payload, and the shift board shows a
	 * "Next" goal only when this is above 0.
	 */
	private static int nextRankGoal = -1;
	private static final List<String> leaderboardLines = new ArrayList<>();
	/**
	 * Rises on every apply call, including a null one, so a screen holding an older value knows it
	 * must rebuild.
	 */
	private static int version;
	private static final List<String> roles = new ArrayList<>();

	private ShiftBoardClientState() {
	}

	public static void apply(ShiftBoardStatusS2CPayload payload) {
		// Captured before any field changes, because the sound and popup checks compare old
		// against new.
		String previousAgency = activeAgency;
		String previousRankTitle = rankTitle;
		int previousRankPoints = rankPoints;
		ok = payload != null && payload.ok();
		activeAgency = payload == null ? "" : ShiftStore.normalizeAgency(payload.activeAgency());
		activeSince = payload == null ? "" : payload.activeSince();
		preferredAgency = payload == null ? "" : ShiftStore.normalizeAgency(payload.preferredAgency());
		preferredJobLabel = payload == null ? "" : payload.preferredJobLabel();
		status = payload == null ? "" : payload.status();
		lastSummary = payload == null ? "" : payload.lastSummary();
		leaderboardAgency = payload == null ? "" : payload.leaderboardAgency();
		rankTitle = payload == null ? "" : payload.rankTitle();
		rankPoints = payload == null ? 0 : payload.rankPoints();
		nextRankGoal = payload == null ? -1 : payload.nextRankGoal();
		// Cleared first, so a payload with a blank or null blob leaves the lists empty rather than
		// keeping stale entries.
		roles.clear();
		leaderboardLines.clear();
		if (payload != null && payload.rolesBlob() != null && !payload.rolesBlob().isBlank()) {
			// Roles are normalized, blanks are dropped, and duplicates after normalization are
			// skipped, keeping first-seen order.
			for (String role : payload.rolesBlob().split("\n")) {
				String normalized = ShiftStore.normalizeAgency(role);
				if (!normalized.isBlank() && !roles.contains(normalized)) {
					roles.add(normalized);
				}
			}
		}
		if (payload != null && payload.leaderboardBlob() != null && !payload.leaderboardBlob().isBlank()) {
			for (String line : payload.leaderboardBlob().split("\n")) {
				if (!line.isBlank()) {
					leaderboardLines.add(line);
				}
			}
		}
		// Both calls run after every field is set, because showRankPopup reads the new rankTitle,
		// rankPoints and activeAgency.
		playShiftStatusSound(previousAgency, activeAgency);
		showRankPopup(previousRankTitle, previousRankPoints);
		version++;
	}

	private static void playShiftStatusSound(String previousAgency, String nextAgency) {
		class_310 client = class_310.method_1551();
		// Sounds play through the player, so nothing plays while there is no player.
		if (client == null || client.field_1724 == null) {
			return;
		}
		String previous = previousAgency == null ? "" : previousAgency;
		String next = nextAgency == null ? "" : nextAgency;
		// Only on-duty and off-duty edges make a sound: blank to "x" plays at pitch 1.15, "x" to
		// blank plays a different sound at 0.9, and a switch from "x" to "y" plays nothing.
		if (previous.equals(next)) {
			return;
		}
		if (previous.isBlank() && !next.isBlank()) {
			client.field_1724.method_17356(class_3417.field_15191.comp_349(), class_3419.field_15248, 0.6F, 1.15F);
			return;
		}
		if (!previous.isBlank() && next.isBlank()) {
			client.field_1724.method_17356(class_3417.field_17481, class_3419.field_15248, 0.6F, 0.9F);
		}
	}

	private static void showRankPopup(String previousRankTitle, int previousRankPoints) {
		// No popup when the new title is blank or unchanged. When the old title is blank and old
		// points are 0 or less, as on the first status after start, the popup is suppressed so the
		// initial sync stays quiet.
		if (rankTitle.isBlank()) {
			return;
		}
		if (!previousRankTitle.isBlank() && previousRankTitle.equals(rankTitle)) {
			return;
		}
		if (previousRankPoints <= 0 && previousRankTitle.isBlank()) {
			return;
		}
		RankMilestoneOverlay.show(ShiftStore.displayAgencyName(activeAgency), rankTitle, rankPoints);
		class_310 client = class_310.method_1551();
		if (client != null && client.field_1724 != null) {
			client.field_1724.method_17356(class_3417.field_14709, class_3419.field_15248, 0.7F, 1.1F);
		}
	}

	public static boolean ok() {
		return ok;
	}

	public static String activeAgency() {
		return activeAgency;
	}

	public static String activeSince() {
		return activeSince;
	}

	public static String status() {
		return status;
	}

	public static String preferredAgency() {
		return preferredAgency;
	}

	public static String preferredJobLabel() {
		return preferredJobLabel;
	}

	public static String lastSummary() {
		return lastSummary;
	}

	public static String leaderboardAgency() {
		return leaderboardAgency;
	}

	public static String rankTitle() {
		return rankTitle;
	}

	public static int rankPoints() {
		return rankPoints;
	}

	public static int nextRankGoal() {
		return nextRankGoal;
	}

	/**
	 * Returns an unmodifiable copy, so callers cannot alter the stored list and later apply calls
	 * do not change a list already handed out.
	 */
	public static List<String> leaderboardLines() {
		return List.copyOf(leaderboardLines);
	}

	public static List<String> roles() {
		return List.copyOf(roles);
	}

	public static int version() {
		return version;
	}
}
