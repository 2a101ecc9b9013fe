/*
 * Helper geometry for painting boxes. It works on corner radii stored as eight floats, x radii for
 * the four corners then y radii, and on background checks read from Style. It also draws a toggle
 * knob and resolves object-position values into image offsets. The methods are stateless, and
 * several hand their results to Radii, Shadows or Canvas.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Canvas;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Radii;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.UnitContext;

import java.util.Arrays;
import java.util.List;

public final class PaintShapes {

    private PaintShapes() {}

    /**
     * Turns four circular radii into the eight-float layout by reusing each radius for both x and
     * y.
     */
    static float[] ellOf(float[] radii) {
        return new float[]{radii[0], radii[1], radii[2], radii[3],
                radii[0], radii[1], radii[2], radii[3]};
    }

    static float[] insetXY(float[] xy, float l, float t, float r, float b) {
        // Corner i pairs with sides (l,t), (r,t), (r,b), (l,b), so corners run top-left,
        // top-right, bottom-right, bottom-left.
        float[] dx = {l, r, r, l};
        float[] dy = {t, t, b, b};
        float[] out = new float[8];
        for (int i = 0; i < 4; i++) {
            float x = xy[i] - dx[i];
            float y = xy[i + 4] - dy[i];
            // A corner becomes square (0,0) when either radius, before or after the inset, is not
            // positive. Example: 10 with inset 4 gives 6, while inset 12 gives -2 and so squares
            // the corner.
            boolean square = xy[i] <= 0f || xy[i + 4] <= 0f || x <= 0f || y <= 0f;
            out[i] = square ? 0f : x;
            out[i + 4] = square ? 0f : y;
        }
        return out;
    }

    static float[] insetXY(float[] xy, float l, float t, float r, float b, float w, float h) {
        float[] in = insetXY(xy, l, t, r, b);
        // Splits the inset result into x and y halves so Radii.scaleXY can fit them to the w by h
        // box.
        return Radii.scaleXY(Arrays.copyOfRange(in, 0, 4), Arrays.copyOfRange(in, 4, 8), w, h);
    }

    static void fill(Canvas c, float x, float y, float w, float h, float[] radii, int color) {
        // Equal radii go to the single-radius overload; otherwise the four-value array is passed
        // through.
        boolean even = radii[0] == radii[1] && radii[1] == radii[2] && radii[2] == radii[3];
        if (even) c.fillRoundRect(x, y, w, h, radii[0], color);
        else c.fillRoundRect(x, y, w, h, radii, color);
    }

    static boolean inStrip(float[] rect, float x, float y) {
        // Half-open on the right and bottom edges, with the point nudged by 0.01 to absorb
        // rounding.
        return x + .01f >= rect[0] && x + .01f < rect[0] + rect[2]
                && y + .01f >= rect[1] && y + .01f < rect[1] + rect[3];
    }

    static boolean imaged(Style s) {
        String v = s.get("background-image", "none");
        // Blank values or none, ignoring surrounding whitespace, count as no image.
        return v != null && !v.isBlank() && !v.trim().equals("none");
    }

    /** True if any two adjacent visible sides meet with different colors, so the joint wants a diagonal. */
    static boolean diagonalJoin(float[] bw, int[] bc) {
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            if (bw[i] > 0 && bw[j] > 0 && bc[i] != bc[j]) return true;
        }
        return false;
    }

    static boolean seeThrough(Style s) {
        // Translucent background color or any background image.
        return Colors.alpha(s.background) < 255 || !s.get("background-image").equals("none");
    }

    static java.util.List<float[]> outsideBox(float[] r, float[] radii) {
        // Builds the same eight-float layout as ellOf before passing it to Shadows.outsideBoxXY.
        return Shadows.outsideBoxXY(r, new float[]{radii[0], radii[1], radii[2], radii[3],
                radii[0], radii[1], radii[2], radii[3]});
    }

    /** A toggle knob: the track in the {@code track→accent} blend {@code t}, with a circular knob placed along it.
     *  0 = left, 1 = right. */
    public static void knob(Canvas d, float x, float y, float w, float h, float t,
            int track, int accent, int color) {
        float r = h / 2f;
        d.fillRoundRect(x, y, w, h, r, Colors.blend(track, accent, t));
        // The knob center runs from x+r to x+w-r as t goes from 0 to 1, and its radius is r-1.6 so
        // it sits inside the track. Example: w=40, h=20, t=0.5 gives the center at x+20.
        d.fillCircle(x + r + (w - 2f * r) * t, y + r, r - 1.6f, color);
    }

    /** Resolve an {@code object-position} value into the offset of the image's top-left corner.
     *  {@code freeX}/{@code freeY} are the leftover room along each axis; percentages are computed against it. */
    static float[] objectPosition(String value, float freeX, float freeY, Style st) {
        return objectPosition(value, freeX, freeY, fs(st), st == null ? UnitContext.NONE : st.units());
    }

    /** The style-free core: a {@code font-size} + {@link UnitContext} instead of a {@link Style}. More than two
     *  words go to {@link #edgeOffsets}; a lone word centers the other axis. */
    public static float[] objectPosition(String value, float freeX, float freeY, float fontSize, UnitContext units) {
        float st = fontSize;
        // An empty value falls back to 50% 50%, so the image is centered.
        List<String> w = Length.words(value.trim().isEmpty() ? "50% 50%" : value);
        if (w.size() > 2) return edgeOffsets(w, freeX, freeY, st, units);
        // One word leaves the other axis at center. Example: bottom becomes (center, bottom) after
        // the swap, giving freeX/2 and freeY.
        String a = w.get(0).toLowerCase(), b = w.size() > 1 ? w.get(1).toLowerCase() : "center";
        if (a.equals("top") || a.equals("bottom") || b.equals("left") || b.equals("right")) {
            String t = a; a = b; b = t; // vertical-axis word first: swap into (horizontal, vertical)
        }
        return new float[]{axis(a, freeX, st, units), axis(b, freeY, st, units)};
    }

    /** Three-or-four-keyword form: each keyword names an edge, optionally followed by an offset from that edge. */
    static float[] edgeOffsets(List<String> w, float freeX, float freeY, float st, UnitContext units) {
        // Axes not named by any edge keyword stay centered.
        float x = freeX / 2f, y = freeY / 2f;
        for (int i = 0; i < w.size(); i++) {
            String k = w.get(i).toLowerCase();
            boolean edge = k.equals("left") || k.equals("right") || k.equals("top") || k.equals("bottom");
            if (!edge) continue;
            // The following word counts as an offset only if it is not itself a keyword. Example:
            // right 10px bottom 20px with free room 100 by 50 gives (90, 30).
            boolean off = i + 1 < w.size()
                    && !CssWords.in(w.get(i + 1).toLowerCase(), "left", "right", "top", "bottom", "center");
            switch (k) {
                case "left" -> x = off ? offset(w.get(i + 1), freeX, st, units) : 0;
                case "right" -> x = freeX - (off ? offset(w.get(i + 1), freeX, st, units) : 0);
                case "top" -> y = off ? offset(w.get(i + 1), freeY, st, units) : 0;
                default -> y = freeY - (off ? offset(w.get(i + 1), freeY, st, units) : 0);
            }
        }
        return new float[]{x, y};
    }

    /**
     * With no style, a 16 font size is assumed for em-based lengths.
     */
    static float fs(Style st) { return st == null ? 16f : st.fontSize; }

    /** The offset word that follows an edge keyword, resolved like a single axis word. */
    static float offset(String word, float free, float st, UnitContext units) {
        return axis(word, free, st, units);
    }

    /** One word on one axis: an edge keyword, {@code center}, a percentage of the leftover room, or a length. */
    static float axis(String word, float free, float st, UnitContext units) {
        return switch (word) {
            case "left", "top" -> 0;
            case "right", "bottom" -> free;
            case "center" -> free / 2f;
            default -> word.endsWith("%")
                    ? free * Length.parse(word, st, st, units).resolveOr(1f, 0f)
                    : Length.parse(word, st, st, units).resolveOr(0f, 0f);
        };
    }
}
