/*
 * Sends a shop ID and three text fields, entriesCsv, paymentOptionsCsv and allowedCatalogCsv, as
 * one payload. The codec writes and reads the four strings in that order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SevenECatalogS2CPayload(String shopId, String entriesCsv, String paymentOptionsCsv, String allowedCatalogCsv) implements class_8710 {
	public static final class_8710.class_9154<SevenECatalogS2CPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("idcardm", "sevene_catalog"));
	public static final class_9139<class_9129, SevenECatalogS2CPayload> CODEC = new class_9139<>() {
		@Override
		public SevenECatalogS2CPayload decode(class_9129 buf) {
			// The caps are 64 for the shop ID and 6000, 1200 and 4000 for the three text fields,
			// each matching encode. The whole catalog travels as single strings, so it must fit
			// within these lengths.
			return new SevenECatalogS2CPayload(
					buf.method_10800(64),
					buf.method_10800(6000),
					buf.method_10800(1200),
					buf.method_10800(4000)
			);
		}

		@Override
		public void encode(class_9129 buf, SevenECatalogS2CPayload payload) {
			buf.method_10788(payload.shopId(), 64);
			buf.method_10788(payload.entriesCsv(), 6000);
			buf.method_10788(payload.paymentOptionsCsv(), 1200);
			buf.method_10788(payload.allowedCatalogCsv(), 4000);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
