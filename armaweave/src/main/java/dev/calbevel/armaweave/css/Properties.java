/*
 * Builds a fixed catalogue of CSS properties once, at class initialisation, and then answers
 * lookups on it. In the static block, each row() or shorthand() call stages a Row in ROWS. Chained
 * setters then add inheritance, support level, note, spec initial and departure ids. The block
 * turns every Row into a Property keyed by name in registration order, derives the set of
 * inherited names, drops the staging list and builds a separate table from each longhand to the
 * Damage a change of it needs. Legacy prefixed and grid-* names live in their own alias map that
 * canonical() resolves. A name registered twice in either table stops class initialisation with an
 * IllegalStateException.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/// The catalogue: every property the engine reads, with how it inherits, how
/// it animates and how much of the spec it reaches, the legacy aliases, and
/// what a change of each longhand asks the engine to redo.
public final class Properties {

    /// The four sides, in the order `top right bottom left` lists them.
    private static final String[] SIDES = {"top", "right", "bottom", "left"};

    /// The four corners, in the same clockwise order.
    private static final String[] CORNERS = {"top-left", "top-right", "bottom-right", "bottom-left"};

    /**
     * Staging list that row() and shorthand() append to while the static block runs. Field
     * initialisers and the static block run in textual order, so it is already created when the
     * first row() call adds to it. The block reads it twice, to collect the longhands for the all
     * shorthand and to build ALL, and then clears it, so it is empty once initialisation ends.
     */
    private static final List<Row> ROWS = new ArrayList<>();

    /**
     * Every registered property, longhand and shorthand, keyed by its name. It is an unmodifiable
     * view of a LinkedHashMap, so all() iterates in declaration order, from display first to the
     * all shorthand last. Alias names such as -webkit-transform are never keys here; they exist
     * only in ALIASES.
     */
    private static final Map<String, Property> ALL;

    /**
     * Names of the built properties whose Property reports inherited, fixed once ALL is complete
     * and unmodifiable. In practice it holds longhand names only, because no shorthand row is ever
     * chained with inherited().
     */
    private static final Set<String> INHERITED;

    /**
     * Prefixed and old names mapped to the name the catalogue registers. It is built by
     * legacyAliases() during field initialisation, ahead of the static block, and does not depend
     * on ROWS. Every target is a key of ALL and none is itself an alias key, so the single lookup
     * in canonical() always lands on a registered name.
     */
    private static final Map<String, String> ALIASES = legacyAliases();

    /**
     * Assigned last in the static block from damageTable(), which does not look at ALL. Its names
     * are plain strings, so a longhand missing from the lists simply has no entry. Shorthands such
     * as margin are not listed, so damage("margin") gives null.
     */
    private static final Map<String, Damage> DAMAGE;

    static {
        // The first row staged, so display is the first entry in ALL's iteration order. It is
        // discrete, not inherited, and one of the REBUILD entries in the damage table. The departs
        // id string is stored unparsed on the built Property.
        row("display", "inline", Property.Animation.DISCRETE).partial(
                "-webkit-box and -webkit-inline-box are flex containers read with the 2009 "
                        + "box properties (Compat 3.4.5; box-flex-group and box-lines are not read, "
                        + "and a flexible child shrinks by the flex-shrink rule, not by its "
                        + "box-flex alone), -webkit-flex and -webkit-inline-flex are flex and "
                        + "inline-flex; a table's captions lie outside its border and background, "
                        + "and a stray table part, caption or column is wrapped in anonymous boxes "
                        + "by CSS 2 17.2.1 (the table-row-group, row and cell levels); list-item is "
                        + "a block with a marker; contents hands its children to the parent's "
                        + "layout, and on br, wbr, meter, progress, canvas, embed, object, audio, "
                        + "iframe, img, video, frame, frameset, input, textarea, select or math, or "
                        + "an svg root in HTML, it computes to none (Display 3, Appendix B); WPT "
                        + "still fails flow-root list-item (display-flow-root-list-item-001: the "
                        + "outside marker sits at the top of the item, not on the first line inside "
                        + "its child block), contents on a first-letter or details element and on "
                        + "nested svg elements, and 14 of the css-display/run-in tests (run-in "
                        + "follows CSS 2.1 8.2.3; those tests not examined)").departs("D8");
        // A discrete, non-inherited row whose change is a REBUILD entry in the damage table. The
        // four offset rows staged next are LAYOUT entries instead.
        row("position", "static", Property.Animation.DISCRETE).partial("an absolute box's static "
                + "position is the content's start in inline, flex and grid content, or the start "
                + "of its grid area when it names a grid line on that axis (a positioned grid "
                + "container is then its containing block, from line to line; a grid with no "
                + "tracks has its one line at the content edge, and a negative line before the "
                + "explicit grid is auto); justify-self and align-self place it in that rectangle "
                + "or between its insets, safe falling back to the overflow limit rect for end and "
                + "center in grid; the lines of an implicit track or one past the template leave "
                + "that edge on the padding edge; the box of a relatively offset inline moves it "
                + "once, in vertical modes too; WPT still fails the static positions of vertical "
                + "right-to-left columns when an inline containing block is split across columns, "
                + "an absolute box in a vertical-writing flex item (center-002), an absolute box "
                + "whose shrink-to-fit width comes from a child with a percentage height and an "
                + "aspect ratio (align-self-stretch-auto-margins-aspect-ratio), and an inline "
                + "containing block split in a multicol container by a block (in-inline-007b, "
                + "008b); an inline containing block whose first content wraps starts at the "
                + "empty box that ends the line before (CSS 2 10.1); an absolute table of auto "
                + "height is as tall as its rows and is centred by auto margins between top and "
                + "bottom; causes of the vertical ones not examined");
        // One LENGTH row per side in SIDES order, giving the longhands top, right, bottom and left
        // with initial auto. The inset shorthand near the end of the block names these same four
        // rows through sides("%s").
        for (String side : SIDES) row(side, "auto", Property.Animation.LENGTH);
        // The anchor rows down to position-visibility are all discrete and not inherited, and each
        // is a LAYOUT entry in the damage table. Only anchor-scope carries no note, so it keeps
        // FULL support.
        row("anchor-name", "none", Property.Animation.DISCRETE).partial(
                "a list of names; the last box in tree order with a name is its anchor within its anchor-scope; anchor() and anchor-size() work in the four offsets, width and height, with calc() around them");
        row("anchor-scope", "none", Property.Animation.DISCRETE);
        row("position-anchor", "auto", Property.Animation.DISCRETE).partial(
                "auto is the implicit anchor of a popover opened by a popovertarget button and of a ::before or ::after pseudo-element (its originating element), and none elsewhere; normal does the same only with a position-area; match-parent takes the parent element's value");
        row("position-area", "none", Property.Animation.DISCRETE).partial(
                "physical and logical keywords for horizontal left-to-right text; self-* keywords are not read");
        row("position-try-fallbacks", "none", Property.Animation.DISCRETE).partial(
                "flip-block, flip-inline, named @position-try rules (offsets, margins, sizes and position-area) and a position-area; flip-start swaps the offsets, margins, position-area and anchor sizes across the diagonal, in horizontal text; the declarations of the option used are part of the box's computed style");
        row("position-try-order", "normal", Property.Animation.DISCRETE)
                .partial("most-width, most-height, most-block-size and most-inline-size sort the declared position and the fallbacks by the room each leaves");
        row("position-visibility", "anchor-visible", Property.Animation.DISCRETE).partial(
                "anchor-visible (and the legacy anchors-visible) hides the box while its anchor is scrolled out of every scroll container between it and the containing block; no-overflow hides it when no fallback fits; anchor-valid hides it when a reference to its default anchor finds none");
        // Expands to position-try-order then position-try-fallbacks. As a shorthand it has no
        // initial value and no damage entry, so initial("position-try") throws and
        // damage("position-try") gives null.
        shorthand("position-try", List.of("position-try-order", "position-try-fallbacks"));
        // The sizes and minimums start at auto. max-width and max-height are staged in a separate
        // loop only because their initial value is none.
        for (String name : List.of("width", "height", "min-width", "min-height"))
            row(name, "auto", Property.Animation.LENGTH);
        for (String name : List.of("max-width", "max-height"))
            row(name, "none", Property.Animation.LENGTH);
        // Margins and paddings all start at 0. The margin and padding shorthands later name these
        // same rows through sides(), in top, right, bottom, left order.
        for (String side : SIDES) row("margin-" + side, "0", Property.Animation.LENGTH);
        for (String side : SIDES) row("padding-" + side, "0", Property.Animation.LENGTH);
        // The engine stores 3px as the initial width, and spec() keeps medium beside it as the
        // second initial value. The same pair is used for column-rule-width, row-rule-width and
        // outline-width.
        for (String side : SIDES)
            row("border-" + side + "-width", "3px", Property.Animation.LENGTH).spec("medium");
        // Side colours start at currentcolor and animate as COLOR. They are PAINT entries in the
        // damage table, while the side styles and widths are LAYOUT entries.
        for (String side : SIDES)
            row("border-" + side + "-color", "currentcolor", Property.Animation.COLOR);
        for (String side : SIDES)
            row("border-" + side + "-style", "none", Property.Animation.DISCRETE);
        // Each corner gets a radius row here and, in the next loop, a shape row, both named from
        // CORNERS clockwise from top-left, for example border-top-left-radius and
        // corner-top-left-shape. The border-radius, corner and side-corner shorthands are all
        // built from these eight names.
        for (String corner : CORNERS)
            row("border-" + corner + "-radius", "0", Property.Animation.LENGTHS);
        for (String corner : CORNERS)
            row("corner-" + corner + "-shape", "superellipse(1)", Property.Animation.CORNER_SHAPE)
                    .partial("round, bevel, scoop, notch, square, squircle and superellipse(n) "
                            + "draw as backgrounds, borders, outlines, box-shadows (a blur "
                            + "approximated), clips and clip-path and offset-path boxes, all "
                            + "contours of the one shape (Borders 4); the corner shorthand and hit "
                            + "testing are not done");
        // overflow-x and overflow-y share one initial value and one note. Both are REBUILD entries
        // in the damage table. They are set through the overflow shorthand and through the logical
        // shorthands from Shorthands.LOGICAL_SINGLE.
        for (String axis : List.of("overflow-x", "overflow-y"))
            row(axis, "visible", Property.Animation.DISCRETE).note(
                    "clip draws as a clip (overflow-clip-margin applies) and is no scroll "
                            + "container: it forms no formatting context, leaves the automatic "
                            + "minimum size of a flex or grid item and a box's baseline alone, and "
                            + "makes no scroll-marker-group; an axis that clips keeps its overflow "
                            + "out of a scrolling parent's range and the other axis of an overflow: "
                            + "clip box lets it through (Overflow 3); a table is no scroll "
                            + "container: auto and scroll are used as visible (Tables 3, 3.6.1), "
                            + "and hidden beside visible as visible on both axes");
        // A discrete, non-inherited row listed under LAYOUT, so a change asks for layout rather
        // than a rebuild.
        row("field-sizing", "fixed", Property.Animation.DISCRETE).partial(
                "content sizes a text input, textarea or select by its content: the widest line of the value (the placeholder when empty; the selected option for a select), a textarea one line per line of text (wrapped at its width unless nowrap), size, cols and rows ignored; text typed since the last change event is not measured, and the box is still a replaced element for min-content");
        // Flagged inherited, so it is in INHERITED. Its animation kind is VISIBILITY rather than
        // discrete, and it is a LAYOUT entry, unlike opacity below, which is a PAINT entry.
        row("visibility", "visible", Property.Animation.VISIBILITY).inherited();
        row("opacity", "1", Property.Animation.NUMBER);
        // Inherited, starting at black, and a PAINT entry. It animates as DISCRETE even though its
        // note speaks of blending colours, so any blending is not chosen from this kind.
        row("fill", "black", Property.Animation.DISCRETE).inherited().partial(
                "SVG elements only; paint servers are linear and radial gradients and patterns "
                        + "(patternUnits, patternContentUnits, viewBox, patternTransform, the tile and "
                        + "content of an href'd pattern; its content inherits from the pattern's own "
                        + "ancestors; the tile clips whatever its overflow, and a text run is its own "
                        + "bounding box); context-fill and context-stroke are not known; a transition "
                        + "or animation between two colours blends them, any other pair switches");
        // The SVG geometry rows x, y, cx, cy, r, rx and ry all start at 0, are discrete and not
        // inherited, and are each a LAYOUT entry in the damage table.
        for (String g : new String[] {"x", "y", "cx", "cy", "r", "rx", "ry"})
            row(g, "0", Property.Animation.DISCRETE);
        // Inherited and listed under LAYOUT, not PAINT, even though it only reorders painting.
        row("paint-order", "normal", Property.Animation.DISCRETE).inherited().partial(
                "the order of fill and stroke, for SVG shapes and SVG text; markers are not drawn (the engine has no marker-* properties); on HTML text it orders the -webkit-text-stroke against the fill (fill-stroke paint-order-001 passes)");
        // Not inherited, unlike most of the SVG painting rows around it. It is a LAYOUT entry.
        row("vector-effect", "none", Property.Animation.DISCRETE).partial(
                "non-scaling-stroke keeps the stroke width, dashes included, in the svg's CSS pixels whatever the transforms of the shape and the viewBox, and makes transform-box: stroke-box the fill box; WPT svgbox-stroke-box-003 and -004 pass; non-scaling-size, non-rotation and fixed-position are accepted and not applied");
        row("shape-rendering", "auto", Property.Animation.DISCRETE).inherited().partial(
                "crispEdges draws shapes without anti-aliasing (the picture path of an svg: a vector svg drawn by a GPU backend falls back to it); optimizeSpeed, geometricPrecision and auto are hints, drawn as auto");
        // The initial value keeps the mixed-case spelling sRGB as written. The row is inherited
        // and a PAINT entry.
        row("color-interpolation", "sRGB", Property.Animation.DISCRETE).inherited()
                .partial("linearRGB blends the stops of SVG gradients in linear light; auto is "
                        + "sRGB; mask luminance and group compositing ignore it");
        // A discrete, non-inherited LAYOUT entry whose initial value is none.
        row("d", "none", Property.Animation.DISCRETE).partial("path(\"...\") on an SVG <path> "
                + "replaces its d attribute (none draws no path); other elements ignore it");
        // The three marker rows are inherited LAYOUT entries. The marker shorthand staged after
        // them expands to start, mid and end in that order.
        row("marker-start", "none", Property.Animation.DISCRETE).inherited().partial(
                "SVG path, line, polyline and polygon draw a <marker> by url(#id) at the first vertex, with markerUnits, markerWidth/Height, refX/Y, viewBox, preserveAspectRatio, orient (auto, auto-start-reverse, angle) and overflow; paint-order's markers keyword is not honoured (markers go after fill and stroke)");
        row("marker-mid", "none", Property.Animation.DISCRETE).inherited()
                .partial("as marker-start, at every vertex but the first and last");
        row("marker-end", "none", Property.Animation.DISCRETE).inherited()
                .partial("as marker-start, at the last vertex");
        shorthand("marker", List.of("marker-start", "marker-mid", "marker-end"));
        // The three math rows are inherited and listed under LAYOUT. Their partial notes record
        // what is read.
        row("math-depth", "0", Property.Animation.DISCRETE).inherited().partial(
                "parses and computes (auto-add, add(N), N); MathML layout does not exist yet, so nothing is scaled by it");
        row("math-shift", "normal", Property.Animation.DISCRETE).inherited()
                .partial("parses and inherits; MathML layout does not exist yet");
        row("math-style", "normal", Property.Animation.DISCRETE).inherited()
                .partial("parses and inherits; MathML layout does not exist yet");
        // fill-opacity and fill-rule are inherited LAYOUT entries, while fill itself is under
        // PAINT. Their damage classes are chosen independently of one another.
        row("fill-opacity", "1", Property.Animation.NUMBER).inherited();
        row("fill-rule", "nonzero", Property.Animation.DISCRETE).inherited();
        // The stroke rows are all inherited and all PAINT entries. Width and dashoffset animate as
        // LENGTH, miterlimit and opacity as NUMBER, and the rest discretely.
        row("stroke", "none", Property.Animation.DISCRETE).inherited().partial(
                "SVG elements only; paint servers are linear and radial gradients and patterns, as for fill "
                        + "(a pattern strokes the outline of the stroke); a transition or animation "
                        + "between two colours blends them, any other pair switches");
        row("stroke-width", "1px", Property.Animation.LENGTH).inherited();
        row("stroke-linecap", "butt", Property.Animation.DISCRETE).inherited();
        // Still FULL-support rows except stroke-linejoin, whose partial() call switches it to
        // PARTIAL.
        row("stroke-linejoin", "miter", Property.Animation.DISCRETE).inherited()
                .partial("miter-clip and arcs draw as miter");
        row("stroke-miterlimit", "4", Property.Animation.NUMBER).inherited();
        row("stroke-dasharray", "none", Property.Animation.DISCRETE).inherited();
        row("stroke-dashoffset", "0px", Property.Animation.LENGTH).inherited();
        row("stroke-opacity", "1", Property.Animation.NUMBER).inherited();
        // note() rather than partial(), so clip keeps FULL support while carrying its explanation.
        // It is not inherited and is a LAYOUT entry.
        row("clip", "auto", Property.Animation.DISCRETE).note(
                "rect() on absolutely positioned boxes (Masking 1), clipping the box and all "
                        + "its descendants, fixed ones too, and what the pointer can hit; applied "
                        + "after the box's filter");
        // A discrete LAYOUT entry with initial none. Its note lists what follows the shape.
        row("border-shape", "none", Property.Animation.DISCRETE).partial(
                "one or two basic shapes with an optional geometry box (margin, border, padding, content, "
                        + "half-border-box): one is stroked with the first side's border width and "
                        + "colour, two bound a ring; background colour and layers are clipped to the "
                        + "shape (or to the ring by background-clip: border-area), overflow clip of "
                        + "children and replaced content, inset shadows (hard, without offset, along "
                        + "a single shape; others on the padding box), solid and double outlines "
                        + "follow it; outer shadows follow the shape (offset, spread and blur; a blur "
                        + "is approximate at the edge); a shape whose edges are ellipses or circles "
                        + "casts its shadows and draws its outline as border-radius does; no "
                        + "hit-testing, scroll containers, miter limits or animation");
        // clip-rule is inherited and clip-path is not. Both are LAYOUT entries, and clip-path
        // animates as BASIC_SHAPE.
        row("clip-rule", "nonzero", Property.Animation.DISCRETE).inherited();
        row("clip-path", "none", Property.Animation.BASIC_SHAPE).partial(
                "HTML boxes: basic shapes, path(), shape() and url() of an inline SVG clipPath, "
                        + "drawn as a mask picture of the reference box; needs a backend with "
                        + "RasterBackend.MASK");
        // Animates as FILTER and is a PAINT entry. The prefixed name -webkit-filter reaches this
        // row through the alias map.
        row("filter", "none", Property.Animation.FILTER).partial(
                "url() references to SVG filters, inline or in another SVG file, run on the CPU "
                        + "(Java2D, OpenGL and Vulkan; Vulkan submits and waits mid-frame to read "
                        + "the layer back); a blur under a CSS transform is in device pixels, not "
                        + "scaled by it; drop-shadow switches in transitions");
        // Also a FILTER row and a PAINT entry, but it has no prefixed alias in the map.
        row("backdrop-filter", "none", Property.Animation.FILTER).partial(
                "the backdrop is read inside the border box with its edges repeated; needs a "
                        + "backend that reads what is under it (Java2D given pixels); only Java2D "
                        + "cuts it to the box's elliptical, transformed or projected outline with "
                        + "anti-aliased edges");
        // A discrete PAINT entry. The note explains the backend it needs.
        row("mix-blend-mode", "normal", Property.Animation.DISCRETE).partial(
                "needs a backend that reads what is under it (Java2D given pixels); opacity "
                        + "alone makes no isolated group");
        // The mask longhands from mask-image to mask-composite are discrete, non-inherited LAYOUT
        // entries. Each of mask-image, -mode, -size, -repeat, -position, -origin, -clip and
        // -composite has a -webkit- alias, but mask-type does not.
        row("mask-image", "none", Property.Animation.DISCRETE).partial(
                "url() pictures, #id references to <mask> and gradients; no element() or mask borders");
        row("mask-mode", "match-source", Property.Animation.DISCRETE);
        row("mask-type", "luminance", Property.Animation.DISCRETE);
        row("mask-size", "auto", Property.Animation.DISCRETE);
        row("mask-repeat", "repeat", Property.Animation.DISCRETE);
        row("mask-position", "0% 0%", Property.Animation.DISCRETE);
        row("mask-origin", "border-box", Property.Animation.DISCRETE).partial(
                "on a CSS box fill-box acts as content-box, stroke-box and view-box as border-box");
        row("mask-clip", "border-box", Property.Animation.DISCRETE).partial(
                "on a CSS box fill-box acts as content-box, stroke-box and view-box as border-box; "
                        + "no-clip clips to the border box; square corners");
        row("mask-composite", "add", Property.Animation.DISCRETE);
        // Expands to eight longhands and leaves out mask-type, which can only be set on its own.
        // -webkit-mask resolves to this name through canonical().
        shorthand("mask", List.of("mask-image", "mask-position", "mask-size", "mask-repeat",
                "mask-origin", "mask-clip", "mask-composite", "mask-mode"));
        // A discrete PAINT entry, like mix-blend-mode, and not inherited.
        row("background-blend-mode", "normal", Property.Animation.DISCRETE).partial(
                "per layer against the layers below and the colour, inside an isolated group of the box; needs a backend that reads what is under it; not on inline boxes or while the colour animates");
        // A discrete LAYOUT entry starting at normal. The note states it is not animated.
        row("zoom", "normal", Property.Animation.DISCRETE).partial(
                "lengths in px, em and rem and the font size scale; a calc() with a percentage, replaced elements' intrinsic sizes and vw and vh do not (matrix translations do); not animated");
        // The gradient, flood and lighting rows split between damage classes: stop-color,
        // flood-color and lighting-color are PAINT entries, while stop-opacity and flood-opacity
        // are LAYOUT entries.
        row("stop-color", "black", Property.Animation.COLOR);
        row("stop-opacity", "1", Property.Animation.NUMBER);
        row("flood-color", "black", Property.Animation.DISCRETE);
        row("flood-opacity", "1", Property.Animation.NUMBER);
        row("lighting-color", "white", Property.Animation.DISCRETE);
        // Inherited, starting at linearRGB, which differs from color-interpolation's sRGB. It is a
        // PAINT entry.
        row("color-interpolation-filters", "linearRGB", Property.Animation.DISCRETE).inherited();
        row("text-anchor", "start", Property.Animation.DISCRETE).inherited();
        // Animates as RATIO and is a LAYOUT entry.
        row("aspect-ratio", "auto", Property.Animation.RATIO);
        // A REBUILD entry in the damage table. It carries both a partial note and a departure id
        // string.
        row("resize", "none", Property.Animation.DISCRETE)
                .partial("block and inline missing; applies without overflow").departs("E17");
        // Not inherited, and a LAYOUT entry. -webkit-box-sizing is an alias of it.
        row("box-sizing", "content-box", Property.Animation.DISCRETE);
        // flex-direction and flex-wrap both have -webkit- aliases. The flex-flow shorthand lists
        // them direction first.
        row("flex-direction", "row", Property.Animation.DISCRETE);
        row("flex-wrap", "nowrap", Property.Animation.DISCRETE);
        // The engine stores flex-start as the initial value, while spec() records normal as the
        // second initial value.
        row("justify-content", "flex-start", Property.Animation.DISCRETE).spec("normal");
        // Stores stretch with normal as the spec initial, like justify-content. The row is also
        // PARTIAL and carries a departure id string.
        row("align-items", "stretch", Property.Animation.DISCRETE).spec("normal").partial(
                "first and last baseline line up the items of a row or column (justify-self too, "
                        + "with orthogonal items using their synthesized baseline), but the items "
                        + "of a subgrid do not join their parent's baseline groups, and some mixes "
                        + "of vertical writing modes in one group are off (self-baseline-004/007, "
                        + "grid-item-mixed-baseline)").departs("D30");
        // note() keeps align-self at FULL support with an explanatory text. The departs call then
        // adds the same id string that align-items carries.
        row("align-self", "auto", Property.Animation.DISCRETE).note(
                "a grid item's start and end follow the container's block axis, in vertical "
                        + "writing modes too; WPT still fails flexbox-align-self-vert-rtl-004 (not "
                        + "examined)").departs("D30");
        row("align-content", "normal", Property.Animation.DISCRETE);
        // flex-grow and flex-shrink animate as NUMBER. The flex shorthand lists grow, shrink, then
        // basis, and each has a -webkit- alias.
        row("flex-grow", "0", Property.Animation.NUMBER);
        row("flex-shrink", "1", Property.Animation.NUMBER);
        // note() only, so flex-basis stays FULL support. It animates as LENGTH.
        row("flex-basis", "auto", Property.Animation.LENGTH).note(
                "content sizes the item by its content, whatever its width or height says: "
                        + "the max-content width in a row, the content height in a column");
        // Animates as NUMBER with initial 0. -webkit-order is an alias of it.
        row("order", "0", Property.Animation.NUMBER).note(
                "an integer or a calc() that works out to one (rounded); flex and grid items are "
                        + "placed, painted and hit in order-modified document order, while focus "
                        + "order keeps the document's (Flexbox 1, 5.4.1)");
        // row-gap and column-gap both start at normal. The gap shorthand lists row-gap first, and
        // grid-row-gap and grid-column-gap are aliases of them.
        row("row-gap", "normal", Property.Animation.LENGTH).partial(
                "normal is 0 in flex and grid");
        row("column-gap", "normal", Property.Animation.LENGTH).partial(
                "normal is 1em in a multi-column box and 0 in flex and grid");
        // Stages the multi-column and block-step rows here, so they fall between column-gap and
        // column-rule-width in ALL's order. They must be staged before the all shorthand is
        // collected for all to cover them.
        columnRows();
        // Rule width and style are LAYOUT entries and rule colour is a PAINT entry, for both the
        // column and the row rule.
        row("column-rule-width", "3px", Property.Animation.LENGTH).spec("medium");
        row("column-rule-style", "none", Property.Animation.DISCRETE);
        row("column-rule-color", "currentcolor", Property.Animation.COLOR);
        // column-rule lists width, style, then colour, and row-rule below mirrors it.
        shorthand("column-rule", List.of("column-rule-width", "column-rule-style", "column-rule-color"));
        row("row-rule-width", "3px", Property.Animation.LENGTH).spec("medium");
        row("row-rule-style", "none", Property.Animation.DISCRETE);
        row("row-rule-color", "currentcolor", Property.Animation.COLOR);
        shorthand("row-rule", List.of("row-rule-width", "row-rule-style", "row-rule-color"));
        // Six longhands, the three column ones first, then the three row ones.
        shorthand("rule", List.of("column-rule-width", "column-rule-style", "column-rule-color",
                "row-rule-width", "row-rule-style", "row-rule-color"));
        // Per part, a shorthand over both axes. For example, rule-width expands to
        // column-rule-width and row-rule-width.
        for (String n : new String[] {"width", "style", "color"})
            shorthand("rule-" + n,
                    List.of("column-rule-" + n, "row-rule-" + n));
        // For each axis this stages break and visibility-items rows, four inset rows at 0px and
        // five inset shorthands. With ax set to column, the inset rows are
        // column-rule-inset-cap-start, -cap-end, -junction-start and -junction-end.
        for (String ax : new String[] {"column", "row"}) {
            row(ax + "-rule-break", "normal", Property.Animation.DISCRETE)
                    .partial("grid, flex and multi-column containers");
            row(ax + "-rule-visibility-items", "normal", Property.Animation.DISCRETE)
                    .partial("grid, flex and multi-column containers");
            for (String p : new String[] {"cap-start", "cap-end", "junction-start", "junction-end"})
                row(ax + "-rule-inset-" + p, "0px", Property.Animation.DISCRETE);
            // The axis's inset shorthands group the four longhands by role: cap (start, end),
            // junction (start, end), start (cap-start, junction-start), end (cap-end,
            // junction-end), and all four for -rule-inset.
            shorthand(ax + "-rule-inset-cap",
                    List.of(ax + "-rule-inset-cap-start", ax + "-rule-inset-cap-end"));
            shorthand(ax + "-rule-inset-junction",
                    List.of(ax + "-rule-inset-junction-start", ax + "-rule-inset-junction-end"));
            shorthand(ax + "-rule-inset-start",
                    List.of(ax + "-rule-inset-cap-start", ax + "-rule-inset-junction-start"));
            shorthand(ax + "-rule-inset-end",
                    List.of(ax + "-rule-inset-cap-end", ax + "-rule-inset-junction-end"));
            shorthand(ax + "-rule-inset", List.of(ax + "-rule-inset-cap-start", ax + "-rule-inset-cap-end",
                    ax + "-rule-inset-junction-start", ax + "-rule-inset-junction-end"));
        }
        // A single discrete row, listed under LAYOUT like the other rule rows.
        row("rule-overlap", "row-over-column", Property.Animation.DISCRETE);
        shorthand("rule-break", List.of("column-rule-break", "row-rule-break"));
        shorthand("rule-visibility-items",
                List.of("column-rule-visibility-items", "row-rule-visibility-items"));
        // Axis-free inset shorthands. For example, rule-inset-junction-end sets
        // column-rule-inset-junction-end and row-rule-inset-junction-end.
        for (String k : new String[] {"cap-start", "cap-end", "junction-start", "junction-end"})
            shorthand("rule-inset-" + k,
                    List.of("column-rule-inset-" + k, "row-rule-inset-" + k));
        // Two corresponding parts on both axes, four longhands, with the column ones listed first.
        shorthand("rule-inset-cap", List.of("column-rule-inset-cap-start", "column-rule-inset-cap-end",
                "row-rule-inset-cap-start", "row-rule-inset-cap-end"));
        shorthand("rule-inset-junction", List.of("column-rule-inset-junction-start",
                "column-rule-inset-junction-end", "row-rule-inset-junction-start",
                "row-rule-inset-junction-end"));
        shorthand("rule-inset-start", List.of("column-rule-inset-cap-start", "column-rule-inset-junction-start",
                "row-rule-inset-cap-start", "row-rule-inset-junction-start"));
        shorthand("rule-inset-end", List.of("column-rule-inset-cap-end", "column-rule-inset-junction-end",
                "row-rule-inset-cap-end", "row-rule-inset-junction-end"));
        // All eight inset longhands: four per axis, the column ones first.
        shorthand("rule-inset", List.of("column-rule-inset-cap-start", "column-rule-inset-cap-end",
                "column-rule-inset-junction-start", "column-rule-inset-junction-end",
                "row-rule-inset-cap-start", "row-rule-inset-cap-end",
                "row-rule-inset-junction-start", "row-rule-inset-junction-end"));
        // Track lists animate as TRACKS. grid-auto-columns is staged much later, which only
        // changes its place in ALL's order.
        row("grid-template-columns", "none", Property.Animation.TRACKS);
        row("grid-template-rows", "none", Property.Animation.TRACKS);
        row("grid-auto-rows", "auto", Property.Animation.TRACKS);
        // Starts at the system colour keyword canvastext and is inherited. It is a PAINT entry.
        row("color", "canvastext", Property.Animation.COLOR).inherited();
        // Stores 16px as the initial value with medium as the spec initial. The row is inherited
        // and a LAYOUT entry.
        row("font-size", "16px", Property.Animation.LENGTH).inherited().spec("medium")
                .departs("D15");
        // note() only, so font-family keeps FULL support with its explanation.
        row("font-family", "serif", Property.Animation.DISCRETE).inherited().note(
                "the initial value is the generic serif, as in browsers (Fonts 4: \"depends on "
                        + "user agent\"); a page that sets none is drawn in the serif face, and "
                        + "form controls take their own system font from the user agent sheet; "
                        + "with the machine's fonts (Fonts.system) system-ui is the platform's "
                        + "UI font as fontconfig names it, and ui-sans-serif, ui-serif, "
                        + "ui-monospace and ui-rounded map to no font, so the next family in "
                        + "the list draws (Fonts 4: \"not expected to map to any font on "
                        + "platforms without an appropriate system font\"); a host on "
                        + "Fonts.standard() keeps them on its default faces");
        // Animates as NUMBER and is inherited. It shares its departure id string with font-style.
        row("font-weight", "normal", Property.Animation.NUMBER).inherited().departs("D32");
        row("font-style", "normal", Property.Animation.DISCRETE).inherited().partial(
                "normal, italic, left, right and oblique with an angle (a calc() is clamped "
                        + "to -90 to 90deg, one written out of range is invalid; oblique 0deg is "
                        + "normal); the face is the nearest by the Fonts 4 style search, the angle "
                        + "among oblique faces (an angle of 11deg and over looks above first, below "
                        + "it looks down), and an oblique request does not fall back to an italic "
                        + "face before a normal one (the CSSWG resolution on issue 9389, which the "
                        + "draft text does not yet carry); a variable face's slnt axis follows the "
                        + "angle within its range and gets no synthetic skew; else a synthetic "
                        + "oblique shears to the angle (14deg for oblique alone, italic and left; "
                        + "the negative for right), and is skewed along the line in upright "
                        + "vertical text (WPT test-synthetic-italic-2 and -3 still differ by "
                        + "antialiasing seams between the glyphs); the angle animates (normal is "
                        + "0deg). an italic face's lean is read from the font's post table (a Latin "
                        + "italic leans clockwise, which is left), so left and right pass over an "
                        + "italic face leaning the other way, and one whose table gives no angle "
                        + "counts for either; a left or right @font-face descriptor is an italic "
                        + "face, its lean still read from the font, not from the descriptor (no "
                        + "WPT test covers either)").departs("D32");
        // Inherited, animating as LENGTH, and a LAYOUT entry.
        row("line-height", "normal", Property.Animation.LENGTH).inherited();
        // text-align, text-align-last and text-justify are all inherited LAYOUT entries.
        row("text-align", "start", Property.Animation.DISCRETE).inherited();
        row("text-align-last", "auto", Property.Animation.DISCRETE).inherited().partial(
                "only start and justify change the last line; the other keywords follow text-align");
        row("text-justify", "auto", Property.Animation.DISCRETE).inherited().partial(
                "auto and inter-word spread word gaps and the other word separators; inter-character and "
                        + "distribute spread between all characters; none does not justify");
        // Inherited and a REBUILD entry. It is one of the two longhands the all shorthand leaves
        // out.
        row("direction", "ltr", Property.Animation.DISCRETE).inherited();
        // Not inherited, and a LAYOUT entry. It is the other longhand excluded from all.
        row("unicode-bidi", "normal", Property.Animation.DISCRETE);
        // Inherited and a REBUILD entry. -webkit-writing-mode is an alias of it.
        row("writing-mode", "horizontal-tb", Property.Animation.DISCRETE).inherited().partial(
                "block, inline, flex, grid and positioned boxes follow it; tables and multi-column "
                        + "boxes in a vertical mode are laid out unchecked; a vertical-rl page cannot "
                        + "scroll to what overflows its left edge; inline backgrounds and text "
                        + "decorations in vertical lines are approximate; the root takes the body's "
                        + "mode");
        // text-orientation and text-combine-upright are inherited LAYOUT entries.
        row("text-orientation", "mixed", Property.Animation.DISCRETE).inherited().partial(
                "upright glyphs advance by their horizontal width, centred across the line; no "
                        + "vertical font metrics or vertical alternates; mixed uprights CJK, kana, "
                        + "Hangul and symbol blocks");
        row("text-combine-upright", "none", Property.Animation.DISCRETE).inherited().partial(
                "none, all and digits 2 to 4 in vertical-rl and vertical-lr; a run wider than "
                        + "1em is scaled, never set in a narrower font width; all combines each "
                        + "text node of the element; no caret inside a combined run");
        // The four ruby rows are inherited and are REBUILD entries, not LAYOUT ones.
        row("ruby-align", "space-around", Property.Animation.DISCRETE).inherited().partial(
                "start, center, space-between, space-around");
        row("ruby-position", "alternate", Property.Animation.DISCRETE).inherited().partial(
                "over and under; alternate reads as over; inter-character is not drawn");
        row("ruby-merge", "separate", Property.Animation.DISCRETE).inherited().partial(
                "parsed only; annotations stay separate");
        row("ruby-overhang", "auto", Property.Animation.DISCRETE).inherited().partial(
                "spaces and auto (spaces and up to half the annotation size over a character); "
                        + "none is a legacy alias of spaces. Spaces are Zs separators, white "
                        + "space, preserved tabs, and the blank half of fullwidth punctuation "
                        + "(a quarter for the middle dot) at the end of such a run; the mark "
                        + "beside the ruby counts as untrimmed (trim-all is not looked at); "
                        + "the inline axis, so vertical text too");
        // Staged before its two longhands. Shorthand lists are only strings here, and nothing in
        // the class checks that the names they hold are registered.
        shorthand("white-space", List.of("white-space-collapse", "text-wrap-mode"));
        // overflow-wrap and word-wrap are separate inherited longhands, both LAYOUT entries.
        // word-wrap is not in the alias map, so canonical() leaves it as it is.
        row("overflow-wrap", "normal", Property.Animation.DISCRETE).inherited();
        row("word-wrap", "normal", Property.Animation.DISCRETE).inherited()
                .partial("the legacy name for overflow-wrap, which wins when both are set");
        // A discrete, non-inherited LAYOUT entry with a departure id string.
        row("text-overflow", "clip", Property.Animation.DISCRETE).partial(
                "ellipsis and a string apply without overflow, and to the value of a text field (a field "
                        + "clips without it); the ellipsis takes the style of the line it ends (::first-line "
                        + "on the first), sits on the block's baseline, and the text it hides keeps the line's "
                        + "height; the two-value form shows the end value (the line-right one, the line-left "
                        + "one in a right-to-left block); the line-left edge of a scrolled box shows nothing, "
                        + "and fade and fade() clip (Overflow 4 draft, which leaves open how the fade is "
                        + "drawn); WPT still fails a string with a line feed in it (string-013, 024, 025 "
                        + "still fail with the harness's pinned M+ 1p face, so they are not a fallback-font "
                        + "width: the ic unit is 1em where the primary face has no U+6C34, and the rest is "
                        + "not found) and an ellipsis in ruby (text-overflow-ruby: a ruby wider than its "
                        + "overflow:hidden box is not clipped, and there is no ellipsis inside an "
                        + "unannotated base)").departs("D20");
        // The table rows that are inherited (border-collapse, border-spacing, caption-side and
        // empty-cells) are all LAYOUT entries. table-layout is not inherited.
        row("border-collapse", "separate", Property.Animation.DISCRETE).inherited().partial(
                "collapse resolves each edge between cell, row, group, column and table (hidden, "
                        + "width, style, origin) and paints it once with joins; a table's padding still "
                        + "applies; border-radius on rows, row groups and cells is ignored, the table's "
                        + "own applies (Backgrounds 3, 5.1)");
        // note() only, so border-spacing keeps FULL support. It animates as LENGTH.
        row("border-spacing", "0", Property.Animation.LENGTH).inherited().note(
                "lengths and calc(); a percentage is invalid (Tables 3: <length>{1,2}); ignored "
                        + "when collapsing");
        row("table-layout", "auto", Property.Animation.DISCRETE).partial(
                "fixed needs a width that is not auto, else the table is auto");
        row("caption-side", "top", Property.Animation.DISCRETE).inherited()
                .partial("top and bottom; the caption lies outside the table's border and background");
        row("empty-cells", "show", Property.Animation.DISCRETE).inherited()
                .partial("hide skips the background and border of a cell with no content, in the separated model (no effect when collapsing)");
        // A PAINT entry starting at transparent. It animates as COLOR.
        row("background-color", "transparent", Property.Animation.COLOR);
        // All four outline longhands are PAINT entries. The outline shorthand lists width, style,
        // then colour.
        row("outline-width", "3px", Property.Animation.LENGTH).spec("medium");
        row("outline-style", "none", Property.Animation.DISCRETE);
        row("outline-offset", "0", Property.Animation.LENGTH);
        row("outline-color", "auto", Property.Animation.COLOR)
                .note("auto is the accent colour for outline-style auto and currentcolor otherwise");
        // Inherited and a PAINT entry, with a departure id string.
        row("accent-color", "auto", Property.Animation.COLOR).inherited()
                .partial("auto is the engine's blue").departs("E18");
        // Stores currentcolor as the initial value with auto as the spec initial.
        row("caret-color", "currentcolor", Property.Animation.COLOR).inherited().spec("auto");
        // Registered under its prefixed name as a row of its own, not as an alias. It is inherited
        // and a PAINT entry.
        row("-webkit-text-fill-color", "currentcolor", Property.Animation.COLOR).inherited()
                .partial("the prefixed name only (Compat 3.1): the glyphs are filled in it, "
                        + "while decorations and shadows keep using color");
        // Inherited, animating as COLOR, and a PAINT entry.
        row("scrollbar-color", "auto", Property.Animation.COLOR).inherited()
                .partial("thumb colour only; auto is the engine's grey");
        // Inherited and a PAINT entry.
        row("cursor", "auto", Property.Animation.DISCRETE).inherited();
        // Animates as SHADOW and is a PAINT entry. -webkit-box-shadow reaches this row through the
        // alias map.
        row("box-shadow", "none", Property.Animation.SHADOW).partial(
                "a value is none or a list of shadows, each with one colour, one inset and two to "
                        + "four lengths together (a negative blur is invalid); lists, inset, spread "
                        + "and per-corner radii; blur is a Gaussian layer where the surface has an "
                        + "image store and rings elsewhere; an outer shadow is cut out of a box "
                        + "whose background is translucent or an image, along the curve at rounded "
                        + "corners").departs("D37");
        // Stages object-fit and object-view-box here, so they sit between box-shadow and
        // app-region in ALL's order.
        replacedRows();
        // app-region and -webkit-app-region are two separate rows, both LAYOUT entries, with the
        // same departure id string.
        row("app-region", "none", Property.Animation.DISCRETE).departs("E8");
        row("-webkit-app-region", "none", Property.Animation.DISCRETE)
                .partial("the prefixed name; app-region wins").departs("E8");
        // Each four-side shorthand names its longhands through sides(). For example, border-width
        // expands to border-top-width, border-right-width, border-bottom-width, border-left-width.
        shorthand("margin", sides("margin-%s"));
        shorthand("padding", sides("padding-%s"));
        shorthand("border-width", sides("border-%s-width"));
        shorthand("border-color", sides("border-%s-color"));
        shorthand("border-style", sides("border-%s-style"));
        // border expands to twelve longhands: the four widths, then the four styles, then the four
        // colours, each group in top, right, bottom, left order. shorthand() keeps its own copy,
        // so this list is no longer needed after the call.
        List<String> border = new ArrayList<>(sides("border-%s-width"));
        border.addAll(sides("border-%s-style"));
        border.addAll(sides("border-%s-color"));
        shorthand("border", border);
        // Each side shorthand lists width, style, then colour. For example, border-left expands to
        // border-left-width, border-left-style, border-left-color.
        for (String side : SIDES)
            shorthand("border-" + side, List.of("border-" + side + "-width",
                    "border-" + side + "-style", "border-" + side + "-color"));
        // Its longhand list comes from BackgroundShorthand.BACKGROUND. A shorthand row can carry
        // PARTIAL support and a note like a longhand.
        shorthand("background", BackgroundShorthand.BACKGROUND).partial(
                "a negative background-size is invalid, and the colour is clipped by the background-clip of the bottom-most image layer; attachment fixed is the root box where no scroll layer lies between, and is not held still by a scroller; a zero-sized positioning area still takes its picture (cover of 100x0 is as wide as the area); round tiles start at background-position, which is of the rescaled tile; the colour under a local bottom layer on a scroll container is cut to its padding box; the root's gradient is as tall as the root's content; the inner edge's radii are fitted to the padding box, each corner of a colour clipped to the padding or content box keeps its own, and a colour under a solid opaque border of another colour stops a pixel inside the outer edge; WPT still fails background-clip: text over fragments, blend modes and decorations, background-clip: border-area, background-clip-content-box-with-border-radius-003 (438 px against a fuzz of 400) and local attachment in a table cell moved by script (table-cell-background-local-002 and -003 scroll the cell from onload)");
        shorthand("gap", List.of("row-gap", "column-gap"));
        shorthand("overflow", List.of("overflow-x", "overflow-y"));
        shorthand("flex-flow", List.of("flex-direction", "flex-wrap"));
        // flex has a -webkit- alias, as does flex-flow.
        shorthand("flex", List.of("flex-grow", "flex-shrink", "flex-basis"));
        // Names justify-items before its row is staged further down, which works because names are
        // not checked here.
        shorthand("place-items", List.of("align-items", "justify-items"));
        // The four radii in CORNERS order: top-left, top-right, bottom-right, bottom-left.
        // -webkit-border-radius is an alias of it.
        shorthand("border-radius", sides("border-%s-radius", CORNERS));
        // Stages the corner and side-radius shorthands. They must come after the corner rows are
        // named and before the all shorthand is collected.
        cornerShorthands();
        shorthand("outline", List.of("outline-width", "outline-style", "outline-color"));
        // Animates as LENGTH and is a LAYOUT entry. The baseline rows that follow are LAYOUT
        // entries too.
        row("vertical-align", "baseline", Property.Animation.LENGTH);
        row("alignment-baseline", "baseline", Property.Animation.DISCRETE).partial(
                "horizontal text only; top, center and bottom are not applied; in SVG text, the baseline of a tspan's glyphs that sits on its place");
        // dominant-baseline is inherited, while alignment-baseline and baseline-shift are not.
        row("dominant-baseline", "auto", Property.Animation.DISCRETE).inherited().partial(
                "only as the baseline a child's alignment-baseline: baseline matches; the box's own text is not re-based, except in SVG text, whose glyphs sit on their place by it (middle, central, hanging, mathematical, ideographic, text-top, text-bottom)");
        row("baseline-shift", "0", Property.Animation.LENGTH).partial(
                "sub, super, top, bottom, center and a length or percentage; applied like vertical-align, which a non-zero baseline-shift overrides; in SVG text the same within the text's one line");
        // Inherited and a NONE entry in the damage table, so a change asks for no work.
        row("interpolate-size", "numeric-keywords", Property.Animation.DISCRETE).inherited();
        // Staged through the static hint() and then Row.hint(), so its support is HINT with the
        // fixed note. The static hint() alone only makes a discrete row, which is why every call
        // chains Row.hint(). touch-action is a NONE entry.
        for (String name : List.of("touch-action"))
            hint(name, "auto").hint();
        // A discrete LAYOUT entry starting at auto.
        row("will-change", "auto", Property.Animation.DISCRETE).partial(
                "naming a property that makes a stacking context (or z-index on a positioned box, "
                        + "or contain) makes one now, and one naming a property that makes a "
                        + "containing block for fixed or absolute boxes does too; no layer "
                        + "promotion");
        // Not animatable and a REBUILD entry in the damage table.
        row("contain", "none", Property.Animation.NOT_ANIMATABLE).partial(
                "size, inline-size, layout, paint, style, content and strict; layout and paint give a formatting context, a stacking context and a containing block for fixed and absolute boxes, layout drops the baseline, paint clips to the padding box, style scopes counters and quotes; none of it on inline, ruby or internal table boxes, and size spares table boxes and cells; ink overflow is not contained");
        // Four rows with initial none and one shared note, all LAYOUT entries. The
        // contain-intrinsic-size shorthand below names only the width and height rows.
        for (String name : List.of("contain-intrinsic-width", "contain-intrinsic-height",
                "contain-intrinsic-block-size", "contain-intrinsic-inline-size"))
            row(name, "none", Property.Animation.DISCRETE)
                    .partial("a length; auto keeps no remembered size, only its fallback length");
        // A discrete LAYOUT entry.
        row("frame-sizing", "auto", Property.Animation.DISCRETE).partial(
                "content-height on an iframe whose same-origin document has the responsive-embedded-sizing meta in its head sizes the frame's height by that document; no cross-origin or requested resize");
        // The three view-transition rows are discrete LAYOUT entries.
        row("view-transition-name", "none", Property.Animation.DISCRETE).partial(
                "names a same-document transition group (document.startViewTransition, PageView.startViewTransition); match-element and auto make a name of the engine's own (auto from the id); the root is named root by the user-agent rule");
        row("view-transition-class", "none", Property.Animation.DISCRETE);
        row("view-transition-group", "normal", Property.Animation.DISCRETE);
        // scroll-target-group and scroll-marker-group are REBUILD entries.
        row("scroll-target-group", "none", Property.Animation.DISCRETE).partial(
                "auto makes the links to targets inside scroll containers markers: :target-current follows what the scroller shows");
        row("scroll-marker-group", "none", Property.Animation.DISCRETE).partial(
                "before or after: the group is a child of the scroll container and scrolls with its content");
        // Two longhands, width then height. The logical block-size and inline-size rows are only
        // set on their own.
        shorthand("contain-intrinsic-size", List.of("contain-intrinsic-width", "contain-intrinsic-height"));
        // A REBUILD entry in the damage table.
        row("content-visibility", "visible", Property.Animation.DISCRETE).partial(
                "hidden skips the contents and applies size, layout, paint and style containment; auto applies layout, paint and style containment and always lays the contents out (nothing is skipped off screen)");
        // An accepted-and-ignored hint with a NONE damage entry.
        hint("string-set", "none").hint();
        // A discrete LAYOUT entry.
        row("isolation", "auto", Property.Animation.DISCRETE);
        // container-type and container-name are LAYOUT entries. The container shorthand lists the
        // name first.
        row("container-type", "normal", Property.Animation.DISCRETE).partial(
                "size containment is of intrinsic sizes only; inline-size is the width: horizontal writing only");
        row("container-name", "none", Property.Animation.DISCRETE);
        shorthand("container", List.of("container-name", "container-type"));
        // -webkit-backface-visibility is an alias of it, and the row is a LAYOUT entry.
        row("backface-visibility", "visible", Property.Animation.DISCRETE).partial(
                "a box without a transform is culled only inside a preserve-3d parent (the "
                        + "back face is the box's own, Transforms 2), and a culled box takes no "
                        + "hits, its scrollbars included");
        // A hint with the fixed note and a NONE damage entry.
        hint("overflow-anchor", "auto").hint();
        // speak gets normal as its initial value, and text-rendering and forced-color-adjust get
        // auto. All three are inherited hints with the fixed note and NONE damage entries.
        for (String name : List.of("text-rendering", "forced-color-adjust", "speak"))
            hint(name, name.equals("speak") ? "normal" : "auto").inherited().hint();
        // Inherited and a PAINT entry.
        row("color-scheme", "normal", Property.Animation.DISCRETE).inherited().partial(
                "light-dark() and the system colours follow it, and so does the canvas the root and body leave unpainted (a meta color-scheme sets the root's); no scheme-specific form controls");
        // An inherited hint starting at economy, with a NONE damage entry.
        hint("print-color-adjust", "economy").inherited().hint();
        // Inherited and a LAYOUT entry.
        row("font-size-adjust", "none", Property.Animation.DISCRETE).inherited().partial(
                "a number or from-font, with ex-height, cap-height, ch-width or ic-width, scales the used glyph size to the first font's metric; em units and children see the adjusted size, and ic-height is not read");
        // Two separate inherited rows sharing one note, kept at FULL support by note(). Both are
        // LAYOUT entries, and neither name is an alias of the other.
        for (String name : List.of("text-size-adjust", "-webkit-text-size-adjust"))
            row(name, "auto", Property.Animation.DISCRETE).inherited().note(
                    "text is never inflated: the property applies only on a small device (Size Adjust 1), and the engine's surfaces are not one, as with desktop Chromium and Firefox");
        // break-before and break-after share one note and are LAYOUT entries.
        for (String name : List.of("break-before", "break-after"))
            row(name, "auto", Property.Animation.DISCRETE).partial(
                    "column and always force a column break and avoid* keywords pull a break back to the previous sibling, in a multi-column box only; page, left, right, recto and verso force a page break when printed");
        // Three separate rows, not alias entries, so canonical() leaves page-break-before
        // unchanged. All three are LAYOUT entries.
        for (String name : List.of("page-break-before", "page-break-after", "page-break-inside"))
            row(name, "auto", Property.Animation.DISCRETE).partial(
                    "the legacy name for break-before/-after/-inside; always, avoid, left and right");
        // A discrete LAYOUT entry.
        row("break-inside", "auto", Property.Animation.DISCRETE).partial(
                "avoid and avoid-column keep a block that fits a column whole, in a multi-column box only");
        // A discrete LAYOUT entry.
        row("page", "auto", Property.Animation.DISCRETE).partial(
                "a named page applies to a block's content; the name starts a page break between different names");
        // orphans and widows both start at 2, are inherited, animate as NUMBER and are LAYOUT
        // entries.
        row("orphans", "2", Property.Animation.NUMBER).inherited().partial("in a multi-column box only");
        row("widows", "2", Property.Animation.NUMBER).inherited().partial("in a multi-column box only");
        // note() only, so font-stretch stays FULL support. It is inherited and listed under
        // LAYOUT.
        row("font-stretch", "normal", Property.Animation.DISCRETE).inherited().note(
                "keywords and percentages set the wdth axis of a variable face, clamped to its @font-face font-stretch range; a static face is not condensed or expanded (Fonts 4 synthesises no width); the keywords are percentages, which animate");
        // The font rows from here to font-variant-alternates are all inherited, discrete LAYOUT
        // entries.
        row("font-language-override", "normal", Property.Animation.DISCRETE).inherited().partial(
                "a quoted OpenType language system tag picks that system's features in a font's GSUB and GPOS, and so does the lang attribute for the languages the OpenType tag registry names");
        row("font-optical-sizing", "auto", Property.Animation.DISCRETE).inherited().partial(
                "auto sets a variable face's opsz axis to the font size in px; none leaves it at its default");
        row("font-variation-settings", "normal", Property.Animation.DISCRETE).inherited().partial(
                "any 4-letter axis tag with a number, applied to a glyf-based variable face (fvar, avar, gvar, HVAR, MVAR); not to CFF2 faces, GPOS variation or the JDK-shaped complex scripts");
        // What the engine's own shaper applies; shared by the feature rows below.
        String shaped = "OpenType GSUB (single, multiple, alternate, ligature, contexts) and GPOS (single, pair, cursive, mark-to-base, -ligature and -mark, contexts) with GDEF lookup flags, in Latin, Greek and Cyrillic text; complex scripts shape through the JDK and ignore it";
        // The note is the shared shaped text with a tail added after it, joined by concatenation
        // when the class is initialised.
        row("font-feature-settings", "normal", Property.Animation.DISCRETE).inherited().partial(
                "any 4-letter tag with on, off or a value, applied from " + shaped
                        + "; GPOS variation devices follow a glyf variable face's axes, hinting devices are not read");
        row("font-palette", "normal", Property.Animation.DISCRETE).inherited().partial(
                "normal, light, dark, a --name from @font-palette-values (font-family, base-palette, override-colors) and palette-mix(in <space>) of those; palette colours of COLR version 0 glyphs, mixed in srgb whatever the space; not COLR version 1");
        row("font-kerning", "auto", Property.Animation.DISCRETE).inherited().partial(
                "auto and normal kern, none does not; from the font's GPOS pair adjustment or its kern table");
        // Reuses the shaped text, so a change to that local string changes both notes.
        row("font-variant-ligatures", "normal", Property.Animation.DISCRETE).inherited()
                .partial("liga, clig, dlig, hlig and calt from " + shaped);
        // The caps, numeric, position, east-asian, emoji and alternates rows each carry their own
        // partial note.
        row("font-variant-caps", "normal", Property.Animation.DISCRETE).inherited().partial(
                "smcp, c2sc, pcap, c2pc, unic and titl when the font has them; a font without smcp or c2sc gets capitals scaled to 0.7 em (font-synthesis small-caps), pcap and the rest are not synthesised");
        row("font-variant-numeric", "normal", Property.Animation.DISCRETE).inherited().partial(
                "lnum, onum, pnum, tnum, frac, afrc, ordn and zero when the font has them; no synthesis");
        row("font-variant-position", "normal", Property.Animation.DISCRETE).inherited().partial(
                "subs and sups when the font has them; a font without them gets glyphs at 0.65 em, raised or lowered (font-synthesis position)");
        row("font-variant-east-asian", "normal", Property.Animation.DISCRETE).inherited().partial(
                "jp78 to jp04, smpl, trad, fwid, pwid and ruby, when the font has them");
        row("font-variant-emoji", "normal", Property.Animation.DISCRETE).inherited().partial(
                "text, emoji and unicode choose, per character that has an emoji variation sequence, a font that lists the sequence with U+FE0E or U+FE0F (cmap format 14); an explicit selector in the text wins, and no installed colour-emoji font is searched for");
        row("font-variant-alternates", "normal", Property.Animation.DISCRETE).inherited().partial(
                "historical-forms, and stylistic(), styleset(), character-variant(), swash(), ornaments() and annotation() through @font-feature-values of the first family that defines the name");
        // Seven longhands, from ligatures to emoji.
        shorthand("font-variant", List.of("font-variant-ligatures", "font-variant-caps",
                "font-variant-alternates", "font-variant-numeric", "font-variant-east-asian",
                "font-variant-position", "font-variant-emoji"));
        // Nineteen longhands, including line-height and the variant rows. font-palette and the
        // font-synthesis rows are not among them.
        shorthand("font", List.of("font-style", "font-variant-ligatures", "font-variant-caps",
                "font-variant-alternates", "font-variant-numeric", "font-variant-east-asian",
                "font-variant-position", "font-variant-emoji", "font-weight", "font-stretch", "font-size",
                "line-height", "font-family", "font-feature-settings", "font-kerning",
                "font-language-override", "font-optical-sizing", "font-size-adjust",
                "font-variation-settings"));
        // The logical shorthands come from Shorthands.LOGICAL, read in that map's own iteration
        // order, with each name mapped to its longhand list.
        for (String name : Shorthands.LOGICAL.keySet())
            shorthand(name, Shorthands.LOGICAL.get(name));
        // Only the keys of LOGICAL_BORDERS are used. Each shorthand's longhands come from
        // Shorthands.logicalLonghands(name).
        for (String name : Shorthands.LOGICAL_BORDERS.keySet())
            shorthand(name, Shorthands.logicalLonghands(name));
        // sides("%s") gives top, right, bottom, left, the offset rows staged near the top.
        shorthand("inset", sides("%s"));
        // Each LOGICAL_SINGLE name maps to one longhand, wrapped in a one-element list, so these
        // are shorthands with a single longhand. Those whose name starts with overflow- get a
        // note, which leaves their support at FULL.
        for (String name : Shorthands.LOGICAL_SINGLE.keySet()) {
            Row r = shorthand(name, List.of(Shorthands.LOGICAL_SINGLE.get(name)));
            if (name.startsWith("overflow-"))
                r.note("sets overflow-x or overflow-y by the element's writing mode (the inline axis is x in horizontal text, y in vertical); the later of it and the physical property wins; the values are overflow-x's, with its own notes");
        }
        // initial-letter and its -align and -wrap rows are REBUILD entries.
        row("initial-letter", "normal", Property.Animation.DISCRETE).partial(
                "the letter floats to the inline-start side, spans N lines by cap height and sinks by the sink value below its first line's baseline (upright vertical modes centre it on its lines); a block that starts with one clears an earlier block's letter; initial-letter-align and -wrap are accepted and not applied");
        row("initial-letter-align", "auto", Property.Animation.DISCRETE);
        row("initial-letter-wrap", "none", Property.Animation.DISCRETE);
        // A discrete LAYOUT entry.
        row("margin-trim", "none", Property.Animation.DISCRETE).partial(
                "trims the margins of the first and last in-flow children of a block container; not flex or grid items");
        // text-box-trim is not inherited and text-box-edge is; both are LAYOUT entries. The
        // text-box shorthand lists trim first.
        row("text-box-trim", "none", Property.Animation.DISCRETE).partial(
                "the first and last line of the box and of block descendants reached without border or padding are trimmed to text-box-edge, and so are those of every column of a multi-column container (column sets split by a spanner are not), of each fragment of a box-decoration-break: clone box, and the line that ends a line-clamp; the background of an inline box follows text-box-edge on the trimmed side; atomic inlines, ruby and out-of-flow boxes are not handled");
        row("text-box-edge", "auto", Property.Animation.DISCRETE).inherited();
        shorthand("text-box", List.of("text-box-trim", "text-box-edge"));
        // The three emphasis rows are inherited and are REBUILD entries. The text-emphasis
        // shorthand lists only style and colour, so position is only set on its own.
        row("text-emphasis-style", "none", Property.Animation.DISCRETE).inherited();
        row("text-emphasis-color", "currentcolor", Property.Animation.COLOR).inherited();
        row("text-emphasis-position", "over right", Property.Animation.DISCRETE).inherited();
        shorthand("text-emphasis", List.of("text-emphasis-style", "text-emphasis-color"));
        // note() only, so the row stays FULL support. The text-decoration rows are not inherited
        // and are PAINT entries.
        row("text-decoration-line", "none", Property.Animation.DISCRETE)
                .note("blink is accepted and not drawn: Text Decoration 3 lets a user agent leave it still");
        row("text-decoration-color", "currentcolor", Property.Animation.COLOR);
        row("text-decoration-style", "solid", Property.Animation.DISCRETE)
                .partial("wavy is a stepped approximation of the curve");
        // spec() records auto, the same value as the stored initial.
        row("text-decoration-thickness", "auto", Property.Animation.LENGTH).spec("auto");
        // Four longhands. text-decoration-inset and the skip rows are left out and only set on
        // their own.
        shorthand("text-decoration", List.of("text-decoration-line", "text-decoration-style",
                "text-decoration-color", "text-decoration-thickness"));
        // A PAINT entry, like the other text-decoration rows.
        row("text-decoration-inset", "0px", Property.Animation.DISCRETE).partial(
                "auto cuts each end by the line's thickness (the amount is the engine's choice); a percentage is of the box laid end to end over its lines with slice, of the line's piece with clone");
        // Inherited, unlike the text-decoration rows above, and a PAINT entry.
        row("text-decoration-skip-spaces", "start end", Property.Animation.DISCRETE).inherited().partial(
                "horizontal text; start and end skip the spaces at the line's ends including the gap to the next fragment, not those at the ends of a box inside the line; all drops the lines under every space of a fragment but not the letter-spacing after the last letter");
        // text-underline-offset and text-underline-position are inherited LAYOUT entries.
        row("text-underline-offset", "auto", Property.Animation.LENGTH).inherited();
        row("text-underline-position", "auto", Property.Animation.DISCRETE).inherited();
        // note() only, so the row stays FULL support. It is inherited and a PAINT entry.
        row("text-decoration-skip-ink", "auto", Property.Animation.DISCRETE).inherited().note(
                "auto leaves a gap where the glyphs' ink crosses the line, all also in ideographic text, none draws through; horizontal and upright text");
        // Animates as SHADOW, is inherited, and is a PAINT entry.
        row("text-shadow", "none", Property.Animation.SHADOW).inherited().partial(
                "a blurred shadow is a Gaussian layer on backends that answer effects, and drawn unblurred on the others");
        // pointer-events is inherited and user-select is not. Both are LAYOUT entries, and
        // -webkit-user-select is an alias of user-select.
        row("pointer-events", "auto", Property.Animation.DISCRETE).inherited();
        row("user-select", "auto", Property.Animation.DISCRETE);
        // A REBUILD entry. -webkit-appearance reaches this row through the alias map.
        row("appearance", "auto", Property.Animation.DISCRETE).partial(
                "none, or a property that disables the native look (UI 4, 7.2.1) on a button, text field, textarea, list box, meter or progress, gives the primitive look: the control's own CSS, no rounded corners of the native look, a gauge's fill square; a drop-down select keeps its arrow and rounding when devolved, losing them with none. Checkboxes, radios, switches and ranges are not devolvable: none drops their drawn look, the track of a range (its thumb stays). Every other value is auto; -webkit-appearance is an alias");
        // Stores auto with auto also recorded as the spec initial. The row is inherited and a
        // LAYOUT entry.
        row("scrollbar-width", "auto", Property.Animation.DISCRETE).inherited().spec("auto").partial(
                "the bar is an overlay: thin is 1 px, auto 2 px, none hides it and its drag strip");
        // overflow-clip-margin and scrollbar-gutter are LAYOUT entries.
        row("overflow-clip-margin", "0px", Property.Animation.DISCRETE).partial(
                "applies to overflow: clip on a box that is not a scroll container; the radius follows the edge");
        row("scrollbar-gutter", "auto", Property.Animation.DISCRETE).partial(
                "stable reserves a fixed strip (6 px, thin 4 px) as padding for the overlay bar, on the right and with both-edges on the left too");
        // The x and y rows share one note. The overscroll-behavior shorthand lists x first.
        row("overscroll-behavior-x", "auto", Property.Animation.DISCRETE)
                .partial("contain and none stop chaining; no bounce or glow");
        row("overscroll-behavior-y", "auto", Property.Animation.DISCRETE)
                .partial("contain and none stop chaining; no bounce or glow");
        shorthand("overscroll-behavior", List.of("overscroll-behavior-x", "overscroll-behavior-y"));
        // The scroll rows down to scroll-snap-stop are LAYOUT entries.
        row("scroll-behavior", "auto", Property.Animation.DISCRETE)
                .partial("smooth eases focus-driven scrolls of the page; the wheel always eases");
        row("scroll-snap-type", "none", Property.Animation.DISCRETE).partial(
                "x, y, block, inline and both with mandatory or proximity; no scroll-snap-type: pair, no snap events or scroll-initial-target (Scroll Snap 2)");
        row("scroll-snap-align", "none", Property.Animation.DISCRETE);
        row("scroll-snap-stop", "normal", Property.Animation.DISCRETE);
        // Per side, a scroll-margin row at 0 and a scroll-padding row at auto are staged
        // alternately. The first pass adds scroll-margin-top, then scroll-padding-top.
        for (String side : SIDES) {
            row("scroll-margin-" + side, "0", Property.Animation.LENGTH);
            row("scroll-padding-" + side, "auto", Property.Animation.LENGTH);
        }
        // scroll-margin and scroll-padding each expand to their four sides in SIDES order.
        shorthand("scroll-margin", sides("scroll-margin-%s"));
        shorthand("scroll-padding", sides("scroll-padding-%s"));
        // Discrete despite holding a position, and a LAYOUT entry.
        row("object-position", "50% 50%", Property.Animation.DISCRETE);
        // image-orientation and image-rendering are inherited LAYOUT entries.
        row("image-orientation", "from-image", Property.Animation.DISCRETE).inherited()
                .partial("none and from-image; flip and angles are not applied");
        row("image-rendering", "auto", Property.Animation.DISCRETE).inherited()
                .partial("pixelated and crisp-edges sample nearest-neighbour; smooth and auto stay bilinear");
        // Animates as NUMBER and is a LAYOUT entry.
        row("z-index", "auto", Property.Animation.NUMBER);
        // white-space-collapse is inherited and white-space-trim is not. Both are REBUILD entries.
        row("white-space-collapse", "collapse", Property.Animation.DISCRETE).inherited().partial(
                "break-spaces breaks after each space, and a space with no break before it moves "
                        + "back to the last break or overflows (with overflow-wrap or line-break: "
                        + "anywhere it may break before the space); a collapsible segment break "
                        + "goes away beside a zero-width space or between wide or fullwidth East "
                        + "Asian characters; min-content counts the space ending each piece; "
                        + "trailing spaces hang but still count when aligning; U+3000 hangs under "
                        + "every wrapping value but break-spaces");
        row("white-space-trim", "none", Property.Animation.DISCRETE).partial(
                "discard-before, discard-after and discard-inner on inline boxes and "
                        + "inline-blocks; the block-level discards do nothing");
        // text-wrap-mode and text-wrap-style are inherited LAYOUT entries. The text-wrap shorthand
        // lists mode first.
        row("text-wrap-mode", "wrap", Property.Animation.DISCRETE).inherited();
        row("text-wrap-style", "auto", Property.Animation.DISCRETE).inherited()
                .partial("balance for up to 6 lines by the narrowest width that keeps the line "
                        + "count; pretty only lifts a one-word last line; stable acts as auto");
        shorthand("text-wrap", List.of("text-wrap-mode", "text-wrap-style"));
        // Animates as LENGTHS, is inherited, and is a LAYOUT entry.
        row("letter-spacing", "normal", Property.Animation.LENGTHS).inherited().partial(
                "added after every character (cursive scripts get none, and a line's end "
                        + "none); with normal or 0 the run is drawn whole; otherwise the "
                        + "glyphs are placed by their advances in the shaped run, so kerning "
                        + "holds, and the optional ligatures are off, also for the room a "
                        + "justified line adds between characters (font-feature-settings "
                        + "wins); WPT still fails (not examined) 201 (a span's spacing at "
                        + "line ends), 202 (zero-width characters: the box is one spacing "
                        + "wider than its reference), bidi-004 and -005, nesting-003, "
                        + "ligatures-005, bengali-yaphala-001 and marker-letter-spacing; "
                        + "the Text 4 draft's half on each side with an average between "
                        + "inlines is not modelled");
        // Not inherited, and a LAYOUT entry.
        row("wrap-inside", "auto", Property.Animation.DISCRETE)
                .partial("avoid on an inline box keeps it on one line when it fits one; "
                        + "wrap-before and wrap-after are not supported");
        // Inherited and a LAYOUT entry.
        row("word-space-transform", "none", Property.Animation.DISCRETE).inherited()
                .partial("space and ideographic-space turn a zero-width space and a wbr "
                        + "into that space; auto-phrase is accepted but adds nothing (no "
                        + "phrase dictionary)");
        // Animates as LENGTHS, is inherited, and is a LAYOUT entry.
        row("word-spacing", "normal", Property.Animation.LENGTHS).inherited()
                .partial("a percentage is invalid");
        // Inherited and a REBUILD entry, unlike the other spacing rows, which are LAYOUT entries.
        row("text-indent", "0", Property.Animation.LENGTHS).inherited();
        // Inherited and a LAYOUT entry.
        row("text-transform", "none", Property.Animation.DISCRETE).inherited().partial(
                "uppercase, lowercase and capitalize use the full case mappings (ss, "
                        + "ligatures, Greek iota subscript), Turkish, Azeri and Lithuanian "
                        + "rules, Greek capitals without tonos and Dutch IJ by the element's "
                        + "language; capitalize starts each word of the flow (letters, digits, "
                        + "letter numbers, marks, mid-letters between letters), across element "
                        + "boundaries; full-width and full-size-kana map as the spec lists; "
                        + "math-auto maps a one-character text to its math italic letter "
                        + "(MathML Core); WPT still fails fullwidth-009 (a space made U+3000 "
                        + "at a pre-wrap line end) and, by spec, capitalize-007 and -016, "
                        + "whose references keep characters that have only a full title case "
                        + "mapping");
        // word-break, line-break and hyphens are inherited LAYOUT entries.
        row("word-break", "normal", Property.Animation.DISCRETE).inherited()
                .partial("manual stops the cut of a Thai, Lao, Khmer or Myanmar word that is "
                        + "too wide, which normal does between characters; no word dictionary");
        row("line-break", "auto", Property.Animation.DISCRETE).inherited()
                .partial("auto acts as strict; normal and loose follow CSS Text 3 on UAX #14 "
                        + "classes; anywhere breaks between any two characters");
        row("hyphens", "manual", Property.Animation.DISCRETE).inherited()
                .partial("auto breaks words by the lang of the text in 19 languages (en-US, "
                        + "en-GB, de, fr, es, it, pt, nl, da, nb, nn, pl, uk, el, la, cs, sv, ru, "
                        + "tr) and in no other; a word with a soft hyphen of its own keeps just "
                        + "those");
        // hyphenate-limit-chars and hyphenate-character are inherited LAYOUT entries.
        row("hyphenate-limit-chars", "auto", Property.Animation.DISCRETE).inherited()
                .partial("the word length and the letters before and after a break; auto "
                        + "is 5 letters and the language's own minimums (usually 2 and 2, 3 "
                        + "after for English)");
        row("hyphenate-character", "auto", Property.Animation.DISCRETE).inherited()
                .partial("auto is a hyphen-minus; a string replaces it");
        // The spacing and trimming rows down to text-fit are inherited LAYOUT entries.
        row("hanging-punctuation", "none", Property.Animation.DISCRETE).inherited()
                .partial("first, last, allow-end and force-end by the punctuation classes of "
                        + "the Unicode general categories; a hanging mark is not measured for "
                        + "justification of a first line");
        row("text-autospace", "normal", Property.Animation.DISCRETE).inherited()
                .partial("ideograph-alpha and ideograph-numeric inside one text node; none at "
                        + "element boundaries or with letter-spacing; punctuation, insert and "
                        + "replace parse only");
        row("text-spacing-trim", "normal", Property.Animation.DISCRETE).inherited()
                .partial("trims fullwidth punctuation with the font's halt feature (pairs, line "
                        + "starts, line ends that would not fit); a font without halt is left as "
                        + "it is, and chws is not used; not in a bidi paragraph or beside floats");
        row("text-fit", "none", Property.Animation.DISCRETE).inherited()
                .partial("scales a line's font size to fit; not with floats, and the advance "
                        + "is measured again rather than a variable font's optical size");
        // text-spacing lists text-spacing-trim first, then text-autospace.
        shorthand("text-spacing", List.of("text-spacing-trim", "text-autospace"));
        // The initial value 8 is a plain number. The row animates as LENGTHS and is inherited.
        row("tab-size", "8", Property.Animation.LENGTHS).inherited().partial(
                "a tab stops at the next multiple of the tab-size along the line, across "
                        + "inline boxes");
        // line-clamp and -webkit-line-clamp are separate rows here, both LAYOUT entries.
        row("line-clamp", "none", Property.Animation.DISCRETE).partial(
                "a number or auto (fits max-height or height) with an ellipsis string or "
                        + "no-ellipsis; lines count across the block descendants in the box's "
                        + "context, floats and absolute boxes after the clamp point are not shown, "
                        + "and the box is its own formatting context, and an atomic inline (a "
                        + "ruby pair too) counts none of its own lines. Not done: an absolute box "
                        + "inside a clamped-out float or inline is not painted (it should be when "
                        + "its containing block is shown), and a fieldset is not skipped by "
                        + "-webkit-line-clamp");
        // Inherited and a LAYOUT entry.
        row("block-ellipsis", "none", Property.Animation.DISCRETE).inherited().partial(
                "none, auto and a string at the end of the last line a line-clamp keeps; it "
                        + "breaks at a soft hyphen (the hyphen shows), takes hanging-punctuation, "
                        + "and is its own bidi isolate in the paragraph's direction");
        // max-lines and continue are not inherited. Both are LAYOUT entries.
        row("max-lines", "none", Property.Animation.DISCRETE).partial(
                "a line count that clamps like line-clamp when continue is discard or collapse");
        row("continue", "auto", Property.Animation.DISCRETE).partial(
                "discard and collapse cut a box at max-lines or the lines that fit its "
                        + "max-height; no fragmentation values");
        row("-webkit-line-clamp", "none", Property.Animation.DISCRETE).partial(
                "the same property as line-clamp (the later declaration wins), applying only to a display: -webkit-box with -webkit-box-orient: vertical");
        // The -webkit-box rows use note(), so they keep FULL support. All are LAYOUT entries.
        row("-webkit-box-orient", "horizontal", Property.Animation.DISCRETE).note(
                "with display: -webkit-box: horizontal and inline-axis make a row, vertical and block-axis a column");
        row("-webkit-box-direction", "normal", Property.Animation.DISCRETE)
                .note("reverse reverses the row or column of a -webkit-box");
        row("-webkit-box-pack", "start", Property.Animation.DISCRETE).note(
                "on a -webkit-box: start, center, end and justify place its children along the axis, as justify-content flex-start, center, flex-end and space-between");
        row("-webkit-box-align", "stretch", Property.Animation.DISCRETE).note(
                "on a -webkit-box: start, center, end, baseline and stretch place its children across the axis, as align-items; align-self of a child is not read");
        // -webkit-box-flex starts at 0 and -webkit-box-ordinal-group at 1. Both animate as NUMBER.
        row("-webkit-box-flex", "0", Property.Animation.NUMBER).note(
                "on a child of a -webkit-box: its flex-grow and flex-shrink (flex-basis stays); 0 keeps its own size");
        row("-webkit-box-ordinal-group", "1", Property.Animation.NUMBER)
                .note("on a child of a -webkit-box: its order; ties keep document order");
        // Row.hint() sets the fixed note first, and the note() after it replaces that text while
        // support stays HINT. Calling note() before hint() would lose the custom text. All three
        // rows are NONE entries.
        hint("-webkit-tap-highlight-color", "black").inherited().hint().note(
                "accepted and ignored: it colours the flash a touch screen shows over a tapped link, and the engine has no touch feedback of its own");
        hint("-webkit-font-smoothing", "auto").inherited().hint().note(
                "accepted and ignored: it picks the glyph anti-aliasing of macOS, and the engine's backends choose theirs");
        hint("-webkit-user-drag", "auto").hint()
                .note("accepted and ignored: the engine has no drag and drop of elements");
        // Stores 0 with 0 also recorded as the spec initial. The width is a LAYOUT entry and the
        // colour row a PAINT entry.
        row("-webkit-text-stroke-width", "0", Property.Animation.LENGTH).inherited().spec("0").partial(
                "a stroke centred on the outlines of horizontal text, drawn over the fill or, with paint-order, under it (miter joins, limit 4); vertical text, text shadows, the highlighted part of a selection, live text and faces without outlines (bitmap fonts) are not stroked; thin, medium and thick are 1, 3 and 5 px");
        row("-webkit-text-stroke-color", "currentcolor", Property.Animation.COLOR).inherited()
                .note("the stroke's colour; currentcolor is the text colour, not -webkit-text-fill-color");
        // Two longhands: width, then colour.
        shorthand("-webkit-text-stroke", List.of("-webkit-text-stroke-width", "-webkit-text-stroke-color"));
        // Discrete and a PAINT entry.
        row("background-image", "none", Property.Animation.DISCRETE).partial(
                "url() pictures and linear, radial and conic gradients, also repeating; "
                        + "image-set() picks the lowest resolution not below the output's dppx "
                        + "(else the largest) and sizes its image by it (a 2x candidate is "
                        + "half its pixels); cross-fade() of colours and gradients, shares "
                        + "given or shared out and added premultiplied (a url() operand is not "
                        + "drawn, so WPT cross-fade-basic, -natural-size and -premultiplied-alpha "
                        + "fail); 'in <space> [hue method]' mixes by four steps per CSS pixel "
                        + "through the color-mix maths, a missing component takes the other "
                        + "colour's; image(<string>|<url>, <color>) works in border-image, "
                        + "mask-border and mask-image too");
        // The position rows animate as POSITION. The background-position shorthand lists x first.
        row("background-position-x", "0%", Property.Animation.POSITION);
        row("background-position-y", "0%", Property.Animation.POSITION);
        shorthand("background-position", List.of("background-position-x", "background-position-y"));
        // Animates as LENGTHS and is a PAINT entry. -webkit-background-size is an alias of it.
        row("background-size", "auto", Property.Animation.LENGTHS);
        row("background-repeat", "repeat", Property.Animation.DISCRETE);
        // A PAINT entry, like the other background rows.
        row("background-attachment", "scroll", Property.Animation.DISCRETE).partial(
                "fixed is the root box where no scroll layer lies between, and is not held "
                        + "still by a scroller; local follows the scrollable area");
        // background-origin and background-clip both have -webkit- aliases.
        row("background-origin", "padding-box", Property.Animation.DISCRETE);
        row("background-clip", "border-box", Property.Animation.DISCRETE).partial(
                "text and border-area (alone or together) clip through a coverage mask: "
                        + "the glyphs of horizontal text, and the ring between the border "
                        + "and padding contours");
        // A LAYOUT entry. -webkit-box-decoration-break is an alias of it.
        row("box-decoration-break", "slice", Property.Animation.DISCRETE).partial(
                "clone gives every line of an inline both edges and reserves their room, except "
                        + "in lines laid beside floats and in an inline split by a block, where it "
                        + "reserves room only at the first start and last end");
        // Six mask-border rows, all LAYOUT entries, with the shorthand's list taken from
        // BackgroundShorthand.MASK_BORDER. The -webkit-mask-box-image names map onto these part by
        // part.
        row("mask-border-source", "none", Property.Animation.DISCRETE);
        row("mask-border-slice", "0", Property.Animation.LENGTHS);
        row("mask-border-width", "auto", Property.Animation.LENGTHS);
        row("mask-border-outset", "0", Property.Animation.LENGTHS);
        row("mask-border-repeat", "stretch", Property.Animation.DISCRETE);
        row("mask-border-mode", "alpha", Property.Animation.DISCRETE);
        shorthand("mask-border", BackgroundShorthand.MASK_BORDER);
        // border-image-slice starts at 100% and border-image-width at the number 1. All five rows
        // are LAYOUT entries, and -webkit-border-image is an alias of the shorthand.
        row("border-image-source", "none", Property.Animation.DISCRETE);
        row("border-image-slice", "100%", Property.Animation.LENGTHS);
        row("border-image-width", "1", Property.Animation.LENGTHS);
        row("border-image-outset", "0", Property.Animation.LENGTHS);
        row("border-image-repeat", "stretch", Property.Animation.DISCRETE);
        shorthand("border-image", BackgroundShorthand.BORDER_IMAGE);
        // The grid rows down to fit-tolerance are discrete or track rows, all LAYOUT entries.
        row("grid-template-areas", "none", Property.Animation.DISCRETE);
        row("grid-auto-columns", "auto", Property.Animation.TRACKS);
        row("grid-auto-flow", "row", Property.Animation.DISCRETE);
        row("grid-lanes-direction", "normal", Property.Animation.DISCRETE);
        row("flex-line-count", "1", Property.Animation.NUMBER);
        row("grid-lanes-pack", "normal", Property.Animation.DISCRETE);
        row("fit-tolerance", "normal", Property.Animation.DISCRETE);
        // justify-items and justify-self are LAYOUT entries.
        row("justify-items", "normal", Property.Animation.DISCRETE).partial(
                "legacy keywords act as normal; baseline and last baseline line up the items of "
                        + "a column (see align-items), except in subgrids and some mixed vertical "
                        + "writing modes");
        row("justify-self", "auto", Property.Animation.DISCRETE).partial(
                "baseline acts as start; auto margins do not absorb space");
        // For column, then row: a start row and an end row at auto and a shorthand over them. This
        // gives grid-column-start, grid-column-end and grid-column, then the row trio.
        for (String axis : List.of("column", "row")) {
            row("grid-" + axis + "-start", "auto", Property.Animation.DISCRETE);
            row("grid-" + axis + "-end", "auto", Property.Animation.DISCRETE);
            shorthand("grid-" + axis,
                    List.of("grid-" + axis + "-start", "grid-" + axis + "-end"));
        }
        // Four longhands: row-start, column-start, row-end, column-end.
        shorthand("grid-area", List.of("grid-row-start", "grid-column-start", "grid-row-end",
                "grid-column-end"));
        // Both longhand lists come from GridShorthands.
        shorthand("grid-template", GridShorthands.TEMPLATE);
        shorthand("grid", GridShorthands.GRID);
        // place-self and place-content list the align row first, then the justify row.
        shorthand("place-self", List.of("align-self", "justify-self"));
        shorthand("place-content", List.of("align-content", "justify-content"));
        // A REBUILD entry in the damage table.
        row("float", "none", Property.Animation.DISCRETE).partial(
                "a float inside an inline element is painted with its block's floats; a float "
                        + "paints over the backgrounds of the in-flow blocks of its context and "
                        + "under their text (CSS 2 appendix E); a float after one that waits for "
                        + "the next line waits too (9.5.1, rule 5); an outline of an in-flow block "
                        + "is drawn at the end of its stacking context, over its floats (appendix "
                        + "E, step 10); and one met before a run with no break opportunity waits "
                        + "when that run does not fit beside it; a new formatting context (table, "
                        + "overflow box, flow-root) beside floats is sized and placed over its real "
                        + "height, so it shrinks to, or moves to, the room beside the floats lower "
                        + "down (9.4.1, 9.5); a line is not re-flowed when a taller line meets a "
                        + "float below it unless an atomic inline makes it taller, and a float in a "
                        + "multi-column box that breaks across columns (css-break float-014 to "
                        + "float-017) and clearance after a margin that leaves through a "
                        + "self-collapsing first child (negative-clearance-after-bottom-margin) "
                        + "still fail in WPT");
        // shape-outside animates as BASIC_SHAPE. The three shape rows are LAYOUT entries.
        row("shape-outside", "none", Property.Animation.BASIC_SHAPE).partial(
                "basic shapes (circle, ellipse, inset, rect, xywh, polygon) and "
                        + "the four boxes; no image, gradient, path() or shape()");
        row("shape-margin", "0px", Property.Animation.LENGTH);
        row("shape-image-threshold", "0", Property.Animation.NUMBER).partial(
                "applies to shape-outside images and gradients");
        // A discrete LAYOUT entry.
        row("clear", "none", Property.Animation.DISCRETE).partial(
                "clearance counts margins that escape from the cleared box's first child; WPT still "
                        + "fails negative-clearance-after-bottom-margin, the clearance tests of css-break "
                        + "(clearance-parallel-flow-001 and -002, clearance-self-collapsing-past-fragmented-float), "
                        + "run-in-clear-001 and floats-143 (2 px of antialiasing)");
        // A REBUILD entry.
        row("content", "normal", Property.Animation.DISCRETE).partial(
                "strings, attr(), counter(), counters(), quotes, url(), image-set(), gradients "
                        + "and cross-fade() of colours and gradients, an image replacing the "
                        + "element (the root too, as big as its picture); the alt text after "
                        + "/ (strings, counters and attr(), the slash needing no spaces) is "
                        + "checked but nothing reads it, as there is no accessibility tree or "
                        + "speech output; a chain such as ::after::marker is matched, and its "
                        + "attr() reads the element's attribute; no leader() (the draft leaves "
                        + "its string form and long leaders open; no WPT test, no browser), no "
                        + "contents keyword (the draft says none acts as normal on an element "
                        + "yet hides the children in its example; no WPT test, no browser), no "
                        + "target-counter(), target-counters(), target-text(), string() or "
                        + "content() on screen (string() works in the margin boxes of paged "
                        + "output), and generated text is not part of a selection; WPT still "
                        + "fails element-replacement-on-replaced-element (tentative; it expects "
                        + "an img with content: url() to show its own src)");
        // Inherited and a REBUILD entry.
        row("quotes", "auto", Property.Animation.DISCRETE).inherited()
                .partial("auto uses the marks of a built-in table of languages and the English "
                        + "marks for the rest; match-parent (Content 3 draft) takes the parent's "
                        + "list, or auto in the parent's language");
        // Three rows with one note, each a REBUILD entry.
        for (String name : List.of("counter-reset", "counter-increment", "counter-set"))
            row(name, "none", Property.Animation.DISCRETE)
                    .partial("a counter is reached by name; reversed() counts down from the "
                            + "number of increments in its scope; a name is a predefined "
                            + "counter style or an @counter-style rule");
        // The three list-style rows are inherited REBUILD entries. The list-style shorthand lists
        // type, position, then image.
        row("list-style-type", "disc", Property.Animation.DISCRETE).inherited()
                .partial("decimal, decimal-leading-zero, alpha, roman, greek, disc, circle, square, "
                        + "none, a string, the predefined counter styles and @counter-style rules; "
                        + "an unknown name reads as decimal");
        row("list-style-position", "outside", Property.Animation.DISCRETE).inherited()
                .partial("an outside marker hangs 3em left of the item's content, right-aligned");
        row("list-style-image", "none", Property.Animation.DISCRETE).inherited()
                .partial("url(), image-set() and gradients; cross-fade() and the other image "
                        + "functions are not read");
        shorthand("list-style",
                List.of("list-style-type", "list-style-position", "list-style-image"));
        // The four font-synthesis rows are inherited LAYOUT entries, and the font-synthesis
        // shorthand lists all four.
        row("font-synthesis-weight", "auto", Property.Animation.DISCRETE).inherited();
        row("font-synthesis-style", "auto", Property.Animation.DISCRETE).inherited()
                .partial("auto, none and oblique-only (an italic request skips oblique faces "
                        + "and is not skewed)");
        row("font-synthesis-small-caps", "auto", Property.Animation.DISCRETE).inherited()
                .partial("auto synthesises the scaled capitals of a font without smcp or c2sc");
        row("font-synthesis-position", "auto", Property.Animation.DISCRETE).inherited()
                .partial("auto synthesises the scaled scripts of a font without sups or subs");
        shorthand("font-synthesis", List.of("font-synthesis-weight", "font-synthesis-style",
                "font-synthesis-small-caps", "font-synthesis-position"));
        // The transition rows are NOT_ANIMATABLE and NONE entries. Each of them except
        // transition-behavior has a -webkit- alias.
        row("transition-property", "all", Property.Animation.NOT_ANIMATABLE);
        row("transition-duration", "0s", Property.Animation.NOT_ANIMATABLE);
        row("transition-timing-function", "ease", Property.Animation.NOT_ANIMATABLE);
        row("transition-delay", "0s", Property.Animation.NOT_ANIMATABLE);
        row("transition-behavior", "normal", Property.Animation.NOT_ANIMATABLE).partial(
                "allow-discrete flips at 50%; display and content-visibility have no special rule");
        // Five longhands, ending with transition-behavior.
        shorthand("transition", List.of("transition-property", "transition-duration",
                "transition-timing-function", "transition-delay", "transition-behavior"));
        // The animation rows are NOT_ANIMATABLE and NONE entries. All but animation-composition
        // have -webkit- aliases.
        row("animation-name", "none", Property.Animation.NOT_ANIMATABLE);
        row("animation-duration", "0s", Property.Animation.NOT_ANIMATABLE);
        row("animation-timing-function", "ease", Property.Animation.NOT_ANIMATABLE);
        row("animation-delay", "0s", Property.Animation.NOT_ANIMATABLE);
        row("animation-iteration-count", "1", Property.Animation.NOT_ANIMATABLE);
        row("animation-direction", "normal", Property.Animation.NOT_ANIMATABLE);
        row("animation-fill-mode", "none", Property.Animation.NOT_ANIMATABLE);
        row("animation-play-state", "running", Property.Animation.NOT_ANIMATABLE);
        row("animation-composition", "replace", Property.Animation.NOT_ANIMATABLE);
        // Twelve longhands, three of which (timeline and the two range rows) are staged after this
        // call. That works because shorthand() records names only.
        shorthand("animation", List.of("animation-name", "animation-duration",
                "animation-timing-function", "animation-delay", "animation-iteration-count",
                "animation-direction", "animation-fill-mode", "animation-play-state",
                "animation-composition", "animation-timeline", "animation-range-start",
                "animation-range-end"));
        row("animation-timeline", "auto", Property.Animation.NOT_ANIMATABLE).partial(
                "auto, none, scroll(), view() and a dashed name; a name on an element's own timeline-scope, ancestors and their scoped descendants; block and inline mean y and x (horizontal writing only); scroll(root) is the outermost scrolling box");
        row("animation-range-start", "normal", Property.Animation.NOT_ANIMATABLE).partial(
                "a range name and px or % offsets; no em, rem or calc(); names apply to view timelines only");
        row("animation-range-end", "normal", Property.Animation.NOT_ANIMATABLE).partial(
                "a range name and px or % offsets; no em, rem or calc(); names apply to view timelines only");
        // Two longhands: start, then end.
        shorthand("animation-range", List.of("animation-range-start", "animation-range-end"));
        // The scroll-timeline and view-timeline rows are NOT_ANIMATABLE and NONE entries.
        row("scroll-timeline-name", "none", Property.Animation.NOT_ANIMATABLE)
                .partial("a comma list of dashed names");
        row("scroll-timeline-axis", "block", Property.Animation.NOT_ANIMATABLE)
                .partial("block and inline mean y and x");
        shorthand("scroll-timeline", List.of("scroll-timeline-name", "scroll-timeline-axis"));
        row("view-timeline-name", "none", Property.Animation.NOT_ANIMATABLE)
                .partial("a comma list of dashed names");
        row("view-timeline-axis", "block", Property.Animation.NOT_ANIMATABLE)
                .partial("block and inline mean y and x");
        row("view-timeline-inset", "auto", Property.Animation.NOT_ANIMATABLE).partial(
                "px and % only; one value or a start and end pair (a list of pairs is read by its first)");
        // Three longhands: name, axis, inset.
        shorthand("view-timeline", List.of("view-timeline-name", "view-timeline-axis", "view-timeline-inset"));
        // NOT_ANIMATABLE and a NONE entry.
        row("timeline-scope", "none", Property.Animation.NOT_ANIMATABLE)
                .partial("none, all or dashed names");
        // note() only, so transform stays FULL support. It animates as TRANSFORM, is a PAINT
        // entry, and -webkit-transform is an alias of it.
        row("transform", "none", Property.Animation.TRANSFORM).note(
                "calc(), min(), max(), clamp(), abs(), sign(), mod(), rem(), hypot(), pow(), sqrt(), exp(), log() and the trigonometric functions work in arguments and round() (strategy keyword, A and B; B left out when A is a number) in numbers and angles (no unit-typed % in a number); an animation between lists holding one is a matrix mix, 3D ones by decomposition into translation, scale, skew, perspective and a quaternion, and a percentage or em in either list is resolved against the box when the matrix is built");
        // Animates as ORIGIN. spec() records 50% 50% 0 beside the stored 50% 50%. The row is a
        // LAYOUT entry, unlike transform.
        row("transform-origin", "50% 50%", Property.Animation.ORIGIN).spec("50% 50% 0");
        // A discrete LAYOUT entry.
        row("transform-box", "view-box", Property.Animation.DISCRETE).partial(
                "view-box and stroke-box use the border box and fill-box the content box, as for every CSS box; on SVG shapes view-box is the viewport and stroke-box is the fill-box grown by half the stroke width, with no miter or cap");
        // translate, rotate and scale animate as TRANSFORM and are PAINT entries.
        row("translate", "none", Property.Animation.TRANSFORM);
        row("rotate", "none", Property.Animation.TRANSFORM).note("two different axes mix as quaternions");
        row("scale", "none", Property.Animation.TRANSFORM);
        // The offset rows are LAYOUT entries. The offset shorthand lists position, path, distance,
        // rotate, then anchor.
        row("offset-path", "none", Property.Animation.DISCRETE).partial(
                "ray(), path(), url() of an SVG shape, basic shapes and a coord-box; paths are not interpolated; not applied to SVG shapes; url() with a coord-box does not start from the SVG element");
        row("offset-distance", "0px", Property.Animation.LENGTH);
        row("offset-position", "normal", Property.Animation.TRANSFORM)
                .partial("edge offsets of three or four values");
        row("offset-anchor", "auto", Property.Animation.TRANSFORM)
                .partial("edge offsets of three or four values");
        row("offset-rotate", "auto", Property.Animation.TRANSFORM);
        shorthand("offset", List.of("offset-position", "offset-path", "offset-distance",
                "offset-rotate", "offset-anchor"));
        // perspective animates as DISTANCE and perspective-origin as ORIGIN. Both are LAYOUT
        // entries with -webkit- aliases.
        row("perspective", "none", Property.Animation.DISTANCE);
        row("perspective-origin", "50% 50%", Property.Animation.ORIGIN);
        // A LAYOUT entry. -webkit-transform-style is an alias of it.
        row("transform-style", "flat", Property.Animation.DISCRETE).partial(
                "planes that cross are not split: the nearer centre draws over; a context holding an effect group keeps paint order; hits under perspective use the nearest affine map");
        // `all` resets every longhand but direction and unicode-bidi.
        List<String> everything = new ArrayList<>();
        // Walks every staged row. Longhands are the rows with an empty longhand list, which
        // shorthand() never produces here, so hints and prefixed longhands are included and every
        // shorthand is skipped. This loop runs after the last row() call; a row staged later would
        // reach ALL but not all.
        for (Row r : ROWS)
            if (r.longhands.isEmpty() && !r.name.equals("direction") && !r.name.equals("unicode-bidi"))
                everything.add(r.name);
        // Staged last, so all is the final entry in ALL's iteration order.
        shorthand("all", everything).partial(
                "only the CSS-wide keywords; custom properties are left alone as in browsers, but a var() value is not understood");
        // Builds each Row in staging order. LinkedHashMap.put returns the previous value for a
        // repeated name, which throws. Thrown from a static initialiser, that exception surfaces
        // as ExceptionInInitializerError, and the class cannot be used afterwards.
        Map<String, Property> all = new LinkedHashMap<>();
        for (Row r : ROWS)
            if (all.put(r.name, r.build()) != null)
                throw new IllegalStateException("two rows for " + r.name);
        ALL = Collections.unmodifiableMap(all);
        // Derived from the built properties, so it must follow the loop above. It holds names
        // only.
        INHERITED = all.values().stream().filter(Property::inherited).map(Property::name)
                .collect(Collectors.toUnmodifiableSet());
        // Frees the staging rows. Nothing reads ROWS after this point.
        ROWS.clear();
        // Built last and independently of ALL. A name repeated across the damage lists throws here
        // in the same way as a repeated row.
        DAMAGE = damageTable();
    }

    /**
     * Stages the corner shorthands. corner expands to the four radii then the four shapes, eight
     * longhands in all. The logical names are tied to fixed physical corners in these lists,
     * block-start to the top pair and inline-start to the left pair, and no writing mode is
     * consulted here.
     */
    private static void cornerShorthands() {
        shorthand("corner", Stream.concat(sides("border-%s-radius", CORNERS).stream(),
                sides("corner-%s-shape", CORNERS).stream()).toList());
        shorthand("corner-shape", sides("corner-%s-shape", CORNERS));
        // Each side's shape shorthand names the two corners on that side. For example,
        // corner-left-shape expands to corner-top-left-shape and corner-bottom-left-shape.
        shorthand("corner-top-shape", List.of("corner-top-left-shape", "corner-top-right-shape"));
        shorthand("corner-right-shape", List.of("corner-top-right-shape", "corner-bottom-right-shape"));
        shorthand("corner-bottom-shape", List.of("corner-bottom-left-shape", "corner-bottom-right-shape"));
        shorthand("corner-left-shape", List.of("corner-top-left-shape", "corner-bottom-left-shape"));
        shorthand("corner-block-start-shape", List.of("corner-top-left-shape", "corner-top-right-shape"));
        shorthand("corner-block-end-shape", List.of("corner-bottom-left-shape", "corner-bottom-right-shape"));
        shorthand("corner-inline-start-shape", List.of("corner-top-left-shape", "corner-bottom-left-shape"));
        shorthand("corner-inline-end-shape", List.of("corner-top-right-shape", "corner-bottom-right-shape"));
        // The side radius shorthands name the same corner pairs as the side shape shorthands, with
        // radius rows instead of shape rows.
        shorthand("border-top-radius", List.of("border-top-left-radius", "border-top-right-radius"));
        shorthand("border-right-radius", List.of("border-top-right-radius", "border-bottom-right-radius"));
        shorthand("border-bottom-radius", List.of("border-bottom-left-radius", "border-bottom-right-radius"));
        shorthand("border-left-radius", List.of("border-top-left-radius", "border-bottom-left-radius"));
        shorthand("border-block-start-radius", List.of("border-top-left-radius", "border-top-right-radius"));
        shorthand("border-block-end-radius", List.of("border-bottom-left-radius", "border-bottom-right-radius"));
        shorthand("border-inline-start-radius", List.of("border-top-left-radius", "border-bottom-left-radius"));
        shorthand("border-inline-end-radius", List.of("border-top-right-radius", "border-bottom-right-radius"));
        // shorthand suffix, physical corner
        String[][] cornerNames = {{"top-left", "top-left"}, {"top-right", "top-right"},
                {"bottom-left", "bottom-left"}, {"bottom-right", "bottom-right"},
                {"start-start", "top-left"}, {"start-end", "top-right"},
                {"end-start", "bottom-left"}, {"end-end", "bottom-right"}};
        // Each entry pairs a shorthand suffix with a physical corner. For example,
        // corner-start-end expands to border-top-right-radius and corner-top-right-shape, while
        // the first four entries reuse the physical name.
        for (String[] c : cornerNames)
            shorthand("corner-" + c[0],
                    List.of("border-" + c[1] + "-radius", "corner-" + c[1] + "-shape"));
        // shorthand suffix, then the two physical corners of that side
        String[][] sideNames = {{"top", "top-left", "top-right"}, {"right", "top-right", "bottom-right"},
                {"bottom", "bottom-left", "bottom-right"}, {"left", "top-left", "bottom-left"},
                {"block-start", "top-left", "top-right"}, {"block-end", "bottom-left", "bottom-right"},
                {"inline-start", "top-left", "bottom-left"}, {"inline-end", "top-right", "bottom-right"}};
        // Each side shorthand lists two radii, then two shapes. For example, corner-inline-end
        // expands to border-top-right-radius, border-bottom-right-radius, corner-top-right-shape
        // and corner-bottom-right-shape.
        for (String[] c : sideNames)
            shorthand("corner-" + c[0], List.of("border-" + c[1] + "-radius", "border-" + c[2] + "-radius",
                    "corner-" + c[1] + "-shape", "corner-" + c[2] + "-shape"));
    }

    /**
     * Builds the alias map. Each listed name gets a -webkit- alias, for example -webkit-flex-basis
     * to flex-basis. Three grid-*gap names point at the gap rows, and six -webkit-mask-box-image
     * names map part by part to mask-border names. Unlike ALL and DAMAGE, a key put twice here
     * replaces the first without an error.
     */
    private static Map<String, String> legacyAliases() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String n : new String[] {"align-items", "align-content", "align-self", "animation-name",
                "animation-duration", "animation-timing-function", "animation-iteration-count",
                "animation-direction", "animation-play-state", "animation-delay", "animation-fill-mode",
                "animation", "backface-visibility", "background-clip", "background-origin",
                "background-size", "border-bottom-left-radius", "border-bottom-right-radius",
                "border-top-left-radius", "border-top-right-radius", "border-radius", "box-shadow",
                "box-sizing", "flex", "flex-basis", "flex-direction", "flex-flow", "flex-grow",
                "flex-shrink", "flex-wrap", "filter", "justify-content", "mask", "mask-clip",
                "mask-composite", "mask-image", "mask-origin", "mask-position", "mask-repeat",
                "mask-size", "order", "perspective", "perspective-origin", "transform-origin",
                "transform-style", "transform", "transition-delay", "transition-duration",
                "transition-property", "transition-timing-function", "transition", "writing-mode",
                "box-decoration-break", "border-image", "user-select", "appearance"})
            m.put("-webkit-" + n, n);
        // Unprefixed aliases: canonical("grid-gap") gives gap and canonical("grid-row-gap") gives
        // row-gap.
        m.put("grid-gap", "gap");
        m.put("grid-row-gap", "row-gap");
        m.put("grid-column-gap", "column-gap");
        // The empty part maps -webkit-mask-box-image to the mask-border shorthand, and -slice maps
        // -webkit-mask-box-image-slice to mask-border-slice.
        for (String part : new String[] {"", "-outset", "-repeat", "-slice", "-source", "-width"})
            m.put("-webkit-mask-box-image" + part, "mask-border" + part);
        // Returned wrapped, so the map cannot be changed through aliases().
        return Collections.unmodifiableMap(m);
    }

    /**
     * No instances; every member is static.
     */
    private Properties() {}

    /// What a change of each longhand asks the engine to redo; a name listed
    /// twice is an error.
    private static Map<String, Damage> damageTable() {
        Map<String, Damage> m = new HashMap<>();
        // Each pair is a Damage level and one space-separated string of longhand names, for the
        // levels NONE, PAINT, LAYOUT and REBUILD.
        for (Object[] row : new Object[][] {{Damage.NONE,
                "-webkit-font-smoothing -webkit-tap-highlight-color -webkit-user-drag animation-composition animation-delay animation-direction animation-duration animation-fill-mode animation-iteration-count animation-name animation-play-state animation-range-end animation-range-start animation-timeline animation-timing-function forced-color-adjust interpolate-size overflow-anchor print-color-adjust scroll-timeline-axis scroll-timeline-name speak string-set text-rendering timeline-scope touch-action transition-behavior transition-delay transition-duration transition-property transition-timing-function view-timeline-axis view-timeline-inset view-timeline-name"},
                {Damage.PAINT,
                "-webkit-text-fill-color -webkit-text-stroke-color accent-color backdrop-filter background-attachment background-blend-mode background-clip background-color background-image background-origin background-position-x background-position-y background-repeat background-size border-bottom-color border-bottom-left-radius border-bottom-right-radius border-left-color border-right-color border-top-color border-top-left-radius border-top-right-radius box-shadow caret-color color color-interpolation color-interpolation-filters color-scheme column-rule-color cursor fill filter flood-color lighting-color mix-blend-mode opacity outline-color outline-offset outline-style outline-width rotate row-rule-color scale scrollbar-color stop-color stroke stroke-dasharray stroke-dashoffset stroke-linecap stroke-linejoin stroke-miterlimit stroke-opacity stroke-width text-decoration-color text-decoration-inset text-decoration-line text-decoration-skip-ink text-decoration-skip-spaces text-decoration-style text-decoration-thickness text-shadow transform translate"},
                {Damage.LAYOUT,
                "-webkit-app-region -webkit-box-align -webkit-box-direction -webkit-box-flex -webkit-box-ordinal-group -webkit-box-orient -webkit-box-pack -webkit-line-clamp -webkit-text-size-adjust -webkit-text-stroke-width align-content align-items align-self alignment-baseline anchor-name anchor-scope app-region aspect-ratio backface-visibility baseline-shift block-ellipsis block-step-align block-step-insert block-step-round block-step-size border-bottom-style border-bottom-width border-collapse border-image-outset border-image-repeat border-image-slice border-image-source border-image-width border-left-style border-left-width border-right-style border-right-width border-shape border-spacing border-top-style border-top-width bottom box-decoration-break box-sizing break-after break-before break-inside caption-side clear clip clip-path clip-rule column-count column-fill column-gap column-height column-rule-break column-rule-inset-cap-end column-rule-inset-cap-start column-rule-inset-junction-end column-rule-inset-junction-start column-rule-style column-rule-visibility-items column-rule-width column-width column-wrap contain-intrinsic-block-size contain-intrinsic-height contain-intrinsic-inline-size contain-intrinsic-width container-name container-type continue corner-bottom-left-shape corner-bottom-right-shape corner-top-left-shape corner-top-right-shape cx cy d dominant-baseline empty-cells field-sizing fill-opacity fill-rule fit-tolerance flex-basis flex-direction flex-grow flex-line-count flex-shrink flex-wrap flood-opacity font-family font-feature-settings font-kerning font-language-override font-optical-sizing font-palette font-size font-size-adjust font-stretch font-style font-synthesis-position font-synthesis-small-caps font-synthesis-style font-synthesis-weight font-variant-alternates font-variant-caps font-variant-east-asian font-variant-emoji font-variant-ligatures font-variant-numeric font-variant-position font-variation-settings font-weight frame-sizing grid-auto-columns grid-auto-flow grid-auto-rows grid-column-end grid-column-start grid-lanes-direction grid-lanes-pack grid-row-end grid-row-start grid-template-areas grid-template-columns grid-template-rows hanging-punctuation height hyphenate-character hyphenate-limit-chars hyphens image-orientation image-rendering isolation justify-content justify-items justify-self left letter-spacing line-break line-clamp line-height margin-bottom margin-left margin-right margin-top margin-trim marker-end marker-mid marker-start mask-border-mode mask-border-outset mask-border-repeat mask-border-slice mask-border-source mask-border-width mask-clip mask-composite mask-image mask-mode mask-origin mask-position mask-repeat mask-size mask-type math-depth math-shift math-style max-height max-lines max-width min-height min-width object-fit object-position object-view-box offset-anchor offset-distance offset-path offset-position offset-rotate order orphans overflow-clip-margin overflow-wrap overscroll-behavior-x overscroll-behavior-y padding-bottom padding-left padding-right padding-top page page-break-after page-break-before page-break-inside paint-order perspective perspective-origin pointer-events position-anchor position-area position-try-fallbacks position-try-order position-visibility r right row-gap row-rule-break row-rule-inset-cap-end row-rule-inset-cap-start row-rule-inset-junction-end row-rule-inset-junction-start row-rule-style row-rule-visibility-items row-rule-width rule-overlap rx ry scroll-behavior scroll-margin-bottom scroll-margin-left scroll-margin-right scroll-margin-top scroll-padding-bottom scroll-padding-left scroll-padding-right scroll-padding-top scroll-snap-align scroll-snap-stop scroll-snap-type scrollbar-gutter scrollbar-width shape-image-threshold shape-margin shape-outside shape-rendering stop-opacity tab-size table-layout text-align text-align-last text-anchor text-autospace text-box-edge text-box-trim text-combine-upright text-fit text-justify text-orientation text-overflow text-size-adjust text-spacing-trim text-transform text-underline-offset text-underline-position text-wrap-mode text-wrap-style top transform-box transform-origin transform-style unicode-bidi user-select vector-effect vertical-align view-transition-class view-transition-group view-transition-name visibility widows width will-change word-break word-space-transform word-spacing word-wrap wrap-inside x y z-index zoom"},
                {Damage.REBUILD,
                "appearance column-span contain content content-visibility counter-increment counter-reset counter-set direction display float initial-letter initial-letter-align initial-letter-wrap list-style-image list-style-position list-style-type overflow-x overflow-y position quotes resize ruby-align ruby-merge ruby-overhang ruby-position scroll-marker-group scroll-target-group text-emphasis-color text-emphasis-position text-emphasis-style text-indent white-space-collapse white-space-trim writing-mode"}}) {
            // Each name comes from splitting the string at spaces. put returns the earlier level
            // for a name already listed, so a name under both PAINT and LAYOUT throws during class
            // initialisation.
            for (String name : CssWords.splitChar((String) row[1], ' '))
                if (m.put(name, (Damage) row[0]) != null)
                    throw new IllegalStateException("two damage entries for " + name);
        }
        return m;
    }

    /**
     * An exact lookup with no alias resolution. A shorthand, an alias such as -webkit-filter, a
     * custom property or an unlisted name gives null.
     */
    public static Damage damage(String name) {
        return DAMAGE.get(name);
    }

    /**
     * An exact lookup over longhands and shorthands alike. It gives null for an unregistered name,
     * a custom property, or an alias not yet passed through canonical().
     */
    public static Property get(String name) {
        return ALL.get(name);
    }

    /**
     * One lookup in the alias map. -webkit-transform gives transform, grid-gap gives gap, and any
     * other name, registered or not, comes back unchanged. That makes it suitable to apply before
     * get(), known(), inherited() or damage().
     */
    public static String canonical(String name) {
        String t = ALIASES.get(name);
        return t == null ? name : t;
    }

    /**
     * The same unmodifiable map canonical() reads, in insertion order.
     */
    public static Map<String, String> aliases() {
        return ALIASES;
    }

    /**
     * The values of ALL in registration order, from display to all, and unmodifiable.
     */
    public static Collection<Property> all() {
        return ALL.values();
    }

    /**
     * For a registered longhand the value goes to Values.normalize with its Property. For a
     * shorthand, an unknown name or a custom property such as --gap, a blank value gives null and
     * anything else comes back trimmed, so "  1px " gives "1px". On that second path a null value
     * throws NullPointerException from isBlank().
     */
    public static String validate(String name, String value) {
        Property p = ALL.get(name);
        if (p != null && !p.shorthand())
            return Values.normalize(p, value);
        return value.isBlank() ? null : value.trim();
    }

    /**
     * A custom property counts by its -- prefix alone, registered or not. Other names must be keys
     * of ALL, so known("margin") is true and known("-webkit-transform") is false until canonical()
     * is applied.
     */
    public static boolean known(String name) {
        return name.startsWith("--") || ALL.containsKey(name);
    }

    /**
     * False for every shorthand and for names not registered, since INHERITED holds only longhands
     * built with inherited set.
     */
    public static boolean inherited(String name) {
        return INHERITED.contains(name);
    }

    /**
     * The unmodifiable set itself, not a copy.
     */
    public static Set<String> inheritedNames() {
        return INHERITED;
    }

    /**
     * Only longhands have an initial value. A shorthand, an alias or an unknown name throws
     * IllegalArgumentException instead of returning null, so initial("margin") throws while
     * initial("margin-top") reaches the Property built from the row registered with 0.
     */
    public static String initial(String name) {
        Property p = ALL.get(name);
        if (p != null && !p.shorthand())
            return p.initial();
        throw new IllegalArgumentException("no longhand property " + name);
    }

    /**
     * Stages the multi-column and block-step rows. It is called from the static block so they land
     * at that point in ALL's order.
     */
    private static void columnRows() {
        // column-count animates as NUMBER and column-width as LENGTH. Both are LAYOUT entries.
        row("column-count", "auto", Property.Animation.NUMBER);
        row("column-width", "auto", Property.Animation.LENGTH);
        row("column-height", "auto", Property.Animation.LENGTH).partial(
                "spanners inside other blocks, and rows inside a balanced outer multicol are not supported");
        row("column-wrap", "auto", Property.Animation.DISCRETE);
        // Four longhands: width, count, height, then wrap.
        shorthand("columns", List.of("column-width", "column-count", "column-height", "column-wrap"));
        // Animates as LENGTH. The four block-step rows are LAYOUT entries.
        row("block-step-size", "none", Property.Animation.LENGTH).partial(
                "block-level boxes in block layout; a box whose outer size is 0 takes one step (WPT)");
        row("block-step-insert", "margin-box", Property.Animation.DISCRETE);
        row("block-step-align", "auto", Property.Animation.DISCRETE);
        row("block-step-round", "up", Property.Animation.DISCRETE);
        // Four longhands: size, insert, align, then round.
        shorthand("block-step", List.of("block-step-size", "block-step-insert", "block-step-align",
                "block-step-round"));
        // A LAYOUT entry.
        row("column-fill", "balance", Property.Animation.DISCRETE).partial(
                "balance-all reads as balance; auto fills in order only when the box's height is set");
        // A REBUILD entry, unlike the other column rows.
        row("column-span", "none", Property.Animation.DISCRETE)
                .partial("a spanner is a direct child of the multi-column box");
    }

    /**
     * Stages object-fit and object-view-box, both discrete LAYOUT entries. object-position is
     * staged separately with the scroll rows.
     */
    private static void replacedRows() {
        row("object-fit", "fill", Property.Animation.DISCRETE);
        row("object-view-box", "none", Property.Animation.DISCRETE).partial(
                "inset(), rect() and xywh() on pictures with a natural width and height: the box is the natural size and only it is drawn; a box with no area is none");
    }

    /**
     * Stages a longhand with an empty longhand list, FULL support and no inheritance, and returns
     * the Row so setters can be chained. It only has effect while the static block runs, because
     * ROWS is read once and then cleared.
     */
    private static Row row(String name, String initial, Property.Animation animation) {
        Row r = new Row(name, initial, animation, List.of());
        ROWS.add(r);
        return r;
    }

    /**
     * The same as row() with DISCRETE animation. It does not mark the row as a hint itself, which
     * is why every call chains Row.hint().
     */
    private static Row hint(String name, String initial) {
        return row(name, initial, Property.Animation.DISCRETE);
    }

    /**
     * Stages a shorthand with no initial value, LONGHANDS animation and an unmodifiable copy of
     * the names. Later changes to the caller's list, such as border or everything, do not reach
     * the row. List.copyOf throws NullPointerException on a null element, and the names are not
     * checked against other rows.
     */
    private static Row shorthand(String name, List<String> longhands) {
        Row r = new Row(name, null, Property.Animation.LONGHANDS, List.copyOf(longhands));
        ROWS.add(r);
        return r;
    }

    /**
     * Formats the pattern once per side in SIDES order. margin-%s gives margin-top, margin-right,
     * margin-bottom, margin-left.
     */
    private static List<String> sides(String pattern) {
        return sides(pattern, SIDES);
    }

    /**
     * A new list on each call. With CORNERS, corner-%s-shape gives the four shape rows clockwise
     * from top-left.
     */
    private static List<String> sides(String pattern, String[] names) {
        List<String> out = new ArrayList<>();
        for (String n : names)
            out.add(String.format(pattern, n));
        return out;
    }

    /**
     * Mutable builder for one catalogue entry. name, initial, animation and longhands are fixed
     * when it is made, the chained setters fill the rest, and build() produces the Property.
     * Defaults are not inherited, FULL support, and no note, spec initial or departure.
     */
    private static final class Row {
        final String name;
        final String initial;
        final Property.Animation animation;
        final List<String> longhands;
        boolean inherited;
        /**
         * Only partial() and hint() change this; note() leaves it alone.
         */
        Property.Support support = Property.Support.FULL;
        String note;
        /**
         * The second initial value set by spec(). It stays null on rows that do not call spec().
         */
        String specInitial;
        String departure;

        Row(String name, String initial, Property.Animation animation, List<String> longhands) {
            this.name = name;
            this.initial = initial;
            this.animation = animation;
            this.longhands = longhands;
        }

        /**
         * Marks the row inherited, so INHERITED includes its name once the row is built.
         */
        Row inherited() {
            inherited = true;
            return this;
        }

        /**
         * Sets PARTIAL support and replaces any earlier note. Among partial(), hint() and note(),
         * the last call decides the note; between partial() and hint(), the last call decides the
         * support.
         */
        Row partial(String note) {
            support = Property.Support.PARTIAL;
            this.note = note;
            return this;
        }

        /**
         * Sets HINT support and the fixed note. A later note() replaces the note but keeps HINT.
         */
        Row hint() {
            support = Property.Support.HINT;
            note = "accepted and ignored";
            return this;
        }

        /**
         * Changes only the note, so a row given note() alone stays FULL and still carries an
         * explanation, as align-self and transform do.
         */
        Row note(String note) {
            this.note = note;
            return this;
        }

        /**
         * Keeps a second initial value beside the stored one. For font-size, 16px is stored and
         * medium is kept here.
         */
        Row spec(String initial) {
            specInitial = initial;
            return this;
        }

        /**
         * Stores the given id string unparsed. Only build() reads it.
         */
        Row departs(String ids) {
            departure = ids;
            return this;
        }

        /**
         * Called once per row by the static block. The Row is dropped with ROWS afterwards, so
         * only the Property remains.
         */
        Property build() {
            return new Property(name, initial, inherited, support, note, animation, longhands, specInitial,
                    inherited, departure);
        }
    }
}
