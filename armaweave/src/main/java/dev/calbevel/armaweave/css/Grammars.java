/*
 * Maps CSS property names to value-definition strings and hands out compiled `Grammar` objects on
 * demand. The strings are assembled from shared fragment constants, then stored in `SPECS` by the
 * static block, together with entries from the other grammar tables. `of` compiles a property's
 * string on first request and caches the result in `COMPILED`, storing a sentinel for properties
 * that have none. The `image` and `palette` matchers are registered as grammar types and are
 * called back during matching. They compile per-function argument grammars and cache them in the
 * same `COMPILED` map under `<name>` keys.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The per-property value grammars, written in the CSS value-definition syntax and compiled
 * lazily to {@link Grammar}.
 *
 * <p>A value is accepted iff its token sequence matches the property's grammar.
 *
 * <h3>Grammar notation</h3>
 *
 * <p>Components: {@code <type>} / {@code <type [min,max]>} bounds / {@code <type>#{n,m}} comma
 * lists / {@code <custom-ident exclusions>} / idents / literals ({@code /} {@code ,}) /
 * multipliers {@code *} {@code +} {@code ?} {@code {n}} {@code {n,m}} / combinators
 * juxtaposition, {@code ||} (any order), {@code |} (exactly one), {@code &&} (all, any order) /
 * {@code [ ]} groups.
 */
final class Grammars {

    /**
     * Holds only static tables and lookups, so it is never instantiated.
     */
    private Grammars() {}

    /** property → grammar string; each compiles to a {@link Grammar} lazily. */
    private static final Map<String, String> SPECS = new HashMap<>();

    /**
     * Caches both property grammars, keyed by property name, and function-argument grammars, keyed
     * as `<name>`; a ConcurrentHashMap cannot store null values, which is why a missing grammar is
     * recorded as NONE instead.
     */
    private static final Map<String, Grammar> COMPILED = new ConcurrentHashMap<>();
    /**
     * Sentinel compared by identity only, so a property whose own spec is the string "none"
     * compiles to a different object and is still returned normally by `of`.
     */
    private static final Grammar NONE = Grammar.compile("none");

