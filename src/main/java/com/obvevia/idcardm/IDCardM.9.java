package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.AgencyServiceStore;
import com.obvevia.idcardm.agency.DailyDutyStore;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.net.DailyDutyStatusS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.profile.PlayerProfileStore;
import com.obvevia.idcardm.store.TaxSeasonStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Caches the last job label written to each player's "id" card, keyed by UUID, so repeated syncs
 * skip the card lookup. An entry is dropped when the player has no job, so gaining a role later
 * writes again.
 */
public class IDCardM implements ModInitializer {
    private static final Map<UUID, String> LAST_ROLE_JOB_SYNC = new HashMap<>();
    /**
     * Checks whether a player may receive a broadcast for an agency. Unknown agency names and a
     * null player give false. When preferOnShift is true, the player must also be on shift for
     * that same agency string.
     */
    private boolean canReceiveBroadcastAgency(class_3222 player, String agency, boolean preferOnShift) {
        if (player == null) {
            return false;
        }
        boolean allowed = switch (agency) {
            case "polis" -> AgencyPermissionStore.canUsePolis(player);
            case "medic" -> AgencyPermissionStore.canUseServiceAgency(player, "medic");
            case "bomba" -> AgencyPermissionStore.canUseServiceAgency(player, "bomba");
            case "jpj" -> AgencyPermissionStore.canUseJpj(player);
            case "jpn" -> AgencyPermissionStore.canUseJpn(player);
            case "lhdn" -> AgencyPermissionStore.canUseLhdn(player);
            case "sispa" -> AgencyPermissionStore.canUseSispa(player);
            // Media permissions count as RKStar here, as they do in listAvailableShiftRoles.
            case "rkstar" -> AgencyPermissionStore.canUseServiceAgency(player, "rkstar")
                    || AgencyPermissionStore.canManageServiceAgency(player, "rkstar")
                    || AgencyPermissionStore.canUseServiceAgency(player, "media")
                    || AgencyPermissionStore.canManageServiceAgency(player, "media");
            // JPN users are also let into masjid broadcasts, matching the masjid rule in the other
            // role checks.
            case "masjid" -> AgencyPermissionStore.canUseServiceAgency(player, "masjid")
                    || AgencyPermissionStore.canManageServiceAgency(player, "masjid")
                    || AgencyPermissionStore.canUseJpn(player);
            case "admin" -> player.method_5687(2);
            default -> false;
        };
        if (!allowed) {
            return false;
        }
        return !preferOnShift || ShiftStore.isOnShift(player.method_5667().toString(), agency);
    }

    /**
     * The agency is normalized through DailyDutyStore rather than ShiftStore, so aliases resolve
     * by that store's rules. Unlike listAvailableShiftRoles, medic here needs the use permission
     * only; manage alone is not enough.
     */
    private boolean canUseDailyDutyAgency(class_3222 player, String agency) {
        return switch (DailyDutyStore.normalizeAgency(agency)) {
            case "polis" -> AgencyPermissionStore.canUsePolis(player);
            case "medic" -> AgencyPermissionStore.canUseServiceAgency(player, "medic");
            case "bank" -> AgencyPermissionStore.canUseServiceAgency(player, "bank")
                    || AgencyPermissionStore.canManageServiceAgency(player, "bank");
            case "jpn" -> AgencyPermissionStore.canUseJpn(player);
            case "lhdn" -> AgencyPermissionStore.canUseLhdn(player);
            case "sispa" -> AgencyPermissionStore.canUseSispa(player);
            case "jpj" -> AgencyPermissionStore.canUseJpj(player);
            case "7e" -> AgencyPermissionStore.canUseSevenE(player);
            case "bomba" -> AgencyPermissionStore.canUseServiceAgency(player, "bomba")
                    || AgencyPermissionStore.canManageServiceAgency(player, "bomba");
            case "mprk" -> AgencyPermissionStore.canUseServiceAgency(player, "mprk")
                    || AgencyPermissionStore.canManageServiceAgency(player, "mprk");
            case "bengkel" -> AgencyPermissionStore.canUseServiceAgency(player, "bengkel")
                    || AgencyPermissionStore.canManageServiceAgency(player, "bengkel");
            case "mahkamah" -> AgencyPermissionStore.canUseServiceAgency(player, "mahkamah")
                    || AgencyPermissionStore.canManageServiceAgency(player, "mahkamah");
            case "masjid" -> AgencyPermissionStore.canUseServiceAgency(player, "masjid")
                    || AgencyPermissionStore.canManageServiceAgency(player, "masjid")
                    || AgencyPermissionStore.canUseJpn(player);
            case "logistik" -> AgencyPermissionStore.canUseServiceAgency(player, "logistik")
                    || AgencyPermissionStore.canManageServiceAgency(player, "logistik");
            default -> false;
        };
    }

