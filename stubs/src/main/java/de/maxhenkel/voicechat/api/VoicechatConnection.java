// Stand-in for Simple Voice Chat's VoicechatConnection: one player's voice connection and group.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    Group getGroup();

    void setGroup(Group group);

    boolean isInstalled();

    boolean isConnected();

    ServerPlayer getPlayer();
}
