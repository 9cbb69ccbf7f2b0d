/*
 * Carries an ok flag and three strings on the "idcardm:tax_status" channel: summary (limit 160),
 * linesBlob (limit 2000) and status (limit 256). They are written and read in that order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record TaxStatusS2CPayload(
		boolean ok,
		String summary,
		String linesBlob,
		String status) implements class_8710 {
	public static final class_8710.class_9154<TaxStatusS2CPayload> ID =
			new class_8710.class_9154(class_2960.method_60655("idcardm", "tax_status"));
	public static final class_9139<class_9129, TaxStatusS2CPayload> CODEC = new class_9139<class_9129, TaxStatusS2CPayload>() {
		@Override
		public TaxStatusS2CPayload decode(class_9129 buf) {
			return new TaxStatusS2CPayload(
					buf.readBoolean(),
					buf.method_10800(160),
					buf.method_10800(2000),
					buf.method_10800(256));
		}

		@Override
		public void encode(class_9129 buf, TaxStatusS2CPayload payload) {
			buf.method_52964(payload.ok());
			// Each null string is sent as "", so the decoded record holds empty strings wherever
			// the sender had null.
			buf.method_10788(payload.summary() == null ? "" : payload.summary(), 160);
			buf.method_10788(payload.linesBlob() == null ? "" : payload.linesBlob(), 2000);
			buf.method_10788(payload.status() == null ? "" : payload.status(), 256);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
