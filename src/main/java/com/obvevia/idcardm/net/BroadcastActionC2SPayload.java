/*
 * Carries an agency, a target mode, a priority and a message, all strings, which CODEC writes and
 * reads in that order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record BroadcastActionC2SPayload(String agency, String targetMode, String priority, String message) implements class_8710 {
	public static final class_8710.class_9154<BroadcastActionC2SPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "broadcast_action"));

	public static final class_9139<class_9129, BroadcastActionC2SPayload> CODEC = new class_9139<class_9129, BroadcastActionC2SPayload>() {
		@Override
		public BroadcastActionC2SPayload decode(class_9129 buf) {
			// Numbers 32, 16, 16 and 320 match encode for each field, so both sides must change
			// together.
			return new BroadcastActionC2SPayload(
				buf.method_10800(32),
				buf.method_10800(16),
				buf.method_10800(16),
				buf.method_10800(320)
			);
		}

		@Override
		public void encode(class_9129 buf, BroadcastActionC2SPayload payload) {
			// Each null component is written as an empty string, so a record with a null priority
			// decodes with priority equal to "" rather than null.
			buf.method_10788(payload.agency() == null ? "" : payload.agency(), 32);
			buf.method_10788(payload.targetMode() == null ? "" : payload.targetMode(), 16);
			buf.method_10788(payload.priority() == null ? "" : payload.priority(), 16);
			buf.method_10788(payload.message() == null ? "" : payload.message(), 320);
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
