/*
 * Remembers which listeners have been told the current stamp. begin moves to a stamp: a new stamp
 * forgets everyone told, and a listener gone from the set is forgotten too, so it is told again
 * when it comes back. needs answers once per listener and stamp: true the first time, and from
 * then on false until the stamp changes.
 */
package com.callaza.soundstage.core;

import java.util.HashSet;
import java.util.Set;

/** Tells each listener each stamp once. */
public final class TellOnce<P> {

    private final Set<P> told = new HashSet<>();
    private long stamp;
    private boolean started;

    /** Moves to {@code stamp} for {@code listeners}; true when the stamp is new. */
    public boolean begin(long stamp, Set<P> listeners) {
        boolean fresh = !started || stamp != this.stamp;
        started = true;
        this.stamp = stamp;
        if (fresh) told.clear();
        else told.retainAll(listeners);
        return fresh;
    }

    /** Whether {@code listener} still needs the current stamp; it counts as told from now on. */
    public boolean needs(P listener) {
        return told.add(listener);
    }
}
