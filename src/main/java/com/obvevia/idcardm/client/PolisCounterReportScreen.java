/*
 * A client-only screen where a player types a short incident report and sends it to the server, or
 * sends a surrender or lawyer request that needs no text. The layout method places one text box
 * and four buttons from a panel origin that ScreenUiHelper computes. Each action button sends one
 * client-to-server payload through ClientPlayNetworking and then sets a status message and colour
 * that the next frame draws. Each frame recomputes the same origin to draw the panel behind the
 * widgets.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.CounterReportSubmitC2SPayload;
import com.obvevia.idcardm.net.WantedLegalActionC2SPayload;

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
public class PolisCounterReportScreen extends class_437 {
    /**
     * Layout and drawing both use these sizes, so the background fills line up with the widgets.
     */
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 238;
    private static final class_2960 LOGO_POLIS = class_2960.method_60655("idcardm", "textures/gui/logo_polis.png");

    private final class_437 parent;
    private class_342 messageBox;
    private String status = "";
    /**
     * The message stays blank until an action runs, and a blank message is not drawn, so this
     * colour is only a placeholder.
     */
    private int statusColor = 0xE0E0A0;

    public PolisCounterReportScreen(class_437 parent) {
        super(class_2561.method_43470("Polis Counter Report"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Drawing repeats these two helper calls; if one place changes and the other does not, the
        // panel fills will drift away from the widgets.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        this.messageBox = new class_342(this.field_22793, left, top + 42, PANEL_WIDTH, 20, class_2561.method_43470("Butiran report"));
        this.messageBox.method_47404(class_2561.method_43470("Contoh: Bergaduh di pasar, 2 orang bersenjata."));
        this.method_37063(this.messageBox);

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Hantar Report"),
                b -> submit()
        ).method_46434(left, top + 72, PANEL_WIDTH, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Serah Diri (Wanted)"),
                b -> surrender()
        ).method_46434(left, top + 100, PANEL_WIDTH, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Panggil Peguam"),
                b -> requestLawyer()
        ).method_46434(left, top + 124, PANEL_WIDTH, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.idcardm.common.close"),
                b -> this.method_25419()
        ).method_46434(left, top + 194, PANEL_WIDTH, 20).method_46431());

        // Focus starts on the text box so the player can type right away.
        this.method_48265(this.messageBox);
    }

    private void submit() {
        String msg = this.messageBox.method_1882().trim();
        // The length is checked after trimming, so "  abc  " counts as 3 characters and is
        // rejected without sending anything.
        if (msg.length() < 5) {
            setStatus("Butiran report wajib isi (min 5 aksara).", 0xFF8080);
            return;
        }
        // The green status only means the payload was sent from this client; no reply from the
        // server is awaited.
        ClientPlayNetworking.send(new CounterReportSubmitC2SPayload(msg));
        setStatus("Report dihantar. Sila tunggu tindakan POLIS.", 0x9CFF9C);
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    private void surrender() {
        // The action string is the only thing that tells the two wanted requests apart; both send
        // an empty second argument.
        ClientPlayNetworking.send(new WantedLegalActionC2SPayload("surrender_self", ""));
        setStatus("Permintaan serah diri dihantar kepada pihak POLIS.", 0x9CFF9C);
    }

    private void requestLawyer() {
        ClientPlayNetworking.send(new WantedLegalActionC2SPayload("request_lawyer", ""));
        setStatus("Permintaan peguam dihantar kepada staff Mahkamah/Peguam.", 0x9CFF9C);
    }

    @Override
    public void method_25419() {
        // When there is no client reference, closing does nothing and the screen stays open.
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
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        // The first fill is a 6-pixel outer border, the second a 5-pixel body, and the third a
        // header strip ending at top + 20, where the logo (y + 4) and title (y + 8) sit.
        graphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, 0xAA101018);
        graphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT + 5, 0xAA1A1A24);
        graphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, 0xAA2C2638);

        // Widgets are drawn after the fills so they sit on top, and the text below is drawn over
        // everything.
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        graphics.method_25290(LOGO_POLIS, left + 6, top + 4, 0.0F, 0.0F, 12, 12, 12, 12);
        graphics.method_27534(this.field_22793, class_2561.method_43470("PDRK Report / Wanted Form"), left + (PANEL_WIDTH / 2), top + 8, 0xFFFFFF);
        graphics.method_51439(this.field_22793, class_2561.method_43470("Isi butiran ringkas kejadian:"), left, top + 28, 0xD0D0D0, false);
        graphics.method_51439(this.field_22793, class_2561.method_43470("Jika anda pemain wanted, boleh serah diri atau panggil peguam."), left, top + 156, 0xD0D0D0, false);

        if (!this.status.isEmpty()) {
            // The status goes at top + 170, between the wanted hint at 156 and the close button at
            // 194.
            graphics.method_51433(this.field_22793, this.status, left, top + 170, this.statusColor, false);
        }
    }
}
