// Stand-in for Simple Voice Chat's VoicechatServerApi: server-side connections and groups.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    VoicechatConnection getConnectionOf(UUID playerUuid);

    Group getGroup(UUID groupId);

    Group.Builder groupBuilder();
}
