/*
 * Chooses one scroll target out of several for a scroller. pick runs up to two narrow passes, one
 * per axis. In each pass, start measures every target's offset, redistribute spreads offsets that
 * lie near either end of the scroll range, and select picks one offset. Every target tying that
 * offset goes on to the next pass, and a tie left after both passes falls to list order.
 */
package dev.calbevel.armaweave.page;

import java.util.ArrayList;
import java.util.List;

final class ScrollSelect {
    private ScrollSelect() {
    }

    // Narrows the targets along the inline axis, then the block axis, and returns the
    // first one left.
    static Box pick(Box scroller, List<Box> targets) {
        if (targets.isEmpty()) {
            return null;
        }
        // With wmode 0 the first pass compares vertical offsets and the second horizontal; any
        // other wmode reverses this order. The loop stops early once a single candidate remains.
        boolean vertical = scroller.style.wmode != 0;
        List<Box> candidates = targets;
        for (int pass = 0; pass < 2 && candidates.size() > 1; pass++) {
            candidates = narrow(scroller, candidates, pass == 0 == vertical);
        }
        return candidates.get(0);
    }

    private static List<Box> narrow(Box b, List<Box> targets, boolean horizontal) {
        float port = horizontal ? b.w - b.insetX() : b.h - b.insetY();
        float range = Scrolling.scrollRoom(b)[horizontal ? 0 : 1];
        float pos = horizontal ? b.scrollX : b.scrollY;
        // Each target's offset from the scroller's content edge, spread over the bands
        // at both ends of the scroll range.
        float[] at = new float[targets.size()];
        for (int i = 0; i < at.length; i++) {
            at[i] = start(b, targets.get(i), horizontal);
        }
        // With no room to scroll, the raw offsets are used. The band is an eighth of the port but
        // at most half the range, so the low and high bands never overlap.
        if (range > 0.0f) {
            redistribute(at, Math.min(port / 8.0f, range / 2.0f), range);
        }
        float chosen = select(at, pos, port);
        List<Box> out = new ArrayList<>();
        for (int i = 0; i < at.length; i++) {
            // Targets within 0.001 of the chosen offset tie, and all of them go on to the next
            // pass.
            if (Math.abs(at[i] - chosen) < 0.001f) {
                out.add(targets.get(i));
            }
        }
        return out;
    }

    private static float start(Box b, Box t, boolean horizontal) {
        float off = horizontal ? -b.contentLeft() : -b.contentTop();
        // Adds the x or y of each box from the target up to the scroller, leaving the scroller's
        // own position out.
        for (Box a = t; a != null && a != b; a = a.parent) {
            off += horizontal ? a.x : a.y;
        }
        return off;
    }

    // Offsets in the first and last band of width `distribute` are stretched to fill
    // their whole band.
    private static void redistribute(float[] at, float distribute, float range) {
        float lowMin = Float.MAX_VALUE;
        float highMax = -Float.MAX_VALUE;
        // With range 1000 and band 50, the offsets 10, 30, 960 and 990 become 0, 25, 962.5 and
        // 1000. The lowest offset moves to 0 and the highest moves to the range end.
        float from = range - distribute;
        for (float p : at) {
            if (p < distribute) {
                lowMin = Math.min(lowMin, p);
            }
            if (p > from) {
                highMax = Math.max(highMax, p);
            }
        }
        for (int i = 0; i < at.length; i++) {
            float p = at[i];
            if (p < distribute && distribute != lowMin) {
                at[i] = (p - lowMin) / (distribute - lowMin) * distribute;
            } else if (p > from && highMax != from) {
                at[i] = (p - from) / (highMax - from) * distribute + from;
            }
        }
    }

    // The greatest offset that is at or above the position, or whose next lower offset
    // lies more than half a port above while it starts within half a port below; the
    // smallest offset when none qualifies.
    private static float select(float[] at, float pos, float port) {
        float first = Float.MAX_VALUE;
        float best = Float.NaN;
        for (float p : at) {
            first = Math.min(first, p);
            float below = -Float.MAX_VALUE;
            for (float q : at) {
                if (q < p) {
                    below = Math.max(below, q);
                }
            }
            // With pos 300 and port 400, the offsets 0, 250 and 480 give 250, because 480's lower
            // neighbour 250 is not below 100. The offsets 0 and 450 give 450.
            boolean ok = p <= pos + 0.5f || below < pos - port / 2.0f && p < pos + port / 2.0f;
            if (ok && (Float.isNaN(best) || p > best)) {
                best = p;
            }
        }
        return Float.isNaN(best) ? first : best;
    }
}
