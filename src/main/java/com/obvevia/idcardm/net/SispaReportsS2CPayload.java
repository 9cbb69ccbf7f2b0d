/*
 * Carries an ok flag plus three strings (summary, entriesText and statusText) on the
 * "idcardm:sispa_reports" channel, with the flag first and the strings in record order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SispaReportsS2CPayload(
		boolean ok,
		String summary,
		String entriesText,
		String statusText) implements class_8710 {
	public static final class_8710.class_9154<SispaReportsS2CPayload> ID =
			new class_8710.class_9154(class_2960.method_60655("idcardm", "sispa_reports"));
	public static final class_9139<class_9129, SispaReportsS2CPayload> CODEC = new class_9139<class_9129, SispaReportsS2CPayload>() {
		@Override
		public SispaReportsS2CPayload decode(class_9129 buf) {
			return new SispaReportsS2CPayload(
					buf.readBoolean(),
					buf.method_10800(512),
					buf.method_10800(8000),
					buf.method_10800(512)
			);
		}

		@Override
		public void encode(class_9129 buf, SispaReportsS2CPayload payload) {
			buf.method_52964(payload.ok());
			// entriesText gets the largest limit, 8000, against 512 for the two shorter fields.
			// decode repeats these exact limits in the same order, so a change here must be made
			// there too.
			buf.method_10788(payload.summary(), 512);
			buf.method_10788(payload.entriesText(), 8000);
			buf.method_10788(payload.statusText(), 512);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
