/*
 * An admin panel that switches four kinds of server events on or off, stops running events, and
 * shows status lines from AdminRuntimeConfigClientState. method_25426 places every button from one
 * panel origin, using a running y offset, and then sends a "request" action. Each toggle and stop
 * button sends an AdminRuntimeConfigActionC2SPayload made of an action string and a key.
 * method_25394 works out the same origin again on every frame and draws the framed sections under
 * the widgets. It then rebuilds the toggle labels from the cached client state and lists the event
 * lines and status. Closing the screen reopens the parent screen given to the constructor.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.AdminRuntimeConfigActionC2SPayload;

import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class AdminEventControlScreen extends class_437 {
    /**
     * The panel size is used both for button layout and for the frame drawn in method_25394, so
     * both must change together; the hard-coded section offsets also assume a height of 404.
     */
    private static final int PANEL_WIDTH = 336;
    private static final int PANEL_HEIGHT = 404;
    /**
     * ARGB colors: the high byte 0xAA, 0x5A or 0x9A is the alpha, so the fills stay partly
     * see-through over the backdrop.
     */
    private static final int COLOR_OUTER = 0xAA101010;
    private static final int COLOR_INNER = 0xAA182430;
    private static final int COLOR_HEADER = 0xAA36506A;
    private static final int COLOR_SECTION = 0x5A243543;
    private static final int COLOR_SECTION_LINE = 0x9A4E6A84;

    private final class_437 parent;

    /**
     * Only the toggle buttons are kept in fields, because render relabels them every frame; they
     * stay null until method_25426 has run.
     */
    private class_4185 cobblemonToggleButton;
    private class_4185 playerToggleButton;
    private class_4185 bombaToggleButton;
    private class_4185 medicToggleButton;

    public AdminEventControlScreen(class_437 parent) {
        super(class_2561.method_43471("screen.idcardm.admin_events.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // These two helper calls must match the ones in method_25394, or the buttons and the drawn
        // frame would drift apart.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        // The toggles sit at top+34, +58, +82 and +106, each 20 high, inside the toggle section
        // drawn from top+30 to top+136.
        int y = top + 34;
        this.cobblemonToggleButton = this.addToggle(left, y, "enable_cobblemon_bounty_events", class_2561.method_43471("screen.idcardm.admin_events.cobblemon_toggle"), AdminRuntimeConfigClientState::enableCobblemonBountyEvents);
        y += 24;
        this.playerToggleButton = this.addToggle(left, y, "enable_player_bounty_events", class_2561.method_43471("screen.idcardm.admin_events.player_toggle"), AdminRuntimeConfigClientState::enablePlayerBountyEvents);
        y += 24;
        this.bombaToggleButton = this.addToggle(left, y, "enable_bomba_fire_events", class_2561.method_43471("screen.idcardm.admin_events.bomba_toggle"), AdminRuntimeConfigClientState::enableBombaFireEvents);
        y += 24;
        this.medicToggleButton = this.addToggle(left, y, "enable_medic_incident_events", class_2561.method_43471("screen.idcardm.admin_events.medic_toggle"), AdminRuntimeConfigClientState::enableMedicIncidentEvents);

        // The larger 34 step moves from the toggle group to the stop buttons: after the last
        // toggle at top+106, the stop buttons land at top+140, +164, +188 and +212.
        y += 34;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_events.stop_cobblemon"), b -> this.sendEventControl("stop_cobblemon_bounty"))
                .method_46434(left, y, PANEL_WIDTH, 20).method_46431());
        y += 24;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_events.stop_player"), b -> this.sendEventControl("stop_player_bounty"))
                .method_46434(left, y, PANEL_WIDTH, 20).method_46431());
        y += 24;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_events.stop_bomba"), b -> this.sendEventControl("stop_bomba_fire"))
                .method_46434(left, y, PANEL_WIDTH, 20).method_46431());
        y += 24;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_events.stop_medic"), b -> this.sendEventControl("stop_medic_incident"))
                .method_46434(left, y, PANEL_WIDTH, 20).method_46431());
        // A 28 step instead of 24 sets stop-all apart at top+240; clear-glow then follows at
        // top+264 and ends at top+284.
        y += 28;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_events.stop_all"), b -> this.sendEventControl("stop_all_tracked_events"))
                .method_46434(left, y, PANEL_WIDTH, 20).method_46431());
        y += 24;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_events.clear_glow"), b -> this.sendEventControl("force_clear_glow"))
                .method_46434(left, y, PANEL_WIDTH, 20).method_46431());

        // Refresh and back are anchored to the panel bottom rather than the running y: they sit at
        // top+360 and top+384, so back ends exactly at top+404.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_cfg.refresh"), b -> this.requestConfig())
                .method_46434(left, top + PANEL_HEIGHT - 44, PANEL_WIDTH, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
                .method_46434(left, top + PANEL_HEIGHT - 20, PANEL_WIDTH, 20).method_46431());

        // Every time this layout runs, the current config is requested again, so the toggle labels
        // and status lines can catch up with the server.
        this.requestConfig();
    }

    /**
     * Each click flips the cached client value for the key at click time and sends it as "set"
     * under the given key. render later overwrites the label from the cached client state.
     */
    private class_4185 addToggle(int left, int y, String key, class_2561 label, BooleanSupplier cached) {
        return this.method_37063(class_4185.method_46430(this.toggleLabel(label, cached.getAsBoolean()), b -> {
            // The new value is the opposite of the cached state at click time, not of the label
            // text.
            boolean value = !cached.getAsBoolean();
            ClientPlayNetworking.send(new AdminRuntimeConfigActionC2SPayload("set", key, value, ""));
            // The label shows the sent value right away, but method_25394 overwrites it on every
            // frame from the cached state.
            b.method_25355(this.toggleLabel(label, value));
        }).method_46434(left, y, PANEL_WIDTH, 20).method_46431());
    }

    /**
     * Both translations are resolved to plain strings and joined as "label: on/off" into a literal
     * text, so the result does not follow later language changes unless it is rebuilt, which
     * render does each frame.
     */
    private class_2561 toggleLabel(class_2561 label, boolean value) {
        return class_2561.method_43470(label.getString() + ": " + (value
                ? class_2561.method_43471("screen.idcardm.common.on").getString()
                : class_2561.method_43471("screen.idcardm.common.off").getString()));
    }

    /**
     * Event-control actions carry only the key that names what to stop; the boolean and the
     * trailing string are fixed filler values.
     */
    private void sendEventControl(String key) {
        ClientPlayNetworking.send(new AdminRuntimeConfigActionC2SPayload("event_control", key, false, ""));
    }

    /**
     * A request action has an empty key, false and an empty string; only the action name matters
     * here.
     */
    private void requestConfig() {
        ClientPlayNetworking.send(new AdminRuntimeConfigActionC2SPayload("request", "", false, ""));
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        // The origin is recomputed each frame from the current width and height, the same way as
        // in method_25426.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        ScreenUiHelper.drawLocalBackdrop(guiGraphics, left, top, PANEL_WIDTH, PANEL_HEIGHT);
        // Two nested fills make a 1-pixel outer border: the outer one extends 6 pixels past the
        // panel and the inner one 5.
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, COLOR_OUTER);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT + 5, COLOR_INNER);
        // The header band covers from top-5 down to top+20, behind the title at top+8 and the
        // subtitle at top+22.
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, COLOR_HEADER);
        // Each section starts one pixel left of the buttons and is 2 wider, so its 1-pixel outline
        // sits just outside the 336-wide buttons. The three sections span top+30 to +136, +144 to
        // +290 and +298 to +342.
        drawSection(guiGraphics, left - 1, top + 30, PANEL_WIDTH + 2, 106);
        drawSection(guiGraphics, left - 1, top + 144, PANEL_WIDTH + 2, 146);
        drawSection(guiGraphics, left - 1, top + 298, PANEL_WIDTH + 2, 44);

        // The widgets are drawn after the fills so they appear on top; labels set below only show
        // on the next frame.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        // The null checks cover any frame drawn before method_25426 has assigned the buttons.
        if (cobblemonToggleButton != null) {
            cobblemonToggleButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_events.cobblemon_toggle"), AdminRuntimeConfigClientState.enableCobblemonBountyEvents()));
        }
        if (playerToggleButton != null) {
            playerToggleButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_events.player_toggle"), AdminRuntimeConfigClientState.enablePlayerBountyEvents()));
        }
        if (bombaToggleButton != null) {
            bombaToggleButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_events.bomba_toggle"), AdminRuntimeConfigClientState.enableBombaFireEvents()));
        }
        if (medicToggleButton != null) {
            medicToggleButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_events.medic_toggle"), AdminRuntimeConfigClientState.enableMedicIncidentEvents()));
        }

        guiGraphics.method_27534(this.field_22793, this.field_22785, left + PANEL_WIDTH / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, class_2561.method_43471("screen.idcardm.admin_events.subtitle").getString(), left, top + 22, PANEL_WIDTH, 0xD6E9FF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, field_22793, class_2561.method_43471("screen.idcardm.admin_events.section_toggles").getString(), left, top + 32, PANEL_WIDTH, 0xD6E9FF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, field_22793, class_2561.method_43471("screen.idcardm.admin_events.section_actions").getString(), left, top + 146, PANEL_WIDTH, 0xD6E9FF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, field_22793, class_2561.method_43471("screen.idcardm.admin_events.section_status").getString(), left, top + 300, PANEL_WIDTH, 0xD6E9FF);

        // The event lines start at top+312, 10 pixels apart, and stop once lineY passes top+346.
        // That leaves lines at 312, 322, 332 and 342, so at most four are shown and the rest are
        // dropped.
        int lineY = top + 312;
        for (String line : AdminRuntimeConfigClientState.eventLines()) {
            if (lineY > top + PANEL_HEIGHT - 58) {
                break;
            }
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, lineY, PANEL_WIDTH, 0xC5D9E8);
            lineY += 10;
        }

        // Status text goes at top+348, between the last possible event line and the refresh button
        // at top+360; a blank status draws nothing.
        String status = AdminRuntimeConfigClientState.status();
        if (!status.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + PANEL_HEIGHT - 56, PANEL_WIDTH, 0xA0FFB0);
        }
    }

    /**
     * Fills the rectangle and then draws four 1-pixel edges inside its bounds, so the outline does
     * not grow the box.
     */
    private void drawSection(class_332 gg, int x, int y, int w, int h) {
        gg.method_25294(x, y, x + w, y + h, COLOR_SECTION);
        gg.method_25294(x, y, x + w, y + 1, COLOR_SECTION_LINE);
        gg.method_25294(x, y + h - 1, x + w, y + h, COLOR_SECTION_LINE);
        gg.method_25294(x, y, x + 1, y + h, COLOR_SECTION_LINE);
        gg.method_25294(x + w - 1, y, x + w, y + h, COLOR_SECTION_LINE);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public boolean shouldBlurBackground() {
        return false;
    }

    /**
     * Switches to the parent screen; if field_22787 is null the call does nothing.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }
}