    // Shared sub-grammars.
    private static final String BASELINE = "[first | last]? baseline";
    /**
     * Self-alignment positions; unlike CONTENT these include self-start and self-end.
     */
    private static final String SELF =
            "center | start | end | self-start | self-end | flex-start | flex-end | flow-start |"
                    + " flow-end";
    private static final String CONTENT =
            "center | start | end | flex-start | flex-end | flow-start | flow-end";
    private static final String DISTRIBUTION = "space-between | space-around | space-evenly | stretch";
    private static final String TRACK_BREADTH =
            "<length-percentage [0,inf]> | <flex [0,inf]> | min-content | max-content | auto";
    /**
     * A track is a breadth, a minmax() whose first argument cannot be a <flex>, or fit-content();
     * for example "minmax(100px, 1fr)" matches, while "minmax(1fr, 100px)" does not.
     */
    private static final String TRACK_SIZE =
            "[<length-percentage [0,inf]> | <flex [0,inf]> | min-content | max-content | auto"
                    + " | minmax([<length-percentage [0,inf]> | min-content | max-content | auto] , "
                    + "[<length-percentage [0,inf]> | <flex [0,inf]> | min-content | max-content | auto])"
                    + " | fit-content(<length-percentage [0,inf]>)]";
    /**
     * At least one minmax() argument must be a plain <length-percentage>, and a bare <flex> is not
     * allowed; "minmax(auto, 20%)" matches the third alternative, while "1fr" alone does not match
     * at all.
     */
    private static final String FIXED_SIZE =
            "[<length-percentage [0,inf]>"
                    + " | minmax([<length-percentage [0,inf]>] , [<length-percentage [0,inf]> |"
                    + " <flex [0,inf]> | min-content | max-content | auto])"
                    + " | minmax([<length-percentage [0,inf]> | min-content | max-content | auto] ,"
                    + " [<length-percentage [0,inf]>])]";
    private static final String NAMED = "[<line-names>? " + TRACK_SIZE + "]";
    private static final String FIXED = "[<line-names>? " + FIXED_SIZE + "]";
    /**
     * Repetition counts start at 1, so "repeat(0, 10px)" is rejected.
     */
    private static final String COUNT = "<integer [1,inf]>";
    /**
     * One or more tracks or integer repeat() blocks, each optionally preceded by line names, with
     * optional trailing names; a repeat() must contain at least one track.
     */
    private static final String TRACK_LIST =
            "[<line-names>? [" + TRACK_SIZE + " | repeat(" + COUNT + " , [<line-names>? "
                    + TRACK_SIZE + "]+ <line-names>?)]]+ <line-names>?";
    private static final String FIXED_REPEAT =
            "repeat(" + COUNT + " , [<line-names>? " + FIXED_SIZE + "]+ <line-names>?)";
    // Track inside auto-fill/auto-fit repetition: like TRACK_SIZE, but without a bare <flex>.
    private static final String SIZED =
            "[<line-names>? [<length-percentage [0,inf]> | min-content | max-content | auto"
                    + " | minmax([<length-percentage [0,inf]> | min-content | max-content | auto] , "
                    + "[<length-percentage [0,inf]> | <flex [0,inf]> | min-content | max-content | auto])"
                    + " | fit-content(<length-percentage [0,inf]>)]]";
    /**
     * Exactly one auto-fill or auto-fit repeat(), with any number of fixed-size tracks or fixed
     * repeats on either side; for example "100px repeat(auto-fill, minmax(50px, 1fr)) 20%"
     * matches, while a bare "1fr" beside the auto repeat does not.
     */
    private static final String AUTO_TRACK_LIST =
            "[<line-names>? [" + FIXED_SIZE + " | repeat(" + COUNT + " , [<line-names>? "
                    + FIXED_SIZE + "]+ <line-names>?)]]* <line-names>? repeat([auto-fill | auto-fit] ,"
                    + " " + SIZED + "+ <line-names>?) [<line-names>?"
                    + " [" + FIXED_SIZE + " | repeat(" + COUNT + " , [<line-names>? " + FIXED_SIZE
                    + "]+ <line-names>?)]]* <line-names>?";
    /**
     * subgrid followed by any mix of line-name lists and repeats of names; the repeat count may be
     * auto-fill but not a track size.
     */
    private static final String SUBGRID =
            "subgrid [<line-names> | repeat([<integer [1,inf]> | auto-fill] , <line-names>+)]*";

    /**
     * Alternatives tried for grid-template-columns and grid-template-rows: the keyword none, an
     * explicit list, an auto-repeat list, or subgrid.
     */
    private static final String TRACKS = "none | " + TRACK_LIST
            + " | " + AUTO_TRACK_LIST + " | " + SUBGRID;
    /**
     * A line is auto, a name other than span or auto, a nonzero integer with an optional name in
     * either order, or span with a positive count and/or name; "span 2 header" matches the last
     * alternative, while "0" matches none.
     */
    private static final String GRID_LINE =
            "auto | <custom-ident span,auto>"
                    + " | [[<integer [1,inf]> | <integer [-inf,-1]>] && <custom-ident span,auto>?]"
                    + " | [span && [<integer [1,inf]> || <custom-ident span,auto>]]";

    // <position> and <angle> building blocks.
    private static final String LP = "<length-percentage>";
    /**
     * Accepts a unitless zero where an angle is expected.
     */
    private static final String ANGLE = "[<angle> | <zero>]";
    /**
     * Three forms: keywords in any order ("top left"), one or two keyword-or-length values
     * ("center 10%"), or two edge-plus-offset pairs in either order ("bottom 5px right 10px").
     */
    static final String POSITION =
            "[[left | center | right] || [top | center | bottom]"
                    + " | [left | center | right | " + LP + "]"
                    + " [top | center | bottom | " + LP + "]?"
                    + " | [[left | right] " + LP + "] && [[top | bottom] " + LP + "]]";
    /**
     * The linear() stops are a comma list of a number with up to two percentages; steps() with
     * jump-none needs at least 2 intervals, while other step positions accept 1.
     */
    private static final String EASING =
            "[linear | linear([<number> && <percentage>{0,2}]#) | ease | ease-in | ease-out"
                    + " | ease-in-out | step-start | step-end"
                    + " | cubic-bezier(<number [0,1]> , <number> , <number [0,1]> , <number>)"
                    + " | steps(<integer [1,inf]> [, [jump-start | jump-end | jump-both | start"
                    + " | end]]?) | steps(<integer [2,inf]> , jump-none)]";

