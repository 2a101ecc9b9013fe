/*
 * Creates the boxes that come from styles rather than from the source tree: ::before/::after
 * content, list ::marker boxes, and the anonymous wrapper around a fieldset's contents. Style
 * lookups (pseudoNamed, pseudoStyle, markerStyle) run first, and their result decides whether a
 * box is made at all; pseudo, marker and contentBox then build from those styles. Generated boxes
 * point at their origin through parent and copy its scope, but they join the tree only where a
 * caller adds them. Counter scopes are entered on the shared builder: pseudo leaves its own scope
 * before it returns, while marker enters one and only records it in the markerScope fields. The
 * builder's quoteDepth carries across every quote item, so fill calls must run in document order
 * for quote nesting to come out right.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Content;
import dev.calbevel.armaweave.css.CounterStyle;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.ImageSets;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleCheck;
import dev.calbevel.armaweave.css.StyleSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds generated boxes: ::before/::after pseudo-elements, list ::marker
 * boxes, their generated content and quotes, and the content wrapper of a
 * fieldset.
 */
final class GeneratedBoxes {

    /**
     * The shared BoxBuilder, whose cascade, counters, quote depth and shown-count tally every
     * method here reads and updates.
     */
    private final BoxBuilder builder;

    /** Marker indents by text-indent value, memoized (see indentOf). */
    private final Map<String, String> indents = new HashMap<>();

    GeneratedBoxes(BoxBuilder builder) { this.builder = builder; }

    /**
     * Whether a rule names the pseudo-element; a details::details-content
     * slot is keyed by its host.
     */
    boolean pseudoNamed(Box slot, String name) {
        // hasPseudo is checked first, so rule lookup is skipped when the builder has no pseudo
        // rules; a details slot is looked up on its parent host.
        return builder.hasPseudo
                && builder.pseudoBoxNamed(slot.detailsSlot ? slot.parent : slot, name);
    }

    /**
     * A pseudo-element's (animated) style, or null when no rule names it.
     */
    Style pseudoStyle(Box slot, String name) {
        // The host box owns the pseudo's keys and animation state, even when the style is computed
        // against the slot.
        Box box = slot.detailsSlot ? slot.parent : slot;
        if (!pseudoNamed(slot, name)) {
            // The dev-only check runs only when StyleCheck.ON is set, and never for details slots.
            if (StyleCheck.ON && !slot.detailsSlot) checkUnnamed(slot, name);
            return null;
        }
        // A details slot prefixes the key, so "before" becomes "details-content::before"; the same
        // key is used for the moving and animation lookups below.
        String key = slot.detailsSlot ? "details-content::" + name : name;
        // For a details slot the pseudo inherits from slot.style, not from the host's style.
        Style ps = slot.detailsSlot
                ? builder.compute(box.inst, slot.style,
                        builder.sheet, null, builder.media, key)
                : builder.pseudoStyle(box, name);
        // Style.noBox() is a sentinel meaning the cascade made no box; it is returned as is unless
        // the pseudo is moving.
        if (ps == Style.noBox()) {
            // a pseudo that is moving still gets its full style
            if (!builder.pseudoMoving(box, key)) return ps;
            ps = builder.compute(box.inst, box.style, builder.sheet, null, builder.media, key);
        }
        // Every path that reaches here goes through pseudoAnimated, with no gradient fill.
        return builder.pseudoAnimated(box, key, ps, null);
    }

    /**
     * Dev check: reports a pseudo-element no rule names whose style would
     * still make a box.
     */
    private void checkUnnamed(Box box, String name) {
        // The extra cascade is only for the check, so the cascade counter is restored afterwards
        // to keep the count unchanged.
        long saved = builder.cascades;
        Style ps = builder.pseudoStyle(box, name, null,
                builder.pseudoRules(box, name));
        builder.cascades = saved;
        // Reports only when the computed style is a real box style, not null or the noBox
        // sentinel.
        if (ps != null && ps != Style.noBox() && StyleRecalc.makesBox(ps)) {
            StyleCheck.shortcut(
                    box.tag + "::" + name + " would make a box no rule named");
        }
    }

