/*
 * Builds a menu with one row of nine fixed entries above 27 playerInventory entries and 9 more,
 * and turns clicks on entry 3 or 5 into one of two callbacks. The constructor stores the
 * callbacks, lays out all entries, then fills the top row with filler and the two buttons.
 * Clicking either button runs its callback and then closes the menu when the player is a
 * class_3222.
 */
package com.obvevia.idloginm.session;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_9334;

public final class LoginLocationMenu extends class_1703 {
	/**
	 * Indexes into the nine-entry container; they also match the slot ids checked in method_7593,
	 * since the container's entries are added first.
	 */
	private static final int BTN_LAST = 3;
	private static final int BTN_SPAWN = 5;

	private final class_1277 container = new class_1277(9);
	private final Runnable onChooseLast;
	private final Runnable onChooseSpawn;

	public LoginLocationMenu(int syncId, class_1661 playerInventory, Runnable onChooseLast, Runnable onChooseSpawn) {
		super(class_3917.field_18664, syncId);
		this.onChooseLast = onChooseLast;
		this.onChooseSpawn = onChooseSpawn;
		setupLayout(playerInventory);
		setupButtons();
	}

	private void setupLayout(class_1661 playerInventory) {
		for (int col = 0; col < 9; col++) {
			int slotIndex = col;
			// Both overrides return false for every argument on the top-row entries.
			method_7621(new class_1735(container, slotIndex, 8 + col * 18, 18) {
				@Override
				public boolean method_7680(class_1799 stack) {
					return false;
				}

				@Override
				public boolean method_7674(class_1657 player) {
					return false;
				}
			});
		}
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Rows read playerInventory indices 9 to 35, spaced 18 apart and starting at y 52.
				method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18, 52 + row * 18));
			}
		}
		for (int col = 0; col < 9; col++) {
			// Indices 0 to 8 go in a final row at y 110.
			method_7621(new class_1735(playerInventory, col, 8 + col * 18, 110));
		}
	}

	private void setupButtons() {
		// Each entry gets its own copy of the filler, then entries 3 and 5 are overwritten with
		// the buttons.
		class_1799 filler = named(class_1802.field_8871, " ");
		for (int i = 0; i < 9; i++) {
			container.method_5447(i, filler.method_7972());
		}
		container.method_5447(BTN_LAST, named(class_1802.field_8251, "Last Logout Location"));
		container.method_5447(BTN_SPAWN, named(class_1802.field_38747, "Spawn Terminal"));
	}

	private class_1799 named(class_1792 item, String text) {
		class_1799 stack = new class_1799(item);
		stack.method_57379(class_9334.field_49631, class_2561.method_43470(text));
		return stack;
	}

	@Override
	public void method_7593(int slotId, int button, class_1713 clickType, class_1657 player) {
		// Only slot ids 3 and 5 are handled here; every other id, including other top-row entries,
		// goes to the superclass.
		if (slotId == BTN_LAST) {
			onChooseLast.run();
			// The callback runs before the menu is closed.
			closeForPlayer(player);
			return;
		}
		if (slotId == BTN_SPAWN) {
			onChooseSpawn.run();
			closeForPlayer(player);
			return;
		}
		super.method_7593(slotId, button, clickType, player);
	}

	private void closeForPlayer(class_1657 player) {
		// Players that are not class_3222 are left with the menu open.
		if (player instanceof class_3222 sp) {
			sp.method_7346();
		}
	}

	@Override
	public class_1799 method_7601(class_1657 player, int index) {
		// Returns class_1799.field_8037 for every index without touching any entry.
		return class_1799.field_8037;
	}

	@Override
	public boolean method_7597(class_1657 player) {
		// Returns true for any player, with no further check.
		return true;
	}
}
