/*
 * A named listener channel. Listeners are kept in registration order in a copy-on-write list, so
 * one may register while the channel is being invoked. invoke hands each listener to the caller's
 * action in turn; an exception from a listener propagates and the later listeners are skipped.
 */
package dev.calbevel.armalib.core.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One event channel with listeners of type {@code L}.
 */
public final class Event<L> {

    private final String name;
    private final List<L> listeners = new CopyOnWriteArrayList<>();

    private Event(String name) {
        this.name = name;
    }

    /** A new channel; {@code name} appears in messages only. */
    public static <L> Event<L> create(String name) {
        return new Event<>(Objects.requireNonNull(name, "name"));
    }

    /** Adds a listener, run after the ones registered before it. */
    public void register(L listener) {
        listeners.add(Objects.requireNonNull(listener, () -> "listener for " + name));
    }

    /** Runs {@code action} for every listener, in registration order. */
    public void invoke(Consumer<? super L> action) {
        for (L listener : listeners) {
            action.accept(listener);
        }
    }

    /** Whether no listener is registered. */
    public boolean isEmpty() {
        return listeners.isEmpty();
    }

    @Override
    public String toString() {
        return "Event[" + name + "]";
    }
}
