/*
 * Carries an agency, a priority, a title, a message and a timestamp, all strings, which CODEC
 * writes and reads in that order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record BroadcastMessageS2CPayload(String agency, String priority, String title, String message, String timestamp) implements class_8710 {
	public static final class_8710.class_9154<BroadcastMessageS2CPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "broadcast_message"));

	public static final class_9139<class_9129, BroadcastMessageS2CPayload> CODEC = new class_9139<class_9129, BroadcastMessageS2CPayload>() {
		@Override
		public BroadcastMessageS2CPayload decode(class_9129 buf) {
			// Agency and priority use 32 and 16, the same numbers as in BroadcastActionC2SPayload;
			// title takes 64, message 320 and timestamp 32, all repeated in encode.
			return new BroadcastMessageS2CPayload(
				buf.method_10800(32),
				buf.method_10800(16),
				buf.method_10800(64),
				buf.method_10800(320),
				buf.method_10800(32)
			);
		}

		@Override
		public void encode(class_9129 buf, BroadcastMessageS2CPayload payload) {
			// Null components go out as empty strings, so a decoded instance has "" in place of
			// any null the sender's record held.
			buf.method_10788(payload.agency() == null ? "" : payload.agency(), 32);
			buf.method_10788(payload.priority() == null ? "" : payload.priority(), 16);
			buf.method_10788(payload.title() == null ? "" : payload.title(), 64);
			buf.method_10788(payload.message() == null ? "" : payload.message(), 320);
			// timestamp travels as plain text; no format is imposed or checked on either side.
			buf.method_10788(payload.timestamp() == null ? "" : payload.timestamp(), 32);
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
