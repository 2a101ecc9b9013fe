package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.Collapse;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Hyphens;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.TextAlign;
import dev.calbevel.armaweave.css.TextRules;
import dev.calbevel.armaweave.css.VerticalAlign;
import dev.calbevel.armaweave.text.Shaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Flattens an inline formatting context's children into line items. */
final class InlineItems {

    final Layout lay;
    static final String BREAK = "\n";
    static final String FLOAT = "\u0001";
    boolean decorSeen;
    private boolean wstKeepFirst;
    private boolean wstKeepLast;
    private Box hyphenNode;
    private boolean combining;
    Style tabBlock;
    float tabIndent;

    InlineItems(Layout lay) { this.lay = lay; }

    /**
     * A flattened line item: a text run, an atomic box ('atom'), or a live text twin ('live'), with its measured
     * size.  'sp' is the style of the collapsible space before the item, if any.
     */
    record Item(String text, Style style, Box atom, Box owner, Box live, float w, float h, Style sp, boolean joined,
            boolean fresh, LineFinisher.Align va, Edges edges, boolean combined, float tls, Box spBox) {
        Item(String text, Style style, Box atom, Box owner,
                Box live, float w, float h, Style space, boolean joined, boolean fresh, LineFinisher.Align va,
                Edges edges, boolean combined, float tls) {
            this(text, style, atom, owner, live, w, h, space, joined, fresh, va, edges, combined, tls, null);
        }
        Item(String text, Style style, Box atom, Box owner,
                Box live, float w, float h, Style space, boolean joined, boolean fresh, LineFinisher.Align va,
                Edges edges, boolean combined) {
            this(text, style, atom, owner,
                    live, w, h, space, joined, fresh, va,
                    edges, combined, Float.NaN, null);
        }
        Item(String text, Style style, Box atom, Box owner,
                Box live, float w, float h, Style space, boolean joined, boolean fresh, LineFinisher.Align va,
                Edges edges) { this(text, style, atom, owner, live, w, h, space, joined, fresh, va, edges, false); }
        Item(String text, Style style, Box atom, Box owner,
                Box live, float w, float h, Style space, boolean joined,
                boolean fresh, LineFinisher.Align va) {
            this(text, style, atom, owner, live, w, h, space, joined, fresh, va, null);
        }
        Item(String text, Style style, Box atom, Box owner,
                Box live, float w, float h, Style space) { this(text, style, atom, owner, live, w, h, space, false, false, null); }
        Item(String text, Style style, Box atom, Box owner,
                Box live, float w, float h, Style space, boolean joined,
                boolean fresh) { this(text, style, atom, owner, live, w, h, space, joined, fresh, null); }
        // Boolean forms: a true 'space' takes the item's own style as the space style.
        Item(String text, Style style, Box atom, Box owner,
                Box live, float w, float h, boolean space, boolean joined, boolean fresh, LineFinisher.Align va,
                Edges edges, boolean combined) {
            this(text, style, atom, owner, live, w, h, space ? style : null, joined, fresh, va, edges, combined);
        }
        Item(String text, Style style, Box atom, Box owner,
                Box live, float w, float h, boolean space, boolean joined, boolean fresh, LineFinisher.Align va,
                Edges edges) {
            this(text, style, atom, owner, live, w, h, space ? style : null, joined, fresh, va, edges);
        }
        Item(String text, Style style, Box atom, Box owner,
                Box live, float w, float h, boolean space,
                boolean joined, boolean fresh, LineFinisher.Align va) {
            this(text, style, atom, owner, live, w, h, space ? style : null, joined, fresh, va);
        }
        Item(String text, Style style, Box atom, Box owner,
                Box live, float w, float h, boolean space) {
            this(text, style, atom, owner, live, w, h, space ? style : null);
        }
        Item(String text, Style style, Box atom, Box owner,
                Box live, float w, float h, boolean space, boolean joined,
                boolean fresh) {
            this(text, style, atom, owner, live, w, h, space ? style : null, joined, fresh);
        }
        /** Whether a collapsible space precedes this item. */
        boolean space() { return sp != null; }

        Item withVa(LineFinisher.Align a) {
            return new Item(text, style, atom, owner, live, w, h, sp, joined, fresh, a, edges, combined, tls, spBox);
        }
        Item withH(float nh) {
            return new Item(text, style, atom, owner, live, w, nh, sp, joined, fresh, va, edges, combined, tls, spBox);
        }
        Item withSpBox(Box b) {
            return new Item(text, style, atom, owner, live, w, h, sp, joined, fresh, va, edges, combined, tls, b);
        }
        /** Gives an item without a vertical alignment the alignment 'a'; an item that has one is returned as is. */
        Item aligned(LineFinisher.Align a) {
            return va != null ? this : new Item(text, style, atom, owner, live, w, h, sp, joined, fresh, a, edges,
                    combined, tls, spBox);
        }
    }

    /**
     * Box edges attached to an item: the boxes opening before it with their combined width 'pre', and the boxes
     * closing after it with their combined width 'post'.
     */
    record Edges(List<Box> starts, float pre, List<Box> ends, float post) {}

    /** Logical inline-start edge: right in RTL, left otherwise. */
    static float startEdge(Box a, float cw) {
        Style s = a.style;
        int side = s.rtl ? 1 : 3;
        return Layout.margin(a, side, cw) + s.borderWidth[side] + s.padding[side].resolveOr(cw, 0f);
    }

    /** Logical inline-end edge: left in RTL, right otherwise. */
    static float endEdge(Box a, float cw) {
        Style s = a.style;
        int side = s.rtl ? 3 : 1;
        return Layout.margin(a, side, cw) + s.borderWidth[side] + s.padding[side].resolveOr(cw, 0f);
    }

    /**
     * Splits an anonymous ruby pair into two pieces, cutting the base at a break opportunity and each annotation at
     * the opportunity closest in relative position.  Null when the pair cannot be split, or when no cut fits
     * 'room' and 'force' is off.
     */
    Item[] splitRuby(Item it, float room, boolean force, float limit) {
        Box pair = it.atom();
        if (pair == null || !pair.anonPair || pair.kids.size() < 2) { return null; }
        List<List<Box>> texts = new ArrayList<>();
        List<List<Integer>> opps = new ArrayList<>();
        int base = -1;
        for (int i = 0; i < pair.kids.size(); i++) {
            Box c = pair.kids.get(i);
            if (c.rubyBase) { base = i; }
            // a nowrap base is never split
            if (c.rubyBase && c.style.nowrap()) { return null; }
            List<Box> ts = new ArrayList<>();
            if (!rubyTexts(c, ts)) { return null; }
            List<Integer> o = rubyOpps(ts, c);
            if (o.isEmpty()) { return null; }     // no interior opportunity
            texts.add(ts);
            opps.add(o);
        }
        if (base < 0) { return null; }
        float baseAll = rubyPrefix(texts.get(base), Integer.MAX_VALUE);
        // try base opportunities from the last one back until the first pieces fit the room
        int[] cut = null, smallest = null;
        List<Integer> bo = opps.get(base);
        for (int bi = bo.size() - 1; bi >= 0; bi--) {
            float frac = baseAll == 0f ? 0f : rubyPrefix(texts.get(base), bo.get(bi)) / baseAll;
            int[] at = new int[pair.kids.size()];
            float head = 0f;
            for (int i = 0; i < pair.kids.size(); i++) {
                float all = rubyPrefix(texts.get(i), Integer.MAX_VALUE);
                float bestD = Float.MAX_VALUE;
                if (i == base) {
                    at[i] = bo.get(bi);
                } else {
                    for (int o : opps.get(i)) {
                        float d = Math.abs((all == 0f ? 0f : rubyPrefix(texts.get(i), o) / all) - frac);
                        if (d < bestD - 1e-6f) { bestD = d; at[i] = o; }
                    }
                }
                head = Math.max(head, rubyPrefix(texts.get(i), at[i]));
            }
            if (head <= room + 0.01f) { cut = at; break; }
            smallest = at;   // narrowest cut so far, the fallback when nothing fits
        }
        if (cut == null) { cut = force ? smallest : null; }
        if (cut == null) { return null; }
        Box[] frag = rubyPieces(pair, cut, base);
        Box tree = LinePairs.restyledFrom(pair);
        if (tree != null) {
            frag = new Box[]{
                frag[0],
                rubyPieces(tree, LinePairs.treeCut(pair, tree, cut), RubyRows.rowAt(tree))[1]
            };
        }
        Item[] out = new Item[2];
        for (int h = 0; h < 2; h++) {
            // measure and lay out each piece without float exclusions
            ConstraintSpace held = lay.space;
            lay.space = lay.space.withFloats(null);
            float sw = lay.widthOf(frag[h], limit, limit);
            float w = lay.clampW(frag[h], Float.isNaN(sw) ? lay.intrinsic.shrinkToFit(frag[h], limit,
                                                                                       limit) : sw, limit);
            lay.layout(frag[h], w, Float.NaN);
            lay.space = held;
            measureEnd(frag[h]);
            out[h] = new Item(null, frag[h].style, frag[h], frag[h], null,
                              w, frag[h].h, h == 0 ? it.sp : null, false, h == 1, it.va());
        }
        return out;
    }

