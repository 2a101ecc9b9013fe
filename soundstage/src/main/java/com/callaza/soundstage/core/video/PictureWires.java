/*
 * Keeps one packed picture wire per subtitle cue key, packing each at most once on the given
 * executor and answering callers without blocking. A caller polls state, which places a PACKING
 * marker and schedules the pack. The worker's callback packed then replaces the marker with the
 * wire or a REFUSED marker, and evicts. Every method holds the instance lock, so the map, held,
 * packing and refused change together. The map keeps access order, so both state and wire refresh
 * an entry's recency.
 */
package com.callaza.soundstage.core.video;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * The picture wires kept for subtitle cues.
 *
 * <p>A wire is packed once, off the calling thread, on the given worker, and kept for
 * every later ask.
 *
 * <p>The map is bounded two ways: only {@link #MAX_PACKING} wires may be packing at once,
 * and the kept wires have a byte budget, a count cap and an LRU order. Eviction drops only
 * this map's reference: a wire a caller still holds survives until nothing reads it.
 */
public final class PictureWires {

    /** A byte budget for kept wires. */
    public static final long SERVER_BYTES = 16L << 20;

    /** The wires being packed at once. Past it, {@link #state} answers
     *  {@link State#PACKING} without starting another pack. */
    public static final int MAX_PACKING = 64;

    /** A bound on the entries kept even when the bytes never get there. */
    public static final int MAX_KEPT = 4096;

    /** Stands in the map for a wire still being packed. */
    private static final Object PACKING = new Object();

    /** Stands in the map for a cue whose wire could not be packed. */
    private static final Object REFUSED = new Object();

    /** Where wires are packed. */
    private final Executor worker;

    /** The bytes the kept wires may hold before the least recently used make way. */
    private final long limit;

    /** Cue keys to their wire or to one of the markers above, in least recently used order. */
    private final Map<Long, Object> packed = new LinkedHashMap<>(64, 0.75f, true);

    /** The bytes the kept wires hold. */
    private long held;

    /** How many wires are being packed right now. */
    private int packing;

    /** How many packs failed. */
    private long refused;

    /**
     * limit bounds held: once a stored wire takes held past it, the oldest settled entries are
     * evicted.
     */
    public PictureWires(Executor worker, long limit) {
        this.worker = worker;
        this.limit = limit;
    }

    /**
     * Obtain the state of the given cue's wire without blocking, starting its pack when it
     * has none yet and fewer than {@link #MAX_PACKING} packs run.
     *
     * @param cue the cue to obtain the wire of
     * @return the state of this obtain request
     */
    public synchronized State state(SubtitleCue cue) {
        Long key = cue.key();
        Object entry = packed.get(key);
        if (entry == null) {
            // With MAX_PACKING packs already running, an unknown cue is answered PACKING and
            // nothing is stored, so the caller must ask again later to start it.
            if (packing >= MAX_PACKING) {
                return State.PACKING;
            }
            // The marker goes in before the pack is scheduled, so a second ask for the same cue
            // finds it and starts no duplicate pack.
            packed.put(key, PACKING);
            packing++;
            try {
                worker.execute(() -> packed(key, pack(cue)));
            } catch (RejectedExecutionException ex) {
                // A rejected task leaves no marker behind and gives back its slot, so the re-read
                // below finds null and the cue is answered PACKING, to be tried again on a later
                // ask.
                packed.remove(key);
                packing--;
            }
            // a worker that runs at once has already stored the result
            entry = packed.get(key);
        }
        if (entry != null && entry != PACKING) {
            return entry == REFUSED ? State.REFUSED : State.READY;
        }
        return State.PACKING;
    }

    /** The packed wire of the given cue, or null when there is none. */
    public synchronized PictureWire wire(SubtitleCue cue) {
        // Only a stored PictureWire is returned; the PACKING and REFUSED markers both give null.
        return packed.get(cue.key()) instanceof PictureWire wire ? wire : null;
    }

    private static PictureWire pack(SubtitleCue cue) {
        try {
            return PictureWire.of(cue);
        } catch (RuntimeException ex) {
            // Any runtime failure of PictureWire.of becomes null, which packed records as a
            // refusal.
            return null;
        }
    }

    /** The entries now kept, packing and refused ones included. */
    synchronized int kept() {
        return packed.size();
    }

    /** The bytes the kept wires hold. */
    public synchronized long held() {
        return held;
    }

    /** How many packs failed. */
    public synchronized long refused() {
        return refused;
    }

    /** Stores a finished pack, then evicts the least recently used entries past the budget. */
    private synchronized void packed(Long key, PictureWire wire) {
        // The slot is given back first, even when the result is then dropped because its marker is
        // no longer in the map.
        packing--;
        if (packed.get(key) != PACKING) {
            return;
        }
        if (wire == null) {
            refused += 1;
            packed.put(key, REFUSED);
        } else {
            packed.put(key, wire);
            held += wire.bytes();
        }
        Iterator<Map.Entry<Long, Object>> eldest = packed.entrySet().iterator();
        // The walk starts at the least recently used end. With limit 100 and held 90, a new
        // 30-byte wire gives held 120, and the eldest settled entries are removed until held is
        // within 100 and at most MAX_KEPT entries remain. Refused entries cost no bytes but still
        // count toward MAX_KEPT.
        while ((held > limit || packed.size() > MAX_KEPT) && eldest.hasNext()) {
            Object entry = eldest.next().getValue();
            // a pack in flight keeps its place so its result is stored
            if (entry == PACKING) {
                continue;
            }
            if (entry instanceof PictureWire old) {
                held -= old.bytes();
            }
            eldest.remove();
        }
    }

    /**
     * The states a wire can be obtained in.
     */
    public enum State {
        /**
         * The wire is being packed, or no pack could be started yet.
         */
        PACKING,
        /**
         * Packing the wire failed.
         */
        REFUSED,
        /**
         * The wire is ready for use.
         */
        READY
    }

}
