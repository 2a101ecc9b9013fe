/*
 * Turns the text of a CSS declaration into a normalized serialization. write trims the text,
 * returns it as is when it holds a variable reference, and parses it with CssValue. It then either
 * hands comma-separated layers to a property-specific reshaper (shadows, positions, repeat pairs,
 * anchor text, ordered keywords) or walks the nodes generically through list, node, function and
 * ident. A Ctx record goes with every call and carries the property, the case rule for names, the
 * lone-zero rule, the optional Style for computed values and the percent-as-number switch. Nested
 * calls narrow it with plain or inside. The unit and quote helpers are also open to the other text
 * writers in the package.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serialization of declared values. Writes the value's nodes with keywords lowercased
 * and function bodies normalized; property-specific reshapes (positions, repeats, shadows,
 * anchoring, ordered-keyword lists) are handled separately.
 */
final class ValueWriter {

    private ValueWriter() {
    }

    /**
     * Identifiers that are lowercased even where the context keeps the case of names.
     */
    private static final Set<String> KEYWORDS = Set.of(
            "none", "auto", "normal", "all", "inherit", "initial", "unset", "revert", "revert-layer", "min-content", "max-content", "fit-content",
            "subgrid", "masonry", "span", "dense", "row", "column", "contents", "scroll-position", "open-quote", "close-quote", "no-open-quote", "no-close-quote",
            "light", "dark", "from-font", "currentcolor", "disc", "circle", "square", "decimal");
    /**
     * Functions whose arguments keep the case of identifiers, through Ctx.inside.
     */
    private static final Set<String> NAMED = Set.of(
            "counter", "counters", "attr", "var", "env", "symbols", "string", "element",
            "target-counter", "target-counters", "target-text");
    /**
     * Each list entry is one rank; alternatives within a rank are separated by "|". An all-keyword
     * value is sorted by rank, so text-decoration-line "blink underline" becomes "underline
     * blink".
     */
    private static final Map<String, List<String>> ORDERED = Map.of(
            "text-decoration-line", List.of("underline", "overline", "line-through", "blink"),
            "text-autospace", List.of("ideograph-alpha", "ideograph-numeric", "punctuation", "insert|replace"),
            "text-transform", List.of("capitalize|uppercase|lowercase", "full-width", "full-size-kana"),
            "position-visibility", List.of("anchor-valid", "anchor-visible", "no-overflow"),
            "color-scheme", List.of("normal|light|dark", "only"),
            "container-type", List.of("normal|size|inline-size", "scroll-state", "anchored"));
    private static final Set<String> ALIGNMENT = Set.of(
            "align-content", "justify-content", "align-items", "justify-items", "align-self", "justify-self");
    private static final Set<String> FAMILIES = Set.of(
            "serif", "sans-serif", "monospace", "cursive", "fantasy",
            "system-ui", "ui-serif", "ui-sans-serif", "ui-monospace", "ui-rounded", "emoji", "math", "fangsong");
    /**
     * These are reshaped per axis only when a Style is given; declared values fall through to the
     * generic writer.
     */
    private static final Set<String> POSITION_AXES = Set.of("background-position-x", "background-position-y");
    private static final Set<String> POSITIONS = Set.of(
            "object-position", "perspective-origin", "mask-position", "transform-origin",
            "offset-anchor", "offset-position", "background-position");
    /**
     * With a Style, percentages in these properties print as fractions, so 50% becomes the number
     * for 0.5.
     */
    private static final Set<String> PERCENT_AS_NUMBER = Set.of(
            "opacity", "fill-opacity", "stroke-opacity", "flood-opacity",
            "stop-opacity", "shape-image-threshold", "scale");
    /**
     * The argument written into an empty filter call when a Style is given, so "blur()" computes
     * to "blur(0px)".
     */
    private static final Map<String, String> FILTERS = Map.of(
            "blur", "0px", "hue-rotate", "0deg", "brightness", "1", "contrast", "1",
            "grayscale", "1", "invert", "1", "opacity", "1", "saturate", "1", "sepia", "1");

    /** Serialization context: the property, whether names keep case, whether a lone zero prints as {@code 0px}, the optional resolution style, and whether percentages print as numbers. */
    record Ctx(String prop, boolean names, boolean zeroLength, Style style, boolean numbers) {

