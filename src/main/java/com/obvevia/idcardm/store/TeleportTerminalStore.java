/*
 * Keeps an ordered list of up to 64 teleport terminals, each keyed by a level's identifier string
 * and block coordinates, with a display name, an access mode and allowed player names, persisted
 * as a JSON file. ensureRegistered adds a terminal the first time its position is seen and
 * unregister removes it. The setters locate an entry with indexOf and swap in a new instance built
 * by a with method. Every method holds the class lock, each change rewrites the whole file, and
 * init must run first to set the path and load the list.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TeleportTerminalStore {
    /**
     * ensureRegistered refuses new terminals at this size, and load drops entries past it from the
     * end of the list.
     */
    private static final int MAX_TERMINALS = 64;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("IDCardM/TeleportTerminalStore");

    private static Path FILE;
    private static Data DATA = new Data();

    private TeleportTerminalStore() {}

    public static synchronized void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "teleport_terminals.json", "idcardm_teleport_terminals.json");
        load();
    }

    /**
     * Returns true when the position is already registered or has just been added, and false for
     * null arguments or a full list. New terminals start unnamed and PRIVATE with no allowed
     * players, and are appended, so their list index, which effectiveName numbers from, follows
     * registration order.
     */
    public static synchronized boolean ensureRegistered(net.minecraft.class_3218 level, net.minecraft.class_2338 pos) {
        if (level == null || pos == null) {
            return false;
        }

        // matches compares this identifier string too, so the same coordinates in two levels are
        // separate terminals.
        String dimensionId = level.method_27983().method_29177().toString();
        for (TerminalEntry entry : DATA.terminals) {
            if (entry.matches(dimensionId, pos)) {
                return true;
            }
        }

        if (DATA.terminals.size() >= MAX_TERMINALS) {
            return false;
        }

        DATA.terminals.add(new TerminalEntry(dimensionId, pos.method_10263(), pos.method_10264(), pos.method_10260(), "", AccessMode.PRIVATE.id, false, List.of()));
        save();
        return true;
    }

    public static synchronized void unregister(net.minecraft.class_3218 level, net.minecraft.class_2338 pos) {
        if (level == null || pos == null || DATA.terminals.isEmpty()) {
            return;
        }

        String dimensionId = level.method_27983().method_29177().toString();
        // Removal shifts every later entry down one index, so indexes and default names such as
        // Terminal 3 change for the terminals after it. The file is saved only when something was
        // removed.
        boolean removed = DATA.terminals.removeIf(entry -> entry.matches(dimensionId, pos));
        if (removed) {
            save();
        }
    }

    /**
     * Returns the first match's list index, or -1. Every caller holds the same class lock, so the
     * index stays valid for the rest of that call.
     */
    public static synchronized int indexOf(net.minecraft.class_3218 level, net.minecraft.class_2338 pos) {
        if (level == null || pos == null) {
            return -1;
        }
        String dimensionId = level.method_27983().method_29177().toString();
        for (int i = 0; i < DATA.terminals.size(); i++) {
            if (DATA.terminals.get(i).matches(dimensionId, pos)) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized List<TerminalEntry> terminals() {
        // An unmodifiable snapshot. The setters replace entries with new objects instead of
        // editing them, so a snapshot keeps the values it was taken with.
        return List.copyOf(DATA.terminals);
    }

    public static synchronized boolean setDisplayName(net.minecraft.class_3218 level, net.minecraft.class_2338 pos, String displayName) {
        int index = indexOf(level, pos);
        if (index < 0) {
            return false;
        }
        TerminalEntry current = DATA.terminals.get(index);
        DATA.terminals.set(index, current.withDisplayName(displayName));
        save();
        return true;
    }

    /**
     * true gives PUBLIC and false gives PRIVATE, so a CUSTOM terminal set to not public loses its
     * custom mode while keeping its allowed-player list.
     */
    public static synchronized boolean setPublicAccess(net.minecraft.class_3218 level, net.minecraft.class_2338 pos, boolean publicAccess) {
        int index = indexOf(level, pos);
        if (index < 0) {
            return false;
        }
        TerminalEntry current = DATA.terminals.get(index);
        DATA.terminals.set(index, current.withAccessMode(publicAccess ? AccessMode.PUBLIC : AccessMode.PRIVATE));
        save();
        return true;
    }

    public static synchronized boolean setAccessMode(net.minecraft.class_3218 level, net.minecraft.class_2338 pos, AccessMode accessMode) {
        int index = indexOf(level, pos);
        if (index < 0) {
            return false;
        }
        TerminalEntry current = DATA.terminals.get(index);
        DATA.terminals.set(index, current.withAccessMode(accessMode));
        save();
        return true;
    }

    public static synchronized boolean setCustomAllowedPlayers(net.minecraft.class_3218 level, net.minecraft.class_2338 pos, List<String> allowedPlayers) {
        int index = indexOf(level, pos);
        if (index < 0) {
            return false;
        }
        TerminalEntry current = DATA.terminals.get(index);
        DATA.terminals.set(index, current.withAllowedPlayers(allowedPlayers));
        save();
        return true;
    }

    /**
     * Applies name, mode and players in one replacement and one save, and a null mode becomes
     * PRIVATE.
     */
    public static synchronized boolean updateTerminal(net.minecraft.class_3218 level, net.minecraft.class_2338 pos, String displayName, AccessMode accessMode, List<String> allowedPlayers) {
        int index = indexOf(level, pos);
        if (index < 0) {
            return false;
        }
        TerminalEntry current = DATA.terminals.get(index);
        TerminalEntry updated = current
            .withDisplayName(displayName)
            .withAccessMode(accessMode)
            .withAllowedPlayers(allowedPlayers);
        DATA.terminals.set(index, updated);
        save();
        return true;
    }

    public static synchronized String displayName(net.minecraft.class_3218 level, net.minecraft.class_2338 pos) {
        int index = indexOf(level, pos);
        if (index < 0) {
            return "";
        }
        return DATA.terminals.get(index).displayName;
    }

    public static synchronized boolean isPublic(net.minecraft.class_3218 level, net.minecraft.class_2338 pos) {
        int index = indexOf(level, pos);
        return index >= 0 && DATA.terminals.get(index).accessMode() == AccessMode.PUBLIC;
    }

    public static synchronized AccessMode accessMode(net.minecraft.class_3218 level, net.minecraft.class_2338 pos) {
        int index = indexOf(level, pos);
        if (index < 0) {
            return AccessMode.PRIVATE;
        }
        return DATA.terminals.get(index).accessMode();
    }

    /**
     * Empty for an unregistered position. The list is returned whatever the access mode, even when
     * the terminal is not CUSTOM.
     */
    public static synchronized List<String> customAllowedPlayers(net.minecraft.class_3218 level, net.minecraft.class_2338 pos) {
        int index = indexOf(level, pos);
        if (index < 0) {
            return List.of();
        }
        return List.copyOf(DATA.terminals.get(index).allowedPlayers());
    }

    /**
     * Gson fills TerminalEntry without running its constructor, since it has no no-argument one,
     * so the cleanup below redoes the constructor's work. Entries with no dimension are dropped, a
     * missing accessMode is derived from the publicAccess flag, and allowed players are sanitized.
     * publicAccess is then recomputed from accessMode so that the two agree.
     */
    private static synchronized void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }

            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.terminals == null) {
                DATA.terminals = new ArrayList<>();
            }
            // Trimming to the cap runs before invalid entries are removed, so the result can hold
            // fewer than 64 valid terminals.
            while (DATA.terminals.size() > MAX_TERMINALS) {
                DATA.terminals.remove(DATA.terminals.size() - 1);
            }
            for (java.util.Iterator<TerminalEntry> it = DATA.terminals.iterator(); it.hasNext(); ) {
                TerminalEntry entry = it.next();
                if (entry == null || entry.dimensionId == null || entry.dimensionId.isBlank()) {
                    it.remove();
                    continue;
                }
                if (entry.displayName == null) {
                    entry.displayName = "";
                }
                if (entry.accessMode == null || entry.accessMode.isBlank()) {
                    entry.accessMode = entry.publicAccess ? AccessMode.PUBLIC.id : AccessMode.PRIVATE.id;
                }
                if (entry.allowedPlayers == null) {
                    entry.allowedPlayers = new ArrayList<>();
                } else {
                    entry.allowedPlayers = sanitizeAllowedPlayers(entry.allowedPlayers);
                }
                entry.publicAccess = AccessMode.fromId(entry.accessMode) == AccessMode.PUBLIC;
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load teleport terminal store from {}", FILE, e);
            // Keep a copy of the unreadable file so the next save does not lose its contents.
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    private static synchronized void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save teleport terminal store to {}", FILE);
        }
    }

    // Trims names and drops blanks and case-insensitive duplicates, keeping first occurrence order.
    private static List<String> sanitizeAllowedPlayers(List<String> rawPlayers) {
        if (rawPlayers == null || rawPlayers.isEmpty()) {
            return new ArrayList<>();
        }

        // Keys are lower-cased with Locale.ROOT so that the result does not depend on the server
        // locale. For example, Alex, alex with spaces, a blank and Sam yield Alex and Sam.
        Set<String> normalizedKeys = new LinkedHashSet<>();
        List<String> cleaned = new ArrayList<>();
        for (String raw : rawPlayers) {
            String trimmed = raw == null ? "" : raw.trim();
            if (trimmed.isBlank()) {
                continue;
            }
            String key = trimmed.toLowerCase(Locale.ROOT);
            if (!normalizedKeys.add(key)) {
                continue;
            }
            cleaned.add(trimmed);
        }
        return cleaned;
    }

    private static final class Data {
        List<TerminalEntry> terminals = new ArrayList<>();
    }

    public enum AccessMode {
        PUBLIC("public"),
        PRIVATE("private"),
        CUSTOM("custom");

        private final String id;

        AccessMode(String id) {
            this.id = id;
        }

        /**
         * Matches ids ignoring case and surrounding spaces. Null or any unknown text falls back to
         * PRIVATE, so an unreadable mode in the file never makes a terminal public.
         */
        public static AccessMode fromId(String raw) {
            if (raw != null) {
                for (AccessMode mode : values()) {
                    if (mode.id.equalsIgnoreCase(raw.trim())) {
                        return mode;
                    }
                }
            }
            return PRIVATE;
        }
    }

    /**
     * Gson writes and reads these public fields directly. accessMode holds the mode id, while
     * publicAccess mirrors PUBLIC and serves files that lack accessMode.
     */
    public static final class TerminalEntry {
        public String dimensionId;
        public int x;
        public int y;
        public int z;
        public String displayName;
        public String accessMode;
        public boolean publicAccess;
        public List<String> allowedPlayers;

        /**
         * The name is trimmed or empty, the mode is resolved through fromId, and the players are
         * sanitized. publicAccess becomes true when the mode is PUBLIC or the passed flag is true,
         * so a true flag survives a non-public mode.
         */
        public TerminalEntry(String dimensionId, int x, int y, int z, String displayName, String accessMode, boolean publicAccess, List<String> allowedPlayers) {
            this.dimensionId = dimensionId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.displayName = displayName == null ? "" : displayName.trim();
            AccessMode mode = AccessMode.fromId(accessMode);
            this.accessMode = mode.id;
            this.publicAccess = mode == AccessMode.PUBLIC || publicAccess;
            this.allowedPlayers = sanitizeAllowedPlayers(allowedPlayers);
        }

        public boolean matches(String rawDimensionId, net.minecraft.class_2338 pos) {
            return rawDimensionId != null && pos != null
                && this.dimensionId.equals(rawDimensionId)
                && this.x == pos.method_10263()
                && this.y == pos.method_10264()
                && this.z == pos.method_10260();
        }

        public net.minecraft.class_2338 blockPos() {
            return new net.minecraft.class_2338(this.x, this.y, this.z);
        }

        /**
         * Falls back to a one-based label from the list index, so index 0 gives Terminal 1.
         */
        public String effectiveName(int index) {
            if (this.displayName != null && !this.displayName.isBlank()) {
                return this.displayName.trim();
            }
            return "Terminal " + (index + 1);
        }

        public TerminalEntry withDisplayName(String nextName) {
            return new TerminalEntry(this.dimensionId, this.x, this.y, this.z, nextName, this.accessMode, this.publicAccess, this.allowedPlayers);
        }

        public TerminalEntry withPublicAccess(boolean nextValue) {
            return new TerminalEntry(this.dimensionId, this.x, this.y, this.z, this.displayName, nextValue ? AccessMode.PUBLIC.id : AccessMode.PRIVATE.id, nextValue, this.allowedPlayers);
        }

        /**
         * publicAccess is set to exactly whether the resolved mode is PUBLIC, so switching away
         * from PUBLIC also clears the flag.
         */
        public TerminalEntry withAccessMode(AccessMode nextMode) {
            AccessMode resolved = nextMode == null ? AccessMode.PRIVATE : nextMode;
            return new TerminalEntry(
                this.dimensionId,
                this.x,
                this.y,
                this.z,
                this.displayName,
                resolved.id,
                resolved == AccessMode.PUBLIC,
                this.allowedPlayers
            );
        }

        /**
         * Keeps the current mode and flag and replaces only the players, which the constructor
         * sanitizes.
         */
        public TerminalEntry withAllowedPlayers(List<String> nextAllowedPlayers) {
            return new TerminalEntry(this.dimensionId, this.x, this.y, this.z, this.displayName, this.accessMode, this.publicAccess, nextAllowedPlayers);
        }

        public AccessMode accessMode() {
            return AccessMode.fromId(this.accessMode);
        }

        public List<String> allowedPlayers() {
            return this.allowedPlayers == null ? List.of() : List.copyOf(this.allowedPlayers);
        }

        /**
         * Compares the trimmed name with each allowed entry ignoring case, so Alex matches alex,
         * and a null or blank name never matches. It checks only the list, not the terminal's
         * access mode.
         */
        public boolean allowsPlayer(String playerName) {
            if (playerName == null || playerName.isBlank()) {
                return false;
            }
            String key = playerName.trim().toLowerCase(Locale.ROOT);
            for (String allowed : allowedPlayers()) {
                if (allowed.equalsIgnoreCase(key) || allowed.equalsIgnoreCase(playerName.trim())) {
                    return true;
                }
            }
            return false;
        }
    }

}
