/*
 * Carries a single action string under the ID mprk_trash_action. decode and encode each handle
 * just that one string, with a bound of 32.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record MprkTrashActionC2SPayload(String action) implements class_8710 {
    public static final class_8710.class_9154<MprkTrashActionC2SPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "mprk_trash_action"));
    /**
     * Any new action value has to fit within the bound of 32 that both sides pass.
     */
    public static final class_9139<class_9129, MprkTrashActionC2SPayload> CODEC =
            new class_9139<class_9129, MprkTrashActionC2SPayload>() {
                public MprkTrashActionC2SPayload decode(class_9129 buf) {
                    return new MprkTrashActionC2SPayload(buf.method_10800(32));
                }

                public void encode(class_9129 buf, MprkTrashActionC2SPayload payload) {
                    buf.method_10788(payload.action(), 32);
                }
            };

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
