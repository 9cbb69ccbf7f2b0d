/*
 * Carries an action string plus two ints, page and reportId, under the ID polis_report_action. The
 * string is bounded at 32 and the ints are read with readInt as fixed-width values.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record PolisReportActionC2SPayload(String action, int page, int reportId) implements class_8710 {
    public static final class_8710.class_9154<PolisReportActionC2SPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "polis_report_action"));
    public static final class_9139<class_9129, PolisReportActionC2SPayload> CODEC =
            new class_9139<class_9129, PolisReportActionC2SPayload>() {
                public PolisReportActionC2SPayload decode(class_9129 buf) {
                    // The order is action, then page, then reportId on both sides. The codec has
                    // no optional fields, so every message carries a value for both ints.
                    return new PolisReportActionC2SPayload(
                            buf.method_10800(32),
                            buf.readInt(),
                            buf.readInt()
                    );
                }

                public void encode(class_9129 buf, PolisReportActionC2SPayload payload) {
                    buf.method_10788(payload.action(), 32);
                    buf.method_53002(payload.page());
                    buf.method_53002(payload.reportId());
                }
            };

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
