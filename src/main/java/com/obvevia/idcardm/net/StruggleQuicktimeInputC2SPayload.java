/*
 * Sends one short key string on the "idcardm:struggle_quicktime_input" channel, with a limit of 16
 * on both the write and the read side.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record StruggleQuicktimeInputC2SPayload(String key) implements class_8710 {
	public static final class_8710.class_9154<StruggleQuicktimeInputC2SPayload> ID =
			new class_8710.class_9154(class_2960.method_60655("idcardm", "struggle_quicktime_input"));
	public static final class_9139<class_9129, StruggleQuicktimeInputC2SPayload> CODEC = new class_9139<class_9129, StruggleQuicktimeInputC2SPayload>() {
		@Override
		public StruggleQuicktimeInputC2SPayload decode(class_9129 buf) {
			return new StruggleQuicktimeInputC2SPayload(buf.method_10800(16));
		}

		@Override
		public void encode(class_9129 buf, StruggleQuicktimeInputC2SPayload payload) {
			// A null key goes out as an empty string, so the decoded payload holds "" rather than
			// null, and the receiver cannot tell the two apart.
			buf.method_10788(payload.key() == null ? "" : payload.key(), 16);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
