/*
 * Provides one court record form for the "mahkamah" agency, shaped by the chosen Category. The
 * same text boxes get category-specific placeholders, the verdict toggle appears only for
 * KEPUTUSAN, and CERAI hides the second field and the notes. Submitting builds a title, a status
 * value and a notes line, then sends either an agency submit payload or, for CERAI, a divorce
 * payload. Querying sends the target, the page and a filter led by the category tag. Results come
 * back through AgencyServiceQueryClientState, which render reads every frame to draw a summary, up
 * to three lines and any new status.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.AgencyServiceQueryC2SPayload;
import com.obvevia.idcardm.net.AgencyServiceSubmitC2SPayload;
import com.obvevia.idcardm.net.JpnRegisterMarriageC2SPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class MahkamahCategoryScreen extends class_437 {
    private static final int PANEL_WIDTH = 380;
    private static final int PANEL_HEIGHT = 286;
    private static final String AGENCY_MAHKAMAH = "mahkamah";

    /**
     * Selects which labels, tag, title, status value and notes format the form uses. A null
     * category in the constructor falls back to LAPORAN.
     */
    @Environment(EnvType.CLIENT)
    public enum Category {
        LAPORAN,
        KEPUTUSAN,
        CERAI,
        DENDA
    }

    private final class_437 parent;
    private final Category category;

    private class_342 targetBox;
    private class_342 fieldABox;
    private class_342 fieldBBox;
    private class_342 notesBox;
    private class_342 filterBox;
    private class_342 pageBox;
    private class_4185 verdictButton;

    /**
     * Sent as the status value only for KEPUTUSAN.
     */
    private String verdict = "GUILTY";
    /**
     * Message drawn at the foot of the panel; when it is empty, nothing is drawn.
     */
    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Holds the last shared query status already copied into status. Each new one is then shown
     * once instead of overwriting later local messages every frame.
     */
    private String appliedQueryStatus = "";

    public MahkamahCategoryScreen(class_437 parent, Category category) {
        super(class_2561.method_43470("Mahkamah"));
        this.parent = parent;
        this.category = category == null ? Category.LAPORAN : category;
    }

    @Override
    protected void method_25426() {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        targetBox = new class_342(this.field_22793, left, top + 30, panelWidth, 20, class_2561.method_43470("Target pemain"));
        ScreenUiHelper.attachPlayerNameAutocomplete(targetBox, this.field_22787);
        // For divorces the target box holds the first spouse and fieldA the second, so both get
        // name autocomplete.
        if (category == Category.CERAI) {
            targetBox.method_47404(class_2561.method_43470("Nama pasangan 1"));
        }
        this.method_37063(targetBox);

        fieldABox = new class_342(this.field_22793, left, top + 56, panelWidth, 20, class_2561.method_43470(fieldALabel()));
        fieldABox.method_47404(class_2561.method_43470(fieldALabel()));
        if (category == Category.CERAI) {
            ScreenUiHelper.attachPlayerNameAutocomplete(fieldABox, this.field_22787);
        }
        this.method_37063(fieldABox);

        fieldBBox = new class_342(this.field_22793, left, top + 82, panelWidth, 20, class_2561.method_43470(fieldBLabel()));
        fieldBBox.method_47404(class_2561.method_43470(fieldBLabel()));
        this.method_37063(fieldBBox);

        notesBox = new class_342(this.field_22793, left, top + 108, panelWidth, 20, class_2561.method_43470("Nota"));
        notesBox.method_47404(class_2561.method_43470(notesLabel()));
        this.method_37063(notesBox);

        verdictButton = this.method_37063(class_4185.method_46430(verdictLabel(), b -> toggleVerdict())
                .method_46434(left, top + 134, panelWidth, 20).method_46431());
        // The button is hidden and inactive outside KEPUTUSAN, so only that category can change
        // the verdict.
        verdictButton.field_22764 = category == Category.KEPUTUSAN;
        verdictButton.field_22763 = category == Category.KEPUTUSAN;

        filterBox = new class_342(this.field_22793, left, top + 160, 302, 20, class_2561.method_43471("screen.idcardm.common.filter"));
        this.method_37063(filterBox);

        pageBox = new class_342(this.field_22793, left + 310, top + 160, 70, 20, class_2561.method_43471("screen.idcardm.common.page"));
        // Starts at page 1; parsePage also treats any unusable text as 1.
        pageBox.method_1852("1");
        this.method_37063(pageBox);

        this.method_37063(class_4185.method_46430(category == Category.CERAI ? class_2561.method_43470("Approve Cerai") : class_2561.method_43470("Simpan Rekod"), b -> submitCategory())
                .method_46434(left, top + 186, 122, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Semak Rekod"), b -> queryCategory())
                .method_46434(left + 128, top + 186, 122, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1))
                .method_46434(left + 256, top + 186, 58, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1))
                .method_46434(left + 322, top + 186, 58, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left, top + 254, panelWidth, 20).method_46431());

        // Divorces use only the two spouse names, so the case number and notes boxes are hidden
        // and disabled. submitCategory still reads their text but does not use it for CERAI.
        if (category == Category.CERAI) {
            fieldBBox.field_22763 = false;
            fieldBBox.field_22764 = false;
            notesBox.field_22763 = false;
            notesBox.field_22764 = false;
        }

        // Focus starts on the target box, since every submit and query needs it.
        this.method_48265(targetBox);
    }

    private class_2561 verdictLabel() {
        return class_2561.method_43470("Keputusan: " + verdict);
    }

    private void toggleVerdict() {
        // The verdict starts as GUILTY and is only set here, so it only ever holds GUILTY or
        // NOT_GUILTY.
        verdict = verdict.equals("GUILTY") ? "NOT_GUILTY" : "GUILTY";
        if (verdictButton != null) {
            verdictButton.method_25355(verdictLabel());
        }
    }

    private String categoryTitle() {
        return switch (category) {
            case LAPORAN -> "Laporan Kes";
            case KEPUTUSAN -> "Keputusan Guilty / Not Guilty";
            case CERAI -> "Urusan Cerai";
            case DENDA -> "Urusan Denda";
        };
    }

    private String categoryTag() {
        return switch (category) {
            case LAPORAN -> "[LAPORAN]";
            case KEPUTUSAN -> "[KEPUTUSAN]";
            case CERAI -> "[CERAI]";
            case DENDA -> "[DENDA]";
        };
    }

    private String fieldALabel() {
        return switch (category) {
            case LAPORAN -> "Tajuk laporan";
            case KEPUTUSAN -> "No. kes";
            case CERAI -> "Nama pasangan 2";
            case DENDA -> "Jumlah denda";
        };
    }

    private String fieldBLabel() {
        return switch (category) {
            case LAPORAN -> "Rujukan kes (optional)";
            case KEPUTUSAN -> "Nama hakim / pegawai";
            case CERAI -> "No. fail cerai";
            case DENDA -> "No. kes / saman";
        };
    }

    private String notesLabel() {
        return switch (category) {
            case LAPORAN -> "Butiran laporan";
            case KEPUTUSAN -> "Catatan keputusan";
            case CERAI -> "Catatan cerai";
            case DENDA -> "Sebab denda";
        };
    }

    /**
     * Requires a target, then builds the payload from the category. For example, DENDA with fieldA
     * 500, fieldB S-9 and empty notes gives the title "[DENDA] Denda Mahkamah", the status
     * FINE_ISSUED and the notes "Jumlah: 500 | Kes: S-9 | -".
     */
    private void submitCategory() {
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            setStatus("Target pemain wajib diisi.", 0xFF8080);
            return;
        }
        String a = fieldABox.method_1882().trim();
        String b = fieldBBox.method_1882().trim();
        String n = notesBox.method_1882().trim();

        String title = switch (category) {
            case LAPORAN -> categoryTag() + " " + (a.isEmpty() ? "Laporan Kes" : a);
            // An empty case number gives "[KEPUTUSAN] Kes -", and the status value is the current
            // verdict.
            case KEPUTUSAN -> categoryTag() + " Kes " + (a.isEmpty() ? "-" : a);
            case CERAI -> categoryTag() + " Permohonan Cerai";
            case DENDA -> categoryTag() + " Denda Mahkamah";
        };
        String statusValue = switch (category) {
            case LAPORAN -> "OPEN";
            case KEPUTUSAN -> verdict;
            case CERAI -> "DIVORCE";
            case DENDA -> "FINE_ISSUED";
        };
        String notes = switch (category) {
            case LAPORAN -> "Rujukan: " + blankAsDash(b) + " | " + blankAsDash(n);
            case KEPUTUSAN -> "Hakim/Pegawai: " + blankAsDash(b) + " | " + blankAsDash(n);
            case CERAI -> "Pasangan: " + blankAsDash(a) + " | APPROVED_MAHKAMAH";
            case DENDA -> "Jumlah: " + blankAsDash(a) + " | Kes: " + blankAsDash(b) + " | " + blankAsDash(n);
        };

        if (category == Category.CERAI) {
            String spouseA = target;
            String spouseB = a;
            // The check above already ensures target is non-empty, so in practice this rejects
            // only an empty second spouse name.
            if (spouseA.isBlank() || spouseB.isBlank()) {
                setStatus("Cerai perlukan dua nama player terlibat.", 0xFF8080);
                return;
            }
            // Divorces go through the marriage payload with action "divorce" and an empty fourth
            // argument, not through the agency submit. The title and status value built above are
            // not sent.
            ClientPlayNetworking.send(new JpnRegisterMarriageC2SPayload("divorce", spouseA, spouseB, "", notes));
            setStatus("Permohonan cerai dihantar ke server Mahkamah.", 0xFFD38A);
            return;
        }

        ClientPlayNetworking.send(new AgencyServiceSubmitC2SPayload(AGENCY_MAHKAMAH, target, title, statusValue, notes));
        // The success status is set as soon as the payload is sent; nothing here waits for the
        // server.
        setStatus("Rekod " + categoryTitle() + " disimpan.", 0x9CFF9C);
    }

    private String blankAsDash(String value) {
        // Empty or whitespace-only parts print as "-" so the notes keep a fixed shape, e.g.
        // "Rujukan: - | -" when both LAPORAN extras are blank.
        return value == null || value.isBlank() ? "-" : value;
    }

    private void queryCategory() {
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            setStatus("Target pemain wajib diisi.", 0xFF8080);
            return;
        }
        String userFilter = filterBox.method_1882().trim();
        // The category tag always leads the filter. An empty filter sends "[CERAI]", and "abc"
        // under DENDA sends "[DENDA] abc", matching the tag submitCategory puts in front of
        // agency-submitted titles.
        String combinedFilter = userFilter.isEmpty() ? categoryTag() : categoryTag() + " " + userFilter;
        ClientPlayNetworking.send(new AgencyServiceQueryC2SPayload(AGENCY_MAHKAMAH, target, parsePage(), combinedFilter));
        // Clearing this lets the next frame apply whatever shared status is present, even if its
        // text equals the last one applied.
        appliedQueryStatus = "";
        setStatus("Muat rekod " + categoryTitle() + "...", 0x9CFF9C);
    }

    private void shiftPage(int delta) {
        // Clamps at 1 and queries again right away. Prev on page 1 stays at 1 but still sends a
        // query, and Next on unreadable text goes to page 2.
        int next = Math.max(1, parsePage() + delta);
        pageBox.method_1852(Integer.toString(next));
        queryCategory();
    }

    private int parsePage() {
        try {
            // Non-numeric or empty text throws and yields 1; zero or negative numbers are raised
            // to 1.
            return Math.max(1, Integer.parseInt(pageBox.method_1882().trim()));
        } catch (Exception ignored) {
            return 1;
        }
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        // Keeps the game running while the form is open.
        return false;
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
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xAA101010);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + panelHeight + 5, 0xAA171D1B);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + 20, 0xAA40302A);

        // Widgets draw over the fills and before the title and result text.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Mahkamah: " + categoryTitle()), left + (panelWidth / 2), top + 7, 0xFFFFFF);

        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Agency: " + AGENCY_MAHKAMAH + " | Rekod diasing ikut kategori",
                left, top + 138, panelWidth, 0xD8E6FF);

        String summary = AgencyServiceQueryClientState.summary();
        if (!summary.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, summary, left, top + 214, panelWidth, 0xBFE6FF);
        }
        // Result lines start at top + 226 and step by 10. The check lets lines at 226, 236 and 246
        // draw, so at most three appear before the back button at top + 254.
        int lineY = top + 226;
        for (String line : AgencyServiceQueryClientState.lines()) {
            if (lineY > top + 248) {
                break;
            }
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, lineY, panelWidth, 0xCFE8FF);
            lineY += 10;
        }
        // A shared status not yet applied replaces the local message once, so a locally set
        // message shown after it stays.
        String queryStatus = AgencyServiceQueryClientState.status();
        if (!queryStatus.isBlank() && !queryStatus.equals(appliedQueryStatus)) {
            appliedQueryStatus = queryStatus;
            setStatus(queryStatus, AgencyServiceQueryClientState.ok() ? 0x9CFF9C : 0xFF8080);
        }

        if (!status.isEmpty()) {
            // Status text sits below the back button, at top + 276.
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + 276, panelWidth, statusColor);
        }
    }

    /**
     * Init and render both use these helpers, so the fields and the painted panel share one
     * responsive size for the current window.
     */
    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }
}
