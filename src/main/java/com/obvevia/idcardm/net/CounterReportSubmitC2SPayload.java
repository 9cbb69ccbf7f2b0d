/*
 * Carries one message string, which CODEC writes and reads with the number 400 on both sides.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record CounterReportSubmitC2SPayload(String message) implements class_8710 {
	public static final class_8710.class_9154<CounterReportSubmitC2SPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "counter_report_submit"));

	public static final class_9139<class_9129, CounterReportSubmitC2SPayload> CODEC = new class_9139<class_9129, CounterReportSubmitC2SPayload>() {
		@Override
		public CounterReportSubmitC2SPayload decode(class_9129 buf) {
			// With a single field there is no order to keep, but the 400 here must stay equal to
			// the one in encode.
			return new CounterReportSubmitC2SPayload(buf.method_10800(400));
		}

		@Override
		public void encode(class_9129 buf, CounterReportSubmitC2SPayload payload) {
			buf.method_10788(payload.message(), 400);
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
