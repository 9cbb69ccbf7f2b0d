/*
 * Packs four text fields (rpName, birthday, nationality and heightCm) for the
 * "idcardm:submit_onboarding" channel. All four are strings, so heightCm travels as text and not
 * as a number.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SubmitOnboardingC2SPayload(String rpName, String birthday, String nationality, String heightCm) implements class_8710 {
	public static final class_8710.class_9154<SubmitOnboardingC2SPayload> ID = new class_8710.class_9154(class_2960.method_60655("idcardm", "submit_onboarding"));
	public static final class_9139<class_9129, SubmitOnboardingC2SPayload> CODEC = new class_9139<class_9129, SubmitOnboardingC2SPayload>() {
		@Override
		public SubmitOnboardingC2SPayload decode(class_9129 buf) {
			return new SubmitOnboardingC2SPayload(buf.method_10800(64), buf.method_10800(32), buf.method_10800(64), buf.method_10800(8));
		}

		@Override
		public void encode(class_9129 buf, SubmitOnboardingC2SPayload payload) {
			// Limits run 64, 32, 64, 8 in field order, and decode repeats them by position.
			// heightCm therefore gets the last limit, 8, which a value such as "185" fits.
			buf.method_10788(payload.rpName(), 64);
			buf.method_10788(payload.birthday(), 32);
			buf.method_10788(payload.nationality(), 64);
			buf.method_10788(payload.heightCm(), 8);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
