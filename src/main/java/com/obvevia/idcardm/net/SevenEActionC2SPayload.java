/*
 * Carries an action, shop ID, item ID, amount, payment item ID and extra text as one payload.
 * Encode writes the six fields in that order, and decode reads them back in the same order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SevenEActionC2SPayload(String action, String shopId, String itemId, int amount, String paymentItemId, String extra) implements class_8710 {
	public static final class_8710.class_9154<SevenEActionC2SPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("idcardm", "sevene_action"));
	public static final class_9139<class_9129, SevenEActionC2SPayload> CODEC = new class_9139<>() {
		@Override
		public SevenEActionC2SPayload decode(class_9129 buf) {
			// The amount is read with readInt, a fixed four-byte int. Encode's method_53002 must
			// write the same width, or the strings after it will not line up.
			return new SevenEActionC2SPayload(
					buf.method_10800(32),
					buf.method_10800(64),
					buf.method_10800(128),
					buf.readInt(),
					buf.method_10800(128),
					buf.method_10800(512)
			);
		}

		@Override
		public void encode(class_9129 buf, SevenEActionC2SPayload payload) {
			buf.method_10788(payload.action(), 32);
			buf.method_10788(payload.shopId(), 64);
			buf.method_10788(payload.itemId(), 128);
			buf.method_53002(payload.amount());
			buf.method_10788(payload.paymentItemId(), 128);
			buf.method_10788(payload.extra(), 512);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
