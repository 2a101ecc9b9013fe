/*
 * Adds box-model grammars (sizes, per-side and per-corner properties, borders, rules, columns,
 * scrolling, plain numbers and colors) to a property-to-grammar map. add runs the helper groups in
 * a fixed order. Since put overwrites, a key added later would replace an earlier one. The shared
 * fragments compose literal grammar text, so bracket and range syntax must stay balanced when they
 * are concatenated.
 */
package dev.calbevel.armaweave.css;

import java.util.Map;

/** Box-model grammars. */
final class GrammarsBox {
    private GrammarsBox() {
    }

    static final String LP = "<length-percentage>";

    /**
     * The "[0,inf]" argument becomes a Range in GrammarTypes that rejects negative literal values
     * but lets math functions through unchecked.
     */
    static final String LP0 = "<length-percentage [0,inf]>";

    static final String LINE_WIDTH = "[<length [0,inf]> | thin | medium | thick]";

    private static final String SIZE_KEYWORDS = "min-content | max-content | fit-content | stretch"
            + " | -webkit-fill-available | -moz-available";

    /**
     * Shared by width, height, their min forms and their max forms. The "size" argument puts the
     * anchored type in non-inset mode.
     */
    private static final String SIZES = SIZE_KEYWORDS
            + " | fit-content(" + LP0 + ") | <anchored size> | <calc-size>";

    /**
     * Builds a comma list of leaf values or fixed repeats, allowing at most one repeat(auto, ...)
     * with fixed entries on either side. For leaf "<color>", the result accepts "red, repeat(2,
     * blue)" and "red, repeat(auto, blue), green".
     */
    private static String ruleList(String leaf) {
        String fixed = "[" + leaf + " | repeat(<integer [1,inf]> , " + leaf + "#)]";
        return fixed + "# | [" + fixed + " ,]* repeat(auto , " + leaf + "#) [, " + fixed + "]*";
    }

    static void add(Map<String, String> specs) {
        sizes(specs);
        // Each side produces seven longhands, for example top, margin-top, padding-top and
        // border-top-width.
        for (String side : new String[]{"top", "right", "bottom", "left"}) {
            specs.put(side, "auto | " + LP + " | <anchored inset>");
            // Margins take the anchored type in size mode, while the side insets above use inset
            // mode.
            specs.put("margin-" + side, "auto | " + LP + " | <anchored size>");
            specs.put("padding-" + side, LP0);
            specs.put("border-" + side + "-width", LINE_WIDTH);
            specs.put("border-" + side + "-color", "<color>");
            specs.put("scroll-margin-" + side, "<length>");
            specs.put("scroll-padding-" + side, "auto | " + LP0);
        }
        for (String corner : new String[]{"top-left", "top-right", "bottom-right", "bottom-left"}) {
            // One value, or two values for separate horizontal and vertical radii.
            specs.put("border-" + corner + "-radius", LP0 + "{1,2}");
        }
        borders(specs);
        columns(specs);
        scrolling(specs);
        numbers(specs);
        colors(specs);
    }

    private static void sizes(Map<String, String> specs) {
        for (String name : new String[]{"width", "height", "min-width", "min-height"}) {
            specs.put(name, "auto | " + LP0 + " | " + SIZES);
        }
        specs.put("max-width", "none | " + LP0 + " | " + SIZES);
        specs.put("max-height", "none | " + LP0 + " | " + SIZES);
        // Rebuilds most of SIZES by hand but leaves out <anchored size>, so anchor sizing is not
        // accepted for flex-basis.
        specs.put("flex-basis", "content | auto | " + LP0 + " | " + SIZE_KEYWORDS + " | fit-content(" + LP0 + ") | <calc-size>");
        specs.put("shape-margin", LP0);
        specs.put("offset-distance", LP);
        specs.put("perspective", "none | <length [0,inf]>");
    }

    private static void borders(Map<String, String> specs) {
        specs.put("outline-width", LINE_WIDTH);
        specs.put("outline-color", "auto | <color>");
        specs.put("outline-offset", "<length> | inset");
        specs.put("-webkit-text-stroke-width", LINE_WIDTH);
        specs.put("-webkit-text-stroke-color", "<color>");
        specs.put("border-spacing", "<length [0,inf]>{1,2}");
        specs.put("column-rule-width", ruleList(LINE_WIDTH));
        specs.put("row-rule-width", ruleList(LINE_WIDTH));
        String style = "[none | hidden | dotted | dashed | solid | double | groove | ridge | inset | outset]";
        specs.put("column-rule-style", ruleList(style));
        specs.put("row-rule-style", ruleList(style));
        specs.put("column-rule-color", ruleList("<color>"));
        specs.put("row-rule-color", ruleList("<color>"));
        specs.put("block-step-size", "none | <length [0,inf]>");
        specs.put("block-step-insert", "margin-box | padding-box | content-box");
        specs.put("block-step-align", "auto | center | start | end");
        specs.put("block-step-round", "up | down | nearest");
        specs.put("stroke-width", LP0 + " | <number [0,inf]>");
        specs.put("stroke-dashoffset", LP + " | <number>");
    }

    private static void columns(Map<String, String> specs) {
        specs.put("column-width", "auto | <length [0,inf]>");
        specs.put("column-height", "auto | <length [0,inf]>");
        specs.put("column-count", "auto | <integer [1,inf]>");
    }

    private static void scrolling(Map<String, String> specs) {
        specs.put("scroll-snap-type", "none | [x | y | block | inline | both] [mandatory | proximity]?");
        specs.put("scroll-snap-align", "[none | start | end | center]{1,2}");
        specs.put("overflow-clip-margin", "[content-box | padding-box | border-box] || <length>");
        specs.put("container-type", "normal | [size | inline-size] || anchored");
        // The argument excludes none, and, or, not and default as names. default is also rejected
        // by the reserved-keyword check.
        specs.put("container-name", "none | <custom-ident none,and,or,not,default>+");
    }

    private static void numbers(Map<String, String> specs) {
        for (String name : new String[]{"opacity", "fill-opacity", "stroke-opacity", "stop-opacity",
                "flood-opacity", "shape-image-threshold"}) {
            // Neither type has a range here, so negative numbers and percentages are accepted.
            specs.put(name, "<number> | <percentage>");
        }
        specs.put("stroke-miterlimit", "<number [1,inf]>");
        specs.put("flex-grow", "<number [0,inf]>");
        specs.put("flex-shrink", "<number [0,inf]>");
        specs.put("order", "<integer>");
        specs.put("z-index", "auto | <integer>");
        specs.put("flex-line-count", "<number>");
        specs.put("-webkit-box-flex", "<number [0,inf]>");
        specs.put("-webkit-box-ordinal-group", "<integer [1,inf]>");
    }

    private static void colors(Map<String, String> specs) {
        for (String name : new String[]{"color", "background-color", "stop-color", "flood-color",
                "lighting-color", "-webkit-text-fill-color", "text-emphasis-color", "text-decoration-color"}) {
            specs.put(name, "<color>");
        }
        specs.put("accent-color", "auto | <color>");
        specs.put("caret-color", "auto | <color>");
        // Exactly two colors, or auto.
        specs.put("scrollbar-color", "auto | <color>{2}");
    }
}