    // <transform-function>.
    private static final String NP = "[<number> | <percentage>]";
    /**
     * matrix() takes exactly 6 comma-separated numbers and matrix3d() takes 16; Z-axis
     * translations accept only <length>, not percentages.
     */
    static final String TRANSFORM_FUNCTION =
            "[matrix(<number>#{6}) | matrix3d(<number>#{16})"
                    + " | translate(" + LP + " [, " + LP + "]?) | translateX(" + LP + ")"
                    + " | translateY(" + LP + ") | translateZ(<length>)"
                    + " | translate3d(" + LP + " , " + LP + " , <length>)"
                    + " | scale(" + NP + " [, " + NP + "]?) | scaleX(" + NP + ") | scaleY(" + NP
                    + ") | scaleZ(" + NP + ") | scale3d(" + NP + " , " + NP + " , " + NP + ")"
                    + " | rotate(" + ANGLE + ") | rotateX(" + ANGLE + ") | rotateY(" + ANGLE
                    + ") | rotateZ(" + ANGLE + ") | rotate3d(<number> , <number> , <number> , "
                    + ANGLE + ")"
                    + " | skew(" + ANGLE + " [, " + ANGLE + "]?) | skewX(" + ANGLE + ")"
                    + " | skewY(" + ANGLE + ") | perspective([<length [0,inf]> | none])]";

    // <filter-function>.
    private static final String AMOUNT = "[<number [0,inf]> | <percentage [0,inf]>]?";
    /**
     * Because AMOUNT is optional, calls such as "grayscale()" are accepted; drop-shadow() needs
     * two offset lengths plus an optional non-negative blur, with the color before or after them.
     */
    private static final String FILTER_FUNCTION =
            "[blur(<length [0,inf]>?) | brightness(" + AMOUNT + ") | contrast(" + AMOUNT
                    + ") | grayscale(" + AMOUNT + ") | invert(" + AMOUNT
                    + ") | opacity(" + AMOUNT + ") | saturate(" + AMOUNT + ") | sepia("
                    + AMOUNT + ") | hue-rotate([<angle> | <zero>]?)"
                    + " | drop-shadow(<color>? && [<length>{2} <length [0,inf]>?])"
                    + " | <url>]";

    // Image function grammars.
    private static final String CROSS_FADE =
            "[<percentage [0,100]>? && [<image> | <color>]]#";
    /**
     * Optional direction, then either a comma list of url or string sources with an optional
     * trailing fallback color, or a color alone.
     */
    private static final String IMAGE_FN =
            "[ltr | rtl]? [[[<url> | <string>]#] [, <color>]? | <color>]";

    // Rectangular color spaces of <color-interpolation-method>.
    private static final String RECT_SPACE =
            "srgb | srgb-linear | display-p3 | display-p3-linear | a98-rgb | prophoto-rgb"
                    + " | rec2020 | lab | oklab | xyz | xyz-d50 | xyz-d65";
    // <color-interpolation-method>.
    static final String INTERPOLATION =
            "in [" + RECT_SPACE + " | [hsl | hwb | lch | oklch]"
                    + " [[shorter | longer | increasing | decreasing] hue]?]";
    /**
     * Shared by conic stops, whose positions may be angles or percentages.
     */
    private static final String ANGLE_PERCENT = "[<angle> | <percentage> | <zero>]";
    /**
     * The first stop must be a color; each later stop may be preceded by a hint followed by a
     * comma, and each stop takes up to two positions, so "red, 30%, blue 50% 60%" matches.
     */
    private static final String STOPS = "<color> " + LP + "{0,2} [, [" + LP + " ,]? <color> "
            + LP + "{0,2}]*";
    /**
     * Same structure as STOPS, with ANGLE_PERCENT positions in place of lengths.
     */
    private static final String ANGULAR_STOPS = "<color> " + ANGLE_PERCENT + "{0,2}"
            + " [, [" + ANGLE_PERCENT + " ,]? <color> " + ANGLE_PERCENT + "{0,2}]*";

