/*
 * Client-side form screen where a player picks an agency, fills a record about a target player,
 * and either submits it or asks the server for a paged, filtered list of records. Agency buttons,
 * or a preferred code passed to the constructor, set selectedAgencyCode. applyAgencyPreset then
 * prefills the form, and updateContextUi shows, hides and relabels the three context boxes and two
 * quick-action buttons, whose handlers branch on the same code. Submit and query send C2S payloads
 * through ClientPlayNetworking. Replies are read from AgencyServiceQueryClientState on every frame
 * and drawn as a summary, result lines and a status message.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.AgencyServiceQueryC2SPayload;
import com.obvevia.idcardm.net.AgencyServiceSubmitC2SPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Limited to the client environment because the class uses client networking, widgets and drawing
 * calls.
 */
@Environment(EnvType.CLIENT)
public class AgencyServicesScreen extends class_437 {
    /**
     * Every widget and drawn element is placed relative to a left/top origin computed from this
     * size; for example the back button at top+356, 20 high, ends at top+376, inside the 380
     * height.
     */
    private static final int PANEL_WIDTH = 380;
    private static final int PANEL_HEIGHT = 380;
    /**
     * currentHeaderIcon picks ICON_MEDIC for the codes medic and klinik, ICON_RE for perumahan,
     * and ICON_HR for everything else.
     */
    private static final class_2960 ICON_HR = class_2960.method_60655("idcardm", "textures/item/hr_tablet.png");
    private static final class_2960 ICON_MEDIC = class_2960.method_60655("idcardm", "textures/item/medic_tablet.png");
    private static final class_2960 ICON_RE = class_2960.method_60655("idcardm", "textures/item/real_estate_tablet.png");
    /**
     * The left quick button cycles through these job names for the pekerjaan agency; with 36
     * entries, index 35 wraps back to 0.
     */
    private static final String[] JOB_OPTIONS = {
            "Operator Pengeluaran",
            "Juruteknik Elektrik",
            "Juruteknik Mekanikal",
            "Pemandu Lori",
            "Pemandu E-hailing",
            "Kerani Pentadbiran",
            "Kerani Akaun",
            "Pembantu Sumber Manusia",
            "Eksekutif HR",
            "Pegawai Keselamatan",
            "Welders / Jurukimpal",
            "Tukang Paip",
            "Tukang Kayu",
            "Jurubina",
            "Pembantu Klinik",
            "Jururawat",
            "Jurujual Runcit",
            "Penyelia Kedai",
            "Chef",
            "Pelayan Restoran",
            "Petani",
            "Penternak",
            "Pegawai Gudang",
            "Pegawai Logistik",
            "Pemasaran Digital",
            "Pereka Grafik",
            "Pembangun Perisian",
            "Penganalisis Data",
            "Usahawan Makanan",
            "Usahawan Fesyen",
            "Usahawan Servis Kenderaan",
            "Usahawan Teknologi",
            "Pemilik Kedai Runcit",
            "Pemilik Syarikat Pembinaan",
            "Pemilik Syarikat Logistik",
            "Freelancer Kreatif"
    };
    /**
     * Each row is title, status and notes, read as indices 0, 1 and 2 by applyMasjidTemplate;
     * every note starts with "Rekod ", which is how a note still holding template text is
     * recognised and replaced.
     */
    private static final String[][] MASJID_TEMPLATES = {
            { "Majlis Ilmu / Ceramah", "SCHEDULED", "Rekod majlis ilmu, ceramah, atau aktiviti komuniti masjid." },
            { "Tilawah Al-Quran", "OPEN", "Rekod sesi tilawah, tadarus, atau kelas bacaan Al-Quran." },
            { "Solat Berjemaah", "OPEN", "Rekod kehadiran, imam bertugas, dan aktiviti solat berjemaah." },
            { "Khairat / Kebajikan", "PENDING", "Rekod bantuan kebajikan, khairat, zakat, dan susulan komuniti." }
    };
    /**
     * The screen that method_25419 reopens when this one is closed.
     */
    private final class_437 parent;
    /**
     * Trimmed and lower-cased, never null; an empty string means no preferred agency.
     */
    private final String preferredAgencyCode;
    /**
     * With a non-blank preferred code this hides the agency buttons and makes validation reject
     * any other code; it also turns off the selection highlight, even when the preferred code is
     * blank.
     */
    private final boolean focusedAgencyOnly;
    /**
     * True when the preferred code is one of medic, hospital, jkrk or klinik; it shrinks the
     * button row to Hospital and Klinik and restricts which codes validation accepts.
     */
    private final boolean medicMode;
    /**
     * Needs both focused mode and a masjid or jakim preference; the masjid form branches further
     * down compare the selected code with "masjid" only.
     */
    private final boolean simpleMasjidMode;
    /**
     * Stays empty until a button or the preferred code sets it, and an empty code blocks both
     * submit and query.
     */
    private String selectedAgencyCode = "";
    private String selectedAgencyLabel = "";

