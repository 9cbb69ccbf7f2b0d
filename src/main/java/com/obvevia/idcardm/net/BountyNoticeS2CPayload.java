/*
 * Carries an active flag, a mode, a role, a title, details and a count of seconds left. CODEC
 * handles them in that order, ending with the int.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record BountyNoticeS2CPayload(
	boolean active,
	String mode,
	String role,
	String title,
	String details,
	int secondsLeft
) implements class_8710 {
	public static final class_8710.class_9154<BountyNoticeS2CPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "bounty_notice"));

	public static final class_9139<class_9129, BountyNoticeS2CPayload> CODEC = new class_9139<class_9129, BountyNoticeS2CPayload>() {
		@Override
		public BountyNoticeS2CPayload decode(class_9129 buf) {
			// The string numbers are 24, 24, 64 and 320, matching encode; the final method_10816
			// reads the seconds count after encode has clamped it.
			return new BountyNoticeS2CPayload(
				buf.readBoolean(),
				buf.method_10800(24),
				buf.method_10800(24),
				buf.method_10800(64),
				buf.method_10800(320),
				buf.method_10816()
			);
		}

		@Override
		public void encode(class_9129 buf, BountyNoticeS2CPayload payload) {
			buf.method_52964(payload.active());
			buf.method_10788(payload.mode(), 24);
			buf.method_10788(payload.role(), 24);
			buf.method_10788(payload.title(), 64);
			buf.method_10788(payload.details(), 320);
			// A negative secondsLeft is written as 0: a record built with -5 decodes with 0, while
			// one built with 30 decodes with 30.
			buf.method_10804(Math.max(0, payload.secondsLeft()));
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
