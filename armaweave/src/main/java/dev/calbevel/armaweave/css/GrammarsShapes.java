/*
 * Adds to a caller-supplied name-to-grammar map the value grammars for clip and shape geometry,
 * border-image and mask-border longhands, mask layers, and per-axis and transform positions. add
 * writes three shape entries itself and then delegates to three private groups, each of which only
 * calls Map.put. Strings follow CSS value-definition syntax, where a trailing # makes a
 * comma-separated list of layers.
 */
package dev.calbevel.armaweave.css;

import java.util.Map;

/**
 * Grammar table for shape/clip/mask/positioning/transform properties and the border
 * image/mask properties.
 */
final class GrammarsShapes {

    private static final String LP = "<length-percentage>";
    private static final String LP0 = "<length-percentage [0,inf]>";

    private GrammarsShapes() {
    }

    static void add(final Map<String, String> specs) {
        specs.put("clip-path", "none | <url> | [<basic-shape> || "
                + "[content-box | padding-box | border-box | margin-box | fill-box | stroke-box | view-box]]");
        specs.put("shape-outside", "none | [<basic-shape> || "
                + "[content-box | padding-box | border-box | margin-box]] | <image>");
        // Accepts one or two entries, each a basic shape optionally followed by one reference box,
        // e.g. two shapes for the two edges. Unlike clip-path, the box must come after the shape
        // here.
        specs.put("border-shape", "none | [<basic-shape> "
                + "[content-box | padding-box | border-box | margin-box | fill-box | stroke-box | view-box | "
                + "half-border-box]?]{1,2}");
        borderImages(specs);
        masks(specs);
        positions(specs);
    }

    // ---- border-image-* (plus its mask-border-* twins) ----

    private static final String SLICE = "[<number [0,inf]> | <percentage [0,inf]>]{1,4} && fill?";
    private static final String OUTSET = "[<length [0,inf]> | <number [0,inf]>]{1,4}";
    private static final String WIDTH = "[<length-percentage [0,inf]> | <number [0,inf]> | auto]{1,4}";
    private static final String BORDER_REPEAT = "[stretch | repeat | round | space]{1,2}";

    /**
     * The four shared constants serve both the border-image-* and mask-border-* longhands, so an
     * edit to any of them changes both families at once. SLICE lets the fill keyword sit before or
     * after one to four numbers or percentages, e.g. "10% 20 fill".
     */
    private static void borderImages(final Map<String, String> specs) {
        specs.put("border-image-slice", SLICE);
        specs.put("border-image-outset", OUTSET);
        specs.put("border-image-width", WIDTH);
        specs.put("border-image-repeat", BORDER_REPEAT);
        specs.put("mask-border-slice", SLICE);
        specs.put("mask-border-outset", OUTSET);
        specs.put("mask-border-width", WIDTH);
        specs.put("mask-border-repeat", BORDER_REPEAT);
        specs.put("mask-border-source", "none | <image>");
        specs.put("mask-border-mode", "luminance | alpha");
    }

    private static void masks(final Map<String, String> specs) {
        specs.put("mask-clip", "[content-box | padding-box | border-box | fill-box | stroke-box | view-box | "
                + "no-clip]#");
        specs.put("mask-origin", "[content-box | padding-box | border-box | fill-box | stroke-box | view-box]#");
        specs.put("mask-mode", "[match-source | alpha | luminance]#");
        // Each comma-separated layer is repeat-x, repeat-y, or one or two of the four keywords,
        // e.g. "space round, repeat-x".
        specs.put("mask-repeat", "[repeat-x | repeat-y | [repeat | space | round | no-repeat]{1,2}]#");
    }

    /**
     * The background-position axes accept per-layer items such as "right 10px, center". The
     * transform-origin entry has three alternatives: a single value, an x y pair with an optional
     * z length, or an unordered keyword pair with an optional z, e.g. "top left 5px".
     */
    private static void positions(final Map<String, String> specs) {
        // Per-axis background positions.
        specs.put("background-position-x", "[center | [left | right | x-start | x-end] <length-percentage>? | "
                + "<length-percentage>]#");
        specs.put("background-position-y", "[center | [top | bottom | y-start | y-end] <length-percentage>? | "
                + "<length-percentage>]#");
        specs.put("offset-anchor", "auto | <position>");
        specs.put("offset-position", "normal | auto | <position>");
        specs.put("offset-rotate", "[auto | reverse] || <angle>");
        // A position spelled out literally, plus the optional third z-offset.
        specs.put("transform-origin", "[left | center | right | top | bottom | <length-percentage>] | [left | "
                + "center | right | <length-percentage>] [top | center | bottom | <length-percentage>] <length>? "
                + "| [[center | left | right] && [center | top | bottom]] <length>?");
    }
}
