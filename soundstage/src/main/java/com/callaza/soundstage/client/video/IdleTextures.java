/*
 * Holds one entry per key, built by the caller's make function on first ask and handed to the
 * release consumer when dropped. ask records both the time and the frame number of each request.
 * The time drives tick's idle release, and the frame number keeps an entry asked during the
 * current frame from being evicted to make room. Entries leave only through eviction at the cap,
 * tick, releaseIf or clear, and each leaving entry is handed to release once as it is removed.
 */
package com.callaza.soundstage.client.video;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Entries built on demand and released after being idle, with a cap on how many are held: at the
 * cap, the least recently asked entry not asked this frame is released to make room.
 *
 * @param <K> what an entry is built for
 * @param <E> the entry
 */
final class IdleTextures<K, E> {

    private final long idleNanos;
    private final int limit;
    /** What a released entry is handed to. */
    private final Consumer<E> release;
    /**
     * asked holds the time of the last ask and askedFrame its frame; ask sets both right after a
     * slot is built.
     */
    private static final class Slot<E> {
        final E entry;
        long asked;
        long askedFrame;

        Slot(E entry) {
            this.entry = entry;
        }
    }

    private final Map<K, Slot<E>> slots = new HashMap<>();

    /**
     * @param idleNanos how long an entry may go unasked before {@link #tick} releases it
     * @param limit the largest number of entries held
     * @param release what a released entry is handed to
     */
    IdleTextures(long idleNanos, int limit, Consumer<E> release) {
        this.idleNanos = idleNanos;
        this.limit = limit;
        this.release = release;
    }

    /**
     * Hand out the entry for a key, building it on first ask. At the cap, an entry not asked this
     * frame is released to make room; if every entry was asked this frame, nothing is built.
     *
     * @return the entry, or {@code null} if there is no room for it
     */
    @Nullable E ask(K key, Function<K, E> make, long frame, long nowNanos) {
        Slot<E> slot = slots.get(key);
        if (slot == null) {
            // At the cap a new key needs an eviction first. With limit 4 and all four entries
            // asked this frame, nothing is built and null is returned, so callers must handle
            // null.
            if (slots.size() >= limit && !releaseLeastRecent(frame)) {
                return null;
            }
            // make runs only for a key not already held; an existing entry is returned as is.
            slot = new Slot<>(make.apply(key));
            slots.put(key, slot);
        }
        slot.asked = nowNanos;
        slot.askedFrame = frame;
        return slot.entry;
    }

    /**
     * Release the least recently asked entry not asked this frame.
     *
     * @return whether one was released
     */
    private boolean releaseLeastRecent(long frame) {
        K oldest = null;
        long oldestAsked = Long.MAX_VALUE;
        for (Map.Entry<K, Slot<E>> entry : slots.entrySet()) {
            Slot<E> slot = entry.getValue();
            // Entries asked this frame are passed over even if they are the oldest; on equal times
            // the first one met in HashMap order is kept.
            if (slot.askedFrame != frame && slot.asked < oldestAsked) {
                oldestAsked = slot.asked;
                oldest = entry.getKey();
            }
        }
        if (oldest == null) {
            return false;
        }
        release.accept(slots.remove(oldest).entry);
        return true;
    }

    /** Release what has not been asked for longer than the idle time. */
    void tick(long nowNanos) {
        Iterator<Slot<E>> it = slots.values().iterator();
        while (it.hasNext()) {
            Slot<E> slot = it.next();
            // Comparing a difference rather than two times keeps the test correct across nanoTime
            // wraparound. An entry asked exactly idleNanos ago survives this tick.
            if (nowNanos - slot.asked > idleNanos) {
                release.accept(slot.entry);
                it.remove();
            }
        }
    }

    /** Release every entry whose key {@code gone} accepts. */
    void releaseIf(Predicate<K> gone) {
        Iterator<Map.Entry<K, Slot<E>>> it = slots.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, Slot<E>> entry = it.next();
            if (gone.test(entry.getKey())) {
                release.accept(entry.getValue().entry);
                it.remove();
            }
        }
    }

    /** Release every entry. */
    void clear() {
        releaseIf(key -> true);
    }

    boolean isEmpty() {
        return slots.isEmpty();
    }
}
