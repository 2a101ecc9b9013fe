/*
 * Records, per frame, which producers were made current, and answers for a cached entry whether
 * its owner lets it be swept. begin clears the set and surface records each producer as it takes
 * over. current hands out a weak reference to tag new entries, and sweeps checks that reference at
 * the frame's end.
 */
package dev.calbevel.armaweave.gpu;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Which producers drew in a frame, so a cache sweeps what belonged to a producer that drew and left it out, or to one
 * that is gone, and keeps what belongs to a producer that did not draw at all.
 */
public final class FrameOwners {

    /**
     * Compared by identity, so producers with their own equals still count separately.
     */
    private final Set<Object> drew = Collections.newSetFromMap(new IdentityHashMap<>());
    private Object current;

    /** The frame opening: nothing drawn yet, and no producer current until {@link #surface} names one. */
    public void begin() { drew.clear(); current = null; }

    /** The producer answering the draws that follow. */
    public void surface(Object surface) { current = surface; if (surface != null) drew.add(surface); }

    /** The producer whose draws are being recorded, for a cached entry to remember as its owner. */
    public WeakReference<Object> current() { return current == null ? null : new WeakReference<>(current); }

    /** Whether an entry owned by {@code owner} may be swept: no owner, a collected one, or one that drew this frame. */
    public boolean sweeps(WeakReference<Object> owner) {
        // An entry created while no producer was current has no owner and is always sweepable.
        if (owner == null) return true;
        Object o = owner.get();
        // A live owner that drew this frame but did not use the entry lets it go; a live owner
        // that never drew keeps it.
        return o == null || drew.contains(o);
    }
}
