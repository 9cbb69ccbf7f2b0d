/*
 * Carries an agency, a target player name, a page number and a filter string, encoded by CODEC as
 * two strings, one int, then one more string.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record AgencyServiceQueryC2SPayload(
	String agency,
	String targetPlayerName,
	int page,
	String filter
) implements class_8710 {
	public static final class_8710.class_9154<AgencyServiceQueryC2SPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "agency_service_query"));

	public static final class_9139<class_9129, AgencyServiceQueryC2SPayload> CODEC = new class_9139<class_9129, AgencyServiceQueryC2SPayload>() {
		@Override
		public AgencyServiceQueryC2SPayload decode(class_9129 buf) {
			// page is read with method_10816 and written with method_10804, a different pair of
			// calls from the readInt and method_53002 that BankVaultActionC2SPayload uses for its
			// page; neither side bounds page here.
			return new AgencyServiceQueryC2SPayload(
				buf.method_10800(32),
				buf.method_10800(64),
				buf.method_10816(),
				buf.method_10800(128)
			);
		}

		@Override
		public void encode(class_9129 buf, AgencyServiceQueryC2SPayload payload) {
			buf.method_10788(payload.agency(), 32);
			buf.method_10788(payload.targetPlayerName(), 64);
			buf.method_10804(payload.page());
			buf.method_10788(payload.filter(), 128);
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
