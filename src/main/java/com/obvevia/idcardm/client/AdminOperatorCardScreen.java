/*
 * An admin form that sends a card metadata update (target player, type, display name, template,
 * logo) to the server as an AdminUpdateCardMetaC2SPayload. The target can be typed with
 * autocomplete, completed with Tab, or filled by cycling through the sorted names of loaded
 * players. Type, template and logo are indices into fixed option arrays. Cycle buttons advance
 * them, while presets and clearForm set them by name through findIndex. Each of these paths also
 * relabels its button. Status text and color are plain fields that the handlers set and
 * method_25394 draws at the panel bottom.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.AdminUpdateCardMetaC2SPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public class AdminOperatorCardScreen extends class_437 {
    /**
     * The layout below adds up to this width: for example, 270 + 8 gap + 82 for the online row,
     * and 176 + 8 + 176 for paired buttons.
     */
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 312;
    private static final int COLOR_OUTER = 0xAA101010;
    private static final int COLOR_INNER = 0xAA1E1A16;
    private static final int COLOR_HEADER = 0xAA6A4E1D;
    private static final int COLOR_SECTION = 0x5A31261A;
    private static final int COLOR_SECTION_LINE = 0x9A8B6532;

    /**
     * Type and template share the same values but keep separate indices, so they can be chosen
     * independently; each preset sets them to the same value.
     */
    private static final String[] TYPE_OPTIONS = {"id", "license", "boss", "gym_leader", "custom"};
    private static final String[] TEMPLATE_OPTIONS = {"id", "license", "boss", "gym_leader", "custom"};
    private static final String[] LOGO_OPTIONS = {"none", "jpn", "jpj", "polis"};

    private final class_437 parent;
    private class_342 targetBox;
    private class_342 nameBox;
    private class_4185 typeButton;
    private class_4185 templateButton;
    private class_4185 logoButton;
    private class_4185 onlinePlayerButton;

    /**
     * Each index stays inside its array: it only changes through modulo by the array length or
     * through findIndex, which returns a real index or the fallback 0.
     */
    private int typeIndex = 0;
    private int templateIndex = 0;
    private int logoIndex = 0;

    /**
     * A deduplicated, case-insensitively sorted list of names; onlineIndex is -1 exactly when the
     * list is empty after a refresh.
     */
    private final List<String> onlinePlayers = new ArrayList<>();
    private int onlineIndex = -1;

    /**
     * An empty status hides the message; statusColor is reset to this default by clearForm.
     */
    private String status = "";
    private int statusColor = 0xE0E0A0;

    public AdminOperatorCardScreen(class_437 parent) {
        super(class_2561.method_43471("screen.idcardm.admin_tools.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        this.targetBox = new class_342(this.field_22793, left, top + 30, PANEL_WIDTH, 20, class_2561.method_43471("screen.idcardm.common.target_player"));
        // The box is given to the helper together with field_22787, which it needs to look up
        // player names.
        ScreenUiHelper.attachPlayerNameAutocomplete(this.targetBox, this.field_22787);
        this.method_37063(this.targetBox);

        // The online player button and the refresh button share the row at top+58: 270 wide, then
        // a gap of 8, then 82, filling the 360 width.
        this.onlinePlayerButton = this.method_37063(class_4185.method_46430(onlinePlayerLabel(), b -> cycleOnlinePlayer())
                .method_46434(left, top + 58, 270, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_tools.refresh_online"), b -> refreshOnlinePlayers())
                .method_46434(left + 278, top + 58, 82, 20)
                .method_46431());

        this.typeButton = this.method_37063(class_4185.method_46430(typeLabel(), b -> {
            // Wraps around: from index 4 ("custom"), (4 + 1) % 5 = 0 goes back to "id".
            this.typeIndex = (this.typeIndex + 1) % TYPE_OPTIONS.length;
            b.method_25355(typeLabel());
        }).method_46434(left, top + 92, 176, 20).method_46431());

        this.templateButton = this.method_37063(class_4185.method_46430(templateLabel(), b -> {
            this.templateIndex = (this.templateIndex + 1) % TEMPLATE_OPTIONS.length;
            b.method_25355(templateLabel());
        }).method_46434(left + 184, top + 92, 176, 20).method_46431());

        this.nameBox = new class_342(this.field_22793, left, top + 118, PANEL_WIDTH, 20, class_2561.method_43471("screen.idcardm.admin_tools.display_name"));
        this.method_37063(this.nameBox);

        this.logoButton = this.method_37063(class_4185.method_46430(logoLabel(), b -> {
            this.logoIndex = (this.logoIndex + 1) % LOGO_OPTIONS.length;
            b.method_25355(logoLabel());
        }).method_46434(left, top + 144, PANEL_WIDTH, 20).method_46431());

        // The four preset buttons start at offsets 0, 92, 184 and 276 with 6-pixel gaps; the last
        // is 84 wide so it ends at exactly 360.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_tools.preset_id"), b -> applyPreset("id", "id", "jpn"))
                .method_46434(left, top + 176, 86, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_tools.preset_license"), b -> applyPreset("license", "license", "jpj"))
                .method_46434(left + 92, top + 176, 86, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_tools.preset_gym"), b -> applyPreset("gym_leader", "gym_leader", "none"))
                .method_46434(left + 184, top + 176, 86, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_tools.preset_boss"), b -> applyPreset("boss", "boss", "none"))
                .method_46434(left + 276, top + 176, 84, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_tools.apply"), b -> this.applyChanges())
                .method_46434(left, top + 206, 176, 22).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_tools.clear"), b -> this.clearForm())
                .method_46434(left + 184, top + 206, 176, 22).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
                .method_46434(left, top + 236, PANEL_WIDTH, 20).method_46431());

        // This runs after onlinePlayerButton is assigned, so the refresh also sets its label to
        // the first sorted name.
        this.refreshOnlinePlayers();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 258 is the Tab key
        if (keyCode == 258 && ScreenUiHelper.completePlayerName(this.targetBox, this.field_22787)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void applyChanges() {
        // Values are read at click time: the text boxes are trimmed, and the three cycle choices
        // are sent as their option strings.
        String target = this.targetBox.method_1882().trim();
        String type = TYPE_OPTIONS[this.typeIndex];
        String name = this.nameBox.method_1882().trim();
        String template = TEMPLATE_OPTIONS[this.templateIndex];
        String logo = LOGO_OPTIONS[this.logoIndex];

        // Only the target is checked; an empty display name is sent as an empty string.
        if (target.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.admin_tools.target_required").getString(), 0xFF8080);
            return;
        }

        ClientPlayNetworking.send(new AdminUpdateCardMetaC2SPayload(target, type, name, template, logo));
        setStatus(class_2561.method_43471("screen.idcardm.admin_tools.request_sent").getString(), 0x9CFF9C);
    }

    /**
     * A preset changes only type, template and logo; the target and display name are left as they
     * are, and nothing is sent until apply.
     */
    private void applyPreset(String type, String template, String logo) {
        setType(type);
        setTemplate(template);
        setLogo(logo);
        setStatus(class_2561.method_43471("screen.idcardm.admin_tools.preset_applied").getString(), 0x9CFF9C);
    }

    /**
     * Everything returns to its first option, and the status is cleared directly rather than
     * through setStatus.
     */
    private void clearForm() {
        this.targetBox.method_1852("");
        this.nameBox.method_1852("");
        setType("id");
        setTemplate("id");
        setLogo("none");
        this.status = "";
        this.statusColor = 0xE0E0A0;
    }

    private void refreshOnlinePlayers() {
        this.onlinePlayers.clear();
        // With no world or client, the list stays empty and the index becomes -1.
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            for (class_742 player : this.field_22787.field_1687.method_18456()) {
                String n = player.method_5477().getString();
                // Blank names are skipped and repeats are dropped with a linear contains check
                // before the sort.
                if (!n.isBlank() && !this.onlinePlayers.contains(n)) {
                    this.onlinePlayers.add(n);
                }
            }
        }
        this.onlinePlayers.sort(String::compareToIgnoreCase);
        if (this.onlinePlayers.isEmpty()) {
            this.onlineIndex = -1;
        } else {
            // Index 0 only sets the label; the target box stays untouched until the first cycle
            // click.
            this.onlineIndex = 0;
        }
        if (this.onlinePlayerButton != null) {
            this.onlinePlayerButton.method_25355(onlinePlayerLabel());
        }
    }

    private void cycleOnlinePlayer() {
        if (this.onlinePlayers.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.admin_tools.no_online_players").getString(), 0xFF8080);
            return;
        }
        // The index moves forward before the name is read. With [a, b] right after a refresh
        // (index 0), the first click picks b; with a single player, (0 + 1) % 1 = 0 picks that
        // player.
        this.onlineIndex = (this.onlineIndex + 1) % this.onlinePlayers.size();
        String selected = this.onlinePlayers.get(this.onlineIndex);
        this.targetBox.method_1852(selected);
        if (this.onlinePlayerButton != null) {
            this.onlinePlayerButton.method_25355(onlinePlayerLabel());
        }
        setStatus(class_2561.method_43469("screen.idcardm.admin_tools.selected_online", selected).getString(), 0x9CFF9C);
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    private class_2561 onlinePlayerLabel() {
        // Any index outside the list falls back to the "none" label, so -1 never reaches get.
        if (this.onlinePlayers.isEmpty() || this.onlineIndex < 0 || this.onlineIndex >= this.onlinePlayers.size()) {
            return class_2561.method_43471("screen.idcardm.admin_tools.online_none");
        }
        return class_2561.method_43469("screen.idcardm.admin_tools.online_selected", this.onlinePlayers.get(this.onlineIndex));
    }

    private void setType(String type) {
        this.typeIndex = findIndex(TYPE_OPTIONS, type, 0);
        if (this.typeButton != null) this.typeButton.method_25355(typeLabel());
    }

    private void setTemplate(String template) {
        this.templateIndex = findIndex(TEMPLATE_OPTIONS, template, 0);
        if (this.templateButton != null) this.templateButton.method_25355(templateLabel());
    }

    private void setLogo(String logo) {
        this.logoIndex = findIndex(LOGO_OPTIONS, logo, 0);
        if (this.logoButton != null) this.logoButton.method_25355(logoLabel());
    }

    /**
     * A case-insensitive match, so "JPN" resolves to index 1 of the logo options. An unknown value
     * returns the fallback, which is 0 ("id" or "none") at every call here.
     */
    private int findIndex(String[] arr, String value, int fallback) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equalsIgnoreCase(value)) return i;
        }
        return fallback;
    }

    private class_2561 typeLabel() {
        return class_2561.method_43469("screen.idcardm.admin_tools.card_type_selected", TYPE_OPTIONS[this.typeIndex]);
    }

    private class_2561 templateLabel() {
        return class_2561.method_43469("screen.idcardm.admin_tools.template_selected", TEMPLATE_OPTIONS[this.templateIndex]);
    }

    private class_2561 logoLabel() {
        return class_2561.method_43469("screen.idcardm.admin_tools.logo_selected", LOGO_OPTIONS[this.logoIndex]);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public boolean shouldBlurBackground() {
        return false;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        // Computed the same way as in method_25426, so the frames below line up with the buttons.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        ScreenUiHelper.drawLocalBackdrop(guiGraphics, left, top, PANEL_WIDTH, PANEL_HEIGHT);
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, COLOR_OUTER);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT + 5, COLOR_INNER);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, COLOR_HEADER);

        // The sections cover the target and online rows (top+26 to +82), the
        // type/template/name/logo rows (+86 to +168), and the presets plus apply and clear (+172
        // to +230). The back button at +236 and the help text below sit outside any section.
        drawSection(guiGraphics, left - 1, top + 26, PANEL_WIDTH + 2, 56);
        drawSection(guiGraphics, left - 1, top + 86, PANEL_WIDTH + 2, 82);
        drawSection(guiGraphics, left - 1, top + 172, PANEL_WIDTH + 2, 58);

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43471("screen.idcardm.admin_tools.header"), left + PANEL_WIDTH / 2, top + 8, 0xFFFFFF);
        // The type help sits at top+16, inside the header band that ends at top+20.
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.admin_tools.type_help"), left, top + 16, 0xD0D0D0, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.admin_tools.online_help"), left, top + 262, 0xA0A0A0, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.admin_tools.preset_help"), left, top + 274, 0xA0A0A0, false);
        // The status line at top+288 is the last row; it is clamped to the panel width so long
        // messages stay inside the 312-high panel.
        if (!this.status.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, this.status, left, top + 288, PANEL_WIDTH, this.statusColor);
        }
    }

    private void drawSection(class_332 gg, int x, int y, int w, int h) {
        gg.method_25294(x, y, x + w, y + h, COLOR_SECTION);
        gg.method_25294(x, y, x + w, y + 1, COLOR_SECTION_LINE);
        gg.method_25294(x, y + h - 1, x + w, y + h, COLOR_SECTION_LINE);
        gg.method_25294(x, y, x + 1, y + h, COLOR_SECTION_LINE);
        gg.method_25294(x + w - 1, y, x + w, y + h, COLOR_SECTION_LINE);
    }
}
