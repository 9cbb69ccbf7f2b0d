package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.store.TaxSeasonStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3922;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point that also holds the live event state. At most one Cobblemon bounty, one player
 * bounty and one fire event exist at a time, and each field is null when none is running.
 */
public class IDCardM implements ModInitializer {
	private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM");
	private static final UUID PLAYER_BOUNTY_SYSTEM_HUNTER_ID = new UUID(0L, 0L);
	private static final List<String> COBBLEMON_BOUNTY_SPECIES = List.of(
			"pikachu",
			"charizard",
			"garchomp",
			"gengar",
			"dragonite",
			"lucario",
			"gardevoir",
			"greninja",
			"tyranitar",
			"metagross",
			"salamence",
			"snorlax"
	);
	private int taxSeasonTick = 0;
	private CobblemonBountyState activeCobblemonBounty;
	private PlayerBountyState activePlayerBounty;
	private BombaFireEventState activeBombaFireEvent;
	/**
	 * Entries are never removed here. An entry counts as expired once its tick is no longer after
	 * the current tick.
	 */
	private final Map<UUID, Long> playerBountyTargetCooldownUntilTick = new HashMap<>();
	public static final class_1792 BS_COIN = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "bs_coin"),
			new class_1792(new class_1792.class_1793().method_7889(64))
	);
	public static final class_1792 HUNTER_PASS = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "bounty_rope"),
			new class_1792(new class_1792.class_1793().method_7889(5))
	);
	public static final class_1792 DRAG_ROPE = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "drag_rope"),
			new class_1792(new class_1792.class_1793().method_7889(1).method_7895(64))
	);

	private record CobblemonBountyState(UUID hunterId, String hunterName, String species, long expireTick) {
	}

	private boolean isExtinguisherStack(class_1799 stack) {
		if (stack == null || stack.method_7960()) {
			return false;
		}
		String id = class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase(Locale.ROOT);
		return id.contains("extinguisher");
	}

	private void grantEventAllowance(class_3222 player, String agency, int copper, int gold, String message) {
		if (player == null) {
			return;
		}
		String normalized = ShiftStore.normalizeAgency(agency);
		// The allowance goes only to players on shift in the normalized agency. A blank agency
		// pays nothing.
		if (normalized.isBlank() || !ShiftStore.isOnShift(player.method_5667().toString(), normalized)) {
			return;
		}
		// Negative amounts are clamped to zero before paying and before the message.
		int safeCopper = Math.max(0, copper);
		int safeGold = Math.max(0, gold);
		if (FabricLoader.getInstance().isModLoaded("bsroleplay")) {
			if (safeGold > 0) {
				giveShopItem(player, "bsroleplay:gold_coin", safeGold);
			}
			if (safeCopper > 0) {
				giveShopItem(player, "bsroleplay:copper_coin", safeCopper);
			}
		} else {
			// Without bsroleplay the allowance is paid in BS coins, one gold counting as ten copper
			player.method_31548().method_7394(new class_1799(BS_COIN, Math.max(1, safeCopper + (safeGold * 10))));
		}
		// The message is sent only when non-blank. The gold part appears only when gold is above
		// zero.
		if (message != null && !message.isBlank()) {
			player.method_43496(class_2561.method_43470(message + " +" + safeCopper + " copper" + (safeGold > 0 ? " +" + safeGold + " gold" : "")));
		}
	}

	// Picks the player with the most neighbours nearby, ties broken by the closest neighbour
	private class_3222 selectCrowdCenterPlayer(MinecraftServer server) {
		if (server == null) {
			return null;
		}
		class_3222 best = null;
		int bestNearby = -1;
		double bestNearestDist = Double.MAX_VALUE;
		for (class_3222 candidate : server.method_3760().method_14571()) {
			if (candidate == null) {
				continue;
			}
			int nearby = countNearbyPlayers(candidate, server);
			double nearest = nearestNeighborDistanceSqr(candidate, server);
			// Strictly better scores replace the best, so the earliest player in the list wins a
			// full tie.
			if (nearby > bestNearby || (nearby == bestNearby && nearest < bestNearestDist)) {
				best = candidate;
				bestNearby = nearby;
				bestNearestDist = nearest;
			}
		}
		return best;
	}

	private List<class_2338> generateFireSpots(class_3218 world, class_2338 center, int radius, int count) {
		List<class_2338> spots = new ArrayList<>();
		if (world == null || center == null || count <= 0) {
			return spots;
		}
		// Tries at least 16 columns, or 12 per wanted spot (count 3 gives 36 tries). The result
		// can hold fewer spots than count.
		int attempts = Math.max(16, count * 12);
		for (int i = 0; i < attempts && spots.size() < count; i++) {
			int dx = randomBetween(-radius, radius);
			int dz = randomBetween(-radius, radius);
			class_2338 base = center.method_10069(dx, 0, dz);
			int y = world.method_8624(class_2902.class_2903.field_13203, base.method_10263(), base.method_10260());
			class_2338 spot = new class_2338(base.method_10263(), y, base.method_10260());
			class_2338 below = spot.method_10074();
			// A column is skipped when the checks on the spot or the block below fail, or when the
			// spot was already chosen.
			if (!world.method_8320(spot).method_45474() || world.method_8320(below).method_26215() || spots.contains(spot)) {
				continue;
			}
			world.method_8652(spot, class_2246.field_17350.method_9564().method_11657(class_3922.field_17352, true), 3);
			// Spots are stored in the same form isActiveBombaFireSpot looks them up with, so
			// membership checks match.
			spots.add(spot.method_10062());
		}
		return spots;
	}

	private class_3222 selectNearestFireVictim(MinecraftServer server, class_3222 center, List<class_2338> spots) {
		if (server == null || center == null || spots == null || spots.isEmpty()) {
			return null;
		}
		class_3222 best = null;
		double bestDist = Double.MAX_VALUE;
		// Distance is measured to the centre of the first spot only, not to the nearest spot.
		class_2338 first = spots.get(0);
		for (class_3222 p : server.method_3760().method_14571()) {
			// The crowd centre, on-duty bomba players and players in another world are never
			// chosen.
			if (p == null || p.method_5667().equals(center.method_5667()) || isOnDutyBomba(p) || p.method_37908() != center.method_37908()) {
				continue;
			}
			double dist = p.method_5649(first.method_10263() + 0.5, first.method_10264() + 0.5, first.method_10260() + 0.5);
			if (dist < bestDist) {
				bestDist = dist;
				best = p;
			}
		}
		return best;
	}

	private class_3218 resolveBombaFireLevel(MinecraftServer server, String dimensionId) {
		if (server == null || dimensionId == null || dimensionId.isBlank()) {
			return null;
		}
		class_2960 rid = class_2960.method_12829(dimensionId);
		if (rid == null) {
			return null;
		}
		return server.method_3847(class_5321.method_29179(class_7924.field_41223, rid));
	}

	private boolean isActiveBombaFireSpot(class_1937 world, class_2338 pos) {
		if (world == null || pos == null || activeBombaFireEvent == null) {
			return false;
		}
		if (!(world instanceof class_3218 serverLevel)) {
			return false;
		}
		// The dimension is compared by its id string, which must match the form stored in
		// dimensionId.
		String dim = serverLevel.method_27983().method_29177().toString();
		if (!dim.equals(activeBombaFireEvent.dimensionId())) {
			return false;
		}
		// A spot stays active only while it is listed and not yet in clearedSpots.
		return activeBombaFireEvent.spots().contains(pos.method_10062()) && !activeBombaFireEvent.clearedSpots().contains(pos.method_10062());
	}

	private boolean isLiveFireSpot(class_3218 world, class_2338 pos) {
		if (world == null || pos == null) {
			return false;
		}
		class_2680 state = world.method_8320(pos);
		// The property-present check comes before reading the property's value.
		return state.method_27852(class_2246.field_17350) && state.method_28498(class_3922.field_17352) && state.method_11654(class_3922.field_17352);
	}

	private void tickWeeklyTaxSeason(MinecraftServer server) {
		if (server == null) {
			return;
		}
		taxSeasonTick++;
		// Seasonal processing runs only on every 600th call. The store decides whether anything is
		// actually due.
		if (taxSeasonTick < 600) {
			return;
		}
		taxSeasonTick = 0;
		processWeeklyTaxNow(server, false);
	}

	private void processWeeklyTaxNow(MinecraftServer server, boolean forced) {
		if (server == null) {
			return;
		}
		RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
		// One config snapshot and today's system date are used for the whole batch.
		List<TaxSeasonStore.TaxNotice> notices = TaxSeasonStore.processWeeklySeason(LocalDate.now(), cfg);
		if (notices.isEmpty()) {
			if (forced) {
				LOGGER.info("[TAX] process_now called but no 3-day rollover/new bills.");
			}
			return;
		}
		for (TaxSeasonStore.TaxNotice notice : notices) {
			UUID playerId;
			try {
				// Notices with an unparseable player id are skipped, and so are notices for
				// offline players.
				playerId = UUID.fromString(notice.playerId());
			} catch (Exception ignored) {
				continue;
			}
			class_3222 player = server.method_3760().method_14602(playerId);
			if (player == null) {
				continue;
			}
			player.method_43496(class_2561.method_43470("[TAX] Musim cukai mingguan dibuka."));
			player.method_43496(class_2561.method_43470("[TAX] Tunggakan baru: " + formatCopperValue(notice.outstandingCopper()) + " | Due: " + notice.dueDate()));
			player.method_43496(class_2561.method_43470("[TAX] Bayar: /idcardm tax pay [amount]"));
		}
	}

	private void pushTaxStatusReminder(class_3222 player) {
		if (player == null) {
			return;
		}
		TaxSeasonStore.TaxStatus status = TaxSeasonStore.status(player.method_5667(), LocalDate.now());
		if (status.outstandingCopper() <= 0L) {
			return;
		}
		player.method_43496(class_2561.method_43470("[TAX] Anda ada tunggakan: " + formatCopperValue(status.outstandingCopper()) + " | Due: " + status.dueDate() + (status.overdue() ? " | OVERDUE " + status.overdueDays() + " hari" : "")));
		player.method_43496(class_2561.method_43470("[TAX] Semak: /idcardm tax status | Bayar: /idcardm tax pay"));
	}

	// Splits a copper amount into netherite (1000), amethyst (100), gold (10) and copper units
	private String formatCopperValue(long copperValue) {
		// Negative values show as zero. For example, 1234 gives "1 netherite 2 amethyst 3 gold 4
		// copper (1234c)", 50 gives "5 gold (50c)" and 0 gives "0 copper (0c)".
		long value = Math.max(0L, copperValue);
		long netherite = value / 1000L;
		value %= 1000L;
		long amethyst = value / 100L;
		value %= 100L;
		long gold = value / 10L;
		long copper = value % 10L;
		StringBuilder sb = new StringBuilder();
		if (netherite > 0L) sb.append(netherite).append(" netherite ");
		if (amethyst > 0L) sb.append(amethyst).append(" amethyst ");
		if (gold > 0L) sb.append(gold).append(" gold ");
		// Copper is printed when it is non-zero or when nothing else was printed, so the text is
		// never empty.
		if (copper > 0L || sb.isEmpty()) sb.append(copper).append(" copper");
		return sb.toString().trim() + " (" + Math.max(0L, copperValue) + "c)";
	}

	private boolean startCobblemonBounty(MinecraftServer server) {
		return startCobblemonBounty(server, null);
	}

	private boolean startCobblemonBounty(MinecraftServer server, String forcedSpecies) {
		// Refuses to start while a Cobblemon bounty is active, when Cobblemon is not loaded, or
		// when no players are online.
		if (activeCobblemonBounty != null || server == null) {
			return false;
		}
		if (!FabricLoader.getInstance().isModLoaded("cobblemon")) {
			return false;
		}
		if (server.method_3760().method_14571().isEmpty()) {
			return false;
		}
		// A blank forced species falls back to a random pick. A forced species is trimmed but not
		// checked against the list.
		String species = forcedSpecies == null || forcedSpecies.isBlank()
				? COBBLEMON_BOUNTY_SPECIES.get(ThreadLocalRandom.current().nextInt(COBBLEMON_BOUNTY_SPECIES.size()))
				: forcedSpecies.trim();
		// The bounty lasts 14,400 ticks, which secondsLeft reports as 720 seconds.
		long expireTick = server.method_3780() + 14_400L;
		activeCobblemonBounty = new CobblemonBountyState(
				PLAYER_BOUNTY_SYSTEM_HUNTER_ID,
				"SYSTEM",
				species,
				expireTick
		);
		int secondsLeft = (int) Math.max(0L, (expireTick - server.method_3780()) / 20L);
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null) {
				continue;
			}
			p.method_43496(class_2561.method_43470("[BOUNTY][COBBLEMON] Target Pokemon: " + species + " | Auto reward bila tangkap."));
			sendCobblemonBountyPopup(p, species, secondsLeft);
		}
		AuditLogger.log("bounty_cobblemon_start", "SYSTEM", species, "duration_ticks=14400");
		return true;
	}

	private boolean startPlayerBounty(MinecraftServer server) {
		return startPlayerBounty(server, null);
	}

	private boolean startPlayerBounty(MinecraftServer server, class_3222 forcedTarget) {
		if (activePlayerBounty != null || server == null) {
			return false;
		}
		long nowTick = server.method_3780();
		// A forced target skips both the cooldown and the hotspot selection.
		class_3222 target = forcedTarget == null ? selectHotspotPlayerBountyTarget(server, nowTick) : forcedTarget;
		if (target == null) {
			return false;
		}
		// System-started bounties always pay in gold here.
		boolean goldReward = true;
		int hunterReward = randomPlayerBountyRewardCount();
		int failReward = failRewardFromHunterReward(hunterReward);
		// The bounty lasts 9,600 ticks, which is 480 seconds by the same divide-by-20.
		long expireTick = nowTick + 9_600L;
		activePlayerBounty = new PlayerBountyState(
				PLAYER_BOUNTY_SYSTEM_HUNTER_ID,
				"SYSTEM",
				target.method_5667(),
				target.method_5477().getString(),
				goldReward,
				hunterReward,
				failReward,
				expireTick,
				null,
				"",
				-1L,
				0,
				0L,
				target.method_23317(),
				target.method_23318(),
				target.method_23321(),
				false,
				"",
				0L,
				null,
				""
		);
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null || p.method_5667().equals(target.method_5667())) {
				continue;
			}
			// Each hunter sees their own payout: hunterReward gold coins when off cooldown,
			// otherwise 1000 copper coins.
			boolean payoutGold = !isBountyRewardOnCooldown(p.method_5667());
			int payoutCount = payoutGold ? hunterReward : 1000;
			String rewardText = payoutCount + (payoutGold ? " Gold Coin" : " Copper Coin");
			p.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] WANTED: " + target.method_5477().getString() + " | Reward: " + rewardText + " | Tangkap dengan right-click."));
		}
		target.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Anda menjadi target bounty selama beberapa minit."));
		// The glow is synced after activePlayerBounty is set, so the sync sees the new bounty.
		syncTrackedGlowState(target);
		int secondsLeft = (int) Math.max(0L, (expireTick - server.method_3780()) / 20L);
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null) {
				continue;
			}
			if (p.method_5667().equals(target.method_5667())) {
				sendPlayerBountyPopup(p, "SYSTEM", secondsLeft, false, goldReward, hunterReward, failReward);
			} else {
				sendPlayerBountyPopup(p, target.method_5477().getString(), secondsLeft, true, goldReward, hunterReward, failReward);
			}
		}
		AuditLogger.log("bounty_player_start", "SYSTEM", target.method_5477().getString(), "gold_reward=" + goldReward + ";hunter_reward=" + hunterReward + ";fail_reward=" + failReward);
		return true;
	}

	private class_3222 selectHotspotPlayerBountyTarget(MinecraftServer server, long nowTick) {
		if (server == null) {
			return null;
		}
		// Players off cooldown are tried first. If every player is on cooldown, the search repeats
		// without it, so a target is found whenever anyone is online.
		List<class_3222> candidates = collectBestPlayerBountyTargets(server, nowTick, true);
		if (candidates.isEmpty()) {
			candidates = collectBestPlayerBountyTargets(server, nowTick, false);
		}
		if (candidates.isEmpty()) {
			return null;
		}
		// A random player is chosen among the tied candidates, so the same player is not picked
		// every time.
		return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
	}

	// Collects every player tied for the busiest spot (most neighbours, then closest neighbour)
	private List<class_3222> collectBestPlayerBountyTargets(MinecraftServer server, long nowTick, boolean enforceCooldown) {
		List<class_3222> candidates = new ArrayList<>();
		if (server == null) {
			return candidates;
		}
		int bestNearby = -1;
		double bestNearestDist = Double.MAX_VALUE;
		for (class_3222 target : server.method_3760().method_14571()) {
			if (target == null) {
				continue;
			}
			if (enforceCooldown) {
				Long cooldownUntil = playerBountyTargetCooldownUntilTick.get(target.method_5667());
				if (cooldownUntil != null && cooldownUntil > nowTick) {
					continue;
				}
			}
			int nearby = countNearbyPlayers(target, server);
			double nearestDist = nearestNeighborDistanceSqr(target, server);
			if (nearby > bestNearby || (nearby == bestNearby && nearestDist < bestNearestDist)) {
				bestNearby = nearby;
				bestNearestDist = nearestDist;
				candidates.clear();
				candidates.add(target);
			} else if (nearby == bestNearby && Double.compare(nearestDist, bestNearestDist) == 0) {
				candidates.add(target);
			}
		}
		return candidates;
	}

	private int countNearbyPlayers(class_3222 center, MinecraftServer server) {
		if (center == null || server == null) {
			return 0;
		}
		// The neighbour radius is 64 blocks, compared squared (4096). The player itself and
		// players in other worlds are not counted.
		double maxDistSqr = 64.0 * 64.0;
		int count = 0;
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null || p.method_5667().equals(center.method_5667())) {
				continue;
			}
			if (p.method_37908() != center.method_37908()) {
				continue;
			}
			if (center.method_5858(p) <= maxDistSqr) {
				count++;
			}
		}
		return count;
	}

	private double nearestNeighborDistanceSqr(class_3222 center, MinecraftServer server) {
		if (center == null || server == null) {
			return Double.MAX_VALUE;
		}
		double maxDistSqr = 64.0 * 64.0;
		double best = Double.MAX_VALUE;
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null || p.method_5667().equals(center.method_5667())) {
				continue;
			}
			if (p.method_37908() != center.method_37908()) {
				continue;
			}
			double dist = center.method_5858(p);
			// Double.MAX_VALUE is returned when no other player is within 64 blocks in the same
			// world.
			if (dist <= maxDistSqr && dist < best) {
				best = dist;
			}
		}
		return best;
	}

	private void handleCobblemonBountyExpired(MinecraftServer server) {
		if (activeCobblemonBounty == null || server == null) {
			return;
		}
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null) {
				continue;
			}
			p.method_43496(class_2561.method_43470("[BOUNTY][COBBLEMON] Masa tamat. Tugasan gagal."));
			clearBountyPopup(p);
		}
		AuditLogger.log("bounty_cobblemon_expired", "SYSTEM", activeCobblemonBounty.species(), "");
		// State is cleared only after the audit log has read the species.
		activeCobblemonBounty = null;
	}

	private void handlePlayerBountyExpired(MinecraftServer server) {
		if (activePlayerBounty == null || server == null) {
			return;
		}
		class_3222 target = server.method_3760().method_14602(activePlayerBounty.targetId());
		if (target != null) {
			target.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Anda berjaya elak tangkapan bounty."));
			sendStruggleQuicktimeStop(target);
			// The consolation coin follows goldReward, and it is paid only if the target is online
			// at expiry.
			String failItem = activePlayerBounty.goldReward() ? "bsroleplay:gold_coin" : "bsroleplay:copper_coin";
			String failLabel = activePlayerBounty.goldReward() ? "gold coin" : "copper coin";
			giveShopItem(target, failItem, activePlayerBounty.targetFailRewardCount());
			target.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Anda dapat saguhati " + activePlayerBounty.targetFailRewardCount() + " " + failLabel + "."));
		}
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null) {
				continue;
			}
			clearBountyPopup(p);
		}
		AuditLogger.log("bounty_player_expired", activePlayerBounty.hunterName(), activePlayerBounty.targetName(), "mode=server_wide_no_assigned_hunter");
		// The bounty is cleared before the glow sync so that the target's glow reflects no active
		// bounty.
		activePlayerBounty = null;
		if (target != null) {
			syncTrackedGlowState(target);
		}
	}

	private boolean tryCapturePlayerBountyTarget(class_3222 hunter, class_3222 target, class_1268 hand) {
		if (hunter == null || target == null || activePlayerBounty == null) {
			return false;
		}
		if (!activePlayerBounty.targetId().equals(target.method_5667())) {
			return false;
		}
		if (isSameTeam(hunter, target)) {
			return false;
		}
		class_1799 ropeStack = hunter.method_6047();
		boolean dragMode = ropeStack.method_31574(DRAG_ROPE);
		if (!dragMode && !ropeStack.method_31574(HUNTER_PASS)) {
			hunter.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Guna bounty rope atau drag rope di main hand untuk tangkap target."));
			// This returns true after only a message. True means the interaction was handled for
			// the bounty target, not that a capture started.
			return true;
		}
		// A target that is already restrained cannot be captured again until the current capture
		// resolves.
		if (isTargetRestrained(activePlayerBounty)) {
			hunter.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Target sedang diikat. Tunggu keputusan capture."));
			return true;
		}
		long now = hunter.method_51469().method_8503().method_3780();
		// The capture records the hunter, the tick, the target's position at that moment and
		// whether drag mode is used.
		activePlayerBounty = activePlayerBounty.withCapture(hunter.method_5667(), hunter.method_5477().getString(), now, 0, 0L, target.method_23317(), target.method_23318(), target.method_23321(), dragMode, "", 0L, hunter.method_5667(), hunter.method_5477().getString());
		if (dragMode) {
			// A drag rope spends one use through the helper, while a bounty rope spends one item
			// from the stack.
			consumeSingleAccessTicketUse(hunter, ropeStack);
		} else {
			ropeStack.method_7934(1);
			hunter.method_31548().method_5431();
		}
		hunter.method_23667(hand, true);
		issueNextStrugglePrompt(target, now);
		String ropeLabel = dragMode ? "1 durability drag rope telah digunakan." : "1 bounty rope telah digunakan.";
		hunter.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Target berjaya diikat. Tahan 12 saat untuk capture penuh. " + ropeLabel));
		target.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Anda ditangkap oleh " + hunter.method_5477().getString() + ". Tekan kekunci quicktime yang muncul dalam masa 5 saat untuk putuskan tali."));
		AuditLogger.log("bounty_player_restrained", hunter.method_5477().getString(), target.method_5477().getString(), "");
		return true;
	}

}
