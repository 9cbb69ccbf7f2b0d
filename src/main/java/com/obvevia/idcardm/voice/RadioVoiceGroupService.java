/*
 * Toggles a player in and out of a hidden voice group tied to one block position in one level. The
 * API comes in through setApi. Until it arrives, or when the player's voice connection is missing,
 * uninstalled or disconnected, toggleRadioBlockGroup returns an unavailable result and changes
 * nothing.
 */
package com.obvevia.idcardm.voice;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

public final class RadioVoiceGroupService {
    /**
     * volatile because setApi and toggleRadioBlockGroup may run on different threads.
     */
    private static volatile VoicechatServerApi api;

    private RadioVoiceGroupService() {
    }

    public static void setApi(VoicechatServerApi serverApi) {
        api = serverApi;
    }

    public static ToggleResult toggleRadioBlockGroup(class_3222 player, class_1937 level, class_2338 pos) {
        if (player == null || level == null || pos == null) {
            return ToggleResult.unavailable("voicechat unavailable");
        }

        // The field is read once, so the null check and the later calls use the same value.
        VoicechatServerApi serverApi = api;
        if (serverApi == null) {
            return ToggleResult.unavailable("voicechat unavailable");
        }

        VoicechatConnection connection = serverApi.getConnectionOf(player.method_5667());
        if (connection == null || !connection.isInstalled() || !connection.isConnected()) {
            return ToggleResult.unavailable("voicechat not connected");
        }

        // The id comes only from the level and the position, so every player toggling the same
        // block reaches the same group. getGroup then finds that group again instead of building a
        // second one.
        UUID groupId = groupId(level, pos);
        Group group = serverApi.getGroup(groupId);
        if (group == null) {
            group = serverApi.groupBuilder()
                    .setId(groupId)
                    .setName("RB " + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260())
                    .setType(Group.Type.ISOLATED)
                    .setPersistent(false)
                    .setHidden(true)
                    .build();
        }

        Group current = connection.getGroup();
        // If the player is already in this group, the toggle leaves it. If the player is in
        // another group or in none, the toggle joins this one and replaces the current group.
        if (current != null && groupId.equals(current.getId())) {
            connection.setGroup(null);
            return ToggleResult.left("left radio voice group");
        }

        connection.setGroup(group);
        return ToggleResult.joined("joined radio voice group");
    }

    /**
     * The key is the level key's string, a bar, then x,y,z, for example "<level>|10,64,-5".
     * nameUUIDFromBytes builds a name-based UUID from its UTF-8 bytes, so the same key always
     * yields the same id.
     */
    private static UUID groupId(class_1937 level, class_2338 pos) {
        String key = String.valueOf(level.method_27983().method_29177()) + "|"
                + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * available is false only when created through unavailable; for an available toggle, joined
     * tells whether the player joined or left.
     */
    public record ToggleResult(boolean available, boolean joined, String message) {
        public static ToggleResult unavailable(String message) {
            return new ToggleResult(false, false, message);
        }

        public static ToggleResult joined(String message) {
            return new ToggleResult(true, true, message);
        }

        public static ToggleResult left(String message) {
            return new ToggleResult(true, false, message);
        }
    }
}
