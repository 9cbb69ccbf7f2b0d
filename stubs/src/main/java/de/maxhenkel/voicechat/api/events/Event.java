// Stand-in for Simple Voice Chat's events.Event: base of every voice chat event.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
