/*
 * Keeps the client's tablet inbox in static memory: notifications newest first, capped at 20, plus
 * an unread counter per agency. push trims the text fields, lowercases the agency with
 * Locale.ROOT, prepends the entry, bumps that agency's counter and drops the oldest entries beyond
 * the cap. Readers filter by the same normalised agency, and a blank agency means every entry.
 * Unread counters are not lowered when old entries are dropped. markRead is the only thing that
 * resets them.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.InboxNotificationS2CPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class TabletInboxClientState {
    private static final int MAX_ENTRIES = 20;
    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static final Map<String, Integer> UNREAD_BY_AGENCY = new HashMap<>();

    private TabletInboxClientState() {
    }

    /**
     * A null payload is ignored, and null text fields become "".
     */
    public static void push(InboxNotificationS2CPayload payload) {
        if (payload == null) {
            return;
        }
        ENTRIES.add(0, new Entry(
                normalizeAgency(payload.agency()),
                safe(payload.title()),
                safe(payload.details()),
                safe(payload.timestamp())
        ));
        String agency = normalizeAgency(payload.agency());
        UNREAD_BY_AGENCY.put(agency, UNREAD_BY_AGENCY.getOrDefault(agency, 0) + 1);
        // Removes from the tail, where the oldest entries sit because new ones go in at index 0.
        while (ENTRIES.size() > MAX_ENTRIES) {
            ENTRIES.remove(ENTRIES.size() - 1);
        }
    }

    public static List<Entry> entries(String agency) {
        String normalized = normalizeAgency(agency);
        if (normalized.isBlank()) {
            // A blank agency returns an immutable snapshot of every entry.
            return List.copyOf(ENTRIES);
        }
        List<Entry> filtered = new ArrayList<>();
        for (Entry entry : ENTRIES) {
            if (entry.agency().equals(normalized)) {
                filtered.add(entry);
            }
        }
        // The filtered result is a new list, so later pushes do not change it.
        return filtered;
    }

    public static List<Entry> recentEntries(String agency, int limit) {
        if (limit <= 0) {
            return List.of();
        }
        List<Entry> source = entries(agency);
        if (source.isEmpty()) {
            return source;
        }
        // Entries are newest first, so the first limit items are the most recent. The result is a
        // view over the list returned by entries.
        return source.subList(0, Math.min(limit, source.size()));
    }

    public static int unreadCount(String agency) {
        String normalized = normalizeAgency(agency);
        return UNREAD_BY_AGENCY.getOrDefault(normalized, 0);
    }

    public static void markRead(String agency) {
        String normalized = normalizeAgency(agency);
        // A blank agency clears nothing, so opening the unfiltered view leaves every counter as it
        // was.
        if (normalized.isBlank()) {
            return;
        }
        UNREAD_BY_AGENCY.put(normalized, 0);
    }

    private static String normalizeAgency(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.ROOT);
    }

    private static String safe(String raw) {
        return raw == null ? "" : raw.trim();
    }

    @Environment(EnvType.CLIENT)
    public record Entry(String agency, String title, String details, String timestamp) {
    }
}
