package com.obvevia.idjobm;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON-backed standalone jobs: player UUID to job id, and one leader UUID per job id. Every
 * mutating call rewrites the whole file, while reads use memory only.
 */
public final class JobStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/IDJobM/JobStore");
    private final Path file;
    private Data data = new Data();

    public JobStore() {
        this.file = ConfigPathUtil.resolveWithLegacy("idjobm", "jobs.json", "idjobm_jobs.json");
        this.load();
    }

    public void setJob(UUID player, JobType job) {
        if (player == null) {
            return;
        }
        // A null job removes the entry, which reads back as CITIZEN.
        if (job == null) {
            this.data.jobByPlayer.remove(player.toString());
        } else {
            this.data.jobByPlayer.put(player.toString(), job.id());
        }
        this.save();
    }

    /**
     * Never null: players without an entry, or with an unknown stored id, are CITIZEN.
     */
    public JobType getJob(UUID player) {
        if (player == null) {
            return JobType.CITIZEN;
        }
        return JobType.fromId(this.data.jobByPlayer.get(player.toString()));
    }

    public UUID getLeader(JobType job) {
        if (job == null) {
            return null;
        }
        String raw = this.data.leaderByJob.get(job.id());
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null leader clears the job's leader.
     */
    public void setLeader(JobType job, UUID leaderOrNull) {
        if (job == null) {
            return;
        }
        if (leaderOrNull == null) {
            this.data.leaderByJob.remove(job.id());
        } else {
            this.data.leaderByJob.put(job.id(), leaderOrNull.toString());
        }
        this.save();
    }

    public boolean isLeader(JobType job, UUID player) {
        return player != null && player.equals(this.getLeader(job));
    }

    /**
     * Players whose stored job is the given one. Keys that are not valid UUIDs are skipped.
     */
    public List<UUID> listMembers(JobType job) {
        List<UUID> out = new ArrayList<>();
        if (job == null) {
            return out;
        }
        for (Map.Entry<String, String> e : this.data.jobByPlayer.entrySet()) {
            if (JobType.fromId(e.getValue()) != job) {
                continue;
            }
            try {
                out.add(UUID.fromString(e.getKey()));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private void load() {
        try {
            if (!Files.exists(this.file)) {
                this.save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(this.file), Data.class);
            // Null maps from the file are replaced so other methods need no null checks.
            this.data = loaded == null ? new Data() : loaded;
            if (this.data.jobByPlayer == null) {
                this.data.jobByPlayer = new HashMap<>();
            }
            if (this.data.leaderByJob == null) {
                this.data.leaderByJob = new HashMap<>();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load job store from {}", this.file, e);
            ConfigPathUtil.keepUnreadable(this.file);
            this.data = new Data();
        }
    }

    private void save() {
        // A failed write is only logged, and the in-memory change is kept.
        if (!ConfigPathUtil.writeAtomically(this.file, GSON.toJson(this.data))) {
            LOGGER.warn("Failed to save job store to {}", this.file);
        }
    }

    private static final class Data {
        Map<String, String> jobByPlayer = new HashMap<>();
        Map<String, String> leaderByJob = new HashMap<>();
    }
}
