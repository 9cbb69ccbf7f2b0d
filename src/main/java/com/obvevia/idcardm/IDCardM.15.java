package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.AgencyServiceStore;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.net.AdminRuntimeConfigS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.profile.PlayerProfileStore;
import com.obvevia.idcardm.store.MprkTrashInventoryStore;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1277;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_1928;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_747;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {
	/**
	 * The TAB sets are static and keyed by UUID, so they are shared across instances of this
	 * class.
	 */
	private static final Set<UUID> TAB_HIDDEN_PLAYERS = new HashSet<>();
	private static final Set<UUID> TAB_RPNAME_PLAYERS = new HashSet<>();
	/**
	 * refreshHiddenNametagTeam empties both of these sets before it reapplies tags.
	 */
	private static final Set<UUID> NAMETAG_HIDDEN_PLAYERS = new HashSet<>();
	private static final Set<UUID> NAMETAG_RPNAME_PLAYERS = new HashSet<>();
	private CobblemonBountyState activeCobblemonBounty;
	private PlayerBountyState activePlayerBounty;
	private BombaFireEventState activeBombaFireEvent;
	private MedicIncidentState activeMedicIncident;

    /**
     * When ok is false, status holds the message to show and the summary and lines are not used.
     */
    private record HrListResult(boolean ok, String summary, List<String> lines, String status) {}

    /**
     * The hidden and RP sets are kept disjoint: hiding removes the RP flag, and showing removes
     * both. Showing therefore returns the player to the default tab name, not to the RP name.
     */
    private int setTabNameHidden(class_2168 source, class_3222 target, boolean hidden) {
        if (target == null) return 0;
        if (hidden) {
            TAB_HIDDEN_PLAYERS.add(target.method_5667());
            TAB_RPNAME_PLAYERS.remove(target.method_5667());
        } else {
            TAB_HIDDEN_PLAYERS.remove(target.method_5667());
            TAB_RPNAME_PLAYERS.remove(target.method_5667());
        }
        applyTabNamePreference(target);
        source.method_9226(() -> class_2561.method_43470("[IDCardM] TAB name " + (hidden ? "hidden" : "shown") + " for " + target.method_5477().getString()), false);
        return 1;
    }

    /**
     * This clears the hidden flag so the RP name is not masked, because applyTabNamePreference
     * checks the hidden set first.
     */
    private int setTabNameRp(class_2168 source, class_3222 target) {
        if (target == null) return 0;
        TAB_HIDDEN_PLAYERS.remove(target.method_5667());
        TAB_RPNAME_PLAYERS.add(target.method_5667());
        applyTabNamePreference(target);
        source.method_9226(() -> class_2561.method_43470("[IDCardM] TAB name set to RP for " + target.method_5477().getString()), false);
        return 1;
    }

    /**
     * Precedence is hidden first, then the RP name, then null when the player is in neither set.
     */
    private void applyTabNamePreference(class_3222 player) {
        if (player == null) return;
        if (TAB_HIDDEN_PLAYERS.contains(player.method_5667())) {
            setTabListDisplayNameCompat(player, class_2561.method_43470(" "));
            return;
        }
        if (TAB_RPNAME_PLAYERS.contains(player.method_5667())) {
            // A null profile, a null rpName or a blank rpName all fall back to the name from
            // method_7334(). This means the tab entry is never set to empty text through this
            // branch.
            PlayerProfileStore.ProfileSnapshot profile = PlayerProfileStore.ensurePlayer(player);
            String rpName = profile == null ? "" : profile.rpName();
            String value = rpName == null ? "" : rpName.trim();
            if (value.isBlank()) value = player.method_7334().getName();
            setTabListDisplayNameCompat(player, class_2561.method_43470(value));
            return;
        }
        setTabListDisplayNameCompat(player, null);
    }

    private void setTabListDisplayNameCompat(class_3222 player, class_2561 value) {
        // Resolved reflectively: tries setTabListDisplayName first, then setTabListName.
        try {
            Method legacy = player.getClass().getMethod("setTabListDisplayName", class_2561.class);
            legacy.invoke(player, value);
            return;
        } catch (Exception ignored) {
        }
        try {
            Method modern = player.getClass().getMethod("setTabListName", class_2561.class);
            modern.invoke(player, value);
        } catch (Exception ignored) {
            // No-op: fallback for environments missing both APIs.
        }
    }

    private int setNametagHidden(class_2168 source, class_3222 target, boolean hidden) {
        source.method_9213(class_2561.method_43470("[IDCardM] Nametag command is temporarily disabled."));
        return 0;
    }

    private int setNametagRp(class_2168 source, class_3222 target) {
        source.method_9213(class_2561.method_43470("[IDCardM] Nametag command is temporarily disabled."));
        return 0;
    }

    /**
     * This clears both nametag sets and removes every member from the idcardm_hidden_tag team. It
     * then reapplies each online player's name tag from their profile, passing "" when there is no
     * profile.
     */
    private void refreshHiddenNametagTeam(MinecraftServer server) {
        if (server == null) return;
        class_2995 scoreboard = server.method_3845();
        class_268 team = scoreboard.method_1153("idcardm_hidden_tag");
        NAMETAG_HIDDEN_PLAYERS.clear();
        NAMETAG_RPNAME_PLAYERS.clear();
        if (team != null) {
            // It iterates over a copy of the member list so that removals during the loop do not
            // touch the collection being walked.
            for (String member : new ArrayList<>(team.method_1204())) {
                scoreboard.method_1157(member, team);
            }
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            PlayerProfileStore.ProfileSnapshot profile = PlayerProfileStore.ensurePlayer(player);
            applyNameTag(player, profile == null ? "" : profile.rpName());
        }
    }

    private void sendRuntimeConfigTo(class_3222 target, boolean ok, String status) {
        RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
        // The payload takes its values by position and many neighbouring arguments are booleans.
        // Reordering this list or the constructor would silently swap settings rather than fail to
        // compile. A null status is sent as "".
        ServerPlayNetworking.send(target, new AdminRuntimeConfigS2CPayload(
                ok,
                status == null ? "" : status,
                cfg.replaceNametagWithRpName(),
                cfg.enableWantedOverlay(),
                cfg.autoIssueIdWhenNoJpn(),
                cfg.requireGuidebookForAutoIssue(),
                cfg.enableWelcomePopup(),
                cfg.allowFly(),
                cfg.idleAfkTimeout(),
                cfg.halfHealthOnSpawn(),
                cfg.disableHealingFromFood(),
                cfg.enableBroadcastCooldown(),
                cfg.blockPokemonSpawnNearElection(),
                cfg.enableCobblemonBountyEvents(),
                cfg.enablePlayerBountyEvents(),
                cfg.enableBombaFireEvents(),
                cfg.enableMedicIncidentEvents(),
                cfg.enableWeeklyTaxSeason(),
                cfg.weeklyTaxThresholdLow(),
                cfg.weeklyTaxThresholdMid(),
                cfg.weeklyTaxRateLow(),
                cfg.weeklyTaxRateMid(),
                cfg.weeklyTaxRateHigh(),
                cfg.taxDueDays(),
                cfg.seveneCatalogCsv(),
                buildAdminEventSummary(target.method_51469().method_8503()),
                buildIntegrationSummary()
        ));
    }

    private void applyConfiguredFlightToAll(MinecraftServer server) {
        if (server == null) return;
        for (class_3222 player : server.method_3760().method_14571()) {
            applyConfiguredFlight(player);
        }
    }

    /**
     * Players for whom method_7337() or method_7325() is true are left untouched. field_7479 is
     * forced false only when flight is disallowed. When flight is allowed, only field_7478
     * changes. method_7355() runs in both cases.
     */
    private void applyConfiguredFlight(class_3222 player) {
        if (player == null || player.method_7337() || player.method_7325()) return;
        boolean allowFly = RuntimeConfigStore.snapshot().allowFly();
        player.method_31549().field_7478 = allowFly;
        if (!allowFly) player.method_31549().field_7479 = false;
        player.method_7355();
    }

    private void applyConfiguredNaturalRegeneration(MinecraftServer server) {
        if (server == null) return;
        // The rule is set to the negation of disableHealingFromFood, so it is true when food
        // healing is allowed.
        boolean allowFoodHealing = !RuntimeConfigStore.snapshot().disableHealingFromFood();
        ((class_1928.class_4310) server.method_3767().method_20746(class_1928.field_19395)).method_20758(allowFoodHealing, server);
    }

    private void applyConfiguredIdleAfkTimeout(MinecraftServer server) {
        if (server == null) return;
        // The value is in minutes: 10 when idleAfkTimeout is on, otherwise 0.
        int idleTimeoutMinutes = RuntimeConfigStore.snapshot().idleAfkTimeout() ? 10 : 0;
        server.method_3803(idleTimeoutMinutes);
    }

    private String buildIntegrationSummary() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("Commerce: BSRoleplay " + onOff(FabricLoader.getInstance().isModLoaded("bsroleplay"))
                + " | Spud's Shops " + onOff(FabricLoader.getInstance().isModLoaded("spuds_shops")));
        lines.add("Medical: Medic! " + onOff(FabricLoader.getInstance().isModLoaded("medic"))
                + " | Fire Extinguisher " + onOff(FabricLoader.getInstance().isModLoaded("fire_extinguisher")));
        lines.add("Cosmetic: Accessories " + onOff(FabricLoader.getInstance().isModLoaded("accessories"))
                + " | SimpleHats " + onOff(FabricLoader.getInstance().isModLoaded("simplehats")));
        lines.add("Support: Trinkets " + onOff(FabricLoader.getInstance().isModLoaded("trinkets"))
                + " | Cobblemon " + onOff(FabricLoader.getInstance().isModLoaded("cobblemon")));
        lines.add("Systems: Automobility " + onOff(FabricLoader.getInstance().isModLoaded("automobility"))
                + " | VoiceChat " + onOff(FabricLoader.getInstance().isModLoaded("voicechat")));
        lines.add("Safety: Broadcast cooldown " + onOff(RuntimeConfigStore.snapshot().enableBroadcastCooldown())
                + " | Pokemon-block pilihan raya " + onOff(RuntimeConfigStore.snapshot().blockPokemonSpawnNearElection()));
        lines.add("Currency auto: " + currentPreferredCurrencyItem());
        return String.join("\n", lines);
    }

    private String buildAdminEventSummary(MinecraftServer server) {
        List<String> lines = new ArrayList<>();
        RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
        lines.add("Auto: Cobblemon " + onOff(cfg.enableCobblemonBountyEvents())
                + " | Player " + onOff(cfg.enablePlayerBountyEvents())
                + " | Bomba " + onOff(cfg.enableBombaFireEvents())
                + " | Medic " + onOff(cfg.enableMedicIncidentEvents()));
        lines.add("Cobblemon: " + describeCobblemonBounty(server));
        lines.add("Player: " + describePlayerBounty(server));
        lines.add("Bomba: " + describeBombaFireEvent(server));
        lines.add("Medic: " + describeMedicIncident(server));
        return String.join("\n", lines);
    }

    private String describeCobblemonBounty(MinecraftServer server) {
        if (activeCobblemonBounty == null || server == null) return "IDLE";
        return "ACTIVE " + activeCobblemonBounty.species() + " | left " + eventSecondsLeft(server, activeCobblemonBounty.expireTick()) + "s";
    }

    private String describePlayerBounty(MinecraftServer server) {
        if (activePlayerBounty == null || server == null) return "IDLE";
        String target = activePlayerBounty.targetName() == null ? "-" : activePlayerBounty.targetName();
        return "ACTIVE " + target + " | left " + eventSecondsLeft(server, activePlayerBounty.expireTick()) + "s";
    }

    private String describeBombaFireEvent(MinecraftServer server) {
        if (activeBombaFireEvent == null || server == null) return "IDLE";
        String victim = activeBombaFireEvent.victimName() == null || activeBombaFireEvent.victimName().isBlank()
                ? "-"
                : activeBombaFireEvent.victimName();
        return "ACTIVE victim=" + victim
                + " | cleared " + activeBombaFireEvent.clearedSpots().size() + "/" + activeBombaFireEvent.spots().size()
                + " | left " + eventSecondsLeft(server, activeBombaFireEvent.expireTick()) + "s";
    }

    private String describeMedicIncident(MinecraftServer server) {
        if (activeMedicIncident == null || server == null) return "IDLE";
        String mode = activeMedicIncident.collabWithBomba() ? "COLLAB" : "SOLO";
        return "ACTIVE " + activeMedicIncident.victimName()
                + " | " + mode
                + " | left " + eventSecondsLeft(server, activeMedicIncident.expireTick()) + "s";
    }

    /**
     * This divides the ticks left by 20 and clamps the result at 0 before narrowing to int. For
     * example, 1250 ticks left gives 62, because integer division truncates. An expireTick already
     * passed gives 0.
     */
    private int eventSecondsLeft(MinecraftServer server, long expireTick) {
        if (server == null) return 0;
        return (int) Math.max(0L, (expireTick - server.method_3780()) / 20L);
    }

    private String handleAdminEventControl(class_3222 source, String rawKey) {
        if (source == null) return null;
        MinecraftServer server = source.method_51469().method_8503();
        // Keys are trimmed and lowercased with Locale.ROOT, so matching ignores case and does not
        // depend on the server locale. A null or unknown key returns null, which callers can tell
        // apart from a result message. A null source also returns null.
        String key = rawKey == null ? "" : rawKey.trim().toLowerCase(Locale.ROOT);
        return switch (key) {
            case "stop_cobblemon_bounty" -> stopActiveCobblemonBounty(server) ? "Cobblemon bounty dihentikan." : "Tiada cobblemon bounty aktif.";
            case "stop_player_bounty" -> stopActivePlayerBounty(server) ? "Player bounty dihentikan." : "Tiada player bounty aktif.";
            case "stop_bomba_fire" -> stopActiveBombaFireEvent(server) ? "Event kebakaran BOMBA dihentikan." : "Tiada event kebakaran BOMBA aktif.";
            case "stop_medic_incident" -> stopActiveMedicIncident(server) ? "Insiden Medic dihentikan." : "Tiada insiden Medic aktif.";
            case "stop_all_tracked_events" -> stopAllTrackedEvents(server) ? "Semua tracked event aktif dihentikan." : "Tiada tracked event aktif untuk dihentikan.";
            case "force_clear_glow" -> {
                int cleared = forceClearGlowForAll(server);
                yield "Glow dibersihkan untuk " + cleared + " player online.";
            }
            default -> null;
        };
    }

    private boolean stopActiveCobblemonBounty(MinecraftServer server) {
        if (activeCobblemonBounty == null || server == null) return false;
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            clearBountyPopup(p);
        }
        activeCobblemonBounty = null;
        return true;
    }

    private boolean stopActivePlayerBounty(MinecraftServer server) {
        if (activePlayerBounty == null || server == null) return false;
        // The target is looked up before activePlayerBounty is nulled, because its targetId is no
        // longer reachable afterwards. If the target is offline, the lookup gives null and the
        // quicktime stop and glow sync are skipped.
        class_3222 target = server.method_3760().method_14602(activePlayerBounty.targetId());
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            clearBountyPopup(p);
        }
        activePlayerBounty = null;
        // activePlayerBounty is already null when syncTrackedGlowState(target) runs.
        if (target != null) {
            sendStruggleQuicktimeStop(target);
            syncTrackedGlowState(target);
        }
        return true;
    }

    private boolean stopActiveBombaFireEvent(MinecraftServer server) {
        if (activeBombaFireEvent == null || server == null) return false;
        // The event is kept in a local because the field is nulled before the victim is handled.
        // Only spots that still hold field_17350 are set to field_10124, so other blocks placed
        // there since are kept. If the level cannot be resolved, no blocks are touched, but the
        // event is still cleared.
        BombaFireEventState event = activeBombaFireEvent;
        class_3218 level = resolveBombaFireLevel(server, event.dimensionId());
        if (level != null) {
            for (class_2338 spot : event.spots()) {
                if (spot == null) continue;
                if (level.method_8320(spot).method_27852(class_2246.field_17350)) {
                    level.method_8652(spot, class_2246.field_10124.method_9564(), 3);
                }
            }
        }
        class_3222 victim = event.victimId() == null ? null : server.method_3760().method_14602(event.victimId());
        activeBombaFireEvent = null;
        if (victim != null) {
            victim.method_5646();
            victim.method_20803(0);
            syncTrackedGlowState(victim);
        }
        // A collab medic incident is tied to this fire event and is ended with it. A SOLO incident
        // stays active.
        if (activeMedicIncident != null && activeMedicIncident.collabWithBomba()) {
            clearActiveMedicIncident(server, false, "Event dihentikan admin.");
        }
        return true;
    }

    private boolean stopActiveMedicIncident(MinecraftServer server) {
        if (activeMedicIncident == null || server == null) return false;
        clearActiveMedicIncident(server, false, "Event dihentikan admin.");
        return true;
    }

    /**
     * This uses |= rather than || so that every stop method runs even after an earlier one reports
     * a change. When the Bomba stop also clears a collab medic incident, the medic stop then
     * returns false, but changed is already true.
     */
    private boolean stopAllTrackedEvents(MinecraftServer server) {
        boolean changed = false;
        changed |= stopActiveCobblemonBounty(server);
        changed |= stopActivePlayerBounty(server);
        changed |= stopActiveBombaFireEvent(server);
        changed |= stopActiveMedicIncident(server);
        return changed;
    }

    /**
     * This counts every non-null online player, whether or not they had the glow set before.
     */
    private int forceClearGlowForAll(MinecraftServer server) {
        if (server == null) return 0;
        int count = 0;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null) continue;
            player.method_5834(false);
            count++;
        }
        return count;
    }

    /**
     * The bsroleplay coin is preferred whenever that mod is loaded at call time.
     */
    private String currentPreferredCurrencyItem() {
        return FabricLoader.getInstance().isModLoaded("bsroleplay")
                ? "bsroleplay:copper_coin"
                : "idcardm:bs_coin";
    }

    private String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    private void openMprkStorageMenu(class_3222 requester) {
        if (requester == null) return;
        int slots = 54;
        UUID playerId = requester.method_5667();
        List<class_1799> initial = MprkTrashInventoryStore.toStacks(playerId, 54);
        // Every change to the container saves a copy of each non-empty stack in slot order and
        // drops empty slots. Items therefore shift toward slot 0 after a save. For example, a
        // stack left alone in slot 10 comes back in slot 0 on the next open.
        class_1277 container = new class_1277(54) {
            @Override
            public void method_5431() {
                super.method_5431();
                List<class_1799> snapshot = new ArrayList<>();
                for (int i = 0; i < method_5439(); i++) {
                    class_1799 stack = method_5438(i);
                    if (!stack.method_7960()) snapshot.add(stack.method_7972());
                }
                MprkTrashInventoryStore.fromStacks(playerId, snapshot);
            }
        };
        // Stacks are copied into the container so it never shares stack objects with the list from
        // MprkTrashInventoryStore. The i < 54 bound ignores extra entries if the store returns
        // more than the container holds.
        for (int i = 0; i < initial.size() && i < 54; i++) {
            container.method_5447(i, initial.get(i).method_7972());
        }
        class_3908 provider = new class_747((syncId, inv, p) -> class_1707.method_19247(syncId, inv, container), class_2561.method_43470("MPRK Storan Sampah"));
        requester.method_17355(provider);
        requester.method_7353(class_2561.method_43470("[MPRK] Buka storan khas. Semak item dulu sebelum clear."), true);
    }

    private void sendServiceAgencyStaffList(class_3222 requester, String agency) {
        String normalized = agency == null ? "" : agency.trim().toLowerCase(Locale.ROOT);
        Set<String> members = AgencyPermissionStore.listServiceAgency(normalized);
        Map<String, Integer> ranks = AgencyPermissionStore.listServiceAgencyRanks(normalized);
        Set<String> leaders = AgencyPermissionStore.listServiceAgencyLeaders(normalized);
        requester.method_43496(class_2561.method_43470("[HR] Staff list agency: " + normalized + " total=" + members.size()));
        if (members.isEmpty()) {
            requester.method_43496(class_2561.method_43470("[HR] Tiada staff."));
            return;
        }
        for (String uuid : members) {
            // Members with no stored rank are treated as rank 1.
            int rank = ranks.getOrDefault(uuid, 1);
            boolean leader = leaders.contains(uuid);
            String title = hrRankTitle(normalized, rank);
            requester.method_43496(class_2561.method_43470(formatHrStaffLine(requester.method_51469().method_8503(), uuid, title, rank, leader)));
        }
    }

    /**
     * On failure only the status is shown. On success the status follows the lines only if it is
     * non-blank, so an ok result must carry a non-null status.
     */
    private void sendAnyAgencyPlayerList(class_3222 requester, String agencyRaw) {
        HrListResult result = buildHrListResult(requester.method_51469().method_8503(), agencyRaw);
        if (!result.ok()) {
            requester.method_43496(class_2561.method_43470(result.status()));
            return;
        }
        requester.method_43496(class_2561.method_43470(result.summary()));
        for (String line : result.lines()) {
            requester.method_43496(class_2561.method_43470(line));
        }
        if (!result.status().isBlank()) {
            requester.method_43496(class_2561.method_43470(result.status()));
        }
    }

    private void sendCoreAgencyStaffList(class_3222 requester, String agency) {
        String core = AgencyPermissionStore.normalizeCoreAgency(agency);
        Set<String> members = switch (core) {
            case "jpn" -> AgencyPermissionStore.listJpn();
            case "lhdn" -> AgencyPermissionStore.listLhdn();
            case "sispa" -> AgencyPermissionStore.listSispa();
            case "jpj" -> AgencyPermissionStore.listJpj();
            case "polis" -> AgencyPermissionStore.listPolis();
            case "7e" -> AgencyPermissionStore.listSevenE();
            case "pokemon" -> AgencyPermissionStore.listPokemonLeague();
            // An unrecognised core agency lists no members and reports "Tiada staff".
            default -> Set.of();
        };
        Map<String, Integer> ranks = AgencyPermissionStore.listCoreAgencyRanks(core);
        Set<String> leaders = AgencyPermissionStore.listCoreAgencyLeaders(core);
        requester.method_43496(class_2561.method_43470("[HR] " + core.toUpperCase(Locale.ROOT) + " list total=" + members.size()));
        if (members.isEmpty()) {
            requester.method_43496(class_2561.method_43470("[HR] Tiada staff."));
            return;
        }
        for (String id : members) {
            int rank = ranks.getOrDefault(id, 1);
            boolean leader = leaders.contains(id);
            String title = hrRankTitle(core, rank);
            requester.method_43496(class_2561.method_43470(formatHrStaffLine(requester.method_51469().method_8503(), id, title, rank, leader)));
        }
    }

    /**
     * Core agency names take priority. Only a blank core result falls back to AgencyServiceStore's
     * normalisation of the raw input.
     */
    private String normalizeManagedAgency(String raw) {
        String core = AgencyPermissionStore.normalizeCoreAgency(raw);
        if (!core.isBlank()) return core;
        return AgencyServiceStore.normalizeAgency(raw);
    }

}
