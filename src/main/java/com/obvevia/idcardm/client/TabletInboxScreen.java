/*
 * Lists the inbox entries for one agency, eight rows at a time, with wheel scrolling; clicking a
 * row opens the screen ScreenUiHelper.openInboxEntry returns for it. Opening the screen resets
 * that agency's unread counter. Rendering and click hit-testing each rebuild the panel layout and
 * the entry list from TabletInboxClientState. They use the same row geometry, so a click lands on
 * the row drawn under the pointer.
 */
package com.obvevia.idcardm.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class TabletInboxScreen extends class_437 {
    private static final int PANEL_WIDTH = 344;
    private static final int PANEL_HEIGHT = 244;
    private static final int ROW_HEIGHT = 24;

    private final class_437 parent;
    private final String agency;
    private final String title;
    private int scroll;

    public TabletInboxScreen(class_437 parent, String agency, String title) {
        super(class_2561.method_43470("Inbox"));
        this.parent = parent;
        // The agency is normalised here as well so it matches the keys TabletInboxClientState
        // uses.
        this.agency = agency == null ? "" : agency.trim().toLowerCase();
        this.title = title == null || title.isBlank() ? "Tablet Inbox" : title.trim();
    }

    @Override
    protected void method_25426() {
        // Zeroes the unread counter whenever the widgets are built. A blank agency leaves every
        // counter unchanged.
        TabletInboxClientState.markRead(agency);
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left, top + panelHeight - 24, panelWidth, 20)
                .method_46431());
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel down adds a row with no upper bound here. The render pass clamps the value and
        // entryAt uses a clamped copy. Events are consumed anywhere on the screen.
        if (scrollY < 0) {
            scroll++;
        }
        if (scrollY > 0) {
            scroll = Math.max(0, scroll - 1);
        }
        return true;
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
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, -1441852391);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, -870636757);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 22, -868721030);
        // The darker list area runs from top + 34 to 34 px above the panel bottom.
        guiGraphics.method_25294(left, top + 34, left + panelWidth, top + panelHeight - 34, 1429486917);

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470(title), left + panelWidth / 2, top + 7, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(
                guiGraphics,
                this.field_22793,
                "Notifikasi role masuk secara real-time. Klik item inbox untuk buka modul berkaitan.",
                left,
                top + 26,
                panelWidth,
                13625599
        );

        List<TabletInboxClientState.Entry> entries = TabletInboxClientState.entries(agency);
        int visible = 8;
        // With 12 entries and 8 visible rows, maxScroll is 4.
        int maxScroll = Math.max(0, entries.size() - visible);
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }
        int y = top + 42;
        for (int i = scroll; i < entries.size() && i < scroll + visible; i++) {
            TabletInboxClientState.Entry entry = entries.get(i);
            // Uses the same vertical band as entryAt, from 2 px above the row's first text line to
            // ROW_HEIGHT - 4 below it, so the highlight marks the row a click would open.
            boolean hovered = mouseX >= left && mouseX <= left + panelWidth && mouseY >= y - 2 && mouseY <= y + ROW_HEIGHT - 4;
            guiGraphics.method_25294(left + 2, y - 2, left + panelWidth - 2, y + ROW_HEIGHT - 4, hovered ? 2001298290 : 858074419);
            ScreenUiHelper.drawClampedSmallText(
                    guiGraphics,
                    this.field_22793,
                    "[" + entry.timestamp() + "] " + entry.title(),
                    left + 6,
                    y,
                    panelWidth - 12,
                    16115386
            );
            y += 10;
            ScreenUiHelper.drawClampedSmallText(
                    guiGraphics,
                    this.field_22793,
                    entry.details(),
                    left + 6,
                    y,
                    panelWidth - 12,
                    14149359
            );
            y += 10;
            ScreenUiHelper.drawClampedSmallText(
                    guiGraphics,
                    this.field_22793,
                    ScreenUiHelper.inboxEntryActionLabel(entry),
                    left + 6,
                    y,
                    panelWidth - 12,
                    hovered ? 10289103 : 9418183
            );
            // The three text lines (10 + 10) plus this 4 px gap move y by exactly ROW_HEIGHT,
            // which entryAt depends on when it steps by ROW_HEIGHT.
            y += 4;
        }

        // Shown when the agency has no entries.
        if (entries.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Inbox kosong buat masa ini.", left + 6, top + 52, panelWidth - 12, 12569297);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Widgets such as the back button get the click first. Otherwise a click on a row replaces
        // this screen with the one ScreenUiHelper.openInboxEntry returns for it.
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        // A click outside every row gives null and is not consumed.
        TabletInboxClientState.Entry entry = entryAt(mouseX, mouseY);
        if (entry != null && this.field_22787 != null) {
            this.field_22787.method_1507(ScreenUiHelper.openInboxEntry(this, entry));
            return true;
        }
        return false;
    }

    /**
     * Walks the visible rows with the render layout and returns the entry whose band holds the
     * point, or null. The scroll is clamped locally because the wheel can push it past maxScroll
     * before the next frame.
     */
    private TabletInboxClientState.Entry entryAt(double mouseX, double mouseY) {
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        List<TabletInboxClientState.Entry> entries = TabletInboxClientState.entries(agency);
        int visible = 8;
        int maxScroll = Math.max(0, entries.size() - visible);
        int safeScroll = Math.min(scroll, maxScroll);
        int y = top + 42;
        for (int i = safeScroll; i < entries.size() && i < safeScroll + visible; i++) {
            if (mouseX >= left
                    && mouseX <= left + panelWidth
                    && mouseY >= y - 2
                    && mouseY <= y + ROW_HEIGHT - 4) {
                return entries.get(i);
            }
            y += ROW_HEIGHT;
        }
        return null;
    }
}
