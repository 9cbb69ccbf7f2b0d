/*
 * Wraps an action word and an agency name as one payload under the idcardm ID. The codec writes
 * both strings in order with caps of 16 and 32 and reads them back the same way.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ShiftBoardActionC2SPayload(String action, String agency) implements class_8710 {
	public static final class_8710.class_9154<ShiftBoardActionC2SPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("idcardm", "shift_board_action"));
	public static final class_9139<class_9129, ShiftBoardActionC2SPayload> CODEC = new class_9139<>() {
		@Override
		public ShiftBoardActionC2SPayload decode(class_9129 buf) {
			return new ShiftBoardActionC2SPayload(
					buf.method_10800(16),
					buf.method_10800(32)
			);
		}

		@Override
		public void encode(class_9129 buf, ShiftBoardActionC2SPayload payload) {
			// Nulls are written as empty strings, so a decoded payload never carries null in
			// either field.
			buf.method_10788(payload.action() == null ? "" : payload.action(), 16);
			buf.method_10788(payload.agency() == null ? "" : payload.agency(), 32);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
