/*
 * Shows an admin panel for the weekly tax settings, prefilled from AdminRuntimeConfigClientState,
 * and sends every change to the server as an AdminRuntimeConfigActionC2SPayload instead of editing
 * local state. Building the layout (method_25426) places a season toggle, six text boxes, and
 * save, refresh and back buttons, and then sends a "request" action. The toggle sends "set" with
 * the inverted current value, and save joins the six boxes into one comma-separated "set_tax"
 * text. The toggle label is rebuilt from the client state on every frame, so it follows that state
 * rather than the click. The boxes are filled only when method_25426 runs.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.AdminRuntimeConfigActionC2SPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class AdminTaxConfigScreen extends class_437 {
    /**
     * Panel size in pixels. Both method_25426 and method_25394 derive left and top from these
     * through ScreenUiHelper, so widgets and fills move together when these change.
     */
    private static final int PANEL_WIDTH = 330;
    private static final int PANEL_HEIGHT = 270;
    /**
     * The colours are ARGB, and the 0xAA alpha keeps each fill partly see-through.
     */
    private static final int COLOR_OUTER = 0xAA101010;
    private static final int COLOR_INNER = 0xAA172330;
    private static final int COLOR_HEADER = 0xAA28425D;

    /**
     * The screen shown again when this one closes through method_25419.
     */
    private final class_437 parent;
    /**
     * Kept in a field so method_25394 can relabel it on every frame.
     */
    private class_4185 weeklyTaxSeasonButton;
    private class_342 thresholdLowBox;
    private class_342 thresholdMidBox;
    private class_342 rateLowBox;
    private class_342 rateMidBox;
    private class_342 rateHighBox;
    private class_342 dueDaysBox;

    public AdminTaxConfigScreen(class_437 parent) {
        super(class_2561.method_43470("Tax Config"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // The toggle row spans top + 34 to top + 54, below the header fill (which ends at top +
        // 20) and the subtitle at top + 22.
        int y = top + 34;

        weeklyTaxSeasonButton = this.method_37063(class_4185.method_46430(
                toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.weekly_tax_season"), AdminRuntimeConfigClientState.enableWeeklyTaxSeason()),
                b -> {
                    // The value is read from the client state at click time, so two clicks before
                    // that state changes both send the same value.
                    boolean next = !AdminRuntimeConfigClientState.enableWeeklyTaxSeason();
                    // The arguments are action, key, flag and text. The text is empty because a
                    // toggle carries only the flag.
                    ClientPlayNetworking.send(new AdminRuntimeConfigActionC2SPayload(
                            "set",
                            "enable_weekly_tax_season",
                            next,
                            ""));
                }
        ).method_46434(left, y, PANEL_WIDTH, 20).method_46431());

        // The y value moves to top + 102, below the help lines (top + 52 to top + 76) and the
        // labels at top + 92.
        y += 68;
        thresholdLowBox = new class_342(this.field_22793, left, y, 156, 20, class_2561.method_43471("screen.idcardm.admin_cfg.threshold_low"));
        thresholdLowBox.method_1852(String.valueOf(AdminRuntimeConfigClientState.weeklyTaxThresholdLow()));
        this.method_37063(thresholdLowBox);

        // Two 156px boxes with an 18px gap fill exactly the 330px panel width.
        thresholdMidBox = new class_342(this.field_22793, left + 174, y, 156, 20, class_2561.method_43471("screen.idcardm.admin_cfg.threshold_mid"));
        thresholdMidBox.method_1852(String.valueOf(AdminRuntimeConfigClientState.weeklyTaxThresholdMid()));
        this.method_37063(thresholdMidBox);

        y += 34;
        // The rate row adds up as 100 + 12 + 100 + 12 + 106 = 330, so the last box is 6px wider to
        // end flush with the panel.
        rateLowBox = new class_342(this.field_22793, left, y, 100, 20, class_2561.method_43471("screen.idcardm.admin_cfg.rate_low"));
        rateLowBox.method_1852(String.valueOf(AdminRuntimeConfigClientState.weeklyTaxRateLow()));
        this.method_37063(rateLowBox);

        rateMidBox = new class_342(this.field_22793, left + 112, y, 100, 20, class_2561.method_43471("screen.idcardm.admin_cfg.rate_mid"));
        rateMidBox.method_1852(String.valueOf(AdminRuntimeConfigClientState.weeklyTaxRateMid()));
        this.method_37063(rateMidBox);

        rateHighBox = new class_342(this.field_22793, left + 224, y, 106, 20, class_2561.method_43471("screen.idcardm.admin_cfg.rate_high"));
        rateHighBox.method_1852(String.valueOf(AdminRuntimeConfigClientState.weeklyTaxRateHigh()));
        this.method_37063(rateHighBox);

        // The y value is now top + 170, so the due-days box sits under its label at top + 160.
        y += 34;
        dueDaysBox = new class_342(this.field_22793, left, y, 156, 20, class_2561.method_43471("screen.idcardm.admin_cfg.due_days"));
        dueDaysBox.method_1852(String.valueOf(AdminRuntimeConfigClientState.taxDueDays()));
        this.method_37063(dueDaysBox);

        // Save shares the due-days row and sends the current box text, not the values loaded from
        // the client state.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_cfg.save_tax"), b -> sendTaxConfig())
                .method_46434(left + 174, y, 156, 20)
                .method_46431());

        // Refresh and back sit at top + PANEL_HEIGHT - 44 = top + 226, which leaves room for the
        // status line at top + 254.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.admin_cfg.refresh"), b -> requestConfig())
                .method_46434(left, top + PANEL_HEIGHT - 44, 156, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
                .method_46434(left + 174, top + PANEL_HEIGHT - 44, 156, 20)
                .method_46431());

        // A fresh request goes out each time the layout is built.
        requestConfig();
    }

    private void requestConfig() {
        ClientPlayNetworking.send(new AdminRuntimeConfigActionC2SPayload(
                "request",
                "",
                false,
                ""
        ));
    }

    private void sendTaxConfig() {
        // The field order is fixed: low threshold, mid threshold, three rates, then due days. A
        // blank box leaves an empty field, so boxes holding 5000, 20000, 5, 10, nothing and 3
        // produce "5000,20000,5,10,,3". No number check happens here.
        String csv = valueOrBlank(thresholdLowBox) + ","
                + valueOrBlank(thresholdMidBox) + ","
                + valueOrBlank(rateLowBox) + ","
                + valueOrBlank(rateMidBox) + ","
                + valueOrBlank(rateHighBox) + ","
                + valueOrBlank(dueDaysBox);
        ClientPlayNetworking.send(new AdminRuntimeConfigActionC2SPayload(
                "set_tax",
                "",
                false,
                csv
        ));
    }

    private String valueOrBlank(class_342 box) {
        // Returns blank for a box that was never built (before method_25426) and trims surrounding
        // spaces from a typed value.
        return box == null ? "" : box.method_1882().trim();
    }

    /**
     * The translations are resolved at build time into literal text such as "<label>: <on text>",
     * so the result does not change until it is built again.
     */
    private class_2561 toggleLabel(class_2561 label, boolean value) {
        return class_2561.method_43470(label.getString() + ": " + (value
                ? class_2561.method_43471("screen.idcardm.common.on").getString()
                : class_2561.method_43471("screen.idcardm.common.off").getString()));
    }

    @Override
    public void method_25419() {
        // Without a client instance, closing does nothing.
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
        // This recomputes the same left and top as method_25426 from the current screen size, so
        // the fills line up with the widgets.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        ScreenUiHelper.drawLocalBackdrop(guiGraphics, left, top, PANEL_WIDTH, PANEL_HEIGHT);

        // The fills are painted in order, each over the last: a 6px outer border, a 5px inner
        // body, then a header strip down to top + 20.
        guiGraphics.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, COLOR_OUTER);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT + 5, COLOR_INNER);
        guiGraphics.method_25294(left - 5, top - 5, left + PANEL_WIDTH + 5, top + 20, COLOR_HEADER);

        // Widgets are drawn after the fills so they appear on top of the panel.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        // The null check covers a frame drawn before method_25426 has created the button.
        if (weeklyTaxSeasonButton != null) {
            weeklyTaxSeasonButton.method_25355(toggleLabel(class_2561.method_43471("screen.idcardm.admin_cfg.weekly_tax_season"), AdminRuntimeConfigClientState.enableWeeklyTaxSeason()));
        }

        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Tax Config"), left + PANEL_WIDTH / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Kitaran tax 3 hari + tetapan kadar", left, top + 22, PANEL_WIDTH, 0xD6E9FF);

        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Ambang 1 dan 2 ikut copper income. Contoh: 5000 dan 20000.", left, top + 52, PANEL_WIDTH, 0xE0E0E0);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Kadar cukai ialah %. Contoh biasa: 5 | 10 | 15.", left, top + 64, PANEL_WIDTH, 0xE0E0E0);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Due days = tempoh bayar sebelum overdue. Contoh: 3.", left, top + 76, PANEL_WIDTH, 0xE0E0E0);

        guiGraphics.method_51433(this.field_22793, "Ambang 1", left, top + 92, 0xBFE6FF, false);
        guiGraphics.method_51433(this.field_22793, "Ambang 2", left + 174, top + 92, 0xBFE6FF, false);
        guiGraphics.method_51433(this.field_22793, "Kadar rendah %", left, top + 126, 0xBFE6FF, false);
        guiGraphics.method_51433(this.field_22793, "Kadar tengah %", left + 112, top + 126, 0xBFE6FF, false);
        guiGraphics.method_51433(this.field_22793, "Kadar tinggi %", left + 224, top + 126, 0xBFE6FF, false);
        guiGraphics.method_51433(this.field_22793, "Due days", left, top + 160, 0xBFE6FF, false);

        // The status line appears only when the text is not blank, at top + 254 inside the bottom
        // margin.
        String status = AdminRuntimeConfigClientState.status();
        if (!status.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + PANEL_HEIGHT - 16, PANEL_WIDTH, 0xA0FFB0);
        }
    }
}
