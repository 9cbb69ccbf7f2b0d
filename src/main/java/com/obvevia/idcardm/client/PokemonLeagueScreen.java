/*
 * Panel for the "gym" record type. Five boxes feed a PokemonCreateGymLeaderC2SPayload, a check
 * button sends a DatabaseQueryC2SPayload, and the filter and page boxes drive paged
 * DatabaseRecordPageC2SPayload requests. Paged results are read each frame from
 * DatabaseRecordPageClientState, which is cleared when the widgets are built and again before each
 * record request. Unlike the Penjara screens, layout uses the fixed PANEL sizes, and method_25394
 * draws the background itself while method_25420 is overridden to do nothing.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.DatabaseQueryC2SPayload;
import com.obvevia.idcardm.net.DatabaseRecordPageC2SPayload;
import com.obvevia.idcardm.net.PokemonCreateGymLeaderC2SPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class PokemonLeagueScreen extends class_437 {
    /**
     * These sizes are used directly with no responsive helper; widget widths are hard-coded to
     * 340, and the fills in method_25394 extend to left+346, which is PANEL_WIDTH plus 6.
     */
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 318;
    private final class_437 parent;
    private class_342 targetBox;
    private class_342 gymTypeBox;
    private class_342 badgeBox;
    private class_342 cityBox;
    private class_342 rankBox;
    private class_342 recordsFilterBox;
    private class_342 recordsPageBox;

    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Tracks the last shared status copied into status; it is reset whenever the shared state is
     * cleared, so an identical reply text still gets shown.
     */
    private String appliedQueryStatus = "";

    public PokemonLeagueScreen(class_437 parent) {
        super(class_2561.method_43471("screen.idcardm.pokemon.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Clearing here means every rebuild of the widgets drops earlier record results and
        // status, so stale pages never show after the screen is reopened.
        DatabaseRecordPageClientState.clear();
        this.appliedQueryStatus = "";
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        this.targetBox = new class_342(this.field_22793, left, top + 34, 340, 20, class_2561.method_43471("screen.idcardm.common.target_player"));
        ScreenUiHelper.attachPlayerNameAutocomplete(this.targetBox, this.field_22787);
        this.method_37063(targetBox);
        this.gymTypeBox = new class_342(this.field_22793, left, top + 60, 340, 20, class_2561.method_43471("screen.idcardm.pokemon.gym_type"));
        // These defaults are only prefilled text. createGymLeaderCard sends whatever the boxes
        // hold, including empty strings.
        this.gymTypeBox.method_1852("Electric");
        this.method_37063(gymTypeBox);
        this.badgeBox = new class_342(this.field_22793, left, top + 86, 340, 20, class_2561.method_43471("screen.idcardm.pokemon.badge"));
        this.badgeBox.method_1852("Thunder Badge");
        this.method_37063(badgeBox);
        this.cityBox = new class_342(this.field_22793, left, top + 112, 340, 20, class_2561.method_43471("screen.idcardm.pokemon.city"));
        this.cityBox.method_1852("Kanto");
        this.method_37063(cityBox);
        this.rankBox = new class_342(this.field_22793, left, top + 138, 340, 20, class_2561.method_43471("screen.idcardm.pokemon.rank"));
        this.rankBox.method_1852("Official");
        this.method_37063(rankBox);

        // Two 168-wide buttons with a 4 px gap fill the 340 width (168+4+168).
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.pokemon.create"), b -> createGymLeaderCard())
            .method_46434(left, top + 168, 168, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.pokemon.check"), b -> checkGymLeaderCard())
            .method_46434(left + 172, top + 168, 168, 20)
            .method_46431());

        // The filter (262), an 8 gap and the page box (70) together fill the 340 width.
        this.recordsFilterBox = new class_342(this.field_22793, left, top + 198, 262, 20, class_2561.method_43471("screen.idcardm.common.filter"));
        this.method_37063(recordsFilterBox);
        this.recordsPageBox = new class_342(this.field_22793, left + 270, top + 198, 70, 20, class_2561.method_43471("screen.idcardm.common.page"));
        this.recordsPageBox.method_1852("1");
        this.method_37063(recordsPageBox);

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.load_records"), b -> loadRecords())
            .method_46434(left, top + 224, 168, 20)
            .method_46431());

        // Prev at left+172 and Next at left+260, each 80 wide, end the row at left+340.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1))
            .method_46434(left + 172, top + 224, 80, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1))
            .method_46434(left + 260, top + 224, 80, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
            .method_46434(left, top + 288, 340, 20)
            .method_46431());

        this.method_48265(targetBox);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // On Tab, targetBox is offered to ScreenUiHelper.completePlayerName first; a true result
        // consumes the key, otherwise normal key handling runs.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB && ScreenUiHelper.completePlayerName(targetBox, this.field_22787)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Only the target is checked; the other four trimmed values are sent as they are, even when
     * empty.
     */
    private void createGymLeaderCard() {
        String target = targetBox.method_1882().trim();
        String gymType = gymTypeBox.method_1882().trim();
        String badge = badgeBox.method_1882().trim();
        String city = cityBox.method_1882().trim();
        String rank = rankBox.method_1882().trim();

        if (target.isEmpty()) {
            setStatus("Target player is required.", 0xFF8080);
            return;
        }

        // The status confirms only that the request was sent. A newly changed non-blank
        // DatabaseRecordPageClientState status overwrites it on a later frame.
        ClientPlayNetworking.send(new PokemonCreateGymLeaderC2SPayload(target, gymType, badge, city, rank));
        setStatus("Create gym leader request sent for " + target, 0x9CFF9C);
    }

    private void checkGymLeaderCard() {
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            setStatus("Target player is required.", 0xFF8080);
            return;
        }

        // The check sends only the "gym" key and the target. The status set here confirms just
        // that the query left the client.
        ClientPlayNetworking.send(new DatabaseQueryC2SPayload("gym", target));
        setStatus("League query sent for " + target, 0x9CFF9C);
    }

    /**
     * The filter is sent unchanged, with no prefix added. Example: target "Ash", page box "3" and
     * an empty filter send ("gym", "Ash", 3, ""). The state is cleared first so the last reply's
     * lines and status don't remain on screen.
     */
    private void loadRecords() {
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            setStatus("Target player is required.", 0xFF8080);
            return;
        }
        int page = parsePage();
        String filter = recordsFilterBox.method_1882().trim();
        DatabaseRecordPageClientState.clear();
        this.appliedQueryStatus = "";
        ClientPlayNetworking.send(new DatabaseRecordPageC2SPayload("gym", target, page, filter));
        setStatus("Records requested...", 0x9CFF9C);
    }

    /**
     * Clamps at 1 and writes the page back into the box before reloading, so Prev on page 1 just
     * requests page 1 again.
     */
    private void shiftPage(int delta) {
        int page = parsePage();
        int next = Math.max(1, page + delta);
        recordsPageBox.method_1852(Integer.toString(next));
        loadRecords();
    }

    /**
     * Non-numeric or out-of-range text falls back to 1, and values below 1 are raised to 1.
     */
    private int parsePage() {
        try {
            return Math.max(1, Integer.parseInt(recordsPageBox.method_1882().trim()));
        } catch (Exception ignored) {
            return 1;
        }
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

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
        // The layout is recomputed from the fixed sizes each frame so the fills track the current
        // window size, as the widgets did in method_25426.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        guiGraphics.method_25294(left - 6, top - 6, left + 346, top + 314, 0xAA101010);
        guiGraphics.method_25294(left - 5, top - 5, left + 345, top + 313, 0xAA1D1A2E);
        guiGraphics.method_25294(left - 5, top - 5, left + 345, top + 20, 0xAA5B4214);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43471("screen.idcardm.pokemon.header"), left + (PANEL_WIDTH / 2), top + 8, 0xFFFFFF);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.pokemon.subheader"), left, top + 22, 0xF0D06E, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.common.pagination_label"), left, top + 186, 0xD0D0D0, false);
        String summary = DatabaseRecordPageClientState.summary();
        if (!summary.isBlank()) {
            guiGraphics.method_51433(this.field_22793, summary, left, top + 248, 0xBFE6FF, false);
        }
        // Record lines start at top+260 and step by 10, stopping once past top+270, so at most two
        // lines are drawn (260 and 270).
        int lineY = top + 260;
        for (String line : DatabaseRecordPageClientState.lines()) {
            if (lineY > top + 270) {
                break;
            }
            guiGraphics.method_51433(this.field_22793, line, left, lineY, 0xCFE8FF, false);
            lineY += 10;
        }
        // A non-blank shared status replaces the local one only when it differs from the shared
        // status last applied, so later local messages stay visible.
        String sharedStatus = DatabaseRecordPageClientState.status();
        if (!sharedStatus.isBlank() && !sharedStatus.equals(appliedQueryStatus)) {
            appliedQueryStatus = sharedStatus;
            setStatus(sharedStatus, DatabaseRecordPageClientState.ok() ? 0x9CFF9C : 0xFF8080);
        }

        // The role notice is drawn every frame regardless of state, at top+236.
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.pokemon.role_required"), left, top + 236, 0xA0A0A0, false);

        // The status line sits at top+282, just above the back button at top+288.
        if (!status.isEmpty()) {
            guiGraphics.method_51433(this.field_22793, status, left, top + 282, statusColor, false);
        }
    }
}
