/*
 * Client-side banker screen that sends vault actions for a target player as
 * BankVaultActionC2SPayload requests and displays whatever BankVaultClientState currently holds.
 * The Mode fixed at construction picks the main button's action string, the header texts and which
 * controls are shown. Init builds the widgets. Each render pass re-parses the state lines into
 * holdings when they have changed, then draws the panel, the scrollable line list and the status
 * texts. In DETAIL mode the holdings appear as a clickable icon grid; the selected icon plus the
 * quantity box drive withdraw requests. Local status text from this screen is kept apart from the
 * server status read from the state.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.BankVaultActionC2SPayload;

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
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class BankerVaultScreen extends class_437 {
    /**
     * Base panel size only; ScreenUiHelper's responsive functions derive the size actually used
     * from the current window dimensions.
     */
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 260;

    /**
     * Decides which action string submitAction sends, the labels, and the control visibility set
     * in updateDetailControlsVisibility.
     */
    @Environment(EnvType.CLIENT)
    public enum Mode {
        DEPOSIT,
        ISSUE_CARD,
        DETAIL,
        EXCHANGE
    }

    private final class_437 parent;
    private final Mode mode;
    /**
     * Stored trimmed and never null, so later isBlank checks need no null guard.
     */
    private final String initialTargetName;
    /**
     * When true, the target box is made non-editable and render adds the vault-owner hint lines.
     */
    private final boolean lockTargetName;

    private class_342 targetBox;
    private class_342 pageBox;
    private class_342 amountBox;

    private class_4185 actionButton;
    private class_4185 queryButton;
    private class_4185 prevPageButton;
    private class_4185 nextPageButton;
    private class_4185 withdrawButton;

    /**
     * Local feedback for this screen's own actions, drawn at the bottom; the server status is
     * drawn separately just above it.
     */
    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Index of the first state line shown; render clamps it once the line count is known.
     */
    private int lineScroll = 0;

    /**
     * Convenience form with an empty, unlocked target.
     */
    public BankerVaultScreen(class_437 parent, Mode mode) {
        this(parent, mode, "", false);
    }

    public BankerVaultScreen(class_437 parent, Mode mode, String initialTargetName, boolean lockTargetName) {
        super(class_2561.method_43470("Banker Vault"));
        this.parent = parent;
        // A null mode falls back to DETAIL, so every switch over mode has a value to match.
        this.mode = mode == null ? Mode.DETAIL : mode;
        this.initialTargetName = initialTargetName == null ? "" : initialTargetName.trim();
        this.lockTargetName = lockTargetName;
    }

    @Override
    protected void method_25426() {
        // Every widget position below is an offset from left/top, so the same offsets must be
        // mirrored in render, scrolling and hit-testing.
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        targetBox = new class_342(this.field_22793, left, top + 34, panelWidth, 20, class_2561.method_43471("screen.idcardm.common.target_player"));
        ScreenUiHelper.attachPlayerNameAutocomplete(targetBox, this.field_22787);
        if (!initialTargetName.isBlank()) {
            targetBox.method_1852(initialTargetName);
        }
        // Editing is passed as the inverse of lockTargetName, so a locked owner name cannot be
        // changed by typing.
        targetBox.method_1888(!lockTargetName);
        this.method_37063(targetBox);

        int pageWidth = 70;
        pageBox = new class_342(this.field_22793, left + panelWidth - pageWidth, top + 58, pageWidth, 20, class_2561.method_43471("screen.idcardm.common.page"));
        pageBox.method_1852("1");
        this.method_37063(pageBox);

        // Splits the row left of the page box between two buttons with a 6 px gap, never narrower
        // than 110; with a 360-wide panel, (360 - 70 - 12) / 2 = 139.
        int queryButtonWidth = Math.max(110, (panelWidth - pageWidth - 12) / 2);
        actionButton = this.method_37063(class_4185.method_46430(actionLabel(), b -> submitAction())
            .method_46434(left, top + 58, queryButtonWidth, 20)
            .method_46431());

        queryButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Semak Detail"), b -> queryDetail())
            .method_46434(left + queryButtonWidth + 6, top + 58, queryButtonWidth, 20)
            .method_46431());

        prevPageButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.prev"), b -> shiftPage(-1))
            .method_46434(left, top + 82, 58, 20)
            .method_46431());

        nextPageButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.next"), b -> shiftPage(1))
            .method_46434(left + 66, top + 82, 58, 20)
            .method_46431());

        // One quantity box is shared: it is the item count for withdrawals in DETAIL and the
        // amount sent with EXCHANGE.
        amountBox = new class_342(this.field_22793, left + 250, top + 82, 42, 20, class_2561.method_43470("Qty"));
        amountBox.method_1852("1");
        this.method_37063(amountBox);

        withdrawButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Keluarkan"), b -> withdrawSelected())
            .method_46434(left + panelWidth - 64, top + 82, 64, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
            .method_46434(left, top + 234, panelWidth, 20)
            .method_46431());

        // Runs after every widget exists, so none of the null guards inside are hit during init.
        updateDetailControlsVisibility();
        this.method_48265(targetBox);
        // Opening DETAIL with a preset target loads its first page at once, without a button
        // press.
        if (mode == Mode.DETAIL && !initialTargetName.isBlank()) {
            queryDetail();
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Tab first tries to complete the target name; only if nothing is completed does the base
        // class handle the key.
        if (keyCode == GLFW.GLFW_KEY_TAB && ScreenUiHelper.completePlayerName(targetBox, this.field_22787)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private class_2561 actionLabel() {
        return switch (mode) {
            case DEPOSIT -> class_2561.method_43470("Simpan Dari ATM");
            case ISSUE_CARD -> class_2561.method_43470("Issue Kad Bank");
            case DETAIL -> class_2561.method_43470("Muat Detail");
            case EXCHANGE -> class_2561.method_43470("Tukar Ore -> BS Coin");
        };
    }

    /**
     * Sends the mode's action with the current page; the amount is sent only in EXCHANGE and is 0
     * otherwise. lineScroll is reset so the reply is shown from its first line.
     */
    private void submitAction() {
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            setStatus("Target player wajib diisi.", 0xFF8080);
            return;
        }

        String action = switch (mode) {
            case DEPOSIT -> "deposit_all";
            case ISSUE_CARD -> "issue_card";
            case DETAIL -> "query";
            case EXCHANGE -> "exchange_diamond_amethyst";
        };

        ClientPlayNetworking.send(new BankVaultActionC2SPayload(action, target, parsePage(), "", mode == Mode.EXCHANGE ? parseAmount() : 0));
        setStatus("Action dihantar: " + action, 0x9CFF9C);
        lineScroll = 0;
    }

    /**
     * Shared by the query button, page shifting and init; always sends a plain "query" for the
     * page in the page box, with no item and amount 0.
     */
    private void queryDetail() {
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            setStatus("Target player wajib diisi.", 0xFF8080);
            return;
        }

        ClientPlayNetworking.send(new BankVaultActionC2SPayload("query", target, parsePage(), "", 0));
        setStatus("Muat detail akaun...", 0x9CFF9C);
    }

    /**
     * Only acts in DETAIL, where the holdings grid is drawn. The page is always sent as 1 and the
     * item id comes from the current selection.
     */
    private void withdrawSelected() {
        if (mode != Mode.DETAIL) {
            return;
        }
        String target = targetBox.method_1882().trim();
        if (target.isEmpty()) {
            setStatus("Target player wajib diisi.", 0xFF8080);
            return;
        }

        HoldingEntry selected = selectedHolding();
        if (selected == null) {
            setStatus("Tiada item dipilih untuk keluaran.", 0xFF8080);
            return;
        }
        int qty = parseAmount();
        if (qty <= 0) {
            setStatus("Qty mesti lebih dari 0.", 0xFF8080);
            return;
        }

        ClientPlayNetworking.send(new BankVaultActionC2SPayload("withdraw_item", target, 1, selected.itemId, qty));
        setStatus("Permintaan keluaran: " + selected.itemId + " x" + qty, 0x9CFF9C);
    }

    /**
     * Clamps at page 1, so pressing previous on page 1 re-queries page 1. The new value is written
     * back to the box before querying, so parsePage reads it.
     */
    private void shiftPage(int delta) {
        int next = Math.max(1, parsePage() + delta);
        pageBox.method_1852(Integer.toString(next));
        queryDetail();
    }

    /**
     * Empty or non-numeric text yields 1, and "0" or "-3" are raised to 1, so the page sent is
     * always at least 1.
     */
    private int parsePage() {
        try {
            return Math.max(1, Integer.parseInt(pageBox.method_1882().trim()));
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * Same rules as parsePage: "abc" or "0" both become 1, so the amount is always positive.
     */
    private int parseAmount() {
        try {
            return Math.max(1, Integer.parseInt(amountBox.method_1882().trim()));
        } catch (Exception ignored) {
            return 1;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class HoldingEntry {
        private final String itemId;
        private final int count;

        private HoldingEntry(String itemId, int count) {
            this.itemId = itemId;
            this.count = count;
        }
    }
    /**
     * Rebuilt from BankVaultClientState.lines() by refreshHoldingsFromState; the icon grid and
     * click handling index into it.
     */
    private final List<HoldingEntry> holdings = new ArrayList<>();
    private int selectedHolding = 0;
    /**
     * All state lines joined with newlines; when unchanged, holdings are not re-parsed and the
     * selection stays put.
     */
    private String holdingsSignature = "";

    /**
     * Returns null when there are no holdings. An out-of-range index is reset to 0 here as a side
     * effect, so callers may read selectedHolding afterwards.
     */
    private HoldingEntry selectedHolding() {
        if (holdings.isEmpty()) {
            return null;
        }
        if (selectedHolding < 0 || selectedHolding >= holdings.size()) {
            selectedHolding = 0;
        }
        return holdings.get(selectedHolding);
    }

    /**
     * Page controls are hidden only in EXCHANGE; the amount box and withdraw button belong to
     * DETAIL. The amount box is then forced visible again in EXCHANGE because that mode also sends
     * an amount.
     */
    private void updateDetailControlsVisibility() {
        boolean visible = mode == Mode.DETAIL;
        boolean pageVisible = mode != Mode.EXCHANGE;
        if (pageBox != null) {
            pageBox.field_22764 = pageVisible;
            pageBox.method_1888(pageVisible);
        }
        if (prevPageButton != null) {
            prevPageButton.field_22764 = pageVisible;
            prevPageButton.field_22763 = pageVisible;
        }
        if (nextPageButton != null) {
            nextPageButton.field_22764 = pageVisible;
            nextPageButton.field_22763 = pageVisible;
        }
        if (amountBox != null) {
            amountBox.field_22764 = visible;
            amountBox.method_1888(visible);
        }
        if (withdrawButton != null) {
            withdrawButton.field_22764 = visible;
            withdrawButton.field_22763 = visible;
        }

        boolean exchange = mode == Mode.EXCHANGE;
        if (amountBox != null && exchange) {
            amountBox.field_22764 = true;
            amountBox.method_1888(true);
        }

        if (queryButton != null) {
            queryButton.field_22764 = mode != Mode.EXCHANGE;
            queryButton.field_22763 = mode != Mode.EXCHANGE;
        }
    }

    /**
     * Called on every render, so the signature check keeps a frame with unchanged lines from
     * rebuilding the list.
     */
    private void refreshHoldingsFromState() {
        StringBuilder sigBuilder = new StringBuilder();
        for (String line : BankVaultClientState.lines()) {
            sigBuilder.append(line).append('\n');
        }
        String newSignature = sigBuilder.toString();
        if (newSignature.equals(holdingsSignature)) {
            return;
        }
        holdingsSignature = newSignature;

        // The previous selection is captured by id before clearing, so a refresh that reorders
        // items keeps the same item selected.
        String previouslySelected = selectedHolding() == null ? "" : selectedHolding().itemId;
        holdings.clear();
        for (String raw : BankVaultClientState.lines()) {
            if (raw == null) {
                continue;
            }
            String line = raw.trim();
            // Only lines of the form "- <id> x<count>" count as holdings. For "- minecraft:diamond
            // x12", the last " x" gives id "minecraft:diamond" and count 12.
            if (!line.startsWith("- ")) {
                continue;
            }
            int xPos = line.lastIndexOf(" x");
            // Needs at least one character between "- " and " x". Taking the last " x" means an id
            // that itself contains " x" still splits at the count.
            if (xPos <= 2) {
                continue;
            }
            String itemId = line.substring(2, xPos).trim().toLowerCase(Locale.ROOT);
            int count;
            try {
                count = Integer.parseInt(line.substring(xPos + 2).trim());
            } catch (Exception ignored) {
                continue;
            }
            // Zero or negative counts and blank ids are dropped; a non-numeric count has already
            // been skipped by the catch.
            if (count > 0 && !itemId.isBlank()) {
                holdings.add(new HoldingEntry(itemId, count));
            }
        }
        if (holdings.isEmpty()) {
            selectedHolding = 0;
            return;
        }
        // If the previous item is no longer present, the selection falls back to the first
        // holding.
        int idx = 0;
        for (int i = 0; i < holdings.size(); i++) {
            if (holdings.get(i).itemId.equalsIgnoreCase(previouslySelected)) {
                idx = i;
                break;
            }
        }
        selectedHolding = idx;
    }

    /**
     * A null text is stored as empty, so render's isBlank check is enough to hide it.
     */
    private void setStatus(String text, int color) {
        status = text == null ? "" : text;
        statusColor = color;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is captured only over the line area, top+116 to top+226, which matches the
        // text backdrop; elsewhere it goes to the base class.
        int panelWidth = panelWidth();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight());
        if (mouseX < left || mouseX > left + panelWidth || mouseY < top + 116 || mouseY > top + 226) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }

        // Scrolling down (negative scrollY) moves one line further with no upper bound here;
        // render clamps it to the line count.
        if (scrollY < 0.0D) {
            lineScroll++;
        }
        if (scrollY > 0.0D) {
            lineScroll = Math.max(0, lineScroll - 1);
        }
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Icon clicks are checked only in DETAIL, before widgets get the click, and a hit consumes
        // it.
        if (mode == Mode.DETAIL) {
            int clickedHolding = holdingIndexAt(mouseX, mouseY);
            if (clickedHolding >= 0 && clickedHolding < holdings.size()) {
                selectedHolding = clickedHolding;
                HoldingEntry selected = holdings.get(clickedHolding);
                setStatus("Item dipilih: " + shortItemName(selected.itemId) + " x" + selected.count, 0x9CFF9C);
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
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
        // Refreshing before drawing means the icons and labels in this frame reflect the newest
        // state lines.
        refreshHoldingsFromState();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Layered fills: an outer border, the panel body, a header band behind the title, and a
        // darker backdrop behind the line list.
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xAA111418);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + panelHeight + 5, 0xAA192128);
        guiGraphics.method_25294(left - 5, top - 5, left + panelWidth + 5, top + 20, 0xAA25546D);
        guiGraphics.method_25294(left, top + 112, left + panelWidth, top + 226, 0x55313B44);

        // Widgets are drawn over the fills, and all texts after them, so labels are not covered by
        // widget backgrounds.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Banker Menu: " + modeName()), left + panelWidth / 2, top + 7, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, modeDescription(), left, top + 24, panelWidth, 0xCFE8FF);

        if (lockTargetName) {
            // Uses the box text while it is non-blank and otherwise the initial name; "-" is shown
            // if both are blank.
            String ownerName = targetBox == null ? initialTargetName : targetBox.method_1882().trim();
            if (ownerName.isBlank()) {
                ownerName = initialTargetName;
            }
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Vault Owner: " + (ownerName.isBlank() ? "-" : ownerName), left, top + 46, panelWidth, 0xB8DFAF);
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "ATM access card aktif. Akaun dikunci ikut pemilik kad.", left, top + 56, panelWidth, 0xB8DFAF);
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Tip ATM: letak Kad Bank di slot kiri atas. Nama kad di anvil tidak ubah owner sebenar.", left, top + 66, panelWidth, 0xD7E6EF);
        }

        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Deposit banker sekarang ambil dari ATM block berhampiran. Player letak barang dulu, banker kemudian simpan ke vault.", left, top + 102, panelWidth, 0xAFC3CE);
        if (mode == Mode.DETAIL) {
            drawHoldingIcons(guiGraphics, mouseX, mouseY, left, top);
            HoldingEntry selected = selectedHolding();
            if (selected == null) {
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Item keluaran: tiada", left + 142, top + 70, panelWidth - 142, 0xD5DDE3);
            } else {
                // The position is shown 1-based, e.g. index 0 of 3 holdings reads "1/3".
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Item keluaran: " + (selectedHolding + 1) + "/" + holdings.size(), left + 142, top + 70, panelWidth - 142, 0xD5DDE3);
                ScreenUiHelper.drawClampedSmallText(
                    guiGraphics,
                    this.field_22793,
                    shortItemName(selected.itemId) + " x" + selected.count,
                    left + 142,
                    top + 94,
                    104,
                    0xD5DDE3
                );
            }
            if (holdings.isEmpty()) {
                ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Klik icon item untuk pilih keluaran.", left + 142, top + 82, 100, 0xAFC3CE);
            }
        }

        // A server summary takes precedence; the exchange-rate hint appears only in EXCHANGE when
        // there is no summary.
        String summary = BankVaultClientState.summary();
        if (!summary.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, summary, left, top + 116, panelWidth, 0xBFE6FF);
        } else if (mode == Mode.EXCHANGE) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Kadar ikut BSRoleplay. Tukar ore/ingot/gem kepada coin (netherite/amethyst/gold/copper).", left, top + 116, panelWidth, 0xBFE6FF);
        }

        List<String> lines = BankVaultClientState.lines();
        int visible = 9;
        int maxScroll = Math.max(0, lines.size() - visible);
        if (lineScroll > maxScroll) {
            lineScroll = maxScroll;
        }

        int y = top + 128;
        for (int i = lineScroll; i < lines.size() && i < lineScroll + visible; i++) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, lines.get(i), left, y, panelWidth, 0xD7E6EF);
            y += 10;
        }

        // Server status is coloured by BankVaultClientState.ok() and sits above the local status
        // line at top+248.
        String stateStatus = BankVaultClientState.status();
        if (!stateStatus.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, stateStatus, left, top + 228, panelWidth, BankVaultClientState.ok() ? 0x9CFF9C : 0xFF8080);
        }
        if (!status.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + 248, panelWidth, statusColor);
        }
    }

    /**
     * Recomputed on each call from the current screen width, so every user of the layout follows
     * window resizes.
     */
    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }
    /**
     * The grid stride is size plus gap, 22 px; four columns cover 84 px from the grid's left edge.
     */
    private static final int HOLDING_ICON_SIZE = 18;
    private static final int HOLDING_ICON_GAP = 4;
    private static final int HOLDING_ICON_COLUMNS = 4;

    /**
     * Blank ids, ids the registry does not resolve, and ids that throw while being parsed as
     * identifiers all fall back to the same placeholder stack, so the grid never draws an empty
     * cell.
     */
    private class_1799 previewStack(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return new class_1799(class_1802.field_8077);
        }
        try {
            class_1792 item = class_7923.field_41178.method_10223(class_2960.method_60654(itemId));
            if (item == null || item == class_1802.field_8162) {
                return new class_1799(class_1802.field_8077);
            }
            return new class_1799(item);
        } catch (Exception ignored) {
            return new class_1799(class_1802.field_8077);
        }
    }

    /**
     * Drops the namespace: "minecraft:diamond" gives "diamond". With no colon, or a colon as the
     * last character such as "abc:", the id is returned whole.
     */
    private String shortItemName(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return "-";
        }
        int idx = itemId.indexOf(':');
        return idx >= 0 && idx + 1 < itemId.length() ? itemId.substring(idx + 1) : itemId;
    }

    /**
     * Draws at most eight holdings in two rows of four; later ones are reachable only through the
     * line list. Index 5 sits in column 1, row 1, at (originX + 22, originY + 22).
     */
    private void drawHoldingIcons(class_332 guiGraphics, int mouseX, int mouseY, int left, int top) {
        int originX = holdingsGridLeft(left);
        int originY = holdingsGridTop(top);
        int max = Math.min(holdings.size(), 8);
        for (int i = 0; i < max; i++) {
            HoldingEntry entry = holdings.get(i);
            int x = originX + (i % HOLDING_ICON_COLUMNS) * (HOLDING_ICON_SIZE + HOLDING_ICON_GAP);
            int y = originY + (i / HOLDING_ICON_COLUMNS) * (HOLDING_ICON_SIZE + HOLDING_ICON_GAP);
            boolean selected = i == selectedHolding;
            boolean hovered = mouseX >= x && mouseX <= x + HOLDING_ICON_SIZE && mouseY >= y && mouseY <= y + HOLDING_ICON_SIZE;
            // Selection wins over hover for the border colour, so the selected icon keeps its
            // highlight under the cursor.
            int border = selected ? 0xFF8FD3FF : hovered ? 0xFF8AA0B0 : 0x664F5B64;
            guiGraphics.method_25294(x - 1, y - 1, x + HOLDING_ICON_SIZE + 1, y + HOLDING_ICON_SIZE + 1, border);
            guiGraphics.method_25294(x, y, x + HOLDING_ICON_SIZE, y + HOLDING_ICON_SIZE, 0xAA1A232A);
            class_1799 stack = previewStack(entry.itemId);
            guiGraphics.method_51427(stack, x + 1, y + 1);
            // A count of 1 is left unlabelled.
            if (entry.count > 1) {
                guiGraphics.method_51433(this.field_22793, Integer.toString(entry.count), x + 10, y + 10, 0xFFFFFF, true);
            }
            if (hovered) {
                guiGraphics.method_51438(this.field_22793, class_2561.method_43470(shortItemName(entry.itemId) + " x" + entry.count), mouseX, mouseY);
            }
        }
    }

    /**
     * Repeats drawHoldingIcons' geometry and its eight-icon limit, so a hit always matches a drawn
     * icon. Edges are inclusive, and -1 means no icon was hit.
     */
    private int holdingIndexAt(double mouseX, double mouseY) {
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth());
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight());
        int originX = holdingsGridLeft(left);
        int originY = holdingsGridTop(top);
        int max = Math.min(holdings.size(), 8);
        for (int i = 0; i < max; i++) {
            int x = originX + (i % HOLDING_ICON_COLUMNS) * (HOLDING_ICON_SIZE + HOLDING_ICON_GAP);
            int y = originY + (i / HOLDING_ICON_COLUMNS) * (HOLDING_ICON_SIZE + HOLDING_ICON_GAP);
            if (mouseX >= x && mouseX <= x + HOLDING_ICON_SIZE && mouseY >= y && mouseY <= y + HOLDING_ICON_SIZE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The grid starts 124 px in, to the right of the prev/next buttons that end at left+124.
     */
    private int holdingsGridLeft(int left) {
        return left + 124;
    }

    /**
     * The first icon row shares top+82 with the page buttons; the second row starts at top+104.
     */
    private int holdingsGridTop(int top) {
        return top + 82;
    }

    /**
     * Mode name shown in the header title as "Banker Menu: <name>".
     */
    private String modeName() {
        return switch (mode) {
            case DEPOSIT -> "Simpan Harta";
            case ISSUE_CARD -> "Issue Kad";
            case DETAIL -> "Detail Akaun";
            case EXCHANGE -> "Tukar Currency";
        };
    }

    /**
     * One-line explanation drawn under the header, clamped to the panel width.
     */
    private String modeDescription() {
        return switch (mode) {
            case DEPOSIT -> "Menu 1: Simpan item bernilai target dari ATM block berhampiran ke bank vault.";
            case ISSUE_CARD -> "Menu 2: Keluarkan kad bank kepada target.";
            case DETAIL -> "Menu 3: Semak detail simpanan / keluaran dalam BS coin.";
            case EXCHANGE -> "Menu 4: Tukar ore player kepada coin RP.";
        };
    }
}
