/*
 * Turns a frame's scrollers into one 2x3 inverse matrix each, so a page point can be mapped into
 * any scroller's local space. The constructor indexes the frame's sticky and transform slots by
 * scroller and bakes every transform that has no motion track. inverse() then walks the scrollers
 * in list order. For each one it builds the scroller's own offset or transform and multiplies it
 * onto the parent's accumulated matrix, so each result covers the whole ancestor chain. Tracked
 * transforms are sampled on each call against the current scroll offsets and time.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.MotionTrack;
import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.data.Frame;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A frame's scroll, sticky and transform coordinate spaces, resolved into one
 * inverse matrix per scroller for hit testing.
 */
final class HitSpaces {
    /** The shared inverse for a singular matrix. NaN maps to nothing at all. */
    private static final float[] NONE = {0, 0, 0, 0, Float.NaN, Float.NaN};

    /**
     * Its scroller list is what the per-scroller arrays are indexed by.
     */
    private final Frame frame;
    /** Per scroller: the sticky slot that moves it, or null. */
    private final Frame.Sticky[] stuck;
    /** Per scroller: the transform slot that moves it, or null. */
    private final Frame.Transform[] spun;
    /**
     * Per scroller, the untracked transform matrix baked once; a tracked
     * transform is re-sampled every call.
     */
    private final float[][] still;
    /**
     * True when at least one transform is scroll- or time-driven. Only then does inverse() build
     * the scroll offset map and sample tracks.
     */
    private final boolean tracked;

    HitSpaces(Frame frame) {
        this.frame = frame;
        var list = frame.scrollers();
        int n = list.size();
        stuck = new Frame.Sticky[n];
        spun = new Frame.Transform[n];
        still = new float[n][];
        boolean any = false;
        for (Frame.Slot slot : frame.slots()) {
            if (slot instanceof Frame.Sticky st) stuck[st.scroller()] = st;
            else if (slot instanceof Frame.Transform tr) {
                spun[tr.scroller()] = tr;
                if (tr.track() != null && tr.track().transforms()) any = true;
                else {
                    // An empty map is passed because an untracked matrix has no sampled values. A
                    // null result counts as identity.
                    float[] m = tr.ref().matrix(Map.of());
                    still[tr.scroller()] = m != null ? m : Transforms.IDENTITY;
                }
            }
        }
        this.tracked = any;
    }

    Frame frame() {
        return frame;
    }

    /**
     * The inverse of every scroller's matrix, packed six floats each, against the
     * given scroll offsets. A singular matrix gets the NaN inverse.
     */
    float[] inverse(Map<String, Float> scrollY, Map<String, Float> scrollX, long now) {
        var list = frame.scrollers();
        int n = list.size();
        float[] inverse = new float[n * 6];
        float[] whole = new float[n * 6];
        float[] ownX = new float[n];
        float[] ownY = new float[n];
        // Each key maps to {x, y, x, y}, the form the motion tracks sample against. A scroller
        // without a key is left out.
        Map<String, float[]> offsets = tracked ? new HashMap<>() : Map.of();
        if (tracked) for (var s : list) {
            if (s.key() == null) continue;
            float x = scrollX.getOrDefault(s.key(), s.scrollX());
            float y = scrollY.getOrDefault(s.key(), s.scrollY());
            offsets.put(s.key(), new float[] {x, y, x, y});
        }
        var sampled = new MotionTrack.Sample();
        for (int i = 0; i < n; i++) {
            var s = list.get(i);
            // This scroller's own scroll or sticky offset.
            float ox = 0, oy = 0;
            var st = stuck[i];
            if (st != null) {
                // A sticky scroller's travel is the offset of the scroller it sticks within, plus
                // the offsets of any sticky scrollers in between. Both must come earlier in the
                // list, since ownX and ownY are filled in list order.
                float sx = st.over() < 0 ? 0 : ownX[st.over()];
                float sy = st.over() < 0 ? 0 : ownY[st.over()];
                int p = s.parent();
                while (p >= 0 && p != st.over()) {
                    if (stuck[p] != null) {
                        sx += ownX[p];
                        sy += ownY[p];
                    }
                    p = list.get(p).parent();
                }
                // Sticky.shift turns that travel into the stuck offset from the slot's low, span,
                // high and back bounds. The offset is negated, like a scroll.
                ox = -Frame.Sticky.shift(sx, st.loX(), st.spanX(), st.hiX(), st.backX());
                oy = -Frame.Sticky.shift(sy, st.loY(), st.spanY(), st.hiY(), st.backY());
            } else if (s.key() != null && (s.vertical() || s.sideways())) {
                ox = scrollX.getOrDefault(s.key(), s.scrollX());
                oy = scrollY.getOrDefault(s.key(), s.scrollY());
            }
            ownX[i] = ox;
            ownY[i] = oy;
            // Packed as a, b, c, d, e, f. The translation moves content by minus the offset, so
            // scrolling down 30 gives f = -30.
            float[] own = {1, 0, 0, 1, -ox, -oy};
            var tr = spun[i];
            if (tr != null) {
                // Untracked transforms were baked in the constructor; tracked ones
                // are sampled now.
                own = still[i];
                if (own == null) {
                    sampled.clear();
                    tr.track().sample(now, offsets, sampled);
                    float[] m = tr.track().matrix(sampled);
                    own = m != null ? m : Transforms.IDENTITY;
                }
            }
            int p = s.parent();
            // This reads the parent's already-finished matrix, so a parent must come before its
            // children in the scroller list. Otherwise it would read zeros.
            float[] up = p >= 0 ? Arrays.copyOfRange(whole, p * 6, p * 6 + 6)
                    : Transforms.IDENTITY;
            float[] m = Transforms.multiply(up, own);
            System.arraycopy(m, 0, whole, i * 6, 6);
            float[] inv = Transforms.invert(m);
            // Scroller i occupies inverse[6i .. 6i+5]. For example, scroller 2 uses entries 12 to
            // 17.
            System.arraycopy(inv != null ? inv : NONE, 0, inverse, i * 6, 6);
        }
        return inverse;
    }
}
