// Stand-in for Simple Voice Chat's VoicechatApi: the API handed to plugins.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