    // Function-level grammars of <image> functions, keyed by name without a `repeating-` prefix.
    private static final String EXTENT =
            "closest-corner | closest-side | farthest-corner | farthest-side";
    /**
     * A circle size is one non-negative length, while an ellipse size is an extent keyword or two
     * non-negative length-percentages; either shape keyword may appear before or after its size.
     */
    private static final String RADIAL_SHAPE =
            "[circle || [" + EXTENT + " | <length [0,inf]>]]"
                    + " | [ellipse || [" + EXTENT + " | <length-percentage [0,inf]>{2}]]";
    /**
     * Keyed without the repeating- prefix, so the repeating variants reuse the same grammar; only
     * functions listed here have their arguments checked by imageFunction, and palette-mix is
     * handled separately in palette.
     */
    private static final Map<String, String> GRADIENTS =
            Map.of(
                    "cross-fade", CROSS_FADE,
                    "image", IMAGE_FN,
                    "linear-gradient",
                            "[[[" + ANGLE + " | to [[left | right] || [top | bottom]]] || "
                                    + INTERPOLATION + "] ,]? "
                                    + STOPS,
                    "radial-gradient",
                            "[[[[" + RADIAL_SHAPE + "]? [at "
                                    + POSITION
                                    + "]?] || " + INTERPOLATION + "] ,]? " + STOPS,
                    "light-dark", "[none | <image>] , [none | <image>]",
                    "conic-gradient",
                            "[[[[from " + ANGLE + "]? [at "
                                    + POSITION + "]?]"
                                    + " || " + INTERPOLATION + "] ,]? "
                                    + ANGULAR_STOPS);

    // <blend-mode> entries of background-blend-mode.
    private static final String BLEND =
            "normal | multiply | screen | overlay | darken | lighten | color-dodge | color-burn"
                    + " | hard-light | soft-light | difference | exclusion | hue | saturation | color | luminosity";

    // <repeat-style>.
    static final String REPEAT_STYLE =
            "repeat-x | repeat-y | [repeat | space | round | no-repeat]{1,2}";

    // palette-mix() arguments: an optional interpolation method, then a comma list of palettes,
    // each with an optional percentage.
    private static final String PALETTE_MIX =
            "[" + INTERPOLATION + " ,]? [<palette> && <percentage [0,100]>?]#";

