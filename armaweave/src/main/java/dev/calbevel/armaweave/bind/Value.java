/*
 * Defines a readable and replaceable holder, with of supplying an in-memory implementation.
 */
package dev.calbevel.armaweave.bind;

/**
 * A mutable container for a value.
 *
 * @param <T> the held content type
 */
public interface Value<T> {

    /** The current content. */
    T get();

    /** Replaces the content. */
    void set(T value);

    /** A simple synchronized in-memory container seeded with {@code initial}. */
    static <T> Value<T> of(T initial) {
        return new Value<>() {
            // Both accessors synchronize on this anonymous instance, so a value set on one thread
            // is visible to a later get on another.
            private T held = initial;

            @Override
            public synchronized T get() {
                return held;
            }

            @Override
            public synchronized void set(T value) {
                held = value;
            }
        };
    }
}
