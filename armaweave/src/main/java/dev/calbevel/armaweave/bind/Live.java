/*
 * Live marks a value read on demand; unwrap replaces one by its current get() and returns any
 * other value unchanged.
 */
package dev.calbevel.armaweave.bind;

import java.util.function.Supplier;

/**
 * A value read afresh each time it is asked for. Expressions unwrap it before they use it.
 */
@FunctionalInterface
public interface Live<T> extends Supplier<T> {

    /** A value's current reading, whether or not it is a {@link Live}. */
    static Object unwrap(Object value) {
        return value instanceof Live<?> live ? live.get() : value;
    }
}
