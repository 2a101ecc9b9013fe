/*
 * Turns a laid-out SVG text node into glyph outlines and paints them. runs() gets positioned
 * pieces from SvgTextLayout and merges consecutive pieces with the same style map into one Run.
 * outline() and contours() append each visible glyph's em-space segments, converted to user space
 * with scale, oblique shear and horizontal stretch. text() paints each run's text-shadow copies
 * before the run itself, and geometry() merges all runs into one path. font() and chain() turn a
 * computed style into a font request and its face chain.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.text.Face;
import dev.calbevel.armaweave.text.FaceChain;
import dev.calbevel.armaweave.text.FontSet;
import dev.calbevel.armaweave.text.Fonts;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Painting and geometry for SVG text: laid-out glyphs are turned into outlines,
 * grouped into runs that share one style, and drawn through the {@link SvgPainter},
 * together with any {@code text-shadow} copies.
 */
final class SvgText {

    /** Default font set, built on first use. */
    private static final class ImageFonts {
        /**
         * The holder class defers building this set until a SvgText is first constructed with a
         * null font set.
         */
        static final FontSet SET = new FontSet(List.of(), Fonts.standard());
    }

    private final SvgPainter painter;
    private final FontSet fonts;

    SvgText(SvgPainter painter, FontSet fonts) {
        this.painter = painter;
        // After this, fonts is never null.
        this.fonts = fonts != null ? fonts : ImageFonts.SET;
    }

    void text(Svg.Node n, Map<String, String> st, AffineTransform ctm, double[] vp, float fade) {
        for (Run r : runs(n, st, ctm, vp)) {
            // Shadows are painted before the run, so the run's own paint lands on top of them.
            shadows(r, ctm, vp, fade);
            painter.draw(r.outline, r.st, ctm, vp, fade);
        }
    }

    /** Text-node geometry: all runs' outlines combined, or null when there is nothing to outline. */
    Shape geometry(Svg.Node n, AffineTransform ctm, double[] vp) {
        // The style is looked up from the node itself here, whereas text() takes it from the
        // caller.
        List<Run> runs = runs(n, SvgPainter.inheritedAt(n), ctm, vp);
        if (runs.isEmpty()) {
            return null;
        }
        Path2D.Double all = new Path2D.Double(Path2D.WIND_NON_ZERO);
        for (Run r : runs) {
            // Passing false keeps each run's contours separate instead of joining them to the
            // previous run's last point.
            all.append(r.outline, false);
        }
        return all;
    }

    /** Consecutive pieces sharing one style map, outlined into one path. */
    private record Run(Map<String, String> st, Path2D.Double outline) { }

    private List<Run> runs(Svg.Node n, Map<String, String> st, AffineTransform ctm, double[] vp) {
        SvgTextLayout.Laid laid = SvgTextLayout.lay(n, st, vp, fonts);
        // One device pixel in user units, used as the fake-bold offset.
        double scale = Math.hypot(ctm.getScaleX(), ctm.getShearY());
        // A degenerate ctm gives pixel 0, which turns fake bold off in outline().
        double pixel = scale > 0 ? 1 / scale : 0;

        List<Run> out = new ArrayList<>();
        Run cur = null;
        for (SvgTextLayout.Piece p : laid.pieces()) {
            if (p.glyphs().isEmpty()) {
                // An empty piece does not end the current run, so same-style pieces on either side
                // of it still merge.
                continue;
            }
            // Reference comparison: a style map that is a different object starts a new run even
            // if its contents are equal.
            if (cur == null || cur.st != p.st()) {
                cur = new Run(p.st(), new Path2D.Double(Path2D.WIND_NON_ZERO));
                out.add(cur);
            }
            outline(p, laid.stretch(), pixel, cur.outline);
        }
        return out;
    }

