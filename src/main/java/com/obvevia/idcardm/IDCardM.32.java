package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Holds at most one fire event and one medic incident at a time. The next-tick fields stay -1
 * until the first tick schedules them.
 */
public class IDCardM implements ModInitializer {

    private long nextBombaFireEventTick = -1L;

    private long nextMedicSoloEventTick = -1L;

    private BombaFireEventState activeBombaFireEvent;

    private MedicIncidentState activeMedicIncident;

    private void tickBombaFireEvents(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.method_3780();
        RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
        if (nextBombaFireEventTick < 0L) {
            // A negative value means nothing is scheduled yet. The first event is 10800 to 18000
            // ticks away, 9 to 15 minutes.
            nextBombaFireEventTick = now + (long)randomBetween(10800, 18000);
        }
        if (activeBombaFireEvent != null) {
            tickActiveBombaFireEvent(server, now);
            // The tick above can complete or expire the event and null it, so the field is checked
            // again before the timeout.
            if (activeBombaFireEvent != null && now >= activeBombaFireEvent.expireTick()) {
                expireBombaFireEvent(server);
            }
        }
        // Turning events off stops any running one and pushes the next start a full interval away,
        // so re-enabling does not start one at once.
        if (!cfg.enableBombaFireEvents()) {
            this.stopActiveBombaFireEvent(server);
            nextBombaFireEventTick = now + (long)randomBetween(10800, 18000);
        } else if (activeBombaFireEvent == null && now >= nextBombaFireEventTick) {
            boolean started = this.startBombaFireEvent(server);
            // A failed start (no on-duty BOMBA, no crowd centre or no fire spots) retries after
            // 2400 ticks instead of a full interval. That is 2 minutes at the 20 ticks per second
            // used for durations.
            nextBombaFireEventTick = now + (long)(started ? randomBetween(10800, 18000) : 2400);
        }
    }

