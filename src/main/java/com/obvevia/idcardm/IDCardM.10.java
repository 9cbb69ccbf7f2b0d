package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.net.ElectionActionC2SPayload;
import com.obvevia.idcardm.net.ElectionSnapshotS2CPayload;
import com.obvevia.idcardm.net.OpenDatabaseUiS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.DiscordWebhookStore;
import com.obvevia.idcardm.store.PresidentialElectionStore;
import com.obvevia.idcardm.store.TaxSeasonStore;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {
    /**
     * nameUUIDFromBytes is deterministic, so each dummy keeps the same ID on every run. Adding a
     * dummy again targets the same candidate instead of creating a new one.
     */
    private static final String ELECTION_DUMMY_TEST_1_UUID = UUID.nameUUIDFromBytes("idcardm:election:dummy_test_1".getBytes(StandardCharsets.UTF_8)).toString();
    private static final String ELECTION_DUMMY_TEST_2_UUID = UUID.nameUUIDFromBytes("idcardm:election:dummy_test_2".getBytes(StandardCharsets.UTF_8)).toString();
    private static final String ELECTION_DUMMY_TEST_3_UUID = UUID.nameUUIDFromBytes("idcardm:election:dummy_test_3".getBytes(StandardCharsets.UTF_8)).toString();
    private static final String ELECTION_DUMMY_TEST_4_UUID = UUID.nameUUIDFromBytes("idcardm:election:dummy_test_4".getBytes(StandardCharsets.UTF_8)).toString();

    private record LhdnTaxDefaulter(String playerId, String playerName, String agency, int workedMinutes, long outstandingCopper, String dueDate, boolean overdue, int overdueDays) {}

    private void handleElectionAction(class_3222 requester, ElectionActionC2SPayload payload) {
        if (requester == null || payload == null) return;

        // A null action falls back to "query". Trimming and lowercasing with Locale.ROOT keeps the
        // case labels matching whatever the system locale is.
        String action = payload.action() == null ? "query" : payload.action().trim().toLowerCase(Locale.ROOT);
        long nowMs = System.currentTimeMillis();
        switch (action) {
            case "query" -> sendElectionSnapshot(requester, true, "Data pilihanraya dikemas kini.", nowMs);
            case "vote" -> {
                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.vote(
                        requester.method_5667().toString(), payload.candidateUuid(), nowMs
                );
                // The vote is cast under the requester's own UUID. The store's result decides the
                // ok flag and the status text.
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            case "admin_start" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh urus pilihan raya.", nowMs);
                    return;
                }
                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.startElection(
                        nowMs,
                        24,
                        24,
                        requester.method_51469().method_8503().method_3788()
                );
                // The start broadcast goes out only if the store accepted the start.
                if (result.ok()) {
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] Pilihanraya Presiden bermula. Pencalonan dibuka sekarang.");
                }
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            case "admin_add_candidate" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh menambah calon.", nowMs);
                    return;
                }
                String targetName = payload.targetPlayerName() == null ? "" : payload.targetPlayerName().trim();
                if (targetName.isBlank()) {
                    sendElectionSnapshot(requester, false, "Isi nama player calon.", nowMs);
                    return;
                }
                // The candidate is found by exact name among online players only. Offline players
                // cannot be nominated, because their inventory is needed for payment.
                class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
                if (target == null) {
                    sendElectionSnapshot(requester, false, "Player mesti online untuk dicalonkan.", nowMs);
                    return;
                }
                // The slot fee is taken from the nominated player, not from the officer who sent
                // the request. It is taken before nominate runs, so a nomination can only be
                // recorded after payment succeeds. The coin ID and the count of 64 must match the
                // refund below and the text of electionCandidateSlotCostLabel.
                if (!takePaymentItems(target, "bsroleplay:netherite_coin", 64)) {
                    sendElectionSnapshot(requester, false, target.method_5477().getString() + " tiada bayaran slot calon yang cukup (" + electionCandidateSlotCostLabel() + ").", nowMs);
                    target.method_43496(class_2561.method_43470("[ELECTION] Pencalonan gagal. Anda perlukan " + electionCandidateSlotCostLabel() + " untuk beli slot calon."));
                    return;
                }

                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.nominate(
                        target.method_5667().toString(), target.method_5477().getString(), nowMs
                );
                if (result.ok()) {
                    PresidentialElectionStore.updateCandidateMeta(
                            target.method_5667().toString(),
                            payload.displayName(),
                            payload.flagName(),
                            payload.flagImageUrl(),
                            payload.photoUrl(),
                            payload.details()
                    );
                    // The public announcement and the buyer's receipt go out only after nomination
                    // succeeds.
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] Calon baharu: " + target.method_5477().getString() + " (oleh admin).");
                    target.method_43496(class_2561.method_43470("[ELECTION] Slot calon berjaya dibeli: -" + electionCandidateSlotCostLabel() + "."));
                } else {
                    // The fee taken above is returned when the store rejects the nomination. That
                    // is the only refund path, and it covers only a failed nominate.
                    refundPaymentItems(target, "bsroleplay:netherite_coin", 64);
                }
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            case "admin_add_dummy_test_1" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh menambah calon.", nowMs);
                    return;
                }
                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.nominate(
                        ELECTION_DUMMY_TEST_1_UUID, "Dummy Test 1", nowMs
                );
                if (result.ok()) {
                    // A blank display name or blank details fall back to the dummy defaults. The
                    // other metadata fields are passed through unchanged.
                    PresidentialElectionStore.updateCandidateMeta(
                            ELECTION_DUMMY_TEST_1_UUID,
                            payload.displayName().isBlank() ? "Dummy Test 1" : payload.displayName(),
                            payload.flagName(),
                            payload.flagImageUrl(),
                            payload.photoUrl(),
                            payload.details().isBlank() ? "Calon ujian untuk single-player testing." : payload.details()
                    );
                    requester.method_43496(class_2561.method_43470("[ELECTION] Dummy Test 1 ditambah untuk tujuan testing."));
                }
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            case "admin_add_dummy_pack" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh menambah calon.", nowMs);
                    return;
                }
                int added = 0;
                added += addElectionDummyCandidate(requester, nowMs, ELECTION_DUMMY_TEST_1_UUID, "Dummy Test 1", "KIBAR 01", "idcardm:textures/gui/election_flags/dummy_flag_1.png", "Manifesto ujian calon nombor satu.");
                added += addElectionDummyCandidate(requester, nowMs, ELECTION_DUMMY_TEST_2_UUID, "Dummy Test 2", "KIBAR 02", "idcardm:textures/gui/election_flags/dummy_flag_2.png", "Manifesto ujian calon nombor dua.");
                added += addElectionDummyCandidate(requester, nowMs, ELECTION_DUMMY_TEST_3_UUID, "Dummy Test 3", "KIBAR 03", "idcardm:textures/gui/election_flags/dummy_flag_3.png", "Manifesto ujian calon nombor tiga.");
                added += addElectionDummyCandidate(requester, nowMs, ELECTION_DUMMY_TEST_4_UUID, "Dummy Test 4", "KIBAR 04", "idcardm:textures/gui/election_flags/dummy_flag_4.png", "Manifesto ujian calon nombor empat.");
                // added ranges from 0 to 4. The pack counts as a success if even one of the four
                // dummies was nominated.
                boolean ok = added > 0;
                String message = ok
                        ? "[ELECTION] " + added + " dummy calon + bendera ditambah untuk testing."
                        : "[ELECTION] Semua dummy calon sudah wujud atau pencalonan tidak dibenarkan.";
                if (ok) {
                    requester.method_43496(class_2561.method_43470(message));
                }
                sendElectionSnapshot(requester, ok, message, nowMs);
            }
            case "admin_update_candidate" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh kemas kini calon.", nowMs);
                    return;
                }
                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.updateCandidateMeta(
                        payload.candidateUuid(),
                        payload.displayName(),
                        payload.flagName(),
                        payload.flagImageUrl(),
                        payload.photoUrl(),
                        payload.details()
                );
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            case "admin_close_nomination" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh urus pilihan raya.", nowMs);
                    return;
                }
                PresidentialElectionStore.TransitionResult transition = PresidentialElectionStore.forceCloseNomination(nowMs);
                // The message is broadcast only when the store actually changed phase. The
                // requester still gets the snapshot, with changed as the ok flag, so a close that
                // does nothing shows as a failure.
                if (transition.changed() && !transition.message().isBlank()) {
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] " + transition.message());
                }
                sendElectionSnapshot(requester, transition.changed(), transition.message(), nowMs);
            }
            case "admin_close_manifesto" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh urus pilihan raya.", nowMs);
                    return;
                }
                PresidentialElectionStore.TransitionResult transition = PresidentialElectionStore.forceCloseManifesto(nowMs);
                if (transition.changed() && !transition.message().isBlank()) {
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] " + transition.message());
                }
                sendElectionSnapshot(requester, transition.changed(), transition.message(), nowMs);
            }
            case "admin_close_vote" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh urus pilihan raya.", nowMs);
                    return;
                }
                PresidentialElectionStore.TransitionResult transition = PresidentialElectionStore.forceCloseVoting(nowMs);
                if (transition.changed() && !transition.message().isBlank()) {
                    // A fixed text is broadcast instead of the store message, so closing the vote
                    // announces no result. Results go out only through admin_announce_result.
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] Undian ditutup. Menunggu pengumuman rasmi pegawai undi.");
                }
                sendElectionSnapshot(requester, transition.changed(), transition.message(), nowMs);
            }
            case "admin_announce_result" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh urus pilihan raya.", nowMs);
                    return;
                }
                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.announceResults();
                if (result.ok()) {
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] " + result.message());
                }
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            case "admin_cancel" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh urus pilihan raya.", nowMs);
                    return;
                }
                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.cancelElection();
                if (result.ok()) {
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] Pilihanraya dibatalkan oleh admin.");
                }
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            default -> sendElectionSnapshot(requester, false, "Aksi election tidak dikenali.", nowMs);
        }
    }

    private void sendElectionSnapshot(class_3222 requester, boolean ok, String status, long nowMs) {
        if (requester == null) return;
        PresidentialElectionStore.Snapshot snapshot = PresidentialElectionStore.snapshot(nowMs);
        // Election managers always see vote counts. Everyone else sees them only when the phase is
        // "finished" and results have been announced. Before that, votes, total, winner and note
        // all go out as 0 or "".
        boolean revealResults = canManageElection(requester) || ("finished".equals(snapshot.phase()) && snapshot.resultsAnnounced());
        List<ElectionSnapshotS2CPayload.CandidateEntry> entries = new ArrayList<>();
        for (PresidentialElectionStore.CandidateView c : snapshot.candidates()) {
            // Null candidate views are skipped rather than sent to the client.
            if (c == null) continue;
            entries.add(new ElectionSnapshotS2CPayload.CandidateEntry(
                    c.uuid(),
                    c.name(),
                    c.displayName(),
                    c.flagName(),
                    c.flagImageUrl(),
                    c.photoUrl(),
                    c.details(),
                    revealResults ? c.votes() : 0
            ));
        }
        // The voted-candidate field is looked up for the requester only, so each player gets their
        // own vote back and never anyone else's.
        ServerPlayNetworking.send(requester, new ElectionSnapshotS2CPayload(
                ok,
                status == null ? "" : status,
                snapshot.phase(),
                snapshot.remainingMs(),
                revealResults ? snapshot.winnerName() : "",
                revealResults ? snapshot.resultNote() : "",
                revealResults ? snapshot.totalVotes() : 0,
                snapshot.resultsAnnounced(),
                PresidentialElectionStore.votedCandidateUuid(requester.method_5667().toString()),
                canManageElection(requester),
                entries
        ));
    }

    /**
     * Any one of three routes grants election management: passing method_5687(2), using the "pru"
     * service agency, or managing it.
     */
    private boolean canManageElection(class_3222 player) {
        return player != null && (player.method_5687(2)
                || AgencyPermissionStore.canUseServiceAgency(player, "pru")
                || AgencyPermissionStore.canManageServiceAgency(player, "pru"));
    }

    private void sendBallotBoxHoverText(class_3222 player) {
        if (player == null) return;
        PresidentialElectionStore.Snapshot snapshot = PresidentialElectionStore.snapshot(System.currentTimeMillis());
        // A null phase is shown as "idle". Any other phase is shown in upper case.
        String phase = snapshot.phase() == null ? "idle" : snapshot.phase().toUpperCase(Locale.ROOT);
        int candidates = snapshot.candidates() == null ? 0 : snapshot.candidates().size();
        player.method_7353(class_2561.method_43470("[PETI UNDI] Fasa: " + phase + " | Calon: " + candidates + " | Undi sah: " + snapshot.totalVotes()), true);
    }

    public static void sendElectionBillboardStatus(class_3222 player) {
        if (player == null) return;
        PresidentialElectionStore.Snapshot snapshot = PresidentialElectionStore.snapshot(System.currentTimeMillis());
        String phase = snapshot.phase() == null ? "IDLE" : snapshot.phase().toUpperCase(Locale.ROOT);
        // The switch tests the raw lowercase phase. A null or unknown phase falls to the "no
        // active election" text.
        String message = switch (snapshot.phase() == null ? "idle" : snapshot.phase()) {
            case "nomination" -> "[BILLBOARD] PILIHAN RAYA AKTIF | Fasa: " + phase + " | Pencalonan melalui pegawai undi.";
            case "manifesto" -> "[BILLBOARD] FASA MANIFESTO | Kempen calon berjalan. Undian dibuka oleh pegawai undi bila rasmi.";
            case "voting" -> "[BILLBOARD] PENGUNDIAN SEDANG BERJALAN | Guna peti undi untuk mengundi.";
            case "finished" -> {
                // There are three outcomes: not yet announced, announced with no winner name, or
                // announced with the winner's name.
                String winner = !snapshot.resultsAnnounced()
                        ? "Keputusan rasmi belum diumumkan."
                        : ((snapshot.winnerName() == null || snapshot.winnerName().isBlank())
                            ? "Keputusan rasmi dipaparkan."
                            : "Pemenang rasmi: " + snapshot.winnerName());
                yield "[BILLBOARD] KEPUTUSAN RASMI | " + winner;
            }
            default -> "[BILLBOARD] TIADA PILIHAN RAYA AKTIF.";
        };
        player.method_7353(class_2561.method_43470(message), true);
    }

    /**
     * This label must stay in step with the item count of 64 used for charging and refunding.
     */
    public static String electionCandidateSlotCostLabel() {
        return "64 netherite coin";
    }

    /**
     * Returns 1 on a successful nomination and 0 otherwise, so callers can add up the results. The
     * photo is always left empty for dummies.
     */
    private int addElectionDummyCandidate(class_3222 requester, long nowMs, String uuid, String fallbackName, String flagName, String flagImage, String details) {
        PresidentialElectionStore.ActionResult result = PresidentialElectionStore.nominate(uuid, fallbackName, nowMs);
        if (!result.ok()) return 0;
        PresidentialElectionStore.updateCandidateMeta(uuid, fallbackName, flagName, flagImage, "", details);
        return 1;
    }

    /**
     * Only election managers can open the nomination panel. Others get a chat notice and nothing
     * is sent to their client.
     */
    private void handleNominationBoxUse(class_3222 player) {
        if (player == null) return;
        if (!canManageElection(player)) {
            player.method_43496(class_2561.method_43470("[PENCALONAN] Kotak ini hanya untuk pegawai undi / admin."));
            return;
        }

        player.method_7353(class_2561.method_43470("[PENCALONAN] Panel pencalonan dibuka. Slot calon: " + electionCandidateSlotCostLabel() + "."), true);
        ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("election_admin"));
    }

    private boolean canAccessLhdnTaxAudit(class_3222 player) {
        if (player == null) return false;
        return player.method_5687(2)
                || AgencyPermissionStore.canUseLhdn(player)
                || AgencyPermissionStore.canManageCoreAgency(player, "lhdn");
    }

    /**
     * requester is dereferenced straight away, so it must not be null.
     */
    private void sendLhdnTaxAuditStatus(class_3222 requester) {
        MinecraftServer server = requester.method_51469().method_8503();
        // "Now" is the date in the server's default time zone.
        List<TaxSeasonStore.OutstandingStatus> outstanding = TaxSeasonStore.listOutstanding(LocalDate.now());
        List<String> lines = new ArrayList<>();
        // The 120-minute shift threshold appears here, in the filter and in the webhook text. All
        // three must change together.
        lines.add("Mode: Audit tunggakan staff (syarat shift >= " + formatShiftMinutes(120) + ")");
        if (outstanding.isEmpty()) {
            lines.add("Tiada tunggakan tax semasa.");
            sendTaxStatus(requester, true, lines, "Audit tax selesai.");
            return;
        }

        // Defaulters are grouped by agency. The printing order comes from orderedAuditAgencies,
        // not from the order of this map.
        Map<String, List<LhdnTaxDefaulter>> byAgency = new LinkedHashMap<>();
        for (TaxSeasonStore.OutstandingStatus status : outstanding) {
            // Entries with no player ID are skipped, as are players who belong to no agency.
            if (status == null || status.playerId() == null || status.playerId().isBlank()) continue;
            Set<String> agencies = resolvePlayerAgenciesByUuid(status.playerId());
            if (agencies.isEmpty()) continue;
            String playerName = status.playerName() == null || status.playerName().isBlank()
                    ? resolveOnlineName(server, status.playerId())
                    : status.playerName();
            // A player in several agencies is checked against each agency's weekly minutes. They
            // can then appear under more than one agency, and totalDefaulters counts each
            // appearance.
            for (String agency : agencies) {
                int workedMinutes = ShiftStore.weeklyWorkedMinutes(agency, status.playerId());
                if (workedMinutes < 120) continue;
                byAgency.computeIfAbsent(agency, ignored -> new ArrayList<>()).add(new LhdnTaxDefaulter(
                        status.playerId(),
                        playerName,
                        agency,
                        workedMinutes,
                        status.outstandingCopper(),
                        status.dueDate(),
                        status.overdue(),
                        status.overdueDays()
                ));
            }
        }

        if (byAgency.isEmpty()) {
            lines.add("Tiada staff cukup jam shift yang gagal bayar tax.");
            sendTaxStatus(requester, true, lines, "Audit tax selesai.");
            return;
        }

        long totalOutstanding = 0L;
        int totalDefaulters = 0;
        for (String agency : orderedAuditAgencies(byAgency.keySet())) {
            // getOrDefault means an agency that orderedAuditAgencies returns without any entries
            // is skipped rather than failing.
            List<LhdnTaxDefaulter> defaulters = byAgency.getOrDefault(agency, List.of());
            if (defaulters.isEmpty()) continue;
            // Rows are sorted from largest to smallest debt, so the preview rows below are the two
            // biggest debtors.
            defaulters.sort(Comparator.comparingLong(LhdnTaxDefaulter::outstandingCopper).reversed());
            long agencyOutstanding = 0L;
            for (LhdnTaxDefaulter defaulter : defaulters) {
                // Negative balances add zero to the agency total but are still printed as they are
                // in the rows. For example, rows of 500 and -20 give a total of 500.
                agencyOutstanding += Math.max(0L, defaulter.outstandingCopper());
            }
            totalOutstanding += agencyOutstanding;
            totalDefaulters += defaulters.size();
            lines.add("[" + ShiftStore.displayAgencyName(agency) + "] " + defaulters.size() + " staff | tunggakan " + formatCopperValue(agencyOutstanding));
            // At most two rows are shown per agency. With 5 defaulters, 2 are listed, followed by
            // "+3 lagi".
            int preview = Math.min(2, defaulters.size());
            for (int i = 0; i < preview; i++) {
                LhdnTaxDefaulter row = defaulters.get(i);
                String due = row.dueDate() == null || row.dueDate().isBlank() ? "-" : row.dueDate();
                if (row.overdue()) {
                    due = due + " overdue " + row.overdueDays() + " hari";
                }
                lines.add("- " + row.playerName() + " | shift " + formatShiftMinutes(row.workedMinutes()) + " | " + formatCopperValue(row.outstandingCopper()) + " | due " + due);
            }
            if (defaulters.size() > preview) {
                lines.add("- +" + (defaulters.size() - preview) + " lagi");
            }
        }

        lines.add("Jumlah culas: " + totalDefaulters + " | jumlah tunggakan: " + formatCopperValue(totalOutstanding));
        // The webhook is sent only when tax events are enabled, and only for audits that found
        // defaulters. Both earlier returns skip it.
        if (DiscordWebhookStore.sendTaxEvents()) {
            sendDiscordWebhook(
                    "[LHDN] Audit Tax Semakan"
                    + "\nPegawai: " + requester.method_5477().getString()
                    + "\nAgensi terlibat: " + byAgency.size()
                    + "\nJumlah culas: " + totalDefaulters
                    + "\nJumlah tunggakan: " + formatCopperValue(totalOutstanding)
                    + "\nSyarat jam shift: >= " + formatShiftMinutes(120)
            );
        }
        sendTaxStatus(requester, true, lines, "Audit tax selesai.");
    }
}