    /**
     * Build the generated ::before/::after box from its already-computed
     * style.
     */
    Box pseudo(Box slot, String name, Style ps, boolean matched) {
        // An unmatched pseudo returns before the counted flag is set; a matched one with a null
        // style still sets it.
        if (!matched) return null;
        builder.counted = true;
        if (ps == null) return null;
        Box box = slot.detailsSlot ? slot.parent : slot;
        // The rename happens after the host is chosen, so the generated tag becomes
        // "::details-content::before".
        if (slot.detailsSlot) name = "details-content::" + name;
        if (ps.isNone()) return null;
        List<Content.Item> items = Content.parse(BoxBuilder.prop(ps, "content"));
        // Content that does not parse, or parses to no items, makes no box.
        if (items == null || items.isEmpty()) return null;
        // Content that is a single gradient is painted by the box itself: its style is recomputed
        // with the gradient fill declarations, and the item list is emptied so fill adds no
        // children.
        if (items.size() == 1 && items.get(0).kind() == Content.Kind.GRADIENT) {
            String fill = BoxBuilder.gradientFill(items.get(0).a());
            ps = builder.pseudoAnimated(box, name, builder.compute(
                    box.inst, box.style, builder.sheet,
                    fill, builder.media, name), fill);
            items = List.of();  // the box's own style paints the gradient
        }
        // The counter scope is entered before the marker and the content are built, so counter()
        // items see this pseudo's own increments; the scope is left only after filling.
        boolean item = enterPseudo(ps);
        Box out = generated(box, "::" + name, ps);
        if (item) {
            // a list-item pseudo gets its own ::marker box
            boolean inside = BoxBuilder.prop(ps, "list-style-position").equals("inside");
            // tabular digits so counter markers occupy equal widths
            String inline = "text-transform: none; unicode-bidi: isolate; "
                    + "font-variant-numeric: tabular-nums; "
                    + (inside ? "white-space: pre-wrap"
                    : "position: absolute; width: 3em; margin-left: -3em; "
                    + "text-align: right; text-align-last: auto; "
                            + "white-space: pre");
            // The marker inherits from the pseudo's style (ps) plus the inline declarations, under
            // the key name + "::marker".
            Box m = markerBox(out, builder.compute(box.inst, ps, builder.sheet,
                    inline, builder.media, name + "::marker"),
                    inside, inline, false);
            // markerBox returns null for content: none, or for an empty marker text.
            if (m != null) out.add(m);
        }
        fill(out, items, box);
        builder.boxFixup.normalize(out);
        // Balances enterPseudo; every return before that call exits without entering a scope.
        builder.counters.leave();
        return out;
    }

    /** Enter the pseudo's counter scope; true when it is a list item. */
    boolean enterPseudo(Style ps) {
        // Copied into a mutable list because a list-item increment may be appended; increments
        // default to 1.
        List<Object[]> incs = new ArrayList<>(BoxBuilder.ops(ps, "counter-increment", 1));
        boolean li = ps.display == Display.LIST_ITEM;
        // a list-item pseudo counts itself once (not when the rule names it)
        if (li && !BoxBuilder.names(incs, "list-item")) incs.add(new Object[] {"list-item", 1, true});
        // Resets and sets default to 0.
        builder.counters.enter(BoxBuilder.ops(ps, "counter-reset", 0), incs,
                BoxBuilder.ops(ps, "counter-set", 0));
        return li;
    }

