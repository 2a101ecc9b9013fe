/*
 * Produces innerText-style text for one element by walking its subtree with styles resolved
 * through a Readback. Elements add block breaks, tabs and newlines around their children, and text
 * runs pass through white-space handling into one shared buffer. Newlines between blocks are not
 * written at once: they build up as a pending count that the next non-empty run flushes, so
 * leading and trailing breaks vanish and adjacent blocks merge their breaks. The spaced and
 * trailing flags carry white-space collapsing across run and element boundaries.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.css.Collapse;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.Visibility;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

import java.util.Locale;
import java.util.Set;

/**
 * The rendered text of an element, as innerText reports it, built from styles read back
 * from the shell; null when the element itself is not rendered. White-space decides
 * collapsing and kept breaks, text-transform applies to each processed text run, and
 * newlines follow the block, p, br, and table cell and row model.
 */
final class RenderedText {

    /** Replaced elements, whose children contribute no text */
    private static final Set<String> REPLACED =
            Set.of("img", "canvas", "video", "audio", "iframe", "object", "embed",
                    "input", "textarea", "meter", "progress");

    /** Non-HTML element names whose content is never rendered */
    private static final Set<String> SVG_HIDDEN = Set.of("defs", "stop",
            "lineargradient", "radialgradient", "clippath", "mask", "marker", "pattern",
            "symbol", "style", "title", "desc", "metadata", "script", "filter");

    /** Select parts, counted as rendered even without a used-value map */
    private static final Set<String> SELECT_PARTS =
            Set.of("select", "optgroup", "option");

    private final Readback readback;
    private final StringBuilder out = new StringBuilder();
    /**
     * Pending newlines owed before the next written text; blockBreak keeps the largest request, so
     * a div after a p yields two newlines, not three.
     */
    private int breaks;
    /**
     * True where a collapsible space would be redundant: at the start, after a collapsed space or
     * a break, and at the start of an atomic box.
     */
    private boolean spaced = true;
    /** The last character written is a collapsed space */
    private boolean trailing;

    private RenderedText(Readback readback) {
        this.readback = readback;
    }

    static String of(Readback readback, Element e) {
        RenderedText t = new RenderedText(readback);
        // A null resolution or an unrendered element gives null rather than an empty string.
        Readback.Resolved r = readback.resolve(e, "");
        if (r == null || !rendered(e, r)) return null;
        if (!REPLACED.contains(e.tag()) && !e.tag().equals("br"))
            t.children(e, r.style());
        // Drops a trailing collapsed space; breaks still pending at the end are never written.
        t.lineEnd();
        return t.out.toString();
    }

    /** Whether this element contributes text */
    private static boolean rendered(Element e, Readback.Resolved r) {
        Display d = r.style().display;
        if (d == Display.NONE) return false;
        // display:contents, select parts and replaced elements count as rendered
        // even without a used-value map.
        return r.used() != null || d == Display.CONTENTS
                || SELECT_PARTS.contains(e.tag()) || REPLACED.contains(e.tag());
    }

    private void children(Element e, Style s) {
        // A closed details renders only its first summary.
        boolean details = e.tag().equals("details") && !e.has("open");
        // Text directly inside a select is skipped.
        boolean select = e.tag().equals("select");
        // Set by the first summary element, so a closed details walks only that summary and none
        // of its text children.
        boolean summary = false;
        for (Node k : e.children()) {
            if (k instanceof Element c) {
                boolean first = c.tag().equals("summary") && !summary;
                if (first) summary = true;
                if (details && !first) continue;
                element(c, s);
            } else if (k instanceof Text t && !details && !select) {
                // Blank runs between table rows or sections are dropped so they add no spaces.
                if (!tableGap(t, s))
                    text(t.text(), s, e);
            }
        }
    }

    /** Blank text directly inside a table part other than a cell or caption */
    private static boolean tableGap(Text t, Style parent) {
        Display d = parent.display;
        return d.tableOrPart() && d != Display.TABLE_CELL && d != Display.TABLE_CAPTION
                && t.text().isBlank();
    }

