// Stand-in for Minecraft's PlayerListEntry (net.minecraft.client.network.PlayerListEntry): one tab-list player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_2966() {
        return profile;
    }

    /**
     * Always gives the default skin for the UUID, unlike the game's entry, which gives the
     * player's own skin once it has loaded.
     */
    public class_8685 method_52810() {
        return class_8685.ofDefault(profile.getId());
    }
}