        /**
         * Switching names on only when the function asks for it means an outer case-keeping
         * context is never downgraded; the lone-zero rule is always dropped inside functions.
         */
        Ctx inside(boolean keepNames) {
            return keepNames && !names ? new Ctx(prop, true, false, style, numbers) : new Ctx(prop, names, false, style, numbers);
        }

        /**
         * Drops the property, the name rule, the lone-zero rule and the percent switch, and keeps
         * only the Style, so component text gets no property-specific treatment.
         */
        Ctx plain() {
            return new Ctx("", false, false, style, false);
        }

        /**
         * A Style is what separates the computed form from the declared one throughout the writer.
         */
        boolean resolved() {
            return style != null;
        }
    }

    /**
     * The context with no property and no Style, giving plain declared spelling.
     */
    static final Ctx DECLARED = new Ctx("", false, false, null, false);

    /** The declared form of a value, or the text unchanged when a variable reference hides its shape. */
    static String write(String prop, String text) {
        return write(prop, text, null);
    }

    /** The computed form of a value — declared shape, resolved and absolutized with {@code style} when given. */
    static String write(String prop, String text, Style style) {
        var t = text.trim();
        if (t.isEmpty())
            return t;
        if (Vars.hasRef(t.toLowerCase(Locale.ROOT)))
            return t;
        var p = Properties.get(prop);
        // A lone unitless zero becomes 0px only for length-animated properties; line-height is
        // excluded because a bare number there is not a length.
        var zero = p != null && !prop.equals("line-height")
                && (p.animation() == Property.Animation.LENGTH
                || p.animation() == Property.Animation.LENGTHS && Components.zeroIsLength(prop));
        var nodes = CssValue.parse(t);
        // font-family is added so family names keep their case, while generic families are still
        // lowercased in ident.
        var names = ComputedValues.KEEP_CASE.contains(prop) || prop.equals("font-family");
        var ctx = new Ctx(prop, names, zero, style, style != null && PERCENT_AS_NUMBER.contains(prop));

        // The order matters: shadow and position properties are reshaped before the generic
        // keyword checks below could see them.
        if (prop.equals("box-shadow") || prop.equals("text-shadow"))
            return shadows(nodes, ctx);
        if (POSITIONS.contains(prop))
            return positions(prop, nodes, ctx);
        if (style != null && POSITION_AXES.contains(prop))
            return axes(nodes, ctx);
        if (prop.equals("background-repeat") || prop.equals("mask-repeat"))
            return repeats(nodes);

        // position-area is reshaped by AnchorText only when every node is an identifier; other
        // forms go to the generic writer.
        if (prop.equals("position-area") && nodes.stream().allMatch(n -> n.kind() == CssValue.Kind.IDENT))
            return AnchorText.area(t, style != null);
        if (prop.equals("position-try-fallbacks") && nodes.stream().noneMatch(n -> n.kind() == CssValue.Kind.FUNCTION))
            return AnchorText.fallbacks(t);

        if (ORDERED.containsKey(prop) && nodes.stream().allMatch(n -> n.kind() == CssValue.Kind.IDENT))
            return ordered(nodes, ORDERED.get(prop));

        // "first baseline" is 14 characters, so "first baseline" becomes "baseline" and any
        // following words are kept.
        if (ALIGNMENT.contains(prop) && t.regionMatches(true, 0, "first baseline", 0, 14))
            t = "baseline" + t.substring(14);

        // The text is parsed again because t may have been rewritten just above; top is true so
        // that a lone zero can become 0px.
        return list(CssValue.parse(t), ctx, true);
    }

    /**
     * The loop runs one past the end so the last layer is flushed without a trailing comma. For a
     * three-value transform-origin the first two nodes form the position and the third is the z
     * offset, so "left top 10px" is written as the position of "left top" plus " 10px".
     */
    private static String positions(String prop, List<CssValue.Node> nodes, Ctx ctx) {
        List<String> out = new ArrayList<>();
        List<CssValue.Node> layer = new ArrayList<>();
        for (var i = 0; i <= nodes.size(); i++) {
            if (i < nodes.size() && nodes.get(i).kind() != CssValue.Kind.COMMA) {
                layer.add(nodes.get(i));
                continue;
            }
            var z = prop.equals("transform-origin") && layer.size() == 3;
            var xy = PositionText.write(z ? layer.subList(0, 2) : layer, ctx);
            out.add(z ? xy + " " + join(layer.subList(2, 3), ctx) : xy);
            layer.clear();
        }
        return String.join(", ", out);
    }

