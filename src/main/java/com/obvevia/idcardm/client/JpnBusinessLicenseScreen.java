/*
 * Builds a client screen that sends a business license registration request and pages through the
 * target player's business records. The register button checks the inputs and then sends
 * JpnRegisterBusinessLicenseC2SPayload. The query, previous and next buttons each clear
 * DatabaseRecordPageClientState and then send a "business" DatabaseRecordPageC2SPayload. Every
 * frame, method_25394 reads that shared state's summary, lines and status. The local status line
 * is shared between this screen's own messages and replies from the shared state, and
 * appliedQueryStatus decides when a reply overrides it.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.DatabaseRecordPageC2SPayload;
import com.obvevia.idcardm.net.JpnRegisterBusinessLicenseC2SPayload;

import java.time.LocalDate;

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
public final class JpnBusinessLicenseScreen extends class_437 {
    /**
     * Panel size is used both when placing widgets and when drawing the panel fills, so a change
     * here moves both together.
     */
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 320;
    private static final class_2960 ICON_JPN = class_2960.method_60655("idcardm", "textures/gui/logo_jpn.png");

    private final class_437 parent;
    private class_342 targetBox;
    private class_342 businessNameBox;
    private class_342 detailBox;
    private class_342 registrationDateBox;
    private class_342 filterBox;
    private class_342 pageBox;
    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Holds the last shared status copied into the status line; it is reset to empty on every
     * query so that a reply carrying the same text as the previous one is still shown.
     */
    private String appliedQueryStatus = "";

    public JpnBusinessLicenseScreen(class_437 parent) {
        super(class_2561.method_43470("JPN - Lesen Perniagaan"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Clears records left by an earlier query, so method_25394 draws no rows until a reply for
        // this screen arrives.
        DatabaseRecordPageClientState.clear();
        // Uses the same helper calls as method_25394, so the widgets land inside the drawn panel.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        // Rows sit 24 pixels apart: 34, 58, 82, 106, 130, 154 and 178 from the top, which leaves
        // top+202 to top+274 for records and top+294 for the back button.
        targetBox = new class_342(this.field_22793, left, top + 34, PANEL_WIDTH, 20, class_2561.method_43470("Target player"));
        ScreenUiHelper.attachPlayerNameAutocomplete(targetBox, this.field_22787);
        this.method_37063(targetBox);

        businessNameBox = new class_342(this.field_22793, left, top + 58, PANEL_WIDTH, 20, class_2561.method_43470("Nama perniagaan"));
        this.method_37063(businessNameBox);

        detailBox = new class_342(this.field_22793, left, top + 82, PANEL_WIDTH, 20, class_2561.method_43470("Detail niaga (max 35 perkataan)"));
        detailBox.method_1880(256);
        detailBox.method_47404(class_2561.method_43470("Contoh: Kedai runcit komuniti, jual barang asas harian."));
        this.method_37063(detailBox);

        registrationDateBox = new class_342(this.field_22793, left, top + 106, 176, 20, class_2561.method_43470("Tarikh daftar lesen"));
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which matches the placeholder below.
        registrationDateBox.method_1852(LocalDate.now().toString());
        registrationDateBox.method_47404(class_2561.method_43470("yyyy-MM-dd"));
        this.method_37063(registrationDateBox);

        filterBox = new class_342(this.field_22793, left, top + 130, 286, 20, class_2561.method_43470("Filter records"));
        this.method_37063(filterBox);

        // Sits right of the filter box: 286 wide plus an 8 pixel gap puts it at 294, and 294 + 66
        // fills the 360 panel width.
        pageBox = new class_342(this.field_22793, left + 294, top + 130, 66, 20, class_2561.method_43470("Page"));
        pageBox.method_1852("1");
        this.method_37063(pageBox);

        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Daftar Lesen Perniagaan"), b -> this.registerBusinessLicense())
                        .method_46434(left, top + 154, 174, 20).method_46431()
        );

        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Query Rekod Perniagaan"), b -> this.queryBusinessRecords())
                        .method_46434(left + 186, top + 154, 174, 20).method_46431()
        );

        this.method_37063(
                class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> this.shiftPage(-1))
                        .method_46434(left, top + 178, 174, 20).method_46431()
        );

        this.method_37063(
                class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> this.shiftPage(1))
                        .method_46434(left + 186, top + 178, 174, 20).method_46431()
        );

        this.method_37063(
                class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
                        .method_46434(left, top + 294, PANEL_WIDTH, 20).method_46431()
        );
        this.method_48265(targetBox);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 258 = Tab: complete the player name in the target box
        if (keyCode == 258 && ScreenUiHelper.completePlayerName(targetBox, this.field_22787)) {
            // Returning true consumes the key, so the default handling does not run once a name
            // was completed.
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Checks run in order and stop at the first failure: empty target or business name, then a
     * detail over 35 words; an empty date is then replaced with today's date.
     */
    private void registerBusinessLicense() {
        String target = targetBox.method_1882().trim();
        String businessName = businessNameBox.method_1882().trim();
        String detail = detailBox.method_1882().trim();
        String registrationDate = registrationDateBox.method_1882().trim();
        if (target.isEmpty() || businessName.isEmpty()) {
            this.setStatus("Nama player dan nama perniagaan wajib diisi.", 0xFF8080);
            return;
        }
        // For example, "Kedai runcit komuniti, jual barang asas harian." counts 7 words and
        // passes, a 36-word detail is rejected, and an empty detail counts 0 and is sent as-is.
        int wordCount = countWords(detail);
        if (wordCount > 35) {
            this.setStatus("Detail niaga maksimum 35 perkataan.", 0xFF8080);
            return;
        }
        if (registrationDate.isEmpty()) {
            registrationDate = LocalDate.now().toString();
            registrationDateBox.method_1852(registrationDate);
        }
        String documentNumber = "";
        ClientPlayNetworking.send(new JpnRegisterBusinessLicenseC2SPayload(
                target,
                businessName,
                documentNumber,
                registrationDate,
                detail
        ));
        // Only reports that the packet went out; any server result is not shown by this method.
        this.setStatus("Permintaan daftar lesen perniagaan dihantar.", 0x9CFF9C);
    }

    private void queryBusinessRecords() {
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            this.setStatus("Sila isi target player untuk query.", 0xFF8080);
            return;
        }
        // Clearing both the records and appliedQueryStatus before sending means the next non-blank
        // shared status is always applied, even if its text matches the last one.
        DatabaseRecordPageClientState.clear();
        appliedQueryStatus = "";
        ClientPlayNetworking.send(new DatabaseRecordPageC2SPayload(
                "business",
                target,
                this.parsePage(),
                filterBox.method_1882().trim()
        ));
        this.setStatus("Business records requested...", 0x9CFF9C);
    }

    private void shiftPage(int delta) {
        int page = this.parsePage();
        // The page is clamped at 1, so "Prev" on page 1 keeps 1 but still runs a new query; an
        // unreadable page box counts as 1, so "Next" then gives 2.
        int next = Math.max(1, page + delta);
        pageBox.method_1852(Integer.toString(next));
        queryBusinessRecords();
    }

    /**
     * Values below 1, such as "0" or "-3", become 1; text that is not an int, such as "abc" or a
     * number too large for int, throws and also gives 1.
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
     * Splits on runs of whitespace after trimming, so " a  b\tc " gives 3. The blank check is
     * needed because splitting an empty string yields one empty element, which would count as 1.
     */
    private int countWords(String text) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        return text.trim().split("\\s+").length;
    }

    @Override
    public void method_25419() {
        // With no client set, nothing happens and this screen stays open.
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
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // Three fills stack: a dark outer border 6 pixels out, the body 5 pixels out, then a
        // header band from top-5 to top+20.
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, 0xAA101010);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT + 5, 0xAA191D1A);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, 0xAA234A35);
        // Widgets are drawn after the fills so they sit on top, and the icon and texts follow so
        // they sit above the widgets.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(ICON_JPN, left + 6, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_25300(this.field_22793, "JPN - Lesen Perniagaan (Simple)", left + PANEL_WIDTH / 2, top + 8, 0xFFFFFF);
        guiGraphics.method_51433(this.field_22793, "Isi: Nama player, Nama perniagaan, Detail niaga (max 35 perkataan).", left, top + 22, 0xC8D6FF, false);

        String summary = DatabaseRecordPageClientState.summary();
        if (!summary.isBlank()) {
            guiGraphics.method_51433(this.field_22793, summary, left, top + 202, 0xBFE6FF, false);
        }
        // Record rows start at top+214 and step by 10 up to top+274, so at most 7 lines show and
        // any further lines are not drawn.
        int lineY = top + 214;
        for (String line : DatabaseRecordPageClientState.lines()) {
            if (lineY > top + 274) break;
            guiGraphics.method_51433(this.field_22793, line, left, lineY, 0xCFE8FF, false);
            lineY += 10;
        }
        // A new non-blank shared status replaces this screen's own status once: green when ok, red
        // otherwise.
        String sharedStatus = DatabaseRecordPageClientState.status();
        if (!sharedStatus.isBlank() && !sharedStatus.equals(appliedQueryStatus)) {
            appliedQueryStatus = sharedStatus;
            this.setStatus(
                    sharedStatus,
                    DatabaseRecordPageClientState.ok() ? 0x9CFF9C : 0xFF8080
            );
        }

        // Fixed footer line at top+282, below the last possible record row.
        guiGraphics.method_51433(this.field_22793, "Akses: role JPN.", left, top + 282, 0xA0A0A0, false);
        if (!status.isEmpty()) {
            guiGraphics.method_51433(this.field_22793, status, left, top + 306, statusColor, false);
        }
    }
}
