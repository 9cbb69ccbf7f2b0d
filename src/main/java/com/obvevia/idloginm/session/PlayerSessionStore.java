/*
 * Remembers which players have been seen and where each last logged out, stored as pretty-printed
 * JSON. The constructor resolves the path and loads it, filling any null collection; each changing
 * call writes the whole store at once, while isKnown and getLastLogout only read memory. Loading
 * prefers the current file, falls back to a legacy file and rewrites its data to the current path,
 * and an unreadable file leaves the store empty.
 */
package com.obvevia.idloginm.session;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlayerSessionStore {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/IDLoginM/PlayerSessionStore");

	private final Path file;
	private final Path legacyFile;
	private Data data = new Data();

	public PlayerSessionStore() {
		this.file = ConfigPathUtil.resolveWithLegacy("idloginm", "sessions.json",
			"idloginm_sessions.json", "idjobm_sessions.json");
		this.legacyFile = FabricLoader.getInstance().getConfigDir().resolve("idjobm_sessions.json");
		load();
	}

	public void markKnown(UUID playerId) {
		if (playerId == null) {
			return;
		}
		// Adding an already known id leaves the set unchanged but still rewrites the file.
		data.knownPlayers.add(playerId.toString());
		save();
	}

	public boolean isKnown(UUID playerId) {
		return playerId != null && data.knownPlayers.contains(playerId.toString());
	}

	public void saveLogout(UUID playerId, String dimensionId, double x, double y, double z) {
		// A null id or a blank dimension is ignored and nothing is saved.
		if (playerId == null || dimensionId == null || dimensionId.isBlank()) {
			return;
		}
		// Replaces any earlier location, so only the latest logout is kept.
		data.lastLogoutByPlayer.put(playerId.toString(), new Location(dimensionId, x, y, z));
		save();
	}

	public Location getLastLogout(UUID playerId) {
		if (playerId == null) {
			return null;
		}
		// Null when the player has no recorded logout.
		return data.lastLogoutByPlayer.get(playerId.toString());
	}

	private void load() {
		try {
			Path source = file;
			if (!Files.exists(source) && Files.exists(legacyFile)) {
				source = legacyFile;
			}
			if (!Files.exists(source)) {
				// With neither file present, an empty store is written.
				save();
				return;
			}
			Data loaded = GSON.fromJson(Files.readString(source), Data.class);
			data = loaded == null ? new Data() : loaded;
			// Either collection can come back null from the JSON, so each is replaced with an
			// empty one.
			if (data.knownPlayers == null) {
				data.knownPlayers = new HashSet<>();
			}
			if (data.lastLogoutByPlayer == null) {
				data.lastLogoutByPlayer = new HashMap<>();
			}
			// Data taken from the legacy file is saved to the current path.
			if (!source.equals(file)) {
				save();
			}
		} catch (Exception e) {
			// After keepUnreadable is called on the path, memory starts empty and the next save
			// writes over it.
			LOGGER.warn("Failed to load player session store from {}", file, e);
			ConfigPathUtil.keepUnreadable(file);
			data = new Data();
		}
	}

	private void save() {
		// A failed write is only logged; the change stays in memory.
		if (!ConfigPathUtil.writeAtomically(file, GSON.toJson(data))) {
			LOGGER.warn("Failed to save player session store to {}", file);
		}
	}

	public record Location(String dimensionId, double x, double y, double z) {
	}

	private static final class Data {
		/**
		 * Keys are the string form of each UUID.
		 */
		Set<String> knownPlayers = new HashSet<>();
		Map<String, Location> lastLogoutByPlayer = new HashMap<>();
	}
}