    static {
        // Grammar-level value types.
        GrammarTypes.register("image", Grammars::image);
        // After these registrations, `<image>` and `<palette>` in any spec are matched by the
        // callbacks below, each of which consumes a single token.
        GrammarTypes.register("palette", Grammars::palette);

        // Images.
        SPECS.put("background-image", "[none | <image>]#");
        SPECS.put("mask-image", "[none | <image>]#");
        SPECS.put("border-image-source", "none | <image>");
        SPECS.put("list-style-image", "none | <image>");

        SPECS.put("scroll-marker-group", "none | before | after");
        SPECS.put("mask-composite", "[add | subtract | intersect | exclude]#");

        SPECS.put(
                "font-variant-alternates",
                "normal | [stylistic(<custom-ident>) || historical-forms || styleset(<custom-ident>#)"
                        + " || character-variant(<custom-ident>#) || swash(<custom-ident>)"
                        + " || ornaments(<custom-ident>) || annotation(<custom-ident>)]");
        SPECS.put("image-orientation", "from-image | none");
        SPECS.put("ruby-overhang", "auto | spaces | none");
        SPECS.put("fit-tolerance", "normal | infinite | <length-percentage [0,inf]>");
        // row or column, optionally followed by either or both reverse flags in any order.
        SPECS.put("grid-lanes-direction", "normal | [row | column] [track-reverse || fill-reverse]?");
        SPECS.put("view-transition-name", "none | match-element | <custom-ident none>");

        // Comma list with one easing function per transition.
        SPECS.put(
                "transition-timing-function", EASING + "#");
        SPECS.put(
                "animation-timing-function", EASING + "#");
        SPECS.put("transform", "none | " + TRANSFORM_FUNCTION + "+");
        // Either a bare angle, or an axis keyword or three axis numbers combined with an angle in
        // any order, so "45deg z" matches.
        SPECS.put("rotate", "none | [<angle> | <zero>] | [x | y | z | <number>{3}] && [<angle> | <zero>]");
        // One to three factors, each a number or a percentage, separated by spaces.
        SPECS.put("scale", "none | [<number> | <percentage>]{1,3}");
        // A Z length is accepted only after an X and a Y value.
        SPECS.put("translate", "none | <length-percentage> [<length-percentage> <length>?]?");
        SPECS.put("filter", "none | " + FILTER_FUNCTION + "+");
        SPECS.put("backdrop-filter", "none | " + FILTER_FUNCTION + "+");
        SPECS.put("object-position", POSITION);
        SPECS.put("perspective-origin", POSITION);
        // Comma list with one position per mask layer.
        SPECS.put("mask-position", POSITION + "#");

        // Grid tracks and lines.
        SPECS.put("grid-template-columns", TRACKS);
        SPECS.put("grid-template-rows", TRACKS);
        SPECS.put("grid-template-areas", "none | <grid-areas>");
        // All four grid placement properties share the same line grammar.
        for (String side : new String[] {"row-start", "row-end", "column-start", "column-end"}) {
            SPECS.put("grid-" + side, GRID_LINE);
        }
        // The custom-ident excludes every keyword that already has its own meaning here, so "auto"
        // can only match the first alternative.
        SPECS.put(
                "will-change",
                "auto | [scroll-position | contents"
                        + " | <custom-ident will-change,none,all,auto,scroll-position,contents>]#");
        SPECS.put("transition-property", "none | [all | <custom-ident none>]#");
        // An optional metric keyword followed by from-font or a non-negative number.
        SPECS.put("font-size-adjust",
                "none | [ex-height | cap-height | ch-width | ic-width | ic-height]?"
                        + " [from-font | <number [0,inf]>]");

        // Alignment.
        SPECS.put(
                "align-content",
                "normal | " + BASELINE + " | " + DISTRIBUTION
                        + " | [unsafe | safe]? [" + CONTENT + "]");
        // Accepts left and right but, unlike align-content, no baseline values.
        SPECS.put(
                "justify-content",
                "normal | " + DISTRIBUTION + " | [unsafe | safe]? [" + CONTENT + " | left | right]");
        SPECS.put(
                "align-items",
                "normal | stretch | " + BASELINE + " | [unsafe | safe]? [" + SELF + " | normal]");
        SPECS.put(
                "align-self",
                "auto | normal | stretch | " + BASELINE + " | [unsafe | safe]? ["
                        + SELF + " | normal | anchor-center]");
        SPECS.put(
                "justify-self",
                "auto | normal | stretch | "
                        + BASELINE
                        + " | [unsafe | safe]? ["
                        + SELF
                        + " | normal | left | right | anchor-center]");
        // legacy may stand alone or pair with left, right or center in either order.
        SPECS.put(
                "justify-items",
                "normal | stretch | " + BASELINE + " | [unsafe | safe]? ["
                        + SELF + " | normal | left | right] | legacy | legacy"
                        + " && [left | right | center]");

        // Accepts at most one case keyword, combinable in any order with full-width and
        // full-size-kana.
        SPECS.put("text-transform", "none | math-auto | [capitalize | uppercase | lowercase] || full-width || full-size-kana");
        // strict and content stand alone; the other values combine in any order, with size and
        // inline-size mutually exclusive.
        SPECS.put("contain", "none | strict | content | [size | inline-size] || layout || style || paint");
        SPECS.put("grid-auto-flow", "[row | column] || dense");
        SPECS.put("box-sizing", "content-box | border-box");
        // auto and a ratio in either order, with an optional denominator; "auto 16 / 9" and "1.5"
        // both match.
        SPECS.put("aspect-ratio", "auto || [<number [0,inf]> [/ <number [0,inf]>]?]");
        // At least one scheme name, with only allowed once before or after the names; the
        // custom-ident cannot be normal or only.
        SPECS.put("color-scheme", "normal | [light | dark | <custom-ident normal,only>]+ && only?");
        // One or more track sizes, each matched against TRACK_SIZE.
        SPECS.put("grid-auto-columns", "[" + TRACK_SIZE + "]+");
        SPECS.put("grid-auto-rows", "[" + TRACK_SIZE + "]+");
        // Runs before the other tables add their entries, so an entry they put under the same key
        // replaces the one set here, because HashMap.put overwrites.
        keywordProperties();
        // Grammars contributed by the other grammar tables.
        GrammarsBox.add(SPECS);
        // Each table writes into the same SPECS map, in this order; a later table overrides an
        // earlier one on a duplicate key.
        GrammarsText.add(SPECS);
        GrammarsMisc.add(SPECS);
        GrammarsShapes.add(SPECS);
        GrammarsAnchor.add(SPECS);
        GrammarsLayout.add(SPECS);
        // background-size and mask-size share one grammar.
        String size = "[[<length-percentage [0,inf]> | auto]{1,2} | cover | contain]#";
        // Put after all table contributions, so these two entries win over any duplicate keys they
        // contain.
        SPECS.put("background-size", size);
        SPECS.put("mask-size", size);
    }

