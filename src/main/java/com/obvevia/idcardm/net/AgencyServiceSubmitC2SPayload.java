/*
 * Carries five strings: agency, target player name, title, status and notes. CODEC writes and
 * reads them in that fixed order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record AgencyServiceSubmitC2SPayload(
	String agency,
	String targetPlayerName,
	String title,
	String status,
	String notes
) implements class_8710 {
	public static final class_8710.class_9154<AgencyServiceSubmitC2SPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "agency_service_submit"));

	public static final class_9139<class_9129, AgencyServiceSubmitC2SPayload> CODEC = new class_9139<class_9129, AgencyServiceSubmitC2SPayload>() {
		@Override
		public AgencyServiceSubmitC2SPayload decode(class_9129 buf) {
			// The numbers run 32, 64, 96, 64, 384 and match encode field by field; since all five
			// are strings, a reorder on one side alone would go unnoticed and, for example, put
			// the title into status.
			return new AgencyServiceSubmitC2SPayload(
				buf.method_10800(32),
				buf.method_10800(64),
				buf.method_10800(96),
				buf.method_10800(64),
				buf.method_10800(384)
			);
		}

		@Override
		public void encode(class_9129 buf, AgencyServiceSubmitC2SPayload payload) {
			buf.method_10788(payload.agency(), 32);
			buf.method_10788(payload.targetPlayerName(), 64);
			buf.method_10788(payload.title(), 96);
			buf.method_10788(payload.status(), 64);
			buf.method_10788(payload.notes(), 384);
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
