/*
 * Links the voice chat plugin to this mod's voice settings: initialize hands the server API to
 * RadioVoiceGroupService, and each voice distance event takes its distance from the sender's
 * stored VoiceMode.
 */
package com.obvevia.idcardm.voice;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoiceDistanceEvent;

import java.util.UUID;

public class IDCardMVoicechatPlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return "idcardm_voice";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Only a server-side API is kept. With any other type, RadioVoiceGroupService never gets
        // an API and its toggles report unavailable.
        if (api instanceof VoicechatServerApi serverApi) {
            RadioVoiceGroupService.setApi(serverApi);
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoiceDistanceEvent.class, this::onVoiceDistance);
    }

    private void onVoiceDistance(VoiceDistanceEvent event) {
        // An event without a sender player keeps its distance unchanged.
        if (event == null || event.getSenderConnection() == null || event.getSenderConnection().getPlayer() == null) {
            return;
        }
        UUID senderId = event.getSenderConnection().getPlayer().getUuid();
        // Example: a sender stored as shouting gets 40.0 as a float, and a sender with no stored
        // entry gets NORMAL's 16.0.
        VoiceMode mode = VoiceModeStore.getMode(senderId);
        event.setDistance((float) mode.distance());
    }
}
