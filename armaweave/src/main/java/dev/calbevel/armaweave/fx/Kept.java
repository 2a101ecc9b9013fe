/*
 * Keeps effect results by key across frames and gives unused ones back through a caller's give
 * callback. begin advances the frame; get and put mark entries as seen; end evicts entries unseen
 * this frame, limited to those whose owner the FrameOwners sweep covers. Each entry may carry one
 * shaped variant that is dropped together with it. bytes counts four bytes per texel of every kept
 * level and shaped level.
 */
package dev.calbevel.armaweave.fx;

import dev.calbevel.armaweave.gpu.FrameOwners;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

public final class Kept<T> {
    /** One kept result, with an optional shaped variant of it. */
    private static final class Entry<T> {
        /** The kept result. */
        final EffectPasses.Level<T> level;
        /** Who was current when it was kept; null without owners. */
        final WeakReference<Object> owner;
        /** Last frame it was used in. */
        int seen;
        /** The shape {@code shaped} was made for; null until one is kept. */
        Object shape;
        EffectPasses.Level<T> shaped;

        Entry(final EffectPasses.Level<T> level, final WeakReference<Object> owner) { this.level = level; this.owner = owner; }
    }

    private final Map<Object, Entry<T>> results = new HashMap<>();
    private FrameOwners owners;
    /**
     * frame numbers frames; used counts distinct entries marked in the current frame, which lets
     * end skip its sweep.
     */
    private int frame, used;
    private long bytes;

    public void owners(final FrameOwners owners) { this.owners = owners; }

    /** Start a frame. Entries unseen at {@link #end} may be evicted. */
    public void begin() { frame++; used = 0; }

    /** Look up and mark seen. */
    public EffectPasses.Level<T> get(final Object key) {
        final Entry<T> e = results.get(key);
        if (e == null) return null;
        mark(e);
        return e.level;
    }

    /** Keep a fresh result. False if the key is already kept. */
    public boolean put(final Object key, final EffectPasses.Level<T> level) {
        // An existing entry is left untouched; the passed level is then neither kept nor given
        // back.
        if (results.containsKey(key)) return false;
        // The owner is whatever owners.current() returns at put time.
        final Entry<T> e = new Entry<>(level, owners == null ? null : owners.current());
        mark(e);
        results.put(key, e);
        // For example, a 256x128 texture adds 131072 bytes.
        bytes += (long) 4 * level.area().texW() * level.area().texH();
        return true;
    }

    /** The shaped result for {@code key} when it was made for {@code shape}, or null. */
    public EffectPasses.Level<T> edge(final Object key, final Object shape) {
        final Entry<T> e = results.get(key);
        // shape must be non-null, since equals is called on it.
        return e != null && shape.equals(e.shape) ? e.shaped : null;
    }

    /** Keep {@code level} as {@code key}'s shaped result for {@code shape}, replacing any earlier one. Not
     *  marked seen — it rides along, and {@link #drop} gives it back with the entry. */
    public boolean keepEdge(final Object key, final Object shape, final EffectPasses.Level<T> level, final Consumer<T> give) {
        final Entry<T> e = results.get(key);
        if (e == null) return false;
        // Any earlier shaped target is given back and its bytes subtracted before the new one
        // replaces it.
        shaped(e, give);
        e.shape = shape;
        e.shaped = level;
        bytes += (long) 4 * level.area().texW() * level.area().texH();
        return true;
    }

    private void shaped(final Entry<T> e, final Consumer<T> give) {
        if (e.shaped == null) return;
        bytes -= (long) 4 * e.shaped.area().texW() * e.shaped.area().texH();
        give.accept(e.shaped.target());
        e.shaped = null;
        e.shape = null;
    }

    private void mark(final Entry<T> e) {
        // Marking once per frame keeps used counting distinct entries, so it equals results.size()
        // only when every entry was seen.
        if (e.seen == frame) return;
        e.seen = frame;
        used++;
    }

    /** Forget {@code key} unless it was seen this frame. */
    public void drop(final Object key, final Consumer<T> give) {
        if (key == null) return;
        final Entry<T> e = results.get(key);
        // An entry seen this frame is kept, so a result already in use this frame is never given
        // back here.
        if (e == null || e.seen == frame) return;
        results.remove(key);
        drop(e, give);
    }

    private void drop(final Entry<T> e, final Consumer<T> give) {
        shaped(e, give);
        bytes -= (long) 4 * e.level.area().texW() * e.level.area().texH();
        give.accept(e.level.target());
    }

    /** Evict every entry unseen this frame whose owner the sweep covers (all of them without owners). */
    public void end(final Consumer<T> give) {
        if (used == results.size()) return; // every entry was seen — skip the sweep
        final Iterator<Entry<T>> it = results.values().iterator();
        while (it.hasNext()) {
            final Entry<T> e = it.next();
            // With owners, an unseen entry survives when its owner is not covered by the sweep.
            if (e.seen == frame || (owners != null && !owners.sweeps(e.owner))) continue;
            drop(e, give);
            it.remove();
        }
    }

    /**
     * Gives back every level and shaped level, seen or not, which returns bytes to zero.
     */
    public void clear(final Consumer<T> give) { for (final Entry<T> e : results.values()) drop(e, give); results.clear(); used = 0; }

    public int size() { return results.size(); }
    public long bytes() { return bytes; }
}
