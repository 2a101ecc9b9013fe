/*
 * Keeps a use count per key. take() adds one, and give() removes one and reports when none remain.
 * The map is not synchronized.
 */
package com.callaza.soundstage.client.video;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the users of each key, so an entry is released only when its last user gives it back.
 */
final class UseCounts<K> {

    private final Map<K, Integer> uses = new HashMap<>();

    /** One more user of {@code key} showed up. */
    void take(K key) {
        // Starts a new key at 1.
        uses.merge(key, 1, Integer::sum);
    }

    /**
     * The user of {@code key} moved away or stopped drawing.
     *
     * @return whether no user is left, so the entry may be freed. A key nobody took returns true too.
     */
    boolean give(K key) {
        Integer left = uses.get(key);
        if (left == null) return true;
        // A key taken twice: the first give leaves 1 and returns false, and the second removes the
        // key and returns true.
        if (left > 1) {
            uses.put(key, left - 1);
            return false;
        }
        uses.remove(key);
        return true;
    }

    /** Drops every count. */
    void clear() {
        uses.clear();
    }
}
