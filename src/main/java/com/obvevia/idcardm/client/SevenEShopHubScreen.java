/*
 * Shows a hub menu for one shop, with buttons that open the store screen in price, stock or sell
 * mode, the history screen, an ops submenu, and a close button that returns to the parent screen.
 * The constructor normalizes the shop id once, and that id is handed to the store and history
 * screens and decides the header text, header bar color and footer lines. Init and render each
 * recompute the panel size and position with the same helper calls from the current width and
 * height, which keeps the buttons lined up with the panel fills.
 */
package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class SevenEShopHubScreen extends class_437 {
	private static final int PANEL_WIDTH = 260;
	private static final int PANEL_HEIGHT = 318;
	/**
	 * Screen shown again when this one closes.
	 */
	private final class_437 parent;
	/**
	 * Already normalized, so comparisons against "m&m" need no trimming or case folding.
	 */
	private final String shopId;

	public SevenEShopHubScreen(class_437 parent, String shopId) {
		super(class_2561.method_43471("screen.idcardm.7e_hub.title"));
		this.parent = parent;
		this.shopId = normalizeShop(shopId);
	}

	@Override
	protected void method_25426() {
		int panelWidth = panelWidth();
		int panelHeight = panelHeight();
		// The panel is right-aligned horizontally and centered vertically, and render repeats
		// these exact calls so its fills match these button positions.
		int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
		int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
		// The four menu buttons are 22 px tall at 26 px steps (top+42, 68, 94, 120), leaving 4 px
		// gaps. The ops button at top+146 is 24 px tall, and close sits at top+284, below the
		// footer text drawn at top+236 to top+264.
		this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e_hub.menu.price"),
						b -> this.field_22787.method_1507(new SevenEStoreScreen(this, shopId, SevenEStoreScreen.SectionMode.PRICE)))
				.method_46434(left, top + 42, panelWidth, 22).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e_hub.menu.stock"),
						b -> this.field_22787.method_1507(new SevenEStoreScreen(this, shopId, SevenEStoreScreen.SectionMode.STOCK)))
				.method_46434(left, top + 68, panelWidth, 22).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e_hub.menu.sell"),
						b -> this.field_22787.method_1507(new SevenEStoreScreen(this, shopId, SevenEStoreScreen.SectionMode.SELL)))
				.method_46434(left, top + 94, panelWidth, 22).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e_hub.menu.history"),
						b -> this.field_22787.method_1507(new SevenEHistoryScreen(this, shopId)))
				.method_46434(left, top + 120, panelWidth, 22).method_46431());
		// The ops submenu always receives "7e" and "7E" whatever shopId holds.
		this.method_37063(class_4185.method_46430(ScreenUiHelper.opsButtonLabel("7E"),
						b -> this.field_22787.method_1507(new AgencyOpsSubmenuScreen(this, "7e", "7E", true, false, false, true, false)))
				.method_46434(left, top + 146, panelWidth, 24).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.close"), b -> this.method_25419())
				.method_46434(left, top + 284, panelWidth, 20).method_46431());
	}

	private String headerTitle() {
		return shopId.equals("m&m")
				? class_2561.method_43471("screen.idcardm.7e_hub.header.mm").getString()
				: class_2561.method_43471("screen.idcardm.7e_hub.header.7e").getString();
	}

	/**
	 * Returns lower-cased, trimmed ids with aliases folded: " HM " becomes "hm" and then "m&m",
	 * null or "   " becomes "7e", and "Other" becomes "other".
	 */
	private static String normalizeShop(String raw) {
		String v = raw == null ? "" : raw.trim().toLowerCase();
		if (v.equals("mm") || v.equals("h&m") || v.equals("hm")) return "m&m";
		return v.isBlank() ? "7e" : v;
	}

	@Override
	public void method_25419() {
		// Leaves the screen open if no client is attached.
		if (this.field_22787 != null) {
			this.field_22787.method_1507(this.parent);
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Drawn from method_25394 ahead of the panel fills instead.
	}

	@Override
	public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		// The screen background goes down first so it stays beneath the panel.
		super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
		int panelWidth = panelWidth();
		int panelHeight = panelHeight();
		int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
		int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
		// Three nested fills at 8, 6 and 4 px outside the panel form a layered border. The fourth
		// fill is the header bar from top-4 to top+24, colored by shop.
		guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, -1441984493);
		guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, -870637274);
		guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight + 4, -584897743);
		guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 24, shopId.equals("m&m") ? -529913270 : -534676398);

		// The widgets draw after the fills so the buttons sit on top of the panel.
		super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

		guiGraphics.method_27534(this.field_22793, class_2561.method_43470(headerTitle()), left + panelWidth / 2, top + 12, 0xFFFFFF);
		// Footer lines go at 14 px steps (top+236, 250, 264), inset 8 px and clamped to
		// panelWidth-16. The third line reports whether each listed mod is loaded.
		if (shopId.equals("m&m")) {
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, class_2561.method_43471("screen.idcardm.7e_hub.mm.line1").getString(), left + 8, top + 236, panelWidth - 16, 12572623);
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, class_2561.method_43471("screen.idcardm.7e_hub.mm.line2").getString(), left + 8, top + 250, panelWidth - 16, 12572623);
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, class_2561.method_43469("screen.idcardm.7e_hub.mm.mods",
					onOff("accessories"), onOff("simplehats"), onOff("trinkets")).getString(), left + 8, top + 264, panelWidth - 16, 12572623);
		} else {
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, class_2561.method_43471("screen.idcardm.7e_hub.7e.line1").getString(), left + 8, top + 236, panelWidth - 16, 12572623);
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, class_2561.method_43471("screen.idcardm.7e_hub.7e.line2").getString(), left + 8, top + 250, panelWidth - 16, 12572623);
			ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, class_2561.method_43469("screen.idcardm.7e_hub.7e.mods",
					onOff("bsroleplay"), onOff("spuds_shops")).getString(), left + 8, top + 264, panelWidth - 16, 12572623);
		}
	}

	/**
	 * Asks the Fabric loader on every call, so the footer shows "ON" or "OFF" afresh each frame.
	 */
	private String onOff(String modId) {
		return FabricLoader.getInstance().isModLoaded(modId) ? "ON" : "OFF";
	}

	/**
	 * Scales the base size to the current screen width through the shared helper, and init and
	 * render both go through here.
	 */
	private int panelWidth() {
		return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
	}

	private int panelHeight() {
		return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
	}
}
