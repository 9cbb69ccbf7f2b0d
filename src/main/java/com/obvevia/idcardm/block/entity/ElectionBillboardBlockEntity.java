/*
 * Mirrors the election store onto a billboard block so clients can render it. Once per interval on
 * the server, the tick first sets the block's PHASE property and syncs the surrounding structure.
 * It then rebuilds the display fields (phase, title, subtitle, footer, notice and up to six
 * candidates) from a fresh store snapshot. Only when something changed does it mark the entity for
 * saving and send a block update, which ships the same tag that saving writes. Clients read that
 * tag back through the load method.
 */
package com.obvevia.idcardm.block.entity;

import com.obvevia.idcardm.IDCardM;
import com.obvevia.idcardm.block.ElectionBillboardBlock;
import com.obvevia.idcardm.store.PresidentialElectionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_7225;

public final class ElectionBillboardBlockEntity extends class_2586 {
    private static final int UPDATE_INTERVAL_TICKS = 20;
    /**
     * Caps candidates both when building from the store and when loading from a tag, so neither
     * path can exceed six.
     */
    private static final int MAX_CANDIDATES = 6;
    /**
     * These defaults apply only until the first sync or load replaces them.
     */
    private String phase = "idle";
    private String title = "PILIHAN RAYA SERVER";
    private String subtitle = "Tiada pilihan raya aktif.";
    private String footer = "";
    private String notice = "";
    /**
     * The list is changed in place and never replaced. Callers only ever get an immutable copy.
     */
    private final List<CandidateRenderData> candidates = new ArrayList<>();

    public ElectionBillboardBlockEntity(class_2338 pos, class_2680 state) {
        super(IDCardM.ELECTION_BILLBOARD_BLOCK_ENTITY, pos, state);
    }

    /**
     * The order matters: block state first, then structure, then display data. Each later step
     * uses the state the earlier step set.
     */
    public static void serverTick(class_3218 level, class_2338 pos, class_2680 state, ElectionBillboardBlockEntity entity) {
        // Runs once per interval, offset by block position.
        if ((level.method_8510() + pos.method_10063()) % UPDATE_INTERVAL_TICKS != 0L) {
            return;
        }
        int desiredPhase = ElectionBillboardBlock.resolvePhaseOrdinal(PresidentialElectionStore.snapshot(System.currentTimeMillis()).phase());
        if (state.method_11654(ElectionBillboardBlock.PHASE) != desiredPhase) {
            level.method_8652(pos, state.method_11657(ElectionBillboardBlock.PHASE, desiredPhase), 3);
            // The state is re-read after the change so that the structure sync and the later
            // update notification see the new PHASE value instead of the stale one.
            state = level.method_8320(pos);
        }
        ElectionBillboardBlock.syncWholeStructure(level, pos, state, desiredPhase);
        entity.syncSnapshot(level, pos, state);
    }

    /**
     * The getters turn null fields into defaults, so saving and rendering never see null.
     */
    public String phase() {
        return this.phase == null ? "idle" : this.phase;
    }

    public String title() {
        return this.title == null ? "" : this.title;
    }

    public String subtitle() {
        return this.subtitle == null ? "" : this.subtitle;
    }

    public String footer() {
        return this.footer == null ? "" : this.footer;
    }

    public String notice() {
        return this.notice == null ? "" : this.notice;
    }

    public List<CandidateRenderData> candidates() {
        return List.copyOf(this.candidates);
    }

