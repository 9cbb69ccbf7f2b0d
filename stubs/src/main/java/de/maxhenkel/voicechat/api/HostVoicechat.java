// Host side of the Simple Voice Chat stand-in (no real class): connections and groups in memory,
// plugins loaded and voice-distance events fired by the host.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoiceDistanceEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.class_3222;

public class HostVoicechat implements VoicechatServerApi, EventRegistration {
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final Map<UUID, Group> groups = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    // Hands the plugin this API and lets it register its events.
    public void load(VoicechatPlugin plugin) {
        plugin.initialize(this);
        plugin.registerEvents(this);
    }

    // The player now has voice chat installed and connected.
    public VoicechatConnection connect(class_3222 player) {
        return connections.computeIfAbsent(player.method_5667(), Connection::new);
    }

    public void disconnect(UUID playerUuid) {
        Connection c = connections.remove(playerUuid);
        if (c != null) c.setGroup(null);
    }

    // Fires a VoiceDistanceEvent for the speaker and returns the distance after every listener ran.
    public float fireVoiceDistance(UUID speaker, float distance) {
        DistanceEvent event = new DistanceEvent(connections.get(speaker), distance);
        for (Consumer<Object> listener : listeners.getOrDefault(VoiceDistanceEvent.class, List.of())) {
            listener.accept(event);
        }
        return event.distance;
    }

    public List<UUID> getMembers(UUID groupId) {
        List<UUID> out = new ArrayList<>();
        for (Connection c : connections.values()) {
            if (c.group != null && c.group.getId().equals(groupId)) out.add(c.uuid);
        }
        return out;
    }

    @Override
    public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        listeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(e -> onEvent.accept(eventClass.cast(e)));
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID playerUuid) {
        return connections.get(playerUuid);
    }

    @Override
    public Group getGroup(UUID groupId) {
        return groups.get(groupId);
    }

    @Override
    public Group.Builder groupBuilder() {
        return new Group.Builder() {
            private UUID id = UUID.randomUUID();
            private boolean persistent;

            public Group.Builder setId(UUID id) { this.id = id; return this; }
            public Group.Builder setName(String name) { return this; } // nothing reads a group's name, type or hidden flag
            public Group.Builder setType(Group.Type type) { return this; }
            public Group.Builder setPersistent(boolean persistent) { this.persistent = persistent; return this; }
            public Group.Builder setHidden(boolean hidden) { return this; }

            public Group build() {
                GroupImpl group = new GroupImpl(id, persistent);
                groups.put(id, group);
                return group;
            }
        };
    }

    private record GroupImpl(UUID getId, boolean isPersistent) implements Group {
    }

    private record Speaker(UUID getUuid) implements ServerPlayer {
    }

    private final class Connection implements VoicechatConnection {
        private final UUID uuid;
        private final ServerPlayer player;
        private Group group;

        Connection(UUID uuid) {
            this.uuid = uuid;
            this.player = new Speaker(uuid);
        }

        public Group getGroup() { return group; }
        /**
         * Every connection here reports the mod as installed, whereas Simple Voice Chat reports
         * whether the player's client has it.
         */
        public boolean isInstalled() { return true; }
        public boolean isConnected() { return connections.get(uuid) == this; }
        public ServerPlayer getPlayer() { return player; }

        // A group that is not persistent is removed when its last member leaves.
        public void setGroup(Group next) {
            Group old = group;
            group = next;
            if (old != null && !old.isPersistent() && getMembers(old.getId()).isEmpty()) {
                groups.remove(old.getId());
            }
        }
    }

    private static final class DistanceEvent implements VoiceDistanceEvent {
        private final VoicechatConnection sender;
        private float distance;

        DistanceEvent(VoicechatConnection sender, float distance) {
            this.sender = sender;
            this.distance = distance;
        }

        public VoicechatConnection getSenderConnection() { return sender; }
        public void setDistance(float distance) { this.distance = distance; }
    }
}
