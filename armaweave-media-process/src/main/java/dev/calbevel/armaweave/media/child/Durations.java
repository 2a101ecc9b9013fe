/*
 * Keeps the duration of each input chunk by its pts until the output made from it is given out.
 */
package dev.calbevel.armaweave.media.child;

import java.util.TreeMap;

/** Input durations by pts, taken back as output with the same pts comes out. */
public final class Durations {

    private final TreeMap<Long, Long> pending = new TreeMap<>();

    public synchronized void put(long pts, long duration) {
        pending.put(pts, duration);
    }

    /** The duration recorded for pts, forgotten from here on; 0 when none was. */
    public synchronized long take(long pts) {
        Long d = pending.remove(pts);
        return d == null ? 0 : d;
    }

    /** The earliest pts still pending, or own when none is. */
    public synchronized long earliest(long own) {
        return pending.isEmpty() ? own : pending.firstKey();
    }

    public synchronized void clear() {
        pending.clear();
    }
}
