/*
 * Carries a server-to-client daily duty status message: a success flag, an agency string, a
 * summary, a block of lines, claimable and claimed flags, and a status text. CODEC writes the
 * seven fields in declaration order, and decode reads them back in that same order, so adding or
 * moving a field means changing both methods together. ID ties the payload to the
 * "idcardm:daily_duty_status" channel, and method_56479 returns it.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record DailyDutyStatusS2CPayload(
        boolean ok,
        String agency,
        String summary,
        String linesBlob,
        boolean claimable,
        boolean claimed,
        String status
) implements class_8710 {

    public static final class_8710.class_9154<DailyDutyStatusS2CPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "daily_duty_status"));

    public static final class_9139<class_9129, DailyDutyStatusS2CPayload> CODEC =
            new class_9139<>() {
                @Override
                public DailyDutyStatusS2CPayload decode(class_9129 buf) {
                    // Arguments are read by position in the record's component order. Each string
                    // uses the same limit its encoder passes, for example 2000 for linesBlob.
                    return new DailyDutyStatusS2CPayload(
                            buf.readBoolean(),
                            buf.method_10800(32),
                            buf.method_10800(160),
                            buf.method_10800(2000),
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.method_10800(256)
                    );
                }

                @Override
                public void encode(class_9129 buf, DailyDutyStatusS2CPayload payload) {
                    buf.method_52964(payload.ok());
                    // Null strings become "" before writing, so a receiver gets an empty string
                    // rather than null. The limits 32, 160, 2000 and 256 must stay equal to the
                    // ones in decode.
                    buf.method_10788(payload.agency() == null ? "" : payload.agency(), 32);
                    buf.method_10788(payload.summary() == null ? "" : payload.summary(), 160);
                    buf.method_10788(payload.linesBlob() == null ? "" : payload.linesBlob(), 2000);
                    buf.method_52964(payload.claimable());
                    buf.method_52964(payload.claimed());
                    buf.method_10788(payload.status() == null ? "" : payload.status(), 256);
                }
            };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
