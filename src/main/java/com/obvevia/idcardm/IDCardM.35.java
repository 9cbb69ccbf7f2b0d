package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.AgencyQueueStore;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.net.BountyNoticeS2CPayload;
import com.obvevia.idcardm.net.CounterReportSubmitC2SPayload;
import com.obvevia.idcardm.net.HrStaffActionC2SPayload;
import com.obvevia.idcardm.net.PolisReportActionC2SPayload;
import com.obvevia.idcardm.net.RkstarNewsImageUploadC2SPayload;
import com.obvevia.idcardm.net.RkstarNewsSubmitC2SPayload;
import com.obvevia.idcardm.net.SispaCounterReportSubmitC2SPayload;
import com.obvevia.idcardm.net.SispaReportActionC2SPayload;
import com.obvevia.idcardm.net.WantedLegalActionC2SPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.BountyPopupPreferenceStore;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Holds at most one active state of each kind, with null meaning none. These fields drive the
 * bounty popups and the tracked-glow decision.
 */
public class IDCardM implements ModInitializer {
    private CobblemonBountyState activeCobblemonBounty;
    private PlayerBountyState activePlayerBounty;
    private BombaFireEventState activeBombaFireEvent;
    private MedicIncidentState activeMedicIncident;

    private void pushBountyPopupUpdates(MinecraftServer server, long nowTick) {
        if (server == null) {
            return;
        }

        // When both bounties are active, each player gets the cobblemon notice first and then the
        // player notice. The player notice is therefore the last one received, which matches the
        // precedence in pushBountyPopupForPlayer.
        if (activeCobblemonBounty != null) {
            // 20 ticks per second, so 1200 ticks left shows as 60. A bounty past its expiry tick
            // is clamped to 0 instead of going negative.
            int sec = (int) Math.max(0L, (activeCobblemonBounty.expireTick() - nowTick) / 20L);
            for (class_3222 p : server.method_3760().method_14571()) {
                if (p == null) {
                    continue;
                }
                if (!shouldShowBountyPopup(p)) {
                    clearBountyPopup(p);
                    continue;
                }
                sendCobblemonBountyPopup(p, activeCobblemonBounty.species(), sec);
            }
        }

        if (activePlayerBounty != null) {
            class_3222 target = server.method_3760().method_14602(activePlayerBounty.targetId());
            int sec = (int) Math.max(0L, (activePlayerBounty.expireTick() - nowTick) / 20L);

            for (class_3222 p : server.method_3760().method_14571()) {
                if (p == null) {
                    continue;
                }
                if (!shouldShowBountyPopup(p)) {
                    clearBountyPopup(p);
                    continue;
                }
                // Only the online target gets the target-role notice with "SYSTEM" as the other
                // name. If the target is offline, every player is sent the hunter view.
                if (target != null && p.method_5667().equals(target.method_5667())) {
                    sendPlayerBountyPopup(p, "SYSTEM", sec, false, activePlayerBounty.goldReward(), activePlayerBounty.hunterRewardCount(), activePlayerBounty.targetFailRewardCount());
                } else {
                    sendPlayerBountyPopup(p, activePlayerBounty.targetName(), sec, true, activePlayerBounty.goldReward(), activePlayerBounty.hunterRewardCount(), activePlayerBounty.targetFailRewardCount());
                }
            }
            // Runs after the popups and goes through shouldKeepTrackedGlow, so an unresolved medic
            // or fire victim who is also the bounty target keeps the glow.
            if (target != null) {
                syncTrackedGlowState(target);
            }
        }
    }

    private void syncTrackedGlowState(class_3222 player) {
        if (player == null) {
            return;
        }
        player.method_5834(shouldKeepTrackedGlow(player));
    }

