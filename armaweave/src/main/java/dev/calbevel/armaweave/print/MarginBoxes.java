/*
 * Computes the rectangles of CSS page margin boxes from the page size, its four margins and a
 * sizing spec per box. layout() places the four corners directly in the margin corners. It then
 * sizes each edge as a three-box row through row(), which uses share() to split space by min/max
 * content widths. Boxes whose spec is missing or not generated take Spec.NONE, get no rectangle,
 * and size as zero within their row.
 */
package dev.calbevel.armaweave.print;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Margin-box resolution.
 */
public final class MarginBoxes {

    private MarginBoxes() {
    }

    /** How one margin box is sized: whether it is generated, a fixed size (NaN = auto), and min/max content widths. */
    public record Spec(boolean generated, float size, float min, float max) {

        /**
         * The absent box is not generated, so layout() skips it and row() leaves its width at 0.
         */
        public static final Spec NONE = new Spec(false, Float.NaN, 0f, 0f);

        /** An auto box with content-driven min/max widths. */
        public static Spec auto(float min, float max) {
            // A NaN size marks the box as auto, so row() sizes it from min and max instead of a
            // fixed value.
            return new Spec(true, Float.NaN, min, max);
        }
    }

    /** Margin-box names, in generation order. */
    public static final String[] NAMES = {
        "top-left-corner", "top-left", "top-center", "top-right", "top-right-corner",
        "left-top", "left-middle", "left-bottom",
        "right-top", "right-middle", "right-bottom",
        "bottom-left-corner", "bottom-left", "bottom-center", "bottom-right", "bottom-right-corner"
    };

    /**
     * Distributes {@code total} among boxes with the given min/max widths: shrinks proportionally
     * to the minimums when they overflow, grows proportionally to the maximums when there is room
     * beyond them, otherwise shares the free space by each box's flexibility. Output is always >= 0.
     */
    public static float[] share(float total, float[] min, float[] max) {
        // Three cases decide the result: the minimums overflow (free < 0), the maximums fit (total
        // >= sMax), or total lies between. The third case divides by flex, which is then positive
        // because flex >= sMax - sMin > total - sMin >= 0.
        int n = min.length;
        float sMin = 0, sMax = 0, flex = 0;
        for (int i = 0; i < n; i++) {
            sMin += min[i];
            sMax += max[i];
            flex += Math.max(0f, max[i] - min[i]);
        }
        float[] out = new float[n];
        float free = total - sMin;
        for (int i = 0; i < n; i++) {
            if (free < 0) {
                // Shrink: total 40 with min {20, 30} gives free -10 and widths 16 and 24. The sMin
                // > 0 test and the clamp keep every result at 0 or more.
                out[i] = sMin > 0 ? Math.max(0, min[i] + free * min[i] / sMin) : 0;
            } else if (total >= sMax) {
                // Grow: total 150 with max {40, 80} gives 50 and 100; when every maximum is zero
                // the total is split evenly.
                out[i] = sMax > 0 ? max[i] + (total - sMax) * max[i] / sMax : total / n;
            } else {
                // Between: total 100, min {20, 30}, max {40, 80} gives free 50 and flex 70, so the
                // widths are about 34.3 and 65.7, summing to total.
                out[i] = min[i] + free * Math.max(0f, max[i] - min[i]) / flex;
            }
        }
        return out;
    }

