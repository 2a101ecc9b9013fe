/*
 * Builds and caches turned views of a physical Style for turns 1 to 3, where turn 0 is the
 * physical style itself. logical copies the physical style, permutes its four-side arrays by the
 * turn's row in TURNS, and swaps the width and height quantities. It then works out the
 * padding-percentage corrections again for the turned axes. Each view is stored in the physical
 * style's views array, so later calls for the same turn return the same object, and every view
 * links back through physical.
 */
package dev.calbevel.armaweave.css;

final class StyleViews {
    private StyleViews() {
    }
    //@formatter:off
    private static final int[][] TURNS = {null, {1, 2, 3, 0}, {3, 2, 1, 0}, {3, 0, 1, 2}};

    /**
     * The side permutation used for turn {@code f}; {@code null} for the physical view.
     */
    static int[] turns(int f) {
        // An f outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return TURNS[f];
    }
    
    /**
     * The style seen in turn {@code f}: sides permuted by {@link #TURNS}, widths and heights swapped,
     * and the content-box padding percentages carried onto the turned sizes. Views are cached on the
     * physical style.
     */
    static Style logical(Style self, int f) {
        final Style p = self.phys();
        if (f == 0) return p;
        Style[] v = p.views;
        // The cache is created lazily with four slots, and slot 0 stays empty because turn 0
        // returns early.
        if (v == null) v = p.views = new Style[4];
        if (v[f] != null) return v[f];
        final Style s = p.copy();
        // The copy must not share the physical cache array, or views would see each other's
        // entries.
        s.views = null;
        s.physical = p;
        final int[] t = TURNS[f];
        s.margin = turn(p.margin, t);
        s.padding = turn(p.padding, t);
        s.offset = turn(p.offset, t);
        // Border widths, styles and colors permute with the sides.
        if (p.borderWidth != null)
            s.borderWidth = new float[]{p.borderWidth[t[0]], p.borderWidth[t[1]], p.borderWidth[t[2]], p.borderWidth[t[3]]};
        if (p.borderStyle != null)
            s.borderStyle = new int[]{p.borderStyle[t[0]], p.borderStyle[t[1]], p.borderStyle[t[2]], p.borderStyle[t[3]]};
        if (p.borderColor != null)
            s.borderColor = new int[]{p.borderColor[t[0]], p.borderColor[t[1]], p.borderColor[t[2]], p.borderColor[t[3]]};
        // Padding percentages are carried only for content-box sizing, except on collapsed-border tables
        final boolean padded = p.contentBox && !(p.collapsedBorders && p.isTable());
        // Turned padding indices 1 and 3 feed the new width axis and 0 and 2 the height, so only
        // the width-side sizes take the horizontal correction, and the heights come over with
        // noPct.
        final float padPctX = padded ? Style.percent(s.padding[1]) + Style.percent(s.padding[3]) : 0f;
        final Calc.Node padCalcX = padded ? Calc.padSum(Style.padFloor(s.padding[1]), Style.padFloor(s.padding[3])) : null;
        s.width = p.height.withPct(padPctX, padCalcX);
        s.height = p.width.noPct();
        s.minWidth = p.minHeight.withPct(padPctX, padCalcX);
        s.minHeight = p.minWidth.noPct();
        s.maxWidth = p.maxHeight.withPct(padPctX, padCalcX);
        s.maxHeight = p.maxWidth.noPct();
        s.padPctY = padded ? Style.percent(s.padding[0]) + Style.percent(s.padding[2]) : 0f;
        s.padCalcY = padded ? Calc.padSum(Style.padFloor(s.padding[0]), Style.padFloor(s.padding[2])) : null;
        // Physical sizing slots 3 to 5 become turned slots 0 to 2 with the horizontal correction,
        // and slots 0 to 2 become 3 to 5 with padPctY.
        if (p.sizing != null) {
            // The height sizings become the inline ones and the width sizings the block ones
            s.sizing = new Style.Sizing[]{Style.pctWide(p.sizing[3], padPctX, padCalcX), Style.pctWide(p.sizing[4], padPctX, padCalcX), Style.pctWide(p.sizing[5], padPctX, padCalcX), Style.pct(p.sizing[0], s.padPctY, s.padCalcY), Style.pct(p.sizing[1], s.padPctY, s.padCalcY), Style.pct(p.sizing[2], s.padPctY, s.padCalcY)};
        }
        s.overflowX = p.overflowY;
        s.overflowY = p.overflowX;
        // aspect-ratio w/h reads as h/w after the turn: its reciprocal
        if (!Float.isNaN(p.aspect) && p.aspect > 0) s.aspect = 1f / p.aspect;
        s.aspectAuto = p.aspectAuto;
        s.containSize = p.containSize;
        s.containInline = p.containInline;
        s.containLayout = p.containLayout;
        s.containPaint = p.containPaint;
        s.containStyle = p.containStyle;
        s.contentHidden = p.contentHidden;
        s.intrinsicW = p.intrinsicH;
        s.intrinsicH = p.intrinsicW;
        // Content-box flex basis: add the turned padding and border on each axis
        if (p.contentBox && p.rawBasis != null) {
            // ix and iy add the fixed parts of the turned padding and the border widths on each
            // axis; only the inline basis also carries the padding percentages and the floor calc.
            final float ix = Style.fixed(s.padding[1]) + Style.fixed(s.padding[3]) + s.borderWidth[1] + s.borderWidth[3];
            final float iy = Style.fixed(s.padding[0]) + Style.fixed(s.padding[2]) + s.borderWidth[0] + s.borderWidth[2];
            s.basis = p.rawBasis.outside(ix, Style.percent(s.padding[1]) + Style.percent(s.padding[3]), Calc.padSum(Style.padFloor(s.padding[1]), Style.padFloor(s.padding[3])));
            s.basisY = p.rawBasis.outside(iy);
        }
        // Stored before returning, so the next call for this turn gets the same object.
        v[f] = s;
        return s;
    }

    private static Length[] turn(Length[] a, int[] t) {
        return a == null ? null : new Length[]{a[t[0]], a[t[1]], a[t[2]], a[t[3]]};
    }
    //@formatter:on
}
