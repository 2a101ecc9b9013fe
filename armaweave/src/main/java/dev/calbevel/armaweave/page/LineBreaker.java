/*
 * Lays out an inline formatting context: InlineItems flattens the block's content into items,
 * and inline() fills lines greedily. A line may break before an item where a collapsible space
 * precedes it, or where LineJoins finds the UAX #14 opportunity (LineBreaks) and no nowrap seam;
 * an item that does not fit sends the line back to its last opportunity. Each line takes the band
 * the floats leave free, floats met in the content are placed beside the line when they fit and
 * below it otherwise, and LineFinisher finishes the line into fragments. The text measures the
 * item builders use (tw, twSpaced, twWords, spaceWidth), text-spacing-trim, the paint strings
 * with hyphens, first-line styles and the static positions of positioned boxes among the lines
 * (LineAbs) live here too.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.FloatSide;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.page.InlineItems.Edges;
import dev.calbevel.armaweave.page.InlineItems.Item;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/// Line breaking and filling for inline formatting contexts.
final class LineBreaker {
    private static final float EPS = 0.01f;
    final Layout lay;

    /// text-box-trim at the start and end edge of the next finished line.
    boolean trimS, trimE;
    /// Trimming asked by a line clamp, and whether the first line cuts at the first-line root.
    boolean clampTrim, cutTopFirst;
    /// What the last finished line left below its trimmed end edge.
    float endCut;
    /// Positioned boxes met among the items, while inline content is collected; else null.
    List<LineAbs> lineAbs;
    /// Empty inlines that still weigh on the height of their line, while collecting; else null.
    List<Ghost> ghosts;
    /// The ghosts of the line being finished.
    List<Ghost> lineGhosts = List.of();

    LineBreaker(Layout lay) { this.lay = lay; }

    /// One finished line's items.
    record Row(List<Item> items) {}

    /// An empty inline on a line: its style, box and alignment, the units of content and the
    /// forced breaks before it, and whether a collapsible space came before it.
    record Ghost(Style style, Box owner, LineFinisher.Align va, int seen, int cuts, boolean spaced) {}

    /// A positioned box among the items: the units of content before it, whether it directly
    /// follows a forced break, the pending space style, and its bidi levels (own, before).
    record LineAbs(Box box, int before, boolean fresh, Style space, byte[] levels) {
        LineAbs(Box box, int before, boolean fresh, Style space) {
            this(box, before, fresh, space, new byte[2]);
        }
    }

    // ---- text measures ----

    /// The advance of `t` in `s`, with letter spacing after each spaced cluster.
    float tw(String t, Style s) {
        if (t == null || t.isEmpty()) return 0;
        var f = lay.font(s);
        float w = lay.m.textWidth(t, f);
        if (s.letterSpacing != 0) w += s.letterSpacing * lay.m.spacedClusters(t, f);
        return w;
    }

    /// As [#tw], with word spacing added at each space.
    float twSpaced(String t, Style s) {
        return tw(t, s) + s.wordSpacing * spaces(t);
    }

    /// The width of `t` laid out word by word, as lines place it: each word alone, each space
    /// as [#spaceWidth].
    float twWords(String t, Style s) {
        float w = 0;
        int from = 0;
        for (int i = 0; i <= t.length(); i++) {
            if (i == t.length() || t.charAt(i) == ' ') {
                if (i > from) w += tw(t.substring(from, i), s);
                if (i < t.length()) w += spaceWidth(s);
                from = i + 1;
            }
        }
        return w;
    }

    /// A collapsible space in `s`, with its word spacing.
    float spaceWidth(Style s) {
        return tw(" ", s) + s.wordSpacing;
    }

    private static int spaces(String t) {
        int n = 0;
        for (int i = 0; i < t.length(); i++) if (t.charAt(i) == ' ') n++;
        return n;
    }

    /// How much `word` widens when it joins its cursive neighbours (before with `lead`, after
    /// with `trail`).
    float joinDelta(String word, Style s, boolean lead, boolean trail) {
        return tw((lead ? "\u200D" : "") + word + (trail ? "\u200D" : ""), s) - tw(word, s);
    }

    /// The ascent and descent of `s`'s content area, as {above, below} the baseline.
    float[] contentArea(Style s) {
        return new float[] {lay.asc(s), lay.desc(s)};
    }

    /// The hyphen shown where a line breaks at a soft hyphen (`hyphenate-character`).
    String hyphen(Style s) {
        String h = s.hyphenChar;
        if (h != null && !h.isEmpty() && !h.equals("auto")) return h;
        return lay.m.hasGlyph(lay.font(s), 0x2010) ? "\u2010" : "-";
    }

    /// The count of content units (code points) in `t`.
    static int units(String t) {
        return t == null ? 0 : t.codePointCount(0, t.length());
    }

    /// The units of the items: atoms count one, floats and breaks none.
    static int units(List<Item> items) {
        int n = 0;
        for (Item it : items) {
            if (it.text() == InlineItems.FLOAT || it.text() == InlineItems.BREAK) continue;
            n += it.atom() != null ? 1 : units(it.text());
        }
        return n;
    }

    /// The letter spacing the item carries after its last cluster.
    static float trail(Item it) {
        if (!Float.isNaN(it.tls())) return it.tls();
        if (it.atom() != null || it.text() == null || it.text().isEmpty() || it.style() == null) return 0;
        return it.style().letterSpacing;
    }

    /// As [#trail(Item)], for an item ending `line`.
    static float trail(Item it, List<Item> line) {
        return line.isEmpty() || line.get(line.size() - 1) != it ? 0 : trail(it);
    }

    /// The text-indent a line takes: the first line, and with `each-line` every line after a
    /// forced break; `hanging` indents the others instead.
    static float indentAt(Style s, float indent, boolean first, boolean afterBreak) {
        boolean on = first || s.indentEachLine && afterBreak;
        return on != s.indentHanging ? indent : 0;
    }

    /// The text in visual order, for measuring a run as it is shown.
    static String visualText(Box b, String text) {
        boolean rtl = b.style != null && b.style.rtl;
        if (!rtl && !Bidi.requiresBidi(text.toCharArray(), 0, text.length())) return text;
        Bidi bidi = new Bidi(text, rtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        int runs = bidi.getRunCount();
        byte[] levels = new byte[runs];
        String[] parts = new String[runs];
        for (int r = 0; r < runs; r++) {
            levels[r] = (byte) bidi.getRunLevel(r);
            String part = text.substring(bidi.getRunStart(r), bidi.getRunLimit(r));
            parts[r] = (levels[r] & 1) != 0 ? new StringBuilder(part).reverse().toString() : part;
        }
        Bidi.reorderVisually(levels, 0, parts, 0, runs);
        return String.join("", parts);
    }

    /// `s` with the `::first-line` declarations of the chain's boxes applied, outermost first;
    /// `s` itself when they change nothing.
    static Style firstLineStyle(Style s, List<Box> chain, Box block) {
        Map<String, String> set = new HashMap<>();
        for (Box x : chain) {
            Style fl = x.inst() == null ? null : x.inst().firstLineSelf;
            if (fl == null || x.style == null) continue;
            for (var e : fl.props.entrySet())
                if (!e.getValue().equals(x.style.props.get(e.getKey()))) set.put(e.getKey(), e.getValue());
        }
        set.entrySet().removeIf(e -> e.getValue().equals(s.props.get(e.getKey())));
        return set.isEmpty() ? s : s.with(set, block.style);
    }

    // ---- text-spacing-trim ----

    /// The width fullwidth punctuation in `piece` loses to text-spacing-trim, with `before` and
    /// `after` the code points around it (-1 for none).
    float pieceTrim(String piece, Style s, Box owner, int before, int after) {
        if (!s.trimAll && !s.trimAdjacent || piece.isEmpty()) return 0;
        String lang = InlineItems.langOf(owner);
        float half = s.fontSize / 2, cut = 0;
        int prev = before;
        for (int i = 0; i < piece.length(); ) {
            int cp = piece.codePointAt(i);
            i += Character.charCount(cp);
            int next = i < piece.length() ? piece.codePointAt(i) : after;
            if (LineText.fullwidthPunct(cp) || LineText.fwOpening(cp) || LineText.fwClosing(cp)) {
                if (s.trimAll && cp != 0x3000
                        || LineText.fwOpening(cp) && LineText.afterOpening(prev, lang)
                        || LineText.fwCloseLike(cp, lang) && LineText.beforeClosing(next, lang)) cut += half;
            }
            prev = cp;
        }
        return cut;
    }

    /// The trim of text `t` measured alone after code point `before`.
    float trimGain(String t, Style s, Box kid, int before) {
        return pieceTrim(t, s, kid, before, -1);
    }

    /// The items for a piece whose punctuation is trimmed, or null when nothing is trimmed.
    List<Item> trimSegments(String piece, Style s, Box owner, int before, int after, Style sp,
            boolean joined, Edges pad, float gap) {
        float cut = pieceTrim(piece, s, owner, before, after);
        if (cut == 0) return null;
        return List.of(new Item(piece, s, null, owner, null, tw(piece, s) + gap - cut, lay.lhOf(s), sp,
            joined, false, null, pad));
    }

    /// What fullwidth closing punctuation ending the item gives up at a line end (trim-end).
    float ideoTrail(Item it) {
        if (it.atom() != null || it.text() == null || it.text().isEmpty() || it.style() == null
                || it.style().trimEnd == 0) return 0;
        int cp = it.text().codePointBefore(it.text().length());
        return LineText.fwCloseLike(cp, InlineItems.langOf(it.owner())) ? it.style().fontSize / 2 : 0;
    }

    /// The strings painted for the line's items where they differ from the item text: soft
    /// hyphens dropped, and a hyphen shown where the line breaks at one. Null when none differ.
    String[] paintTexts(Box b, List<Item> line, boolean[] rtlAt) {
        String[] out = null;
        int last = line.size() - 1;
        while (last >= 0 && (line.get(last).text() == null || line.get(last).atom() != null
                || LineText.hangs(line.get(last)))) last--;
        for (int i = 0; i < line.size(); i++) {
            Item it = line.get(i);
            String t = it.text();
            if (it.atom() != null || t == null || t.indexOf('\u00AD') < 0) continue;
            String shown = t.replace("\u00AD", "");
            if (i == last && t.endsWith("\u00AD")) shown += hyphen(it.style());
            if (out == null) out = new String[line.size()];
            out[i] = shown;
        }
        return out;
    }

    // ---- line filling ----

    /// Lays out `b`'s inline content in content width `cw`; returns the content height.
    float inline(Box b, float cw, ConstraintSpace cs) {
        List<LineAbs> outerAbs = lineAbs;
        List<Ghost> outerGhosts = ghosts, outerLine = lineGhosts;
        InlineBidi.Para outerPara = lay.inlineBidi.para;
        Box outerOwner = lay.inlineBidi.pendingOwner;
        Style outerTab = lay.inlineItems.tabBlock;
        float outerIndent = lay.inlineItems.tabIndent;
        boolean outerDecor = lay.inlineItems.decorSeen;
        List<LineAbs> marks = new ArrayList<>();
        List<Ghost> empty = new ArrayList<>();
        try {
            lineAbs = marks;
            ghosts = empty;
            float indent = b.style.textIndent.resolveOr(cw, 0);
            lay.inlineItems.tabBlock = b.style;
            lay.inlineItems.tabIndent = indent;
            lay.inlineItems.decorSeen = false;
            lay.inlineBidi.pendingOwner = b;
            List<Item> items = new ArrayList<>();
            lay.inlineItems.collect(b, cw, items, new Style[1], b.style, null);
            items = lay.lineFinisher.breakLongWords(items, cw);
            lay.inlineBidi.para = lay.inlineBidi.bidi(b, items);
            lay.inlineBidi.placeholderLevels(b, items);
            if (lay.inlineBidi.para != null) lay.inlineBidi.visualWidths(items);
            b.decors = lay.inlineItems.decorSeen ? new ArrayList<>() : null;
            b.elided = null;
            lineAbs = null;
            ghosts = null;
            return lines(b, items, cw, cs, indent, marks, empty);
        } finally {
            lineAbs = outerAbs;
            ghosts = outerGhosts;
            lineGhosts = outerLine;
            lay.inlineBidi.para = outerPara;
            lay.inlineBidi.pendingOwner = outerOwner;
            lay.inlineItems.tabBlock = outerTab;
            lay.inlineItems.tabIndent = outerIndent;
            lay.inlineItems.decorSeen = outerDecor;
        }
    }

    /// Whether a line may break between `prev` and `it`.
    private static boolean breaks(Item prev, Item it) {
        if (prev.text() == InlineItems.BREAK) return true;
        if (LineJoins.nowrapBetween(prev, it)) return false;
        return !LineJoins.joined(it, prev);
    }

    private static boolean blockAtom(Item it) {
        return it.atom() != null && !it.atom().inlineLevel();
    }

    private float lines(Box b, List<Item> items, float cw, ConstraintSpace cs, float indent,
            List<LineAbs> marks, List<Ghost> empty) {
        List<Box.Frag> out = new ArrayList<>();
        List<Box> chain = firstLineChain(b);
        FirstLine fl = chain.isEmpty() ? FirstLine.NONE
            : new FirstLine(firstLineStyle(b.style, chain, b), chain, null, null);
        Floats floats = cs == null ? null : cs.floats;
        float ox = cs == null ? 0 : cs.bfcX + b.contentLeft(), oy = cs == null ? 0 : cs.bfcY + b.contentTop();
        float top = 0;
        boolean first = true, afterBreak = false;
        int n = items.size(), i = 0, units = 0, cuts = 0;
        List<Box> deferred = new ArrayList<>();
        LineClamp.Clamp clamp = cs != null && cs.clamp != null && cs.clamp.root == b ? cs.clamp : null;
        int lineCount = 0;
        // Where each unit offset landed: {unit, x, line top}; used for the static positions.
        List<float[]> spots = new ArrayList<>();
        // The item at each spot, and the fragment each item went into.
        List<Item> spotItems = new ArrayList<>();
        Map<Item, Box.Frag> emitted = marks.isEmpty() ? null : new IdentityHashMap<>();
        trimS = lay.trimming(b, true);
        while (i < n) {
            // Floats at the start of a line go beside it.
            while (i < n && items.get(i).text() == InlineItems.FLOAT) {
                Box f = items.get(i++).atom();
                lay.blockFlow.sizeFloat(f, cw, cs);
                putFloat(b, f, oy + top, ox, cw, cs);
            }
            if (i >= n) break;
            float lineH = lay.lhOf(b.style);
            float[] band = band(floats, oy + top, lineH, ox, cw);
            float room = band[1] - band[0], shift = band[0] - ox;
            float x = indentAt(b.style, indent, first, afterBreak);
            // A line whose first item does not fit beside floats moves down past them.
            if (floats != null && room < cw - EPS && x + items.get(i).w() > room + EPS) {
                float next = floats.nextEdge(oy + top, lineH, true);
                if (!Float.isNaN(next) && next > oy + top + EPS) { top = next - oy; continue; }
            }
            List<Item> line = new ArrayList<>();
            List<Float> xs = new ArrayList<>();
            List<float[]> lineSpots = new ArrayList<>();
            int startUnits = units, startCuts = cuts;
            int breakAt = -1, breakItem = -1, breakUnits = 0, breakCuts = 0;
            boolean forced = false;
            while (i < n) {
                Item it = items.get(i);
                if (it.text() == InlineItems.FLOAT) {
                    // A float goes beside this line when it fits what is left, else below it.
                    float w = lay.blockFlow.sizeFloat(it.atom(), cw, cs);
                    if (line.isEmpty() || x + w <= room + EPS) {
                        putFloat(b, it.atom(), oy + top, ox, cw, cs);
                        band = band(floats, oy + top, lineH, ox, cw);
                        room = band[1] - band[0];
                        shift = band[0] - ox;
                    } else deferred.add(it.atom());
                    i++;
                    continue;
                }
                if (!line.isEmpty() && blockAtom(it)) break;
                Item prev = line.isEmpty() ? null : line.get(line.size() - 1);
                boolean opening = prev != null && breaks(prev, it);
                if (opening) { breakAt = line.size(); breakItem = i; breakUnits = units; breakCuts = cuts; }
                float gap = it.space() && prev != null ? spaceWidth(it.sp()) : 0;
                if (prev != null && x + gap + it.w() > room + EPS && !LineText.hangs(it) && breakAt > 0) {
                    if (!opening) {
                        // Back to the last opportunity: the items after it start the next line.
                        while (line.size() > breakAt) {
                            line.remove(line.size() - 1);
                            xs.remove(xs.size() - 1);
                            lineSpots.remove(lineSpots.size() - 1);
                        }
                        i = breakItem;
                        units = breakUnits;
                        cuts = breakCuts;
                        Item end = line.get(line.size() - 1);
                        x = xs.get(xs.size() - 1) + end.w();
                    }
                    break;
                }
                line.add(it);
                xs.add(x + gap);
                lineSpots.add(new float[] {units, x + gap, top});
                x += gap + it.w();
                i++;
                if (it.text() == InlineItems.BREAK) { cuts++; forced = true; break; }
                units += it.atom() != null ? 1 : units(it.text());
                if (blockAtom(it)) { forced = true; break; }
            }
            boolean end = forced || i >= n;
            FirstLine lineFl = first ? fl : FirstLine.NONE;
            if (first && fl.root != null) {
                line = firstLineItems(line, fl, b);
                lay.lineFinisher.firstStrut = fl.root;
            }
            lineGhosts = ghostsOn(empty, startUnits, units, startCuts, cuts);
            if (end && i >= n) trimE = lay.trimming(b, false);
            for (float[] at : lineSpots) { at[1] += shift; spots.add(at); }
            spotItems.addAll(line);
            float least = lay.lineFinisher.lineClearance(List.of(new Row(line)));
            lay.lineFinisher.emitted = emitted;
            float h = lay.lineFinisher.finishLine(b, line, xs, x, top, room, shift, out, least, end, 0, lineFl);
            lay.lineFinisher.emitted = null;
            float base = b.contentTop() + top + lay.lineFinisher.rowBase;
            if (first) b.firstBase = base;
            b.lastBase = base;
            top += h;
            lineCount++;
            // Lines of a clamp root itself: measured, or cut after the last line the clamp shows.
            if (clamp != null && clamp.measuring) clamp.bottoms.add(b.contentTop() + top);
            else if (clamp != null && clamp.left != Integer.MAX_VALUE && clamp.left > 0 && lineCount >= clamp.left) {
                lay.clamps.ended(clamp, b, lineCount - 1);
                for (; i < n; i++) if (items.get(i).atom() != null) items.get(i).atom().clampedOut = true;
            }
            first = false;
            afterBreak = forced;
            trimS = false;
            for (Box f : deferred) putFloat(b, f, oy + top, ox, cw, cs);
            deferred.clear();
        }
        trimS = trimE = false;
        b.frags = out;
        placeMarks(b, marks, spots, spotItems, emitted, top);
        return top;
    }

    /// The free band [left, right] of a line at y, in flow-root coordinates.
    private static float[] band(Floats floats, float y, float h, float x0, float cw) {
        return floats == null || floats.isEmpty() ? new float[] {x0, x0 + cw} : floats.band(y, h, x0, x0 + cw, true);
    }

    /// Places a sized float at flow-root y `y`; without a float list it goes to its side of the
    /// content box.
    private void putFloat(Box b, Box kid, float y, float x0, float cw, ConstraintSpace cs) {
        if (cs != null && cs.floats != null) { lay.blockFlow.putFloat(kid, y, x0, cw, cs); return; }
        float ml = Layout.margin(kid, 3, cw), mr = Layout.margin(kid, 1, cw);
        boolean left = kid.style.floatSide == FloatSide.LEFT;
        kid.x = b.contentLeft() + (left ? ml : cw - kid.w - mr);
        kid.y = (cs == null ? b.contentTop() + y : y - cs.bfcY) + Layout.margin(kid, 0, cw);
    }

    /// The ghosts whose place falls on the line from `u0` to `u1` units and `c0` to `c1` breaks.
    private static List<Ghost> ghostsOn(List<Ghost> all, int u0, int u1, int c0, int c1) {
        List<Ghost> on = null;
        for (Ghost g : all) {
            if (g.cuts() < c0 || g.cuts() > c1 || g.seen() < u0 || g.seen() > u1) continue;
            if (on == null) on = new ArrayList<>();
            on.add(g);
        }
        if (on != null) all.removeAll(on);
        return on == null ? List.of() : on;
    }

    /// The boxes whose `::first-line` style reaches `b`'s first line: `b` and the ancestors it
    /// opens, innermost last.
    private static List<Box> firstLineChain(Box b) {
        List<Box> chain = new ArrayList<>();
        for (Box x = b; x != null; x = x.parent) {
            if (x.kind == Box.Kind.ELEMENT && x.inst() != null && x.inst().firstLineSelf != null) chain.add(0, x);
            Box p = x.parent;
            if (p == null || p.kids.isEmpty() || p.kids.get(0) != x || x.style == null || x.style.isInlineLevel())
                break;
        }
        return chain;
    }

    /// The first line's text items restyled with the `::first-line` styles.
    private List<Item> firstLineItems(List<Item> line, FirstLine fl, Box block) {
        List<Item> out = new ArrayList<>(line.size());
        for (Item it : line) {
            if (it.atom() != null || it.text() == null || it.style() == null) { out.add(it); continue; }
            Style ns = firstLineStyle(it.style(), fl.chain, block);
            if (ns == it.style()) { out.add(it); continue; }
            float w = it.w() - tw(it.text(), it.style()) + tw(it.text(), ns);
            Item moved = new Item(it.text(), ns, null, it.owner(), it.live(), w, lay.lhOf(ns), it.sp(),
                it.joined(), it.fresh(), it.va(), it.edges(), it.combined(), it.tls(), it.spBox());
            if (lay.inlineBidi.para != null && lay.inlineBidi.para.levels().containsKey(it))
                lay.inlineBidi.carry(it, moved);
            out.add(moved);
        }
        return out;
    }

    /// Sets the static positions of the positioned boxes met among the items, relative to `b`:
    /// after the fragment of the item before each, or at the line start before any content.
    private void placeMarks(Box b, List<LineAbs> marks, List<float[]> spots, List<Item> spotItems,
            Map<Item, Box.Frag> emitted, float height) {
        if (marks.isEmpty()) { b.lineAbs = null; return; }
        List<float[]> lines = lay.inlineAbs.lineBoxes(b);
        List<Box> boxes = new ArrayList<>();
        for (LineAbs m : marks) {
            int p = 0;
            // A box right after a break stands past it, on the next line.
            while (p < spots.size() && (spots.get(p)[0] < m.before()
                    || m.fresh() && spotItems.get(p).text() == InlineItems.BREAK)) p++;
            float[] at = p < spots.size() ? spots.get(p) : null;
            Box.Frag prev = p == 0 || m.fresh() && at == null ? null : emitted.get(spotItems.get(p - 1));
            Box k = m.box();
            k.absPlaced = false;
            k.staticEnd = false;
            k.staticEndY = false;
            if (prev != null) {
                // A box after a space that the line goes on past stands before the next fragment.
                Box.Frag next = StaticAnchor.wrapped(b, prev, k, lines);
                if (next == null && m.space() != null && StaticAnchor.goesOn(b, prev, lines))
                    next = b.frags.get(b.frags.indexOf(prev) + 1);
                k.staticX = next != null ? next.x() + StaticAnchor.startShift(b, k, prev, next)
                    : prev.rtl() ? prev.x() - StaticAnchor.endShift(b, k, prev)
                    : prev.x() + prev.w() + StaticAnchor.endShift(b, k, prev);
                k.staticY = b.contentTop() + (next != null && at != null ? at : spots.get(p - 1))[2];
                k.staticEnd = b.style.rtl;
            } else if (p == 0 && !m.fresh()) {
                lay.outOfFlow.staticPosition(b, k, true, null);
                k.staticY = b.contentTop() + (at == null ? 0 : at[2]);
            } else if (at == null) {
                float[] last = spots.isEmpty() ? null : spots.get(spots.size() - 1);
                k.staticX = b.contentLeft() + (last == null || m.fresh() ? 0 : last[1]);
                k.staticY = b.contentTop() + (last == null ? 0 : m.fresh() ? height : last[2]);
            } else {
                k.staticX = b.contentLeft() + at[1];
                k.staticY = b.contentTop() + at[2];
            }
            boxes.add(k);
        }
        b.lineAbs = boxes;
    }
}
