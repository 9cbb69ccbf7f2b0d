/*
 * A server-to-client snapshot of an election: status and phase text, remaining time in
 * milliseconds, the winner and a result note, total votes, whether results were announced, the
 * viewer's own vote, an admin flag, and a list of candidates. Encode writes the ten scalar fields,
 * then a candidate count, then each candidate's eight fields, and decode reads them in exactly
 * that order. Both sides cap the list at 64 entries, and nulls are written as empty strings or
 * zero. ID binds it to "idcardm:election_snapshot".
 */
package com.obvevia.idcardm.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ElectionSnapshotS2CPayload(
        boolean ok,
        String status,
        String phase,
        long remainingMs,
        String winnerName,
        String resultNote,
        int totalVotes,
        boolean resultsAnnounced,
        String myVoteCandidateUuid,
        boolean canAdmin,
        List<CandidateEntry> candidates
) implements class_8710 {
    public static final class_8710.class_9154<ElectionSnapshotS2CPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "election_snapshot"));

    public static final class_9139<class_9129, ElectionSnapshotS2CPayload> CODEC =
            new class_9139<>() {
                @Override
                public ElectionSnapshotS2CPayload decode(class_9129 buf) {
                    // Scalars are read into locals in wire order before the candidate loop,
                    // because the constructor also needs the list, which comes last on the wire.
                    boolean ok = buf.readBoolean();
                    String status = buf.method_10800(240);
                    String phase = buf.method_10800(24);
                    // remainingMs is read as a full long to pair with method_52974 in encode, and
                    // totalVotes uses readInt to pair with method_53002.
                    long remainingMs = buf.readLong();
                    String winner = buf.method_10800(40);
                    String note = buf.method_10800(120);
                    int totalVotes = buf.readInt();
                    boolean resultsAnnounced = buf.readBoolean();
                    String myVote = buf.method_10800(40);
                    boolean canAdmin = buf.readBoolean();
                    // The count is clamped to 0..64 before it sizes the ArrayList, so a negative
                    // or very large value on the wire cannot request a huge allocation. For
                    // example, 500 becomes 64 and -3 becomes 0.
                    int count = Math.max(0, Math.min(64, buf.method_10816()));
                    List<CandidateEntry> candidates = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // Each candidate's fields arrive in CandidateEntry component order, seven
                        // strings and then the vote count, mirroring the per-entry writes in
                        // encode.
                        candidates.add(new CandidateEntry(
                                buf.method_10800(40),
                                buf.method_10800(32),
                                buf.method_10800(40),
                                buf.method_10800(40),
                                buf.method_10800(1024),
                                buf.method_10800(1024),
                                buf.method_10800(240),
                                buf.readInt()
                        ));
                    }
                    return new ElectionSnapshotS2CPayload(
                            ok, status, phase, remainingMs, winner, note, totalVotes,
                            resultsAnnounced, myVote, canAdmin, candidates
                    );
                }

                @Override
                public void encode(class_9129 buf, ElectionSnapshotS2CPayload payload) {
                    buf.method_52964(payload.ok());
                    buf.method_10788(safe(payload.status()), 240);
                    buf.method_10788(safe(payload.phase()), 24);
                    buf.method_52974(payload.remainingMs());
                    buf.method_10788(safe(payload.winnerName()), 40);
                    buf.method_10788(safe(payload.resultNote()), 120);
                    buf.method_53002(payload.totalVotes());
                    buf.method_52964(payload.resultsAnnounced());
                    buf.method_10788(safe(payload.myVoteCandidateUuid()), 40);
                    buf.method_52964(payload.canAdmin());

                    // A null candidate list is sent as zero candidates.
                    List<CandidateEntry> entries = payload.candidates() == null ? List.of() : payload.candidates();
                    // Only the first 64 entries are sent. A list of 70 writes a count of 64 and
                    // drops the last 6, which keeps the count within what decode accepts.
                    int count = Math.min(64, entries.size());
                    buf.method_10804(count);
                    for (int i = 0; i < count; i++) {
                        // A null entry still takes a slot. Each of its strings is written as ""
                        // and its votes as 0, so the entry count and field layout stay fixed.
                        CandidateEntry e = entries.get(i);
                        buf.method_10788(safe(e == null ? null : e.uuid()), 40);
                        buf.method_10788(safe(e == null ? null : e.name()), 32);
                        buf.method_10788(safe(e == null ? null : e.displayName()), 40);
                        buf.method_10788(safe(e == null ? null : e.flagName()), 40);
                        buf.method_10788(safe(e == null ? null : e.flagImageUrl()), 1024);
                        buf.method_10788(safe(e == null ? null : e.photoUrl()), 1024);
                        buf.method_10788(safe(e == null ? null : e.details()), 240);
                        buf.method_53002(e == null ? 0 : e.votes());
                    }
                }
            };

    /**
     * Used by every string write in this codec to turn null into "".
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * One candidate as carried inside the snapshot. It has no codec of its own; CODEC writes and
     * reads its fields inline in component order.
     */
    public record CandidateEntry(
            String uuid,
            String name,
            String displayName,
            String flagName,
            String flagImageUrl,
            String photoUrl,
            String details,
            int votes
    ) {}
}
