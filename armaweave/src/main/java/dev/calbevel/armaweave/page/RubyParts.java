/*
 * Normalizes ruby markup into a tree of anonymous pair boxes. strayRuby finds ruby parts outside a
 * proper ruby, wraps each run of them in an anonymous ruby box, and hands that box to rubyParts.
 * rubyParts tokenizes the ruby's children, groups base runs and annotation levels into segments,
 * records the original base text, and turns edge spaces into no-break spaces. pairing then turns
 * each segment into pair boxes, each a base row between its over and under annotations, and these
 * replace the ruby's children. Floating and positioned boxes pulled out along the way are appended
 * after the pairs.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Visibility;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/// Wraps stray ruby parts in anonymous ruby boxes and rebuilds each ruby's children into anonymous pair boxes, each holding a base row
/// with its annotations over and under it.
final class RubyParts {

    /**
     * Creates every anonymous box and style made here: rubies, rts, pairs and base rows.
     */
    private final BoxBuilder bb;

    RubyParts(BoxBuilder bb) {
        this.bb = bb;
    }

    /**
     * Text boxes, elements with no ruby role and ruby containers themselves never count as parts.
     */
    private static boolean rubyPart(Box k) {
        return k.kind == Box.Kind.ELEMENT && k.style.rubyRole != null && !k.style.rubyRole.equals("ruby");
    }

    /**
     * With a null proper role every ruby part counts as stray, because no role equals null.
     */
    void strayRuby(Box box) {
        strayRuby(box, null);
    }

    /// Wraps each run of ruby parts whose role isn't `proper` (with blank text between them) in an anonymous ruby box.
    private void strayRuby(Box box, String proper) {
        // This first pass leaves the children untouched when nothing is stray.
        var any = false;
        for (var kid : box.kids)
            any |= stray(kid, proper);
        if (!any)
            return;
        var out = new ArrayList<Box>();
        var run = new ArrayList<Box>();
        var anon = 0;
        for (var kid : box.kids) {
            // Blank text joins a run only while one is open, so blank text before the first stray
            // part stays outside. Trailing blank text is handed back out by wrapRuby.
            if (stray(kid, proper) || (!run.isEmpty() && kid.kind == Box.Kind.TEXT && kid.text.isBlank())) {
                run.add(kid);
            } else {
                // With an empty run this only clears it and returns anon unchanged, so ordinary
                // children pass straight through.
                anon = wrapRuby(box, run, out, anon);
                out.add(kid);
            }
        }
        // Flushes a run that reaches the last child. The counter is not needed after this.
        wrapRuby(box, run, out, anon);
        box.kids.clear();
        for (var kid : out)
            box.add(kid);
    }

    private static boolean stray(Box k, String proper) {
        return rubyPart(k) && !k.style.rubyRole.equals(proper);
    }

    /**
     * Trailing text is peeled off the run so that it stays outside the wrapper. For example, the
     * run [rt, " ", rb, " "] wraps [rt, " ", rb] and leaves the last " " after it. Each wrapper
     * takes the next anon index, and its parts are rebuilt into pairs at once.
     */
    private int wrapRuby(Box parent, List<Box> run, List<Box> out, int anon) {
        var after = new ArrayList<Box>();
        // addFirst keeps the peeled boxes in their original order while they are taken from the
        // end.
        while (!run.isEmpty() && run.getLast().kind == Box.Kind.TEXT)
            after.addFirst(run.removeLast());
        if (!run.isEmpty()) {
            var ruby = bb.anonymous(parent, "#anon-ruby", anon++);
            for (var kid : run)
                ruby.add(kid);
            rubyParts(ruby);
            out.add(ruby);
        }
        out.addAll(after);
        run.clear();
        return anon;
    }

    /**
     * span 1 covers one base column and span 0 runs to the end of the segment (see pairing). ws
     * marks whitespace annotations, and under comes from the container's rubyUnder.
     */
    private record Annot(Box box, int span, boolean ws, boolean under) {

        Annot(Box box, int span, Box container) {
            this(box, span, false, container.style.rubyUnder);
        }
    }

    /**
     * bases holds one box list per base column. levels holds one annotation list per explicit
     * annotation container, or per run of implicit rts.
     */
    private static final class Seg {

        final List<List<Box>> bases = new ArrayList<>();
        final List<List<Annot>> levels = new ArrayList<>();
    }

    /// A token: a ruby part, or a run of other content between parts.
    private static final class Tok {

        final Box part;
        final List<Box> run;
        /**
         * Set by tokens only on whitespace runs it keeps: "base", "ann" or "seg". It stays null
         * for runs with real content and for parts.
         */
        String sub;

        Tok(Box part, List<Box> run) {
            this.part = part;
            this.run = run;
        }

        /**
         * Only content runs can be whitespace, and only when every box in them is blank text.
         */
        boolean ws() {
            if (part != null)
                return false;
            for (var k : run)
                if (k.kind != Box.Kind.TEXT || !k.text.isBlank())
                    return false;
            return true;
        }

        /**
         * The letters are B for base, C for base container, A for annotation, and D for any other
         * part, which is the annotation container. A content run counts as A inside an annotation
         * container and as B otherwise.
         */
        char type(boolean annotations) {
            if (part == null)
                return annotations ? 'A' : 'B';
            return switch (part.style.rubyRole) {
            case "ruby-base" -> 'B';
            case "ruby-base-container" -> 'C';
            case "ruby-text" -> 'A';
            default -> 'D';
            };
        }
    }

    /// Splits children into tokens, moving absolutely positioned and floating non-part elements to `loose`. A lone whitespace run and
    /// leading or trailing ones are dropped; each inner whitespace run is kept only where its neighbours make it base (`base`),
    /// annotation (`ann`) or segment (`seg`) space.
    private static List<Tok> tokens(List<Box> kids, List<Box> loose, boolean annotations) {
        var t = new ArrayList<Tok>();
        for (var kid : kids) {
            var role = rubyPart(kid) ? kid.style.rubyRole : null;
            // Only non-part elements move to loose. A floating or positioned ruby part keeps its
            // role and becomes a token.
            if (role == null && kid.kind == Box.Kind.ELEMENT && (kid.style.absolute || kid.style.floating))
                loose.add(kid);
            else if (role != null)
                t.add(new Tok(kid, null));
            else if (!t.isEmpty() && t.getLast().part == null)
                t.getLast().run.add(kid);
            else
                t.add(new Tok(null, new ArrayList<>(List.of(kid))));
        }
        // A list that is only whitespace yields no tokens at all.
        if (t.size() == 1 && t.get(0).ws())
            t.clear();
        if (t.size() > 1 && t.getLast().ws())
            t.removeLast();
        if (t.size() > 1 && t.get(0).ws())
            t.removeFirst();
        var out = new ArrayList<Tok>();
        for (var i = 0; i < t.size(); i++) {
            var tok = t.get(i);
            if (!tok.ws()) {
                out.add(tok);
                continue;
            }
            var prev = i > 0 ? t.get(i - 1).type(annotations) : ' ';
            var next = i + 1 < t.size() ? t.get(i + 1).type(annotations) : ' ';
            // Whitespace before an annotation container is dropped, and so is whitespace before an
            // annotation unless an annotation precedes it. For example, rb ␣ rt drops the space.
            if (next == 'D' || next == 'A' && prev != 'A')
                continue;
            // Examples: B␣B gives "base", A␣A gives "ann", A␣B and D␣C give "seg", B␣C gives
            // "seg". Pairs not listed, such as C␣ followed by nothing usable, are dropped.
            if (prev == 'B' && next == 'B')
                tok.sub = "base";
            else if (prev == 'A' && next == 'A')
                tok.sub = "ann";
            else if ((prev == 'A' || prev == 'D') && (next == 'B' || next == 'C')
                    || (prev == 'B' || prev == 'C') && (next == 'C' || next == 'B'))
                tok.sub = "seg";
            else
                continue;
            out.add(tok);
        }
        return out;
    }

    /**
     * Maps each block-level display to its inline counterpart. Displays not in the map are left as
     * they are.
     */
    private static final Map<Display, Display> INLINIFIED = new EnumMap<>(Map.of(
            Display.BLOCK, Display.INLINE_BLOCK,
            Display.FLEX, Display.INLINE_FLEX,
            Display.GRID, Display.INLINE_GRID,
            Display.TABLE, Display.INLINE_TABLE,
            Display.LIST_ITEM, Display.INLINE_BLOCK,
            Display.FLOW_ROOT, Display.INLINE_BLOCK));

    /// Gives each in-flow, non-part element child a block-level display's inline-level counterpart as its layout style.
    private static void inlinize(Box parent) {
        for (var k : parent.kids) {
            // Skips text, unstyled boxes, ruby parts and out-of-flow boxes. For ruby parts, their
            // own children are handled by the second inlinize call.
            if (k.kind == Box.Kind.TEXT || k.style == null || rubyPart(k) || k.style.absolute || k.style.floating)
                continue;
            var d = INLINIFIED.get(k.style.display);
            if (d != null)
                k.layoutStyle(k.style.with(Map.of("display", d.css()), parent.style));
        }
    }

    void rubyParts(Box ruby) {
        // Inlinizes both the ruby's direct children and each part's children.
        inlinize(ruby);
        for (var k : ruby.kids)
            if (rubyPart(k))
                inlinize(k);
        var segs = new ArrayList<Seg>();
        // One-element arrays let the helpers update shared state. cur is the open segment,
        // implicit tells whether the last level is collecting loose rts, closed tells whether the
        // segment must take no more bases, and anon numbers the #anon-rt boxes.
        var cur = new Seg[] {null};
        var implicit = new boolean[] {false};
        var closed = new boolean[] {false};
        var anon = new int[] {0};
        var loose = new ArrayList<Box>();
        for (var tok : tokens(new ArrayList<>(ruby.kids), loose, false)) {
            if (tok.part == null) {
                // A non-blank content run becomes a base of its own, like an rb.
                if (tok.sub == null)
                    addBase(segs, cur, closed, tok.run);
                else if (tok.sub.equals("base"))
                    base(segs, cur, closed).bases.add(tok.run);
                else if (tok.sub.equals("ann"))
                    annotWs(ruby, segs, cur, implicit, tok.run, anon);
                else {
                    // Segment whitespace becomes a segment whose only base is that whitespace.
                    // Closing it makes the next base start a fresh segment.
                    newSeg(segs, cur).bases.add(tok.run);
                    closed[0] = true;
                }
                continue;
            }
            var kid = tok.part;
            // Floats inside a part move to loose before its content is used.
            floatsOut(kid, loose);
            switch (kid.style.rubyRole) {
            case "ruby-base" -> addBase(segs, cur, closed, List.of(kid));
            case "ruby-base-container" -> {
                // Non-rb parts inside the container are wrapped into anonymous rubies first. A
                // base container always opens a new segment.
                strayRuby(kid, "ruby-base");
                newSeg(segs, cur);
                for (var inner : tokens(new ArrayList<>(kid.kids), loose, false)) {
                    // Inside the container only content runs, base whitespace and rb parts become
                    // bases. Other tokens are not added.
                    if (inner.part == null && (inner.sub == null || inner.sub.equals("base")))
                        cur[0].bases.add(inner.run);
                    else if (inner.part != null && inner.part.style.rubyRole.equals("ruby-base")) {
                        floatsOut(inner.part, loose);
                        // Records which container this base came from.
                        inner.part.rubyOrigin = kid;
                        cur[0].bases.add(new ArrayList<>(List.of(inner.part)));
                    }
                }
                // Closed so that a later loose base cannot join this container's segment.
                closed[0] = true;
            }
            case "ruby-text" -> {
                if (cur[0] == null)
                    newSeg(segs, cur);
                // Consecutive rts share one implicit level. The first rt after an annotation
                // container starts a new level.
                if (!implicit[0] || cur[0].levels.isEmpty())
                    cur[0].levels.add(new ArrayList<>());
                implicit[0] = true;
                cur[0].levels.get(cur[0].levels.size() - 1).add(new Annot(kid, 1, ruby));
            }
            // Any other part is an annotation container. Non-rt parts inside it are wrapped first,
            // and it always adds a level of its own.
            default -> {
                strayRuby(kid, "ruby-text");
                if (cur[0] == null)
                    newSeg(segs, cur);
                var level = new ArrayList<Annot>();
                cur[0].levels.add(level);
                // Cleared so that a following loose rt opens a new level instead of joining this
                // one.
                implicit[0] = false;
                for (var inner : tokens(new ArrayList<>(kid.kids), loose, true)) {
                    if (inner.part == null) {
                        if (inner.sub == null)
                            textAnnot(ruby, kid, level, new ArrayList<>(inner.run), anon);
                        else if (inner.sub.equals("ann"))
                            wsAnnot(ruby, kid, level, inner.run, anon);
                    } else if (inner.part.style.rubyRole.equals("ruby-text")) {
                        floatsOut(inner.part, loose);
                        level.add(new Annot(inner.part, 1, kid));
                    }
                }
            }
            }
        }
        // Captures base text before edgeSpaces rewrites it, so plainText can compare annotations
        // with the base's original wording.
        var written = new IdentityHashMap<Box, String>();
        for (var seg : segs)
            for (var base : seg.bases)
                written(base, written);
        // The trailing space is kept only when the last segment has annotations.
        var trail = edgeSpaces(segs, !segs.isEmpty() && !segs.getLast().levels.isEmpty());
        var pairs = new ArrayList<Box>();
        var n = 0;
        for (var s = 0; s < segs.size(); s++)
            n = pairing(ruby, segs.get(s), pairs, n, written, trail && s == segs.size() - 1);
        ruby.kids.clear();
        for (var p : pairs)
            ruby.add(p);
        for (var l : loose)
            ruby.add(l);
    }

    /**
     * Only floating, non-absolute element children move. The index steps back after each removal
     * so that the next child is not skipped.
     */
    private static void floatsOut(Box part, List<Box> loose) {
        for (var i = 0; i < part.kids.size(); i++) {
            var k = part.kids.get(i);
            if (k.kind == Box.Kind.ELEMENT && k.style.floating && !k.style.absolute) {
                loose.add(k);
                part.kids.remove(i--);
            }
        }
    }

    private static Seg newSeg(List<Seg> segs, Seg[] cur) {
        cur[0] = new Seg();
        segs.add(cur[0]);
        return cur[0];
    }

    /**
     * A new segment starts when there is none, when the current one already has annotations (bases
     * after annotations begin the next segment), or when it is closed.
     */
    private static Seg base(List<Seg> segs, Seg[] cur, boolean[] closed) {
        if (cur[0] == null || !cur[0].levels.isEmpty() || closed[0])
            newSeg(segs, cur);
        closed[0] = false;
        return cur[0];
    }

    private static void addBase(List<Seg> segs, Seg[] cur, boolean[] closed, List<Box> content) {
        base(segs, cur, closed).bases.add(new ArrayList<>(content));
    }

    /**
     * Works like the rt branch: the whitespace goes onto the current implicit level, which is
     * created if needed.
     */
    private void annotWs(Box ruby, List<Seg> segs, Seg[] cur, boolean[] implicit, List<Box> ws, int[] anon) {
        if (cur[0] == null)
            newSeg(segs, cur);
        if (!implicit[0] || cur[0].levels.isEmpty())
            cur[0].levels.add(new ArrayList<>());
        implicit[0] = true;
        wsAnnot(ruby, ruby, cur[0].levels.get(cur[0].levels.size() - 1), ws, anon);
    }

    private void wsAnnot(Box ruby, Box container, List<Annot> level, List<Box> ws, int[] anon) {
        // Each whitespace box takes the rt's style and is wrapped in that one rt. The Annot is
        // marked ws with span 1.
        var rt = bb.anonymous(ruby, "#anon-rt", anon[0]++);
        for (var k : ws) {
            k.setStyle(rt.style);
            rt.add(k);
        }
        level.add(new Annot(rt, 1, true, container.style.rubyUnder));
    }

    /// Wraps a non-blank run of annotation content in one anonymous rt that spans the rest of the segment, then clears the run.
    private void textAnnot(Box ruby, Box container, List<Annot> level, List<Box> text, int[] anon) {
        if (text.isEmpty())
            return;
        // A run that is all blank text adds no annotation but is still cleared.
        var blank = true;
        for (var k : text)
            blank = blank && k.kind == Box.Kind.TEXT && k.text.isBlank();
        if (!blank) {
            var rt = bb.anonymous(ruby, "#anon-rt", anon[0]++);
            for (var k : text) {
                if (k.kind == Box.Kind.TEXT)
                    k.setStyle(rt.style);
                rt.add(k);
            }
            level.add(new Annot(rt, 0, container));
        }
        text.clear();
    }

    /**
     * Recurses into elements so that nested text is recorded too.
     */
    private static void written(List<Box> boxes, Map<Box, String> out) {
        for (var k : boxes)
            if (k.kind == Box.Kind.TEXT)
                out.put(k, k.text);
            else
                written(k.kids, out);
    }

    /**
     * Uses the recorded original text where there is one. Content of absolute elements is skipped,
     * while floating elements still count.
     */
    private static String plainText(Box box, Map<Box, String> written) {
        var sb = new StringBuilder();
        for (var k : box.kids)
            if (k.kind == Box.Kind.TEXT)
                sb.append(written.getOrDefault(k, k.text));
            else if (!k.style.absolute)
                sb.append(plainText(k, written));
        return sb.toString();
    }

    /// Turns collapsible spaces at base boundaries into no-break spaces so they survive pairing, emptying blank bases whose space is
    /// kept by the text before them. Returns whether the last base's trailing space was kept that way.
    private static boolean edgeSpaces(List<Seg> segs, boolean keepEnd) {
        // prevText is the edge text of the previous non-blank base. It becomes null after a base
        // that cannot be merged with.
        Box prevText = null;
        for (var seg : segs)
            for (var base : seg.bases) {
                if (!base.isEmpty() && blankContent(base) && prevText != null && !prevText.style.preserves()
                        && endsBlank(prevText.text)) {
                    prevText.text = prevText.text.stripTrailing() + "\u00a0";
                    collapseBlank(base);
                } else if (!base.isEmpty() && !blankContent(base)) {
                    // A single blank first box is used as it stands. Otherwise the search reaches
                    // into elements.
                    var first = blankText(base.get(0)) ? base.get(0) : edgeText(base, true);
                    var pt = prevText != null && !prevText.style.preserves() && endsBlank(prevText.text);
                    var ct = prevText != null && first != null && !first.style.preserves() && startsBlank(first.text);
                    if (pt)
                        prevText.text = prevText.text.stripTrailing() + "\u00a0";
                    if (ct)
                        first.text = (pt ? "" : "\u00a0") + first.text.stripLeading();
                    // Remembers this base's last text so that the next base can merge with it.
                    prevText = blankText(base.get(base.size() - 1)) ? base.get(base.size() - 1) : edgeText(base, false);
                } else
                    prevText = null;
            }
        var t = prevText == null ? "" : prevText.text;
        var e = t.length();
        // Counts back over the trailing characters that LineText.docSpace accepts.
        while (e > 0 && LineText.docSpace(t.charAt(e - 1)))
            e--;
        if (keepEnd && e != t.length() && !prevText.style.preserves()) {
            prevText.text = t.substring(0, e) + "\u00a0";
            return true;
        }
        return false;
    }

    private static void collapseBlank(List<Box> boxes) {
        for (var k : boxes)
            if (k.kind == Box.Kind.TEXT)
                k.text = "";
            else
                collapseBlank(k.kids);
    }

    private static boolean blankText(Box k) {
        return k.kind == Box.Kind.TEXT && k.text.isBlank();
    }

    private static boolean startsBlank(String t) {
        return !t.isEmpty() && Character.isWhitespace(t.charAt(0)) && t.charAt(0) != '\u00a0';
    }

    private static boolean endsBlank(String t) {
        return !t.isEmpty() && Character.isWhitespace(t.charAt(t.length() - 1)) && t.charAt(t.length() - 1) != '\u00a0';
    }

    /// The first (or last) non-empty text box at the edge of boxes, looking into elements, or null when a non-element, a control, an
    /// image, or a positioned or floating box comes first.
    private static Box edgeText(List<Box> boxes, boolean first) {
        // When looking for the last text, the index is mirrored so the walk runs backwards.
        for (var i = 0; i < boxes.size(); i++) {
            var k = boxes.get(first ? i : boxes.size() - 1 - i);
            if (k.kind == Box.Kind.TEXT) {
                // Empty text is skipped and the search goes on.
                if (!k.text.isEmpty())
                    return k;
            } else if (k.kind != Box.Kind.ELEMENT || k.isControl() || k.isImage() || k.style.absolute || k.style.floating)
                return null;
            else {
                var t = edgeText(k.kids, first);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /**
     * An empty list counts as blank, so callers check isEmpty first. An element is blank only if
     * it is in flow, is not a control or image, has a display that is not inline-block, and has
     * blank content.
     */
    private static boolean blankContent(List<Box> boxes) {
        for (var k : boxes)
            if (k.kind == Box.Kind.TEXT) {
                if (!k.text.isBlank())
                    return false;
            } else if (k.kind != Box.Kind.ELEMENT || k.isControl() || k.isImage() || k.style.absolute || k.style.floating
                    || k.style.display == null || k.style.display == Display.INLINE_BLOCK || !blankContent(k.kids))
                return false;
        return true;
    }

    /**
     * Turns the first text box found depth-first into a single no-break space. An empty text box
     * stays empty but still ends the search.
     */
    private static boolean spaceFor(List<Box> boxes) {
        for (var k : boxes)
            if (k.kind == Box.Kind.TEXT) {
                k.text = k.text.isEmpty() ? k.text : "\u00a0";
                return true;
            } else if (spaceFor(k.kids))
                return true;
        return false;
    }

    private static boolean blankRun(List<Box> run) {
        for (var k : run)
            if (k.kind != Box.Kind.TEXT || !k.text.isBlank())
                return false;
        return true;
    }

    /// Pairs one segment's bases with its annotations and wraps each group of spanned bases in an anonymous pair box.
    private int pairing(Box ruby, Seg seg, List<Box> out, int n, Map<Box, String> written, boolean trail) {
        // The first phase walks bases and each level's annotations side by side and builds one
        // cell of annotations per base column.
        var levelCount = seg.levels.size();
        var bases = new ArrayList<List<Box>>();
        var cells = new ArrayList<Annot[]>();
        var at = new int[levelCount];
        for (var baseIdx = 0;;) {
            var baseLeft = baseIdx < seg.bases.size();
            var baseWs = baseLeft && blankRun(seg.bases.get(baseIdx));
            var annWs = false;
            var annLeft = false;
            for (var l = 0; l < levelCount; l++)
                if (at[l] < seg.levels.get(l).size()) {
                    annLeft = true;
                    annWs = annWs | seg.levels.get(l).get(at[l]).ws;
                }
            if (!baseLeft && !annLeft)
                break;
            var cell = new Annot[levelCount];
            // A whitespace base or annotation pairs only with whitespace. For example, bases [rb1,
            // ␣, rb2] with the level [rt1, rt2] give rb1+rt1, then ␣ alone, then rb2+rt2. An
            // annotation-only whitespace step gets an empty base.
            if (baseWs || annWs) {
                for (var l = 0; l < levelCount; l++)
                    if (at[l] < seg.levels.get(l).size() && seg.levels.get(l).get(at[l]).ws)
                        cell[l] = seg.levels.get(l).get(at[l]++);
                bases.add(baseWs ? seg.bases.get(baseIdx++) : new ArrayList<>());
            } else {
                for (var l = 0; l < levelCount; l++)
                    if (at[l] < seg.levels.get(l).size())
                        cell[l] = seg.levels.get(l).get(at[l]++);
                // Once the bases run out, the remaining annotations get empty bases.
                bases.add(baseLeft ? seg.bases.get(baseIdx++) : new ArrayList<>());
            }
            cells.add(cell);
        }
        // Columns start as their own groups. An annotation with span 0 pulls in every later
        // column, and one with span s pulls in the next s-1.
        var nb = bases.size();
        var group = new int[nb];
        for (var i = 0; i < nb; i++)
            group[i] = i;
        for (var c = 0; c < nb; c++)
            for (var l = 0; l < levelCount; l++) {
                var a = cells.get(c)[l];
                if (a != null)
                    for (var i = c + 1; i <= (a.span == 0 ? nb - 1 : Math.min(nb - 1, c + a.span - 1)); i++)
                        group[i] = group[c];
            }
        // Each column ends up labelled with the first column of its group.
        for (var i = 1; i < nb; i++)
            if (group[i] != i)
                group[i] = group[group[i]];
        // j advances over the following columns in group i, and columns i..j become one pair.
        for (int i = 0, j; i < nb; i = j + 1) {
            for (j = i; j + 1 < nb && group[j + 1] == i; j++) ;
            var pair = bb.anonymous(ruby, "#anon-pair", n++);
            var over = new ArrayList<Box>();
            var under = new ArrayList<Box>();
            // Annotations are gathered level by level, then split into over and under by their
            // flag.
            for (var l = 0; l < levelCount; l++)
                for (var c = i; c <= j; c++) {
                    var a = cells.get(c)[l];
                    if (a != null)
                        (a.under ? under : over).add(a.box);
                }
            var row = bb.anonymous(pair, "#anon-rbrow", 0);
            row.rubyBase = true;
            for (var k = i; k <= j; k++) {
                // A blank base keeps exactly one no-break space so that its gap survives.
                if (!bases.get(k).isEmpty() && blankContent(bases.get(k)))
                    spaceFor(bases.get(k));
                for (var b : bases.get(k))
                    row.add(b);
            }
            // A lone base part whose ruby-align differs from the ruby's gets a base-container row
            // style carrying that alignment.
            if (bases.get(i).size() == 1 && rubyPart(bases.get(i).get(0))) {
                var align = bases.get(i).get(0).style.get("ruby-align");
                if (!align.equals(ruby.style.get("ruby-align")))
                    row.setStyle(bb.anonStyle(row, pair.style,
                            "display: ruby-base-container; ruby-align: " + align));
            }
            // Only the last pair of the trailing segment carries the trailing space flag.
            row.rubyTrail = trail && j == nb - 1;
            var baseText = plainText(row, written);
            for (var side : List.of(over, under)) {
                for (var an : side)
                    if (an.style.visibility == Visibility.COLLAPSE)
                        an.kids.clear();
                // An annotation whose text equals its base's text is emptied.
                for (var an : side)
                    if (!baseText.isEmpty() && plainText(an, written).equals(baseText))
                        an.kids.clear();
            }
            // In vertical-lr the sides swap. In both branches the first level sits next to the
            // base row, because the side placed before the row is added in reverse.
            if (ruby.style.get("writing-mode").equals("vertical-lr")) {
                for (var k = under.size() - 1; k >= 0; k--)
                    pair.add(under.get(k));
                pair.add(row);
                for (var o : over)
                    pair.add(o);
            } else {
                for (var k = over.size() - 1; k >= 0; k--)
                    pair.add(over.get(k));
                pair.add(row);
                for (var u : under)
                    pair.add(u);
            }
            out.add(pair);
        }
        return n;
    }
}
