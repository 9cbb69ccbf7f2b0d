/*
 * Sends a target player name and a new expiry string as one payload. The codec writes both strings
 * with a cap of 64 and reads them back in the same order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RenewLicenseExpiryC2SPayload(String targetPlayerName, String newExpiry) implements class_8710 {
	public static final class_8710.class_9154<RenewLicenseExpiryC2SPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("idcardm", "renew_license_expiry"));

	public static final class_9139<class_9129, RenewLicenseExpiryC2SPayload> CODEC =
			new class_9139<>() {
				@Override
				public RenewLicenseExpiryC2SPayload decode(class_9129 buf) {
					// The player name is read first, then the expiry, mirroring encode. Swapping
					// the order on either side would swap the two fields.
					return new RenewLicenseExpiryC2SPayload(
							buf.method_10800(64),
							buf.method_10800(64)
					);
				}

				@Override
				public void encode(class_9129 buf, RenewLicenseExpiryC2SPayload payload) {
					buf.method_10788(payload.targetPlayerName(), 64);
					buf.method_10788(payload.newExpiry(), 64);
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
