// Stand-in for Minecraft's ClientPlayNetworkHandler (net.minecraft.client.network.ClientPlayNetworkHandler): the
// connected client's player list (the host adds and removes entries as players join and leave).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    private final Map<UUID, class_640> players = new LinkedHashMap<>();

    public Collection<class_640> method_2880() {
        return players.values();
    }

    // getPlayerListEntry
    public class_640 method_2871(UUID id) {
        return players.get(id);
    }

    public void addPlayer(GameProfile profile) {
        players.put(profile.getId(), new class_640(profile));
    }

    public void removePlayer(UUID id) {
        players.remove(id);
    }
}
