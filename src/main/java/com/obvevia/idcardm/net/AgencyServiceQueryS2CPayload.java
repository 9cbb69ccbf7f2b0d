/*
 * Carries a success flag, a summary, a long entries text and a status text, which CODEC handles in
 * record order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record AgencyServiceQueryS2CPayload(
	boolean ok,
	String summary,
	String entriesText,
	String statusText
) implements class_8710 {
	/**
	 * The path ends in _s2c, which keeps it distinct from the agency_service_query path of
	 * AgencyServiceQueryC2SPayload.
	 */
	public static final class_8710.class_9154<AgencyServiceQueryS2CPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "agency_service_query_s2c"));

	public static final class_9139<class_9129, AgencyServiceQueryS2CPayload> CODEC = new class_9139<class_9129, AgencyServiceQueryS2CPayload>() {
		@Override
		public AgencyServiceQueryS2CPayload decode(class_9129 buf) {
			// entriesText uses 12000, far above the 256 of the two short strings; each number here
			// is repeated for the same field in encode.
			return new AgencyServiceQueryS2CPayload(
				buf.readBoolean(),
				buf.method_10800(256),
				buf.method_10800(12000),
				buf.method_10800(256)
			);
		}

		@Override
		public void encode(class_9129 buf, AgencyServiceQueryS2CPayload payload) {
			buf.method_52964(payload.ok());
			buf.method_10788(payload.summary(), 256);
			buf.method_10788(payload.entriesText(), 12000);
			buf.method_10788(payload.statusText(), 256);
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
