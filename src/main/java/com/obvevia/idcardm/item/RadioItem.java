/*
 * Implements a portable radio item whose settings live in the stack's custom-data tag and whose
 * hand action either sends a settings editor to the client or toggles playback. Every getter and
 * setter reads the tag through getOrCreateTag, edits it and writes it back with applyTag, so a
 * change persists only once applyTag runs. When turned on, a non-blank playlist is resolved into
 * one URL or a pipe-joined URL list and sent to clients as stream-control payloads; with no
 * playlist, one of three built-in sounds plays instead. Solo mode targets the holder alone, public
 * mode nearby players. Missing keys default to music enabled, play-all, loop on, volume 70 and
 * radius 24.
 */
package com.obvevia.idcardm.item;

import com.obvevia.idcardm.net.OpenRadioUrlEditorS2CPayload;
import com.obvevia.idcardm.net.RadioStreamControlS2CPayload;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2770;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_6880;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class RadioItem extends class_1792 {
    /**
     * Keys inside the stack's custom-data tag; renaming one makes existing stacks lose that
     * setting and fall back to its default.
     */
    private static final String TAG_ON = "radio_on";
    private static final String TAG_STATION_INDEX = "radio_station";
    private static final String TAG_PLAYLIST_URL = "radio_playlist_url";
    private static final String TAG_PERSONAL_MODE = "radio_personal_mode";
    private static final String TAG_VOLUME_PERCENT = "radio_volume_percent";
    private static final String TAG_MUSIC_ENABLED = "radio_music_enabled";
    private static final String TAG_PLAY_ALL = "radio_play_all";
    private static final String TAG_SELECTED_INDEX = "radio_selected_index";
    private static final String TAG_LOOP_ENABLED = "radio_loop_enabled";
    private static final String TAG_PUBLIC_RADIUS_METERS = "radio_public_radius_m";

    /**
     * Built-in fallback sounds, indexed in step with STATION_NAMES; normalizeStation keeps every
     * index in 0..2 so both lookups stay in range.
     */
    private static final List<class_6880.class_6883<class_3414>> STATIONS = List.of(
            class_3417.field_14744,
            class_3417.field_14578,
            class_3417.field_14944);

    private static final String[] STATION_NAMES = {
            "City Pop",
            "Lo-Fi Street",
            "Night Drive"
    };

    public RadioItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // On the client the action just reports success without touching state; all tag changes
        // and networking happen in the server pass below.
        if (level.field_9236) {
            if (user.method_5715()) {
                return class_1271.method_29237(stack, true);
            }
            return class_1271.method_29237(stack, true);
        }

        // Payloads can only go to a server player, so any other user returns early with no change.
        if (!(user instanceof class_3222 sp)) {
            return class_1271.method_22430(stack);
        }

        class_2487 tag = RadioItem.getOrCreateTag(stack);
        // A missing key reads as 0, and out-of-range values such as a stored 5 or -1 also become
        // 0.
        int station = RadioItem.normalizeStation(tag.method_10550(TAG_STATION_INDEX));

        // Sneaking opens the editor instead of toggling: the client gets the slot holding the
        // radio (the selected slot for the main hand) plus every current setting, so it can refer
        // back to that slot.
        if (sp.method_5715()) {
            // Slot 40 is the off-hand slot in the player inventory
            int slot = hand == class_1268.field_5810 ? 40 : sp.method_31548().field_7545;
            ServerPlayNetworking.send(sp, new OpenRadioUrlEditorS2CPayload(
                    slot,
                    RadioItem.getPlaylistUrl(stack),
                    RadioItem.isPersonalMode(stack),
                    RadioItem.getVolumePercent(stack),
                    RadioItem.getPublicRadiusMeters(stack),
                    RadioItem.isMusicEnabled(stack),
                    RadioItem.isPlayAll(stack),
                    RadioItem.getSelectedIndex(stack),
                    RadioItem.isLoopEnabled(stack)
            ));
            return class_1271.method_22427(stack);
        }

        // The current mode decides which players receive the stop or play messages below.
        boolean personalMode = RadioItem.isPersonalMode(stack);
        // Flips the on flag and saves it at once; a missing flag reads false, so the first use
        // turns the radio on.
        boolean turnOn = !tag.method_10577(TAG_ON);
        tag.method_10556(TAG_ON, turnOn);
        RadioItem.applyTag(stack, tag);
        // Turning off stops both the built-in sound category and any stream under this hand's key.
        if (!turnOn) {
            RadioItem.stopRadioPlayback(sp, personalMode);
            RadioItem.stopStreamPlayback(sp, personalMode, hand);
            sp.method_43496(class_2561.method_43470("[RADIO] OFF"));
            return class_1271.method_22427(stack);
        }
        // Turning on while music is disabled reverts the flag to off, so this path never leaves
        // the radio on; playback is still stopped in case anything was running.
        if (!RadioItem.isMusicEnabled(stack)) {
            tag.method_10556(TAG_ON, false);
            RadioItem.applyTag(stack, tag);
            RadioItem.stopRadioPlayback(sp, personalMode);
            RadioItem.stopStreamPlayback(sp, personalMode, hand);
            sp.method_43496(class_2561.method_43470("[RADIO] Music disabled in radio UI."));
            return class_1271.method_22427(stack);
        }

        String playlistUrl = tag.method_10558(TAG_PLAYLIST_URL).trim();
        String playbackSpec = resolvePlaybackSpec(stack);
        int volumePercent = getVolumePercent(stack);
        // Built-in sound volume has a floor: 0% gives 0.05 and 70% gives 0.7, while the stream
        // gets the integer percent instead.
        float volume = Math.max(0.05f, getVolumePercent(stack) / 100.0f);
        // A resolvable playlist takes priority over the built-in stations, and any built-in sound
        // is stopped first so the two don't overlap.
        if (!playbackSpec.isBlank()) {
            RadioItem.stopRadioPlayback(sp, personalMode);
            playStreamPlayback(sp, personalMode, hand, playbackSpec, volumePercent, isLoopEnabled(stack));
            String mode = RadioItem.isPlayAll(stack) ? "PLAY ALL" : "PLAY SELECTED";
            sp.method_43496(class_2561.method_43470("[RADIO] ON | "
                    + STATION_NAMES[station]
                    + " | "
                    + (personalMode ? "SOLO" : "PUBLIC")
                    + " | "
                    + mode));
        } else {
            RadioItem.stopStreamPlayback(sp, personalMode, hand);
            // Solo plays the station sound to the holder only; public plays it to the holder
            // directly and also as a positioned world sound at the holder's coordinates.
            if (personalMode) {
                sp.method_17356(STATIONS.get(station).comp_349(), class_3419.field_15247, volume, 1.0f);
            } else {
                sp.method_17356(STATIONS.get(station).comp_349(), class_3419.field_15247, volume, 1.0f);
                level.method_43128(sp, sp.method_23317(), sp.method_23318(), sp.method_23321(), STATIONS.get(station).comp_349(), class_3419.field_15247, volume, 1.0f);
            }
            sp.method_43496(class_2561.method_43470("[RADIO] ON | " + STATION_NAMES[station] + " | " + (personalMode ? "SOLO" : "PUBLIC")));
        }
        // The cooldown is applied only on the turn-on paths; the off, music-disabled and editor
        // paths return before reaching it.
        sp.method_7357().method_7906(this, 12);
        return class_1271.method_22427(stack);
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltipComponents, class_1836 tooltipFlag) {
        // Tooltip reads the tag but never calls applyTag, so hovering does not alter the stack.
        super.method_7851(stack, context, tooltipComponents, tooltipFlag);
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        boolean on = tag.method_10577(TAG_ON);
        int station = RadioItem.normalizeStation(tag.method_10550(TAG_STATION_INDEX));
        boolean personalMode = tag.method_10577(TAG_PERSONAL_MODE);

        tooltipComponents.add(class_2561.method_43470("Mode: " + (on ? "ON" : "OFF")));
        tooltipComponents.add(class_2561.method_43470("Music: " + (RadioItem.isMusicEnabled(stack) ? "ENABLED" : "DISABLED")));
        tooltipComponents.add(class_2561.method_43470("Audio: " + (personalMode ? "SOLO" : "PUBLIC")));
        tooltipComponents.add(class_2561.method_43470("Radius: " + RadioItem.getPublicRadiusMeters(stack) + "m"));
        tooltipComponents.add(class_2561.method_43470("Station: " + STATION_NAMES[station]));
        tooltipComponents.add(class_2561.method_43470("Volume: " + RadioItem.volumeBar(RadioItem.getVolumePercent(stack))));
        String url = tag.method_10558(TAG_PLAYLIST_URL).trim();
        if (!url.isBlank()) {
            tooltipComponents.add(class_2561.method_43470("Playlist URL: " + url));
        } else {
            tooltipComponents.add(class_2561.method_43470("Playlist URL: (empty)"));
        }
        // Selected index is shown one-based, so a stored 0 displays as #1.
        tooltipComponents.add(class_2561.method_43470("Playlist Mode: " + (RadioItem.isPlayAll(stack) ? "PLAY ALL" : "PLAY SELECTED #" + (RadioItem.getSelectedIndex(stack) + 1))));
        tooltipComponents.add(class_2561.method_43470("Loop: " + (isLoopEnabled(stack) ? "ON" : "OFF")));
        tooltipComponents.add(class_2561.method_43470("Right-click: ON/OFF (radius kecil)"));
        tooltipComponents.add(class_2561.method_43470("Shift + Right-click: Edit URL / mode / volume"));
    }

    public static boolean setPlaylistUrl(class_1799 stack, String url) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        String normalized = url == null ? "" : url.trim();
        if (!normalized.isBlank() && !isValidPlaylistSpec(normalized)) {
            return false;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        if (normalized.isBlank()) {
            tag.method_10551(TAG_PLAYLIST_URL);
        } else {
            tag.method_10582(TAG_PLAYLIST_URL, normalized);
        }
        RadioItem.applyTag(stack, tag);
        return true;
    }

    public static String getPlaylistUrl(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "";
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        return tag.method_10558(TAG_PLAYLIST_URL).trim();
    }

    /**
     * Like every setter here, returns false for a null or empty stack and otherwise writes through
     * applyTag.
     */
    public static boolean setPersonalMode(class_1799 stack, boolean personalMode) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        tag.method_10556(TAG_PERSONAL_MODE, personalMode);
        RadioItem.applyTag(stack, tag);
        return true;
    }

    public static boolean isPersonalMode(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        return tag.method_10577(TAG_PERSONAL_MODE);
    }

    public static boolean setVolumePercent(class_1799 stack, int volumePercent) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        tag.method_10569(TAG_VOLUME_PERCENT, RadioItem.normalizeVolume(volumePercent));
        RadioItem.applyTag(stack, tag);
        return true;
    }

    public static int getVolumePercent(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            // 70 is returned for a null or empty stack, or when no volume is stored. Otherwise
            // the stored value is clamped.
            return 70;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        if (!tag.method_10545(TAG_VOLUME_PERCENT)) {
            return 70;
        }
        return RadioItem.normalizeVolume(tag.method_10550(TAG_VOLUME_PERCENT));
    }

    /**
     * Disabling music also switches the radio off in the same write; only the tag changes, no stop
     * messages are sent from here.
     */
    public static boolean setMusicEnabled(class_1799 stack, boolean enabled) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        tag.method_10556(TAG_MUSIC_ENABLED, enabled);
        if (!enabled) {
            tag.method_10556(TAG_ON, false);
        }
        RadioItem.applyTag(stack, tag);
        return true;
    }

    /**
     * A missing key counts as enabled and only an explicit false disables; isPlayAll and
     * isLoopEnabled follow the same rule.
     */
    public static boolean isMusicEnabled(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return true;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        return !tag.method_10545(TAG_MUSIC_ENABLED) || tag.method_10577(TAG_MUSIC_ENABLED);
    }

    public static boolean isPoweredOn(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        return tag.method_10577(TAG_ON);
    }

    public static boolean setPlayAll(class_1799 stack, boolean playAll) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        tag.method_10556(TAG_PLAY_ALL, playAll);
        RadioItem.applyTag(stack, tag);
        return true;
    }

    public static boolean isPlayAll(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return true;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        return !tag.method_10545(TAG_PLAY_ALL) || tag.method_10577(TAG_PLAY_ALL);
    }

    /**
     * Negative indexes are stored as 0 with no upper bound here; resolvePlaybackSpec clamps to the
     * playlist length when reading.
     */
    public static boolean setSelectedIndex(class_1799 stack, int index) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        tag.method_10569(TAG_SELECTED_INDEX, Math.max(0, index));
        RadioItem.applyTag(stack, tag);
        return true;
    }

    public static int getSelectedIndex(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return 0;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        return Math.max(0, tag.method_10550(TAG_SELECTED_INDEX));
    }

    /**
     * Play-all returns every entry's URL joined with "|"; otherwise one entry is picked with the
     * stored index clamped to the last one, e.g. three entries and stored index 7 give index 2.
     * Returns empty when there is no playlist or no entries.
     */
    public static String resolvePlaybackSpec(class_1799 stack) {
        String spec = getPlaylistUrl(stack);
        if (spec.isBlank()) {
            return "";
        }
        if (isPlayAll(stack)) {
            return toUrlSpec(spec);
        }
        List<String> entries = parsePlaylistSpec(spec);
        if (entries.isEmpty()) {
            return "";
        }
        int index = Math.max(0, Math.min(entries.size() - 1, getSelectedIndex(stack)));
        return extractUrlFromPlaylistEntry(entries.get(index));
    }

    /**
     * Entries whose URL part is blank, such as "title<::>", are dropped, so the joined list can
     * hold fewer items than the playlist.
     */
    private static String toUrlSpec(String spec) {
        List<String> entries = parsePlaylistSpec(spec);
        if (entries.isEmpty()) {
            return "";
        }
        ArrayList<String> urls = new ArrayList<>();
        for (String entry : entries) {
            String url = extractUrlFromPlaylistEntry(entry);
            if (!url.isBlank()) {
                urls.add(url);
            }
        }
        return String.join("|", urls);
    }

    public static boolean setLoopEnabled(class_1799 stack, boolean loopEnabled) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        tag.method_10556(TAG_LOOP_ENABLED, loopEnabled);
        RadioItem.applyTag(stack, tag);
        return true;
    }

    public static boolean isLoopEnabled(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return true;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        return !tag.method_10545(TAG_LOOP_ENABLED) || tag.method_10577(TAG_LOOP_ENABLED);
    }

    public static boolean setPublicRadiusMeters(class_1799 stack, int radiusMeters) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        tag.method_10569(TAG_PUBLIC_RADIUS_METERS, RadioItem.normalizeRadiusMeters(radiusMeters));
        RadioItem.applyTag(stack, tag);
        return true;
    }

    /**
     * A null or empty stack gives 24, the same as a missing key after normalization.
     */
    public static int getPublicRadiusMeters(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return 24;
        }
        class_2487 tag = RadioItem.getOrCreateTag(stack);
        return RadioItem.normalizeRadiusMeters(tag.method_10550(TAG_PUBLIC_RADIUS_METERS));
    }

    private static boolean isValidHttpUrl(String raw) {
        try {
            URI uri = URI.create(raw);
            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            }
            String normalized = scheme.toLowerCase(Locale.ROOT);
            return ("http".equals(normalized) || "https".equals(normalized)) && uri.getHost() != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The loop passes trivially when there are no entries (e.g. ",,;"), which is why the final
     * check requires at least one entry.
     */
    private static boolean isValidPlaylistSpec(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        for (String entry : parsePlaylistSpec(raw)) {
            if (!isValidHttpUrl(extractUrlFromPlaylistEntry(entry))) {
                return false;
            }
        }
        return !parsePlaylistSpec(raw).isEmpty();
    }

    /**
     * Splits on newlines, commas, semicolons and pipes, trims each piece and drops blanks, e.g.
     * "a, b;;c" gives [a, b, c]. Since "|" is a separator, toUrlSpec's pipe-joined output splits
     * back into the same URLs.
     */
    private static List<String> parsePlaylistSpec(String raw) {
        ArrayList<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        String[] parts = raw.split("[\\n\\r,;|]");
        for (String part : parts) {
            String entry = part == null ? "" : part.trim();
            if (!entry.isBlank()) {
                out.add(entry);
            }
        }
        return out;
    }

    // Entries may be "title<::>url"; only the part after the separator is the URL
    private static String extractUrlFromPlaylistEntry(String entry) {
        if (entry == null || entry.isBlank()) {
            return "";
        }
        int sep = entry.indexOf("<::>");
        if (sep < 0) {
            return entry.trim();
        }
        return entry.substring(sep + 4).trim();
    }

    private static int normalizeStation(int station) {
        if (station < 0 || station >= STATIONS.size()) {
            return 0;
        }
        return station;
    }

    private static int normalizeVolume(int volumePercent) {
        return Math.max(0, Math.min(100, volumePercent));
    }

    /**
     * Ten cells, one per 10%, rounded: 74 gives 7 filled and 75 gives 8. The cell count is clamped
     * but the printed percent is shown as given.
     */
    private static String volumeBar(int percent) {
        int filled = Math.max(0, Math.min(10, Math.round(percent / 10.0f)));
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < 10; i++) {
            sb.append(i < filled ? "|" : ".");
        }
        sb.append("] ").append(percent).append('%');
        return sb.toString();
    }

    /**
     * Without custom data on the stack a new empty tag is returned and not attached; changes only
     * reach the stack through applyTag.
     */
    private static class_2487 getOrCreateTag(class_1799 stack) {
        class_9279 data = stack.method_57824(class_9334.field_49628);
        return data == null ? new class_2487() : data.method_57461();
    }

    /**
     * Replaces the stack's whole custom-data component with one built from the tag, so callers
     * must start from getOrCreateTag to keep the other keys.
     */
    private static void applyTag(class_1799 stack, class_2487 tag) {
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
    }

    /**
     * Sends a stop packet with a null id for the station sound category; solo sends it to the
     * holder only, public to each player in the same world within 36 blocks, regardless of the
     * configured radius.
     */
    private static void stopRadioPlayback(class_3222 source, boolean personalMode) {
        if (source == null) {
            return;
        }
        if (personalMode) {
            source.field_13987.method_14364(new class_2770(null, class_3419.field_15247));
            return;
        }
        // 1296 = 36 blocks squared
        for (class_3222 near : source.method_51469().method_18456()) {
            if (near.method_5858(source) <= 1296.0d) {
                near.field_13987.method_14364(new class_2770(null, class_3419.field_15247));
            }
        }
    }

    /**
     * The public radius is read from the stack in the given hand and squared to match squared
     * distances, e.g. 24 gives 576; the holder is at distance 0, so it gets the play message too.
     */
    private static void playStreamPlayback(class_3222 source, boolean personalMode, class_1268 hand, String url, int volumePercent, boolean loopEnabled) {
        if (source == null || url == null || url.isBlank()) {
            return;
        }
        String key = streamKey(source, hand);
        if (personalMode) {
            sendStreamControl(source, key, "play", url, volumePercent, loopEnabled);
            return;
        }
        double publicRadiusSqr = getPublicRadiusMeters(source.method_5998(hand));
        publicRadiusSqr *= publicRadiusSqr;
        for (class_3222 near : source.method_51469().method_18456()) {
            if (near.method_5858(source) <= publicRadiusSqr) {
                sendStreamControl(near, key, "play", url, volumePercent, loopEnabled);
            }
        }
    }

    /**
     * Public mode sends stop to every player in the world, not just those in range, so listeners
     * who moved out of the radius still stop this stream.
     */
    private static void stopStreamPlayback(class_3222 source, boolean personalMode, class_1268 hand) {
        if (source == null) {
            return;
        }
        String key = streamKey(source, hand);
        if (personalMode) {
            sendStreamControl(source, key, "stop", "", 0, false);
            return;
        }
        for (class_3222 player : source.method_51469().method_18456()) {
            sendStreamControl(player, key, "stop", "", 0, false);
        }
    }

    /**
     * Key combines the holder's UUID and hand, e.g. "portable:<uuid>:main", so each hand's radio
     * has its own stream and a stop matches the play sent for the same hand.
     */
    private static String streamKey(class_3222 source, class_1268 hand) {
        String suffix = hand == class_1268.field_5810 ? "off" : "main";
        return "portable:" + source.method_5667() + ":" + suffix;
    }

    /**
     * A value of 0 or below, including a missing key, becomes 24; others are clamped to 8..64, so
     * 5 gives 8 and 100 gives 64.
     */
    private static int normalizeRadiusMeters(int radiusMeters) {
        return Math.max(8, Math.min(64, radiusMeters <= 0 ? 24 : radiusMeters));
    }

    private static void sendStreamControl(class_3222 target, String streamKey, String action, String url, int volumePercent, boolean loopEnabled) {
        if (target == null) {
            return;
        }
        // Volume is clamped to 0..100 again and a null URL becomes empty before the payload goes
        // to this one target.
        int normalizedVolume = Math.max(0, Math.min(100, volumePercent));
        ServerPlayNetworking.send(target, new RadioStreamControlS2CPayload(
                streamKey,
                action,
                url == null ? "" : url,
                normalizedVolume,
                loopEnabled));
    }
}