    /**
     * Splits the value at commas like positions and formats each layer as one axis through
     * PositionText.axis.
     */
    private static String axes(List<CssValue.Node> nodes, Ctx ctx) {
        List<String> out = new ArrayList<>();
        List<CssValue.Node> layer = new ArrayList<>();
        for (var i = 0; i <= nodes.size(); i++) {
            if (i < nodes.size() && nodes.get(i).kind() != CssValue.Kind.COMMA) {
                layer.add(nodes.get(i));
                continue;
            }
            out.add(PositionText.axis(layer, ctx));
            layer.clear();
        }
        return String.join(", ", out);
    }

    /**
     * Each layer is lowercased and collapsed to its shortest form: "space space" becomes "space",
     * "repeat no-repeat" becomes "repeat-x", "no-repeat repeat" becomes "repeat-y", and a single
     * word is kept because b defaults to a.
     */
    private static String repeats(List<CssValue.Node> nodes) {
        List<String> out = new ArrayList<>();
        List<String> layer = new ArrayList<>();
        for (var i = 0; i <= nodes.size(); i++) {
            if (i < nodes.size() && nodes.get(i).kind() != CssValue.Kind.COMMA) {
                layer.add(nodes.get(i).text().toLowerCase(Locale.ROOT));
                continue;
            }
            var a = layer.get(0);
            var b = layer.size() > 1 ? layer.get(1) : a;
            out.add(a.equals(b) ? a
                    : a.equals("repeat") && b.equals("no-repeat") ? "repeat-x"
                    : a.equals("no-repeat") && b.equals("repeat") ? "repeat-y"
                    : a + " " + b);
            layer.clear();
        }
        return String.join(", ", out);
    }

    private static String ordered(List<CssValue.Node> nodes, List<String> order) {
        List<String> words = new ArrayList<>();
        for (var n : nodes)
            words.add(n.text().toLowerCase(Locale.ROOT));
        // List.sort is stable, so words of equal rank keep their written order.
        words.sort((a, b) -> Integer.compare(rank(a, order), rank(b, order)));
        return String.join(" ", words);
    }

    /**
     * Wrapping both sides in pipes matches whole alternatives only: "insert" is found in
     * "|insert|replace|" but "in" is not. Unknown words get rank 0 and sort with the first group.
     */
    private static int rank(String word, List<String> order) {
        for (var i = 0; i < order.size(); i++)
            if (("|" + order.get(i) + "|").contains("|" + word + "|"))
                return i;
        return 0;
    }

    private static String shadows(List<CssValue.Node> nodes, Ctx ctx) {
        List<String> out = new ArrayList<>();
        List<CssValue.Node> layer = new ArrayList<>();
        for (var i = 0; i <= nodes.size(); i++) {
            if (i < nodes.size() && nodes.get(i).kind() != CssValue.Kind.COMMA) {
                layer.add(nodes.get(i));
                continue;
            }
            // box-shadow has up to four length slots (offsets, blur, spread) and text-shadow
            // three; this count bounds the padding done in shadow.
            out.add(shadow(layer, ctx, ctx.prop.equals("box-shadow") ? 4 : 3));
            layer.clear();
        }
        return String.join(", ", out);
    }

