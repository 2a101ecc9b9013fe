/*
 * Computes each grid item's baseline entry on one axis, then the shift that lines up items sharing
 * a baseline. entry resolves the preference (pref, then contentPref as a fallback) and compares
 * the item's writing-mode axes with the container's as physical unit vectors. It then picks or
 * synthesizes a baseline offset and measures its distance from the aligned margin edge. shifts
 * groups entries by track and side and moves each to its group's largest distance. Everything is
 * static, so no state is shared between calls.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.Style;

/** Grid baseline alignment: per-item baseline entries and the shifts of their groups. */
final class GridBaselines {
    private GridBaselines() {}

    /** One item's baseline contribution: its preference ({@code pref}: 1 first, 2 last),
     *  whether it sits on the start side, its baseline offset {@code off}, its distance
     *  {@code dist} from the aligned margin edge, and the group it shares a shift with. */
    record Entry(int pref, boolean sideStart, float off, float dist, int group, boolean weak,
                 boolean content) {
        /** Group slots: 0 = start side, 1 = end side. */
        static final int GROUPS = 2;

        /** The same entry with {@code margin} added to its distance. */
        Entry plus(float margin) {
            // Only dist changes; side, group and flags stay, so a margin added later keeps the
            // entry in the same shift group.
            return new Entry(pref, sideStart, off, dist + margin, group, weak, content);
        }
    }

    /** The item's baseline preference on this axis: 1 first baseline, 2 last baseline,
     *  0 none; an 'auto' self-alignment defers to the container's items value. */
    static int pref(Box container, Box item, boolean inline) {
        Align a = inline ? item.style.justifySelf : item.style.alignSelf;
        // If the container's value is not a baseline keyword either, the result is 0.
        if (a.is(Align.Pos.AUTO)) {
            a = inline ? container.style.justifyItems : container.style.alignItems;
        }
        return a.is(Align.Pos.BASELINE) ? 1 : a.is(Align.Pos.LAST_BASELINE) ? 2 : 0;
    }

    /** The content baseline preference from the item's 'align-content':
     *  1 first, 2 last, 0 none. */
    static int contentPref(Box item) {
        Align a = item.style.alignContent;
        return a.is(Align.Pos.BASELINE) ? 1 : a.is(Align.Pos.LAST_BASELINE) ? 2 : 0;
    }

    // The block axis of a writing-mode flow as a physical unit vector {x, y}.
    static int bx(int f) { return f == 1 ? -1 : f >= 2 ? 1 : 0; }

    /**
     * Block vectors: flow 0 gives {0, 1}, flow 1 gives {-1, 0}, flows 2 and above give {1, 0}.
     */
    static int by(int f) { return f == 0 ? 1 : 0; }

    // The inline axis of a writing-mode flow as a physical unit vector {x, y}.
    static int ix(int f) { return f == 0 ? 1 : 0; }

    /**
     * Inline vectors: flow 0 gives {1, 0}, flow 3 gives {0, -1}, any other flow gives {0, 1}; each
     * is perpendicular to the block vector of the same flow.
     */
    static int iy(int f) { return f == 3 ? -1 : f == 0 ? 0 : 1; }

    /** The grid's inline or block axis as a physical unit vector {x, y}; the inline axis
     *  is reflected for an RTL grid. */
    private static int[] axis(Style grid, boolean inline) {
        int g = grid.phys().flow;
        // Only the inline axis flips for RTL; e.g. flow 0 with rtl gives inline {-1, 0}, while
        // block stays {0, 1}.
        int s = inline && grid.rtl ? -1 : 1;
        return inline ? new int[]{ix(g) * s, iy(g) * s}
                      : new int[]{bx(g), by(g)};
    }

    /** Whether the item's own inline start (or, failing that, block start) points the same
     *  way as the container's axis. */
    static boolean sameStart(Box container, Box item, boolean column) {
        int[] a = axis(container.style, column);
        // The item's inline axis, reflected for RTL; the block axis decides when it is
        // orthogonal to the container's axis.
        Style is = item.style.phys();
        int f = is.flow;
        int s = is.rtl ? -1 : 1;
        // Both vectors are axis-aligned unit vectors, so the dot product is 1, -1 or 0, and 0
        // means orthogonal.
        int dot = (ix(f) * a[0] + iy(f) * a[1]) * s;
        if (dot == 0) {
            // The block axis is not reflected for RTL; one of the item's two perpendicular axes is
            // always parallel to a, so this fallback gives 1 or -1.
            dot = bx(f) * a[0] + by(f) * a[1];
        }
        return dot > 0;
    }

    /** The item's baseline entry on the given axis, or null if it takes no part in
     *  baseline alignment there. */
    static Entry entry(Box container, Box item, boolean inline, float cw, float size) {
        return entry(container, item, inline, pref(container, item, inline), cw, size);
    }

    /** As {@link #entry}, with the baseline preference already resolved. */
    static Entry entry(Box container, Box item, boolean inline, int pref, float cw, float size) {
        return entry(container, item, inline, pref, cw, size, false);
    }

