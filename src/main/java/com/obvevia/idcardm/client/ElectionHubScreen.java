/*
 * Builds an admin panel for an election: a searchable, scrollable candidate list on the left, and
 * on the right a form for adding candidates, editing the selected candidate's ballot fields and
 * moving the election between phases. Every action button ends in sendAction, which sends one
 * ElectionActionC2SPayload. The screen never changes election data itself; it reads the latest
 * snapshot from ElectionClientState and refreshes it with a "query" action on setup, on Refresh
 * and every 20 update calls. Setup, drawing and click handling each recompute the same panel
 * geometry, so a layout change must be made in all three places.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.ElectionActionC2SPayload;
import com.obvevia.idcardm.net.ElectionSnapshotS2CPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Client-only screen that holds UI state (selection, scroll, status text) and otherwise takes the
 * candidates, phase and admin rights from ElectionClientState on each use.
 */
@Environment(EnvType.CLIENT)
public class ElectionHubScreen extends class_437 {
    /**
     * Preferred panel size; ScreenUiHelper turns these into the size actually used for the window
     * width and height.
     */
    private static final int PANEL_WIDTH = 488;
    private static final int PANEL_HEIGHT = 372;
    /**
     * Each list card takes 28 pixels of height, and the last 2 are left as a gap between cards.
     */
    private static final int CARD_HEIGHT = 28;
    /**
     * The list always draws 7 card slots, so the track is 7 * 28 - 2 = 194 pixels tall and
     * scrolling starts once there are more than 7 matches.
     */
    private static final int CARD_VISIBLE = 7;

    /**
     * Screen that method_25419 reopens when this one closes.
     */
    private final class_437 parent;
    private class_342 candidateSearchBox;
    private class_342 candidatePlayerBox;
    private class_342 displayNameBox;
    private class_342 flagBox;
    private class_342 flagImageUrlBox;
    private class_342 photoUrlBox;
    private class_342 detailsBox;

    private class_4185 addCandidateButton;
    private class_4185 addDummyButton;
    private class_4185 saveCandidateMetaButton;
    private class_4185 presetPhotoButton;
    private class_4185 startButton;
    private class_4185 closeNominationButton;
    private class_4185 phaseAdvanceButton;
    private class_4185 announceResultButton;
    private class_4185 cancelButton;

    /**
     * Uuid of the candidate being edited, or empty for none; it is cleared when that uuid no
     * longer appears in the snapshot.
     */
    private String selectedCandidateUuid = "";
    /**
     * The uuid whose values were last copied into the edit boxes.
     */
    private String syncedCandidateUuid = "";
    /**
     * Message in the panel's bottom line; local hints set it and a non-blank server status
     * replaces it on the next update.
     */
    private String localStatus = "";
    /**
     * Counts update calls so that a query goes out on every 20th call.
     */
    private int refreshTick = 0;
    /**
     * Index of the first filtered candidate shown in the list, kept between 0 and the filtered
     * count minus 7.
     */
    private int candidateScroll = 0;

    public ElectionHubScreen(class_437 parent) {
        super(class_2561.method_43470("Election Admin"));
        this.parent = parent;
    }

