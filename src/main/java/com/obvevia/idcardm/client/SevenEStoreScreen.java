/*
 * Client-side staff panel for a shop catalog, opened in one of three fixed modes: setting prices,
 * topping up stock, or selling to a nearby player. The init method builds every widget once, and
 * applySectionModeUi then hides the ones the mode does not use. Clicks on the item grid and the
 * right-column rows change selection fields. The action buttons turn those fields into
 * SevenEActionC2SPayload messages, each followed by a fresh "catalog" request. Catalog replies
 * land in SevenECatalogClientState; every render compares a signature of that state and re-filters
 * when it changes. Click and scroll hit tests recompute the same coordinates the render pass draws
 * at, so a layout change must be made in both places.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.IDCardM;
import com.obvevia.idcardm.net.SevenEActionC2SPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * The panel is right-aligned and vertically centred through ScreenUiHelper. Every position below
 * is an offset from that left/top pair, recomputed in init, render, click and scroll, so the
 * positions stay consistent after a resize.
 */
@Environment(EnvType.CLIENT)
public class SevenEStoreScreen extends class_437 {
    @Environment(EnvType.CLIENT)
    public enum SectionMode {
        PRICE,
        STOCK,
        SELL
    }

    /**
     * Panel size in pixels. The frame and header fills in method_25394 extend 6 to 8 pixels beyond
     * it on every side.
     */
    private static final int PANEL_WIDTH = 312;
    private static final int PANEL_HEIGHT = 348;
    private static final class_2960 ICON_7E = class_2960.method_60655("idcardm", "textures/item/sevene_tablet.png");
    /**
     * The grid shows 6 columns by 5 rows, so a page holds 30 ids. Slot i sits at column i % 6 and
     * row i / 6; for example slot 13 is at column 1, row 2.
     */
    private static final int GRID_COLS = 6;
    private static final int GRID_ROWS = 5;
    private static final int GRID_PAGE_SIZE = GRID_COLS * GRID_ROWS;
    /**
     * Slots are 20 pixels wide on a 22-pixel pitch, which leaves a 2-pixel gap. The whole grid
     * covers 132 by 110 pixels, and the scroll handler tests exactly that area.
     */
    private static final int GRID_PITCH = 22;
    private static final int GRID_SLOT_SIZE = 20;
    /**
     * The right column starts 146 pixels from the panel's left edge and is 160 wide, so it ends at
     * 306, six short of the 312-pixel panel width.
     */
    private static final int RIGHT_COL_X = 146;
    private static final int RIGHT_COL_W = 160;
    private static final int COLOR_BG_OUTER = -737341164;
    private static final int COLOR_BG_INNER = -602529497;
    private static final int COLOR_HEADER_7E = -534676398;
    private static final int COLOR_HEADER_MM = -529913270;
    private static final int COLOR_SECTION = -2010105022;
    private static final int COLOR_SECTION_EDGE = -867937701;
    private static final int COLOR_GRID_SLOT = -1440602067;
    private static final int COLOR_TEXT_SOFT = 13031376;
    private static final int COLOR_PILL_ACTIVE = -867263884;
    private static final int COLOR_PILL_IDLE = -1440075209;
    private static final int COLOR_STATUS_BG = -1340464343;
    private static final int COLOR_SECTION_LABEL = 13624795;

    /**
     * The screen that method_25419 switches back to when this one closes.
     */
    private final class_437 parent;
    /**
     * Normalized shop id from the constructor; it is never blank, because normalizeShop maps blank
     * input to "7e".
     */
    private final String defaultShop;
    /**
     * True when the normalized id is "7e" or "m&m". When set, the shop box is read-only and the
     * two switch buttons become one inert label button. Scanned machines may not overwrite the
     * shop, and resolveShopId returns defaultShop whatever the box holds.
     */
    private final boolean shopLocked;
    private final SectionMode sectionMode;
    private class_342 shopBox;
    private class_342 searchBox;

    private class_342 priceAmountBox;
    private class_342 targetPlayerBox;
    private class_342 machineBox;
    private class_342 qtyBox;
    private class_4185 setPriceButton;
    private class_4185 savePayButton;
    private class_4185 topupQtyButton;
    private class_4185 targetPrevButton;
    private class_4185 targetNextButton;
    private class_4185 machinePrevButton;
    private class_4185 machineNextButton;
    private class_4185 okButton;
    private class_4185 refreshButton;
    private class_4185 scanButton;

    /**
     * Ids toggled by left clicks in PRICE and STOCK mode. As a set it cannot hold duplicates, and
     * it keeps insertion order, so renderStockCompact lists items in the order they were picked.
     */
    private final Set<String> selectedStockItems = new LinkedHashSet<>();
    /**
     * Every registered item id except field_8162, sorted. It is the grid source only while the
     * server has sent no allowed-catalog list.
     */
    private final List<String> allItems = new ArrayList<>();
    /**
     * Grid contents after the search filter. Each page is a 30-id window into this list, starting
     * at browserPage * 30.
     */
    private final List<String> filteredItems = new ArrayList<>();
    /**
     * Names and machines found by the last scan. playerIndex and machineIndex point into these
     * lists; they are -1 only while the matching list is empty.
     */
    private final List<String> nearbyPlayerNames = new ArrayList<>();
    private final List<MachineOption> nearbyMachines = new ArrayList<>();
    /**
     * Deduplicated, sorted sale-item ids, rebuilt from the client catalog state by
     * refreshAdminCatalogItems before every use.
     */
    private final List<String> adminCatalogItems = new ArrayList<>();
    private int browserPage = 0;
    /**
     * Payment item picked by a right click in PRICE mode or from a saved payment row. Blank means
     * primaryPaymentItem falls back to the first server payment option.
     */
    private String selectedPaymentItem = "";
    /**
     * Item a sale will use; it also marks which sale chip is highlighted. After
     * refreshAdminCatalogItems it is blank only when the sale list is empty.
     */
    private String selectedCatalogItem = "";
    /**
     * Message and colour for the bottom status bar. An empty message makes the render show the
     * ready text in its own colour instead.
     */
    private String status = "";
    private int statusColor = 14737568;
    private int playerIndex = -1;
    private int machineIndex = -1;
    /**
     * Last signature seen by syncCatalogFilterIfNeeded. A real signature always contains two "|"
     * separators, so it never equals this starting value, and the first frame always syncs.
     */
    private String lastCatalogSignature = "";

    /**
     * Opens the "7e" shop in PRICE mode; that shop is locked.
     */
    public SevenEStoreScreen(class_437 parent) {
        this(parent, "7e", SectionMode.PRICE);
    }

    /**
     * Opens the given shop in PRICE mode. Null or blank input becomes "7e", which is then locked.
     */
    public SevenEStoreScreen(class_437 parent, String defaultShop) {
        this(parent, defaultShop, SectionMode.PRICE);
    }