    /** As {@link #entry}; with {@code centreSynth} and a central container, a synthesized
     *  baseline sits at the centre of the item. */
    static Entry entry(Box container, Box item, boolean inline, int pref, float cw, float size,
                       boolean centreSynth) {
        int[] a = axis(container.style, inline);
        Style is = item.style.phys();
        int f = is.flow;
        // A nonzero dot means the item's block axis is parallel to this axis, so its own baselines
        // lie across it and can be used.
        int dot = bx(f) * a[0] + by(f) * a[1];
        // Without a self-alignment baseline, fall back to the 'align-content' baseline,
        // usable only when the item's block axis is parallel to this axis.
        boolean content = false;
        if (pref == 0) {
            pref = contentPref(item);
            // With no 'align-content' baseline, or an orthogonal block axis, the item takes no
            // part and gets null.
            content = pref != 0 && dot != 0;
            if (!content) {
                return null;
            }
        }
        // A NaN size means none was given; the laid-out width is used on the inline axis and the
        // height on the block axis.
        if (Float.isNaN(size)) {
            size = inline ? item.w : item.h;
        }
        // Pick the item's baseline: the stored one when both flows agree on being
        // horizontal, else its own or laid-out first/last baseline; none under layout
        // containment or when the block axis is orthogonal.
        boolean own = item.ownFlow >= 0;
        // fsBase is used only when the block axis is parallel and item and container flows are
        // both 0 or both nonzero.
        boolean fsBase = !Float.isNaN(item.fsBase) && dot != 0
            && (is.flow == 0) == (container.style.phys().flow == 0);
        float base = fsBase ? item.fsBase
            : dot != 0 && !item.style.containLayout
                ? pref == 2 ? (own ? item.ownLast : item.lastBase)
                            : (own ? item.ownFirst : item.firstBase)
                : Float.NaN;
        base = LineFinisher.clampedBase(item, base, own);
        // ownAlpha is added only to a real own baseline, and only when the container is not
        // central.
        if (!Float.isNaN(base) && own && !LineFinisher.central(container.style.phys())) {
            base += item.ownAlpha;
        }
        boolean same;
        float off;
        if (!Float.isNaN(base)) {
            same = dot > 0;
            // off is measured from this axis' start: base 12 in a 40-high item gives 12 when the
            // block axis points the same way, 28 when reversed.
            off = same ? base : size - base;
        } else {
            same = true;
            // A synthesized baseline counts as same-direction. It sits at the centre for
            // centreSynth in a central container; otherwise {1, 0} or {0, -1} put it at 0, and
            // {-1, 0} or {0, 1} at size.
            off = centreSynth && LineFinisher.central(container.style.phys())
                ? size / 2f : a[0] != 0 ? (a[0] > 0 ? 0 : size) : (a[1] > 0 ? size : 0);
        }
        // A first baseline facing the same way, or a last baseline facing the other way, aligns on
        // the start side; e.g. pref 2 with same true aligns on the end side.
        boolean sideStart = (pref == 1) == same;
        // weak only for a synthesized baseline on an orthogonal item along a horizontal inline
        // axis; shifts admits such entries only to groups with a non-weak member.
        boolean weak = Float.isNaN(base) && dot == 0 && inline && a[1] == 0;
        float ms = Layout.margin(item, inline ? 3 : 0, cw);
        float me = Layout.margin(item, inline ? 1 : 2, cw);
        boolean far = !same;
        // E.g. start side, off 12, near-side margin 5 gives dist 17; end side, size 40, off 12
        // gives 28 plus that side's margin. When the baseline faces the other way, the two margins
        // swap.
        float dist = sideStart ? off + (far ? me : ms) : size - off + (far ? ms : me);
        return new Entry(pref, sideStart, off, dist, sideStart ? 0 : 1, weak, content);
    }

    /** The track an entry is aligned in: the last spanned track for last-baseline
     *  entries, else the first. */
    static int track(Entry e, int start, int span) {
        // E.g. start 2, span 3: a last-baseline entry aligns in track 4, any other in track 2.
        return e.pref() == 2 ? start + span - 1 : start;
    }

    /** Per-item baseline shifts for one axis, given each item's {@code start} and
     *  {@code span}, parallel to {@code es}; items without an entry get 0. Each item is
     *  shifted by the largest distance in its track and group minus its own. */
    static float[] shifts(Entry[] es, int[] start, int[] span, int tracks) {
        // Weak entries only join a group that has at least one non-weak member.
        float[][] max = new float[tracks][Entry.GROUPS];
        // Null entries map to index tracks, outside every array, so every pass skips them.
        boolean[][] real = new boolean[tracks][Entry.GROUPS];
        for (int i = 0; i < es.length; i++) {
            Entry e = es[i];
            int t = e == null ? tracks : track(e, start[i], span[i]);
            if (t < tracks && !e.weak()) {
                real[t][e.group()] = true;
            }
        }
        for (int i = 0; i < es.length; i++) {
            Entry e = es[i];
            if (e == null) {
                continue;
            }
            int t = track(e, start[i], span[i]);
            // max starts at 0, so a group whose distances are all negative still gets maximum 0.
            if (t < tracks && (real[t][e.group()] || !e.weak())) {
                max[t][e.group()] = Math.max(max[t][e.group()], e.dist());
            }
        }
        float[] out = new float[es.length];
        for (int i = 0; i < es.length; i++) {
            Entry e = es[i];
            if (e == null) {
                continue;
            }
            int t = track(e, start[i], span[i]);
            if (t >= tracks || !e.weak() || real[t][e.group()]) {
                // E.g. dists 10 and 16 in one track and group give shifts 6 and 0; out-of-range
                // tracks and weak entries in groups with no non-weak member keep 0.
                out[i] = t < tracks ? max[t][e.group()] - e.dist() : 0;
            }
        }
        return out;
    }
}
