/*
 * Builds a client-side panel with three tabbed sections: a form that sends marriage register or
 * divorce requests, a stats view that reads MarriageStatsClientState, and a fixed, scrollable
 * counseling note. method_25426 creates every widget once. switchSection then sets their flags so
 * only the active section's controls are enabled, and it requests stats when none are loaded. Each
 * action sends a JpnRegisterMarriageC2SPayload carrying an action string and the trimmed form
 * text, and only updates a local status line. Rendering and scroll handling each recompute the
 * same panel origin from the screen size, so their hit areas and row maths must stay in step.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.JpnRegisterMarriageC2SPayload;

import java.time.LocalDate;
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

/**
 * The allowDivorce flag, fixed at construction, picks the title and help wording and decides
 * whether the divorce button can ever be shown.
 */
@Environment(EnvType.CLIENT)
public final class JpnMarriageCardScreen extends class_437 {
    /**
     * The panel's size in pixels; every widget and text position below is an offset from the
     * left/top origin derived from these two values.
     */
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 336;

    /**
     * The screen handed back to the client by method_25419 when this one closes.
     */
    private final class_437 parent;
    private final boolean allowDivorce;

    @Environment(EnvType.CLIENT)
    public enum Section {
        FORM,
        STATS,
        COUNSELING
    }

    private Section section;

    private class_342 husbandBox;
    private class_342 wifeBox;
    private class_342 dateBox;
    private class_342 notesBox;

    private class_4185 formTabButton;
    private class_4185 statsTabButton;
    private class_4185 registerButton;
    private class_4185 divorceButton;
    private class_4185 refreshStatsButton;
    private class_4185 counselingTabButton;

    /**
     * A feedback line drawn at top+276 in every section; an empty string suppresses it. It reports
     * only what this client sent, not any reply.
     */
    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Row offsets into the wrapped counseling lines and the stats lines. Render clamps them to [0,
     * maxScroll] every frame, so a shorter list cannot leave them out of range.
     */
    private int counselingScroll = 0;
    private int statsScroll = 0;

    /**
     * Shorter constructors fill in FORM and allowDivorce = false.
     */
    public JpnMarriageCardScreen(class_437 parent) {
        this(parent, Section.FORM, false);
    }

    public JpnMarriageCardScreen(class_437 parent, Section initialSection) {
        this(parent, initialSection, false);
    }

    public JpnMarriageCardScreen(class_437 parent, Section initialSection, boolean allowDivorce) {
        super(class_2561.method_43470("JPN - Kad Kahwin"));
        this.parent = parent;
        // A null section becomes FORM, so switchSection never sees null from here.
        this.section = initialSection == null ? Section.FORM : initialSection;
        this.allowDivorce = allowDivorce;
    }

