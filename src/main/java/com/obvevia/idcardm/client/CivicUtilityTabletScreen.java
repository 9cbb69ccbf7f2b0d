/*
 * One tablet screen serves the BOMBA and MPRK agencies and picks its layout from the agency code
 * given at construction. In MPRK mode it shows only buttons that open storage or submenu screens
 * or send trash actions, and each frame it draws the replies that MprkTrashClientState holds.
 * Every other code gets a service form. It fills the form from a template, sends submit and query
 * payloads, and each frame reads the records and status that AgencyServiceQueryClientState holds.
 * The shared query state is cleared when the screen is built and before each query, so results
 * from an earlier visit or page are not shown.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.AgencyServiceQueryC2SPayload;
import com.obvevia.idcardm.net.AgencyServiceSubmitC2SPayload;
import com.obvevia.idcardm.net.MprkTrashActionC2SPayload;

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
public final class CivicUtilityTabletScreen extends class_437 {
    @Environment(EnvType.CLIENT)
    public enum BombaSection {
        FIRE,
        SAFETY
    }

    private static final class_2960 ICON_BOMBA = class_2960.method_60655("idcardm", "textures/item/polis_tablet.png");
    private static final class_2960 ICON_MPRK = class_2960.method_60655("idcardm", "textures/item/hr_tablet.png");

    private static final int PANEL_WIDTH = 380;
    private static final int PANEL_HEIGHT = 340;
    private static final int MPRK_PANEL_WIDTH = 304;
    private static final int MPRK_PANEL_HEIGHT = 286;

    private final class_437 parent;
    private final String agencyCode;
    private final String agencyLabel;
    private final boolean bombaMode;
    private final boolean mprkMode;
    private final BombaSection bombaSection;

    private class_342 targetBox;
    private class_342 titleBox;
    private class_342 statusBox;
    private class_342 notesBox;
    private class_342 filterBox;
    private class_342 pageBox;
    private String status = "";
    private int statusColor = 0xE0E0A0;
    private String appliedQueryStatus = "";

    public CivicUtilityTabletScreen(class_437 parent, String agencyCode) {
        this(parent, agencyCode, BombaSection.FIRE);
    }

    public CivicUtilityTabletScreen(class_437 parent, String agencyCode, BombaSection bombaSection) {
        super(class_2561.method_43470("Civic Utility Tablet"));
        this.parent = parent;
        // Trimming and lowercasing makes "  BOMBA " match "bomba". A null code becomes "", which
        // turns on neither mode.
        this.agencyCode = agencyCode == null ? "" : agencyCode.trim().toLowerCase();
        this.bombaMode = "bomba".equals(this.agencyCode);
        this.mprkMode = "mprk".equals(this.agencyCode);
        // A null section falls back to FIRE, so later code never has to handle a null section.
        this.bombaSection = bombaSection == null ? BombaSection.FIRE : bombaSection;
        // Any code other than "bomba", including "" and unknown codes, gets the MPRK label and
        // later the trash-can template.
        this.agencyLabel = bombaMode ? "BOMBA" : "MPRK";
    }

    @Override
    protected void method_25426() {
        // Clearing here stops records or a status from an earlier screen or visit from showing
        // before this screen has queried anything.
        AgencyServiceQueryClientState.clear();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // The MPRK branch returns before any text box is created, so those fields stay null. For
        // that reason submitForm, queryRecords and shiftPage return at once in MPRK mode, and the
        // Tab handler checks mprkMode before it touches targetBox.
        if (mprkMode) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Buka Storan Khas"), button -> this.field_22787.method_1507(new MprkStorageScreen(this)))
                .method_46434(left, top + 46, panelWidth, 20)
                .method_46431());
            // The reply is not awaited here. It arrives later in MprkTrashClientState and is drawn
            // during render.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Status Inventori Khas"), button -> showMprkQuickStatus())
                .method_46434(left, top + 70, panelWidth, 20)
                .method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Clear Inventori Khas"), button -> clearMprkStorageInline())
                .method_46434(left, top + 94, panelWidth, 20)
                .method_46431());
            this.method_37063(class_4185.method_46430(ScreenUiHelper.opsButtonLabel("MPRK"), button -> this.field_22787.method_1507(new AgencyOpsSubmenuScreen(this, "mprk", "MPRK", true, true, false, true, false)))
                .method_46434(left, top + 126, panelWidth, 22)
                .method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), button -> this.method_25419())
                .method_46434(left, top + 258, panelWidth, 20)
                .method_46431());
            return;
        }

        this.targetBox = new class_342(this.field_22793, left, top + 58, panelWidth, 20, class_2561.method_43470("Target player"));
        ScreenUiHelper.attachPlayerNameAutocomplete(this.targetBox, this.field_22787);
        this.method_37063(this.targetBox);

        this.titleBox = new class_342(this.field_22793, left, top + 84, panelWidth, 20, class_2561.method_43470("Task title"));
        this.method_37063(this.titleBox);

        this.statusBox = new class_342(this.field_22793, left, top + 110, panelWidth, 20, class_2561.method_43470("Status"));
        this.method_37063(this.statusBox);

        this.notesBox = new class_342(this.field_22793, left, top + 136, panelWidth, 20, class_2561.method_43470("Notes / location"));
        this.method_37063(this.notesBox);

        int pageWidth = 70;
        // The filter box takes the row width minus the page box and an 8 px gap, with a floor of
        // 140. For a 380 panel that is 380 - 70 - 8 = 302.
        this.filterBox = new class_342(this.field_22793, left, top + 162, Math.max(140, panelWidth - pageWidth - 8), 20, class_2561.method_43471("screen.idcardm.common.filter"));
        this.method_37063(this.filterBox);
        this.pageBox = new class_342(this.field_22793, left + panelWidth - pageWidth, top + 162, pageWidth, 20, class_2561.method_43471("screen.idcardm.common.page"));
        // The page box starts at "1" so the first query asks for page one.
        this.pageBox.method_1852("1");
        this.method_37063(this.pageBox);

        // Three buttons share one row with 4 px gaps. For a 380 panel, (380 - 8) / 3 = 124. The
        // last button takes the remainder, 380 - 248 - 8 = 124, so the row ends flush with the
        // panel.
        int thirdWidth = Math.max(90, (panelWidth - 8) / 3);
        this.method_37063(class_4185.method_46430(class_2561.method_43470(primaryButtonLabel()), button -> applyPrimaryTemplate())
            .method_46434(left, top + 188, thirdWidth, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.services.submit"), button -> submitForm())
            .method_46434(left + thirdWidth + 4, top + 188, thirdWidth, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.services.query"), button -> queryRecords())
            .method_46434(left + thirdWidth * 2 + 8, top + 188, panelWidth - thirdWidth * 2 - 8, 20)
            .method_46431());

        int halfWidth = ScreenUiHelper.responsiveHalfWidth(panelWidth, 8);
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), button -> shiftPage(-1))
            .method_46434(left, top + 212, halfWidth, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), button -> shiftPage(1))
            .method_46434(left + halfWidth + 8, top + 212, halfWidth, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), button -> this.method_25419())
            .method_46434(left, top + 314, panelWidth, 20)
            .method_46431());
        // The template is applied once when the screen opens, so title and status already hold
        // values before the user presses anything.
        applyPrimaryTemplate();
        // Focus starts in the target box, which is the one field that submit and query require.
        this.method_48265(targetBox);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 258 = Tab: complete the target player name
        if (!mprkMode && keyCode == 258 && ScreenUiHelper.completePlayerName(targetBox, this.field_22787)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Title and status are overwritten every time this runs. Notes are filled only when blank, so
     * text the user typed there survives a template reapply.
     */
    private void applyPrimaryTemplate() {
        if (bombaMode) {
            if (bombaSection == BombaSection.SAFETY) {
                titleBox.method_1852("Pemeriksaan Keselamatan");
                statusBox.method_1852("INSPECTION");
                if (notesBox.method_1882().isBlank()) {
                    notesBox.method_1852("Pemeriksaan alat pemadam api / Fire Extinguisher, laluan kecemasan dan risiko bangunan/rumah.");
                }
                setStatus("Template BOMBA pemeriksaan dipilih.", 0x9CFF9C);
            } else {
                titleBox.method_1852("Respon Kebakaran");
                statusBox.method_1852("ON_SITE");
                if (notesBox.method_1882().isBlank()) {
                    notesBox.method_1852("Unit BOMBA dalam tindakan memadamkan api.");
                }
                setStatus("Template BOMBA kebakaran dipilih.", 0x9CFF9C);
            }
            return;
        }
        titleBox.method_1852("Kutipan Sampah (Trash Can)");
        statusBox.method_1852("PENDING");
        if (notesBox.method_1882().isBlank()) {
            notesBox.method_1852("Aduan tong sampah penuh. MPRK akan urus kutipan.");
        }
        setStatus("Template MPRK (trash can) dipilih.", 0x9CFF9C);
    }

    /**
     * The status message is set right after sending and does not wait for any server reply. Title,
     * status and notes may be empty, and only the target is checked.
     */
    private void submitForm() {
        if (mprkMode) {
            return;
        }
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            setStatus("Target player is required.", 0xFF8080);
            return;
        }
        ClientPlayNetworking.send(new AgencyServiceSubmitC2SPayload(agencyCode, target, titleBox.method_1882().trim(), statusBox.method_1882().trim(), notesBox.method_1882().trim()));
        setStatus("Service form submitted.", 0x9CFF9C);
    }

    /**
     * Both the shared query state and appliedQueryStatus are reset. The next server status is then
     * applied in render even if its text matches the previous reply.
     */
    private void queryRecords() {
        if (mprkMode) {
            return;
        }
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            setStatus("Target player is required.", 0xFF8080);
            return;
        }
        AgencyServiceQueryClientState.clear();
        appliedQueryStatus = "";
        ClientPlayNetworking.send(new AgencyServiceQueryC2SPayload(agencyCode, target, parsePage(), filterBox.method_1882().trim()));
        setStatus("Records requested...", 0x9CFF9C);
    }

    /**
     * The new page is written back into the box before the query, because queryRecords reads the
     * page through parsePage. From page 1 with delta -1, max(1, 0) = 1, so page 1 is simply
     * queried again.
     */
    private void shiftPage(int delta) {
        if (mprkMode) {
            return;
        }
        int page = parsePage();
        int next = Math.max(1, page + delta);
        pageBox.method_1852(Integer.toString(next));
        queryRecords();
    }

    /**
     * Any input that is not a valid int falls to 1, such as "", "abc" or "99999999999", which
     * overflows. Values below one are clamped, so "0" and "-3" both give 1.
     */
    private int parsePage() {
        try {
            return Math.max(1, Integer.parseInt(pageBox.method_1882().trim()));
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * The message is only stored here. Render draws it each frame, and a later query status from
     * the server can replace it.
     */
    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    private void showMprkQuickStatus() {
        // The action name is the whole request. The answer comes back through
        // MprkTrashClientState, not through this method.
        ClientPlayNetworking.send(new MprkTrashActionC2SPayload("status_storage"));
        setStatus("Meminta status inventori khas...", 0xBFE6FF);
    }

    private void clearMprkStorageInline() {
        ClientPlayNetworking.send(new MprkTrashActionC2SPayload("clear_storage"));
        setStatus("Permintaan clear inventori khas dihantar...", 0xF0D9A8);
    }

    /**
     * Closing goes back to the screen that opened this one rather than leaving the GUI. If the
     * client is null, nothing happens.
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
        // Layout is recomputed with the same helpers init uses, so the fills line up with the
        // widgets placed there.
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Three layered fills, each inset 2 px more than the last, form the panel's border and
        // body. The fourth fill is the header strip that runs down to top + 20.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight - 2, 0xAA0C1012);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight - 4, 0xCC182126);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight - 6, 0xDD243137);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 20, 0xDD2C4C5A);
        if (mprkMode) {
            // This backdrop spans top + 38 to top + 124 and sits behind the three storage buttons
            // placed at top + 46, 70 and 94.
            guiGraphics.method_25294(left, top + 38, left + panelWidth, top + 124, 0x5524332A);
        }
        // Widgets are drawn after the fills so they appear on top. The icon and header title come
        // after the widgets.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        // The full 12x12 texture is drawn at 12x12, with no scaling or cropping.
        guiGraphics.method_25290(bombaMode ? ICON_BOMBA : ICON_MPRK, left + 6, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470(headerTitle()), left + panelWidth / 2, top + 8, 0xFFFFFF);

        if (bombaMode && bombaSection == BombaSection.SAFETY) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Tip: audit alat pemadam api ikut mod Fire Extinguisher pada lokasi.", left, top + 28, panelWidth, 0xE5D9BF);
        }

        if (mprkMode) {
            ScreenUiHelper.drawClampedText(guiGraphics, this.field_22793, "MPRK Quick Clear", left, top + 28, panelWidth, 0xC8E8FF);
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Status dan clear inventori khas akan dipaparkan dalam tablet ini.", left + 8, top + 156, panelWidth - 16, 0xE0E0E0);
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Ops staff ada dalam [Dashboard Duty MPRK].", left + 8, top + 168, panelWidth - 16, 0xE0E0E0);
            // The trash summary and trash status come from shared state that the replies to the
            // MPRK actions update. A blank value draws nothing. The status uses its own ok flag to
            // pick the success or failure color.
            if (!MprkTrashClientState.summary().isBlank()) {
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, MprkTrashClientState.summary(), left + 8, top + 194, panelWidth - 16, 0xBFE6FF);
            }
            if (!MprkTrashClientState.status().isBlank()) {
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, MprkTrashClientState.status(), left + 8, top + 208, panelWidth - 16, MprkTrashClientState.ok() ? 0x9CFF9C : 0xFF9090);
            }
            if (!status.isEmpty()) {
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + 240, panelWidth, statusColor);
            }
            // MPRK mode stops here, so the agency query state is never drawn in this mode.
            return;
        }

        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, bombaMode ? bombaGuideText() : "Fungsi utama: buang sampah (trash can) dan rekod aduan.", left, top + 34, panelWidth, 0xC8D6FF);

        String summary = AgencyServiceQueryClientState.summary();
        if (!summary.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, summary, left, top + 238, panelWidth, 0xBFE6FF);
        }

        // Record lines are drawn every 10 px from top + 250, and the loop stops once lineY passes
        // top + 290. At most five lines show, at 250, 260, 270, 280 and 290, whatever the list
        // holds.
        int lineY = top + 250;
        for (String line : AgencyServiceQueryClientState.lines()) {
            if (lineY > top + 290) {
                break;
            }
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, lineY, panelWidth, 0xCFE8FF);
            lineY += 10;
        }

        String queryStatus = AgencyServiceQueryClientState.status();
        if (!queryStatus.isBlank() && !queryStatus.equals(appliedQueryStatus)) {
            // A new status in the query state replaces the local message once, so a server reply
            // replaces "Records requested...".
            appliedQueryStatus = queryStatus;
            setStatus(queryStatus, AgencyServiceQueryClientState.ok() ? 0x9CFF9C : 0xFF8080);
        }

        // The local status sits at top + 302, just above the back button at top + 314.
        if (!status.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + 302, panelWidth, statusColor);
        }
    }

    /**
     * MPRK mode starts from a smaller base size. The helper then fits either base to the current
     * window.
     */
    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, mprkMode ? MPRK_PANEL_WIDTH : PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, mprkMode ? MPRK_PANEL_HEIGHT : PANEL_HEIGHT);
    }

    private String headerTitle() {
        if (bombaMode) {
            return bombaSection == BombaSection.SAFETY ? "BOMBA - Pemeriksaan Keselamatan" : "BOMBA - Kebakaran";
        }
        return agencyLabel + " Utility Tablet";
    }

    private String bombaGuideText() {
        return bombaSection == BombaSection.SAFETY
            ? "Fokus: pemeriksaan keselamatan bangunan dan rumah."
            : "Fokus: respon kebakaran dan tindakan pemadaman.";
    }

    /**
     * The first button's label matches the template that applyPrimaryTemplate fills for the same
     * mode and section.
     */
    private String primaryButtonLabel() {
        if (bombaMode) {
            return bombaSection == BombaSection.SAFETY ? "Template Pemeriksaan" : "Template Kebakaran";
        }
        return "Trash Can";
    }
}
