/*
 * Builds a citizen registration form for a target player and sends it as one
 * JpnRegisterCitizenC2SPayload. Each new target name typed into the target box sends a
 * RequestPlayerProfileC2SPayload, and the reply comes in through the static handleProfileResponse,
 * which reaches the open form through ACTIVE_INSTANCE and fills only fields that are still empty.
 * ACTIVE_INSTANCE is set in init and cleared in method_25419, so replies are applied only between
 * those two calls. Preset buttons fill nationality, height and job, and the job box stays
 * read-only until Edit is pressed. A caller can pass in a starting target and lock it.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.JpnRegisterCitizenC2SPayload;
import com.obvevia.idcardm.net.PlayerProfileS2CPayload;
import com.obvevia.idcardm.net.RequestPlayerProfileC2SPayload;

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
public class JpnAdminScreen extends class_437 {
    private static final class_2960 LOGO_JPN = class_2960.method_60655("idcardm", "textures/gui/logo_jpn.png");
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 308;
    /**
     * Fill colours for the frame, the panel body and the header band, drawn in that order in
     * method_25394.
     */
    private static final int COLOR_FRAME = -1441787888;
    private static final int COLOR_PANEL = -1441129958;
    private static final int COLOR_HEADER = -1440072134;
    /**
     * Static link from the network reply handler to the form; it holds the most recently
     * initialised instance, so only one form at a time receives profiles.
     */
    private static JpnAdminScreen ACTIVE_INSTANCE;

    private final class_437 parent;
    /**
     * Trimmed in the constructor with null turned into empty; blank means the target box starts
     * empty.
     */
    private final String initialTargetName;
    private final boolean targetLocked;
    /**
     * Shown in the "Target: ... | Source: ..." line, which is drawn only while this is non-blank.
     */
    private final String targetSource;
    private class_342 targetBox;
    private class_342 citizenNameBox;
    private class_342 jobBox;
    private class_342 birthdayBox;
    private class_342 nationalityBox;
    private class_342 heightBox;
    private String status = "";
    private int statusColor = 14737568;
    /**
     * Last name a profile was requested for, compared ignoring case, so retyping the same name in
     * another case sends nothing new.
     */
    private String lastProfileRequest = "";
    /**
     * Starts at 2, so the first height-cycle press moves to index 3 ("185") and the next wraps to
     * index 0 ("155").
     */
    private int heightIndex = 2;
    private static final String[] HEIGHT_PRESETS = new String[] {"155", "165", "175", "185"};

    public JpnAdminScreen(class_437 parent) {
        // Opens with no target, unlocked and with no source label.
        this(parent, "", false, "");
    }

    public JpnAdminScreen(class_437 parent, String initialTargetName, boolean targetLocked, String targetSource) {
        super(class_2561.method_43471("screen.idcardm.jpn.title"));
        this.parent = parent;
        this.initialTargetName = initialTargetName == null ? "" : initialTargetName.trim();
        this.targetLocked = targetLocked;
        this.targetSource = targetSource == null ? "" : targetSource.trim();
    }

    @Override
    protected void method_25426() {
        // Set first so a profile reply that arrives while this form is open finds it; running init
        // again keeps it pointing at this instance.
        ACTIVE_INSTANCE = this;
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        targetBox = new class_342(this.field_22793, left, top + 38, PANEL_WIDTH, 20, class_2561.method_43471("screen.idcardm.common.target_player"));
        targetBox.method_47404(class_2561.method_43471("screen.idcardm.jpn.target_hint"));
        // onTargetChanged is the change callback, so editing the target text is what triggers
        // profile requests.
        ScreenUiHelper.attachPlayerNameAutocomplete(targetBox, this.field_22787, this::onTargetChanged);
        if (!initialTargetName.isBlank()) {
            targetBox.method_1852(initialTargetName);
        }
        // A locked target cannot be typed over; resetForm puts the initial name back.
        targetBox.method_1888(!targetLocked);
        this.method_37063(targetBox);

        citizenNameBox = new class_342(this.field_22793, left, top + 72, PANEL_WIDTH, 20, class_2561.method_43471("screen.idcardm.jpn.citizen_name"));
        citizenNameBox.method_47404(class_2561.method_43470("Nama RP"));
        this.method_37063(citizenNameBox);

        jobBox = new class_342(this.field_22793, left, top + 106, PANEL_WIDTH, 20, class_2561.method_43471("screen.idcardm.jpn.job"));
        jobBox.method_47404(class_2561.method_43470("Klik 'Penganggur' atau pilih 'Custom'"));
        jobBox.method_1852("Penganggur");
        // Job starts read-only on the default value; only enableCustomJob makes it editable.
        jobBox.method_1888(false);
        this.method_37063(jobBox);

        birthdayBox = new class_342(this.field_22793, left, top + 136, PANEL_WIDTH, 20, class_2561.method_43471("screen.idcardm.jpn.birthday"));
        birthdayBox.method_47404(class_2561.method_43471("screen.idcardm.jpn.birthday_hint"));
        ScreenUiHelper.attachDateMaskDdMmYyyy(birthdayBox);
        this.method_37063(birthdayBox);

        nationalityBox = new class_342(this.field_22793, left, top + 160, PANEL_WIDTH, 20,
                class_2561.method_43471("screen.idcardm.jpn.nationality"));
        nationalityBox.method_47404(class_2561.method_43471("screen.idcardm.jpn.nationality_hint"));
        this.method_37063(nationalityBox);

        heightBox = new class_342(this.field_22793, left, top + 184, PANEL_WIDTH, 20,
                class_2561.method_43471("screen.idcardm.jpn.height_cm"));
        heightBox.method_47404(class_2561.method_43471("screen.idcardm.jpn.height_hint"));
        // Height starts empty so a profile reply can fill it, since applyProfile writes only into
        // empty boxes.
        heightBox.method_1852("");
        this.method_37063(heightBox);

        // Nationality presets sit 65 pixels apart (0, 65, 130, 195, 260); the last is 60 wide so
        // the row ends exactly at 320, and "Lain" clears the box for free typing.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("MY"),
                button -> nationalityBox.method_1852("Malaysia")).method_46434(left, top + 208, 62, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("ID"),
                button -> nationalityBox.method_1852("Indonesia")).method_46434(left + 65, top + 208, 62, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("SG"),
                button -> nationalityBox.method_1852("Singapore")).method_46434(left + 130, top + 208, 62, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("BN"),
                button -> nationalityBox.method_1852("Brunei")).method_46434(left + 195, top + 208, 62, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Lain"),
                button -> nationalityBox.method_1852("")).method_46434(left + 260, top + 208, 60, 20).method_46431());

        // Height cycle, job preset and Edit share one row: 98 + 4 + 104 + 4 + 110 = 320 pixels.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.jpn.height_cycle"),
                button -> cycleHeightPreset()).method_46434(left, top + 232, 98, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Penganggur"),
                button -> setJobPreset("Penganggur")).method_46434(left + 102, top + 232, 104, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Edit"),
                button -> enableCustomJob()).method_46434(left + 210, top + 232, 110, 20).method_46431());

        // Register and reset split the width as 156 + 8 + 156 = 320.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.jpn.register"),
                button -> registerCitizen()).method_46434(left, top + 256, 156, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.reset"),
                button -> resetForm()).method_46434(left + 164, top + 256, 156, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"),
                button -> this.method_25419()).method_46434(left, top + 280, PANEL_WIDTH, 20).method_46431());

        this.method_48265(targetBox);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Tab completes the target player name
        if (keyCode == 258 && ScreenUiHelper.completePlayerName(targetBox, this.field_22787)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void registerCitizen() {
        // Boxes are read without null checks; this is reached only from the register button, which
        // init creates after every box.
        String target = targetBox.method_1882().trim();
        String citizenName = citizenNameBox.method_1882().trim();
        String job = jobBox.method_1882().trim();
        String birthday = birthdayBox.method_1882().trim();
        String nationality = nationalityBox.method_1882().trim();
        // Removes every "cm" and trims again, so " 175 cm " becomes "175"; nothing checks that the
        // rest is a number, so other text is sent as typed.
        String heightCm = heightBox.method_1882().trim().replace("cm", "").trim();
        // Only the target is required; empty name, job, birthday, nationality and height go out as
        // empty strings.
        if (target.isEmpty()) {
            setStatus("Target player is required.", 16744576);
            return;
        }

        ClientPlayNetworking.send(new JpnRegisterCitizenC2SPayload(target, citizenName, job, birthday, nationality, heightCm));
        // The status only confirms sending; this screen shows no reply to the registration itself.
        setStatus("Register request sent for " + target, 10289052);
    }

    /**
     * heightIndex and statusColor are kept; lastProfileRequest is cleared, so typing the same
     * target again after a reset sends a new profile request.
     */
    private void resetForm() {
        lastProfileRequest = "";
        targetBox.method_1852(targetLocked ? initialTargetName : "");
        citizenNameBox.method_1852("");
        setJobPreset("Penganggur");
        birthdayBox.method_1852("");
        nationalityBox.method_1852("");
        heightBox.method_1852("");
        this.status = "";
    }

    private void setJobPreset(String value) {
        // Presets are written by code, so the box stays read-only after the text changes.
        jobBox.method_1888(false);
        jobBox.method_1852(value);
    }

    private void enableCustomJob() {
        jobBox.method_1888(true);
        // The default "Penganggur" (any case) is cleared so typing starts on an empty box; any
        // other job text is kept for editing.
        if (jobBox.method_1882().equalsIgnoreCase("Penganggur")) {
            jobBox.method_1852("");
        }
        // Focus moves to the job box so typing goes there right away.
        this.method_25395(jobBox);
    }

    private void cycleHeightPreset() {
        // Modulo keeps the index in 0 to 3 and wraps back to the first preset.
        heightIndex = (heightIndex + 1) % HEIGHT_PRESETS.length;
        heightBox.method_1852(HEIGHT_PRESETS[heightIndex]);
    }

    private void onTargetChanged(String value) {
        String target = value == null ? "" : value.trim();
        // Blank text and the last requested name are skipped; only one name is remembered, so
        // typing A, then B, then A again sends three requests.
        if (target.isEmpty() || target.equalsIgnoreCase(lastProfileRequest)) {
            return;
        }
        lastProfileRequest = target;
        ClientPlayNetworking.send(new RequestPlayerProfileC2SPayload(target));
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    @Override
    public void method_25419() {
        // Clears the link only if it still points here, so closing an older instance does not
        // unhook a newer form.
        if (ACTIVE_INSTANCE == this) {
            ACTIVE_INSTANCE = null;
        }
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
        // Uses the fixed PANEL_WIDTH and PANEL_HEIGHT directly, so these fills match the widget
        // positions set in init; frame 6 pixels out, panel 5 pixels out, header band down to
        // top+20.
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, COLOR_FRAME);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT + 5, COLOR_PANEL);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, COLOR_HEADER);

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_25290(LOGO_JPN, left + 4, top + 2, 0.0F, 0.0F, 22, 22, 22, 22);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43471("screen.idcardm.jpn.header"), left + PANEL_WIDTH / 2, top + 7, 0xFFFFFF);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.jpn.subheader"), left, top + 24, 13162239, false);
        // Drawn at top+60, between the target box ending at top+58 and the name box at top+72, and
        // only when both the target text and targetSource are non-blank.
        if (targetBox != null && !targetBox.method_1882().trim().isBlank() && !targetSource.isBlank()) {
            String targetInfo = "Target: " + targetBox.method_1882().trim();
            targetInfo += " | Source: " + targetSource;
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, targetInfo, left, top + 60, PANEL_WIDTH, 12115887);
        }

        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.jpn.footer"), left, top + 286, 9474192, false);
        if (!status.isEmpty()) {
            guiGraphics.method_51433(this.field_22793, status, left, top + 298, statusColor, false);
        }
    }

    public static void handleProfileResponse(PlayerProfileS2CPayload payload) {
        // Replies are dropped when no form is registered, for example after this screen closed
        // through method_25419, or when the payload is null.
        if (ACTIVE_INSTANCE == null || payload == null) {
            return;
        }
        ACTIVE_INSTANCE.applyProfile(payload);
    }

    private void applyProfile(PlayerProfileS2CPayload payload) {
        String target = targetBox == null ? "" : targetBox.method_1882().trim();
        // Replies for any name other than the target box's current text are dropped, case ignored,
        // so a late reply for an earlier name cannot fill the form.
        if (target.isEmpty() || !target.equalsIgnoreCase(payload.targetPlayerName())) {
            return;
        }
        if (!payload.found()) {
            return;
        }

        // Only empty fields are filled, so nothing the user typed is overwritten; the job box is
        // never filled from a profile.
        if (citizenNameBox != null && citizenNameBox.method_1882().trim().isEmpty()) {
            citizenNameBox.method_1852(payload.rpName());
        }
        if (birthdayBox != null && birthdayBox.method_1882().trim().isEmpty()) {
            birthdayBox.method_1852(payload.birthday());
        }
        if (nationalityBox != null && nationalityBox.method_1882().trim().isEmpty()) {
            nationalityBox.method_1852(payload.nationality());
        }
        if (heightBox != null && heightBox.method_1882().trim().isEmpty()) {
            heightBox.method_1852(payload.heightCm());
        }
    }
}
