/*
 * Carries an action word (limit 32) and a target player name (limit 64) on the
 * "idcardm:wanted_legal_action" channel.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record WantedLegalActionC2SPayload(String action, String targetPlayerName) implements class_8710 {
	public static final class_8710.class_9154<WantedLegalActionC2SPayload> ID =
			new class_8710.class_9154(class_2960.method_60655("idcardm", "wanted_legal_action"));
	public static final class_9139<class_9129, WantedLegalActionC2SPayload> CODEC = new class_9139<class_9129, WantedLegalActionC2SPayload>() {
		@Override
		public WantedLegalActionC2SPayload decode(class_9129 buf) {
			return new WantedLegalActionC2SPayload(
					buf.method_10800(32),
					buf.method_10800(64)
			);
		}

		@Override
		public void encode(class_9129 buf, WantedLegalActionC2SPayload payload) {
			// Order matters here: action is written before targetPlayerName and decode reads them
			// in that order. Swapping them in either method alone would exchange the two values
			// the receiver sees.
			buf.method_10788(payload.action(), 32);
			buf.method_10788(payload.targetPlayerName(), 64);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
