/*
 * Turns clip-path shape values into polygon outlines: the value becomes an SVG string, which is
 * parsed once, built at the element size, and transformed into points. Outlines are cached per
 * style and box size, and parsed documents per SVG string, each outline cached inside its document
 * by size. Both caches keep two generations. A hit in either one moves the entry into the young
 * map, and sweep swaps the maps and empties the new young one, so an entry survives only if it is
 * used between two sweeps.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.VectorArt;
import dev.calbevel.armaweave.image.Svg;
import dev.calbevel.armaweave.image.SvgGeometry;

import java.util.HashMap;
import java.util.Map;

/** Flattens a {@code clip-path} shape to a polygon outline via its SVG form. Parsed documents and
 *  traced outlines are memoized in two generations that {@link #sweep()} rotates. */
final class ClipShapes {

    /** A traced clip: the polygon, its subpath ends, the fill rule. Null fields mean no geometry. */
    record Outline(float[] poly, int[] ends, boolean evenOdd) {}

    /** The element box a shape was traced against. */
    private record Size(float w, float h) {}

    /** One parsed shape document and its outline per element box. */
    static final class Doc {
        /**
         * The parsed document, or null when parsing failed; trace then yields NONE.
         */
        final Svg.Node node;
        /** An id derived from the document's hash, or null when it did not parse. */
        final String id;
        /**
         * These outlines belong to the document and live as long as it stays in a generation map.
         */
        private final Map<Size, Outline> outlines = new HashMap<>(2);

        private Doc(String svg) {
            node = Svg.parseFile(svg);
            id = node == null ? null : "clip" + Long.toHexString(Hash64.of(svg));
        }

        /**
         * The first request for a size traces the outline; later ones reuse it.
         */
        Outline outline(float w, float h) {
            return outlines.computeIfAbsent(new Size(w, h), size -> trace(node, w, h));
        }
    }

    /** The empty outline, for shapes without usable geometry. */
    private static final Outline NONE = new Outline(null, null, false);
    /**
     * These two maps are swapped by sweep rather than replaced, so each map object is reused.
     */
    private Map<String, Doc> young = new HashMap<>();
    private Map<String, Doc> old = new HashMap<>();

    /** A shape keyed by the style that authored it and the element box. */
    private record Shape(Style style, float w, float h) {}

    private Map<Shape, Outline> shapesYoung = new HashMap<>();
    private Map<Shape, Outline> shapesOld = new HashMap<>();

    /** The outline of shape value {@code v} for style {@code s} at the given box size. */
    Outline outline(Style s, String v, float w, float h) {
        // The key is the whole style plus the box size; the value string v is not part of it.
        Shape key = new Shape(s, w, h);
        Outline o = shapesYoung.get(key);
        if (o == null) o = shapesOld.get(key);
        if (o == null) {
            // A null SVG means the value gives no shape, which is cached as NONE like any other
            // outline.
            String svg = Effects.shapeSvg(v, w, h, s.fontSize, Style.DEFAULT_FONT_SIZE, s.units());
            o = svg == null ? NONE : of(svg).outline(w, h);
        }
        // The entry is written to young on every call, so a hit in the old map is carried into the
        // next generation.
        shapesYoung.put(key, o);
        return o;
    }

    /** The memoized document for an SVG string. */
    Doc of(String svg) {
        // A young hit returns at once; an old hit or a fresh parse is stored in young below.
        Doc d = young.get(svg);
        if (d != null) {
            return d;
        }
        d = old.get(svg);
        if (d == null) {
            d = new Doc(svg);
        }
        young.put(svg, d);
        return d;
    }

    /** Rotates the generations: entries unused since the previous sweep are dropped. */
    void sweep() {
        // After the swap, young is the former old map, cleared, and old holds the entries used
        // since the last sweep.
        Map<String, Doc> spare = old;
        old = young;
        young = spare;
        young.clear();
        Map<Shape, Outline> spareShapes = shapesOld;
        shapesOld = shapesYoung;
        shapesYoung = spareShapes;
        shapesYoung.clear();
    }

    /** The transformed polygon of the document's single item, or {@link #NONE} when the document
     *  is missing or does not build to exactly one item. */
    private static Outline trace(Svg.Node node, float w, float h) {
        // The shape is built at the element's own size with a scale of 1, so the points are in
        // element box coordinates.
        VectorArt art = node == null ? null : SvgGeometry.build(node, w, h, 1f);
        // Anything other than exactly one built item yields no outline.
        if (art == null || art.items().size() != 1) {
            return NONE;
        }
        VectorArt.Item item = art.items().get(0);
        float[] m = item.m, poly = new float[item.pts.length];
        for (int i = 0; i < poly.length; i += 2) {
            // Each point is passed through the item's affine matrix: x' = m0·x + m2·y + m4 and y'
            // = m1·x + m3·y + m5.
            poly[i] = m[0] * item.pts[i] + m[2] * item.pts[i + 1] + m[4];
            poly[i + 1] = m[1] * item.pts[i] + m[3] * item.pts[i + 1] + m[5];
        }
        return new Outline(poly, item.ends, item.evenOdd);
    }
}
