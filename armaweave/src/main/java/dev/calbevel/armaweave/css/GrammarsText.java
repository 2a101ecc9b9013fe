/*
 * Registers value grammars in a caller-supplied name-to-grammar map for font, text decoration,
 * spacing, emphasis, list and counter properties, plus shadows, cursor, clip and baseline
 * alignment. add runs five private groups and then writes the remaining entries directly, each
 * through Map.put. Shared fragments are kept in static strings and spliced in by concatenation, so
 * one edit reaches every property that uses them.
 */
package dev.calbevel.armaweave.css;

import java.util.Map;

/**
 * Grammar table for font, text-*, box/text shadows, cursor, clip, alignment-baseline,
 * emphasis and list/counter properties.
 */
final class GrammarsText {

    private static final String LP = "<length-percentage>";
    /**
     * One shadow item is an optional color plus two lengths and an optional non-negative blur, in
     * either order, e.g. "red 1px 2px 3px". It is used only for text-shadow, since box-shadow
     * spells out its own grammar with spread and inset.
     */
    private static final String SHADOW = "<color>? && [<length>{2} <length [0,inf]>?]";
    /**
     * Ends the cursor grammar as its one mandatory fallback keyword.
     */
    private static final String CURSORS =
            "auto | default | none | context-menu | help | pointer | progress | wait | "
                    + "cell | crosshair | text | vertical-text | alias | copy | move | no-drop | not-allowed | "
                    + "grab | grabbing | e-resize | n-resize | ne-resize | nw-resize | s-resize | se-resize | "
                    + "sw-resize | w-resize | ew-resize | ns-resize | nesw-resize | nwse-resize | col-resize | "
                    + "row-resize | all-scroll | zoom-in | zoom-out";
    /**
     * Shared by all three counter properties, but the reversed() branch in counter-reset writes
     * the same token out literally, so an edit to this constant does not reach that branch.
     */
    private static final String COUNTER_ITEM = "<custom-ident none>";
    /**
     * Fills both rect() forms: four sides separated by commas (#{4}), e.g. rect(1px, auto, 2px,
     * auto), or four sides separated by spaces ({4}), e.g. rect(1px auto 2px auto).
     */
    private static final String CLIP_SIDE = "[<length> | auto]";

    private GrammarsText() {
    }

    static void add(final Map<String, String> specs) {
        fonts(specs);
        decoration(specs);
        spacing(specs);
        emphasis(specs);
        lists(specs);

        specs.put("text-shadow", "none | [" + SHADOW + "]#");
        // Adds an optional spread length after the blur and an optional inset keyword placed
        // anywhere, e.g. "inset 0 0 4px 2px black".
        specs.put("box-shadow", "none | [<color>? && [<length>{2} [<length [0,inf]> <length>?]?] && inset?]#");
        // Takes zero or more image entries, each optionally followed by two hotspot numbers and a
        // comma, and always ends in one keyword, e.g. "<image> 4 4, pointer".
        specs.put("cursor", "[[<cursor-image> [<number> <number>]?] ,]* [" + CURSORS + "]");
        specs.put("clip", "auto | rect(" + CLIP_SIDE + "#{4}) | rect(" + CLIP_SIDE + "{4})");
        specs.put("vertical-align", "baseline | sub | super | text-top | text-bottom | middle | top | bottom | "
                + "-webkit-baseline-middle | " + LP);
        specs.put("baseline-shift", "sub | super | top | center | bottom | " + LP);
        specs.put("alignment-baseline", "baseline | alphabetic | ideographic | hanging | mathematical | central | "
                + "middle | text-top | text-bottom | text-before-edge | text-after-edge | top | center | bottom");
        specs.put("dominant-baseline", "auto | text-bottom | alphabetic | ideographic | middle | central | "
                + "mathematical | hanging | text-top | no-change | reset-size | use-script");
    }

    private static void fonts(final Map<String, String> specs) {
        // Numeric weights must lie in [1,1000], so 0 and 1001 fail while 1000 matches.
        specs.put("font-weight", "<number [1,1000]> | normal | bold | bolder | lighter");
        specs.put("font-size", "xx-small | x-small | small | medium | large | x-large | xx-large | xxx-large | "
                + "larger | smaller | math | <length-percentage [0,inf]>");
        specs.put("line-height", "normal | <number [0,inf]> | <length-percentage [0,inf]>");
        // An angle or zero may follow oblique only, as in "oblique 10deg".
        specs.put("font-style", "normal | italic | left | right | oblique [<angle> | <zero>]?");
    }

