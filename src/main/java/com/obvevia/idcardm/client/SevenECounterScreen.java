/*
 * Lets the player pick an item and a payment from one fixed shop's catalog, then sends catalog and
 * purchase requests to the server. The catalog is read from SevenECatalogClientState and shown as
 * a grid of up to 12 item slots and a row of up to 6 payment slots. Clicks on those slots store
 * indices in selectedEntry and selectedPayment. buySelected reads those indices to build a
 * "buy_qty" payload. Both the click handler and method_25394 recompute the same slot positions
 * from the panel origin, so a layout change must be made in both. The status line is local text
 * that only setStatus changes.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.SevenEActionC2SPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public class SevenECounterScreen extends class_437 {
    /**
     * Fixed panel size passed to ScreenUiHelper to find the panel origin; the hard-coded offsets
     * below, such as the button row at top + 206, assume these values.
     */
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 232;
    private static final class_2960 ICON_7E = class_2960.method_60655("idcardm", "textures/item/sevene_tablet.png");
    private static final int COLOR_BG_OUTER = 0xD40D1114;
    private static final int COLOR_BG_INNER = 0xDC162127;
    private static final int COLOR_HEADER = 0xE0217C52;
    private static final int COLOR_SECTION = 0x88303B42;
    private static final int COLOR_SECTION_EDGE = 0xCC44525B;

    private final class_437 parent;
    /**
     * Never blank after the constructor; it fills shopBox and drives the header choice and the
     * shop label.
     */
    private final String fixedShopId;
    private class_342 shopBox;
    private class_342 qtyBox;

    /**
     * -1 means nothing is selected. Both indices point into lists owned by
     * SevenECatalogClientState that can change between frames, so each use checks bounds again.
     */
    private int selectedEntry = -1;
    private int selectedPayment = -1;
    private String status = "";
    private int statusColor = 0xE0E0A0;

    public SevenECounterScreen(class_437 parent) {
        this(parent, "7e");
    }

    public SevenECounterScreen(class_437 parent, String fixedShopId) {
        super(class_2561.method_43471("screen.idcardm.7e_counter.title"));
        this.parent = parent;
        // Null or blank falls back to "7e"; anything else is trimmed, so " mm " becomes "mm",
        // which isMmShop accepts.
        this.fixedShopId = fixedShopId == null || fixedShopId.isBlank() ? "7e" : fixedShopId.trim();
    }

    @Override
    protected void method_25426() {
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(field_22790, PANEL_HEIGHT);

        shopBox = new class_342(field_22793, left, top + 28, 168, 20, class_2561.method_43471("screen.idcardm.7e.shop_id"));
        shopBox.method_47404(class_2561.method_43471("screen.idcardm.7e_counter.shop_hint"));
        shopBox.method_1888(false);
        shopBox.method_1852(fixedShopId);
        method_37063(shopBox);

        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e.refresh"), b -> requestCatalog())
                .method_46434(left + 172, top + 28, 80, 20).method_46431());

        qtyBox = new class_342(field_22793, left + 256, top + 28, 84, 20, class_2561.method_43471("screen.idcardm.7e.qty"));
        qtyBox.method_47404(class_2561.method_43471("screen.idcardm.7e_counter.qty_hint"));
        qtyBox.method_1852("1");
        method_37063(qtyBox);

        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e_counter.buy"), b -> buySelected())
                .method_46434(left, top + 206, 166, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.close"), b -> method_25419())
                .method_46434(left + PANEL_WIDTH - 166, top + 206, 166, 20).method_46431());

        // Preselects the first item and first payment whenever the cached catalog already has
        // entries.
        if (!SevenECatalogClientState.entries().isEmpty()) {
            selectedEntry = 0;
        }
        if (!SevenECatalogClientState.paymentOptions().isEmpty()) {
            selectedPayment = 0;
        }

        method_48265(shopBox);
        // Asks for the catalog as soon as the screen opens, provided the shop box ended up with
        // text.
        if (!shopBox.method_1882().isBlank()) {
            requestCatalog();
        }
    }

    private void requestCatalog() {
        String shop = shopBox.method_1882().trim();
        if (shop.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.shop_required").getString(), 0xFF8080);
            return;
        }
        // Only the action and the shop are filled; the item, quantity, payment and filter
        // arguments are empty or zero.
        ClientPlayNetworking.send(new SevenEActionC2SPayload("catalog", shop, "", 0, "", ""));
        setStatus(class_2561.method_43471("screen.idcardm.7e_counter.status.loading").getString(), 0x9CFF9C);
    }

    private void buySelected() {
        String shop = shopBox.method_1882().trim();
        if (shop.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.shop_required").getString(), 0xFF8080);
            return;
        }
        List<SevenECatalogClientState.Entry> entries = SevenECatalogClientState.entries();
        // Rejects a stale index, for example selectedEntry 5 after a refresh left only 3 entries.
        if (selectedEntry < 0 || selectedEntry >= entries.size()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e_counter.status.select_item").getString(), 0xFF8080);
            return;
        }

        // Text that is not a number falls back to 1, and the result is clamped to 1..64, so "0"
        // becomes 1, "100" becomes 64 and "abc" becomes 1.
        int qty = parseIntSafe(qtyBox.method_1882(), 1);
        qty = Math.max(1, Math.min(64, qty));
        SevenECatalogClientState.Entry e = entries.get(selectedEntry);
        List<String> payOptions = SevenECatalogClientState.paymentOptions();
        // The entry's own price item is the default payment; a valid selected payment option
        // replaces it.
        String payment = e.priceItemId();
        if (!payOptions.isEmpty() && selectedPayment >= 0 && selectedPayment < payOptions.size()) {
            payment = payOptions.get(selectedPayment);
        }
        ClientPlayNetworking.send(new SevenEActionC2SPayload("buy_qty", shop, e.itemId(), qty, payment, ""));
        setStatus(class_2561.method_43471("screen.idcardm.7e_counter.status.buy_submitted").getString(), 0x9CFF9C);
        // A catalog request follows right after the purchase so stock and prices refresh; it is
        // sent without waiting for any reply to the purchase.
        ClientPlayNetworking.send(new SevenEActionC2SPayload("catalog", shop, "", 0, "", ""));
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(field_22790, PANEL_HEIGHT);

        List<SevenECatalogClientState.Entry> entries = SevenECatalogClientState.entries();
        // Hit-tests the same grid that method_25394 draws: 6 slots per row at a 26 px pitch, each
        // 20 px square. For example, i = 7 sits in column 1, row 1, at left + 34, top + 86.
        for (int i = 0; i < Math.min(12, entries.size()); i++) {
            int x = left + 8 + (i % 6) * 26;
            int y = top + 60 + (i / 6) * 26;
            if (inside(mouseX, mouseY, x, y, 20, 20)) {
                selectedEntry = i;
                return true;
            }
        }

        List<String> payOptions = SevenECatalogClientState.paymentOptions();
        // Payment slots form one row at top + 144 and use the same pitch and hit size.
        for (int i = 0; i < Math.min(6, payOptions.size()); i++) {
            int x = left + 8 + i * 26;
            int y = top + 144;
            if (inside(mouseX, mouseY, x, y, 20, 20)) {
                selectedPayment = i;
                return true;
            }
        }

        // Clicks that miss every slot go to super so the text boxes and buttons still receive
        // them; a slot hit is consumed first.
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25419() {
        // Returns to the screen that opened this one instead of simply closing.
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

    @Override
    public void method_25420(class_332 gg, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(gg, mouseX, mouseY, partialTick);
        int left = ScreenUiHelper.panelLeftRightAligned(field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(field_22790, PANEL_HEIGHT);
        // Draw order matters. The outer frame goes down first, then the inner fill, the header
        // strip and the four sections, then the widgets via super, and finally the icon and text
        // so they sit on top.
        gg.method_25294(left - 8, top - 8, left + PANEL_WIDTH + 8, top + PANEL_HEIGHT + 8, COLOR_BG_OUTER);
        gg.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, COLOR_BG_INNER);
        gg.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + 24, COLOR_HEADER);
        drawSection(gg, left + 4, top + 24, PANEL_WIDTH - 8, 28);
        drawSection(gg, left + 4, top + 54, 160, 82);
        drawSection(gg, left + 4, top + 138, 160, 28);
        drawSection(gg, left + 166, top + 54, PANEL_WIDTH - 170, 82);
        super.method_25394(gg, mouseX, mouseY, partialTick);

        // Draws the shop icon's 12 by 12 region from a 16 by 16 texture into the header.
        gg.method_25290(ICON_7E, left + 6, top + 5, 0.0F, 0.0F, 12, 12, 16, 16);
        String header = isMmShop()
                ? class_2561.method_43471("screen.idcardm.7e_counter.header.mm").getString()
                : class_2561.method_43471("screen.idcardm.7e_counter.header.7e").getString();
        gg.method_27534(field_22793, class_2561.method_43470(header), left + PANEL_WIDTH / 2, top + 8, 0xFFFFFF);
        gg.method_51439(field_22793, class_2561.method_43469("screen.idcardm.7e.shop_label", fixedShopId.toUpperCase(Locale.ROOT)), left + 8, top + 20, 0xD5E7D5, false);
        gg.method_51439(field_22793, class_2561.method_43471("screen.idcardm.7e_counter.item"), left + 8, top + 50, 0xD0D0D0, false);
        gg.method_51439(field_22793, class_2561.method_43471("screen.idcardm.7e_counter.payment"), left + 8, top + 134, 0xD0D0D0, false);

        List<SevenECatalogClientState.Entry> entries = SevenECatalogClientState.entries();
        for (int i = 0; i < Math.min(12, entries.size()); i++) {
            SevenECatalogClientState.Entry e = entries.get(i);
            int x = left + 8 + (i % 6) * 26;
            int y = top + 60 + (i / 6) * 26;
            // The selected slot gets a different fill colour from unselected slots.
            gg.method_25294(x - 1, y - 1, x + 19, y + 19, i == selectedEntry ? 0xAA7FE3B8 : 0xAA2D2D2D);
            class_1799 stack = stackFor(e.itemId());
            gg.method_51427(stack, x + 1, y + 1);
            // Hovering a slot shows a tooltip with the item name, its stock and its price.
            if (inside(mouseX, mouseY, x, y, 20, 20)) {
                List<class_2561> tip = new ArrayList<>();
                tip.add(stack.method_7964());
                tip.add(class_2561.method_43469("screen.idcardm.7e_counter.tip.stock", e.stock()));
                tip.add(class_2561.method_43469("screen.idcardm.7e_counter.tip.price", e.priceAmount(), e.priceItemId()));
                gg.method_51434(field_22793, tip, mouseX, mouseY);
            }
        }

        List<String> payOptions = SevenECatalogClientState.paymentOptions();
        for (int i = 0; i < Math.min(6, payOptions.size()); i++) {
            int x = left + 8 + i * 26;
            int y = top + 144;
            gg.method_25294(x - 1, y - 1, x + 19, y + 19, i == selectedPayment ? 0xAAF9D56D : 0xAA2D2D2D);
            class_1799 payStack = stackFor(payOptions.get(i));
            gg.method_51427(payStack, x + 1, y + 1);
            if (inside(mouseX, mouseY, x, y, 20, 20)) {
                gg.method_51446(field_22793, payStack, mouseX, mouseY);
            }
        }

        // The detail column on the right is shown only while the selection is within the current
        // list.
        if (selectedEntry >= 0 && selectedEntry < entries.size()) {
            SevenECatalogClientState.Entry e = entries.get(selectedEntry);
            gg.method_51439(field_22793, class_2561.method_43469("screen.idcardm.7e_counter.selected", e.itemId()), left + 170, top + 60, 0xFFFFFF, false);
            gg.method_51439(field_22793, class_2561.method_43469("screen.idcardm.7e_counter.tip.stock", e.stock()), left + 170, top + 74, 0xC0C0C0, false);
            gg.method_51439(field_22793, class_2561.method_43469("screen.idcardm.7e_counter.base_price", e.priceAmount(), e.priceItemId()), left + 170, top + 88, 0xC0C0C0, false);
        }

        // The status line at top + 190 sits between the payment row and the bottom buttons.
        if (!status.isEmpty()) {
            gg.method_51433(field_22793, status, left + 8, top + 190, statusColor, false);
        }
    }

    /**
     * Fills the rectangle, then draws a 1 px edge along each side. For w = 160 and h = 82, the
     * bottom edge is the row y + 81 and the right edge is the column x + 159.
     */
    private void drawSection(class_332 gg, int x, int y, int w, int h) {
        gg.method_25294(x, y, x + w, y + h, COLOR_SECTION);
        gg.method_25294(x, y, x + w, y + 1, COLOR_SECTION_EDGE);
        gg.method_25294(x, y + h - 1, x + w, y + h, COLOR_SECTION_EDGE);
        gg.method_25294(x, y, x + 1, y + h, COLOR_SECTION_EDGE);
        gg.method_25294(x + w - 1, y, x + w, y + h, COLOR_SECTION_EDGE);
    }

    // Unknown, unparsable or air ids fall back to a placeholder item.
    private static class_1799 stackFor(String itemId) {
        class_2960 id = class_2960.method_12829(itemId == null ? "" : itemId.trim());
        class_1792 item = id == null ? class_1802.field_8077 : class_7923.field_41178.method_10223(id);
        if (item == null || item == class_1802.field_8162) {
            item = class_1802.field_8077;
        }
        return new class_1799(item);
    }

    /**
     * Half-open test: for a 20 px slot at x = 100, the value 119.9 is inside and 120 is not, so
     * neighbouring slots never both match.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /**
     * Any parse failure, including empty text, returns the fallback; surrounding spaces are
     * trimmed first, so " 5 " gives 5.
     */
    private int parseIntSafe(String raw, int fallback) {
        try {
            return Integer.parseInt(raw == null ? "" : raw.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Text and colour are stored together so method_25394 draws them as a pair.
     */
    private void setStatus(String msg, int color) {
        status = msg;
        statusColor = color;
    }
    /**
     * Accepts four aliases, ignoring case and surrounding spaces; "M&M" and " hm " both match.
     */
    private boolean isMmShop() {
        String v = fixedShopId == null ? "" : fixedShopId.trim().toLowerCase(Locale.ROOT);
        return v.equals("m&m") || v.equals("mm") || v.equals("h&m") || v.equals("hm");
    }
}
