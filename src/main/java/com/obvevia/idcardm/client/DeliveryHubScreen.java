/*
 * Shows a client-side form for recording logistics deliveries and looking up past ones. Text
 * fields collect the sender, receiver, item type, distance, notes, a filter and a page number. The
 * buttons fill default values, send a submit payload or send a query payload tagged "logistik".
 * The paging buttons change the page and query again. Query results come back through the shared
 * AgencyServiceQueryClientState, which init clears and render reads each frame to draw a summary,
 * up to four result lines and the status line.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.AgencyServiceQueryC2SPayload;
import com.obvevia.idcardm.net.AgencyServiceSubmitC2SPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class DeliveryHubScreen extends class_437 {
    /**
     * Base panel size, passed with the screen size to the responsive helpers in panelWidth and
     * panelHeight.
     */
    private static final int PANEL_WIDTH = 380;
    private static final int PANEL_HEIGHT = 370;
    /**
     * Header icon, drawn at 12x12 in the top-left of the title strip.
     */
    private static final class_2960 ICON_DELIVERY = class_2960.method_60655("idcardm", "textures/item/idm_tablet.png");

    /**
     * Screen restored by method_25419, so leaving this screen returns to it rather than closing
     * the UI.
     */
    private final class_437 parent;

    private class_342 clientABox;
    private class_342 clientBBox;
    private class_342 itemTypeBox;
    private class_342 distanceBox;
    private class_342 notesBox;
    private class_342 filterBox;
    private class_342 pageBox;
    /**
     * Local status line shown near the bottom of the panel, set by validation, sends and the
     * template.
     */
    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Last query status copied into the status line; render applies a query status only when it
     * differs from this, so it is not reapplied every frame.
     */
    private String appliedQueryStatus = "";

    public DeliveryHubScreen(class_437 parent) {
        super(class_2561.method_43470("Delivery Hub"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Clearing the shared query state on init keeps results from an earlier query off this
        // screen until a new query is sent.
        AgencyServiceQueryClientState.clear();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        // The same helpers run again in render, so the widgets placed here line up with the panel
        // fills drawn there.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Form rows sit 26 px apart starting at top+56: sender, receiver, item type, distance,
        // notes, then filter and page at top+186.
        clientABox = new class_342(this.field_22793, left, top + 56, panelWidth, 20, class_2561.method_43470("Client A (sender)"));
        ScreenUiHelper.attachPlayerNameAutocomplete(clientABox, this.field_22787);
        this.method_37063(clientABox);

        clientBBox = new class_342(this.field_22793, left, top + 82, panelWidth, 20, class_2561.method_43470("Client B (receiver)"));
        ScreenUiHelper.attachPlayerNameAutocomplete(clientBBox, this.field_22787);
        this.method_37063(clientBBox);

        itemTypeBox = new class_342(this.field_22793, left, top + 108, panelWidth, 20, class_2561.method_43470("Jenis barang"));
        this.method_37063(itemTypeBox);

        distanceBox = new class_342(this.field_22793, left, top + 134, panelWidth, 20, class_2561.method_43470("Jarak penghantaran (contoh: 2.4km)"));
        this.method_37063(distanceBox);

        notesBox = new class_342(this.field_22793, left, top + 160, panelWidth, 20, class_2561.method_43470("Catatan tambahan"));
        this.method_37063(notesBox);

        // Filter and page share one row with fixed widths: 302 + 8 gap + 70 = 380, matching
        // PANEL_WIDTH, not the responsive width.
        filterBox = new class_342(this.field_22793, left, top + 186, 302, 20, class_2561.method_43471("screen.idcardm.common.filter"));
        this.method_37063(filterBox);

        pageBox = new class_342(this.field_22793, left + 310, top + 186, 70, 20, class_2561.method_43471("screen.idcardm.common.page"));
        // The page starts at 1, the lowest value parsePage returns.
        pageBox.method_1852("1");
        this.method_37063(pageBox);

        // The three action buttons use fixed widths 122 + 6 + 122 + 6 + 124 = 380.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Template Delivery"), b -> applyDeliveryTemplate())
                .method_46434(left, top + 212, 122, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.services.submit"), b -> submitForm())
                .method_46434(left + 128, top + 212, 122, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.services.query"), b -> queryRecords())
                .method_46434(left + 256, top + 212, 124, 20)
                .method_46431());
        // Prev and next split the row as 186 + 8 + 186 = 380.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1))
                .method_46434(left, top + 236, 186, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1))
                .method_46434(left + 194, top + 236, 186, 20)
                .method_46431());

        // Opens the Logistik submenu with this screen as its parent; the boolean flags are passed
        // through unchanged.
        this.method_37063(class_4185.method_46430(ScreenUiHelper.opsButtonLabel("Logistik"),
                b -> this.field_22787.method_1507(new AgencyOpsSubmenuScreen(this, "logistik", "Logistik", true, false, false, true, false)))
                .method_46434(left, top + 260, panelWidth, 22)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
                .method_46434(left, top + 344, panelWidth, 20)
                .method_46431());

        // The fields were just created empty, so all three defaults are filled on every init and
        // the status line shows the template message.
        applyDeliveryTemplate();
        this.method_48265(clientABox);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Tab completes player names in the client boxes
        if (keyCode == 258) {
            // The sender field is tried first and the receiver only if that did nothing; if
            // neither completes a name, Tab falls through to the default key handling.
            if (ScreenUiHelper.completePlayerName(clientABox, this.field_22787)) {
                return true;
            }
            if (ScreenUiHelper.completePlayerName(clientBBox, this.field_22787)) {
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Only blank fields are overwritten, so text the user has typed is kept; the status message is
     * set either way.
     */
    private void applyDeliveryTemplate() {
        if (itemTypeBox.method_1882().isBlank()) itemTypeBox.method_1852("Parcel Campur");
        if (distanceBox.method_1882().isBlank()) distanceBox.method_1852("1.0km");
        if (notesBox.method_1882().isBlank()) notesBox.method_1852("Hantar ikut laluan selamat. Sahkan terima bila sampai.");
        setStatus("Template penghantaran disediakan.", 0x9CFF9C);
    }

    /**
     * Needs both clients, checked first, then the item type; distance is optional and becomes "-".
     * For example, sender "p1", receiver "p2", item "Box" and a blank distance give notes "A->B:
     * p1 -> p2 | Item: Box | Distance: -", title "Delivery: Box" and "DIST -".
     */
    private void submitForm() {
        String clientA = clientABox.method_1882().trim();
        String clientB = clientBBox.method_1882().trim();
        String itemType = itemTypeBox.method_1882().trim();
        String distance = distanceBox.method_1882().trim();
        if (clientA.isEmpty() || clientB.isEmpty()) {
            setStatus("Client A dan Client B wajib diisi.", 0xFF8080);
            return;
        }
        if (itemType.isEmpty()) {
            setStatus("Jenis barang wajib diisi.", 0xFF8080);
            return;
        }
        String normalizedDistance = distance.isEmpty() ? "-" : distance;
        String notes = "A->B: " + clientA + " -> " + clientB + " | Item: " + itemType + " | Distance: " + normalizedDistance;
        String extra = notesBox.method_1882().trim();
        if (!extra.isEmpty()) notes = notes + " | Notes: " + extra;
        // The receiver is sent as its own argument, while the sender appears only inside the notes
        // string.
        ClientPlayNetworking.send(new AgencyServiceSubmitC2SPayload(
                "logistik",
                clientB,
                "Delivery: " + itemType,
                "DIST " + normalizedDistance,
                notes));
        // The success status is set right after sending, without waiting for any server reply.
        setStatus("Rekod delivery dihantar.", 0x9CFF9C);
    }

    /**
     * Records are looked up by receiver, with the current page and the trimmed filter text.
     */
    private void queryRecords() {
        String clientB = clientBBox.method_1882().trim();
        if (clientB.isEmpty()) {
            setStatus("Client B diperlukan untuk semakan rekod.", 0xFF8080);
            return;
        }
        ClientPlayNetworking.send(new AgencyServiceQueryC2SPayload("logistik", clientB, parsePage(), filterBox.method_1882().trim()));
        // Resetting this lets render apply the status from the query state again, even when its
        // text matches the last one applied.
        appliedQueryStatus = "";
        setStatus("Rekod delivery diminta...", 0x9CFF9C);
    }

    /**
     * The page is written back before queryRecords runs, so with an empty receiver the page box
     * still changes but nothing is sent. For example, page 1 with delta -1 gives max(1, 0) = 1,
     * and a non-numeric page with delta +1 gives 2.
     */
    private void shiftPage(int delta) {
        int page = parsePage();
        int next = Math.max(1, page + delta);
        pageBox.method_1852(Integer.toString(next));
        queryRecords();
    }

    /**
     * Any parse failure, including non-digits, a blank field or a number too large for an int,
     * yields 1; "0" and "-5" are raised to 1.
     */
    private int parsePage() {
        try { return Math.max(1, Integer.parseInt(pageBox.method_1882().trim())); } catch (Exception ignored) { return 1; }
    }

    private void setStatus(String msg, int color) { this.status = msg; this.statusColor = color; }

    /**
     * Closing swaps back to the parent screen instead of closing to the game; nothing happens if
     * the client reference is null.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }

    /**
     * Returning false means opening this screen does not pause a singleplayer game.
     */
    @Override
    public boolean method_25421() { return false; }

    public boolean shouldBlurBackground() { return false; }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        // Layout is recomputed each frame with the same helpers as init, so the fills track
        // resizes.
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        // Three fills, each 2 px further in on every side, go outermost first so the inner layers
        // paint over the outer ones. The fourth fill is the title strip, ending at top+20.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight - 2, 0xAA121012);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight - 4, 0xCC241F26);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight - 6, 0xDD332A37);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 20, 0xDD6A4B22);
        // Widgets are drawn after the fills so they sit on the panel, and the header text comes
        // after them so it draws on top.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_25290(ICON_DELIVERY, left + 6, top + 5, 0.0F, 0.0F, 12, 12, 12, 12);
        guiGraphics.method_25300(this.field_22793, "Logistik Delivery Tablet", left + panelWidth / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawShiftRankBadge(guiGraphics, this.field_22793, "logistik", left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(guiGraphics, this.field_22793, "logistik", left, top + 24, panelWidth);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Isi Client A, Client B, jenis barang dan jarak untuk rekod penghantaran.", left, top + 34, panelWidth, 0xEBD8C4);

        // The summary sits at top+322, between the last result line at 316 and the status line at
        // 334.
        String summary = AgencyServiceQueryClientState.summary();
        if (!summary.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, summary, left, top + 322, panelWidth, 0xBFE6FF);
        }
        // Result lines start at top+286, below the Logistik button, spaced 10px apart. The bound
        // allows y 286, 296, 306 and 316, so at most four lines show.
        int lineY = top + 286;
        for (String line : AgencyServiceQueryClientState.lines()) {
            if (lineY > top + 318) break;
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, lineY, panelWidth, 0xCFE8FF);
            lineY += 10;
        }
        // When the query state holds a status not yet applied, it replaces the local one once, green
        // when ok and red otherwise.
        String queryStatus = AgencyServiceQueryClientState.status();
        if (!queryStatus.isBlank() && !queryStatus.equals(appliedQueryStatus)) {
            appliedQueryStatus = queryStatus;
            setStatus(queryStatus, AgencyServiceQueryClientState.ok() ? 0x9CFF9C : 0xFF8080);
        }
        // The status line at top+334 sits just above the back button at top+344.
        if (!status.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + 334, panelWidth, statusColor);
        }
    }

    /**
     * Width and height come from the responsive helpers, and init and render both call these.
     */
    private int panelWidth() { return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH); }
    private int panelHeight() { return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT); }
}
