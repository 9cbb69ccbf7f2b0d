/*
 * Client screen that lets the player check, open and clear the MPRK special storage by sending
 * action strings to the server, and shows the server's latest reply. Each button sends an
 * MprkTrashActionC2SPayload. The server's answer is stored in MprkTrashClientState, and this
 * screen compares that state's version counter with its own on every frame to decide whether to
 * rebuild its buttons. Layout is worked out through ScreenUiHelper both when building and on each
 * frame, so the buttons and the painted panel stay aligned while both use the same sizes. Closing
 * returns to the screen that opened this one.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.MprkTrashActionC2SPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class MprkStorageScreen extends class_437 {
    private static final int PANEL_WIDTH = 308;
    private static final int PANEL_HEIGHT = 244;

    private final class_437 parent;
    /**
     * Starts at -1, which differs from the state's starting version of 0. It is set to the current
     * version each time the buttons are rebuilt.
     */
    private int builtVersion = -1;

    public MprkStorageScreen(class_437 parent) {
        super(class_2561.method_43470("MPRK Storan Khas"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The widgets are built before the status request goes out, so builtVersion already
        // matches when the reply arrives; the reply's version bump then causes exactly one
        // rebuild.
        method_41843();
        request("status_storage");
    }

    @Override
    protected void method_41843() {
        // The old widgets are cleared first so that a rebuild after a version change or a resize
        // does not add a second copy of every button.
        method_37067();
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // The action buttons form a column at 24-pixel steps (top+54, +78, +102), each as wide as
        // the panel. The Back button is pinned to the bottom of the panel, for example at top+220
        // when the panel height is 244.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Buka Storan Khas"), btn -> request("open_storage"))
                .method_46434(left, top + 54, panelWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh Status"), btn -> request("status_storage"))
                .method_46434(left, top + 78, panelWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Clear Inventori Khas"), btn -> request("clear_storage"))
                .method_46434(left, top + 102, panelWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), btn -> method_25419())
                .method_46434(left, top + panelHeight - 24, panelWidth, 20).method_46431());
        // Recording the version here stops the render method from rebuilding again on the next
        // frame.
        builtVersion = MprkTrashClientState.version();
    }

    private void request(String action) {
        ClientPlayNetworking.send(new MprkTrashActionC2SPayload(action));
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        // Each status packet increments the version, so the widget set is rebuilt once per reply.
        if (builtVersion != MprkTrashClientState.version()) {
            method_41843();
        }

        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Three nested fills, inset by 8, 6 and 4 pixels, make a layered border. The next fill is
        // the header strip behind the title. The last fill is the status box, which on a 244-high
        // panel runs from top+132 to top+210, just above the Back button at top+220.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA0C1012);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xCC182126);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight + 4, 0xDD243137);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 20, 0xDD2C4C5A);
        guiGraphics.method_25294(left, top + 132, left + panelWidth, top + panelHeight - 34, 0x5524332A);
        // The widgets are drawn after the fills so they appear on top, and the text is drawn after
        // the widgets.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_27534(this.field_22793, this.field_22785, left + panelWidth / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Gunakan skrin ini untuk semak, buka, dan clear storan khas MPRK.",
                left, top + 30, panelWidth, 0xC8E8FF);
        // Until a reply has arrived the summary is empty, so a placeholder line is shown instead.
        String summary = MprkTrashClientState.summary().isBlank() ? "Belum ada status storan khas." : MprkTrashClientState.summary();
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, summary, left + 8, top + 142, panelWidth - 16, 0xE0E0E0);
        if (!MprkTrashClientState.status().isBlank()) {
            // The status text is green when the last reply reported success and red otherwise.
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, MprkTrashClientState.status(), left + 8, top + 166, panelWidth - 16,
                    MprkTrashClientState.ok() ? 0x9CFF9C : 0xFF9090);
        }
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                "Selepas buka storan chest, tutup chest untuk kembali ke game. Butang Back kembali ke tablet MPRK.",
                left + 8, top + 188, panelWidth - 16, 0xBFD7CF);
    }

    @Override
    public void method_25419() {
        // This returns to the screen that opened this one instead of closing back to the game.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
