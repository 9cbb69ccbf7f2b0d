/*
 * Gives a client-side form for logging a masjid activity against a named player and for paging
 * through stored records. Saving checks the target and activity fields and sends a submit payload
 * tagged "masjid". The check button and the prev/next buttons send a query payload with the
 * target, page and filter. Replies are read on every draw from AgencyServiceQueryClientState,
 * which widget setup clears first. The bottom status line shows either a message set here or the
 * newest non-blank status from that shared state, with appliedQueryStatus keeping track of which
 * one was copied in last.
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

@Environment(EnvType.CLIENT)
public final class MasjidActivityScreen extends class_437 {
    /**
     * The panel size is used both for widget positions in method_25426 and for the fills in
     * method_25394, so both places must use these same constants.
     */
    private static final int PANEL_WIDTH = 332;
    private static final int PANEL_HEIGHT = 286;
    private static final class_2960 ICON_MASJID = class_2960.method_60655("idcardm", "textures/item/masjid_tablet.png");
    /**
     * The screen reopened by method_25419, so closing returns to it instead of clearing the
     * screen.
     */
    private final class_437 parent;
    private class_342 targetBox;
    private class_342 activityBox;
    private class_342 notesBox;
    private class_342 filterBox;
    /**
     * Holds the page number as text; parsePage turns anything that is not a number of at least 1
     * into 1.
     */
    private class_342 pageBox;
    /**
     * An empty string means no status line is drawn.
     */
    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Set to empty by query, so the shared status is copied in again on the next draw even if its
     * text has not changed.
     */
    private String appliedQueryStatus = "";

    public MasjidActivityScreen(class_437 parent) {
        super(class_2561.method_43470("Rekod Aktiviti Masjid"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Clears the shared query state before any widget exists, so the summary and lines drawn
        // below come from queries sent from this screen.
        AgencyServiceQueryClientState.clear();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        targetBox = new class_342(this.field_22793, left, top + 34, PANEL_WIDTH, 20, class_2561.method_43470("Target player"));
        targetBox.method_47404(class_2561.method_43470("Nama player (contoh: Abu)"));
        ScreenUiHelper.attachPlayerNameAutocomplete(targetBox, this.field_22787);
        this.method_37063(targetBox);

        activityBox = new class_342(this.field_22793, left, top + 58, PANEL_WIDTH, 20, class_2561.method_43470("Aktiviti"));
        activityBox.method_47404(class_2561.method_43470("Contoh: Majlis ilmu / Tilawah / Solat berjemaah"));
        this.method_37063(activityBox);

        notesBox = new class_342(this.field_22793, left, top + 82, PANEL_WIDTH, 20, class_2561.method_43470("Catatan"));
        notesBox.method_47404(class_2561.method_43470("Nota ringkas RP"));
        this.method_37063(notesBox);

        // The filter box is PANEL_WIDTH - 74 = 258 wide, and the page box starts at left + 266,
        // which leaves an 8 pixel gap between them.
        filterBox = new class_342(this.field_22793, left, top + 116, PANEL_WIDTH - 74, 20, class_2561.method_43470("Filter rekod"));
        this.method_37063(filterBox);
        pageBox = new class_342(this.field_22793, left + PANEL_WIDTH - 66, top + 116, 66, 20, class_2561.method_43470("Page"));
        pageBox.method_1852("1");
        this.method_37063(pageBox);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Simpan Aktiviti"), b -> submit())
            .method_46434(left, top + 142, PANEL_WIDTH, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Semak Rekod"), b -> query())
            .method_46434(left, top + 166, PANEL_WIDTH, 20)
            .method_46431());
        // The prev and next buttons each get the helper's half width, and the second one is
        // shifted right by half + 8 to match the 8 pixel gap passed in.
        int half = ScreenUiHelper.responsiveHalfWidth(PANEL_WIDTH, 8);
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1))
            .method_46434(left, top + 190, half, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1))
            .method_46434(left + half + 8, top + 190, half, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
            .method_46434(left, top + 256, PANEL_WIDTH, 20)
            .method_46431());
        this.method_48265(targetBox);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 258 is the Tab key: complete the player name in the target box
        if (keyCode == 258 && ScreenUiHelper.completePlayerName(targetBox, this.field_22787)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Only the target and the activity are required after trimming; the notes may be empty. The
     * status string "OPEN" is fixed for every submission.
     */
    private void submit() {
        String target = targetBox.method_1882().trim();
        String activity = activityBox.method_1882().trim();
        if (target.isEmpty() || activity.isEmpty()) {
            setStatus("Target dan aktiviti wajib diisi.", 0xFF8080);
            return;
        }
        // The success status below is set as soon as the packet is sent, before any reply; a
        // new non-blank reply status replaces it on the next draw.
        ClientPlayNetworking.send(new AgencyServiceSubmitC2SPayload("masjid", target, activity, "OPEN", notesBox.method_1882().trim()));
        setStatus("Rekod aktiviti dihantar.", 0x9CFF9C);
    }

    /**
     * Sends no matter what the fields hold: a blank target or a blank filter still goes out, and
     * the page always comes from parsePage, so it is at least 1.
     */
    private void query() {
        ClientPlayNetworking.send(new AgencyServiceQueryC2SPayload("masjid", targetBox.method_1882().trim(), parsePage(), filterBox.method_1882().trim()));
        appliedQueryStatus = "";
        setStatus("Muat rekod masjid...", 0x9CFF9C);
    }

    /**
     * Writes the new page back into the box before query runs, because query reads the page from
     * the box again. For example, page "3" with delta -1 gives 2, and page "1" with delta -1 gives
     * max(1, 0) = 1, so page 1 is queried again.
     */
    private void shiftPage(int delta) {
        int next = Math.max(1, parsePage() + delta);
        pageBox.method_1852(Integer.toString(next));
        query();
    }

    /**
     * "abc" throws and gives 1, while "0" and "-5" parse but are raised to 1 by Math.max.
     */
    private int parsePage() {
        try {
            return Math.max(1, Integer.parseInt(pageBox.method_1882().trim()));
        } catch (Exception ignored) {
            return 1;
        }
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    /**
     * Does nothing if there is no client.
     */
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
        // Later fills paint over earlier ones: an outer border 6 pixels out, an inner body 5
        // pixels out, then a header strip from top - 5 down to top + 20.
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, 0xAA101010);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT + 5, 0xAA191D1A);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, 0xAA29543F);
        // The widgets are drawn after the fills so they appear on top of the panel.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(ICON_MASJID, left + 6, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        // left + 166 is PANEL_WIDTH / 2, so the title is centred on the panel.
        guiGraphics.method_25300(this.field_22793, "Rekod Aktiviti Masjid", left + 166, top + 8, 0xFFFFFF);
        guiGraphics.method_51433(this.field_22793, "Form ringkas: target + aktiviti + catatan.", left, top + 22, 0xC8D6FF, false);
        String summary = AgencyServiceQueryClientState.summary();
        if (!summary.isBlank()) {
            ScreenUiHelper.drawClampedText(guiGraphics, this.field_22793, summary, left, top + 214, PANEL_WIDTH, 0xBFE6FF);
        }
        // The lines start at top + 226 and step by 10, and the loop stops once y passes top + 248.
        // That allows at most three lines, at 226, 236 and 246, which keeps them above the back
        // button at top + 256.
        int lineY = top + 226;
        for (String line : AgencyServiceQueryClientState.lines()) {
            if (lineY > top + 248) {
                break;
            }
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, lineY, PANEL_WIDTH, 0xCFE8FF);
            lineY += 10;
        }
        String queryStatus = AgencyServiceQueryClientState.status();
        if (!queryStatus.isBlank() && !queryStatus.equals(appliedQueryStatus)) {
            // A new non-blank status in the shared state is copied in once, so a message set
            // locally afterwards, such as the validation message from submit, stays.
            appliedQueryStatus = queryStatus;
            setStatus(queryStatus, AgencyServiceQueryClientState.ok() ? 0x9CFF9C : 0xFF8080);
        }
        // Drawn at top + 278, the last row inside PANEL_HEIGHT 286.
        if (!status.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + 278, PANEL_WIDTH, statusColor);
        }
    }
}