    /**
     * Wrap a fieldset's contents, except its in-flow legend, in an anonymous
     * content box.
     */
    void contentBox(Box fieldset) {
        // Contents are flattened first, so the legend search and the move below work on the
        // flattened kid list.
        BoxBuilder.flattenContents(fieldset);
        // only the first legend counts; a positioned or floated one stays in
        // the content wrapper
        Box legend = null;
        // The search stops at the first legend element whose display is not contents; if that
        // legend is absolute, fixed or floated, legend stays null and it is moved into the wrapper
        // with everything else.
        for (Box k : fieldset.kids)
            if (k.kind == Box.Kind.ELEMENT && k.tag.equals("legend")
                    && k.style.display != Display.CONTENTS) {
                if (!k.style.absolute && !k.style.fixed
                        && !Floats.is(k)) legend = k;
                break;
            }
        // Created with no style, then styled from the fieldset's fieldsetContent declarations.
        Box content = generated(fieldset, "::fieldset-content", null);
        content.setStyle(builder.anonStyle(content, fieldset.style,
                fieldset.style.fieldsetContent));
        // move the contents; the legend stays at the border
        List<Box> moved = new ArrayList<>(fieldset.kids);
        moved.remove(legend);
        for (Box k : moved) {
            k.parent = content;
            content.kids.add(k);
        }
        fieldset.kids.clear();
        // Afterwards the fieldset holds at most two kids: the legend, then the wrapper.
        if (legend != null) fieldset.kids.add(legend);
        fieldset.kids.add(content);
        // Only the wrapper is normalized, since it received all the moved kids.
        builder.boxFixup.normalize(content);
    }

    /**
     * A generated box derived from {@code origin} (pseudos and ::marker),
     * keyed under the origin and sharing its scope.
     */
    Box generated(Box origin, String tag, Style style) {
        // The key nests under the origin, for example "K/::before" for an origin keyed "K"; no
        // source node is attached.
        Box out = new Box(Box.Kind.ELEMENT, tag, origin.key + "/" + tag, null);
        // The parent link is set, but origin.kids is not touched; callers add the box where it
        // belongs.
        out.parent = origin;
        // out is out of the layout tree, so inherit manually
        out.inst.scope = origin.inst.scope;
        out.generated = true;
        out.setStyle(style);
        return out;
    }

    /** The generating element behind a (possibly nested) generated box. */
    private static Box elementOf(Box box) {
        while (box.generated && box.parent != null) box = box.parent;
        // Walks up through generated ancestors, so a marker inside a ::before resolves to the real
        // element; it stops at a generated box with no parent.
        return box;
    }

    /** Fill a pseudo box with its content items as inline children. */
    void fill(Box out, List<Content.Item> items, Box origin) {
        // Consecutive text-like items are buffered into one text box; n numbers the child keys and
        // is shared by every kind of child.
        StringBuilder text = new StringBuilder();
        int n = 0;
        for (Content.Item item : items) {
            switch (item.kind()) {
                case TEXT -> text.append(item.a());
                case ATTR -> {
                    // attr() reads from the generating element, never from the pseudo box.
                    Box element = elementOf(origin);
                    String name = item.a();
                    // a {namespace}name is looked up as a namespaced attribute
                    String ns = name.startsWith("{") && element.source != null
                            ? Content.attrIn(element.inst(), name) : null;
                    // If the exact name is missing and the element is not from XML, the name is
                    // lower-cased, so attr(DATA-X) finds data-x on an HTML element; XML names keep
                    // their case.
                    if (ns == null && !element.attrs.containsKey(name)
                            && (element.source == null
                                    || !element.source.fromXml()))
                        name = name.toLowerCase(Locale.ROOT);
                    boolean found = ns != null || element.attrs.containsKey(name);
                    // The fallback item.b() is used only when the attribute is absent; a present
                    // but empty attribute yields "".
                    text.append(!found && item.b() != null ? item.b()
                            : ns != null ? ns
                            : element.attrs.getOrDefault(name, ""));
                }
                case COUNTER -> {
                    // Marks this box as showing a counter; shows adds to the tally only once per
                    // box.
                    shows(out);
                    text.append(CounterStyle.render(builder.counters.value(item.a()),
                            item.c(), builder.sheet.counterStyles(builder.media),
                            out.style.wmode,
                            out.style.rtl));
                }
                case COUNTERS -> {
                    shows(out);
                    StringBuilder joined = new StringBuilder();
                    // Values are joined with the item.b() separator, so two values with "." give
                    // first, ".", second, each rendered in style item.c().
                    for (int v : builder.counters.values(item.a()))
                        joined.append(joined.length() > 0 ? item.b() : "")
                                .append(CounterStyle.render(v, item.c(),
                                        builder.sheet.counterStyles(builder.media),
                                        out.style.wmode, out.style.rtl));
                    text.append(joined);
                }
                case QUOTE -> {
                    shows(out);
                    // quote also advances builder.quoteDepth, so the order of calls decides the
                    // nesting.
                    text.append(quote(out.style, item.a(), origin));
                }
                case GRADIENT -> {
                    // Pending text is flushed first to keep the children in order; keys then run
                    // "/#0", "/g1", "/#2" and so on.
                    n = flush(out, text, n);
                    Box fill = new Box(Box.Kind.ELEMENT, "span", out.key + "/g" + n++, null);
                    fill.generated = true;
                    fill.inst.scope = origin.inst.scope;  // fill is out of the tree
                    out.add(fill);
                    fill.setStyle(builder.anonStyle(fill, out.style,
                            "display: inline-block; width: 1em; height: 1em; "
                                    + BoxBuilder.gradientFill(item.a())));
                }
                case URL -> {
                    n = flush(out, text, n);
                    // a generated img for url() content
                    Box img = new Box(Box.Kind.ELEMENT, "img", out.key + "/img" + n++, null);
                    img.generated = true;
                    img.inst.scope = origin.inst.scope;  // img is out of the tree
                    img.attrs.put("src", item.a());
                    // item.c() carries the image density as a string, for example one set from an
                    // image-set pick in markerBox.
                    if (item.c() != null) img.srcDensity = Float.parseFloat(item.c());
                    out.add(img);
                    // Styled after being added, inheriting from the pseudo box's style.
                    img.setStyle(builder.anonStyle(img, out.style, "display: inline"));
                }
            }
        }
        // Any trailing text becomes the last child.
        flush(out, text, n);
    }

