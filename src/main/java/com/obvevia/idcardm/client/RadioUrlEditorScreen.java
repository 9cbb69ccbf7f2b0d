/*
 * Edits a radio playlist and its playback settings for one slot, then sends them as a
 * RadioUrlSetC2SPayload through ClientPlayNetworking. The playlist starts from initialUrl, which
 * may be split by newlines, commas, semicolons or '|'. While the screen is open, the list holds
 * encoded "label<::>url" strings, and they are joined with '|' when sent. Buttons built in
 * method_25426 change the list or the fields. method_25394 rebuilds every toggle label from those
 * fields on each frame, so a handler that only changes a field still shows its new value on the
 * next frame. selectedIndex is -1 when the list is empty and otherwise indexes it; remove, rename,
 * move and queue each check it before acting.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.RadioUrlSetC2SPayload;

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
public class RadioUrlEditorScreen extends class_437 {
    /**
     * Panel size in pixels. method_25426, method_25402 and method_25394 each compute left and top
     * the same way, so button positions, list hit-testing and drawing stay aligned.
     */
    private static final int PANEL_WIDTH = 348;
    private static final int PANEL_HEIGHT = 212;

    private final class_437 parent;
    private final int slot;
    private final String initialUrl;

    private boolean personalMode;
    private int volumePercent;
    private int publicRadiusMeters;
    private boolean musicEnabled;
    private boolean playAll;
    /**
     * -1 means no selection; otherwise an index into playlist, kept in range after loading,
     * adding, removing and moving entries.
     */
    private int selectedIndex;
    private boolean loopEnabled;
    /**
     * Encoded entries in play order; see encodePlaylistEntry for the format.
     */
    private final List<String> playlist = new ArrayList<>();
    private boolean playlistLoaded;
    // First playlist entry in the five visible rows; the mouse wheel moves it.
    private int listScroll;

    private class_342 addBox;
    private class_4185 musicButton;
    private class_4185 modeButton;
    private class_4185 volumeButton;
    private class_4185 radiusButton;
    private class_4185 playModeButton;
    private class_4185 loopButton;
    /**
     * Message shown at the panel's bottom edge; an empty string hides it. statusColor is set
     * together with it, and error paths all use 0xFFB6A1.
     */
    private String status = "";
    private int statusColor = 0xC5D9E8;

    public RadioUrlEditorScreen(
            class_437 parent,
            int slot,
            String currentUrl,
            boolean personalMode,
            int volumePercent,
            int publicRadiusMeters,
            boolean musicEnabled,
            boolean playAll,
            int selectedIndex,
            boolean loopEnabled
    ) {
        super(class_2561.method_43471("screen.idcardm.radio.title"));
        this.parent = parent;
        this.slot = slot;
        // A null URL becomes an empty string, which parsePlaylist turns into an empty list.
        this.initialUrl = currentUrl == null ? "" : currentUrl.trim();
        this.personalMode = personalMode;
        // Volume is clamped to 0..100, the radius goes through normalizeRadius, and a negative
        // selectedIndex becomes 0; method_25426 later caps the index to the list size.
        this.volumePercent = Math.max(0, Math.min(100, volumePercent));
        this.publicRadiusMeters = normalizeRadius(publicRadiusMeters);
        this.musicEnabled = musicEnabled;
        this.playAll = playAll;
        this.selectedIndex = Math.max(0, selectedIndex);
        this.loopEnabled = loopEnabled;
    }

    @Override
    protected void method_25426() {
        // The list is built from initialUrl only the first time init runs, so entries edited since
        // the screen opened are kept if init runs again.
        if (!this.playlistLoaded) {
            this.playlist.clear();
            this.playlist.addAll(parsePlaylist(this.initialUrl));
            this.playlistLoaded = true;
        }
        // Example: a stored selectedIndex of 7 with three entries becomes 2, and an empty list
        // forces -1.
        if (this.playlist.isEmpty()) {
            this.selectedIndex = -1;
        } else if (this.selectedIndex >= this.playlist.size()) {
            this.selectedIndex = this.playlist.size() - 1;
        }

        // Position is recomputed from field_22789 and field_22790 on every call, so rebuilt
        // widgets follow the current size.
        int left = (this.field_22789 - PANEL_WIDTH) / 2;
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        this.addBox = new class_342(this.field_22793, left + 14, top + 78, 216, 20, class_2561.method_43471("screen.idcardm.radio.url"));
        this.addBox.method_1880(1024);
        this.method_37063(this.addBox);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Add"), b -> this.addPlaylistEntry())
                .method_46434(left + PANEL_WIDTH - 108, top + 78, 94, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Remove"), b -> this.removeSelectedEntry())
                .method_46434(left + PANEL_WIDTH - 108, top + 102, 94, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Rename"), b -> this.renameSelectedEntry())
                .method_46434(left + PANEL_WIDTH - 108, top + 126, 94, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Up"), b -> this.moveSelected(-1))
                .method_46434(left + PANEL_WIDTH - 108, top + 150, 46, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Down"), b -> this.moveSelected(1))
                .method_46434(left + PANEL_WIDTH - 60, top + 150, 46, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.save"), b -> this.submit())
                .method_46434(left + 14, top + 186, 84, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.radio.clear"), b -> this.clearAll())
                .method_46434(left + 102, top + 186, 84, 20).method_46431());
        // Toggling music sends the whole state at once through submit. The other toggles only
        // change fields until Save is pressed.
        this.musicButton = this.method_37063(
                class_4185.method_46430(this.musicLabel(), b -> {
                    this.musicEnabled = !this.musicEnabled;
                    this.submit();
                })
                        .method_46434(left + 262, top + 186, 38, 20)
                        .method_46431()
        );
        // Only the field changes here; the label is refreshed by method_25394 on the next frame.
        this.modeButton = this.method_37063(
                class_4185.method_46430(this.modeLabel(), b -> this.personalMode = !this.personalMode)
                        .method_46434(left + 14, top + 162, 56, 20)
                        .method_46431()
        );
        this.volumeButton = this.method_37063(
                class_4185.method_46430(this.volumeLabel(), b -> {
                            // Steps by 10 and wraps past 100 to 0, so 90 goes to 100 and then to
                            // 0; a value off the grid such as 95 goes straight to 0, because 105
                            // exceeds 100.
                            this.volumePercent += 10;
                            if (this.volumePercent > 100) {
                                this.volumePercent = 0;
                            }
                        })
                        .method_46434(left + 74, top + 162, 62, 20)
                        .method_46431()
        );
        this.radiusButton = this.method_37063(
                class_4185.method_46430(this.radiusLabel(), b -> {
                            // Cycles 12, 24, 36, 48, 60, then back to 12. A start value off that
                            // grid, such as 8, steps 20, 32, 44, 56, then wraps to 12.
                            this.publicRadiusMeters += 12;
                            if (this.publicRadiusMeters > 60) {
                                this.publicRadiusMeters = 12;
                            }
                        })
                        .method_46434(left + 140, top + 162, 36, 20)
                        .method_46431()
        );
        this.playModeButton = this.method_37063(
                class_4185.method_46430(this.playModeLabel(), b -> {
                            this.playAll = !this.playAll;
                            b.method_25355(this.playModeLabel());
                        })
                        .method_46434(left + 180, top + 162, 56, 20)
                        .method_46431()
        );
        this.loopButton = this.method_37063(
                class_4185.method_46430(this.loopLabel(), b -> {
                            this.loopEnabled = !this.loopEnabled;
                            b.method_25355(this.loopLabel());
                        })
                        .method_46434(left + 304, top + 186, 30, 20)
                        .method_46431()
        );
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Queue"), b -> this.queueNext())
                .method_46434(left + 190, top + 186, 68, 20).method_46431());
        this.method_48265(this.addBox);
    }

    /**
     * Appends the trimmed text-box value with a label from defaultTrackLabel, so 'dir/a.mp3?x=1'
     * is stored as 'a.mp3<::>dir/a.mp3?x=1'. Adding to an empty list selects the new entry.
     * Nothing is sent until submit runs.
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
     * The index is kept, so the entry after the removed one becomes selected. Removing the last
     * entry moves the selection to the new last one, and emptying the list sets -1.
     */
    private void removeSelectedEntry() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.playlist.size()) {
            this.status = "Pilih track dulu.";
            this.statusColor = 0xFFB6A1;
            return;
        }
        this.playlist.remove(this.selectedIndex);
        if (this.playlist.isEmpty()) {
            this.selectedIndex = -1;
        } else if (this.selectedIndex >= this.playlist.size()) {
            this.selectedIndex = this.playlist.size() - 1;
        }
        this.status = "Track dibuang.";
        this.statusColor = 0x9CD5FF;
    }

    /**
     * The text box supplies the new label, and the selected entry's URL is kept, so only the label
     * part changes. An entry whose URL part is blank is rejected.
     */
    private void renameSelectedEntry() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.playlist.size()) {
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
        String url = extractUrlFromPlaylistEntry(this.playlist.get(this.selectedIndex));
        if (url.isBlank()) {
            this.status = "URL track tak sah.";
            this.statusColor = 0xFFB6A1;
            return;
        }
        this.playlist.set(this.selectedIndex, encodePlaylistEntry(value, url));
        this.addBox.method_1852("");
        this.status = "Track di-rename.";
        this.statusColor = 0x9CD5FF;
    }

    /**
     * Swaps the selected entry with the one delta places away, and the selection follows the moved
     * entry. At either end the target is out of range and the method returns without changing the
     * status; for example, Up on index 0 does nothing.
     */
    private void moveSelected(int delta) {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.playlist.size()) {
            this.status = "Pilih track dulu.";
            this.statusColor = 0xFFB6A1;
            return;
        }
        int target = this.selectedIndex + delta;
        if (target < 0 || target >= this.playlist.size()) {
            return;
        }
        String temp = this.playlist.get(this.selectedIndex);
        this.playlist.set(this.selectedIndex, this.playlist.get(target));
        this.playlist.set(target, temp);
        this.selectedIndex = target;
        this.status = "Susunan playlist diubah.";
        this.statusColor = 0x9CD5FF;
    }

    /**
     * The emptied list is sent at once as an empty spec with index 0, since submit maps -1 to 0.
     * The saved status that submit sets is then replaced by the cleared message.
     */
    private void clearAll() {
        this.playlist.clear();
        this.selectedIndex = -1;
        this.submit();
        this.status = class_2561.method_43471("screen.idcardm.radio.cleared").getString();
        this.statusColor = 0x9CD5FF;
    }

    /**
     * Sends the full local state: the playlist joined with '|', the selection with -1 mapped to 0,
     * and -1 in the last payload field, where queueNext puts the selected index instead.
     */
    private void submit() {
        String spec = joinPlaylist(this.playlist);
        int safeIndex = this.selectedIndex < 0 ? 0 : this.selectedIndex;
        ClientPlayNetworking.send(new RadioUrlSetC2SPayload(this.slot, spec, this.personalMode, this.volumePercent, this.publicRadiusMeters, this.musicEnabled, this.playAll, safeIndex, this.loopEnabled, -1));
        this.status = class_2561.method_43471("screen.idcardm.radio.saved").getString();
        this.statusColor = 0xA0FFB0;
    }

    /**
     * Builds the same payload as submit, but with the selected index in the last field. It
     * requires a selection inside the list, so an empty list only sets an error status.
     */
    private void queueNext() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.playlist.size()) {
            this.status = "Pilih track dulu.";
            this.statusColor = 0xFFB6A1;
            return;
        }
        String spec = joinPlaylist(this.playlist);
        int safeIndex = this.selectedIndex;
        ClientPlayNetworking.send(new RadioUrlSetC2SPayload(this.slot, spec, this.personalMode, this.volumePercent, this.publicRadiusMeters, this.musicEnabled, this.playAll, Math.max(0, this.selectedIndex), this.loopEnabled, safeIndex));
        this.status = "Track queued next.";
        this.statusColor = 0xA0FFB0;
    }

    private class_2561 modeLabel() {
        return class_2561.method_43471("screen.idcardm.radio.mode").method_27693(": ")
                .method_10852(class_2561.method_43471(this.personalMode ? "screen.idcardm.radio.mode.solo" : "screen.idcardm.radio.mode.public"));
    }

    private class_2561 volumeLabel() {
        return class_2561.method_43471("screen.idcardm.radio.volume").method_27693(": ")
                .method_10852(class_2561.method_43470(this.volumePercent + "%"));
    }

    private class_2561 playModeLabel() {
        return class_2561.method_43470(this.playAll ? "Play All" : "Play Selected");
    }

    private class_2561 radiusLabel() {
        return class_2561.method_43470("R:" + this.publicRadiusMeters + "m");
    }

    private class_2561 loopLabel() {
        return class_2561.method_43470(this.loopEnabled ? "L:ON" : "L:OFF");
    }

    private class_2561 musicLabel() {
        return class_2561.method_43470(this.musicEnabled ? "M:ON" : "M:OFF");
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Hit-tests the playlist box with the same origin, width, row height and row count that
        // method_25394 passes to drawPlaylist. A hit on a row holding an entry selects it and
        // returns true; clicks elsewhere or on empty rows are passed to super.
        int left = (this.field_22789 - PANEL_WIDTH) / 2;
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // Rows are 10 px high and five are visible, starting at entry listScroll. For example,
        // 23 px below listTop gives row 2, the third visible entry.
        int listLeft = left + 14;
        int listTop = top + 102;
        int listWidth = PANEL_WIDTH - 130;
        int rowHeight = 10;
        int visibleRows = 5;
        if (mouseX >= listLeft && mouseX <= listLeft + listWidth && mouseY >= listTop && mouseY <= listTop + (visibleRows * rowHeight)) {
            int row = (int) ((mouseY - listTop) / rowHeight);
            if (row >= 0 && this.listScroll + row < this.playlist.size()) {
                this.selectedIndex = this.listScroll + row;
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling down shows later entries. No upper bound is applied here; method_25394
        // clamps listScroll to the playlist.
        this.listScroll = Math.max(0, this.listScroll - (int) Math.signum(scrollY));
        return true;
    }

    @Override
    public void method_25419() {
        // Switches back to the parent passed to the constructor. Nothing is sent here, so changes
        // made after the last submit or queue are not transmitted.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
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
        // The frame is filled before the super call, so anything super draws lands on top of it;
        // the titles and status are drawn after it.
        this.drawWinampFrame(guiGraphics, left, top);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_51439(this.field_22793, this.field_22785, left + 12, top + 8, 0xDDE6FF, false);
        guiGraphics.method_51433(this.field_22793, "AUDIO DECK", left + PANEL_WIDTH - 76, top + 8, 0x7F8AA1, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.radio.url"), left + 14, top + 66, 0x8EFDB0, false);
        guiGraphics.method_51433(this.field_22793, "Playlist", left + 14, top + 90, 0xA4FFBE, false);
        // Keeps the last visible rows filled: eight entries allow listScroll 0..3. With five or
        // fewer entries, size - 5 is zero or negative, so listScroll becomes 0.
        this.listScroll = Math.max(0, Math.min(this.listScroll, this.playlist.size() - 5));
        this.drawPlaylist(guiGraphics, left + 14, top + 102, PANEL_WIDTH - 130, 5, 10);
        // Labels are rebuilt from the fields on every frame, which is how the mode, volume and
        // radius buttons show their new values.
        if (this.modeButton != null) {
            this.modeButton.method_25355(this.modeLabel());
        }
        if (this.musicButton != null) {
            this.musicButton.method_25355(this.musicLabel());
        }
        if (this.volumeButton != null) {
            this.volumeButton.method_25355(this.volumeLabel());
        }
        if (this.radiusButton != null) {
            this.radiusButton.method_25355(this.radiusLabel());
        }
        if (this.playModeButton != null) {
            this.playModeButton.method_25355(this.playModeLabel());
        }
        if (this.loopButton != null) {
            this.loopButton.method_25355(this.loopLabel());
        }
        // Drawn at top + 212, the panel's bottom edge, in the color stored alongside the message.
        if (!this.status.isBlank()) {
            guiGraphics.method_51433(this.field_22793, this.status, left + 14, top + 212, this.statusColor, false);
        }
    }

    /**
     * Draws a border box one pixel larger than the list, then every row's background. Rows past
     * the end of the playlist get only a background, so the box keeps its size. Numbers are
     * 1-based, so index 6 shows as '7. ', and text is cut to width - 6, leaving about 3 px on each
     * side.
     */
    private void drawPlaylist(class_332 guiGraphics, int x, int y, int width, int rows, int rowHeight) {
        guiGraphics.method_25294(x - 1, y - 1, x + width + 1, y + rows * rowHeight + 1, 0xFF0B120D);
        for (int i = 0; i < rows; i++) {
            int y0 = y + i * rowHeight;
            int index = this.listScroll + i;
            boolean selected = index == this.selectedIndex;
            int bg = selected ? 0xFF1F5B2E : 0xFF102016;
            guiGraphics.method_25294(x, y0, x + width, y0 + rowHeight, bg);
            if (index >= this.playlist.size()) {
                continue;
            }
            String label = extractLabelFromPlaylistEntry(this.playlist.get(index));
            String text = ellipsize((index + 1) + ". " + label, width - 6);
            guiGraphics.method_51433(this.field_22793, text, x + 3, y0 + 1, selected ? 0xE5FFEE : 0x99E4B1, false);
        }
    }

    /**
     * Nested fills: a 2 px dark border, the panel body, a title strip from top+2 to top+22, and a
     * display well from top+26 to top+58 with a 2 px inner inset that holds the meter.
     */
    private void drawWinampFrame(class_332 guiGraphics, int left, int top) {
        guiGraphics.method_25294(left - 2, top - 2, left + PANEL_WIDTH + 2, top + PANEL_HEIGHT + 2, 0xFF0D1018);
        guiGraphics.method_25294(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xFF1F2433);

        guiGraphics.method_25294(left + 2, top + 2, left + PANEL_WIDTH - 2, top + 22, 0xFF3D4862);
        guiGraphics.method_25294(left + 2, top + 26, left + PANEL_WIDTH - 2, top + 58, 0xFF0A1810);
        guiGraphics.method_25294(left + 4, top + 28, left + PANEL_WIDTH - 4, top + 56, 0xFF102A16);

        this.drawMeter(guiGraphics, left + 10, top + 33, PANEL_WIDTH - 20, 18);
    }

    /**
     * With the panel's meter width of 328, each of the 28 bars is (328 - 27 * 2) / 28 = 9 px wide,
     * 2 px apart.
     */
    private void drawMeter(class_332 guiGraphics, int x, int y, int width, int height) {
        int bars = 28;
        int spacing = 2;
        int barWidth = Math.max(2, (width - ((bars - 1) * spacing)) / bars);
        // time advances once every 120 ms, and adding i * 3 offsets each bar's phase, so the
        // heights move as a wave. A bar is never shorter than 3 px.
        int time = (int) (System.currentTimeMillis() / 120L);
        // The number of lit bars follows the volume, with a floor of 10%: volume 50 lights
        // round(28 * 0.5) = 14 bars, and volume 0 still lights round(2.8) = 3.
        float mix = Math.max(0.1f, this.volumePercent / 100.0f);
        int activeBars = Math.max(1, Math.round(bars * mix));
        for (int i = 0; i < bars; i++) {
            int bx = x + i * (barWidth + spacing);
            int wave = Math.abs(((time + (i * 3)) % 12) - 6);
            int barHeight = Math.max(3, height - wave);
            int by = y + (height - barHeight);
            int color;
            // Bars are dim when music is off or past the lit count. Lit bars are green for i below
            // 18 (28 * 2 / 3 in integer math) and yellow from there on.
            if (!this.musicEnabled || i >= activeBars) {
                color = 0xFF244530;
            } else if (i < (bars * 2 / 3)) {
                color = 0xFF4BF47A;
            } else {
                color = 0xFFFFD84A;
            }
            guiGraphics.method_25294(bx, by, bx + barWidth, y + height, color);
        }
    }

    /**
     * Splits on newline, carriage return, comma, semicolon or '|' and drops blank pieces, so
     * 'a|b,,c;' gives [a, b, c].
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
     * Joins with '|', one of the separators parsePlaylist splits on; a null or empty list gives an
     * empty string.
     */
    private static String joinPlaylist(List<String> entries) {
        if (entries == null || entries.isEmpty()) {
            return "";
        }
        return String.join("|", entries);
    }

    /**
     * Non-positive input becomes 24, then the value is clamped to 8..64: 0 gives 24, 5 gives 8,
     * and 100 gives 64.
     */
    private static int normalizeRadius(int meters) {
        if (meters <= 0) {
            meters = 24;
        }
        return Math.max(8, Math.min(64, meters));
    }

    // Entries are stored as "label<::>url", or just the url when there is no label.
    private static String encodePlaylistEntry(String label, String url) {
        String safeUrl = url == null ? "" : url.trim();
        // A blank URL yields an empty entry; with a blank label, the bare URL is stored.
        if (safeUrl.isBlank()) {
            return "";
        }

        // Example: label 'A|B' with URL 'u' encodes as 'A B<::>u'.
        String safeLabel = label == null ? "" : label.trim();
        if (safeLabel.isBlank()) {
            return safeUrl;
        }
        // '|', ',', ';' and "<::>" are replaced in the label so it cannot add a playlist separator
        // or a second marker.
        return safeLabel.replace("|", " ").replace(",", " ").replace(";", " ").replace("<::>", " ") + "<::>" + safeUrl;
    }

    /**
     * With no marker, the whole trimmed entry is the URL. Otherwise it is the text after the
     * four-character marker, trimmed: 'x<::> u ' gives 'u'.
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
     * Falls back in order: '(empty)' for a blank entry, then defaultTrackLabel of the whole entry
     * when there is no marker, then the stored label. If that label is blank, it uses
     * defaultTrackLabel of the URL part, so '<::>dir/b.ogg' shows 'b.ogg'.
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
     * Takes the text after the last '/' and before the first '?', so 'dir/song.ogg?x=1' gives
     * 'song.ogg'. A blank input or an empty tail such as 'dir/' gives 'Track', so the result is
     * never blank.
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
     * Returns the text unchanged if it fits. Otherwise it keeps adding characters while the prefix
     * width plus the next character plus '...' stays within maxWidth, then appends '...'.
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
