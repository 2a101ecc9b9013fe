/*
 * Holds the named sub-grammars that compiled grammar strings may reference as <name>. When the
 * grammar compiler meets a reference, it asks of(name) first and, on a hit, compiles the returned
 * string in place; a miss sends the name on to the type lookup. Entries are built in the static
 * initializer by concatenating shared fragments such as LP and RADIUS. Entries may reference each
 * other, for example basic-shape uses position and fill-rule, and each reference is expanded when
 * the including grammar is compiled. The map is filled only during class initialization and is
 * read afterwards.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Map;

/**
 * The CSS grammar macro table: {@code <name>} references in grammar
 * strings map to other grammar strings, substituted recursively.
 */
final class GrammarMacros {

    private GrammarMacros() {}

    /**
     * Keys are the names exactly as written between '<' and the first space or '>'.
     */
    private static final Map<String, String> SPECS = new HashMap<>();

    static final String LP = "<length-percentage>";
    /**
     * The text after the space inside the brackets is the argument string passed with the name to
     * the type lookup.
     */
    static final String LP0 = "<length-percentage [0,inf]>";
    static final String VISUAL_BOX = "content-box | padding-box | border-box";
    static final String SHAPE_BOX = "content-box | padding-box | border-box | margin-box";
    /**
     * Built on SHAPE_BOX, so the margin-box list is shared rather than repeated.
     */
    static final String GEOMETRY_BOX = SHAPE_BOX + " | fill-box | stroke-box | view-box";
    static final String COORD_BOX = "content-box | padding-box | border-box | fill-box | stroke-box | view-box";

    /**
     * One to four radii, then optionally '/' and one to four more; the slash compiles to a literal
     * token inside the optional group.
     */
    private static final String RADIUS =
        LP0 + "{1,4} [/ " + LP0 + "{1,4}]?";
    private static final String EXTENT =
        "closest-corner | closest-side | farthest-corner | farthest-side";

    private static final String CONTROL = "<position> [from [start | end | origin]]?";
    /**
     * One shape() command, an alternation of keyword-led forms; basic-shape applies # to it, so
     * commands are comma-separated.
     */
    private static final String COMMANDS = "[[move | line] [to <position> | by " + LP + " " + LP + "] "
        + "| close "
        + "| hline [to [" + LP + " | left | center | right | x-start | x-end] | by " + LP + "] "
        + "| vline [to [" + LP + " | top | center | bottom | y-start | y-end] | by " + LP + "] "
        + "| curve [to <position> with " + CONTROL + " [/ " + CONTROL + "]? "
        + "| by " + LP + " " + LP + " with " + CONTROL + " [/ " + CONTROL + "]?] "
        + "| smooth [to <position> [with " + CONTROL + "]? | by " + LP + " " + LP + " [with " + CONTROL + "]?] "
        + "| arc [to <position> | by " + LP + " " + LP + "] of "
        + LP + "{1,2} [[cw | ccw] || [small | large] || [rotate <angle>]]?]";

