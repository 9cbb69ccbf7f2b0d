/*
 * Collects an owner name, an optional plate and an optional tag and sends them to the server as
 * one JpjRegisterVehicleC2SPayload. Init builds three text boxes and two buttons inside a panel
 * sized and placed by ScreenUiHelper, and render recomputes that same geometry each frame to draw
 * the frame, header, hints and status line around them. The register button runs submit, which
 * requires only a non-blank owner, and setStatus stores the message and colour that render then
 * shows just above the back button. Tab in the owner box asks ScreenUiHelper to complete a player
 * name.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.JpjRegisterVehicleC2SPayload;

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
public class JpjVehicleRegisterScreen extends class_437 {
    private static final class_2960 ICON_JPJ = class_2960.method_60655("idcardm", "textures/item/jpj_tablet.png");
    /**
     * Preferred panel size, passed through the responsive helpers in both init and render so the
     * two use the same values.
     */
    private static final int PANEL_WIDTH = 316;
    private static final int PANEL_HEIGHT = 224;

    private final class_437 parent;
    /**
     * Created in init; submit still null-checks them, and with no owner box the owner reads as
     * blank, so nothing is sent.
     */
    private class_342 ownerBox;
    private class_342 plateBox;
    private class_342 tagBox;
    /**
     * Starts empty, so render draws no status line until submit has run once; setStatus always
     * replaces message and colour together.
     */
    private String status = "";
    private int statusColor = 14737568;

    public JpjVehicleRegisterScreen(class_437 parent) {
        super(class_2561.method_43470("JPJ Daftar Kenderaan"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        ownerBox = new class_342(this.field_22793, left, top + 40, panelWidth, 20, class_2561.method_43470("Pemilik"));
        ownerBox.method_47404(class_2561.method_43470("Nama player pemilik"));
        // Only the owner box gets player-name autocomplete; plate and tag are free text.
        ScreenUiHelper.attachPlayerNameAutocomplete(ownerBox, this.field_22787);
        this.method_37063(ownerBox);

        plateBox = new class_342(this.field_22793, left, top + 74, panelWidth, 20, class_2561.method_43470("No Plate"));
        plateBox.method_47404(class_2561.method_43470("Optional - kosongkan untuk auto generate"));
        this.method_37063(plateBox);

        tagBox = new class_342(this.field_22793, left, top + 108, panelWidth, 20, class_2561.method_43470("Tag Kenderaan"));
        tagBox.method_47404(class_2561.method_43470("Optional - nama tag atas kenderaan (default: no plate)"));
        this.method_37063(tagBox);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Daftar Kenderaan"), b -> submit())
                .method_46434(left, top + 138, panelWidth, 20)
                .method_46431());
        // Back is anchored to the panel bottom so it follows the responsive height; with the
        // preferred 224 it sits at top+196, and the status line at panelHeight-42 lands 14 pixels
        // above it.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
                .method_46434(left, top + panelHeight - 28, panelWidth, 20)
                .method_46431());

        // Focus starts on the owner box, the only required field.
        this.method_48265(ownerBox);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Tab completes the owner's player name
        if (keyCode == 258 && ScreenUiHelper.completePlayerName(ownerBox, this.field_22787)) {
            return true;
        }
        // Any other key, or a Tab that completes nothing, goes to the default handling, such as
        // moving focus between widgets.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void submit() {
        String owner = ownerBox == null ? "" : ownerBox.method_1882().trim();
        String plate = plateBox == null ? "" : plateBox.method_1882().trim();
        String tag = tagBox == null ? "" : tagBox.method_1882().trim();

        // Only emptiness is checked here; a non-blank name that matches no player is still sent.
        if (owner.isBlank()) {
            setStatus("Nama pemilik wajib diisi.", 16744576);
            return;
        }

        // The status only confirms sending; this screen neither waits for nor shows a reply, and
        // the fields stay filled, so pressing again sends the same request again.
        ClientPlayNetworking.send(new JpjRegisterVehicleC2SPayload(owner, plate, tag));
        setStatus("Permintaan daftar kenderaan dihantar. Pandang terus pada kenderaan.", 10289052);
    }

    private void setStatus(String message, int color) {
        this.status = message;
        this.statusColor = color;
    }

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

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, -1441787371);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, -870505686);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight + 4, -802540483);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 24, -802534813);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_25290(ICON_JPJ, left + 8, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("JPJ Daftar Kenderaan"), left + panelWidth / 2, top + 8, 0xFFFFFF);

        // This hint sits at top+26, in the gap between the header band ending at top+24 and the
        // owner box at top+40.
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Pandang kenderaan Automobility di depan sebelum tekan daftar.",
                left, top + 26, panelWidth, 12572623);
        // Drawn at top+170, below the register button which ends at top+158.
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "No plate kosong = auto generate. Tag kosong = guna no plate.",
                left, top + 170, panelWidth, 12572623);

        if (!status.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + panelHeight - 42, panelWidth, statusColor);
        }
    }
}
