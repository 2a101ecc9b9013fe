/*
 * Decides whether a click is allowed from a lock verdict and the world check that its kind names.
 */
package com.callaza.soundstage.block;

import java.util.function.BooleanSupplier;

/** What a click on a block does, which decides the world check it must pass. */
public enum ClickEdit {

    /** The click builds. */
    BUILDS,

    /** The click breaks. */
    BREAKS,

    /** Only the lock decides. */
    LOCK_ONLY;

    /** Whether the click is allowed. {@code lockRefuses} counts first and for every kind alike. */
    public boolean allowed(boolean lockRefuses, BooleanSupplier mayBuild, BooleanSupplier mayBreak) {
        // A refusing lock returns before either supplier runs, and LOCK_ONLY never runs them at
        // all, so the world checks are evaluated only when needed.
        if (lockRefuses) return false;
        return switch (this) {
            case BUILDS -> mayBuild.getAsBoolean();
            case BREAKS -> mayBreak.getAsBoolean();
            case LOCK_ONLY -> true;
        };
    }
}
