/*
 * Plays MPEG audio streams on the client, at most one registered per trimmed key, each on its own
 * daemon thread with time-based volume fades. control turns a text command into a play, stop,
 * volume or queue call, and play fades out any handle already under the key before registering a
 * new StreamHandle in the shared ACTIVE map. A handle's loop plays queued URLs first and otherwise
 * walks its playlist, decoding each through a JLayer Player that writes into a VolumeAudioDevice.
 * That device scales every sample by a gain ramping linearly toward a target. Stopping clears the
 * running flag, fades the device to silence and closes the player once the fade has had time to
 * end.
 */
package com.obvevia.idcardm.client;

import java.io.BufferedInputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.JavaSoundAudioDevice;
import javazoom.jl.player.Player;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class RadioStreamClient {
    /**
     * One fade length serves three cases: the fade-in of each new track, the fade-out on stop or
     * replacement, and the ramp after a volume change.
     */
    private static final long CROSSFADE_MS = 700L;
    /**
     * Written by callers of control and by stream threads when they finish, hence the concurrent
     * map.
     */
    private static final Map<String, StreamHandle> ACTIVE = new ConcurrentHashMap<>();

    private RadioStreamClient() {
    }

    /**
     * Key and action are trimmed and the action lowercased, so " PLAY " runs the play branch; a
     * blank key or an unrecognised action does nothing.
     */
    public static void control(String streamKey, String action, String url, int volumePercent, boolean loopEnabled) {
        String key = streamKey == null ? "" : streamKey.trim();
        String cmd = action == null ? "" : action.trim().toLowerCase();
        if (key.isBlank()) {
            return;
        }
        if ("volume".equals(cmd)) {
            updateVolume(key, volumePercent);
            return;
        }
        if ("queue_next".equals(cmd)) {
            queueNext(key, url);
            return;
        }
        if ("stop".equals(cmd)) {
            stop(key);
            return;
        }
        if (!"play".equals(cmd)) {
            return;
        }

        // A play command whose url yields no playlist entries acts as a stop for that key.
        List<String> playlist = parsePlaylist(url);
        if (playlist.isEmpty()) {
            stop(key);
            return;
        }

        // The old handle is faded but not removed here; put replaces it, and the old thread's
        // remove(key, this) leaves the new handle in place.
        StreamHandle previous = ACTIVE.get(key);
        if (previous != null) {
            previous.fadeOutAndStop(CROSSFADE_MS);
        }

        StreamHandle handle = new StreamHandle(key, playlist, normalizeVolume(volumePercent), loopEnabled, true);
        ACTIVE.put(key, handle);
        handle.start();
    }

    public static void stop(String streamKey) {
        String key = streamKey == null ? "" : streamKey.trim();
        if (key.isBlank()) {
            return;
        }
        // Removing before the fade means later volume or queue commands for this key find nothing
        // while the old stream fades out.
        StreamHandle handle = ACTIVE.remove(key);
        if (handle != null) {
            handle.fadeOutAndStop(CROSSFADE_MS);
        }
    }

    public static void updateVolume(String streamKey, int volumePercent) {
        String key = streamKey == null ? "" : streamKey.trim();
        if (key.isBlank()) {
            return;
        }
        StreamHandle handle = ACTIVE.get(key);
        if (handle != null) {
            handle.setVolumePercent(normalizeVolume(volumePercent));
        }
    }

    public static void queueNext(String streamKey, String url) {
        String key = streamKey == null ? "" : streamKey.trim();
        if (key.isBlank()) {
            return;
        }
        // Queued URLs are dropped when no handle is active for the key.
        List<String> incoming = parsePlaylist(url);
        if (incoming.isEmpty()) {
            return;
        }
        StreamHandle handle = ACTIVE.get(key);
        if (handle != null) {
            handle.queueNext(incoming);
        }
    }

    private static int normalizeVolume(int value) {
        // Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
        return Math.max(0, Math.min(100, value));
    }

    private static List<String> parsePlaylist(String raw) {
        List<String> result = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return result;
        }
        // Splits on newline, carriage return, comma, semicolon or pipe, so "a.mp3, b.mp3|c.mp3"
        // gives three entries; blank pieces are skipped below.
        String[] parts = raw.split("[\\n\\r,;|]");
        for (String part : parts) {
            String entry = extractUrlFromPlaylistEntry(part);
            if (!entry.isBlank()) {
                result.add(entry);
            }
        }
        return result;
    }

    // Entries may carry a prefix before "<::>"; only the part after it is the URL.
    private static String extractUrlFromPlaylistEntry(String raw) {
        String entry = raw == null ? "" : raw.trim();
        if (entry.isBlank()) {
            return "";
        }
        int sep = entry.indexOf("<::>");
        if (sep < 0) {
            return entry;
        }
        return entry.substring(sep + 4).trim();
    }

    @Environment(EnvType.CLIENT)
    private static final class StreamHandle {
        private final String key;
        private final List<String> playlist;
        /**
         * Filled by caller threads and drained by the stream thread, so a lock-free concurrent
         * queue is used.
         */
        private final Queue<String> queueNext = new ConcurrentLinkedQueue<>();
        private volatile int volumePercent;
        private final boolean loopEnabled;
        private final boolean fadeInStart;
        private volatile boolean running = true;
        private volatile Player player;
        private volatile VolumeAudioDevice audioDevice;
        private Thread thread;

        private StreamHandle(String key, List<String> playlist, int volumePercent, boolean loopEnabled, boolean fadeInStart) {
            this.key = key;
            // Copied so the loop's index stays valid even if the caller's list changes later.
            this.playlist = List.copyOf(playlist);
            this.volumePercent = volumePercent;
            this.loopEnabled = loopEnabled;
            this.fadeInStart = fadeInStart;
        }

        private void queueNext(List<String> items) {
            for (String item : items) {
                String normalized = item == null ? "" : item.trim();
                if (!normalized.isBlank()) {
                    queueNext.offer(normalized);
                }
            }
        }

        private void setVolumePercent(int volumePercent) {
            // The stored value also sets the starting volume of the next track, because playSingle
            // builds each device from it.
            this.volumePercent = Math.max(0, Math.min(100, volumePercent));
            VolumeAudioDevice device = this.audioDevice;
            if (device != null) {
                device.setVolumePercent(this.volumePercent);
            }
        }

        private void start() {
            thread = new Thread(this::runLoop, "idcardm-radio-stream-" + key);
            // Daemon, so a stream still playing does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }

        private void fadeOutAndStop(long fadeMs) {
            // Clearing the flag ends the loop only once the current play call returns, which the
            // delayed close below brings about.
            running = false;
            VolumeAudioDevice device = this.audioDevice;
            if (device != null) {
                device.fadeToSilence(fadeMs);
            }
            Player current = this.player;
            if (current != null) {
                // Close the player only after the fade-out has had time to finish.
                Thread closer = new Thread(() -> {
                    try {
                        Thread.sleep(Math.max(0L, fadeMs));
                    } catch (InterruptedException ignored) {
                    }
                    try {
                        current.close();
                    } catch (Exception ignored) {
                    }
                }, "idcardm-radio-stop-" + key);
                closer.setDaemon(true);
                closer.start();
            }
        }

        private void runLoop() {
            try {
                // A handle started at volume 0 exits at once and unregisters itself, so a later
                // volume raise cannot revive it.
                if (volumePercent <= 0 || playlist.isEmpty()) {
                    return;
                }
                int index = 0;
                while (running) {
                    // Queued URLs jump ahead of the playlist without moving index and always fade
                    // in.
                    String queued = queueNext.poll();
                    if (queued != null && !queued.isBlank()) {
                        if (!playSingle(queued, true)) {
                            // The 500 ms pause keeps a URL that keeps failing from being retried
                            // in a tight loop.
                            Thread.sleep(500L);
                        }
                        continue;
                    }

                    String next = playlist.get(index);
                    // control always passes fadeInStart true, so each playlist track fades in over
                    // CROSSFADE_MS.
                    if (!playSingle(next, fadeInStart)) {
                        Thread.sleep(500L);
                    }

                    // With three entries, index runs 0, 1, 2 and then wraps to 0 when looping,
                    // otherwise the loop ends.
                    index++;
                    if (index >= playlist.size()) {
                        if (!loopEnabled) {
                            break;
                        }
                        index = 0;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                player = null;
                // The two-argument remove deletes the entry only while it still maps to this
                // handle.
                ACTIVE.remove(key, this);
            }
        }

        private boolean playSingle(String url, boolean fadeIn) {
            try {
                // A malformed URL throws here and is caught below, counting as a failed track.
                URLConnection conn = URI.create(url).toURL().openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("User-Agent", "IDCardM-Radio/1.0");
                try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream())) {
                    if (!running) {
                        return false;
                    }
                    // Each track gets a new device starting at the current volumePercent.
                    VolumeAudioDevice device = new VolumeAudioDevice(volumePercent, fadeIn, CROSSFADE_MS);
                    this.audioDevice = device;
                    Player p = new Player(in, device);
                    this.player = p;
                    // A stop issued before the player was published found no player to close.
                    if (!running) {
                        p.close();
                        return false;
                    }
                    // Blocks until the stream ends or another thread closes the player.
                    p.play();
                    return true;
                }
            } catch (Exception ignored) {
                return false;
            } finally {
                // Cleared so stop and volume calls made between tracks touch no finished player or
                // device.
                this.player = null;
                this.audioDevice = null;
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class VolumeAudioDevice extends JavaSoundAudioDevice {
        private volatile float targetGain;
        private volatile long fadeDurationNanos;
        private volatile long fadeStartNanos;
        private volatile float fadeStartGain;
        private float currentGain;

        private VolumeAudioDevice(int volumePercent, boolean fadeIn, long fadeMs) {
            float target = gainForVolume(volumePercent);
            // 700 ms becomes 700,000,000 ns; the 1 ms floor keeps the progress division from
            // dividing by zero.
            this.fadeDurationNanos = Math.max(1L, fadeMs) * 1_000_000L;
            if (fadeIn) {
                this.currentGain = 0.0f;
                this.fadeStartGain = 0.0f;
                this.targetGain = target;
                this.fadeStartNanos = System.nanoTime();
            } else {
                this.currentGain = target;
                this.fadeStartGain = target;
                this.targetGain = target;
                // A fadeStartNanos of 0 marks that no fade is running, so gainNowLocked returns
                // targetGain directly.
                this.fadeStartNanos = 0L;
            }
        }

        private void setVolumePercent(int volumePercent) {
            startFade(gainForVolume(volumePercent), CROSSFADE_MS);
        }

        private void fadeToSilence(long fadeMs) {
            startFade(0.0f, fadeMs);
        }

        private void startFade(float nextGain, long fadeMs) {
            synchronized (this) {
                // The new fade starts from the gain heard right now, so a change made mid-fade
                // continues smoothly instead of jumping.
                this.currentGain = gainNowLocked();
                this.fadeStartGain = this.currentGain;
                this.targetGain = Math.max(0.0f, Math.min(1.0f, nextGain));
                this.fadeDurationNanos = Math.max(1L, fadeMs) * 1_000_000L;
                this.fadeStartNanos = System.nanoTime();
            }
        }

        // Linear interpolation between fadeStartGain and targetGain; fadeStartNanos of 0 means no fade is running.
        private float gainNowLocked() {
            if (this.fadeStartNanos <= 0L) {
                return this.targetGain;
            }
            long elapsed = System.nanoTime() - this.fadeStartNanos;
            // Fading from 0 to 0.25 over 700 ms, after 350 ms progress is 0.5 and the gain is
            // 0.125.
            float progress = Math.max(0.0f, Math.min(1.0f, (float) elapsed / (float) this.fadeDurationNanos));
            float value = this.fadeStartGain + (this.targetGain - this.fadeStartGain) * progress;
            // Near the end the fade snaps to its target and clears the marker, so later calls skip
            // the time math.
            if (progress >= 0.999f) {
                this.fadeStartNanos = 0L;
                this.currentGain = this.targetGain;
                return this.targetGain;
            }
            this.currentGain = value;
            return value;
        }

        // Squared curve so the volume percentage feels closer to perceived loudness.
        private static float gainForVolume(int volumePercent) {
            // 50 percent maps to gain 0.25 and 100 percent to 1.0.
            float normalized = Math.max(0.0f, Math.min(1.0f, volumePercent / 100.0f));
            return normalized * normalized;
        }

        @Override
        protected void writeImpl(short[] samples, int offs, int len) throws JavaLayerException {
            float gain;
            synchronized (this) {
                gain = gainNowLocked();
            }
            // Silence is written as a zero buffer of the same length rather than skipped, so
            // playback keeps its timing.
            if (gain <= 0.0f) {
                short[] muted = new short[len];
                super.writeImpl(muted, 0, len);
                return;
            }
            // A gain at or near full passes the samples through unscaled, with no copy.
            if (gain >= 0.999f) {
                super.writeImpl(samples, offs, len);
                return;
            }

            short[] scaled = new short[len];
            for (int i = 0; i < len; i++) {
                int s = samples[offs + i];
                // A sample of 20000 at gain 0.25 becomes 5000; the bounds check keeps results
                // inside the 16-bit sample range.
                int out = Math.round(s * gain);
                if (out > Short.MAX_VALUE) {
                    out = Short.MAX_VALUE;
                } else if (out < Short.MIN_VALUE) {
                    out = Short.MIN_VALUE;
                }
                scaled[i] = (short) out;
            }
            super.writeImpl(scaled, 0, len);
        }
    }

}
