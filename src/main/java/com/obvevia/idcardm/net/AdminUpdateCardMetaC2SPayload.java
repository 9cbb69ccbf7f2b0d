/*
 * Carries five strings naming a target player, a card type, a new display name, a template style
 * and an agency logo. CODEC writes and reads them in that order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record AdminUpdateCardMetaC2SPayload(String targetPlayerName, String cardType, String newDisplayName, String templateStyle, String agencyLogo) implements class_8710 {
	public static final class_8710.class_9154<AdminUpdateCardMetaC2SPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "admin_update_card_meta"));
	public static final class_9139<class_9129, AdminUpdateCardMetaC2SPayload> CODEC = new class_9139<class_9129, AdminUpdateCardMetaC2SPayload>() {
		@Override
		public AdminUpdateCardMetaC2SPayload decode(class_9129 buf) {
			// The numbers differ per field (64, 32, 128, 64, 32), and each matches its write in
			// encode; because all five are strings, swapping two reads would raise no error but
			// would put values into the wrong components.
			return new AdminUpdateCardMetaC2SPayload(buf.method_10800(64), buf.method_10800(32), buf.method_10800(128), buf.method_10800(64), buf.method_10800(32));
		}

		@Override
		public void encode(class_9129 buf, AdminUpdateCardMetaC2SPayload payload) {
			buf.method_10788(payload.targetPlayerName(), 64);
			buf.method_10788(payload.cardType(), 32);
			buf.method_10788(payload.newDisplayName(), 128);
			buf.method_10788(payload.templateStyle(), 64);
			buf.method_10788(payload.agencyLogo(), 32);
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
