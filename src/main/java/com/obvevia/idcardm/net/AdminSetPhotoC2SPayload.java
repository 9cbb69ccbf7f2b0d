/*
 * Carries a target player name, a card type and a photo URL as three strings, which CODEC writes
 * and reads back in that order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record AdminSetPhotoC2SPayload(String targetPlayerName, String cardType, String photoUrl) implements class_8710 {
	public static final class_8710.class_9154<AdminSetPhotoC2SPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "admin_set_photo"));
	public static final class_9139<class_9129, AdminSetPhotoC2SPayload> CODEC = new class_9139<class_9129, AdminSetPhotoC2SPayload>() {
		@Override
		public AdminSetPhotoC2SPayload decode(class_9129 buf) {
			// Reads in encode's order with matching numbers: 64 for the name, 64 for the card
			// type, then 1024 for photoUrl, the largest of the three.
			return new AdminSetPhotoC2SPayload(buf.method_10800(64), buf.method_10800(64), buf.method_10800(1024));
		}

		@Override
		public void encode(class_9129 buf, AdminSetPhotoC2SPayload payload) {
			buf.method_10788(payload.targetPlayerName(), 64);
			buf.method_10788(payload.cardType(), 64);
			buf.method_10788(payload.photoUrl(), 1024);
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
