/*
 * text-decoration-skip-ink: where an underline or overline band crosses glyph ink, the line is
 * cut. cuts walks the shaped glyphs of a run, flattens each glyph outline into polygons in page
 * units around the baseline (y down), and returns, per glyph whose ink enters the band, the span
 * the ink covers along the line, widened by a gap and merged with its neighbours. For upright
 * glyphs in vertical text the band runs across x and the spans are along y. Under `auto`
 * ideographs are not skipped; under `all` every glyph is.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.text.Face;
import dev.calbevel.armaweave.text.FaceChain;
import dev.calbevel.armaweave.text.Shaper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/// Finds where decoration lines skip glyph ink.
final class InkSkip {
    private static final int STEPS = 6;

    private InkSkip() {}

    static List<float[]> cuts(FaceChain chain, String text, float size, Function<String, Float> width,
            float lo, float hi, float gap, boolean all) {
        return cuts(chain, text, size, width, lo, hi, gap, all, false);
    }

    /// The spans [from, to] of the run, from its start, where ink crosses the band [lo, hi]
    /// (below the baseline, y down; across x when `vertical`), each widened by `gap`, sorted and
    /// merged.
    static List<float[]> cuts(FaceChain chain, String text, float size, Function<String, Float> width,
            float lo, float hi, float gap, boolean all, boolean vertical) {
        List<float[]> spans = new ArrayList<>();
        int[] at = {0};
        Shaper.shared().run(chain, text, size, false, (face, glyph, pen, dy) -> {
            int cp = at[0] < text.length() ? text.codePointAt(at[0]) : ' ';
            at[0] = Math.min(text.length(), at[0] + Character.charCount(cp));
            if (!all && ideograph(cp)) return;
            Face src = face.outlineSource();
            Face.Outline o = src != null && src.hasOutlines() ? src.outline(glyph) : null;
            if (o == null || o.segments().isEmpty()) return;
            float sc = size * face.outlineScale() / o.unitsPerEm(), sh = face.outlineShear();
            float[] span = inkSpan(o.segments(), pen, dy, sc, sh, lo, hi, vertical);
            if (span != null) spans.add(new float[] {span[0] - gap, span[1] + gap});
        });
        spans.sort((a, b) -> Float.compare(a[0], b[0]));
        List<float[]> out = new ArrayList<>();
        for (float[] s : spans) {
            float[] last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && s[0] <= last[1]) last[1] = Math.max(last[1], s[1]);
            else out.add(s);
        }
        return out;
    }

    /// The extent along the line of the glyph's ink inside the band, or null when none.
    private static float[] inkSpan(List<float[]> segments, float ox, float oy, float sc, float sh,
            float lo, float hi, boolean vertical) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float[] s : segments) {
            int n = s.length == 4 ? 1 : STEPS;
            float px = page(ox, sc, sh, s[0], s[1], true), py = page(oy, sc, sh, s[0], s[1], false);
            for (int step = 1; step <= n; step++) {
                float u = (float) step / n, v = 1 - u, bx, by;
                if (s.length == 4) { bx = s[2]; by = s[3]; }
                else if (s.length == 6) {
                    bx = v * v * s[0] + 2 * u * v * s[2] + u * u * s[4];
                    by = v * v * s[1] + 2 * u * v * s[3] + u * u * s[5];
                } else {
                    bx = v * v * v * s[0] + 3 * v * v * u * s[2] + 3 * v * u * u * s[4] + u * u * u * s[6];
                    by = v * v * v * s[1] + 3 * v * v * u * s[3] + 3 * v * u * u * s[5] + u * u * u * s[7];
                }
                float qx = page(ox, sc, sh, bx, by, true), qy = page(oy, sc, sh, bx, by, false);
                // Across is the coordinate the band bounds; along is the one the span measures.
                float a0 = vertical ? px : py, a1 = vertical ? qx : qy;
                float l0 = vertical ? py : px, l1 = vertical ? qy : qx;
                float t0 = Math.max(lo, Math.min(a0, a1)), t1 = Math.min(hi, Math.max(a0, a1));
                if (t0 <= t1) {
                    float[] ends = a0 == a1 ? new float[] {l0, l1}
                        : new float[] {lerp(l0, l1, (t0 - a0) / (a1 - a0)), lerp(l0, l1, (t1 - a0) / (a1 - a0))};
                    for (float e : ends) { min = Math.min(min, e); max = Math.max(max, e); }
                }
                px = qx;
                py = qy;
            }
        }
        return min > max ? null : new float[] {min, max};
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * Math.max(0, Math.min(1, t));
    }

    /// A font-unit point in page units: x right with the shear applied, y down from the baseline.
    private static float page(float origin, float sc, float sh, float ux, float uy, boolean x) {
        return x ? origin + (ux + sh * uy) * sc : origin - uy * sc;
    }

    private static boolean ideograph(int cp) {
        Character.UnicodeScript s = Character.UnicodeScript.of(cp);
        return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
            || s == Character.UnicodeScript.KATAKANA || s == Character.UnicodeScript.HANGUL;
    }
}
