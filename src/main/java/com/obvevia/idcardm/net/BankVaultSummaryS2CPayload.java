/*
 * Carries a success flag, a summary, an entries text and a status text, the same shape as
 * AgencyServiceQueryS2CPayload but under its own ID and CODEC.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record BankVaultSummaryS2CPayload(boolean ok, String summary, String entriesText, String statusText) implements class_8710 {
	public static final class_8710.class_9154<BankVaultSummaryS2CPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "bank_vault_summary"));

	public static final class_9139<class_9129, BankVaultSummaryS2CPayload> CODEC = new class_9139<class_9129, BankVaultSummaryS2CPayload>() {
		@Override
		public BankVaultSummaryS2CPayload decode(class_9129 buf) {
			// entriesText uses 8000 where AgencyServiceQueryS2CPayload uses 12000, while both
			// short strings use 256 in both payloads; each number is repeated in encode.
			return new BankVaultSummaryS2CPayload(
				buf.readBoolean(),
				buf.method_10800(256),
				buf.method_10800(8000),
				buf.method_10800(256)
			);
		}

		@Override
		public void encode(class_9129 buf, BankVaultSummaryS2CPayload payload) {
			buf.method_52964(payload.ok());
			buf.method_10788(payload.summary(), 256);
			buf.method_10788(payload.entriesText(), 8000);
			buf.method_10788(payload.statusText(), 256);
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
