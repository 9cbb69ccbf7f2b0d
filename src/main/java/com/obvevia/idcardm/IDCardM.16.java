package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.AgencyServiceStore;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.net.HrStaffListS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.AgencyPayrollStore;
import com.obvevia.idcardm.store.AgencyStaffWeekStore;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2561;

public class IDCardM implements ModInitializer {

	private record HrListResult(boolean ok, String summary, List<String> lines, String status) {
    }

    private CompletableFuture<Suggestions> suggestServiceAgencyIds(
            CommandContext<net.minecraft.class_2168> ctx,
            SuggestionsBuilder builder) {
        java.util.Set<String> ids = new java.util.TreeSet<>(AgencyServiceStore.allAgencies());
        ids.add("medic");
        ids.add("jkrk");
        ids.add("re");
        ids.add("real_estate");
        ids.add("jakim");
        ids.add("lhdn");
        ids.add("ssm");
        ids.add("workshop");
        ids.add("towing");
        ids.add("llm");
        ids.add("supplier");
        ids.add("pembekal");
        ids.add("logistik");
        ids.add("logistic");
        ids.add("pru");
        ids.add("election");
        ids.add("spr");
        for (String id : ids) {
            builder.suggest(id);
        }
        return builder.buildFuture();
    }

    private CompletableFuture<Suggestions> suggestManagedAgencyIds(
            CommandContext<net.minecraft.class_2168> ctx,
            SuggestionsBuilder builder) {
        java.util.Set<String> ids = new java.util.TreeSet<>(AgencyServiceStore.allAgencies());
        ids.addAll(java.util.Set.of(
                "jpn", "lhdn", "tax", "ssm", "sispa", "siap",
                "jpj", "polis", "7e", "pokemon",
                "medic", "jkrk", "re", "real_estate"
        ));
        ids.addAll(java.util.Set.of("logistik", "logistic", "llm", "supplier", "pembekal"));
        ids.addAll(java.util.Set.of("pru", "election", "spr"));
        for (String id : ids) {
            builder.suggest(id);
        }
        return builder.buildFuture();
    }

    private void sendAgencyList(net.minecraft.class_2168 source) {
        java.util.List<String> allowed = java.util.List.of(
                "jpn", "lhdn", "sispa", "jpj", "polis", "7e", "pokemon",
                "medic", "mprk", "pru", "mahkamah", "masjid", "bomba", "bengkel", "bank",
                "jkr", "penjara", "perumahan", "pekerjaan", "logistik"
        );
        source.method_9226(() -> class_2561.method_43470("Role boleh guna: " + String.join(", ", allowed)), false);
        source.method_9226(() -> class_2561.method_43470("Alias: hospital/jkrk/klinik->medic, banker->bank, tax/ssm->lhdn, siap->sispa, judge/hakim->mahkamah, jakim->masjid, re/real_estate->perumahan, workshop/towing->bengkel, llm/logistic/supplier/pembekal->logistik, election/spr->pru"), false);
        source.method_9226(() -> class_2561.method_43470("Contoh: /idcardm agency medic add <player> | /idcardm agency bank add <player>"), false);
        source.method_9226(() -> class_2561.method_43470("Nota: banker tablet sekarang di bawah agency bank."), false);
    }

    private boolean canUseAgency(net.minecraft.class_3222 player, String raw) {
        if (player == null) {
            return false;
        }
        if (player.method_5687(2)) {
            return true;
        }
        String coreAgency = AgencyPermissionStore.normalizeCoreAgency(raw);
        if (!coreAgency.isBlank()) {
            return switch (coreAgency) {
                case "jpn" -> AgencyPermissionStore.canUseJpn(player);
                case "lhdn" -> AgencyPermissionStore.canUseLhdn(player);
                case "sispa" -> AgencyPermissionStore.canUseSispa(player);
                case "jpj" -> AgencyPermissionStore.canUseJpj(player);
                case "polis" -> AgencyPermissionStore.canUsePolis(player);
                case "7e" -> AgencyPermissionStore.canUseSevenE(player);
                case "pokemon" -> AgencyPermissionStore.canUsePokemonLeague(player);
                default -> false;
            };
        }
        return AgencyPermissionStore.canUseServiceAgency(player, raw);
    }

    private boolean canManageAgency(net.minecraft.class_3222 player, String raw) {
        if (player == null) {
            return false;
        }
        if (player.method_5687(2)) {
            return true;
        }
        // Staff of the "pekerjaan" agency may manage every agency.
        if (AgencyPermissionStore.canUseServiceAgency(player, "pekerjaan")
                || AgencyPermissionStore.canManageServiceAgency(player, "pekerjaan")) {
            return true;
        }
        String coreAgency = AgencyPermissionStore.normalizeCoreAgency(raw);
        if (!coreAgency.isBlank()) {
            return AgencyPermissionStore.canManageCoreAgency(player, coreAgency);
        }
        return AgencyPermissionStore.canManageServiceAgency(player, raw);
    }

