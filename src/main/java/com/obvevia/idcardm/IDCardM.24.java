package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.AgencyServiceStore;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.item.IdCardItem;
import com.obvevia.idcardm.net.BankVaultSummaryS2CPayload;
import com.obvevia.idcardm.net.JpnRegisterMarriageC2SPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.profile.PlayerProfileStore;
import com.obvevia.idcardm.store.BankAtmStore;
import com.obvevia.idcardm.store.BankVaultStore;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1324;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {

    /**
     * Registered as idcardm:bank_card. The card checks below compare item identity against this
     * instance.
     */
    public static final class_1792 BANK_CARD = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "bank_card"),
            new IdCardItem("bank", new class_1792.class_1793().method_7889(1))
    );

    private void handleBankVaultAction(
            class_3222 requester,
            String rawAction,
            String rawTargetName,
            int rawPage,
            String rawItemId,
            int rawAmount
    ) {
        String action = rawAction == null ? "" : rawAction.trim().toLowerCase(Locale.ROOT);
        String targetName = rawTargetName == null ? "" : rawTargetName.trim();
        int page = Math.max(1, rawPage);
        boolean bankStaff = AgencyPermissionStore.canUseServiceAgency(requester, "bank")
                || AgencyPermissionStore.canManageServiceAgency(requester, "bank");
        // Self-service is limited to query and withdraw_item. It also needs a bank card in the
        // requester's inventory that the requester owns and whose owner name matches the target,
        // ignoring case. Every other action needs the bank use or manage role.
        boolean selfService = !targetName.isBlank()
                && hasUsableBankCardForTarget(requester, targetName)
                && (action.equals("query") || action.equals("withdraw_item"));
        // This runs before the blank-target check, so a non-staff requester with a blank target is
        // told access is denied. Self-service is always false when the target is blank.
        if (!bankStaff && !selfService) {
            requester.method_43496(class_2561.method_43470("[BANK] Access denied: role bank diperlukan."));
            sendBankVaultSummary(requester, false, "", List.of(), "Access denied.");
            return;
        }
        if (targetName.isBlank()) {
            sendBankVaultSummary(requester, false, "", List.of(), "Target player wajib diisi.");
            return;
        }
        // The treasury name is matched ignoring case. For that account the role and card gate
        // above still applies, and only query is allowed, even for bank staff.
        boolean taxTreasuryTarget = targetName.equalsIgnoreCase("Bank Simpanan Nasional RK");
        if (taxTreasuryTarget) {
            if (!action.equals("query")) {
                sendBankVaultSummary(requester, false, "", List.of(), "Akaun treasury tax hanya boleh disemak (query sahaja).");
                return;
            }
            if (!canAccessTaxTreasuryAccount(requester)) {
                sendBankVaultSummary(
                        requester,
                        false,
                        "",
                        List.of(),
                        "Akses ditolak: akaun treasury tax untuk LHDN/JPN, ketua bank atau admin."
                );
                return;
            }
        }

        if (action.equals("deposit_all")) {
            // Only an ATM owned by the target and within 6 blocks of the requester's position is
            // used.
            class_2338 atmPos = findNearbyOwnedBankAtm(requester.method_51469(), requester.method_24515(), targetName, 6);
            if (atmPos == null) {
                sendBankVaultSummary(requester, false, "", List.of(), "Tiada ATM milik target berhampiran banker.");
                return;
            }
            BankAtmStore.CollectValuablesResult collected = BankAtmStore.collectValuables(requester.method_51469(), atmPos, targetName);
            BankVaultStore.DepositResult result;
            if (!collected.ok()) {
                // If collecting from the ATM fails, it becomes a failed deposit with zero counts.
                // The collector's status is kept, so the flow below runs the same way for both
                // failures.
                result = new BankVaultStore.DepositResult(false, targetName, 0, 0, 0L, collected.status());
            } else {
                // The owner name reported by the ATM wins over the typed target name, and the
                // typed name is used only when that owner name is blank.
                result = BankVaultStore.depositItems(
                        collected.ownerName().isBlank() ? targetName : collected.ownerName(),
                        collected.ownerUuid(),
                        collected.movedByItem(),
                        collected.movedStacks(),
                        collected.movedItems(),
                        requester.method_5477().getString()
                );
            }
            if (result.ok()) {
                recordDailyDutyAction(requester, "bank", "vault_action");
                pushAgencyInbox(
                        requester.method_51469().method_8503(),
                        "bank",
                        "[BANK] Deposit ATM",
                        result.targetName() + " | item " + result.movedItems() + " | nilai " + result.totalValue()
                );
                requester.method_43496(class_2561.method_43470("[BANK] Deposit berjaya: "
                        + result.targetName()
                        + " | item=" + result.movedItems()
                        + " | nilai=" + result.totalValue()
                        + " | ATM=" + atmPos.method_23854()));
                playBankAtmSound(requester.method_51469(), atmPos, class_3417.field_14627, 0.55f, 0.9f);
                // The target is looked up by the name the deposit returned, not the typed name.
                // The notice is skipped when that player is offline.
                class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(result.targetName());
                if (target != null) {
                    target.method_43496(class_2561.method_43470("[BANK] Item ATM anda disimpan ke bank oleh " + requester.method_5477().getString() + "."));
                }
                // The audit entry records the typed target name, which can differ in case from
                // result.targetName().
                AuditLogger.log("bank_deposit", requester.method_5477().getString(), targetName,
                        "items=" + result.movedItems() + ";value=" + result.totalValue() + ";source=atm;pos=" + atmPos.method_23854());
                updateBankAtmVisual(requester.method_51469(), atmPos);
            } else {
                requester.method_43496(class_2561.method_43470("[BANK] Deposit gagal: " + result.status()));
            }
            // Every deposit attempt, whether it succeeds or fails, ends with page 1 of the
            // target's details and the deposit status.
            BankVaultStore.DetailResult details = BankVaultStore.details(targetName, 1);
            sendBankVaultSummary(requester, details.ok(), details.summary(), details.lines(), result.status());
            return;
        }

        if (action.equals("issue_card")) {
            class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
            if (target == null) {
                sendBankVaultSummary(requester, false, "", List.of(), "Target mesti online untuk issue kad.");
                return;
            }
            // This replaces any existing bank card record for the target. The new item is given
            // before the fields are written below.
            String bankCardId = CardStore.createOrReplaceCardFor(target, "bank");
            target.method_31548().method_7394(CardStore.createCardItem(bankCardId));
            Map<String, String> bankUpdates = new LinkedHashMap<>();
            bankUpdates.put("template_style", "bank");
            bankUpdates.put("owner_name", target.method_5477().getString());
            bankUpdates.put("bank_status", "active");
            bankUpdates.put("bank_issued_by", requester.method_5477().getString());
            bankUpdates.put("bank_issued_date", LocalDate.now().toString());
            // The currency label depends only on whether the bsroleplay mod is loaded.
            bankUpdates.put("currency", FabricLoader.getInstance().isModLoaded("bsroleplay") ? "BSRoleplay Coin" : "BS Coin");
            CardStore.setFieldsForPlayer(target, "bank", bankUpdates);
            requester.method_43496(class_2561.method_43470("[BANK] Kad bank dikeluarkan untuk " + targetName + "."));
            target.method_43496(class_2561.method_43470("[BANK] Anda menerima Kad Bank (bukan wallet card)."));
            AuditLogger.log("bank_issue_card", requester.method_5477().getString(), targetName, "ok=true");
            recordDailyDutyAction(requester, "bank", "vault_action");
            pushAgencyInbox(
                    requester.method_51469().method_8503(),
                    "bank",
                    "[BANK] Kad Bank Dikeluarkan",
                    targetName + " menerima kad bank baru."
            );

            BankVaultStore.DetailResult details = BankVaultStore.details(targetName, 1);
            sendBankVaultSummary(requester, details.ok(), details.summary(), details.lines(), "Kad bank telah dikeluarkan.");
            return;
        }

        if (action.equals("query")) {
            // Only query uses the requested page. Every other action refreshes page 1.
            BankVaultStore.DetailResult details = BankVaultStore.details(targetName, page);
            sendBankVaultSummary(requester, details.ok(), details.summary(), details.lines(), details.status());
            // Daily duty counts only successful lookups. The audit line below is written either
            // way.
            if (details.ok()) {
                recordDailyDutyAction(requester, "bank", "account_check");
            }
            AuditLogger.log("bank_query", requester.method_5477().getString(), targetName, "page=" + page);
            return;
        }

        if (action.equals("withdraw_item")) {
            // The target must be online because the withdrawn item goes into their inventory. The
            // raw item id and amount are handed to the store unchecked here.
            class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
            if (target == null) {
                sendBankVaultSummary(requester, false, "", List.of(), "Target mesti online untuk keluaran item.");
                return;
            }
            BankVaultStore.WithdrawResult result = BankVaultStore.withdrawItem(target, rawItemId, rawAmount, requester.method_5477().getString());
            if (result.ok()) {
                recordDailyDutyAction(requester, "bank", "vault_action");
                pushAgencyInbox(
                        requester.method_51469().method_8503(),
                        "bank",
                        "[BANK] Keluaran Vault",
                        targetName + " | " + result.itemId() + " x" + result.amount()
                );
                requester.method_43496(class_2561.method_43470("[BANK] Keluaran berjaya: " + result.itemId() + " x" + result.amount() + " -> " + targetName));
                target.method_43496(class_2561.method_43470("[BANK] Bank keluarkan item simpanan anda: " + result.itemId() + " x" + result.amount()));
                AuditLogger.log("bank_withdraw_item", requester.method_5477().getString(), targetName, "item=" + result.itemId() + ";amount=" + result.amount());
            } else {
                requester.method_43496(class_2561.method_43470("[BANK] Keluaran gagal: " + result.status()));
            }
            BankVaultStore.DetailResult details = BankVaultStore.details(targetName, 1);
            sendBankVaultSummary(requester, details.ok(), details.summary(), details.lines(), result.status());
            return;
        }

        if (action.equals("exchange_diamond_amethyst")) {
            class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
            if (target == null) {
                sendBankVaultSummary(requester, false, "", List.of(), "Target mesti online untuk tukar currency.");
                return;
            }
            BankVaultStore.ExchangeResult result = BankVaultStore.exchangeDiamondToAmethyst(target, rawAmount, requester.method_5477().getString());
            if (result.ok()) {
                // A successful exchange counts toward two duty categories at once.
                recordDailyDutyAction(requester, "bank", "exchange_action");
                recordDailyDutyAction(requester, "bank", "vault_action");
                pushAgencyInbox(
                        requester.method_51469().method_8503(),
                        "bank",
                        "[BANK] Tukaran Ore/Currency",
                        targetName + " | ore x" + result.sourceAmount() + " -> nilai coin " + result.convertedAmount()
                );
                requester.method_43496(class_2561.method_43470("[BANK] Tukar ore berjaya: ore x" + result.sourceAmount() + " -> nilai coin " + result.convertedAmount() + " untuk " + targetName));
                target.method_43496(class_2561.method_43470("[BANK] Ore anda berjaya ditukar kepada BSRoleplay coin (nilai "
                        + result.convertedAmount() + ") oleh " + requester.method_5477().getString() + "."));
                AuditLogger.log("bank_exchange_currency", requester.method_5477().getString(), targetName,
                        "source=ore_bundle;target=bsroleplay:coin_bundle;value=" + result.convertedAmount());
            } else {
                requester.method_43496(class_2561.method_43470("[BANK] Tukar currency gagal: " + result.status()));
            }
            BankVaultStore.DetailResult details = BankVaultStore.details(targetName, 1);
            sendBankVaultSummary(requester, details.ok(), details.summary(), details.lines(), result.status());
            return;
        }

        // Unknown actions reach this point only for bank staff, because self-service is limited to
        // query and withdraw_item.
        sendBankVaultSummary(requester, false, "", List.of(), "Action bank tidak sah.");
    }

    /**
     * Any one role is enough. A null requester is always denied.
     */
    private boolean canAccessTaxTreasuryAccount(class_3222 requester) {
        if (requester == null) {
            return false;
        }
        return requester.method_5687(2)
                || AgencyPermissionStore.canUseJpn(requester)
                || AgencyPermissionStore.canManageCoreAgency(requester, "jpn")
                || AgencyPermissionStore.canManageServiceAgency(requester, "bank");
    }

    private void sendBankVaultSummary(
            class_3222 target,
            boolean ok,
            String summary,
            List<String> lines,
            String statusText
    ) {
        // The lines are joined with '\n' into one string for the payload. A null or empty list
        // gives "", and null summary or status also become "".
        StringBuilder entries = new StringBuilder();
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) {
                    entries.append('\n');
                }
                entries.append(lines.get(i));
            }
        }
        ServerPlayNetworking.send(target, new BankVaultSummaryS2CPayload(
                ok,
                summary == null ? "" : summary,
                entries.toString(),
                statusText == null ? "" : statusText
        ));
    }

    /**
     * Scans three inventory lists in turn and stops at the first card that passes
     * isUsableBankCard.
     */
    private boolean hasUsableBankCard(class_3222 player) {
        if (player == null) {
            return false;
        }
        for (class_1799 stack : player.method_31548().field_7547) {
            if (isUsableBankCard(stack, player)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (isUsableBankCard(stack, player)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7548) {
            if (isUsableBankCard(stack, player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A blank or null target never matches, which keeps blank names from unlocking self-service.
     */
    private boolean hasUsableBankCardForTarget(class_3222 player, String targetName) {
        if (player == null || targetName == null || targetName.isBlank()) {
            return false;
        }
        for (class_1799 stack : player.method_31548().field_7547) {
            if (isUsableBankCard(stack, player) && isUsableBankCardForTarget(stack, targetName)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (isUsableBankCard(stack, player) && isUsableBankCardForTarget(stack, targetName)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7548) {
            if (isUsableBankCard(stack, player) && isUsableBankCardForTarget(stack, targetName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A card counts only if it is the BANK_CARD item, its type is "bank" ignoring case, and its
     * owner UUID matches this player's UUID ignoring case. Someone else's card held by this player
     * does not count.
     */
    private boolean isUsableBankCard(class_1799 stack, class_3222 player) {
        if (stack == null || stack.method_7960() || player == null) {
            return false;
        }
        IdCardData data = CardStore.getFromItem(stack);
        return data != null
                && stack.method_7909() == BANK_CARD
                && "bank".equalsIgnoreCase(data.type)
                && player.method_5667().toString().equalsIgnoreCase(data.ownerUuid);
    }

    private boolean isUsableBankCardForTarget(class_1799 stack, String targetName) {
        String ownerName = bankCardTargetName(stack);
        return !ownerName.isBlank() && ownerName.equalsIgnoreCase(targetName);
    }

    /**
     * The owner name comes from ownerName, or from the "owner_name" field when that is blank. A
     * blank result means the card matches no target.
     */
    private String bankCardTargetName(class_1799 stack) {
        if (stack == null || stack.method_7960() || stack.method_7909() != BANK_CARD) {
            return "";
        }
        IdCardData data = CardStore.getFromItem(stack);
        if (data == null || !"bank".equalsIgnoreCase(data.type)) {
            return "";
        }
        String ownerName = data.ownerName == null ? "" : data.ownerName.trim();
        if (ownerName.isBlank() && data.fields != null) {
            ownerName = data.fields.getOrDefault("owner_name", "").trim();
        }
        return ownerName;
    }

    private void giveItemToPlayer(class_3222 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) {
            return;
        }
        // The stack is copied so the caller's stack is left alone. If inserting does not take all
        // of the copy, what remains goes to method_7328.
        class_1799 copy = stack.method_7972();
        if (!player.method_31548().method_7394(copy) && !copy.method_7960()) {
            player.method_7328(copy, false);
        }
    }

    private void handleMedicOperation(
            class_3222 requester,
            String rawAgency,
            String rawTargetName,
            String rawOperation,
            String rawExtra
    ) {
        // Only the normalized agency "medic" is accepted. The permission check below needs the use
        // role, and the manage role alone is not enough.
        String agency = AgencyServiceStore.normalizeAgency(rawAgency);
        if (!agency.equals("medic")) {
            requester.method_43496(class_2561.method_43470("[JKRK] Agency mesti JKRK."));
            return;
        }
        if (!AgencyPermissionStore.canUseServiceAgency(requester, agency)) {
            requester.method_43496(class_2561.method_43470("[JKRK] Access denied untuk operation JKRK."));
            return;
        }
        String targetName = rawTargetName == null ? "" : rawTargetName.trim();
        if (targetName.isBlank()) {
            requester.method_43496(class_2561.method_43470("[JKRK] Target player wajib isi."));
            return;
        }
        // Every operation needs the target online.
        class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
        if (target == null) {
            requester.method_43496(class_2561.method_43470("[JKRK] Player not found/online: " + targetName));
            return;
        }

        String op = rawOperation == null ? "" : rawOperation.trim().toLowerCase(Locale.ROOT);
        String extra = rawExtra == null ? "" : rawExtra.trim();

        if (op.equals("set_scale")) {
            double scale;
            // Text that is not a number is rejected here, before any clamping.
            try {
                scale = Double.parseDouble(extra);
            } catch (Exception ignored) {
                requester.method_43496(class_2561.method_43470("[JKRK] Nilai scale tak sah. Guna nombor contoh 1.00"));
                return;
            }
            // The scale is clamped to 0.70..1.00, so "1.2" becomes 1.00 and "0.5" becomes 0.70.
            scale = Math.max(0.70d, Math.min(1.00d, scale));
            MinecraftServer server = requester.method_51469().method_8503();
            String playerName = target.method_7334().getName();
            if (server == null || playerName == null || playerName.isBlank()) {
                requester.method_43496(class_2561.method_43470("[JKRK] Server command tak tersedia untuk set scale."));
                return;
            }
            // Locale.ROOT keeps '.' as the decimal separator in the command text. A locale that
            // uses a comma would produce a number the command cannot parse.
            String cmd = "attribute " + playerName + " minecraft:generic.scale base set " + String.format(Locale.ROOT, "%.3f", scale);
            // set_scale goes through a command built from the target's profile name. reset_scale
            // and apply_height set the attribute directly instead.
            server.method_3734().method_44252(server.method_3739().method_9206(4).method_9217(), cmd);
            target.method_18382();
            sendAgencyReceipt(requester, target, "[JKRK]", "Set Scale", "Scale x" + String.format(Locale.ROOT, "%.2f", scale) + " ditetapkan untuk " + targetName + ".");
            recordDailyDutyAction(requester, "medic", "record_action");
            recordDailyDutyAction(requester, "medic", "scale_action");
            trackClientVisitTarget(requester, "medic", target);
            pushAgencyInbox(
                    requester.method_51469().method_8503(),
                    "medic",
                    "[JKRK] Set Scale",
                    targetName + " -> x" + String.format(Locale.ROOT, "%.2f", scale)
            );
            AuditLogger.log("jkrk_operation", requester.method_5477().getString(), targetName, "op=set_scale;scale=" + String.format(Locale.ROOT, "%.3f", scale));
            return;
        }

        if (op.equals("heal_full")) {
            target.method_6033(target.method_6063());
            target.method_7344().method_7580(20);
            target.method_7344().method_7581(20.0f);
            resolveMedicIncidentFromHeal(requester, target);
            sendAgencyReceipt(requester, target, "[JKRK]", "Heal Full", "Rawatan penuh + makanan penuh selesai untuk " + targetName + ".");
            recordDailyDutyAction(requester, "medic", "record_action");
            recordDailyDutyAction(requester, "medic", "heal_action");
            trackClientVisitTarget(requester, "medic", target);
            pushAgencyInbox(
                    requester.method_51469().method_8503(),
                    "medic",
                    "[JKRK] Heal Full",
                    targetName + " menerima rawatan penuh."
            );
            AuditLogger.log("jkrk_operation", requester.method_5477().getString(), targetName, "op=heal_full");
            return;
        }

        if (op.equals("reset_scale")) {
            // This operation is rejected when the entity has no scale attribute.
            class_1324 attr = target.method_5996(class_5134.field_47760);
            if (attr == null) {
                requester.method_43496(class_2561.method_43470("[JKRK] Attribute SCALE tidak disokong pada server ini."));
                return;
            }
            attr.method_6192(1.0d);
            target.method_18382();
            sendAgencyReceipt(requester, target, "[JKRK]", "Reset Scale", "Scale direset ke 1.00 untuk " + targetName + ".");
            recordDailyDutyAction(requester, "medic", "record_action");
            recordDailyDutyAction(requester, "medic", "scale_action");
            trackClientVisitTarget(requester, "medic", target);
            pushAgencyInbox(
                    requester.method_51469().method_8503(),
                    "medic",
                    "[JKRK] Reset Scale",
                    targetName + " direset ke x1.00."
            );
            AuditLogger.log("jkrk_operation", requester.method_5477().getString(), targetName, "op=reset_scale;scale=1.0");
            return;
        }

        if (op.equals("apply_height")) {
            // The height comes from the target's IC profile, and the profile entry is created if
            // it is missing.
            PlayerProfileStore.ProfileSnapshot snapshot = PlayerProfileStore.ensurePlayer(target);
            String rawHeight = snapshot.heightCm();
            int heightCm;
            try {
                // A missing or non-numeric height stops the operation without changing the scale.
                heightCm = Integer.parseInt(rawHeight);
            } catch (Exception ignored) {
                requester.method_43496(class_2561.method_43470("[JKRK] Height IC belum valid untuk " + targetName + "."));
                return;
            }
            // Scale is heightCm / 170 clamped to 0.85..1.15. For example, 170cm gives x1.00, 187cm
            // gives x1.10, 200cm gives 1.176 which is cut to x1.15, and 140cm gives 0.82 which is
            // raised to x0.85. Only 144.5..195.5cm changes the scale. The 80..260 clamp mainly
            // limits the cm shown in messages and logs.
            heightCm = Math.max(80, Math.min(260, heightCm));
            double scale = Math.max(0.85d, Math.min(1.15d, heightCm / 170.0d));
            class_1324 attr = target.method_5996(class_5134.field_47760);
            if (attr == null) {
                requester.method_43496(class_2561.method_43470("[JKRK] Attribute SCALE tidak disokong pada server ini."));
                return;
            }
            attr.method_6192(scale);
            target.method_18382();
            sendAgencyReceipt(requester, target, "[JKRK]", "Apply Height", "Tinggi IC " + heightCm + "cm digunakan. Scale x" + String.format(Locale.ROOT, "%.2f", scale) + " untuk " + targetName + ".");
            recordDailyDutyAction(requester, "medic", "record_action");
            recordDailyDutyAction(requester, "medic", "scale_action");
            trackClientVisitTarget(requester, "medic", target);
            pushAgencyInbox(
                    requester.method_51469().method_8503(),
                    "medic",
                    "[JKRK] Apply Height",
                    targetName + " | " + heightCm + "cm -> x" + String.format(Locale.ROOT, "%.2f", scale)
            );
            AuditLogger.log("jkrk_operation", requester.method_5477().getString(), targetName, "op=apply_height;cm=" + heightCm + ";scale=" + String.format(Locale.ROOT, "%.3f", scale));
            return;
        }

        requester.method_43496(class_2561.method_43470("[JKRK] Operation tidak sah: " + op));
    }

    /**
     * This overload always passes true for the third argument.
     */
    private void handleJpnRegisterMarriage(class_3222 requester, JpnRegisterMarriageC2SPayload payload) {
        handleJpnRegisterMarriage(requester, payload, true);
    }

    /**
     * JPN users and masjid users or managers can handle marriages.
     */
    private boolean canUseMarriageAgency(class_3222 player) {
        return AgencyPermissionStore.canUseJpn(player)
                || AgencyPermissionStore.canUseServiceAgency(player, "masjid")
                || AgencyPermissionStore.canManageServiceAgency(player, "masjid");
    }
}