    record RubyCut(int[] cut, List<Object> from, Box[] pieces) {
        static List<Object> source(Box pair) {
            List<Object> out = new ArrayList<>();
            walk(pair, out);
            return out;
        }
        private static void walk(Box b, List<Object> out) {
            out.add(new Ref(b.style));
            out.add(new Ref(b.text));
            for (Box k : b.kids) { walk(k, out); }
        }
    }

    /** Wraps an object so that it compares by identity. */
    record Ref(Object o) {
        @Override
        public boolean equals(Object x) {
            return x instanceof Ref r && r.o == o;
        }
        @Override
        public int hashCode() {
            return System.identityHashCode(o);
        }
    }

    // collects the text boxes of an annotation pair in order; false as soon as a child is neither text nor a
    // plain inline wrapper around text
    static boolean rubyTexts(Box b, List<Box> out) {
        for (Box k : b.kids) {
            if (k.kind == Box.Kind.TEXT) {
                if (k.inst.liveText != null) { return false; }
                if (k.text != null && !k.text.isEmpty()) { out.add(k); }
            } else if (k.kind != Box.Kind.ELEMENT || k.isControl() || k.isImage() || k.style.absolute
                       || k.style.floating || k.style.display != Display.INLINE || !rubyTexts(k, out)) {
                return false;
            }
        }
        return true;
    }

    /** Break offsets within the concatenated text of 'ts'. */
    private List<Integer> rubyOpps(List<Box> ts, Box c) {
        StringBuilder all = new StringBuilder();
        List<Box> owner = new ArrayList<>();
        for (Box t : ts) {
            for (int i = 0; i < t.text.length(); i++) { owner.add(t); }
            all.append(t.text);
        }
        String s = all.toString();
        List<Integer> out = new ArrayList<>();
        for (int o = 1; o < s.length(); o++) {
            if (Character.isLowSurrogate(s.charAt(o))) { continue; }
            Box bt = owner.get(o - 1), at = owner.get(o);
            boolean inA = bt.parent != c && bt.style.nowrap();
            boolean inB = at.parent != c && at.style.nowrap();
            if ((bt == at && inA) || (inA && inB && bt.parent == at.parent)) { continue; }
            int b = s.codePointBefore(o), a = s.codePointAt(o);
            Style st = at.style;
            boolean ok;
            if (b == ' ') { ok = a != ' '; }
            else if (a == ' ') { ok = false; }
            else if (st.splitChars) {
                ok = !markAt(s, o) && (!st.uaxBreakAll
                                       || LineBreaks.breakAllBetween(b, a, breakLevel(st, at)));
            } else { ok = LineBreaks.breaksBetween(b, a, breakLevel(st, at)); }
            if (ok) { out.add(o); }
        }
        return out;
    }

    /** Width of the first 'upTo' characters of the concatenated text, each box's slice stripped. */
    private float rubyPrefix(List<Box> ts, int upTo) {
        float w = 0;
        int pos = 0;
        for (Box t : ts) {
            int len = t.text.length();
            if (pos >= upTo) { break; }
            String piece = (upTo - pos >= len) ? t.text : t.text.substring(0, upTo - pos);
            w += lay.lineBreaker.tw(t.style.transform(piece.strip()), t.style);
            pos += len;
        }
        return w;
    }

    /** The two fragment copies of the pair for the cut, reused when the pair was last cut the same way. */
    private static Box[] rubyPieces(Box pair, int[] cut, int base) {
        RubyCut kept = pair.rubyCut;
        if (kept != null && Arrays.equals(kept.cut(), cut) && kept.from().equals(RubyCut.source(pair))) {
            for (Box piece : kept.pieces()) { LinePairs.reuse(piece); }
            return kept.pieces();
        }
        Box[] frag = new Box[2];
        for (int h = 0; h < 2; h++) {
            Box fk = BoxBuilder.copy(pair, cut[base] * 2 + h + 1);
            fk.rubyOf = pair.rubyOf != null ? pair.rubyOf : pair;   // a nested cut keeps the original link
            for (int j = 0; j < pair.kids.size(); j++) {
                Box c = pair.kids.get(j);
                Box sc = rubySlice(c, h == 0 ? 0 : cut[j], h == 0 ? cut[j] : Integer.MAX_VALUE, new int[1],
                        "/~r" + cut[base] + "-" + h);
                fk.add(sc);
            }
            frag[h] = fk;
        }
        pair.rubyCut = new RubyCut(cut.clone(), RubyCut.source(pair), frag);
        return frag;
    }

    /** Copy of 'b' keeping only the text between offsets 'from' and 'to'; 'pos' tracks the running offset. */
    private static Box rubySlice(Box b, int from, int to, int[] pos, String tag) {
        if (b.kind == Box.Kind.TEXT) {
            int s = pos[0], e = s + b.text.length();
            pos[0] = e;
            int lo = Math.max(from, s), hi = Math.min(to, e);
            if (lo >= hi) { return null; }
            Box t = BoxBuilder.copy(b, from * 2 + (to == Integer.MAX_VALUE ? 1 : 0) + 1);
            t.text = b.text.substring(lo - s, hi - s);
            return t;
        }
        Box c = BoxBuilder.copy(b, from * 2 + (to == Integer.MAX_VALUE ? 1 : 0) + 1);
        c.rubyBase = b.rubyBase;
        c.rubyTrail = b.rubyTrail && to == Integer.MAX_VALUE;   // only the final piece keeps the trail flag
        for (Box k : b.kids) {
            Box sk = rubySlice(k, from, to, pos, tag);
            if (sk != null) { c.add(sk); }
        }
        return c;
    }

    private void noteAbs(Box kid, List<Item> items, Style space) {
        int at = items.size() - 1;
        while (at >= 0 && items.get(at).text == FLOAT) { at--; }
        lay.lineBreaker.lineAbs.add(new LineBreaker.LineAbs(kid, LineBreaker.units(items),
                at >= 0 && items.get(at).text == BREAK, space));
    }

    private static void unplace(Box b) {
        Style root = b.style;
        if (root == null || root.phys().flow == 0) { return; }
        for (Box kid : b.kids) {
            if (WritingModes.neverPlaced(kid)) {
                kid.h = kid.w = 0f;
                kid.y = kid.x = 0f;
            }
        }
    }

