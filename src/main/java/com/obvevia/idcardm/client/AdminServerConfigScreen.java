/*
 * Builds an admin panel of on/off buttons for server runtime settings, plus a button that opens
 * AdminTaxConfigScreen, a refresh button and a back button, and draws integration lines and a
 * status line taken from AdminRuntimeConfigClientState. Setup sends a "request" action, and each
 * toggle click sends a "set" action with the setting's key and the negation of its cached value.
 * The screen never writes the cached state; each frame method_25394 rebuilds every toggle label
 * from AdminRuntimeConfigClientState, so the buttons show whatever apply last stored. method_25419
 * returns to the screen passed to the constructor.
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
public class AdminServerConfigScreen extends class_437 {
    /**
     * Panel size in pixels; button rows, section boxes, text and the bottom button row are all
     * placed as offsets from the panel corner computed from these.
     */
    private static final int PANEL_WIDTH = 330;
    private static final int PANEL_HEIGHT = 506;
    private static final int COLOR_OUTER = 0xAA101010;
    private static final int COLOR_INNER = 0xAA172330;
    private static final int COLOR_HEADER = 0xAA28425D;
    private static final int COLOR_SECTION = 0x5A253341;
    private static final int COLOR_SECTION_LINE = 0x9A45607A;
    /**
     * Kept so method_25419 can return to the screen that opened this one.
     */
    private final class_437 parent;

    /**
     * Kept after setup so method_25394 can relabel each toggle every frame; they stay null until
     * method_25426 runs, which is why the relabel code checks each one.
     */
    private class_4185 rpTagButton;
    private class_4185 wantedButton;
    private class_4185 autoIssueButton;
    private class_4185 guideReqButton;
    private class_4185 welcomeButton;
    private class_4185 allowFlyButton;
    private class_4185 idleAfkTimeoutButton;
    private class_4185 halfHealthOnSpawnButton;
    private class_4185 disableHealingFromFoodButton;
    private class_4185 broadcastCooldownButton;
    private class_4185 blockPokemonElectionButton;

    public AdminServerConfigScreen(class_437 parent) {
        super(class_2561.method_43471("screen.idcardm.admin_cfg.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The panel corner is computed here and again in method_25394 with the same helper calls;
        // if the two ever differ, the buttons no longer line up with the drawn boxes.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        // Rows start 34 px below the panel top and step 24 px, with 28 px steps after the food row
        // and the election row, so the eleven toggles take top + 34 + 8·24 + 28 + 24 + 28 = top +
        // 306, where the tax button goes.
        int y = top + 34;
        this.rpTagButton = addToggle(left, y, "replace_nametag_with_rp_name", class_2561.method_43471("screen.idcardm.admin_cfg.rp_nametag"), AdminRuntimeConfigClientState::replaceNametagWithRpName);
        y += 24;
        this.wantedButton = addToggle(left, y, "enable_wanted_overlay", class_2561.method_43471("screen.idcardm.admin_cfg.wanted_overlay"), AdminRuntimeConfigClientState::enableWantedOverlay);
        y += 24;
        this.autoIssueButton = addToggle(left, y, "auto_issue_id_when_no_jpn", class_2561.method_43471("screen.idcardm.admin_cfg.auto_issue"), AdminRuntimeConfigClientState::autoIssueIdWhenNoJpn);
        y += 24;
        this.guideReqButton = addToggle(left, y, "require_guidebook_for_auto_issue", class_2561.method_43471("screen.idcardm.admin_cfg.guide_required"), AdminRuntimeConfigClientState::requireGuidebookForAutoIssue);
        y += 24;
        this.welcomeButton = addToggle(left, y, "enable_welcome_popup", class_2561.method_43471("screen.idcardm.admin_cfg.welcome_popup"), AdminRuntimeConfigClientState::enableWelcomePopup);
        y += 24;
        this.allowFlyButton = addToggle(left, y, "allow_fly", class_2561.method_43471("screen.idcardm.admin_cfg.allow_fly"), AdminRuntimeConfigClientState::allowFly);
        y += 24;
        this.idleAfkTimeoutButton = addToggle(left, y, "idle_afk_timeout", class_2561.method_43471("screen.idcardm.admin_cfg.idle_afk_timeout"), AdminRuntimeConfigClientState::idleAfkTimeout);
        y += 24;
        this.halfHealthOnSpawnButton = addToggle(left, y, "half_health_on_spawn", class_2561.method_43471("screen.idcardm.admin_cfg.half_health_on_spawn"), AdminRuntimeConfigClientState::halfHealthOnSpawn);
        y += 24;
        this.disableHealingFromFoodButton = addToggle(left, y, "disable_healing_from_food", class_2561.method_43471("screen.idcardm.admin_cfg.disable_healing_from_food"), AdminRuntimeConfigClientState::disableHealingFromFood);
        y += 28;
        this.broadcastCooldownButton = addToggle(left, y, "enable_broadcast_cooldown", class_2561.method_43471("screen.idcardm.admin_cfg.broadcast_cooldown"), AdminRuntimeConfigClientState::enableBroadcastCooldown);
        y += 24;
        this.blockPokemonElectionButton = addToggle(left, y, "block_pokemon_spawn_near_election", class_2561.method_43471("screen.idcardm.admin_cfg.block_pokemon_election"), AdminRuntimeConfigClientState::blockPokemonSpawnNearElection);
        y += 28;

        // Opens the tax screen with this screen as its argument; when field_22787 is null the
        // click does nothing.
        method_37063(class_4185.method_46430(class_2561.method_43470("Tax Config Menu"), b -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(new AdminTaxConfigScreen(this));
            }
        }).method_46434(left, y, PANEL_WIDTH, 20).method_46431());

        // Bottom row: two 156 px buttons placed 44 px above the panel bottom, Refresh at the left
        // edge and Back ending at the right edge (left + 330 − 156 = left + 174), which leaves an
        // 18 px gap between them.
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_cfg.refresh"), b -> requestConfig())
                .method_46434(left, top + PANEL_HEIGHT - 44, 156, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left + PANEL_WIDTH - 156, top + PANEL_HEIGHT - 44, 156, 20).method_46431());

        // Sent on every setup, so reopening the screen asks again; until apply stores new values
        // the labels show the cached state, which on first open means the declared defaults.
        requestConfig();
    }

    /**
     * Each click flips the cached client value for the key at click time and sends it as "set"
     * under the given key. render later overwrites the label from the cached client state.
     */
    private class_4185 addToggle(int left, int y, String key, class_2561 label, BooleanSupplier cached) {
        // The first label comes from the cached value at build time; later frames replace it.
        return method_37063(class_4185.method_46430(toggleLabel(label, cached.getAsBoolean()), b -> {
            // The cached value does not change on click, so two clicks made before apply runs both
            // compute and send the same value rather than flipping twice.
            boolean value = !cached.getAsBoolean();
            ClientPlayNetworking.send(new AdminRuntimeConfigActionC2SPayload("set", key, value, ""));
            b.method_25355(toggleLabel(label, value));
        }).method_46434(left, y, PANEL_WIDTH, 20).method_46431());
    }

    /**
     * Builds a plain literal from the label's resolved text, ": ", and the resolved text of the on
     * or off key, so the language in use is fixed at the moment it is built.
     */
    private class_2561 toggleLabel(class_2561 label, boolean value) {
        return class_2561.method_43470(label.getString() + ": " + (value ? class_2561.method_43471("screen.idcardm.common.on").getString() : class_2561.method_43471("screen.idcardm.common.off").getString()));
    }

    /**
     * Used at setup and by the Refresh button; any reply reaches this screen only through what
     * AdminRuntimeConfigClientState holds when the next frame draws.
     */
    private void requestConfig() {
        ClientPlayNetworking.send(new AdminRuntimeConfigActionC2SPayload("request", "", false, ""));
    }

    /**
     * Switches back to parent instead of closing outright; nothing happens when field_22787 is
     * null.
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

        // Order matters because each fill covers the last: backdrop, outer frame 6 px out, inner
        // fill 5 px out, a header strip over the top 25 px of that fill, then the three section
        // boxes, then super.method_25394 for the buttons, then labels and text.
        ScreenUiHelper.drawLocalBackdrop(guiGraphics, left, top, PANEL_WIDTH, PANEL_HEIGHT);
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, COLOR_OUTER);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT + 5, COLOR_INNER);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, COLOR_HEADER);

        // Boxes span top+30 to top+320 for the toggles, top+324 to top+378 for tax, and top+386 to
        // top+454 for integrations, each one pixel wider than the panel on both sides.
        drawSection(guiGraphics, left - 1, top + 30, PANEL_WIDTH + 2, 290);
        drawSection(guiGraphics, left - 1, top + 324, PANEL_WIDTH + 2, 54);
        drawSection(guiGraphics, left - 1, top + 386, PANEL_WIDTH + 2, 68);

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        // These relabels run after super.method_25394 has drawn the buttons, so a value stored by
        // apply shows on the next frame; the null checks cover any frame drawn before method_25426
        // has created the buttons.
        if (rpTagButton != null) {
            rpTagButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.rp_nametag"), AdminRuntimeConfigClientState.replaceNametagWithRpName()));
        }
        if (wantedButton != null) {
            wantedButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.wanted_overlay"), AdminRuntimeConfigClientState.enableWantedOverlay()));
        }
        if (autoIssueButton != null) {
            autoIssueButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.auto_issue"), AdminRuntimeConfigClientState.autoIssueIdWhenNoJpn()));
        }
        if (guideReqButton != null) {
            guideReqButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.guide_required"), AdminRuntimeConfigClientState.requireGuidebookForAutoIssue()));
        }
        if (welcomeButton != null) {
            welcomeButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.welcome_popup"), AdminRuntimeConfigClientState.enableWelcomePopup()));
        }
        if (allowFlyButton != null) {
            allowFlyButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.allow_fly"), AdminRuntimeConfigClientState.allowFly()));
        }
        if (idleAfkTimeoutButton != null) {
            idleAfkTimeoutButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.idle_afk_timeout"), AdminRuntimeConfigClientState.idleAfkTimeout()));
        }
        if (halfHealthOnSpawnButton != null) {
            halfHealthOnSpawnButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.half_health_on_spawn"), AdminRuntimeConfigClientState.halfHealthOnSpawn()));
        }
        if (disableHealingFromFoodButton != null) {
            disableHealingFromFoodButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.disable_healing_from_food"), AdminRuntimeConfigClientState.disableHealingFromFood()));
        }
        if (broadcastCooldownButton != null) {
            broadcastCooldownButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.broadcast_cooldown"), AdminRuntimeConfigClientState.enableBroadcastCooldown()));
        }
        if (blockPokemonElectionButton != null) {
            blockPokemonElectionButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.block_pokemon_election"), AdminRuntimeConfigClientState.blockPokemonSpawnNearElection()));
        }

        // The title is centred at left + 165, half of PANEL_WIDTH.
        guiGraphics.method_27534(this.field_22793, this.field_22785, left + 165, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Runtime Toggles", left, top + 22, PANEL_WIDTH, 0xD6E9FF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Tax Config", left, top + 326, PANEL_WIDTH, 0xD6E9FF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Buka menu tax untuk ubah ambang income, kadar %, dan due days.", left, top + 338, PANEL_WIDTH, 0xC5D9E8);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Server Integrations", left, top + 388, PANEL_WIDTH, 0xD6E9FF);
        // Lines go 10 px apart from top+400, and the loop stops once ly passes top+450, so at most
        // six lines show (400, 410, …, 450) and any further lines are not drawn.
        int ly = top + 400;
        for (String line : AdminRuntimeConfigClientState.integrationLines()) {
            if (ly > top + 450) {
                break;
            }
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, ly, PANEL_WIDTH, 0xC5D9E8);
            ly += 10;
        }
        // status() is never null, so isBlank cannot throw here; a blank status draws nothing, and
        // a non-blank one sits 16 px above the panel bottom, below the button row.
        String msg = AdminRuntimeConfigClientState.status();
        if (!msg.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, msg, left, top + PANEL_HEIGHT - 16, PANEL_WIDTH, 0xA0FFB0);
        }
    }

    /**
     * Fills the box, then draws a 1 px border as four thin fills along the top, bottom, left and
     * right edges, all inside the w by h area.
     */
    private void drawSection(class_332 guiGraphics, int x, int y, int w, int h) {
        guiGraphics.method_25294(x, y, x + w, y + h, COLOR_SECTION);
        guiGraphics.method_25294(x, y, x + w, y + 1, COLOR_SECTION_LINE);
        guiGraphics.method_25294(x, y + h - 1, x + w, y + h, COLOR_SECTION_LINE);
        guiGraphics.method_25294(x, y, x + 1, y + h, COLOR_SECTION_LINE);
        guiGraphics.method_25294(x + w - 1, y, x + w, y + h, COLOR_SECTION_LINE);
    }

}