    /** Appends a piece's visible glyph outlines to {@code into}, stretched horizontally by {@code stretch}. */
    private static void outline(SvgTextLayout.Piece p, double stretch, double pixel, Path2D.Double into) {
        for (SvgTextLayout.Glyph g : p.glyphs()) {
            Face face = g.face();
            // Glyphs with no face, a face still pending, or an invisible face add nothing.
            if (face == null || face == Face.PENDING || face.invisible()) {
                continue;
            }
            Face src = face.outlineSource();
            Face.Outline o = src != null && src.hasOutlines() ? src.outline(g.glyph()) : null;
            // A missing outline or a non-positive unitsPerEm is skipped, which also keeps the
            // division below from reaching zero.
            if (o == null || o.unitsPerEm() <= 0) {
                continue;
            }
            // Converts em units to user units: size 16, outlineScale 1 and 2048 units per em give
            // 0.0078125 per unit. The glyph offset is stretched but the piece origin is not.
            double sc = p.size() * face.outlineScale() / o.unitsPerEm();
            double shear = face.outlineShear();
            double ox = p.x() + g.x() * stretch;
            double oy = p.y() + g.y();
            contours(o, ox, oy, sc, shear, stretch, into);
            if (pixel > 0 && p.chain().fakeBold(face)) {
                // Fake bold paints the same outline a second time, shifted right by one device
                // pixel. Non-zero winding fills the overlap.
                contours(o, ox + pixel, oy, sc, shear, stretch, into);
            }
        }
    }

    /**
     * Appends the outline's segments ({x0, y0, ...} as line, quad or cubic); a segment that does
     * not start where the previous one ended closes the current contour and opens a new one.
     */
    private static void contours(Face.Outline o, double ox, double oy, double sc,
            double shear, double stretch, Path2D.Double into) {
        // NaN never compares equal, so the first segment always opens a contour.
        double px = Double.NaN, py = Double.NaN;
        boolean open = false;
        for (float[] s : o.segments()) {
            // The comparison is exact, so any gap between segment endpoints starts a new contour.
            if (s[0] != px || s[1] != py) {
                if (open) {
                    into.closePath();
                }
                into.moveTo(ux(s[0], s[1], ox, sc, shear, stretch), uy(s[1], oy, sc));
                open = true;
            }
            int n = s.length;
            if (n == 4) {
                into.lineTo(ux(s[2], s[3], ox, sc, shear, stretch), uy(s[3], oy, sc));
            } else if (n == 6) {
                into.quadTo(ux(s[2], s[3], ox, sc, shear, stretch), uy(s[3], oy, sc),
                        ux(s[4], s[5], ox, sc, shear, stretch), uy(s[5], oy, sc));
            } else if (n == 8) {
                into.curveTo(ux(s[2], s[3], ox, sc, shear, stretch), uy(s[3], oy, sc),
                        ux(s[4], s[5], ox, sc, shear, stretch), uy(s[5], oy, sc),
                        ux(s[6], s[7], ox, sc, shear, stretch), uy(s[7], oy, sc));
            }
            // Other segment lengths add no curve, but they may still open a contour and they move
            // the pen.
            px = s[n - 2];
            py = s[n - 1];
        }
        if (open) {
            into.closePath();
        }
    }

    // Em units → user space x, with the oblique shear and the horizontal stretch applied.
    private static double ux(float x, float y, double ox, double sc, double shear, double stretch) {
        // Shear uses the em-space y before scaling: shear 0.2 moves a point at y 1000 right by 200
        // units.
        return ox + (x + shear * y) * sc * stretch;
    }

    /** Em units with y up → user space y down. */
    private static double uy(float y, double oy, double sc) {
        // Flips the y axis around the baseline oy, so a point above the baseline gets a smaller
        // user y.
        return oy - y * sc;
    }

