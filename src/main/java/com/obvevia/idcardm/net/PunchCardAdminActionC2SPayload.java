/*
 * Packages an action word, a block position held as text and a value string as one payload under
 * the idcardm ID. The codec writes the three strings with caps of 32, 64 and 32 and reads them
 * back in that order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record PunchCardAdminActionC2SPayload(String action, String blockPos, String value) implements class_8710 {
	public static final class_8710.class_9154<PunchCardAdminActionC2SPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("idcardm", "punch_card_admin_action"));

	public static final class_9139<class_9129, PunchCardAdminActionC2SPayload> CODEC =
			new class_9139<>() {
				@Override
				public PunchCardAdminActionC2SPayload decode(class_9129 buf) {
					return new PunchCardAdminActionC2SPayload(
							buf.method_10800(32),
							buf.method_10800(64),
							buf.method_10800(32)
					);
				}

				@Override
				public void encode(class_9129 buf, PunchCardAdminActionC2SPayload payload) {
					// A null field is written as an empty string, so a decoded payload never holds
					// null. The receiver cannot tell a null from an empty value.
					buf.method_10788(payload.action() == null ? "" : payload.action(), 32);
					buf.method_10788(payload.blockPos() == null ? "" : payload.blockPos(), 64);
					buf.method_10788(payload.value() == null ? "" : payload.value(), 32);
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