    /**
     * Created in method_25426; the preset and context methods write into these boxes, so they may
     * only run after the widgets exist.
     */
    private class_342 targetBox;
    private class_342 titleBox;
    private class_342 statusBox;
    private class_342 notesBox;
    private class_342 contextABox;
    private class_342 contextBBox;
    private class_342 contextCBox;
    private class_342 filterBox;
    private class_342 pageBox;
    private class_4185 contextLeftButton;
    private class_4185 contextRightButton;
    /**
     * Local message drawn at top+366; green 0x9CFF9C marks success and red 0xFF8080 marks errors.
     */
    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Last server status already copied into status, so each reply message replaces the local text
     * only once; cleared on every query so a reply with the same text as before is still shown.
     */
    private String appliedQueryStatus = "";
    private int jobIndex = 0;
    /**
     * True selects the marriage form (husband and wife slots) and false selects the child form
     * (one slot); toggled by the left quick button.
     */
    private boolean kpwkmMarriageMode = true;
    private int masjidTemplateIndex = 0;

    /**
     * No preferred agency: all agency buttons are shown and nothing is preselected.
     */
    public AgencyServicesScreen(class_437 parent) {
        this(parent, "", false);
    }

    /**
     * Preselects the given agency but keeps the buttons, so another agency can still be chosen.
     */
    public AgencyServicesScreen(class_437 parent, String preferredAgencyCode) {
        this(parent, preferredAgencyCode, false);
    }

    public AgencyServicesScreen(class_437 parent, String preferredAgencyCode, boolean focusedAgencyOnly) {
        super(class_2561.method_43471("screen.idcardm.services.title"));
        this.parent = parent;
        // For example " Masjid " becomes "masjid", and null becomes "".
        this.preferredAgencyCode = preferredAgencyCode == null ? "" : preferredAgencyCode.trim().toLowerCase();
        this.focusedAgencyOnly = focusedAgencyOnly;
        // Derived once from the preferred code, so later button clicks do not change it.
        this.medicMode = this.preferredAgencyCode.equals("medic")
                || this.preferredAgencyCode.equals("hospital")
                || this.preferredAgencyCode.equals("jkrk")
                || this.preferredAgencyCode.equals("klinik");
        this.simpleMasjidMode = focusedAgencyOnly && (this.preferredAgencyCode.equals("masjid") || this.preferredAgencyCode.equals("jakim"));
        // Placeholder label shown in the "selected" line until an agency is chosen.
        this.selectedAgencyLabel = class_2561.method_43471("screen.idcardm.services.select").getString();
    }

