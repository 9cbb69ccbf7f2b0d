/*
 * Carries a headline, body text, a file name and raw image bytes as one payload. Encode writes the
 * three strings and then the byte array, and decode reads them back under the size constants
 * declared on the record.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RkstarNewsImageUploadC2SPayload(String headline, String body, String fileName, byte[] imageBytes) implements class_8710 {
	/**
	 * Encode and decode both use these constants, so changing a limit here changes both sides at
	 * once.
	 */
	public static final int HEADLINE_MAX = 96;
	public static final int BODY_MAX = 1000;
	public static final int FILE_NAME_MAX = 120;
	/**
	 * 1024 * 1024 = 1,048,576, the limit decode passes when reading the image bytes.
	 */
	public static final int IMAGE_BYTES_MAX = 1024 * 1024;

	public static final class_8710.class_9154<RkstarNewsImageUploadC2SPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("idcardm", "rkstar_news_image_upload"));

	public static final class_9139<class_9129, RkstarNewsImageUploadC2SPayload> CODEC =
			new class_9139<>() {
				@Override
				public RkstarNewsImageUploadC2SPayload decode(class_9129 buf) {
					return new RkstarNewsImageUploadC2SPayload(
							buf.method_10800(HEADLINE_MAX),
							buf.method_10800(BODY_MAX),
							buf.method_10800(FILE_NAME_MAX),
							buf.method_10803(IMAGE_BYTES_MAX)
					);
				}

				@Override
				public void encode(class_9129 buf, RkstarNewsImageUploadC2SPayload payload) {
					buf.method_10788(payload.headline(), HEADLINE_MAX);
					buf.method_10788(payload.body(), BODY_MAX);
					buf.method_10788(payload.fileName(), FILE_NAME_MAX);
					buf.method_10813(payload.imageBytes());
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
