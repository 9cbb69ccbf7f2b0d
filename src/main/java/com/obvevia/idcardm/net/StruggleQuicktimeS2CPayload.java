/*
 * Carries an active flag, a prompt key and three counters on the "idcardm:struggle_quicktime"
 * channel. The counters are written with method_10804 and read with method_10816 rather than the
 * int calls used by the other payloads here, and each pair must stay matched or decode will
 * misread the stream.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record StruggleQuicktimeS2CPayload(
		boolean active,
		String promptKey,
		int secondsLeft,
		int progress,
		int targetProgress) implements class_8710 {
	public static final class_8710.class_9154<StruggleQuicktimeS2CPayload> ID =
			new class_8710.class_9154(class_2960.method_60655("idcardm", "struggle_quicktime"));
	public static final class_9139<class_9129, StruggleQuicktimeS2CPayload> CODEC = new class_9139<class_9129, StruggleQuicktimeS2CPayload>() {
		@Override
		public StruggleQuicktimeS2CPayload decode(class_9129 buf) {
			return new StruggleQuicktimeS2CPayload(
					buf.readBoolean(),
					buf.method_10800(16),
					buf.method_10816(),
					buf.method_10816(),
					buf.method_10816());
		}

		@Override
		public void encode(class_9129 buf, StruggleQuicktimeS2CPayload payload) {
			buf.method_52964(payload.active());
			buf.method_10788(payload.promptKey() == null ? "" : payload.promptKey(), 16);
			// Negative counts are clamped before writing: secondsLeft -3 or progress -1 arrive as
			// 0, and targetProgress 0 or -5 arrives as 1, so a target produced by this encode is
			// never below 1.
			buf.method_10804(Math.max(0, payload.secondsLeft()));
			buf.method_10804(Math.max(0, payload.progress()));
			buf.method_10804(Math.max(1, payload.targetProgress()));
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