    private void element(Element e, Style parent) {
        Readback.Resolved r = readback.resolve(e, "");
        Style s;
        Display d;
        if (r != null && rendered(e, r)) {
            s = r.style();
            // Rendered elements use their own style, with the display blockified by outer.
            d = outer(s, parent);
        } else if (r == null && boxless(e)) {
            // Elements with no resolved style take the parent's style: br and
            // non-HTML elements are inline, the rest block.
            s = parent;
            d = e.tag().equals("br") || !e.namespace().equals("html") ? Display.INLINE
                    : Display.BLOCK;
        } else {
            // Anything unresolved and not boxless, or resolved but unrendered, contributes
            // nothing, children included.
            return;
        }

        // An invisible element adds no breaks of its own, but its children are still walked.
        boolean visible = s.visibility == Visibility.VISIBLE;
        boolean replaced = REPLACED.contains(e.tag());
        boolean ignoresKids = replaced || e.tag().equals("br");
        // Inline-level boxes other than plain inline are atomic.
        boolean atomic = d.inlineLevel() && d != Display.INLINE;
        // A p owes two line breaks on each side, other block-level non-ruby boxes one, and
        // inline-level boxes none.
        int lines = e.tag().equals("p") ? 2
                : blockLevel(d) && s.rubyRole == null ? 1 : 0;

        if (visible && lines > 0) blockBreak(lines);
        // Inline replaced elements get the same spacing treatment as atomic boxes.
        if (atomic || replaced && d.inlineLevel()) {
            spaced = true;   // No collapsible space at the start of an atomic box
            trailing = false;
        }
        if (!ignoresKids) children(e, s);
        if (atomic || replaced && d.inlineLevel()) {
            // Trims a collapsed space left inside the box; spaced false then lets a following
            // space be kept.
            lineEnd();
            spaced = false;
        }
        if (visible) ownEnd(e, d, lines);
    }

    /** Elements walked even though the shell resolves no style for them. */
    private static boolean boxless(Element e) {
        String tag = e.tag();
        Element up = e.parent();
        if (tag.equals("br")) return true;
        // An optgroup counts only as a direct child of a select; an option also counts inside such
        // an optgroup.
        if (tag.equals("optgroup")) return up != null && up.tag().equals("select");
        if (tag.equals("option"))
            return up != null && (up.tag().equals("select")
                    || up.tag().equals("optgroup") && up.parent() != null
                    && up.parent().tag().equals("select"));
        // Non-HTML elements count unless their content is never rendered.
        return !e.namespace().equals("html") && !SVG_HIDDEN.contains(tag.toLowerCase(Locale.ROOT));
    }

    /** The display blockified for floats, absolutely positioned boxes and flex or grid items */
    private static Display outer(Style s, Style parent) {
        Display d = s.display;
        // Block-level values, contents (which makes no box) and ruby parts return unchanged; only
        // inline-level boxes can be blockified.
        if (!d.inlineLevel() || s.rubyRole != null) return d;
        boolean item = parent.display == Display.FLEX || parent.display == Display.GRID
                || parent.display == Display.INLINE_FLEX || parent.display == Display.INLINE_GRID;
        if (!s.floating && !s.absolute && !item) return d;
        // inline becomes block, inline-block flow-root, inline-flex flex, inline-grid grid, and
        // any other value table.
        return d == Display.INLINE ? Display.BLOCK
                : d == Display.INLINE_BLOCK ? Display.FLOW_ROOT
                : d == Display.INLINE_FLEX ? Display.FLEX
                : d == Display.INLINE_GRID ? Display.GRID : Display.TABLE;
    }

    /** Breaks and tabs owed at an element's end */
    private void ownEnd(Element e, Display d, int lines) {
        if (e.tag().equals("br")) {
            lineEnd();
            // Written directly instead of as a pending break, so a br at the very start or end of
            // the output still shows.
            put("\n");
            spaced = true;
        } else if (d == Display.TABLE_CELL) {
            lineEnd();
            // A tab follows a cell only when a later sibling is rendered as a cell, so the last
            // cell in a row gets none.
            if (laterCell(e)) put("\t");
            spaced = true;
        } else if (d == Display.TABLE_ROW && laterRow(e)) {
            lineEnd();
            put("\n");
            spaced = true;
        }
        if (lines > 0) blockBreak(lines);
    }

    private static boolean blockLevel(Display d) {
        return switch (d) {
            case BLOCK, FLOW_ROOT, LIST_ITEM, FLEX, GRID, TABLE, TABLE_CAPTION, RUN_IN ->
                    true;
            default -> false;
        };
    }

    private boolean laterCell(Element cell) {
        Element parent = cell.parent();
        if (parent == null) return false;
        boolean after = false;
        for (Node k : parent.children()) {
            if (k == cell) after = true;
            else if (after && k instanceof Element e && hasDisplay(e, Display.TABLE_CELL))
                return true;
        }
        return false;
    }

