/*
 * Shows the shift board, with one check-in button per available role, a button that cycles the
 * main role, plus check-out, refresh and back buttons, and status text read from
 * ShiftBoardClientState. Each action button sends a ShiftBoardActionC2SPayload carrying an action
 * name and an agency. The screen changes no state itself and waits for the server's status reply
 * to update ShiftBoardClientState. Render compares that state's version with the one saved at the
 * last build and rebuilds the widgets when they differ, so the labels follow each new status. A
 * non-blank forced agency limits both the role buttons and the header to that one agency.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.net.ShiftBoardActionC2SPayload;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class ShiftBoardScreen extends class_437 {
	private static final int PANEL_WIDTH = 346;
	private static final int PANEL_HEIGHT = 332;

	private final class_437 parent;
	/**
	 * Normalized once, and blank means every role is shown.
	 */
	private final String forcedAgency;
	/**
	 * -1 marks "never built", since the state version starts at 0.
	 */
	private int builtVersion = -1;

	public ShiftBoardScreen(class_437 parent) {
		this(parent, "");
	}

	public ShiftBoardScreen(class_437 parent, String forcedAgency) {
		super(class_2561.method_43470("Shift Board"));
		this.parent = parent;
		this.forcedAgency = ShiftStore.normalizeAgency(forcedAgency);
	}

	@Override
	protected void method_25426() {
		// Builds from whatever state is cached, then asks the server for fresh status. The reply
		// bumps the version, and render rebuilds the widgets.
		this.method_41843();
		request("query", "");
	}

	@Override
	protected void method_41843() {
		// Removes the old widgets so a rebuild does not stack duplicate buttons.
		this.method_37067();
		int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
		int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
		int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
		int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

		List<String> roles = ShiftBoardClientState.roles();
		if (!forcedAgency.isBlank()) {
			roles = roles.stream().filter(role -> forcedAgency.equals(ShiftStore.normalizeAgency(role))).toList();
		}
		// A fixed copy captured by the main-role button's lambdas, so the label and the cycling
		// both see the same list.
		List<String> availableRoles = List.copyOf(roles);
		// Role buttons start at top+66 and step 24 px. The loop stops once the next y passes
		// top+panelHeight-126. With panelHeight 332 that limit is top+206, so buttons land at 66,
		// 90, 114, 138, 162 and 186, and after the last one y reaches 210 and the loop breaks,
		// giving at most 6.
		int y = top + 66;
		for (String role : availableRoles) {
			String display = ShiftStore.displayAgencyName(role);
			boolean active = role.equals(ShiftBoardClientState.activeAgency());
			String label = active ? "[ON DUTY] " + display : "Check In " + display;
			// Sends "checkin" even for the role already on duty, and the server's reply decides
			// the outcome.
			this.method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> request("checkin", role))
					.method_46434(left, y, panelWidth, 20).method_46431());
			y += 24;
			if (y > top + panelHeight - 126) {
				break;
			}
		}
		if (!availableRoles.isEmpty()) {
			this.method_37063(class_4185.method_46430(class_2561.method_43470(mainRoleButtonLabel(availableRoles)),
					b -> request("set_main_role", nextMainRole(availableRoles)))
					.method_46434(left, top + panelHeight - 98, panelWidth, 20).method_46431());
		}

		// Sends the current active agency, which is blank when not on duty.
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Check Out Shift"),
				b -> request("checkout", ShiftBoardClientState.activeAgency()))
				.method_46434(left, top + panelHeight - 72, panelWidth, 20).method_46431());
		// Refresh is at least 90 px wide or a third of the panel. Back starts past a 96 px minimum
		// plus a 6 px gap and takes the remaining width.
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), b -> request("query", ""))
				.method_46434(left, top + panelHeight - 26, Math.max(90, panelWidth / 3), 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
				.method_46434(left + Math.max(96, panelWidth / 3) + 6, top + panelHeight - 26,
						panelWidth - Math.max(96, panelWidth / 3) - 6, 20).method_46431());
		// Recorded so render can tell whether the state has changed since these buttons were made.
		builtVersion = ShiftBoardClientState.version();
	}

	private void request(String action, String agency) {
		ClientPlayNetworking.send(new ShiftBoardActionC2SPayload(action, agency));
	}

	@Override
	public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Drawn from method_25394 ahead of the panel fills instead.
	}

	@Override
	public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		// The screen background goes down first so it stays beneath the panel.
		super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
		// Rebuilds before drawing so the buttons shown this frame match the current state.
		if (builtVersion != ShiftBoardClientState.version()) {
			method_41843();
		}
		int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
		int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
		int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
		int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
		guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, -1441787112);
		guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, -870636757);
		guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 22, -867800245);
		// Inner area for the role list, inset 58 px from the top and bottom of the panel.
		guiGraphics.method_25294(left, top + 58, left + panelWidth, top + panelHeight - 58, 1429486917);
		super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

		String header = forcedAgency.isBlank() ? "Shift Board" : "Shift Board - " + ShiftStore.displayAgencyName(forcedAgency);
		guiGraphics.method_27534(this.field_22793, class_2561.method_43470(header), left + panelWidth / 2, top + 7, 0xFFFFFF);

		String active = ShiftBoardClientState.activeAgency().isBlank()
				? "Tiada active shift"
				: "Active Shift: " + ShiftStore.displayAgencyName(ShiftBoardClientState.activeAgency());
		ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, active, left, top + 28, panelWidth, 14149359);

		String since = ShiftBoardClientState.activeSince().isBlank()
				? "Sejak: -"
				: "Sejak: " + ShiftBoardClientState.activeSince();
		ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, since, left, top + 40, panelWidth, 12576511);

		// For example, title "X", 12 points and goal 20 give "Performance Rank: X | Jam Minggu: 12
		// | Next: 20j", and a goal of 0 or less ends with "| Max".
		if (!ShiftBoardClientState.rankTitle().isBlank()) {
			String rankLine = "Performance Rank: " + ShiftBoardClientState.rankTitle()
					+ " | Jam Minggu: " + ShiftBoardClientState.rankPoints();
			if (ShiftBoardClientState.nextRankGoal() > 0) {
				rankLine += " | Next: " + ShiftBoardClientState.nextRankGoal() + "j";
			} else {
				rankLine += " | Max";
			}
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, rankLine, left, top + 52, panelWidth, 15784360);
		}

		String mainRoleLine = ShiftBoardClientState.preferredJobLabel().isBlank()
				? "IC Slot Pekerjaan: Belum pilih main role"
				: "IC Slot Pekerjaan: " + ShiftBoardClientState.preferredJobLabel();
		ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, mainRoleLine, left, top + panelHeight - 124, panelWidth, 12116399);

		// Leaderboard lines stop above the main-role line. Each one adds 12 px below leaderboardTop+12.
		int leaderboardTop = top + panelHeight - 150;
		if (!ShiftBoardClientState.leaderboardAgency().isBlank()) {
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
					"Leaderboard Hari Ini | " + ShiftBoardClientState.leaderboardAgency(), left, leaderboardTop, panelWidth, 16115386);
			int lbY = leaderboardTop + 12;
			if (ShiftBoardClientState.leaderboardLines().isEmpty()) {
				ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Belum ada rekod tindakan hari ini.",
						left, lbY, panelWidth, 13094354);
			} else {
				for (String line : ShiftBoardClientState.leaderboardLines()) {
					// The first row is at bottom-138, and 12 more gives bottom-126, which is
					// inside the bottom-124 limit, so it draws. The second row is at bottom-126,
					// and 12 more gives bottom-114, which passes the limit, so the loop stops with
					// one row shown.
					if (lbY + 12 > top + panelHeight - 124) {
						break;
					}
					ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, lbY, panelWidth, 14149359);
					lbY += 12;
				}
			}
		}
		ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
				"Satu player hanya boleh on duty satu role pada satu masa.", left, top + panelHeight - 114, panelWidth, 15784360);
		// Colored by the ok flag from the same status payload.
		if (!ShiftBoardClientState.status().isBlank()) {
			ScreenUiHelper.drawClampedSmallText(
					guiGraphics,
					this.field_22793,
					ShiftBoardClientState.status(),
					left,
					top + panelHeight - 104,
					panelWidth,
					ShiftBoardClientState.ok() ? 11075504 : 16752543);
		}
		if (!ShiftBoardClientState.lastSummary().isBlank()) {
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
					"Ringkasan terakhir: " + ShiftBoardClientState.lastSummary(), left, top + panelHeight - 84, panelWidth, 14149359);
		}
		// Uses the same normalized match as the button filter, so the hint appears exactly when no
		// check-in buttons were built.
		boolean noRole;
		if (forcedAgency.isBlank()) {
			noRole = ShiftBoardClientState.roles().isEmpty();
		} else {
			noRole = ShiftBoardClientState.roles().stream()
					.noneMatch(role -> forcedAgency.equals(ShiftStore.normalizeAgency(role)));
		}
		if (noRole) {
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
					"Tiada role duty tersedia untuk akaun ini.", left + 6, top + 72, panelWidth - 12, 13094354);
		}
	}

	@Override
	public void method_25419() {
		if (this.field_22787 != null) {
			this.field_22787.method_1507(this.parent);
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	/**
	 * Shows the server's job label when present. Otherwise it shows the preferred agency, or the
	 * first role, or "-".
	 */
	private String mainRoleButtonLabel(List<String> roles) {
		String label = ShiftBoardClientState.preferredJobLabel();
		if (label.isBlank()) {
			String selected = ShiftBoardClientState.preferredAgency();
			if (selected.isBlank() && !roles.isEmpty()) {
				selected = roles.getFirst();
			}
			label = selected.isBlank() ? "-" : ShiftStore.displayAgencyName(selected);
		}
		return "Toggle IC Main Role: " + label;
	}

	/**
	 * Cycles through the roles: with [a, b, c], preferred b gives c and preferred c wraps to a. A
	 * preferred agency missing from the list, blank included, gives the first role.
	 */
	private String nextMainRole(List<String> roles) {
		if (roles.isEmpty()) {
			return "";
		}
		String current = ShiftBoardClientState.preferredAgency();
		int index = roles.indexOf(current);
		if (index < 0) {
			return roles.getFirst();
		}
		return roles.get((index + 1) % roles.size());
	}
}
