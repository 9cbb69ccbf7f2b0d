/*
 * An empty marker message registered under the idjobm:open_cosmetic_gui id, so its meaning comes
 * entirely from that id. The codec writes no bytes, and decode just builds a fresh instance, so
 * both sides agree on zero-length data.
 */
package com.obvevia.idjobm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record OpenCosmeticGuiS2CPayload() implements class_8710 {
	public static final class_8710.class_9154<OpenCosmeticGuiS2CPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("idjobm", "open_cosmetic_gui"));
	public static final class_9139<class_9129, OpenCosmeticGuiS2CPayload> CODEC = new class_9139<>() {
		public OpenCosmeticGuiS2CPayload decode(class_9129 buf) {
			return new OpenCosmeticGuiS2CPayload();
		}

		public void encode(class_9129 buf, OpenCosmeticGuiS2CPayload payload) {
		}
	};

	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
