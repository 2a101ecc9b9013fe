/*
 * Static helpers for SVG and hidden boxes. svgSplit moves an svg box's kids into svgKids and, for
 * an outermost svg, lifts each reachable foreignObject back into kids as a direct kid of that svg.
 * noteHidden and indexHidden keep display:none element kids findable by source element, and
 * holdsSvg and collect query the kids tree.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.image.Svg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SvgFixup {

    static void svgSplit(Box box) {
        box.svgKids = new ArrayList<>(box.kids);
        box.kids.clear();
        boolean nested = box.parent != null && box.parent.tag != null
                && Svg.ELEMENTS.contains(box.parent.tag.toLowerCase(Locale.ROOT));
        if (!nested) {
            foreignKids(box, box.svgKids);
        }
    }

    /**
     * Lowercased names of SVG containers whose content foreignKids doesn't search.
     */
    private static final Set<String> NOT_RENDERED = Set.of(
            "defs", "clippath", "mask", "pattern", "marker", "symbol", "filter",
            "lineargradient", "radialgradient", "style", "title", "desc", "metadata");

    private static void foreignKids(Box svg, List<Box> from) {
        for (Box k : from) {
            if (k.kind != Box.Kind.ELEMENT || k.tag == null) {
                continue;
            }
            // Matched case-sensitively, unlike the NOT_RENDERED check; the foreignObject is
            // re-parented to the outer svg.
            if (k.tag.equals("foreignObject")) {
                k.parent = svg;
                svg.kids.add(k);
                continue;
            }
            if (!NOT_RENDERED.contains(k.tag.toLowerCase(Locale.ROOT))) {
                foreignKids(svg, k.svgKids != null ? k.svgKids : k.kids);
            }
        }
    }

    static void noteHidden(Box box) {
        List<Box> hidden = null;
        for (Box kid : box.kids) {
            // Keeps only styled, non-generated element kids whose style is none; hiddenKids stays
            // null when there are none.
            if (kid.kind != Box.Kind.ELEMENT || kid.generated || kid.style == null || !kid.style.isNone()) {
                continue;
            }
            if (hidden == null) {
                hidden = new ArrayList<>();
            }
            hidden.add(kid);
        }
        box.hiddenKids = hidden;
    }

    static void indexHidden(Box b, Map<Element, Box> into) {
        if (b.source != null && b.kind == Box.Kind.ELEMENT && !b.generated) {
            // putIfAbsent keeps the first box met in walk order: kids, then hidden kids, then svg
            // kids.
            into.putIfAbsent(b.source, b);
        }
        for (Box k : b.kids) {
            indexHidden(k, into);
        }
        if (b.hiddenKids != null) {
            for (Box k : b.hiddenKids) {
                indexHidden(k, into);
            }
        }
        if (b.svgKids != null) {
            for (Box k : b.svgKids) {
                indexHidden(k, into);
            }
        }
    }

    /**
     * True if the box has hiddenSvg or an svg element anywhere down its element kids.
     */
    static boolean holdsSvg(Box b) {
        if (b.hiddenSvg != null) {
            return true;
        }
        for (Box k : b.kids) {
            if (k.kind != Box.Kind.ELEMENT) {
                continue;
            }
            if ("svg".equals(k.tag) || holdsSvg(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps keys to element boxes through anonymous wrappers; a duplicate key keeps the last box.
     */
    static void collect(Box box, Map<String, Box> into) {
        for (Box kid : box.kids) {
            if (kid.kind == Box.Kind.ANONYMOUS) {
                collect(kid, into);
                continue;
            }
            if (kid.kind == Box.Kind.ELEMENT) {
                into.put(kid.key, kid);
            }
        }
    }
}
