/*
 * Runs a numbered ticket queue for each agency, where a player holds at most one waiting ticket
 * per agency. takeTicket hands out rising numbers, callNext removes the lowest waiting ticket and
 * records it as now serving, status reports the queue, and reset starts it over. The constructor
 * resolves the file and loads it, and each method that changes a queue rewrites the whole JSON
 * file. All public methods are synchronized on the instance, and the private helpers run only from
 * the constructor or from those methods.
 */
package com.obvevia.idcardm.agency;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgencyQueueStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/AgencyQueueStore");

    private final Path file;
    private Data data = new Data();

    public AgencyQueueStore() {
        this.file = ConfigPathUtil.resolveWithLegacy("idcardm", "agency_queue.json", "idcardm_agency_queue.json");
        load();
    }

    /**
     * Returns 0 when the agency is blank after normalizing or the player is null, so 0 never marks
     * a real ticket.
     */
    public synchronized int takeTicket(String agency, UUID playerId) {
        String a = normalizeAgency(agency);
        if (a.isBlank() || playerId == null) {
            return 0;
        }

        AgencyState state = state(a);
        String key = playerId.toString();
        Integer existing = state.waitingByPlayer.get(key);
        // Taking a ticket again returns the one already held, so repeat requests don't move a
        // player back in the queue; a stored 0 or negative value counts as no ticket.
        if (existing != null && existing > 0) {
            return existing;
        }

        // Math.max guards against a nextTicket of 0 or less read from the file: with nextTicket 0
        // the ticket is 1 and nextTicket becomes 2.
        int ticket = Math.max(1, state.nextTicket);
        state.waitingByPlayer.put(key, ticket);
        state.nextTicket = ticket + 1;
        save();
        return ticket;
    }

    public synchronized int getTicket(String agency, UUID playerId) {
        String a = normalizeAgency(agency);
        if (a.isBlank() || playerId == null) {
            return 0;
        }
        // 0 means the player has no waiting ticket at this agency.
        return state(a).waitingByPlayer.getOrDefault(playerId.toString(), 0);
    }

    public synchronized CallResult callNext(String agency) {
        String a = normalizeAgency(agency);
        if (a.isBlank()) {
            return new CallResult("", 0, null, 0, 0);
        }

        AgencyState state = state(a);
        // An empty queue returns ticket 0, leaves nowServing unchanged and skips the save.
        if (state.waitingByPlayer.isEmpty()) {
            return new CallResult(a, 0, null, state.nowServing, 0);
        }

        Map.Entry<String, Integer> entry = state.waitingByPlayer.entrySet().stream()
                .min(Comparator.comparingInt(Map.Entry::getValue))
                .orElse(null);

        if (entry == null) {
            return new CallResult(a, 0, null, state.nowServing, state.waitingByPlayer.size());
        }

        int ticket = entry.getValue();
        UUID owner = null;
        // A key that isn't a valid UUID leaves owner null, but that ticket is still called and
        // removed.
        try {
            owner = UUID.fromString(entry.getKey());
        } catch (Exception ignored) {
        }

        // With waiting tickets {A:3, B:5} this removes A, sets nowServing to 3 and reports 1
        // ticket still waiting.
        state.waitingByPlayer.remove(entry.getKey());
        state.nowServing = ticket;
        save();

        return new CallResult(a, ticket, owner, state.nowServing, state.waitingByPlayer.size());
    }

    public synchronized Status status(String agency) {
        String a = normalizeAgency(agency);
        if (a.isBlank()) {
            return new Status("", 0, 0, 0);
        }
        AgencyState state = state(a);
        // nextWaiting is the lowest ticket still waiting, or 0 when no one waits.
        int nextWaiting = state.waitingByPlayer.values().stream().min(Integer::compareTo).orElse(0);
        return new Status(a, state.nowServing, nextWaiting, state.waitingByPlayer.size());
    }

    public synchronized void reset(String agency) {
        String a = normalizeAgency(agency);
        if (a.isBlank()) {
            return;
        }
        AgencyState state = state(a);
        // After a reset, numbering starts at 1 again and all waiting tickets are dropped.
        state.nowServing = 0;
        state.nextTicket = 1;
        state.waitingByPlayer.clear();
        save();
    }

    private AgencyState state(String agency) {
        // Creates and stores an empty state the first time an agency is looked up, so reads like
        // getTicket and status also add the agency in memory, and it is written out on the next
        // save.
        return data.byAgency.computeIfAbsent(agency, ignored -> new AgencyState());
    }

    private String normalizeAgency(String raw) {
        if (raw == null) {
            return "";
        }
        // Aliases map to one queue name, and any other nonblank name passes through as its own
        // queue: "SevenE" becomes "7e", "Pokemon League" becomes "pokemon", and "7-e" becomes
        // "7_e", which is not treated as "7e".
        String v = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (v.equals("7e") || v.equals("sevene") || v.equals("shop")) {
            return "7e";
        }
        if (v.equals("pokemon_league")) {
            return "pokemon";
        }
        if (v.equals("medic") || v.equals("hospital") || v.equals("jkrk") || v.equals("klinik")) {
            return "medic";
        }
        return v;
    }

    private void load() {
        try {
            if (!Files.exists(file)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(file), Data.class);
            this.data = loaded == null ? new Data() : loaded;
            if (this.data.byAgency == null) {
                this.data.byAgency = new HashMap<>();
            }
        } catch (Exception e) {
            // On a read or parse failure the store starts empty, and the next save writes over
            // this path.
            LOGGER.warn("Failed to load agency queue store from {}", file, e);
            ConfigPathUtil.keepUnreadable(file);
            this.data = new Data();
        }
    }

    private void save() {
        if (!ConfigPathUtil.writeAtomically(file, GSON.toJson(data))) {
            LOGGER.warn("Failed to save agency queue store to {}", file);
        }
    }

    private static final class Data {
        Map<String, AgencyState> byAgency = new HashMap<>();
    }

    /**
     * nextTicket is the number the next new ticket gets, nowServing is the ticket last called, and
     * waitingByPlayer maps a player UUID string to that player's ticket.
     */
    private static final class AgencyState {
        int nextTicket = 1;
        int nowServing = 0;
        Map<String, Integer> waitingByPlayer = new HashMap<>();
    }

    /**
     * nextWaiting and waitingCount are both 0 for an empty queue, and all fields are blank or 0
     * when the agency name normalizes to blank.
     */
    public record Status(String agency, int nowServing, int nextWaiting, int waitingCount) {}

    /**
     * ticket is 0 and owner is null when nothing was called; nowServing is the value after the
     * call.
     */
    public record CallResult(String agency, int ticket, UUID owner, int nowServing, int waitingCount) {}
}
