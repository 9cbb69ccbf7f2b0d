// Stand-in for Simple Voice Chat's VoiceDistanceEvent: lets plugins change how far a speaker is heard.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface VoiceDistanceEvent extends Event {
    VoicechatConnection getSenderConnection();

    void setDistance(float distance);
}
