/*
 * Sends a headline, body text and an image URL as one payload. The codec writes the three strings
 * in order with caps of 96, 1000 and 320, and reads them back with the same caps.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RkstarNewsSubmitC2SPayload(String headline, String body, String imageUrl) implements class_8710 {
	public static final class_8710.class_9154<RkstarNewsSubmitC2SPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("idcardm", "rkstar_news_submit"));

	public static final class_9139<class_9129, RkstarNewsSubmitC2SPayload> CODEC =
			new class_9139<>() {
				@Override
				public RkstarNewsSubmitC2SPayload decode(class_9129 buf) {
					// The headline and body caps equal the image-upload payload's constants but
					// are written here as literals. Changing those constants leaves this codec
					// unchanged.
					return new RkstarNewsSubmitC2SPayload(
							buf.method_10800(96),
							buf.method_10800(1000),
							buf.method_10800(320)
					);
				}

				@Override
				public void encode(class_9129 buf, RkstarNewsSubmitC2SPayload payload) {
					buf.method_10788(payload.headline(), 96);
					buf.method_10788(payload.body(), 1000);
					buf.method_10788(payload.imageUrl(), 320);
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