    /**
     * Any one active reason is enough to keep the glow. The bounty case needs no online or
     * popup-preference check.
     */
    private boolean shouldKeepTrackedGlow(class_3222 player) {
        if (player == null) {
            return false;
        }
        UUID playerId = player.method_5667();

        if (activeMedicIncident != null && !activeMedicIncident.resolved() && playerId.equals(activeMedicIncident.victimId())) {
            return true;
        }

        if (activeBombaFireEvent != null && !activeBombaFireEvent.victimResolved()
                && activeBombaFireEvent.victimId() != null && playerId.equals(activeBombaFireEvent.victimId())) {
            return true;
        }

        return activePlayerBounty != null && playerId.equals(activePlayerBounty.targetId());
    }

    /**
     * For a single player the player bounty takes precedence over the cobblemon bounty. With
     * neither active, or popups disabled, the popup is cleared.
     */
    private void pushBountyPopupForPlayer(class_3222 player, long nowTick) {
        if (player == null) {
            return;
        }
        if (!shouldShowBountyPopup(player)) {
            clearBountyPopup(player);
            return;
        }
        if (activePlayerBounty != null) {
            class_3222 target = player.method_51469().method_8503().method_3760().method_14602(activePlayerBounty.targetId());
            int sec = (int) Math.max(0L, (activePlayerBounty.expireTick() - nowTick) / 20L);
            if (target != null && player.method_5667().equals(target.method_5667())) {
                sendPlayerBountyPopup(player, "SYSTEM", sec, false, activePlayerBounty.goldReward(), activePlayerBounty.hunterRewardCount(), activePlayerBounty.targetFailRewardCount());
            } else {
                sendPlayerBountyPopup(player, activePlayerBounty.targetName(), sec, true, activePlayerBounty.goldReward(), activePlayerBounty.hunterRewardCount(), activePlayerBounty.targetFailRewardCount());
            }
            return;
        }
        if (activeCobblemonBounty != null) {
            int sec = (int) Math.max(0L, (activeCobblemonBounty.expireTick() - nowTick) / 20L);
            sendCobblemonBountyPopup(player, activeCobblemonBounty.species(), sec);
            return;
        }
        clearBountyPopup(player);
    }

    private boolean shouldShowBountyPopup(class_3222 player) {
        return player != null && !BountyPopupPreferenceStore.isPopupDisabled(player.method_5667());
    }

    private void sendCobblemonBountyPopup(class_3222 hunter, String species, int secondsLeft) {
        if (hunter == null) {
            return;
        }
        ServerPlayNetworking.send(hunter, new BountyNoticeS2CPayload(
                true,
                "cobblemon",
                "hunter",
                "BOUNTY: COBBLEMON",
                "Target species: " + species + " | Reward: 1 Master Ball atau 1 Keystone + 1 Mega Stone | Auto reward bila tangkap",
                Math.max(0, secondsLeft)
        ));
    }

    private void sendPlayerBountyPopup(class_3222 player, String otherName, int secondsLeft, boolean hunterRole, boolean goldReward, int hunterRewardCount, int failRewardCount) {
        if (player == null) {
            return;
        }

        // The cooldown is checked against the receiving player's own UUID. While it applies, the
        // hunter line shows a flat 1000 Copper Coin instead of the gold count. goldReward only
        // changes the coin type in the target's fail reward text.
        boolean payoutGold = !isBountyRewardOnCooldown(player.method_5667());
        int payoutCount = payoutGold ? Math.max(1, hunterRewardCount) : 1000;
        String rewardText = payoutCount + (payoutGold ? " Gold Coin" : " Copper Coin");
        String failReward = Math.max(1, failRewardCount) + (goldReward ? " Gold Coin" : " Copper Coin");

        String detail = hunterRole
                ? "Target: " + otherName + " | Reward: " + rewardText + " | Tangkap guna bounty rope"
                : "Anda jadi target bounty | Elak tangkapan hingga masa tamat untuk dapat " + failReward;

        ServerPlayNetworking.send(player, new BountyNoticeS2CPayload(
                true,
                "player",
                hunterRole ? "hunter" : "target",
                "BOUNTY: PLAYER",
                detail,
                Math.max(0, secondsLeft)
        ));
    }

