/*
 * Tells whether a page's lists were scrolled since the last look, from the offsets of their first
 * rows. The first look after a reset only records the offsets.
 */
package com.callaza.soundstage.core.hive365;

/** Watches two scroll offsets for movement. */
public final class ScrollWatch {

    private boolean seen;
    private float first;
    private float second;

    /** Whether either offset differs from the last look; records both. */
    public boolean moved(float first, float second) {
        boolean moved = seen && (Float.compare(first, this.first) != 0 || Float.compare(second, this.second) != 0);
        this.seen = true;
        this.first = first;
        this.second = second;
        return moved;
    }

    /** Forgets the recorded offsets. */
    public void reset() {
        seen = false;
    }
}
