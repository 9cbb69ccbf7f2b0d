package com.obvevia.idcardm;

import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.net.RadioMonitorSnapshotS2CPayload;
import com.obvevia.idcardm.net.RadioStreamControlS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.BankAtmStore;
import com.obvevia.idcardm.store.MprkTrashInventoryStore;
import com.obvevia.idcardm.store.RadioBlockStore;
import com.obvevia.idcardm.store.TrashCanStore;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2770;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Radio block settings live in parallel maps keyed by the same block key, and each map may lack a
 * key. Active streams and their per-player listener states are runtime only and are never
 * persisted.
 */
public class IDCardM implements ModInitializer {
    private final Map<String, Integer> radioBlockStations = new HashMap<>();
    private final Map<String, Integer> radioBlockVolumes = new HashMap<>();
    private final Map<String, String> radioBlockUrls = new HashMap<>();
    private final Map<String, Boolean> radioBlockMusicEnabled = new HashMap<>();
    private final Map<String, Boolean> radioBlockPlayAll = new HashMap<>();
    private final Map<String, Integer> radioBlockSelectedIndex = new HashMap<>();
    private final Map<String, Boolean> radioBlockLoopEnabled = new HashMap<>();
    private final Map<String, Integer> radioBlockRadiusMeters = new HashMap<>();
    private final Map<String, ActiveRadioBlockStream> activeRadioBlockStreams = new HashMap<>();
    private final Map<String, Map<UUID, RadioListenerState>> activeRadioBlockListeners = new HashMap<>();
    /**
     * While true, sendRadioStreamControl lets only "stop" through.
     */
    private boolean radioEmergencyMute = false;

    private record ActiveRadioBlockStream(class_5321<class_1937> dimensionKey, class_2338 pos, String url, int volumePercent, boolean loopEnabled,
                                          int radiusMeters) {
    }

    private record RadioListenerState(boolean muted) {
    }

    /**
     * Values are clamped on load. For example, a radius of 100 becomes 64 and 3 becomes 8, and a
     * volume of 150 becomes 100. A blank spec removes the url so lookups fall back to "".
     */
    private void loadRadioBlockConfigsFromStore() {
        Map<String, RadioBlockStore.Entry> saved = RadioBlockStore.all();
        if (saved.isEmpty()) {
            return;
        }
        for (Map.Entry<String, RadioBlockStore.Entry> entry : saved.entrySet()) {
            String key = entry.getKey();
            RadioBlockStore.Entry value = entry.getValue();
            if (key == null || key.isBlank() || value == null) {
                continue;
            }
            radioBlockStations.put(key, Math.max(0, value.station));
            radioBlockVolumes.put(key, Math.max(0, Math.min(100, value.volumePercent)));
            String spec = value.playlistSpec == null ? "" : value.playlistSpec.trim();
            if (spec.isBlank()) {
                radioBlockUrls.remove(key);
            } else {
                radioBlockUrls.put(key, spec);
            }
            radioBlockMusicEnabled.put(key, value.musicEnabled);
            radioBlockPlayAll.put(key, value.playAll);
            radioBlockSelectedIndex.put(key, Math.max(0, value.selectedIndex));
            radioBlockLoopEnabled.put(key, value.loopEnabled);
            radioBlockRadiusMeters.put(key, Math.max(8, Math.min(64, value.radiusMeters)));
        }
    }

    /**
     * Clears only configuration. Active streams and listeners are left as they are.
     */
    private void clearRadioConfigCaches() {
        radioBlockStations.clear();
        radioBlockVolumes.clear();
        radioBlockUrls.clear();
        radioBlockMusicEnabled.clear();
        radioBlockPlayAll.clear();
        radioBlockSelectedIndex.clear();
        radioBlockLoopEnabled.clear();
        radioBlockRadiusMeters.clear();
    }

