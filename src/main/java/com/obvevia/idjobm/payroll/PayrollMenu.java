/*
 * Builds a 54-slot grid above the player's inventory, where the first 45 slots list workers and
 * slots 45 to 50 act as buttons. Data comes in through the onRefresh supplier, and payments go out
 * through the onPay function. The menu itself only keeps the set of picked worker ids. Every
 * change follows the same path: update selected, then render rewrites all 54 display stacks. The
 * constructor calls reload before any click can arrive, so snapshot is set when render builds the
 * pay label.
 */
package com.obvevia.idjobm.payroll;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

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
import net.minecraft.class_3917;
import net.minecraft.class_9334;

public final class PayrollMenu extends class_1703 {
    /**
     * Worker rows use grid indexes 0 to 44, and reload cuts longer lists to this count. The button
     * constants start right after, at 45.
     */
    private static final int WORKER_SLOTS = 45;
	private static final int BTN_AMOUNT_1 = 45;
	private static final int BTN_AMOUNT_5 = 46;
	private static final int BTN_AMOUNT_10 = 47;
	private static final int BTN_CLEAR = 48;
	private static final int BTN_PAY = 49;
	private static final int BTN_REFRESH = 50;

	public record WorkerEntry(UUID playerId, String name, boolean online) {
	}

    public record PayrollSnapshot(String jobDisplay, String budgetMode, int budget, List<WorkerEntry> workers) {
    }

    public record PayrollSelection(Set<UUID> playerIds, int amountPerWorker) {
    }

    public record PayrollRefreshResult(boolean clearSelection, String message) {
    }

    private final class_1277 container;
    private final Function<PayrollSelection, PayrollRefreshResult> onPay;
    private final java.util.function.Supplier<PayrollSnapshot> onRefresh;
    /**
     * Ids of picked workers, pruned on each reload to those still present in workers.
     */
    private final Set<UUID> selected = new HashSet<>();
    private List<WorkerEntry> workers = new ArrayList<>();
    /**
     * Last snapshot from onRefresh, or the fallback; render reads its job text and budget for the
     * pay button.
     */
    private PayrollSnapshot snapshot;

    public PayrollMenu(int syncId, class_1661 playerInventory, java.util.function.Supplier<PayrollSnapshot> onRefresh, Function<PayrollSelection, PayrollRefreshResult> onPay) {
		super(class_3917.field_17327, syncId);
		// 54 = 6 rows x 9 columns, matching the grid setupLayout lays out.
		this.container = new class_1277(54);
        this.onPay = onPay;
        this.onRefresh = onRefresh;
		this.setupLayout(playerInventory);
        this.reload();
	}

	/**
	 * Adds slots in a fixed order, so menu slot ids 0 to 53 map straight to container indexes 0 to
	 * 53. method_7593 relies on this when it compares slotId with worker rows and button
	 * constants. The player inventory then follows as ids 54 to 89.
	 */
	private void setupLayout(class_1661 playerInventory) {
		for (int row = 0; row < 6; ++row) {
			for (int col = 0; col < 9; ++col) {
				int slotIndex = col + row * 9;
				// Position is 8 + col*18, 18 + row*18; for example, index 13 (row 1, col 4) sits
				// at 80, 36. Both overrides return false for any stack and player.
				this.method_7621(new class_1735(this.container, slotIndex, 8 + col * 18, 18 + row * 18) {
					public boolean method_7680(class_1799 stack) {
						return false;
					}

					public boolean method_7674(class_1657 player) {
						return false;
					}
				});
			}
		}

		for (int row = 0; row < 3; ++row) {
			for (int col = 0; col < 9; ++col) {
				// Inventory indexes 9 to 35 form three rows starting at y 140; indexes 0 to 8 then
				// go in the row at y 198.
				this.method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
			}
		}

		for (int col = 0; col < 9; ++col) {
			this.method_7621(new class_1735(playerInventory, col, 8 + col * 18, 198));
		}

	}

	/**
	 * Falls back to an empty snapshot when the supplier returns null. The list is cut to 45 with
	 * subList; with 50 workers, for example, rows 45 to 49 are not shown. Any of their ids still
	 * in selected are dropped, so Pay never receives workers that are not listed.
	 */
	private void reload() {
        PayrollSnapshot fresh = this.onRefresh.get();
        if (fresh == null) {
            fresh = new PayrollSnapshot("Payroll", "Unknown", 0, List.of());
        }
        this.snapshot = fresh;
        this.workers = fresh.workers().size() > WORKER_SLOTS ? fresh.workers().subList(0, WORKER_SLOTS) : fresh.workers();
        this.selected.removeIf(id -> this.workers.stream().noneMatch(w -> w.playerId().equals(id)));
        this.render();
    }

