/*
 * Keeps the waiting keys in a LinkedHashSet guarded by the instance lock, so adds from any thread
 * never interleave with a drain or clear.
 */
package com.callaza.soundstage.network;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/// A set of keys waiting for one flush.
///
/// A key added again before the flush is kept only once, and keys are handed out in arrival order.
/// The caller schedules the flush; this holds no clock.
public final class Coalescer<K> {

    private final Set<K> pending = new LinkedHashSet<>();

    /// Records the key and reports whether it was not already waiting.
    public synchronized boolean add(K key) {
        // Adding A, B, then A returns true, true, false, and a drain afterwards gives [A, B].
        return pending.add(key);
    }

    /// Takes everything waiting, in arrival order.
    public synchronized List<K> drain() {
        // Copying before clearing gives the caller a list that later adds cannot change; an empty
        // set yields an empty list.
        List<K> out = new ArrayList<>(pending);
        pending.clear();
        return out;
    }

    /// Forgets everything waiting.
    public synchronized void clear() {
        pending.clear();
    }
}
