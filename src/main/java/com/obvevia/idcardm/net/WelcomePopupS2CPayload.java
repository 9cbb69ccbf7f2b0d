/*
 * Carries a username and an rpName on the "idcardm:welcome_popup" channel, each with a limit of 64
 * on both write and read.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record WelcomePopupS2CPayload(String username, String rpName) implements class_8710 {
	public static final class_8710.class_9154<WelcomePopupS2CPayload> ID = new class_8710.class_9154(class_2960.method_60655("idcardm", "welcome_popup"));
	public static final class_9139<class_9129, WelcomePopupS2CPayload> CODEC = new class_9139<class_9129, WelcomePopupS2CPayload>() {
		@Override
		public WelcomePopupS2CPayload decode(class_9129 buf) {
			return new WelcomePopupS2CPayload(buf.method_10800(64), buf.method_10800(64));
		}

		@Override
		public void encode(class_9129 buf, WelcomePopupS2CPayload payload) {
			// Both strings share one limit, so swapping their order in encode alone would raise no
			// length mismatch but would swap the two names the receiver sees.
			buf.method_10788(payload.username(), 64);
			buf.method_10788(payload.rpName(), 64);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
