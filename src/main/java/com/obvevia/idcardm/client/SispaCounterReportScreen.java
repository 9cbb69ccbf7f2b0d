/*
 * Collects a short free-text complaint and sends it to the server as a
 * SispaCounterReportSubmitC2SPayload. method_25426 places a text box, a send button and a close
 * button at fixed offsets from a panel positioned by ScreenUiHelper. Unlike the hub, it uses
 * PANEL_WIDTH and PANEL_HEIGHT directly rather than responsive sizes. submit checks the trimmed
 * text, then either records an error or sends and records a confirmation. The status text and
 * color live in fields that method_25394 draws every frame. The box keeps its text after sending,
 * so pressing the button again sends the same message again.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.SispaCounterReportSubmitC2SPayload;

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
public class SispaCounterReportScreen extends class_437 {
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 184;
    private static final class_2960 LOGO_JPN =
            class_2960.method_60655("idcardm", "textures/gui/logo_jpn.png");
    private final class_437 parent;
    /**
     * Assigned in method_25426; submit reads it, so submit relies on method_25426 having run
     * first.
     */
    private class_342 messageBox;
    /**
     * Empty means no status line is drawn; the initial color is overwritten by every setStatus
     * call.
     */
    private String status = "";
    private int statusColor = 0xE0E0A0;

    public SispaCounterReportScreen(class_437 parent) {
        super(class_2561.method_43470("SISPA Counter Report"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // The box spans PANEL_WIDTH at top+42, with button rows at top+72 and top+140. top+118 is
        // left for the status line that method_25394 draws.
        this.messageBox = new class_342(this.field_22793, left, top + 42, PANEL_WIDTH, 20, class_2561.method_43470("Butiran report"));
        this.messageBox.method_47404(class_2561.method_43470("Contoh: Sijil hilang, perlu semakan JPN."));
        this.method_37063(this.messageBox);
        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Hantar Report"), b -> submit())
                        .method_46434(left, top + 72, PANEL_WIDTH, 20)
                        .method_46431()
        );
        this.method_37063(
                class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.close"), b -> method_25419())
                        .method_46434(left, top + 140, PANEL_WIDTH, 20)
                        .method_46431()
        );
        this.method_48265(this.messageBox);
    }

    private void submit() {
        // Trimmed before measuring, so "  abc  " counts as 3 characters and is refused.
        String msg = this.messageBox.method_1882().trim();
        // At least 5 characters after trimming: "abcd" is rejected and "abcde" is sent; no upper
        // length is checked here.
        if (msg.length() < 5) {
            setStatus("Butiran report wajib isi (min 5 aksara).", 0xFF8080);
            return;
        }
        // The confirmation is set right after the payload is handed to ClientPlayNetworking.send;
        // no server reply is awaited.
        ClientPlayNetworking.send(new SispaCounterReportSubmitC2SPayload(msg));
        setStatus("Report SISPA dihantar. Sila tunggu tindakan JPN.", 0x9CFF9C);
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    @Override
    public void method_25419() {
        // field_22787 is checked first, so a call made while it is null changes nothing.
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

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // The frame fill reaches 6 past the panel on each side and the panel fill 5. The header
        // strip runs from top-5 to top+20, behind the logo and title.
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, 0xAA101018);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT + 5, 0xAA1A1A24);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, 0xAA304B62);
        // Widgets go above the fills; the logo, title and status are drawn after them so they stay
        // on top.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(LOGO_JPN, left + 6, top + 4, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("SISPA Report Form"), left + (PANEL_WIDTH / 2), top + 8, 0xFFFFFF);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43470("Isi butiran ringkas aduan untuk JPN:"), left, top + 28, 0xD0D0D0, false);
        // Nothing shows until submit has set a status; the line sits at top+118, between the send
        // button (ending top+92) and the close button at top+140.
        if (!status.isEmpty()) {
            guiGraphics.method_51433(this.field_22793, status, left, top + 118, statusColor, false);
        }
    }
}