    /**
     * The order of this list matters. resolvePreferredRoleForPlayer falls back to its first entry,
     * and job sync tries entries in this order. A null player gives an empty list, never null.
     */
    private List<String> listAvailableShiftRoles(class_3222 player) {
        List<String> roles = new ArrayList<>();
        if (player == null) {
            return roles;
        }
        if (AgencyPermissionStore.canUsePolis(player)) roles.add("polis");
        if (AgencyPermissionStore.canUseServiceAgency(player, "medic")
                || AgencyPermissionStore.canManageServiceAgency(player, "medic")) roles.add("medic");
        if (AgencyPermissionStore.canUseServiceAgency(player, "bank")
                || AgencyPermissionStore.canManageServiceAgency(player, "bank")) roles.add("bank");
        if (AgencyPermissionStore.canUseServiceAgency(player, "bomba")
                || AgencyPermissionStore.canManageServiceAgency(player, "bomba")) roles.add("bomba");
        if (AgencyPermissionStore.canUseJpn(player)) roles.add("jpn");
        if (AgencyPermissionStore.canUseLhdn(player)) roles.add("lhdn");
        if (AgencyPermissionStore.canUseSispa(player)) roles.add("sispa");
        if (AgencyPermissionStore.canUseJpj(player)) roles.add("jpj");
        if (AgencyPermissionStore.canUseServiceAgency(player, "mahkamah")
                || AgencyPermissionStore.canManageServiceAgency(player, "mahkamah")) roles.add("mahkamah");
        if (AgencyPermissionStore.canUseServiceAgency(player, "mprk")
                || AgencyPermissionStore.canManageServiceAgency(player, "mprk")) roles.add("mprk");
        if (AgencyPermissionStore.canUseServiceAgency(player, "bengkel")
                || AgencyPermissionStore.canManageServiceAgency(player, "bengkel")) roles.add("bengkel");
        if (AgencyPermissionStore.canUseServiceAgency(player, "penjara")
                || AgencyPermissionStore.canManageServiceAgency(player, "penjara")) roles.add("penjara");
        if (AgencyPermissionStore.canUseServiceAgency(player, "perumahan")
                || AgencyPermissionStore.canManageServiceAgency(player, "perumahan")) roles.add("perumahan");
        if (AgencyPermissionStore.canUseServiceAgency(player, "masjid")
                || AgencyPermissionStore.canManageServiceAgency(player, "masjid")
                || AgencyPermissionStore.canUseJpn(player)) roles.add("masjid");
        if (AgencyPermissionStore.canUseServiceAgency(player, "pekerjaan")
                || AgencyPermissionStore.canManageServiceAgency(player, "pekerjaan")) roles.add("pekerjaan");
        if (AgencyPermissionStore.canUseServiceAgency(player, "logistik")
                || AgencyPermissionStore.canManageServiceAgency(player, "logistik")) roles.add("logistik");
        if (AgencyPermissionStore.canUseServiceAgency(player, "rkstar")
                || AgencyPermissionStore.canManageServiceAgency(player, "rkstar")
                || AgencyPermissionStore.canUseServiceAgency(player, "media")
                || AgencyPermissionStore.canManageServiceAgency(player, "media")) roles.add("rkstar");
        if (AgencyPermissionStore.canUseSevenE(player)) roles.add("7e");
        if (AgencyPermissionStore.canUsePokemonLeague(player)) roles.add("pokemon");
        return roles;
    }

