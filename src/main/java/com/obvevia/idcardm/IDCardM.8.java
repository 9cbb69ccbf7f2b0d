package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.DailyDutyStore;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.block.entity.PunchCardBlockEntity;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.net.BroadcastActionC2SPayload;
import com.obvevia.idcardm.net.BroadcastMessageS2CPayload;
import com.obvevia.idcardm.net.OpenDatabaseUiS2CPayload;
import com.obvevia.idcardm.net.PunchCardAdminActionC2SPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.profile.PlayerProfileStore;
import com.obvevia.idcardm.store.DiscordWebhookStore;
import com.obvevia.idcardm.store.TrashCanStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {

    /**
     * Holds each player UUID's last successful broadcast time in epoch milliseconds. It is written
     * on every broadcast but read only when the cooldown setting is on.
     */
    private static final Map<UUID, Long> LAST_BROADCAST_AT = new HashMap<>();

    private void handleDailyDutyAction(class_3222 requester, String agencyRaw, String actionRaw) {
        if (requester == null) return;
        String agency = DailyDutyStore.normalizeAgency(agencyRaw);
        // A null or unrecognised action falls through to the plain status view below.
        String action = actionRaw == null ? "" : actionRaw.trim().toLowerCase(Locale.ROOT);
        if (agency.isBlank()) {
            sendDailyDutyStatus(requester, false, "", List.of(), false, false, "Agency duty tidak sah.");
            return;
        }
        if (!canUseDailyDutyAgency(requester, agency)) {
            sendDailyDutyStatus(requester, false, agency, List.of(), false, false, "Access denied untuk duty board agensi ini.");
            return;
        }
        boolean onShift = ShiftStore.isOnShift(requester.method_5667().toString(), agency);
        String activeShift = ShiftStore.activeAgency(requester.method_5667().toString());
        if (action.equals("claim")) {
            // Off shift, claiming is refused. The hint depends on whether the player is on shift
            // for a different agency or not on shift at all.
            if (!onShift) {
                DailyDutyStore.DutySnapshot snapshot = DailyDutyStore.snapshot(agency, requester.method_5667().toString(), requester.method_7334().getName());
                sendDailyDutyStatus(requester, snapshot.ok(), agency, snapshot.lines(), false, snapshot.claimed(), activeShift.isBlank()
                    ? "Check-in shift " + DailyDutyStore.displayAgencyName(agency) + " dahulu sebelum claim elaun."
                    : "Shift aktif semasa: " + ShiftStore.displayAgencyName(activeShift) + ". Check-out dahulu untuk claim " + DailyDutyStore.displayAgencyName(agency) + ".");
                return;
            }
            DailyDutyStore.ClaimResult claim = DailyDutyStore.claim(agency, requester.method_5667().toString(), requester.method_7334().getName());
            // The allowance is paid only on a successful claim. The snapshot is taken again
            // afterwards so the lines and flags reflect the claim.
            if (claim.ok()) {
                giveDailyDutyAllowance(requester, agency, claim.completedCount());
            }
            DailyDutyStore.DutySnapshot snapshot = DailyDutyStore.snapshot(agency, requester.method_5667().toString(), requester.method_7334().getName());
            sendDailyDutyStatus(requester, snapshot.ok(), agency, snapshot.lines(), snapshot.claimable(), snapshot.claimed(), claim.status());
            return;
        }

        DailyDutyStore.DutySnapshot snapshot = DailyDutyStore.snapshot(agency, requester.method_5667().toString(), requester.method_7334().getName());
        // Claimable is true only while on shift for this agency, even if the snapshot itself
        // reports claimable.
        boolean claimable = snapshot.claimable() && onShift;
        String status = snapshot.status();
        if (!onShift) {
            status = activeShift.isBlank()
                ? snapshot.status() + " Check-in shift " + DailyDutyStore.displayAgencyName(agency) + " untuk mula kira progress/elaun."
                : "Shift aktif semasa: " + ShiftStore.displayAgencyName(activeShift) + ". Progress " + DailyDutyStore.displayAgencyName(agency) + " hanya dikira bila role ini on duty.";
        }
        sendDailyDutyStatus(requester, snapshot.ok(), agency, snapshot.lines(), claimable, snapshot.claimed(), status);
    }

    private void handleShiftBoardAction(class_3222 requester, String actionRaw, String agencyRaw) {
        if (requester == null) return;
        String action = actionRaw == null ? "" : actionRaw.trim().toLowerCase(Locale.ROOT);
        String agency = ShiftStore.normalizeAgency(agencyRaw);
        List<String> roles = listAvailableShiftRoles(requester);

        // set_main_role is handled here rather than in performShiftAction. It only accepts an
        // agency from the player's own available roles.
        if ("set_main_role".equals(action)) {
            if (agency.isBlank() || !roles.contains(agency)) {
                sendShiftBoardStatus(requester, false, "[IC] Role utama itu tiada pada akaun ini.", roles);
                return;
            }
            PlayerProfileStore.setPreferredMainRole(requester, agency);
            syncRoleJobToIdCard(requester);
            sendShiftBoardStatus(requester, true, "[IC] Slot pekerjaan ditetapkan ke " + resolveRoleJobLabelForAgency(requester, agency) + ".", roles);
            return;
        }

        ShiftStore.ActionResult result = performShiftAction(requester, action, agency, roles);
        if (result != null) {
            sendShiftBoardStatus(requester, result.ok(), result.status(), roles);
            return;
        }
        sendShiftBoardStatus(requester, true, "", roles);
    }

    private void handlePunchCardUse(class_3222 player, class_1937 world, class_2338 pos) {
        if (player == null || world == null || world.method_8608()) return;
        if (!(world.method_8321(pos) instanceof PunchCardBlockEntity punchCard)) {
            player.method_43496(class_2561.method_43470("[PUNCH] Punch card ini rosak atau belum sedia."));
            return;
        }
        // Both admin branches need method_5687(2). The method_5715() branch is tested first, so
        // when both apply the admin UI opens and the mode is not cycled.
        if (player.method_5687(2) && player.method_5715()) {
            ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload(
                "punch_card_admin",
                pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260() + "|" + punchCard.agency() + "|" + punchCard.mode()
            ));
            return;
        }
        if (player.method_5687(2) && player.method_6047().method_31574(class_1802.field_8600)) {
            String mode = punchCard.cycleMode();
            player.method_43496(class_2561.method_43470("[PUNCH] Mode punch card: " + ("checkout".equals(mode) ? "Check Out" : "Check In")));
            return;
        }
        String agency = punchCard.agency();
        if (agency.isBlank()) {
            player.method_43496(class_2561.method_43470("[PUNCH] Punch card ini belum dikonfigurasi admin."));
            return;
        }
        List<String> roles = listAvailableShiftRoles(player);
        ShiftStore.ActionResult result = performShiftAction(player, punchCard.mode(), agency, roles);
        if (result == null) {
            player.method_43496(class_2561.method_43470("[PUNCH] Mode punch card tak sah."));
            return;
        }
        player.method_43496(class_2561.method_43470("[PUNCH] " + result.status()));
    }

    private void handlePunchCardAdminAction(class_3222 requester, PunchCardAdminActionC2SPayload payload) {
        // Requesters that fail method_5687(2) are ignored without a message.
        if (requester == null || payload == null || !requester.method_5687(2)) return;
        class_2338 pos = parseBlockPos(payload.blockPos());
        if (pos == null) {
            requester.method_43496(class_2561.method_43470("[PUNCH] Posisi punch card tidak sah."));
            return;
        }
        if (!(requester.method_51469().method_8321(pos) instanceof PunchCardBlockEntity punchCard)) {
            requester.method_43496(class_2561.method_43470("[PUNCH] Punch card tidak dijumpai."));
            return;
        }
        String action = safeText(payload.action()).toLowerCase(Locale.ROOT);
        if ("set_agency".equals(action)) {
            // A blank normalized agency clears the card, and it shows as "(belum set)". Using the
            // card afterwards reports it as unconfigured.
            String agency = ShiftStore.normalizeAgency(payload.value());
            punchCard.setAgency(agency);
            String label = agency.isBlank() ? "(belum set)" : ShiftStore.displayAgencyName(agency);
            requester.method_43496(class_2561.method_43470("[PUNCH] Role punch card: " + label));
            return;
        }
        if ("set_mode".equals(action)) {
            // The raw value is passed through, and the label is read back from the card. Any
            // stored mode other than "checkout" displays as Check In.
            punchCard.setMode(payload.value());
            requester.method_43496(class_2561.method_43470("[PUNCH] Mode punch card: " + ("checkout".equals(punchCard.mode()) ? "Check Out" : "Check In")));
        }
    }

    private ShiftStore.ActionResult performShiftAction(class_3222 requester, String action, String agency, List<String> roles) {
        if (requester == null) return null;
        if ("checkin".equals(action)) {
            ShiftStore.ActionResult result = ShiftStore.checkIn(requester.method_5667().toString(), requester.method_7334().getName(), agency, roles);
            if (result.ok() && DiscordWebhookStore.sendShiftEvents()) {
                // This falls back to the requested agency when the result carries no agency.
                String scopedAgency = result.agency().isBlank() ? agency : result.agency();
                sendDiscordWebhookByAgency(scopedAgency,
                    "[SHIFT] Check-In\n"
                        + "Agensi: " + ShiftStore.displayAgencyName(scopedAgency) + "\n"
                        + "Staff: " + requester.method_5477().getString() + "\n"
                        + "Masa: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            }
            // The full-bin count is shown only on a successful check-in whose resolved agency is
            // "mprk".
            if (result.ok() && "mprk".equals(result.agency())) {
                int fullBins = TrashCanStore.fullBinPositions(requester.method_51469()).size();
                requester.method_7353(
                    class_2561.method_43470("[MPRK] Tong penuh akan glow semasa on shift. Jumlah semasa: " + fullBins),
                    true
                );
            }
            return result;
        }
        if ("checkout".equals(action)) {
            String activeAgency = ShiftStore.activeAgency(requester.method_5667().toString());
            ShiftStore.ActionResult result = ShiftStore.checkOut(requester.method_5667().toString(), requester.method_7334().getName(), agency);
            if (result.ok()) {
                // activeAgency is read before checkOut, so the allowance and slip use the agency
                // that was active when the call began.
                giveShiftCheckoutAllowance(requester, activeAgency, result.actionsRecorded(), result.workedMinutes(), result.dailyMinutes(), result.payDailySalary(), result.payableOvertimeMinutes());
                giveShiftSlip(requester, activeAgency, result.actionsRecorded(), result.status());
                if (DiscordWebhookStore.sendShiftEvents()) {
                    String scopedAgency = result.agency().isBlank() ? activeAgency : result.agency();
                    sendDiscordWebhookByAgency(scopedAgency,
                        "[SHIFT] Check-Out Summary\n"
                            + "Agensi: " + ShiftStore.displayAgencyName(scopedAgency) + "\n"
                            + "Staff: " + requester.method_5477().getString() + "\n"
                            + "Tempoh Shift: " + formatShiftMinutes(result.workedMinutes()) + "\n"
                            + "Jam Hari Ini: " + formatShiftMinutes(result.dailyMinutes()) + "\n"
                            + "Actions: " + result.actionsRecorded() + "\n"
                            + "Gaji Harian: " + (result.payDailySalary() ? "Ya" : "Tidak") + "\n"
                            + "OT Dibayar: " + formatShiftMinutes(result.payableOvertimeMinutes()));
                }
            }
            return result;
        }
        // Null means the action is neither "checkin" nor "checkout". The shift board then sends an
        // ok status with empty text, and the punch card reports an invalid mode.
        return null;
    }

    private void handleBroadcastAction(class_3222 requester, BroadcastActionC2SPayload payload) {
        if (requester == null || payload == null) return;
        String agency = normalizeBroadcastAgency(payload.agency());
        String targetMode = payload.targetMode() == null ? "" : payload.targetMode().trim().toLowerCase(Locale.ROOT);
        String priority = normalizeBroadcastPriority(payload.priority());
        String message = payload.message() == null ? "" : payload.message().trim();
        if (agency.isBlank() || message.isBlank()) {
            requester.method_43496(class_2561.method_43470("[BROADCAST] Agensi dan mesej diperlukan."));
            return;
        }
        if (!canUseBroadcastAgency(requester, agency)) {
            // Agencies with shift routing are told to be on shift. Others get a plain
            // access-denied message.
            String reason = agencySupportsShiftRouting(agency)
                ? "Perlu on shift sebagai " + ShiftStore.displayAgencyName(agency) + " untuk broadcast."
                : "Access denied untuk broadcast " + agency + ".";
            requester.method_43496(class_2561.method_43470("[BROADCAST] " + reason));
            notifySuspiciousActivity(requester, "Unauthorized broadcast attempt (" + agency + ")");
            return;
        }
        if (RuntimeConfigStore.snapshot().enableBroadcastCooldown()) {
            long now = System.currentTimeMillis();
            // A player with no entry reads 0, so their first broadcast never waits.
            long lastAt = LAST_BROADCAST_AT.getOrDefault(requester.method_5667(), 0L);
            // 15 second cooldown between broadcasts per player
            long leftMs = (lastAt + 15000L) - now;
            if (leftMs > 0L) {
                // Rounds the wait up to whole seconds, so 1 ms left shows "1s" and 14,001 ms shows
                // "15s"; the max keeps it at 1 or more.
                requester.method_43496(class_2561.method_43470("[BROADCAST] Cooldown aktif. Tunggu " + Math.max(1L, (leftMs + 999L) / 1000L) + "s."));
                return;
            }
        }
        // The coin charge runs only after the permission and cooldown checks pass, so a denied or
        // cooling-down player is never charged. The method sends its own failure message.
        if ("rkstar".equals(agency) && !consumeRkstarBroadcastCost(requester)) {
            return;
        }

        // Every target mode other than exactly "agency", including an empty or null one, goes to
        // all online players.
        boolean allPlayers = !targetMode.equals("agency");
        String agencyLabel = agency.toUpperCase(Locale.ROOT);
        String priorityLabel = switch (priority) {
            case "emergency" -> "EMERGENCY";
            case "alert" -> "ALERT";
            case "news" -> "NEWS";
            default -> "INFO";
        };
        String title = "[" + agencyLabel + "] " + priorityLabel;
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));

        class_3218 level = requester.method_51469();
        MinecraftServer server = level.method_8503();
        if (server == null) return;
        // This is computed once before the loop, so every recipient is filtered against the same
        // on-shift state.
        boolean preferOnShift = agencySupportsShiftRouting(agency) && hasOnShiftAgencyRecipient(server, agency);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!allPlayers && !canReceiveBroadcastAgency(player, agency, preferOnShift)) continue;
            ServerPlayNetworking.send(player, new BroadcastMessageS2CPayload(agency, priority, title, message, timestamp));
            player.method_7353(class_2561.method_43470(title + " | " + message), false);
        }
        // The cooldown starts only after a broadcast has gone out, so denied attempts, coin
        // failures and blank messages never start it.
        LAST_BROADCAST_AT.put(requester.method_5667(), System.currentTimeMillis());
        // The agency inbox gets one entry per broadcast, whichever target mode is used.
        pushAgencyInbox(server, agency, title, message);
        requester.method_43496(
            class_2561.method_43470("[BROADCAST] Dihantar ke "
                + (allPlayers ? "semua player" : "agency sendiri") + "."));
        // Duty progress is recorded only after the broadcast has actually been sent.
        recordDailyDutyAction(requester, agency, "broadcast_action");
    }

    /**
     * Aliases collapse to one canonical agency key. Unknown or null input becomes "", which the
     * caller rejects as missing.
     */
    private String normalizeBroadcastAgency(String raw) {
        if (raw == null) return "";
        String value = raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "polis", "pdrk" -> "polis";
            case "medic", "jkrk", "hospital", "klinik" -> "medic";
            case "bomba" -> "bomba";
            case "jpj", "transport", "jalanraya" -> "jpj";
            case "jpn" -> "jpn";
            case "lhdn", "ssm", "tax" -> "lhdn";
            case "sispa", "siap" -> "sispa";
            case "rkstar", "media", "news", "wartawan" -> "rkstar";
            case "masjid", "jakim", "jark", "marriage" -> "masjid";
            case "admin" -> "admin";
            default -> "";
        };
    }

    /**
     * Null or unknown priorities become "info", which is shown with the INFO label.
     */
    private String normalizeBroadcastPriority(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "alert", "emergency", "news" -> value;
            default -> "info";
        };
    }

    private boolean consumeRkstarBroadcastCost(class_3222 requester) {
        class_1792 item = itemById("bsroleplay:gold_coin");
        if (requester == null || item == null) {
            requester.method_43496(class_2561.method_43470("[RKSTAR] Gold coin tidak tersedia untuk caj broadcast."));
            return false;
        }
        // The messages in this method say "5" literally, so change them together with this value.
        int required = 5;
        int have = countItemInInventory(requester, item);
        if (have < required) {
            requester.method_43496(class_2561.method_43470("[RKSTAR] Broadcast perlukan 5 gold coin."));
            return false;
        }
        // If fewer than required coins come out, whatever was removed is given back. For example,
        // removing 3 of 5 refunds 3, and the broadcast is refused.
        int removed = removeItemFromInventory(requester, item, required);
        if (removed < required) {
            if (removed > 0) {
                giveShopItem(requester, "bsroleplay:gold_coin", removed, "rkstar_refund", "broadcast_fail");
            }
            requester.method_43496(class_2561.method_43470("[RKSTAR] Gagal proses caj broadcast."));
            return false;
        }
        requester.method_43496(class_2561.method_43470("[RKSTAR] Caj broadcast ditolak: 5 gold coin."));
        return true;
    }

    private boolean canUseBroadcastAgency(class_3222 player, String agency) {
        if (player == null) return false;
        return switch (agency) {
            case "polis" -> AgencyPermissionStore.canUsePolis(player) && ShiftStore.isOnShift(player.method_5667().toString(), "polis");
            case "medic" -> AgencyPermissionStore.canUseServiceAgency(player, "medic") && ShiftStore.isOnShift(player.method_5667().toString(), "medic");
            case "bomba" -> AgencyPermissionStore.canUseServiceAgency(player, "bomba") && ShiftStore.isOnShift(player.method_5667().toString(), "bomba");
            case "jpj" -> AgencyPermissionStore.canUseJpj(player) && ShiftStore.isOnShift(player.method_5667().toString(), "jpj");
            case "jpn" -> AgencyPermissionStore.canUseJpn(player) && ShiftStore.isOnShift(player.method_5667().toString(), "jpn");
            case "lhdn" -> AgencyPermissionStore.canUseLhdn(player) && ShiftStore.isOnShift(player.method_5667().toString(), "lhdn");
            case "sispa" -> AgencyPermissionStore.canUseSispa(player) && ShiftStore.isOnShift(player.method_5667().toString(), "sispa");
            // rkstar needs no shift check, and rkstar or media use or manage rights are enough.
            // masjid accepts masjid rights or JPN use, together with being on shift as either
            // masjid or jpn.
            case "rkstar" -> AgencyPermissionStore.canUseServiceAgency(player, "rkstar")
                || AgencyPermissionStore.canManageServiceAgency(player, "rkstar")
                || AgencyPermissionStore.canUseServiceAgency(player, "media")
                || AgencyPermissionStore.canManageServiceAgency(player, "media");
            case "masjid" -> (AgencyPermissionStore.canUseServiceAgency(player, "masjid")
                || AgencyPermissionStore.canManageServiceAgency(player, "masjid")
                || AgencyPermissionStore.canUseJpn(player))
                && (ShiftStore.isOnShift(player.method_5667().toString(), "masjid")
                || ShiftStore.isOnShift(player.method_5667().toString(), "jpn"));
            // Admin broadcasts depend only on method_5687(2), with no shift check.
            case "admin" -> player.method_5687(2);
            default -> false;
        };
    }

    private void handleProtectedPokemonSpawn(class_3218 level, class_1297 entity) {
        if (level == null || entity == null) return;
        if (!RuntimeConfigStore.snapshot().blockPokemonSpawnNearElection()) return;
        class_2960 typeId = class_7923.field_41177.method_10221(entity.method_5864());
        // Only entity types in the "cobblemon" registry namespace are affected. All other spawns
        // pass through.
        if (typeId == null || !"cobblemon".equals(typeId.method_12836())) return;
        // The search box is ±24 blocks on X and Z and ±8 on Y, clamped to the level's height
        // range. That is up to 49 × 49 × 17 = 40,817 block reads for each spawn.
        if (!isNearElectionProtectedBlock(level, entity.method_24515(), 24)) return;
        entity.method_31472();
    }

    private boolean isNearElectionProtectedBlock(class_3218 level, class_2338 center, int radius) {
        // A null argument or a radius of zero or less never counts as near.
        if (level == null || center == null || radius <= 0) return false;
        int minX = center.method_10263() - radius;
        int maxX = center.method_10263() + radius;
        int minY = Math.max(level.method_31607(), center.method_10264() - 8);
        int maxY = Math.min(level.method_31600() - 1, center.method_10264() + 8);
        int minZ = center.method_10260() - radius;
        int maxZ = center.method_10260() + radius;
        for (class_2338 p : class_2338.method_10094(minX, minY, minZ, maxX, maxY, maxZ)) {
            class_2248 block = level.method_8320(p).method_26204();
            if (block == BALLOT_BOX_BLOCK || block == NOMINATION_BOX_BLOCK || block == ELECTION_BILLBOARD_BLOCK) {
                return true;
            }
        }
        return false;
    }

}
