package com.obvevia.idcardm;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.core.MasterPlayerRecordStore;
import com.obvevia.idcardm.net.JpjSummonsActionC2SPayload;
import com.obvevia.idcardm.net.SevenEActionC2SPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.SevenEStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class IDCardM implements ModInitializer {

    /**
     * Outcome of a proximity check: whether it passed, plus the message to show.
     */
    private record CheckResult(boolean ok, String message) {}

    /**
     * updatedDetails replaces the stored summons text; affectedCount is the number of lines
     * changed; unpaidAfter is what remains unpaid.
     */
    private record SummonsActionResult(String updatedDetails, int affectedCount, int unpaidAfter) {}

    /**
     * Server-side dispatch of a 7E request. Staff-only actions each require the 7E role, roleplay
     * context, non-empty ids and, where an item is involved, the admin catalog allowlist.
     */
    private void handleSevenEAction(SevenEActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        String action = payload.action().trim().toLowerCase();
        String shopId = payload.shopId().trim();
        String itemId = payload.itemId().trim();
        boolean nearCounter = isNearCounter(requester, SEVENE_COUNTER_BLOCK, 4);
        boolean nearVending = isNearCounter(requester, VENDING_MACHINE_BLOCK, 4);
        boolean staff = AgencyPermissionStore.canUseSevenE(requester);
        // Being near a vending machine does not count as roleplay context; staff actions need the
        // counter or the tablet.
        boolean roleplayContext = nearCounter || isHoldingSevenETablet(requester);
        // Non-staff players away from a vending machine need a nearby 7E sign for anything but browsing
        if (!nearVending && !staff) {
            CheckResult near = findNearby7ESign(requester, shopId, itemId.isBlank() ? "minecraft:air" : itemId);
            // catalog is the only action allowed without a nearby sign, so players can still
            // browse.
            if (!near.ok() && !action.equals("catalog")) {
                requester.method_43496(class_2561.method_43470("[7E] Guna vending machine berhampiran untuk akses pembelian."));
                return;
            }
        }

        // One timestamp is captured for the whole request, so topup and package records share the
        // same instant.
        long now = System.currentTimeMillis();
        switch (action) {
            case "catalog" -> {
                if (shopId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID diperlukan."));
                    return;
                }
                sendSevenECatalog(requester, shopId);
            }
            case "topup_one", "topup_stack" -> {
                if (!staff) {
                    requester.method_43496(class_2561.method_43470("[7E] Role 7E diperlukan untuk topup."));
                    return;
                }
                if (!roleplayContext) {
                    requester.method_43496(class_2561.method_43470("[7E] Topup perlu dibuat di kaunter 7E atau semasa pegang tablet 7E."));
                    return;
                }
                if (shopId.isEmpty() || itemId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID dan ITEM_ID diperlukan."));
                    return;
                }
                if (!isSevenEAdminCatalogAllowed(itemId)) {
                    requester.method_43496(class_2561.method_43470("[7E] Item ini tidak dibenarkan dalam katalog admin 7E."));
                    return;
                }
                SevenEStore.Result result = SevenEStore.topup(shopId, itemId, action.equals("topup_stack"), now);
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                if (result.ok()) recordDailyDutyAction(requester, "7e", "topup_action");
                AuditLogger.log("7e_topup", requester.method_5477().getString(), requester.method_5477().getString(),
                        "shop=" + shopId + ";item=" + itemId + ";amount=" + payload.amount() + ";ok=" + result.ok());
                sendSevenECatalog(requester, shopId);
            }
            case "staff_add_stock" -> {
                if (!staff) {
                    requester.method_43496(class_2561.method_43470("[7E] Role 7E diperlukan untuk topup."));
                    return;
                }
                if (!roleplayContext) {
                    requester.method_43496(class_2561.method_43470("[7E] Topup perlu dibuat di kaunter 7E atau semasa pegang tablet 7E."));
                    return;
                }
                if (shopId.isEmpty() || itemId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID dan ITEM_ID diperlukan."));
                    return;
                }
                if (!isSevenEAdminCatalogAllowed(itemId)) {
                    requester.method_43496(class_2561.method_43470("[7E] Item ini tidak dibenarkan dalam katalog admin 7E."));
                    return;
                }
                // The amount is clamped to 1..64, so 0 becomes 1 and 100 becomes 64.
                SevenEStore.Result result = SevenEStore.topupAmount(shopId, itemId, Math.max(1, Math.min(64, payload.amount())), now);
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                if (result.ok()) recordDailyDutyAction(requester, "7e", "topup_action");
                AuditLogger.log("7e_topup", requester.method_5477().getString(), requester.method_5477().getString(),
                        "shop=" + shopId + ";item=" + itemId + ";amount=" + payload.amount() + ";ok=" + result.ok());
                sendSevenECatalog(requester, shopId);
            }
            case "staff_set_price" -> {
                if (!staff) {
                    requester.method_43496(class_2561.method_43470("[7E] Role 7E diperlukan."));
                    return;
                }
                if (!roleplayContext) {
                    requester.method_43496(class_2561.method_43470("[7E] Set harga perlu dibuat di kaunter 7E atau semasa pegang tablet 7E."));
                    return;
                }
                if (shopId.isEmpty() || itemId.isEmpty() || payload.paymentItemId().isBlank()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID, ITEM_ID, PAYMENT_ITEM diperlukan."));
                    return;
                }
                if (!isSevenEAdminCatalogAllowed(itemId)) {
                    requester.method_43496(class_2561.method_43470("[7E] Item ini tidak dibenarkan dalam katalog admin 7E."));
                    return;
                }
                // The price is floored at 1 with no upper bound. The payment item id is passed to
                // the store as entered.
                SevenEStore.Result result = SevenEStore.setListingPrice(shopId, itemId, payload.paymentItemId(), Math.max(1, payload.amount()));
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                if (result.ok()) recordDailyDutyAction(requester, "7e", "config_action");
                sendSevenECatalog(requester, shopId);
            }
            case "staff_set_payopts" -> {
                if (!staff) {
                    requester.method_43496(class_2561.method_43470("[7E] Role 7E diperlukan."));
                    return;
                }
                if (!roleplayContext) {
                    requester.method_43496(class_2561.method_43470("[7E] Tetapan bayaran perlu dibuat di kaunter 7E atau semasa pegang tablet 7E."));
                    return;
                }
                if (shopId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID diperlukan."));
                    return;
                }
                // Options are split on commas with no trimming, e.g. "a,b" gives two entries. An
                // empty extra yields one empty entry, not an empty list.
                List<String> options = List.of(payload.extra().split(","));
                SevenEStore.Result result = SevenEStore.setPaymentOptions(shopId, options);
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                if (result.ok()) recordDailyDutyAction(requester, "7e", "config_action");
                sendSevenECatalog(requester, shopId);
            }
            case "buy_one", "buy_qty" -> {
                if (shopId.isEmpty() || itemId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID dan ITEM_ID diperlukan."));
                    return;
                }
                // buy_one always buys 1. buy_qty floors the amount at 1 but has no upper bound,
                // unlike the staff sale.
                int qty = action.equals("buy_qty") ? Math.max(1, payload.amount()) : 1;
                SevenEStore.ListingView listing = SevenEStore.listing(shopId, itemId);
                if (listing == null) {
                    requester.method_43496(class_2561.method_43470("[7E] Listing tidak dijumpai."));
                    return;
                }
                // A blank payment item falls back to the listing's own price item. Lowercasing
                // with Locale.ROOT keeps the allowlist match independent of the server locale.
                String selectedPayItem = (payload.paymentItemId().isBlank() ? listing.priceItemId() : payload.paymentItemId())
                        .trim().toLowerCase(Locale.ROOT);
                List<String> allowedPayments = SevenEStore.paymentOptions(shopId);
                if (!allowedPayments.contains(selectedPayItem.toLowerCase(Locale.ROOT))) {
                    requester.method_43496(class_2561.method_43470("[7E] Item bayaran tidak dibenarkan oleh kedai ini."));
                    return;
                }
                int totalPayment;
                try {
                    // The price is floored at 1 before multiplying, e.g. price 3 with qty 5 costs
                    // 15. buy_qty has no upper cap on qty, so an overflowing product is rejected
                    // here before any items are taken.
                    totalPayment = Math.multiplyExact(Math.max(1, listing.priceAmount()), qty);
                } catch (ArithmeticException e) {
                    requester.method_43496(class_2561.method_43470("[7E] Kuantiti terlalu besar."));
                    return;
                }
                // Payment is taken before stock is decremented, so a buyer who cannot pay never
                // consumes stock; if buyQty then fails, the same total is refunded to the same
                // player.
                if (!takePaymentItems(requester, selectedPayItem, totalPayment)) {
                    requester.method_43496(class_2561.method_43470("[7E] Bayaran tak cukup: perlukan " + totalPayment + " x " + selectedPayItem));
                    return;
                }
                SevenEStore.Result result = SevenEStore.buyQty(shopId, itemId, qty);
                if (result.ok()) {
                    giveShopItem(requester, itemId, qty, "buy", "7e:" + shopId);
                    recordDailyDutyAction(requester, "7e", "sell_action");
                } else {
                    refundPaymentItems(requester, selectedPayItem, totalPayment);
                }
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                AuditLogger.log("7e_buy_one", requester.method_5477().getString(), requester.method_5477().getString(),
                        "shop=" + shopId + ";item=" + itemId + ";qty=" + qty + ";ok=" + result.ok());
                sendSevenECatalog(requester, shopId);
            }
            case "buy_package" -> {
                if (shopId.isEmpty() || itemId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID dan ITEM_ID diperlukan."));
                    return;
                }
                // Packages are keyed by the player's UUID string. No payment items are taken here
                // and no catalog refresh is sent.
                SevenEStore.Result result = SevenEStore.buyPackage(shopId, itemId, requester.method_5667().toString(), now);
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                AuditLogger.log("7e_buy_package", requester.method_5477().getString(), requester.method_5477().getString(),
                        "shop=" + shopId + ";item=" + itemId + ";ok=" + result.ok());
            }
            case "check_stock" -> {
                if (shopId.isEmpty() || itemId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID dan ITEM_ID diperlukan."));
                    return;
                }
                int stock = SevenEStore.stock(shopId, itemId);
                requester.method_43496(class_2561.method_43470("[7E] Stok semasa: " + stock));
            }
            case "staff_sell_to_player" -> {
                if (!staff) {
                    requester.method_43496(class_2561.method_43470("[7E] Role 7E diperlukan."));
                    return;
                }
                if (!roleplayContext) {
                    requester.method_43496(class_2561.method_43470("[7E] Jualan staff perlu dibuat di kaunter 7E atau semasa pegang tablet 7E."));
                    return;
                }
                if (shopId.isEmpty() || itemId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID dan ITEM_ID diperlukan."));
                    return;
                }
                if (!isSevenEAdminCatalogAllowed(itemId)) {
                    requester.method_43496(class_2561.method_43470("[7E] Item ini tidak dibenarkan dalam katalog admin 7E."));
                    return;
                }
                // extra may be null here, so it is checked before trimming.
                String targetName = payload.extra() == null ? "" : payload.extra().trim();
                if (targetName.isBlank()) {
                    requester.method_43496(class_2561.method_43470("[7E] Nama player target diperlukan."));
                    return;
                }
                // The lookup is by exact player name among online players only.
                class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
                if (target == null) {
                    requester.method_43496(class_2561.method_43470("[7E] Player target tidak online: " + targetName));
                    return;
                }
                // Squared distance is compared with 4.5 squared (20.25), which avoids a square
                // root. The second check must also pass: per the message, the target has to be in
                // view.
                double maxDist = 4.5;
                if (requester.method_5858(target) > maxDist * maxDist || !requester.method_6057(target)) {
                    requester.method_43496(class_2561.method_43470("[7E] Target mesti berada dekat dan depan mata."));
                    return;
                }
                // The target must meet the same 4-block vending or tablet rule that applies to
                // self-service buying.
                if (!isNearCounter(target, VENDING_MACHINE_BLOCK, 4) && !isHoldingSevenETablet(target)) {
                    requester.method_43496(class_2561.method_43470("[7E] Target perlu berada dekat vending machine atau pegang tablet 7E."));
                    return;
                }
                // Staff sales are clamped to 1..64 per transaction.
                int qty = Math.max(1, Math.min(64, payload.amount()));
                SevenEStore.ListingView listing = SevenEStore.listing(shopId, itemId);
                if (listing == null) {
                    requester.method_43496(class_2561.method_43470("[7E] Listing tidak dijumpai."));
                    return;
                }
                String selectedPayItem = (payload.paymentItemId().isBlank() ? listing.priceItemId() : payload.paymentItemId())
                        .trim().toLowerCase(Locale.ROOT);
                List<String> allowedPayments = SevenEStore.paymentOptions(shopId);
                // selectedPayItem is already lowercased with Locale.ROOT, so no second lowercase
                // is needed here.
                if (!allowedPayments.contains(selectedPayItem)) {
                    requester.method_43496(class_2561.method_43470("[7E] Item bayaran tidak dibenarkan oleh kedai ini."));
                    return;
                }
                int totalPayment;
                try {
                    totalPayment = Math.multiplyExact(Math.max(1, listing.priceAmount()), qty);
                } catch (ArithmeticException e) {
                    requester.method_43496(class_2561.method_43470("[7E] Kuantiti terlalu besar."));
                    return;
                }
                // Payment comes from the target's inventory, and a failed buyQty refunds the
                // target. The duty credit and the client visit still go to the requesting staff
                // member.
                if (!takePaymentItems(target, selectedPayItem, totalPayment)) {
                    requester.method_43496(class_2561.method_43470("[7E] Bayaran target tak cukup: perlukan " + totalPayment + " x " + selectedPayItem));
                    target.method_43496(class_2561.method_43470("[7E] Bayaran anda tak cukup untuk transaksi."));
                    return;
                }
                SevenEStore.Result result = SevenEStore.buyQty(shopId, itemId, qty);
                if (result.ok()) {
                    giveShopItem(target, itemId, qty, "buy", "7e_staff:" + shopId);
                    recordDailyDutyAction(requester, "7e", "sell_action");
                    trackClientVisitTarget(requester, "7e", target);
                } else {
                    refundPaymentItems(target, selectedPayItem, totalPayment);
                }
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                target.method_43496(class_2561.method_43470("[7E] Anda beli x" + qty + " " + itemId + " (dibantu staff " + requester.method_5477().getString() + ")."));
                AuditLogger.log("7e_staff_sell", requester.method_5477().getString(), target.method_5477().getString(),
                        "shop=" + shopId + ";item=" + itemId + ";qty=" + qty + ";pay=" + selectedPayItem + ";ok=" + result.ok());
                sendSevenECatalog(requester, shopId);
                // Both parties get a refreshed catalog so each sees the new stock.
                sendSevenECatalog(target, shopId);
            }
            case "history" -> {
                if (!staff) {
                    requester.method_43496(class_2561.method_43470("[7E] Role 7E diperlukan."));
                    return;
                }
                if (!roleplayContext) {
                    requester.method_43496(class_2561.method_43470("[7E] History perlu dibuka di kaunter 7E atau semasa pegang tablet 7E."));
                    return;
                }
                if (shopId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID diperlukan."));
                    return;
                }
                // The history count is floored at 1. extra is passed through unchanged.
                sendSevenEHistory(requester, shopId, Math.max(1, payload.amount()), payload.extra());
            }
            default -> requester.method_43496(class_2561.method_43470("[7E] Action tidak sah."));
        }
    }

    /**
     * Applies a cancel or settle to every unpaid summons line on an online player's card. When
     * none remain unpaid, the JPJ warrant is cleared too.
     */
    private void handleJpjSummonsAction(JpjSummonsActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        // The permission check comes first, and every rejection below is audited with a reason
        // key.
        if (!AgencyPermissionStore.canUseJpj(requester)) {
            requester.method_43496(class_2561.method_43470("Access denied: JPJ role required."));
            AuditLogger.log("jpj_summons_action_denied", requester.method_5477().getString(), payload.targetPlayerName(), "reason=need_jpj");
            return;
        }
        String targetName = payload.targetPlayerName().trim();
        String action = payload.action().trim().toLowerCase(Locale.ROOT);
        if (targetName.isEmpty()) {
            requester.method_43496(class_2561.method_43470("Target is required."));
            AuditLogger.log("jpj_summons_action_denied", requester.method_5477().getString(), "", "reason=missing_target");
            return;
        }

        // Several aliases map onto the two statuses. Any other action yields a blank status and is
        // rejected.
        String status = switch (action) {
            case "cancel", "cancel_summons" -> "CANCELLED";
            case "settle", "selesai", "done" -> "SETTLED";
            default -> "";
        };
        if (status.isBlank()) {
            requester.method_43496(class_2561.method_43470("Unknown summons action: " + action));
            AuditLogger.log("jpj_summons_action_denied", requester.method_5477().getString(), targetName, "reason=invalid_action:" + action);
            return;
        }

        class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
        if (target == null) {
            requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
            AuditLogger.log("jpj_summons_action_denied", requester.method_5477().getString(), targetName, "reason=target_not_found");
            return;
        }

        // A blank type means the target has neither an ID nor a license card to hold summons.
        String summonsCardType = resolveJpjSummonsStorageTypeForExisting(target);
        if (summonsCardType.isBlank()) {
            requester.method_43496(class_2561.method_43470("No ID/license card found for " + targetName));
            AuditLogger.log("jpj_summons_action_denied", requester.method_5477().getString(), targetName, "reason=no_id_or_license");
            return;
        }

        String details = getJpjSummonsDetails(target, summonsCardType);
        SummonsActionResult result = applySummonsAdministrativeAction(details, status);
        // Zero affected lines means nothing is written, no receipt is issued and no duty is
        // credited.
        if (result.affectedCount() <= 0) {
            requester.method_43496(class_2561.method_43470("No unpaid summons found for action on " + targetName));
            AuditLogger.log("jpj_summons_action_denied", requester.method_5477().getString(), targetName, "reason=no_unpaid_lines");
            return;
        }

        // The summons state is written before warrants are touched, so the unpaid count saved on
        // the card always matches the unpaid count that drives the warrant clearing.
        setJpjSummonsState(target, summonsCardType, result.unpaidAfter(), result.updatedDetails());
        // All summons resolved: clear the JPJ warrant, and the police flag unless a police warrant is still active
        if (result.unpaidAfter() <= 0) {
            IdCardData idCard = CardStore.getForPlayer(target, "id");
            // Without an ID card the summons update still stands, but no warrant fields change.
            if (idCard != null) {
                Map<String, String> warrantUpdates = new LinkedHashMap<>();
                warrantUpdates.put("warrant_jpj", "cleared");
                // A missing warrant_polis counts as cleared. The value is trimmed and lowercased,
                // so only an exact "active" keeps police_flag set.
                String activePolis = idCard.fields.getOrDefault("warrant_polis", "cleared").trim().toLowerCase(Locale.ROOT);
                if (!activePolis.equals("active")) {
                    warrantUpdates.put("police_flag", "cleared");
                }
                String oldNotes = idCard.fields.getOrDefault("criminal_notes", "");
                // The note format is date | action | requester name, appended on a new line after
                // any existing notes.
                String note = LocalDate.now() + " | action=auto_clear_jpj_warrant | by " + requester.method_5477().getString();
                warrantUpdates.put("criminal_notes", oldNotes.isBlank() ? note : oldNotes + "\n" + note);
                CardStore.setFieldsForPlayer(target, "id", warrantUpdates);
            }
        }

        // The master record is synced after every card write, so it picks up both the summons
        // update and any cleared warrants.
        MasterPlayerRecordStore.syncFromExistingStores(target);
        requester.method_43496(class_2561.method_43470("JPJ summons action " + status + " applied for " + targetName
                + ". Affected: " + result.affectedCount() + ", unpaid now: " + result.unpaidAfter()));
        target.method_43496(class_2561.method_43470("[JPJ NOTICE] Status saman dikemas kini: " + status
                + " (" + result.affectedCount() + " rekod). Baki belum bayar: " + result.unpaidAfter()));
        // Receipts name POLIS as issuer when the requester also holds police permission, otherwise
        // JPJ.
        String issuerAgency = AgencyPermissionStore.canUsePolis(requester) ? "POLIS" : "JPJ";
        // The timestamp is the local date with 24-hour time to the second.
        String actionAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String actionInfo = "action=" + status + ";affected=" + result.affectedCount() + ";unpaid_after=" + result.unpaidAfter() + ";updated_at=" + actionAt;
        giveSummonsReceipt(target, "STATUS_SAMAN_KEMASKINI", target.method_5477().getString(), requester.method_5477().getString(), issuerAgency, actionInfo);
        // The requester gets a copy only when acting on someone else; acting on yourself would
        // otherwise hand out two receipts.
        if (!requester.method_5667().equals(target.method_5667())) {
            giveSummonsReceipt(requester, "SALINAN_STATUS_SAMAN", target.method_5477().getString(), requester.method_5477().getString(), issuerAgency, actionInfo);
        }
        recordDailyDutyAction(requester, "jpj", "summons_action");
        trackClientVisitTarget(requester, "jpj", target);
        AuditLogger.log("jpj_summons_action", requester.method_5477().getString(), targetName,
                "action=" + status + ";affected=" + result.affectedCount() + ";unpaid_after=" + result.unpaidAfter()
                        + ";card_type=" + summonsCardType);
    }
}
