/*
 * Builds one panel for a chosen Category, with a target box, two category-specific fields, a notes
 * box, filter and page boxes, and buttons that send either an AgencyServiceSubmitC2SPayload or an
 * AgencyServiceQueryC2SPayload, both under the service key "penjara". Submit packs the fields into
 * a tagged title, a fixed status value and one notes string. Query puts the same title tag at the
 * front of the filter, so the filter carries the prefix that submit writes into titles. Results
 * live in AgencyServiceQueryClientState, which queryCategory clears and method_25394 reads every
 * frame. The status line and appliedQueryStatus together decide which message shows at the bottom.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.AgencyServiceQueryC2SPayload;
import com.obvevia.idcardm.net.AgencyServiceSubmitC2SPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class PenjaraCategoryScreen extends class_437 {
    /**
     * Category picks the field labels, the title tag, the submitted status value and the header
     * text. The constructor turns a null category into TAHANAN, so every later comparison can
     * treat "not TAHANAN" as IKAT_JAMIN.
     */
    @Environment(EnvType.CLIENT)
    public enum Category {
        TAHANAN,
        IKAT_JAMIN
    }

    /**
     * These are base sizes passed to the responsive helpers, but widget offsets are fixed to the
     * full width: the filter (302) plus an 8 gap plus the page box (70) ends at 380, as does the
     * button row (122+6+122+6+58+8+58).
     */
    private static final int PANEL_WIDTH = 380;
    private static final int PANEL_HEIGHT = 286;

    private final class_437 parent;
    private final Category category;

    private class_342 targetBox;
    private class_342 fieldABox;
    private class_342 fieldBBox;
    private class_342 notesBox;
    private class_342 filterBox;
    private class_342 pageBox;

    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Holds the last shared status copied into status. It is reset to "" before each query, so a
     * reply with the same text as an earlier one is still shown.
     */
    private String appliedQueryStatus = "";

    public PenjaraCategoryScreen(class_437 parent, Category category) {
        super(class_2561.method_43470("Penjara"));
        this.parent = parent;
        this.category = category == null ? Category.TAHANAN : category;
    }

    @Override
    protected void method_25426() {
        // Uses the same left and top as method_25394 so the widgets line up with the panel fills
        // drawn there; the rows sit 26 px apart at top+30, 56, 82 and 108.
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        this.targetBox = new class_342(this.field_22793, left, top + 30, panelWidth, 20, class_2561.method_43470("Target pemain"));
        ScreenUiHelper.attachPlayerNameAutocomplete(this.targetBox, this.field_22787);
        this.method_37063(targetBox);

        this.fieldABox = new class_342(this.field_22793, left, top + 56, panelWidth, 20, class_2561.method_43470(fieldALabel()));
        // Passing the label text to method_47404 as well means an empty box still shows which
        // value belongs in it.
        this.fieldABox.method_47404(class_2561.method_43470(fieldALabel()));
        this.method_37063(fieldABox);

        this.fieldBBox = new class_342(this.field_22793, left, top + 82, panelWidth, 20, class_2561.method_43470(fieldBLabel()));
        this.fieldBBox.method_47404(class_2561.method_43470(fieldBLabel()));
        // fieldBBox gets the same player-name autocomplete as targetBox.
        ScreenUiHelper.attachPlayerNameAutocomplete(this.fieldBBox, this.field_22787);
        this.method_37063(fieldBBox);

        this.notesBox = new class_342(this.field_22793, left, top + 108, panelWidth, 20, class_2561.method_43470("Nota"));
        this.notesBox.method_47404(class_2561.method_43470(notesLabel()));
        this.method_37063(notesBox);

        this.filterBox = new class_342(this.field_22793, left, top + 160, 302, 20, class_2561.method_43471("screen.idcardm.common.filter"));
        this.method_37063(filterBox);
        this.pageBox = new class_342(this.field_22793, left + 310, top + 160, 70, 20, class_2561.method_43471("screen.idcardm.common.page"));
        // The page box starts at "1"; parsePage maps any unreadable content back to 1.
        this.pageBox.method_1852("1");
        this.method_37063(pageBox);

        this.method_37063(class_4185.method_46430(class_2561.method_43470(submitLabel()), b -> submitCategory())
            .method_46434(left, top + 186, 122, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Semak Rekod"), b -> queryCategory())
            .method_46434(left + 128, top + 186, 122, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1))
            .method_46434(left + 256, top + 186, 58, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1))
            .method_46434(left + 322, top + 186, 58, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
            .method_46434(left, top + 254, panelWidth, 20)
            .method_46431());

        this.method_48265(targetBox);
    }

    /**
     * Only the target is required; blank fields become "-" through blankAsDash. Example with
     * TAHANAN, fieldA "case 12", fieldB empty and notes "x": the title is "[TAHANAN] case 12", the
     * status is "DETAINED" and the notes are "Tempoh/Status: - | x".
     */
    private void submitCategory() {
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            setStatus("Target pemain wajib diisi.", 0xFF8080);
            return;
        }

        String title;
        String statusValue;
        String notes;

        // The IKAT_JAMIN branch has the same structure but sends "BAIL_APPROVED" and starts the
        // notes with "Penjamin: ".
        if (category == Category.TAHANAN) {
            title = "[TAHANAN] " + blankAsDash(fieldABox.method_1882().trim());
            statusValue = "DETAINED";
            notes = "Tempoh/Status: " + blankAsDash(fieldBBox.method_1882().trim()) + " | " + blankAsDash(notesBox.method_1882().trim());
        } else {
            title = "[IKAT_JAMIN] " + blankAsDash(fieldABox.method_1882().trim());
            statusValue = "BAIL_APPROVED";
            notes = "Penjamin: " + blankAsDash(fieldBBox.method_1882().trim()) + " | " + blankAsDash(notesBox.method_1882().trim());
        }

        ClientPlayNetworking.send(new AgencyServiceSubmitC2SPayload(
            "penjara",
            target,
            title,
            statusValue,
            notes
        ));
        // Reports only that the request was sent. A later new non-blank status from
        // AgencyServiceQueryClientState replaces this message in method_25394.
        setStatus("Rekod penjara dihantar.", 0x9CFF9C);
    }

    /**
     * Needs a non-blank target, like submit. The filter always starts with the category tag: a
     * blank user filter with IKAT_JAMIN sends "[IKAT_JAMIN]", and "abc" sends "[IKAT_JAMIN] abc".
     */
    private void queryCategory() {
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            setStatus("Target pemain wajib diisi.", 0xFF8080);
            return;
        }

        String userFilter = filterBox.method_1882().trim();
        String prefix = category == Category.TAHANAN ? "[TAHANAN]" : "[IKAT_JAMIN]";
        String filter = userFilter.isBlank() ? prefix : (prefix + " " + userFilter);
        // Clearing the shared state and appliedQueryStatus before sending stops lines from an
        // earlier query from showing under the new request, and lets the new reply's status apply
        // even if its text matches the old one.
        AgencyServiceQueryClientState.clear();
        appliedQueryStatus = "";
        ClientPlayNetworking.send(new AgencyServiceQueryC2SPayload(
            "penjara",
            target,
            parsePage(),
            filter
        ));
        setStatus("Muat rekod penjara...", 0x9CFF9C);
    }

    /**
     * Clamps at 1 and writes the result back into the box before querying. For example, Prev on
     * page 1 gives max(1, 0) = 1 and sends page 1 again, and a box holding "abc" reads as 1, so
     * Next moves to page 2.
     */
    private void shiftPage(int delta) {
        int next = Math.max(1, parsePage() + delta);
        pageBox.method_1852(Integer.toString(next));
        queryCategory();
    }

    /**
     * Any exception, such as from non-numeric text or a value past the int range, falls back to 1,
     * and zero or negative numbers are raised to 1.
     */
    private int parsePage() {
        try {
            return Math.max(1, Integer.parseInt(pageBox.method_1882().trim()));
        } catch (Exception ignored) {
            return 1;
        }
    }

    private String fieldALabel() {
        return category == Category.TAHANAN ? "Kes / Sebab tahan" : "Jumlah ikat jamin (BS coin)";
    }

    private String fieldBLabel() {
        return category == Category.TAHANAN ? "Tempoh tahanan" : "Nama penjamin";
    }

    private String notesLabel() {
        return category == Category.TAHANAN ? "Catatan tahanan" : "Catatan ikat jamin";
    }

    private String submitLabel() {
        return category == Category.TAHANAN ? "Daftar Tahanan" : "Lulus Ikat Jamin";
    }

    private String blankAsDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    /**
     * Switches back to the parent screen through field_22787 only when that is non-null; otherwise
     * the call does nothing.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public boolean shouldBlurBackground() {
        return false;
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xAA101010);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + panelHeight + 5, 0xAA171C20);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + 20, 0xAA5A3B24);

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(
            this.field_22793,
            class_2561.method_43470(category == Category.TAHANAN ? "Penjara: Tahanan" : "Penjara: Ikat Jamin"),
            left + panelWidth / 2,
            top + 7,
            0xFFFFFF
        );

        ScreenUiHelper.drawClampedSmallText(
            guiGraphics,
            this.field_22793,
            category == Category.TAHANAN
                ? "Rekod tahanan dan status semasa."
                : "Kelulusan ikat jamin menggunakan BS coin.",
            left,
            top + 138,
            panelWidth,
            0xD8E6FF
        );

        String summary = AgencyServiceQueryClientState.summary();
        if (!summary.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, summary, left, top + 214, panelWidth, 0xBFE6FF);
        }

        // Lines start at top+226 and step by 10, stopping once past top+248, so at most three
        // lines are drawn (226, 236, 246), above the back button at top+254.
        int lineY = top + 226;
        for (String line : AgencyServiceQueryClientState.lines()) {
            if (lineY > top + 248) {
                break;
            }
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, lineY, panelWidth, 0xCFE8FF);
            lineY += 10;
        }
        // A non-blank shared status replaces the local status only when it differs from the last
        // one shown, so a later local message stays visible.
        String sharedStatus = AgencyServiceQueryClientState.status();
        if (!sharedStatus.isBlank() && !sharedStatus.equals(appliedQueryStatus)) {
            appliedQueryStatus = sharedStatus;
            // The shared ok() flag picks green for success and red otherwise.
            setStatus(sharedStatus, AgencyServiceQueryClientState.ok() ? 0x9CFF9C : 0xFF8080);
        }

        // status stays empty until the first setStatus, so no message line is drawn before any
        // action.
        if (!status.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + 276, panelWidth, statusColor);
        }
    }

    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }
}