    private boolean laterRow(Element row) {
        // Climbs through row groups such as tbody, checking later siblings at each level, and
        // stops at the enclosing table so rows of an outer table do not count.
        for (Element at = row; at.parent() != null; at = at.parent()) {
            boolean after = false;
            for (Node k : at.parent().children()) {
                if (k == at) after = true;
                else if (after && k instanceof Element e && holdsRow(e)) return true;
            }
            if (hasDisplay(at.parent(), Display.TABLE) || hasDisplay(at.parent(), Display.INLINE_TABLE))
                return false;
        }
        return false;
    }

    /** Whether this subtree holds a rendered `table-row`, not looking inside nested tables */
    private boolean holdsRow(Element e) {
        Readback.Resolved r = readback.resolve(e, "");
        if (r == null || !rendered(e, r)) return false;
        Display d = r.style().display;
        if (d == Display.TABLE_ROW) return true;
        // Nested tables are not entered, since their rows belong to them.
        if (d == Display.TABLE || d == Display.INLINE_TABLE) return false;
        for (Node k : e.children()) if (k instanceof Element c && holdsRow(c)) return true;
        return false;
    }

    private boolean hasDisplay(Element e, Display d) {
        Readback.Resolved r = readback.resolve(e, "");
        return r != null && rendered(e, r) && r.style().display == d;
    }

    private void blockBreak(int lines) {
        lineEnd();
        if (lines > breaks) breaks = lines;
        spaced = true;
    }

    private void lineEnd() {
        // Only a collapsed space is removed, since trailing is set by collapse and cleared by
        // everything else.
        if (trailing && out.length() > 0) out.setLength(out.length() - 1);
        trailing = false;
    }

    private void put(String s) {
        if (s.isEmpty()) return;
        // Breaks before the first output are dropped because out is still empty; empty runs return
        // above, so they never flush breaks early.
        if (breaks > 0 && out.length() > 0) out.append("\n".repeat(breaks));
        breaks = 0;
        out.append(s);
    }

    private void text(String data, Style s, Element owner) {
        if (s.visibility != Visibility.VISIBLE) return;
        StringBuilder piece = new StringBuilder(data.length());
        Collapse mode = s.collapse;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            boolean lineBreak = c == '\n' || c == '\r';
            // CRLF counts as a single line break.
            if (lineBreak && c == '\r' && i + 1 < data.length() && data.charAt(i + 1) == '\n') i++;
            boolean kept = !(lineBreak || c == ' ' || c == '\t');
            if (kept) {
                piece.append(c);
                trailing = false;
                spaced = false;
                continue;
            }
            white(piece, mode, c, lineBreak);
        }
        // Each run is transformed separately under the nearest lang, so language-specific case
        // rules apply.
        put(s.textTransform.none() ? piece.toString() : s.transform(piece.toString(), lang(owner)));
    }

    /** The language an element transforms under: its own or the nearest ancestor's `lang` */
    private static String lang(Element e) {
        for (; e != null; e = e.parent()) {
            String l = e.attr("lang");
            // Any lang attribute present ends the search, the element's own checked first.
            if (l != null) return l;
        }
        return null;
    }

    private void white(StringBuilder piece, Collapse mode, char c, boolean lineBreak) {
        switch (mode) {
            case DISCARD -> { }
            // PRESERVE and BREAK_SPACES keep spaces and tabs and turn CR and LF into a newline;
            // PRESERVE_SPACES turns breaks into spaces.
            case PRESERVE -> raw(piece, lineBreak ? '\n' : c);
            case BREAK_SPACES -> raw(piece, lineBreak ? '\n' : c);
            case PRESERVE_SPACES -> raw(piece, lineBreak ? ' ' : c);
            case PRESERVE_BREAKS -> {
                if (lineBreak) {
                    // A collapsed space right before a kept break is removed: for a, space,
                    // newline, b the space collapses, is dropped here, and the result is a,
                    // newline, b.
                    dropSpace(piece);
                    raw(piece, '\n');
                } else {
                    collapse(piece);
                }
            }
            // Other modes collapse white space.
            default -> collapse(piece);
        }
    }

    private void raw(StringBuilder piece, char c) {
        piece.append(c);
        trailing = false;
        // After a kept newline, a following collapsible space is suppressed; after a kept space or
        // tab it is not.
        spaced = c == '\n';
    }

    private void collapse(StringBuilder piece) {
        // A run of white space collapses to one space, so a, two spaces, b becomes "a b".
        if (spaced) return;
        piece.append(' ');
        spaced = true;
        trailing = true;
    }

    private void dropSpace(StringBuilder piece) {
        if (!trailing) return;
        if (piece.length() > 0) piece.setLength(piece.length() - 1);
        else if (out.length() > 0) out.setLength(out.length() - 1);
        trailing = false;
    }
}