    /** Keyword and simple-value properties. */
    private static void keywordProperties() {
        // Each keyword list is comma-separated, one entry per animation.
        SPECS.put("animation-direction", "[normal | reverse | alternate | alternate-reverse]#");
        SPECS.put("animation-fill-mode", "[none | forwards | backwards | both]#");
        SPECS.put("animation-play-state", "[running | paused]#");
        SPECS.put("animation-composition", "[replace | add | accumulate]#");
        // Fractional counts are allowed; negative numbers are not.
        SPECS.put("animation-iteration-count", "[infinite | <number [0,inf]>]#");

        SPECS.put("column-gap", "normal | <length-percentage [0,inf]>");
        SPECS.put("row-gap", "normal | <length-percentage [0,inf]>");
        SPECS.put("isolation", "auto | isolate");
        SPECS.put("mix-blend-mode",
                "normal | multiply | screen | overlay | darken | lighten | color-dodge | color-burn"
                + " | hard-light | soft-light | difference | exclusion | hue | saturation | color | luminosity"
                + " | plus-darker | plus-lighter");
        SPECS.put("background-blend-mode", "[" + BLEND + "]#");

        SPECS.put("background-attachment", "[scroll | fixed | local]#");
        // A box keyword and text can appear together, in any order, in each comma-separated layer.
        SPECS.put("background-clip", "[[content-box | padding-box | border-box | border-area] || text | -webkit-text]#");
        SPECS.put("background-origin", "[content-box | padding-box | border-box]#");
        SPECS.put("background-repeat", "[" + REPEAT_STYLE + "]#");

        SPECS.put("box-decoration-break", "slice | clone");

        // break-after takes the same values as break-before.
        SPECS.put("break-before",
                "auto | avoid | always | all | avoid-page | page | left | right | recto | verso"
                + " | avoid-column | column | avoid-region | region");
        // Reads the string that was just stored, so it must run after the break-before put;
        // otherwise get would return null and `of` would report no grammar for break-after.
        SPECS.put("break-after", SPECS.get("break-before"));
        SPECS.put("break-inside", "auto | avoid | avoid-page | avoid-column | avoid-region");

        SPECS.put("content-visibility", "visible | auto | hidden");
        SPECS.put("text-align-last", "auto | start | end | left | right | center | justify | match-parent");

        // Must be a positive integer; 0 is rejected.
        SPECS.put("orphans", "<integer [1,inf]>");
        SPECS.put("widows", "<integer [1,inf]>");
    }