	private void render() {
        class_1799 filler = this.named(class_1802.field_8871, " ");
		for (int i = 0; i < 54; ++i) {
			// Each slot gets its own copy of the filler, so no two slots share one stack. Indexes
			// 51 to 53 and unused worker rows keep it.
			this.container.method_5447(i, filler.method_7972());
		}

        for (int i = 0; i < workers.size(); ++i) {
            WorkerEntry row = workers.get(i);
            boolean picked = selected.contains(row.playerId());
            // A picked worker gets the picked item whatever its online state; otherwise online and
            // offline workers get different items. The [X] or [ ] prefix shows the pick state in
            // text.
            class_1799 icon = this.named(picked ? class_1802.field_8131 : row.online() ? class_1802.field_8407 : class_1802.field_8895,
                (picked ? "[X] " : "[ ] ") + row.name());
            this.container.method_5447(i, icon);
        }

        this.container.method_5447(BTN_AMOUNT_1, this.named(class_1802.field_8397, "Staff Grade: 5g -> 15g"));
        this.container.method_5447(BTN_AMOUNT_5, this.named(class_1802.field_27063, "Pegawai Kelas 1: 1 amethyst"));
        this.container.method_5447(BTN_AMOUNT_10, this.named(class_1802.field_27069, "Leader: 5a -> 15a"));
        this.container.method_5447(BTN_CLEAR, this.named(class_1802.field_8077, "Clear pilihan"));
        this.container.method_5447(BTN_REFRESH, this.named(class_1802.field_8557, "Refresh"));
            // Rebuilt on every render, so the picked count and budget shown match the current
            // state.
            class_1799 pay = this.named(class_1802.field_8674,
                "Bayar Gaji Auto | " + snapshot.jobDisplay() + " | Budget " + snapshot.budget() + " | pekerja dipilih " + selected.size());
        this.container.method_5447(BTN_PAY, pay);
	}

	private class_1799 named(class_1792 item, String text) {
		class_1799 stack = new class_1799(item);
		stack.method_57379(class_9334.field_49631, class_2561.method_43470(text));
		return stack;
	}

	/**
	 * Dispatches by slot id. Worker rows toggle membership in selected and redraw. The three
	 * amount buttons only send the clicking player a fixed text, Clear empties selected, and
	 * Refresh reloads. Ids from workers.size() up to 44, inventory ids and any others fall through
	 * to the default handling.
	 */
	@Override
	public void method_7593(int slotId, int button, class_1713 actionType, class_1657 player) {
        if (slotId >= 0 && slotId < this.workers.size()) {
            UUID id = this.workers.get(slotId).playerId();
            if (this.selected.contains(id)) {
                this.selected.remove(id);
            } else {
                this.selected.add(id);
            }
            this.render();
            return;
        }

        if (slotId == BTN_AMOUNT_1) {
            player.method_7353(class_2561.method_43470("Gaji auto ikut hari kerja dan grade staff."), true);
            return;
        }

        if (slotId == BTN_AMOUNT_5) {
            player.method_7353(class_2561.method_43470("Pegawai Kelas 1 menerima 1 amethyst coin."), true);
            return;
        }

        if (slotId == BTN_AMOUNT_10) {
            player.method_7353(class_2561.method_43470("Leader menerima 5 hingga 15 amethyst coin ikut hari kerja."), true);
            return;
        }

        if (slotId == BTN_CLEAR) {
            this.selected.clear();
            this.render();
            return;
        }

        if (slotId == BTN_REFRESH) {
            this.reload();
            return;
        }

        if (slotId == BTN_PAY) {
            // Hands onPay an immutable copy of selected with amount 0, so the callback can't alter
            // the live set. The message is shown only when non-blank, and the selection is cleared
            // only when the result asks. Reload always runs afterward, including on a null result,
            // so budget and worker list are re-read.
            PayrollRefreshResult result = this.onPay.apply(new PayrollSelection(Set.copyOf(this.selected), 0));
            if (result != null && result.message() != null && !result.message().isBlank()) {
                player.method_7353(class_2561.method_43470(result.message()), true);
            }
            if (result != null && result.clearSelection()) {
                this.selected.clear();
            }
            this.reload();
            return;
        }

        super.method_7593(slotId, button, actionType, player);
	}

	/**
	 * Returns a constant stack and moves nothing, whatever the slot.
	 */
	public class_1799 method_7601(class_1657 player, int slot) {
		return class_1799.field_8037;
	}

	/**
	 * Returns true for every player, with no further check.
	 */
	public boolean method_7597(class_1657 player) {
		return true;
	}
}
