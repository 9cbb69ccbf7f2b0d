/*
 * Builds a client-side admin panel for one terminal, prefilled from the payload that opened it: a
 * name field, three access-mode buttons, a usernames field shown only in CUSTOM mode, and save and
 * back buttons. Each mode button calls setAccessMode, which disables the button for the current
 * mode and shows or hides the usernames field. Saving checks that CUSTOM mode has at least one
 * username. It then sends an action payload with the terminal's dimension and coordinates plus the
 * edited values, and returns to the parent screen. method_25426 and method_25394 both compute the
 * layout with the same ScreenUiHelper calls, so the drawn labels line up with the widgets. A null
 * payload leaves the fields empty and the mode PRIVATE, and submit refuses to send.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.OpenTeleportTerminalAdminS2CPayload;
import com.obvevia.idcardm.net.TeleportTerminalAdminActionC2SPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class TeleportTerminalAdminScreen extends class_437 {
    private static final int PANEL_WIDTH = 348;
    private static final int PANEL_HEIGHT = 222;

    /**
     * Screen that method_25419 switches back to, both from the back button and after a successful
     * save.
     */
    private final class_437 parent;
    private final OpenTeleportTerminalAdminS2CPayload payload;

    private class_342 nameBox;
    private class_342 allowedBox;

    /**
     * Current selection. It is never null, because fromId and setAccessMode both fall back to
     * PRIVATE.
     */
    private AccessMode accessMode;
    /**
     * Set only by a rejected submit. It is drawn just above the button row, and only when not
     * blank.
     */
    private String status = "";
    private int statusColor = 0xD7E6EF;

    private class_4185 publicButton;
    private class_4185 privateButton;
    private class_4185 customButton;

    public TeleportTerminalAdminScreen(class_437 parent, OpenTeleportTerminalAdminS2CPayload payload) {
        super(class_2561.method_43470("Terminal Admin"));
        this.parent = parent;
        this.payload = payload;
        // fromId trims the id and ignores case, so " Custom " selects CUSTOM, while a blank or
        // unknown id selects PRIVATE.
        this.accessMode = AccessMode.fromId(payload == null ? "" : payload.accessMode());
    }

    @Override
    protected void method_25426() {
        // Must stay identical to the layout math in method_25394, which draws labels at fixed
        // offsets from the same left and top.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        this.nameBox = new class_342(this.field_22793, left, top + 42, panelWidth, 20, class_2561.method_43470("Nama Terminal"));
        this.nameBox.method_1880(48);
        this.nameBox.method_1852(this.payload == null ? "" : this.payload.displayName());
        this.method_37063(this.nameBox);

        int gap = 6;
        // The three mode buttons share the width across two 6-pixel gaps. A 348-wide panel gives
        // (348 - 12) / 3 = 112. The 84 floor means that below a panel width of 264 the row runs
        // past the right edge.
        int buttonWidth = Math.max(84, (panelWidth - (gap * 2)) / 3);
        this.publicButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Public"), button -> setAccessMode(AccessMode.PUBLIC))
                .method_46434(left, top + 76, buttonWidth, 20)
                .method_46431());
        this.privateButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Private"), button -> setAccessMode(AccessMode.PRIVATE))
                .method_46434(left + buttonWidth + gap, top + 76, buttonWidth, 20)
                .method_46431());
        this.customButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Custom"), button -> setAccessMode(AccessMode.CUSTOM))
                .method_46434(left + ((buttonWidth + gap) * 2), top + 76, buttonWidth, 20)
                .method_46431());

        this.allowedBox = new class_342(this.field_22793, left, top + 126, panelWidth, 20, class_2561.method_43470("Usernames dibenarkan"));
        this.allowedBox.method_1880(200);
        this.allowedBox.method_1852(this.payload == null ? "" : this.payload.allowedPlayersCsv());
        this.method_37063(this.allowedBox);

        // The button row sits 24 pixels above the panel bottom, leaving room for the status line
        // drawn at panelHeight - 36.
        int buttonRowY = top + panelHeight - 24;
        int half = ScreenUiHelper.responsiveHalfWidth(panelWidth, 8);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Simpan"), button -> submit())
                .method_46434(left, buttonRowY, half, 20)
                .method_46431());
        // The back button takes the width left after the save button and the 8-pixel gap, so the
        // two buttons fill the row exactly.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), button -> method_25419())
                .method_46434(left + half + 8, buttonRowY, panelWidth - half - 8, 20)
                .method_46431());

        // The constructor chose the mode before any widget existed, so the button and
        // usernames-box states must be applied here once they are created.
        refreshModeButtons();
        refreshAllowedBoxState();
        this.method_48265(this.nameBox);
    }

    private void setAccessMode(AccessMode nextMode) {
        // A null argument falls back to PRIVATE. This keeps the switch in modeDescription and the
        // .id read in submit from receiving null.
        this.accessMode = nextMode == null ? AccessMode.PRIVATE : nextMode;
        refreshModeButtons();
        refreshAllowedBoxState();
    }

    /**
     * Only the button for the selected mode gets field_22763 false, so the other two stay
     * clickable. The null checks cover calls made before method_25426 has built the buttons.
     */
    private void refreshModeButtons() {
        if (this.publicButton != null) {
            this.publicButton.field_22763 = this.accessMode != AccessMode.PUBLIC;
        }
        if (this.privateButton != null) {
            this.privateButton.field_22763 = this.accessMode != AccessMode.PRIVATE;
        }
        if (this.customButton != null) {
            this.customButton.field_22763 = this.accessMode != AccessMode.CUSTOM;
        }
    }

    /**
     * Outside CUSTOM the box is both locked and hidden, but its text is kept and submit still
     * sends it.
     */
    private void refreshAllowedBoxState() {
        boolean custom = this.accessMode == AccessMode.CUSTOM;
        if (this.allowedBox != null) {
            this.allowedBox.method_1888(custom);
            this.allowedBox.field_22764 = custom;
        }
    }

    /**
     * Both values are trimmed but not split or checked further, so the usernames go out as the raw
     * comma-separated text. A CUSTOM save with blank usernames only sets an error status and
     * leaves the screen open.
     */
    private void submit() {
        if (this.payload == null) {
            setStatus("Data terminal tak sah.", 0xFF9090);
            return;
        }
        String displayName = this.nameBox == null ? "" : this.nameBox.method_1882().trim();
        String allowedCsv = this.allowedBox == null ? "" : this.allowedBox.method_1882().trim();
        if (this.accessMode == AccessMode.CUSTOM && allowedCsv.isBlank()) {
            setStatus("Mode custom perlukan sekurang-kurangnya satu username.", 0xFF9090);
            return;
        }

        // The dimension and the x, y, z from the opening payload identify which terminal the
        // action applies to.
        ClientPlayNetworking.send(new TeleportTerminalAdminActionC2SPayload(
                this.payload.dimensionId(),
                this.payload.x(),
                this.payload.y(),
                this.payload.z(),
                displayName,
                this.accessMode.id,
                allowedCsv
        ));
        // The screen closes straight after sending, without waiting for any reply.
        method_25419();
    }

    private void setStatus(String nextStatus, int nextColor) {
        this.status = nextStatus == null ? "" : nextStatus;
        this.statusColor = nextColor;
    }

    /**
     * Overridden to reopen the parent screen rather than just closing this one.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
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
        // This repeats the method_25426 layout each frame, so the fills and texts below match the
        // widget positions.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        ScreenUiHelper.drawLocalBackdrop(guiGraphics, left, top, panelWidth, panelHeight);

        // Fills are layered: a 6-pixel outer border, a 5-pixel body, a header band down to top +
        // 24, and a shaded band from top + 108 to top + 160. That band sits behind the mode hint
        // at top + 116 and the usernames box at top + 126.
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xB0141A20);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + panelHeight + 5, 0xCC1B222A);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + 24, 0xCC316F77);
        guiGraphics.method_25294(left, top + 108, left + panelWidth, top + 160, 0x55353F47);

        // Widgets are drawn after the fills so they sit on top of the panel, and the texts below
        // are drawn last so they sit above both.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Terminal Admin"), left + (panelWidth / 2), top + 6, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, locationLabel(), left, top + 28, panelWidth, 0xD7E6EF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Pilih cara akses terminal ini, kemudian rename jika perlu.", left, top + 58, panelWidth, 0xBFE6FF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, modeDescription(), left, top + 102, panelWidth, 0xCDE8CF);

        // The hint at top + 116 changes with the mode. In CUSTOM it sits directly above the
        // usernames box.
        if (this.accessMode == AccessMode.CUSTOM) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Username asingkan dengan koma. Contoh: Abu, Ali, Amin", left, top + 116, panelWidth, 0xE8D7AE);
        } else if (this.accessMode == AccessMode.PRIVATE) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Mode private: hanya admin atau pemain dengan Premium Terminal Ticket / RKian Terminal Pass boleh nampak dan guna terminal ini.", left, top + 116, panelWidth, 0xE8D7AE);
        } else {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Mode public: semua pemain boleh nampak. Guna Terminal Ticket / Madani Terminal Pass + caj diamond ikut jarak.", left, top + 116, panelWidth, 0xE8D7AE);
        }

        if (!this.status.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, this.status, left, top + panelHeight - 36, panelWidth, this.statusColor);
        }
    }

    private String locationLabel() {
        if (this.payload == null) {
            return "Lokasi: -";
        }
        return "Lokasi: " + this.payload.dimensionId() + " | " + this.payload.x() + ", " + this.payload.y() + ", " + this.payload.z();
    }

    /**
     * The switch covers all three constants, so it needs no default branch.
     */
    private String modeDescription() {
        return switch (this.accessMode) {
            case PUBLIC -> "Public: muncul pada semua pemain.";
            case PRIVATE -> "Private: hanya admin atau pemegang Premium Terminal Ticket / RKian Terminal Pass.";
            case CUSTOM -> "Custom: hanya username yang dibenarkan, dan masih perlukan Premium Terminal Ticket / RKian Terminal Pass.";
        };
    }

    /**
     * Each constant's id is both the string parsed from the opening payload and the string sent
     * back in the action payload.
     */
    @Environment(EnvType.CLIENT)
    private enum AccessMode {
        PUBLIC("public"),
        PRIVATE("private"),
        CUSTOM("custom");

        private final String id;

        AccessMode(String id) {
            this.id = id;
        }

        /**
         * Only a case-insensitive match on the trimmed text selects a mode. Anything else, null
         * included, yields PRIVATE.
         */
        private static AccessMode fromId(String raw) {
            if (raw != null) {
                for (AccessMode mode : values()) {
                    if (mode.id.equalsIgnoreCase(raw.trim())) {
                        return mode;
                    }
                }
            }
            return PRIVATE;
        }
    }
}
