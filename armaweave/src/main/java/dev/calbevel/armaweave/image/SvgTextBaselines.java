/*
 * Helpers for the vertical placement of SVG text pieces, in user units. kind() and aligned() place
 * an inline box by its vertical-align within a line. inlineBox() gives a box's extent around its
 * baseline, and lineBox() combines items into a line's top and bottom. raise() and dominant() give
 * offsets that are positive upward. lineBox() and aligned() use y-down offsets from the baseline,
 * with the top negative.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.text.FaceChain;

import java.util.List;
import java.util.Map;

/**
 * The baseline geometry of SVG text: line boxes built from mixed inline items, and
 * baseline shifts and alignments.
 */
final class SvgTextBaselines {

    /**
     * Item kinds, stored as doubles in item[0] for lineBox().
     */
    static final int BASELINE = 0;
    static final int TOP = 1;
    static final int CENTER = 2;
    static final int BOTTOM = 3;

    private SvgTextBaselines() { }

    /** Maps a {@code vertical-align} keyword to an anchor kind; anything else is the baseline. */
    static int kind(String v) {
        if (v == null) {
            return BASELINE;
        }
        return switch (v.trim()) {
            case "top" -> TOP;
            case "center" -> CENTER;
            case "bottom" -> BOTTOM;
            default -> BASELINE;
        };
    }

    /**
     * The baseline shift in user units, positive up: sub/super are fixed fractions of the parent's
     * font size (px/5+1 and px/3+1), anything else is resolved as a length; unparseable values
     * shift nothing.
     */
    static double raise(String v, double parentSize, double lineHeight, double size) {
        if (v == null) {
            return 0;
        }
        String s = v.trim();
        return switch (s) {
            case "", "0", "baseline" -> 0;
            // For a parent size of 15, sub gives -4 and super gives 6.
            case "sub" -> -(parentSize / 5 + 1);
            case "super" -> parentSize / 3 + 1;
            default -> {
                // lineHeight and size are passed to SvgPath.length as its two reference values.
                double d = SvgPath.length(s, lineHeight, size);
                yield Double.isNaN(d) ? 0 : d;
            }
        };
    }

    /**
     * An inline box's extent around its baseline: ascent and descent, each padded by half the
     * leading. Returns {above, below} for {@link #lineBox}.
     */
    static double[] inlineBox(Map<String, String> st, FaceChain chain, double size) {
        double a = chain.ascent((float) size);
        double d = chain.descent((float) size);
        // The normal line height is ascent plus descent plus line gap.
        double lh = lineHeight(st.get("line-height"), a + d + chain.lineGap((float) size), size);
        // With ascent 12, descent 4 and line height 20, half is 2 and the result is {14, 6}. A
        // line height below a+d makes half negative and shrinks the box.
        double half = (lh - (a + d)) / 2;
        return new double[] { a + half, d + half };
    }

    private static double lineHeight(String v, double normal, double size) {
        if (v == null) {
            return normal;
        }
        String s = v.trim();
        if (s.isEmpty() || s.equals("normal")) {
            return normal;
        }
        try {
            // With size 10, "1.5" gives 15. Anything that is not a plain number is resolved as a
            // length, and falls back to normal when that fails.
            return Double.parseDouble(s) * size; // a unitless number scales with the font size
        } catch (NumberFormatException notNumber) {
            double d = SvgPath.length(s, size, size);
            return Double.isNaN(d) ? normal : d;
        }
    }

    /**
     * A line box from its inline items, {@code {kind, a, b}}: baseline items extend the line's
     * extremes first; then top and bottom items extend the box from the opposite edge when taller
     * than it, and center items grow it evenly on both sides. Returns {top, bottom}.
     */
    static double[] lineBox(double rootAbove, double rootBelow, List<double[]> items) {
        // For baseline items, a and b are top and bottom positions. For the other kinds they are
        // the extents above and below the baseline.
        double top = -rootAbove;
        double bottom = rootBelow;
        for (double[] it : items) {
            if (it[0] != BASELINE) {
                continue;
            }
            top = Math.min(top, it[1]);
            bottom = Math.max(bottom, it[2]);
        }
        // Items are applied in list order on the box produced by the baseline items, so each one
        // sees the growth from earlier ones.
        for (double[] it : items) {
            double h = it[1] + it[2];
            if (it[0] == TOP && top + h > bottom) {
                // With top -10 and bottom 4, a top item of height 20 moves bottom to 10.
                bottom = top + h;
            } else if (it[0] == BOTTOM && bottom - h < top) {
                top = bottom - h;
            } else if (it[0] == CENTER && h > bottom - top) {
                // A box of height 14 with a center item of height 20 grows by 3 on each side.
                double grow = (h - (bottom - top)) / 2;
                top -= grow;
                bottom += grow;
            }
        }
        return new double[] { top, bottom };
    }

    /**
     * The block-axis offset of an inline box aligned by {@code align} within {@code line}
     * ({top, bottom}); baseline alignment gives 0.
     */
    static double aligned(String align, double above, double below, double[] line) {
        return switch (kind(align)) {
            case TOP -> line[0] + above;
            case BOTTOM -> line[1] - below;
            // Puts the box's midpoint on the line's midpoint.
            case CENTER -> (line[0] + line[1]) / 2 + (above - below) / 2;
            default -> 0;
        };
    }

    /**
     * The offset of the baseline to align on: the node's own {@code alignment-baseline} unless it
     * is baseline/auto, otherwise the inherited {@code dominant-baseline}. Hanging, mathematical
     * and ideographic come from the face's baseline table and fall back to metric estimates when
     * it has none.
     */
    static double dominant(Svg.Node n, Map<String, String> st, FaceChain chain, double size) {
        String own = n.props.get("alignment-baseline");
        // alignment-baseline is read from the node's own props, while dominant-baseline comes from
        // the inherited style.
        String b = own != null && !own.isBlank() && !own.trim().equals("baseline")
                && !own.trim().equals("auto") ? own : st.get("dominant-baseline");
        if (b == null) {
            return 0;
        }
        float s = (float) size;
        return switch (b.trim()) {
            // Offsets are positive upward, so the ideographic and after-edge cases come out at or
            // below the baseline.
            case "middle" -> chain.xHeight(s) / 2;
            case "central" -> (chain.ascent(s) - chain.descent(s)) / 2;
            case "hanging" -> or(chain.baseline("hang", s), 0.8 * chain.ascent(s));
            case "mathematical" -> or(chain.baseline("math", s), chain.ascent(s) / 2);
            case "ideographic" -> or(chain.baseline("ideo", s), -chain.descent(s));
            case "text-before-edge", "text-top", "before-edge" -> chain.ascent(s);
            case "text-after-edge", "text-bottom", "after-edge" -> -chain.descent(s);
            default -> 0;
        };
    }

    private static double or(float v, double fallback) {
        // A NaN from the face's baseline table means it has no entry, and the metric estimate is
        // used instead.
        return Float.isNaN(v) ? fallback : v;
    }
}