    private void clearBountyPopup(class_3222 player) {
        if (player == null) {
            return;
        }
        // Cleared by sending an inactive notice with empty fields and 0 seconds.
        ServerPlayNetworking.send(player, new BountyNoticeS2CPayload(false, "", "", "", "", 0));
    }

    private int randomBetween(int minInclusive, int maxInclusive) {
        if (maxInclusive <= minInclusive) {
            return minInclusive;
        }
        // nextInt's upper bound is exclusive, hence the +1. A reversed or equal range returns
        // minInclusive.
        return ThreadLocalRandom.current().nextInt(minInclusive, maxInclusive + 1);
    }

    /**
     * An empty allowlist allows every non-blank item. The input is trimmed and lowercased before
     * lookup, so list entries only match if they are stored lowercase.
     */
    private boolean isSevenEAdminCatalogAllowed(String itemId) {
        String normalized = itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return false;
        }
        java.util.List<String> allow = RuntimeConfigStore.snapshot().seveneCatalogItemIds();
        if (allow.isEmpty()) {
            return true;
        }
        return allow.contains(normalized);
    }

    /**
     * A tier in the reason wins. Otherwise the amount decides: 400 and up is berat, 250 to 399 is
     * sederhana, anything lower, including unparseable input (0), is ringan.
     */
    private String classifySummonsTier(String reason, String amountRaw) {
        String explicit = detectTierFromReason(reason);
        if (!explicit.isBlank()) {
            return explicit;
        }
        int amount = parseIntSafe(amountRaw);
        if (amount >= 400) {
            return "berat";
        }
        if (amount >= 250) {
            return "sederhana";
        }
        return "ringan";
    }

    /**
     * An explicit tier ignores the amount and uses the fixed fines 500, 300 or 150. Without one,
     * the parsed amount is used, and zero, negative or unparseable input falls back to 150.
     */
    private int resolveSummonsFine(String reason, String amountRaw) {
        String explicit = detectTierFromReason(reason);
        if (!explicit.isBlank()) {
            return switch (explicit) {
                case "berat" -> 500;
                case "sederhana" -> 300;
                default -> 150;
            };
        }
        int amount = parseIntSafe(amountRaw);
        return amount > 0 ? amount : 150;
    }

    /**
     * Checks run berat, sederhana, ringan, so a reason carrying more than one tag resolves to the
     * heaviest tier found. Each check accepts "tier:<name>" anywhere in the text, or "<name>:",
     * "[<name>]" or "<name> " at the start.
     */
    private String detectTierFromReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "";
        }
        String v = reason.trim().toLowerCase(Locale.ROOT);
        if (v.contains("tier:berat") || v.startsWith("berat:") || v.startsWith("[berat]") || v.startsWith("berat ")) {
            return "berat";
        }
        if (v.contains("tier:sederhana") || v.startsWith("sederhana:") || v.startsWith("[sederhana]") || v.startsWith("sederhana ")) {
            return "sederhana";
        }
        if (v.contains("tier:ringan") || v.startsWith("ringan:") || v.startsWith("[ringan]") || v.startsWith("ringan ")) {
            return "ringan";
        }
        return "";
    }

    /**
     * Strips only a leading "tier:" or "[tier]" tag, matched case-insensitively. The remainder
     * keeps its original case. A "tier:x" found mid-text or a bare "berat " word prefix stays in
     * the reason, although detectTierFromReason still treats it as a tier.
     */
    private String sanitizeSummonsReason(String reason) {
        if (reason == null) {
            return "";
        }
        String trimmed = reason.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        for (String tier : java.util.List.of("ringan", "sederhana", "berat")) {
            String prefixA = tier + ":";
            String prefixB = "[" + tier + "]";
            if (lower.startsWith(prefixA)) {
                return trimmed.substring(prefixA.length()).trim();
            }
            if (lower.startsWith(prefixB)) {
                return trimmed.substring(prefixB.length()).trim();
            }
        }
        return trimmed;
    }

    /**
     * toPay counts summons entries, not money. Each line is one entry and only lines containing "|
     * UNPAID" are touched. A paid line gets "| PAID:<today> | AMT:<charged>", plus "| DISC48H"
     * when discounted. A blank or null input, or toPay <= 0, returns the details unchanged with
     * nothing paid.
     */
    private SummonsPaymentResult applySummonsPayment(String details, int toPay) {
        if (details == null || details.isBlank() || toPay <= 0) {
            return new SummonsPaymentResult(details == null ? "" : details, 0, countUnpaidSummons(details), 0, 0);
        }

        // String.split drops trailing empty strings, so any trailing newlines are lost when the
        // lines are rejoined.
        String[] lines = details.split("\n");
        int remaining = toPay;
        int paid = 0;
        int discounted = 0;
        int totalAmount = 0;
        java.time.LocalDate today = java.time.LocalDate.now();
        // Newest entries are paid first; early payment gets 20% off.
        for (int i = lines.length - 1; i >= 0 && remaining > 0; i--) {
            String line = lines[i];
            if (line.contains("| UNPAID")) {
                int baseAmount = parseSummonsAmountFromLine(line);
                boolean canDiscount = isSummonsDiscountEligible(line, today);
                int finalAmount = baseAmount;
                if (canDiscount) {
                    // Integer 20% discount floored at 1 coin. RM150 becomes 150 - 30 = 120, RM7
                    // becomes 7 - 1 = 6, and RM1 or an amount that did not parse (0) becomes 1.
                    finalAmount = Math.max(1, baseAmount - ((baseAmount * 20) / 100));
                    discounted++;
                }
                lines[i] = line.replace("| UNPAID", "| PAID:" + today + " | AMT:" + finalAmount + (canDiscount ? " | DISC48H" : ""));
                totalAmount += finalAmount;
                paid++;
                remaining--;
            }
        }

        String updated = String.join("\n", lines);
        return new SummonsPaymentResult(updated, paid, countUnpaidSummons(updated), totalAmount, discounted);
    }

    /**
     * Every unpaid entry is closed at once as "| <marker>:<today>", with no discount and no amount
     * recorded.
     */
    private SummonsActionResult applySummonsAdministrativeAction(String details, String marker) {
        if (details == null || details.isBlank() || marker == null || marker.isBlank()) {
            return new SummonsActionResult(details == null ? "" : details, 0, countUnpaidSummons(details));
        }
        String[] lines = details.split("\n");
        int affected = 0;
        java.time.LocalDate today = java.time.LocalDate.now();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.contains("| UNPAID")) {
                lines[i] = line.replace("| UNPAID", "| " + marker + ":" + today);
                affected++;
            }
        }
        String updated = String.join("\n", lines);
        return new SummonsActionResult(updated, affected, countUnpaidSummons(updated));
    }

    private int countUnpaidSummons(String details) {
        if (details == null || details.isBlank()) {
            return 0;
        }
        int total = 0;
        String[] lines = details.split("\n");
        for (String line : lines) {
            if (line.contains("| UNPAID")) {
                total++;
            }
        }
        return total;
    }

    /**
     * Counts every non-blank line, whatever its paid or unpaid state.
     */
    private int countTotalSummonsEntries(String details) {
        if (details == null || details.isBlank()) {
            return 0;
        }
        int total = 0;
        String[] lines = details.split("\n");
        for (String line : lines) {
            if (line != null && !line.trim().isBlank()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Reads only the digits right after the first "RM". "RM150.50" gives 150, while "RM 150" or a
     * line with no "RM" gives 0.
     */
    private int parseSummonsAmountFromLine(String line) {
        if (line == null || line.isBlank()) {
            return 0;
        }
        int rmIdx = line.indexOf("RM");
        if (rmIdx < 0) {
            return 0;
        }
        int start = rmIdx + 2;
        int end = start;
        while (end < line.length() && Character.isDigit(line.charAt(end))) {
            end++;
        }
        if (end <= start) {
            return 0;
        }
        return parseIntSafe(line.substring(start, end));
    }

    /**
     * The issue date is the text before the first '|' in ISO yyyy-MM-dd form. Both dates are taken
     * at start of day, so the hours are always a multiple of 24. Paying on the same day, the next
     * day or two days later (0, 24, 48) qualifies, three days later (72) does not. An issue date
     * after the payment date, or one that does not parse, never qualifies.
     */
    private boolean isSummonsDiscountEligible(String line, java.time.LocalDate paidDate) {
        if (line == null || line.isBlank() || paidDate == null) {
            return false;
        }
        int sep = line.indexOf('|');
        if (sep <= 0) {
            return false;
        }
        String issueRaw = line.substring(0, sep).trim();
        try {
            java.time.LocalDate issueDate = java.time.LocalDate.parse(issueRaw);
            long hours = java.time.temporal.ChronoUnit.HOURS.between(issueDate.atStartOfDay(), paidDate.atStartOfDay());
            return hours >= 0 && hours <= 48;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null, blank, non-numeric and out-of-int-range input all give 0, the same value as a literal
     * "0".
     */
    private int parseIntSafe(String raw) {
        try {
            return raw == null ? 0 : Integer.parseInt(raw.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Within the limit, the trimmed text is returned with its original spacing. Over the limit,
     * the first maxWords words are rejoined with single spaces, so "a  b c" with a limit of 2
     * becomes "a b".
     */
    private static String trimWords(String text, int maxWords) {
        if (text == null || text.isBlank() || maxWords <= 0) {
            return "";
        }
        String[] words = text.trim().split("\\s+");
        if (words.length <= maxWords) {
            return text.trim();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxWords; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(words[i]);
        }
        return sb.toString();
    }

    private record HrTargetRef(UUID uuid, String name) {
    }

    private record SummonsPaymentResult(String updatedDetails, int paidCount, int unpaidAfter, int totalAmount, int discountedCount) {
    }

    private record SummonsActionResult(String updatedDetails, int affectedCount, int unpaidAfter) {
    }

    /**
     * target must be non-null; its name is read directly.
     */
    private static class_2561 nametagRpMessage(class_3222 target) {
        return class_2561.method_43470("[IDCardM] Nametag set to RP for " + target.method_5477().getString());
    }

    private static class_2561 nametagHiddenMessage(boolean hidden, class_3222 target) {
        return class_2561.method_43470("[IDCardM] Nametag " + (hidden ? "hidden" : "shown") + " for "
                + target.method_5477().getString());
    }

    private static class_2561 medicQueueResetMessage() {
        return class_2561.method_43470("[MEDIC] Queue direset.");
    }

    private class_2561 medicQueueStatusMessage(AgencyQueueStore.Status st) {
        return class_2561.method_43470("[MEDIC] Now serving: " + formatTicket(st.nowServing()) + " | Next waiting: "
                + formatTicket(st.nextWaiting()) + " | Waiting: " + st.waitingCount());
    }

    /**
     * A blank agency falls back to "pekerjaan" before the permission check, and that check guards
     * every action, including list.
     */
    private void receiveHrStaffAction(HrStaffActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 source = context.player();
        String agency = normalizeManagedAgency(payload.agency());
        if (agency.isBlank()) {
            agency = "pekerjaan";
        }
        if (!canManageAgency(source, agency)) {
            source.method_43496(class_2561.method_43470("[HR] Hanya ketua agensi / admin boleh urus staff."));
            return;
        }
        String action = payload.action() == null ? "" : payload.action().trim().toLowerCase(Locale.ROOT);
        String targetName = payload.targetPlayerName() == null ? "" : payload.targetPlayerName().trim();
        if (action.equals("list")) {
            sendHrStaffPayload(source, agency);
            return;
        }
        if (action.equals("payroll_list")) {
            sendHrPayrollPayload(source, agency, "");
            return;
        }
        // Payroll actions pass the raw target name through without resolving a player record, and
        // refresh the payroll view whatever the outcome.
        if (action.equals("payroll_set")) {
            applyHrPayrollSetAction(source, agency, targetName);
            sendHrPayrollPayload(source, agency, "");
            return;
        }
        if (action.equals("payroll_reset")) {
            applyHrPayrollResetAction(source, agency, targetName);
            sendHrPayrollPayload(source, agency, "");
            return;
        }
        if (targetName.isBlank()) {
            source.method_43496(class_2561.method_43470("[HR] Target player diperlukan."));
            return;
        }
        HrTargetRef target = resolveHrTarget(source.method_51469().method_8503(), targetName);
        if (target == null) {
            source.method_43496(class_2561.method_43470("[HR] Player tidak dijumpai dalam rekod: " + targetName));
            return;
        }
        // The staff list is resent only when the action succeeded.
        if (!applyHrAction(source, action, agency, target)) {
            source.method_43496(class_2561.method_43470("[HR] Action tidak sah."));
        } else {
            sendHrStaffPayload(source, agency);
        }
    }

    private void receiveRkstarNewsImageUpload(RkstarNewsImageUploadC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 reporter = context.player();
        handleRkstarNewsImageUpload(reporter, payload);
    }

    private void receiveRkstarNewsSubmit(RkstarNewsSubmitC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 reporter = context.player();
        handleRkstarNewsSubmit(reporter, payload);
    }

    private void receiveSispaCounterSubmit(SispaCounterReportSubmitC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 reporter = context.player();
        // The report is not stored unless isNearCounter passes with the range argument 4.
        if (!isNearCounter(reporter, SISPA_COUNTER_BLOCK, 4)) {
            reporter.method_43496(class_2561.method_43470("[SISPA] Anda perlu berada dekat Kaunter SISPA."));
            return;
        }
        submitSispaReport(reporter, payload.message(), true);
    }

    private void receiveSispaReportAction(SispaReportActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        // The role check runs before the action text is read, so a denied player gets no list or
        // close result.
        if (!AgencyPermissionStore.canUseJpn(requester)) {
            requester.method_43496(class_2561.method_43470("Access denied: JPN role required."));
            return;
        }
        String action = payload.action().trim().toLowerCase(Locale.ROOT);
        switch (action) {
            case "list_open" -> sendSispaReportsTo(requester, true, payload.page());
            case "list_all" -> sendSispaReportsTo(requester, false, payload.page());
            // A daily duty action is recorded after every close request handled here, whatever
            // closeSispaReport did. The POLIS close path records none.
            case "close" -> {
                closeSispaReport(requester, payload.reportId());
                recordDailyDutyAction(requester, "jpn", "report_action");
            }
            default -> requester.method_43496(class_2561.method_43470("[SISPA] Action report tidak sah."));
        }
    }

    private void receivePolisCounterSubmit(CounterReportSubmitC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 reporter = context.player();
        if (!isNearCounter(reporter, POLIS_COUNTER_BLOCK, 4)) {
            reporter.method_43496(class_2561.method_43470("[PDRK] Anda perlu berada dekat Kaunter POLIS."));
            return;
        }
        submitPolisReport(reporter, payload.message(), true);
    }

    private void receiveWantedLegalAction(WantedLegalActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        handleWantedLegalAction(requester, payload.action(), payload.targetPlayerName());
    }

    private void receivePolisReportAction(PolisReportActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        if (!AgencyPermissionStore.canUsePolis(requester)) {
            requester.method_43496(class_2561.method_43470("Access denied: POLIS role required."));
            return;
        }
        String action = payload.action().trim().toLowerCase(Locale.ROOT);
        switch (action) {
            case "list_open" -> sendPolisReportsTo(requester, true, payload.page());
            case "list_all" -> sendPolisReportsTo(requester, false, payload.page());
            case "close" -> closePolisReport(requester, payload.reportId());
            default -> requester.method_43496(class_2561.method_43470("[PDRK] Action report tidak sah."));
        }
    }

    private static String safeText(String value) {
        return value == null ? "" : value.trim();
    }
}
