/*
 * Carries a target player name, a flag string and an integer level as one payload under the
 * idcardm ID that method_56479 returns. The codec writes the three fields in a fixed order and
 * reads them back in that same order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record PolisSetFlagC2SPayload(String targetPlayerName, String flag, int wantedLevel) implements class_8710 {
	public static final class_8710.class_9154<PolisSetFlagC2SPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("idcardm", "polis_set_flag"));

	public static final class_9139<class_9129, PolisSetFlagC2SPayload> CODEC =
			new class_9139<>() {
				@Override
				public PolisSetFlagC2SPayload decode(class_9129 buf) {
					// Fields come back in the order encode writes them. The caps of 64 and 32
					// match the caps encode passes to method_10788, so both sides use the same
					// limits.
					return new PolisSetFlagC2SPayload(
							buf.method_10800(64),
							buf.method_10800(32),
							buf.method_10816()
					);
				}

				@Override
				public void encode(class_9129 buf, PolisSetFlagC2SPayload payload) {
					buf.method_10788(payload.targetPlayerName(), 64);
					buf.method_10788(payload.flag(), 32);
					buf.method_10804(payload.wantedLevel());
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
