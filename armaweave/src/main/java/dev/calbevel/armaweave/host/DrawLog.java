/*
 * Keeps a per-frame log in parallel arrays indexed by entry, alongside a stack of levels that each
 * record where their entries start, their area and their key base. begin resets to the root level;
 * push and pop bracket a nested layer, and pop truncates the log back to that level's start, so a
 * parent never sees its child's entries. run, own, slots, laid and under append entries of five
 * kinds, each with a reach rectangle; key later walks the current level's entries that meet a rect
 * and feeds them to an FxKeys.Builder, giving null when any live or unkeyed entry overlaps. While
 * logging is off every recording call returns at once.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.fx.EffectPasses;
import dev.calbevel.armaweave.fx.FxKeys;

import java.util.Arrays;

/**
 * Records what each compositing level drew this frame, as a stack of levels,
 * so that an effect's backdrop key can name the content that lies under it.
 */
final class DrawLog {

    /**
     * Entry kinds stored in kind; LIVE comes both from slots and from run entries re-marked by
     * live.
     */
    private static final int RUN = 0;
    private static final int OWN = 1;
    private static final int LIVE = 2;
    private static final int LAID = 3;
    private static final int UNDER = 4;

    private boolean on;
    /**
     * Entries in use; slots at or past n keep stale data that the next add overwrites.
     */
    private int n;
    /** One past the highest entry used since {@link #begin}; bounds the
     * references the next begin must clear. */
    private int high;
    /** The current level: 0 is the root, +1 under each push. */
    private int depth;

    /**
     * These arrays always share one length, and reach is four times it; grow resizes them
     * together.
     */
    private int[] kind = new int[64];
    private long[] version = new long[64];
    private long[] pictures = new long[64];
    private RasterBackend.Place[] places = new RasterBackend.Place[64];
    private Object[] refs = new Object[64];
    /** A {@link #laid} entry's key, or an {@link #under} entry's layer key. */
    private Object[] keys = new Object[64];
    /** Each entry's reach {x, y, w, h}; a negative width reaches everything. */
    private int[] reach = new int[256];

    /** Per depth, the {@link #n} where it begins. */
    private int[] starts = new int[8];
    /** Per depth, the area {x, y, w, h} it covers. */
    private int[] areas = new int[32];
    /** Per depth, the base the key starts from; {@link Long#MIN_VALUE} disables
     * keying at that level. */
    private long[] bases = new long[8];
    /** Scratch for an entry's reach while it is tested. */
    private final int[] own = new int[4];

    /** Start a frame at the root level covering {@code w} by {@code h}. */
    void begin(boolean on, long base, int w, int h) {
        this.on = on;
        // Drop references left over from the previous frame.
        java.util.Arrays.fill(refs, 0, high, null);
        java.util.Arrays.fill(keys, 0, high, null);
        high = 0;
        n = 0;
        depth = 0;
        // The root level starts at the origin with the caller's base; nested levels start with
        // base 0, so keying stays enabled in them.
        level(base, 0, 0, w, h);
    }

    /** Descend into a nested layer's level. */
    void push(RasterBackend.Layer l) {
        // While off, depth never moves, which keeps pop's guard in step with push.
        if (!on) return;
        // Incremented first, so level writes the new depth's slot.
        depth++;
        // A zero-size layer still covers at least one pixel.
        level(0L, l.x, l.y, Math.max(1, l.w), Math.max(1, l.h));
    }

    /** Ascend, discarding the entries recorded at the current level. */
    void pop() {
        if (!on || depth == 0) return;
        // Entries of the popped level are discarded by rewinding n; their refs and keys linger
        // until the next begin clears them.
        n = starts[depth];
        depth--;
    }

    private void level(long base, int x, int y, int w, int h) {
        // Grows by doubling with areas kept at four ints per level, e.g. from 8 levels to 16 with
        // areas going to 64 ints.
        if (depth == starts.length) {
            starts = Arrays.copyOf(starts, depth * 2);
            bases = Arrays.copyOf(bases, depth * 2);
            areas = Arrays.copyOf(areas, depth * 8);
        }
        starts[depth] = n;
        bases[depth] = base;
        areas[depth * 4] = x;
        areas[depth * 4 + 1] = y;
        areas[depth * 4 + 2] = w;
        areas[depth * 4 + 3] = h;
    }

