/*
 * Carries an ok flag and three text fields (summary, detailsText, statusText) under the ID
 * marriage_stats. encode writes the flag first and then the strings, and decode reads them back in
 * exactly that order. detailsText has a bound of 16384, far larger than the 256 used for each of
 * the two short strings.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record MarriageStatsS2CPayload(boolean ok, String summary, String detailsText, String statusText) implements class_8710 {
    public static final class_8710.class_9154<MarriageStatsS2CPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "marriage_stats"));
    public static final class_9139<class_9129, MarriageStatsS2CPayload> CODEC =
            new class_9139<class_9129, MarriageStatsS2CPayload>() {
                // The argument order here fixes the layout: boolean, then summary, details and
                // status. It has to match encode's write sequence one for one.
                public MarriageStatsS2CPayload decode(class_9129 buf) {
                    return new MarriageStatsS2CPayload(
                            buf.readBoolean(),
                            buf.method_10800(256),
                            buf.method_10800(16384),
                            buf.method_10800(256)
                    );
                }

                public void encode(class_9129 buf, MarriageStatsS2CPayload payload) {
                    buf.method_52964(payload.ok());
                    buf.method_10788(payload.summary(), 256);
                    buf.method_10788(payload.detailsText(), 16384);
                    buf.method_10788(payload.statusText(), 256);
                }
            };

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