    private void syncRoleJobsToIdCards(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            syncRoleJobToIdCard(player);
        }
    }

    /**
     * Writes the player's main role name into the "job" field of their "id" card. The preferred
     * role is tried first, then each available role in list order until one has a short name.
     */
    private void syncRoleJobToIdCard(class_3222 player) {
        if (player == null) {
            return;
        }
        List<String> roles = listAvailableShiftRoles(player);
        String preferredRole = resolvePreferredRoleForPlayer(player, roles);
        String roleJob = shortRoleJobName(preferredRole);
        if (roleJob.isBlank() && roles != null) {
            for (String role : roles) {
                roleJob = shortRoleJobName(role);
                if (!roleJob.isBlank()) {
                    break;
                }
            }
        }
        // With no usable role, the card is left as it is and the cache entry is cleared.
        if (roleJob.isBlank()) {
            LAST_ROLE_JOB_SYNC.remove(player.method_5667());
            return;
        }

        // Skip the card lookup when this job was already synced for the player.
        String last = LAST_ROLE_JOB_SYNC.getOrDefault(player.method_5667(), "");
        if (roleJob.equalsIgnoreCase(last)) {
            return;
        }

        IdCardData id = CardStore.getForPlayer(player, "id");
        // Without an "id" card nothing is cached, so the next sync looks the card up again.
        if (id == null) {
            return;
        }
        String existing = id.fields == null ? "" : id.fields.getOrDefault("job", "").trim();
        // Both values are compared trimmed and case-insensitively, so "polis" on the card is not
        // overwritten with "Polis".
        if (!roleJob.equalsIgnoreCase(existing)) {
            CardStore.setFieldForPlayer(player, "id", "job", roleJob);
        }

        // The label is cached even when no write was needed, because the card already matches.
        LAST_ROLE_JOB_SYNC.put(player.method_5667(), roleJob);
    }

    private String resolveRoleJobLabel(class_3222 player) {
        return resolveRoleJobLabel(player, listAvailableShiftRoles(player));
    }

    private String resolveRoleJobLabel(class_3222 player, List<String> roles) {
        return resolveRoleJobLabel(player, roles, false);
    }

    /**
     * When capAutoSyncRank is true, the rank used for the title is capped at 4. For example, rank
     * 6 takes the rank-4 title.
     */
    private String resolveRoleJobLabel(class_3222 player, List<String> roles, boolean capAutoSyncRank) {
        if (player == null) {
            return "";
        }
        String preferredRole = resolvePreferredRoleForPlayer(player, roles);
        String preferredLabel = resolveRoleJobLabelForAgency(player, preferredRole, capAutoSyncRank);
        if (!preferredLabel.isBlank()) {
            return preferredLabel;
        }
        if (roles != null) {
            for (String role : roles) {
                String label = resolveRoleJobLabelForAgency(player, role, capAutoSyncRank);
                if (!label.isBlank()) {
                    return label;
                }
            }
        }
        return "";
    }

    /**
     * The profile's preferred main role is used only if the player still holds it. Otherwise the
     * first available role is used. An empty or null list gives "".
     */
    private String resolvePreferredRoleForPlayer(class_3222 player, List<String> roles) {
        if (player == null || roles == null || roles.isEmpty()) {
            return "";
        }
        String preferred = ShiftStore.normalizeAgency(PlayerProfileStore.preferredMainRole(player));
        if (!preferred.isBlank() && roles.contains(preferred)) {
            return preferred;
        }
        return roles.getFirst();
    }

    private String resolveRoleJobLabelForAgency(class_3222 player, String rawAgency) {
        return resolveRoleJobLabelForAgency(player, rawAgency, false);
    }

    private String resolveRoleJobLabelForAgency(class_3222 player, String rawAgency, boolean capAutoSyncRank) {
        if (player == null) {
            return "";
        }
        String agency = ShiftStore.normalizeAgency(rawAgency);
        if (agency.isBlank()) {
            return "";
        }

        String role = shortRoleJobName(agency);
        if (role.isBlank()) {
            return "";
        }
        int rank = resolveAgencyRank(player, agency);
        if (capAutoSyncRank) {
            rank = Math.min(rank, 4);
        }
        // The rank is floored at 1 before the title lookup, so rank 0 or a negative rank takes the
        // rank-1 title.
        String title = hrRankTitle(agency, Math.max(1, rank));
        if (title.isBlank()) {
            return role;
        }
        String titleLower = title.toLowerCase(Locale.ROOT);
        String roleLower = role.toLowerCase(Locale.ROOT);
        // This avoids repeating the role name. A title that already contains "Polis" is used
        // alone, and any other title gets the role appended, such as "<title> Polis". Either
        // result goes through compactUiValue with a limit of 30.
        if (titleLower.contains(roleLower)) {
            return compactUiValue(title, 30);
        }
        return compactUiValue(title + " " + role, 30);
    }

    /**
     * Core agencies are checked before service agencies. The result is never below 1, and an
     * agency that neither store recognises gives 1.
     */
    private int resolveAgencyRank(class_3222 player, String rawAgency) {
        if (player == null) {
            return 1;
        }
        String core = AgencyPermissionStore.normalizeCoreAgency(rawAgency);
        if (!core.isBlank()) {
            return Math.max(1, AgencyPermissionStore.getCoreAgencyRank(core, player.method_5667()));
        }
        String service = AgencyServiceStore.normalizeAgency(rawAgency);
        if (!service.isBlank()) {
            return Math.max(1, AgencyPermissionStore.getServiceAgencyRank(service, player.method_5667()));
        }
        return 1;
    }

    /**
     * Maps a normalized agency to the name shown on the card. "pekerjaan" shows as "HR". Anything
     * unlisted gives "", which callers treat as having no job.
     */
    private String shortRoleJobName(String rawAgency) {
        String agency = ShiftStore.normalizeAgency(rawAgency);
        return switch (agency) {
            case "polis" -> "Polis";
            case "jpj" -> "JPJ";
            case "jpn" -> "JPN";
            case "lhdn" -> "LHDN";
            case "sispa" -> "SISPA";
            case "medic" -> "Medic";
            case "bomba" -> "Bomba";
            case "bank" -> "Bank";
            case "masjid" -> "Masjid";
            case "mahkamah" -> "Mahkamah";
            case "mprk" -> "MPRK";
            case "bengkel" -> "Bengkel";
            case "penjara" -> "Penjara";
            case "perumahan" -> "Perumahan";
            case "pekerjaan" -> "HR";
            case "logistik" -> "Logistik";
            case "rkstar" -> "RKStar";
            case "7e" -> "7E";
            case "pokemon" -> "Pokemon";
            default -> "";
        };
    }

    private void sendDailyDutyStatus(class_3222 requester,
                                     boolean ok,
                                     String agency,
                                     List<String> lines,
                                     boolean claimable,
                                     boolean claimed,
                                     String status) {
        // Lines are sent as one newline-joined string. Null or empty lines become "", and a null
        // status is sent as "".
        String blob = lines == null || lines.isEmpty() ? "" : String.join("\n", lines);
        ServerPlayNetworking.send(requester, new DailyDutyStatusS2CPayload(
                ok,
                DailyDutyStore.normalizeAgency(agency),
                DailyDutyStore.displayAgencyName(agency) + " Daily Duty",
                blob,
                claimable,
                claimed,
                status == null ? "" : status
        ));
    }

    private void handleTaxStatusQuery(class_3222 requester) {
        if (requester == null) {
            return;
        }
        // Players who can use the LHDN audit see the audit view instead of their own tax status.
        if (canAccessLhdnTaxAudit(requester)) {
            sendLhdnTaxAuditStatus(requester);
            return;
        }
        // The tax status uses the server's local date, so due and overdue checks follow the server
        // clock.
        TaxSeasonStore.TaxStatus tax = TaxSeasonStore.status(requester.method_5667(), LocalDate.now());
        List<String> lines = new ArrayList<>();
        lines.add("Income kitaran 3 hari semasa: " + formatCopperValue(tax.currentWeekIncomeCopper()));
        // Any value of zero or less, including a negative balance, is reported as clear.
        if (tax.outstandingCopper() <= 0L) {
            lines.add("Tiada tunggakan cukai.");
            lines.add("Status: Clear");
            sendTaxStatus(requester, true, lines, "Semakan tax berjaya.");
            return;
        }
        lines.add("Tunggakan: " + formatCopperValue(tax.outstandingCopper()));
        // A blank due date shows as "-". The overdue day count is appended only when tax.overdue()
        // is true.
        lines.add("Due: " + (tax.dueDate().isBlank() ? "-" : tax.dueDate()) + (tax.overdue() ? " | OVERDUE " + tax.overdueDays() + " hari" : ""));
        lines.add("Bayar: /idcardm tax pay [amount]");
        lines.add("Bayaran tax dikreditkan ke: Bank Simpanan Nasional RK");
        sendTaxStatus(requester, true, lines, "Semakan tax berjaya.");
    }

}
