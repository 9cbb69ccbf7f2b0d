/*
 * Lets a player edit a radio block's playlist and playback settings on the client and send them as
 * a RadioBlockConfigC2SPayload for the block position. The playlist is a list of strings, each
 * either a bare URL or "label<::>url", and is joined with "|" into one spec when sent. Most
 * buttons only change local fields; Save, Clear, the M toggle and Queue are the ones that send.
 * Clicks on the five-row list set selectedIndex, where -1 means no selection, and the mouse wheel
 * moves listScroll. Each draw pass clamps the scroll and refreshes the button labels from the
 * fields.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.RadioBlockConfigC2SPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class RadioBlockEditorScreen extends class_437 {
    /**
     * Panel size in pixels. Every widget, the hit test and the drawing use offsets from the
     * panel's top-left corner.
     */
    private static final int PANEL_WIDTH = 348;
    private static final int PANEL_HEIGHT = 212;

    private final class_437 parent;
    /**
     * Block position as a long, passed unchanged in every payload this screen sends.
     */
    private final long blockPos;
    /**
     * Playlist spec the screen opened with, trimmed, with null turned into "". method_25426 parses
     * it into playlist.
     */
    private final String initialUrl;
    private final List<String> playlist = new ArrayList<>();

    /**
     * Kept within 0..100: the constructor clamps it and the volume button wraps it.
     */
    private int volumePercent;
    /**
     * Kept within 8..64 by normalizeRadius and by the radius button's wrap.
     */
    private int radiusMeters;
    private boolean musicEnabled;
    private boolean playAll;
    /**
     * Index into playlist, or -1 when nothing can be selected.
     */
    private int selectedIndex;
    private boolean loopEnabled;
    private boolean playlistLoaded;
    // First playlist entry in the five visible rows; the mouse wheel moves it.
    private int listScroll;

    private class_342 addBox;
    private class_4185 musicButton;
    private class_4185 volumeButton;
    private class_4185 radiusButton;
    private class_4185 playModeButton;
    private class_4185 loopButton;
    /**
     * Last action message, drawn by method_25394 only when not blank. statusColor is its text
     * colour.
     */
    private String status = "";
    private int statusColor = 0xC5D9E8;

    public RadioBlockEditorScreen(
        class_437 parent,
        long blockPos,
        String initialUrl,
        int initialVolumePercent,
        int initialRadiusMeters,
        boolean initialMusicEnabled,
        boolean initialPlayAll,
        int initialSelectedIndex,
        boolean initialLoopEnabled
    ) {
        super(class_2561.method_43471("screen.idcardm.radio_block.title"));
        this.parent = parent;
        this.blockPos = blockPos;
        this.initialUrl = initialUrl == null ? "" : initialUrl.trim();
        // For example, 150 becomes 100 and -5 becomes 0.
        this.volumePercent = Math.max(0, Math.min(100, initialVolumePercent));
        this.radiusMeters = normalizeRadius(initialRadiusMeters);
        this.musicEnabled = initialMusicEnabled;
        this.playAll = initialPlayAll;
        // Only floored at 0 here. The upper clamp needs the parsed list, so it happens in
        // method_25426.
        this.selectedIndex = Math.max(0, initialSelectedIndex);
        this.loopEnabled = initialLoopEnabled;
    }

    @Override
    protected void method_25426() {
        // The list is filled from initialUrl on the first run only, so earlier edits are kept.
        // selectedIndex is only clamped: it becomes -1 for an empty list and at most the last
        // index otherwise.
        if (!playlistLoaded) {
            playlist.clear();
            playlist.addAll(parsePlaylist(this.initialUrl));
            playlistLoaded = true;
        }
        if (playlist.isEmpty()) {
            selectedIndex = -1;
        } else if (selectedIndex >= playlist.size()) {
            selectedIndex = playlist.size() - 1;
        }

        // The same formula is used by the click handler and method_25394, so widgets, hit test and
        // drawn list stay aligned. For example, a width of 480 gives left = (480 - 348) / 2 = 66.
        int left = (this.field_22789 - PANEL_WIDTH) / 2;
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        this.addBox = new class_342(this.field_22793, left + 14, top + 78, 216, 20, class_2561.method_43471("screen.idcardm.radio.url"));
        // Allows up to 1024 characters, because the box holds URLs as well as track names.
        this.addBox.method_1880(1024);
        this.method_37063(this.addBox);

        // Add, Remove, Rename, Up and Down only edit the local list. Nothing is sent until Save,
        // Clear, M or Queue.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Add"), button -> addPlaylistEntry())
            .method_46434(left + PANEL_WIDTH - 108, top + 78, 94, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Remove"), button -> removeSelectedEntry())
            .method_46434(left + PANEL_WIDTH - 108, top + 102, 94, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Rename"), button -> renameSelectedEntry())
            .method_46434(left + PANEL_WIDTH - 108, top + 126, 94, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Up"), button -> moveSelected(-1))
            .method_46434(left + PANEL_WIDTH - 108, top + 150, 46, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Down"), button -> moveSelected(1))
            .method_46434(left + PANEL_WIDTH - 60, top + 150, 46, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.save"), button -> submit())
            .method_46434(left + 14, top + 186, 84, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.radio.clear"), button -> clearAll())
            .method_46434(left + 102, top + 186, 84, 20)
            .method_46431());
        // Unlike the other toggles, M sends at once through submit, so it also saves any pending
        // playlist and setting edits.
        this.musicButton = this.method_37063(class_4185.method_46430(musicLabel(), button -> {
            this.musicEnabled = !this.musicEnabled;
            submit();
        }).method_46434(left + 262, top + 186, 38, 20).method_46431());
        // Steps by 10 and wraps to 0 once past 100, for example 90, 100, then 0. A start value of
        // 95 from the constructor goes straight to 0, because 105 is over 100. The label is
        // refreshed in method_25394, not here.
        this.volumeButton = this.method_37063(class_4185.method_46430(volumeLabel(), button -> {
            this.volumePercent += 10;
            if (this.volumePercent > 100) {
                this.volumePercent = 0;
            }
        }).method_46434(left + 14, top + 162, 90, 20).method_46431());
        // Steps by 4 and wraps to 8 once past 64, for example 60, 64, then 8. A start value of 30
        // climbs to 62 and then jumps to 8, because 66 is over 64.
        this.radiusButton = this.method_37063(class_4185.method_46430(radiusLabel(), button -> {
            this.radiusMeters += 4;
            if (this.radiusMeters > 64) {
                this.radiusMeters = 8;
            }
        }).method_46434(left + 108, top + 162, 44, 20).method_46431());
        this.playModeButton = this.method_37063(class_4185.method_46430(playModeLabel(), button -> {
            this.playAll = !this.playAll;
            button.method_25355(playModeLabel());
        }).method_46434(left + 156, top + 162, 80, 20).method_46431());
        this.loopButton = this.method_37063(class_4185.method_46430(loopLabel(), button -> {
            this.loopEnabled = !this.loopEnabled;
            button.method_25355(loopLabel());
        }).method_46434(left + 304, top + 186, 30, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Queue"), button -> queueNext())
            .method_46434(left + 190, top + 186, 68, 20)
            .method_46431());

        // Gives the text box initial focus, so typing goes straight into it.
        this.method_48265(this.addBox);
    }

    /**
     * Appends the box text as a new entry at the end, labelled from its last path segment. For
     * example, "dir/song.mp3?x=1" is stored as "song.mp3<::>dir/song.mp3?x=1". A blank box only
     * sets a warning status. The new entry becomes selected only when nothing was selected before.
     */
    private void addPlaylistEntry() {
        String value = this.addBox == null ? "" : this.addBox.method_1882().trim();
        if (value.isBlank()) {
            this.status = "URL kosong.";
            this.statusColor = 0xFFB6A1;
            return;
        }
        this.playlist.add(encodePlaylistEntry(defaultTrackLabel(value), value));
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
        this.addBox.method_1852("");
        this.status = "Track ditambah.";
        this.statusColor = 0x9CD5FF;
    }

    /**
     * Removes the selected entry and keeps the same index, which now points at the following
     * entry. If the last entry was removed, the selection moves back one. For example, three
     * entries with index 2 selected leave two entries and index 1.
     */
    private void removeSelectedEntry() {
        if (selectedIndex < 0 || selectedIndex >= playlist.size()) {
            this.status = "Pilih track dulu.";
            this.statusColor = 0xFFB6A1;
            return;
        }
        playlist.remove(selectedIndex);
        if (playlist.isEmpty()) {
            selectedIndex = -1;
        } else if (selectedIndex >= playlist.size()) {
            selectedIndex = playlist.size() - 1;
        }
        this.status = "Track dibuang.";
        this.statusColor = 0x9CD5FF;
    }

    /**
     * Gives the selected entry a new label from the text box, keeps its URL, and then empties the
     * box. The entry must yield a non-blank URL. For example, "name<::>" has nothing after the
     * separator and is refused.
     */
    private void renameSelectedEntry() {
        if (selectedIndex < 0 || selectedIndex >= playlist.size()) {
            this.status = "Pilih track dulu.";
            this.statusColor = 0xFFB6A1;
            return;
        }
        String value = this.addBox == null ? "" : this.addBox.method_1882().trim();
        if (value.isBlank()) {
            this.status = "Isi nama track dalam kotak.";
            this.statusColor = 0xFFB6A1;
            return;
        }
        String url = extractUrlFromPlaylistEntry(playlist.get(selectedIndex));
        if (url.isBlank()) {
            this.status = "URL track tak sah.";
            this.statusColor = 0xFFB6A1;
            return;
        }
        playlist.set(selectedIndex, encodePlaylistEntry(value, url));
        this.addBox.method_1852("");
        this.status = "Track di-rename.";
        this.statusColor = 0x9CD5FF;
    }

    /**
     * Swaps the selected entry with its neighbour (delta -1 for Up, 1 for Down), and the selection
     * follows the moved entry. At either end of the list the move is ignored and no status is set.
     */
    private void moveSelected(int delta) {
        if (selectedIndex < 0 || selectedIndex >= playlist.size()) {
            this.status = "Pilih track dulu.";
            this.statusColor = 0xFFB6A1;
            return;
        }
        int target = selectedIndex + delta;
        if (target < 0 || target >= playlist.size()) {
            return;
        }
        String temp = playlist.get(selectedIndex);
        playlist.set(selectedIndex, playlist.get(target));
        playlist.set(target, temp);
        selectedIndex = target;
        this.status = "Susunan playlist diubah.";
        this.statusColor = 0x9CD5FF;
    }

    /**
     * The list is cleared before submit, so an empty spec is what gets sent. The cleared message
     * is set afterwards, so it replaces the saved message that submit writes.
     */
    private void clearAll() {
        playlist.clear();
        selectedIndex = -1;
        submit();
        this.status = class_2561.method_43471("screen.idcardm.radio.cleared").getString();
        this.statusColor = 0x9CD5FF;
    }

    /**
     * Sends the whole current state. With no selection the index goes out as 0, and the last
     * argument is -1, where queueNext passes the selected index. The saved status is set right
     * after sending, and no reply is awaited.
     */
    private void submit() {
        String spec = joinPlaylist(playlist);
        int safeIndex = selectedIndex < 0 ? 0 : selectedIndex;
        ClientPlayNetworking.send(new RadioBlockConfigC2SPayload(
            blockPos,
            spec,
            volumePercent,
            radiusMeters,
            musicEnabled,
            playAll,
            safeIndex,
            loopEnabled,
            -1
        ));
        this.status = class_2561.method_43471("screen.idcardm.radio.saved").getString();
        this.statusColor = 0xA0FFB0;
    }

    /**
     * These label builders are called again by method_25394 on every frame, so the button text
     * follows the fields.
     */
    private class_2561 volumeLabel() {
        return class_2561.method_43471("screen.idcardm.radio.volume")
            .method_27693(": ")
            .method_10852(class_2561.method_43470(String.valueOf(this.volumePercent) + "%"));
    }

    private class_2561 playModeLabel() {
        return class_2561.method_43470(this.playAll ? "Play All" : "Play Selected");
    }

    private class_2561 radiusLabel() {
        return class_2561.method_43470("R:" + this.radiusMeters + "m");
    }

    private class_2561 loopLabel() {
        return class_2561.method_43470(this.loopEnabled ? "L:ON" : "L:OFF");
    }

    private class_2561 musicLabel() {
        return class_2561.method_43470(this.musicEnabled ? "M:ON" : "M:OFF");
    }

    /**
     * Sends the same fields as submit, so the playlist is saved too, but passes selectedIndex as
     * the last argument where submit passes -1. A valid selection is required first.
     */
    private void queueNext() {
        if (selectedIndex < 0 || selectedIndex >= playlist.size()) {
            this.status = "Pilih track dulu.";
            this.statusColor = 0xFFB6A1;
            return;
        }
        String spec = joinPlaylist(playlist);
        ClientPlayNetworking.send(new RadioBlockConfigC2SPayload(
            blockPos,
            spec,
            volumePercent,
            radiusMeters,
            musicEnabled,
            playAll,
            Math.max(0, selectedIndex),
            loopEnabled,
            selectedIndex
        ));
        this.status = "Track queued next.";
        this.statusColor = 0xA0FFB0;
    }

    /**
     * Hit-tests the list area with the geometry drawPlaylist is given: 218 px wide, five 10 px
     * rows starting at top + 102. For example, a click 23 px below the list top gives row 2 and
     * selects listScroll + 2 if that entry exists. Such a click is consumed and not passed to the
     * widgets, while other clicks go to the default handling.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int left = (this.field_22789 - PANEL_WIDTH) / 2;
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        int listLeft = left + 14;
        int listTop = top + 102;
        int listWidth = 218;
        int rowHeight = 10;
        int visibleRows = 5;
        if (mouseX >= listLeft && mouseX <= listLeft + listWidth
                && mouseY >= listTop && mouseY <= listTop + (visibleRows * rowHeight)) {
            int row = (int) ((mouseY - listTop) / rowHeight);
            if (row >= 0 && listScroll + row < playlist.size()) {
                selectedIndex = listScroll + row;
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling down shows later entries. No upper bound is applied here; method_25394
        // clamps listScroll to the playlist.
        listScroll = Math.max(0, listScroll - (int) Math.signum(scrollY));
        return true;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        int left = (this.field_22789 - PANEL_WIDTH) / 2;
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        drawWinampFrame(guiGraphics, left, top);

        // The widgets are drawn over the frame, and the text after this call is drawn over the
        // widgets.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_51439(this.field_22793, this.field_22785, left + 12, top + 8, 0xDDE6FF, false);
        guiGraphics.method_51433(this.field_22793, "BLOCK MODE", left + PANEL_WIDTH - 70, top + 8, 0x7F8AA1, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.radio.url"), left + 14, top + 66, 0x8EFDB0, false);
        guiGraphics.method_51433(this.field_22793, "Playlist", left + 14, top + 90, 0xA4FFBE, false);
        // For example, 3 entries give min(listScroll, -2), so listScroll becomes 0. With 12
        // entries it can be at most 7, which shows entries 8 to 12.
        listScroll = Math.max(0, Math.min(listScroll, playlist.size() - 5));
        drawPlaylist(guiGraphics, left + 14, top + 102, 218, 5, 10);

        // Volume and radius clicks only change fields, so the labels are refreshed here on every
        // frame. The null checks skip buttons that have not been created.
        if (this.volumeButton != null) {
            this.volumeButton.method_25355(volumeLabel());
        }
        if (this.radiusButton != null) {
            this.radiusButton.method_25355(radiusLabel());
        }
        if (this.musicButton != null) {
            this.musicButton.method_25355(musicLabel());
        }
        if (this.playModeButton != null) {
            this.playModeButton.method_25355(playModeLabel());
        }
        if (this.loopButton != null) {
            this.loopButton.method_25355(loopLabel());
        }

        if (!status.isBlank()) {
            guiGraphics.method_51433(this.field_22793, status, left + 14, top + 212, statusColor, false);
        }
    }

    /**
     * Always draws exactly rows slots, from entry listScroll on. The highlight appears only when
     * selectedIndex falls within the visible rows.
     */
    private void drawPlaylist(class_332 guiGraphics, int x, int y, int width, int rows, int rowHeight) {
        // A backing rectangle one pixel larger than the rows on each side forms the list border.
        guiGraphics.method_25294(x - 1, y - 1, x + width + 1, y + (rows * rowHeight) + 1, 0xFF0B120D);
        for (int i = 0; i < rows; i++) {
            int y0 = y + (i * rowHeight);
            int index = listScroll + i;
            boolean selected = index == selectedIndex;
            int bg = selected ? 0xFF1F5B2E : 0xFF102016;
            guiGraphics.method_25294(x, y0, x + width, y0 + rowHeight, bg);
            if (index < playlist.size()) {
                String label = extractLabelFromPlaylistEntry(playlist.get(index));
                // Numbers are 1-based, so index 0 shows as "1. label". The text is cut to the row
                // width minus 6 px of padding.
                String text = ellipsize((index + 1) + ". " + label, width - 6);
                guiGraphics.method_51433(this.field_22793, text, x + 3, y0 + 1, selected ? 0xE5FFEE : 0x99E4B1, false);
            }
        }
    }

    /**
     * Draws the panel back to front: outer border, body, title band, the meter's recessed area,
     * then the meter itself. method_25394 calls this before the widgets so they appear on top.
     */
    private void drawWinampFrame(class_332 guiGraphics, int left, int top) {
        guiGraphics.method_25294(left - 2, top - 2, left + PANEL_WIDTH + 2, top + PANEL_HEIGHT + 2, 0xFF0D1018);
        guiGraphics.method_25294(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xFF1F2433);
        guiGraphics.method_25294(left + 2, top + 2, left + PANEL_WIDTH - 2, top + 22, 0xFF3D4862);
        guiGraphics.method_25294(left + 2, top + 26, left + PANEL_WIDTH - 2, top + 58, 0xFF0A1810);
        guiGraphics.method_25294(left + 4, top + 28, left + PANEL_WIDTH - 4, top + 56, 0xFF102A16);
        drawMeter(guiGraphics, left + 10, top + 33, PANEL_WIDTH - 20, 18);
    }

    /**
     * Draws 28 animated bars. With the width passed in (328), each bar is (328 - 27 * 2) / 28 = 9
     * px wide. The lit count follows volume with a 10% floor: volume 0 still lights round(2.8) = 3
     * bars, and 50 lights 14. Bars are lit only while musicEnabled.
     */
    private void drawMeter(class_332 guiGraphics, int x, int y, int width, int height) {
        int bars = 28;
        int spacing = 2;
        int barWidth = Math.max(2, (width - ((bars - 1) * spacing)) / bars);
        // The animation advances every 120 ms, and each bar is offset by 3 steps, so the heights
        // ripple across the meter.
        int time = (int) (System.currentTimeMillis() / 120L);
        float mix = Math.max(0.1F, this.volumePercent / 100.0F);
        int activeBars = Math.max(1, Math.round(bars * mix));

        for (int i = 0; i < bars; i++) {
            int bx = x + (i * (barWidth + spacing));
            int wave = Math.abs(((time + (i * 3)) % 12) - 6);
            // Bars are at least 3 px tall and grow upward from the bottom edge of the meter.
            int barHeight = Math.max(3, height - wave);
            int by = y + (height - barHeight);
            int color = 0xFF244530;

            if (musicEnabled && i < activeBars) {
                // The first 18 bars (two thirds of 28) use one colour, and any lit bars past them
                // use another.
                color = i < (bars * 2 / 3) ? 0xFF4BF47A : 0xFFFFD84A;
            }

            guiGraphics.method_25294(bx, by, bx + barWidth, y + height, color);
        }
    }

    /**
     * Splits on newline, carriage return, comma, semicolon and "|", trims each piece and drops
     * blanks. For example, "a.mp3, b.mp3||c" gives three entries. The "|" that joinPlaylist uses
     * is one of these separators.
     */
    private static List<String> parsePlaylist(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        String[] parts = raw.split("[\\n\\r,;|]");
        for (String part : parts) {
            String entry = part == null ? "" : part.trim();
            if (!entry.isBlank()) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * An empty or null list gives "", which parsePlaylist reads back as no entries.
     */
    private static String joinPlaylist(List<String> entries) {
        if (entries == null || entries.isEmpty()) {
            return "";
        }
        return String.join("|", entries);
    }

    /**
     * Non-positive values become 28, and the result is then clamped to 8..64. For example, 0 gives
     * 28, 5 gives 8 and 100 gives 64.
     */
    private static int normalizeRadius(int meters) {
        return Math.max(8, Math.min(64, meters <= 0 ? 28 : meters));
    }

    /**
     * A blank URL gives "", a blank label gives the bare URL, and otherwise the result is
     * "label<::>url".
     */
    private static String encodePlaylistEntry(String label, String url) {
        String safeUrl = url == null ? "" : url.trim();
        if (safeUrl.isBlank()) {
            return "";
        }
        String safeLabel = label == null ? "" : label.trim();
        if (safeLabel.isBlank()) {
            return safeUrl;
        }
        // The label loses any "|", ",", ";" or "<::>" so it cannot split the spec or fake a
        // separator. For example, "My|Song" with "x/a.mp3" gives "My Song<::>x/a.mp3".
        return safeLabel.replace("|", " ").replace(",", " ").replace(";", " ").replace("<::>", " ") + "<::>" + safeUrl;
    }

    /**
     * Returns the text after the first "<::>", or the whole entry when there is none, so bare URLs
     * from the opening spec work too. For example, "Song<::>x/a.mp3" gives "x/a.mp3".
     */
    private static String extractUrlFromPlaylistEntry(String raw) {
        String entry = raw == null ? "" : raw.trim();
        if (entry.isBlank()) {
            return "";
        }
        int sep = entry.indexOf("<::>");
        if (sep < 0) {
            return entry;
        }
        return entry.substring(sep + 4).trim();
    }

    /**
     * Returns the text before the first "<::>". A bare entry or a blank label falls back to
     * defaultTrackLabel of the URL, so "<::>x/a.mp3" shows as "a.mp3". A blank entry shows
     * "(empty)".
     */
    private static String extractLabelFromPlaylistEntry(String raw) {
        String entry = raw == null ? "" : raw.trim();
        if (entry.isBlank()) {
            return "(empty)";
        }
        int sep = entry.indexOf("<::>");
        if (sep < 0) {
            return defaultTrackLabel(entry);
        }
        String label = entry.substring(0, sep).trim();
        if (!label.isBlank()) {
            return label;
        }
        return defaultTrackLabel(entry.substring(sep + 4));
    }

    /**
     * Takes the part after the last "/" and drops any "?" query. For example, "dir/song.mp3?x=1"
     * gives "song.mp3". Inputs such as "dir/" or "?x" leave nothing and give "Track", so the
     * result is never blank.
     */
    private static String defaultTrackLabel(String url) {
        String raw = url == null ? "" : url.trim();
        if (raw.isBlank()) {
            return "Track";
        }
        int slash = raw.lastIndexOf('/');
        String tail = slash >= 0 ? raw.substring(slash + 1) : raw;
        int q = tail.indexOf('?');
        if (q >= 0) {
            tail = tail.substring(0, q);
        }
        if (tail.isBlank()) {
            return "Track";
        }
        return tail;
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it appends characters while the prefix
     * width, the next character's width and the width of "..." still fit, then adds "...". If not
     * even one character fits, only "..." is returned.
     */
    private String ellipsize(String text, int maxWidth) {
        if (text == null || text.isBlank()) {
            return "";
        }
        if (this.field_22793.method_1727(text) <= maxWidth) {
            return text;
        }
        String dots = "...";
        int dotW = this.field_22793.method_1727(dots);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (this.field_22793.method_1727(sb.toString()) + this.field_22793.method_1727(String.valueOf(c)) + dotW > maxWidth) {
                break;
            }
            sb.append(c);
        }
        return sb + dots;
    }
}
