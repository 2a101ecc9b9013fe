/*
 * Works out text-decoration geometry in page px: which boxes a run's decorations come from, how
 * thick a line is, and where its top sits, snapped to device pixels. It also cuts a line style
 * into filled bars for a Sink. Callers pick the decorators, take thickness and top from a Style
 * and font Metrics, then hand those results to line.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * The geometry of every {@code text-decoration-line}: which boxes decorate a run, how thick the
 * line is, where it sits and how each line style is cut into bars.
 */
final class TextDecor {
    interface Sink {
        /** Fill one decoration bar. */
        void rect(float x, float y, float w, float h);
    }

    /** The font metrics a decoration is measured from. */
    record Metrics(float ascent, float descent, float xHeight, float[] underline) {}

    private TextDecor() {}

    /**
     * The boxes whose decorations reach {@code owner}, nearest first.  Propagation stops at an
     * atomic inline that was not blockified and at an absolutely positioned element.
     */
    static List<Box> decorators(Box owner) {
        // Allocated only when a decorator is found; with none, an empty immutable list is
        // returned.
        List<Box> out = null;
        for (Box b = owner; b != null;
             // A split box continues through its split-in box unless that box lies inside it.
             b = (b.splitOut && b.splitIn != null && !holds(b, b.splitIn)) ? b.splitIn : b.parent) {
            if (b.style != null && b.style.decorLines != 0) {
                if (out == null) out = new ArrayList<>(2);
                out.add(b);
            }
            // The stopping box is still collected if it has lines of its own, since the check
            // above runs first.
            if (b.kind == Box.Kind.ELEMENT
                    && (b.atomicInline() && !blockified(b) || b.style.absolute))
                break;
        }
        return out == null ? List.of() : out;
    }

    /** Whether {@code b} is a non-control child of a flex or grid element. */
    private static boolean blockified(Box b) {
        // A form control stays atomic even inside a flex or grid parent.
        return b.parent != null && b.parent.kind == Box.Kind.ELEMENT
                && (b.parent.style.isFlex() || b.parent.style.isGrid())
                && !b.isControl();
    }

    /**
     * The line thickness: an authored {@code text-decoration-thickness}, else the font's declared
     * underline thickness, else a fraction of the font size; snapped to device pixels and at
     * least one device pixel.
     */
    static float thickness(Style d, Metrics m, float scale) {
        // underline[1] is the font's thickness. With neither source, 14 px text gives 1.
        float t = !Float.isNaN(d.decorThickness) ? d.decorThickness
                : m.underline != null ? m.underline[1] : d.fontSize / 14f;
        // Example at scale 1: 0.2 rounds to 0 and becomes 1. At scale 1.5, 1 becomes 2 / 1.5 ≈
        // 1.33.
        return Math.max(1.0f / scale, Math.round(t * scale) / scale);
    }

    /**
     * The snapped top y of one decoration line; {@code line} selects the anchor (2 over,
     * 4 through, anything else under).
     */
    static float top(int line, Style d, Metrics m, float baseline, float t, float scale) {
        float y;
        switch (line) {
            case 2 -> {
                // The bar's far edge meets the ascent line.
                y = baseline - m.ascent - t;
            }
            case 4 -> {
                // Centered on the font's strikeout position, else on half the x-height.
                float xh = Float.isNaN(m.xHeight) ? d.fontSize * 0.5f : m.xHeight;
                // underline[2] counts only when present and positive.
                float mid = m.underline != null && m.underline.length > 2 && m.underline[2] > 0
                        ? m.underline[2] : xh / 2f;
                y = baseline - mid - t / 2f;
            }
            default -> {
                float off = Float.isNaN(d.underlineOffset) ? 0f : d.underlineOffset;
                // The order sets priority: under-descent placement, then an authored offset, then
                // the font's position, then one thickness below the baseline.
                if (d.underlineUnder) {
                    y = baseline + m.descent + off;
                } else if (!Float.isNaN(d.underlineOffset)) {
                    y = baseline + off;
                } else if (m.underline != null) {
                    // The font's declared underline position.
                    y = baseline + m.underline[0];
                } else {
                    y = baseline + t;
                }
            }
        }
        // Snapping the top keeps the bar aligned to whole device pixels.
        return Math.round(y * scale) / scale;
    }

    /**
     * Paint one decoration line starting at {@code x} and {@code w} wide, in the given line
     * style; {@code phase} shifts the dash and wave pattern.
     */
    static void line(String style, float x, float w, float top, float t, float scale,
            float phase, Sink s) {
        if (w <= 0) return;
        switch (style) {
            case "double" -> {
                s.rect(x, top, w, t);
                // The two bars are one thickness apart.
                s.rect(x, top + 2.0f * t, w, t);
            }
            // Dots are t long every 2t; dashes are 3t long every 5t.
            case "dotted" -> dashes(x, w, top, t, t, 2.0f * t, phase, s);
            case "dashed" -> dashes(x, w, top, t, 3.0f * t, 5.0f * t, phase, s);
            case "wavy" -> {
                // A stepped wave of thickness-sized squares, rising over a four-column cycle.
                float unit = t;
                // The last column is trimmed to the bar's end: w 10 with t 4 gives widths 4, 4 and
                // 2.
                int columns = (int) Math.ceil(w / unit);
                float[] rise = {0.0f, 0.5f, 1.0f, 0.5f};
                int shift = (int) (phase / unit);
                for (int i = 0; i < columns; i++)
                    s.rect(x + i * unit, top + rise[(i + shift) % 4] * unit,
                            Math.min(unit, x + w - (x + i * unit)), t);
            }
            default -> s.rect(x, top, w, t);
        }
    }

    /**
     * One dash pattern along a bar: {@code mark} on, {@code period} pitch, the first dash's left
     * edge {@code phase} before the bar's left.
     */
    private static void dashes(float x, float w, float top, float t, float mark, float period,
            float phase, Sink s) {
        // Starts up to one period left of the bar and clips each dash to 0..w. With mark 1, period
        // 2 and phase 3, the first dash at -1 is dropped and bars start at 1, 3, and so on.
        for (float at = -(phase % period); at < w; at += period) {
            float from = Math.max(at, 0f);
            float to = Math.min(at + mark, w);
            if (to > from) s.rect(x + from, top, to - from, t);
        }
    }

    private static boolean holds(Box outer, Box b) {
        // True when outer is b itself or one of its ancestors.
        for (Box p = b; p != null; p = p.parent) if (p == outer) return true;
        return false;
    }
}
