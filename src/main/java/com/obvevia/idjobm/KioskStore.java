/*
 * Keeps named kiosk points per job id in memory and mirrors them to a JSON file. The constructor
 * loads once: a missing file is created empty, and an unreadable one is passed to
 * ConfigPathUtil.keepUnreadable and replaced with empty data. add and clear change memory and then
 * rewrite the whole file, while list only reads memory and returns a copy.
 */
package com.obvevia.idjobm;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON-backed kiosk points per job, kept in insertion order. Names containing "hq" act as HQ
 * counters in WorkTracker.
 */
public final class KioskStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/IDJobM/KioskStore");
    private final Path file;
    /**
     * Not final because load swaps in the parsed object.
     */
    private Data data = new Data();

    /**
     * dimensionId holds the world key's identifier as a string, and x, y and z are the block
     * coordinates.
     */
    public record Kiosk(String name, String dimensionId, int x, int y, int z) {
    }

    public KioskStore() {
        this.file = ConfigPathUtil.resolveWithLegacy("idjobm", "kiosks.json", "idjobm_kiosks.json");
        this.load();
    }

    /**
     * WorkTracker counts visits by lowercased name, so a kiosk with the same name (any case)
     * is replaced in place instead of added twice.
     */
    public void add(JobType job, String name, class_5321<class_1937> dimension, class_2338 pos) {
        if (job == null || name == null || name.isBlank() || dimension == null || pos == null) {
            return;
        }
        // The trimmed label is what gets stored and compared, so " HQ " and "hq" count as the same
        // kiosk.
        String label = name.trim();
        Kiosk kiosk = new Kiosk(label, dimension.method_29177().toString(), pos.method_10263(), pos.method_10264(), pos.method_10260());
        List<Kiosk> list = this.data.kiosksByJob.computeIfAbsent(job.id(), ignored -> new ArrayList<>());
        for (int i = 0; i < list.size(); i++) {
            // Example: adding "Balai HQ" when "balai hq" exists overwrites that entry at the same
            // index, so its place in the order is kept.
            if (list.get(i).name().equalsIgnoreCase(label)) {
                list.set(i, kiosk);
                this.save();
                return;
            }
        }
        list.add(kiosk);
        this.save();
    }

    /**
     * Never null; a read-only copy in insertion order.
     */
    public List<Kiosk> list(JobType job) {
        if (job == null) {
            return List.of();
        }
        // A job that never had a kiosk gets an empty list. List.copyOf rejects null elements,
        // which load has already removed.
        return List.copyOf(this.data.kiosksByJob.getOrDefault(job.id(), List.of()));
    }

    public void clear(JobType job) {
        if (job == null) {
            return;
        }
        // Removes every kiosk of the job; the file is rewritten even when there was nothing to
        // remove.
        this.data.kiosksByJob.remove(job.id());
        this.save();
    }

    private void load() {
        try {
            if (!Files.exists(this.file)) {
                this.save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(this.file), Data.class);
            // Gson returns null for an empty file, which becomes empty data.
            this.data = loaded == null ? new Data() : loaded;
            // A map written as null in the JSON is replaced so add can call computeIfAbsent.
            if (this.data.kiosksByJob == null) {
                this.data.kiosksByJob = new LinkedHashMap<>();
            }
            // Null lists and entries without a name or dimension are dropped, so callers can
            // use name() and dimensionId() unchecked.
            this.data.kiosksByJob.values().removeIf(list -> list == null);
            for (List<Kiosk> list : this.data.kiosksByJob.values()) {
                // Coordinates are not checked, because missing ints read as 0.
                list.removeIf(k -> k == null || k.name() == null || k.name().isBlank() || k.dimensionId() == null);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load kiosk store from {}", this.file, e);
            ConfigPathUtil.keepUnreadable(this.file);
            this.data = new Data();
        }
    }

    private void save() {
        // A failed write is only logged, and the in-memory change is kept.
        if (!ConfigPathUtil.writeAtomically(this.file, GSON.toJson(this.data))) {
            LOGGER.warn("Failed to save kiosk store to {}", this.file);
        }
    }

    private static final class Data {
        /**
         * A LinkedHashMap keeps jobs in the order they were first added.
         */
        Map<String, List<Kiosk>> kiosksByJob = new LinkedHashMap<>();
    }
}
