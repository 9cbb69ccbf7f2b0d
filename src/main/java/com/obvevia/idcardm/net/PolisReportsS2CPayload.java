/*
 * Carries an ok flag, a summary, an entriesText block and a statusText under the ID polis_reports.
 * encode writes the flag and then the three strings, and decode reads them back in that order.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record PolisReportsS2CPayload(boolean ok, String summary, String entriesText, String statusText) implements class_8710 {
    public static final class_8710.class_9154<PolisReportsS2CPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "polis_reports"));
    public static final class_9139<class_9129, PolisReportsS2CPayload> CODEC =
            new class_9139<class_9129, PolisReportsS2CPayload>() {
                public PolisReportsS2CPayload decode(class_9129 buf) {
                    // The bounds are 512 for summary and status and 8000 for entriesText. The
                    // entries arrive as one string rather than a list, so all of them together
                    // have to fit within 8000.
                    return new PolisReportsS2CPayload(
                            buf.readBoolean(),
                            buf.method_10800(512),
                            buf.method_10800(8000),
                            buf.method_10800(512)
                    );
                }

                public void encode(class_9129 buf, PolisReportsS2CPayload payload) {
                    buf.method_52964(payload.ok());
                    buf.method_10788(payload.summary(), 512);
                    buf.method_10788(payload.entriesText(), 8000);
                    buf.method_10788(payload.statusText(), 512);
                }
            };

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