    /** Emit buffered text as an anonymous text box. */
    private int flush(Box out, StringBuilder text, int n) {
        // An empty buffer makes no box and leaves n unchanged.
        if (text.length() == 0) return n;
        Box textBox = new Box(Box.Kind.TEXT, "#text", out.key + "/#" + n, null);
        textBox.generated = true;
        textBox.inst.scope = out.inst.scope;  // not in the tree
        // The text box shares the generated box's style rather than an anonymous one.
        textBox.setStyle(out.style);
        // the language is looked up from the generated box
        textBox.setCollapsed(text.toString(), out.style,
                () -> InlineItems.langOf(out));
        out.add(textBox);
        // Cleared so the next run of text starts empty.
        text.setLength(0);
        return n + 1;
    }

    /** Resolve a quotes keyword to the pair at the item's nesting depth. */
    private String quote(Style style, String word, Box origin) {
        // quotes: match-parent takes the value from the ancestors
        String value = BoxBuilder.prop(style, "quotes");
        Box owner = origin;
        while (value.equals("match-parent") && owner != null) {
            owner = owner.parent;
            value = owner == null ? "auto" : BoxBuilder.prop(owner.style, "quotes");
        }
        List<String[]> pairs = Content.quotePairs(value);
        // "no-open-quote" also ends in open-quote, so the prefix check excludes it.
        boolean open = word.endsWith("open-quote") && !word.startsWith("no-");
        boolean close = word.endsWith("close-quote");
        // a close-quote without a matching open shows nothing
        boolean none = close && builder.quoteDepth == 0 && !word.startsWith("no-");
        // A close uses the level below the current depth and an open uses the current depth: open
        // at 0 gives set[0][0] and depth 1, and the following close gives set[0][1] and depth 0.
        int depth = close ? Math.max(0, builder.quoteDepth - 1) : builder.quoteDepth;
        // The depth moves for the no- variants too, and is clamped at 0, so an unmatched close
        // cannot drive it negative.
        builder.quoteDepth = Math.max(0, builder.quoteDepth + (word.endsWith("open-quote") ? 1 : -1));
        if (word.startsWith("no-") || none) return "";
        String lang = null;
        // lang is searched from the owner upward; the owner is the origin unless
        // match-parent moved it, and a null owner gives no lang.
        for (Box a = owner; a != null && lang == null; a = a.parent)
            if (a.attrs != null) lang = a.attrs.get("lang");
        // null pairs, as for auto, fall back to the language's default quotes.
        String[][] set = pairs == null ? Content.autoQuotes(lang) : pairs.toArray(new String[0][]);
        if (set.length == 0) return "";
        // Nesting deeper than the pairs reuses the last pair: depth 5 with two pairs uses set[1].
        return set[Math.min(depth, set.length - 1)][open ? 0 : 1];
    }

