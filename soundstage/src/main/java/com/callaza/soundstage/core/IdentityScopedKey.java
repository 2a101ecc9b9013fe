/*
 * A map key of a scope and a local key: the scope (a level) compares by identity, so two levels
 * that happen to be equal stay apart, and the local key (a position) compares by equals.
 */
package com.callaza.soundstage.core;

/** A local key within one scope object. */
public final class IdentityScopedKey<S, L> {

    private final S scope;
    private final L local;

    private IdentityScopedKey(S scope, L local) {
        this.scope = scope;
        this.local = local;
    }

    public static <S, L> IdentityScopedKey<S, L> of(S scope, L local) {
        return new IdentityScopedKey<>(scope, local);
    }

    public S scope() {
        return scope;
    }

    public L local() {
        return local;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IdentityScopedKey<?, ?> other && other.scope == scope
                && java.util.Objects.equals(other.local, local);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(scope) + java.util.Objects.hashCode(local);
    }
}
