/*
 * Caches one built value keyed on two objects by identity, so equal but distinct objects still
 * trigger a rebuild. The first get always builds, even with both arguments null, because built
 * starts false.
 */
package com.callaza.soundstage.client.armaweave;

import java.util.function.Supplier;

/**
 * Rebuilds a value only when the source or language object changes (compared by identity);
 * otherwise the cached value is returned.
 */
public final class PerChange<T> {
    private final Supplier<T> build;
    private Object source;
    private Object language;
    private T value;
    private boolean built;

    public PerChange(Supplier<T> build) {
        this.build = build;
    }

    public T get(Object source, Object language) {
        if (!built || source != this.source || language != this.language) {
            value = build.get();
            built = true;
            this.source = source;
            this.language = language;
        }
        return value;
    }
}
