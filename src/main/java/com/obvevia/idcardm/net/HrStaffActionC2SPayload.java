/*
 * A client-to-server HR staff request made of an action, an agency and a target player name, bound
 * to "idcardm:hr_staff_action" through ID. Encode and decode handle the three strings in the same
 * order, with limits 32, 32 and 64.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record HrStaffActionC2SPayload(
        String action,
        String agency,
        String targetPlayerName
) implements class_8710 {
    public static final class_8710.class_9154<HrStaffActionC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "hr_staff_action"));

    public static final class_9139<class_9129, HrStaffActionC2SPayload> CODEC =
            new class_9139<>() {
                @Override
                public HrStaffActionC2SPayload decode(class_9129 buf) {
                    // Reads map by position to action, agency and then targetPlayerName.
                    return new HrStaffActionC2SPayload(
                            buf.method_10800(32),
                            buf.method_10800(32),
                            buf.method_10800(64)
                    );
                }

                @Override
                public void encode(class_9129 buf, HrStaffActionC2SPayload payload) {
                    // There is no null-to-empty substitution here, so the strings go to
                    // method_10788 as the caller provided them.
                    buf.method_10788(payload.action(), 32);
                    buf.method_10788(payload.agency(), 32);
                    buf.method_10788(payload.targetPlayerName(), 64);
                }
            };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
