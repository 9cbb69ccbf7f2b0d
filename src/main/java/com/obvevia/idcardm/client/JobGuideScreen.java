/*
 * Shows a client-side guide panel for one agency, with three pages of text lines: two chosen by
 * agency and one listing duties read from DailyDutyStore. method_25426, method_25401 and
 * method_25394 each recompute the layout with the same ScreenUiHelper calls, so the panel
 * position, text area and button rows stay in step without stored coordinates. method_25426
 * rebuilds the pages and buttons, and the tab buttons call selectPage, which changes currentPage
 * and resets scroll. The wheel handler and the draw pass share the scroll field, and both clamp it
 * to the current page's line count before using it.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.agency.DailyDutyStore;
import com.obvevia.idcardm.agency.ShiftStore;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class JobGuideScreen extends net.minecraft.class_437 {
    /**
     * Preferred panel size passed to the responsive helpers; the fixed offsets below, such as top
     * + 44 and panelHeight - 66, are laid out against these values.
     */
    private static final int PANEL_WIDTH = 356;
    private static final int PANEL_HEIGHT = 294;

    /**
     * Screen handed to field_22787.method_1507 when this one is left through method_25419.
     */
    private final net.minecraft.class_437 parent;
    private final String agency;
    /**
     * Starts empty so pageTitle and currentLines fall back to their placeholder text until
     * method_25426 fills it with the three built pages.
     */
    private java.util.List<GuidePage> pages = java.util.List.of();
    /**
     * Index of the first visible line of the current page; the wheel handler and the draw pass
     * both clamp it to the range 0 to maxScroll.
     */
    private int scroll;
    /**
     * Index into pages, matching the tab order 0 Overview, 1 Duty, 2 Tablet; it is kept across
     * calls to method_25426, so a rebuild of the buttons keeps the same page.
     */
    private int currentPage;
    /**
     * The tab buttons are kept as fields so updatePageButtons can set field_22763 on each one when
     * the page changes.
     */
    private net.minecraft.class_4185 overviewTabButton;
    private net.minecraft.class_4185 dutyTabButton;
    private net.minecraft.class_4185 tabletTabButton;

    public JobGuideScreen(net.minecraft.class_437 parent, String agency) {
        super(net.minecraft.class_2561.method_43470("Job Guide"));
        this.parent = parent;
        // The agency is normalized once here, so every later switch and equals check compares
        // against the normalized string.
        this.agency = ShiftStore.normalizeAgency(agency);
        this.scroll = 0;
        this.currentPage = 0;
    }

    @Override
    protected void method_25426() {
        // Same four layout calls as the wheel and draw methods; if one copy changes, the hit area,
        // the drawn text and the buttons drift apart.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Pages are rebuilt on every call, so the duty list is read again from DailyDutyStore each
        // time this runs.
        this.pages = buildPages();
        // Clamps a page index kept from an earlier call; with an empty list min gives -1 and max
        // raises it to 0, and with the three built pages the range is 0 to 2.
        this.currentPage = Math.max(0, Math.min(this.currentPage, this.pages.size() - 1));

        // The three tabs share the width with two 2-pixel gaps: at 356, (356 - 4) / 3 = 117, so
        // the tabs start at left, left + 119 and left + 238, and the last one ends at left + 355.
        int tabWidth = (panelWidth - 4) / 3;
        this.overviewTabButton = (net.minecraft.class_4185) this.method_37063(net.minecraft.class_4185.method_46430(
                net.minecraft.class_2561.method_43470("Overview"),
                b -> selectPage(0)
        ).method_46434(left, top + panelHeight - 52, tabWidth, 20).method_46431());

        // Each tab passes a fixed index to selectPage, so the order of pages in buildPages has to
        // match these three buttons.
        this.dutyTabButton = (net.minecraft.class_4185) this.method_37063(net.minecraft.class_4185.method_46430(
                net.minecraft.class_2561.method_43470("Duty"),
                b -> selectPage(1)
        ).method_46434(left + tabWidth + 2, top + panelHeight - 52, tabWidth, 20).method_46431());

        this.tabletTabButton = (net.minecraft.class_4185) this.method_37063(net.minecraft.class_4185.method_46430(
                net.minecraft.class_2561.method_43470("Tablet"),
                b -> selectPage(2)
        ).method_46434(left + (tabWidth * 2) + 4, top + panelHeight - 52, tabWidth, 20).method_46431());

        // Full-width button 24 pixels below the tab row; its handler is method_25419, the same
        // method that switches back to parent.
        this.method_37063(net.minecraft.class_4185.method_46430(
                        net.minecraft.class_2561.method_43471("screen.idcardm.common.back"),
                        b -> this.method_25419()
                ).method_46434(left, top + panelHeight - 28, panelWidth, 20).method_46431());
        // Runs after all three tabs exist, so the tab of the page restored above starts with
        // field_22763 false.
        updatePageButtons();
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Wheel input counts only over the text area. At a panel height of 294 this is top+44 to
        // top+228, which gives 184 / 11 = 16 lines, the same as the drawn area.
        int contentTop = top + 44;
        int contentBottom = top + panelHeight - 66;
        // Events outside the text rectangle are passed to the inherited handler unchanged.
        if (mouseX >= left && mouseX <= left + panelWidth && mouseY >= contentTop && mouseY <= contentBottom) {
            int visible = Math.max(1, (contentBottom - contentTop) / 11);
            int maxScroll = Math.max(0, currentLines().size() - visible);
            // Moves one line per event whatever the magnitude: a positive scrollY lowers scroll
            // toward the first line. With 20 lines and 16 visible, maxScroll is 4, so scroll stays
            // within 0 to 4; at 0, a further positive step leaves it at 0.
            this.scroll = Math.max(0, Math.min(maxScroll, this.scroll - (int) Math.signum(scrollY)));
            // Returning true consumes the event, so the inherited handler does not see wheel input
            // over the text.
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void method_25419() {
        // With no field_22787 the call does nothing and the screen stays open.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        // Returns false unconditionally, whatever the screen state.
        return false;
    }

    @Override
    public void method_25420(net.minecraft.class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(net.minecraft.class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        // Full-screen fill over the inherited background, then two frame fills at 8 and 6 pixels
        // outside the panel, a header strip from top - 6 to top + 22, and the text box from top +
        // 38 to panelHeight - 34 above the panel bottom.
        guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xD00A0D12);
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xD0121822);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xE01E2A3A);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 22, 0xE03A5E86);
        guiGraphics.method_25294(left, top + 38, left + panelWidth, top + panelHeight - 34, 0x66415262);
        // The inherited draw runs after the fills, so whatever it paints lands on top of the panel
        // rather than under it.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        // Guide title and page title are centred on the panel at top + 8 and top + 26, inside and
        // just below the header strip.
        guiGraphics.method_27534(this.field_22793, net.minecraft.class_2561.method_43470(guideTitle()), left + panelWidth / 2, top + 8, 0xFFFFFF);
        guiGraphics.method_27534(this.field_22793, net.minecraft.class_2561.method_43470(pageTitle()), left + panelWidth / 2, top + 26, 0xCFE0F5);

        java.util.List<String> lines = currentLines();
        int contentTop = top + 44;
        int contentBottom = top + panelHeight - 66;
        int visible = Math.max(1, (contentBottom - contentTop) / 11);
        int maxScroll = Math.max(0, lines.size() - visible);
        // Clamped again here because the line count or visible count can shrink after a page
        // change or resize, which would leave a scroll value from the wheel handler past the end.
        this.scroll = Math.max(0, Math.min(maxScroll, this.scroll));

        int y = contentTop;
        // Draws at most visible lines starting at scroll, 11 pixels apart; each line is clamped to
        // panelWidth - 8 by the helper rather than wrapped.
        for (int i = this.scroll; i < lines.size() && i < this.scroll + visible; i++) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, lines.get(i), left + 4, y, panelWidth - 8, 0xDDE6F2);
            y += 11;
        }
        // Page counter sits 62 pixels above the panel bottom, between the text area and the tab
        // row that starts at 52 pixels above it.
        ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                "Page " + (currentPage + 1) + "/" + Math.max(1, pages.size()),
                left + 4,
                top + panelHeight - 62,
                panelWidth - 8,
                0xAAC4DF
        );
        // The scroll counter appears only when the page is longer than the visible area; with
        // maxScroll 4 it reads from "Scroll 1/5" at the top to "Scroll 5/5" at the end.
        if (maxScroll > 0) {
            ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                "Scroll " + (this.scroll + 1) + "/" + (maxScroll + 1),
                left + 4,
                top + panelHeight - 74,
                panelWidth - 8,
                0xAAC4DF
            );
        }
    }

    private String guideTitle() {
        String label = ShiftStore.displayAgencyName(agency);
        // For the normalized value "7e" the display name from ShiftStore is replaced by the fixed
        // label "7E" in this title only; the page titles and headers still use displayAgencyName.
        if (agency.equals("7e")) {
            label = "7E";
        }
        return label + " Job Guide";
    }

    private String pageTitle() {
        // Only true before method_25426 has filled pages, since buildPages always returns three
        // entries.
        if (pages.isEmpty()) {
            return "Panduan";
        }
        return pages.get(currentPage).title();
    }

    private java.util.List<String> currentLines() {
        if (pages.isEmpty()) {
            return java.util.List.of("Tiada panduan.");
        }
        return pages.get(currentPage).lines();
    }

    private void selectPage(int pageIndex) {
        // Clamps the requested index to the page list; with three pages, index 2 stays 2 and
        // anything larger would become 2.
        int next = Math.max(0, Math.min(pages.size() - 1, pageIndex));
        // Reselecting the shown tab returns early, so the current scroll position is kept.
        if (next == currentPage) {
            return;
        }
        currentPage = next;
        // Scroll goes back to the first line because the offset from the previous page may be past
        // the end of the new one.
        scroll = 0;
        updatePageButtons();
    }

    /**
     * Sets field_22763 to false on the tab of the shown page and true on the other two; the null
     * checks cover calls made before method_25426 has created the buttons.
     */
    private void updatePageButtons() {
        if (overviewTabButton != null) {
            overviewTabButton.field_22763 = currentPage != 0;
        }
        if (dutyTabButton != null) {
            dutyTabButton.field_22763 = currentPage != 1;
        }
        if (tabletTabButton != null) {
            tabletTabButton.field_22763 = currentPage != 2;
        }
    }

    private java.util.List<GuidePage> buildPages() {
        java.util.List<GuidePage> built = new java.util.ArrayList<>();
        // Order here defines the page indices used by the tab buttons: 0 overview, 1 duty list, 2
        // tablet guide.
        built.add(new GuidePage("Overview Kerja", buildOverviewLines()));
        built.add(new GuidePage("Job Description", buildDutyLines()));
        built.add(new GuidePage("Guide Tablet " + ShiftStore.displayAgencyName(agency), buildTabletGuideLines()));
        return built;
    }

    /**
     * Numbered steps 1 to 4 come first, then agency-specific bullet lines, then steps 5 to 9, so
     * the numbering runs across the bullets; an agency with no case gets one default bullet.
     */
    private java.util.List<String> buildOverviewLines() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("1) Check-in Shift Board dahulu (On Duty), bukan tekan key Shift.");
        lines.add("2) Buka Daily Duty ikut agency betul.");
        lines.add("3) Selesaikan tugas berdasarkan roleplay sah.");
        lines.add("4) Gunakan menu tablet ikut SOP jabatan.");
        switch (agency) {
            case "polis" -> {
                lines.add("- Semak profil + rekod wanted/flag ikut SOP.");
                lines.add("- Pastikan tindakan ada sebab dan bukti.");
                lines.add("- Lawat client kes (suspek/pengadu) untuk lengkapkan visit duty.");
            }
            case "medic" -> {
                lines.add("- Rekod rawatan, heal, atau scale ikut keperluan.");
                lines.add("- Elak rawatan spam tanpa roleplay reason.");
                lines.add("- Lawat pesakit target untuk capai visit duty.");
                lines.add("- Event random: rujuk Inbox dispatch (coords + XaeroWP).");
            }
            case "bank" -> {
                lines.add("- Fokus deposit, issue kad, detail vault, tukaran.");
                lines.add("- Sahkan pembayaran/permintaan sebelum transaksi.");
            }
            case "jpn" -> {
                lines.add("- Urus IC, kahwin, SSM, SISPA ikut borang lengkap.");
                lines.add("- LHDN ialah sub-department di bawah JPN (fokus utama tetap JPN).");
                lines.add("- Semakan tax dibuat melalui modul LHDN dalam tablet JPN.");
                lines.add("- Daftar kahwin oleh JPN akan umum prefix [JPN].");
                lines.add("- Client visit: dekati target yang anda proses.");
            }
            case "jpj" -> {
                lines.add("- Keluar/perbaharui lesen, saman, daftar kenderaan.");
                lines.add("- Pastikan nombor plate dan owner match.");
                lines.add("- Lawat pemilik target untuk visit duty.");
            }
            case "bomba" -> {
                lines.add("- Pilih mode kebakaran atau pemeriksaan keselamatan.");
                lines.add("- Hantar broadcast bila ada operasi penting.");
                lines.add("- Event random: guna inbox dispatch (coords + XaeroWP).");
                lines.add("- Selamatkan mangsa boleh optional right-click player.");
            }
            case "mprk" -> {
                lines.add("- Guna storan khas / clear action dengan berhemah.");
                lines.add("- Fokus kebersihan bandar ikut aduan roleplay.");
            }
            case "bengkel" -> {
                lines.add("- Rondaan: guna Detect Kenderaan secara berkala.");
                lines.add("- Walaupun kawasan kosong, rondaan tetap dikira.");
                lines.add("- Jika owner online dijumpai, buat lawatan client.");
            }
            case "masjid" -> {
                lines.add("- Rekod servis komuniti dan urusan nikah sah.");
                lines.add("- Tabung: derma/kutipan ikut proses amanah.");
                lines.add("- Daftar kahwin oleh Masjid akan umum prefix [JARK].");
            }
            case "mahkamah" -> {
                lines.add("- Urus kes, denda, cerai, peguam wanted.");
                lines.add("- Sign peguam hanya bila ada request sah.");
                lines.add("- Lawat client kes untuk visit duty.");
            }
            case "penjara" -> lines.add("- Urus tahanan/ikat jamin ikut rekod kes.");
            case "perumahan" -> lines.add("- Daftar house card dan semak rekod pemilikan.");
            case "7e" -> {
                lines.add("- Topup stok, set harga/payopts, jual ke player.");
                lines.add("- Staff sale dekat player akan kira visit duty.");
            }
            default -> lines.add("- Ikut SOP role masing-masing semasa bertugas.");
        }
        lines.add("5) Gaji harian claim auto bila cukup 2 jam kerja/hari.");
        lines.add("6) Overtime cap 2 jam/hari, elaun OT 10% gaji asas per jam.");
        lines.add("7) Rank naik ikut jam mingguan (10/20/30/40/50 jam).");
        lines.add("8) Bila gaji berjaya: staff + ketua akan dapat inbox payroll.");
        lines.add("9) Jika task tak bergerak, semak anda on-shift agency betul.");
        return lines;
    }

    private java.util.List<String> buildDutyLines() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("Job description rasmi " + ShiftStore.displayAgencyName(agency) + ":");
        // Duty labels are listed in the order DailyDutyStore returns them, numbered from 1; with
        // three duties the page has the header, three numbered lines and the closing note, five
        // lines in all.
        java.util.List<DailyDutyStore.DutyDescription> dutyDescriptions = DailyDutyStore.describeDutyPool(agency);
        // An empty pool gives only the header and a single message, with no closing note.
        if (dutyDescriptions.isEmpty()) {
            lines.add("- Tiada deskripsi job ditemui.");
            return lines;
        }
        int index = 1;
        for (DailyDutyStore.DutyDescription duty : dutyDescriptions) {
            lines.add(index + ") " + duty.label());
            index++;
        }
        lines.add("Nota: Daily Duty pilih sebahagian task ini secara random setiap hari.");
        return lines;
    }

    /**
     * Each agency's numbered list starts again at 1 after the header; an agency with no case gets
     * one unnumbered line, and the closing tip line is appended in every case.
     */
    private java.util.List<String> buildTabletGuideLines() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("Panduan menu tablet " + ShiftStore.displayAgencyName(agency) + ":");
        switch (agency) {
            case "polis" -> {
                lines.add("1) Semak Profil: semak rekod & inventori sasaran.");
                lines.add("2) Tanda Flag: failkan status keselamatan.");
                lines.add("3) Rekod/Wanted: urus wanted, clear, dan caught.");
                lines.add("4) Dashboard/Shift/Duty/Inbox/Broadcast ikut operasi.");
            }
            case "medic" -> {
                lines.add("1) Rawatan/Heal/Scale ikut keadaan pesakit.");
                lines.add("2) Rekod perubatan dan status operasi.");
                lines.add("3) Event random: ikut inbox dispatch (coords + XaeroWP).");
                lines.add("4) Mangsa event boleh diselesaikan melalui Heal Full ATAU right-click.");
                lines.add("5) Dashboard + Daily Duty untuk monitor target.");
            }
            case "bank" -> {
                lines.add("1) Akaun/Vault: semak dan urus simpanan.");
                lines.add("2) Exchange: transaksi tukaran.");
                lines.add("3) Dashboard + Shift + Daily Duty untuk progress.");
            }
            case "jpn" -> {
                lines.add("1) IC/SSM/SISPA ikut borang.");
                lines.add("2) LHDN tax semakan ialah sub-modul JPN.");
                lines.add("3) Broadcast JPN tersedia dalam JPN hub.");
                lines.add("4) Daftar kahwin oleh JPN umum dengan prefix [JPN].");
                lines.add("5) Guna `Operasi JPN` untuk Dashboard/Shift Board/Guide.");
                lines.add("6) Daily Duty JPN di menu utama tablet.");
            }
            case "jpj" -> {
                lines.add("1) Lesen: keluar/perbaharui.");
                lines.add("2) Saman & kenderaan ikut owner betul.");
                lines.add("3) Dashboard + Shift + Daily Duty untuk operasi.");
            }
            case "bomba" -> {
                lines.add("1) Pilih operasi kebakaran/pemeriksaan.");
                lines.add("2) Event random: rujuk inbox dispatch (coords + XaeroWP).");
                lines.add("3) Selamatkan mangsa boleh optional right-click player.");
                lines.add("4) Broadcast untuk pengumuman operasi.");
                lines.add("5) Shift + Duty + Inbox untuk tugasan harian.");
            }
            case "mprk" -> {
                lines.add("1) Tindakan kebersihan bandar ikut aduan.");
                lines.add("2) Clear/trash action direkod melalui tablet.");
                lines.add("3) Shift + Daily Duty untuk elaun.");
            }
            case "bengkel" -> {
                lines.add("1) Rondaan: guna detect kawasan kenderaan.");
                lines.add("2) Hantar laporan rondaan walau tiada kereta.");
                lines.add("3) Dashboard + Duty + Inbox untuk koordinasi.");
            }
            case "masjid" -> {
                lines.add("1) Tabung: derma/kutipan mengikut rekod.");
                lines.add("2) Nikah/khidmat komuniti ikut prosedur.");
                lines.add("3) Broadcast Kahwin tersedia di Marriage hub.");
                lines.add("4) Daftar kahwin oleh Masjid umum dengan prefix [JARK].");
                lines.add("5) Shift + Daily Duty + Inbox untuk susulan.");
            }
            case "mahkamah" -> {
                lines.add("1) Rekod kes/denda/cerai/urusan guaman.");
                lines.add("2) Proses peguam hanya dengan request sah.");
                lines.add("3) Dashboard + Duty + Inbox untuk status kes.");
            }
            case "penjara" -> {
                lines.add("1) Urus tahanan dan ikat jamin ikut rekod.");
                lines.add("2) Gunakan menu rekod untuk validasi kes.");
            }
            case "perumahan" -> {
                lines.add("1) Daftar house card dan pemilikan.");
                lines.add("2) Sahkan data sebelum approve.");
            }
            case "7e" -> {
                lines.add("1) Harga & Bayaran: tetapan harga/payopts.");
                lines.add("2) Topup Stok + Jual Ke Player.");
                lines.add("3) History/Dashboard/Shift Board untuk audit.");
            }
            default -> lines.add("Ikut menu tablet agency masing-masing.");
        }
        lines.add("Tip: guna target nearest player/client untuk task visit dan follow token XaeroWP.");
        return lines;
    }

    /**
     * One guide page: the title drawn under the guide title and the lines that the draw pass and
     * wheel handler scroll through; the lists passed in by buildPages are held as given.
     */
    @Environment(EnvType.CLIENT)
    private record GuidePage(String title, java.util.List<String> lines) {
    }
}
