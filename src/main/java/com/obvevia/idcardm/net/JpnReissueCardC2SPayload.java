/*
 * Carries one string, targetPlayerName, under the ID jpn_reissue_card in the idcardm namespace.
 * decode reads that single string and encode writes it, and both pass the same bound of 64.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record JpnReissueCardC2SPayload(String targetPlayerName) implements class_8710 {
    public static final class_8710.class_9154<JpnReissueCardC2SPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "jpn_reissue_card"));
    /**
     * Any change to the bound has to be made in decode and encode together, because the two sides
     * have to agree on the format of this one string.
     */
    public static final class_9139<class_9129, JpnReissueCardC2SPayload> CODEC =
            new class_9139<class_9129, JpnReissueCardC2SPayload>() {
                public JpnReissueCardC2SPayload decode(class_9129 buf) {
                    return new JpnReissueCardC2SPayload(buf.method_10800(64));
                }

                public void encode(class_9129 buf, JpnReissueCardC2SPayload payload) {
                    buf.method_10788(payload.targetPlayerName(), 64);
                }
            };

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