    /**
     * The compiled grammar for a property, or {@code null} for properties without a grammar.
     */
    static Grammar of(String property) {
        // Fast path for a cached entry; two threads missing at the same time may both compile the
        // spec, and the later put replaces the earlier one.
        Grammar g = COMPILED.get(property);
        // The NONE sentinel turns back into null for callers.
        if (g != null) return g == NONE ? null : g;
        String spec = SPECS.get(property);
        // A property absent from SPECS caches NONE, so later lookups skip the SPECS map as well.
        g = spec == null ? NONE : Grammar.compile(spec);
        COMPILED.put(property, g);
        return g == NONE ? null : g;
    }

    /**
     * The keywords of a property's grammar; empty for a property without a grammar.
     */
    static Set<String> keywords(String property) {
        // Goes through `of`, so this also triggers compilation and caching on the first call.
        Grammar g = of(property);
        return g == null ? Set.of() : g.keywords;
    }

    /** Grammar type {@code <image>}: a url or an image function. */
    private static int image(Grammar.Run run, List<CssValue.Node> t, int p) {
        // The return value is the index just past the consumed token, or -1 for no match; running
        // out of tokens is also a non-match.
        if (p >= t.size()) return -1;
        CssValue.Node n = t.get(p);
        // A url token always matches; a function token matches only if imageFunction accepts its
        // arguments; every other token kind fails.
        return n.kind() == CssValue.Kind.URL
                        || (n.kind() == CssValue.Kind.FUNCTION && imageFunction(run, n))
                ? p + 1
                : -1;
    }

    /**
     * Matches an image function's arguments against its own grammar; functions without a
     * grammar here are accepted.
     */
    private static boolean imageFunction(Grammar.Run run, CssValue.Node fn) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so names compare
        // the same on every system.
        String name = fn.text().toLowerCase(Locale.ROOT);
        // Strips the 10-character prefix, so "repeating-radial-gradient" is looked up as
        // "radial-gradient".
        if (name.startsWith("repeating-")) name = name.substring(10);
        String spec = GRADIENTS.get(name);
        // An unlisted function name short-circuits to true without compiling anything.
        return spec == null || gradient(name, spec).matches(run, fn.children());
    }

    /**
     * Grammar type {@code <palette>}: {@code normal}, {@code light}, {@code dark}, a
     * {@code --}-prefixed ident, or a palette-mix() call.
     */
    private static int palette(Grammar.Run run, List<CssValue.Node> t, int p) {
        // Consumes exactly one token, like image, returning the next index or -1.
        if (p >= t.size()) return -1;
        CssValue.Node n = t.get(p);
        // Ident comparison ignores case; any name starting with "--", such as "--brand", is
        // accepted as a custom palette.
        if (n.kind() == CssValue.Kind.IDENT) {
            String text = n.text().toLowerCase(Locale.ROOT);
            return (text.equals("normal") || text.equals("light") || text.equals("dark")
                            || text.startsWith("--"))
                    ? p + 1 : -1;
        }
        // Functions other than palette-mix are rejected, so this path is not the same as image's
        // acceptance of unlisted functions.
        boolean mix = n.kind() == CssValue.Kind.FUNCTION
                && n.text().equalsIgnoreCase("palette-mix");
        // The call's argument nodes must match PALETTE_MIX completely, for example "in oklch, --a
        // 30%, dark".
        return mix && gradient("palette-mix", PALETTE_MIX).matches(run, n.children())
                ? p + 1 : -1;
    }

    /** The function-level grammar for {@code name}, compiled once and cached as {@code <name>}. */
    private static Grammar gradient(String name, String spec) {
        // The angle-bracketed key shares COMPILED with property entries; computeIfAbsent compiles
        // each key once, and repeating variants reuse their base name's entry.
        return COMPILED.computeIfAbsent("<" + name + ">", k -> Grammar.compile(spec));
    }
}
