/*
 * Adds layout, gap-rule, SVG, text, vendor-prefixed and paged-media grammars to a
 * property-to-grammar map. add runs the helper groups and then writes the remaining standalone
 * properties. Every entry is a literal grammar string. Its angle-bracket type names resolve
 * through GrammarTypes, where a bracketed range argument bounds literal numeric values.
 */
package dev.calbevel.armaweave.css;

import java.util.Map;

/** Layout, text, SVG, vendor and paged-media grammars. */
final class GrammarsLayout {
    private GrammarsLayout() {
    }

    /**
     * These repeat GrammarsBox's LP and LP0 as private copies, so changing one class's strings
     * does not change the other's.
     */
    private static final String LP = "<length-percentage>";
    private static final String LP0 = "<length-percentage [0,inf]>";
    /**
     * A length-percentage or the overlap-join keyword, used by all eight rule inset properties.
     */
    private static final String CAP = LP + " | overlap-join";

    static void add(Map<String, String> specs) {
        gaps(specs);
        svg(specs);
        text(specs);
        vendor(specs);
        paged(specs);
        // This produces contain-intrinsic-width and contain-intrinsic-height, not width and
        // height, so it does not collide with the keys set by GrammarsBox. An optional auto may
        // come before none or a non-negative length.
        for (String axis : new String[]{"block-size", "inline-size", "width", "height"}) {
            specs.put("contain-intrinsic-" + axis, "auto? [none | <length [0,inf]>]");
        }
        specs.put("ruby-align", "start | center | space-between | space-around");
        specs.put("ruby-merge", "separate | merge | auto");
        specs.put("ruby-position", "[alternate || [over | under]] | inter-character");
        specs.put("scroll-target-group", "none | auto");
        specs.put("touch-action", "auto | none | [pan-x | pan-left | pan-right] || [pan-y | pan-up | pan-down] "
                + "|| pinch-zoom | manipulation");
        specs.put("zoom", "<number [0,inf]> | <percentage [0,inf]> | normal");
        specs.put("frame-sizing", "auto | content-width | content-height | content-block-size | content-inline-size");
    }

    private static void gaps(Map<String, String> specs) {
        for (String axis : new String[]{"column", "row"}) {
            specs.put(axis + "-rule-break", "none | normal | intersection");
            specs.put(axis + "-rule-visibility-items", "all | around | between | normal");
            // Each axis gets four inset longhands, for example column-rule-inset-cap-start, all
            // using CAP.
            for (String edge : new String[]{"cap-start", "cap-end", "junction-start", "junction-end"}) {
                specs.put(axis + "-rule-inset-" + edge, CAP);
            }
        }
        specs.put("rule-overlap", "row-over-column | column-over-row");
        specs.put("column-wrap", "auto | nowrap | wrap");
        specs.put("grid-lanes-pack", "normal | dense");
    }

    private static void svg(Map<String, String> specs) {
        for (String name : new String[]{"cx", "cy", "x", "y"}) {
            specs.put(name, LP);
        }
        specs.put("r", LP0);
        // rx and ry also accept auto, which r does not.
        specs.put("rx", LP0 + " | auto");
        specs.put("ry", LP0 + " | auto");
        specs.put("fill", "<paint>");
        specs.put("stroke", "<paint>");
        // A comma list whose items are each one or more non-negative lengths, percentages or
        // numbers; none stands alone.
        specs.put("stroke-dasharray", "none | [[" + LP0 + " | <number [0,inf]>]+]#");
        specs.put("color-interpolation-filters", "auto | sRGB | linearRGB");
    }

    private static void text(Map<String, String> specs) {
        specs.put("font-stretch", "<percentage [0,inf]> | normal | ultra-condensed | extra-condensed | condensed"
                + " | semi-condensed | semi-expanded | expanded | extra-expanded | ultra-expanded");
        specs.put("font-language-override", "normal | <string>");
        // "palette" is in GrammarTypes' case-sensitive set, so font-palette values are compared
        // with their case kept.
        specs.put("font-palette", "<palette>");
        specs.put("text-justify", "[auto | none | inter-word | inter-character | distribute | ruby] || no-compress");
        specs.put("text-rendering", "auto | optimizespeed | optimizelegibility | geometricprecision");
        specs.put("text-size-adjust", "auto | none | <percentage [0,inf]>");
        specs.put("white-space-trim", "none | discard-before || discard-after || discard-inner");
        // && means both parts may appear in either order, with auto-phrase optional.
        specs.put("word-space-transform", "none | [space | ideographic-space] && auto-phrase?");
        specs.put("wrap-inside", "auto | avoid");
        specs.put("image-rendering",
                "auto | smooth | high-quality | pixelated | crisp-edges | -webkit-optimize-contrast");
        specs.put("speak", "auto | never | always | normal | none | spell-out");
    }

    private static void vendor(Map<String, String> specs) {
        specs.put("-webkit-app-region", "none | drag | no-drag");
        specs.put("app-region", "none | drag | no-drag");
        specs.put("-webkit-font-smoothing", "auto | none | antialiased | subpixel-antialiased");
        specs.put("-webkit-tap-highlight-color", "<color>");
        // Same grammar as the unprefixed text-size-adjust in text().
        specs.put("-webkit-text-size-adjust", "auto | none | <percentage [0,inf]>");
        specs.put("-webkit-user-drag", "auto | none | element");
    }

    private static void paged(Map<String, String> specs) {
        specs.put("page", "auto | <custom-ident>");
        // page-break-before and page-break-after share one keyword set; page-break-inside allows
        // only auto and avoid.
        specs.put("page-break-before", "auto | always | avoid | left | right | recto | verso");
        specs.put("page-break-after", "auto | always | avoid | left | right | recto | verso");
        specs.put("page-break-inside", "auto | avoid");
    }
}
