/*
 * Remembers up to eight sizes per box, each keyed by three floats, for one layout and style
 * binding. The cache lives on the box and is created on first use. Callers check holds and
 * sameRoom, then call clear and room when either has changed. find and add keep the slots ordered
 * from oldest to newest, so eviction always removes slot 0.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;

/**
 * A small per-box cache of orthogonal measures: sizes keyed by the exact bits of
 * {@code (inline, pctH, fallback)}, valid for one {@link Layout} and {@link Style}.
 */
final class OrthoMeasures {

    /** The most entries kept; adding past it evicts the oldest. */
    static final int MOST = 8;

    /**
     * Slot i keeps its key in keys[3i] to keys[3i + 2] and its size in sizes[i].
     */
    private final int[] keys = new int[3 * MOST]; // three key bits per slot, parallel to sizes
    private final float[] sizes = new float[MOST];
    private int n;
    /**
     * Layout and style are compared by identity in holds.
     */
    private Layout by;
    private Style style;

    /** The room the cached sizes were measured in, as float bits. */
    private int pctH, icbW, icbH;

    /** The cache attached to {@code b}, created on first use. */
    static OrthoMeasures of(Box b) {
        // The cache is stored on the box, so every later call for the same box gets this instance.
        if (b.ortho == null) b.ortho = new OrthoMeasures();
        return b.ortho;
    }

    /** Forgets every entry and binds the cache to {@code by} and {@code style}. */
    void clear(Layout by, Style style) { n = 0; this.by = by; this.style = style; }

    /** Whether the cache is bound to this layout and style. */
    boolean holds(Layout laying, Style boxStyle) { return by == laying && style == boxStyle; }

    /** The stored size for this exact key, or {@code NaN} on a miss. A hit moves to the newest slot. */
    float find(float inline, float pct, float fallback) {
        // Keys match on raw bits, so 0.0 and -0.0 are different keys, and a NaN matches only a NaN
        // with the same bits.
        int a = bits(inline), b = bits(pct), c = bits(fallback);
        // The scan runs newest first, so if a key was added twice the newer size wins.
        for (int i = n - 1; i >= 0; i--) {
            if (keys[3 * i] != a || keys[3 * i + 1] != b || keys[3 * i + 2] != c) continue;
            float hit = sizes[i];
            if (i != n - 1) {
                // Later entries shift down one slot and the hit moves to the end. With n = 4 and a
                // hit at slot 1, slots 2 and 3 move to 1 and 2, and the hit goes to 3.
                System.arraycopy(keys, 3 * (i + 1), keys, 3 * i, 3 * (n - 1 - i));
                System.arraycopy(sizes, i + 1, sizes, i, n - 1 - i);
                put(n - 1, a, b, c, hit);
            }
            return hit;
        }
        return Float.NaN;
    }

    /** Stores a size for a key as the newest entry, evicting the oldest when full. */
    void add(float inline, float pct, float fallback, float size) {
        // When full, slot 0, the oldest, is dropped. add does not look for an existing key.
        if (n == MOST) {
            System.arraycopy(keys, 3, keys, 0, 3 * (MOST - 1));
            System.arraycopy(sizes, 1, sizes, 0, MOST - 1);
            n--;
        }
        put(n++, bits(inline), bits(pct), bits(fallback), size);
    }

    private void put(int slot, int a, int b, int c, float size) {
        keys[3 * slot] = a;
        keys[3 * slot + 1] = b;
        keys[3 * slot + 2] = c;
        sizes[slot] = size;
    }

    /** Whether the recorded room matches these values bit for bit. */
    boolean sameRoom(float pct, float w, float h) {
        // The room is checked bit for bit, just as keys are.
        return pctH == bits(pct) && icbW == bits(w) && icbH == bits(h);
    }

    /** Records the room the cached sizes are measured in. */
    void room(float pct, float w, float h) {
        pctH = bits(pct);
        icbW = bits(w);
        icbH = bits(h);
    }

    private static int bits(float f) { return Float.floatToRawIntBits(f); }
}
