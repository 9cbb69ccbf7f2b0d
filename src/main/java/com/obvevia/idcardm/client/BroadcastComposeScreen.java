/*
 * Builds the form for composing an agency broadcast. Toggle buttons set the target and priority
 * fields, and a text box holds the message. submit() sends these, with the agency, in one
 * BroadcastActionC2SPayload and returns to the parent screen. For agency rkstar, the default
 * priority and the first priority button use news instead of info, and the header colour and hint
 * text change. The widget builder and the render method call the same ScreenUiHelper functions, so
 * the drawn panel lines up with the buttons.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.BroadcastActionC2SPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class BroadcastComposeScreen extends class_437 {
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 224;
    private final class_437 parent;
    private final String agency;
    private final String titleText;

    private String targetMode = "all";
    private String priority = "info";
    private class_342 messageBox;

    public BroadcastComposeScreen(class_437 parent, String agency, String titleText) {
        super(class_2561.method_43470("Broadcast"));
        this.parent = parent;
        // The agency is trimmed and lower-cased so the rkstar check and the sent payload use one
        // form. A blank title falls back to a default heading.
        this.agency = agency == null ? "" : agency.trim().toLowerCase();
        this.titleText = titleText == null || titleText.isBlank() ? "Agency Broadcast" : titleText.trim();
        if ("rkstar".equals(this.agency)) {
            this.priority = "news";
        }
    }

    /**
     * The two target buttons split the panel width around an 8 px gap. The three priority buttons
     * are each a third wide (at least 86 px) with 6 px gaps, and the last one takes whatever width
     * remains. With a 340 px panel, third is 109 and the Emergency button starts 230 px in with a
     * width of 110.
     */
    @Override
    protected void method_25426() {
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        int half = ScreenUiHelper.responsiveHalfWidth(panelWidth, 8);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Target: Semua"), b -> this.targetMode = "all")
                .method_46434(left, top + 42, half, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Target: Agency"), b -> this.targetMode = "agency")
                .method_46434(left + half + 8, top + 42, panelWidth - half - 8, 20)
                .method_46431());

        int third = Math.max(86, (panelWidth - 12) / 3);
        this.method_37063(class_4185.method_46430(class_2561.method_43470(isRkstar() ? "News" : "Info"), b -> this.priority = isRkstar() ? "news" : "info")
                .method_46434(left, top + 68, third, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Alert"), b -> this.priority = "alert")
                .method_46434(left + third + 6, top + 68, third, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Emergency"), b -> this.priority = "emergency")
                .method_46434(left + ((third + 6) * 2), top + 68, panelWidth - ((third + 6) * 2), 20)
                .method_46431());

        this.messageBox = new class_342(this.field_22793, left, top + 104, panelWidth, 20, class_2561.method_43470("Mesej Broadcast"));
        this.messageBox.method_1880(180);
        this.method_37063(this.messageBox);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Hantar Broadcast"), b -> submit())
                .method_46434(left, top + 176, panelWidth, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left, top + 200, panelWidth, 20)
                .method_46431());

        this.method_48265(this.messageBox);
    }

    /**
     * A blank or whitespace-only message sends nothing and leaves the screen open. Otherwise the
     * trimmed text goes out with the current agency, target and priority, and control returns to
     * the parent.
     */
    private void submit() {
        String message = this.messageBox == null ? "" : this.messageBox.method_1882().trim();
        if (message.isBlank()) {
            return;
        }
        ClientPlayNetworking.send(new BroadcastActionC2SPayload(agency, targetMode, priority, message));
        method_25419();
    }

    /**
     * Hands control to the parent given in the constructor through field_22787.method_1507. If
     * field_22787 is null, nothing happens.
     */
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
        // The fills go in order: outer shadow, body, then a 28 px header strip whose colour
        // depends on isRkstar(). All of them come before super.method_25394 so the widgets draw
        // over them, and the title and hint text come after so they sit on top.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA111418);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xCC1B232A);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 22, isRkstar() ? 0xCC8E2E4E : 0xCC416578);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470(titleText), left + (panelWidth / 2), top + 7, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                isRkstar()
                        ? "RKStar broadcast guna warna khas dan caj 5 gold coin setiap siaran."
                        : "Hantar pengumuman rasmi dengan priority berbeza. Mesej akan dipush tanpa polling.",
                left,
                top + 26,
                panelWidth,
                0xCFE8FF
        );
        // Echoes the current target and priority in upper case, so the effect of the latest button
        // press is visible.
        ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                "Mode semasa: " + targetMode.toUpperCase() + " | Priority: " + priority.toUpperCase(),
                left,
                top + 92,
                panelWidth,
                0xF0D9A8
        );
    }

    private boolean isRkstar() {
        return "rkstar".equals(agency);
    }
}