    private boolean startBombaFireEvent(MinecraftServer server) {
        if (server == null || activeBombaFireEvent != null) {
            return false;
        }
        if (!hasAnyOnDutyBomba(server)) {
            return false;
        }
        class_3222 center = this.selectCrowdCenterPlayer(server);
        if (center == null) {
            return false;
        }
        if (!(center.method_37908() instanceof class_3218 level)) {
            return false;
        }
        List<class_2338> spots = this.generateFireSpots(level, center.method_24515(), 18, 6);
        if (spots.isEmpty()) {
            return false;
        }
        class_3222 victim = this.selectNearestFireVictim(server, center, spots);
        UUID victimId = victim == null ? null : victim.method_5667();
        String victimName = victim == null ? "" : victim.method_5477().getString();
        // 75 seconds: 75 * 20 = 1500 ticks.
        long expireTick = server.method_3780() + (long)75L * 20L;
        // victimResolved starts true when no victim was found. The state is assigned before
        // syncTrackedGlowState so the sync sees the new event.
        this.activeBombaFireEvent = new BombaFireEventState(level.method_27983().method_29177().toString(), expireTick, List.copyOf(spots), new HashSet<class_2338>(), victimId, victimName, victim == null, 0L);
        if (victim != null) {
            this.syncTrackedGlowState(victim);
            victim.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA] Anda terkena kebakaran RP. Tunggu bantuan BOMBA."));
        }
        // The medic side joins only when the fire_extinguisher mod is loaded and a medic is on
        // duty. The incident shares the fire event's expireTick.
        if (victim != null && this.hasAnyOnDutyMedic(server) && FabricLoader.getInstance().isModLoaded("fire_extinguisher")) {
            this.startMedicIncident(server, victim, true, expireTick);
        }
        // Normally 75, from the 1500 ticks just set.
        int sec = (int)Math.max(0L, (expireTick - server.method_3780()) / 20L);
        String dim = center.method_51469().method_27983().method_29177().toString();
        String loc = "X:" + center.method_31477() + " Y:" + center.method_31478() + " Z:" + center.method_31479() + " @" + dim;
        String mapHint = "Map hint: x=" + center.method_31477() + ", z=" + center.method_31479();
        String xaeroHint = this.buildXaeroWaypointToken("BOMBA_FIRE", center.method_24515(), dim);
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            if (this.isOnDutyBomba(p)) {
                p.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)("[BOMBA][EVENT] Kebakaran bandar dikesan dekat crowd (" + loc + "). " + mapHint + ". " + xaeroHint + ". Padam api & selamatkan mangsa.")));
                continue;
            }
            p.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA][EVENT] Kebakaran RP berlaku berhampiran bandar. Jauhi kawasan."));
        }
        this.pushAgencyInbox(server, "bomba", "[BOMBA][EVENT] Lokasi Kebakaran", "Dispatch: " + loc + " | " + mapHint + " | " + xaeroHint + " | tempoh=" + sec + "s");
        if (victim != null) {
            String medicXaero = this.buildXaeroWaypointToken("MEDIC_FIRE_VICTIM", victim.method_24515(), dim);
            // loc and mapHint here are still the crowd centre's. Only the waypoint token uses the
            // victim's own position.
            this.pushAgencyInbox(server, "medic", "[MEDIC][EVENT] Lokasi Mangsa Kebakaran", "Mangsa: " + victimName + " | lokasi=" + loc + " | " + mapHint + " | " + medicXaero);
        }
        AuditLogger.log("bomba_fire_event_start", "SYSTEM", (String)center.method_5477().getString(), (String)("spots=" + spots.size() + ";victim=" + victimName + ";duration_sec=" + sec));
        return true;
    }

    private void tickActiveBombaFireEvent(MinecraftServer server, long nowTick) {
        if (server == null || activeBombaFireEvent == null) {
            return;
        }
        class_3218 level = this.resolveBombaFireLevel(server, activeBombaFireEvent.dimensionId());
        if (level == null) {
            this.expireBombaFireEvent(server);
            return;
        }
        HashSet<class_2338> cleared = new HashSet<class_2338>(activeBombaFireEvent.clearedSpots());
        for (class_2338 spot : activeBombaFireEvent.spots()) {
            // A spot that no longer holds live fire counts as cleared, however it went out. Spots
            // already cleared are not checked again.
            if (spot == null || cleared.contains(spot) || this.isLiveFireSpot(level, spot)) continue;
            cleared.add(spot);
        }
        activeBombaFireEvent = activeBombaFireEvent.withCleared(cleared);
        UUID victimId = activeBombaFireEvent.victimId();
        // This runs at most every 40 ticks. A victim who is no longer online is marked resolved,
        // so they cannot hold the event open.
        if (victimId != null && !activeBombaFireEvent.victimResolved() && nowTick - activeBombaFireEvent.lastVictimRefreshTick() >= 40L) {
            class_3222 victim = server.method_3760().method_14602(victimId);
            if (victim != null) {
                activeBombaFireEvent = activeBombaFireEvent.withVictimRefresh(nowTick);
            } else {
                activeBombaFireEvent = activeBombaFireEvent.withVictimResolved(true);
            }
        }
        // Completion from the tick has no finisher, so no allowance is granted.
        if (activeBombaFireEvent.isCleared()) {
            this.completeBombaFireEvent(server);
        }
    }

    private void completeBombaFireEvent(MinecraftServer server) {
        this.completeBombaFireEvent(server, null);
    }

    private void completeBombaFireEvent(MinecraftServer server, class_3222 finisher) {
        if (activeBombaFireEvent == null || server == null) {
            return;
        }
        if (finisher != null && this.isOnDutyBomba(finisher)) {
            this.grantEventAllowance(finisher, "bomba", 18, 1, "[BOMBA][ELAUN] Bonus event kebakaran diterima.");
        }
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            p.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA][EVENT] Kebakaran RP telah diselesaikan. Terima kasih anggota BOMBA."));
        }
        // The audit line reads activeBombaFireEvent, so it has to run before
        // clearBombaVictimVisual, which nulls the event whenever there is a victim.
        AuditLogger.log("bomba_fire_event_complete", "SYSTEM", (String)activeBombaFireEvent.victimName(), (String)("cleared=" + activeBombaFireEvent.clearedSpots().size() + "/" + activeBombaFireEvent.spots().size() + ";victim_resolved=" + activeBombaFireEvent.victimResolved()));
        this.clearBombaVictimVisual(server);
        activeBombaFireEvent = null;
    }

    private void expireBombaFireEvent(MinecraftServer server) {
        if (activeBombaFireEvent == null || server == null) {
            return;
        }
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            p.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA][EVENT] Kebakaran RP tamat (timeout). Optional sahaja, tiada penalti."));
        }
        AuditLogger.log("bomba_fire_event_expire", "SYSTEM", (String)activeBombaFireEvent.victimName(), (String)("cleared=" + activeBombaFireEvent.clearedSpots().size() + "/" + activeBombaFireEvent.spots().size() + ";victim_resolved=" + activeBombaFireEvent.victimResolved()));
        this.clearBombaVictimVisual(server);
        activeBombaFireEvent = null;
    }

    private void clearBombaVictimVisual(MinecraftServer server) {
        if (server == null || activeBombaFireEvent == null) {
            return;
        }
        UUID victimId = activeBombaFireEvent.victimId();
        if (victimId == null) {
            return;
        }
        class_3222 victim = server.method_3760().method_14602(victimId);
        // The event is nulled before syncTrackedGlowState runs. This mirrors startBombaFireEvent,
        // which sets the state before its own sync, so keep that order. With no victim the method
        // returns early, and the caller's own null assignment ends the event.
        activeBombaFireEvent = null;
        if (victim != null) {
            this.syncTrackedGlowState(victim);
        }
    }

    /**
     * Anything that is not an active spot returns field_5811. Non-BOMBA players and players
     * without an extinguisher get a message and field_5814.
     */
    private class_1269 handleBombaFireBlockUse(class_3222 player, class_1937 world, class_2338 pos) {
        if (player == null || world == null || pos == null || activeBombaFireEvent == null) {
            return class_1269.field_5811;
        }
        if (!this.isActiveBombaFireSpot(world, pos)) {
            return class_1269.field_5811;
        }
        if (!this.isOnDutyBomba(player)) {
            player.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA] Hanya anggota BOMBA on-duty boleh padam api event ini."));
            return class_1269.field_5814;
        }
        if (!this.isHoldingFireExtinguisher(player)) {
            player.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA] Gunakan item Fire Extinguisher untuk padam api event."));
            return class_1269.field_5814;
        }
        // With world.field_9236 set, the use is accepted without touching the block or the event
        // state.
        if (world.field_9236) {
            return class_1269.field_5812;
        }
        // Only a class_2246.field_17350 block is replaced, but the spot is recorded as cleared
        // either way.
        if (world.method_8320(pos).method_27852(class_2246.field_17350)) {
            world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
        }
        HashSet<class_2338> cleared = new HashSet<class_2338>(activeBombaFireEvent.clearedSpots());
        cleared.add(pos.method_10062());
        this.activeBombaFireEvent = this.activeBombaFireEvent.withCleared(cleared);
        this.recordDailyDutyAction(player, "bomba", "fire_event_action");
        player.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)("[BOMBA][EVENT] Api berjaya dipadam (" + cleared.size() + "/" + this.activeBombaFireEvent.spots().size() + ").")));
        if (this.activeBombaFireEvent.isCleared()) {
            this.completeBombaFireEvent(player.method_51469().method_8503(), player);
        }
        return class_1269.field_5812;
    }

    /**
     * Returns true whenever target is the fire victim, whether the rescue is refused or not, and
     * false otherwise. Callers can tell from this that the interaction belonged to the event.
     */
    private boolean tryResolveBombaFireVictim(class_3222 rescuer, class_3222 target) {
        if (rescuer == null || target == null || activeBombaFireEvent == null) {
            return false;
        }
        UUID victimId = activeBombaFireEvent.victimId();
        if (victimId == null || !victimId.equals(target.method_5667())) {
            return false;
        }

        // While a collab medic incident for this victim is unresolved, BOMBA cannot rescue. The
        // medic heal resolves both.
        if (activeMedicIncident != null && activeMedicIncident.collabWithBomba() && !activeMedicIncident.resolved() && victimId.equals(activeMedicIncident.victimId())) {
            rescuer.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA][EVENT] Mangsa cedera. Medic perlu rawat guna tablet heal."));
            return true;
        }
        if (!this.isOnDutyBomba(rescuer)) {
            rescuer.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA] Hanya BOMBA on-duty boleh selamatkan mangsa kebakaran."));
            return true;
        }
        target.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)("[BOMBA][EVENT] Anda berjaya diselamatkan oleh " + rescuer.method_5477().getString() + ".")));
        rescuer.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA][EVENT] Mangsa berjaya diselamatkan."));
        this.recordDailyDutyAction(rescuer, "bomba", "fire_rescue_action");
        this.activeBombaFireEvent = this.activeBombaFireEvent.withVictimResolved(true);
        this.syncTrackedGlowState(target);
        if (activeBombaFireEvent.isCleared()) {
            this.completeBombaFireEvent(rescuer.method_51469().method_8503(), rescuer);
        }
        return true;
    }

    /**
     * Same return rule as tryResolveBombaFireVictim: true once the target is the incident victim,
     * even when the medic is refused.
     */
    private boolean tryResolveMedicIncidentByInteract(class_3222 medic, class_3222 target) {
        if (medic == null || target == null || activeMedicIncident == null) {
            return false;
        }
        if (!target.method_5667().equals(activeMedicIncident.victimId())) {
            return false;
        }
        if (!this.isOnDutyMedic(medic)) {
            medic.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[MEDIC] Hanya Medic on-duty boleh selesaikan rawatan event."));
            return true;
        }
        this.resolveMedicIncidentFromHeal(medic, target);
        return true;
    }

    private boolean hasAnyOnDutyBomba(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null || !this.isOnDutyBomba(player)) continue;
            return true;
        }
        return false;
    }

    /**
     * Needs both the agency permission and an open shift; either one alone is not enough.
     */
    private boolean isOnDutyBomba(class_3222 player) {
        return player != null && AgencyPermissionStore.canUseServiceAgency((class_3222)player, (String)"bomba") && ShiftStore.isOnShift((String)player.method_5667().toString(), (String)"bomba");
    }

    private void tickMedicEvents(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.method_3780();
        RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
        if (nextMedicSoloEventTick < 0L) {
            // 8400 to 14400 ticks is 7 to 12 minutes. Failed starts retry after 2400.
            nextMedicSoloEventTick = now + (long)randomBetween(8400, 14400);
        }
        if (activeMedicIncident != null) {
            this.tickActiveMedicIncident(server, now);
        }
        if (!cfg.enableMedicIncidentEvents()) {
            this.stopActiveMedicIncident(server);
            nextMedicSoloEventTick = now + (long)randomBetween(8400, 14400);
        } else if (activeMedicIncident == null && now >= nextMedicSoloEventTick && this.hasAnyOnDutyMedic(server) && !this.hasAnyOnDutyBomba(server)) {
            boolean started = this.startMedicSoloIncident(server);
            nextMedicSoloEventTick = now + (long)(started ? randomBetween(8400, 14400) : 2400);
        }
    }

    private boolean startMedicSoloIncident(MinecraftServer server) {
        if (server == null || activeMedicIncident != null) {
            return false;
        }
        class_3222 center = this.selectCrowdCenterPlayer(server);
        if (center == null) {
            return false;
        }
        class_3222 victim = this.selectNearestMedicVictim(server, center, false);
        if (victim == null) {
            return false;
        }
        long expire = server.method_3780() + (long)75L * 20L;
        return this.startMedicIncident(server, victim, false, expire);
    }

    /**
     * This assigns a new incident without looking at an existing one. startMedicSoloIncident
     * checks first, but the collab call from startBombaFireEvent does not.
     */
    private boolean startMedicIncident(MinecraftServer server, class_3222 victim, boolean collabWithBomba, long expireTick) {
        if (server == null || victim == null) {
            return false;
        }
        this.activeMedicIncident = new MedicIncidentState(victim.method_5667(), victim.method_5477().getString(), collabWithBomba, expireTick, false, 0L);
        this.syncTrackedGlowState(victim);
        String mode = collabWithBomba ? "COLLAB BOMBA+MEDIC" : "MEDIC SOLO";
        String dim = victim.method_51469().method_27983().method_29177().toString();
        String loc = "X:" + victim.method_31477() + " Y:" + victim.method_31478() + " Z:" + victim.method_31479() + " @" + dim;
        String mapHint = "Map hint: x=" + victim.method_31477() + ", z=" + victim.method_31479();
        String xaeroHint = this.buildXaeroWaypointToken("MEDIC_INCIDENT", victim.method_24515(), dim);
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            if (this.isOnDutyMedic(p)) {
                p.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)("[MEDIC][EVENT][" + mode + "] Mangsa: " + victim.method_5477().getString() + " | lokasi " + loc + " | " + mapHint + " | " + xaeroHint + " | Rawat guna tablet (Heal Full) ATAU right-click mangsa.")));
                continue;
            }
            // Apart from on-duty medics, only the victim is told.
            if (!p.method_5667().equals(victim.method_5667())) continue;
            p.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[MEDIC][EVENT] Anda demam/cedera ringan. Tunggu rawatan medic."));
        }
        this.pushAgencyInbox(server, "medic", "[MEDIC][EVENT] Dispatch Rawatan", "Mode=" + mode + " | mangsa=" + victim.method_5477().getString() + " | lokasi=" + loc + " | " + mapHint + " | " + xaeroHint);
        AuditLogger.log("medic_event_start", collabWithBomba ? "BOMBA_COLLAB" : "MEDIC_SOLO", (String)victim.method_5477().getString(), (String)("duration_sec=" + Math.max(0L, (expireTick - server.method_3780()) / 20L)));
        return true;
    }

    /**
     * Builds "XaeroWP[LABEL|a|b|c|dim]" from method_10263, method_10264 and method_10260 in that
     * order. A blank label or null pos gives "", which callers concatenate unchanged. A null
     * dimensionId becomes minecraft:overworld.
     */
    private String buildXaeroWaypointToken(String label, class_2338 pos, String dimensionId) {
        if (label == null || label.isBlank() || pos == null) {
            return "";
        }
        // For example, " medic fire " becomes "MEDIC_FIRE". Locale.ROOT keeps the upper-casing
        // independent of the server's default locale.
        String safeLabel = label.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        String dim = dimensionId == null ? "minecraft:overworld" : dimensionId.trim();
        return "XaeroWP[" + safeLabel + "|" + pos.method_10263() + "|" + pos.method_10264() + "|" + pos.method_10260() + "|" + dim + "]";
    }

    private void tickActiveMedicIncident(MinecraftServer server, long nowTick) {
        if (server == null || activeMedicIncident == null) {
            return;
        }
        // The order matters. An offline victim ends the incident as a failure even if it was
        // already resolved. Resolution is checked next, and the timeout last.
        class_3222 victim = server.method_3760().method_14602(activeMedicIncident.victimId());
        if (victim == null) {
            this.clearActiveMedicIncident(server, false, "Mangsa offline.");
            return;
        }
        if (activeMedicIncident.resolved()) {
            this.clearActiveMedicIncident(server, true, "Mangsa selesai dirawat.");
            return;
        }
        if (nowTick >= activeMedicIncident.expireTick()) {
            this.clearActiveMedicIncident(server, false, "Masa rawatan tamat.");
            return;
        }
        if (nowTick - activeMedicIncident.lastRefreshTick() >= 40L) {
            this.activeMedicIncident = this.activeMedicIncident.withRefresh(nowTick);
        }
    }

    private void resolveMedicIncidentFromHeal(class_3222 medic, class_3222 target) {
        if (medic == null || target == null || activeMedicIncident == null) {
            return;
        }
        if (!target.method_5667().equals(activeMedicIncident.victimId())) {
            return;
        }
        if (!this.isOnDutyMedic(medic)) {
            medic.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[MEDIC] Hanya Medic on-duty boleh selesaikan rawatan event."));
            return;
        }
        // The old incident is kept so collabWithBomba can be read after the field is replaced.
        MedicIncidentState incident = activeMedicIncident;
        // The incident stays active but resolved. The next tickActiveMedicIncident clears it as a
        // success.
        this.activeMedicIncident = incident.withResolved(true);
        target.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)("[MEDIC][EVENT] Anda telah dirawat oleh " + medic.method_5477().getString() + ".")));
        medic.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[MEDIC][EVENT] Rawatan event berjaya diselesaikan."));
        this.recordDailyDutyAction(medic, "medic", "heal_action");
        this.grantEventAllowance(medic, "medic", 16, 1, "[MEDIC][ELAUN] Bonus rawatan event diterima.");
        // This only sets the fire victim flag. The fire event completes on its next tick, with no
        // finisher and so no allowance.
        if (this.activeBombaFireEvent != null && incident.collabWithBomba() && this.activeBombaFireEvent.victimId() != null && this.activeBombaFireEvent.victimId().equals(target.method_5667())) {
            this.activeBombaFireEvent = this.activeBombaFireEvent.withVictimResolved(true);
        }
        this.syncTrackedGlowState(target);
    }

    private void clearActiveMedicIncident(MinecraftServer server, boolean success, String reason) {
        if (server == null || activeMedicIncident == null) {
            return;
        }
        MedicIncidentState incident = activeMedicIncident;
        class_3222 victim = server.method_3760().method_14602(incident.victimId());
        // Nulled before syncing the victim's glow, as in clearBombaVictimVisual.
        activeMedicIncident = null;
        if (victim != null) {
            this.syncTrackedGlowState(victim);
        }
        // A null reason is logged as "".
        AuditLogger.log("medic_event_end", success ? "success" : "fail", (String)incident.victimName(), (String)(reason == null ? "" : reason));
    }

    private boolean hasAnyOnDutyMedic(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null || !this.isOnDutyMedic(player)) continue;
            return true;
        }
        return false;
    }

    private boolean isOnDutyMedic(class_3222 player) {
        return player != null && AgencyPermissionStore.canUseServiceAgency((class_3222)player, (String)"medic") && ShiftStore.isOnShift((String)player.method_5667().toString(), (String)"medic");
    }

    private class_3222 selectNearestMedicVictim(MinecraftServer server, class_3222 center, boolean allowWhenBombaOnDuty) {
        if (server == null || center == null) {
            return null;
        }
        class_3222 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_3222 p : server.method_3760().method_14571()) {
            // Skips the centre player, players in another world and on-duty medics. On-duty BOMBA
            // are skipped too unless allowWhenBombaOnDuty is set.
            if (p == null || p.method_5667().equals(center.method_5667()) || p.method_37908() != center.method_37908() || this.isOnDutyMedic(p) || !allowWhenBombaOnDuty && this.isOnDutyBomba(p)) continue;
            double dist = center.method_5858((net.minecraft.class_1297)p);
            // The strict comparison keeps the first player found on equal distance. The result is
            // null when nobody qualifies.
            if (dist >= bestDist) continue;
            bestDist = dist;
            best = p;
        }
        return best;
    }

    private boolean isHoldingFireExtinguisher(class_3222 player) {
        if (player == null) {
            return false;
        }
        // Without the fire_extinguisher mod this is always true, so on-duty BOMBA can clear spots
        // holding anything or nothing.
        if (!FabricLoader.getInstance().isModLoaded("fire_extinguisher")) {
            return true;
        }
        return this.isExtinguisherStack(player.method_6047()) || this.isExtinguisherStack(player.method_6079());
    }

    /**
     * The with-methods copy every other field and turn a null victimName into "".
     */
    private record MedicIncidentState(UUID victimId, String victimName, boolean collabWithBomba, long expireTick, boolean resolved, long lastRefreshTick) {
        private MedicIncidentState withResolved(boolean value) {
            return new MedicIncidentState(this.victimId, this.victimName == null ? "" : this.victimName, this.collabWithBomba, this.expireTick, value, this.lastRefreshTick);
        }

        private MedicIncidentState withRefresh(long tick) {
            return new MedicIncidentState(this.victimId, this.victimName == null ? "" : this.victimName, this.collabWithBomba, this.expireTick, this.resolved, tick);
        }
    }

}
