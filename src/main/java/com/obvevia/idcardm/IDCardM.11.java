package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.DailyDutyStore;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.net.InboxNotificationS2CPayload;
import com.obvevia.idcardm.net.ShiftBoardStatusS2CPayload;
import com.obvevia.idcardm.net.TaxStatusS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.AgencyPayrollStore;
import com.obvevia.idcardm.store.TrashCanStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side entry point that also holds the duty, shift, payroll and inbox helpers.
 * pendingClientVisits lives only in memory, so pending visits are lost on restart.
 */
public class IDCardM implements ModInitializer {
    private final Map<UUID, PendingClientVisit> pendingClientVisits = new HashMap<>();
    /**
     * Item registered once at class load and used whenever the bsroleplay mod is absent. The stack
     * limit of 64 set here is why several fallback payouts clamp to 64.
     */
    public static final class_1792 BS_COIN = (class_1792) class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655("idcardm", "bs_coin"),
        new class_1792(new class_1792.class_1793().method_7889(64))
    );

    /**
     * expireTick is an absolute server tick, compared against the server tick counter.
     */
    private record PendingClientVisit(UUID targetId, String targetName, String agency, long expireTick) {}

    /**
     * Known agencies come first in the fixed order below, then any others in the input set's
     * iteration order. Each agency appears once, and an empty set gives an empty list.
     */
    private List<String> orderedAuditAgencies(Set<String> agencies) {
        List<String> ordered = new ArrayList<>();
        List<String> preferred = List.of(
            "lhdn",
            "sispa",
            "jpn",
            "jpj",
            "polis",
            "medic",
            "bomba",
            "bank",
            "masjid",
            "mahkamah",
            "mprk",
            "bengkel",
            "penjara",
            "perumahan",
            "pekerjaan",
            "logistik",
            "7e",
            "pokemon"
        );
        for (String agency : preferred) {
            if (agencies.contains(agency)) {
                ordered.add(agency);
            }
        }
        for (String agency : agencies) {
            if (!ordered.contains(agency)) {
                ordered.add(agency);
            }
        }
        return ordered;
    }

    /**
     * A null or blank id gives an empty, mutable set. LinkedHashSet keeps the order in which the
     * permission lists are checked, which differs from the audit order, so callers wanting that
     * order pass the result through orderedAuditAgencies.
     */
    private Set<String> resolvePlayerAgenciesByUuid(String playerId) {
        Set<String> agencies = new LinkedHashSet<>();
        if (playerId == null || playerId.isBlank()) {
            return agencies;
        }
        if (AgencyPermissionStore.listJpn().contains(playerId)) {
            agencies.add("jpn");
        }
        if (AgencyPermissionStore.listLhdn().contains(playerId)) {
            agencies.add("lhdn");
        }
        if (AgencyPermissionStore.listSispa().contains(playerId)) {
            agencies.add("sispa");
        }
        if (AgencyPermissionStore.listJpj().contains(playerId)) {
            agencies.add("jpj");
        }
        if (AgencyPermissionStore.listPolis().contains(playerId)) {
            agencies.add("polis");
        }
        if (AgencyPermissionStore.listSevenE().contains(playerId)) {
            agencies.add("7e");
        }
        if (AgencyPermissionStore.listPokemonLeague().contains(playerId)) {
            agencies.add("pokemon");
        }
        for (String service : List.of("medic", "bomba", "bank", "masjid", "mahkamah", "mprk", "bengkel", "penjara", "perumahan", "pekerjaan", "logistik")) {
            if (AgencyPermissionStore.listServiceAgency(service).contains(playerId)) {
                agencies.add(service);
            }
        }
        return agencies;
    }

    private void sendTaxStatus(class_3222 requester, boolean ok, List<String> lines, String status) {
        String blob = lines == null || lines.isEmpty() ? "" : String.join("\n", lines);
        String summary = canAccessLhdnTaxAudit(requester) ? "LHDN Audit Staff" : "LHDN Tax Semakan";
        // Null status and null or empty lines are sent as empty strings, so the payload never
        // carries null text.
        ServerPlayNetworking.send(requester, new TaxStatusS2CPayload(ok, summary, blob, status == null ? "" : status));
    }

    /**
     * Pending rank rewards for every listed role are claimed before the snapshot is taken, so the
     * payload is built after any claim.
     */
    private void sendShiftBoardStatus(class_3222 requester, boolean ok, String status, List<String> roles) {
        if (roles != null) {
            for (String role : roles) {
                grantPendingRankRewards(requester, role);
            }
        }
        String rolesBlob = roles == null || roles.isEmpty() ? "" : String.join("\n", roles);
        String playerId = requester.method_5667().toString();
        ShiftStore.ShiftSnapshot snapshot = ShiftStore.snapshot(playerId, requester.method_7334().getName(), roles);
        String preferredAgency = resolvePreferredRoleForPlayer(requester, roles);
        String preferredJobLabel = resolveRoleJobLabelForAgency(requester, preferredAgency);
        ServerPlayNetworking.send(requester, new ShiftBoardStatusS2CPayload(
            ok,
            snapshot.activeAgency(),
            snapshot.activeSince(),
            rolesBlob,
            preferredAgency,
            preferredJobLabel,
            status == null || status.isBlank() ? snapshot.status() : status,
            snapshot.lastSummary(),
            snapshot.leaderboardAgency(),
            snapshot.leaderboardBlob(),
            snapshot.rankTitle(),
            snapshot.rankPoints(),
            snapshot.nextRankGoal()
        ));
    }

    /**
     * Counts only while the player is on shift for that agency. Each call records the specific
     * metric and also a generic "duty_action", so the per-metric totals add up to the duty_action
     * total.
     */
    private void recordDailyDutyAction(class_3222 player, String agency, String metric) {
        if (player == null) {
            return;
        }
        if (!ShiftStore.isOnShift(player.method_5667().toString(), agency)) {
            return;
        }
        ShiftStore.recordShiftAction(player.method_5667().toString(), agency);
        grantPendingRankRewards(player, agency);
        DailyDutyStore.recordAction(agency, player.method_5667().toString(), player.method_7334().getName(), metric);
        DailyDutyStore.recordAction(agency, player.method_5667().toString(), player.method_7334().getName(), "duty_action");
    }

    /**
     * Self-visits and blank agencies are ignored. Each staff member has at most one pending visit,
     * so a new target replaces the old one.
     */
    private void trackClientVisitTarget(class_3222 staff, String agency, class_3222 target) {
        if (staff == null || target == null) {
            return;
        }
        String normalizedAgency = ShiftStore.normalizeAgency(agency);
        if (normalizedAgency.isBlank()) {
            return;
        }
        if (staff.method_5667().equals(target.method_5667())) {
            return;
        }
        MinecraftServer server = staff.method_51469().method_8503();
        if (server == null) {
            return;
        }
        // 12000 ticks is ten minutes at the standard 20 ticks per second.
        pendingClientVisits.put(
            staff.method_5667(),
            new PendingClientVisit(target.method_5667(), target.method_5477().getString(), normalizedAgency, server.method_3780() + 12000L)
        );
    }

    /**
     * Runs once every 20 ticks. Returning true removes the entry. Offline staff or a passed expiry
     * drops the visit, while an offline, other-world or distant target keeps it waiting until
     * expiry.
     */
    private void tickPendingClientVisits(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.method_3780();
        if ((now % 20L) != 0L) {
            return;
        }
        // Compared against a squared distance, so this means 12 blocks.
        double maxDistSqr = 12.0 * 12.0;
        pendingClientVisits.entrySet().removeIf(entry -> {
            class_3222 staff = server.method_3760().method_14602(entry.getKey());
            PendingClientVisit pending = entry.getValue();
            if (staff == null || pending == null) {
                return true;
            }
            if (now > pending.expireTick()) {
                return true;
            }
            class_3222 target = server.method_3760().method_14602(pending.targetId());
            if (target == null) {
                return false;
            }
            if (staff.method_37908() != target.method_37908()) {
                return false;
            }
            if (staff.method_5858(target) > maxDistSqr) {
                return false;
            }
            recordDailyDutyAction(staff, pending.agency(), "visit_client_action");
            staff.method_43496(class_2561.method_43470("[DUTY] Lawatan client selesai: " + pending.targetName()));
            return true;
        });
    }

    /**
     * Runs once every 20 ticks, and only for players on an mprk shift.
     */
    private void tickMprkTrashHighlights(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.method_3780();
        if ((now % 20L) != 0L) {
            return;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null || !ShiftStore.isOnShift(player.method_5667().toString(), "mprk")) {
                continue;
            }
            class_3218 level = player.method_51469();
            List<class_2338> fullBins = TrashCanStore.fullBinPositions(level);
            if (fullBins.isEmpty()) {
                continue;
            }
            // Only bins that pass the null and distance checks count toward the cap of 24 per
            // player per pass.
            int shown = 0;
            for (class_2338 pos : fullBins) {
                if (pos == null) {
                    continue;
                }
                // Manhattan distance from the player's block position
                if (player.method_24515().method_19455(pos) > 160) {
                    continue;
                }
                level.method_14166(
                    player,
                    class_2398.field_28479,
                    true,
                    pos.method_10263() + 0.5,
                    pos.method_10264() + 0.85,
                    pos.method_10260() + 0.5,
                    10,
                    0.22,
                    0.28,
                    0.22,
                    0.0
                );
                if (++shown >= 24) {
                    break;
                }
            }
        }
    }

    /**
     * Negative counts are treated as zero, which pays nothing and only sends a message.
     */
    private void giveDailyDutyAllowance(class_3222 player, String agency, int completedOptionals) {
        if (player == null) {
            return;
        }
        int completed = Math.max(0, completedOptionals);
        if (completed <= 0) {
            player.method_43496(class_2561.method_43470("[DUTY] Tiada elaun: belum ada task optional siap."));
            return;
        }
        // Six copper per completed optional task, clamped to 4..24. One task gives 6, two give 12,
        // and four or more give 24.
        int copper = Math.max(4, Math.min(24, completed * 6));
        int gold = completed >= 3 ? 1 : 0;
        if (FabricLoader.getInstance().isModLoaded("bsroleplay")) {
            if (gold > 0) {
                giveShopItem(player, "bsroleplay:gold_coin", gold);
            }
            giveShopItem(player, "bsroleplay:copper_coin", copper);
        } else {
            // Without bsroleplay, one gold counts as 10 coins. For example, 3 tasks give 18 + 10 =
            // 28 BS_COIN.
            player.method_31548().method_7394(new class_1799(BS_COIN, Math.max(4, Math.min(64, copper + (gold * 10)))));
        }
        player.method_43496(class_2561.method_43470("[DUTY] Elaun "
                + DailyDutyStore.displayAgencyName(agency)
                + " harian diberi | optional siap=" + completed
                + " | payout=" + (gold > 0 ? gold + " gold + " : "") + copper + " copper"));
    }

    /**
     * Rewards come only from what ShiftStore reports as newly unlocked, so repeated calls pay each
     * unlock once as far as that claim holds.
     */
    private void grantPendingRankRewards(class_3222 player, String agency) {
        if (player == null) {
            return;
        }
        List<ShiftStore.RankRewardUnlock> unlocks = ShiftStore.claimUnlockedRankRewards(
            player.method_5667().toString(),
            player.method_7334().getName(),
            agency
        );
        for (ShiftStore.RankRewardUnlock unlock : unlocks) {
            giveRankReward(player, unlock);
        }
    }

    /**
     * Tiers of zero or below are skipped entirely. Other unknown tiers pay no tier reward, but the
     * leader bonus and the message still apply. The leader bonus is paid on every unlock, not
     * once.
     */
    private void giveRankReward(class_3222 player, ShiftStore.RankRewardUnlock unlock) {
        if (player == null || unlock == null || unlock.tier() <= 0) {
            return;
        }
        boolean leader = isAgencyLeader(player, unlock.agency());
        if (FabricLoader.getInstance().isModLoaded("bsroleplay")) {
            switch (unlock.tier()) {
                case 1 -> giveShopItem(player, "bsroleplay:gold_coin", 5);
                case 2 -> giveShopItem(player, "bsroleplay:gold_coin", 20);
                case 3 -> giveShopItem(player, "bsroleplay:amethyst_coin", 3);
                case 4 -> giveShopItem(player, "bsroleplay:amethyst_coin", 10);
                case 5 -> giveShopItem(player, "bsroleplay:netherite_coin", 1);
                default -> {
                }
            }
            if (leader) {
                giveShopItem(player, "bsroleplay:netherite_coin", 5);
            }
        } else {
            int fallbackCoins = switch (unlock.tier()) {
                case 1 -> 50;
                case 2 -> 200;
                case 3 -> 300;
                case 4 -> 1000;
                case 5 -> 1000;
                default -> 0;
            };
            if (leader) {
                fallbackCoins += 5000;
            }
            if (fallbackCoins > 0) {
                player.method_31548().method_7394(new class_1799(BS_COIN, fallbackCoins));
            }
        }
        String agencyName = ShiftStore.displayAgencyName(unlock.agency());
        player.method_43496(class_2561.method_43470("[RANK] Tahniah. Rank " + agencyName + " anda naik ke " + unlock.rankTitle()
            + " (" + unlock.points() + " jam minggu ini) dan reward tier telah diberikan."
            + (leader ? " Bonus ketua turut diberi." : "")));
    }

    private void giveShiftCheckoutAllowance(
        class_3222 player,
        String agency,
        int actionsRecorded,
        int workedMinutes,
        int dailyMinutes,
        boolean payDailySalary,
        int payableOvertimeMinutes
    ) {
        if (player == null) {
            return;
        }
        String normalized = ShiftStore.normalizeAgency(agency);
        if (normalized.isBlank()) {
            return;
        }
        // The rank comes from the core or service table depending on the agency kind. Values below
        // 1 are raised to 1.
        int rank = AgencyPermissionStore.isCoreAgency(normalized)
            ? AgencyPermissionStore.getCoreAgencyRank(normalized, player.method_5667())
            : AgencyPermissionStore.getServiceAgencyRank(normalized, player.method_5667());
        rank = Math.max(1, rank);
        int safeActions = Math.max(0, actionsRecorded);
        // The salary is at least 1 copper, so any paid day or any overtime yields a non-zero
        // total.
        int baseCopper = Math.max(1, AgencyPayrollStore.salaryFor(normalized, rank));
        int safeWorkedMinutes = Math.max(0, workedMinutes);
        int safeDailyMinutes = Math.max(0, dailyMinutes);
        // Overtime is capped at 120 minutes and rounded up to whole hours. 1–60 minutes count as 1
        // hour and 61–120 as 2.
        int safeOvertimeMinutes = Math.max(0, Math.min(120, payableOvertimeMinutes));
        int overtimeHours = safeOvertimeMinutes <= 0 ? 0 : (safeOvertimeMinutes + 59) / 60;
        // Each overtime hour pays 10% of the base salary, with at least 1 copper. For example,
        // base 45 with 90 minutes is 2 hours, giving 45*10*2/100 = 9.
        int overtimeCopper = overtimeHours <= 0 ? 0 : Math.max(1, (baseCopper * 10 * overtimeHours) / 100);
        int totalCopper = (payDailySalary ? baseCopper : 0) + overtimeCopper;
        // Zero only when no daily salary is due and there is no overtime. The reason text is
        // chosen solely by whether today's minutes have reached 120.
        if (totalCopper <= 0) {
            String reason = safeDailyMinutes >= 120 ? "Gaji harian hari ini sudah dibayar." : "Belum capai minimum 2 jam kerja harian untuk gaji.";
            player.method_43496(class_2561.method_43470("[SHIFT] Tiada payout check-out "
                + ShiftStore.displayAgencyName(normalized)
                + " | " + reason
                + " | shift=" + formatShiftMinutes(safeWorkedMinutes)
                + " | hari ini=" + formatShiftMinutes(safeDailyMinutes)
                + " | tindakan=" + safeActions));
            return;
        }
        // The total is split at 10 copper per gold. For example, 54 becomes 5 gold + 4 copper.
        int gold = totalCopper / 10;
        int copper = totalCopper % 10;
        if (FabricLoader.getInstance().isModLoaded("bsroleplay")) {
            if (gold > 0) {
                giveShopItem(player, "bsroleplay:gold_coin", gold);
            }
            if (copper > 0) {
                giveShopItem(player, "bsroleplay:copper_coin", copper);
            }
        } else {
            // The fallback pays the whole total as coins, clamped to 1..64.
            player.method_31548().method_7394(new class_1799(BS_COIN, Math.max(1, Math.min(64, totalCopper))));
        }
        player.method_43496(class_2561.method_43470("[SHIFT] Elaun check-out "
            + ShiftStore.displayAgencyName(normalized)
            + " diberi | " + hrRankTitle(normalized, rank) + " [R" + rank + "]"
            + " | tindakan=" + safeActions
            + " | shift=" + formatShiftMinutes(safeWorkedMinutes)
            + " | hari ini=" + formatShiftMinutes(safeDailyMinutes)
            + " | payout=" + (gold > 0 ? gold + " gold + " : "") + copper
            + " copper (gaji harian " + (payDailySalary ? baseCopper : 0)
            + " + elaun OT " + overtimeCopper + " ; OT cap 2j/hari)"));

        // Inbox notices are sent only after a real payout. A leader who is paid gets both the
        // staff notice and the leader notice.
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            return;
        }
        String dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        String payoutLabel = (gold > 0 ? gold + " gold + " : "") + copper + " copper";
        String leaderTitle = "[PAYROLL] Gaji Staff Claimed";
        String leaderDetails = player.method_5477().getString()
            + " | " + hrRankTitle(normalized, rank) + " [R" + rank + "]"
            + " | payout=" + payoutLabel
            + " | tarikh=" + dateTime;
        String staffTitle = "[PAYROLL] Gaji Anda Claimed";
        String staffDetails = ShiftStore.displayAgencyName(normalized)
            + " | payout=" + payoutLabel
            + " | gaji harian=" + (payDailySalary ? baseCopper : 0)
            + " | elaun OT=" + overtimeCopper
            + " | tarikh=" + dateTime;
        pushPlayerInbox(player, normalized, staffTitle, staffDetails);
        pushAgencyLeadersInbox(server, normalized, leaderTitle, leaderDetails);
    }

    private boolean isAgencyLeader(class_3222 player, String agency) {
        if (player == null) {
            return false;
        }
        String normalized = ShiftStore.normalizeAgency(agency);
        if (normalized.isBlank()) {
            return false;
        }
        if (AgencyPermissionStore.isCoreAgency(normalized)) {
            return AgencyPermissionStore.listCoreAgencyLeaders(normalized).contains(player.method_5667().toString());
        }
        return AgencyPermissionStore.listServiceAgencyLeaders(normalized).contains(player.method_5667().toString());
    }

    /**
     * For example, 125 becomes "2j 5m", 45 becomes "45m", and negatives become "0m".
     */
    private String formatShiftMinutes(int minutes) {
        int safe = Math.max(0, minutes);
        int hours = safe / 60;
        int remainder = safe % 60;
        if (hours > 0) {
            return hours + "j " + remainder + "m";
        }
        return safe + "m";
    }

    private void giveShiftSlip(class_3222 player, String agency, int actionsRecorded, String summary) {
        if (player == null) {
            return;
        }
        String normalized = ShiftStore.normalizeAgency(agency);
        if (normalized.isBlank()) {
            return;
        }
        class_1799 slip = createShiftSlipBook(player.method_5477().getString(), normalized, actionsRecorded, summary);
        if (slip.method_7960()) {
            return;
        }
        // Whatever the inventory did not take is dropped at the player instead of being lost.
        boolean added = player.method_31548().method_7394(slip);
        if (!added && !slip.method_7960()) {
            player.method_7328(slip, false);
        }
        player.method_43496(class_2561.method_43470("[SHIFT] Shift slip diberikan untuk rekod anda."));
    }

    private void pushAgencyInbox(MinecraftServer server, String agency, String title, String details) {
        // Normalized by trimming and lowercasing rather than through ShiftStore.normalizeAgency.
        String normalized = agency == null ? "" : agency.trim().toLowerCase(Locale.ROOT);
        if (server == null || normalized.isBlank()) {
            return;
        }
        // Evaluated once before the loop, so every player in this broadcast is checked against the
        // same on-shift preference.
        boolean preferOnShift = agencySupportsShiftRouting(normalized) && hasOnShiftAgencyRecipient(server, normalized);
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!canReceiveInbox(player, normalized, preferOnShift)) {
                continue;
            }
            ServerPlayNetworking.send(player, new InboxNotificationS2CPayload(normalized, title, details, timestamp, false));
            player.method_7353(class_2561.method_43470("[INBOX] " + title), true);
        }
    }

    private void pushPlayerInbox(class_3222 player, String agency, String title, String details) {
        if (player == null) {
            return;
        }
        String normalized = agency == null ? "" : agency.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return;
        }
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        ServerPlayNetworking.send(player, new InboxNotificationS2CPayload(normalized, title, details, timestamp, false));
        player.method_7353(class_2561.method_43470("[INBOX] " + title), true);
    }

    /**
     * Only online leaders are notified. The method returns early when the agency has no leaders.
     */
    private void pushAgencyLeadersInbox(MinecraftServer server, String agency, String title, String details) {
        String normalized = ShiftStore.normalizeAgency(agency);
        if (server == null || normalized.isBlank()) {
            return;
        }
        Set<String> leaders = AgencyPermissionStore.isCoreAgency(normalized)
            ? AgencyPermissionStore.listCoreAgencyLeaders(normalized)
            : AgencyPermissionStore.listServiceAgencyLeaders(normalized);
        if (leaders.isEmpty()) {
            return;
        }
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null || !leaders.contains(player.method_5667().toString())) {
                continue;
            }
            ServerPlayNetworking.send(player, new InboxNotificationS2CPayload(normalized, title, details, timestamp, false));
            player.method_7353(class_2561.method_43470("[INBOX] " + title), true);
        }
    }

    private void notifySuspiciousActivity(class_3222 actor, String reason) {
    }

    private void tickSuspiciousActivity(MinecraftServer server) {
    }
}
