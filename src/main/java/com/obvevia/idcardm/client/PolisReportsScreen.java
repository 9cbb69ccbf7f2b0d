/*
 * Shows a panel where the user asks the server for a paged list of police reports, either open
 * ones only or all of them, and asks it to close a report by ID. Buttons send action payloads and
 * set a local status line. The server's answer arrives in PolisReportsClientState, which the
 * render method reads every frame. Render wraps each report into text lines and shows a five-line
 * window over them. The mouse wheel over the list area moves listScroll, and render clamps it to
 * the wrapped length.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.PolisReportActionC2SPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class PolisReportsScreen extends class_437 {
	private static final int PANEL_WIDTH = 320;
	private static final int PANEL_HEIGHT = 214;
	private static final int COLOR_FRAME = 0xAA101820;
	private static final int COLOR_PANEL = 0xAA1B2C38;
	private static final int COLOR_HEADER = 0xAA1E4A68;
	private static final class_2960 LOGO_POLIS =
			class_2960.method_60655("idcardm", "textures/gui/logo_polis.png");
	private final class_437 parent;
	private class_342 pageBox;
	private class_342 closeIdBox;
	/**
	 * Index of the first visible wrapped line. The wheel handler can push it past the end, and the
	 * next render pulls it back to the largest valid start.
	 */
	private int listScroll = 0;
	private String status = "";
	private int statusColor = 0xE0E0A0;
	/**
	 * Remembers which list was last requested, so Prev and Next re-request that same list.
	 */
	private boolean lastOpenOnly = true;

	public PolisReportsScreen(class_437 parent) {
		super(class_2561.method_43471("screen.idcardm.polis.reports_title"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
		int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
		pageBox = new class_342(this.field_22793, left, top + 38, 70, 20, class_2561.method_43471("screen.idcardm.common.page"));
		pageBox.method_1852("1");
		method_37063(pageBox);
		method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.polis.reports_open"),
				b -> requestReports(true)).method_46434(left + 78, top + 38, 118, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.polis.reports_all"),
				b -> requestReports(false)).method_46434(left + 202, top + 38, 118, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1)).method_46434(left, top + 64, 76, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1)).method_46434(left + 82, top + 64, 76, 20).method_46431());
		closeIdBox = new class_342(this.field_22793, left + 164, top + 64, 70, 20, class_2561.method_43470("Report ID"));
		method_37063(closeIdBox);
		method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.polis.report_close"), b -> closeReport()).method_46434(left + 240, top + 64, 80, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419()).method_46434(left, top + 176, 320, 20).method_46431());
		// Opening the screen at once requests page 1 of the open reports, because pageBox was just
		// set to "1".
		requestReports(true);
	}

	/**
	 * Sends the list action with the page taken from the box and an ID of 0. It then shows a
	 * loading message and jumps back to the top, since a new page replaces the list.
	 */
	private void requestReports(boolean openOnly) {
		lastOpenOnly = openOnly;
		String action = openOnly ? "list_open" : "list_all";
		ClientPlayNetworking.send(new PolisReportActionC2SPayload(action, parsePage(), 0));
		setStatus("Loading report list...", 0x9CFF9C);
		listScroll = 0;
	}

	/**
	 * Never goes below page 1: Prev on page 1 stays on 1, and page 3 with delta -1 gives 2. Requests
	 * the same list that was last requested.
	 */
	private void shiftPage(int delta) {
		int next = Math.max(1, parsePage() + delta);
		pageBox.method_1852(Integer.toString(next));
		requestReports(lastOpenOnly);
	}

	/**
	 * An empty, non-numeric, zero or negative ID only shows an error and sends nothing. A valid ID
	 * sends "close" with page 1 and then refreshes the open list. setStatus comes after
	 * requestReports so the close message replaces "Loading report list...".
	 */
	private void closeReport() {
		int id;
		try {
			id = Integer.parseInt(closeIdBox.method_1882().trim());
		} catch (Exception ignored) {
			id = 0;
		}
		if (id <= 0) {
			setStatus("Please enter valid report ID.", 0xFF8080);
			return;
		}
		ClientPlayNetworking.send(new PolisReportActionC2SPayload("close", 1, id));
		requestReports(true);
		setStatus("Close request sent for report #" + id, 0x9CFF9C);
	}

	/**
	 * Text that is not a number falls back to 1, and numbers below 1 are raised to it, so "0" and
	 * "-4" both give page 1.
	 */
	private int parsePage() {
		try {
			return Math.max(1, Integer.parseInt(pageBox.method_1882().trim()));
		} catch (Exception ignored) {
			return 1;
		}
	}

	private void setStatus(String msg, int color) {
		status = msg;
		statusColor = color;
	}

	/**
	 * Returns to the parent screen rather than leaving the menus, but only when the client
	 * reference is set.
	 */
	@Override
	public void method_25419() {
		if (this.field_22787 != null) {
			this.field_22787.method_1507(parent);
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
		int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
		int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
		// The list area spans the full panel width from top+92 to top+148. Wheel down raises
		// listScroll with no upper limit here, and wheel up stops at 0. Returning true keeps the
		// event from reaching the widgets.
		if (mouseX >= left && mouseX <= left + PANEL_WIDTH && mouseY >= top + 92 && mouseY <= top + 148) {
			if (scrollY < 0) listScroll++;
			if (scrollY > 0) listScroll = Math.max(0, listScroll - 1);
			return true;
		}
		return super.method_25401(mouseX, mouseY, scrollX, scrollY);
	}

	public boolean shouldBlurBackground() { return false; }

	@Override
	public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Drawn from method_25394 ahead of the panel fills instead.
	}

	@Override
	public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		// The screen background goes down first so it stays beneath the panel.
		super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
		int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
		int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
		guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + 208, COLOR_FRAME);
		guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 207, COLOR_PANEL);
		guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, COLOR_HEADER);
		// Draws the logo at 12% alpha. The tint is set back to opaque afterwards so the widgets
		// and text drawn next are not faded.
		guiGraphics.method_51422(1.0f, 1.0f, 1.0f, 0.12f);
		guiGraphics.method_25290(LOGO_POLIS, left + 118, top + 88, 0.0F, 0.0F, 84, 84, 84, 84);
		guiGraphics.method_51422(1.0f, 1.0f, 1.0f, 1.0f);
		// Widgets are drawn after the panel fills and the logo so they appear on top of both.
		super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

		guiGraphics.method_27534(this.field_22793, class_2561.method_43471("screen.idcardm.polis.reports_title"), left + 160, top + 8, 0xFFFFFF);
		guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.polis.reports_hint"), left, top + 24, 0xD0D0D0, false);
		String summary = PolisReportsClientState.summary();
		if (!summary.isEmpty()) {
			guiGraphics.method_51433(this.field_22793, summary, left, top + 92, 0xA8D8FF, false);
		}

		List<class_5481> wrapped = new ArrayList<>();
		for (String raw : PolisReportsClientState.lines()) {
			if (raw == null || raw.isBlank()) continue;
			// sep > 0 needs at least one character before the separator, so a line that starts
			// with " | " is wrapped whole. For example, "#12 Theft | stolen item" becomes "#12
			// Theft" followed by "  - stolen item", each wrapped to 312 px.
			int sep = raw.indexOf(" | ");
			if (sep > 0) {
				String head = raw.substring(0, sep);
				String detail = raw.substring(sep + 3);
				wrapped.addAll(this.field_22793.method_1728(class_2561.method_43470(head), 312));
				for (class_5481 part : this.field_22793.method_1728(class_2561.method_43470("  - " + detail), 312)) {
					wrapped.add(part);
				}
			} else {
				for (class_5481 part : this.field_22793.method_1728(class_2561.method_43470(raw), 312)) {
					wrapped.add(part);
				}
			}
			// A blank spacer follows every report and counts toward scrolling like any other line.
			wrapped.add(class_5481.method_30747("", class_2583.field_24360));
		}
		int maxVisibleLines = 5;
		// With 12 wrapped lines and 5 visible, maxScroll is 7, so listScroll runs from 0 to 7 and
		// the indicator reads "Scroll: 1/8" through "8/8".
		int maxScroll = Math.max(0, wrapped.size() - maxVisibleLines);
		if (listScroll > maxScroll) listScroll = maxScroll;
		// Lines are 10 px apart starting at top+104, so five lines fill the area up to top+144.
		int y = top + 104;
		for (int i = listScroll; i < wrapped.size() && i < listScroll + maxVisibleLines; i++) {
			guiGraphics.method_35720(this.field_22793, wrapped.get(i), left, y, 0xD8D8D8);
			y += 10;
		}
		if (maxScroll > 0) {
			// The indicator sits at left+218, on the same row as the server status drawn at the
			// left edge.
			guiGraphics.method_51439(this.field_22793, class_2561.method_43470("Scroll: " + (listScroll + 1) + "/" + (maxScroll + 1)), left + 218, top + 155, 0xA0A0A0, false);
		}
		String stateStatus = PolisReportsClientState.status();
		if (!stateStatus.isEmpty()) {
			guiGraphics.method_51433(this.field_22793, stateStatus, left, top + 155, 0x9CFF9C, false);
		}
		// This screen's own message goes at top+166, below the server status at top+155.
		if (!status.isEmpty()) {
			guiGraphics.method_51433(this.field_22793, status, left, top + 166, statusColor, false);
		}
	}
}
