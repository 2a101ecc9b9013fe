/*
 * Fills a caller-supplied map, keyed by CSS property name, with value-grammar strings for
 * keyword-only properties, display, the font-variant families, SVG painting properties and other
 * small properties. The only entry point is add. It runs the private groups in a fixed order and
 * then writes a few entries itself. Every step is a plain Map.put, so a later put for the same
 * name replaces an earlier one. Grammars use CSS value-definition syntax: | means pick one, ||
 * means one or more in any order, && means all in any order, ? means optional, # means a comma
 * list, {m,n} is a repeat count, and a bracketed pair inside a type sets its allowed range.
 */
package dev.calbevel.armaweave.css;

import java.util.Map;

/**
 * Grammar table for keyword families, the {@code display} grammar, font-variant families, and
 * smaller misc properties.
 */
final class GrammarsMisc {

    private GrammarsMisc() {
    }

    /**
     * Mutates specs in place. The five groups and the puts below write disjoint property names, so
     * reordering these calls leaves the map's contents unchanged. Any name that specs already
     * holds is overwritten.
     */
    static void add(final Map<String, String> specs) {
        keywords(specs);
        display(specs);
        fontVariants(specs);
        svg(specs);
        more(specs);

        // Both overflow axes carry their own copy of one keyword list, so an edit to only one
        // makes the axes accept different values.
        specs.put("overflow-x", "visible | hidden | clip | scroll | auto | overlay");
        specs.put("overflow-y", "visible | hidden | clip | scroll | auto | overlay");
        for (final String overscroll : new String[]{"overscroll-behavior-x", "overscroll-behavior-y"}) {
            specs.put(overscroll, "auto | contain | none");
        }
        specs.put("text-align", "left | right | -internal-center | center | -webkit-left | -webkit-right | "
                + "-webkit-center | justify | start | end | justify-all | match-parent");
        final String appearance = "none | auto | menulist-button | textfield | button | checkbox | radio | listbox | " +
                "menulist | meter | progress-bar | push-button | slider-horizontal | square-button | searchfield | " +
                "textarea";
        specs.put("appearance", appearance);
        // Juxtaposition binds tighter than &&, which binds tighter than ||, which binds tighter
        // than |. That gives four alternatives here, the last being balance with an optional
        // wrap-reverse in either order, e.g. "wrap-reverse balance".
        specs.put("flex-wrap", "nowrap | wrap | wrap-reverse | balance && wrap-reverse?");
        // Matches fill, none, or at least one of {contain or cover} and scale-down in any order,
        // so "cover scale-down" and "scale-down" both match.
        specs.put("object-fit", "fill | none | [contain | cover] || scale-down");
        // Matches auto, stable, or stable together with both-edges in either order, e.g.
        // "both-edges stable".
        specs.put("scrollbar-gutter", "auto | stable && both-edges?");
        // block or inline cannot be mixed with the four start/end keywords because they sit in
        // separate alternatives, so "block inline-end" fails.
        specs.put("margin-trim", "none | [block || inline] | [block-start || block-end || inline-start || inline-end]");
    }

    // ------------------------------------------------------------------------------------------ display

    private static final String DISPLAY_OUTSIDE = "[block | inline | run-in]";
    private static final String DISPLAY_INSIDE =
            "[flow | flow-root | table | flex | grid | grid-lanes | ruby | math]";

    /**
     * The combined forms accept an outside keyword, an inside keyword or both, e.g. "inline flex".
     * The last alternative lets list-item take an optional outside keyword and flow or flow-root
     * in any order, e.g. "inline flow-root list-item".
     */
    private static void display(final Map<String, String> specs) {
        // `display` value grammar: single keywords plus the [outside || inside] combination productions.
        specs.put("display", "none | contents | list-item | inline-block | inline-table | inline-flex | "
                + "inline-grid | inline-grid-lanes | table-row | table-cell | table-caption | table-column | "
                + "table-row-group | table-header-group | table-footer-group | table-column-group | ruby-base | "
                + "ruby-text | ruby-base-container | ruby-text-container | -webkit-box | -webkit-inline-box | "
                + "-webkit-flex | -webkit-inline-flex | [block | inline | run-in] || [flow | flow-root | table | "
                + "flex | grid | grid-lanes | ruby | math] | [block | inline | run-in]? && [flow | flow-root]? "
                + "&& list-item");
    }