    /**
     * Sizes one row {@code [start, center, end]} of margin boxes along {@code total}. Without a
     * center box the two outer boxes share the row; with one, the center is sized first and the
     * outer boxes take the remaining sides.
     */
    public static float[] row(float total, Spec a, Spec b, Spec c) {
        float[] out = new float[3];
        boolean ga = a.generated(), gc = c.generated();
        boolean aa = ga && Float.isNaN(a.size()), ca = gc && Float.isNaN(c.size());
        // A lone generated outer box takes the whole row if auto. Two generated boxes share the
        // row, one fills what a fixed neighbour leaves (auto left and fixed right of 50 in 200
        // gives 150 and 50), or both keep fixed sizes even past total.
        if (!b.generated()) { // no center box
            if (ga && !gc) {
                out[0] = aa ? total : a.size();
            } else if (gc && !ga) {
                out[2] = ca ? total : c.size();
            } else if (ga) {
                if (aa && ca) {
                    float[] w = share(total, new float[] {a.min(), c.min()}, new float[] {a.max(), c.max()});
                    out[0] = w[0];
                    out[2] = w[1];
                } else if (aa) {
                    out[2] = c.size();
                    out[0] = Math.max(0, total - out[2]);
                } else if (ca) {
                    out[0] = a.size();
                    out[2] = Math.max(0, total - out[0]);
                } else {
                    out[0] = a.size();
                    out[2] = c.size();
                }
            }
            return out;
        }
        // all three auto with no content: equal thirds
        if (Float.isNaN(b.size()) && aa && ca && a.max() + b.max() + c.max() == 0f) {
            return new float[] {total / 3, total / 3, total / 3};
        }
        if (Float.isNaN(b.size())) {
            // the center is sized against twice the larger outer box
            float bw = Float.NaN, ac = 0;
            // Each generated outer box bids twice its width against the center, since the center
            // must leave room for equal sides; the larger bid decides the center width.
            for (Spec s : new Spec[] {a, c}) {
                if (!s.generated()) continue;
                float[] w = null;
                float cand;
                if (Float.isNaN(s.size())) {
                    // Example: total 300, outer min/max 10/30 and center 20/60 give share(300,
                    // {20, 20}, {60, 60}) = {150, 150}, so the center gets 150.
                    w = share(total, new float[] {2 * s.min(), b.min()}, new float[] {2 * s.max(), b.max()});
                    cand = w[0];
                } else {
                    cand = 2 * s.size();
                }
                if (Float.isNaN(bw) || cand > ac) {
                    ac = cand;
                    // A fixed outer box leaves the center whatever remains after twice its size,
                    // never below 0.
                    bw = w != null ? w[1] : Math.max(0, total - cand);
                }
            }
            // With no generated outer box, bw stays NaN and the center spans the whole row.
            out[1] = Float.isNaN(bw) ? total : bw;
        } else {
            out[1] = b.size(); // fixed center may overdraw
        }
        // Auto outer boxes each take half the space beside the center; fixed ones keep their size
        // regardless of the center.
        float side = Math.max(0, (total - out[1]) / 2);
        out[0] = ga ? fixedOr(a, side) : 0; // non-generated boxes collapse
        out[2] = gc ? fixedOr(c, side) : 0;
        return out;
    }

    private static float fixedOr(Spec s, float auto) {
        return Float.isNaN(s.size()) ? auto : s.size();
    }

    /**
     * Margin-box rects {@code {x, y, w, h}} keyed by name, for generated boxes only, given the
     * page size and its margins: corners first, then the top/bottom rows, then the left/right columns.
     */
    public static Map<String, float[]> layout(float pw, float ph, float mt, float mr, float mb, float ml,
            Map<String, Spec> specs) {
        Map<String, float[]> out = new LinkedHashMap<>();
        // cw and ch are the page area inside the margins, along which the horizontal rows and
        // vertical columns run.
        float cw = pw - ml - mr, ch = ph - mt - mb;
        put(out, specs, "top-left-corner", 0, 0, ml, mt);
        put(out, specs, "top-right-corner", pw - mr, 0, mr, mt);
        put(out, specs, "bottom-left-corner", 0, ph - mb, ml, mb);
        put(out, specs, "bottom-right-corner", pw - mr, ph - mb, mr, mb);
        // Top and bottom rows sit between the left and right margins, and their height equals that
        // edge's margin.
        for (String edge : new String[] {"top", "bottom"}) {
            float[] w = row(cw, spec(specs, edge + "-left"), spec(specs, edge + "-center"), spec(specs, edge + "-right"));
            float y = edge.equals("top") ? 0 : ph - mb;
            float h = edge.equals("top") ? mt : mb;
            put(out, specs, edge + "-left", ml, y, w[0], h);
            put(out, specs, edge + "-center", ml + (cw - w[1]) / 2, y, w[1], h); // midpoint anchor
            put(out, specs, edge + "-right", ml + cw - w[2], y, w[2], h); // right-aligned
        }
        // Side columns run between the top and bottom margins, are sized like rows along ch, and
        // their width equals that side's margin.
        for (String edge : new String[] {"left", "right"}) {
            float[] t = row(ch, spec(specs, edge + "-top"), spec(specs, edge + "-middle"), spec(specs, edge + "-bottom"));
            float x = edge.equals("left") ? 0 : pw - mr;
            float w = edge.equals("left") ? ml : mr;
            put(out, specs, edge + "-top", x, mt, w, t[0]);
            put(out, specs, edge + "-middle", x, mt + (ch - t[1]) / 2, w, t[1]);
            put(out, specs, edge + "-bottom", x, mt + ch - t[2], w, t[2]);
        }
        return out;
    }

    private static Spec spec(Map<String, Spec> specs, String name) {
        return specs.getOrDefault(name, Spec.NONE);
    }

    private static void put(Map<String, float[]> out, Map<String, Spec> specs, String name,
            float x, float y, float w, float h) {
        // Only generated boxes get an entry, and the LinkedHashMap keeps the order corners, rows,
        // then columns.
        if (spec(specs, name).generated()) out.put(name, new float[] {x, y, w, h});
    }
}
