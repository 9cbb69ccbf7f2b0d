/*
 * Defines a payload with no fields for the "idcardm:tax_status_query" channel. encode writes
 * nothing, and decode builds a fresh empty record without reading, so the message carries only its
 * ID.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record TaxStatusQueryC2SPayload() implements class_8710 {
	public static final class_8710.class_9154<TaxStatusQueryC2SPayload> ID =
			new class_8710.class_9154(class_2960.method_60655("idcardm", "tax_status_query"));
	public static final class_9139<class_9129, TaxStatusQueryC2SPayload> CODEC = new class_9139<class_9129, TaxStatusQueryC2SPayload>() {
		@Override
		public TaxStatusQueryC2SPayload decode(class_9129 buf) {
			return new TaxStatusQueryC2SPayload();
		}

		@Override
		public void encode(class_9129 buf, TaxStatusQueryC2SPayload payload) {
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
