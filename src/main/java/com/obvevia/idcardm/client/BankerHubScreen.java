/*
 * Presents the bank hub. Four buttons open BankerVaultScreen in its DEPOSIT, ISSUE_CARD, DETAIL or
 * EXCHANGE mode, one opens AgencyOpsSubmenuScreen for the bank agency, and a back button returns
 * to the parent. Panel size comes from the responsive helpers on every call, so method_25426,
 * method_25394 and drawInboxBadge each recompute it from the current window size and agree with
 * one another. Drawing adds a shift badge, a status ribbon, flavour text and an unread-count
 * badge, all keyed by "bank".
 */
package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class BankerHubScreen extends class_437 {
    /**
     * Base sizes passed to responsivePanelWidth and responsivePanelHeight; the drawn panel may
     * differ from them.
     */
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 320;
    private static final class_2960 ICON = class_2960.method_60655("idcardm", "textures/item/bank_card.png");
    private final class_437 parent;

    public BankerHubScreen(class_437 parent) {
        super(class_2561.method_43470("Banker Tablet"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Runs at the start of every button build, before any widget is added.
        ScreenUiHelper.requestShiftSnapshot();
        int panelWidth = this.panelWidth();
        int panelHeight = this.panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("1) Simpan Harta Bernilai"),
                button -> this.field_22787.method_1507(new BankerVaultScreen(this, BankerVaultScreen.Mode.DEPOSIT))
        ).method_46434(left, top + 34, panelWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("2) Issue Kad Bank"),
                button -> this.field_22787.method_1507(new BankerVaultScreen(this, BankerVaultScreen.Mode.ISSUE_CARD))
        ).method_46434(left, top + 58, panelWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("3) Detail Simpanan / Keluaran"),
                button -> this.field_22787.method_1507(new BankerVaultScreen(this, BankerVaultScreen.Mode.DETAIL))
        ).method_46434(left, top + 82, panelWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("4) Tukar Ore -> Coin"),
                button -> this.field_22787.method_1507(new BankerVaultScreen(this, BankerVaultScreen.Mode.EXCHANGE))
        ).method_46434(left, top + 106, panelWidth, 20).method_46431());

        // The flags turn on daily duty, inbox and guide and leave broadcast and tax status off, so
        // the submenu shows those three rows plus its staff button. The row sits 30 pixels below
        // the previous one and is 22 high.
        this.method_37063(class_4185.method_46430(
                ScreenUiHelper.opsButtonLabel("Bank"),
                button -> this.field_22787.method_1507(new AgencyOpsSubmenuScreen(this, "bank", "Bank", true, true, false, true, false))
        ).method_46434(left, top + 136, panelWidth, 22).method_46431());

        // Placed at a fixed offset from top rather than from panelHeight.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.idcardm.common.back"),
                button -> this.method_25419()
        ).method_46434(left, top + 284, panelWidth, 20).method_46431());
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
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(context, mouseX, mouseY, delta);
        int panelWidth = this.panelWidth();
        int panelHeight = this.panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);
        context.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA0F1417);
        context.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xCC1A2328);
        // Header band over the top edge, behind the icon and title drawn at top + 4 and top + 7.
        context.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 20, 0xCC2A4F70);
        // Widgets go over the fills; the badges, text and inbox counter that follow are drawn on
        // top of the buttons.
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25290(ICON, left + 6, top + 4, 0.0F, 0.0F, 12, 12, 12, 12);
        context.method_27534(this.field_22793, class_2561.method_43470("Banker Tablet"), left + panelWidth / 2, top + 7, 0xFFFFFF);
        ScreenUiHelper.drawShiftRankBadge(context, this.field_22793, "bank", left, top, panelWidth);
        ScreenUiHelper.drawHubStatusRibbon(context, this.field_22793, "bank", left, top + 26, panelWidth);
        ScreenUiHelper.drawAgencyFlavor(context, this.field_22793, "bank", left, top, panelWidth, top + 230, top + 242);
        ScreenUiHelper.drawClampedSmallText(context, this.field_22793, "Ops Bank dikompilasi dalam [Dashboard Duty Bank].", left, top + 254, panelWidth, 0xCFE8FF);
        // Drawn last so the counter stays visible over the ops button.
        this.drawInboxBadge(context, left, top);
    }

    /**
     * Computed from the current width on each call rather than stored, so it follows window
     * resizes.
     */
    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }

    // Unread counter drawn beside the ops button; capped at 99.
    private void drawInboxBadge(class_332 context, int left, int top) {
        // Zero or a negative count draws nothing.
        int unread = TabletInboxClientState.unreadCount("bank");
        if (unread <= 0) {
            return;
        }
        // The badge is 26 by 12. It starts 36 pixels from the panel's right edge, leaving a
        // 10-pixel margin. At top + 140 it sits 4 pixels below the top of the ops button (top +
        // 136), inside that button's 22-pixel height.
        int badgeLeft = left + this.panelWidth() - 36;
        int badgeTop = top + 140;
        context.method_25294(badgeLeft, badgeTop, badgeLeft + 26, badgeTop + 12, 0xD0A82B2B);
        // The x value is the badge's midpoint, 13 of its 26 pixels in; a count of 150 shows as
        // "99".
        context.method_25300(this.field_22793, Integer.toString(Math.min(unread, 99)), badgeLeft + 13, badgeTop + 2, 0xFFFFFF);
    }
}
