/*
 * One synchronised start for the speakers a dispatch begins together. With a device clock, the first
 * speaker to claim a start sets it for all the others. Without one, each speaker's source is held
 * until every expected source has arrived (after the group is sealed), then all are started in one
 * call; a group still short after a grace period starts with what it has.
 */
package com.callaza.soundstage.client.audio;

import java.util.Arrays;

/** The shared start of one group of speakers. */
public final class GroupStartClock {

    private long start = Long.MIN_VALUE;
    private int expected;
    private boolean sealed;
    private boolean released;
    private int[] held = new int[0];
    private long firstHeldAt;

    /** The group's start: the first claim sets it to {@code proposed}, later claims get the same. */
    public synchronized long claim(long proposed) {
        if (start == Long.MIN_VALUE) start = proposed;
        return start;
    }

    /** Counts one more source the group waits for. */
    public synchronized void expectOne() {
        expected++;
    }

    /** No more sources will be expected. */
    public synchronized void seal() {
        sealed = true;
    }

    /**
     * Holds a source for the group; the sources to play now once the whole group is held, else null.
     * A source arriving after the group was released plays at once on its own.
     */
    public synchronized int[] hold(int source, long now) {
        if (released) return new int[] {source};
        if (held.length == 0) firstHeldAt = now;
        held = Arrays.copyOf(held, held.length + 1);
        held[held.length - 1] = source;
        if (sealed && held.length >= expected) return release();
        return null;
    }

    /** The held sources once {@code grace} has passed since the first was held, else null. */
    public synchronized int[] releaseIfDue(long now, long grace) {
        if (released || held.length == 0 || now - firstHeldAt < grace) return null;
        return release();
    }

    private int[] release() {
        released = true;
        int[] out = held;
        held = new int[0];
        return out;
    }
}
