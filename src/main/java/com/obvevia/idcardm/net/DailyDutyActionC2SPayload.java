/*
 * Carries an agency and an action, both strings, which CODEC writes in that order and reads back
 * in the same order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record DailyDutyActionC2SPayload(String agency, String action) implements class_8710 {
	public static final class_8710.class_9154<DailyDutyActionC2SPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "daily_duty_action"));

	public static final class_9139<class_9129, DailyDutyActionC2SPayload> CODEC = new class_9139<class_9129, DailyDutyActionC2SPayload>() {
		@Override
		public DailyDutyActionC2SPayload decode(class_9129 buf) {
			return new DailyDutyActionC2SPayload(buf.method_10800(32), buf.method_10800(16));
		}

		@Override
		public void encode(class_9129 buf, DailyDutyActionC2SPayload payload) {
			// Null components are sent as empty strings; agency uses 32 and action 16, the same
			// numbers decode passes.
			buf.method_10788(payload.agency() == null ? "" : payload.agency(), 32);
			buf.method_10788(payload.action() == null ? "" : payload.action(), 16);
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
