/*
 * Carries an action, a key, a boolean value and an extra string as one payload. CODEC writes the
 * four fields to the buffer in that order and reads them back in the same order. ID names the
 * payload, and method_56479 returns it for every instance.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record AdminRuntimeConfigActionC2SPayload(String action, String key, boolean value, String extra) implements class_8710 {
	public static final class_8710.class_9154<AdminRuntimeConfigActionC2SPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "admin_runtime_config_action"));
	public static final class_9139<class_9129, AdminRuntimeConfigActionC2SPayload> CODEC = new class_9139<class_9129, AdminRuntimeConfigActionC2SPayload>() {
		@Override
		public AdminRuntimeConfigActionC2SPayload decode(class_9129 buf) {
			// Reads in exactly the order encode writes; reordering one side alone shifts every
			// later read. Each string uses the same number as its write in encode: 32, 64, then
			// 4000.
			return new AdminRuntimeConfigActionC2SPayload(buf.method_10800(32), buf.method_10800(64), buf.readBoolean(), buf.method_10800(4000));
		}

		@Override
		public void encode(class_9129 buf, AdminRuntimeConfigActionC2SPayload payload) {
			buf.method_10788(payload.action(), 32);
			buf.method_10788(payload.key(), 64);
			buf.method_52964(payload.value());
			buf.method_10788(payload.extra(), 4000);
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