    /** {@code text-shadow}: a comma list, painted from the last entry to the first. */
    private void shadows(Run r, AffineTransform ctm, double[] vp, float fade) {
        Map<String, String> st = r.st;
        String spec = st.get("text-shadow");
        if (spec == null || spec.isBlank() || spec.trim().equals("none")) {
            return;
        }
        // Splitting only at top-level commas keeps the commas inside colour functions such as
        // rgb(...) in one entry.
        List<String> list = splitTop(spec, ',');
        // Shadows without an explicit color use the current color.
        int current = SvgPainter.color(st.get("color"), 0xFF000000);
        double fs = SvgPainter.fontSize(st);
        // A shadow copy is filled or stroked only where the run itself has that paint.
        Rectangle2D box = r.outline.getBounds2D();
        // Paints are resolved at opacity 1 only to test whether they are present.
        boolean fills = painter.paint(st.get("fill"), st, box, vp, 1f) != null
                || painter.patternOf(st.get("fill")) != null;
        boolean strokes = painter.paint(st.get("stroke"), st, box, vp, 1f) != null
                || painter.patternOf(st.get("stroke")) != null;
        // Going backwards paints the first listed shadow last, so it ends up on top.
        for (int i = list.size() - 1; i >= 0; i--) {
            double[] n = new double[3];
            int count = 0;
            int argb = current;
            // The first three words that parse as lengths fill n. Any other non-empty word is
            // taken as the colour, and the last such word wins.
            for (String w : splitTop(list.get(i).trim(), ' ')) {
                double len = SvgPath.length(w, 0, fs);
                if (!Double.isNaN(len) && count < 3) {
                    n[count++] = len;
                    continue;
                }
                if (!w.isEmpty()) {
                    argb = SvgPainter.color(w, current);
                }
            }
            // Entries with fewer than two lengths are dropped. Only n[0] and n[1] are used, as the
            // offset.
            if (count >= 2) {
                // ARGB → #RRGGBBAA
                String hex = '#' + CssWords.hex((argb << 8) | (argb >>> 24), 8, false);
                // The copy leaves the run's own style untouched. Opacities are reset to 1 because
                // the colour now carries the alpha.
                Map<String, String> sh = new HashMap<>(st);
                sh.put("fill", fills ? hex : "none");
                sh.put("stroke", strokes ? hex : "none");
                sh.put("fill-opacity", "1");
                sh.put("stroke-opacity", "1");
                sh.remove("text-shadow");
                // The offset is applied in user space, before the ctm.
                painter.draw(AffineTransform.getTranslateInstance(n[0], n[1])
                        .createTransformedShape(r.outline), sh, ctm, vp, fade);
            }
        }
    }

    /**
     * Splits at sep only outside parentheses. With a space separator, any whitespace splits. For
     * example, "1px 2px rgb(0, 0, 0)" gives 1px, 2px and rgb(0, 0, 0).
     */
    private static List<String> splitTop(String v, char sep) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int from = 0;
        for (int i = 0; i <= v.length(); i++) {
            // A virtual separator after the last character flushes the final token.
            char c = i < v.length() ? v.charAt(i) : sep;
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                // A stray ')' cannot drive depth below 0.
                depth = Math.max(0, depth - 1);
            } else if ((c == sep && depth == 0)
                    || (sep == ' ' && depth == 0 && Character.isWhitespace(c))) {
                if (i > from) {
                    out.add(v.substring(from, i).trim());
                }
                from = i + 1;
            }
        }
        return out;
    }

    /**
     * The font request for a computed style; {@code font-family} is passed on as the whole
     * list, and the FontSet turns it into a {@link FaceChain}.
     */
    static Font font(Map<String, String> st) {
        // A missing or blank family becomes serif.
        String fam = st.getOrDefault("font-family", "serif").trim();
        return Font.builder(fam.isEmpty() ? "serif" : fam, (float) SvgPainter.fontSize(st))
                .weight(weight(st.get("font-weight")))
                .italic(italic(st.get("font-style")))
                .features(st.getOrDefault("x-font-features", ""))
                .variations(st.getOrDefault("x-font-variations", ""))
                .build();
    }

    static FaceChain chain(FontSet fonts, Map<String, String> st) {
        return fonts.chain(font(st));
    }

    private static int weight(String v) {
        if (v == null) {
            return 400;
        }
        String w = v.trim();
        return switch (w) {
            // bolder and lighter map to fixed weights and are not taken relative to the parent.
            case "bold", "bolder" -> 700;
            case "normal", "lighter" -> 400;
            default -> {
                try {
                    int n = (int) Double.parseDouble(w); // 400.9 ≡ 400
                    // Numeric weights are clamped to 1..1000, so "1200" becomes 1000. Unparseable
                    // values become 400.
                    yield Math.max(1, Math.min(1000, n));
                } catch (NumberFormatException bad) {
                    yield 400;
                }
            }
        };
    }

    private static boolean italic(String v) {
        if (v == null) {
            return false;
        }
        String s = v.trim();
        // oblique with any trailing angle also counts as italic.
        return s.equals("italic") || s.startsWith("oblique");
    }
}
