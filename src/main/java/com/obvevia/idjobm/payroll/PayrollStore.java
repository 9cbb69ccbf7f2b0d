/*
 * Keeps payroll state in one JSON file: leader and HR budgets per job, the last leader claim date
 * per job, worked dates per job and player, pending salary per player, the HR manager set, and
 * dummy workers per job. The constructor resolves the path and loads immediately. Every mutating
 * method edits the in-memory Data and then saves the whole object, so the file follows each
 * change. Keys are job ids and UUID strings, so the listing methods parse UUIDs back and skip
 * entries that fail.
 */
package com.obvevia.idjobm.payroll;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.obvevia.idjobm.JobType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PayrollStore {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/IDJobM/PayrollStore");
	private final Path file;
	/**
	 * Replaced wholesale by load, which assigns a non-null Data on every path.
	 */
	private Data data = new Data();

	public PayrollStore() {
		// Path resolution is handed to ConfigPathUtil with a current and a legacy file name.
		this.file = ConfigPathUtil.resolveWithLegacy("idjobm", "payroll.json", "idjobm_payroll.json");
		this.load();
	}

	public int getLeaderBudget(JobType job) {
		return this.data.leaderBudgetByJob.getOrDefault(job.id(), 0);
	}

	public int getHrBudget(JobType job) {
		return this.data.hrBudgetByJob.getOrDefault(job.id(), 0);
	}

	/**
	 * Grants at most one claim per job per calendar day, comparing LocalDate text. With budget 10
	 * and amount 5, the first call of a day stores that day and leaves 15. A second call that day
	 * returns 0 and changes nothing. A negative amount adds nothing, and the stored total is
	 * floored at 0.
	 */
	public int claimLeaderBudget(JobType job, LocalDate today, int amount) {
		String jobId = job.id();
		String now = today.toString();
		String last = this.data.leaderLastClaimDateByJob.getOrDefault(jobId, "");
		if (now.equals(last)) {
			return 0;
		}

		this.data.leaderLastClaimDateByJob.put(jobId, now);
		this.data.leaderBudgetByJob.put(jobId, Math.max(0, this.getLeaderBudget(job) + Math.max(0, amount)));
		this.save();
		return amount;
	}

	public boolean hasLeaderClaimedToday(JobType job, LocalDate today) {
		if (job == null || today == null) {
			return false;
		}
		String todayRaw = today.toString();
		return todayRaw.equals(this.data.leaderLastClaimDateByJob.getOrDefault(job.id(), ""));
	}

	/**
	 * Deducts only when 0 < total <= balance. With balance 20, a total of 20 leaves 0 and returns
	 * true, while a total of 25 returns false and saves nothing.
	 */
	public boolean spendLeaderBudget(JobType job, int total) {
		if (total <= 0) {
			return false;
		}

		int current = this.getLeaderBudget(job);
		if (current < total) {
			return false;
		}

		this.data.leaderBudgetByJob.put(job.id(), current - total);
		this.save();
		return true;
	}

	/**
	 * Non-positive amounts are ignored, and nothing is saved.
	 */
	public void addHrBudget(JobType job, int amount) {
		if (amount <= 0) {
			return;
		}
		this.data.hrBudgetByJob.put(job.id(), this.getHrBudget(job) + amount);
		this.save();
	}

	/**
	 * Same rules as spendLeaderBudget, applied to the HR budget map.
	 */
	public boolean spendHrBudget(JobType job, int total) {
		if (total <= 0) {
			return false;
		}
		int current = this.getHrBudget(job);
		if (current < total) {
			return false;
		}
		this.data.hrBudgetByJob.put(job.id(), current - total);
		this.save();
		return true;
	}

		/**
		 * Days are kept as a set of date strings per job and player, so recording a day twice
		 * doesn't count it twice. The method returns the number of distinct days; days A, B, A, C
		 * give 3. It saves even when the day was already present.
		 */
		public int recordWorkedDay(JobType job, UUID player, LocalDate day) {
			if (job == null || player == null || day == null) {
				return 0;
			}

			Map<String, Set<String>> byJob = this.data.workedDatesByJob.computeIfAbsent(job.id(), ignored -> new HashMap<>());
			Set<String> dates = byJob.computeIfAbsent(player.toString(), ignored -> new java.util.HashSet<>());
			dates.add(day.toString());
			this.save();
			return dates.size();
		}

		/**
		 * Read-only counterpart: a missing job or player yields 0 without creating any maps.
		 */
		public int getWorkedDays(JobType job, UUID player) {
			if (job == null || player == null) {
				return 0;
			}
			Map<String, Set<String>> byJob = this.data.workedDatesByJob.get(job.id());
			if (byJob == null) {
				return 0;
			}
			return byJob.getOrDefault(player.toString(), Set.of()).size();
		}

	/**
	 * Adds to a running total per player and returns the new total; 5 then 10 gives 15.
	 */
	public int addPendingSalary(UUID player, int amount) {
		if (player == null || amount <= 0) {
			return 0;
		}

		String key = player.toString();
		int next = this.data.pendingSalaryByPlayer.getOrDefault(key, 0) + amount;
		this.data.pendingSalaryByPlayer.put(key, next);
		this.save();
		return next;
	}

	/**
	 * Returns the whole pending amount and removes the entry, so a second call returns 0. The file
	 * is written only when the value was above 0.
	 */
	public int consumePendingSalary(UUID player) {
		if (player == null) {
			return 0;
		}

		String key = player.toString();
		int value = this.data.pendingSalaryByPlayer.getOrDefault(key, 0);
		if (value > 0) {
			this.data.pendingSalaryByPlayer.remove(key);
			this.save();
		}
		return value;
	}

	public boolean isHrManager(UUID player) {
		return player != null && this.data.hrManagers.contains(player.toString());
	}

	public void setHrManager(UUID player, boolean enabled) {
		if (player == null) {
			return;
		}
		if (enabled) {
			this.data.hrManagers.add(player.toString());
		} else {
			this.data.hrManagers.remove(player.toString());
		}
		this.save();
	}

		/**
		 * Entries that don't parse as UUIDs are skipped instead of failing the whole list.
		 */
		public Set<UUID> listHrManagers() {
			Set<UUID> out = new HashSet<>();
			for (String raw : this.data.hrManagers) {
				try {
					out.add(UUID.fromString(raw));
				} catch (Exception ignored) {
				}
			}
			return out;
		}

		/**
		 * Overwrites any earlier name for the same id. A null name is stored as empty text, and
		 * other names are trimmed.
		 */
		public void addDummyWorker(JobType job, UUID id, String name) {
			if (job == null || id == null) {
				return;
			}
			Map<String, String> byJob = this.data.dummyWorkersByJob.computeIfAbsent(job.id(), ignored -> new HashMap<>());
			byJob.put(id.toString(), name == null ? "" : name.trim());
			this.save();
		}

		/**
		 * Builds a new map on each call, and drops keys that don't parse as UUIDs.
		 */
		public Map<UUID, String> listDummyWorkers(JobType job) {
			Map<UUID, String> out = new HashMap<>();
			if (job == null) {
				return out;
			}
			Map<String, String> byJob = this.data.dummyWorkersByJob.getOrDefault(job.id(), Map.of());
			for (Map.Entry<String, String> e : byJob.entrySet()) {
				try {
					out.put(UUID.fromString(e.getKey()), e.getValue());
				} catch (Exception ignored) {
				}
			}
			return out;
		}

		/**
		 * Removes every dummy worker of the job in one step and saves.
		 */
		public void clearDummyWorkers(JobType job) {
			if (job == null) {
				return;
			}
			this.data.dummyWorkersByJob.remove(job.id());
			this.save();
		}

		public boolean isDummyWorker(JobType job, UUID id) {
			if (job == null || id == null) {
				return false;
			}
			Map<String, String> byJob = this.data.dummyWorkersByJob.get(job.id());
			return byJob != null && byJob.containsKey(id.toString());
		}

		/**
		 * Returns empty text both for unknown ids and for workers stored with an empty name.
		 */
		public String getDummyWorkerName(JobType job, UUID id) {
			if (job == null || id == null) {
				return "";
			}
			Map<String, String> byJob = this.data.dummyWorkersByJob.get(job.id());
			if (byJob == null) {
				return "";
			}
			return byJob.getOrDefault(id.toString(), "");
		}

	/**
	 * A missing file is created from defaults. Otherwise each top-level collection the parsed JSON
	 * left null is replaced with an empty one, so later getOrDefault and computeIfAbsent calls
	 * don't hit null. A read or parse failure is logged, the file is passed to
	 * ConfigPathUtil.keepUnreadable, and the store starts empty; nothing is written until the next
	 * change.
	 */
	private void load() {
		try {
			if (!Files.exists(this.file)) {
				this.save();
				return;
			}

			Data loaded = GSON.fromJson(Files.readString(this.file), Data.class);
			this.data = loaded == null ? new Data() : loaded;
			if (this.data.leaderBudgetByJob == null) {
				this.data.leaderBudgetByJob = new HashMap<>();
			}
			if (this.data.hrBudgetByJob == null) {
				this.data.hrBudgetByJob = new HashMap<>();
			}
			if (this.data.pendingSalaryByPlayer == null) {
				this.data.pendingSalaryByPlayer = new HashMap<>();
			}
				if (this.data.hrManagers == null) {
					this.data.hrManagers = new java.util.HashSet<>();
				}
				if (this.data.leaderLastClaimDateByJob == null) {
					this.data.leaderLastClaimDateByJob = new HashMap<>();
				}
				if (this.data.dummyWorkersByJob == null) {
					this.data.dummyWorkersByJob = new HashMap<>();
				}
				if (this.data.workedDatesByJob == null) {
					this.data.workedDatesByJob = new HashMap<>();
				}
		} catch (Exception e) {
			LOGGER.warn("Failed to load payroll store from {}", this.file, e);
			ConfigPathUtil.keepUnreadable(this.file);
			this.data = new Data();
		}
	}

	/**
	 * Writes the full JSON through ConfigPathUtil.writeAtomically. A failure is only logged, and
	 * the in-memory data keeps the change.
	 */
	private void save() {
		if (!ConfigPathUtil.writeAtomically(this.file, GSON.toJson(this.data))) {
			LOGGER.warn("Failed to save payroll store to {}", this.file);
		}
	}

		/**
		 * Gson maps field names to JSON keys, so renaming a field leaves its saved values unread.
		 */
		private static final class Data {
			Map<String, Integer> leaderBudgetByJob = new HashMap<>();
			Map<String, Integer> hrBudgetByJob = new HashMap<>();
			Map<String, Integer> pendingSalaryByPlayer = new HashMap<>();
			Map<String, String> leaderLastClaimDateByJob = new HashMap<>();
			Set<String> hrManagers = new java.util.HashSet<>();
			/**
			 * job id -> worker UUID string -> name.
			 */
			Map<String, Map<String, String>> dummyWorkersByJob = new HashMap<>();
			/**
			 * job id -> player UUID string -> set of worked date strings.
			 */
			Map<String, Map<String, Set<String>>> workedDatesByJob = new HashMap<>();
		}
}
