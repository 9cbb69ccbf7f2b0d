/*
 * Carries one player's cosmetic preset choice and height-scale setting from server to client under
 * the idjobm:cosmetic_preset_sync id. CODEC reads the fields in exactly the order encode writes
 * them: UUID, a preset id string capped at 32 characters, a float scale, then a boolean flag.
 * Changing the order or the cap on one side without the other misaligns every field that follows.
 */
package com.obvevia.idjobm.net;

import com.obvevia.idjobm.CosmeticPreset;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record CosmeticPresetS2CPayload(UUID playerId, String presetId, float heightScale, boolean heightScaleEnabled) implements class_8710 {
	public static final class_8710.class_9154<CosmeticPresetS2CPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("idjobm", "cosmetic_preset_sync"));
	public static final class_9139<class_9129, CosmeticPresetS2CPayload> CODEC = new class_9139<>() {
		public CosmeticPresetS2CPayload decode(class_9129 buf) {
			return new CosmeticPresetS2CPayload(buf.method_10790(), buf.method_10800(32), buf.readFloat(), buf.readBoolean());
		}

		public void encode(class_9129 buf, CosmeticPresetS2CPayload payload) {
			buf.method_10797(payload.playerId());
			buf.method_10788(payload.presetId(), 32);
			buf.method_52941(payload.heightScale());
			buf.method_52964(payload.heightScaleEnabled());
		}
	};

	/**
	 * A null preset is sent as the NONE preset's id, so the encoder gets a string instead of
	 * dereferencing null.
	 */
	public static CosmeticPresetS2CPayload of(UUID playerId, CosmeticPreset preset, float heightScale, boolean heightScaleEnabled) {
		return new CosmeticPresetS2CPayload(playerId, preset == null ? CosmeticPreset.NONE.id() : preset.id(), heightScale, heightScaleEnabled);
	}

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
