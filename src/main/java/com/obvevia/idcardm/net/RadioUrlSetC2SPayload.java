/*
 * Bundles a slot number, a URL, a personal-mode switch, volume, public radius, playback switches
 * and queue indices into one payload. Encode writes all ten fields in declaration order, and
 * decode rebuilds the record from the same sequence.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RadioUrlSetC2SPayload(
		int slot,
		String url,
		boolean personalMode,
		int volumePercent,
		int publicRadiusMeters,
		boolean musicEnabled,
		boolean playAll,
		int selectedIndex,
		boolean loopEnabled,
		int queueNextIndex
) implements class_8710 {
	public static final class_8710.class_9154<RadioUrlSetC2SPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("idcardm", "radio_url_set"));

	public static final class_9139<class_9129, RadioUrlSetC2SPayload> CODEC =
			new class_9139<>() {
				@Override
				public RadioUrlSetC2SPayload decode(class_9129 buf) {
					// The read order is int, URL capped at 1024, boolean, two ints, two booleans,
					// int, boolean, int. A mismatch with encode would shift every later field.
					return new RadioUrlSetC2SPayload(
							buf.method_10816(),
							buf.method_10800(1024),
							buf.readBoolean(),
							buf.method_10816(),
							buf.method_10816(),
							buf.readBoolean(),
							buf.readBoolean(),
							buf.method_10816(),
							buf.readBoolean(),
							buf.method_10816()
					);
				}

				@Override
				public void encode(class_9129 buf, RadioUrlSetC2SPayload payload) {
					buf.method_10804(payload.slot());
					// A null URL is written as an empty string. This is the only null guard, since
					// every other field is a primitive.
					buf.method_10788(payload.url() == null ? "" : payload.url(), 1024);
					buf.method_52964(payload.personalMode());
					buf.method_10804(payload.volumePercent());
					buf.method_10804(payload.publicRadiusMeters());
					buf.method_52964(payload.musicEnabled());
					buf.method_52964(payload.playAll());
					buf.method_10804(payload.selectedIndex());
					buf.method_52964(payload.loopEnabled());
					buf.method_10804(payload.queueNextIndex());
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
