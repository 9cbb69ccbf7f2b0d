/*
 * Bundles one block's radio settings into a payload: a position packed in a long, a URL, volume,
 * radius, playback switches and queue indices. The codec writes nine fields in a fixed sequence,
 * and decode reads them back in that sequence. Adding or reordering a field means changing both
 * methods together.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RadioBlockConfigC2SPayload(
		long blockPos,
		String url,
		int volumePercent,
		int radiusMeters,
		boolean musicEnabled,
		boolean playAll,
		int selectedIndex,
		boolean loopEnabled,
		int queueNextIndex
) implements class_8710 {
	public static final class_8710.class_9154<RadioBlockConfigC2SPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("idcardm", "radio_block_config"));

	public static final class_9139<class_9129, RadioBlockConfigC2SPayload> CODEC =
			new class_9139<>() {
				@Override
				public RadioBlockConfigC2SPayload decode(class_9129 buf) {
					// Reads are positional: a long, the URL capped at 1024, two ints, two
					// booleans, an int, a boolean and an int. Each read matches one write in
					// encode.
					return new RadioBlockConfigC2SPayload(
							buf.readLong(),
							buf.method_10800(1024),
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
				public void encode(class_9129 buf, RadioBlockConfigC2SPayload payload) {
					buf.method_52974(payload.blockPos());
					// A null URL is sent as an empty string. The other fields are primitives and
					// need no guard.
					buf.method_10788(payload.url() == null ? "" : payload.url(), 1024);
					buf.method_10804(payload.volumePercent());
					buf.method_10804(payload.radiusMeters());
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
