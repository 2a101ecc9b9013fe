/*
 * One value worked out per layout key: it is computed again only when the key changes, so a screen
 * wall isn't flooded again on every query. A null value is remembered like any other.
 */
package com.callaza.soundstage.core.video;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** A single-entry cache keyed by a layout epoch. */
public final class EpochCache<T> {

    private boolean filled;
    private long key;
    private T value;

    /** The value for {@code key}, computed by {@code compute} when the key has changed. */
    public synchronized @Nullable T get(long key, Supplier<T> compute) {
        if (!filled || this.key != key) {
            value = compute.get();
            this.key = key;
            filled = true;
        }
        return value;
    }
}