    // ----------------------------------------------------------------------------------- font-variant-*

    private static void fontVariants(final Map<String, String> specs) {
        // Each bracket holds the on and off forms of one feature. The || lets one to four features
        // appear in any order, e.g. "no-common-ligatures contextual", while normal and none must
        // stand alone.
        specs.put("font-variant-ligatures", "normal | none | [common-ligatures | no-common-ligatures] || "
                + "[discretionary-ligatures | no-discretionary-ligatures] || "
                + "[historical-ligatures | no-historical-ligatures] || [contextual | no-contextual]");
        specs.put("font-variant-numeric",
                "normal | [lining-nums | oldstyle-nums] || [proportional-nums | tabular-nums] || "
                        + "[diagonal-fractions | stacked-fractions] || ordinal || slashed-zero");
        specs.put("font-variant-east-asian",
                "normal | [jis78 | jis83 | jis90 | jis04 | simplified | traditional] || "
                        + "[full-width | proportional-width] || ruby");
    }

    private static void more(final Map<String, String> specs) {
        final String lineStyle = "none | hidden | dotted | dashed | solid | double | groove | ridge | inset | outset";
        // One lineStyle string feeds all four border side styles and outline-style, so an edit
        // here changes all five entries.
        for (final String side : new String[]{"top", "right", "bottom", "left"}) {
            specs.put("border-" + side + "-style", lineStyle);
        }
        // auto is prepended only for outline-style, which keeps it out of the border side
        // grammars.
        specs.put("outline-style", "auto | " + lineStyle);
        // The [1,inf] range accepts 2 and rejects 0 or negative integers.
        specs.put("column-span", "none | all | auto | <integer [1,inf]>");
        specs.put("column-fill", "auto | balance | balance-all");
        specs.put("overflow-anchor", "auto | none");
        specs.put("backface-visibility", "visible | hidden");
        specs.put("transform-style", "flat | preserve-3d");
        specs.put("transform-box", "content-box | border-box | fill-box | stroke-box | view-box");
        // Takes one or two values, e.g. "clip ellipsis" or a single quoted string. A third value
        // exceeds the {1,2} bound.
        specs.put("text-overflow", "[clip | ellipsis | <string>]{1,2}");
        specs.put("print-color-adjust", "economy | exact");
        specs.put("forced-color-adjust", "auto | none | preserve-parent-color");
        specs.put("font-optical-sizing", "auto | none");
        for (final String p : new String[]{"weight", "style", "small-caps", "position"}) {
            specs.put("font-synthesis-" + p, "auto | none");
        }
        // This put must stay after the loop above, which also writes font-synthesis-style.
        // Swapping the two would leave that property with only auto | none, without oblique-only.
        specs.put("font-synthesis-style", "auto | none | oblique-only");
        specs.put("fill-rule", "nonzero | evenodd");
        specs.put("clip-rule", "nonzero | evenodd");
        specs.put("stroke-linecap", "butt | round | square");
        specs.put("stroke-linejoin", "miter | miter-clip | round | bevel | arcs");
        specs.put("text-anchor", "start | middle | end");
        specs.put("mask-type", "luminance | alpha");
        // Durations are comma lists restricted to non-negative times, while the delays accept any
        // time including negatives. animation-duration also allows auto per item, e.g. "auto, 2s".
        specs.put("transition-duration", "<time [0,inf]>#");
        specs.put("transition-delay", "<time>#");
        specs.put("animation-duration", "[auto | <time [0,inf]>]#");
        specs.put("animation-delay", "<time>#");
        specs.put("transition-behavior", "[normal | allow-discrete]#");
    }

