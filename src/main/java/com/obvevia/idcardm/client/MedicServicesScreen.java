/*
 * Provides a client-only screen for the "jkrk" agency with two layouts, fixed at construction by
 * operationMode. The record layout submits a service form and requests pages of records. The
 * operation layout sends a named medic operation for a target player. method_25426 builds the
 * widgets for both layouts once, at shared positions, and updateModeUi then sets the flags that
 * split them by mode. Buttons validate the input, send a C2S payload through ClientPlayNetworking
 * and store a local status line. method_25394 then reads AgencyServiceQueryClientState on each
 * frame for the summary, the record lines and any new shared status.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.AgencyServiceQueryC2SPayload;
import com.obvevia.idcardm.net.AgencyServiceSubmitC2SPayload;
import com.obvevia.idcardm.net.MedicOperationC2SPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class MedicServicesScreen extends class_437 {
    /**
     * Requested panel sizes for each layout. panelWidth and panelHeight pass them to
     * ScreenUiHelper together with the screen size, and use what it returns rather than these
     * numbers directly.
     */
    private static final int RECORD_PANEL_WIDTH = 380;
    private static final int RECORD_PANEL_HEIGHT = 376;
    private static final int OP_PANEL_WIDTH = 320;
    private static final int OP_PANEL_HEIGHT = 248;
    /**
     * Icon drawn at 12 by 12 pixels in the header band by method_25394.
     */
    private static final class_2960 ICON_MEDIC = class_2960.method_60655("idcardm", "textures/item/medic_tablet.png");

    private final class_437 parent;
    /**
     * Trimmed in the constructor, and null becomes "". method_25426 copies it into targetBox only
     * when it is not blank.
     */
    private final String initialTargetName;
    /**
     * When true, method_25426 passes false to targetBox.method_1888, so the preset target cannot
     * be edited.
     */
    private final boolean targetLocked;
    /**
     * Shown in the header beside the target name only when both this and the targetBox text are
     * non-blank.
     */
    private final String targetSource;
    /**
     * Nothing in the class reassigns these fields. validateAgencyOnly compares the code against
     * "jkrk", so every action passes that check while it keeps its initial value.
     */
    private String selectedAgencyCode = "jkrk";
    private String selectedAgencyLabel = "JKRK";

    private class_342 targetBox;
    private class_342 titleBox;
    private class_342 statusBox;
    private class_342 notesBox;
    private class_342 filterBox;
    private class_342 pageBox;
    private class_342 scaleValueBox;

    private class_4185 submitButton;
    private class_4185 queryButton;
    private class_4185 prevButton;
    private class_4185 nextButton;
    private class_4185 modeButton;
    private class_4185 applyHeightButton;
    private class_4185 resetScaleButton;
    private class_4185 setScaleButton;
    private class_4185 healButton;

    /**
     * Message and colour drawn at statusLineY when the message is not empty. setStatus writes both
     * fields together.
     */
    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Last shared status text already copied into status. It stops method_25394 from reapplying
     * the same text on every frame, which would wipe out later local messages.
     */
    private String appliedQueryStatus = "";
    /**
     * Final, so the layout never switches while the screen is open. Sizes, positions, flags and
     * drawing all branch on it.
     */
    private final boolean operationMode;
    /**
     * Index of the first visible wrapped record line. The scroll handler keeps it at 0 or above,
     * and method_25394 caps it at maxScroll.
     */
    private int listScroll = 0;

    /**
     * Opens the record layout with an empty, editable target.
     */
    public MedicServicesScreen(class_437 parent) {
        this(parent, false, "", false, "");
    }

    public MedicServicesScreen(class_437 parent, boolean operationMode) {
        this(parent, operationMode, "", false, "");
    }

    /**
     * Null strings become "" so later isBlank calls cannot fail, and non-null values are trimmed.
     */
    public MedicServicesScreen(class_437 parent, boolean operationMode, String initialTargetName, boolean targetLocked, String targetSource) {
        super(class_2561.method_43470("Medic Services"));
        this.parent = parent;
        this.operationMode = operationMode;
        this.initialTargetName = initialTargetName == null ? "" : initialTargetName.trim();
        this.targetLocked = targetLocked;
        this.targetSource = targetSource == null ? "" : targetSource.trim();
    }

    @Override
    protected void method_25426() {
        // left and top are computed the same way here, in method_25401 and in method_25394, so
        // widget positions, the scroll area and the drawn panels line up.
        int panelWidth = panelWidth();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight());

        targetBox = new class_342(this.field_22793, left, top + 78, panelWidth, 20, class_2561.method_43471("screen.idcardm.common.target_player"));
        ScreenUiHelper.attachPlayerNameAutocomplete(targetBox, this.field_22787);
        if (!initialTargetName.isBlank()) {
            targetBox.method_1852(initialTargetName);
        }
        targetBox.method_1888(!targetLocked);
        method_37063(targetBox);

        titleBox = new class_342(this.field_22793, left, top + 104, panelWidth, 20, class_2561.method_43471("screen.idcardm.services.form_title"));
        method_37063(titleBox);

        statusBox = new class_342(this.field_22793, left, top + 130, panelWidth, 20, class_2561.method_43471("screen.idcardm.services.form_status"));
        statusBox.method_1852("PENDING");
        method_37063(statusBox);

        notesBox = new class_342(this.field_22793, left, top + 156, panelWidth, 20, class_2561.method_43471("screen.idcardm.services.form_notes"));
        method_37063(notesBox);

        int pageWidth = 70;
        // With the requested width of 380 this gives 380 - 70 - 8 = 302. pageBox then starts at
        // left + 310, leaving an 8 pixel gap.
        filterBox = new class_342(this.field_22793, left, top + 182, Math.max(140, panelWidth - pageWidth - 8), 20, class_2561.method_43471("screen.idcardm.common.filter"));
        method_37063(filterBox);

        pageBox = new class_342(this.field_22793, left + panelWidth - pageWidth, top + 182, pageWidth, 20, class_2561.method_43471("screen.idcardm.common.page"));
        pageBox.method_1852("1");
        method_37063(pageBox);

        // Shares the top + 104 row with titleBox and the operation buttons. updateModeUi gives
        // scaleValueBox and titleBox opposite field_22764 values, so each mode shows one of them.
        scaleValueBox = new class_342(this.field_22793, left, top + 104, 96, 20, class_2561.method_43470("Scale"));
        scaleValueBox.method_1852("1.00");
        method_37063(scaleValueBox);

        // Record-layout action row. At width 380, submit spans 0 to 122 and query spans 128 to
        // 250. prev then starts at 256 and next at 322, both measured from the right edge of the
        // panel.
        submitButton = method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.services.submit"), b -> submitForm())
            .method_46434(left, top + 208, 122, 20)
            .method_46431());
        queryButton = method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.services.query"), b -> queryRecords())
            .method_46434(left + 128, top + 208, 122, 20)
            .method_46431());
        prevButton = method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1))
            .method_46434(left + panelWidth - 124, top + 208, 58, 20)
            .method_46431());
        nextButton = method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1))
            .method_46434(left + panelWidth - 58, top + 208, 58, 20)
            .method_46431());
        modeButton = method_37063(class_4185.method_46430(class_2561.method_43470(operationMode ? "Mode: OPERATION" : "Mode: RECORD"), b -> {
            })
                .method_46434(left, operationMode ? top + 188 : top + 234, operationMode ? panelWidth : 122, 20)
            .method_46431());
        // The operation buttons pass a fixed op string to runOperation. Only "set_scale" carries
        // an extra value, taken from scaleValueBox.
        applyHeightButton = method_37063(class_4185.method_46430(class_2561.method_43470("Apply Height"), b -> runOperation("apply_height"))
            .method_46434(left + 100, top + 104, 108, 20)
            .method_46431());
        resetScaleButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset Scale"), b -> runOperation("reset_scale"))
            .method_46434(left + 212, top + 104, 108, 20)
            .method_46431());
        setScaleButton = method_37063(class_4185.method_46430(class_2561.method_43470("Set Scale"), b -> runOperation("set_scale"))
            .method_46434(left, top + 130, 156, 20)
            .method_46431());
        healButton = method_37063(class_4185.method_46430(class_2561.method_43470("Heal + Food"), b -> runOperation("heal_full"))
            .method_46434(left + 164, top + 130, 156, 20)
            .method_46431());
        // Placed at backButtonY, so it sits below the last row of either layout.
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
            .method_46434(left, top + backButtonY(), panelWidth, 20)
            .method_46431());

        // Runs only after every widget exists. applyAgencyPreset overwrites the title and status
        // text, and updateModeUi needs all the fields it sets in place.
        applyAgencyPreset();
        updateModeUi();
        this.method_48265(this.targetBox);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 258 = Tab: complete the player name in the target box
        if (keyCode == 258 && ScreenUiHelper.completePlayerName(targetBox, this.field_22787)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The operation layout draws no record list, so scrolling there is left to super.
        if (operationMode) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth());
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight());
        // The area starts at the first record line, top + 254, and reaches top + 330, which
        // includes the scroll indicator row at top + 322.
        int areaTop = top + 254;
        int areaBottom = top + 330;
        if (mouseX >= left && mouseX <= left + panelWidth() && mouseY >= areaTop && mouseY <= areaBottom) {
            // Negative verticalAmount moves down the list without an upper limit here. Positive
            // moves up and stops at 0. Any scroll inside the area is consumed, even with an amount
            // of 0.
            if (verticalAmount < 0) {
                listScroll++;
            }
            if (verticalAmount > 0) {
                listScroll = Math.max(0, listScroll - 1);
            }
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void applyAgencyPreset() {
        // Returns without changes if called before method_25426 has created the boxes.
        if (titleBox == null || statusBox == null) {
            return;
        }
        titleBox.method_1852("Pendaftaran JKRK");
        statusBox.method_1852("PENDING");
        // Fills notesBox only when it is blank, so notes already typed are kept.
        if (notesBox != null && notesBox.method_1882().isBlank()) {
            notesBox.method_1852("Rujukan unit JKRK.");
        }
    }

    private void submitForm() {
        // A failed check has already set a red status in the validator, so this only needs to
        // stop.
        if (!validateAgencyAndTarget()) {
            return;
        }
        // The submit button is hidden in operation mode. This branch still makes sure the call
        // sends nothing and shows a hint instead.
        if (operationMode) {
            setStatus("Mode Operation: guna Apply Height / Set Scale / Reset Scale.", 0xE0E0A0);
            return;
        }
        // Each field is trimmed before it goes into the payload. The target is non-empty at this
        // point because validateAgencyAndTarget has passed.
        ClientPlayNetworking.send(new AgencyServiceSubmitC2SPayload(
            selectedAgencyCode,
            targetBox.method_1882().trim(),
            titleBox.method_1882().trim(),
            statusBox.method_1882().trim(),
            notesBox.method_1882().trim()
        ));
        // Reports only that the payload was sent, not any server result.
        setStatus("Service form submitted.", 0x9CFF9C);
    }

    private void queryRecords() {
        // Only the agency is checked, so a blank target is sent as "".
        if (!validateAgencyOnly()) {
            return;
        }
        if (operationMode) {
            setStatus("Mode Operation: guna Apply Height / Set Scale / Reset Scale.", 0xE0E0A0);
            return;
        }
        // Resetting the scroll, the shared results and appliedQueryStatus before sending clears
        // old records from the list. It also lets a reply that repeats the previous status text be
        // shown again.
        listScroll = 0;
        AgencyServiceQueryClientState.clear();
        appliedQueryStatus = "";
        ClientPlayNetworking.send(new AgencyServiceQueryC2SPayload(
            selectedAgencyCode,
            targetBox.method_1882().trim(),
            parsePage(),
            filterBox.method_1882().trim()
        ));
        setStatus("Records requested...", 0x9CFF9C);
    }

    private void shiftPage(int delta) {
        if (operationMode) {
            return;
        }
        // For example, "1" with delta -1 gives max(1, 0) = 1 and queries page 1 again. Unparsable
        // text counts as page 1, so next then requests page 2.
        int page = parsePage();
        int next = Math.max(1, page + delta);
        pageBox.method_1852(Integer.toString(next));
        queryRecords();
    }

    /**
     * Every widget's field_22763 and field_22764 follow operationMode. modeButton is the
     * exception: its field_22763 and field_22764 are always false. The null checks only matter if this runs before
     * method_25426 has built the widgets.
     */
    private void updateModeUi() {
        if (submitButton != null) {
            submitButton.field_22763 = !operationMode;
        }
        if (queryButton != null) {
            queryButton.field_22763 = !operationMode;
        }
        if (prevButton != null) {
            prevButton.field_22763 = !operationMode;
        }
        if (nextButton != null) {
            nextButton.field_22763 = !operationMode;
        }
        if (applyHeightButton != null) {
            applyHeightButton.field_22763 = operationMode;
        }
        if (resetScaleButton != null) {
            resetScaleButton.field_22763 = operationMode;
        }
        if (setScaleButton != null) {
            setScaleButton.field_22763 = operationMode;
        }
        if (healButton != null) {
            healButton.field_22763 = operationMode;
        }
        if (applyHeightButton != null) {
            applyHeightButton.field_22764 = operationMode;
        }
        if (resetScaleButton != null) {
            resetScaleButton.field_22764 = operationMode;
        }
        if (setScaleButton != null) {
            setScaleButton.field_22764 = operationMode;
        }
        if (healButton != null) {
            healButton.field_22764 = operationMode;
        }

        if (modeButton != null) {
            modeButton.field_22764 = false;
        }
        if (submitButton != null) {
            submitButton.field_22764 = !operationMode;
        }
        if (queryButton != null) {
            queryButton.field_22764 = !operationMode;
        }
        if (prevButton != null) {
            prevButton.field_22764 = !operationMode;
        }
        if (nextButton != null) {
            nextButton.field_22764 = !operationMode;
        }
        if (filterBox != null) {
            filterBox.method_1888(!operationMode);
        }
        if (pageBox != null) {
            pageBox.method_1888(!operationMode);
        }
        if (filterBox != null) {
            filterBox.field_22764 = !operationMode;
        }
        if (pageBox != null) {
            pageBox.field_22764 = !operationMode;
        }
        if (scaleValueBox != null) {
            scaleValueBox.field_22764 = operationMode;
        }
        if (scaleValueBox != null) {
            scaleValueBox.method_1888(operationMode);
        }
        if (titleBox != null) {
            titleBox.field_22764 = !operationMode;
        }
        if (statusBox != null) {
            statusBox.field_22764 = !operationMode;
        }
        if (notesBox != null) {
            notesBox.field_22764 = !operationMode;
        }
        if (modeButton != null) {
            modeButton.field_22763 = false;
        }
        if (filterBox != null && operationMode) {
            filterBox.field_22764 = false;
        }
        if (pageBox != null && operationMode) {
            pageBox.field_22764 = false;
        }
    }

    /**
     * A failed validation leaves its message in status and sends nothing.
     */
    private void runOperation(String op) {
        if (!validateAgencyAndTarget()) {
            return;
        }
        String extra = "";
        if (op.equals("set_scale")) {
            // Text is forwarded as typed, without parsing. A blank box shows a red message and
            // stops before sending.
            String raw = scaleValueBox == null ? "" : scaleValueBox.method_1882().trim();
            if (raw.isBlank()) {
                setStatus("Scale wajib isi (0.7 - 1.0).", 0xFF8080);
                return;
            }
            extra = raw;
        }
        // Operations other than "set_scale" send "" as the extra value.
        ClientPlayNetworking.send(new MedicOperationC2SPayload(selectedAgencyCode, targetBox.method_1882().trim(), op, extra));
        setStatus("Operation sent: " + op, 0x9CFF9C);
    }

    private int parsePage() {
        try {
            // For example, " 7 " gives 7, while "0" and "-3" are raised to 1. Empty, non-numeric
            // or overflowing text throws and falls back to 1.
            return Math.max(1, Integer.parseInt(pageBox.method_1882().trim()));
        } catch (Exception ignored) {
            return 1;
        }
    }

    private boolean validateAgencyAndTarget() {
        // The agency is checked before the target, so only the first failing check writes its
        // message.
        if (!validateAgencyOnly()) {
            return false;
        }
        // Whitespace-only text counts as empty because it is trimmed first.
        if (targetBox.method_1882().trim().isEmpty()) {
            setStatus("Target player is required.", 0xFF8080);
            return false;
        }
        return true;
    }

    private boolean validateAgencyOnly() {
        if (!selectedAgencyCode.equals("jkrk")) {
            setStatus("Akses tablet ini khusus untuk JKRK.", 0xFF8080);
            return false;
        }
        return true;
    }

    /**
     * Only stores the message and colour. method_25394 draws them on the next frame.
     */
    private void setStatus(String msg, int color) {
        status = msg;
        statusColor = color;
    }

    @Override
    public void method_25419() {
        // With no field_22787 present, nothing happens and the screen stays open.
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
        // Recomputed on every frame from the current field_22789 and field_22790, with the same
        // helpers method_25426 uses.
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Three nested frames 8, 6 and 4 pixels outside the panel, then a header band from top - 4
        // to top + 20 behind the icon and title.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA0B0F10);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xCC182126);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight + 4, 0xD0242D33);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 20, 0xD0275D6B);
        // Tinted band behind the form rows. It ends at top + 176 in operation mode and at top +
        // 202 in record mode.
        guiGraphics.method_25294(left, top + 50, left + panelWidth, top + (operationMode ? 176 : 202), 0x55203037);
        if (!operationMode) {
            // Record mode gets a band behind the summary and the list, top + 238 to top + 334.
            // Operation mode gets one behind its hint lines instead.
            guiGraphics.method_25294(left, top + 238, left + panelWidth, top + 334, 0x5520312B);
        } else {
            guiGraphics.method_25294(left, top + 156, left + panelWidth, top + 208, 0x5520312B);
        }
        // Called after the fills so widgets draw over the panel. The icon and text below are drawn
        // after the widgets.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(ICON_MEDIC, left + 6, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470(operationMode ? "JKRK Operation" : "JKRK Medical Console"), left + panelWidth / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Mode: " + (operationMode ? "OPERATION" : "RECORD"), left, top + 48, panelWidth, operationMode ? 0xFFDCA0 : 0xA6F3C8);
        // Shifted down 10 pixels when the target and source line is shown, so the record-mode
        // hints move below it. The operation-mode hints use fixed rows and do not shift.
        int infoBaseY = top + 58;
        if (targetBox != null && !targetBox.method_1882().trim().isBlank() && !targetSource.isBlank()) {
            String targetInfo = "Target: " + targetBox.method_1882().trim();
            targetInfo += " | Source: " + targetSource;
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, targetInfo, left, top + 58, panelWidth, 0xB8DFAF);
            infoBaseY += 10;
        }
        if (!operationMode) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "PENDING = menunggu tindakan/staff review.", left, infoBaseY, panelWidth, 0x9FB7A8);
            ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                "Medic! item guide: bandage/plaster/salve/splint/med_kit/painkillers.",
                left,
                infoBaseY + 12,
                panelWidth,
                FabricLoader.getInstance().isModLoaded("medic") ? 0xB7E7C6 : 0xC0A8A8
            );
        } else {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Mode ringkas: pilih target, lalu operasi.", left, top + 156, panelWidth, 0x9FB7A8);
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Scale valid: 0.70 - 1.00", left, top + 168, panelWidth, 0x9FB7A8);
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Apply Height = ikut IC, Set Scale = manual, Reset = normal", left, top + 180, panelWidth, 0x9FB7A8);
            ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                "Heal + Food untuk stabilisasi asas. Rawatan lanjut ikut item Medic! mod.",
                left,
                top + 192,
                panelWidth,
                FabricLoader.getInstance().isModLoaded("medic") ? 0xB7E7C6 : 0xC0A8A8
            );
        }

        if (!operationMode) {
            String summary = AgencyServiceQueryClientState.summary();
            int summaryY = top + 238;
            if (!summary.isBlank()) {
                // The summary wraps to panelWidth - 8, and at most two lines are drawn, at top +
                // 238 and top + 248.
                List<class_5481> summaryLines = this.field_22793.method_1728(class_2561.method_43470(summary), panelWidth - 8);
                int maxSummaryLines = Math.min(2, summaryLines.size());
                for (int i = 0; i < maxSummaryLines; i++) {
                    guiGraphics.method_35720(this.field_22793, summaryLines.get(i), left, summaryY + i * 10, 0xBFE6FF);
                }
            }

            List<class_5481> wrappedLines = buildWrappedRecordLines();
            int maxVisibleLines = 6;
            int maxScroll = Math.max(0, wrappedLines.size() - maxVisibleLines);
            // Scrolling down in method_25401 has no upper bound, so the clamp happens here on
            // every frame. For example, 11 wrapped lines with 6 visible give maxScroll 5, and the
            // indicator runs from "Scroll 1/6" to "Scroll 6/6".
            if (listScroll > maxScroll) {
                listScroll = maxScroll;
            }
            // Draws at most six lines, from listScroll onward, 10 pixels apart, starting at the
            // top of the scroll area in method_25401.
            int lineY = top + 254;
            for (int i = listScroll; i < wrappedLines.size() && i < listScroll + maxVisibleLines; i++) {
                guiGraphics.method_35720(this.field_22793, wrappedLines.get(i), left, lineY, 0xCFE8FF);
                lineY += 10;
            }
            if (maxScroll > 0) {
                // Appears only when the content is longer than six lines. It is right-aligned in
                // an 88-pixel slot at top + 322.
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Scroll " + (listScroll + 1) + "/" + (maxScroll + 1), left + panelWidth - 88, top + 322, 88, 0xA0A0A0);
            }
        }
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Akses hanya JKRK.", left, top + accessLineY(), panelWidth, 0xA0A0A0);
        // When the shared query state reports a new non-blank status, it replaces the local
        // message, and its ok() flag chooses green or red.
        String sharedStatus = AgencyServiceQueryClientState.status();
        if (!sharedStatus.isBlank() && !sharedStatus.equals(appliedQueryStatus)) {
            // Because only a changed shared status is applied, a later local message, such as a
            // validation error, stays on screen until the shared status changes again.
            appliedQueryStatus = sharedStatus;
            setStatus(
                sharedStatus,
                AgencyServiceQueryClientState.ok() ? 0x9CFF9C : 0xFF8080
            );
        }
        // status starts as "", so no line is drawn until an action or a shared status sets one.
        if (!status.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + statusLineY(), panelWidth, statusColor);
        }
    }

    private List<class_5481> buildWrappedRecordLines() {
        List<class_5481> wrapped = new ArrayList<>();
        // Rebuilt on every frame from the shared lines, and null or blank entries are skipped. The
        // wrap width matches the summary so both fill the same column.
        for (String line : AgencyServiceQueryClientState.lines()) {
            if (line == null || line.isBlank()) {
                continue;
            }
            List<class_5481> parts = this.field_22793.method_1728(class_2561.method_43470(line), panelWidth() - 8);
            wrapped.addAll(parts);
            // An empty spacer follows every record. A non-empty list therefore always ends in a
            // blank line, and spacers count toward the 6 visible lines and maxScroll.
            wrapped.add(class_5481.method_30747("", class_2583.field_24360));
        }
        return wrapped;
    }

    /**
     * Both getters recompute on every call from the current screen size, so they can change
     * between frames.
     */
    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, operationMode ? OP_PANEL_WIDTH : RECORD_PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, operationMode ? OP_PANEL_HEIGHT : RECORD_PANEL_HEIGHT);
    }

    private int backButtonY() {
        // Offsets from top, in pixels. In record mode the status line is at 338, the access line
        // at 326 and the back button covers 350 to 370, all inside the requested height of 376. In
        // operation mode they are 208, 196 and 222 to 242, inside 248.
        return operationMode ? 222 : 350;
    }

    private int accessLineY() {
        return operationMode ? 196 : 326;
    }

    private int statusLineY() {
        return operationMode ? 208 : 338;
    }
}
