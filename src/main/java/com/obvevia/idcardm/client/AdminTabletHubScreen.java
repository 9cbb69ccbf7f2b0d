/*
 * Admin hub menu: one full-width button per admin tool, each opening its screen with this hub
 * passed as the parent, plus a back button to the hub's own parent. Panel size comes from the
 * responsive helpers on every init and render call, so the button layout, the card and the
 * description lines are all placed from the same width and height. Button rows are 34 px apart,
 * and render draws a one-line description 24 px below each button's top, inside a bordered card
 * that spans all six rows.
 */
package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class AdminTabletHubScreen extends class_437 {
    /**
     * Base size passed to the responsive helpers; the size actually used is whatever those helpers
     * return.
     */
    private static final int PANEL_W = 324;
    private static final int PANEL_H = 304;
    private static final int COLOR_OUTER = 0xAA121212;
    private static final int COLOR_INNER = 0xAA1D2A33;
    private static final int COLOR_HEADER = 0xAA3E5A70;
    private static final int COLOR_CARD = 0x66313D46;
    private static final int COLOR_CARD_LINE = 0x9A4E6577;

    private final class_437 parent;

    public AdminTabletHubScreen(class_437 parent) {
        super(class_2561.method_43471("screen.idcardm.admin_hub.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(field_22790, panelHeight);

        // Rows start at top+56 and step 34 px (56, 90, 124, 158, 192, 226); each button is 22 px
        // tall and inset 14 px on both sides, and the client null check makes a click with no
        // client do nothing.
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_hub.card_tools"), b -> {
            if (field_22787 != null) {
                field_22787.method_1507(new AdminOperatorCardScreen(this));
            }
        }).method_46434(left + 14, top + 56, panelWidth - 28, 22).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_hub.system_config"), b -> {
            if (field_22787 != null) {
                field_22787.method_1507(new AdminServerConfigScreen(this));
            }
        }).method_46434(left + 14, top + 90, panelWidth - 28, 22).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_cfg.7e_catalog"), b -> {
            if (field_22787 != null) {
                field_22787.method_1507(new AdminSevenECatalogConfigScreen(this));
            }
        }).method_46434(left + 14, top + 124, panelWidth - 28, 22).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_hub.event_control"), b -> {
            if (field_22787 != null) {
                field_22787.method_1507(new AdminEventControlScreen(this));
            }
        }).method_46434(left + 14, top + 158, panelWidth - 28, 22).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_hub.broadcast"), b -> {
            if (field_22787 != null) {
                field_22787.method_1507(new BroadcastComposeScreen(this, "admin", "Admin Broadcast"));
            }
        }).method_46434(left + 14, top + 192, panelWidth - 28, 22).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Radio Monitor"), b -> {
            if (field_22787 != null) {
                field_22787.method_1507(new RadioMonitorScreen(this));
            }
        }).method_46434(left + 14, top + 226, panelWidth - 28, 22).method_46431());

        // Pinned 30 px above the panel bottom, so it follows the responsive height rather than the
        // row grid.
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left + 14, top + panelHeight - 30, panelWidth - 28, 20).method_46431());
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(field_22790, panelHeight);

        // Draw order is screen background, local backdrop, panel frame, card, widgets, then text,
        // so no fill ever covers a button or a label.
        ScreenUiHelper.drawLocalBackdrop(guiGraphics, left, top, panelWidth, panelHeight);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, COLOR_OUTER);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + panelHeight + 5, COLOR_INNER);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + 22, COLOR_HEADER);
        // The card runs from top+48 to top+262, covering the six button rows and the last
        // description line at top+250.
        drawCard(guiGraphics, left + 8, top + 48, panelWidth - 16, 214);

        // Widgets draw here, above the fills and below the title and descriptions.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(field_22793, field_22785, left + (panelWidth / 2), top + 8, 0xFFFFFF);
        // The ribbon and subtitle fill the band between the header, which ends at top+22, and the
        // first button row.
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, field_22793, "admin", left + 8, top + 26, panelWidth - 16);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, field_22793,
                class_2561.method_43471("screen.idcardm.admin_hub.subtitle").getString(),
                left + 10, top + 36, panelWidth - 20, 0xBFD2DF);

        // Each description sits 24 px below its button's top (80 = 56+24, 114 = 90+24, and so on)
        // and is clamped to panelWidth - 36, inside the card's margins.
        ScreenUiHelper.drawClampedSmallText(guiGraphics, field_22793,
                class_2561.method_43471("screen.idcardm.admin_hub.desc.card_tools").getString(),
                left + 18, top + 80, panelWidth - 36, 0xA8C4D3);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, field_22793,
                class_2561.method_43471("screen.idcardm.admin_hub.desc.system_config").getString(),
                left + 18, top + 114, panelWidth - 36, 0xA8C4D3);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, field_22793,
                class_2561.method_43471("screen.idcardm.admin_hub.desc.catalog").getString(),
                left + 18, top + 148, panelWidth - 36, 0xA8C4D3);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, field_22793,
                class_2561.method_43471("screen.idcardm.admin_hub.desc.events").getString(),
                left + 18, top + 182, panelWidth - 36, 0xA8C4D3);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, field_22793,
                class_2561.method_43471("screen.idcardm.admin_hub.desc.broadcast").getString(),
                left + 18, top + 216, panelWidth - 36, 0xA8C4D3);
        // This row uses a literal string rather than a translation key.
        ScreenUiHelper.drawClampedSmallText(guiGraphics, field_22793,
                "Live stream/listener view untuk semua radio aktif.",
                left + 18, top + 250, panelWidth - 36, 0xA8C4D3);
    }

    /**
     * Fills the body, then draws four 1 px edges along the inside of the rectangle, so w and h
     * include the border.
     */
    private void drawCard(class_332 guiGraphics, int x, int y, int w, int h) {
        guiGraphics.method_25294(x, y, x + w, y + h, COLOR_CARD);
        guiGraphics.method_25294(x, y, x + w, y + 1, COLOR_CARD_LINE);
        guiGraphics.method_25294(x, y + h - 1, x + w, y + h, COLOR_CARD_LINE);
        guiGraphics.method_25294(x, y, x + 1, y + h, COLOR_CARD_LINE);
        guiGraphics.method_25294(x + w - 1, y, x + w, y + h, COLOR_CARD_LINE);
    }

    /**
     * Recomputed from the current window width on each call, so init and render stay in step after
     * the window size changes.
     */
    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(field_22789, PANEL_W);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(field_22790, PANEL_H);
    }

    @Override
    public void method_25419() {
        // Returns to the opener; with no client attached it does nothing.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public boolean shouldBlurBackground() {
        return false;
    }
}