    /**
     * Rebuilds every widget from the current panel geometry and then asks the server for a fresh
     * snapshot.
     */
    @Override
    protected void method_25426() {
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // The list column is 190 wide and the form starts 16 pixels to its right; with a 488-wide
        // panel the form is 488 - 190 - 24 = 274 wide.
        int listWidth = 190;
        int formLeft = left + listWidth + 16;
        int formWidth = panelWidth - listWidth - 24;
        // The edit boxes below start empty, so the next sync fills them again.
        syncedCandidateUuid = "";
        // Width of each button in the two-column rows; the right-hand button takes formWidth -
        // half - 6, so the pair always fills the form width.
        int half = ScreenUiHelper.responsiveHalfWidth(formWidth, 6);

        candidateSearchBox = new class_342(field_22793, left + 8, top + 50, listWidth - 16, 18, class_2561.method_43470("Cari calon"));
        candidateSearchBox.method_1880(40);
        candidateSearchBox.method_47404(class_2561.method_43470("Cari nama / bendera"));
        method_37063(candidateSearchBox);

        candidatePlayerBox = new class_342(field_22793, formLeft, top + 78, formWidth - 116, 18, class_2561.method_43470("Nama calon"));
        candidatePlayerBox.method_1880(32);
        candidatePlayerBox.method_47404(class_2561.method_43470("Nama player calon (online)"));
        method_37063(candidatePlayerBox);
        // Hooks the helper's player-name suggestions to this box; Tab completion is handled
        // separately in method_25404.
        ScreenUiHelper.attachPlayerNameAutocomplete(candidatePlayerBox, field_22787);

        addCandidateButton = method_37063(class_4185.method_46430(class_2561.method_43470("Tambah"), button -> actionAddCandidate())
                .method_46434(formLeft + formWidth - 108, top + 78, 108, 18)
                .method_46431());

        // Asks the server for a ready-made set of dummy candidates, sending only the action name
        // and empty fields.
        addDummyButton = method_37063(class_4185.method_46430(class_2561.method_43470("Tambah 4 Dummy + Flag"), button -> actionAddDummy())
                .method_46434(formLeft, top + 100, formWidth, 18)
                .method_46431());

        displayNameBox = new class_342(field_22793, formLeft, top + 144, formWidth, 18, class_2561.method_43470("Nama paparan"));
        displayNameBox.method_1880(32);
        displayNameBox.method_47404(class_2561.method_43470("Nama calon di ballot"));
        method_37063(displayNameBox);

        flagBox = new class_342(field_22793, formLeft, top + 166, formWidth, 18, class_2561.method_43470("Bendera calon"));
        flagBox.method_1880(32);
        flagBox.method_47404(class_2561.method_43470("Nama parti / slogan ringkas"));
        method_37063(flagBox);

        flagImageUrlBox = new class_342(field_22793, formLeft, top + 188, formWidth, 18, class_2561.method_43470("URL bendera"));
        flagImageUrlBox.method_1880(1024);
        flagImageUrlBox.method_47404(class_2561.method_43470("URL atau idcardm:textures/..."));
        method_37063(flagImageUrlBox);

        // Narrowed by 88 pixels so the Preset IC button can sit to its right on the same row.
        photoUrlBox = new class_342(field_22793, formLeft, top + 210, formWidth - 88, 18, class_2561.method_43470("URL gambar calon"));
        photoUrlBox.method_1880(1024);
        photoUrlBox.method_47404(class_2561.method_43470("Kosong = preset IC / skin player"));
        method_37063(photoUrlBox);

        presetPhotoButton = method_37063(class_4185.method_46430(class_2561.method_43470("Preset IC"), button -> actionPresetPhoto())
                .method_46434(formLeft + formWidth - 82, top + 210, 82, 18)
                .method_46431());

        detailsBox = new class_342(field_22793, formLeft, top + 232, formWidth, 18, class_2561.method_43470("Detail calon"));
        detailsBox.method_1880(180);
        detailsBox.method_47404(class_2561.method_43470("Manifesto ringkas / detail calon"));
        method_37063(detailsBox);

        saveCandidateMetaButton = method_37063(class_4185.method_46430(class_2561.method_43470("Simpan Detail Calon"), button -> actionSaveCandidateMeta())
                .method_46434(formLeft, top + 258, formWidth, 20)
                .method_46431());

        // This and the other plain phase buttons use the five-argument sendAction, so the current
        // flag URL, photo URL and details box text still travel with the action.
        startButton = method_37063(class_4185.method_46430(class_2561.method_43470("Mula Election"),
                        button -> sendAction("admin_start", "", "", "", ""))
                .method_46434(formLeft, top + 294, half, 20)
                .method_46431());

        closeNominationButton = method_37063(class_4185.method_46430(class_2561.method_43470("Tutup Pencalonan"),
                        button -> sendAction("admin_close_nomination", "", "", "", ""))
                .method_46434(formLeft + half + 6, top + 294, formWidth - half - 6, 20)
                .method_46431());

        // One button serves two phases: in manifesto it opens voting, otherwise it closes voting;
        // method_25393 updates its label to match.
        phaseAdvanceButton = method_37063(class_4185.method_46430(class_2561.method_43470("Tutup Undi"),
                        button -> actionAdvancePhase())
                .method_46434(formLeft, top + 318, half, 20)
                .method_46431());

        announceResultButton = method_37063(class_4185.method_46430(class_2561.method_43470("Maklum Keputusan"),
                        button -> sendAction("admin_announce_result", "", "", "", ""))
                .method_46434(formLeft + half + 6, top + 318, formWidth - half - 6, 20)
                .method_46431());

        cancelButton = method_37063(class_4185.method_46430(class_2561.method_43470("Batal Election"),
                        button -> sendAction("admin_cancel", "", "", "", ""))
                .method_46434(formLeft, top + 344, half, 18)
                .method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> query())
                .method_46434(formLeft + half + 6, top + 344, 70, 18)
                .method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), button -> method_25419())
                .method_46434(formLeft + half + 82, top + 344, formWidth - half - 82, 18)
                .method_46431());

        // The search box gets the first focus, and query() requests data so the list fills without
        // waiting 20 update calls.
        method_48265(candidateSearchBox);
        query();
    }

    /**
     * Runs once per update: polls the server on a timer, takes over the server status, keeps
     * scroll and edit boxes in line with the newest snapshot, then sets which buttons are enabled.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        refreshTick++;
        if (refreshTick >= 20) {
            refreshTick = 0;
            query();
        }
        // A non-blank server status replaces any local hint, so hints such as the "fill in a
        // player name" message last only until the next non-blank status.
        if (!ElectionClientState.status().isBlank()) {
            localStatus = ElectionClientState.status();
        }
        // Scroll is clamped before syncing because a new snapshot or search text can shrink the
        // filtered list below the stored offset.
        clampCandidateScroll();
        syncSelectedCandidateFields();

        boolean admin = ElectionClientState.canAdmin();
        String phase = ElectionClientState.phase();

        // Adding candidates, by name or as dummies, is open only to admins while the phase is
        // "nomination".
        if (addCandidateButton != null) {
            addCandidateButton.field_22763 = admin && "nomination".equals(phase);
        }
        if (addDummyButton != null) {
            addDummyButton.field_22763 = admin && "nomination".equals(phase);
        }
        if (presetPhotoButton != null) {
            presetPhotoButton.field_22763 = admin;
        }
        if (saveCandidateMetaButton != null) {
            // Saving needs a selection, because actionSaveCandidateMeta sends the selected uuid as
            // the update target.
            saveCandidateMetaButton.field_22763 = admin && !selectedCandidateUuid.isBlank();
        }
        if (startButton != null) {
            startButton.field_22763 = admin;
        }
        if (closeNominationButton != null) {
            closeNominationButton.field_22763 = admin && "nomination".equals(phase);
        }
        if (phaseAdvanceButton != null) {
            boolean manifesto = "manifesto".equals(phase);
            // Enabled only in "manifesto" or "voting"; in any other phase the button stays off
            // even though its label reads "Tutup Undi".
            phaseAdvanceButton.field_22763 = admin && (manifesto || "voting".equals(phase));
            phaseAdvanceButton.method_25355(class_2561.method_43470(manifesto ? "Buka Undi" : "Tutup Undi"));
        }
        if (announceResultButton != null) {
            // Announcing is allowed once, after the phase reaches "finished" and while the
            // snapshot says results have not yet been announced.
            announceResultButton.field_22763 = admin && "finished".equals(phase) && !ElectionClientState.resultsAnnounced();
        }
        if (cancelButton != null) {
            cancelButton.field_22763 = admin;
        }
    }

    /**
     * Returns to the parent screen instead of closing outright; nothing happens if field_22787 is
     * null.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    /**
     * Returns false, so opening this screen does not ask to pause the game.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    /**
     * Draws the backdrop and panel fills, then the widgets through super, then all text and the
     * candidate list on top so the labels stay visible.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        // Same geometry as method_25426 and method_25402; all three must agree or text, widgets
        // and click areas drift apart.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        int listWidth = 190;
        int formLeft = left + listWidth + 16;
        int formWidth = panelWidth - listWidth - 24;

        ScreenUiHelper.drawLocalBackdrop(graphics, left, top, panelWidth, panelHeight);
        graphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, -1441721575);
        graphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, -870637267);
        graphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 22, -869646473);
        graphics.method_25294(left, top + 28, left + listWidth, top + panelHeight - 10, 992161852);
        graphics.method_25294(left + listWidth + 8, top + 28, left + panelWidth, top + panelHeight - 10, 893267781);
        graphics.method_25294(left + 6, top + 72, left + listWidth - 6, top + panelHeight - 30, 1109404212);
        graphics.method_25294(formLeft - 6, top + 72, left + panelWidth - 6, top + 282, 1042821696);
        // The widgets are drawn here, after the fills and before the text.
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        graphics.method_27534(field_22793, class_2561.method_43470("Pilihanraya Presiden Admin"), left + panelWidth / 2, top + 7, 16777215);

        graphics.method_51439(field_22793, class_2561.method_43470("Senarai Calon"), left + 8, top + 33, 16172963, false);
        graphics.method_51439(field_22793, class_2561.method_43470("Pencalonan & Fasa"), formLeft, top + 33, 16172963, false);

        // In manifesto no timer is shown ("Manual") because that phase ends only when an admin
        // presses the phase button; other phases show the remaining time.
        String phaseLine = "Fasa: " + ElectionClientState.phase().toUpperCase(Locale.ROOT)
                + ("manifesto".equals(ElectionClientState.phase()) ? " | Manual" : " | Baki: " + formatRemaining(ElectionClientState.remainingMs()));
        ScreenUiHelper.drawClampedSmallText(graphics, field_22793, phaseLine, formLeft, top + 44, formWidth, 14149359);

        String selectedLabel = selectedCandidateLabel();
        ScreenUiHelper.drawClampedSmallText(graphics, field_22793, "Dipilih: " + (selectedLabel.isBlank() ? "Belum ada" : selectedLabel),
                formLeft, top + 56, formWidth, 16768934);

        renderCandidateList(graphics, field_22793, left + 8, top + 74, listWidth - 16, mouseX, mouseY);

        graphics.method_51439(field_22793, class_2561.method_43470("Tambah calon"), formLeft, top + 66, 12572671, false);
        ScreenUiHelper.drawClampedSmallText(graphics, field_22793, "Tambah calon online atau guna 4 dummy siap bendera untuk single-player test.",
                formLeft, top + 122, formWidth, 14082794);

        graphics.method_51439(field_22793, class_2561.method_43470("Edit calon dipilih"), formLeft, top + 132, 12572671, false);
        // The hint changes in "finished" depending on whether results were announced; every other
        // phase gets the general help about photo and flag URLs.
        String resultHint = "finished".equals(ElectionClientState.phase())
                ? (ElectionClientState.resultsAnnounced() ? "Keputusan rasmi sudah diumumkan kepada awam." : "Undian sudah ditutup. Tekan 'Maklum Keputusan' bila mahu umum kepada awam.")
                : "URL gambar potret + bendera dipaparkan pada hari undi. Kosongkan gambar calon untuk preset IC.";
        ScreenUiHelper.drawClampedSmallText(graphics, field_22793, resultHint, formLeft, top + 272, formWidth, 14082794);

        if (!localStatus.isBlank()) {
            // The status colour follows the server's ok flag even when the text is a local hint.
            int color = ElectionClientState.ok() ? 10551216 : 16748688;
            ScreenUiHelper.drawClampedSmallText(graphics, field_22793, localStatus, left + 8, top + panelHeight - 18, panelWidth - 16, color);
        }
    }

    /**
     * Draws up to seven candidate cards starting at candidateScroll, a footer with the count and
     * scroll position, and a scrollbar when the list overflows.
     */
    private void renderCandidateList(class_332 graphics, class_327 font, int x, int y, int w,
                                     int mouseX, int mouseY) {
        List<ElectionSnapshotS2CPayload.CandidateEntry> candidates = filteredCandidates();
        // Clamped again here because the search text may have changed since the last update; for
        // example 10 matches give maxScroll 3.
        int maxScroll = Math.max(0, candidates.size() - CARD_VISIBLE);
        if (candidateScroll > maxScroll) {
            candidateScroll = maxScroll;
        }
        // An empty list draws one block the height of all seven cards and explains whether the
        // search or the election itself has no candidates.
        if (candidates.isEmpty()) {
            graphics.method_25294(x, y, x + w, y + CARD_VISIBLE * CARD_HEIGHT, 1076178234);
            ScreenUiHelper.drawClampedSmallText(graphics, font,
                    searchActive() ? "Tiada calon padan carian." : "Belum ada calon.",
                    x + 8, y + 12, w - 16, 12569297);
            return;
        }

        // Slot backgrounds are drawn for all seven rows, so empty slots past the list end still
        // show as blank cards.
        for (int i = 0; i < CARD_VISIBLE; i++) {
            int idx = candidateScroll + i;
            int cardTop = y + i * CARD_HEIGHT;
            int cardBottom = cardTop + CARD_HEIGHT - 2;
            graphics.method_25294(x, cardTop, x + w, cardBottom, 1076178234);
            if (idx >= candidates.size()) {
                continue;
            }
            ElectionSnapshotS2CPayload.CandidateEntry candidate = candidates.get(idx);
            // Selection is matched by uuid, so it survives scrolling and filtering even when the
            // card is out of view.
            boolean selected = candidate.uuid() != null && candidate.uuid().equals(selectedCandidateUuid);
            boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= cardTop && mouseY <= cardBottom;
            // Selected takes priority over hover, so the highlighted card keeps its selected fill
            // under the mouse.
            if (selected) {
                graphics.method_25294(x, cardTop, x + w, cardBottom, -2141688018);
            } else if (hovered) {
                graphics.method_25294(x, cardTop, x + w, cardBottom, 1346394736);
            }

            graphics.method_25294(x + 4, cardTop + 6, x + 10, cardTop + 20, selected ? -4722055 : -11902856);
            // Falls back to the player name when there is no display name, and shows "-" for a
            // missing flag.
            String display = candidate.displayName() == null || candidate.displayName().isBlank() ? candidate.name() : candidate.displayName();
            String flag = candidate.flagName() == null || candidate.flagName().isBlank() ? "-" : candidate.flagName();
            ScreenUiHelper.drawClampedSmallText(graphics, font, display, x + 16, cardTop + 6, w - 24, 15397375);
            ScreenUiHelper.drawClampedSmallText(graphics, font, "Bendera: " + flag, x + 16, cardTop + 16, w - 24, 13625599);
        }

        // The position is one-based: with 10 matches and scroll 0 the footer ends "Scroll 1/4".
        ScreenUiHelper.drawClampedSmallText(graphics, font,
                "Klik calon untuk edit. " + candidates.size() + " calon | Scroll " + (candidateScroll + 1) + "/" + (maxScroll + 1),
                x, y + CARD_VISIBLE * CARD_HEIGHT + 4, w, 12045019);

        if (maxScroll > 0) {
            int trackTop = y;
            int trackBottom = y + CARD_VISIBLE * CARD_HEIGHT - 2;
            int trackX = x + w - 4;
            graphics.method_25294(trackX, trackTop, trackX + 2, trackBottom, 1615616614);
            // The thumb is one share of the track per scroll position but never under 18 pixels;
            // with maxScroll 3 it is max(18, 194 / 4) = 48.
            int thumbHeight = Math.max(18, ((trackBottom - trackTop) / (maxScroll + 1)));
            int travel = Math.max(0, trackBottom - trackTop - thumbHeight);
            // The thumb moves across the rest of the track in proportion: travel 194 - 48 = 146,
            // and scroll 1 of 3 puts it round(146 / 3) = 49 pixels down.
            int thumbTop = trackTop + (int) Math.round((double) travel * candidateScroll / maxScroll);
            graphics.method_25294(trackX, thumbTop, trackX + 2, thumbTop + thumbHeight, -2562317);
        }
    }

    /**
     * Copies the selected candidate's fields into the edit boxes when the selection changes.
     * Later calls for the same selection leave the boxes alone, so unsaved edits are kept.
     */
    private void syncSelectedCandidateFields() {
        // With no selection there is nothing to copy, and the boxes keep whatever the admin typed.
        if (selectedCandidateUuid == null || selectedCandidateUuid.isBlank()) {
            return;
        }
        // Nulls are skipped, and the first entry with a matching uuid is the one copied.
        for (ElectionSnapshotS2CPayload.CandidateEntry candidate : ElectionClientState.candidates()) {
            if (candidate == null || candidate.uuid() == null || !candidate.uuid().equals(selectedCandidateUuid)) {
                continue;
            }
            // Already synced for this uuid, so the boxes are left as the admin edited them.
            if (selectedCandidateUuid.equals(syncedCandidateUuid)) {
                return;
            }
            syncedCandidateUuid = selectedCandidateUuid;
            if (displayNameBox != null) {
                displayNameBox.method_1852(candidate.displayName() == null ? "" : candidate.displayName());
            }
            if (flagBox != null) {
                flagBox.method_1852(candidate.flagName() == null ? "" : candidate.flagName());
            }
            if (flagImageUrlBox != null) {
                flagImageUrlBox.method_1852(candidate.flagImageUrl() == null ? "" : candidate.flagImageUrl());
            }
            if (photoUrlBox != null) {
                photoUrlBox.method_1852(candidate.photoUrl() == null ? "" : candidate.photoUrl());
            }
            if (detailsBox != null) {
                detailsBox.method_1852(candidate.details() == null ? "" : candidate.details());
            }
            return;
        }
        // Reached only when the selected uuid is missing from the snapshot, for example after a
        // cancel or a removal, so the selection is dropped.
        selectedCandidateUuid = "";
    }

    /**
     * Returns the candidates whose display name, player name or flag name contains the trimmed
     * search text, ignoring case; "abc" matches "ABCD".
     */
    private List<ElectionSnapshotS2CPayload.CandidateEntry> filteredCandidates() {
        List<ElectionSnapshotS2CPayload.CandidateEntry> source = ElectionClientState.candidates();
        String filter = candidateSearchBox == null ? "" : candidateSearchBox.method_1882().trim().toLowerCase(Locale.ROOT);
        // With no filter the snapshot list itself is returned, including any null entries; the
        // loop below skips nulls.
        if (filter.isBlank()) {
            return source;
        }
        List<ElectionSnapshotS2CPayload.CandidateEntry> filtered = new ArrayList<>();
        for (ElectionSnapshotS2CPayload.CandidateEntry candidate : source) {
            if (candidate == null) {
                continue;
            }
            String display = candidate.displayName() == null ? "" : candidate.displayName().toLowerCase(Locale.ROOT);
            String name = candidate.name() == null ? "" : candidate.name().toLowerCase(Locale.ROOT);
            String flag = candidate.flagName() == null ? "" : candidate.flagName().toLowerCase(Locale.ROOT);
            if (display.contains(filter) || name.contains(filter) || flag.contains(filter)) {
                filtered.add(candidate);
            }
        }
        return filtered;
    }

    /**
     * Keeps candidateScroll between 0 and the filtered count minus 7; any count of 7 or fewer
     * forces it to 0.
     */
    private void clampCandidateScroll() {
        int maxScroll = Math.max(0, filteredCandidates().size() - CARD_VISIBLE);
        if (candidateScroll > maxScroll) {
            candidateScroll = maxScroll;
        }
        if (candidateScroll < 0) {
            candidateScroll = 0;
        }
    }

    /**
     * True when the search box holds anything other than whitespace; used only to word the
     * empty-list message.
     */
    private boolean searchActive() {
        return candidateSearchBox != null && !candidateSearchBox.method_1882().trim().isBlank();
    }

    /**
     * Label for the "Dipilih" line: the display name, else the player name, else empty when
     * nothing is selected or the uuid is not in the snapshot.
     */
    private String selectedCandidateLabel() {
        if (selectedCandidateUuid == null || selectedCandidateUuid.isBlank()) {
            return "";
        }
        for (ElectionSnapshotS2CPayload.CandidateEntry candidate : ElectionClientState.candidates()) {
            if (candidate != null && selectedCandidateUuid.equals(candidate.uuid())) {
                return candidate.displayName() == null || candidate.displayName().isBlank()
                        ? candidate.name()
                        : candidate.displayName();
            }
        }
        return "";
    }

    /**
     * Needs a player name; all the edit boxes are sent with it, so a new candidate can start with
     * its ballot fields already filled.
     */
    private void actionAddCandidate() {
        String target = candidatePlayerBox == null ? "" : candidatePlayerBox.method_1882().trim();
        if (target.isBlank()) {
            localStatus = "Isi nama player calon dahulu.";
            return;
        }
        // The candidate uuid is left empty because the server is given a player name, not an
        // existing candidate.
        sendAction("admin_add_candidate", target, "", read(displayNameBox), read(flagBox), read(flagImageUrlBox), read(photoUrlBox), read(detailsBox));
    }

    private void actionAddDummy() {
        sendAction("admin_add_dummy_pack", "", "", "", "", "", "", "");
    }

    /**
     * Sends the edit boxes for the selected uuid with an empty player name, the reverse of
     * actionAddCandidate.
     */
    private void actionSaveCandidateMeta() {
        if (selectedCandidateUuid.isBlank()) {
            localStatus = "Klik calon di kiri dahulu untuk edit detail.";
            return;
        }
        sendAction("admin_update_candidate", "", selectedCandidateUuid, read(displayNameBox), read(flagBox), read(flagImageUrlBox), read(photoUrlBox), read(detailsBox));
    }

    /**
     * Only clears the photo box and sends nothing; the empty URL reaches the server on the next
     * save or add.
     */
    private void actionPresetPhoto() {
        if (photoUrlBox != null) {
            photoUrlBox.method_1852("");
        }
        localStatus = "Preset gambar calon ditetapkan ke default IC / skin player.";
    }

    /**
     * Chooses the action from the phase held on this client, so the result depends on how fresh
     * the last snapshot is.
     */
    private void actionAdvancePhase() {
        if ("manifesto".equals(ElectionClientState.phase())) {
            sendAction("admin_close_manifesto", "", "", "", "");
            return;
        }
        sendAction("admin_close_vote", "", "", "", "");
    }

    /**
     * Used both by the timer and by Refresh; answers come back through ElectionClientState, not
     * through a return value.
     */
    private void query() {
        sendAction("query", "", "", "", "");
    }

    /**
     * Short form for actions without URL or details arguments; it still fills those three from the
     * current edit boxes.
     */
    private void sendAction(String action, String targetPlayerName, String candidateUuid, String displayName, String flagName) {
        sendAction(action, targetPlayerName, candidateUuid, displayName, flagName,
                read(flagImageUrlBox), read(photoUrlBox), read(detailsBox));
    }

    /**
     * Every argument is turned from null into an empty string, and a null action into "query",
     * before the payload is built.
     */
    private void sendAction(String action, String targetPlayerName, String candidateUuid, String displayName, String flagName,
                            String flagImageUrl, String photoUrl, String details) {
        ClientPlayNetworking.send(new ElectionActionC2SPayload(
                action == null ? "query" : action,
                targetPlayerName == null ? "" : targetPlayerName,
                candidateUuid == null ? "" : candidateUuid,
                displayName == null ? "" : displayName,
                flagName == null ? "" : flagName,
                flagImageUrl == null ? "" : flagImageUrl,
                photoUrl == null ? "" : photoUrl,
                details == null ? "" : details
        ));
        // Status polls stay silent so that the timer does not overwrite the status line every 20
        // updates.
        if (!"query".equalsIgnoreCase(action)) {
            localStatus = "Memproses tindakan election...";
        }
    }

    /**
     * Reads a box's trimmed text, or empty when the box has not been created yet.
     */
    private static String read(class_342 box) {
        return box == null ? "" : box.method_1882().trim();
    }

    /**
     * Turns milliseconds into a compact time: 3,725,000 ms gives 3725 s, which is "1j 2m", and
     * 65,000 ms gives "1m 5s".
     */
    private String formatRemaining(long remainingMs) {
        long seconds = Math.max(0L, remainingMs / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        // Seconds are dropped once hours appear, so the longest form has only two parts.
        if (hours > 0L) {
            return hours + "j " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }

    /**
     * A left click inside a visible card selects that candidate and reloads the edit boxes; the
     * click is then passed on to super in every case.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
            int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
            int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
            int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
            int listLeft = left + 8;
            int listTop = top + 74;
            // 174 equals the render width 190 - 16, and listTop matches the render y of top + 74,
            // so the click areas line up with the drawn cards.
            int listWidth = 174;
            List<ElectionSnapshotS2CPayload.CandidateEntry> candidates = filteredCandidates();
            for (int i = 0; i < CARD_VISIBLE; i++) {
                int idx = candidateScroll + i;
                // Slots past the end of the filtered list are skipped, so clicking a blank card
                // keeps the current selection.
                if (idx < 0 || idx >= candidates.size()) {
                    continue;
                }
                int cardTop = listTop + i * CARD_HEIGHT;
                int cardBottom = cardTop + CARD_HEIGHT - 2;
                if (mouseX >= listLeft && mouseX <= listLeft + listWidth && mouseY >= cardTop && mouseY <= cardBottom) {
                    ElectionSnapshotS2CPayload.CandidateEntry candidate = candidates.get(idx);
                    selectedCandidateUuid = candidate.uuid() == null ? "" : candidate.uuid();
                    // Clearing the synced uuid forces a fresh copy even when the same card is
                    // clicked again, which discards unsaved edits for it.
                    syncedCandidateUuid = "";
                    syncSelectedCandidateFields();
                    break;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Moves the list by one card per wheel event wherever the mouse is, and lets super handle the
     * event when the list cannot scroll.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int maxScroll = Math.max(0, filteredCandidates().size() - CARD_VISIBLE);
        if (maxScroll <= 0) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // A negative amount scrolls down to later candidates and a positive one scrolls up; both
        // are capped to the valid range.
        if (verticalAmount < 0.0) {
            candidateScroll = Math.min(maxScroll, candidateScroll + 1);
            return true;
        }
        if (verticalAmount > 0.0) {
            candidateScroll = Math.max(0, candidateScroll - 1);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Tab completes the player name in the candidate box only when the helper reports a
        // completion; otherwise the key falls through to super.
        if (keyCode == GLFW.GLFW_KEY_TAB && ScreenUiHelper.completePlayerName(candidatePlayerBox, field_22787)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
