/*
 * Holds a stream key, an action word, a URL, a volume and a loop switch in one payload. The codec
 * writes these five fields in order with string caps of 128, 16 and 1024, and decode reads them
 * with the same caps.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RadioStreamControlS2CPayload(String streamKey, String action, String url, int volumePercent, boolean loopEnabled) implements class_8710 {
	public static final class_8710.class_9154<RadioStreamControlS2CPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("idcardm", "radio_stream_control"));

	public static final class_9139<class_9129, RadioStreamControlS2CPayload> CODEC =
			new class_9139<>() {
				@Override
				public RadioStreamControlS2CPayload decode(class_9129 buf) {
					return new RadioStreamControlS2CPayload(
							buf.method_10800(128),
							buf.method_10800(16),
							buf.method_10800(1024),
							buf.method_10816(),
							buf.readBoolean()
					);
				}

				@Override
				public void encode(class_9129 buf, RadioStreamControlS2CPayload payload) {
					// Each null string goes out as an empty string, so a decoded payload holds no
					// nulls. Volume and loop are primitives and are written unchanged.
					buf.method_10788(payload.streamKey() == null ? "" : payload.streamKey(), 128);
					buf.method_10788(payload.action() == null ? "" : payload.action(), 16);
					buf.method_10788(payload.url() == null ? "" : payload.url(), 1024);
					buf.method_10804(payload.volumePercent());
					buf.method_52964(payload.loopEnabled());
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
