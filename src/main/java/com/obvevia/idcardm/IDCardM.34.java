package com.obvevia.idcardm;

import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.net.StruggleQuicktimeS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.BountyCaptureLeaderboardStore;
import com.obvevia.idcardm.store.BountyHunterStore;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {
	/**
	 * Input is trimmed and upper-cased before comparison, so entries here must be upper case.
	 */
	private static final List<String> PLAYER_BOUNTY_QTE_KEYS = List.of("W", "A", "S", "D");
	/**
	 * -1 means no bounty is scheduled. stopAllBounties resets both fields to this value.
	 */
	private long nextCobblemonBountyTick = -1L;
	private long nextPlayerBountyTick = -1L;

	private CobblemonBountyState activeCobblemonBounty;
	private PlayerBountyState activePlayerBounty;
	private final Map<UUID, Long> playerBountyTargetCooldownUntilTick = new HashMap<>();
	private final Map<UUID, Integer> bountyRewardWinsByPlayer = new HashMap<>();
	/**
	 * Number of other players' full-reward wins still needed before this player earns a full
	 * reward again. Entries are removed when they reach zero.
	 */
	private final Map<UUID, Integer> bountyRewardCooldownOtherWinsLeft = new HashMap<>();

	/**
	 * Runs every tick for the active player bounty. It only acts while the target is restrained.
	 * It releases the target if the restrainer is offline, in another world, or (in follow mode)
	 * more than 14 blocks away.
	 */
	private void tickActivePlayerBountyCapture(MinecraftServer server, long nowTick) {
		if (activePlayerBounty == null || server == null) {
			return;
		}
		if (!isTargetRestrained(activePlayerBounty)) {
			return;
		}
		class_3222 target = server.method_3760().method_14602(activePlayerBounty.targetId());
		if (target == null) {
			return;
		}
		class_3222 restrainer = server.method_3760().method_14602(activePlayerBounty.restrainerId());
		if (restrainer == null) {
			releaseRestrainedTarget(server, target, "[BOUNTY][PLAYER] Hunter yang ikat anda sudah tiada. Anda terlepas.");
			return;
		}
		if (target.method_37908() != restrainer.method_37908()) {
			releaseRestrainedTarget(server, target, "[BOUNTY][PLAYER] Sambungan tali terputus kerana beza dunia.");
			return;
		}
		if (activePlayerBounty.followRestrainer()) {
			// Tether target to the restrainer until the break-rope QTE succeeds.
			class_243 restrainerPos = restrainer.method_19538();
			class_243 targetPos = target.method_19538();
			class_243 delta = restrainerPos.method_1020(targetPos);
			double distance = delta.method_1033();
			if (distance > 14.0) {
				releaseRestrainedTarget(server, target, "[BOUNTY][PLAYER] Anda terlepas kerana jarak hunter terlalu jauh.");
				return;
			}
			// The restrainer's current position is stored as the anchor, so turning follow off
			// later holds the target where the restrainer last stood.
			activePlayerBounty = activePlayerBounty.withCapture(
					activePlayerBounty.restrainerId(),
					activePlayerBounty.restrainerName(),
					activePlayerBounty.captureStartTick(),
					activePlayerBounty.struggleCount(),
					activePlayerBounty.lastStruggleTick(),
					restrainer.method_23317(),
					restrainer.method_23318(),
					restrainer.method_23321(),
					true,
					activePlayerBounty.qteKey(),
					activePlayerBounty.qteExpireTick(),
					activePlayerBounty.lastAttemptHunterId(),
					activePlayerBounty.lastAttemptHunterName()
			);
			target.field_6017 = 0f;
			if (distance > 1.85) {
				// Pull strength grows with slack. At distance 4 it is 0.28 + 2.15 * 0.22 = 0.753,
				// and it reaches the 1.1 cap at about 5.58 blocks.
				class_243 pull = delta.method_1029().method_1021(Math.min(1.1, 0.28 + (distance - 1.85) * 0.22));
				// Lifts the target, up to 0.35, only when the restrainer is more than 0.15 above.
				// Otherwise the vertical push is small and never lower than -0.08.
				double verticalBoost = delta.field_1351 > 0.15 ? Math.min(0.35, delta.field_1351 * 0.2) : Math.max(-0.08, delta.field_1351 * 0.08);
				// Keeps 35% of the existing motion so the pull dominates and the target does not
				// build up speed.
				class_243 nextMotion = target.method_18798().method_1021(0.35)
						.method_1031(pull.field_1352, verticalBoost, pull.field_1350);
				target.method_18799(nextMotion);
				target.field_6037 = true;
			} else {
				target.method_18799(target.method_18798().method_1021(0.45));
			}
		} else {
			double anchorX = activePlayerBounty.anchorX();
			double anchorY = activePlayerBounty.anchorY();
			double anchorZ = activePlayerBounty.anchorZ();
			double distSqr = target.method_5649(anchorX, anchorY, anchorZ);
			target.method_18799(class_243.field_1353);
			// Teleports back only when more than 0.01 blocks off the anchor (squared distance
			// 0.0001), avoiding a teleport every tick.
			if (distSqr > 0.0001) {
				target.method_5859(anchorX, anchorY, anchorZ);
			}
		}
		// A successful press sets qteExpireTick to 0, and so does an unset prompt, so this also
		// issues the first prompt.
		if (activePlayerBounty.qteExpireTick() <= nowTick) {
			issueNextStrugglePrompt(target, nowTick);
		}
		// Capture completes after 240 ticks (12 s at 20 ticks per second), whatever the struggle
		// count. To escape, the target must land 4 correct keys, at least 20 ticks apart, before
		// then.
		if (nowTick - activePlayerBounty.captureStartTick() >= 240L) {
			completePlayerBountyCapture(server, restrainer, target);
		}
	}

	private void releaseRestrainedTarget(MinecraftServer server, class_3222 target, String targetMessage) {
		if (activePlayerBounty == null || server == null || target == null) {
			return;
		}
		class_3222 restrainer = server.method_3760().method_14602(activePlayerBounty.restrainerId());
		class_3222 assignedHunter = server.method_3760().method_14602(activePlayerBounty.hunterId());
		String targetName = activePlayerBounty.targetName();
		if (targetMessage != null && !targetMessage.isBlank()) {
			target.method_43496(class_2561.method_43470(targetMessage));
		}
		sendStruggleQuicktimeStop(target);
		if (restrainer != null) {
			restrainer.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] " + targetName + " terlepas dari tangkapan."));
		}
		// Skips the assigned hunter when they are also the restrainer, so they are not messaged
		// twice.
		if (assignedHunter != null && (restrainer == null || !assignedHunter.method_5667().equals(restrainer.method_5667()))) {
			assignedHunter.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] " + targetName + " terlepas. Bounty masih aktif."));
		}
		AuditLogger.log(
				"bounty_player_escape",
				restrainer == null ? "" : restrainer.method_5477().getString(),
				targetName,
				"remaining_seconds=" + Math.max(0L, (activePlayerBounty.expireTick() - server.method_3780()) / 20L)
		);
		// Must stay last: the lines above still read the restrainer, hunter and expiry from the
		// capture state. The bounty itself stays active.
		activePlayerBounty = activePlayerBounty.clearCapture(target);
	}

	private void completePlayerBountyCapture(MinecraftServer server, class_3222 captor, class_3222 target) {
		if (activePlayerBounty == null || server == null || captor == null || target == null) {
			return;
		}
		boolean cooldownReward = isBountyRewardOnCooldown(captor.method_5667());
		String rewardItem = cooldownReward ? "bsroleplay:copper_coin" : "bsroleplay:gold_coin";
		String rewardLabel = cooldownReward ? "copper coin" : "gold coin";
		// During cooldown the reward is a fixed 1000 copper coins. Otherwise it is the bounty's
		// gold count, at least 1.
		int hunterReward = cooldownReward ? 1000 : Math.max(1, activePlayerBounty.hunterRewardCount());
		long nowTick = server.method_3780();
		giveShopItem(captor, rewardItem, hunterReward);
		if (!cooldownReward) {
			captor.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Berjaya tangkap " + target.method_5477().getString()
					+ "! Reward: " + hunterReward + " " + rewardLabel + "."));
			// Only full-reward wins extend the streak and count down other players' cooldowns.
			// Cooldown captures do neither.
			registerBountyRewardWin(captor);
		} else {
			int left = bountyRewardCooldownOtherWinsLeft.getOrDefault(captor.method_5667(), 0);
			captor.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Tangkapan sah semasa cooldown. Reward: "
					+ hunterReward + " " + rewardLabel + ". Baki cooldown " + left + " kemenangan player lain."));
		}
		target.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Anda telah ditangkap oleh " + captor.method_5477().getString() + "."));
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null) continue;
			clearBountyPopup(p);
		}
		sendStruggleQuicktimeStop(target);
		// The captured player cannot be targeted again for 24000 ticks.
		playerBountyTargetCooldownUntilTick.put(target.method_5667(), server.method_3780() + 24000L);
		// Ticks times 50 gives milliseconds. For example, 240 ticks gives 12000 ms. A negative
		// start tick records 0.
		long captureMillis = Math.max(0L, activePlayerBounty.captureStartTick() < 0L
				? 0L
				: (server.method_3780() - activePlayerBounty.captureStartTick()) * 50L);
		BountyCaptureLeaderboardStore.recordCapture(
				captor.method_5667(),
				captor.method_5477().getString(),
				target.method_5477().getString(),
				captureMillis
		);
		AuditLogger.log("bounty_player_complete", captor.method_5477().getString(), target.method_5477().getString(), "reward=" + hunterReward + ";" + rewardLabel + ";cooldown=" + cooldownReward);
		// Cleared before syncTrackedGlowState so the sync runs with no active bounty.
		activePlayerBounty = null;
		syncTrackedGlowState(target);
	}

	private void handleStruggleQuicktimeInput(class_3222 player, String rawKey) {
		if (player == null || activePlayerBounty == null) {
			return;
		}
		if (!isTargetRestrained(activePlayerBounty)) {
			return;
		}
		if (!player.method_5667().equals(activePlayerBounty.targetId())) {
			return;
		}
		long nowTick = player.method_51469().method_8503().method_3780();
		long lastTick = activePlayerBounty.lastStruggleTick();
		// Accepts at most one press every 20 ticks. A lastStruggleTick of 0 means no press yet.
		if (lastTick > 0L && (nowTick - lastTick) < 20L) {
			return;
		}
		String key = rawKey == null ? "" : rawKey.trim().toUpperCase(Locale.ROOT);
		if (key.isBlank()) {
			return;
		}
		// A press on the expiry tick itself still counts.
		if (activePlayerBounty.qteExpireTick() < nowTick) {
			return;
		}
		if (!key.equals(activePlayerBounty.qteKey())) {
			return;
		}
		int struggle = activePlayerBounty.struggleCount() + 1;
		// Clearing the key and setting expiry to 0 stops the same prompt from counting twice until
		// a new one is issued.
		activePlayerBounty = activePlayerBounty.withCapture(
				activePlayerBounty.restrainerId(),
				activePlayerBounty.restrainerName(),
				activePlayerBounty.captureStartTick(),
				struggle,
				nowTick,
				activePlayerBounty.anchorX(),
				activePlayerBounty.anchorY(),
				activePlayerBounty.anchorZ(),
				activePlayerBounty.followRestrainer(),
				"",
				0L,
				activePlayerBounty.lastAttemptHunterId(),
				activePlayerBounty.lastAttemptHunterName()
		);
		class_3222 restrainer = player.method_51469().method_8503().method_3760().method_14602(activePlayerBounty.restrainerId());
		int left = Math.max(0, 4 - struggle);
		player.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Quicktime berjaya. Lagi " + left + " untuk putuskan tali."));
		if (restrainer != null) {
			restrainer.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Target berjaya jawab quicktime. Baki " + left + " sebelum terlepas."));
		}
		if (struggle >= 4) {
			String bonusItem = activePlayerBounty.goldReward() ? "bsroleplay:gold_coin" : "bsroleplay:copper_coin";
			String bonusLabel = activePlayerBounty.goldReward() ? "gold coin" : "copper coin";
			// The escape bonus coin type follows goldReward. For example, a hunter reward of 50
			// gives 15.
			int bonusCount = escapeRewardFromHunterReward(activePlayerBounty.hunterRewardCount());
			if (bonusCount > 0) {
				giveShopItem(player, bonusItem, bonusCount);
				player.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Bonus lepas tangkapan: +" + bonusCount + " " + bonusLabel + " (30% reward pemburu)."));
				if (restrainer != null) {
					restrainer.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Target lepas dan terima bonus " + bonusCount + " " + bonusLabel + "."));
				}
			}
			releaseRestrainedTarget(player.method_51469().method_8503(), player, "[BOUNTY][PLAYER] Anda berjaya putuskan tali. Lari sampai timer tamat!");
			return;
		}
		issueNextStrugglePrompt(player, nowTick);
	}

	private void issueNextStrugglePrompt(class_3222 target, long nowTick) {
		if (activePlayerBounty == null || target == null || !isTargetRestrained(activePlayerBounty)) {
			return;
		}
		String key = PLAYER_BOUNTY_QTE_KEYS.get(ThreadLocalRandom.current().nextInt(PLAYER_BOUNTY_QTE_KEYS.size()));
		long expire = nowTick + 100L;
		activePlayerBounty = activePlayerBounty.withCapture(
				activePlayerBounty.restrainerId(),
				activePlayerBounty.restrainerName(),
				activePlayerBounty.captureStartTick(),
				activePlayerBounty.struggleCount(),
				activePlayerBounty.lastStruggleTick(),
				activePlayerBounty.anchorX(),
				activePlayerBounty.anchorY(),
				activePlayerBounty.anchorZ(),
				activePlayerBounty.followRestrainer(),
				key,
				expire,
				activePlayerBounty.lastAttemptHunterId(),
				activePlayerBounty.lastAttemptHunterName()
		);
		// Rounds up to whole seconds: 100 ticks gives (100 + 19) / 20 = 5.
		int sec = (int) Math.max(1L, (expire - nowTick + 19L) / 20L);
		ServerPlayNetworking.send(
				target,
				new StruggleQuicktimeS2CPayload(true, key, sec, activePlayerBounty.struggleCount(), 4)
		);
	}

	private void sendStruggleQuicktimeStop(class_3222 target) {
		if (target == null) {
			return;
		}
		ServerPlayNetworking.send(target, new StruggleQuicktimeS2CPayload(false, "", 0, 0, 4));
	}

	private boolean isBountyRewardOnCooldown(UUID playerId) {
		if (playerId == null) {
			return false;
		}
		return bountyRewardCooldownOtherWinsLeft.getOrDefault(playerId, 0) > 0;
	}

	private void registerBountyRewardWin(class_3222 player) {
		if (player == null) {
			return;
		}
		UUID playerId = player.method_5667();
		int wins = bountyRewardWinsByPlayer.getOrDefault(playerId, 0) + 1;
		// The third consecutive full-reward win resets the streak and starts a cooldown lasting 3
		// wins by other players. Advancing afterwards skips this winner, so their fresh count of 3
		// is not decremented at once.
		if (wins >= 3) {
			bountyRewardWinsByPlayer.put(playerId, 0);
			player.method_43496(class_2561.method_43470("[BOUNTY] Anda capai 3 kemenangan reward. Cooldown aktif hingga 3 kemenangan oleh player lain."));
			bountyRewardCooldownOtherWinsLeft.put(playerId, 3);
			advanceBountyRewardCooldowns(playerId);
			return;
		}
		bountyRewardWinsByPlayer.put(playerId, wins);
		player.method_43496(class_2561.method_43470("[BOUNTY] Win streak reward: " + wins + "/3."));
		advanceBountyRewardCooldowns(playerId);
	}

	private int randomPlayerBountyRewardCount() {
		// There is a 5% chance of exactly 100. Otherwise the count is uniform in 25..99.
		int roll = ThreadLocalRandom.current().nextInt(100);
		if (roll < 5) {
			return 100;
		}
		return ThreadLocalRandom.current().nextInt(25, 100);
	}

	private int failRewardFromHunterReward(int hunterReward) {
		// Tiers: a hunter reward of 50 or less gives 15, 51 to 75 gives 20, and anything above
		// gives 25.
		if (hunterReward <= 50) {
			return 15;
		}
		if (hunterReward <= 75) {
			return 20;
		}
		return 25;
	}

	private int escapeRewardFromHunterReward(int hunterReward) {
		// Escape bonus is 30% of the hunter reward, at least 1.
		int safeHunterReward = Math.max(1, hunterReward);
		// Integer division: 99 gives 29. Rewards of 1 to 3 would give 0, so the minimum of 1
		// applies.
		return Math.max(1, safeHunterReward * 30 / 100);
	}

	/**
	 * Decrements every other player's cooldown by one win and drops entries that reach zero.
	 * Removal happens after the loop, because removing while iterating the HashMap would throw.
	 * setValue on the entry is allowed.
	 */
	private void advanceBountyRewardCooldowns(UUID winnerId) {
		if (bountyRewardCooldownOtherWinsLeft.isEmpty()) {
			return;
		}
		List<UUID> resolved = new ArrayList<>();
		for (Map.Entry<UUID, Integer> entry : bountyRewardCooldownOtherWinsLeft.entrySet()) {
			UUID playerId = entry.getKey();
			if (playerId == null || (winnerId != null && playerId.equals(winnerId))) {
				continue;
			}
			int left = Math.max(0, entry.getValue() == null ? 0 : entry.getValue());
			if (left <= 0) {
				resolved.add(playerId);
				continue;
			}
			left--;
			if (left <= 0) {
				resolved.add(playerId);
			} else {
				entry.setValue(left);
			}
		}
		for (UUID playerId : resolved) {
			bountyRewardCooldownOtherWinsLeft.remove(playerId);
		}
	}

	private boolean isTargetRestrained(PlayerBountyState state) {
		// A captureStartTick below 0 marks no capture in progress.
		return state != null && state.restrainerId() != null && state.captureStartTick() >= 0L;
	}

	private String giveCobblemonRareReward(class_3222 hunter) {
		if (hunter == null) {
			return "none";
		}
		// Half the time it tries the keystone and mega stone pair. If that is not rolled or either
		// item is absent, it falls back to the Master Ball, then to one amethyst coin.
		boolean rollPair = ThreadLocalRandom.current().nextBoolean();
		if (rollPair && itemExists("cobblemon:keystone") && itemExists("cobblemon:mega_stone")) {
			giveShopItem(hunter, "cobblemon:keystone", 1);
			giveShopItem(hunter, "cobblemon:mega_stone", 1);
			return "1 Keystone + 1 Mega Stone";
		}
		if (itemExists("cobblemon:master_ball")) {
			giveShopItem(hunter, "cobblemon:master_ball", 1);
			return "1 Master Ball";
		}
		// Master Ball item is not registered: award a currency fallback instead.
		giveShopItem(hunter, "bsroleplay:amethyst_coin", 1);
		return "fallback 1 Amethyst Coin";
	}

	private boolean itemExists(String itemId) {
		class_2960 id = class_2960.method_12829(itemId);
		if (id == null) {
			return false;
		}
		class_1792 item = (class_1792) class_7923.field_41178.method_10223(id);
		return item != null && item != class_1802.field_8162;
	}

	/**
	 * Walks up the superclass chain and returns the first field declared with this name, made
	 * accessible. Returns null instead of throwing.
	 */
	private Field findField(Class<?> owner, String name) {
		if (owner == null || name == null || name.isBlank()) {
			return null;
		}
		Class<?> current = owner;
		while (current != null) {
			try {
				Field field = current.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (Throwable ignored) {
				current = current.getSuperclass();
			}
		}
		return null;
	}

	private Object getStaticFieldValue(Class<?> owner, String name) {
		Field field = findField(owner, name);
		if (field == null) {
			return null;
		}
		try {
			return field.get(null);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Tries each class's declared methods, then its public ones, including inherited interface
	 * methods, before moving to the superclass.
	 */
	private Method findMethod(Class<?> owner, String name, Class<?>... params) {
		if (owner == null || name == null || name.isBlank()) {
			return null;
		}
		Class<?> current = owner;
		while (current != null) {
			try {
				Method method = current.getDeclaredMethod(name, params);
				method.setAccessible(true);
				return method;
			} catch (Throwable ignored) {
				try {
					Method method = current.getMethod(name, params);
					method.setAccessible(true);
					return method;
				} catch (Throwable ignoredAgain) {
					current = current.getSuperclass();
				}
			}
		}
		return null;
	}

	/**
	 * Tries the names in order. The first method that exists and invokes without throwing wins.
	 * Returns null if none does.
	 */
	private Object invokeNoArgAny(Object target, String... methodNames) {
		if (target == null || methodNames == null) {
			return null;
		}
		for (String methodName : methodNames) {
			Method method = findMethod(target.getClass(), methodName);
			if (method == null) {
				continue;
			}
			try {
				return method.invoke(target);
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	private String extractCobblemonSpeciesToken(Object speciesObj) {
		if (speciesObj == null) {
			return "";
		}
		// Identifier-style accessors come before display names, so the token is as stable as
		// possible. If none works, the object's string form is used.
		Object token = invokeNoArgAny(
				speciesObj,
				"getResourceIdentifier",
				"resourceIdentifier",
				"getIdentifier",
				"identifier",
				"getPath",
				"path",
				"getShowdownId",
				"showdownId",
				"getName",
				"name"
		);
		if (token == null) {
			token = speciesObj;
		}
		return String.valueOf(token);
	}

	private List<class_3222> onlinePlayers(MinecraftServer server) {
		List<class_3222> out = new ArrayList<>();
		if (server == null) {
			return out;
		}
		for (class_3222 player : server.method_3760().method_14571()) {
			if (player != null) {
				out.add(player);
			}
		}
		return out;
	}

	private List<class_3222> onlineCobblemonHunters(MinecraftServer server) {
		List<class_3222> out = new ArrayList<>();
		if (server == null) {
			return out;
		}
		for (class_3222 player : server.method_3760().method_14571()) {
			if (player == null) {
				continue;
			}
			if (!BountyHunterStore.isHunter(player.method_5667())) {
				continue;
			}
			if (!AgencyPermissionStore.canUsePokemonLeague(player)) {
				continue;
			}
			out.add(player);
		}
		return out;
	}

	private boolean isSameTeam(class_3222 first, class_3222 second) {
		if (first == null || second == null) {
			return false;
		}
		class_268 team = first.method_5781();
		class_268 otherTeam = second.method_5781();
		// Both players must be on the same non-null team. Two players with no team are not treated
		// as teammates.
		return team != null && team == otherTeam;
	}

	/**
	 * For example, "cobblemon:Mr. Mime" becomes "mr_mime". A trailing colon, as in "abc:", keeps
	 * the whole text, which becomes "abc".
	 */
	private String normalizeSpeciesName(String raw) {
		if (raw == null) {
			return "";
		}
		String text = raw.trim().toLowerCase(Locale.ROOT);
		if (text.isBlank()) {
			return "";
		}
		int colon = text.lastIndexOf(':');
		if (colon >= 0 && colon + 1 < text.length()) {
			text = text.substring(colon + 1);
		}
		text = text.replaceAll("[^a-z0-9]+", "_");
		text = text.replaceAll("_+", "_");
		return text.replaceAll("^_+|_+$", "");
	}

	private void stopAllBounties(MinecraftServer server) {
		if (activePlayerBounty != null && server != null) {
			class_3222 target = server.method_3760().method_14602(activePlayerBounty.targetId());
			for (class_3222 p : server.method_3760().method_14571()) {
				if (p == null) continue;
				clearBountyPopup(p);
			}
			// Glow and the quicktime stop are sent only if the target is online. The bounty is
			// cleared below either way.
			if (target != null) {
				activePlayerBounty = null;
				syncTrackedGlowState(target);
				sendStruggleQuicktimeStop(target);
			}
		}
		if (activeCobblemonBounty != null && server != null) {
			for (class_3222 p : server.method_3760().method_14571()) {
				if (p == null) continue;
				clearBountyPopup(p);
			}
		}
		activeCobblemonBounty = null;
		activePlayerBounty = null;
		nextCobblemonBountyTick = -1L;
		nextPlayerBountyTick = -1L;
	}
}
