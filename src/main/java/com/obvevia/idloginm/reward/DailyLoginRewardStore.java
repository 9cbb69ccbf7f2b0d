/*
 * Keeps each player's daily login streak and last claim date in a pretty-printed JSON file, and
 * turns a claim into a reward amount. The constructor resolves the path and then loads it, so both
 * maps are non-null before any public call. claim reads the stored ISO date string, gets the new
 * streak from computeNextStreak, writes both maps and saves at once, then prices the streak with
 * payoutAmount. status and topStreaks only read the same maps, which are keyed by the UUID's
 * string form.
 */
package com.obvevia.idloginm.reward;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DailyLoginRewardStore {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/IDLoginM/DailyLoginRewardStore");

	private final Path file;
	private final Path legacyFile;
	/**
	 * Replaced as a whole by load; the public methods read and change its maps in place.
	 */
	private Data data = new Data();

	public DailyLoginRewardStore() {
		this.file = ConfigPathUtil.resolveWithLegacy("idloginm", "daily_rewards.json",
			"idloginm_daily_rewards.json", "idjobm_daily_rewards.json");
		// Read only when file does not exist; data read from here is then written to file.
		this.legacyFile = FabricLoader.getInstance().getConfigDir().resolve("idjobm_daily_rewards.json");
		load();
	}

	public ClaimResult claim(UUID playerId, LocalDate today) {
		// Null input yields a failed claim with zero streak and reward and an empty date, and
		// nothing is stored.
		if (playerId == null || today == null) {
			return new ClaimResult(false, 0, 0, false, "");
		}
		String key = playerId.toString();
		String todayRaw = today.toString();
		String lastRaw = data.lastClaimDateByPlayer.getOrDefault(key, "");

		// Dates are compared as ISO strings from LocalDate.toString, so a second claim on the same
		// day returns ok false with the stored streak and no reward, and does not save.
		if (todayRaw.equals(lastRaw)) {
			int streak = data.streakByPlayer.getOrDefault(key, 1);
			return new ClaimResult(false, streak, 0, false, todayRaw);
		}

		int streak = computeNextStreak(key, lastRaw, today);
		data.lastClaimDateByPlayer.put(key, todayRaw);
		data.streakByPlayer.put(key, streak);
		// Saved before the reward is computed; a failed write is only logged, so the claim still
		// succeeds in memory.
		save();
		int amount = payoutAmount(streak);
		// Every seventh consecutive day is a milestone, the same test that adds the bonus in
		// payoutAmount.
		boolean milestone = streak % 7 == 0;
		return new ClaimResult(true, streak, amount, milestone, todayRaw);
	}

	public StatusResult status(UUID playerId, LocalDate today) {
		if (playerId == null || today == null) {
			return new StatusResult(0, false, "");
		}
		String key = playerId.toString();
		String todayRaw = today.toString();
		String last = data.lastClaimDateByPlayer.getOrDefault(key, "");
		int streak = data.streakByPlayer.getOrDefault(key, 0);
		boolean claimedToday = todayRaw.equals(last);
		return new StatusResult(streak, claimedToday, last);
	}

	public List<LeaderboardEntry> topStreaks(int limit) {
		// A zero or negative limit still returns up to one row.
		int safeLimit = Math.max(1, limit);
		List<LeaderboardEntry> rows = new ArrayList<>();
		for (Map.Entry<String, Integer> e : data.streakByPlayer.entrySet()) {
			String playerId = e.getKey();
			int streak = e.getValue() == null ? 0 : e.getValue();
			// Null or non-positive streaks never appear on the board.
			if (streak <= 0) {
				continue;
			}
			rows.add(new LeaderboardEntry(playerId, streak));
		}
		// Highest streak first; equal streaks keep the map's iteration order, which a HashMap does
		// not fix.
		rows.sort(Comparator.comparingInt(LeaderboardEntry::streak).reversed());
		if (rows.size() > safeLimit) {
			return List.copyOf(rows.subList(0, safeLimit));
		}
		return List.copyOf(rows);
	}

	/**
	 * Base 2, plus half the streak rounded down and capped at 5, plus 5 on multiples of 7: streak
	 * 1 gives 2, streak 7 gives 2 + 3 + 5 = 10, streak 10 gives 2 + 5 = 7, streak 14 gives 12.
	 */
	private int payoutAmount(int streak) {
		int base = 2;
		int bonus = Math.min(5, Math.max(0, streak / 2));
		int milestone = streak % 7 == 0 ? 5 : 0;
		return base + bonus + milestone;
	}

	private int computeNextStreak(String playerKey, String lastRaw, LocalDate today) {
		// With no stored date the stored streak is still incremented, so a streak without a date
		// continues; a new player gets 1.
		if (lastRaw == null || lastRaw.isBlank()) {
			return Math.max(1, data.streakByPlayer.getOrDefault(playerKey, 0) + 1);
		}
		try {
			LocalDate last = LocalDate.parse(lastRaw);
			long delta = ChronoUnit.DAYS.between(last, today);
			// A date at or before the last claim keeps the current streak unchanged.
			if (delta <= 0) {
				return Math.max(1, data.streakByPlayer.getOrDefault(playerKey, 1));
			}
			// A claim exactly one calendar day later extends the streak, so 4 becomes 5; a gap of
			// two or more days restarts at 1.
			if (delta == 1) {
				return Math.max(1, data.streakByPlayer.getOrDefault(playerKey, 0) + 1);
			}
			return 1;
		} catch (Exception ignored) {
			return 1;
		}
	}

	private void load() {
		try {
			Path source = file;
			if (!Files.exists(source) && Files.exists(legacyFile)) {
				source = legacyFile;
			}
			if (!Files.exists(source)) {
				// Writes an empty store so the file exists after the first start.
				save();
				return;
			}
			Data loaded = GSON.fromJson(Files.readString(source), Data.class);
			data = loaded == null ? new Data() : loaded;
			// Either map can come back null from the JSON, so each is replaced with an empty one.
			if (data.lastClaimDateByPlayer == null) {
				data.lastClaimDateByPlayer = new HashMap<>();
			}
			if (data.streakByPlayer == null) {
				data.streakByPlayer = new HashMap<>();
			}
			// Data read from the legacy file is written to the current path, moving it over.
			if (!source.equals(file)) {
				save();
			}
		} catch (Exception e) {
			// After keepUnreadable is called on the path, the store continues empty and the next
			// save writes over that path.
			LOGGER.warn("Failed to load daily login reward store from {}", file, e);
			ConfigPathUtil.keepUnreadable(file);
			data = new Data();
		}
	}

	private void save() {
		// The whole store is serialized on each change; a false return is only logged.
		if (!ConfigPathUtil.writeAtomically(file, GSON.toJson(data))) {
			LOGGER.warn("Failed to save daily login reward store to {}", file);
		}
	}

	private static final class Data {
		Map<String, String> lastClaimDateByPlayer = new HashMap<>();
		Map<String, Integer> streakByPlayer = new HashMap<>();
	}

	/**
	 * ok is false for null input and for a repeat claim on the same day, and rewardAmount is 0 in
	 * both cases.
	 */
	public record ClaimResult(boolean ok, int streak, int rewardAmount, boolean milestone, String claimDate) {
	}

	public record StatusResult(int streak, boolean claimedToday, String lastClaimDate) {
	}

	public record LeaderboardEntry(String playerId, int streak) {
	}
}
