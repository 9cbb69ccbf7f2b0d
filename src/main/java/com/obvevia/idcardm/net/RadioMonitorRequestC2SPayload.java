/*
 * Wraps a single action string as a payload with its own idcardm ID. The codec writes the string
 * with a cap of 32 and reads it back with the same cap.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RadioMonitorRequestC2SPayload(String action) implements class_8710 {
	public static final class_8710.class_9154<RadioMonitorRequestC2SPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("idcardm", "radio_monitor_request"));

	public static final class_9139<class_9129, RadioMonitorRequestC2SPayload> CODEC =
			new class_9139<>() {
				@Override
				public RadioMonitorRequestC2SPayload decode(class_9129 buf) {
					return new RadioMonitorRequestC2SPayload(buf.method_10800(32));
				}

				@Override
				public void encode(class_9129 buf, RadioMonitorRequestC2SPayload payload) {
					// A null action goes out as an empty string, so the decoded action is never
					// null.
					buf.method_10788(payload.action() == null ? "" : payload.action(), 32);
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
