/*
 * Wraps one target player name as a payload with its own idcardm ID. The name is written and read
 * as a single string capped at 64.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RequestPlayerProfileC2SPayload(String targetPlayerName) implements class_8710 {
	public static final class_8710.class_9154<RequestPlayerProfileC2SPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("idcardm", "request_player_profile"));

	public static final class_9139<class_9129, RequestPlayerProfileC2SPayload> CODEC =
			new class_9139<>() {
				@Override
				public RequestPlayerProfileC2SPayload decode(class_9129 buf) {
					// The cap of 64 matches the one encode passes, so any name encode accepts is
					// also within the read limit.
					return new RequestPlayerProfileC2SPayload(buf.method_10800(64));
				}

				@Override
				public void encode(class_9129 buf, RequestPlayerProfileC2SPayload payload) {
					buf.method_10788(payload.targetPlayerName(), 64);
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