    static {
        // Three alternatives: a keyword pair in any order such as "top left", a horizontal part
        // with optional vertical part such as "center 20%", or keyword-offset pairs in any order
        // such as "left 10px top 5px".
        SPECS.put("position",
            "[[left | center | right] || [top | center | bottom] "
                + "| [left | center | right | " + LP + "] [top | center | bottom | " + LP + "]? "
                + "| [[left | right] " + LP + "] && [[top | bottom] " + LP + "]]");

        SPECS.put("fill-rule", "nonzero | evenodd");

        // Each function head marks the compiled grammar case-sensitive; "<number>#{6}" means
        // exactly six comma-separated numbers, and " , " in translate3d is a literal comma token.
        SPECS.put("transform-function",
            "[matrix(<number>#{6}) | matrix3d(<number>#{16}) "
                + "| translate(" + LP + " [, " + LP + "]?) "
                + "| translateX(" + LP + ") | translateY(" + LP + ") | translateZ(<length>) "
                + "| translate3d(" + LP + " , " + LP + " , <length>) "
                + "| scale([<number> | <percentage>] [, [<number> | <percentage>]]?) "
                + "| scaleX([<number> | <percentage>]) | scaleY([<number> | <percentage>]) "
                + "| scaleZ([<number> | <percentage>]) "
                + "| scale3d([<number> | <percentage>] , [<number> | <percentage>] , [<number> | <percentage>]) "
                + "| rotate([<angle> | <zero>]) | rotateX([<angle> | <zero>]) | rotateY([<angle> | <zero>]) | rotateZ([<angle> | <zero>]) "
                + "| rotate3d(<number> , <number> , <number> , [<angle> | <zero>]) "
                + "| skew([<angle> | <zero>] [, [<angle> | <zero>]]?) | skewX([<angle> | <zero>]) | skewY([<angle> | <zero>]) "
                + "| perspective([<length [0,inf]> | none])]");

        // polygon's trailing "[LP LP]#" is a comma-separated list of point pairs, and rect's "{4}"
        // means exactly four offsets.
        SPECS.put("basic-shape",
            "[inset(" + LP + "{1,4} [round " + RADIUS + "]?) "
                + "| circle([" + EXTENT + " | " + LP0 + "]? [at <position>]?) "
                + "| ellipse([[" + EXTENT + " | " + LP0 + "]{1,2}]? [at <position>]?) "
                + "| polygon([[<fill-rule> [round <length>]? | round <length>] ,]? [" + LP + " " + LP + "]#) "
                + "| path([<fill-rule> ,]? <string>) "
                + "| rect([" + LP + " | auto]{4} [round " + RADIUS + "]?) "
                + "| xywh(" + LP + "{2} " + LP0 + "{2} [round " + RADIUS + "]?) "
                + "| shape([<fill-rule>]? from <position> , " + COMMANDS + "#)]");

        // Juxtaposition binds tighter than |, so the optional fallback applies only after a url.
        SPECS.put("paint", "none | <color> | <url> [none | <color>]? | context-fill | context-stroke");

        // Plain keyword lists; when compiled, their alternatives merge into a single word matcher.
        SPECS.put("area-x", "left | center | right | span-left | span-right "
            + "| x-start | x-end | span-x-start | span-x-end "
            + "| self-x-start | self-x-end | span-self-x-start | span-self-x-end | span-all");
        SPECS.put("area-y", "top | center | bottom | span-top | span-bottom "
            + "| y-start | y-end | span-y-start | span-y-end "
            + "| self-y-start | self-y-end | span-self-y-start | span-self-y-end | span-all");
        // The area-x and area-y references are inlined when this entry is compiled; the other
        // branches are keyword groups combined with ||.
        SPECS.put("position-area",
            "[[<area-x>] || [<area-y>]] "
                + "| [[block-start | center | block-end | span-block-start | span-block-end | span-all] "
                + "|| [inline-start | center | inline-end | span-inline-start | span-inline-end | span-all]] "
                + "| [[self-block-start | center | self-block-end | span-self-block-start | span-self-block-end | span-all] "
                + "|| [self-inline-start | center | self-inline-end | span-self-inline-start | span-self-inline-end | span-all]] "
                + "| [start | center | end | span-start | span-end | span-all]{1,2} "
                + "| [self-start | center | self-end | span-self-start | span-self-end | span-all]{1,2}");

        SPECS.put("timeline-range-name", "cover | contain | entry | exit | entry-crossing | exit-crossing");
        SPECS.put("axis", "block | inline | x | y");
        SPECS.put("view-inset", "[auto | " + LP + "]{1,2}");
        // scroll and view take optional argument lists, so an empty "scroll()" also matches.
        SPECS.put("timeline", "auto | none | <dashed-ident> "
            + "| scroll([[root | nearest | self] || <axis>]?) "
            + "| view([<axis> || <view-inset>]?)");
    }

    /**
     * HashMap.get returns null for an unknown name, which makes the compiler fall through to the
     * type lookup.
     */
    static String of(String name) {
        return SPECS.get(name);
    }
}