    private static void svg(final Map<String, String> specs) {
        // Matches normal, or one to three of fill, stroke and markers in any order, e.g. "markers
        // fill".
        specs.put("paint-order", "normal | fill || stroke || markers");
        specs.put("vector-effect", "none | non-scaling-stroke | non-scaling-size | non-rotation | fixed-position");
        for (final String marker : new String[]{"marker-start", "marker-mid", "marker-end"}) {
            specs.put(marker, "none | <url>");
        }
        // Matches none, or a path() call holding a string, optionally preceded by a fill rule and
        // a comma, e.g. path(evenodd, "M0 0").
        specs.put("d", "none | path([[evenodd | nonzero] ,]? <string>)");
        specs.put("math-depth", "auto-add | add(<integer>) | <integer>");
        specs.put("shape-rendering", "auto | optimizespeed | crispedges | geometricprecision");
        specs.put("field-sizing", "fixed | content");
    }

    private static void keywords(final Map<String, String> specs) {
        specs.put("float", "none | left | right | inline-start | inline-end");
        specs.put("clear", "none | left | right | both | inline-start | inline-end");
        specs.put("border-collapse", "separate | collapse");
        specs.put("table-layout", "auto | fixed");
        specs.put("caption-side", "top | bottom");
        specs.put("empty-cells", "show | hide");
        specs.put("position", "static | relative | absolute | fixed | sticky");
        specs.put("resize", "none | both | horizontal | vertical | block | inline");
        specs.put("flex-direction", "row | row-reverse | column | column-reverse");
        specs.put("direction", "ltr | rtl");
        specs.put("writing-mode", "horizontal-tb | vertical-rl | vertical-lr | sideways-rl | sideways-lr");
        specs.put("text-orientation", "mixed | upright | sideways | sideways-right");
        specs.put("unicode-bidi", "normal | embed | isolate | bidi-override | isolate-override | plaintext");
        specs.put("overflow-wrap", "normal | break-word | anywhere");
        // word-wrap repeats the overflow-wrap list word for word, so the two must be edited
        // together to stay identical.
        specs.put("word-wrap", "normal | break-word | anywhere");
        specs.put("white-space-collapse", "collapse | discard | preserve | preserve-breaks | preserve-spaces | "
                + "break-spaces");
        specs.put("color-interpolation", "auto | srgb | linearrgb");
        specs.put("math-shift", "normal | compact");
        specs.put("math-style", "normal | compact");
        specs.put("text-wrap-mode", "wrap | nowrap");
        specs.put("interpolate-size", "numeric-keywords | allow-keywords");
        specs.put("text-wrap-style", "auto | balance | pretty | stable");
        specs.put("font-kerning", "auto | normal | none");
        specs.put("font-variant-caps", "normal | small-caps | all-small-caps | petite-caps | all-petite-caps | "
                + "unicase | titling-caps");
        specs.put("font-variant-position", "normal | sub | super");
        specs.put("font-variant-emoji", "normal | text | emoji | unicode");
        specs.put("word-break", "normal | break-all | keep-all | break-word | manual");
        specs.put("line-break", "auto | loose | normal | strict | anywhere");
        specs.put("hyphens", "none | manual | auto");
        specs.put("-webkit-box-orient", "horizontal | vertical | inline-axis | block-axis");
        specs.put("-webkit-box-direction", "normal | reverse");
        specs.put("-webkit-box-pack", "start | center | end | justify");
        specs.put("-webkit-box-align", "start | center | end | baseline | stretch");
        specs.put("visibility", "visible | hidden | collapse");
        specs.put("pointer-events", "auto | none | visiblepainted | visiblefill | visiblestroke | visible | "
                + "painted | fill | stroke | all");
        specs.put("user-select", "auto | none | text | all | contain");
        specs.put("scrollbar-width", "auto | thin | none");
        specs.put("scroll-behavior", "auto | smooth");
        specs.put("scroll-snap-stop", "normal | always");
    }
}