    // unitless zero lengths become 0px; with a resolution style the color defaults to the current
    // color and omitted length slots are filled with 0px
    private static String shadow(List<CssValue.Node> layer, Ctx outer, int lengths) {
        // Each node is classed as the inset keyword, a length (number, dimension or math function)
        // or otherwise the color, where a later color replaces an earlier one. The output order is
        // always color, lengths, inset, so "inset 2px 3px red" becomes "red 2px 3px inset", and
        // with a Style "2px 3px" becomes the current color plus "2px 3px 0px" for text-shadow.
        var ctx = outer.plain();
        String color = null;
        String inset = null;
        List<String> sizes = new ArrayList<>();
        for (var n : layer) {
            var length = n.kind() == CssValue.Kind.NUMBER || n.kind() == CssValue.Kind.DIMENSION
                    || n.kind() == CssValue.Kind.FUNCTION && CalcText.isMath(n.text());
            if (n.kind() == CssValue.Kind.IDENT && n.text().equalsIgnoreCase("inset"))
                inset = "inset";
            else if (length)
                sizes.add(n.kind() == CssValue.Kind.NUMBER && number(n.text()).equals("0") ? "0px" : node(n, ctx, false));
            else
                color = node(n, ctx, false);
        }
        if (ctx.resolved()) {
            if (color == null)
                color = ColorText.current(ctx);
            while (sizes.size() < lengths)
                sizes.add("0px");
        }
        List<String> parts = new ArrayList<>();
        if (color != null)
            parts.add(color);
        parts.addAll(sizes);
        if (inset != null)
            parts.add(inset);
        return String.join(" ", parts);
    }

    /** One node in the context's form, outside whole-value list framing. */
    static String component(CssValue.Node n, Ctx ctx) {
        // Passing alone as false means a lone zero never becomes 0px here.
        return node(n, ctx.plain(), false);
    }

    /** The nodes in the context's form, single-spaced, outside whole-value list framing. */
    static String join(List<CssValue.Node> nodes, Ctx ctx) {
        return list(nodes, ctx.plain(), false);
    }

    /** The serialized spelling of a unit. */
    static String unit(String unit) {
        // Every unit is lowercased except Q, so "PX" gives "px" and "q" gives "Q".
        var lower = unit.toLowerCase(Locale.ROOT);
        return lower.equals("q") ? "Q" : lower;
    }

    /**
     * A comma is appended with no space before it, and the next node then gets a space because the
     * buffer is not empty, which yields "a, b". The 0px rule applies only to a single top-level
     * node.
     */
    private static String list(List<CssValue.Node> nodes, Ctx ctx, boolean top) {
        var out = new StringBuilder();
        var alone = nodes.size() == 1;
        for (var n : nodes) {
            if (n.kind() == CssValue.Kind.COMMA) {
                out.append(',');
                continue;
            }
            if (out.length() > 0)
                out.append(' ');
            out.append(node(n, ctx, top && alone));
        }
        return out.toString();
    }

    private static String node(CssValue.Node n, Ctx ctx, boolean alone) {
        return switch (n.kind()) {
            case IDENT -> ident(n.text(), ctx);
            case NUMBER -> {
                // With zeroLength, a margin of "0" gives "0px", but the 0 inside "0 1px" stays "0"
                // because alone is false there.
                var num = number(n.text());
                yield ctx.zeroLength && alone && num.equals("0") ? "0px" : num;
            }
            // With a Style, dimensions are resolved to absolute values by Resolved; without one,
            // only the number and unit spelling are normalized.
            case DIMENSION -> ctx.resolved()
                    ? Resolved.dimension(Double.parseDouble(n.text()), n.unit(), ctx.style)
                    : number(n.text()) + unit(n.unit());
            case PERCENT -> ctx.numbers() ? ComputedValues.number(Double.parseDouble(n.text()) / 100) : number(n.text()) + "%";
            case STRING -> quote(n.text());
            case URL -> "url(" + quote(n.text()) + ")";
            case HASH -> {
                var color = ColorText.write(n, ctx);
                // Falls back to the source text when ColorText does not accept the hash.
                yield color != null ? color : n.src();
            }
            // The opener in the node text selects its matching closer; any opener other than "("
            // or "[" is closed with "}".
            case BLOCK -> n.text() + list(n.children(), ctx, false)
                    + (n.text().equals("(") ? ")" : n.text().equals("[") ? "]" : "}");
            case FUNCTION -> function(n, ctx);
            default -> n.text();
        };
    }

