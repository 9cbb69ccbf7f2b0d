/*
 * Carries an action, a target player name, a page, an item id and an amount. CODEC alternates
 * strings and ints in that order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record BankVaultActionC2SPayload(String action, String targetPlayerName, int page, String itemId, int amount) implements class_8710 {
	public static final class_8710.class_9154<BankVaultActionC2SPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "bank_vault_action"));

	public static final class_9139<class_9129, BankVaultActionC2SPayload> CODEC = new class_9139<class_9129, BankVaultActionC2SPayload>() {
		@Override
		public BankVaultActionC2SPayload decode(class_9129 buf) {
			// page and amount are read with readInt and written with method_53002, in matching
			// positions; neither side limits their range here, so a negative page or amount is
			// encoded as given.
			return new BankVaultActionC2SPayload(
				buf.method_10800(32),
				buf.method_10800(64),
				buf.readInt(),
				buf.method_10800(128),
				buf.readInt()
			);
		}

		@Override
		public void encode(class_9129 buf, BankVaultActionC2SPayload payload) {
			buf.method_10788(payload.action(), 32);
			buf.method_10788(payload.targetPlayerName(), 64);
			buf.method_53002(payload.page());
			buf.method_10788(payload.itemId(), 128);
			buf.method_53002(payload.amount());
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
