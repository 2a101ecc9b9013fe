/*
 * Paints highlight backgrounds, recolored glyphs, shadows and decorations for one text fragment
 * from HighlightIndex.Runs. fills paints backgrounds; draw paints text in place of the plain pass.
 * Glyph and line output goes through the Pen, while the Recorder supplies snapping, metrics and
 * the canvas.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.text.LineMetrics;

import java.util.List;

final class HighlightPaint {
    /**
     * Pen paints the fragment's glyphs with a color and offset, and decoration lines selected by
     * the which bit mask between x0 and x1.
     */
    interface Pen {
        void text(int color, float dx, float dy, boolean shadow);

        void lines(Style decor, int color, int which, float x0, float x1, boolean joined);
    }

    private final Recorder rec;
    private final TextPaint text;

    HighlightPaint(Recorder rec, TextPaint text) {
        this.rec = rec;
        this.text = text;
    }

    private float[] extent(Box.Frag f, int from, int to, float tx, Font font) {
        String t = f.text();
        float x0 = tx + text.prefixWidth(f, t.substring(0, from), font);
        float x1 = tx + text.prefixWidth(f, t.substring(0, to), font);
        // Right-to-left ranges are mirrored inside the fragment width: [x0,x1] measured from tx
        // becomes [tx+w-(x1-tx), tx+w-(x0-tx)].
        if (f.rtl()) return new float[] {tx + f.w() - (x1 - tx), tx + f.w() - (x0 - tx)};
        return new float[] {x0, x1};
    }

    private float[] snapped(Box.Frag f, int from, int to, float tx, Font font) {
        float[] x = extent(f, from, to, tx, font);
        // Snaps horizontally only; the y of 0 and height of 1 are placeholders.
        float[] r = rec.snap(x[0], 0, x[1] - x[0], 1);
        return new float[] {r[0], r[0] + r[2]};
    }

    private float[] band(Box.Frag f, float ty, Font font) {
        float asc = Math.round(rec.metrics.ascent(font)), desc = Math.round(rec.metrics.descent(font));
        float base = ty + LineMetrics.baseline(f.h(), asc, desc);
        // Returns the top and height of the ascent-plus-descent band placed on the fragment's
        // baseline.
        return new float[] {base - asc, asc + desc};
    }

    void fills(Box.Frag f, Box.Frag before, HighlightIndex.Runs hl, float tx, float fy, Font font) {
        float[] band = band(f, fy, font);
        float ty = band[0];
        // The gap spans from the previous fragment's right edge to this one's start. It is filled
        // only when the two fragments overlap vertically and the text is left to right.
        if (hl.gap() != null && before != null && !f.rtl()
                && before.y() < f.y() + f.h() && before.y() + before.h() > f.y())
            fill(hl.gap(), tx - (f.x() - (before.x() + before.w())), tx, ty, band[1]);
        for (HighlightIndex.Run r : hl.runs()) {
            float[] x = snapped(f, r.from(), r.to(), tx, font);
            fill(r.looks(), x[0], x[1], ty, band[1]);
        }
    }

    private void fill(List<HighlightLook> looks, float x0, float x1, float ty, float h) {
        if (x1 <= x0) return;
        float[] r = rec.snap(x0, ty, x1 - x0, h);
        // Later looks fill over earlier ones.
        for (HighlightLook look : looks) if (look.fills()) rec.c.fillRect(r[0], r[1], r[2], r[3], look.background);
    }

    void gapLines(Box.Frag f, Box.Frag before, HighlightIndex.Runs hl, float tx, int color, Pen pen) {
        if (hl.gap() == null || before == null || f.rtl()
                || before.y() >= f.y() + f.h() || before.y() + before.h() <= f.y()) return;
        float x0 = tx - (f.x() - (before.x() + before.w())), x1 = tx;
        int ink = color;
        for (HighlightLook look : hl.gap()) if (look.colorSet) ink = look.color;
        for (HighlightLook look : hl.gap()) lines(look, ink, 0b111, x0, x1, true, pen);
    }

    void draw(
            Box.Frag f, HighlightIndex.Runs hl, float reach, float tx, float ty, Font font, int color, Pen pen) {
        // Clips extend 4 units above and below the line and past both ends, so overhanging glyph
        // parts are kept; end reaches at least to reach.
        float lh = f.h(), top = ty - 4, tall = lh + 8, done = tx - 4, end = tx + Math.max(reach, f.w()) + 8;
        HighlightIndex.Run only = hl.runs().get(0);
        // A single run over the whole text needs no clipping.
        if (hl.runs().size() == 1 && only.from() == 0 && only.to() == f.text().length()) {
            float[] x = snapped(f, 0, only.to(), tx, font);
            inside(f, only.looks(), x[0], x[1], hl.gap() != null, color, pen);
            return;
        }
        for (HighlightIndex.Run r : hl.runs()) {
            float[] x = snapped(f, r.from(), r.to(), tx, font);
            if (x[1] <= x[0]) continue;
            // Plain text between runs is drawn in its own clip, so a glyph cut by a run edge shows
            // both colors.
            if (x[0] > done) {
                rec.c.pushClip(done, top, x[0] - done, tall);
                pen.text(color, 0, 0, false);
                rec.c.popClip();
            }
            rec.c.pushClip(x[0], top, x[1] - x[0], tall);
            inside(f, r.looks(), x[0], x[1], r.from() == 0 && hl.gap() != null, color, pen);
            rec.c.popClip();
            done = Math.max(done, x[1]);
        }
        if (end > done) {
            rec.c.pushClip(done, top, end - done, tall);
            pen.text(color, 0, 0, false);
            rec.c.popClip();
        }
    }

    /**
     * The shadows of every look come first, each list in reverse order. Then come the 0b011 lines,
     * the glyphs in the last color that is set, and the 0b100 lines on top.
     */
    private void inside(Box.Frag f, List<HighlightLook> looks, float x0, float x1, boolean joined, int color, Pen pen) {
        int ink = color;
        for (HighlightLook look : looks) {
            for (int i = look.shadows.size() - 1; i >= 0; i--) {
                Style.Shadow sh = look.shadows.get(i);
                pen.text(sh.color(), sh.dx(), sh.dy(), true);
            }
            if (look.colorSet) ink = look.color;
        }
        for (HighlightLook look : looks) lines(look, ink, 0b011, x0, x1, joined, pen);
        pen.text(ink, 0, 0, false);
        for (HighlightLook look : looks) lines(look, ink, 0b100, x0, x1, joined, pen);
    }

    private void lines(HighlightLook look, int ink, int which, float x0, float x1, boolean joined, Pen pen) {
        if (look.decor != null) pen.lines(look.decor, look.decorColorSet ? look.decorColor : ink, which, x0, x1, joined);
    }
}
