/*
 * Admin screen that shows radio monitor lines and offers Refresh and Force Stop buttons. Each
 * button sends a RadioMonitorRequestC2SPayload with the action "query" or "stop_all", and every
 * run of method_25426 sends a query. Drawing reads the summary and lines from
 * RadioMonitorClientState on each frame, so whatever it holds at that moment is shown. The scroll
 * offset is kept locally and clamped while drawing.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.RadioMonitorRequestC2SPayload;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class RadioMonitorScreen extends class_437 {
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 246;

    private final class_437 parent;
    /**
     * Index of the first line shown. It can exceed the line count until method_25394 clamps it.
     */
    private int scroll = 0;

    public RadioMonitorScreen(class_437 parent) {
        super(class_2561.method_43470("Admin Radio Monitor"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Uses the same ScreenUiHelper calls as method_25394 and method_25420, so the buttons,
        // text and frame line up.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> request("query"))
            .method_46434(left + 12, top + PANEL_HEIGHT - 28, 98, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Force Stop All Radio"), button -> request("stop_all"))
            .method_46434(left + 118, top + PANEL_HEIGHT - 28, 130, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), button -> method_25419())
            .method_46434(left + PANEL_WIDTH - 92, top + PANEL_HEIGHT - 28, 80, 20).method_46431());
        request("query");
    }

    private void request(String action) {
        ClientPlayNetworking.send(new RadioMonitorRequestC2SPayload(action));
    }

    /**
     * Wheel down adds one with no upper bound, and wheel up subtracts one with a floor of 0. The
     * upper limit is applied when drawing.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY < 0) scroll++;
        if (scrollY > 0) scroll = Math.max(0, scroll - 1);
        return true;
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_27534(this.field_22793, this.field_22785, left + PANEL_WIDTH / 2, top + 4, 0xFFFFFF);
        String summary = RadioMonitorClientState.summary();
        if (!summary.isBlank()) {
            guiGraphics.method_51433(this.field_22793, summary, left + 12, top + 26, 0xA9D8FF, false);
        }
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
            "Monitor stream block radio. Guna Force Stop jika audio sangkut, bug, atau crash berlaku.", left + 12, top + 38, PANEL_WIDTH - 24, 0xD9E7F2);

        List<String> lines = RadioMonitorClientState.lines();
        int maxLines = 14;
        int maxScroll = Math.max(0, lines.size() - maxLines);
        if (scroll > maxScroll) scroll = maxScroll;
        int y = top + 58;
        for (int i = scroll; i < lines.size() && i < scroll + maxLines; i++) {
            guiGraphics.method_51433(this.field_22793, ScreenUiHelper.fitText(this.field_22793, lines.get(i), PANEL_WIDTH - 24), left + 12, y, 0xD8D8D8, false);
            y += 12;
        }
    }

    /**
     * Draws the backdrop and a translucent panel frame behind the widgets and text, with a darker
     * title band 21 px high across the top.
     */
    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        ScreenUiHelper.drawLocalBackdrop(guiGraphics, left, top, PANEL_WIDTH, PANEL_HEIGHT);

        guiGraphics.method_25294(left - 4, top - 4, left + PANEL_WIDTH + 4, top + PANEL_HEIGHT + 4, 0xAA101010);
        guiGraphics.method_25294(left - 3, top - 3, left + PANEL_WIDTH + 3, top + PANEL_HEIGHT + 3, 0xAA172330);
        guiGraphics.method_25294(left - 3, top - 3, left + PANEL_WIDTH + 3, top + 18, 0xAA28425D);
    }

    /**
     * Returns to the parent screen when a client is present.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean method_25421() {
        return false;
    }
}