    private static void decoration(final Map<String, String> specs) {
        specs.put("text-decoration-line", "none | [underline || overline || line-through || blink] | "
                + "spelling-error | grammar-error");
        specs.put("text-decoration-style", "solid | double | dotted | dashed | wavy");
        specs.put("text-decoration-skip-spaces", "none | all | [start || end]");
        specs.put("text-decoration-skip-ink", "auto | none | all");
        specs.put("text-underline-position", "auto | [from-font | under] || [left | right]");
        specs.put("text-decoration-thickness", "auto | from-font | " + LP);
        specs.put("text-decoration-inset", "auto | " + LP + "{1,2}");
        specs.put("text-underline-offset", "auto | " + LP);
    }

    private static void spacing(final Map<String, String> specs) {
        specs.put("letter-spacing", "normal | " + LP);
        specs.put("word-spacing", "normal | " + LP);
        specs.put("text-indent", LP + " && hanging? && each-line?");
        specs.put("tab-size", "<number [0,inf]> | <length [0,inf]>");
        // The digits keyword takes an optional count from 2 to 4, so "digits 3" matches and
        // "digits 5" does not.
        specs.put("text-combine-upright", "none | all | digits <integer [2,4]>?");
        // Takes one to three items, each auto or an integer of at least 1, e.g. "5 auto 2".
        specs.put("hyphenate-limit-chars", "[auto | <integer [1,inf]>]{1,3}");
        specs.put("hyphenate-character", "auto | <string>");
        specs.put("hanging-punctuation", "none | first || [force-end | allow-end] || last");
        specs.put("text-spacing-trim", "normal | space-all | trim-both | trim-all | auto | "
                + "[trim-start | space-start | space-first] || [trim-adjacent | space-adjacent] || "
                + "[trim-end | space-end | allow-end]");
        specs.put("text-fit", "none | [grow | shrink] [consistent | per-line | per-line-all]? <percentage>?");
        specs.put("text-autospace", "normal | auto | no-autospace | [ideograph-alpha || ideograph-numeric || "
                + "punctuation] || [insert | replace]");
        // The third alternative pairs a size with drop or raise in either order, while the second
        // takes a size with an optional sink integer.
        specs.put("initial-letter", "normal | <number [1,inf]> <integer [1,inf]>? | <number [1,inf]> && "
                + "[drop | raise]");
        specs.put("initial-letter-align", "auto | border-box | border-box? "
                + "[alphabetic | ideographic | hanging | leading]");
        specs.put("initial-letter-wrap", "none | first | all | grid | " + LP);
        specs.put("text-box-trim", "none | trim-start | trim-end | trim-both");
        specs.put("text-box-edge", "auto | [text | cap | ex | ideographic | ideographic-ink] "
                + "[text | alphabetic | ideographic | ideographic-ink]?");
    }

    private static void emphasis(final Map<String, String> specs) {
        specs.put("text-emphasis-position", "[over | under] && [left | right]?");
        specs.put("text-emphasis-style", "none | [filled | open] || [dot | circle | double-circle | triangle | "
                + "sesame] | <char-string>");
        specs.put("line-clamp", "none | [<integer [1,inf]> || [auto | no-ellipsis | <string>]] | auto && "
                + "[no-ellipsis | <string>]");
        specs.put("-webkit-line-clamp", "none | <integer [1,inf]>");
        specs.put("block-ellipsis", "none | auto | <string>");
        specs.put("max-lines", "none | <integer [1,inf]>");
        specs.put("continue", "auto | discard | collapse | overflow | paginate | fragments | -webkit-discard");
    }

    private static void lists(final Map<String, String> specs) {
        specs.put("list-style-position", "inside | outside");
        specs.put("list-style-type", "<counter-style> | <string> | none");
        // After the keywords, strings must come in open/close pairs, one or more pairs, so an odd
        // count of strings fails.
        specs.put("quotes", "auto | none | match-parent | [<string> <string>]+");
        // Each item is a counter name or reversed(name), with an optional start integer, e.g. "a 1
        // reversed(b)".
        specs.put("counter-reset", "none | [" + COUNTER_ITEM + " <integer>? | reversed(<custom-ident none>) "
                + "<integer>?]+");
        specs.put("counter-set", "none | [" + COUNTER_ITEM + " <integer>?]+");
        specs.put("counter-increment", "none | [" + COUNTER_ITEM + " <integer>?]+");
        specs.put("animation-name", "[none | <custom-ident> | <nonempty-string>]#");
    }
}
