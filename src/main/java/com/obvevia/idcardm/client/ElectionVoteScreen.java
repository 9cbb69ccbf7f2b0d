/*
 * Shows a client screen for voting in a server election: candidate cards in a scrollable
 * two-column, four-row grid, a detail strip for the chosen card, phase and result lines, and a
 * confirm button. Everything shown is read from ElectionClientState on each frame. The screen
 * itself only sends actions: a query when it opens and every 20 ticks, and a vote on confirm.
 * Render, click and scroll code each recompute the same panel and card geometry from the screen
 * size, and the chosen card is tracked by candidate uuid. Portraits, flags and skins go through
 * per-screen caches, falling back from photo to player skin to a question mark.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.ElectionActionC2SPayload;
import com.obvevia.idcardm.net.ElectionSnapshotS2CPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_640;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public class ElectionVoteScreen extends class_437 {
    /**
     * Base panel size handed to ScreenUiHelper together with the screen size; the layout code uses
     * the helper's result, not these numbers directly.
     */
    private static final int PANEL_WIDTH = 452;
    private static final int PANEL_HEIGHT = 388;
    /**
     * Card cell size in pixels; each card is drawn 2 px shorter than CARD_HEIGHT and cards are 8
     * px apart, so a row advances 66 px.
     */
    private static final int CARD_WIDTH = 212;
    private static final int CARD_HEIGHT = 58;
    private static final int CARD_COLUMNS = 2;
    private static final int CARD_ROWS = 4;
    /**
     * Number of card slots on screen at once (8); listScroll is the index of the candidate shown
     * in the first slot.
     */
    private static final int CARD_VISIBLE = CARD_COLUMNS * CARD_ROWS;

    /**
     * Screen shown again when this one closes.
     */
    private final class_437 parent;

    private class_4185 confirmVoteButton;

    /**
     * Uuid of the chosen candidate, or empty for none; keeping the uuid rather than a list index
     * lets the selection follow its candidate when the list is refreshed or scrolled.
     */
    private String selectedCandidateUuid = "";
    /**
     * Message at the bottom of the panel; set locally by actions and overwritten by any non-blank
     * status from ElectionClientState.
     */
    private String localStatus = "";
    /**
     * Counts ticks between query requests; reset to 0 each time a query is sent.
     */
    private int refreshTick = 0;

    private int listScroll = 0;
    /**
     * Caches are keyed by lowercase player name for skins and by trimmed image string for
     * portraits and flags; they live only as long as this screen instance.
     */
    private final Map<String, class_2960> skinCache = new HashMap<>();
    private final Map<String, class_2960> portraitCache = new HashMap<>();
    private final Map<String, class_2960> flagCache = new HashMap<>();

    public ElectionVoteScreen(class_437 parent) {
        super(class_2561.method_43470("Undi Presiden"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Same geometry that render and click handling compute; the confirm button sits 312 px
        // below the panel top and the back button 26 px above its bottom.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        confirmVoteButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Confirm Undi"), button -> actionConfirmVote())
                .method_46434(left, top + 312, panelWidth, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), button -> this.method_25419())
                .method_46434(left, top + panelHeight - 26, panelWidth, 20)
                .method_46431());

        // Asks the server for a snapshot at once so the list does not wait for the first 20-tick
        // refresh.
        query();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Replies to these polls arrive separately into ElectionClientState, which render reads
        // each frame.
        refreshTick++;
        if (refreshTick >= 20) {
            refreshTick = 0;
            query();
        }

        // A blank state status is ignored, so the last local message stays visible until the
        // server reports something.
        if (!ElectionClientState.status().isBlank()) {
            localStatus = ElectionClientState.status();
        }

        if (confirmVoteButton != null) {
            // Active only in the "voting" phase with a selection and no recorded vote;
            // actionConfirmVote repeats two of these checks to give a message if it is reached
            // anyway.
            confirmVoteButton.field_22763 = "voting".equals(ElectionClientState.phase())
                    && !selectedCandidateUuid.isBlank()
                    && !ElectionClientState.hasVoted();
        }
    }

    private void query() {
        sendAction("query", "");
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        // Recomputed every frame so the layout follows window resizes without re-running init.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        ScreenUiHelper.drawLocalBackdrop(guiGraphics, left, top, panelWidth, panelHeight);
        // Layered fills: dark outer border, panel body, title bar, then the inner list area ending
        // 44 px above the bottom where the status line goes.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA111319);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xCC1B212D);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 22, 0xCC2A3F77);
        guiGraphics.method_25294(left, top + 28, left + panelWidth, top + panelHeight - 44, 0x352A3A5C);

        // Widgets are drawn after the fills so the buttons sit on the panel, and all text below
        // comes after them so it stays on top.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Pilihanraya Presiden Server"), left + panelWidth / 2, top + 7, 0xFFFFFF);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43470("Panel Undi Awam"), left + 6, top + 31, 0xBFD7FF, false);

        // Example: phase "voting" with 125000 ms left gives "Fasa: VOTING | Baki: 2m 5s".
        String phaseLine = "Fasa: " + ElectionClientState.phase().toUpperCase(Locale.ROOT)
                + " | Baki: " + formatRemaining(ElectionClientState.remainingMs());
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                phaseLine, left + 8, top + 44, panelWidth - 16, 0xD7E6EF);

        renderCandidateList(guiGraphics, this.field_22793, left + 8, top + 58, panelWidth - 16, mouseX, mouseY);

        String selectedDetails = selectedCandidateDetails();
        // The details box is filled in both branches so its area looks the same whether or not a
        // candidate is chosen; only the text differs.
        if (!selectedDetails.isBlank()) {
            guiGraphics.method_25294(left + 8, top + 246, left + panelWidth - 8, top + 276, 0x66312838);
            drawWrappedSmallText(guiGraphics, this.field_22793,
                    "Detail: " + selectedDetails,
                    left + 12, top + 249,
                    panelWidth - 24,
                    0xE8E1C8, 2);
        } else {
            guiGraphics.method_25294(left + 8, top + 246, left + panelWidth - 8, top + 276, 0x66312838);
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                    "Pilih calon untuk lihat detail.",
                    left + 12, top + 252, panelWidth - 24, 0xBFCAD1);
        }

        if ("manifesto".equals(ElectionClientState.phase())) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                    "Fasa manifesto aktif. Menunggu pegawai undi buka undian rasmi.",
                    left + 8, top + 282, panelWidth - 16, 0xFFE7A8);
        }

        if (ElectionClientState.hasVoted()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                    "Anda sudah mengundi. Undian kedua tidak dikira.",
                    left + 8, top + 282, panelWidth - 16, 0xFFB8B8);
        }

        // Winner or result note shows in every phase except "finished" before announcement; in
        // that one case a waiting message replaces it, so results stay hidden until announced.
        if (!"finished".equals(ElectionClientState.phase()) || ElectionClientState.resultsAnnounced()) {
            if (!ElectionClientState.winnerName().isBlank()) {
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                        "Pemenang: " + ElectionClientState.winnerName() + " | Undi sah: " + ElectionClientState.totalVotes(),
                        left + 8, top + 340, panelWidth - 16, 0xB8FFBF);
            } else if (!ElectionClientState.resultNote().isBlank()) {
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                        ElectionClientState.resultNote(),
                        left + 8, top + 340, panelWidth - 16, 0xB8FFBF);
            }
        } else {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                    "Undian sudah ditutup. Menunggu pengumuman rasmi.",
                    left + 8, top + 340, panelWidth - 16, 0xB8FFBF);
        }

        if (!localStatus.isBlank()) {
            // Colour follows the server's last ok flag, even when the message was set locally.
            int color = ElectionClientState.ok() ? 0xA0FFB0 : 0xFF9090;
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                    localStatus, left + 8, top + panelHeight - 44, panelWidth - 16, color);
        }
    }

    /**
     * Draws up to eight card slots starting at listScroll; slots past the end of the list still
     * get their background so the grid keeps its shape. listScroll is clamped first because the
     * list can shrink between frames: with 11 candidates maxScroll is 3, so a stored scroll of 5
     * becomes 3 and the slots show indices 3 to 10.
     */
    private void renderCandidateList(class_332 guiGraphics, class_327 font, int x, int y, int w, int mouseX, int mouseY) {
        List<ElectionSnapshotS2CPayload.CandidateEntry> candidates = ElectionClientState.candidates();
        int maxScroll = Math.max(0, candidates.size() - CARD_VISIBLE);
        if (listScroll > maxScroll) {
            listScroll = maxScroll;
        }

        // With no candidates a single fill covers the four-row grid area and the scroll footer is
        // not drawn.
        if (candidates.isEmpty()) {
            guiGraphics.method_25294(x, y, x + w, y + CARD_ROWS * (CARD_HEIGHT + 8), 0x40252D3A);
            ScreenUiHelper.drawClampedSmallText(guiGraphics, font, "Tiada calon buat masa ini.", x + 8, y + 12, w - 16, 0xBFCAD1);
            return;
        }

        int gap = 8;
        for (int i = 0; i < CARD_VISIBLE; i++) {
            int idx = listScroll + i;
            // Slots fill left to right, then top to bottom: slot 5 is column 1, row 2, so its
            // top-left corner is (x + 220, y + 132).
            int col = i % CARD_COLUMNS;
            int row = i / CARD_COLUMNS;
            int cardLeft = x + col * (CARD_WIDTH + gap);
            int cardTop = y + row * (CARD_HEIGHT + gap);
            int cardBottom = cardTop + CARD_HEIGHT - 2;
            int cardRight = cardLeft + CARD_WIDTH;

            guiGraphics.method_25294(cardLeft, cardTop, cardRight, cardBottom, 0x40252D3A);
            if (idx >= candidates.size()) {
                continue;
            }

            ElectionSnapshotS2CPayload.CandidateEntry candidate = candidates.get(idx);
            // A candidate with a null uuid never matches, so it can never show as selected.
            boolean selected = candidate.uuid() != null && candidate.uuid().equals(selectedCandidateUuid);
            boolean hovered = mouseX >= cardLeft && mouseX <= cardRight && mouseY >= cardTop && mouseY <= cardBottom;

            // The selection highlight takes priority over the hover highlight.
            if (selected) {
                guiGraphics.method_25294(cardLeft, cardTop, cardRight, cardBottom, 0x80407A52);
            } else if (hovered) {
                guiGraphics.method_25294(cardLeft, cardTop, cardRight, cardBottom, 0x50405A70);
            }

            // Small tick box in the card's lower-left corner; the mark inside is drawn only for
            // the selected card.
            guiGraphics.method_25294(cardLeft + 6, cardTop + 40, cardLeft + 18, cardTop + 52, 0xFF202530);
            if (selected) {
                drawMarkX(guiGraphics, cardLeft + 9, cardTop + 43, 0xFFFFE28A);
            }

            int faceX = cardLeft + 8;
            int faceY = cardTop + 6;
            guiGraphics.method_25294(faceX - 1, faceY - 1, faceX + 34, faceY + 44, 0xFF3A3F45);
            // A photo is tried first; the skin lookup runs only when no photo texture is ready,
            // which includes the frames while a remote photo is still loading.
            class_2960 portrait = resolveElectionImage(candidate.photoUrl(), portraitCache);
            class_2960 skin = portrait == null ? resolveSkin(candidate.name()) : null;
            if (portrait != null) {
                // The whole photo fills the 32×40 portrait box.
                guiGraphics.method_25290(portrait, faceX, faceY, 0.0f, 0.0f, 32, 40, 32, 40);
            } else if (skin != null) {
                // Face layer plus hat overlay, stretched into the portrait box
                guiGraphics.method_51448().method_22903();
                guiGraphics.method_51448().method_46416(faceX, faceY, 0.0f);
                // Scaling 4 by 5 turns the 8×8 face region of the 64×64 skin into the same 32×40
                // box a photo uses; the second blit lays the layer at u=40 over it.
                guiGraphics.method_51448().method_22905(4.0f, 5.0f, 1.0f);
                guiGraphics.method_25290(skin, 0, 0, 8.0f, 8.0f, 8, 8, 64, 64);
                guiGraphics.method_25290(skin, 0, 0, 40.0f, 8.0f, 8, 8, 64, 64);
                guiGraphics.method_51448().method_22909();
            } else {
                guiGraphics.method_51433(font, "?", faceX + 11, faceY + 14, 0xD0D0D0, false);
            }

            // A null or blank display name falls back to name; a null or blank flag name shows as
            // "-".
            String display = candidate.displayName() != null && !candidate.displayName().isBlank()
                    ? candidate.displayName() : candidate.name();
            String flag = candidate.flagName() != null && !candidate.flagName().isBlank()
                    ? candidate.flagName() : "-";
            class_2960 flagTexture = resolveElectionImage(candidate.flagImageUrl(), flagCache);
            int textWidth = 154;
            // When a flag image is ready it takes the right end of the title bar, so the title
            // width shrinks by 22 px, from 154 to 132.
            if (flagTexture != null) {
                guiGraphics.method_25290(flagTexture, cardRight - 26, cardTop + 6, 0.0f, 0.0f, 18, 12, 18, 12);
                textWidth -= 22;
            }

            String title = display;
            guiGraphics.method_25294(cardLeft + 52, cardTop + 6, cardLeft + 52 + textWidth, cardTop + 17, 0x6630374A);
            drawTinyText(guiGraphics, font, title, cardLeft + 54, cardTop + 9, textWidth - 4, 0xEAF1FF);
            guiGraphics.method_25294(cardLeft + 52, cardTop + 19, cardRight - 8, cardTop + 29, 0x55313E48);
            drawTinyText(guiGraphics, font, "Bendera: " + flag, cardLeft + 54, cardTop + 22, 144, 0xD4E8FF);

            String detail = candidate.details() == null || candidate.details().isBlank()
                    ? "Tiada detail calon." : candidate.details();
            guiGraphics.method_25294(cardLeft + 52, cardTop + 31, cardRight - 8, cardTop + 50, 0x55313E48);
            drawTinyText(guiGraphics, font, detail, cardLeft + 54, cardTop + 35, 144, 0xCFE8FF);

            // Per-card vote counts appear only once the phase is "finished" and results are
            // announced, the same rule render uses for the winner line.
            if ("finished".equals(ElectionClientState.phase()) && ElectionClientState.resultsAnnounced()) {
                ScreenUiHelper.drawClampedSmallText(guiGraphics, font,
                        "Undi: " + candidate.votes(),
                        cardRight - 74, cardTop + 44, 64, 0xF6C7A3);
            }
        }

        // Footer shows the position as listScroll+1 over maxScroll+1, e.g. "Scroll 4/4" at the
        // last position with 11 candidates.
        ScreenUiHelper.drawClampedSmallText(guiGraphics, font,
                "Scroll " + (listScroll + 1) + "/" + (maxScroll + 1) + " | Klik kad untuk pilih undi.",
                x, y + CARD_ROWS * (CARD_HEIGHT + gap) - 4, w, 0xB7CADB);
    }

    private void actionConfirmVote() {
        if (ElectionClientState.hasVoted()) {
            localStatus = "Anda sudah mengundi.";
            return;
        }
        if (selectedCandidateUuid.isBlank()) {
            localStatus = "Pilih calon dahulu.";
            return;
        }
        // The server's answer is not awaited; sendAction only switches localStatus to a processing
        // message, and the outcome arrives later through ElectionClientState.
        sendAction("vote", selectedCandidateUuid);
    }

    /**
     * Sends one action payload with the action in the first field and the candidate uuid in the
     * third; every other field is an empty string. A null action is sent as "query" and a null
     * uuid as empty. Only actions other than "query" (compared ignoring case) replace localStatus,
     * so the periodic polls never overwrite the message the player sees.
     */
    private void sendAction(String action, String candidateUuid) {
        ClientPlayNetworking.send(new ElectionActionC2SPayload(
                action == null ? "query" : action,
                "",
                candidateUuid == null ? "" : candidateUuid,
                "",
                "",
                "",
                "",
                ""
        ));
        if (!"query".equalsIgnoreCase(action)) {
            localStatus = "Memproses tindakan election...";
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Left clicks hit-test the eight visible slots with the same geometry renderCandidateList
        // uses; both must change together or clicks will pick the wrong card. Slots past the end
        // of the list are skipped, the first hit wins, and the event always goes on to super so
        // the buttons still respond.
        if (button == 0) {
            int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
            int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
            int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
            int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
            int listLeft = left + 8;
            int listTop = top + 58;
            int listWidth = panelWidth - 16;
            List<ElectionSnapshotS2CPayload.CandidateEntry> candidates = ElectionClientState.candidates();
            int gap = 8;

            for (int i = 0; i < CARD_VISIBLE; i++) {
                int idx = listScroll + i;
                if (idx < 0 || idx >= candidates.size()) {
                    continue;
                }
                int col = i % CARD_COLUMNS;
                int row = i / CARD_COLUMNS;
                int cardLeft = listLeft + col * (CARD_WIDTH + gap);
                int cardTop = listTop + row * (CARD_HEIGHT + gap);
                int cardBottom = cardTop + CARD_HEIGHT - 2;
                int cardRight = cardLeft + CARD_WIDTH;
                // Edges are inclusive, matching the hover test in renderCandidateList.
                if (mouseX >= cardLeft && mouseX <= cardRight && mouseY >= cardTop && mouseY <= cardBottom) {
                    ElectionSnapshotS2CPayload.CandidateEntry candidate = candidates.get(idx);
                    // Clicking a card whose uuid is null clears the selection.
                    selectedCandidateUuid = candidate.uuid() == null ? "" : candidate.uuid();
                    break;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        List<ElectionSnapshotS2CPayload.CandidateEntry> candidates = ElectionClientState.candidates();
        int maxScroll = Math.max(0, candidates.size() - CARD_VISIBLE);
        // When everything fits in eight slots the event goes to super and listScroll is left
        // alone; render clamps it to 0 anyway.
        if (maxScroll <= 0) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Wheel down (negative amount) moves the window forward one candidate and wheel up moves
        // it back, bounded to 0..maxScroll; either way the event is consumed.
        if (verticalAmount < 0) {
            listScroll = Math.min(maxScroll, listScroll + 1);
            return true;
        }
        if (verticalAmount > 0) {
            listScroll = Math.max(0, listScroll - 1);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Linear search by uuid through the current list; returns empty when nothing is selected, the
     * candidate is no longer listed, or its details are null, and render then shows the prompt
     * instead.
     */
    private String selectedCandidateDetails() {
        for (ElectionSnapshotS2CPayload.CandidateEntry candidate : ElectionClientState.candidates()) {
            if (candidate == null || candidate.uuid() == null) {
                continue;
            }
            if (candidate.uuid().equals(selectedCandidateUuid)) {
                return candidate.details() == null ? "" : candidate.details();
            }
        }
        return "";
    }

    /**
     * Turns an image string into a texture. A string that parses as a resource identifier and is
     * not an http or https URL is used directly. Anything else goes through CardImageCache: this
     * call returns null and the callback stores the texture, so a later frame finds it in the
     * cache. A null texture from the callback is not stored, so the string is requested again on
     * the next call.
     */
    private class_2960 resolveElectionImage(String url, Map<String, class_2960> cache) {
        if (url == null || url.isBlank()) {
            return null;
        }
        String key = url.trim();
        class_2960 direct = parseDirectResource(key);
        if (direct != null) {
            cache.putIfAbsent(key, direct);
            return direct;
        }
        class_2960 cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        CardImageCache.requestTexture(key, texture -> {
            if (texture != null) {
                cache.put(key, texture);
            }
        });
        return null;
    }

    private class_2960 parseDirectResource(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        // Web URLs are turned away here so they take the download path instead.
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return null;
        }
        // A string the identifier parser rejects throws; that is caught and treated as not a
        // direct resource.
        try {
            return class_2960.method_60654(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Negative input is floored to 0 s. Example: 3725000 ms is 3725 s, i.e. 1 hour and 2 minutes,
     * giving "1j 2m" (seconds are dropped once hours show); 125000 ms gives "2m 5s"; 9000 ms gives
     * "9s".
     */
    private String formatRemaining(long remainingMs) {
        long seconds = Math.max(0L, remainingMs / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (hours > 0) {
            return hours + "j " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }

    /**
     * Draws text at 0.75 scale, wrapped and limited to maxLines. Width and coordinates are divided
     * by the scale so that after scaling the text starts at (x, y) and fits maxWidth: a maxWidth
     * of 400 wraps at 533 unscaled units. Lines are 10 screen pixels apart, and push and pop keep
     * the scale from leaking into later drawing.
     */
    private void drawWrappedSmallText(class_332 guiGraphics,
                                      class_327 font,
                                      String text,
                                      int x,
                                      int y,
                                      int maxWidth,
                                      int color,
                                      int maxLines) {
        float scale = 0.75f;
        int scaledWidth = Math.max(1, (int) (maxWidth / scale));
        List<class_5481> lines = font.method_1728(class_2561.method_43470(text == null ? "" : text), scaledWidth);
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_22905(scale, scale, 1.0f);
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            guiGraphics.method_51430(font, lines.get(i), (int) (x / scale), (int) ((y + i * 10) / scale), color, false);
        }
        guiGraphics.method_51448().method_22909();
    }

    /**
     * Single-line form of the same scaling: text is cut to maxWidth/0.75 unscaled units instead of
     * wrapped, e.g. a maxWidth of 140 allows 186.
     */
    private void drawTinyText(class_332 guiGraphics,
                              class_327 font,
                              String text,
                              int x,
                              int y,
                              int maxWidth,
                              int color) {
        float scale = 0.75f;
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_22905(scale, scale, 1.0f);
        guiGraphics.method_51433(font,
                font.method_27523(text == null ? "" : text, Math.max(1, (int) (maxWidth / scale))),
                (int) (x / scale), (int) (y / scale), color, false);
        guiGraphics.method_51448().method_22909();
    }

    /**
     * Builds an X from 2×2 fills on a 6×6 area: one diagonal runs from top-left to bottom-right
     * and the other from top-right to bottom-left, both through the centre square.
     */
    private void drawMarkX(class_332 guiGraphics, int x, int y, int color) {
        guiGraphics.method_25294(x, y, x + 2, y + 2, color);
        guiGraphics.method_25294(x + 2, y + 2, x + 4, y + 4, color);
        guiGraphics.method_25294(x + 4, y + 4, x + 6, y + 6, color);
        guiGraphics.method_25294(x + 4, y, x + 6, y + 2, color);
        guiGraphics.method_25294(x + 2, y + 2, x + 4, y + 4, color);
        guiGraphics.method_25294(x, y + 4, x + 2, y + 6, color);
    }

    /**
     * Finds a skin texture for a candidate name by checking, in order, the cache by lowercase
     * name, the entries from method_1562, then the players in field_1687; matches ignore case and
     * are cached. A blank name, or one found nowhere, falls back to the texture of field_1724
     * without caching, so an unmatched name is searched again on each call. Returns null when
     * field_22787 is null.
     */
    private class_2960 resolveSkin(String playerName) {
        String name = playerName == null ? "" : playerName.trim();
        if (name.isBlank()) {
            return this.field_22787 == null || this.field_22787.field_1724 == null ? null : this.field_22787.field_1724.method_52814().comp_1626();
        }
        if (this.field_22787 == null) {
            return null;
        }

        class_2960 cached = skinCache.get(name.toLowerCase(Locale.ROOT));
        if (cached != null) {
            return cached;
        }

        if (this.field_22787.method_1562() != null) {
            for (class_640 entry : this.field_22787.method_1562().method_2880()) {
                // Entries without a profile are skipped; an entry whose profile matches but whose
                // method_52810 is null is passed over and the search continues.
                if (entry == null || entry.method_2966() == null) {
                    continue;
                }
                String profileName = entry.method_2966().getName();
                if (profileName != null && profileName.equalsIgnoreCase(name) && entry.method_52810() != null) {
                    class_2960 texture = entry.method_52810().comp_1626();
                    skinCache.put(name.toLowerCase(Locale.ROOT), texture);
                    return texture;
                }
            }
        }

        if (this.field_22787.field_1687 != null) {
            for (class_742 player : this.field_22787.field_1687.method_18456()) {
                String profileName = player.method_7334() == null ? "" : player.method_7334().getName();
                if (profileName.equalsIgnoreCase(name)) {
                    class_2960 texture = player.method_52814().comp_1626();
                    skinCache.put(name.toLowerCase(Locale.ROOT), texture);
                    return texture;
                }
            }
        }
        return this.field_22787.field_1724 == null ? null : this.field_22787.field_1724.method_52814().comp_1626();
    }

    @Override
    public void method_25419() {
        // Closing reopens parent instead of just dismissing this screen; nothing happens if
        // field_22787 is null.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game from pausing while the screen is open.
        return false;
    }
}