    /** A picture run drawn this frame, with its version and pictures. Returns
     * the entry index so it can later be marked {@link #live}; -1 when logging
     * is off. */
    int run(long ver, int w, int h, long pics, RasterBackend.Place place) {
        if (!on) return -1;
        // A run's reach sits at the origin with its size; meets cuts it by the place before
        // testing.
        int i = add(RUN, place, 0, 0, w, h);
        version[i] = ver;
        pictures[i] = pics;
        return i;
    }

    /** Mark a {@link #run} entry as live content, which leaves any key over it
     * unavailable. */
    void live(int i) {
        // The -1 that run returns while off is ignored here.
        if (i >= 0) kind[i] = LIVE;
    }

    /** A node that records ops this frame, snapshot by reference. */
    void own(OpChunk ops, RasterBackend.Place place, int x, int y, int w, int h) {
        if (!on) return;
        refs[add(OWN, place, x, y, w, h)] = ops;
    }

    /** A subtree painting as canvas slots this frame, logged as live content
     * over the union of the slots' boxes. A live text slot makes the entry
     * reach everything. */
    void slots(Frame.Slot[] slots, RasterBackend.Place place, float scale) {
        if (!on) return;
        // Bounds start inverted so the first box sets them; they stay inverted only when no slot
        // has a box.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (Frame.Slot s : slots) {
            if (s instanceof Frame.LiveText) {
                // One live text slot yields a single entry with negative width, which meets treats
                // as touching every rect, so the rest are not scanned.
                add(LIVE, place, 0, 0, -1, -1);
                return;
            }
            float[] b = box(s);
            if (b != null) {
                x0 = Math.min(x0, b[0]);
                y0 = Math.min(y0, b[1]);
                x1 = Math.max(x1, b[0] + b[2]);
                y1 = Math.max(y1, b[1] + b[3]);
            }
        }
        if (x1 < x0) return; // no slot with a box
        // Round outward to device pixels with a one-pixel margin.
        int ix = (int) Math.floor(x0 * scale) - 1, iy = (int) Math.floor(y0 * scale) - 1;
        add(LIVE, place, ix, iy,
                (int) Math.ceil(x1 * scale) + 1 - ix, (int) Math.ceil(y1 * scale) + 1 - iy);
    }

    /** A slot's box {x, y, w, h}, or {@code null} for kinds without one. */
    private static float[] box(Frame.Slot s) {
        if (s instanceof Frame.Gauge g) return new float[]{g.x(), g.y(), g.w(), g.h()};
        if (s instanceof Frame.Custom c) return new float[]{c.x(), c.y(), c.w(), c.h()};
        if (s instanceof Frame.Video v) return new float[]{v.x(), v.y(), v.w(), v.h()};
        if (s instanceof Frame.Caret c) return new float[]{c.x(), c.y(), c.w(), c.h()};
        return null;
    }

    /** A composited layer drawn this frame, under its content key. */
    void laid(RasterBackend.Layer l, Object key) {
        if (!on) return;
        // Laid entries carry no place, and meets uses their reach uncut.
        int i = add(LAID, null, l.x, l.y, Math.max(1, l.w), Math.max(1, l.h));
        refs[i] = l;
        keys[i] = key;
    }

    /** Content painted under this level, keyed by {@code key}, over the rect
     * {@code r} as {x0, y0, x1, y1}. */
    void under(Object key, int[] r) {
        if (!on) return;
        // Converts corners to a width and height: {5, 5, 15, 25} is stored as x 5, y 5, w 10, h
        // 20.
        keys[add(UNDER, null, r[0], r[1], r[2] - r[0], r[3] - r[1])] = key;
    }

    private int add(int k, RasterBackend.Place place, int x, int y, int w, int h) {
        if (n == kind.length) grow();
        int i = n++;
        // high records the furthest slot written this frame, even after pops rewind n, so begin
        // knows how far to clear.
        high = Math.max(high, n);
        kind[i] = k;
        if (place != null) {
            // Place objects are allocated once per slot and reused; entries added with a null
            // place leave the slot's old Place, which only laid and under entries do and which
            // meets and key never read for them.
            if (places[i] == null) places[i] = new RasterBackend.Place();
            places[i].set(place);
        }
        reach[i * 4] = x;
        reach[i * 4 + 1] = y;
        reach[i * 4 + 2] = w;
        reach[i * 4 + 3] = h;
        return i;
    }

    private void grow() {
        // Doubling keeps reach at four ints per entry.
        int m = kind.length * 2;
        kind = Arrays.copyOf(kind, m);
        version = Arrays.copyOf(version, m);
        pictures = Arrays.copyOf(pictures, m);
        places = Arrays.copyOf(places, m);
        refs = Arrays.copyOf(refs, m);
        keys = Arrays.copyOf(keys, m);
        reach = Arrays.copyOf(reach, m * 4);
    }

    /** Fits {@code box} to the current level's area through
     * {@link EffectPasses#region}; {@code false} when logging is off or there
     * is no box. */
    boolean region(int[] box, int[] out) {
        // The current level's area starts at depth times four.
        int a = depth * 4;
        return on && box != null && EffectPasses.region(box, areas[a], areas[a + 1], areas[a + 2], areas[a + 3], out);
    }

    /** The backdrop key for {@code r} at the current level: the effect
     * parameters plus every entry of the level that meets {@code r}.
     * {@code null} when logging is off, the level has no base, or a meeting
     * entry is live or unkeyed. */
    FxKeys.Key key(FxKeys.Builder b, RasterBackend.Layer layer, int[] r, float scale, int effects, int mode,
                   FxKeys.Key last) {
        long base = bases[depth];
        // A base of Long.MIN_VALUE disables keying at this level before the builder is touched.
        if (!on || base == RasterBackend.NO_BASE) return null;
        b.reset().backdrop(layer, r[0], r[1], r[2], r[3], scale, effects, mode, base);
        // Only entries of the current level count; deeper levels were already removed by pop.
        for (int i = starts[depth]; i < n; i++) {
            if (!meets(i, r)) continue;
            switch (kind[i]) {
                case RUN -> b.run(version[i], reach[i * 4 + 2], reach[i * 4 + 3],
                        pictures[i], places[i], r[0], r[1]);
                case OWN -> b.own((OpChunk) refs[i], places[i], r[0], r[1]);
                // One overlapping live entry makes the whole key unavailable, whatever was fed to
                // the builder before it.
                case LIVE -> { return null; }
                case LAID -> {
                    if (keys[i] == null) return null;
                    b.laid((RasterBackend.Layer) refs[i], keys[i], r[0], r[1]);
                }
                case UNDER -> {
                    if (keys[i] == null) return null;
                    b.under(keys[i], reach[i * 4], reach[i * 4 + 1],
                            reach[i * 4] + reach[i * 4 + 2], reach[i * 4 + 1] + reach[i * 4 + 3], r[0], r[1]);
                }
            }
        }
        return b.buildOr(last);
    }

    /** Whether entry {@code i}'s reach, cut by its place unless it is laid or
     * under, overlaps {@code r} given as {x0, y0, x1, y1}. */
    private boolean meets(int i, int[] r) {
        int k = i * 4;
        int[] d;
        // Laid and under reaches are copied to the shared scratch and tested uncut, so meets must
        // not be re-entered while a result is in use.
        if (kind[i] == LAID || kind[i] == UNDER) {
            d = own;
            System.arraycopy(reach, k, d, 0, 4);
        } else {
            // A negative width marks the unknown reach from slots.
            if (reach[k + 2] < 0) return true; // the unknown reach: every rect meets it
            System.arraycopy(reach, k, own, 0, 4);
            d = places[i].cut(own);
        }
        // Edges that only touch do not meet: an entry at x 0 with width 10 and a rect from x 10
        // give 0 + 10 > 10 false; an empty cut also fails.
        return d[2] > 0 && d[3] > 0 && d[0] < r[2] && d[1] < r[3]
                && d[0] + d[2] > r[0] && d[1] + d[3] > r[1];
    }
}
