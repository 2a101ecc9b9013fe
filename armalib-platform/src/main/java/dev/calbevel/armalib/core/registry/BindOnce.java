/*
 * A slot that is bound to one value exactly once. Reading it before the bind, or binding it a
 * second time, fails with a message naming the slot's label.
 */
package dev.calbevel.armalib.core.registry;

import java.util.Objects;

/**
 * A write-once value.
 */
public final class BindOnce<T> {

    private final String label;
    private volatile T value;

    /** An unbound slot; {@code label} names it in failures. */
    public BindOnce(String label) {
        this.label = Objects.requireNonNull(label, "label");
    }

    /** Binds the value; a second bind is refused. */
    public synchronized void bind(T value) {
        Objects.requireNonNull(value, () -> label + " value");
        if (this.value != null) {
            throw new IllegalStateException(label + " is already bound");
        }
        this.value = value;
    }

    /** The bound value; refused before the bind. */
    public T get() {
        T bound = value;
        if (bound == null) {
            throw new IllegalStateException(label + " is not bound yet: it is registered at commit");
        }
        return bound;
    }

    /** Whether the value is bound. */
    public boolean isBound() {
        return value != null;
    }
}
