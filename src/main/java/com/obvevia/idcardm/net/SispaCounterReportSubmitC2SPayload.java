/*
 * Wraps a single message string for the "idcardm:sispa_counter_report_submit" channel. encode
 * writes it with a limit of 400 and decode reads it back with the same 400, so the two numbers
 * have to change together. The record holds no other state, and method_56479 returns the shared
 * ID.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SispaCounterReportSubmitC2SPayload(String message) implements class_8710 {
	public static final class_8710.class_9154<SispaCounterReportSubmitC2SPayload> ID =
			new class_8710.class_9154(class_2960.method_60655("idcardm", "sispa_counter_report_submit"));
	public static final class_9139<class_9129, SispaCounterReportSubmitC2SPayload> CODEC = new class_9139<class_9129, SispaCounterReportSubmitC2SPayload>() {
		@Override
		public SispaCounterReportSubmitC2SPayload decode(class_9129 buf) {
			return new SispaCounterReportSubmitC2SPayload(buf.method_10800(400));
		}

		@Override
		public void encode(class_9129 buf, SispaCounterReportSubmitC2SPayload payload) {
			buf.method_10788(payload.message(), 400);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