    private void shows(Box out) {
        // The flag keeps a box with several counter items from being counted more than once.
        if (!out.showsCount) { out.showsCount = true; builder.countShown++; }
    }

    /** Marker types that show no counter number. */
    private static final Set<String> SYMBOLS = Set.of(
            "disc", "circle", "square", "disclosure-open", "disclosure-closed",
            "none");

    /**
     * The ::marker box for an item (list-style-type number, or
     * list-style-image), built from its cached marker style.
     */
    Box marker(Box box) {
        // box.inst.marker holds the marker style; when it is null, no marker is made.
        Style ps = box.inst.marker;
        if (ps == null) return null;
        // An inline list item always gets an inside marker.
        boolean inside = box.style.inlineListItem || BoxBuilder.prop(box.style, "list-style-position")
                .equals("inside");
        // the marker is a counter scope of its own
        enterMarker(ps);
        // Records the marker style as this item's marker scope and flags the builder, which does
        // not leave the scope here.
        box.markerScope = ps;
        builder.markerScope = true;
        return markerBox(box, ps, inside, box.inst.markerInline, false);
    }

    /**
     * The ::marker style for an item, or null for none; records the inline
     * declarations it was computed with in {@code box.inst.markerInline}.
     */
    Style markerStyle(Box box) {
        // Only list items, inline list items and inline-block items get a marker.
        if (box.style.display != Display.LIST_ITEM
                && !box.style.inlineListItem && !box.style.inlineBlockItem) return null;
        boolean inside = box.style.inlineListItem || BoxBuilder.prop(box.style, "list-style-position")
                .equals("inside");
        // the item's text-indent only offsets the marker when the item's
        // first line is its own
        String inherited = markerIndent(box.style);
        // Example: with text-indent 2em and a block div as a child, the indent becomes "0px".
        String indent = inherited.equals("0px") || firstLineIsOwn(box)
                ? inherited : "0px";
        // The base for an outside marker is an absolute 3em box pulled into the start margin: an
        // indent of 10px gives margin-left calc(-3em + 10px).
        String base = "text-indent: 0; " + builder.markerDefaults
                + (inside ? (builder.markerSpaces ? "white-space: pre-wrap" : "")
                : "position: absolute; width: 3em; "
                + "margin-left: calc(-3em + " + indent + "); "
                + "text-align: right; text-align-last: auto"
                + (builder.markerSpaces ? "; white-space: pre" : ""));
        List<StyleSheet.Rule> rules = builder.pseudoRules(box, "marker");
        Style ps = builder.pseudoStyle(box, "marker", base, rules);
        // symbol markers get normal word and letter spacing
        String symbolPin = "";
        String type = BoxBuilder.prop(ps, "list-style-type").trim();
        // Matched case-insensitively here, and only when content is normal, so authored marker
        // content keeps its own spacing; the style is then recomputed with the pins added.
        if (Set.of("disc", "circle", "square", "disclosure-open", "disclosure-closed")
                .contains(type.toLowerCase())
                && BoxBuilder.prop(ps, "content").trim().equalsIgnoreCase("normal")) {
            symbolPin = "word-spacing: normal; letter-spacing: normal; ";
            base = base + "; " + symbolPin;
            ps = builder.pseudoStyle(box, "marker", base, rules);
        }
        String content = BoxBuilder.prop(ps, "content").trim();
        // an authored string content (not counter())
        boolean anchor = (content.startsWith("\"") || content.startsWith("'"))
                && !content.contains("counter");
        // An outside marker switches to the anchored style in horizontal mode always, and in
        // vertical modes only when the marker is not rtl.
        if (!inside && (!ps.rtl || box.style.wmode == 0)) {
            // an outside marker hangs off the item's start side in the
            // item's writing mode
            boolean rtlItem = box.style.rtl;
            // Only the vertical branch below uses hang: "0 100%" when wmode is 4, "0 -100%"
            // otherwise.
            String hang = box.style.wmode == 0
                    ? rtlItem ? "100% 0" : "-100% 0"
                    : box.style.wmode == 4 ? "0 100%" : "0 -100%";
            // Horizontally the marker is sized to its content and pulled by the indent: ltr with
            // indent 10px gives margin-right: calc(-1 * 10px), rtl uses margin-left instead.
            String anchored = "text-indent: 0; " + builder.markerDefaults + symbolPin
                    + "position: absolute; inline-size: max-content; "
                    + (box.style.wmode == 0
                    ? (rtlItem ? "margin-left" : "margin-right") + ": calc(-1 * " + indent
                    + ")"
                    : "margin-inline-start: " + indent + "; translate: " + hang)
                    + "; text-align: right; text-align-last: auto"
                    + (builder.markerSpaces ? "; white-space: pre" : "");
            base = anchored;
            ps = builder.pseudoStyle(box, "marker", base, rules);
        }
        // The inline declarations are recorded only for a marker that makes a box; marker() later
        // passes them to markerBox.
        if (!ps.isNone()) box.inst.markerInline = base;
        return ps.isNone() ? null : ps;
    }

