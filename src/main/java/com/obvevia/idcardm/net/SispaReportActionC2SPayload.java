/*
 * Bundles an action word with two ints, a page and a report id, for the
 * "idcardm:sispa_report_action" channel. The wire layout is the action string (limit 32), then
 * page, then reportId. decode reads in exactly that order, so swapping the two ints in one method
 * alone would exchange page and reportId on arrival.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SispaReportActionC2SPayload(String action, int page, int reportId) implements class_8710 {
	public static final class_8710.class_9154<SispaReportActionC2SPayload> ID =
			new class_8710.class_9154(class_2960.method_60655("idcardm", "sispa_report_action"));
	public static final class_9139<class_9129, SispaReportActionC2SPayload> CODEC = new class_9139<class_9129, SispaReportActionC2SPayload>() {
		@Override
		public SispaReportActionC2SPayload decode(class_9129 buf) {
			return new SispaReportActionC2SPayload(
					buf.method_10800(32),
					buf.readInt(),
					buf.readInt()
			);
		}

		@Override
		public void encode(class_9129 buf, SispaReportActionC2SPayload payload) {
			buf.method_10788(payload.action(), 32);
			buf.method_53002(payload.page());
			buf.method_53002(payload.reportId());
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
