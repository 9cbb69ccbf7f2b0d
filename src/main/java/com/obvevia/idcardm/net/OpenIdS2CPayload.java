/*
 * Carries owner, card type, serial and photo link strings plus a free-form map of labelled fields.
 * Every value is trimmed to a fixed cap before it is written and again after it is read. sanitize
 * cuts a string to its cap or turns null into "". sanitizeFields builds an insertion-ordered copy
 * of the map that drops blank keys and keeps at most 128 entries. encode and sanitized() both run
 * through these helpers, and decode passes its map through sanitizeFields, so a received payload
 * obeys the same limits as a sent one.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record OpenIdS2CPayload(
        String ownerUuid,
        String ownerName,
        String cardType,
        String serial,
        String photoUrl,
        java.util.Map<String, String> fields
) implements class_8710 {
    /**
     * Each cap serves both as the trimming length in sanitize and as the bound for the matching
     * write and read call, so changing one constant keeps all three in step.
     */
    private static final int OWNER_UUID_MAX = 64;
    private static final int OWNER_NAME_MAX = 256;
    private static final int CARD_TYPE_MAX = 64;
    private static final int SERIAL_MAX = 64;
    private static final int PHOTO_URL_MAX = 1024;
    private static final int FIELD_KEY_MAX = 64;
    private static final int FIELD_VALUE_MAX = 256;
    /**
     * Limits the map to 128 entries on both sides: sanitizeFields stops adding at 128, and decode
     * stops reading once 128 pairs are in.
     */
    private static final int MAX_FIELDS = 128;

    public static final class_8710.class_9154<OpenIdS2CPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "open_id"));

    public static final class_9139<class_9129, OpenIdS2CPayload> CODEC = new class_9139<class_9129, OpenIdS2CPayload>() {
        public OpenIdS2CPayload decode(class_9129 buf) {
            String ownerUuid  = buf.method_10800(OWNER_UUID_MAX);
            String ownerName  = buf.method_10800(OWNER_NAME_MAX);
            String cardType   = buf.method_10800(CARD_TYPE_MAX);
            String serial     = buf.method_10800(SERIAL_MAX);
            String photoUrl   = buf.method_10800(PHOTO_URL_MAX);
            // The entry count written by encode comes first. Because encode sends at most 128
            // pairs, the loop's i < MAX_FIELDS check agrees with what it receives.
            int size          = buf.method_10816();
            // The LinkedHashMap keeps the pairs in arrival order, which is the order encode
            // iterated. A repeated key overwrites the earlier value but keeps its first position.
            java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
            for (int i = 0; i < size && i < MAX_FIELDS; i++) {
                String k = buf.method_10800(FIELD_KEY_MAX);
                String v = buf.method_10800(FIELD_VALUE_MAX);
                fields.put(k, v);
            }
            // Running sanitizeFields here drops any blank keys that arrived, so decoded fields
            // follow the same rules as sent ones.
            return new OpenIdS2CPayload(ownerUuid, ownerName, cardType, serial, photoUrl, sanitizeFields(fields));
        }

        public void encode(class_9129 buf, OpenIdS2CPayload p) {
            buf.method_10788(sanitize(p.ownerUuid(), OWNER_UUID_MAX), OWNER_UUID_MAX);
            buf.method_10788(sanitize(p.ownerName(), OWNER_NAME_MAX), OWNER_NAME_MAX);
            buf.method_10788(sanitize(p.cardType(), CARD_TYPE_MAX), CARD_TYPE_MAX);
            buf.method_10788(sanitize(p.serial(), SERIAL_MAX), SERIAL_MAX);
            buf.method_10788(sanitize(p.photoUrl(), PHOTO_URL_MAX), PHOTO_URL_MAX);

            // The count comes from the cleaned map, not from p.fields(), so the number written
            // matches the pairs that follow. For example, three entries with one blank key write a
            // count of 2.
            java.util.Map<String, String> safeFields = sanitizeFields(p.fields());
            buf.method_10804(safeFields.size());
            for (java.util.Map.Entry<String, String> e : safeFields.entrySet()) {
                buf.method_10788(e.getKey(), FIELD_KEY_MAX);
                buf.method_10788(e.getValue(), FIELD_VALUE_MAX);
            }
        }
    };

    /**
     * Returns a copy holding the same trimmed strings and cleaned map that encode would send,
     * leaving this record's own components as they were.
     */
    public OpenIdS2CPayload sanitized() {
        return new OpenIdS2CPayload(
                sanitize(ownerUuid, OWNER_UUID_MAX),
                sanitize(ownerName, OWNER_NAME_MAX),
                sanitize(cardType, CARD_TYPE_MAX),
                sanitize(serial, SERIAL_MAX),
                sanitize(photoUrl, PHOTO_URL_MAX),
                sanitizeFields(fields)
        );
    }

    /**
     * Example: {"":"x", "name":null, "age":"30"} becomes {"name":"", "age":"30"}. The blank key is
     * skipped and the null value turns into "". Keys are trimmed to 64 before the blank check, so
     * two keys that share their first 64 characters collapse into one entry, and the later value
     * wins.
     */
    private static java.util.Map<String, String> sanitizeFields(java.util.Map<String, String> rawFields) {
        java.util.Map<String, String> safe = new java.util.LinkedHashMap<>();
        if (rawFields == null || rawFields.isEmpty()) {
            return safe;
        }

        for (java.util.Map.Entry<String, String> entry : rawFields.entrySet()) {
            // This check runs before each insert, so the map never exceeds 128 entries, and any
            // entries past that point in iteration order are dropped.
            if (safe.size() >= MAX_FIELDS) {
                break;
            }
            String key = sanitize(entry.getKey(), FIELD_KEY_MAX);
            // A null key becomes "" through sanitize and is dropped here, along with keys made
            // only of whitespace.
            if (key.isBlank()) {
                continue;
            }
            safe.put(key, sanitize(entry.getValue(), FIELD_VALUE_MAX));
        }
        return safe;
    }

    /**
     * A null value or a cap of zero or less yields "". Otherwise text longer than maxLength keeps
     * its first maxLength chars; for example, a 70-char owner UUID with cap 64 loses its last 6.
     */
    private static String sanitize(String value, int maxLength) {
        if (value == null || maxLength <= 0) {
            return "";
        }
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
