/*
 * Carries an inbox notification from server to client as four length-capped strings and a sound
 * flag, under the ID idcardm:inbox_notification. IdCardPayloads registers it in the
 * server-to-client group.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record InboxNotificationS2CPayload(String agency, String title, String details, String timestamp, boolean playSound) implements class_8710 {
    public static final class_8710.class_9154<InboxNotificationS2CPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("idcardm", "inbox_notification"));

    public static final class_9139<class_9129, InboxNotificationS2CPayload> CODEC = new class_9139<>() {
        @Override
        public InboxNotificationS2CPayload decode(class_9129 buf) {
            // Reads in exactly the order encode writes, with the same caps of 32, 96, 320 and 32.
            // Changing one side alone shifts every later field.
            return new InboxNotificationS2CPayload(
                    buf.method_10800(32),
                    buf.method_10800(96),
                    buf.method_10800(320),
                    buf.method_10800(32),
                    buf.readBoolean()
            );
        }

        @Override
        public void encode(class_9129 buf, InboxNotificationS2CPayload value) {
            // A null field is written as an empty string, so the receiver decodes "" for that
            // text.
            buf.method_10788(value.agency() == null ? "" : value.agency(), 32);
            buf.method_10788(value.title() == null ? "" : value.title(), 96);
            buf.method_10788(value.details() == null ? "" : value.details(), 320);
            buf.method_10788(value.timestamp() == null ? "" : value.timestamp(), 32);
            buf.method_52964(value.playSound());
        }
    };

    /**
     * Returns the registered ID, which ties each instance to this CODEC.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
