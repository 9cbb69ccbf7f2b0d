// Stand-in for Cobblemon's EventObservable: subscribers by priority, called on emit.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class EventObservable<T> {
    private record Subscription<T>(Priority priority, Consumer<T> handler) {
    }

    private final List<Subscription<T>> subscriptions = new ArrayList<>();

    public synchronized void subscribe(Priority priority, Consumer<T> handler) {
        subscriptions.add(new Subscription<>(priority, handler));
        subscriptions.sort(Comparator.comparing(Subscription::priority));
    }

    public void emit(T event) {
        List<Subscription<T>> current;
        synchronized (this) {
            current = List.copyOf(subscriptions);
        }
        for (Subscription<T> s : current) {
            s.handler().accept(event);
        }
    }
}