    /** Enter the marker's counter scope. */
    void enterMarker(Style ps) {
        // Increments default to 1, and resets and sets to 0.
        builder.counters.enter(BoxBuilder.ops(ps, "counter-reset", 0),
                BoxBuilder.ops(ps, "counter-increment", 1),
                BoxBuilder.ops(ps, "counter-set", 0));
    }

    /** The marker text for the current list-item counter. */
    String markerNumber(Style ps) {
        // Renders the current list-item value in the marker's list-style-type, writing mode and
        // direction.
        return Counters.marker(builder.counters.value("list-item"),
                BoxBuilder.prop(ps, "list-style-type"),
                builder.sheet.counterStyles(builder.media), ps.wmode, ps.rtl);
    }

    /** Whether no block-level element child starts the item's first line. */
    private boolean firstLineIsOwn(Box box) {
        // Any element kid that makes a box, is neither floating nor absolute, and is not
        // inline-level makes this false, wherever it sits; text kids are skipped.
        for (Box kid : box.kids) {
            if (kid.kind != Box.Kind.ELEMENT) continue;
            // Each kid's style is computed with the item's style as its parent.
            Style ks = builder.compute(kid.inst, box.style, builder.sheet, null, builder.media);
            if (!ks.isNone() && !ks.floating && !ks.absolute && !ks.display.inlineLevel())
                return false;
        }
        return true;
    }

    /** The marker's indent for the item's text-indent, memoized per value. */
    private String markerIndent(Style st) {
        // Keyed by the raw text-indent string, so each distinct value is parsed once per instance.
        return indents.computeIfAbsent(BoxBuilder.prop(st, "text-indent"), GeneratedBoxes::indentOf);
    }

    /**
     * The leading length of a text-indent value; a {@code hanging} indent,
     * or a leading token that is no plain length, resolves to 0px.
     */
    static String indentOf(String value) {
        // Examples: "2em hanging" gives 0px, "1.5em each-line" gives "1.5em", and "-10px", "10%"
        // or "0" give 0px, because of a leading sign, a unit outside the list, or no unit.
        String v = value.trim();
        if (v.contains("hanging")) return "0px";
        int end = 0;
        while (end < v.length() && !space(v.charAt(end))) end++;
        int digits = 0;
        // Counts the leading digits and dots, for example 3 for "1.5em".
        while (digits < end && (v.charAt(digits) >= '0' && v.charAt(digits) <= '9'
                || v.charAt(digits) == '.')) digits++;
        if (digits == 0) return "0px";
        // The text between the digits and end must be one of the listed units exactly.
        return switch (v.substring(digits, end)) {
            case "px", "em", "rem", "ch", "ex", "pt", "cm", "mm", "in",
                    "pc" -> v.substring(0, end);
            default -> "0px";
        };
    }

    /** CSS whitespace, which value tokens split on (not just spaces). */
    private static boolean space(char c) {
        // Includes vertical tab (0x0B) as well as the usual whitespace characters.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f'
                || c == 0x0B;
    }

