package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Server-to-client wanted notice.
 *
 * - {@code targetUuid} is the subject's UUID (up to 64 chars on the wire).
 * - {@code title} is up to 48 chars.
 * - {@code details} is up to 320 chars.
 */
public record WantedNoticeS2CPayload(
		boolean active,
		String targetUuid,
		String title,
		String details) implements class_8710 {
	public static final class_8710.class_9154<WantedNoticeS2CPayload> ID =
			new class_8710.class_9154(class_2960.method_60655("idcardm", "wanted_notice"));
	public static final class_9139<class_9129, WantedNoticeS2CPayload> CODEC = new class_9139<class_9129, WantedNoticeS2CPayload>() {
		@Override
		public WantedNoticeS2CPayload decode(class_9129 buf) {
			// Fields are read in the order encode writes them: active first, then targetUuid,
			// title and details, each with the cap listed above. A cap changed on only one side
			// can reject a string on read.
			return new WantedNoticeS2CPayload(
					buf.readBoolean(),
					buf.method_10800(64),
					buf.method_10800(48),
					buf.method_10800(320)
			);
		}

		@Override
		public void encode(class_9129 buf, WantedNoticeS2CPayload payload) {
			buf.method_52964(payload.active());
			buf.method_10788(payload.targetUuid(), 64);
			buf.method_10788(payload.title(), 48);
			buf.method_10788(payload.details(), 320);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
