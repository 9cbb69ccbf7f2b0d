/*
 * A client-to-server request for one page of records, carrying a mode, a target player name, a
 * page number and a filter string. Encode writes these four fields in order, and decode reads them
 * in the same order into the record's constructor. ID binds it to "idcardm:database_record_page".
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record DatabaseRecordPageC2SPayload(String mode, String targetPlayerName, int page, String filter)
        implements class_8710 {
    public static final class_8710.class_9154<DatabaseRecordPageC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "database_record_page"));

    public static final class_9139<class_9129, DatabaseRecordPageC2SPayload> CODEC =
            new class_9139<>() {
                @Override
                public DatabaseRecordPageC2SPayload decode(class_9129 buf) {
                    // The page number sits between the two name strings and the filter. It is read
                    // with method_10816 to pair with method_10804 in encode, and the string limits
                    // are 16, 64 and 128.
                    return new DatabaseRecordPageC2SPayload(
                            buf.method_10800(16),
                            buf.method_10800(64),
                            buf.method_10816(),
                            buf.method_10800(128)
                    );
                }

                @Override
                public void encode(class_9129 buf, DatabaseRecordPageC2SPayload payload) {
                    buf.method_10788(payload.mode(), 16);
                    buf.method_10788(payload.targetPlayerName(), 64);
                    // The page value is written without any range check here, so whatever the
                    // caller sets, negatives included, is sent as it is.
                    buf.method_10804(payload.page());
                    buf.method_10788(payload.filter(), 128);
                }
            };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
