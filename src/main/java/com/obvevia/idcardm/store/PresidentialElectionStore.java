/*
 * Keeps a single presidential election in memory and writes each change to a pretty-printed JSON
 * file, moving the election through the idle, nomination, manifesto, voting and finished phases.
 * init resolves the file and loads it. After that, each public mutator checks the current phase,
 * edits the shared DATA object and calls save before returning an ActionResult or
 * TransitionResult. Time-based moves come through advanceByTime, which only ends nomination or
 * voting. Manifesto moves on to voting only through forceCloseManifesto. Results are computed when
 * voting closes but stay unannounced until announceResults runs, and every public method
 * synchronizes on the class so all of them see one consistent DATA.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PresidentialElectionStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/PresidentialElectionStore");
    /**
     * Renders timestamps in the JVM's default time zone, so the same instant prints differently on
     * servers set to different zones. It is used only through formatTs.
     */
    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withLocale(Locale.ROOT).withZone(ZoneId.systemDefault());

    public static final String PHASE_IDLE = "idle";
    public static final String PHASE_NOMINATION = "nomination";
    public static final String PHASE_MANIFESTO = "manifesto";
    public static final String PHASE_VOTING = "voting";
    public static final String PHASE_FINISHED = "finished";

    /**
     * Set by init and read by every save and load, so init must run before any call that persists
     * state.
     */
    private static Path FILE;
    /**
     * The single live election state. It is replaced wholesale on start, cancel and load rather
     * than cleared field by field, so the defaults in Data apply to each fresh election.
     */
    private static Data DATA = new Data();

    private PresidentialElectionStore() {
    }

    public static synchronized void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "presidential_election.json", "idcardm_presidential_election.json");
        load();
    }

    public static synchronized ActionResult startElection(long nowMs,
                                                          int nominationHours,
                                                          int votingHours,
                                                          int eligibleVoterCount) {
        // Hours below 1 are raised to 1. The multiplication uses long literals so that large hour
        // counts don't overflow int. For example, 0 nomination hours becomes 1 hour, which is
        // 3,600,000 ms.
        int safeNomHours = Math.max(1, nominationHours);
        int safeVoteHours = Math.max(1, votingHours);
        long nominationDuration = safeNomHours * 60L * 60L * 1000L;
        long votingDuration = safeVoteHours * 60L * 60L * 1000L;

        // Starting replaces any current election, including one still in progress, and discards
        // its candidates and votes. Only the nomination end is fixed now. The voting length is
        // stored as a duration and turned into an end time when manifesto is closed.
        DATA = new Data();
        DATA.phase = PHASE_NOMINATION;
        DATA.electionId = UUID.randomUUID().toString();
        DATA.createdAtMs = nowMs;
        DATA.nominationEndAtMs = nowMs + nominationDuration;
        DATA.votingDurationMs = votingDuration;
        // Kept at 1 or more because currentTurnoutPercent divides by it.
        DATA.eligibleVoterCount = Math.max(1, eligibleVoterCount);
        DATA.resultsAnnounced = false;
        save();

        return new ActionResult(true, "Pilihanraya presiden bermula. Fasa pencalonan tamat pada " + formatTs(DATA.nominationEndAtMs) + ".");
    }

    public static synchronized ActionResult startElection(long nowMs, int nominationHours, int votingHours) {
        // This form treats the electorate as a single voter, so any vote already counts as 100%
        // turnout once clamped.
        return startElection(nowMs, nominationHours, votingHours, 1);
    }

    public static synchronized ActionResult cancelElection() {
        // Any phase other than idle, finished included, can be cancelled. The reset state is saved
        // so a restart also sees idle.
        if (PHASE_IDLE.equals(DATA.phase)) {
            return new ActionResult(false, "Tiada pilihanraya aktif.");
        }
        DATA = new Data();
        save();
        return new ActionResult(true, "Pilihanraya dibatalkan dan data dibersihkan.");
    }

    public static synchronized ActionResult nominate(String candidateUuid, String candidateName, long nowMs) {
        if (!PHASE_NOMINATION.equals(DATA.phase)) {
            return new ActionResult(false, "Fasa pencalonan tidak aktif.");
        }
        // The end time is exclusive, so a nomination at exactly nominationEndAtMs is refused even
        // before advanceByTime has moved the phase on.
        if (nowMs >= DATA.nominationEndAtMs) {
            return new ActionResult(false, "Fasa pencalonan telah tamat.");
        }
        String candidateId = safe(candidateUuid);
        if (candidateId.isBlank()) {
            return new ActionResult(false, "UUID calon tidak sah.");
        }
        // Candidates are keyed by the trimmed UUID, so the same UUID sent with surrounding spaces
        // still counts as a duplicate.
        Candidate existing = DATA.candidatesByUuid.get(candidateId);
        if (existing != null) {
            return new ActionResult(false, "Calon sudah dicalonkan: " + existing.name);
        }

        Candidate candidate = new Candidate();
        candidate.uuid = candidateId;
        candidate.name = safeName(candidateName);
        candidate.displayName = candidate.name;
        // Metadata starts empty and is filled only by updateCandidateMeta. nominatedAtMs fixes the
        // order in which candidates appear in snapshots.
        candidate.flagName = "";
        candidate.flagImageUrl = "";
        candidate.photoUrl = "";
        candidate.details = "";
        candidate.nominatedAtMs = nowMs;
        DATA.candidatesByUuid.put(candidate.uuid, candidate);
        save();
        return new ActionResult(true, "Calon berjaya dicalonkan: " + candidate.name);
    }

    /**
     * Works in any phase as long as the candidate exists, and overwrites all five fields together.
     * A null or blank argument therefore clears its field, except displayName, which falls back to
     * the candidate's name.
     */
    public static synchronized ActionResult updateCandidateMeta(String candidateUuid,
                                                                String displayName,
                                                                String flagName,
                                                                String flagImageUrl,
                                                                String photoUrl,
                                                                String details) {
        String candidateId = safe(candidateUuid);
        if (candidateId.isBlank()) {
            return new ActionResult(false, "UUID calon tidak sah.");
        }
        Candidate candidate = DATA.candidatesByUuid.get(candidateId);
        if (candidate == null) {
            return new ActionResult(false, "Calon tidak wujud.");
        }

        candidate.displayName = safeDisplayName(displayName, candidate.name);
        candidate.flagName = safeShortText(flagName, 32);
        // An image value survives only if it looks like a namespaced asset path or an http/https
        // URL. Anything else is stored as empty.
        candidate.flagImageUrl = safeImageUrl(flagImageUrl);
        candidate.photoUrl = safeImageUrl(photoUrl);
        candidate.details = safeShortText(details, 180);
        save();
        return new ActionResult(true, "Maklumat calon dikemas kini: " + candidateLabel(candidate));
    }

    public static synchronized ActionResult vote(String voterUuid, String candidateUuid, long nowMs) {
        if (!PHASE_VOTING.equals(DATA.phase)) {
            return new ActionResult(false, "Fasa undian tidak aktif.");
        }
        // As with nomination, the end time is exclusive, and this check does not depend on
        // advanceByTime having closed voting yet.
        if (nowMs >= DATA.votingEndAtMs) {
            return new ActionResult(false, "Fasa undian telah tamat.");
        }
        String voterId = safe(voterUuid);
        String candidateId = safe(candidateUuid);
        if (voterId.isBlank() || candidateId.isBlank()) {
            return new ActionResult(false, "Data undian tidak sah.");
        }
        // Each voter is recorded once per election, so the first vote is final. This check comes
        // before the candidate lookup, so a repeat attempt naming an unknown candidate still gets
        // the already-voted message.
        if (DATA.votesByVoterUuid.containsKey(voterId)) {
            return new ActionResult(false, "Anda sudah mengundi. Undi tidak boleh diubah.");
        }
        Candidate candidate = DATA.candidatesByUuid.get(candidateId);
        if (candidate == null) {
            return new ActionResult(false, "Calon tidak wujud dalam pilihanraya semasa.");
        }

        // Votes are stored as voter UUID to candidate UUID. Counts are derived from this map on
        // demand rather than kept as running totals.
        DATA.votesByVoterUuid.put(voterId, candidateId);
        save();
        return new ActionResult(true, "Undi direkodkan untuk calon: " + candidate.name);
    }

    /**
     * Returns empty for a blank or unknown voter, so callers can test isBlank instead of null.
     */
    public static synchronized String votedCandidateUuid(String voterUuid) {
        if (voterUuid == null || voterUuid.isBlank()) {
            return "";
        }
        return DATA.votesByVoterUuid.getOrDefault(voterUuid.trim(), "");
    }

    /**
     * Uses the frozen totalVotes once finished and the live vote map before that, rounds half up
     * and clamps the result to 0..100. For example, 13 votes out of 40 eligible gives 1300 / 40 =
     * 32.5, rounded to 33.
     */
    public static synchronized int currentTurnoutPercent(long nowMs) {
        if (PHASE_IDLE.equals(DATA.phase)) {
            return 0;
        }
        int base = Math.max(1, DATA.eligibleVoterCount);
        int votes = PHASE_FINISHED.equals(DATA.phase)
                ? Math.max(0, DATA.totalVotes)
                : Math.max(0, DATA.votesByVoterUuid.size());
        return Math.max(0, Math.min(100, (int) Math.round((votes * 100.0D) / base)));
    }

    /**
     * Meant to be polled. It moves nomination and voting on only once their end time has passed,
     * never leaves manifesto, and returns changed=false with an empty message when nothing is due.
     * At most one transition happens per call.
     */
    public static synchronized TransitionResult advanceByTime(long nowMs) {
        if (PHASE_NOMINATION.equals(DATA.phase) && nowMs >= DATA.nominationEndAtMs) {
            return closeNominationInternal(nowMs, false);
        }
        if (PHASE_VOTING.equals(DATA.phase) && nowMs >= DATA.votingEndAtMs) {
            return closeVotingInternal(nowMs, false);
        }
        return new TransitionResult(false, "", snapshot(nowMs));
    }

    public static synchronized TransitionResult forceCloseNomination(long nowMs) {
        if (!PHASE_NOMINATION.equals(DATA.phase)) {
            return new TransitionResult(false, "Fasa pencalonan tidak aktif.", snapshot(nowMs));
        }
        return closeNominationInternal(nowMs, true);
    }

    public static synchronized TransitionResult forceCloseVoting(long nowMs) {
        if (!PHASE_VOTING.equals(DATA.phase)) {
            return new TransitionResult(false, "Fasa undian tidak aktif.", snapshot(nowMs));
        }
        return closeVotingInternal(nowMs, true);
    }

    public static synchronized TransitionResult forceCloseManifesto(long nowMs) {
        if (!PHASE_MANIFESTO.equals(DATA.phase)) {
            return new TransitionResult(false, "Fasa manifesto tidak aktif.", snapshot(nowMs));
        }
        return startVotingInternal(nowMs, true);
    }

    /**
     * Picks the next phase from the candidate count. No candidates finishes the election with no
     * winner. Exactly one finishes it with that candidate winning unopposed. Two or more enter
     * manifesto, which has no timer and waits for forceCloseManifesto.
     */
    private static TransitionResult closeNominationInternal(long nowMs, boolean forced) {
        int candidateCount = DATA.candidatesByUuid.size();
        if (candidateCount <= 0) {
            DATA.phase = PHASE_FINISHED;
            DATA.finishedAtMs = nowMs;
            DATA.resultNote = "Pilihanraya tamat tanpa calon.";
            DATA.resultsAnnounced = false;
            save();
            return new TransitionResult(true, prefixForce(forced) + "Pencalonan ditutup: tiada calon.", snapshot(nowMs));
        }

        if (candidateCount == 1) {
            Candidate winner = DATA.candidatesByUuid.values().iterator().next();
            DATA.phase = PHASE_FINISHED;
            DATA.finishedAtMs = nowMs;
            DATA.winnerUuid = winner.uuid;
            // The winner label is copied now, so later metadata edits do not change the stored
            // winnerName.
            DATA.winnerName = candidateLabel(winner);
            DATA.resultNote = "Menang tanpa bertanding.";
            // The unopposed winner gets an explicit 0, so finished snapshots still show a count
            // for them instead of relying on the default.
            DATA.finalVotesByCandidate.put(winner.uuid, 0);
            DATA.totalVotes = 0;
            DATA.resultsAnnounced = false;
            save();
            return new TransitionResult(true,
                    prefixForce(forced) + "Pencalonan ditutup. Keputusan rasmi menunggu pengumuman pegawai undi.",
                    snapshot(nowMs));
        }

        DATA.phase = PHASE_MANIFESTO;
        DATA.manifestoEndAtMs = 0L;
        save();
        return new TransitionResult(true,
                prefixForce(forced) + "Pencalonan ditutup. Fasa manifesto bermula. Pegawai undi akan buka undian bila bersedia.",
                snapshot(nowMs));
    }

    private static TransitionResult startVotingInternal(long nowMs, boolean forced) {
        DATA.phase = PHASE_VOTING;
        // Voting length counts from the moment manifesto is closed, not from the end of
        // nomination. For example, with 24 voting hours, closing manifesto at 10:00 accepts votes
        // until 10:00 the next day.
        DATA.votingEndAtMs = nowMs + Math.max(1L, DATA.votingDurationMs);
        save();
        return new TransitionResult(true,
                prefixForce(forced) + "Fasa manifesto tamat. Fasa undian bermula hingga " + formatTs(DATA.votingEndAtMs) + ".",
                snapshot(nowMs));
    }

    private static TransitionResult closeVotingInternal(long nowMs, boolean forced) {
        // The new tally replaces any earlier final counts. totalVotes counts every stored vote,
        // while the tally only counts votes for UUIDs in the candidate map.
        Map<String, Integer> tally = tallyVotes();
        DATA.finalVotesByCandidate.clear();
        DATA.finalVotesByCandidate.putAll(tally);
        DATA.totalVotes = DATA.votesByVoterUuid.size();
        DATA.phase = PHASE_FINISHED;
        DATA.finishedAtMs = nowMs;
        DATA.resultsAnnounced = false;

        String winnerUuid = "";
        String winnerName = "";
        // Starting at -1 lets a candidate with zero votes take the lead. A strictly higher count
        // takes the lead and clears any tie, while a count equal to the current best marks a tie.
        // For example, A=2, B=2, C=3 ends with C winning, while A=3, B=5, C=5 ends tied.
        int bestVotes = -1;
        boolean tie = false;
        for (Map.Entry<String, Integer> entry : tally.entrySet()) {
            int votes = entry.getValue() == null ? 0 : entry.getValue();
            if (votes > bestVotes) {
                bestVotes = votes;
                winnerUuid = entry.getKey();
                Candidate candidate = DATA.candidatesByUuid.get(winnerUuid);
                winnerName = candidate == null ? winnerUuid : candidateLabel(candidate);
                tie = false;
            } else if (votes == bestVotes) {
                tie = true;
            }
        }

        // A tie leaves no winner, and that includes two or more candidates all on zero votes.
        // Winning needs only the most votes, not more than half.
        if (winnerUuid.isBlank() || tie) {
            DATA.winnerUuid = "";
            DATA.winnerName = "";
            DATA.resultNote = tie ? "Keputusan seri. Sila adakan pilihanraya semula." : "Tiada pemenang.";
        } else {
            DATA.winnerUuid = winnerUuid;
            DATA.winnerName = winnerName;
            DATA.resultNote = "Pemenang majoriti mudah.";
        }

        save();
        return new TransitionResult(true,
                prefixForce(forced) + "Undian ditutup. Keputusan rasmi menunggu pengumuman pegawai undi.",
                snapshot(nowMs));
    }

    /**
     * Flips resultsAnnounced once per finished election. The winner and counts were already fixed
     * when the phase finished, so this only decides whether they are reported as official.
     */
    public static synchronized ActionResult announceResults() {
        if (!PHASE_FINISHED.equals(DATA.phase)) {
            return new ActionResult(false, "Keputusan belum dimuktamadkan.");
        }
        if (DATA.resultsAnnounced) {
            return new ActionResult(false, "Keputusan rasmi sudah diumumkan.");
        }
        DATA.resultsAnnounced = true;
        save();
        // With no winner (a tie, no candidates or no votes), the stored result note is announced
        // in place of a name.
        if (DATA.winnerName.isBlank()) {
            return new ActionResult(true, "Keputusan rasmi diumumkan. " + DATA.resultNote);
        }
        return new ActionResult(true, "Keputusan rasmi diumumkan. Pemenang: " + DATA.winnerName + ".");
    }

    /**
     * The notice is trimmed, has line breaks turned into spaces and is cut to 180 characters. An
     * unchanged notice skips the write.
     */
    public static synchronized void setPublicNotice(String message) {
        String safeMessage = safeShortText(message, 180);
        if (safeMessage.equals(DATA.publicNotice)) {
            return;
        }
        DATA.publicNotice = safeMessage;
        save();
    }

    private static String prefixForce(boolean forced) {
        return forced ? "[FORCE] " : "";
    }

    /**
     * Builds a read-only view for display. Candidates are ordered by nomination time, with counts
     * from votesForCandidate. remainingMs shows time left only in nomination and voting, and is
     * floored at 0 once the deadline has passed.
     */
    public static synchronized Snapshot snapshot(long nowMs) {
        List<CandidateView> candidates = DATA.candidatesByUuid.values().stream()
                .sorted(Comparator.comparingLong(c -> c.nominatedAtMs))
                .map(c -> new CandidateView(c.uuid, c.name, c.displayName, c.flagName, c.flagImageUrl, c.photoUrl, c.details, votesForCandidate(c.uuid, nowMs)))
                .toList();

        // safe keeps a null phase out of the string switch, which would otherwise throw.
        long remainingMs = switch (safe(DATA.phase)) {
            case PHASE_NOMINATION -> Math.max(0L, DATA.nominationEndAtMs - nowMs);
            case PHASE_MANIFESTO -> 0L;
            case PHASE_VOTING -> Math.max(0L, DATA.votingEndAtMs - nowMs);
            default -> 0L;
        };

        return new Snapshot(
                safe(DATA.phase),
                DATA.electionId,
                DATA.nominationEndAtMs,
                DATA.votingEndAtMs,
                DATA.finishedAtMs,
                remainingMs,
                DATA.winnerUuid,
                DATA.winnerName,
                DATA.resultNote,
                DATA.publicNotice,
                DATA.totalVotes,
                DATA.resultsAnnounced,
                candidates
        );
    }

    /**
     * During voting, live counts come from scanning every vote on each call, so one snapshot costs
     * candidates times votes. After finishing it reads the frozen final counts, and any other
     * phase shows 0.
     */
    private static int votesForCandidate(String candidateUuid, long nowMs) {
        if (PHASE_FINISHED.equals(DATA.phase)) {
            return DATA.finalVotesByCandidate.getOrDefault(candidateUuid, 0);
        }
        if (!PHASE_VOTING.equals(DATA.phase)) {
            return 0;
        }
        int count = 0;
        for (String voted : DATA.votesByVoterUuid.values()) {
            if (candidateUuid.equals(voted)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Every candidate starts at 0 so that candidates without votes still appear. Votes naming
     * blank or unknown UUIDs are skipped rather than adding new entries.
     */
    private static Map<String, Integer> tallyVotes() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String candidateUuid : DATA.candidatesByUuid.keySet()) {
            out.put(candidateUuid, 0);
        }
        for (String voted : DATA.votesByVoterUuid.values()) {
            if (voted == null || voted.isBlank() || !out.containsKey(voted)) {
                continue;
            }
            out.put(voted, out.getOrDefault(voted, 0) + 1);
        }
        return out;
    }

    /**
     * Null becomes empty and surrounding whitespace is trimmed. The other sanitizing helpers all
     * build on this.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Blank names become the literal unknown, and longer names are cut to their first 32
     * characters.
     */
    private static String safeName(String value) {
        String v = safe(value);
        if (v.isBlank()) {
            return "unknown";
        }
        return v.length() <= 32 ? v : v.substring(0, 32);
    }

    private static String safeDisplayName(String value, String fallback) {
        String v = safeShortText(value, 32);
        if (v.isBlank()) {
            return safeName(fallback);
        }
        return v;
    }

    private static String safeShortText(String value, int maxLen) {
        // Line breaks are replaced before the length cut, so stored text stays on one line and the
        // cut sees the final characters.
        String v = safe(value).replace('\n', ' ').replace('\r', ' ');
        if (v.isBlank()) {
            return "";
        }
        return v.length() <= maxLen ? v : v.substring(0, maxLen);
    }

    /**
     * Accepts either an asset reference or an absolute http/https URI, both cut to 1024
     * characters. URI.create throws on malformed text, and the catch turns that into an empty
     * result. Other schemes and relative URIs also come back empty.
     */
    private static String safeImageUrl(String value) {
        String v = safe(value);
        if (v.isBlank()) {
            return "";
        }
        try {
            if (isAssetReference(v)) {
                return v.length() <= 1024 ? v : v.substring(0, 1024);
            }
            URI uri = URI.create(v);
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                return "";
            }
            return v.length() <= 1024 ? v : v.substring(0, 1024);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static boolean isAssetReference(String value) {
        int separator = value.indexOf(':');
        if (separator <= 0 || separator == value.length() - 1) {
            return false;
        }
        String namespace = value.substring(0, separator);
        String path = value.substring(separator + 1);
        return namespace.matches("[a-z0-9_.-]+")
                && path.matches("[a-z0-9_./-]+")
                && !path.startsWith("/");
    }

    /**
     * Prefers the display name and otherwise falls back to the sanitized name. Because safeName
     * never returns blank, labels used in messages and winnerName are never blank.
     */
    private static String candidateLabel(Candidate candidate) {
        if (candidate == null) {
            return "unknown";
        }
        String display = safeDisplayName(candidate.displayName, candidate.name);
        return display.isBlank() ? safeName(candidate.name) : display;
    }

    /**
     * Zero or negative times print as a dash, so unset end times show a placeholder instead of the
     * epoch.
     */
    private static String formatTs(long epochMs) {
        if (epochMs <= 0L) {
            return "-";
        }
        return TS_FMT.format(Instant.ofEpochMilli(epochMs));
    }

    /**
     * A missing file is created from the current in-memory state. A readable file is loaded and
     * then normalized in memory: null strings and maps are replaced, resultsAnnounced is forced
     * false outside finished, the electorate is kept at 1 or more, candidate fields are filled,
     * and an unknown phase falls back to idle. Any read or parse error is logged, the file is
     * passed to keepUnreadable, and a fresh state starts without being saved.
     */
    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.phase == null || DATA.phase.isBlank()) {
                DATA.phase = PHASE_IDLE;
            }
            if (DATA.electionId == null) {
                DATA.electionId = "";
            }
            if (DATA.winnerUuid == null) {
                DATA.winnerUuid = "";
            }
            if (DATA.winnerName == null) {
                DATA.winnerName = "";
            }
            if (DATA.resultNote == null) {
                DATA.resultNote = "";
            }
            if (DATA.publicNotice == null) {
                DATA.publicNotice = "";
            }
            if (!PHASE_FINISHED.equals(DATA.phase)) {
                DATA.resultsAnnounced = false;
            }
            if (DATA.eligibleVoterCount < 1) {
                DATA.eligibleVoterCount = 1;
            }
            if (DATA.candidatesByUuid == null) {
                DATA.candidatesByUuid = new LinkedHashMap<>();
            }
            if (DATA.votesByVoterUuid == null) {
                DATA.votesByVoterUuid = new HashMap<>();
            }
            if (DATA.finalVotesByCandidate == null) {
                DATA.finalVotesByCandidate = new LinkedHashMap<>();
            }
            for (Candidate candidate : DATA.candidatesByUuid.values()) {
                if (candidate == null) {
                    continue;
                }
                if (candidate.displayName == null || candidate.displayName.isBlank()) {
                    candidate.displayName = safeName(candidate.name);
                }
                if (candidate.flagName == null) {
                    candidate.flagName = "";
                }
                if (candidate.flagImageUrl == null) {
                    candidate.flagImageUrl = "";
                }
                if (candidate.photoUrl == null) {
                    candidate.photoUrl = "";
                }
                if (candidate.details == null) {
                    candidate.details = "";
                }
            }

            if (!List.of(PHASE_IDLE, PHASE_NOMINATION, PHASE_MANIFESTO, PHASE_VOTING, PHASE_FINISHED).contains(DATA.phase)) {
                DATA.phase = PHASE_IDLE;
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load presidential election store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    private static void save() {
        // Serializes the entire state on every change. A failed write is only logged, so memory
        // and file can differ until the next successful save.
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save presidential election store to {}", FILE);
        }
    }

    public record ActionResult(boolean ok, String message) {
    }

    /**
     * changed is false when no phase moved, and the snapshot is included either way so callers can
     * always refresh their display.
     */
    public record TransitionResult(boolean changed, String message, Snapshot snapshot) {
    }

    public record CandidateView(String uuid,
                                String name,
                                String displayName,
                                String flagName,
                                String flagImageUrl,
                                String photoUrl,
                                String details,
                                int votes) {
    }

    public record Snapshot(String phase,
                           String electionId,
                           long nominationEndAtMs,
                           long votingEndAtMs,
                           long finishedAtMs,
                           long remainingMs,
                           String winnerUuid,
                           String winnerName,
                           String resultNote,
                           String publicNotice,
                           int totalVotes,
                           boolean resultsAnnounced,
                           List<CandidateView> candidates) {
    }

    /**
     * Gson-serialized form of the election. Field names double as JSON keys, so renaming a field
     * stops existing files from filling it.
     */
    private static final class Data {
        String phase = PHASE_IDLE;
        String electionId = "";
        long createdAtMs = 0L;
        long nominationEndAtMs = 0L;
        long manifestoEndAtMs = 0L;
        long votingEndAtMs = 0L;
        /**
         * 24 hours in milliseconds. startElection always overwrites this value.
         */
        long votingDurationMs = 86_400_000L;
        long finishedAtMs = 0L;
        String winnerUuid = "";
        String winnerName = "";
        String resultNote = "";
        String publicNotice = "";
        int totalVotes = 0;
        boolean resultsAnnounced = false;
        int eligibleVoterCount = 1;
        Map<String, Candidate> candidatesByUuid = new LinkedHashMap<>();
        /**
         * Voter UUID to chosen candidate UUID, so each voter appears at most once.
         */
        Map<String, String> votesByVoterUuid = new HashMap<>();
        /**
         * Filled only when the election finishes. Snapshots read it instead of live counts from
         * then on.
         */
        Map<String, Integer> finalVotesByCandidate = new LinkedHashMap<>();
    }

    private static final class Candidate {
        String uuid = "";
        String name = "";
        String displayName = "";
        String flagName = "";
        String flagImageUrl = "";
        String photoUrl = "";
        String details = "";
        long nominatedAtMs = 0L;
    }
}