    private static String function(CssValue.Node n, Ctx ctx) {
        var name = n.text().toLowerCase(Locale.ROOT);
        // Math functions, shapes, gradients and color functions are written by their own writers.
        // A null result falls through to the generic handling below, which is therefore the only
        // way a color function reaches the color() and rgba/hsla cases further down.
        var special = CalcText.isMath(name) ? CalcText.write(n, ctx) : switch (name) {
            case "circle", "ellipse", "polygon" -> ShapeText.write(n, ctx);
            case "cross-fade" -> GradientText.crossFade(n, ctx);
            case "attr", "var", "env" -> n.src();
            case "rgb", "rgba", "hsl", "hsla", "hwb", "lab", "lch", "oklab", "oklch", "color", "color-mix", "alpha" -> ColorText.write(n, ctx);
            default -> name.endsWith("-gradient") ? GradientText.write(n, ctx) : null;
        };
        if (special != null)
            return special;
        // An empty call with literal "()" keeps its empty parentheses unless a Style supplies the
        // default filter argument.
        if (n.children().isEmpty() && n.src().endsWith("()"))
            return ctx.resolved() && FILTERS.containsKey(name) ? name + "(" + FILTERS.get(name) + ")" : name + "()";
        if (name.equals("drop-shadow"))
            return "drop-shadow(" + shadow(n.children(), ctx, 3) + ")";
        if (name.equals("color") && !n.children().isEmpty())
            return "color(" + list(xyzNamed(n.children()), ctx, false) + ")";

        // rgba and hsla with arguments are written with their three-letter names, e.g. "rgba("
        // becomes "rgb(".
        var legacyAlias = (name.equals("rgba") || name.equals("hsla")) && !n.children().isEmpty();
        var shown = legacyAlias ? name.substring(0, 3) : name;
        // Under a Style, filter arguments turn percentages into numbers, so brightness(50%)
        // computes to brightness(0.5).
        var inner = ctx.resolved() && FILTERS.containsKey(name) ? new Ctx(ctx.prop, false, false, ctx.style, true) : ctx;
        return shown + "(" + list(n.children(), inner.inside(NAMED.contains(name)), false) + ")";
    }

    /** Replaces the {@code xyz} color space keyword with {@code xyz-d65}. */
    private static List<CssValue.Node> xyzNamed(List<CssValue.Node> nodes) {
        List<CssValue.Node> out = new ArrayList<>();
        for (var k : nodes) {
            var xyz = k.kind() == CssValue.Kind.IDENT && k.text().equalsIgnoreCase("xyz");
            // The replacement node is an IDENT whose text and source are both "xyz-d65", so it
            // serializes as that keyword.
            out.add(xyz ? new CssValue.Node(CssValue.Kind.IDENT, "xyz-d65", null, List.of(), "xyz-d65") : k);
        }
        return out;
    }

    private static String ident(String text, Ctx ctx) {
        // Custom identifiers starting with "--" and escaped identifiers are returned unchanged,
        // because lowercasing could change what they mean.
        if (text.startsWith("--") || text.indexOf('\\') >= 0)
            return text;
        var lower = text.toLowerCase(Locale.ROOT);
        // Color keywords are resolved to a color only in computed form and only where names keep
        // no case, so a family name is never read as a color.
        if (ctx.resolved() && !ctx.names) {
            var color = ColorText.keyword(lower, ctx);
            if (color != null)
                return color;
        }
        // Where names keep their case, only known keywords are lowercased: font-family "Arial"
        // stays "Arial", while "SERIF" becomes "serif".
        if (!ctx.names || KEYWORDS.contains(lower) || Grammars.keywords(ctx.prop).contains(lower) || ctx.prop.equals("font-family") && FAMILIES.contains(lower))
            return lower;
        return text;
    }

    private static String number(String text) {
        var v = Double.parseDouble(text);
        // Negative zero also compares equal to 0, so "-0" and "0.0" both print as "0".
        return v == 0 ? "0" : ComputedValues.number(v);
    }

    /**
     * Double quotes and backslashes get a backslash, and control characters and DEL become a hex
     * escape followed by a space, so a newline is written as "\a ".
     */
    static String quote(String s) {
        var out = new StringBuilder("\"");
        for (var i = 0; i < s.length(); i++) {
            var c = s.charAt(i);
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20 || c == 0x7f)
                out.append('\\').append(Integer.toHexString(c)).append(' ');
            else
                out.append(c);
        }
        return out.append('"').toString();
    }
}
