/*
 * Lets a court user ask for the wanted-player legal assistance requests and claim one as defence
 * lawyer. Both actions only send a WantedLegalActionC2SPayload; the summary, request lines and
 * server status come from WantedLegalClientState on every frame. So whatever updates that state
 * shows up on the next render without this screen being told. The request lines are wrapped to the
 * panel width, each followed by a blank spacer row, and shown five rows at a time. The mouse wheel
 * moves listScroll and method_25394 clamps it to the rows that exist. Unlike the hubs, this panel
 * uses the fixed PANEL_WIDTH and PANEL_HEIGHT.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.WantedLegalActionC2SPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class MahkamahLegalScreen extends class_437 {
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 220;

    private final class_437 parent;
    /**
     * Only created in method_25426; assign() reads it without a null check, so assign() must not
     * run before the screen is initialised.
     */
    private class_342 targetBox;
    /**
     * Index of the first visible wrapped row. The wheel handler only keeps it at 0 or above, and
     * method_25394 lowers it to maxScroll when it runs past the end.
     */
    private int listScroll = 0;
    /**
     * Local feedback text, kept apart from the server status in WantedLegalClientState. It is
     * drawn at top + 158, above the server status line at top + 170.
     */
    private String status = "";
    private int statusColor = 0xE0E0A0;

    public MahkamahLegalScreen(class_437 parent) {
        super(class_2561.method_43470("Mahkamah Legal"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        // The name field spans the full panel width at top + 38, below the subtitle at top + 24.
        this.targetBox = new class_342(this.field_22793, left, top + 38, PANEL_WIDTH, 20, class_2561.method_43470("Nama player wanted"));
        ScreenUiHelper.attachPlayerNameAutocomplete(targetBox, field_22787);
        this.method_37063(targetBox);

        // Two 154 px buttons with a 12 px gap between them: 154 + 12 + 154 = 320, which is
        // PANEL_WIDTH.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh Notice"), button -> refresh())
                .method_46434(left, top + 64, 154, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Sign as Peguam"), button -> assign())
                .method_46434(left + 166, top + 64, 154, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), button -> this.method_25419())
                .method_46434(left, top + 182, PANEL_WIDTH, 20)
                .method_46431());
        // Requests the list as soon as the screen is built, so the user does not have to press
        // Refresh first.
        refresh();
    }

    private void refresh() {
        // list_requests carries an empty target, because only assign_self needs a player name.
        ClientPlayNetworking.send(new WantedLegalActionC2SPayload("list_requests", ""));
        setStatus("Loading legal assistance requests...", 0x9CFF9C);
        // Resets the view to the top, because the list that arrives may be shorter than the one
        // being scrolled.
        listScroll = 0;
    }

    private void assign() {
        // Trimmed so that a name padded with spaces still matches, and so that input made only of
        // spaces counts as empty.
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            // Stops here with a red status, so an empty name never produces a packet.
            setStatus("Isi nama player wanted dahulu.", 0xFF8080);
            return;
        }
        ClientPlayNetworking.send(new WantedLegalActionC2SPayload("assign_self", target));
        // The green text only confirms that the request was sent; any reply from the server shows
        // up through WantedLegalClientState.status().
        setStatus("Permintaan sign peguam dihantar untuk " + target + ".", 0x9CFF9C);
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // Scrolling only applies over the request list area
        if (mouseX >= left && mouseX <= left + PANEL_WIDTH && mouseY >= top + 96 && mouseY <= top + 170) {
            // A negative scrollY moves further down the list. There is no upper bound here;
            // method_25394 clamps the value on the next frame.
            if (scrollY < 0) listScroll++;
            if (scrollY > 0) listScroll = Math.max(0, listScroll - 1);
            // Returning true here keeps wheel input over the list away from the default handling
            // in super.
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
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
        // Border fill 6 px out, panel fill 5 px out, then a header strip down to top + 20, all
        // drawn before the widgets.
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, 0xAA0F1210);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT + 5, 0xAA1A261F);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, 0xAA2F4A37);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        // Centred at left + 160, which is half of the 320 px panel.
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Notis Peguam / Wanted"), left + 160, top + 8, 0xFFFFFF);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43470("Mahkamah boleh claim kes sebagai peguam pembela."), left, top + 24, 0xD0D0D0, false);
        String summary = WantedLegalClientState.summary();
        if (!summary.isEmpty()) guiGraphics.method_51433(this.field_22793, summary, left, top + 96, 0xA8D8FF, false);

        List<class_5481> wrapped = new ArrayList<>();
        for (String raw : WantedLegalClientState.lines()) {
            // Null and blank entries are skipped, so they add neither text nor a spacer row.
            if (raw == null || raw.isBlank()) continue;
            // Wraps to PANEL_WIDTH - 8 = 312 px, so one entry can become several rows.
            wrapped.addAll(this.field_22793.method_1728(class_2561.method_43470(raw), PANEL_WIDTH - 8));
            // Blank spacer line between entries
            wrapped.add(class_5481.method_30747("", class_2583.field_24360));
        }
        int maxVisibleLines = 5;
        // Example: 3 entries that wrap to 2 lines each give 9 rows. maxScroll is 9 - 5 = 4, and
        // the indicator reads "Scroll: 1/5" to "5/5".
        int maxScroll = Math.max(0, wrapped.size() - maxVisibleLines);
        // Clamping here, rather than in the wheel handler, also covers a list that shrinks after a
        // refresh.
        if (listScroll > maxScroll) listScroll = maxScroll;
        // Rows are 10 px apart, so five rows land at top + 108, 118, 128, 138 and 148.
        int y = top + 108;
        for (int i = listScroll; i < wrapped.size() && i < listScroll + maxVisibleLines; i++) {
            guiGraphics.method_35720(this.field_22793, wrapped.get(i), left, y, 0xD8D8D8);
            y += 10;
        }
        if (maxScroll > 0) {
            // Shown only when the list overflows. It sits at left + 210 on the same line as the
            // server status, which starts at the left edge.
            guiGraphics.method_51439(this.field_22793, class_2561.method_43470("Scroll: " + (listScroll + 1) + "/" + (maxScroll + 1)), left + 210, top + 170, 0xA0A0A0, false);
        }
        if (!WantedLegalClientState.status().isEmpty()) {
            guiGraphics.method_51433(this.field_22793, WantedLegalClientState.status(), left, top + 170, 0x9CFF9C, false);
        }
        if (!status.isEmpty()) {
            guiGraphics.method_51433(this.field_22793, status, left, top + 158, statusColor, false);
        }
    }
}
