/*
 * Keeps a list of key listeners and calls each one, in turn, with the key of every picture that
 * arrives. listen returns a task that removes that listener again.
 */
package dev.calbevel.armalib.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Listeners told about every picture that arrives, kept until they stop listening.
 */
public final class ArtworkArrivals {

    /**
     * Copy-on-write, so a listener can unsubscribe from inside arrived without breaking the loop,
     * because each loop walks a snapshot of the list.
     */
    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

    /** Call {@code listener} for every arrived picture; the returned task stops the calls. */
    public Runnable listen(final Consumer<String> listener) {
        listeners.add(listener);
        // remove drops only one occurrence, so a listener added twice keeps getting calls until
        // both of its returned tasks have run.
        return () -> listeners.remove(listener);
    }

    /** Tell every listener the picture is there. */
    public void arrived(final String key) {
        for (final Consumer<String> listener : listeners) listener.accept(key);
    }

    /** How many listeners are registered. */
    public int size() {
        return listeners.size();
    }
}