    public SevenEStoreScreen(class_437 parent, String defaultShop, SectionMode sectionMode) {
        super(class_2561.method_43471("screen.idcardm.7e.title"));
        this.parent = parent;
        // Normalizing happens before the lock check, so aliases such as "mm", "hm" or "h&m" become
        // "m&m" and are locked too.
        String normalized = normalizeShop(defaultShop);
        this.defaultShop = normalized;
        this.shopLocked = normalized.equals("7e") || normalized.equals("m&m");
        // A null mode falls back to PRICE, so every switch on sectionMode always finds a case.
        this.sectionMode = sectionMode == null ? SectionMode.PRICE : sectionMode;
    }

    @Override
    protected void method_25426() {
        // The same two helper calls are repeated in method_25402, method_25401 and method_25394.
        // Keep the offsets used here in step with theirs.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);

        this.shopBox = new class_342(this.field_22793, left + 6, top + 28, 92, 20, class_2561.method_43471("screen.idcardm.7e.shop_id"));
        this.shopBox.method_47404(class_2561.method_43471("screen.idcardm.7e.shop_id_hint"));
        // The box starts from the constructor's shop. An unlocked screen then prefers the shop id
        // already in SevenECatalogClientState, so reopening the screen keeps the last shop used.
        this.shopBox.method_1852(this.defaultShop.isBlank() ? "7e" : this.defaultShop);
        if (!this.shopLocked) {
            if (!SevenECatalogClientState.shopId().isBlank()) {
                this.shopBox.method_1852(SevenECatalogClientState.shopId());
            }
        }
        this.shopBox.method_1888(!this.shopLocked);
        this.method_37063(this.shopBox);

        if (!this.shopLocked) {
            // Each quick-switch button fills the box and requests that shop's catalog at once.
            // Normalization is not needed, because the literals are already the canonical ids.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("7E"), b -> {
                this.shopBox.method_1852("7e");
                requestCatalog();
            }).method_46434(left + 6, top + 2, 32, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("M&M"), b -> {
                this.shopBox.method_1852("m&m");
                requestCatalog();
            }).method_46434(left + 42, top + 2, 44, 20).method_46431());
        } else {
            // A locked shop gets one wider button with an empty action, which serves only as a
            // shop label.
            this.method_37063(class_4185.method_46430(class_2561.method_43470(isMmShop() ? "M&M" : "7E"), b -> {
            }).method_46434(left + 6, top + 2, 80, 20).method_46431());
        }
        this.refreshButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e.refresh"), b -> requestCatalog()).method_46434(left + 214, top + 2, 92, 20).method_46431());
        this.searchBox = new class_342(this.field_22793, left + 6, top + 52, 212, 20, class_2561.method_43471("screen.idcardm.common.filter"));
        this.searchBox.method_47404(class_2561.method_43471("screen.idcardm.7e.search_hint"));
        // Every edit re-filters the grid and returns to page 0.
        this.searchBox.method_1863(v -> applySearch());
        this.method_37063(this.searchBox);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> prevPage()).method_46434(left + 222, top + 52, 20, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> nextPage()).method_46434(left + 246, top + 52, 20, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e.reset"), b -> clearSelections()).method_46434(left + 270, top + 52, 36, 20).method_46431());

        // The price box and qtyBox share one spot, and so do savePayButton and topupQtyButton.
        // applySectionModeUi shows at most one of each pair, because price belongs to PRICE mode
        // and quantity to STOCK and SELL.
        this.priceAmountBox = new class_342(this.field_22793, left + 146, top + 262, 46, 20, class_2561.method_43471("screen.idcardm.7e.price_short"));
        this.priceAmountBox.method_1852("1");
        this.method_37063(this.priceAmountBox);
        // The button is built into a field first and added below, so the field holds the same
        // instance that applySectionModeUi later shows or hides.
        this.setPriceButton = class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e.set_price"), b -> setPriceSelected()).method_46434(left + 196, top + 262, 110, 20).method_46431();
        this.savePayButton = class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e.save_payment"), b -> savePaymentOptions()).method_46434(left + 146, top + 286, 160, 20).method_46431();
        this.method_37063(this.setPriceButton);
        this.method_37063(this.savePayButton);

        this.targetPlayerBox = new class_342(this.field_22793, left + 146, top + 162, 128, 18, class_2561.method_43471("screen.idcardm.7e.player"));
        this.targetPlayerBox.method_47404(class_2561.method_43471("screen.idcardm.common.target_player"));
        this.method_37063(this.targetPlayerBox);
        // These arrows step through the scanned player names with wrap-around; typing in the box
        // directly also works.
        this.targetPrevButton = class_4185.method_46430(class_2561.method_43470("<"), b -> cycleTargetPlayer(-1)).method_46434(left + 276, top + 162, 14, 18).method_46431();
        this.targetNextButton = class_4185.method_46430(class_2561.method_43470(">"), b -> cycleTargetPlayer(1)).method_46434(left + 292, top + 162, 14, 18).method_46431();
        this.method_37063(this.targetPrevButton);
        this.method_37063(this.targetNextButton);

        this.machineBox = new class_342(this.field_22793, left + 146, top + 186, 128, 18, class_2561.method_43471("screen.idcardm.7e.machine"));
        this.machineBox.method_47404(class_2561.method_43471("screen.idcardm.7e.machine_hint"));
        this.method_37063(this.machineBox);
        // These arrows step through the scanned machines. Unless the shop is locked, each step
        // also copies the machine's guessed shop into the shop box.
        this.machinePrevButton = class_4185.method_46430(class_2561.method_43470("<"), b -> cycleMachine(-1)).method_46434(left + 276, top + 186, 14, 18).method_46431();
        this.machineNextButton = class_4185.method_46430(class_2561.method_43470(">"), b -> cycleMachine(1)).method_46434(left + 292, top + 186, 14, 18).method_46431();
        this.method_37063(this.machinePrevButton);
        this.method_37063(this.machineNextButton);
        this.topupQtyButton = class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e.topup_qty"), b -> addStockByQty()).method_46434(left + 146, top + 286, 160, 20).method_46431();
        this.method_37063(this.topupQtyButton);
        this.qtyBox = new class_342(this.field_22793, left + 146, top + 262, 48, 20, class_2561.method_43471("screen.idcardm.7e.qty"));
        this.qtyBox.method_1852("1");
        this.method_37063(this.qtyBox);
        // The scan button sits in the right column above the target rows. It is also triggered
        // once automatically at the end of init.
        this.scanButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e.scan_nearby"), b -> scanNearbyRoleplayTargets()).method_46434(left + 258, top + 138, 48, 20).method_46431());
        this.okButton = class_4185.method_46430(class_2561.method_43471("screen.idcardm.7e.submit_sale"), b -> confirmStaffSell()).method_46434(left + 222, top + 262, 84, 20).method_46431();
        this.method_37063(this.okButton);
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.close"), b -> this.method_25419()).method_46434(left + 146, top + 310, 160, 20).method_46431());
        // Order matters here. The item list must exist before applySearch filters it. The scan
        // fills the player and machine boxes and may replace the shop text. Only after that are
        // the sale list built, the mode applied and the catalog requested for the final shop.
        buildAllItems();
        applySearch();
        // The search box gets initial focus, so typing filters the grid right away.
        this.method_48265(this.searchBox);
        scanNearbyRoleplayTargets();
        refreshAdminCatalogItems();
        applySectionModeUi();
        if (!this.shopBox.method_1882().isBlank()) {
            requestCatalog();
        }
    }

    /**
     * Writes both widget flags, field_22764 and field_22763, to the same value, so the two never
     * disagree. A null widget is ignored.
     */
    private void setVisible(class_339 widget, boolean visible) {
        if (widget == null) {
            return;
        }
        widget.field_22764 = visible;
        widget.field_22763 = visible;
    }

    /**
     * Called once from init, after every widget exists. The shop, search, paging, reset, refresh
     * and close controls are never hidden; qtyBox is shared by STOCK and SELL.
     */
    private void applySectionModeUi() {
        boolean priceMode = this.sectionMode == SectionMode.PRICE;
        boolean stockMode = this.sectionMode == SectionMode.STOCK;
        boolean sellMode = this.sectionMode == SectionMode.SELL;

        setVisible(this.priceAmountBox, priceMode);
        setVisible(this.setPriceButton, priceMode);
        setVisible(this.savePayButton, priceMode);

        setVisible(this.topupQtyButton, stockMode);

        setVisible(this.targetPlayerBox, sellMode);
        setVisible(this.targetPrevButton, sellMode);
        setVisible(this.targetNextButton, sellMode);
        setVisible(this.machineBox, sellMode);
        setVisible(this.machinePrevButton, sellMode);
        setVisible(this.machineNextButton, sellMode);
        setVisible(this.qtyBox, sellMode || stockMode);
        setVisible(this.okButton, sellMode);
        setVisible(this.scanButton, sellMode);

    }

    /**
     * Sends a "catalog" action with only the shop filled in and does not wait for the reply. The
     * payment default below therefore reads SevenECatalogClientState as it stood before this
     * request. With no resolvable shop, nothing is sent.
     */
    private void requestCatalog() {
        String shop = resolveShopId();
        if (shop.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.shop_required").getString(), 16744576);
            return;
        }
        ClientPlayNetworking.send(new SevenEActionC2SPayload("catalog", shop, "", 0, "", ""));
        List<String> opts = SevenECatalogClientState.paymentOptions();
        if (!opts.isEmpty() && this.selectedPaymentItem.isBlank()) {
            this.selectedPaymentItem = opts.get(0);
        }
        setStatus(class_2561.method_43471("screen.idcardm.7e.status.loading_catalog").getString(), 10289052);
    }

    /**
     * Walks every id in the item registry field_41178 and keeps those whose item is non-null and
     * not field_8162. The kept ids are sorted as strings, so "minecraft:apple" comes before
     * "minecraft:stone".
     */
    private void buildAllItems() {
        allItems.clear();
        for (class_2960 id : class_7923.field_41178.method_10235()) {
            class_1792 item = (class_1792) class_7923.field_41178.method_10223(id);
            if (item != null && item != class_1802.field_8162) {
                allItems.add(id.toString());
            }
        }
        allItems.sort(String::compareTo);
    }

    /**
     * Matches a case-insensitive substring against the full id, namespace included, so "mine"
     * matches every "minecraft:" id; an empty query keeps everything. The server's allowed list
     * replaces the registry list whenever it is non-empty.
     */
    private void applySearch() {
        String q = this.searchBox == null ? "" : this.searchBox.method_1882().trim().toLowerCase(Locale.ROOT);
        List<String> sourceItems = SevenECatalogClientState.allowedCatalogItems().isEmpty() ? allItems : SevenECatalogClientState.allowedCatalogItems();
        filteredItems.clear();
        for (String id : sourceItems) {
            if (!q.isEmpty() && !id.toLowerCase(Locale.ROOT).contains(q)) continue;
            filteredItems.add(id);
        }
        // Resetting the page keeps the view from pointing past the end of a shorter result list.
        this.browserPage = 0;
    }

    private void prevPage() {
        this.browserPage = Math.max(0, this.browserPage - 1);
    }

    private void nextPage() {
        // The last page index is (size - 1) / 30. With 61 ids that is 60 / 30 = 2, so pages run 0
        // to 2. With 0 ids, -1 / 30 truncates to 0, so the page stays at 0.
        int maxPage = Math.max(0, ((filteredItems.size() - 1) / GRID_PAGE_SIZE));
        this.browserPage = Math.min(maxPage, this.browserPage + 1);
    }

    /**
     * Sends one staff_add_stock message per selected id, all with the same amount, then a single
     * catalog request so the reply refreshes the client state. The selection is kept, so the same
     * top-up can be repeated.
     */
    private void addStockSelected(int amount) {
        String shop = resolveShopId();
        if (shop.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.shop_required").getString(), 16744576);
            return;
        }
        if (this.selectedStockItems.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.select_stock_first").getString(), 16744576);
            return;
        }
        for (String id : this.selectedStockItems) {
            ClientPlayNetworking.send(new SevenEActionC2SPayload("staff_add_stock", shop, id, amount, "", ""));
        }
        ClientPlayNetworking.send(new SevenEActionC2SPayload("catalog", shop, "", 0, "", ""));
        setStatus(class_2561.method_43469("screen.idcardm.7e.status.topup_done", this.selectedStockItems.size(), amount).getString(), 10289052);
    }

    private void addStockByQty() {
        // Quantity is clamped to 1..64, and unparsable text falls back to 1. For example "abc"
        // gives 1, "0" gives 1 and "200" gives 64.
        int qty = Math.max(1, Math.min(64, parseIntSafe(this.qtyBox == null ? "1" : this.qtyBox.method_1882(), 1)));
        addStockSelected(qty);
    }

    private void setPriceSelected() {
        String shop = resolveShopId();
        // Price is at least 1 and has no upper bound. Text that does not parse, including numbers
        // beyond int range, becomes 1. It is read before the checks but used only once they all
        // pass.
        int price = Math.max(1, parseIntSafe(this.priceAmountBox.method_1882(), 1));
        if (shop.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.shop_required").getString(), 16744576);
            return;
        }
        if (this.selectedStockItems.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.select_stock_first").getString(), 16744576);
            return;
        }
        // The payment is the explicit pick, or else the first server option. Every selected item
        // is priced in that one payment item.
        String pay = primaryPaymentItem();
        if (pay.isBlank()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.select_payment_first").getString(), 16744576);
            return;
        }
        for (String id : this.selectedStockItems) {
            // The amount slot carries the price and the fifth slot carries the payment id.
            ClientPlayNetworking.send(new SevenEActionC2SPayload("staff_set_price", shop, id, price, pay, ""));
        }
        ClientPlayNetworking.send(new SevenEActionC2SPayload("catalog", shop, "", 0, "", ""));
        setStatus(class_2561.method_43469("screen.idcardm.7e.status.price_set", this.selectedStockItems.size(), price, pay).getString(), 10289052);
    }

    /**
     * Unlike setPriceSelected, this needs an explicit payment pick and does not fall back to the
     * first server option. The id travels in the sixth payload slot.
     */
    private void savePaymentOptions() {
        String shop = resolveShopId();
        if (shop.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.shop_required").getString(), 16744576);
            return;
        }
        if (this.selectedPaymentItem.isBlank()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.select_payment_first").getString(), 16744576);
            return;
        }
        ClientPlayNetworking.send(new SevenEActionC2SPayload("staff_set_payopts", shop, "", 0, "", this.selectedPaymentItem));
        ClientPlayNetworking.send(new SevenEActionC2SPayload("catalog", shop, "", 0, "", ""));
        setStatus(class_2561.method_43469("screen.idcardm.7e.status.payment_saved", this.selectedPaymentItem).getString(), 10289052);
    }

    /**
     * Resolution order is the explicit pick, then the first server payment option, then blank.
     * Price setting, selling and all three right-column views use this order.
     */
    private String primaryPaymentItem() {
        if (!this.selectedPaymentItem.isBlank()) return this.selectedPaymentItem;
        List<String> pay = SevenECatalogClientState.paymentOptions();
        return pay.isEmpty() ? "" : pay.get(0);
    }

    /**
     * Clears only the user's picks; the search, page, scan results and server state are untouched.
     * The next refreshAdminCatalogItems call, made on the next click or PRICE-mode frame, selects
     * the first sale item again.
     */
    private void clearSelections() {
        this.selectedStockItems.clear();
        this.selectedPaymentItem = "";
        this.selectedCatalogItem = "";
        setStatus(class_2561.method_43471("screen.idcardm.7e.status.selection_cleared").getString(), 10526880);
    }

    /**
     * Uses the allowed list when it is non-empty, otherwise the item ids of the catalog entries.
     * Null and blank ids are dropped, duplicates are removed with a linear contains check, and the
     * result is sorted. A selection that has left the list is cleared, and an empty selection
     * takes the first id.
     */
    private void refreshAdminCatalogItems() {
        adminCatalogItems.clear();
        List<String> source = SevenECatalogClientState.allowedCatalogItems().isEmpty()
            ? SevenECatalogClientState.entries().stream().map(SevenECatalogClientState.Entry::itemId).toList()
            : SevenECatalogClientState.allowedCatalogItems();
        for (String id : source) {
            if (id == null || id.isBlank()) continue;
            if (!adminCatalogItems.contains(id)) adminCatalogItems.add(id);
        }
        adminCatalogItems.sort(String::compareTo);
        if (!this.selectedCatalogItem.isBlank() && !adminCatalogItems.contains(this.selectedCatalogItem)) {
            this.selectedCatalogItem = "";
        }
        if (this.selectedCatalogItem.isBlank() && !adminCatalogItems.isEmpty()) {
            this.selectedCatalogItem = adminCatalogItems.get(0);
        }
    }

    /**
     * Results and indexes are reset before anything else. With no client, player or world, both
     * lists stay empty and the indexes stay -1, while the boxes and status are left as they were.
     */
    private void scanNearbyRoleplayTargets() {
        nearbyPlayerNames.clear();
        nearbyMachines.clear();
        playerIndex = -1;
        machineIndex = -1;
        class_310 mc = this.field_22787;
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null) return;

        // Keeps players other than the local one whose method_5858 value to it is at most 64. They
        // are mapped to non-blank profile names and sorted ignoring case.
        mc.field_1687.method_18456().stream()
                .filter(p -> p != mc.field_1724)
                .filter(p -> p.method_5858(mc.field_1724) <= 64.0D)
                .map(p -> p.method_7334().getName())
                .filter(n -> n != null && !n.isBlank())
                .sorted(String::compareToIgnoreCase)
                .forEach(nearbyPlayerNames::add);

        // Checks a 13 x 5 x 13 box around the player's block position, 845 positions in all, for
        // the vending machine block.
        class_2338 center = mc.field_1724.method_24515();
        for (int dx = -6; dx <= 6; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -6; dz <= 6; dz++) {
                    class_2338 pos = center.method_10069(dx, dy, dz);
                    if (!mc.field_1687.method_8320(pos).method_27852(IDCardM.VENDING_MACHINE_BLOCK)) continue;
                    String shopGuess = guessShopIdNearCounter(pos);
                    // Labels look like "VM 10,64,-3". The sort is by string, so "VM 10,..." comes
                    // before "VM 9,...".
                    String label = "VM " + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
                    nearbyMachines.add(new MachineOption(label, shopGuess, pos));
                }
            }
        }
        nearbyMachines.sort(Comparator.comparing(MachineOption::label));
        // Preselects the first player and the first machine. The machine's guess is never blank
        // here, since guessShopIdNearCounter returns "7e" when no sign matches, so an unlocked
        // shop box is always overwritten when any machine is found.
        if (!nearbyPlayerNames.isEmpty()) {
            playerIndex = 0;
            this.targetPlayerBox.method_1852(nearbyPlayerNames.get(0));
        }
        if (!nearbyMachines.isEmpty()) {
            machineIndex = 0;
            MachineOption machine = nearbyMachines.get(0);
            this.machineBox.method_1852(machine.label());
            if (!this.shopLocked && !machine.shopId().isBlank()) {
                this.shopBox.method_1852(machine.shopId());
            }
        }
        setStatus(class_2561.method_43469("screen.idcardm.7e.status.autodetect", nearbyPlayerNames.size(), nearbyMachines.size()).getString(), 10289052);
    }

    /**
     * Wraps in both directions: with 3 names at index 0, delta -1 gives (0 - 1 + 3) % 3 = 2. The
     * index is only valid while the list is non-empty, which the guard above ensures.
     */
    private void cycleTargetPlayer(int delta) {
        if (nearbyPlayerNames.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.no_players_nearby").getString(), 16744576);
            return;
        }
        int size = nearbyPlayerNames.size();
        playerIndex = (playerIndex + delta + size) % size;
        this.targetPlayerBox.method_1852(nearbyPlayerNames.get(playerIndex));
    }

    /**
     * Uses the same wrap arithmetic as cycleTargetPlayer and also copies the new machine's shop
     * guess into an unlocked shop box.
     */
    private void cycleMachine(int delta) {
        if (nearbyMachines.isEmpty()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.no_machine_nearby").getString(), 16744576);
            return;
        }
        int size = nearbyMachines.size();
        machineIndex = (machineIndex + delta + size) % size;
        MachineOption machine = nearbyMachines.get(machineIndex);
        this.machineBox.method_1852(machine.label());
        if (!this.shopLocked && !machine.shopId().isBlank()) {
            this.shopBox.method_1852(machine.shopId());
        }
    }

    // A nearby sign whose first line is "[7e]" names the shop on its second line.
    private String guessShopIdNearCounter(class_2338 counterPos) {
        class_310 mc = this.field_22787;
        if (mc == null || mc.field_1687 == null || counterPos == null) return "";
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    class_2338 p = counterPos.method_10069(dx, dy, dz);
                    if (mc.field_1687.method_8321(p) instanceof class_2625 sign) {
                        String l1 = sign.method_49853().method_49859(0, false).getString().trim().toLowerCase(Locale.ROOT);
                        if ("[7e]".equals(l1)) {
                            String l2 = sign.method_49853().method_49859(1, false).getString().trim().toLowerCase(Locale.ROOT);
                            if (!l2.isBlank()) return l2;
                        }
                    }
                }
            }
        }
        return "7e";
    }

    /**
     * Priority: the locked default, then the trimmed box text, then the current machine's guess,
     * else blank. Every action treats blank as a missing shop. Box text is not normalized, so
     * typing "MM" is sent as "MM".
     */
    private String resolveShopId() {
        if (this.shopLocked) {
            return this.defaultShop;
        }
        String manual = this.shopBox == null ? "" : this.shopBox.method_1882().trim();
        if (!manual.isBlank()) return manual;
        if (machineIndex >= 0 && machineIndex < nearbyMachines.size()) {
            return nearbyMachines.get(machineIndex).shopId();
        }
        return "";
    }

    /**
     * Checks run in the order shop, target, item, payment, and the first failure sets a status and
     * sends nothing. The target is whatever the box holds, so a typed name works as well as a
     * scanned one.
     */
    private void confirmStaffSell() {
        String shop = resolveShopId();
        if (shop.isBlank()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.shop_required").getString(), 16744576);
            return;
        }
        String target = this.targetPlayerBox == null ? "" : this.targetPlayerBox.method_1882().trim();
        if (target.isBlank()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.target_required").getString(), 16744576);
            return;
        }
        // Refreshing first replaces a selection that has left the catalog. After this, the item is
        // blank only when the catalog offers nothing to sell.
        refreshAdminCatalogItems();
        String itemId = !this.selectedCatalogItem.isBlank() ? this.selectedCatalogItem : (adminCatalogItems.isEmpty() ? "" : adminCatalogItems.get(0));
        if (itemId.isBlank()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.no_sale_item").getString(), 16744576);
            return;
        }
        String payment = primaryPaymentItem();
        if (payment.isBlank()) {
            setStatus(class_2561.method_43471("screen.idcardm.7e.status.payment_missing").getString(), 16744576);
            return;
        }
        int qty = Math.max(1, Math.min(64, parseIntSafe(this.qtyBox == null ? "1" : this.qtyBox.method_1882(), 1)));
        // The payload carries shop, item, clamped quantity, payment and target player name, in
        // that order.
        ClientPlayNetworking.send(new SevenEActionC2SPayload("staff_sell_to_player", shop, itemId, qty, payment, target));
        // requestCatalog sets its own status, so the sale_submitted text is set after it.
        requestCatalog();
        setStatus(class_2561.method_43469("screen.idcardm.7e.status.sale_submitted", target, itemId, qty).getString(), 10289052);
    }

    /**
     * Grid hits are tested first, then the sale-item chips, then the widgets, and only then the
     * payment rows. The chip and payment tests run only in PRICE mode, where those rows are
     * drawn.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        int gridX = left + 6;
        int gridY = top + 126;
        // All 30 slots of the page are tested. A click on an empty slot past the end of the list
        // is consumed with no effect.
        for (int i = 0; i < GRID_PAGE_SIZE; i++) {
            int x = gridX + (i % GRID_COLS) * GRID_PITCH;
            int y = gridY + (i / GRID_COLS) * GRID_PITCH;
            if (inside(mouseX, mouseY, x, y, GRID_SLOT_SIZE, GRID_SLOT_SIZE)) {
                // Converts the slot to a list index: page 2, slot 7 gives 2 * 30 + 7 = 67.
                int idx = this.browserPage * GRID_PAGE_SIZE + i;
                if (idx >= this.filteredItems.size()) return true;
                String id = this.filteredItems.get(idx);
                if (button == 0) {
                    // In SELL mode a left click only picks the sale item. In the other modes it
                    // toggles stock selection, and it also picks the sale item when the id is in
                    // the sale list.
                    if (this.sectionMode == SectionMode.SELL) {
                        this.selectedCatalogItem = id;
                        setStatus(class_2561.method_43469("screen.idcardm.7e.status.sale_pick", id).getString(), 10551248);
                        return true;
                    }
                    if (this.selectedStockItems.contains(id)) this.selectedStockItems.remove(id);
                    else this.selectedStockItems.add(id);
                    if (adminCatalogItems.contains(id)) this.selectedCatalogItem = id;
                    setStatus(class_2561.method_43469("screen.idcardm.7e.status.stock_pick", id).getString(), 10551248);
                    return true;
                } else if (button == 1) {
                    // A right click picks the payment item in PRICE mode and deselects the id
                    // everywhere else. Any other button on a slot falls through to the tests
                    // below.
                    if (this.sectionMode == SectionMode.PRICE) {
                        this.selectedPaymentItem = id;
                        setStatus(class_2561.method_43469("screen.idcardm.7e.status.pay_pick", id).getString(), 10539263);
                    } else {
                        this.selectedStockItems.remove(id);
                        if (id.equals(this.selectedCatalogItem)) this.selectedCatalogItem = "";
                    }
                    return true;
                }
            }
        }

        int chipX = left + 146;
        int chipY = top + 146;
        // The sale list is refreshed before hit-testing, so row i matches the chip
        // renderPaymentChips draws in that row.
        refreshAdminCatalogItems();
        // There are up to five sale chips, 18 apart from top + 146, each 16 high across the full
        // right-column width.
        for (int i = 0; this.sectionMode == SectionMode.PRICE && i < Math.min(5, adminCatalogItems.size()); i++) {
            int y = chipY + i * 18;
            if (inside(mouseX, mouseY, chipX, y, RIGHT_COL_W, 16)) {
                this.selectedCatalogItem = adminCatalogItems.get(i);
                setStatus(class_2561.method_43469("screen.idcardm.7e.status.sale_pick", this.selectedCatalogItem).getString(), 10551248);
                return true;
            }
        }
        // The saved payment rows are drawn over the close button, which takes the click first.
        if (super.method_25402(mouseX, mouseY, button)) return true;
        int payYBase = chipY + 108 + 58;
        List<String> payList = SevenECatalogClientState.paymentOptions();
        // Up to 3 saved payment options are tested, in rows 18 apart starting 166 below the first
        // sale-item row, where renderPaymentChips draws them.
        for (int i = 0; this.sectionMode == SectionMode.PRICE && i < Math.min(3, payList.size()); i++) {
            int y = payYBase + i * 18;
            if (inside(mouseX, mouseY, chipX, y, RIGHT_COL_W, 16)) {
                String pay = payList.get(i);
                this.selectedPaymentItem = pay;
                setStatus(class_2561.method_43469("screen.idcardm.7e.status.pay_pick", pay).getString(), 10539263);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amountX, double amountY) {
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        if (inside(mouseX, mouseY, left + 6, top + 126, GRID_COLS * GRID_PITCH, GRID_ROWS * GRID_PITCH)) {
            if (amountY > 0) prevPage();
            if (amountY < 0) nextPage();
            return true;
        }
        return super.method_25401(mouseX, mouseY, amountX, amountY);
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
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }

    @Override
    public void method_25420(class_332 gg, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(gg, mouseX, mouseY, partialTick);
        // Runs before anything is drawn, so the grid and chips below use any catalog data that
        // arrived since the last frame.
        syncCatalogFilterIfNeeded();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        ScreenUiHelper.drawLocalBackdrop(gg, left, top, PANEL_WIDTH, PANEL_HEIGHT);
        // The fills are layered: outer frame, inner frame, a header strip coloured by isMmShop,
        // then a band under the header. Each later fill paints over the earlier ones.
        gg.method_25294(left - 8, top - 8, left + PANEL_WIDTH + 8, top + PANEL_HEIGHT + 8, COLOR_BG_OUTER);
        gg.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, COLOR_BG_INNER);
        int headerColor = isMmShop() ? COLOR_HEADER_MM : COLOR_HEADER_7E;
        gg.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + 24, headerColor);
        gg.method_25294(left - 6, top + 24, left + PANEL_WIDTH + 6, top + 42, -1441456090);

        // Three sections: the top controls, the 136-wide grid column (132 for the slots plus
        // margin), and the right column.
        drawSection(gg, left + 4, top + 24, PANEL_WIDTH - 8, 96);
        drawSection(gg, left + 4, top + 122, 136, 186);
        drawSection(gg, left + 146, top + 122, RIGHT_COL_W, 208);

        // Widgets are drawn after the section fills so they sit on top, and the labels, icons and
        // grid come after the widgets.
        super.method_25394(gg, mouseX, mouseY, partialTick);

        gg.method_25290(ICON_7E, left + 6, top + 5, 0.0F, 0.0F, 12, 12, 16, 16);
        gg.method_27534(this.field_22793, class_2561.method_43470(modeTitle()), left + 156, top + 8, 16777215);
        // The header shows the live box text, uppercased and cut to 18 characters by shortId.
        String shopName = shortId(this.shopBox.method_1882().trim().toUpperCase(Locale.ROOT));
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43469("screen.idcardm.7e.shop_label", shopName).getString(), left + 92, top + 8, 110, 14349281);

        drawModePills(gg, left + 8, top + 27);

        drawSmallText(gg, modeGuide(), left + 8, top + 102, PANEL_WIDTH - 76, COLOR_TEXT_SOFT);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43471("screen.idcardm.7e.catalog").getString(), left + 8, top + 113, 60, COLOR_SECTION_LABEL);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, rightPanelLabel(), left + 146, top + 113, RIGHT_COL_W, COLOR_SECTION_LABEL);

        // The page count rounds up and is at least 1. With 61 ids, (61 + 29) / 30 = 3; with 0 ids
        // the display shows "Page 1/1".
        int maxPage = Math.max(1, (filteredItems.size() + GRID_PAGE_SIZE - 1) / GRID_PAGE_SIZE);
        drawSmallText(gg, "Page " + (browserPage + 1) + "/" + maxPage, left + 252, top + 102, 52, COLOR_TEXT_SOFT);

        int gridX = left + 6;
        int gridY = top + 126;
        for (int i = 0; i < GRID_PAGE_SIZE; i++) {
            int x = gridX + (i % GRID_COLS) * GRID_PITCH;
            int y = gridY + (i / GRID_COLS) * GRID_PITCH;
            int idx = browserPage * GRID_PAGE_SIZE + i;
            String id = idx < filteredItems.size() ? filteredItems.get(idx) : "";
            boolean stockSel = !id.isBlank() && selectedStockItems.contains(id);
            boolean paySel = !id.isBlank() && id.equals(selectedPaymentItem);
            // A stock selection outranks a payment selection, so an id picked as both gets the
            // stock border.
            int border = stockSel ? -867386900 : (paySel ? -856704934 : COLOR_GRID_SLOT);
            // The border fill starts one pixel up and left of the slot and covers 20 by 20 pixels
            // around the item drawn at +1.
            gg.method_25294(x - 1, y - 1, x + GRID_SLOT_SIZE - 1, y + GRID_SLOT_SIZE - 1, border);
            if (!id.isBlank()) {
                class_1799 stack = stackFor(id);
                gg.method_51427(stack, x + 1, y + 1);
                // The hover tooltip lists the display name, the raw id, a hint for what a click
                // does in this mode, and any selection tags.
                if (inside(mouseX, mouseY, x, y, GRID_SLOT_SIZE, GRID_SLOT_SIZE)) {
                    List<class_2561> tip = new ArrayList<>();
                    tip.add(stack.method_7964());
                    tip.add(class_2561.method_43470(id));
                    String actionHint = switch (this.sectionMode) {
                        case PRICE -> class_2561.method_43471("screen.idcardm.7e.tip.action.price").getString();
                        case STOCK -> class_2561.method_43471("screen.idcardm.7e.tip.action.stock").getString();
                        case SELL -> class_2561.method_43471("screen.idcardm.7e.tip.action.sell").getString();
                    };
                    tip.add(class_2561.method_43470(actionHint));
                    if (stockSel) tip.add(class_2561.method_43471("screen.idcardm.7e.tip.stock_selected"));
                    if (paySel) tip.add(class_2561.method_43471("screen.idcardm.7e.tip.pay_selected"));
                    gg.method_51434(this.field_22793, tip, mouseX, mouseY);
                }
            }
        }

        int footerTextWidth = PANEL_WIDTH - 180;
        // Draws the right column for the current mode, followed by that mode's footer line in the
        // left column.
        if (this.sectionMode == SectionMode.PRICE) {
            renderPaymentChips(gg, left + 146, top + 146);
            drawSmallText(gg, class_2561.method_43471("screen.idcardm.7e.footer.price").getString(), left + 6, top + 314, footerTextWidth, 12572623);
        } else if (this.sectionMode == SectionMode.STOCK) {
            renderStockCompact(gg, left + 146, top + 146);
            drawSmallText(gg, class_2561.method_43471("screen.idcardm.7e.footer.stock").getString(), left + 6, top + 314, footerTextWidth, 12572623);
        } else {
            renderSellCompact(gg, left + 146, top + 146);
            drawSmallText(gg, class_2561.method_43471("screen.idcardm.7e.footer.sell").getString(), left + 6, top + 314, footerTextWidth, 12572623);
        }
        drawSmallText(gg, class_2561.method_43471("screen.idcardm.7e.footer.scan_sell").getString(), left + 6, top + 324, footerTextWidth, 10467506);
        // The status bar is always drawn last, under the panel's bottom edge.
        gg.method_25294(left + 4, top + 334, left + PANEL_WIDTH - 4, top + 346, COLOR_STATUS_BG);
        if (!this.status.isEmpty()) drawSmallText(gg, this.status, left + 8, top + 337, PANEL_WIDTH - 16, this.statusColor);
        else drawSmallText(gg, class_2561.method_43471("screen.idcardm.7e.status.ready").getString(), left + 8, top + 337, PANEL_WIDTH - 16, 9809832);
    }

    private void drawModePills(class_332 gg, int x, int y) {
        drawModePill(gg, x, y, class_2561.method_43471("screen.idcardm.7e.mode_price").getString(), this.sectionMode == SectionMode.PRICE);
        drawModePill(gg, x + 54, y, class_2561.method_43471("screen.idcardm.7e.mode_stock").getString(), this.sectionMode == SectionMode.STOCK);
        drawModePill(gg, x + 98, y, class_2561.method_43471("screen.idcardm.7e.mode_sell").getString(), this.sectionMode == SectionMode.SELL);
    }

    /**
     * Pill width is the larger of 36 and the label width plus 12. drawModePills places the pills
     * at fixed offsets of 0, 54 and 98, whatever their computed widths.
     */
    private void drawModePill(class_332 gg, int x, int y, String label, boolean active) {
        int w = Math.max(36, this.field_22793.method_1727(label) + 12);
        int bg = active ? COLOR_PILL_ACTIVE : COLOR_PILL_IDLE;
        gg.method_25294(x, y, x + w, y + 12, bg);
        gg.method_27534(this.field_22793, class_2561.method_43470(label), x + w / 2, y + 2, 16777215);
    }

    /**
     * Draws three blocks: up to five sale chips from y, the current payment row at y + 108 with
     * two help lines, and up to three saved payment rows from y + 166. method_25402 tests those
     * same rows. It refreshes the sale list itself, so the chips stay current every frame.
     */
    private void renderPaymentChips(class_332 gg, int x, int y) {
        refreshAdminCatalogItems();
        ScreenUiHelper.drawClampedText(gg, this.field_22793, class_2561.method_43471("screen.idcardm.7e.price.sample_item").getString(), x, y - 12, RIGHT_COL_W, 0xD0D0D0);
        for (int i = 0; i < Math.min(5, adminCatalogItems.size()); i++) {
            String id = adminCatalogItems.get(i);
            int yy = y + i * 18;
            boolean selected = id.equals(this.selectedCatalogItem);
            gg.method_25294(x, yy, x + RIGHT_COL_W, yy + 16, selected ? -1439793582 : -1439879891);
            gg.method_51427(stackFor(id), x + 1, yy);
            ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, shortId(id), x + 20, yy + 4, 136, 0xffffff);
        }
        int payStart = y + 108;
        ScreenUiHelper.drawClampedText(gg, this.field_22793, class_2561.method_43471("screen.idcardm.7e.price.current_payment").getString(), x, payStart - 12, RIGHT_COL_W, 0xD0D0D0);
        String primary = primaryPaymentItem();
        gg.method_25294(x, payStart, x + RIGHT_COL_W, payStart + 16, -1440060024);
        gg.method_51427(stackFor(primary), x + 1, payStart);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, shortId(primary), x + 20, payStart + 4, 136, 0xffffff);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43471("screen.idcardm.7e.price.help_pick").getString(), x, payStart + 22, RIGHT_COL_W, 13362903);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43471("screen.idcardm.7e.price.help_save").getString(), x, payStart + 34, RIGHT_COL_W, 13362903);

        int savedStart = payStart + 58;
        ScreenUiHelper.drawClampedText(gg, this.field_22793, class_2561.method_43471("screen.idcardm.7e.price.saved_payment").getString(), x, savedStart - 12, RIGHT_COL_W, 0xD0D0D0);
        List<String> pay = SevenECatalogClientState.paymentOptions();
        for (int i = 0; i < Math.min(3, pay.size()); i++) {
            String id = pay.get(i);
            int yy = savedStart + i * 18;
            boolean selected = id.equals(this.selectedPaymentItem);
            gg.method_25294(x, yy, x + RIGHT_COL_W, yy + 16, selected ? -1440060024 : -1439879891);
            gg.method_51427(stackFor(id), x + 1, yy);
            ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, shortId(id), x + 20, yy + 4, 136, 0xffffff);
        }
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43469("screen.idcardm.7e.price.current", shortId(primary)).getString(), x, y + 164, RIGHT_COL_W, 13362903);
    }

    /**
     * Shows the selection count, the raw qty text, and up to 9 rows from y + 36. For example, 12
     * selected ids give 9 rows plus a "more" line with 3.
     */
    private void renderStockCompact(class_332 gg, int x, int y) {
        ScreenUiHelper.drawClampedText(gg, this.field_22793, class_2561.method_43471("screen.idcardm.7e.stock.selected").getString(), x, y - 12, RIGHT_COL_W, 0xD0D0D0);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43469("screen.idcardm.7e.stock.total", this.selectedStockItems.size()).getString(), x, y + 2, RIGHT_COL_W, 13362903);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43469("screen.idcardm.7e.stock.qty_topup", this.qtyBox == null ? "1" : this.qtyBox.method_1882()).getString(), x, y + 16, RIGHT_COL_W, 13362903);
        int i = 0;
        for (String id : this.selectedStockItems) {
            if (i >= 9) break;
            int yy = y + 36 + i * 18;
            gg.method_25294(x, yy, x + RIGHT_COL_W, yy + 16, -1439879891);
            gg.method_51427(stackFor(id), x + 1, yy);
            ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, shortId(id), x + 20, yy + 4, 136, 0xDDEBF4);
            i++;
        }
        if (this.selectedStockItems.size() > 9) {
            ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43469("screen.idcardm.7e.stock.more", this.selectedStockItems.size() - 9).getString(), x, y + 202, RIGHT_COL_W, 0xC8D6FF);
        }
    }

    /**
     * A blank sale item draws stackFor's fallback stack and "-" as its text. The summary lines
     * show the resolved payment and the raw box texts.
     */
    private void renderSellCompact(class_332 gg, int x, int y) {
        ScreenUiHelper.drawClampedText(gg, this.field_22793, class_2561.method_43471("screen.idcardm.7e.sell.selected_item").getString(), x, y - 12, RIGHT_COL_W, 0xD0D0D0);
        gg.method_25294(x, y, x + RIGHT_COL_W, y + 16, -1439793582);
        gg.method_51427(stackFor(this.selectedCatalogItem), x + 1, y);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, shortId(this.selectedCatalogItem), x + 20, y + 4, 136, 0xffffff);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43471("screen.idcardm.7e.sell.help_pick").getString(), x, y + 22, RIGHT_COL_W, 13362903);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43471("screen.idcardm.7e.sell.help_scan").getString(), x, y + 34, RIGHT_COL_W, 13362903);

        int sy = y + 66;
        ScreenUiHelper.drawClampedText(gg, this.field_22793, class_2561.method_43471("screen.idcardm.7e.sell.summary").getString(), x, sy, RIGHT_COL_W, 0xD0D0D0);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43469("screen.idcardm.7e.sell.pay", shortId(primaryPaymentItem())).getString(), x, sy + 14, RIGHT_COL_W, 13362903);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43469("screen.idcardm.7e.sell.target", shortId(this.targetPlayerBox == null ? "" : this.targetPlayerBox.method_1882())).getString(), x, sy + 28, RIGHT_COL_W, 13362903);
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, class_2561.method_43469("screen.idcardm.7e.sell.machine", shortId(this.machineBox == null ? "" : this.machineBox.method_1882())).getString(), x, sy + 42, RIGHT_COL_W, 13362903);
    }

    /**
     * Reads the live box text, so the header colour and brand follow typing in an unlocked box;
     * before init it uses defaultShop. It accepts the same aliases that normalizeShop collapses,
     * plus "m&m" itself.
     */
    private boolean isMmShop() {
        String shop = this.shopBox == null ? this.defaultShop : this.shopBox.method_1882();
        if (shop == null) return false;
        String v = shop.trim().toLowerCase(Locale.ROOT);
        return v.equals("m&m") || v.equals("mm") || v.equals("h&m") || v.equals("hm");
    }

    /**
     * Trims and lowercases the input. Three aliases collapse to "m&m", blank becomes "7e", and
     * anything else passes through lowercased: " HM " gives "m&m" and "Shop1" gives "shop1".
     */
    private static String normalizeShop(String raw) {
        String v = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (v.equals("mm") || v.equals("h&m") || v.equals("hm")) return "m&m";
        if (v.isBlank()) return "7e";
        return v;
    }

    /**
     * Null or blank becomes "-". A 25-character id keeps its first 18 characters plus "...", while
     * an id of exactly 18 characters stays whole.
     */
    private static String shortId(String id) {
        if (id == null || id.isBlank()) return "-";
        return id.length() > 18 ? id.substring(0, 18) + "..." : id;
    }

    /**
     * Draws a fill plus four 1-pixel edges inside the rectangle, so the outer size stays w by h.
     */
    private void drawSection(class_332 gg, int x, int y, int w, int h) {
        gg.method_25294(x, y, x + w, y + h, COLOR_SECTION);
        gg.method_25294(x, y, x + w, y + 1, COLOR_SECTION_EDGE);
        gg.method_25294(x, y + h - 1, x + w, y + h, COLOR_SECTION_EDGE);
        gg.method_25294(x, y, x + 1, y + h, COLOR_SECTION_EDGE);
        gg.method_25294(x + w - 1, y, x + w, y + h, COLOR_SECTION_EDGE);
    }

    /**
     * A null parse result, or a lookup that is null or field_8162, falls back to field_8077. The
     * grid, chips and sale row therefore always have a stack to draw, even for blank or malformed
     * ids.
     */
    private static class_1799 stackFor(String itemId) {
        class_2960 id = class_2960.method_12829(itemId == null ? "" : itemId.trim());
        class_1792 item = id == null ? class_1802.field_8077 : (class_1792) class_7923.field_41178.method_10223(id);
        if (item == null || item == class_1802.field_8162) item = class_1802.field_8077;
        return new class_1799(item);
    }

    /**
     * The test is half-open: the right and bottom edges are excluded, so a 20-wide slot at x
     * covers x through x + 19.99.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /**
     * Trims the input first. Any exception, including overflow on "99999999999", returns the
     * fallback.
     */
    private int parseIntSafe(String raw, int fallback) {
        try {
            return Integer.parseInt(raw == null ? "" : raw.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Each call replaces the previous message, so when one action sets the status twice, the later
     * text is the one shown.
     */
    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    /**
     * The signature joins the allowed items, payment options and shop id with "," and "|". Any
     * change re-runs the search, which resets the page to 0, and rebuilds the sale list, which may
     * replace selectedCatalogItem.
     */
    private void syncCatalogFilterIfNeeded() {
        String sig = String.join(",", SevenECatalogClientState.allowedCatalogItems())
                + "|"
                + String.join(",", SevenECatalogClientState.paymentOptions())
                + "|"
                + SevenECatalogClientState.shopId();
        if (!sig.equals(this.lastCatalogSignature)) {
            this.lastCatalogSignature = sig;
            applySearch();
            refreshAdminCatalogItems();
        }
    }

    private void drawSmallText(class_332 gg, String text, int x, int y, int maxWidth, int color) {
        ScreenUiHelper.drawClampedSmallText(gg, this.field_22793, text, x, y, maxWidth, color);
    }

    /**
     * This header sits above the right column and changes only with the mode.
     */
    private String rightPanelLabel() {
        return switch (this.sectionMode) {
            case PRICE -> class_2561.method_43471("screen.idcardm.7e.panel.price").getString();
            case STOCK -> class_2561.method_43471("screen.idcardm.7e.panel.stock").getString();
            case SELL -> class_2561.method_43471("screen.idcardm.7e.panel.sell").getString();
        };
    }

    /**
     * The brand follows isMmShop, so the title switches when an unlocked box is edited.
     */
    private String modeTitle() {
        String brand = isMmShop() ? "M&M" : "7E";
        return switch (this.sectionMode) {
            case PRICE -> class_2561.method_43469("screen.idcardm.7e.mode_title.price", brand).getString();
            case STOCK -> class_2561.method_43469("screen.idcardm.7e.mode_title.stock", brand).getString();
            case SELL -> class_2561.method_43469("screen.idcardm.7e.mode_title.sell", brand).getString();
        };
    }

    /**
     * An m&m-family shop gets its own guide text for each mode; every other shop id uses the
     * default set.
     */
    private String modeGuide() {
        if (isMmShop()) {
            return switch (this.sectionMode) {
                case PRICE -> class_2561.method_43471("screen.idcardm.7e.mode_guide.mm.price").getString();
                case STOCK -> class_2561.method_43471("screen.idcardm.7e.mode_guide.mm.stock").getString();
                case SELL -> class_2561.method_43471("screen.idcardm.7e.mode_guide.mm.sell").getString();
            };
        }
        return switch (this.sectionMode) {
            case PRICE -> class_2561.method_43471("screen.idcardm.7e.mode_guide.price").getString();
            case STOCK -> class_2561.method_43471("screen.idcardm.7e.mode_guide.stock").getString();
            case SELL -> class_2561.method_43471("screen.idcardm.7e.mode_guide.sell").getString();
        };
    }
    /**
     * One scanned vending machine. The label is shown in machineBox and used for sorting, and
     * shopId feeds the shop box and resolveShopId.
     */
    @Environment(EnvType.CLIENT)
    private record MachineOption(String label, String shopId, class_2338 pos) {
    }
}
