/*
 * Holds the most recent election snapshot from the server in static fields for client screens to
 * read. apply replaces every field from one payload and resets them to idle defaults when the
 * payload is null. The getters smooth over null strings and negative numbers so readers don't need
 * their own checks. The candidate list is kept here and handed out only as copies.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.ElectionSnapshotS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ElectionClientState {
    private static boolean ok;
    private static String status = "";
    private static String phase = "idle";
    private static long remainingMs;
    private static String winnerName = "";
    private static String resultNote = "";
    private static int totalVotes;
    private static boolean resultsAnnounced;
    private static String myVoteCandidateUuid = "";
    private static boolean canAdmin;
    /**
     * Cleared and refilled on each apply, so it always mirrors the latest snapshot with no
     * leftover or duplicate entries.
     */
    private static final List<ElectionSnapshotS2CPayload.CandidateEntry> candidates = new ArrayList<>();

    private ElectionClientState() {
    }

    /**
     * A null payload resets everything: ok false, phase "idle", zero time and votes, and no
     * candidates.
     */
    public static void apply(ElectionSnapshotS2CPayload payload) {
        ok = payload != null && payload.ok();
        status = payload == null ? "" : payload.status();
        phase = payload == null ? "idle" : payload.phase();
        remainingMs = payload == null ? 0L : payload.remainingMs();
        winnerName = payload == null ? "" : payload.winnerName();
        resultNote = payload == null ? "" : payload.resultNote();
        totalVotes = payload == null ? 0 : payload.totalVotes();
        resultsAnnounced = payload != null && payload.resultsAnnounced();
        myVoteCandidateUuid = payload == null ? "" : payload.myVoteCandidateUuid();
        canAdmin = payload != null && payload.canAdmin();
        candidates.clear();
        // A null candidate list in the payload leaves the list empty.
        if (payload != null && payload.candidates() != null) {
            candidates.addAll(payload.candidates());
        }
    }

    public static boolean ok() {
        return ok;
    }

    public static String status() {
        return status == null ? "" : status;
    }

    public static String phase() {
        // Both null and blank phases read as "idle".
        return phase == null || phase.isBlank() ? "idle" : phase;
    }

    public static long remainingMs() {
        // Negative remaining time reads as 0, so -500 gives 0.
        return Math.max(0L, remainingMs);
    }

    public static String winnerName() {
        return winnerName == null ? "" : winnerName;
    }

    public static String resultNote() {
        return resultNote == null ? "" : resultNote;
    }

    public static int totalVotes() {
        return Math.max(0, totalVotes);
    }

    public static boolean resultsAnnounced() {
        return resultsAnnounced;
    }

    public static String myVoteCandidateUuid() {
        return myVoteCandidateUuid == null ? "" : myVoteCandidateUuid;
    }

    public static boolean hasVoted() {
        // Derived from the stored vote id, which counts as a vote only when it is non-blank.
        return !myVoteCandidateUuid().isBlank();
    }

    public static boolean canAdmin() {
        return canAdmin;
    }

    public static List<ElectionSnapshotS2CPayload.CandidateEntry> candidates() {
        // Callers get an unmodifiable copy, so a later apply does not change a list already
        // returned.
        return List.copyOf(candidates);
    }
}