    /**
     * Builds every next value into locals first and compares them all with the current fields
     * before writing. This way an unchanged snapshot causes no save and no network traffic.
     */
    private void syncSnapshot(class_3218 level, class_2338 pos, class_2680 state) {
        PresidentialElectionStore.Snapshot snapshot = PresidentialElectionStore.snapshot(System.currentTimeMillis());
        String nextPhase = snapshot.phase() == null ? "idle" : snapshot.phase();
        String nextTitle = "TV PILIHAN RAYA";
        String nextSubtitle;
        String nextFooter;
        // Any phase string not listed here, including "idle", falls to the default text.
        switch (nextPhase) {
            case "nomination" -> {
                nextSubtitle = "PENCALONAN DIBUKA";
                nextFooter = "Rujuk pegawai undi di kotak pencalonan rasmi";
            }
            case "manifesto" -> {
                nextSubtitle = "TEMPOH MANIFESTO";
                nextFooter = "Kempen calon sedang berlangsung. Tunggu pembukaan undian rasmi.";
            }
            case "voting" -> {
                nextSubtitle = "PENGUNDIAN SEDANG BERJALAN";
                nextFooter = "Sila guna peti undi rasmi untuk mengundi";
            }
            case "finished" -> {
                // Once finished, the announcement flag picks the subtitle. The footer names the
                // winner only when a non-blank name exists; for example, winnerName "" gives the
                // generic finalised text.
                nextSubtitle = snapshot.resultsAnnounced() ? "KEPUTUSAN RASMI" : "UNDIAN SUDAH DITUTUP";
                nextFooter = snapshot.resultsAnnounced()
                    ? (snapshot.winnerName() == null || snapshot.winnerName().isBlank() ? "Keputusan rasmi dimuktamadkan" : "Pemenang rasmi: " + snapshot.winnerName())
                    : "Menunggu pengumuman rasmi pegawai undi";
            }
            default -> {
                nextSubtitle = "TIADA PILIHAN RAYA AKTIF";
                nextFooter = "Billboard akan dikemas kini secara automatik";
            }
        }
        String nextNotice = snapshot.publicNotice() == null ? "" : snapshot.publicNotice();
        // Each footer from the switch is non-blank, so after this fallback the notice is never
        // blank.
        if (nextNotice.isBlank()) {
            nextNotice = nextFooter;
        }
        List<CandidateRenderData> nextCandidates = new ArrayList<>();
        if (!snapshot.candidates().isEmpty()) {
            // Only the first six snapshot entries are examined. Null entries are skipped rather
            // than replaced, so eight candidates with a null at index 2 render as five.
            int limit = Math.min(MAX_CANDIDATES, snapshot.candidates().size());
            for (int i = 0; i < limit; i++) {
                PresidentialElectionStore.CandidateView candidate = snapshot.candidates().get(i);
                if (candidate == null) continue;
                // A blank or missing display name falls back to the raw name.
                String display = candidate.displayName() == null || candidate.displayName().isBlank() ? candidate.name() : candidate.displayName();
                String flag = candidate.flagName() == null ? "" : candidate.flagName();
                nextCandidates.add(new CandidateRenderData(
                    candidate.uuid() == null ? "" : candidate.uuid(),
                    candidate.name() == null ? "" : candidate.name(),
                    display,
                    flag,
                    candidate.photoUrl() == null ? "" : candidate.photoUrl(),
                    candidate.flagImageUrl() == null ? "" : candidate.flagImageUrl(),
                    candidate.votes()
                ));
            }
        }
        // Candidate comparison uses record equality, so a vote change alone is enough to trigger
        // an update.
        if (!Objects.equals(this.phase, nextPhase)
            || !Objects.equals(this.title, nextTitle)
            || !Objects.equals(this.subtitle, nextSubtitle)
            || !Objects.equals(this.footer, nextFooter)
            || !Objects.equals(this.notice, nextNotice)
            || !this.candidates.equals(nextCandidates)) {
            this.phase = nextPhase;
            this.title = nextTitle;
            this.subtitle = nextSubtitle;
            this.footer = nextFooter;
            this.notice = nextNotice;
            this.candidates.clear();
            this.candidates.addAll(nextCandidates);
            // This marks the entity for saving. The block update with an identical old and new
            // state exists only to push the new data to clients.
            this.method_5431();
            level.method_8413(pos, state, state, 3);
        }
    }

    /**
     * The client update tag is the full saved data, so clients receive every display field.
     */
    public class_2487 method_16887(class_7225.class_7874 registries) {
        class_2487 tag = super.method_16887(registries);
        this.method_11007(tag, registries);
        return tag;
    }

    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    /**
     * Values go through the getters, so null fields are written as their defaults.
     */
    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11007(tag, registries);
        tag.method_10582("Phase", this.phase());
        tag.method_10582("Title", this.title());
        tag.method_10582("Subtitle", this.subtitle());
        tag.method_10582("Footer", this.footer());
        tag.method_10582("Notice", this.notice());
        class_2499 list = new class_2499();
        for (CandidateRenderData candidate : this.candidates) {
            class_2487 entry = new class_2487();
            entry.method_10582("Uuid", candidate.uuid());
            entry.method_10582("Name", candidate.name());
            entry.method_10582("Display", candidate.displayName());
            entry.method_10582("Flag", candidate.flagName());
            entry.method_10582("Photo", candidate.photoUrl());
            entry.method_10582("FlagImage", candidate.flagImageUrl());
            entry.method_10569("Votes", candidate.votes());
            list.add(entry);
        }
        tag.method_10566("Candidates", list);
    }

    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11014(tag, registries);
        this.phase = tag.method_10558("Phase");
        this.title = tag.method_10558("Title");
        this.subtitle = tag.method_10558("Subtitle");
        this.footer = tag.method_10558("Footer");
        this.notice = tag.method_10558("Notice");
        this.candidates.clear();
        // Type id 10 selects compound entries, and loading stops at six, matching the cap used
        // when building.
        class_2499 list = tag.method_10554("Candidates", 10);
        for (int i = 0; i < list.size() && i < MAX_CANDIDATES; i++) {
            class_2487 entry = list.method_10602(i);
            this.candidates.add(new CandidateRenderData(
                entry.method_10558("Uuid"),
                entry.method_10558("Name"),
                entry.method_10558("Display"),
                entry.method_10558("Flag"),
                entry.method_10558("Photo"),
                entry.method_10558("FlagImage"),
                entry.method_10550("Votes")
            ));
        }
    }

    /**
     * Plain value record; its generated equality drives the change check in syncSnapshot.
     */
    public record CandidateRenderData(String uuid, String name, String displayName, String flagName, String photoUrl, String flagImageUrl, int votes) {
    }
}
