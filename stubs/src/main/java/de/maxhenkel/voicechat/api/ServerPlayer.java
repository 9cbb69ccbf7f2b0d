// Stand-in for Simple Voice Chat's ServerPlayer: the voice chat's view of a player.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