    /**
     * Builds all widgets at positions relative to the panel origin; field state such as the
     * selected code, jobIndex and the KPWKM mode is kept, and the end of this method reapplies it
     * to the new widgets.
     */
    @Override
    protected void method_25426() {
        // The same two helper calls are repeated in method_25394, so the drawn panel lines up with
        // these widgets.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        // Agency buttons are hidden only when the screen is focused and has a preferred code; a
        // focused screen with a blank code still shows them.
        if (!focusedAgencyOnly || preferredAgencyCode.isBlank()) {
            // Medic layout has two 188-wide buttons at x offsets 0 and 192, which together span
            // 192 + 188 = 380.
            if (medicMode) {
                addAgencyButton(left, top + 26, 188, class_2561.method_43471("screen.idcardm.services.hospital"), "medic");
                addAgencyButton(left + 192, top + 26, 188, class_2561.method_43470("Klinik"), "klinik");
            } else {
                // Three columns of 124 at offsets 0, 128 and 256 (256 + 124 = 380), in rows at
                // top+26, +52 and +78, followed by a full-width KPWKM row at +104.
                addAgencyButton(left, top + 26, 124, class_2561.method_43471("screen.idcardm.services.hospital"), "medic");
                addAgencyButton(left + 128, top + 26, 124, class_2561.method_43471("screen.idcardm.services.mahkamah"), "mahkamah");
                addAgencyButton(left + 256, top + 26, 124, class_2561.method_43471("screen.idcardm.services.bank"), "bank");

                addAgencyButton(left, top + 52, 124, class_2561.method_43471("screen.idcardm.services.masjid"), "masjid");
                addAgencyButton(left + 128, top + 52, 124, class_2561.method_43471("screen.idcardm.services.penjara"), "penjara");
                addAgencyButton(left + 256, top + 52, 124, class_2561.method_43471("screen.idcardm.services.perumahan"), "perumahan");

                addAgencyButton(left, top + 78, 124, class_2561.method_43471("screen.idcardm.services.pertanian"), "pertanian");
                addAgencyButton(left + 128, top + 78, 124, class_2561.method_43471("screen.idcardm.services.perniagaan"), "perniagaan");
                addAgencyButton(left + 256, top + 78, 124, class_2561.method_43471("screen.idcardm.services.pekerjaan"), "pekerjaan");

                addAgencyButton(left, top + 104, PANEL_WIDTH, class_2561.method_43471("screen.idcardm.services.kpwkm"), "kpwkm");
            }
        }

        // Player-name autocomplete is attached here; the Tab handler in method_25404 also
        // completes this box.
        targetBox = new class_342(this.field_22793, left, top + 130, PANEL_WIDTH, 20, class_2561.method_43471("screen.idcardm.common.target_player"));
        ScreenUiHelper.attachPlayerNameAutocomplete(targetBox, this.field_22787);
        this.method_37063(targetBox);

        titleBox = new class_342(this.field_22793, left, top + 156, PANEL_WIDTH, 20, class_2561.method_43471("screen.idcardm.services.form_title"));
        this.method_37063(titleBox);

        // In simple masjid mode the status and notes rows swap, putting notes at +182 right under
        // the title while the status box, hidden there, moves to +208.
        statusBox = new class_342(this.field_22793, left, top + (simpleMasjidMode ? 208 : 182), PANEL_WIDTH, 20, class_2561.method_43471("screen.idcardm.services.form_status"));
        this.method_37063(statusBox);

        notesBox = new class_342(this.field_22793, left, top + (simpleMasjidMode ? 182 : 208), PANEL_WIDTH, 20, class_2561.method_43471("screen.idcardm.services.form_notes"));
        this.method_37063(notesBox);

        // Two 186-wide boxes at offsets 0 and 194 (194 + 186 = 380) share one row; the third
        // context box has a full row below.
        contextABox = new class_342(this.field_22793, left, top + 234, 186, 20, class_2561.method_43471("screen.idcardm.services.context_a"));
        this.method_37063(contextABox);
        contextBBox = new class_342(this.field_22793, left + 194, top + 234, 186, 20, class_2561.method_43471("screen.idcardm.services.context_b"));
        this.method_37063(contextBBox);
        contextCBox = new class_342(this.field_22793, left, top + 258, PANEL_WIDTH, 20, class_2561.method_43471("screen.idcardm.services.context_c"));
        this.method_37063(contextCBox);

        // Both quick buttons start with a placeholder label; updateContextUi sets their real text
        // and visibility for the selected agency.
        contextLeftButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.services.quick_none"), b -> this.onContextLeftAction())
                .method_46434(left, top + 282, 186, 20)
                .method_46431());
        contextRightButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.services.quick_none"), b -> this.onContextRightAction())
                .method_46434(left + 194, top + 282, 186, 20)
                .method_46431());

        // In simple masjid mode the filter row and the action row move up to +234 and +260, taking
        // the space of the hidden context widgets; otherwise they sit at +306 and +332.
        int filterY = top + (simpleMasjidMode ? 234 : 306);
        int actionY = top + (simpleMasjidMode ? 260 : 332);

        filterBox = new class_342(this.field_22793, left, filterY, 302, 20, class_2561.method_43471("screen.idcardm.common.filter"));
        this.method_37063(filterBox);
        pageBox = new class_342(this.field_22793, left + 310, filterY, 70, 20, class_2561.method_43471("screen.idcardm.common.page"));
        // The page starts at 1 to match the lower bound that parsePage enforces.
        pageBox.method_1852("1");
        this.method_37063(pageBox);

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.services.submit"), b -> this.submitForm())
                .method_46434(left, actionY, 122, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.services.query"), b -> this.queryRecords())
                .method_46434(left + 128, actionY, 122, 20)
                .method_46431());
        // Prev and Next rewrite the page box and then run a query at once.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> this.shiftPage(-1))
                .method_46434(left + 256, actionY, 58, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> this.shiftPage(1))
                .method_46434(left + 322, actionY, 58, 20)
                .method_46431());

        // Back goes through method_25419, which reopens the parent screen.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
                .method_46434(left, top + 356, PANEL_WIDTH, 20)
                .method_46431());

        // Done after every widget exists because selecting an agency writes presets into the
        // boxes.
        if (!preferredAgencyCode.isBlank()) {
            selectAgency(preferredAgencyCode);
        }
        // Also runs with no selection; all flags are then false, so the context widgets are hidden
        // and their text is cleared.
        updateContextUi();
        method_48265(targetBox);
    }

    /**
     * Sets the code and label from a code string, then prefills and relabels the form; used for
     * the preferred code at init.
     */
    private void selectAgency(String code) {
        this.selectedAgencyCode = code == null ? "" : code.trim().toLowerCase();
        // Aliases share a label (hospital and jkrk use the hospital text, jakim uses the masjid
        // text). An unknown code gets the "select" label, but the code itself is kept and is what
        // submit and query send.
        this.selectedAgencyLabel = switch (this.selectedAgencyCode) {
            case "medic", "hospital", "jkrk" -> class_2561.method_43471("screen.idcardm.services.hospital").getString();
            case "klinik" -> "Klinik";
            case "mahkamah" -> class_2561.method_43471("screen.idcardm.services.mahkamah").getString();
            case "bank" -> class_2561.method_43471("screen.idcardm.services.bank").getString();
            case "masjid", "jakim" -> class_2561.method_43471("screen.idcardm.services.masjid").getString();
            case "penjara" -> class_2561.method_43471("screen.idcardm.services.penjara").getString();
            case "perumahan" -> class_2561.method_43471("screen.idcardm.services.perumahan").getString();
            case "pertanian" -> class_2561.method_43471("screen.idcardm.services.pertanian").getString();
            case "perniagaan" -> class_2561.method_43471("screen.idcardm.services.perniagaan").getString();
            case "pekerjaan" -> class_2561.method_43471("screen.idcardm.services.pekerjaan").getString();
            case "kpwkm" -> class_2561.method_43471("screen.idcardm.services.kpwkm").getString();
            default -> class_2561.method_43471("screen.idcardm.services.select").getString();
        };
        applyAgencyPreset();
        updateContextUi();
    }

    /**
     * Tab first tries name completion in the target box, then context box A, then B; the first
     * completion that succeeds consumes the key, and otherwise the key goes to the default
     * handler.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            if (ScreenUiHelper.completePlayerName(targetBox, this.field_22787)) {
                return true;
            }
            if (ScreenUiHelper.completePlayerName(contextABox, this.field_22787)) {
                return true;
            }
            if (ScreenUiHelper.completePlayerName(contextBBox, this.field_22787)) {
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Adds one agency button; unlike selectAgency, the code is used as given and the label is the
     * button's own text.
     */
    private void addAgencyButton(int x, int y, int w, class_2561 label, String code) {
        this.method_37063(class_4185.method_46430(label, b -> {
            // Mahkamah opens its own hub screen, with this screen as parent, instead of becoming
            // the selected agency, so this button never sets "mahkamah" as the code.
            if ("mahkamah".equals(code)) {
                if (this.field_22787 != null) {
                    this.field_22787.method_1507(new MahkamahHubScreen(this));
                }
                return;
            }
            this.selectedAgencyCode = code;
            this.selectedAgencyLabel = label.getString();
            applyAgencyPreset();
            updateContextUi();
            setStatus("Selected " + selectedAgencyLabel, 0x9CFF9C);
        }).method_46434(x, y, w, 20).method_46431());
    }

    /**
     * Only pekerjaan, masjid and kpwkm have presets; for every other agency the form fields are
     * left as they are.
     */
    private void applyAgencyPreset() {
        if (selectedAgencyCode.equals("pekerjaan")) {
            titleBox.method_1852("Permohonan Penempatan Kerja");
            statusBox.method_1852("PENDING");
            // A job the user already typed survives reselecting the agency; only a blank box gets
            // the current JOB_OPTIONS entry.
            if (contextABox.method_1882().isBlank()) {
                contextABox.method_1852(JOB_OPTIONS[jobIndex]);
            }
            notesBox.method_1852("Calon dirujuk ke JobFinder/KSM untuk padanan kerja.");
        } else if (selectedAgencyCode.equals("masjid")) {
            applyMasjidTemplate();
            // Placeholder hints appear only in the simple form, where the context widgets are
            // hidden.
            if (simpleMasjidMode) {
                targetBox.method_47404(class_2561.method_43470("Target pemain (contoh: Ali)"));
                notesBox.method_47404(class_2561.method_43470("Catatan ringkas aktiviti"));
            }
        } else if (selectedAgencyCode.equals("kpwkm")) {
            applyKpwkmTemplate();
        }
    }

    /**
     * Overwrites title and status from the current template, but replaces the notes only when they
     * are blank or still start with "Rekod ", so notes typed by the user survive cycling unless
     * they happen to start that way.
     */
    private void applyMasjidTemplate() {
        // floorMod keeps the index in range even if it goes negative; for example, an index of 5
        // with 4 templates picks row 1.
        String[] template = MASJID_TEMPLATES[Math.floorMod(masjidTemplateIndex, MASJID_TEMPLATES.length)];
        titleBox.method_1852(template[0]);
        statusBox.method_1852(template[1]);
        if (notesBox.method_1882().isBlank() || notesBox.method_1882().startsWith("Rekod ")) {
            notesBox.method_1852(template[2]);
        }
    }

    /**
     * Overwrites title, status and notes on every call; because updateContextUi also calls this,
     * reselecting kpwkm discards any notes written for it.
     */
    private void applyKpwkmTemplate() {
        if (kpwkmMarriageMode) {
            titleBox.method_1852("Pendaftaran Perkahwinan");
            statusBox.method_1852("PENDING");
            contextABox.method_47404(class_2561.method_43470("Suami (nama pemain)"));
            contextBBox.method_47404(class_2561.method_43470("Isteri (nama pemain)"));
            notesBox.method_1852("Permohonan daftar perkahwinan.");
            // Only the husband and wife slots are used in marriage mode, so the third box is
            // cleared.
            contextCBox.method_1852("");
        } else {
            titleBox.method_1852("Pendaftaran Anak");
            statusBox.method_1852("PENDING");
            contextABox.method_47404(class_2561.method_43470("Anak (nama pemain)"));
            notesBox.method_1852("Permohonan daftar anak.");
            // Child mode uses slot A alone, so the husband/wife text in B is cleared along with C.
            contextBBox.method_1852("");
            contextCBox.method_1852("");
        }
    }

    /**
     * Sets visibility and labels of the context boxes and quick buttons for the selected code; it
     * must run after any change of code or KPWKM mode.
     */
    private void updateContextUi() {
        boolean pekerjaan = selectedAgencyCode.equals("pekerjaan");
        boolean kpwkm = selectedAgencyCode.equals("kpwkm");
        boolean masjid = selectedAgencyCode.equals("masjid");

        // The simple masjid form keeps only the target, title and notes boxes, so the status box
        // and all context widgets are hidden, and the method returns before the masjid labels are
        // applied.
        if (simpleMasjidMode && masjid) {
            statusBox.method_1862(false);
            contextABox.method_1862(false);
            contextBBox.method_1862(false);
            contextCBox.method_1862(false);
            contextLeftButton.field_22764 = false;
            contextRightButton.field_22764 = false;
            return;
        }

        statusBox.method_1862(true);
        // Context widgets are shown only for the three agencies whose quick actions use them.
        contextABox.method_1862(pekerjaan || kpwkm || masjid);
        contextBBox.method_1862(pekerjaan || kpwkm || masjid);
        contextCBox.method_1862(pekerjaan || kpwkm || masjid);
        contextLeftButton.field_22764 = pekerjaan || kpwkm || masjid;
        contextRightButton.field_22764 = pekerjaan || kpwkm || masjid;

        if (pekerjaan) {
            contextABox.method_47404(class_2561.method_43471("screen.idcardm.services.job_selected"));
            contextBBox.method_47404(class_2561.method_43471("screen.idcardm.services.job_sector"));
            contextCBox.method_47404(class_2561.method_43471("screen.idcardm.services.job_employer"));
            contextLeftButton.method_25355(class_2561.method_43471("screen.idcardm.services.job_cycle"));
            contextRightButton.method_25355(class_2561.method_43471("screen.idcardm.services.job_apply"));
        } else if (masjid) {
            // Runs the template again after applyAgencyPreset has already run it; this is harmless
            // because template notes are only replaced when blank or still template text.
            applyMasjidTemplate();
            contextABox.method_47404(class_2561.method_43470("Rujukan / kategori"));
            contextBBox.method_47404(class_2561.method_43470("Pegawai / imam / ajk"));
            contextCBox.method_47404(class_2561.method_43470("Tarikh / lokasi / nota ringkas"));
            contextLeftButton.method_25355(class_2561.method_43470("Cycle Template"));
            contextRightButton.method_25355(class_2561.method_43470("Apply Masjid Form"));
        } else if (kpwkm) {
            // Autocomplete is attached to A and B on each call, because in this mode both slots
            // hold player names.
            applyKpwkmTemplate();
            ScreenUiHelper.attachPlayerNameAutocomplete(contextABox, this.field_22787);
            ScreenUiHelper.attachPlayerNameAutocomplete(contextBBox, this.field_22787);
            contextLeftButton.method_25355(class_2561.method_43471("screen.idcardm.services.kpwkm.mode"));
            contextRightButton.method_25355(class_2561.method_43471("screen.idcardm.services.kpwkm.apply"));
            // KPWKM never uses the third box, and B is shown only in marriage mode.
            contextCBox.method_1862(false);
            contextBBox.method_1862(kpwkmMarriageMode);
        } else {
            // Hidden boxes are cleared so text from a previous agency does not remain in them.
            contextABox.method_1852("");
            contextBBox.method_1852("");
            contextCBox.method_1852("");
        }
    }

    /**
     * Left quick button: cycles the job, cycles the masjid template, or toggles the KPWKM form,
     * depending on the code; for any other code it does nothing.
     */
    private void onContextLeftAction() {
        if (selectedAgencyCode.equals("pekerjaan")) {
            // Overwrites box A with the next job even if the user typed their own; for example,
            // index 35 becomes (35 + 1) % 36 = 0.
            jobIndex = (jobIndex + 1) % JOB_OPTIONS.length;
            contextABox.method_1852(JOB_OPTIONS[jobIndex]);
            return;
        }
        if (selectedAgencyCode.equals("masjid")) {
            masjidTemplateIndex = (masjidTemplateIndex + 1) % MASJID_TEMPLATES.length;
            applyMasjidTemplate();
            setStatus("Masjid template ditukar.", 0x9CFF9C);
            return;
        }
        if (selectedAgencyCode.equals("kpwkm")) {
            kpwkmMarriageMode = !kpwkmMarriageMode;
            applyKpwkmTemplate();
            // Visibility of B is synced here directly because updateContextUi is not called on a
            // toggle.
            contextBBox.method_1862(kpwkmMarriageMode);
        }
    }

    /**
     * Right quick button: builds title and notes from the context boxes. It only fills the form,
     * and nothing is sent until Submit is pressed.
     */
    private void onContextRightAction() {
        if (selectedAgencyCode.equals("pekerjaan")) {
            String job = contextABox.method_1882().trim();
            String sector = contextBBox.method_1882().trim();
            String employer = contextCBox.method_1882().trim();
            // An empty job slot falls back to the current cycled job and writes it back into box
            // A.
            if (job.isEmpty()) {
                job = JOB_OPTIONS[jobIndex];
                contextABox.method_1852(job);
            }
            titleBox.method_1852("Penempatan Kerja - " + job);
            statusBox.method_1852("PENDING");
            // Empty parts are skipped; for example job "Chef", empty sector and employer "E" give
            // "Jawatan: Chef | Majikan: E".
            String notes = "Jawatan: " + job;
            if (!sector.isEmpty()) notes += " | Sektor: " + sector;
            if (!employer.isEmpty()) notes += " | Majikan: " + employer;
            notesBox.method_1852(notes);
            setStatus("JobFinder template applied.", 0x9CFF9C);
            return;
        }

        // Appends to the existing notes instead of replacing them, so pressing the button twice
        // adds the same parts twice; for example notes "N", reference "R1" and extra "X" give "N |
        // Rujukan: R1 | X".
        if (selectedAgencyCode.equals("masjid")) {
            String ref = contextABox.method_1882().trim();
            String officer = contextBBox.method_1882().trim();
            String extra = contextCBox.method_1882().trim();
            // With all three slots empty the notes are left as they are, but the success message
            // is still shown.
            if (!ref.isEmpty() || !officer.isEmpty() || !extra.isEmpty()) {
                StringBuilder note = new StringBuilder(notesBox.method_1882().trim());
                if (!ref.isEmpty()) {
                    if (!note.isEmpty()) note.append(" | ");
                    note.append("Rujukan: ").append(ref);
                }
                if (!officer.isEmpty()) {
                    if (!note.isEmpty()) note.append(" | ");
                    note.append("Pegawai: ").append(officer);
                }
                if (!extra.isEmpty()) {
                    if (!note.isEmpty()) note.append(" | ");
                    note.append(extra);
                }
                notesBox.method_1852(note.toString());
            }
            setStatus("Masjid form template applied.", 0x9CFF9C);
            return;
        }

        if (selectedAgencyCode.equals("kpwkm")) {
            String slotA = contextABox.method_1882().trim();
            String slotB = contextBBox.method_1882().trim();
            if (kpwkmMarriageMode) {
                // Marriage needs both names and child registration needs one; on failure the form
                // is left untouched and an error is shown.
                if (slotA.isEmpty() || slotB.isEmpty()) {
                    setStatus("Isi slot Suami dan Isteri.", 0xFF8080);
                    return;
                }
                titleBox.method_1852("Pendaftaran Perkahwinan");
                statusBox.method_1852("PENDING");
                notesBox.method_1852("Suami: " + slotA + " | Isteri: " + slotB);
            } else {
                if (slotA.isEmpty()) {
                    setStatus("Isi slot Anak.", 0xFF8080);
                    return;
                }
                titleBox.method_1852("Pendaftaran Anak");
                statusBox.method_1852("PENDING");
                notesBox.method_1852("Anak: " + slotA);
            }
            setStatus("KPWKM form template applied.", 0x9CFF9C);
        }
    }

    /**
     * Requires an agency and a target, fills in masjid defaults, and sends the form; the success
     * message is set locally once the send call returns, not when the server replies.
     */
    private void submitForm() {
        if (!validateAgencyAndTarget()) return;
        String submitTitle = titleBox.method_1882().trim();
        // The simple masjid form hides the status box and may have a blank title, so fixed
        // defaults replace empty values before sending.
        if (simpleMasjidMode && selectedAgencyCode.equals("masjid") && submitTitle.isEmpty()) {
            submitTitle = "Aktiviti Masjid";
        }
        String submitStatus = statusBox.method_1882().trim();
        if (simpleMasjidMode && selectedAgencyCode.equals("masjid") && submitStatus.isEmpty()) {
            submitStatus = "OPEN";
        }
        ClientPlayNetworking.send(new AgencyServiceSubmitC2SPayload(
                selectedAgencyCode,
                targetBox.method_1882().trim(),
                submitTitle,
                submitStatus,
                notesBox.method_1882().trim()
        ));
        setStatus("Service form submitted.", 0x9CFF9C);
    }

    /**
     * Needs only an agency; the target may be empty, and the page and trimmed filter are sent with
     * it.
     */
    private void queryRecords() {
        if (!validateAgencyOnly()) return;
        ClientPlayNetworking.send(new AgencyServiceQueryC2SPayload(
                selectedAgencyCode,
                targetBox.method_1882().trim(),
                parsePage(),
                filterBox.method_1882().trim()
        ));
        // The result itself arrives later through AgencyServiceQueryClientState and is picked up
        // in method_25394.
        appliedQueryStatus = "";
        setStatus("Records requested...", 0x9CFF9C);
    }

    private void shiftPage(int delta) {
        int page = parsePage();
        // Clamped at 1; for example, Prev on page 1 stays on page 1 but still sends a query.
        int next = Math.max(1, page + delta);
        pageBox.method_1852(Integer.toString(next));
        queryRecords();
    }

    /**
     * Any unparsable text gives 1; for example "abc" gives 1, "0" or "-3" give 1 through the max,
     * and a number too large for an int throws and also gives 1.
     */
    private int parsePage() {
        try {
            return Math.max(1, Integer.parseInt(pageBox.method_1882().trim()));
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * Agency checks come first, so a missing agency is reported before a missing target.
     */
    private boolean validateAgencyAndTarget() {
        if (!validateAgencyOnly()) return false;
        if (targetBox.method_1882().trim().isEmpty()) {
            setStatus("Target player is required.", 0xFF8080);
            return false;
        }
        return true;
    }

    /**
     * Checks in order: a code is present, focused mode allows only the preferred code, and medic
     * mode allows only the medic codes; the first failure sets the error message and returns
     * false.
     */
    private boolean validateAgencyOnly() {
        if (selectedAgencyCode.isEmpty()) {
            setStatus("Please choose an agency first.", 0xFF8080);
            return false;
        }
        // Needed because the Klinik or Hospital buttons, or other paths, could change the code
        // away from the locked preference.
        if (focusedAgencyOnly && !preferredAgencyCode.isBlank() && !selectedAgencyCode.equals(preferredAgencyCode)) {
            setStatus("Screen ini dikunci untuk agency " + preferredAgencyCode + ".", 0xFF8080);
            return false;
        }
        // In medic mode only the codes "medic", "hospital", "jkrk" and "klinik" pass.
        if (medicMode && !(selectedAgencyCode.equals("medic") || selectedAgencyCode.equals("hospital")
                || selectedAgencyCode.equals("jkrk") || selectedAgencyCode.equals("klinik"))) {
            setStatus("MEDIC hanya boleh akses JKRK/Klinik.", 0xFF8080);
            return false;
        }
        return true;
    }

    /**
     * Only stores the message and color; method_25394 draws them on the next frame.
     */
    private void setStatus(String msg, int color) {
        status = msg;
        statusColor = color;
    }

    /**
     * Draws a translucent box behind the button that matches the selected code; it is skipped in
     * focused mode whatever the preferred code is.
     */
    private void drawSelectedAgencyHighlight(class_332 guiGraphics, int left, int top) {
        if (focusedAgencyOnly) {
            return;
        }
        // In medic mode only the medic and klinik codes have a button, so a preferred hospital or
        // jkrk code gets no highlight.
        if (medicMode) {
            int x = -1;
            int y = top + 26;
            int w = 188;
            if (selectedAgencyCode.equals("medic")) x = left;
            else if (selectedAgencyCode.equals("klinik")) x = left + 192;
            if (x >= 0) {
                guiGraphics.method_25294(x - 2, y - 2, x + w + 2, y + 22, 0xAA4BA36E);
            }
            return;
        }

        // A value of -1 means the code has no button (for example mahkamah, which is never
        // selected, or an unknown code), and nothing is drawn.
        int x = -1;
        int y = -1;
        int w = 124;
        if (selectedAgencyCode.equals("medic")) {
            x = left; y = top + 26;
        } else if (selectedAgencyCode.equals("mahkamah")) {
            x = left + 128; y = top + 26;
        } else if (selectedAgencyCode.equals("bank")) {
            x = left + 256; y = top + 26;
        } else if (selectedAgencyCode.equals("jakim") || selectedAgencyCode.equals("masjid")) {
            x = left; y = top + 52;
        } else if (selectedAgencyCode.equals("penjara")) {
            x = left + 128; y = top + 52;
        } else if (selectedAgencyCode.equals("perumahan")) {
            x = left + 256; y = top + 52;
        } else if (selectedAgencyCode.equals("pertanian")) {
            x = left; y = top + 78;
        } else if (selectedAgencyCode.equals("perniagaan")) {
            x = left + 128; y = top + 78;
        } else if (selectedAgencyCode.equals("pekerjaan")) {
            x = left + 256; y = top + 78;
        } else if (selectedAgencyCode.equals("kpwkm")) {
            x = left; y = top + 104; w = PANEL_WIDTH;
        }
        // The box reaches 2 pixels past each edge of the 20-pixel button, from y-2 to y+22.
        if (x >= 0 && y >= 0) {
            guiGraphics.method_25294(x - 2, y - 2, x + w + 2, y + 22, 0xAA4BA36E);
        }
    }

    /**
     * Closing reopens the parent screen instead of leaving the screen stack empty; nothing happens
     * if the client reference is null.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public boolean shouldBlurBackground() {
        return false;
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    /**
     * Draws from back to front: background, panel fills, selection highlight, widgets through
     * super, then header, labels, query results and status on top.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        // Three stacked fills: an outer shadow, the panel body, and a header band from top-5 to
        // top+20 behind the icon and title.
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT - 4, 0xAA101010);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT - 5, 0xAA171D1B);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, 0xAA21443B);

        drawSelectedAgencyHighlight(guiGraphics, left, top);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        // The 12x12 icon follows the selected code, so it changes as soon as an agency is picked.
        guiGraphics.method_25290(currentHeaderIcon(), left + 6, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        class_2561 headerTitle = focusedAgencyOnly && selectedAgencyCode.equals("masjid")
                ? class_2561.method_43470("Rekod & Servis Masjid")
                : class_2561.method_43471("screen.idcardm.services.header");
        // Centered at left+190, which is half of the 380 panel width.
        guiGraphics.method_27534(this.field_22793, headerTitle, left + 190, top + 8, 0xFFFFFF);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43469("screen.idcardm.services.selected", selectedAgencyLabel, selectedAgencyCode), left, top + 118, 0xE0E0A0, false);
        // Slot captions are drawn 10 pixels above their boxes and follow the current KPWKM mode,
        // matching which boxes updateContextUi shows.
        if (selectedAgencyCode.equals("kpwkm")) {
            if (kpwkmMarriageMode) {
                guiGraphics.method_51433(this.field_22793, "Slot: Suami", contextABox.method_46426(), contextABox.method_46427() - 10, 0xC8D6FF, false);
                guiGraphics.method_51433(this.field_22793, "Slot: Isteri", contextBBox.method_46426(), contextBBox.method_46427() - 10, 0xC8D6FF, false);
            } else {
                guiGraphics.method_51433(this.field_22793, "Slot: Anak", contextABox.method_46426(), contextABox.method_46427() - 10, 0xC8D6FF, false);
            }
        } else if (selectedAgencyCode.equals("masjid") && !simpleMasjidMode) {
            guiGraphics.method_51433(this.field_22793, "Slot: Rujukan", contextABox.method_46426(), contextABox.method_46427() - 10, 0xC8D6FF, false);
            guiGraphics.method_51433(this.field_22793, "Slot: Pegawai", contextBBox.method_46426(), contextBBox.method_46427() - 10, 0xC8D6FF, false);
            guiGraphics.method_51433(this.field_22793, "Slot: Tarikh/Lokasi", contextCBox.method_46426(), contextCBox.method_46427() - 10, 0xC8D6FF, false);
        }

        // Result lines start 12 pixels below the summary and are spaced 10 pixels apart; from
        // top+290 they fall at +302 through +342, and from top+288 at +300 through +340, so five
        // lines fit before the cutoff.
        int summaryY = simpleMasjidMode && selectedAgencyCode.equals("masjid") ? top + 288 : top + 290;
        String summary = AgencyServiceQueryClientState.summary();
        if (!summary.isBlank()) {
            guiGraphics.method_51433(this.field_22793, summary, left, summaryY, 0xBFE6FF, false);
        }
        int lineY = summaryY + 12;
        for (String line : AgencyServiceQueryClientState.lines()) {
            // Lines past top+342 are dropped so they do not run into the hint at +354 and the
            // status line at +366.
            if (lineY > top + 342) break;
            guiGraphics.method_51433(this.field_22793, line, left, lineY, 0xCFE8FF, false);
            lineY += 10;
        }
        // Runs every frame. When the shared query state holds a non-blank status not yet applied, it
        // replaces any local message such as "Selected ..." once.
        String queryStatus = AgencyServiceQueryClientState.status();
        if (!queryStatus.isBlank() && !queryStatus.equals(appliedQueryStatus)) {
            appliedQueryStatus = queryStatus;
            setStatus(queryStatus, AgencyServiceQueryClientState.ok() ? 0x9CFF9C : 0xFF8080);
        }
        // Focused masjid screens get their own hint, which depends on the simple mode; every other
        // case shows the shared role hint.
        if (focusedAgencyOnly && selectedAgencyCode.equals("masjid")) {
            String hint = simpleMasjidMode
                    ? "Form ringkas Masjid: target + tajuk + catatan."
                    : "Khusus Masjid: rekod kebajikan, khairat, zakat dan program komuniti.";
            guiGraphics.method_51439(this.field_22793, class_2561.method_43470(hint), left, top + 354, 0xA0A0A0, false);
        } else {
            guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.services.role_hint"), left, top + 354, 0xA0A0A0, false);
        }
        if (!status.isEmpty()) {
            guiGraphics.method_51433(this.field_22793, status, left, top + 366, statusColor, false);
        }
    }

    /**
     * Only medic and klinik get the medic icon; the hospital and jkrk aliases fall through to the
     * HR icon, like every other code.
     */
    private class_2960 currentHeaderIcon() {
        if (selectedAgencyCode.equals("medic") || selectedAgencyCode.equals("klinik")) {
            return ICON_MEDIC;
        }
        if (selectedAgencyCode.equals("perumahan")) {
            return ICON_RE;
        }
        return ICON_HR;
    }
}
