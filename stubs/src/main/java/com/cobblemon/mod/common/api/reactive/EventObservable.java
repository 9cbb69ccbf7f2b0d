// Stand-in for Cobblemon's EventObservable: subscribers (all at the one priority used), called on emit.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EventObservable<T> {
    private final List<Consumer<T>> subscriptions = new ArrayList<>();

    public synchronized void subscribe(Priority priority, Consumer<T> handler) {
        subscriptions.add(handler);
    }

    public void emit(T event) {
        List<Consumer<T>> current;
        synchronized (this) {
            current = List.copyOf(subscriptions);
        }
        for (Consumer<T> s : current) {
            s.accept(event);
        }
    }
}