    @Override
    protected void method_25426() {
        MarriageStatsClientState.clear(); // clear previously loaded stats
        // Both offsets reset so a resized or reopened screen starts at the first row.
        counselingScroll = 0;
        statsScroll = 0;
        // The same two helper calls are repeated in method_25401 and method_25394; change all
        // three together if the panel placement moves.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        // Two 108 px tabs plus two 8 px gaps take 232 px, so the third tab gets 340 - 216 - 16 =
        // 108 px and ends flush with the right edge of the panel.
        int tabWidth = 108;
        int tabGap = 8;
        this.formTabButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Daftar / Cerai"), button -> switchSection(Section.FORM))
                .method_46434(left, top + 38, tabWidth, 20)
                .method_46431());
        this.statsTabButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Statistik Pasangan"), button -> switchSection(Section.STATS))
                .method_46434(left + tabWidth + tabGap, top + 38, tabWidth, 20)
                .method_46431());

        this.counselingTabButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Nota Kaunseling"), button -> switchSection(Section.COUNSELING))
                .method_46434(left + (tabWidth * 2) + (tabGap * 2), top + 38, PANEL_WIDTH - (tabWidth * 2) - (tabGap * 2), 20)
                .method_46431());

        // The four form fields stack at 26 px steps, from top+72 down to top+150.
        this.husbandBox = new class_342(this.field_22793, left, top + 72, PANEL_WIDTH, 20, class_2561.method_43470("Nama Suami (player)"));
        this.husbandBox.method_47404(class_2561.method_43470("Contoh: PlayerLelaki01"));
        ScreenUiHelper.attachPlayerNameAutocomplete(this.husbandBox, this.field_22787);
        this.method_37063(this.husbandBox);

        this.wifeBox = new class_342(this.field_22793, left, top + 98, PANEL_WIDTH, 20, class_2561.method_43470("Nama Isteri (player)"));
        this.wifeBox.method_47404(class_2561.method_43470("Contoh: PlayerPerempuan01"));
        ScreenUiHelper.attachPlayerNameAutocomplete(this.wifeBox, this.field_22787);
        this.method_37063(this.wifeBox);

        this.dateBox = new class_342(this.field_22793, left, top + 124, PANEL_WIDTH, 20, class_2561.method_43470("Tarikh Kahwin"));
        this.dateBox.method_47404(class_2561.method_43470("Contoh: 2026-03-15"));
        // Today's date is pre-filled with LocalDate's ISO text (yyyy-MM-dd), the same format as
        // the placeholder.
        this.dateBox.method_1852(LocalDate.now().toString());
        this.method_37063(this.dateBox);

        this.notesBox = new class_342(this.field_22793, left, top + 150, PANEL_WIDTH, 20, class_2561.method_43470("Catatan (optional)"));
        this.notesBox.method_47404(class_2561.method_43470("Contoh: Nikah di Pejabat JPN Shah Alam"));
        this.method_37063(this.notesBox);

        this.registerButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Daftar Kad Kahwin"), button -> registerMarriage())
                .method_46434(left, top + 180, PANEL_WIDTH, 20)
                .method_46431());

        this.divorceButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Batal Kahwin (Bercerai)"), button -> cancelMarriage())
                .method_46434(left, top + 204, PANEL_WIDTH, 20)
                .method_46431());

        // The refresh button sits at the same spot as husbandBox; switchSection enables only one
        // of them for any section.
        this.refreshStatsButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh Statistik"), button -> requestStats())
                .method_46434(left, top + 72, PANEL_WIDTH, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Kembali"), button -> method_25419())
                .method_46434(left, top + 300, PANEL_WIDTH, 20)
                .method_46431());

        this.method_48265(this.husbandBox);
        // This must run last because switchSection dereferences every widget field, and those
        // fields stay null until the lines above assign them.
        switchSection(this.section);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Tab completes player names
        if (keyCode == 258) {
            // The husband box is tried first; the wife box is tried only if the husband completion
            // returns false. If neither completes, the key falls through to the default handling.
            if (ScreenUiHelper.completePlayerName(this.husbandBox, this.field_22787)) {
                return true;
            }
            if (ScreenUiHelper.completePlayerName(this.wifeBox, this.field_22787)) {
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void registerMarriage() {
        // All four fields are trimmed, so a name of only spaces counts as empty.
        String husband = this.husbandBox.method_1882().trim();
        String wife = this.wifeBox.method_1882().trim();
        String date = this.dateBox.method_1882().trim();
        String notes = this.notesBox.method_1882().trim();

        if (husband.isEmpty() || wife.isEmpty()) {
            setStatus("Nama suami dan isteri wajib diisi.", 0xFF8080);
            return;
        }

        // The comparison ignores case, so "Ali" and "ALI" are rejected as the same player.
        if (husband.equalsIgnoreCase(wife)) {
            setStatus("Suami dan isteri mesti pemain berbeza.", 0xFF8080);
            return;
        }

        // An empty date falls back to today and is written back into the box, so the user sees
        // what was sent. Any non-empty text is sent as typed.
        if (date.isEmpty()) {
            date = LocalDate.now().toString();
            this.dateBox.method_1852(date);
        }

        // The "register" action string tells this payload apart from "divorce" and "stats". The
        // status below says only that the request left the client.
        ClientPlayNetworking.send(new JpnRegisterMarriageC2SPayload("register", husband, wife, date, notes));
        setStatus("Permintaan dihantar. Tunggu suami + isteri accept di chat.", 0x9CFF9C);
    }

    /**
     * Runs the same checks and date fallback as registerMarriage, so both actions send the same
     * set of fields; only the action string and status text differ.
     */
    private void cancelMarriage() {
        String husband = this.husbandBox.method_1882().trim();
        String wife = this.wifeBox.method_1882().trim();
        String date = this.dateBox.method_1882().trim();
        String notes = this.notesBox.method_1882().trim();

        if (husband.isEmpty() || wife.isEmpty()) {
            setStatus("Nama suami dan isteri wajib diisi.", 0xFF8080);
            return;
        }

        if (husband.equalsIgnoreCase(wife)) {
            setStatus("Suami dan isteri mesti pemain berbeza.", 0xFF8080);
            return;
        }

        if (date.isEmpty()) {
            date = LocalDate.now().toString();
            this.dateBox.method_1852(date);
        }

        ClientPlayNetworking.send(new JpnRegisterMarriageC2SPayload("divorce", husband, wife, date, notes));
        setStatus("Permintaan batal kahwin (bercerai) dihantar.", 0xFFD38A);
    }

    private void requestStats() {
        // A stats request carries no form data, so every text field is sent as an empty string.
        ClientPlayNetworking.send(new JpnRegisterMarriageC2SPayload("stats", "", "", "", ""));
        setStatus("Memuat statistik pasangan berdaftar...", 0x9CFF9C);
    }

    private void switchSection(Section newSection) {
        // A null argument is normalised to FORM, matching the constructor.
        this.section = newSection == null ? Section.FORM : newSection;

        boolean showForm = this.section == Section.FORM;
        boolean showStats = this.section == Section.STATS;

        // Each form box gets both field_22764 and method_1888 set from showForm, so all four boxes
        // change together.
        this.husbandBox.field_22764 = showForm;
        this.husbandBox.method_1888(showForm);
        this.wifeBox.field_22764 = showForm;
        this.wifeBox.method_1888(showForm);
        this.dateBox.field_22764 = showForm;
        this.dateBox.method_1888(showForm);
        this.notesBox.field_22764 = showForm;
        this.notesBox.method_1888(showForm);

        this.registerButton.field_22764 = showForm;
        this.registerButton.field_22763 = showForm;
        this.divorceButton.field_22764 = showForm;
        // The divorce button needs both the FORM section and allowDivorce. The next check also
        // forces field_22764 false when divorce is off, whatever the section.
        this.divorceButton.field_22763 = showForm && this.allowDivorce;
        if (!this.allowDivorce) {
            this.divorceButton.field_22764 = false;
        }

        this.refreshStatsButton.field_22764 = showStats;
        this.refreshStatsButton.field_22763 = showStats;

        // The tab for the current section gets field_22763 = false and the other two get true; for
        // example, in STATS only statsTabButton is false.
        this.formTabButton.field_22763 = !showForm;
        this.statsTabButton.field_22763 = this.section != Section.STATS;
        this.counselingTabButton.field_22763 = this.section != Section.COUNSELING;

        // Auto-request stats when the stats tab has nothing loaded yet
        if (showStats && MarriageStatsClientState.summary().isBlank()) {
            requestStats();
        }

        // Leaving a section drops its scroll offset, so coming back starts at the first row.
        if (this.section != Section.COUNSELING) {
            this.counselingScroll = 0;
        }
        if (this.section != Section.STATS) {
            this.statsScroll = 0;
        }
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    @Override
    public void method_25419() {
        // When field_22787 is null, nothing happens and this screen stays current.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The stats hit area runs from top+144 to top+248, the same range the render loop uses. A
        // scroll outside that band in STATS falls through to the default handler below.
        if (this.section == Section.STATS) {
            int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
            int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

            int statsTop = top + 144;
            // 84 + 164 = 248, so there are (248 - 144) / 12 = 8 visible rows.
            int statsBottom = top + (84 + 164);

            if (mouseX >= left && mouseX <= left + PANEL_WIDTH && mouseY >= statsTop && mouseY <= statsBottom) {
                List<String> lines = new ArrayList<>(MarriageStatsClientState.lines());
                int visibleRows = Math.max(1, (statsBottom - statsTop) / 12);
                // For example, 20 stats lines give maxScroll = 20 - 8 = 12; 8 or fewer lines give
                // 0, and the event is still consumed.
                int maxScroll = Math.max(0, lines.size() - visibleRows);
                if (maxScroll <= 0) {
                    this.statsScroll = 0;
                    return true;
                }

                // A positive scrollY (wheel up) gives signum 1 and lowers the offset by one row;
                // the result is clamped to 0..maxScroll, so fast scrolling still moves one row per
                // event.
                this.statsScroll = Math.max(0, Math.min(maxScroll, this.statsScroll - (int) Math.signum(scrollY)));
                return true;
            }
        }

        // FORM and STATS (outside the stats band) reach this point and pass the event to the
        // default handler.
        if (this.section != Section.COUNSELING) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }

        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        // The note area spans 184 px, giving 184 / 12 = 15 visible rows, the same numbers the
        // render branch uses.
        int noteTop = top + 76;
        int noteBottom = top + 260;
        if (mouseX < left || mouseX > left + PANEL_WIDTH || mouseY < noteTop || mouseY > noteBottom) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }

        // The wrapped lines are rebuilt here with the same width as in render, so maxScroll agrees
        // with what is drawn.
        List<String> lines = buildWrappedCounselingLines(PANEL_WIDTH);
        int visibleRows = Math.max(1, (noteBottom - noteTop) / 12);
        int maxScroll = Math.max(0, lines.size() - visibleRows);
        if (maxScroll <= 0) {
            this.counselingScroll = 0;
            return true;
        }

        this.counselingScroll = Math.max(0, Math.min(maxScroll, this.counselingScroll - (int) Math.signum(scrollY)));
        return true;
    }

    public boolean shouldBlurBackground() {
        return false;
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // Four translucent fills: an outer frame 6 px beyond the panel, an inner body 5 px beyond,
        // a header strip down to top+20, and the content area from top+64 to top+292.
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT - 8, 0xAA101010);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT - 9, 0xAA1A1A1A);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, 0xAA2A3E3A);
        guiGraphics.method_25294(left, top + 64, left + PANEL_WIDTH, top + 292, 0x44243A35);

        // Widgets are drawn after the fills so they sit on top of them; the text below is drawn
        // last, over both.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        // The title is centred at the panel's midpoint (left + 170), and its wording follows
        // allowDivorce.
        guiGraphics.method_27534(this.field_22793,
                class_2561.method_43470(this.allowDivorce
                        ? "JPN Menu - Kad Kahwin / Cerai"
                        : "JPN Menu - Daftar Kad Kahwin"),
            left + (PANEL_WIDTH / 2), top + 8, 0xFFFFFF);

        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
            this.allowDivorce
                ? "Kad kahwin keluarkan 2 kad: suami + isteri. Batal kahwin akan tukar status kepada bercerai."
                : "Kad kahwin keluarkan kad berasingan untuk setiap pasangan. Urusan cerai dibuat melalui tablet Mahkamah.",
                left,
            top + 24,
            PANEL_WIDTH,
            0xC8D6FF);

        if (this.section != Section.FORM) {
            if (this.section == Section.STATS) {
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                        "Submenu ini semak jumlah pasangan aktif yang berdaftar tanpa keluar dari tablet.",
                        left,
                        top + 98,
                        PANEL_WIDTH,
                        0xD8E8B0);

                // The summary line is drawn only when MarriageStatsClientState has one; a blank
                // summary is also what makes switchSection request stats.
                if (!MarriageStatsClientState.summary().isBlank()) {
                    guiGraphics.method_51439(this.field_22793, class_2561.method_43470(MarriageStatsClientState.summary()),
                            left,
                            top + 124,
                            0xFFFFFF,
                            false);
                }

                List<String> lines = new ArrayList<>(MarriageStatsClientState.lines());
                int lineY = top + 144;
                int statsBottom = top + 248;
                int visibleRows = Math.max(1, (statsBottom - lineY) / 12);
                int maxScroll = Math.max(0, lines.size() - visibleRows);
                // The offset is re-clamped every frame because the stats list can shrink after a
                // new load.
                this.statsScroll = Math.max(0, Math.min(maxScroll, this.statsScroll));
                // The indicator is 1-based: with maxScroll = 12 it reads from 1/13 up to 13/13.
                if (maxScroll > 0) {
                    ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                            "Scroll statistik " + (this.statsScroll + 1) + "/" + (maxScroll + 1),
                            left,
                            top + 84,
                            PANEL_WIDTH,
                            0x9FB7A8
                    );
                }

                // Rows advance 14 px while visibleRows was derived with 12 px; the break stops the
                // loop once lineY passes top+248, after the eighth row lands at top+242.
                for (int i = this.statsScroll; i < lines.size() && i < this.statsScroll + visibleRows; i++) {
                    String line = lines.get(i);
                    ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, lineY, PANEL_WIDTH, 0xC8D6FF);
                    lineY += 14;
                    if (lineY > statsBottom) {
                        break;
                    }
                }

                // This status line shares y = top+248 with the bottom of the stats area, and its
                // colour follows MarriageStatsClientState.ok().
                if (!MarriageStatsClientState.status().isBlank()) {
                    ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                            MarriageStatsClientState.status(),
                            left,
                            top + 248,
                            PANEL_WIDTH,
                            MarriageStatsClientState.ok() ? 0x9CFF9C : 0xFF8080);
                }
            } else {
                int noteY = top + 76;
                int noteBottom = top + 260;

                // The counseling lines are wrapped afresh each frame using the panel width.
                List<String> lines = buildWrappedCounselingLines(PANEL_WIDTH);
                int visibleRows = Math.max(1, (noteBottom - noteY) / 12);
                int maxScroll = Math.max(0, lines.size() - visibleRows);
                this.counselingScroll = Math.max(0, Math.min(maxScroll, this.counselingScroll));
                if (maxScroll > 0) {
                    ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                            "Scroll nota " + (this.counselingScroll + 1) + "/" + (maxScroll + 1),
                            left,
                        top + 64,
                            PANEL_WIDTH,
                            0x9FB7A8
                    );
                }

                for (int i = this.counselingScroll; i < lines.size() && i < this.counselingScroll + visibleRows; i++) {
                    String line = lines.get(i);
                    int color = 0xC8D6FF;
                    // Colour is chosen by prefix: "[1]" to "[4]" mark headings, "  -" marks
                    // bullets, and "Nota:" marks the closing note. Continuation rows of a wrapped
                    // bullet lose the "  -" prefix and get the default colour.
                    if (line.startsWith("[1]") || line.startsWith("[2]") || line.startsWith("[3]") || line.startsWith("[4]")) {
                        color = 0xFFD38A;
                    } else if (line.startsWith("  -")) {
                        color = 0xD8E8B0;
                    } else if (line.startsWith("Nota:")) {
                        color = 0xFFB0A0;
                    }

                    ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, noteY, PANEL_WIDTH, color);
                    noteY += 12;
                    if (noteY > noteBottom) {
                        break;
                    }
                }
            }
        } else {
            // In FORM the help text fills the gaps around the widgets: one line above them at
            // top+58 and three lines below the divorce button, from top+232 to top+256.
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                    "Polisi server: setiap daftar kahwin simpan rekod pasangan berasingan dan tidak overwrite rekod lama.",
                    left,
                    top + 58,
                    PANEL_WIDTH,
                    0xD8E8B0);

            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                    "Contoh: Suami=AliRP | Isteri=SitiRP | Tarikh=2026-03-15",
                    left,
                    top + 232,
                    PANEL_WIDTH,
                    0x9FB7A8);

            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                    "Lulus nikah perlukan ACCEPT daripada suami dan isteri melalui chat command.",
                    left,
                    top + 244,
                    PANEL_WIDTH,
                    0x9FB7A8);

            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                    this.allowDivorce
                            ? "Untuk cerai: isi nama suami + isteri ikut rekod, kemudian klik Batal Kahwin."
                            : "Untuk cerai: gunakan tablet Mahkamah supaya rekod cerai dan rekod mahkamah kekal sepadan.",
                    left,
                    top + 256,
                    PANEL_WIDTH,
                    0xD9B79F);
        }

        // Drawn after every section branch, so a message from the form stays visible after
        // switching tabs.
        if (!this.status.isEmpty()) {
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, this.status, left, top + 276, PANEL_WIDTH, this.statusColor);
        }
    }

    /**
     * A fixed list of raw, unwrapped lines. Headings use "[n]" and bullets start with two spaces
     * and "-", which the render colouring depends on.
     */
    private List<String> counselingLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Ringkasan mesra remaja dan keluarga berasaskan rujukan Malaysia.");
        lines.add("[1] Pra-perkahwinan");
        lines.add("  - ikut semangat persediaan SMARTSTART: bincang niat, peranan, komunikasi dan tanggungjawab");
        lines.add("  - semak kewangan asas, jadual masa, pengurusan rumah, dan harapan tentang keluarga");
        lines.add("  - tetapkan sempadan dengan keluarga luar dan rakan supaya tiada campur tangan berlebihan");
        lines.add("[2] Masa perkahwinan");
        lines.add("  - jaga komunikasi harian: dengar, hormat, dan elakkan kata-kata yang menjatuhkan pasangan");
        lines.add("  - urus konflik dengan tenang dan dapatkan kaunseling keluarga bila masalah mula berpanjangan");
        lines.add("  - semak bajet, tugas rumah, masa bersama keluarga, dan amalan saling membantu");
        lines.add("[3] Hujung perkahwinan / bercerai");
        lines.add("  - utamakan keselamatan emosi, kejelasan keputusan, dan penyelesaian secara baik");
        lines.add("  - guna pendekatan sulh atau perbincangan aman; elak memalukan pasangan di khalayak");
        lines.add("  - kalau ada anak dalam RP, kekalkan komunikasi sopan dan pelan penjagaan yang jelas");
        lines.add("[4] Kahwin lagi 1 atau lebih");
        lines.add("  - jelaskan peranan, masa, nafkah atau sokongan, dan keadilan antara semua pihak");
        lines.add("  - elak rahsia, patuhi proses yang sah, dan semak semula harapan semua pihak secara berkala");
        lines.add("  - bina keluarga secara berperingkat; jangan paksa semua pihak serasi terlalu cepat");
        lines.add("Nota: Isi ini diringkaskan daripada pendekatan Malaysia seperti");
        lines.add("SMARTSTART dan Kaunseling Keluarga LPPKN serta Sulh/Sokongan Keluarga JKSM.");
        return lines;
    }

    /**
     * Greedy word wrap: words are added to the current row until the font width of the row would
     * pass wrapWidth, and then a new row starts with that word.
     */
    private List<String> buildWrappedCounselingLines(int maxWidth) {
        List<String> wrapped = new ArrayList<>();
        // With PANEL_WIDTH 340 the limit is 332 px, leaving an 8 px margin; Math.max keeps it at
        // least 1 for tiny inputs.
        int wrapWidth = Math.max(1, maxWidth - 8);

        for (String line : counselingLines()) {
            // Null or blank entries become a single empty row rather than being dropped.
            if (line == null || line.isBlank()) {
                wrapped.add("");
                continue;
            }

            String[] words = line.stripLeading().split(" ");
            // The leading whitespace is stripped before splitting and then put back onto the first
            // word, so "  - ikut ..." keeps its "  -" prefix on its first row only.
            words[0] = line.substring(0, line.length() - line.stripLeading().length()) + words[0];
            StringBuilder current = new StringBuilder();
            for (String word : words) {
                String candidate = current.isEmpty() ? word : current + " " + word;
                // A break is allowed only when the row already has text, so the first word of a
                // row is never pushed onto a row of its own here.
                if (!current.isEmpty() && this.field_22793.method_1727(candidate) > wrapWidth) {
                    wrapped.add(current.toString());
                    current = new StringBuilder(word);
                } else {
                    // a single word wider than the panel is truncated on its own line
                    if (current.isEmpty() && this.field_22793.method_1727(word) > wrapWidth) {
                        wrapped.add(ScreenUiHelper.fitText(this.field_22793, word, wrapWidth));
                        current = new StringBuilder();
                    } else {
                        current = new StringBuilder(candidate);
                    }
                }
            }

            // Whatever is left in the builder after the last word becomes the final row for that
            // source line.
            if (!current.isEmpty()) {
                wrapped.add(current.toString());
            }
        }

        return wrapped;
    }
}