    /**
     * Build the ::marker box: its generated content (a counter number or a
     * list-style-image), styled from the marker's own declarations over the
     * cascade.
     */
    private Box markerBox(Box box, Style ps, boolean inside, String inline,
            boolean noPicture) {
        // whether the marker shows a counter number
        boolean counting = false;
        // content: none means no marker box at all.
        if (BoxBuilder.prop(ps, "content").trim().equalsIgnoreCase("none")) return null;
        List<Content.Item> items = Content.parse(BoxBuilder.prop(ps, "content"));
        // When content gives no items, the marker falls back to an image, and then to a number.
        if (items == null || items.isEmpty()) {
            items = new ArrayList<>();
            // list-style-image: url() or image-set(); noPicture is set when a
            // picture already failed, so the fallback isn't an image box again
            String image = noPicture ? "none" : BoxBuilder.prop(ps, "list-style-image");
            float res = 1;
            // An image-set is picked at the media scale, or at 1 when the scale is not positive.
            if (image.regionMatches(true, 0, "image-set(", 0, 10)) {
                ImageSets.Pick pick = ImageSets.pick(image,
                        builder.media.scale() > 0 ? builder.media.scale() : 1);
                image = pick == null ? "none" : pick.image();
                if (pick != null) res = pick.res();
            }
            List<Content.Item> pic = Content.images(image);
            // carry the picked image-set resolution as the image density
            if (pic != null && res != 1) {
                List<Content.Item> dense = new ArrayList<>();
                for (Content.Item pi : pic)
                    dense.add(new Content.Item(pi.kind(), pi.a(), pi.b(), String.valueOf(res)));
                pic = dense;
            }
            // a failed picture falls back to the list-style-type marker
            if (pic != null && AltText.anyFailed(builder, pic))
                return markerBox(box, ps, inside, inline, true);
            if (pic != null) {
                // a gap between the picture and the item text
                String gap = "; padding-inline-" + (inside ? "end" : "start") + ": 7px";
                // The picture marker's style is recomputed from the item's style under the key
                // "marker", replacing ps.
                ps = builder.compute(box.inst, box.style, builder.sheet, inline
                        + (inside ? "" : "; direction: rtl; unicode-bidi: isolate") + gap,
                        builder.media, "marker");
                items.addAll(pic);
            } else {
                String type = BoxBuilder.prop(ps, "list-style-type");
                String text = markerNumber(ps);
                // Counts only a non-empty number whose type is not a symbol keyword or a quoted
                // string: decimal counts, while disc and "-" do not.
                counting = !text.isEmpty() && !SYMBOLS.contains(type.trim())
                        && type.indexOf('"') < 0 && type.indexOf('\'') < 0;
                // Empty text gives no marker, except on the fallback pass, where a marker box is
                // still made.
                if (text.isEmpty() && !noPicture) return null;
                items.add(new Content.Item(Content.Kind.TEXT, text, null, null));
            }
        }
        Box out = generated(box, "::marker", ps);
        // Marked directly, because the number arrives as plain text rather than as a counter item.
        if (counting) { out.showsCount = true; builder.countShown++; }
        fill(out, items, box);
        // Runs after fill, so the images fill created can be flagged.
        markPictures(out);
        builder.boxFixup.normalize(out);
        builder.emphasis.emphasize(out);
        return out;
    }

    /** Flag the marker's generated images as marker pictures. */
    private static void markPictures(Box marker) {
        // Only generated image kids are flagged.
        for (Box k : marker.kids)
            if (k.generated && k.isImage()) k.markerPicture = true;
    }

    /**
     * A generated box's style, with an inline display replaced by
     * {@code display}.
     */
    Style defaulted(Box box, String pseudo, String display) {
        // Computes the pseudo style normally; only an inline display that makes a box is replaced,
        // so passing "block" recomputes with "display: block", and a none style is returned
        // unchanged.
        Style ps = builder.compute(box.inst, box.style, builder.sheet, null, builder.media, pseudo);
        return ps.display == Display.INLINE && !ps.isNone()
                ? builder.compute(box.inst, box.style, builder.sheet, "display: " + display, builder.media, pseudo) : ps;
    }

}
