/*
 * Works out baseline alignment for one flex line. groups() walks the line's items and keeps those
 * that align to a first or last baseline and pass takesPart. It puts each one into a low or a high
 * group and records its baseline offset. The returned Groups then gives the line's cross extent
 * and, once the line's cross size is known, each item's cross offset.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;

/** Baseline alignment in flex lines: which items take part, which
 *  group (low or high side of the line) each joins, and how the line's
 *  cross extent and each item's cross offset follow from the groups. */
final class FlexBaselines {
    private FlexBaselines() {}

    static final class Groups {
        final float[] lowOff;
        final byte[] flush;
        /**
         * The d fields hold the largest distance from a group's flush edge to its shared baseline,
         * and the f fields the largest distance from that baseline to the far edge. They start at
         * negative infinity, so a group with no items adds nothing.
         */
        float dLow = Float.NEGATIVE_INFINITY;
        float fLow = Float.NEGATIVE_INFINITY;
        float dHigh = Float.NEGATIVE_INFINITY;
        float fHigh = Float.NEGATIVE_INFINITY;

        Groups(int n) {
            lowOff = new float[n];
            flush = new byte[n];
        }

        /**
         * For example, dLow 10 and fLow 20 give 30. An empty group sums to negative infinity, and
         * the outer max keeps the result at 0.
         */
        float extent() {
            return Math.max(0, Math.max(dLow + fLow, dHigh + fHigh));
        }

        /** A baseline item's cross offset: low items flush at the line
         *  top, high items at the line bottom. */
        float offset(int i, float lineCross) {
            return flush[i] == 1 ? dLow - lowOff[i]
                : lineCross - dHigh - lowOff[i];
        }
    }

    private static boolean takesPart(Box it, boolean row) {
        // These are the margin indices on the cross axis: 0 and 2 in a row, 3 and 1 in a column.
        // An auto margin on either side, or a collapsed item, keeps the item out of baseline
        // grouping.
        var lo = row ? 0 : 3;
        var hi = row ? 2 : 1;
        return FlexLayout.inFlex(it) && !it.style.margin[lo].isAuto()
            && !it.style.margin[hi].isAuto() && !it.style.collapsed;
    }

    static Groups groups(Box b, FlexLayout.LineItems ln, boolean row, float cw) {
        var g = new Groups(ln.n);
        boolean lowIsStart = row || !b.style.rtl;
        for (int i = 0; i < ln.n; i++) {
            Box it = ln.items.get(i);
            var pos = FlexLayout.rawAlign(b, it).pos;
            // 1 asks for the first baseline, 2 for the last, and 0 means the item does not align
            // to a baseline.
            int pref = pos == Align.Pos.BASELINE ? 1
                : pos == Align.Pos.LAST_BASELINE ? 2 : 0;
            if (pref == 0 || !takesPart(it, row)) continue;
            float size = row ? it.h : it.w;
            var e = GridBaselines.entry(b, it, !row, pref, cw, size, true);
            if (e == null) continue;
            // The offset is measured from the low edge. For example, with size 40 and e.off() 10
            // on a reversed side, off is 30.
            float off = lowIsStart ? e.off() : size - e.off();
            boolean low = e.sideStart() == lowIsStart;
            // In a column whose item shares its flow direction, wrap-reverse
            // forces the high group; otherwise it flips the side.
            boolean along = !row
                && (it.style.phys().flow == 0) == (b.style.phys().flow == 0);
            low = along ? low && !b.style.wrapReverse : low != b.style.wrapReverse;
            g.lowOff[i] = off;
            g.flush[i] = (byte) (low ? 1 : 2);
            // These are the item's margin-box distances from its baseline to the low edge and to
            // the high edge.
            float lowDist = ln.cs[i] + off;
            float highDist = ln.ce[i] + size - off;
            if (low) {
                g.dLow = Math.max(g.dLow, lowDist);
                g.fLow = Math.max(g.fLow, highDist);
            } else {
                g.dHigh = Math.max(g.dHigh, highDist);
                g.fHigh = Math.max(g.fHigh, lowDist);
            }
        }
        return g;
    }
}
