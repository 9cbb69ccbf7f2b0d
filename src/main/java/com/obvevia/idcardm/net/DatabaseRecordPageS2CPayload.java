/*
 * A server-to-client reply to a record page request: a success flag, the mode, a summary, the
 * page's entries as one text block, and a status text. The codec keeps the field order the same in
 * encode and decode, and ID binds it to "idcardm:database_record_page_result".
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record DatabaseRecordPageS2CPayload(
        boolean ok,
        String mode,
        String summary,
        String entriesText,
        String statusText
) implements class_8710 {

    public static final class_8710.class_9154<DatabaseRecordPageS2CPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "database_record_page_result"));

    public static final class_9139<class_9129, DatabaseRecordPageS2CPayload> CODEC =
            new class_9139<>() {
                @Override
                public DatabaseRecordPageS2CPayload decode(class_9129 buf) {
                    // entriesText has the largest limit, 12000. The mode limit is 32 here, while
                    // the page request payload uses 16 for its mode.
                    return new DatabaseRecordPageS2CPayload(
                            buf.readBoolean(),
                            buf.method_10800(32),
                            buf.method_10800(256),
                            buf.method_10800(12000),
                            buf.method_10800(256)
                    );
                }

                @Override
                public void encode(class_9129 buf, DatabaseRecordPageS2CPayload payload) {
                    // Strings are written without the null-to-empty substitution that some other
                    // payloads in this package use, so each field goes out as the sender set it.
                    buf.method_52964(payload.ok());
                    buf.method_10788(payload.mode(), 32);
                    buf.method_10788(payload.summary(), 256);
                    buf.method_10788(payload.entriesText(), 12000);
                    buf.method_10788(payload.statusText(), 256);
                }
            };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
