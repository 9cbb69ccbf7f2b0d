/*
 * Form in which the player enters roleplay profile details (RP name, birthday, nationality and
 * height) and sends them to the server in a SubmitOnboardingC2SPayload. The constructor trims the
 * supplied values into prefill text and picks the matching height preset, and init builds the text
 * boxes from those values. Shortcut buttons write a preset nationality or the next height preset
 * into the boxes. submit reads all four boxes back, checks only that none is empty, sends them,
 * and closes to the game. When required is true, both Escape and the close action do nothing, so
 * the only way out is a successful submit.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.SubmitOnboardingC2SPayload;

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
public class OnboardingProfileScreen extends class_437 {
    private static final int PANEL_WIDTH = 284;
    private static final int PANEL_HEIGHT = 210;
    /**
     * Height presets in centimetres that the cycle button steps through. A height that matches
     * none of them can still be typed by hand.
     */
    private static final String[] HEIGHT_OPTIONS = {"155", "165", "175", "185"};

    /**
     * When true, the player cannot leave without submitting: Escape is refused and the close
     * action is ignored.
     */
    private final boolean required;
    private class_342 rpNameBox;
    private class_342 birthdayBox;
    private class_342 nationalityBox;
    private class_342 heightBox;
    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Index 2 selects "175" when no supplied height matches a preset, and the next cycle step then
     * gives "185".
     */
    private int heightIndex = 2;
    private final String prefillRpName;
    private final String prefillBirthday;
    private final String prefillNationality;
    private final String prefillHeight;

    public OnboardingProfileScreen(boolean required, String rpName, String birthday, String nationality, String heightCm) {
        super(class_2561.method_43471("screen.idcardm.onboarding.title"));
        this.required = required;
        if (heightCm != null && !heightCm.isBlank()) {
            for (int i = 0; i < HEIGHT_OPTIONS.length; i++) {
                // The comparison uses the trimmed height, so " 165 " selects index 1, while
                // "165cm" matches nothing and the default index is kept.
                if (HEIGHT_OPTIONS[i].equals(heightCm.trim())) {
                    this.heightIndex = i;
                    break;
                }
            }
        }
        this.prefillRpName = safeTrim(rpName);
        this.prefillBirthday = safeTrim(birthday);
        this.prefillNationality = safeTrim(nationality);
        this.prefillHeight = safeTrim(heightCm);
    }

    @Override
    protected void method_25426() {
        // The panel is centred using its fixed width, so a 427-pixel-wide screen gives a left edge
        // of 71. The render method repeats the same sums so the boxes and the fills line up.
        int left = (this.field_22789 - PANEL_WIDTH) / 2;
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        // The four text boxes share one column that starts 114 pixels into the panel. They are
        // spaced 22 pixels apart, from top+46 down to top+112.
        rpNameBox = new class_342(this.field_22793, left + 114, top + 46, 152, 16, class_2561.method_43470("RP Name"));
        rpNameBox.method_47404(class_2561.method_43470("Contoh: Nur Dahlia"));
        rpNameBox.method_1852(prefillRpName);
        this.method_37063(rpNameBox);

        birthdayBox = new class_342(this.field_22793, left + 114, top + 68, 152, 16, class_2561.method_43471("screen.idcardm.onboarding.birthday"));
        birthdayBox.method_47404(class_2561.method_43471("screen.idcardm.onboarding.birthday_hint"));
        birthdayBox.method_1852(prefillBirthday);
        ScreenUiHelper.attachDateMaskDdMmYyyy(birthdayBox);
        this.method_37063(birthdayBox);

        nationalityBox = new class_342(this.field_22793, left + 114, top + 90, 152, 16, class_2561.method_43471("screen.idcardm.onboarding.nationality"));
        nationalityBox.method_47404(class_2561.method_43471("screen.idcardm.onboarding.nationality_hint"));
        nationalityBox.method_1852(prefillNationality);
        this.method_37063(nationalityBox);

        heightBox = new class_342(this.field_22793, left + 114, top + 112, 152, 16, class_2561.method_43471("screen.idcardm.onboarding.height"));
        heightBox.method_47404(class_2561.method_43471("screen.idcardm.onboarding.height_hint"));
        // A supplied height is shown as given even if it matches no preset. If none was supplied,
        // the preset at heightIndex fills the box.
        heightBox.method_1852(prefillHeight.isBlank() ? HEIGHT_OPTIONS[heightIndex] : prefillHeight);
        this.method_37063(heightBox);

        // Each country button overwrites the nationality box. The custom button empties it so the
        // player can type their own.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("MY"), b -> nationalityBox.method_1852("Malaysia"))
                .method_46434(left + 16, top + 140, 42, 16).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("ID"), b -> nationalityBox.method_1852("Indonesia"))
                .method_46434(left + 62, top + 140, 42, 16).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("SG"), b -> nationalityBox.method_1852("Singapore"))
                .method_46434(left + 108, top + 140, 42, 16).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("BN"), b -> nationalityBox.method_1852("Brunei"))
                .method_46434(left + 154, top + 140, 42, 16).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.custom"), b -> nationalityBox.method_1852(""))
                .method_46434(left + 200, top + 140, 66, 16).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.onboarding.height_cycle"), b -> cycleHeight())
                .method_46434(left + 16, top + 166, 98, 18).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.onboarding.save"), b -> submit())
                .method_46434(left + 118, top + 166, 148, 18).method_46431());

        // The name box gets the initial focus, so typing starts there.
        method_48265(rpNameBox);
    }

    private void cycleHeight() {
        // Wraps from the last preset back to the first, so index 3 ("185") goes to 0 ("155"). It
        // replaces whatever was typed in the height box.
        heightIndex = (heightIndex + 1) % HEIGHT_OPTIONS.length;
        heightBox.method_1852(HEIGHT_OPTIONS[heightIndex]);
    }

    private void submit() {
        String rpName = rpNameBox.method_1882().trim();
        String birthday = birthdayBox.method_1882().trim();
        String nationality = nationalityBox.method_1882().trim();
        // A "cm" unit is removed, so "175 cm" is sent as "175". Any other text is passed on as
        // typed, because the only check here is that the fields are not empty.
        String height = heightBox.method_1882().trim().replace("cm", "").trim();
        // If any field is empty, the screen stays open with a red message and nothing is sent.
        if (rpName.isEmpty() || birthday.isEmpty() || nationality.isEmpty() || height.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.onboarding.required_fields").getString(), 0xFF8080);
            return;
        }
        ClientPlayNetworking.send(new SubmitOnboardingC2SPayload(rpName, birthday, nationality, height));
        setStatus(class_2561.method_43471("screen.idcardm.onboarding.saved").getString(), 0x9CFF9C);
        // Close immediately after saving.
        if (field_22787 != null) {
            // Setting a null screen returns to the game.
            field_22787.method_1507(null);
        }
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    @Override
    public boolean method_25422() {
        // Escape closes the screen only when the profile is optional.
        return !required;
    }

    @Override
    public void method_25419() {
        // When the profile is required this does nothing, which keeps the form open.
        if (!required) {
            if (field_22787 != null) {
                field_22787.method_1507(null);
            }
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
        int left = (this.field_22789 - PANEL_WIDTH) / 2;
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        // The fills draw a dark red border 2 pixels outside the panel, then the panel body, then a
        // red header strip 22 pixels tall. The following two fills make a two-layer frame for the
        // portrait.
        guiGraphics.method_25294(left - 2, top - 2, left + PANEL_WIDTH + 2, top + PANEL_HEIGHT + 2, 0xFF4D0F12);
        guiGraphics.method_25294(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xEE222529);
        guiGraphics.method_25294(left, top, left + PANEL_WIDTH, top + 22, 0xFF6F1419);

        guiGraphics.method_25294(left + 8, top + 32, left + 96, top + 102, 0xFF3B3F45);
        guiGraphics.method_25294(left + 11, top + 35, left + 93, top + 99, 0xFF5A6068);

        if (field_22787 != null && field_22787.field_1724 != null) {
            // The player's skin texture is drawn twice: first the 8x8 face region at (8, 8) of the
            // 64x64 skin, then the hat layer at (40, 8) on top of it.
            class_2960 head = field_22787.field_1724.method_52814().comp_1626();
            // The push and pop keep the translate and 4x scale limited to the portrait. The 8x8
            // face therefore comes out 32x32 at left+29, top+49, and the widgets drawn later stay
            // at normal size.
            guiGraphics.method_51448().method_22903();
            guiGraphics.method_51448().method_46416(left + 29, top + 49, 0);
            guiGraphics.method_51448().method_22905(4.0f, 4.0f, 1.0f);
            guiGraphics.method_25290(head, 0, 0, 8f, 8f, 8, 8, 64, 64);
            guiGraphics.method_25290(head, 0, 0, 40f, 8f, 8, 8, 64, 64);
            guiGraphics.method_51448().method_22909();
        }

        // The widgets are drawn after the fills and the portrait so they appear on top. The labels
        // and header text are drawn after the widgets.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        // Falls back to "Player" when there is no client player.
        String user = field_22787 != null && field_22787.field_1724 != null ? field_22787.field_1724.method_5477().getString() : "Player";
        guiGraphics.method_51433(this.field_22793, "RP NAME", left + 14, top + 49, 0xFFE3E5E8, false);
        guiGraphics.method_51433(this.field_22793, "BIRTHDAY", left + 14, top + 71, 0xFFE3E5E8, false);
        guiGraphics.method_51433(this.field_22793, "CITIZENSHIP", left + 14, top + 93, 0xFFE3E5E8, false);
        guiGraphics.method_51433(this.field_22793, "HEIGHT", left + 14, top + 115, 0xFFE3E5E8, false);

        guiGraphics.method_51433(this.field_22793, "Welcome " + user + " to Ramadhan Kraf", left + 12, top + 7, 0xFFFFE26A, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.onboarding.subheader"), left + 12, top + 25, 0xFFB8C0CF, false);

        // The status line is drawn only once a submit has set a message.
        if (!status.isEmpty()) {
            guiGraphics.method_51433(this.field_22793, status, left + 16, top + 192, statusColor, false);
        }
    }

    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }
}