    /**
     * With a null server the maps are cleared without telling any client. Both portable keys per
     * player are stopped as well.
     */
    private void flushRadioRuntime(MinecraftServer server) {
        if (server != null) {
            for (String streamKey : new ArrayList<>(activeRadioBlockStreams.keySet())) {
                stopRadioStreamForAll(server, streamKey);
            }
            for (class_3222 player : server.method_3760().method_14571()) {
                if (player == null) {
                    continue;
                }
                sendRadioStreamControl(player, "portable:" + player.method_5667() + ":main", "stop", "", 0, false);
                sendRadioStreamControl(player, "portable:" + player.method_5667() + ":off", "stop", "", 0, false);
            }
        }
        activeRadioBlockStreams.clear();
        activeRadioBlockListeners.clear();
    }

    /**
     * These defaults apply when a key has no cached value. The default radius of 28 lies within
     * the 8–64 clamp.
     */
    private void persistRadioBlockConfig(String key) {
        if (key == null || key.isBlank()) {
            return;
        }
        RadioBlockStore.put(
                key,
                radioBlockStations.getOrDefault(key, 0),
                radioBlockVolumes.getOrDefault(key, 70),
                radioBlockRadiusMeters.getOrDefault(key, 28),
                radioBlockUrls.getOrDefault(key, ""),
                radioBlockMusicEnabled.getOrDefault(key, true),
                radioBlockPlayAll.getOrDefault(key, true),
                radioBlockSelectedIndex.getOrDefault(key, 0),
                radioBlockLoopEnabled.getOrDefault(key, true)
        );
    }

    /**
     * Actions are trimmed and lower-cased. While emergency mute is on, every action except "stop"
     * is dropped, so radios can still be silenced. Volume is clamped to 0–100 before sending.
     */
    private void sendRadioStreamControl(class_3222 target, String streamKey, String action, String url, int volumePercent, boolean loopEnabled) {
        if (target == null || streamKey == null || streamKey.isBlank()) {
            return;
        }
        String normalizedAction = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
        if (radioEmergencyMute && !"stop".equals(normalizedAction)) {
            return;
        }
        String normalizedUrl = url == null ? "" : url.trim();
        int normalizedVolume = Math.max(0, Math.min(100, volumePercent));
        ServerPlayNetworking.send(target, new RadioStreamControlS2CPayload(streamKey, normalizedAction, normalizedUrl, normalizedVolume, loopEnabled));
    }