    private int handleStaffWeekNominate(
            net.minecraft.class_3222 requester,
            String agencyRaw,
            net.minecraft.class_3222 target,
            String reasonRaw
    ) {
        if (requester == null || target == null) {
            return 0;
        }
        String agency = normalizeManagedAgency(agencyRaw);
        if (agency.isBlank()) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Agency tak sah."));
            return 0;
        }
        if (!canManageAgency(requester, agency)) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Hanya ketua agensi/admin boleh calonkan."));
            return 0;
        }

        if (!canUseAgency(target, agency)) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Staff tiada role dalam agency ini."));
            return 0;
        }

        String reason = reasonRaw == null ? "" : reasonRaw.trim();
        AgencyStaffWeekStore.Nomination saved = AgencyStaffWeekStore.nominate(
                agency,
                target.method_5667().toString(),
                target.method_5477().getString(),
                requester.method_5667().toString(),
                requester.method_5477().getString(),
                reason,
                System.currentTimeMillis()
        );
        if (saved == null) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Gagal simpan pencalonan."));
            return 0;
        }

        String agencyName = ShiftStore.displayAgencyName(agency);
        String title = "[STAFF OF THE WEEK] " + agencyName;
        String details = target.method_5477().getString() + " dicalonkan oleh " + requester.method_5477().getString()
                + (reason.isBlank() ? "" : " | sebab: " + reason);
        pushAgencyInbox(requester.method_51469().method_8503(), agency, title, details);

        requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Calon diset: " + target.method_5477().getString() + " (" + agencyName + ")."));
        target.method_43496(class_2561.method_43470("[STAFF-WEEK] Anda dicalonkan untuk " + agencyName + " oleh " + requester.method_5477().getString() + "."));
        AuditLogger.log("staff_week_nominate", requester.method_5477().getString(), target.method_5477().getString(), "agency=" + agency + ";reason=" + reason);
        return 1;
    }

    private int handleStaffWeekShow(net.minecraft.class_3222 requester, String agencyRaw) {
        if (requester == null) {
            return 0;
        }
        String agency = normalizeManagedAgency(agencyRaw);
        if (agency.isBlank()) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Agency tak sah."));
            return 0;
        }
        if (!canUseAgency(requester, agency) && !canManageAgency(requester, agency)) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Tiada akses untuk agency ini."));
            return 0;
        }
        AgencyStaffWeekStore.Nomination n = AgencyStaffWeekStore.findCurrent(agency);
        String agencyName = ShiftStore.displayAgencyName(agency);
        if (n == null) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] " + agencyName + ": belum ada calon minggu ini."));
            java.util.List<ShiftStore.WeeklyStaffEntry> recommended = ShiftStore.topWeeklyStaff(agency, 1);
            if (!recommended.isEmpty()) {
                ShiftStore.WeeklyStaffEntry r = recommended.get(0);
                requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Cadangan auto: " + r.playerName() + " | jam minggu " + formatShiftMinutes(r.weeklyMinutes())));
            }
            return 1;
        }
        String t = formatEpochMs(n.nominatedAtMs);
        requester.method_43496(class_2561.method_43470(
                "[STAFF-WEEK] " + agencyName + ": " + n.staffName + " | dicalonkan oleh " + n.leaderName
                        + (n.reason == null || n.reason.isBlank() ? "" : " | sebab: " + n.reason)
                        + " | tarikh: " + t
        ));
        return 1;
    }

    private int handleStaffWeekClear(net.minecraft.class_3222 requester, String agencyRaw) {
        if (requester == null) {
            return 0;
        }
        String agency = normalizeManagedAgency(agencyRaw);
        if (agency.isBlank()) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Agency tak sah."));
            return 0;
        }
        if (!canManageAgency(requester, agency)) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Hanya ketua agensi/admin boleh clear."));
            return 0;
        }
        boolean removed = AgencyStaffWeekStore.clearAgency(agency);
        if (!removed) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Tiada calon aktif untuk dibuang."));
            return 0;
        }
        String agencyName = ShiftStore.displayAgencyName(agency);
        pushAgencyInbox(requester.method_51469().method_8503(), agency, "[STAFF OF THE WEEK] " + agencyName, "Pencalonan minggu ini telah dibersihkan.");
        requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Calon minggu ini dibersihkan untuk " + agencyName + "."));
        AuditLogger.log("staff_week_clear", requester.method_5477().getString(), "", "agency=" + agency);
        return 1;
    }

    private String formatEpochMs(long epochMs) {
        if (epochMs <= 0L) {
            return "-";
        }
        try {
            java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm");
            return f.format(java.time.Instant.ofEpochMilli(epochMs).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime());
        } catch (Exception ignored) {
            return "-";
        }
    }

    private boolean applyHrAction(
            net.minecraft.class_3222 source,
            String action,
            String agency,
            HrTargetRef target
    ) {
        String core = AgencyPermissionStore.normalizeCoreAgency(agency);
        if (!core.isBlank()) {
            return applyHrActionCore(source, action, core, target);
        }
        return applyHrActionService(source, action, agency, target);
    }

    private boolean applyHrActionService(
            net.minecraft.class_3222 source,
            String action,
            String agency,
            HrTargetRef target
    ) {
        String targetName = target.name();
        switch (action) {
            case "assign" -> {
                AgencyPermissionStore.addServiceAgency(agency, target.uuid());
                source.method_43496(class_2561.method_43470("[HR] Staff assigned: " + targetName + " -> " + agency));
                return true;
            }
            case "fire" -> {
                AgencyPermissionStore.removeServiceAgency(agency, target.uuid());
                source.method_43496(class_2561.method_43470("[HR] Staff removed: " + targetName + " from " + agency));
                return true;
            }
            case "promote" -> {
                int rank = AgencyPermissionStore.promoteServiceAgency(agency, target.uuid());
                String title = hrRankTitle(agency, rank);
                source.method_43496(class_2561.method_43470("[HR] Promote " + targetName + " ke " + title + " [R" + rank + "] (" + agency + ")"));
                return true;
            }
            case "demote" -> {
                int rank = AgencyPermissionStore.demoteServiceAgency(agency, target.uuid());
                String title = hrRankTitle(agency, rank);
                source.method_43496(class_2561.method_43470("[HR] Demote " + targetName + " ke " + title + " [R" + rank + "] (" + agency + ")"));
                return true;
            }
            case "set_leader" -> {
                AgencyPermissionStore.setServiceAgencyLeader(agency, target.uuid(), true);
                source.method_43496(class_2561.method_43470("[HR] Ketua agensi ditetapkan: " + targetName + " (" + agency + ")"));
                return true;
            }
            case "unset_leader" -> {
                AgencyPermissionStore.setServiceAgencyLeader(agency, target.uuid(), false);
                source.method_43496(class_2561.method_43470("[HR] Ketua agensi dibuang: " + targetName + " (" + agency + ")"));
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private boolean applyHrActionCore(
            net.minecraft.class_3222 source,
            String action,
            String agency,
            HrTargetRef target
    ) {
        String targetName = target.name();
        switch (action) {
            case "assign" -> {
                addCoreAgencyMember(agency, target.uuid());
                source.method_43496(class_2561.method_43470("[HR] Staff assigned: " + targetName + " -> " + agency));
                return true;
            }
            case "fire" -> {
                removeCoreAgencyMember(agency, target.uuid());
                source.method_43496(class_2561.method_43470("[HR] Staff removed: " + targetName + " from " + agency));
                return true;
            }
            case "promote" -> {
                int rank = AgencyPermissionStore.promoteCoreAgency(agency, target.uuid());
                String title = hrRankTitle(agency, rank);
                source.method_43496(class_2561.method_43470("[HR] Promote " + targetName + " ke " + title + " [R" + rank + "] (" + agency + ")"));
                return true;
            }
            case "demote" -> {
                int rank = AgencyPermissionStore.demoteCoreAgency(agency, target.uuid());
                String title = hrRankTitle(agency, rank);
                source.method_43496(class_2561.method_43470("[HR] Demote " + targetName + " ke " + title + " [R" + rank + "] (" + agency + ")"));
                return true;
            }
            case "set_leader" -> {
                AgencyPermissionStore.setCoreAgencyLeader(agency, target.uuid(), true);
                source.method_43496(class_2561.method_43470("[HR] Ketua agensi ditetapkan: " + targetName + " (" + agency + ")"));
                return true;
            }
            case "unset_leader" -> {
                AgencyPermissionStore.setCoreAgencyLeader(agency, target.uuid(), false);
                source.method_43496(class_2561.method_43470("[HR] Ketua agensi dibuang: " + targetName + " (" + agency + ")"));
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void addCoreAgencyMember(String agency, UUID uuid) {
        switch (AgencyPermissionStore.normalizeCoreAgency(agency)) {
            case "jpn" -> AgencyPermissionStore.addJpn(uuid);
            case "lhdn" -> AgencyPermissionStore.addLhdn(uuid);
            case "sispa" -> AgencyPermissionStore.addSispa(uuid);
            case "jpj" -> AgencyPermissionStore.addJpj(uuid);
            case "polis" -> AgencyPermissionStore.addPolis(uuid);
            case "7e" -> AgencyPermissionStore.addSevenE(uuid);
            case "pokemon" -> AgencyPermissionStore.addPokemonLeague(uuid);
            default -> {
            }
        }
    }

    private void removeCoreAgencyMember(String agency, UUID uuid) {
        switch (AgencyPermissionStore.normalizeCoreAgency(agency)) {
            case "jpn" -> AgencyPermissionStore.removeJpn(uuid);
            case "lhdn" -> AgencyPermissionStore.removeLhdn(uuid);
            case "sispa" -> AgencyPermissionStore.removeSispa(uuid);
            case "jpj" -> AgencyPermissionStore.removeJpj(uuid);
            case "polis" -> AgencyPermissionStore.removePolis(uuid);
            case "7e" -> AgencyPermissionStore.removeSevenE(uuid);
            case "pokemon" -> AgencyPermissionStore.removePokemonLeague(uuid);
            default -> {
            }
        }
    }

    private void sendHrStaffPayload(net.minecraft.class_3222 target, String agencyRaw) {
        HrListResult built = buildHrListResult(target.method_51469().method_8503(), agencyRaw);
        String payload = String.join("\n", built.lines());
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                target,
                new HrStaffListS2CPayload(built.ok(), built.summary(), payload, built.status())
        );
    }

    private void sendHrPayrollPayload(net.minecraft.class_3222 target, String agencyRaw, String status) {
        String agency = normalizeManagedAgency(agencyRaw);
        if (agency.isBlank()) {
            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                    target,
                    new HrStaffListS2CPayload(false, "", "", "[HR] Agency tak sah.")
            );
            return;
        }
        int maxRank = 10;
        Map<Integer, Integer> payrollMap = AgencyPayrollStore.payrollByRank(agency);
        List<String> lines = new ArrayList<>();
        for (int rank = 1; rank <= maxRank; rank++) {
            int value = Math.max(0, payrollMap.getOrDefault(rank, AgencyPayrollStore.defaultSalaryForRank(rank)));
            String role = hrRankTitle(agency, rank);
            lines.add("- " + role + " [R" + rank + "] | gaji " + value + " copper");
        }
        String summary = "[HR] Payroll " + ShiftStore.displayAgencyName(agency);
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                target,
                new HrStaffListS2CPayload(true, summary, String.join("\n", lines), status == null ? "" : status)
        );
    }

    private void applyHrPayrollSetAction(net.minecraft.class_3222 source, String agencyRaw, String payload) {
        String agency = normalizeManagedAgency(agencyRaw);
        if (agency.isBlank()) {
            source.method_43496(class_2561.method_43470("[HR] Agency tak sah."));
            return;
        }
        String raw = payload == null ? "" : payload.trim();
        if (raw.isBlank()) {
            source.method_43496(class_2561.method_43470("[HR] Format payroll_set: <rank> <jumlah_copper>"));
            return;
        }
        String[] parts = raw.split("[,\\s]+");
        if (parts.length < 2) {
            source.method_43496(class_2561.method_43470("[HR] Format payroll_set: <rank> <jumlah_copper>"));
            return;
        }
        int rank;
        int amount;
        try {
            rank = Integer.parseInt(parts[0]);
            amount = Integer.parseInt(parts[1]);
        } catch (Exception ignored) {
            source.method_43496(class_2561.method_43470("[HR] Rank/jumlah mesti nombor."));
            return;
        }
        int safeRank = Math.max(1, Math.min(10, rank));
        int applied = AgencyPayrollStore.setSalaryForRank(agency, safeRank, Math.max(0, amount));
        source.method_43496(class_2561.method_43470("[HR] Payroll set " + hrRankTitle(agency, safeRank) + " [R" + safeRank + "] = " + applied + " copper"));
    }

    private void applyHrPayrollResetAction(net.minecraft.class_3222 source, String agencyRaw, String payload) {
        String agency = normalizeManagedAgency(agencyRaw);
        if (agency.isBlank()) {
            source.method_43496(class_2561.method_43470("[HR] Agency tak sah."));
            return;
        }
        String raw = payload == null ? "" : payload.trim().toLowerCase(Locale.ROOT);
        if (raw.isBlank() || raw.equals("all")) {
            AgencyPayrollStore.resetAgency(agency);
            source.method_43496(class_2561.method_43470("[HR] Payroll reset semua rank untuk " + ShiftStore.displayAgencyName(agency)));
            return;
        }
        int rank;
        try {
            rank = Integer.parseInt(raw);
        } catch (Exception ignored) {
            source.method_43496(class_2561.method_43470("[HR] Guna payroll_reset all atau payroll_reset <rank>."));
            return;
        }
        int safeRank = Math.max(1, Math.min(10, rank));
        AgencyPayrollStore.resetRank(agency, safeRank);
        source.method_43496(class_2561.method_43470("[HR] Payroll reset untuk " + hrRankTitle(agency, safeRank) + " [R" + safeRank + "]"));
    }

    private record HrTargetRef(UUID uuid, String name) {
    }
}
