/*
 * Carries six text fields for registering a house card as one payload: target player, owner
 * display name, lot, location, detail and notes. Encode writes them in that order, and decode
 * reads them back with matching caps.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RealEstateRegisterHouseCardC2SPayload(
		String targetPlayerName,
		String ownerDisplayName,
		String lotNumber,
		String houseLocation,
		String houseDetail,
		String notes
) implements class_8710 {
	public static final class_8710.class_9154<RealEstateRegisterHouseCardC2SPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("idcardm", "real_estate_register_house_card"));

	public static final class_9139<class_9129, RealEstateRegisterHouseCardC2SPayload> CODEC =
			new class_9139<>() {
				@Override
				public RealEstateRegisterHouseCardC2SPayload decode(class_9129 buf) {
					// The caps are 64 for the player, owner and lot fields, 128 for location and
					// detail, and 256 for notes. Each cap matches the one in encode.
					return new RealEstateRegisterHouseCardC2SPayload(
							buf.method_10800(64),
							buf.method_10800(64),
							buf.method_10800(64),
							buf.method_10800(128),
							buf.method_10800(128),
							buf.method_10800(256)
					);
				}

				@Override
				public void encode(class_9129 buf, RealEstateRegisterHouseCardC2SPayload payload) {
					buf.method_10788(payload.targetPlayerName(), 64);
					buf.method_10788(payload.ownerDisplayName(), 64);
					buf.method_10788(payload.lotNumber(), 64);
					buf.method_10788(payload.houseLocation(), 128);
					buf.method_10788(payload.houseDetail(), 128);
					buf.method_10788(payload.notes(), 256);
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