    /**
     * Only tracked, unmuted listeners who are still online receive the queued URL. Muted listeners
     * are skipped.
     */
    private void pushQueueNextToBlockListeners(MinecraftServer server, String streamKey, String queuedUrl, int volumePercent, boolean loopEnabled) {
        if (server == null || streamKey == null || streamKey.isBlank() || queuedUrl == null || queuedUrl.isBlank()) {
            return;
        }
        Map<UUID, RadioListenerState> listeners = activeRadioBlockListeners.getOrDefault(streamKey, Map.of());
        for (Map.Entry<UUID, RadioListenerState> entry : listeners.entrySet()) {
            UUID playerId = entry.getKey();
            RadioListenerState state = entry.getValue();
            if (state == null || state.muted()) {
                continue;
            }
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player != null) {
                sendRadioStreamControl(player, streamKey, "queue_next", queuedUrl, volumePercent, loopEnabled);
            }
        }
    }

    /**
     * The first line is a header, so a size of 1 means no active streams. Null listener states are
     * counted in neither total.
     */
    private void sendRadioMonitorSnapshot(class_3222 target) {
        if (target == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("Active block streams: " + activeRadioBlockStreams.size());
        for (Map.Entry<String, ActiveRadioBlockStream> entry : activeRadioBlockStreams.entrySet()) {
            String key = entry.getKey();
            ActiveRadioBlockStream stream = entry.getValue();
            Map<UUID, RadioListenerState> listeners = activeRadioBlockListeners.getOrDefault(key, Map.of());
            long audibleCount = listeners.values().stream().filter(v -> v != null && !v.muted()).count();
            long mutedCount = listeners.values().stream().filter(v -> v != null && v.muted()).count();
            String mode = stream.loopEnabled() ? "loop" : "single";
            String label = extractLabelFromSpec(stream.url());
            lines.add(key + " | " + mode + " | vol " + stream.volumePercent() + "% | r " + stream.radiusMeters() + "m | hear " + audibleCount + " | muted " + mutedCount + " | " + label);
        }
        if (lines.size() == 1) {
            lines.add("(No active stream)");
        }
        ServerPlayNetworking.send(target, new RadioMonitorSnapshotS2CPayload(lines, "Refreshed: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))));
    }

    /**
     * Same teardown as flushRadioRuntime, plus a class_2770 packet to every player regardless of
     * distance. Maps are cleared after the stops are sent.
     */
    private void forceStopAllRadio(class_3222 requester) {
        if (requester == null) {
            return;
        }
        MinecraftServer server = requester.method_5682();
        if (server == null) {
            return;
        }
        for (String streamKey : new ArrayList<>(activeRadioBlockStreams.keySet())) {
            stopRadioStreamForAll(server, streamKey);
        }
        activeRadioBlockStreams.clear();
        activeRadioBlockListeners.clear();
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null) {
                continue;
            }
            sendRadioStreamControl(player, "portable:" + player.method_5667() + ":main", "stop", "", 0, false);
            sendRadioStreamControl(player, "portable:" + player.method_5667() + ":off", "stop", "", 0, false);
            player.field_13987.method_14364(new class_2770(null, class_3419.field_15247));
        }
        requester.method_43496(class_2561.method_43470("[RADIO] Semua radio aktif dipaksa berhenti."));
        AuditLogger.log("admin_force_stop_radio", requester.method_5477().getString(), "", "all_streams_stopped");
    }

    private String extractLabelFromSpec(String raw) {
        if (raw == null || raw.isBlank()) {
            return "(empty)";
        }
        String first = raw.split("[\\n\\r,;|]")[0].trim();
        int sep = first.indexOf("<::>");
        if (sep >= 0) {
            String label = first.substring(0, sep).trim();
            if (!label.isBlank()) {
                return label;
            }
            first = first.substring(sep + 4).trim();
        }
        int slash = first.lastIndexOf('/');
        String tail = slash >= 0 ? first.substring(slash + 1) : first;
        int q = tail.indexOf('?');
        if (q >= 0) {
            tail = tail.substring(0, q);
        }
        return tail.isBlank() ? "(track)" : tail;
    }

    /**
     * Worlds that are not class_3218 are ignored. A blank url stops the stream for every player
     * and forgets it. Replacing an existing entry keeps its listener states, so sync sends "play"
     * only to players not yet tracked.
     */
    private void startRadioBlockStream(class_1937 world, class_2338 pos, String streamKey, String url, int volumePercent, boolean loopEnabled, int radiusMeters) {
        if (!(world instanceof class_3218 serverLevel)) {
            return;
        }
        if (url == null || url.isBlank()) {
            stopRadioStreamForAll(world, streamKey);
            activeRadioBlockStreams.remove(streamKey);
            activeRadioBlockListeners.remove(streamKey);
            return;
        }
        activeRadioBlockStreams.put(streamKey, new ActiveRadioBlockStream(
                serverLevel.method_27983(),
                pos.method_10062(),
                url.trim(),
                Math.max(0, Math.min(100, volumePercent)),
                loopEnabled,
                Math.max(8, Math.min(64, radiusMeters))
        ));
        syncRadioBlockStreamListeners(serverLevel.method_8503(), streamKey);
    }

    private void tickActiveRadioBlockStreams(MinecraftServer server) {
        if (server == null || activeRadioBlockStreams.isEmpty()) {
            return;
        }
        // Iterates over a copy because syncRadioBlockStreamListeners can remove entries when a
        // level is missing.
        List<String> keys = new ArrayList<>(activeRadioBlockStreams.keySet());
        for (String streamKey : keys) {
            syncRadioBlockStreamListeners(server, streamKey);
        }
    }

    /**
     * Runs every tick for each active stream. A missing level drops the stream entirely. Otherwise
     * it uses hysteresis: a player enters at radius r and is muted only beyond r+6. For r=28,
     * entry needs a squared distance of 784 or less, and muting needs more than 34²=1156. Between
     * those bounds a player keeps the current state.
     */
    private void syncRadioBlockStreamListeners(MinecraftServer server, String streamKey) {
        ActiveRadioBlockStream stream = activeRadioBlockStreams.get(streamKey);
        if (stream == null) {
            return;
        }
        class_3218 level = server.method_3847(stream.dimensionKey());
        if (level == null) {
            stopRadioStreamForAll(server, streamKey);
            activeRadioBlockStreams.remove(streamKey);
            activeRadioBlockListeners.remove(streamKey);
            return;
        }

        class_2338 pos = stream.pos();
        double centerX = pos.method_10263() + 0.5;
        double centerY = pos.method_10264() + 0.5;
        double centerZ = pos.method_10260() + 0.5;
        // The radius is already clamped to 64, so this int product cannot overflow.
        double enterRadiusSqr = stream.radiusMeters() * stream.radiusMeters();
        // A wider exit radius keeps listeners at the edge from toggling every tick
        double exitMeters = stream.radiusMeters() + 6.0;
        double exitRadiusSqr = exitMeters * exitMeters;

        Map<UUID, RadioListenerState> current = activeRadioBlockListeners.computeIfAbsent(streamKey, k -> new HashMap<>());
        Map<UUID, class_3222> onlineById = new HashMap<>();
        for (class_3222 listener : level.method_18456()) {
            onlineById.put(listener.method_5667(), listener);
            UUID listenerId = listener.method_5667();
            double distanceSqr = listener.method_5649(centerX, centerY, centerZ);
            RadioListenerState state = current.get(listenerId);

            // Untracked players outside the enter radius get nothing and stay untracked, so their
            // first message is always "play".
            if (state == null) {
                if (distanceSqr <= enterRadiusSqr) {
                    sendRadioStreamControl(listener, streamKey, "play", stream.url(), stream.volumePercent(), stream.loopEnabled());
                    current.put(listenerId, new RadioListenerState(false));
                }
                continue;
            }

            // Leaving mutes by sending volume 0 rather than stop. Coming back restores the stream
            // volume without sending a new "play".
            if (!state.muted() && distanceSqr > exitRadiusSqr) {
                sendRadioStreamControl(listener, streamKey, "volume", "", 0, false);
                current.put(listenerId, new RadioListenerState(true));
            } else if (state.muted() && distanceSqr <= enterRadiusSqr) {
                sendRadioStreamControl(listener, streamKey, "volume", "", stream.volumePercent(), false);
                current.put(listenerId, new RadioListenerState(false));
            }
        }

        // Only players in the stream's own level are in onlineById. Anyone who changed level or
        // left is dropped without any message, and gets a fresh "play" if they return within
        // range. The iteration is over a copy so removal is allowed.
        for (UUID listenerId : new HashSet<>(current.keySet())) {
            if (onlineById.containsKey(listenerId)) {
                continue;
            }
            current.remove(listenerId);
        }
    }

    /**
     * Sends "stop" to every online player, not just tracked listeners.
     */
    private void stopRadioStreamForAll(MinecraftServer server, String streamKey) {
        if (server == null || streamKey == null || streamKey.isBlank()) {
            return;
        }
        for (class_3222 listener : server.method_3760().method_14571()) {
            sendRadioStreamControl(listener, streamKey, "stop", "", 0, false);
        }
    }

    private void stopRadioStreamForAll(class_1937 world, String streamKey) {
        if (!(world instanceof class_3218 serverLevel)) {
            return;
        }
        stopRadioStreamForAll(serverLevel.method_8503(), streamKey);
    }

    /**
     * Distance is compared squared from the centre of the block.
     */
    private void stopRecordSoundsAround(class_1937 world, class_2338 pos, double radius) {
        if (!(world instanceof class_3218 serverLevel) || pos == null) {
            return;
        }
        double centerX = pos.method_10263() + 0.5;
        double centerY = pos.method_10264() + 0.5;
        double centerZ = pos.method_10260() + 0.5;
        double radiusSqr = radius * radius;
        class_2770 stopPacket = new class_2770(null, class_3419.field_15247);
        for (class_3222 listener : serverLevel.method_18456()) {
            if (listener.method_5649(centerX, centerY, centerZ) <= radiusSqr) {
                listener.field_13987.method_14364(stopPacket);
            }
        }
    }

    /**
     * One invalid entry rejects the whole spec. A spec made only of separators, such as ",;|",
     * parses to no entries and is rejected.
     */
    private boolean isValidRadioUrlSpec(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        List<String> entries = parsePlaylistSpec(raw);
        for (String entry : entries) {
            if (!isValidHttpUrl(extractUrlFromPlaylistEntry(entry))) {
                return false;
            }
        }
        return !entries.isEmpty();
    }

    /**
     * Splits on newline, carriage return, comma, semicolon and pipe, and drops blank pieces. A URL
     * containing any of these characters is split into separate entries.
     */
    private List<String> parsePlaylistSpec(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        String[] parts = raw.split("[\\n\\r,;|]");
        for (String part : parts) {
            String entry = part == null ? "" : part.trim();
            if (entry.isBlank()) {
                continue;
            }
            out.add(entry);
        }
        return out;
    }

    /**
     * With playAll, labels are stripped and URLs are joined with "|", which parsePlaylistSpec
     * splits back. Otherwise the index is clamped: with 3 entries, 7 becomes 2 and -1 becomes 0.
     */
    private String resolvePlayableSpec(String raw, boolean playAll, int selectedIndex) {
        String normalized = raw == null ? "" : raw.trim();
        if (normalized.isBlank()) {
            return "";
        }
        if (playAll) {
            List<String> entries = parsePlaylistSpec(normalized);
            List<String> urls = new ArrayList<>();
            for (String entry : entries) {
                String url = extractUrlFromPlaylistEntry(entry);
                if (!url.isBlank()) {
                    urls.add(url);
                }
            }
            return String.join("|", urls);
        }
        List<String> entries = parsePlaylistSpec(normalized);
        if (entries.isEmpty()) {
            return "";
        }
        int idx = Math.max(0, Math.min(entries.size() - 1, selectedIndex));
        return extractUrlFromPlaylistEntry(entries.get(idx));
    }

    /**
     * The "<::>" separator is 4 characters long, hence the +4.
     */
    private String extractUrlFromPlaylistEntry(String entry) {
        if (entry == null || entry.isBlank()) {
            return "";
        }
        // Entries may be written as "label<::>url"
        int sep = entry.indexOf("<::>");
        if (sep < 0) {
            return entry.trim();
        }
        return entry.substring(sep + 4).trim();
    }

    /**
     * Requires both a scheme and a host, and the scheme is compared case-insensitively. "http:/x"
     * has no host and fails. URI.create throws on malformed input, which is caught here.
     */
    private boolean isValidHttpUrl(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        try {
            URI uri = URI.create(raw.trim());
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null) {
                return false;
            }
            String normalized = scheme.toLowerCase(Locale.ROOT);
            return "http".equals(normalized) || "https".equals(normalized);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Collectors are those who pass either mprk agency check or method_5687(2). When method_5715()
     * is true they empty the can; otherwise they open the menu. Collectors never deposit.
     */
    private void handleTrashCanUse(class_3222 player, class_1937 world, class_2338 pos) {
        if (player == null || world == null || pos == null) {
            return;
        }
        boolean canCollect = AgencyPermissionStore.canUseServiceAgency(player, "mprk")
                || AgencyPermissionStore.canManageServiceAgency(player, "mprk")
                || player.method_5687(2);
        class_1799 held = player.method_6047();

        if (canCollect && player.method_5715()) {
            TrashCanStore.CollectResult result = TrashCanStore.collectAll(world, pos);
            // An empty can still refreshes the visual and returns without a log entry.
            if (result.totalItems() <= 0) {
                player.method_7353(class_2561.method_43470("[TRASH] Tong kosong."), true);
                updateTrashCanVisual(world, pos);
                return;
            }
            MprkTrashInventoryStore.addStacks(player.method_5667(), result.stacks());
            player.method_7353(class_2561.method_43470("[TRASH] Kutipan masuk inventori khas MPRK. Item: " + result.totalItems() + " | jenis: " + result.distinctTypes() + " | tong dikosongkan.")
                    , true);
            player.method_7353(class_2561.method_43470("[TRASH] " + MprkTrashInventoryStore.summary(player.method_5667())), true);
            updateTrashCanVisual(world, pos);
            unlockPersonalAchievement(player, "city_cleaner", "Pembersih Bandar");
            AuditLogger.log(
                    "trash_collect",
                    player.method_5477().getString(),
                    "",
                    "items=" + result.totalItems() + ";types=" + result.distinctTypes() + ";to=mprk_special"
            );
            return;
        }

        if (canCollect) {
            openTrashCanMenu(player, world, pos);
            return;
        }

        // An empty hand cannot deposit, so the player gets a hint instead.
        if (held.method_7960()) {
            player.method_7353(class_2561.method_43470("[TRASH] Pegang item untuk buang sampah. MPRK boleh buka GUI tong."), true);
            return;
        }
        class_1799 offered = held.method_7972();
        int accepted = TrashCanStore.deposit(world, pos, offered);
        if (accepted <= 0) {
            player.method_7353(class_2561.method_43470("[TRASH] Tong penuh. " + TrashCanStore.summary(world, pos)), true);
            updateTrashCanVisual(world, pos);
            return;
        }
        // The held stack shrinks only by the accepted count, so a partial deposit leaves the rest
        // in hand. The achievement follows only when something was accepted.
        held.method_7934(accepted);
        player.method_7353(class_2561.method_43470("[TRASH] Sampah dibuang x" + accepted + ". " + TrashCanStore.summary(world, pos)), true);
        updateTrashCanVisual(world, pos);
        unlockPersonalAchievement(player, "clean_citizen", "Warganegara Bersih");
    }

    /**
     * Ownership matches by UUID string or by name ignoring case. A blank owner name means the ATM
     * is free. Bank staff bypass the ownership check.
     */
    private void handleBankAtmUse(class_3222 player, class_1937 world, class_2338 pos) {
        if (player == null || world == null || pos == null) {
            return;
        }
        boolean bankStaff = AgencyPermissionStore.canUseServiceAgency(player, "bank")
                || AgencyPermissionStore.canManageServiceAgency(player, "bank")
                || player.method_5687(2);
        String ownerName = BankAtmStore.ownerName(world, pos);
        String ownerUuid = BankAtmStore.ownerUuid(world, pos);
        boolean ownedByPlayer = ownerUuid.equals(player.method_5667().toString())
                || (!ownerName.isBlank() && ownerName.equalsIgnoreCase(player.method_5477().getString()));

        if (!bankStaff && !ownerName.isBlank() && !ownedByPlayer) {
            player.method_7353(class_2561.method_43470("[BANK ATM] ATM ini sedang digunakan oleh " + ownerName + "."), true);
            return;
        }

        // The sound plays only after the ownership check passes.
        playBankAtmSound(world, pos, class_3417.field_14567, 0.45f, 1.15f);

        openBankAtmMenu(player, world, pos, bankStaff, ownerName, ownerUuid);
    }

}