    private static boolean mandatoryBreak(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u000b' || c == '\f' || c == '\u0085' || c == '\u2028' || c == '\u2029') { return true; }
        }
        return false;
    }

    private static boolean holdsSeparator(String word) {
        for (int i = 0; i < word.length(); ) {
            int c = word.codePointAt(i);
            if (wordSeparator(c)) { return true; }
            i += Character.charCount(c);
        }
        return false;
    }

    void collect(Box b, float cw, List<Item> items, Style[] pendingSpace, Style parent, LineFinisher.Align cur) {
        // drop the fragments of an earlier ruby split before flattening again
        if (b.rubySplit) {
            b.kids.removeIf(k -> k.rubyOf != null);
            for (Box k : b.kids) { k.clampedOut = false; }
            b.rubySplit = false;
        }
        unplace(b);
        for (Box kid : b.kids) {
            int from = items.size();
            if (kid.kind == Box.Kind.ELEMENT && kid.style.absolute) {
                if (lay.lineBreaker.lineAbs != null) { noteAbs(kid, items, pendingSpace[0]); }
                continue;
            }
            if (kid.kind == Box.Kind.ELEMENT && kid.tag.equals("br") && kid.style.display == Display.CONTENTS) {
                continue;
            }
            boolean wbrKept = kid.kind == Box.Kind.ELEMENT && kid.tag.equals("wbr")
                              && (atForcedEdge(kid, true) || atForcedEdge(kid, false));
            if (kid.kind == Box.Kind.ELEMENT && kid.tag.equals("wbr") && wordSpaceFor(kid.style) != null
                && !wbrKept) {
                insertedSpace(wordSpaceFor(kid.style), kid.style, b, items, pendingSpace);
                continue;
            }
            if (kid.kind == Box.Kind.ELEMENT && kid.tag.equals("wbr")) {
                wstKeepLast = wbrKept;
                wstKeepFirst = wbrKept;
                words("\u200b", kid.style, b, items, pendingSpace);
                wstKeepLast = false;
                wstKeepFirst = false;
                continue;
            }
            if (kid.kind == Box.Kind.ELEMENT && kid.tag.equals("br") && inRuby(b)) { continue; }
            if (kid.kind == Box.Kind.ELEMENT && kid.tag.equals("br")) {
                items.add(new Item(BREAK, kid.style, null, b, null, 0f, lay.lhOf(kid.style), false, false, false,
                                   cur));
                pendingSpace[0] = null;
                continue;
            }
            if (Floats.is(kid)) {
                if (kid.generated && "::first-letter".equals(kid.tag)) { lay.initialLetters.size(kid, b); }
                items.add(new Item(FLOAT, kid.style, kid, b, null, 0f, 0f, false));
                continue;
            }
            if (kid.kind == Box.Kind.TEXT && kid.inst.liveText != null) {
                String body = kid.style.transform(kid.text.strip());
                boolean lead = kid.text.startsWith(" ");
                Box lastOwner = pendingSpace[0] != null ? lay.inlineBidi.pendingOwner : b;
                items.add(new Item(body, kid.style, null, b, kid, lay.lineBreaker.tw(body, kid.style),
                                   lay.lhOf(kid.style),
                                   pendingSpace[0] != null ? pendingSpace[0] : lead ? kid.style : null));
                if (items.get(items.size() - 1).space()) {
                    items.set(items.size() - 1, items.get(items.size() - 1).withSpBox(lastOwner));
                }
                pendingSpace[0] = kid.text.endsWith(" ") ? kid.style : null;
                lay.inlineBidi.pendingOwner = b;
            } else if (kid.kind == Box.Kind.TEXT) {
                textKid(b, kid, items, pendingSpace);
            } else if (!kid.atomicInline() && kid.inlineLevel()) {
                inlineKid(b, kid, cw, items, pendingSpace, parent, cur, from);
            } else {
                atomKid(b, kid, cw, items, pendingSpace, parent, cur);
            }
            for (int i = from; i < items.size(); i++) { items.set(i, items.get(i).aligned(cur)); }
        }
    }

    private void textKid(Box b, Box kid, List<Item> items, Style[] pendingSpace) {
        String tx = kid.text;
        if (trimNext && !kid.style.preserves() && tx.startsWith(" ")) { tx = tx.substring(1); }
        if (!tx.isEmpty()) { trimNext = false; }
        if (kid.breakOpens && pendingSpace[0] == null && tx.startsWith(" ") && breakGoes(items, tx, kid)) {
            tx = tx.substring(1);
        }
        // a word continues when the text follows a ::first-letter ending in a letter or digit, or letter-or-digit
        // text on the line with no space between
        capitalContinues = false;
        if (kid.parent != null) {
            int at = kid.parent.kids.indexOf(kid);
            Box prev = at > 0 ? kid.parent.kids.get(at - 1) : null;
            if (prev != null && prev.generated && "::first-letter".equals(prev.tag) && !prev.kids.isEmpty()
                && prev.kids.get(prev.kids.size() - 1).text != null) {
                String lt = prev.kids.get(prev.kids.size() - 1).text;
                capitalContinues = !lt.isEmpty() && Character.isLetterOrDigit(lt.codePointBefore(lt.length()));
            }
        }
        if (!capitalContinues && pendingSpace[0] == null && !tx.isEmpty()) {
            int k = items.size() - 1;
            while (k >= 0 && items.get(k).text == FLOAT) { k--; }
            Item li = k >= 0 ? items.get(k) : null;
            if (li != null && li.atom == null && li.live == null && li.text != null && li.text != BREAK
                && !li.text.isEmpty()) {
                capitalContinues = Character.isLetterOrDigit(li.text.codePointBefore(li.text.length()));
            }
        }
        int before = items.size();
        Box heldBy = pendingSpace[0] != null ? lay.inlineBidi.pendingOwner : null;
        Style heldStyle = pendingSpace[0];
        if (tx.indexOf('\u200b') >= 0 && wordSpaceFor(kid.style) != null) {
            wstKeepFirst = tx.charAt(0) == '\u200b' && atForcedEdge(kid, true);
            wstKeepLast = tx.charAt(tx.length() - 1) == '\u200b' && atForcedEdge(kid, false);
        }
        hyphenNode = kid;
        words(tx, kid.style, b, items, pendingSpace);
        hyphenNode = null;
        wstKeepLast = false;
        wstKeepFirst = false;
        for (int q = before; q < items.size(); q++) {
            Item added = items.get(q);
            if (added.space() && added.spBox() == null) {
                items.set(q, added.withSpBox(q == before && heldBy != null ? heldBy : b));
            }
        }
        if (pendingSpace[0] != null && (items.size() > before || heldBy == null || pendingSpace[0] != heldStyle)) {
            lay.inlineBidi.pendingOwner = b;
        }
        capitalContinues = false;
    }

    private boolean breakGoes(List<Item> items, String tx, Box kid) {
        int rawAfter = tx.length() > 1 ? tx.codePointAt(1) : -1;
        int after = rawAfter;
        int k = 1;
        while (after >= 0 && TextRules.ignorableBreak(after)) {
            k += Character.charCount(after);
            after = k >= tx.length() ? -1 : tx.codePointAt(k);
        }
        return TextRules.breakRemoved(flowCharBefore(items, true), after, flowCharBefore(items, false), rawAfter,
                () -> langOf(kid));
    }

    /** The last character of text on the line before the new content; -1 at an atom, live text or break. */
    private static int flowCharBefore(List<Item> items, boolean pastIgnorable) {
        for (int k = items.size() - 1; k >= 0; k--) {
            Item it = items.get(k);
            if (it.text == FLOAT) { continue; }
            if (it.atom != null || it.live != null || it.text == BREAK) { return -1; }
            if (it.text != null) {
                int i = it.text.length();
                while (i > 0) {
                    int cp = it.text.codePointBefore(i);
                    i -= Character.charCount(cp);
                    if (!pastIgnorable || !TextRules.ignorableBreak(cp)) { return cp; }
                }
            }
        }
        return -1;
    }

    private void atomKid(Box b, Box kid, float cw, List<Item> items, Style[] pendingSpace, Style parent,
            LineFinisher.Align cur) {
        String atomTrim = kid.style.display == Display.INLINE_BLOCK && kid.kind == Box.Kind.ELEMENT
                          && !kid.isImage() && !kid.isControl() && !"svg".equals(kid.tag) && !kid.canvasLike()
                          ? kid.style.get("white-space-trim", "none") : "none";
        if (atomTrim.contains("discard-before")) { pendingSpace[0] = null; }
        Item atomItem = atomItem(b, kid, cw, items, pendingSpace[0],
                                 lay.lineFinisher.alignFor(kid.style, parent, cur));
        items.add(atomItem.space() ? atomItem.withSpBox(lay.inlineBidi.pendingOwner) : atomItem);
        pendingSpace[0] = null;
        Box row = LineJoins.pairBase(kid);
        trimNext = atomTrim.contains("discard-after") || row != null && row.rubyTrail;
    }

    private Item atomItem(Box b, Box kid, float cw, List<Item> items, Style sp, LineFinisher.Align va) {
        float ml = Layout.margin(kid, 3, cw);
        float mr = Layout.margin(kid, 1, cw);
        float outerShift = tabShift;
        if (kid.anonPair) { tabShift += lineX(items); }
        float sw = lay.widthOf(kid, cw, cw - ml - mr);
        if (kid.kind == Box.Kind.ELEMENT && ReplacedSizing.hintWidth(kid) && !Float.isNaN(ReplacedSizing.aspectOf(kid))
            && kid.heightLen().isAuto()) {
            sw = cw - ml - mr;
        } else if (Float.isNaN(sw) && lay.replaced.relativeWidth(kid)) {
            sw = cw - ml - mr;
        } else if (Float.isNaN(sw) && kid.kind == Box.Kind.ELEMENT && kid.isImage() && !lay.replaced.ratioOnly(kid)
                   && kid.maxHeightLen().unit() != Length.Unit.PCT
                   && (kid.heightLen().unit() != Length.Unit.PCT
                       || !Float.isNaN(lay.heights.replacedHeight(kid, false)))) {
            sw = lay.intrinsic.maxContent(kid);
        } else if (Float.isNaN(sw) && kid.kind == Box.Kind.ELEMENT && kid.canvasLike()
                   && kid.heightLen().unit() == Length.Unit.PCT
                   && !Float.isNaN(lay.heights.replacedHeight(kid, false))) {
            sw = lay.intrinsic.maxContent(kid);
        }
        float w = lay.clampW(kid, Float.isNaN(sw) ? lay.intrinsic.shrinkToFit(kid, cw, cw - ml - mr) : sw, cw);
        if (Float.isNaN(sw) && kid.kind == Box.Kind.ELEMENT && kid.isImage() && lay.replaced.ratioOnly(kid)
            && kid.style.width.isAuto() && kid.heightLen().isAuto()) {
            float[] fit = lay.controlSizes.constrainedSize(kid, lay.replaced.natural(kid, kid.imageSrc()),
                    w - kid.insetX(), (w - kid.insetX()) / lay.replaced.natural(kid, kid.imageSrc())[2]);
            if (fit != null) { w = fit[0]; }
        }
        lay.layout(kid, w, Layout.specH(kid, HeightQuirks.base(lay, kid, lay.space.pctH)),
                   lay.space.withFloats(null));
        tabShift = outerShift;
        if (kid.anonPair && b.parent != null) {
            float[] ov = overhang(kid, b, w, cw, items);
            ml -= ov[0];
            mr -= ov[1];
            kid.overhangL = ov[0];
            kid.overhangR = ov[1];
        }
        float outerH = kid.h + Layout.margin(kid, 0, cw) + Layout.margin(kid, 2, cw);
        if (kid.anonPair) { measureEnd(kid); }
        return new Item(null, kid.style, kid, kid, null,
                        w + ml + mr + (kid.atomicInline() && !Floats.is(kid) ? IntrinsicSizes.atomSpacing(kid) : 0f),
                        outerH, sp, false, false, va);
    }

    Item firstLinePair(Item it, Box block, List<Box> chain, float cw, List<Item> before) {
        Box pair = it.atom();
        Box copy = LinePairs.firstLine(pair, block, chain);
        if (copy == pair) { return it; }
        Item m = atomItem(pair.parent, copy, cw, before,
                          it.sp() == null ? null : LineBreaker.firstLineStyle(it.sp(), chain, block), it.va());
        return new Item(null, m.style, copy, copy, null, m.w, m.h, m.sp, it.joined, it.fresh, it.va, it.edges,
                        it.combined, it.tls, it.spBox);
    }

    private void measureEnd(Box src) {
        Box e = LinePairs.lineEnd(src);
        if (e == null) { return; }
        float sw = lay.widthOf(e, src.w, src.w);
        lay.layout(e, lay.clampW(e, Float.isNaN(sw) ? lay.intrinsic.shrinkToFit(e, src.w, src.w) : sw, src.w),
                   Float.NaN, lay.space.withFloats(null));
    }

    Item endPair(Item it) {
        Box src = it.atom();
        Box e = src != null && src.anonPair ? LinePairs.endOf(src) : null;
        if (e == null) { return it; }
        return new Item(null, e.style, e, e, null, it.w - src.w + e.w, it.h - src.h + e.h, it.sp, it.joined,
                        it.fresh, it.va, it.edges, it.combined, it.tls, it.spBox);
    }

    private void inlineKid(Box b, Box kid, float cw, List<Item> items, Style[] pendingSpace, Style parent,
            LineFinisher.Align cur, int from) {
        String trim = kid.style.get("white-space-trim", "none");
        if (trim.contains("discard-before")) { pendingSpace[0] = null; }
        boolean priorTrim = trimNext;
        if (trim.contains("discard-inner")) { trimNext = true; }
        int inlineFrom = items.size();
        collect(kid, cw, items, pendingSpace, kid.style, lay.lineFinisher.alignFor(kid.style, parent, cur));
        if (trim.contains("discard-inner")) {
            if (items.size() > inlineFrom) {
                pendingSpace[0] = null;
            } else {
                trimNext = priorTrim;
            }
        }
        if (trim.contains("discard-after")) { trimNext = true; }
        if (LineFinisher.onlyFloats(items, inlineFrom) && !kid.isControl()
            && !LineFinisher.NOT_EMPTY_INLINE.contains(kid.tag) && LineFinisher.blankInFlow(kid)
            && (LineFinisher.takesRoom(kid) || LineFinisher.filtered(kid) || kid.style.outlineWidth > 0f)) {
            // an empty inline that still shows gets an empty placeholder item
            items.add(inlineFrom, new Item("", kid.style, null, kid, null, 0f, lay.lhOf(kid.style), false));
        } else if (lay.lineBreaker.ghosts != null && LineFinisher.onlyFloats(items, inlineFrom)
                   && LineFinisher.ghostable(kid)) {
            LineFinisher.Align own = lay.lineFinisher.alignFor(kid.style, parent, cur);
            float[] mine = lay.vertical(kid.style);
            float[] strut = lay.vertical(tabBlock);
            // a null alignment is the line's own baseline, unraised
            if (own != null && (own.kind() != VerticalAlign.BASELINE || own.raise() != 0f) || mine[0] != strut[0] || mine[1] != strut[1]
                || mine[2] != strut[2]) {
                int seen = 0;
                int cuts = 0;
                for (Item it : items) {
                    if (it.text == BREAK) {
                        cuts++;
                        continue;
                    }
                    if (it.text != FLOAT) {
                        seen += it.atom != null ? 1 : it.text == null ? 0 : LineBreaker.units(it.text);
                    }
                }
                lay.lineBreaker.ghosts.add(new LineBreaker.Ghost(kid.style, kid, own, seen, cuts,
                                                                 pendingSpace[0] != null));
            }
        }
        boolean edged = (LineFinisher.paints(kid) || LineFinisher.takesRoom(kid))
                        && lay.lineFinisher.attachEdges(items, from, kid, cw);
        endSpacing(items, inlineFrom, kid);
        if (edged) { decorSeen = true; }
        if (items.size() == inlineFrom && pendingSpace[0] != null && lay.inlineBidi.pendingOwner == kid
            && LineFinisher.blankKids(kid) && !LineFinisher.takesRoom(kid) && LineFinisher.paints(kid)) {
            decorSeen = true;
        }
    }

    /** Makes the letter spacing after the inline's last text follow the parent's letter spacing. */
    private void endSpacing(List<Item> items, int from, Box kid) {
        if (kid.style.letterSpacing == 0f
            && (kid.parent == null || kid.parent.style == null || kid.parent.style.letterSpacing == 0f)
            || kid.parent == null || kid.parent.style == null) {
            return;
        }
        for (int i = items.size() - 1; i >= from; i--) {
            Item it = items.get(i);
            if (it.text == BREAK || it.text == FLOAT || it.atom != null || it.live != null) { continue; }
            if (it.text == null || it.text.isEmpty()) { return; }
            float have = LineBreaker.trail(it);
            float want = kid.parent.style.letterSpacing;
            if (have == want) { return; }
            boolean cursive = !WritingModes.uprightRun(it.style)
                              && lay.m.spacedClusters(it.text, lay.font(it.style)) == 0;
            if (cursive) { return; }
            Edges e = it.edges != null ? it.edges : new Edges(List.of(), 0f, List.of(), 0f);
            float post = e.post() - (Float.isNaN(it.tls) ? 0f : have) + want;
            items.set(i, new Item(it.text, it.style, null, it.owner, null, it.w - have + want, it.h, it.sp,
                                  it.joined, it.fresh, it.va, new Edges(e.starts(), e.pre(), e.ends(), post),
                                  it.combined, want, it.spBox));
            return;
        }
    }

    static boolean inRuby(Box b) {
        for (Box x = b; x != null && x.style != null; x = x.parent) {
            if (x.rubyBase || x.style.rubyRole != null) { return true; }
            if (!x.inlineLevel() || x.atomicInline()) { return false; }
        }
        return false;
    }

    // inside ruby, soft hyphens are dropped and preserved newlines become spaces
    private static String rubyText(String text, Style style, Box owner) {
        if (owner != null && inRuby(owner)) {
            text = text.replace("\u00ad", "");
            return style.keepsBreaks() ? text.replace('\n', ' ') : text;
        }
        return text;
    }

    private void mark(Style[] pending, Style s) {
        // keep the pending space style, unless a nowrap one can give way to a wrapping one with the same metrics
        if (pending[0] == null
                || (pending[0].nowrap() && !s.nowrap()
                    && lay.font(pending[0]).equals(lay.font(s))
                    && pending[0].letterSpacing == s.letterSpacing && pending[0].wordSpacing == s.wordSpacing)) {
            pending[0] = s;
        }
    }

    // set when the text continues a word, so capitalize must not treat its start as a word start
    private boolean capitalContinues;

    // set while words() handles one line of a run already split at forced breaks
    private boolean piece;
    // set when the next text's leading space is to be discarded (white-space-trim)
    private boolean trimNext;

    /** Inserts a word-space-transform fill: a collapsible space becomes the pending space, anything else a word. */
    private void insertedSpace(String sp, Style style, Box owner,
            List<Item> items, Style[] pendingSpace) {
        if (sp.equals(" ") && !style.preserves()) { mark(pendingSpace, style); }
        else { words(sp, style, owner, items, pendingSpace); }
    }

    /**
     * With small caps requested and no small-caps feature in the font, characters whose uppercase form expands to
     * several code points are replaced by the lowercase of that expansion.
     */
    private String syntheticCaps(String text, Style style) {
        String f = style.fontFeatures;
        if (f == null || !(f.contains("smcp=1") || f.contains("c2sc=1"))) { return text; }
        StringBuilder out = null;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i), n = Character.charCount(cp);
            String up = cp >= 0xDF ? new String(Character.toChars(cp)).toUpperCase(Locale.ROOT)
                    : null;
            if (up != null && up.codePointCount(0, up.length()) > 1) {
                if (out == null) {
                    Font font = lay.font(style);
                    if (lay.m.hasFeature(font, "smcp")
                        || (lay.m.hasFeature(font, "c2sc") && f.contains("c2sc=1"))) {
                        return text;   // the font provides the forms itself
                    }
                    out = new StringBuilder(text.substring(0, i));
                }
                out.append(up.toLowerCase(Locale.ROOT));
            } else if (out != null) { out.appendCodePoint(cp); }
            i += n;
        }
        return out == null ? text : out.toString();
    }

    /** The synthesized-position style when superscript/subscript is requested and the font needs synthesis. */
    private Style positionRun(String text, Style style) {
        String f = style.fontFeatures;
        if (f == null || !(f.contains("psup=1") || f.contains("psub=1")) || f.contains("psyn=1")
            || text.isBlank()) {
            return style;
        }
        return lay.m.synthesisesPosition(text, lay.font(style)) ? style.positionRun() : style;
    }

    /** Splits a text run into items, carrying the pending collapsible space in 'pendingSpace'. */
    private void words(String text, Style style0, Box owner,
            List<Item> items, Style[] pendingSpace) {
        Style style = positionRun(text, style0);
        String wst = wordSpaceFor(style);
        if (wst != null && !piece && text.indexOf('\u200b') >= 0) {
            text = wordSpaced(text, style, wst, wstKeepFirst, wstKeepLast);
        }
        text = rubyText(text, style, owner);
        if (!style.textTransform.none()) {
            boolean lead = text.startsWith(" "), trail = text.endsWith(" ");
            text = capitalContinues && style.textTransform.capitalizes() && !text.isEmpty()
                   ? style.transform("a" + text, langOf(owner)).substring(1) : style.transform(text, langOf(owner));
            if (style.textTransform.fullWidth() && !style.preserves()) {
                text = LineText.spacesAtEnds(text, lead, trail);
            }
        }
        text = syntheticCaps(text, style);
        boolean hard = !piece && mandatoryBreak(text);
        boolean wholeRun = !piece && !combining && style.tcuAll
                           && WritingModes.combines(style) && style.preserves();
        if (!wholeRun && (hard || (!piece && style.keepsBreaks() && text.indexOf('\n') >= 0))) {
            brokenWords(text, style, owner, items, pendingSpace);
            return;
        }
        if (!combining && WritingModes.combines(style) && combinedWords(text, style, owner, items, pendingSpace)) {
            return;
        }
        if (style.preserves()) {
            boolean kept = pendingSpace[0] != null && !items.isEmpty()
                           && items.get(items.size() - 1).text != BREAK;
            preserved(text, style, owner, items, kept ? pendingSpace[0] : null);
            pendingSpace[0] = null;
            return;
        }
        if (style.nowrap()) {
            nowrapWords(text, style, owner, items, pendingSpace);
            return;
        }
        int i = 0;
        boolean folded = false;
        // a leading soft hyphen is appended to the previous text item when both would hyphenate alike
        if (text.startsWith("\u00ad") && pendingSpace[0] == null && !items.isEmpty()
            && style.hyphens != Hyphens.NONE) {
            Item last = items.get(items.size() - 1);
            if (last.atom == null && !last.combined && last.live == null && last.text != null
                && last.text != BREAK && last.text != FLOAT && !last.text.isEmpty()
                && !last.text.endsWith("\u00ad") && lay.font(last.style).equals(lay.font(style))
                && lay.lineBreaker.hyphen(last.style).equals(lay.lineBreaker.hyphen(style))
                && last.style.color == style.color
                && Objects.equals(last.style.textShadows, style.textShadows)) {
                items.set(items.size() - 1, new Item(last.text + "\u00ad", last.style, null,
                                                     last.owner, null, last.w, last.h, last.sp, last.joined,
                                                     last.fresh, last.va, last.edges, false));
                folded = true;
                text = text.substring(1);
                if (text.isEmpty()) { return; }
            }
        }
        Hyphenator auto = style.hyphens == Hyphens.AUTO && !style.nowrap()
                          && (owner == null
                              || (!owner.rubyBase && owner.style.rubyRole == null))
                          ? Hyphenator.of(langOf(owner)) : null;
        // [start, end) ranges of ligatures that span a space
        int[] across = text.indexOf(' ') < 0 ? null : lay.m.spaceLigatures(text, lay.font(style));
        while (i < text.length()) {
            if (text.charAt(i) == ' ') {
                mark(pendingSpace, style);
                i++;
                continue;
            }
            int end = text.indexOf(' ', i);
            if (end < 0) { end = text.length(); }
            // extend the word past spaces covered by a ligature, until no range crosses its end
            if (across != null) {
                int e0;
                do {
                    e0 = end;
                    for (int k = 0; k < across.length; k += 2) {
                        if (across[k] < end && across[k + 1] > end) { end = across[k + 1]; }
                    }
                    if (end != e0) {
                        end = text.indexOf(' ', end);
                        if (end < 0) { end = text.length(); }
                    }
                } while (end != e0);
            }
            boolean first = true;
            String prev = null;
            if (pendingSpace[0] == null && !items.isEmpty()) {
                Item last = items.get(items.size() - 1);
                if (last.atom == null && !last.combined && last.live == null && last.text != null
                    && last.text != BREAK && last.text != FLOAT && !last.text.isEmpty()
                    && autospaceOn(last.style)) { prev = last.text; }
            }
            String word = text.substring(i, end);
            if (auto != null) {
                // hyphenate with the letters directly before and after the word as context
                String lead = (i == 0 && pendingSpace[0] == null) ? hyphenLead(items) : "";
                String trail = end == text.length() && hyphenNode != null ? hyphenTrail(hyphenNode)
                                                                          : "";
                if (lead != null) {
                    word = auto.soften(word, style.hyphWord, style.hyphBefore, style.hyphAfter,
                                       lead, trail);
                }
            }
            List<String> ps = pieces(word, style, owner);
            for (int pi = 0; pi < ps.size(); pi++) {
                String piece = ps.get(pi);
                float gap = prev == null ? 0f : autospace(prev, piece, style);
                Edges pad = gap > 0f ? new Edges(List.of(), gap, List.of(), 0f) : null;
                boolean join0 = (!first || folded) && pad == null
                                && (first || prev == null || prev.isEmpty()
                                    || !wordSeparator(prev.codePointBefore(prev.length())));
                List<Item> segs = lay.lineBreaker.trimSegments(piece, style, owner,
                        prev != null && !prev.isEmpty() ? prev.codePointBefore(prev.length()) : -1,
                        pi + 1 < ps.size() ? ps.get(pi + 1).codePointAt(0) : -1,
                        first ? pendingSpace[0] : null, join0, pad, gap);
                if (segs != null) {
                    items.addAll(segs);
                } else {
                    items.add(new Item(piece, style, null, owner, null,
                                       lay.lineBreaker.tw(piece, style) + gap + sepSpacing(piece, style),
                                       lay.lhOf(style), first ? pendingSpace[0] : null, join0, false, null, pad));
                }
                first = false;
                prev = piece;
            }
            pendingSpace[0] = null;
            folded = false;
            i = end;
        }
    }

    // text with forced breaks: a break item between the lines, each line handled as its own piece
    private void brokenWords(String text, Style style, Box owner, List<Item> items, Style[] pendingSpace) {
        String[] lines = CssWords.splitForced(text, style.keepsBreaks());
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                items.add(new Item(BREAK, style, null, owner, null, 0, lay.lhOf(style), false));
                pendingSpace[0] = null;
            }
            if (!lines[i].isEmpty()) {
                piece = true;
                try {
                    words(lines[i], style, owner, items, pendingSpace);
                } finally {
                    piece = false;
                }
            }
        }
    }

    // nowrap text is one item, or one item per word when it is justified
    private void nowrapWords(String text, Style style, Box owner,
            List<Item> items, Style[] pendingSpace) {
        boolean lead = text.startsWith(" ");
        String body = LineText.stripSpaces(text).replace("\u00ad", "");
        boolean spread = (style.textAlign.justifies() || style.textAlignLast == TextAlign.JUSTIFY)
                         && body.indexOf(' ') > 0;
        if (spread) {
            String[] ws = CssWords.splitRuns(body, " ");
            for (int k = 0; k < ws.length; k++) {
                if (ws[k].isEmpty()) { continue; }
                Style before = k == 0
                               ? (pendingSpace[0] != null ? pendingSpace[0] : lead ? style : null)
                               : style;
                items.add(new Item(ws[k], style, null, owner, null, lay.lineBreaker.tw(ws[k], style),
                                   lay.lhOf(style), before));
            }
            pendingSpace[0] = null;
        } else if (!body.isEmpty()) {
            items.add(new Item(body, style, null, owner, null, lay.lineBreaker.tw(body, style),
                               lay.lhOf(style), pendingSpace[0] != null ? pendingSpace[0] : lead ? style : null));
            pendingSpace[0] = null;
        }
        if (text.endsWith(" ") && !body.isEmpty()) { mark(pendingSpace, style); }
        else if (body.isEmpty() && !text.isEmpty()) { mark(pendingSpace, style); }
    }

    /**
     * The letters ending the last text item on the line, "" when there is none, or null when that item ends in a
     * soft hyphen.
     */
    private static String hyphenLead(List<Item> items) {
        int k = items.size() - 1;
        while (k >= 0 && items.get(k).text == FLOAT) { k--; }
        if (k < 0) { return ""; }
        Item li = items.get(k);
        if (li.atom != null || li.live != null || li.text == null || li.text == BREAK || li.text.isEmpty()) {
            return "";
        }
        if (li.text.endsWith("\u00ad")) { return null; }
        int s = li.text.length();
        while (s > 0 && Hyphenator.letter(li.text.charAt(s - 1))) { s--; }
        return li.text.substring(s);
    }

    /**
     * The letters following a node in the inline content, across inline element boundaries up to the nearest
     * non-inline ancestor.
     */
    private static String hyphenTrail(Box node) {
        StringBuilder sb = new StringBuilder();
        outer:
        for (Box cur = node; cur.parent != null; cur = cur.parent) {
            List<Box> sib = cur.parent.kids;
            for (int i = sib.indexOf(cur) + 1; i < sib.size(); i++) {
                if (!trailInto(sib.get(i), sb)) { break outer; }
            }
            Box p = cur.parent;
            if (p.kind != Box.Kind.ELEMENT || !p.inlineLevel() || p.atomicInline()) { break; }
        }
        return sb.toString();
    }

    /** Appends the leading letters of 'b'; false when the letter run ends inside it. */
    private static boolean trailInto(Box b, StringBuilder sb) {
        if (b.kind == Box.Kind.TEXT) {
            if (b.inst.liveText != null || b.text == null) { return false; }
            int e = 0;
            while (e < b.text.length() && Hyphenator.letter(b.text.charAt(e))) { e++; }
            sb.append(b.text, 0, e);
            return e == b.text.length();
        }
        if (b.kind == Box.Kind.ELEMENT && (b.style.absolute || b.style.floating)) {
            return true;    // out-of-flow boxes are skipped
        }
        if (b.kind != Box.Kind.ELEMENT || !b.inlineLevel() || b.atomicInline()
            || "br".equals(b.tag) || "wbr".equals(b.tag)) {
            return false;
        }
        for (Box k : b.kids) {
            if (!trailInto(k, sb)) { return false; }
        }
        return true;
    }

    /** Text-combine-upright: combined parts become one-em items, the rest go through words(). */
    private boolean combinedWords(String text, Style style, Box owner, List<Item> items, Style[] pendingSpace) {
        List<String> parts = WritingModes.combineSplit(text, style,
                                                            owner != null && owner.kids.size() == 1
                                                            && owner.inlineLevel());
        if (parts == null) { return false; }
        float em = style.fontSize;
        for (String part : parts) {
            boolean combined = part.charAt(0) == '\uFDD0';
            if (combined) {
                items.add(new Item(part.substring(1), style, null,
                                   owner, null, em, lay.lhOf(style), pendingSpace[0], false, false, null, null, true));
                pendingSpace[0] = null;
            } else {
                combining = true;
                words(part, style, owner, items, pendingSpace);
                combining = false;
            }
        }
        return true;
    }

    private void preserved(String text, Style style, Box owner,
            List<Item> items, Style sp) {
        // tabs become their own items
        int tab = text.indexOf('\t');
        if (tab >= 0) {
            if (tab > 0) { preserved(text.substring(0, tab), style, owner, items, sp); }
            Item t = tabItem(style, owner, items);
            items.add(sp == null || tab > 0 ? t
                      : new Item(t.text(), t.style(), t.atom(), t.owner(),
                                 t.live(), t.w(), t.h(), sp, t.joined(), t.fresh(),
                                 t.va(), t.edges(), t.combined(), t.tls(), t.spBox()));
            if (tab + 1 < text.length()) { preserved(text.substring(tab + 1), style, owner, items, null); }
            return;
        }
        // alternate runs of spaces and non-spaces; with break-spaces every space is its own item
        int i = 0;
        while (i < text.length()) {
            boolean blank = text.charAt(i) == ' ';
            int j = i;
            while (j < text.length() && (text.charAt(j) == ' ') == blank) { j++; }
            String run = text.substring(i, j);
            if (blank && style.collapse == Collapse.BREAK_SPACES) {
                for (int c = 0; c < run.length(); c++) {
                    items.add(new Item(" ", style, null,
                                       owner, null, lay.lineBreaker.tw(" ", style) + style.wordSpacing,
                                       lay.lhOf(style), i == 0 && c == 0 ? sp : null));
                }
            } else if (blank) {
                items.add(new Item(run, style, null, owner, null,
                                   lay.lineBreaker.tw(run, style) + style.wordSpacing * run.length(), lay.lhOf(style),
                                   i == 0 ? sp : null));
            } else {
                boolean first = true;
                for (String piece : pieces(run, style, owner)) {
                    items.add(new Item(piece, style, null, owner, null,
                                       lay.lineBreaker.tw(piece, style) + sepSpacing(piece, style), lay.lhOf(style),
                                       i == 0 && first ? sp : null, !first, false));
                    first = false;
                }
            }
            i = j;
        }
    }

    static boolean autospaceOn(Style s) {
        return (s.textOrient != 1 || (s.wmode != 1 && s.wmode != 2)) && s.letterSpacing == 0;
    }

    /** Gap of an eighth em between ideographs and adjacent letters or digits, when text-autospace asks for it. */
    static float autospace(String a, String b, Style s) {
        if (!(s.autoAlpha || s.autoNumeric) || !autospaceOn(s)) { return 0f; }
        int y = b.codePointAt(0);
        if (isMark(y)) { return 0f; }
        int i = a.length(), base = -1;
        while (i > 0) {
            int c = a.codePointBefore(i);
            i -= Character.charCount(c);
            base = c;
            if (!isMark(c)) { break; }
        }
        int xc = autoClass(base), yc = autoClass(y);
        if (!((xc == 1 && yc > 1) || (yc == 1 && xc > 1))) { return 0f; }
        int o = xc == 1 ? yc : xc;
        return (o == 3 ? s.autoNumeric : s.autoAlpha) ? s.fontSize / 8f : 0f;
    }

    private static boolean isMark(int cp) {
        int t = Character.getType(cp);
        return t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK || t == Character.ENCLOSING_MARK;
    }

    // 1 ideograph, 2 non-wide letter, 3 non-fullwidth digit, 0 other
    private static int autoClass(int cp) {
        if (ideograph(cp)) { return 1; }
        int t = Character.getType(cp);
        if (t == Character.DECIMAL_DIGIT_NUMBER) { return UcdRanges.eastAsianFull(cp) ? 0 : 3; }
        boolean lm = Character.isLetter(cp) || isMark(cp);
        return lm && !UcdRanges.eastAsianWideOrFull(cp) ? 2 : 0;
    }

    private static boolean ideograph(int cp) {
        boolean punct = false;
        switch (Character.getType(cp)) {
            case Character.DASH_PUNCTUATION, Character.START_PUNCTUATION, Character.END_PUNCTUATION,
                 Character.CONNECTOR_PUNCTUATION, Character.OTHER_PUNCTUATION,
                 Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION:
                punct = true;
                break;
            default:
                break;
        }
        if (cp >= 0x3041 && cp <= 0x30FF) { return !punct; }   // hiragana + katakana
        // CJK strokes and katakana phonetic extensions, Han script, Han extensions
        return cp >= 0x31C0 && cp <= 0x31FF || Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN
               || !punct && UcdRanges.hanExtension(cp);
    }

    float tabShift;

    // a distinct instance, so tab items are recognised by identity
    static final String TAB = new String(" ");

    private Item tabItem(Style style, Box owner, List<Item> items) {
        boolean afterBreak = false;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).text == BREAK) { afterBreak = true; break; }
        }
        float ind = tabBlock == null ? 0 : LineBreaker.indentAt(tabBlock, tabIndent, !afterBreak, afterBreak);
        return new Item(TAB, style, null, owner, null, tabWidth(style, tabShift + ind + lineX(items)),
                        lay.lhOf(style), false);
    }

    private float tabWidth(Style style, float x) { return tabWidth(style, tabBlock, x); }

    /** Advance of a tab at position x: to the next tab stop, skipping a stop closer than half a '0'. */
    float tabWidth(Style style, Style block, float x) {
        Style bs = style.initialLetter && style.letterBase != null ? style.letterBase
                   : (block != null ? block : style);
        float sp = Math.max(1f, lay.m.textWidth(" ", lay.font(bs))) + bs.letterSpacing + bs.wordSpacing;
        float pitch = Math.max(1f, style.tabIsLength ? style.tabSize : style.tabSize * sp);
        float r = x % pitch;
        float w = pitch - (r < 0 ? r + pitch : r);
        if (w < lay.m.textWidth("0", lay.font(bs)) / 2f) { w += pitch; }
        return w;
    }

    /**
     * Width of the blank run at the end of the line's items, including tabs; NaN when the run holds no tab.
     */
    private float trailingBlank(List<Item> items) {
        float a = 0;
        boolean tab = false;
        for (int i = items.size() - 1; i >= 0; i--) {
            Item it = items.get(i);
            if (it.text == BREAK || it.atom != null || it.text == null) { break; }
            if (it.text == TAB) { a += it.w; tab = true; }
            else if (it.text.isEmpty() || !LineFinisher.allChars(it.text, c -> overhangSpace((char) c))) {
                a += blankEnd(it);
                break;
            } else { a += it.w; }
        }
        return tab ? a : Float.NaN;
    }

    /** Width of the blanks at the end of an item's text. */
    private float blankEnd(Item it) {
        int k = it.text.length();
        while (k > 0 && overhangSpace(it.text.charAt(k - 1))) { k--; }
        return k == it.text.length() ? 0 : lay.lineBreaker.tw(it.text.substring(k), it.style);
    }

    /**
     * Width of the blank run at the start of 't' starting at position x, including tabs; NaN when the run holds no
     * tab.
     */
    private float leadingBlank(String t, Style style, float x) {
        float a = 0;
        boolean ch = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            float w;
            if (c == '\t') {
                w = tabWidth(style, x);
                ch = true;
            } else if (overhangSpace(c)) {
                w = lay.lineBreaker.tw(String.valueOf(c), style);
            } else { break; }
            a += w;
            x += w;
        }
        return ch ? a : Float.NaN;
    }

    private static float lineX(List<Item> items) {
        float x = 0;
        for (int i = items.size() - 1; i >= 0 && items.get(i).text != BREAK; i--) {
            x += items.get(i).w;
        }
        return x;
    }

    /** Space, the Ethiopic wordspace, and space separators. */
    static boolean overhangSpace(char c) {
        return c == '\u0020' || c == '\u1361' || Character.getType(c) == Character.SPACE_SEPARATOR;
    }

    // share of an em that counts as blank beside a CJK character: a quarter for the katakana middle dot, half for
    // closing punctuation before the ruby and opening punctuation after it
    private static float blankShare(char c, boolean before) {
        if (c < 0x2e80 && c != 0x2e3a || c >= 0xff61 && c <= 0xffdc) { return 0; }
        int t = Character.getType(c);
        if (c == 0x30FB) { return 0.25f; }
        if (before) { return t == Character.END_PUNCTUATION ? 0.5f : 0; }
        return t == Character.START_PUNCTUATION ? 0.5f : 0;
    }

    private float[] overhang(Box pair, Box ruby, float w, float cw, List<Item> items) {
        return overhang(pair, ruby, w, items == null ? Float.NaN : lineX(items),
                        items == null ? Float.NaN : trailingBlank(items));
    }

    /**
     * How far a ruby pair's wider annotation may overhang the neighbouring text on each side (start, end), given
     * the line position 'x' and the blank width 'trail' before the pair.
     */
    float[] overhang(Box pair, Box ruby, float w, float x, float trail) {
        float[] none = {0, 0};
        String mode = pair.style.get(Layout.I_RUBY_OVERHANG).trim().toLowerCase();
        if (ruby.parent == null) { return none; }
        Box at = pair.rubyOf != null ? pair.rubyOf : pair;
        // only the first and last pair of the ruby border on outside text
        boolean first = ruby.kids.indexOf(at) == 0;
        boolean last = ruby.kids.lastIndexOf(at) == ruby.kids.size() - 1;
        if (!first && !last) { return none; }
        Box row = null;
        float annW = 0, rt = 0;
        for (Box k : pair.kids) {
            if (k.rubyBase) { row = k; continue; }
            if (k.kind == Box.Kind.ELEMENT) {
                annW = Math.max(annW, lay.intrinsic.maxContent(k));
                if (rt == 0) { rt = k.style.fontSize; }
            }
        }
        float baseW = row == null || rt == 0 ? 0 : lay.intrinsic.maxContent(row);
        if (baseW <= 0) { return none; }
        float excess = Math.max(0, Math.min(w, annW) - baseW);
        if (excess <= 0) { return none; }
        boolean start = pair.style.get(Layout.I_RUBY_ALIGN).trim().equals("start");
        float[] out = new float[2];
        for (int side = 0; side < 2; side++) {
            if (side == 0 ? !first : !last) { continue; }
            Box nb = adjacentText(ruby, side == 0);
            if (nb == null || nb.text == null || nb.text.isEmpty()
                || (nb.text.strip().isEmpty() && !nb.style.preserves()
                    && nb.text.indexOf('\u3000') < 0)) { continue; }
            boolean before = side == 0;
            // length of the blank run next to the ruby
            int n = 0;
            for (; n < nb.text.length(); n++) {
                char c = before ? nb.text.charAt(nb.text.length() - 1 - n) : nb.text.charAt(n);
                if (!(overhangSpace(c) || (c == '\t' && nb.style.preserves()))
                    && (nb.style.preserves() || !LineText.docSpace(c))) { break; }
            }
            float tabs = before ? trail : (Float.isNaN(x) ? Float.NaN
                                                          : leadingBlank(nb.text, nb.style,
                                                                           tabShift + x + w - out[0]));
            String spaces = before ? nb.text.substring(nb.text.length() - n) : nb.text.substring(0, n);
            if (!nb.style.preserves()) { spaces = CssWords.squeeze(spaces, " \t\n\r\f", " "); }
            float run = !Float.isNaN(tabs) ? tabs
                        : (n > 0 ? lay.lineBreaker.tw(spaces.replace("\t", ""), nb.style) : 0);
            char beyond = n < nb.text.length()
                          ? (before ? nb.text.charAt(nb.text.length() - 1 - n) : nb.text.charAt(n)) : 0;
            float avail = run + (beyond == 0 ? 0 : nb.style.fontSize * blankShare(beyond, before));
            if (avail <= 0) {
                char pc = before ? nb.text.charAt(nb.text.length() - 1) : nb.text.charAt(0);
                if (!mode.equals("auto") || n > 0 || Character.isWhitespace(pc)) { continue; }
                // auto: overhang the adjacent character by at most half the annotation font size
                avail = Math.min(rt / 2f, lay.lineBreaker.tw(before ? nb.text.substring(nb.text.length() - 1)
                                                                    : nb.text.substring(0, 1), nb.style));
            }
            // start alignment puts the whole excess at the end side; otherwise it is split evenly
            out[side] = Math.min(avail, start ? (side == 0 ? 0 : excess) : excess / 2f);
        }
        return out;
    }

    /** The text box right before or after the ruby in inline content, or null when something else is there. */
    private static Box adjacentText(Box ruby, boolean before) {
        Box cur = ruby;
        while (cur.parent != null) {
            List<Box> sib = cur.parent.kids;
            int i = sib.indexOf(cur) + (before ? -1 : 1);
            if (i >= 0 && i < sib.size()) {
                Box n = sib.get(i);
                while (n.kind != Box.Kind.TEXT) {
                    if (n.kind != Box.Kind.ELEMENT || !n.inlineLevel() || n.atomicInline() || n.kids.isEmpty()
                        || n.style.floating || n.style.absolute) { return null; }
                    n = n.kids.get(before ? n.kids.size() - 1 : 0);
                }
                return n;
            }
            Box p = cur.parent;
            if (p.kind != Box.Kind.ELEMENT || !p.inlineLevel() || p.atomicInline()) { return null; }
            cur = p;
        }
        return null;
    }

    /** The line-break level for a style, with flag 4 added when the content language is not Chinese or Japanese. */
    static int breakLevel(Style st, Box owner) {
        if (st.lineBreakLevel == 0) { return 0; }
        String lang = langOf(owner);
        return lang != null && !lang.isEmpty() && !TextRules.cjWriting(lang)
               ? st.lineBreakLevel | 4 : st.lineBreakLevel;
    }

    static String langOf(Box b) {
        for (Box x = b; x != null; x = x.parent) {
            String l = x.attrs == null ? null : x.attrs.get("lang");
            if (l != null) { return l; }
        }
        return null;
    }

    /**
     * Whether the first in-flow content before (or after) a box is a forced break; also true at the edge of the
     * inline content.
     */
    static boolean atForcedEdge(Box from, boolean before) {
        for (Box cur = from; cur.parent != null; ) {
            List<Box> sib = cur.parent.kids;
            for (int i = sib.indexOf(cur) + (before ? -1 : 1); i >= 0 && i < sib.size(); i += before ? -1 : 1) {
                int r = forcedProbe(sib.get(i), before);
                if (r >= 0) { return r == 1; }
            }
            Box p = cur.parent;
            if (p.kind != Box.Kind.ELEMENT || !p.inlineLevel() || p.atomicInline()) { break; }
            cur = p;
        }
        return true;
    }

    private static int forcedProbe(Box n, boolean before) {
        // -1 = nothing here, keep looking; 1 = forced break; 0 = content without a forced break
        if (n.kind == Box.Kind.TEXT) {
            String t = n.text;
            return t == null || t.isEmpty() ? -1 : (t.charAt(before ? t.length() - 1 : 0) == '\n'
                                                                                              && n.style.keepsBreaks() ? 1 : 0);
        }
        if (n.kind != Box.Kind.ELEMENT) { return -1; }
        if (n.tag.equals("br")) { return n.style.display == Display.CONTENTS ? -1 : 1; }
        if (n.style.floating || n.style.absolute || n.style.isNone()) { return -1; }
        if (n.tag.equals("wbr")) { return -1; }
        if (!n.inlineLevel()) { return 1; }   // a block ends the line
        if (n.atomicInline()) { return 0; }
        for (int i = before ? n.kids.size() - 1 : 0; i >= 0 && i < n.kids.size(); i += before ? -1 : 1) {
            int r = forcedProbe(n.kids.get(i), before);
            if (r >= 0) { return r; }
        }
        return -1;
    }

    /** The fill word-space-transform puts in place of zero width spaces, or null for none. */
    static String wordSpaceFor(Style style) {
        String v = style.get(Layout.I_WORD_SPACE_TRANSFORM);
        if (v == null || v.equals("none")) { return null; }
        return v.contains("ideographic-space") ? "\u3000" : v.contains("space") ? " " : null;
    }

    /**
     * Replaces zero width spaces with the fill 'wst', except kept ones at the ends and next to preserved newlines;
     * in collapsible text a space fill after a space is dropped.
     */
    static String wordSpaced(String text, Style style, String wst, boolean keepFirst, boolean keepLast) {
        StringBuilder sb = new StringBuilder(text.length());
        boolean collapse = !style.preserves();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean keep = c != '\u200B' || i == 0 && keepFirst || i == text.length() - 1 && keepLast
                           || (style.keepsBreaks() && ((i > 0 && text.charAt(i - 1) == '\n')
                                                       || (i + 1 < text.length() && text.charAt(i + 1) == '\n')));
            String add = keep ? null : wst;
            char first = keep ? c : add.charAt(0);
            if (collapse && first == ' ' && sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') { continue; }
            if (keep) { sb.append(c); }
            else { sb.append(add); }
        }
        return sb.toString();
    }

    /** Splits a word into its breakable pieces. */
    List<String> pieces(String word, Style style, Box owner) {
        List<String> out = rawPieces(word, style, breakLevel(style, owner));
        // with break-spaces, a piece also ends after each hanging separator that is not glue
        if (style.collapse == Collapse.BREAK_SPACES
            && word.codePoints().anyMatch(c -> LineText.hangSep(c) && !LineJoins.glue((char) c))) {
            List<String> cut = new ArrayList<>();
            for (String p : out) {
                int from = 0;
                for (int c = 0; c < p.length(); c++) {
                    if (LineText.hangSep(p.charAt(c)) && !LineJoins.glue(p.charAt(c)) && c + 1 < p.length()) {
                        cut.add(p.substring(from, c + 1));
                        from = c + 1;
                    }
                }
                cut.add(p.substring(from));
            }
            out = cut;
        }
        // with word spacing or justification, a piece also ends after each word separator
        if (holdsSeparator(word)
            && (style.wordSpacing != 0 || style.textAlign.justifies()
                || style.textAlignLast == TextAlign.JUSTIFY)) {
            List<String> split = new ArrayList<>();
            for (String p : out) {
                int from = 0;
                for (int c = 0; c < p.length(); c += Character.charCount(p.codePointAt(c))) {
                    if (wordSeparator(p.codePointAt(c))) {
                        int e = c + Character.charCount(p.codePointAt(c));
                        split.add(p.substring(from, e));
                        from = e;
                    }
                }
                if (from < p.length()) { split.add(p.substring(from)); }
            }
            return split;
        }
        return out;
    }

    /** Word spacing added to a piece that ends in a word separator. */
    private static float sepSpacing(String piece, Style style) {
        return style.wordSpacing != 0 && !piece.isEmpty()
               && wordSeparator(piece.codePointBefore(piece.length()))
               ? style.wordSpacing : 0;
    }

    /** Whether word spacing is added after 'text' because it ends in a word separator. */
    static boolean spacedAfter(String text, Style style) {
        return style.wordSpacing != 0 && text != null && !text.isEmpty()
               && wordSeparator(text.codePointBefore(text.length()));
    }

    /**
     * Word separators that take word spacing: no-break space, Ethiopic wordspace, the Aegean word separators,
     * the Ugaritic word divider and the Phoenician word separator.
     */
    static boolean wordSeparator(int cp) {
        return cp == 0x00A0 || cp == 0x1361 || cp == 0x10100 || cp == 0x10101 || cp == 0x1039F || cp == 0x1091F;
    }

    private List<String> rawPieces(String word, Style style, int level) {
        if (word.indexOf("\u00AD") < 0 && !style.splitChars && !style.keepAll) {
            return style.nowrap() ? List.of(word) : LineBreaks.split(word, true, level);
        }
        // soft hyphens are dropped in nowrap text and with hyphens:none
        if (style.nowrap() || style.hyphens == Hyphens.NONE) { word = word.replace("\u00AD", ""); }
        if (style.nowrap()) { return List.of(word); }
        List<String> out = new ArrayList<>();
        int from = 0;
        // segments end after each soft hyphen; each is then split by the style's break rules
        while (from <= word.length()) {
            int at = word.indexOf("\u00AD", from);
            String seg = at < 0 ? word.substring(from) : word.substring(from, at + 1);
            from = at < 0 ? word.length() + 1 : at + 1;
            if (seg.isEmpty()) { continue; }
            if (style.splitChars) {
                splitChars(seg, out, style.uaxBreakAll, level);
                continue;
            }
            if (style.keepAll) {
                out.addAll(LineBreaks.split(seg, false, level));
                continue;
            }
            out.addAll(LineBreaks.split(seg, true, level));
        }
        return out;
    }

    /** Splits into clusters, keeping combining marks and joiners (and, with 'kr', non-breaks) with the cluster before. */
    private static void splitChars(String seg, List<String> out, boolean kr, int level) {
        for (int i = 0; i < seg.length(); ) {
            int j = Math.max(seg.offsetByCodePoints(i, 1), Shaper.clusterEnd(seg, i));
            while (j < seg.length() && (markAt(seg, j)
                                        || (kr && !LineBreaks.breakAllBetween(seg.codePointBefore(j), seg.codePointAt(j),
                                                                              level)))) {
                j = Math.max(seg.offsetByCodePoints(j, 1), Shaper.clusterEnd(seg, j));
            }
            out.add(seg.substring(i, j));
            i = j;
        }
    }

    private static boolean markAt(String s, int i) {
        int t = Character.getType(s.codePointAt(i));
        return t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK
               || t == Character.ENCLOSING_MARK || s.charAt(i) == '\u200D';
    }
}
