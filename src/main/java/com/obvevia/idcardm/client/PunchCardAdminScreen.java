/*
 * Lets an admin set a punch card block's mode (check-in or check-out) and its agency role. Each
 * button sends an admin action payload that carries the block position, then closes back to the
 * parent screen. The role and mode passed in are normalized in the constructor. They are used to
 * mark the active role button and to build the mode label.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.block.entity.PunchCardBlockEntity;
import com.obvevia.idcardm.net.PunchCardAdminActionC2SPayload;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class PunchCardAdminScreen extends class_437 {
    private static final int PANEL_WIDTH = 344;
    private static final int PANEL_HEIGHT = 362;

    private final class_437 parent;
    private final String blockPos;
    private String currentRole;
    private String currentMode;

    /**
     * A null block position becomes "". Any mode other than "checkout", ignoring case and
     * including null, becomes "checkin".
     */
    public PunchCardAdminScreen(class_437 parent, String blockPos, String currentRole, String currentMode) {
        super(class_2561.method_43470("Punch Card Admin"));
        this.parent = parent;
        this.blockPos = blockPos == null ? "" : blockPos.trim();
        this.currentRole = ShiftStore.normalizeAgency(currentRole);
        this.currentMode = "checkout".equalsIgnoreCase(currentMode) ? "checkout" : "checkin";
    }

    @Override
    protected void method_25426() {
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        int colWidth = 168;
        int xGap = 8;
        int y = top + 92;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Check In"), b -> send("set_mode", "checkin"))
                .method_46434(left, top + 54, ScreenUiHelper.responsiveHalfWidth(PANEL_WIDTH, xGap), 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Check Out"), b -> send("set_mode", "checkout"))
                .method_46434(left + ScreenUiHelper.responsiveHalfWidth(PANEL_WIDTH, xGap) + xGap, top + 54,
                        ScreenUiHelper.responsiveHalfWidth(PANEL_WIDTH, xGap), 20).method_46431());

        // Roles follow ROLE_ORDER, two per row. Buttons are 168 px wide with an 8 px gap, and rows
        // start at top+92, 24 px apart. For example, index 3 is column 1, row 1, placed at
        // left+176, top+116.
        List<String> roles = PunchCardBlockEntity.ROLE_ORDER;
        for (int i = 0; i < roles.size(); i++) {
            String role = roles.get(i);
            int col = i % 2;
            int row = i / 2;
            int btnLeft = left + (col * (colWidth + xGap));
            int btnTop = y + (row * 24);
            this.method_37063(class_4185.method_46430(class_2561.method_43470(roleLabel(role)), b -> send("set_agency", role))
                    .method_46434(btnLeft, btnTop, colWidth, 20).method_46431());
        }

        // The back button spans the full panel width and sits 24 px above the panel's bottom edge.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
                .method_46434(left, PANEL_HEIGHT + top - 24, PANEL_WIDTH, 20).method_46431());
    }

    /**
     * A blank role gets a fixed clear-role label. A role whose string equals the normalized
     * current role gets the "[SET] " prefix.
     */
    private String roleLabel(String role) {
        String label = role.isBlank() ? "Kosongkan Role" : ShiftStore.displayAgencyName(role);
        if (role.equals(currentRole)) {
            return "[SET] " + label;
        }
        return label;
    }

    private String modeLabel() {
        return "Mode Semasa: " + ("checkout".equals(currentMode) ? "Check Out" : "Check In") + " | Toggle";
    }

    /**
     * Updates the local role or mode with the same normalization as the constructor. It then sends
     * the raw value with the block position and closes to the parent, so each click sends exactly
     * one action.
     */
    private void send(String action, String value) {
        if ("set_agency".equals(action)) {
            currentRole = ShiftStore.normalizeAgency(value);
        } else if ("set_mode".equals(action)) {
            currentMode = "checkout".equalsIgnoreCase(value) ? "checkout" : "checkin";
        }
        ClientPlayNetworking.send(new PunchCardAdminActionC2SPayload(action, blockPos, value));
        method_25419();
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
        // The fills are layered in order: outer frame, panel body, header strip, a band behind the
        // mode label and mode buttons (top+42 to top+76), and an area behind the role grid that
        // ends 34 px above the bottom.
        guiGraphics.method_25294(left - 8, top - 8, left + PANEL_WIDTH + 8, top + PANEL_HEIGHT + 8, 0xAA101318);
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, 0xCC1B232B);
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + 22, 0xCC5D4A2D);
        guiGraphics.method_25294(left, top + 42, left + PANEL_WIDTH, top + 76, 0x66334A5E);
        guiGraphics.method_25294(left, top + 82, left + PANEL_WIDTH, top + PANEL_HEIGHT - 34, 0x4421303A);
        // Buttons are drawn after the fills so they sit on top. The title and text lines are drawn
        // last.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.field_22785, left + (PANEL_WIDTH / 2), top + 7, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                "Shift + Right Click oleh admin akan buka menu ini untuk pilih role punch card dengan jelas.",
                left, top + 28, PANEL_WIDTH, 0xD7E6EF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, modeLabel(), left, top + 44, PANEL_WIDTH, 0xFFE6A6);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
                "Pilih role/job staff di bawah. Mode dan role akan terus disimpan pada block punch card ini.",
                left, top + 82, PANEL_WIDTH, 0xCBE3F6);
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
}
