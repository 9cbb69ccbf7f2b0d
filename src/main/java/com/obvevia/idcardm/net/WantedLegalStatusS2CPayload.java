/*
 * Carries an ok flag, a summary, an entries text and a status text on the
 * "idcardm:wanted_legal_status" channel. It uses the same layout and limits (512, 8000, 512) as
 * the sispa reports payload.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record WantedLegalStatusS2CPayload(
		boolean ok,
		String summary,
		String entriesText,
		String statusText) implements class_8710 {
	public static final class_8710.class_9154<WantedLegalStatusS2CPayload> ID =
			new class_8710.class_9154(class_2960.method_60655("idcardm", "wanted_legal_status"));
	public static final class_9139<class_9129, WantedLegalStatusS2CPayload> CODEC = new class_9139<class_9129, WantedLegalStatusS2CPayload>() {
		@Override
		public WantedLegalStatusS2CPayload decode(class_9129 buf) {
			return new WantedLegalStatusS2CPayload(
					buf.readBoolean(),
					buf.method_10800(512),
					buf.method_10800(8000),
					buf.method_10800(512)
			);
		}

		@Override
		public void encode(class_9129 buf, WantedLegalStatusS2CPayload payload) {
			buf.method_52964(payload.ok());
			buf.method_10788(payload.summary(), 512);
			// entriesText gets the 8000 limit as the bulk field. The flag is always written first,
			// matching decode, which reads the boolean before any string.
			buf.method_10788(payload.entriesText(), 8000);
			buf.method_10788(payload.statusText(), 512);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
