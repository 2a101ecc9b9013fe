package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Overflow;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.TextAlign;
import dev.calbevel.armaweave.css.VerticalAlign;
import dev.calbevel.armaweave.html.DocumentMode;
import dev.calbevel.armaweave.page.InlineItems.Edges;
import dev.calbevel.armaweave.page.InlineItems.Item;
import dev.calbevel.armaweave.text.LineMetrics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Per-line post-processing for [Layout]: bidi splitting and visual order,
/// `text-overflow: ellipsis` clipping, justification, vertical alignment,
/// fragment emission and inline decoration collection, plus the small
/// predicates these passes share.
final class LineFinisher {
    final Layout lay;

    LineFinisher(Layout lay) {
        this.lay = lay;
    }

    /// Whether `a`'s style paints box decorations.
    static boolean paints(Box a) {
        return paints(a.style);
    }

    /// Whether `s` paints anything of its own: a visible background or
    /// background image, an outline, a box-shadow, a border or padding.
    static boolean paints(Style s) {
        if (Colors.alpha(s.background) > 0 || !s.get(Layout.I_BACKGROUND_IMAGE).equals("none")
                || s.outlineWidth > 0 || !s.get(Layout.I_BOX_SHADOW).equals("none"))
            return true;
        for (var i = 0; i < 4; i++)
            if (s.borderWidth[i] > 0 || s.padding[i].value() != 0) return true;
        return false;
    }

    /// Elements that are not empty inlines even without children.
    static final Set<String> NOT_EMPTY_INLINE =
            Set.of("iframe", "embed", "object", "video", "audio", "br", "wbr");

    /// Whether all of `a`'s children are collapsible whitespace text.
    static boolean blankKids(Box a) {
        for (var k : a.kids) {
            if (k.kind == Box.Kind.TEXT && k.text != null && k.text.isBlank() && (k.style == null || !k.style.preserves()))
                continue;
            return false;
        }
        return true;
    }

    /// Like [#blankKids], but floats are skipped as well.
    static boolean blankInFlow(Box a) {
        for (var k : a.kids) {
            if (Floats.is(k)) continue;
            if (k.kind == Box.Kind.TEXT && k.text != null && k.text.isBlank()
                    && (k.style == null || !k.style.preserves()))
                continue;
            return false;
        }
        return true;
    }

    /// Whether everything from `from` onwards in `items` is a float marker
    /// (`U+0001`).
    static boolean onlyFloats(List<Item> items, int from) {
        for (var i = from; i < items.size(); i++) if (items.get(i).text() != "\u0001") return false;
        return true;
    }

    /// Whether `a` may stand in as a ghost strut: a plain element that is no
    /// control, none of [#NOT_EMPTY_INLINE], no ruby part, not
    /// `display: contents` and no `::marker`.
    static boolean ghostable(Box a) {
        return a.kind == Box.Kind.ELEMENT && !a.isControl() && !NOT_EMPTY_INLINE.contains(a.tag)
                && !a.rubyBase && a.style.rubyRole == null && a.style.display != Display.CONTENTS
                && !"::marker".equals(a.tag);
    }

    /// Whether `a` is a childless element with a `filter`.
    static boolean filtered(Box a) {
        return a.kind == Box.Kind.ELEMENT && a.kids.isEmpty() && !a.style.get(Layout.I_FILTER).equals("none");
    }

    /// Whether `it` is an empty, non-space item of an outlined inline that
    /// takes no inline room and has no filter.
    static boolean outlineOnly(Item it) {
        var o = it.owner();
        return o != null && it.atom() == null && it.live() == null && it.text() != null && it.text().isEmpty()
                && !it.space() && o.style.outlineWidth > 0 && !takesRoom(o) && !filtered(o);
    }

    /// Removes [#outlineOnly] items from a line that holds nothing else but
    /// float markers.
    static void dropBareOutlines(List<Item> items) {
        var any = false;
        for (var it : items)
            if (outlineOnly(it)) any = true;
            else if (it.text() != "\u0001") return;
        if (any) items.removeIf(LineFinisher::outlineOnly);
    }

    /// Whether `a` has a border, padding or margin on either inline side.
    static boolean takesRoom(Box a) {
        var s = a.style;
        for (int side : new int[]{3, 1})
            if (s.borderWidth[side] > 0 || sized(s.padding[side]) || sized(s.margin[side])) return true;
        return false;
    }

    private static boolean sized(Length l) {
        return l.value() != 0 || l.unit() == Length.Unit.CALC
                || l.resolveOr(0, 0) != 0;
    }

    /// Puts the start edge of `kid` on the first inline item from `from` on
    /// and its end edge on the last one. Returns whether `kid` paints.
    boolean attachEdges(List<Item> items, int from, Box kid, float cw) {
        int first = -1, last = -1;
        for (var i = from; i < items.size(); i++) {
            var it = items.get(i);
            if (it.text() == "\n" || it.text() == "\u0001") continue;
            if (it.atom() != null && !it.atom().atomicInline()) continue;
            if (first < 0) first = i;
            last = i;
        }
        if (first < 0) return false;
        var pre = InlineItems.startEdge(kid, cw);
        var post = InlineItems.endEdge(kid, cw);
        items.set(first, withEdges(items.get(first), kid, pre, null, 0));
        items.set(last, withEdges(items.get(last), null, 0, kid, post));
        return paints(kid);
    }

    private static Item withEdges(Item it, Box start, float pre, Box end, float post) {
        var e = it.edges();
        List<Box> starts = new ArrayList<>(), ends = new ArrayList<>();
        float p = pre, q = post;
        if (e != null) {
            starts.addAll(e.starts());
            ends.addAll(e.ends());
            p += e.pre();
            q += e.post();
        }
        if (start != null) starts.add(0, start);
        if (end != null) ends.add(end);
        return new Item(it.text(), it.style(), it.atom(), it.owner(), it.live(), it.w() + pre + post,
                it.h(), it.sp(), it.joined(), it.fresh(), it.va(), new Edges(starts, p, ends, q),
                it.combined(), it.tls(), it.spBox());
    }

    /// The vertical-alignment state passed down the inline tree while line
    /// items are collected. `parent` is the style the alignment is measured
    /// against, `raise` the shift above the baseline and `owner` the style
    /// whose `vertical-align` started a line-relative alignment.
    record Align(VerticalAlign kind, float raise, Style parent, Style owner) {
        Align(VerticalAlign kind, float raise, Style parent) {
            this(kind, raise, parent, null);
        }

        static final Align BASELINE = new Align(VerticalAlign.BASELINE, 0, null);

        /// Composes this alignment with the enclosing `outer` one: a baseline
        /// alignment takes over `outer` with the raises added; any other keeps
        /// its own kind, substituting `box` for a `root` reference.
        Align under(Align outer, Style root, Style box) {
            if (kind == VerticalAlign.BASELINE)
                return new Align(outer.kind, outer.raise + raise, outer.parent,
                        outer.owner);
            return new Align(kind, outer.raise + raise,
                    parent == root ? box : parent, owner);
        }
    }

    /// Whether `kind` aligns relative to the line box rather than the parent.
    private static boolean aligned(VerticalAlign kind) {
        return kind.lineRelative();
    }

    /// The key of the line-relative alignment unit an item belongs to.
    private Object unitKey(Item item, Align va) {
        return List.of(va.kind, System.identityHashCode(item.atom() != null ? item.atom() : (item.atom() == null && va.owner != null ? va.owner : va.parent)));
    }

    /// Where the named baseline `kind` sits above the alphabetic baseline in
    /// `s`'s font, falling back on estimates where the font has no table entry.
    private float basePos(Style s, String kind) {
        var f = lay.font(s);
        var asc = lay.asc(s);
        var desc = lay.desc(s);
        switch (kind) {
            case "text-top":
            case "text-before-edge":
                return asc;
            case "text-bottom":
            case "text-after-edge":
                return -desc;
            case "middle":
                return lay.m.xHeight(f) / 2;
            case "central":
                return (asc - desc) / 2;
            case "mathematical":
                var t = lay.m.baseline(f, "math");
                return Float.isNaN(t) ? asc / 2 : t;
            case "ideographic", "ideographic-under":
                var q = lay.m.baseline(f, "ideo");
                return Float.isNaN(q) ? -desc : q;
            case "hanging":
                var h = lay.m.baseline(f, "hang");
                return Float.isNaN(h) ? asc * 0.8F : h;
            default:
                var m = lay.m.baseline(f, "romn");
                return Float.isNaN(m) ? 0 : m;
        }
    }

    /// The shift from `alignment-baseline` (or the parent's
    /// `dominant-baseline`): the parent's position of that baseline minus the
    /// child's.
    private float baselineShift(Style s, Style parent) {
        if (parent == null || s == parent) return 0;
        var kind = s.get("alignment-baseline", "baseline");
        if (kind.equals("baseline") || !ALIGNMENT_KINDS.contains(kind)) {
            kind = parent.get("dominant-baseline", "auto");
            if (kind.equals("auto") || !ALIGNMENT_KINDS.contains(kind))
                if (central(parent) || central(s)) return 0;
                else kind = "alphabetic";
        }
        return basePos(parent, kind) - basePos(s, kind);
    }

    private static final Set<String> ALIGNMENT_KINDS = Set.of(
            "alphabetic", "ideographic", "hanging", "mathematical", "central",
            "middle", "text-top", "text-bottom", "text-before-edge", "text-after-edge");

    /// Baseline of the last finished line from its top, and the larger of
    /// that and the ruby pair ascent.
    float rowBase, letterBase;

    /// The alignment state for children of `s`, including any baseline shift.
    Align alignFor(Style s, Style parent, Align cur) {
        var a = alignFor0(s, parent, cur);
        float shift = baselineShift(s, parent);
        return shift == 0 ? a : new Align(a.kind, a.raise + shift, a.parent, a.owner);
    }

    private Align alignFor0(Style s, Style parent, Align cur) {
        return switch (s.verticalAlign) {
            case BASELINE -> cur;
            case SUB -> new Align(cur.kind, cur.raise - (parent.fontSize / 5 + 1), cur.parent, cur.owner);
            case SUPER -> new Align(cur.kind, cur.raise + (parent.fontSize / 3 + 1), cur.parent, cur.owner);
            case LENGTH -> {
                float v = s.verticalLength.resolve(lay.lhOf(s));
                yield new Align(cur.kind, cur.raise + (Float.isNaN(v) ? 0 : v), cur.parent, cur.owner);
            }
            default -> new Align(s.verticalAlign, cur.raise, parent, s);
        };
    }

    /// Records bidi levels for a synthetic mark item, creating the paragraph
    /// bidi state when the mark needs it.
    void markLevels(Item mark, List<Item> lineItems, Box root) {
        if (lay.inlineBidi.para == null) if (!BidiText.needed(mark.text())) return;
        else lay.inlineBidi.para = new InlineBidi.Para(new IdentityHashMap<>(), root.style.rtl);
        var rtl = lay.inlineBidi.para.rtlOf(lineItems);
        var lv = new byte[mark.text().length() + 1];
        var bd = new java.text.Bidi(mark.text(), rtl ? java.text.Bidi.DIRECTION_RIGHT_TO_LEFT
                : java.text.Bidi.DIRECTION_LEFT_TO_RIGHT);
        lv[0] = (byte) (rtl ? 1 : 0);
        for (var c = 0; c < mark.text().length(); c++) lv[c + 1] = (byte) bd.getLevelAt(c);
        lay.inlineBidi.para.levels().put(mark, lv);
        lay.inlineBidi.para.bars().put(mark, new int[]{lv[0], -1});
        if (lay.inlineBidi.para.dir() != null) lay.inlineBidi.para.dir().put(mark, rtl);
    }

    /// Whether `next` continues the word `prev` ends: both plain text with word
    /// characters meeting at the boundary.
    static boolean sameWord(Item prev, Item next) {
        if (prev.atom() != null || next.atom() != null || next.space()
                || prev.text() == null || next.text() == null
                || prev.text() == "\u0001" || next.text() == "\u0001"
                || prev.text().isEmpty() || next.text().isEmpty()) return false;
        int a = prev.text().codePointBefore(prev.text().length()), b = next.text().codePointAt(0);
        return wordChar(a) && wordChar(b);
    }

    /// A letter or digit outside scripts that break between characters.
    private static boolean wordChar(int c) {
        return Character.isLetterOrDigit(c) && switch (Character.UnicodeScript.of(c)) {
            case HAN, HIRAGANA, KATAKANA, THAI, LAO, KHMER, MYANMAR -> false;
            default -> true;
        };
    }

    /// Whether the last item of `line` plus `ew` ends past `cw`.
    static boolean wideLine(List<Item> line, List<Float> xs, float ew, float cw) {
        var i = line.size() - 1;
        return xs.get(i) + line.get(i).w() + ew > cw + 0.01F;
    }

    /// The largest minimum line height of the `line-height: normal` text items
    /// on `rows`.
    float lineClearance(List<LineBreaker.Row> rows) {
        float least = 0;
        for (var row : rows)
            for (var item : row.items())
                if (item.atom() == null && item.text() != null && item.style().lineHeightNormal)
                    least = Math.max(least, lay.m.minLineHeight(lay.font(item.style())));
        return least;
    }

    /// Whether `s` is in a vertical writing mode whose baseline is centred.
    static boolean central(Style s) {
        return (s.wmode == 1 || s.wmode == 2) && s.textOrient != 2;
    }

    /// The synthesized baseline of `it` within its own height.
    static float synthesized(Box it) {
        return synthesized(it, it);
    }

    /// The synthesized baseline of `it` under `mode`'s writing mode.
    static float synthesized(Box mode, Box it) {
        if (central(mode.style)) return it.h / 2;
        return mode.style.wmode == 2 ? 0 : it.h;
    }

    /// Whether a ghost of style `s` is ignored in quirks mode: horizontal and
    /// without vertical border or padding.
    private static boolean quirkyEmpty(Box b, Style s) {
        return b.documentMode() != DocumentMode.NO_QUIRKS && s.wmode == 0
                && s.borderWidth[1] == 0 && s.borderWidth[3] == 0
                && s.padding[1].resolveOr(0, 0) == 0 && s.padding[3].resolveOr(0, 0) == 0;
    }

    /// The strut's ascent above the baseline for `b`.
    float strutUp(Box b) {
        return strutUp(b.style);
    }

    /// The strut's ascent above the baseline for style `s`.
    float strutUp(Style s) {
        return baselineIn(s, lay.lhOf(s));
    }

    /// Whether `k` takes its baseline from its margin edge: a scroll container
    /// or frame that is no control, button, flex, grid or table.
    static boolean edgeBaseline(Box k) {
        return (k.style.scrollContainer() || k.style.isFrame()) && !k.isControl()
                && !k.tag.equals("button") && !k.style.isFlex() && !k.style.isGrid() && !k.style.isTable();
    }

    /// Clamps a scroll container's baseline into its own block size.
    static float clampedBase(Box k, float base, boolean own) {
        if (Float.isNaN(base) || !k.style.scrollContainer()) return base;
        float size = own ? k.ownBlock : k.h;
        return Math.max(0, Math.min(base, size));
    }

    /// Distance of the baseline from the top of an item `h` tall in style `s`.
    private float baselineIn(Style s, float h) {
        if (central(s)) return h / 2;
        var up = LineMetrics.baseline(h, lay.asc(s), lay.desc(s));
        return s.wmode == 2 ? h - up : up;
    }

    final Map<LineBreaker.Row, Style> fitStruts = new IdentityHashMap<>();
    /// Strut styles to use for the next finished line instead of the block's.
    Style lineStrut, firstStrut;
    /// Extra spacing per gap from bidi justification, widening decoration joins.
    private float decorSlack;
    /// Per-item RTL flags after ellipsis clipping, when any item is RTL.
    private boolean[] ellipsisRtl;
    /// The fragment each item went into, while the line's positioned boxes need it; else null.
    Map<Item, Box.Frag> emitted;

    /// Finishes one line: bidi order, ellipsis, hanging, justification and
    /// alignment, then emits fragments into `out` and decorations into
    /// `b.decors`. Returns the height the line takes.
    float finishLine(Box b, List<Item> line, List<Float> xs, float width,
            float top, float cw, float shift, List<Box.Frag> out, float least, boolean end, float lift, FirstLine fl) {
        var room = cw - baseTrail(b);
        var flBoxes = fl.take();
        var unseen = lay.lineBreaker.lineGhosts;
        lay.lineBreaker.lineGhosts = List.of();
        boolean[] rtlAt = null;
        for (var it : line)
            if (it.atom() != null && it.atom().atomicInline())
                LinePairs.shown(it.atom());
        line = lay.rubyRows.align(oghamEnds(line));
        float[] spaceX = null, spaceW = null;
        lay.inlineBidi.visNext = null;
        if (lay.inlineBidi.para != null) {
            List<Item> split = new ArrayList<>();
            var splitXs = new ArrayList<Float>();
            lay.inlineBidi.splitLevels(line, xs, split, splitXs);
            line = split;
            rtlAt = new boolean[line.size()];
            var vx = new float[line.size()];
            width = lay.inlineBidi.visualOrder(line, splitXs, vx, rtlAt, cw);
            xs = new ArrayList<>(line.size());
            for (float v : vx) xs.add(v);
            spaceX = lay.inlineBidi.gapX;
            spaceW = lay.inlineBidi.gapW;
        }
        var eb = b.style.ellipsis && b.style.overflowX != Overflow.VISIBLE
                ? b : anonymousInClip(b);
        int currentHide = 0;
        List<Item> elided = List.of();
        if (eb != null && width > room) {
            var whole = new ArrayList<>(line);
            width = ellipsize(line, xs, room, eb, rtlAt);
            currentHide = Math.max(0,
                    LineBreaker.units(whole) - (LineBreaker.units(line) - LineBreaker.units(eb.style.ellipsisText)));
            elided = new ArrayList<>();
            for (var it : whole) if (!line.contains(it)) elided.add(it);
            if (ellipsisRtl != null) rtlAt = ellipsisRtl;
        }
        if (rtlAt != null && rtlAt.length != line.size()) rtlAt = java.util.Arrays.copyOf(rtlAt, line.size());
        var onlyBlocks = true;
        for (var it : line) if (it.atom() == null || it.atom().atomicInline()) onlyBlocks = false;
        var spreadLine = false;
        Style ss = lineStrut != null ? lineStrut : (firstStrut != null ? firstStrut : b.style);
        float fitK = lineStrut != null ? ss.fontSize / b.style.fontSize : 1;
        var firstLine = firstStrut != null;
        lineStrut = null;
        firstStrut = null;
        var noStrut = onlyBlocks || b.documentMode() != DocumentMode.NO_QUIRKS;
        float strutH = lay.lhOf(ss);
        float up = Math.max(noStrut ? 0 : strutUp(ss), lift), down = noStrut ? 0 : strutH - strutUp(ss);
        var n = line.size();
        var flGhost = firstLine && fl.align != null && !onlyBlocks;
        var weigh = weighList(b, line, unseen, onlyBlocks, flGhost ? ss : null, fl);

        var weighed = weigh.size();
        var ups = new float[weighed];
        var downs = new float[weighed];
        var raise = new float[weighed];
        var ud = measureItems(b, weigh, weighed, elided, cw, ups, downs, raise, up, down);
        Map<Object, float[]> units = alignUnits(weigh, weighed, ups, downs, raise, ud);
        up = ud[0];
        down = ud[1];
        var natural = up + down;
        rowBase = up;
        letterBase = Math.max(up, ud[2]);
        var lineH = Math.max(natural, least);
        float cutTop = 0, cutBottom = 0;
        lay.lineBreaker.endCut = 0f;
        if (lay.lineBreaker.trimS || lay.lineBreaker.trimE || b.trimCuts != null
                || lay.lineBreaker.clampTrim) {
            var edgeStyle = fitK != 1
                    ? ss
                    : fl.root != null && lay.lineBreaker.cutTopFirst ? fl.root : b.style;
            var edges = lay.trimEdges(b, edgeStyle);
            if (!lay.lineBreaker.trimE) lay.lineBreaker.endCut = Math.max(0, lineH - up - edges[1]);
            if (b.trimCuts != null)
                b.trimCuts.add(new float[]{b.contentTop() + top, Math.max(0, up - edges[0]),
                        Math.max(0, lineH - up - edges[1]), lay.lineBreaker.trimS ? 1 : 0, lay.lineBreaker.trimE ? 1 : 0});
            if (lay.lineBreaker.trimS) cutTop = Math.max(0, up - edges[0]);
            if (lay.lineBreaker.trimE) cutBottom = Math.max(0, lineH - up - edges[1]);
            lay.lineBreaker.trimE = lay.lineBreaker.trimS = false;
            top -= cutTop;
            rowBase = up - cutTop;
        }
        // Trailing hanging items don't count toward the aligned width.
        if (!b.style.nowrap() && !java.util.Arrays.asList(boxed(rtlAt)).contains(true)) {
            int n2 = n - 1;
            while (n2 >= 0 && LineText.hangs(line.get(n2))) n2--;
            if (n2 < n - 1)
                width = LineText.hungWidth(line, xs, n2, end, width, room,
                        n2 < 0 ? 0 : lay.lineBreaker.ideoTrail(line.get(n2)));
        }
        float[] hung = bidiHang(b, line, xs, rtlAt, end, width, room);
        width = hung[0];
        var hangShift = hung[1];
        var align = alignOf(b.style, end, b.parent != null && b.parent.style.rtl);
        int lastTab = -1;
        for (var i = 0; i < line.size(); i++) if (line.get(i).text() == InlineItems.TAB) lastTab = i;
        decorSlack = 0;
        var bidiLine = java.util.Arrays.asList(boxed(rtlAt)).contains(true);
        if (justified(align, b.style)) {
            var sp = new Spread(line, xs, width);
            justify(b, sp, n, room, lastTab, bidiLine, spaceX, spaceW, rtlAt);
            line = sp.line;
            xs = sp.xs;
            width = sp.width;
            spreadLine = sp.spreadLine;
        }
        var rtlLine = lay.inlineBidi.para != null ? lay.inlineBidi.para.rtlOf(line)
                : b.style.rtl;
        // An overflowing line is start-aligned.
        if (width > room + 0.01f) align = TextAlign.START;
        var offset = switch (align) {
            case CENTER -> Math.max(0, (room - width) / 2);
            case RIGHT -> Math.max(0, room - width);
            case LEFT -> 0;
            case END -> rtlLine ? 0 : Math.max(0, room - width);
            default -> rtlLine ? room - width : 0;
        };
        var pen0 = b.contentLeft() + shift + offset - hangShift;
        var y0 = b.contentTop() + top;
        Map<Box, List<float[]>> decor = b.decors == null ? null : new LinkedHashMap<>();
        int firstOut = emitFrags(b, line, xs, rtlAt, spaceX, spaceW, out, pen0, y0, up, raise, ups, units, natural, cw,
                decor, spreadLine);
        float flUp = flGhost ? firstLineUp(weigh, raise, units, natural, up) : up;
        finishDecor(b, line, xs, out, firstOut, currentHide, y0, lineH, flBoxes, pen0, flUp, fitK, decor, rtlAt,
                firstLine, fl.chain);
        return lineH - cutTop - cutBottom;
    }

    /// Replaces Ogham space marks among the trailing hanging separators of the
    /// line's last text items with em spaces.
    private static List<Item> oghamEnds(List<Item> line) {
        if (line.isEmpty()) return line;
        line = new ArrayList<>(line);
        for (var k = line.size() - 1; k >= 0; k--) {
            var it = line.get(k);
            if (it.atom() != null || it.live() != null || it.text() == null || it.text() == "\n"
                    || it.text() == "\u0001" || it.text().isEmpty()) break;
            var e = it.text().length();
            while (e > 0 && LineText.hangSep(it.text().charAt(e - 1))) e--;
            if (e < it.text().length() && it.text().indexOf('\u1680', e) >= 0) {
                var t = it.text().substring(0, e) + it.text().substring(e).replace('\u1680', '\u2003');
                line.set(k, new Item(t, it.style(), null, it.owner(), null, it.w(), it.h(), it.sp(),
                        it.joined(), it.fresh(), it.va(), it.edges(), it.combined(), it.tls(), it.spBox()));
            }
            if (e > 0 && !LineText.hangable(it)) break;
        }
        return line;
    }

    /// The items the line's height is measured over: the line plus empty
    /// items for unseen ghost inlines and the `::first-line` strut.
    private List<Item> weighList(Box b, List<Item> line, List<LineBreaker.Ghost> unseen,
            boolean onlyBlocks, Style flStyle, FirstLine fl) {
        if ((unseen.isEmpty() || onlyBlocks) && flStyle == null) return line;
        var weigh = new ArrayList<>(line);
        if (!onlyBlocks)
            for (var g : unseen)
                if (!quirkyEmpty(b, g.style()))
                    weigh.add(new Item("", g.style(), null, g.owner(), null, 0f, lay.lhOf(g.style()),
                            false, false, false, g.va()));
        if (flStyle != null)
            weigh.add(new Item("", flStyle, null, null, null, 0f, lay.lhOf(flStyle), false, false, false, fl.align));
        return weigh;
    }

    /// The baseline position of the `::first-line` ghost, the last weighed item.
    private float firstLineUp(List<Item> weigh, float[] raise, Map<Object, float[]> units, float natural, float up) {
        var g = weigh.size() - 1;
        var va = weigh.get(g).va();
        if (!aligned(va.kind)) return up - raise[g];
        var u = units.get(unitKey(weigh.get(g), va));
        return unitTop(va, u, natural) + u[0] - raise[g];
    }

    /// The top of a line-relative alignment unit within the line box.
    private float unitTop(Align va, float[] u, float natural) {
        var lines = (va.kind == VerticalAlign.TOP) != (lay.space.frame == 2);
        return va.kind == VerticalAlign.CENTER ? (natural - u[0] - u[1]) / 2
                : (lines ? 0 : natural - u[0] - u[1]);
    }

    /// Collects the extents of line-relative alignment units and grows the
    /// line's ascent or descent in `ud` where a unit is taller than the line.
    private Map<Object, float[]> alignUnits(List<Item> weigh, int weighed, float[] ups, float[] downs,
            float[] raise, float[] ud) {
        Map<Object, float[]> units = new HashMap<>();
        for (var i = 0; i < weighed; i++) {
            var va = weigh.get(i).va();
            if (va == null || !aligned(va.kind)) continue;
            var u = units.computeIfAbsent(unitKey(weigh.get(i), va),
                    k -> new float[]{Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY});
            u[0] = Math.max(u[0], ups[i] + raise[i]);
            u[1] = Math.max(u[1], downs[i] - raise[i]);
        }
        for (var e : units.entrySet()) {
            var need = e.getValue()[0] + e.getValue()[1] - (ud[0] + ud[1]);
            if (need <= 0) continue;
            var kind = ((List<?>) e.getKey()).get(0);
            var down = kind == VerticalAlign.TOP ? lay.space.frame != 2
                    : kind == VerticalAlign.BOTTOM && lay.space.frame == 2;
            if (down) ud[1] += need;
            else ud[0] += need;
        }
        return units;
    }

    /// On a bidi line, drops trailing hanging items from the width and returns
    /// the new width with the shift they cause.
    private static float[] bidiHang(Box b, List<Item> line, List<Float> xs, boolean[] rtlAt, boolean end, float width, float room) {
        var hangShift = 0f;
        if (!b.style.nowrap() && java.util.Arrays.asList(boxed(rtlAt)).contains(true)) {
            var n = line.size();
            var k = n - 1;
            while (k >= 0 && LineText.hangs(line.get(k))) k--;
            if (k < n - 1 && k >= 0) {
                float lo = Float.MAX_VALUE, hi = 0, hl = Float.MAX_VALUE, hh = 0;
                for (var i = 0; i < n; i++)
                    if (i <= k) {
                        lo = Math.min(lo, xs.get(i));
                        hi = Math.max(hi, xs.get(i) + line.get(i).w());
                    } else {
                        hl = Math.min(hl, xs.get(i));
                        hh = Math.max(hh, xs.get(i) + line.get(i).w());
                    }
                var kept = hi - lo;
                var nw = end ? Math.max(kept, Math.min(width, room)) : kept;
                if (hl < lo) hangShift = Math.min(width - nw, lo - hl > 0 ? lo : 0);
                width = nw;
            }
        }
        return new float[]{width, hangShift};
    }

    /// The ascent of an atomic inline item above its baseline: its own
    /// baseline when usable, otherwise a synthesized one.
    private static float atomUp(Box b, Item item, float cw) {
        var atom = item.atom();
        var abase = atom.style.isFlex() || atom.style.isGrid() ? atom.firstBase : atom.lastBase;
        var usable = !Float.isNaN(abase) && !atom.style.containLayout && (atom.isControl()
                || !edgeBaseline(atom) && (!atom.style.scrollContainer() || abase <= atom.h && !atom.style.containSize));
        if (usable)
            return Layout.margin(atom, 0, cw) + abase;
        if ("button".equals(atom.tag) && (atom.style.containLayout || atom.kids.isEmpty()))
            return Layout.margin(atom, 0, cw) + atom.h - atom.pad(2) - atom.border(2);
        if (central(b.style)) return item.h() / 2;
        if (atom.isCheckbox() && !atom.style.plainControl)
            return b.style.wmode == 2 ? Layout.margin(atom, 0, cw) : Layout.margin(atom, 0, cw) + atom.h;
        return b.style.wmode == 2 ? 0 : item.h();
    }

    /// Measures each weighed item's ascent, descent and raise, and returns the
    /// line's ascent, descent and the highest ruby pair ascent.
    private float[] measureItems(Box b, List<Item> weigh, int weighed, List<Item> elided,
            float cw, float[] ups, float[] downs, float[] raise, float up, float down) {
        float pairUp = Float.NEGATIVE_INFINITY;
        for (var i = 0; i < weighed; i++) {
            var item = weigh.get(i);
            float u, d, uX = Float.NaN, dX = Float.NaN;
            if (item.atom() != null) {
                u = atomUp(b, item, cw);
                d = item.h() - u;
                var ext = item.atom().anonPair ? pairExtent(item.atom(), u, d) : null;
                if (ext != null) {
                    uX = ext[0];
                    dX = ext[1];
                    pairUp = Math.max(pairUp, u + (item.va() == null ? 0 : item.va().raise));
                }
            } else {
                u = baselineIn(item.style(), item.h());
                d = item.h() - u;
                if (lay.space.frame == 0 && item.text() != null && item.style().lineHeightNormal
                        && !central(item.style())) {
                    var used = lay.m.usedExtent(lay.font(item.style()), item.text());
                    if (used != null) {
                        uX = Math.max(u, used[0]);
                        dX = Math.max(d, used[1]);
                    }
                }
            }
            ups[i] = u;
            downs[i] = d;
            var va = item.va() == null ? Align.BASELINE : item.va();
            var r = va.raise;
            var r0 = r;
            r += switch (va.kind) {
                case MIDDLE -> (lay.space.frame == 2 ? -1 : 1)
                        * lay.m.xHeight(lay.font(va.parent)) / 2 - (u - d) / 2;
                case WEBKIT_BASELINE_MIDDLE -> -(u - d) / 2;
                case TEXT_TOP -> (central(va.parent) ? (lay.asc(va.parent) + lay.desc(va.parent)) / 2 : lay.asc(va.parent)) - u;
                case TEXT_BOTTOM -> d - (central(va.parent) ? (lay.asc(va.parent) + lay.desc(va.parent)) / 2 : lay.desc(va.parent));
                default -> 0;
            };
            // Frame 2 flips the direction of the kind-specific shift.
            if (lay.space.frame == 2 && va.kind != VerticalAlign.BASELINE
                    && va.kind != VerticalAlign.MIDDLE) r = r0 - (r - r0);
            raise[i] = r;
            if (!aligned(va.kind)) {
                up = Math.max(up, (Float.isNaN(uX) ? u : uX) + r);
                down = Math.max(down, (Float.isNaN(dX) ? d : dX) - r);
            }
        }
        // Text hidden by the ellipsis still counts toward the line height.
        for (var it : elided) {
            if (it.atom() != null || it.live() != null || it.text() == null
                    || it.text() == "\n" || it.text() == "\u0001") continue;
            if (it.va() != null && it.va().kind != VerticalAlign.BASELINE) continue;
            var u = baselineIn(it.style(), it.h());
            var r = it.va() == null ? 0 : it.va().raise;
            up = Math.max(up, u + r);
            down = Math.max(down, it.h() - u - r);
        }
        return new float[]{up, down, pairUp};
    }

    /// The ascent and descent of a ruby pair including annotations over and
    /// under its base, or null when there is none.
    private float[] pairExtent(Box pair, float u, float d) {
        var at = 0;
        var n = pair.kids.size();
        while (at < n && !pair.kids.get(at).rubyBase) at++;
        if (at == n || Float.isNaN(pair.kids.get(at).lastBase)) return null;
        var row = pair.kids.get(at);
        var prev = at > 0 ? pair.kids.get(at - 1) : null;
        var over = prev != null && prev.y + prev.h > 0;
        var under = at + 1 < n && pair.kids.get(at + 1).h > 0;
        if (!over && !under) return null;
        var base = u - row.y;
        var c = baseContent(row, base);
        var s = c[0];
        var e = row.h - c[1];
        var ro = over ? row.y + c[0] : 0;
        var ru = under ? u + d - row.y - c[1] : 0;
        var s2 = Math.max(s, ro - Math.max(0, e - ru));
        var e2 = Math.max(e, ru - Math.max(0, s - ro));
        return new float[]{base + s2 - s, row.h - base + e2 - e};
    }

    /// The top and bottom of the glyphs and atoms in a ruby base row.
    private float[] baseContent(Box row, float base) {
        var c = new float[]{Float.MAX_VALUE, -3.4028235E38f};
        glyphs(row.style, base, c);
        for (var f : row.frags)
            if (f.atom() != null) {
                if (f.text() != null) continue;
                c[0] = Math.min(c[0], f.y());
                c[1] = Math.max(c[1], f.y() + f.h());
            } else if (f.text() != null && f.style() != null)
                glyphs(f.style(), f.y() + baselineIn(f.style(), f.h()), c);
        return c;
    }

    /// Widens `c` by the ascent and descent of `s`'s font around `base`.
    private void glyphs(Style s, float base, float[] c) {
        var a = lay.asc(s);
        var d = lay.desc(s);
        if (central(s)) a = d = (a + d) / 2;
        else if (s.wmode == 2) {
            var t = a;
            a = d;
            d = t;
        }
        c[0] = Math.min(c[0], base - a);
        c[1] = Math.max(c[1], base + d);
    }

    /// Justifies the line in `sp` to `room`, by gaps, inside items or between
    /// characters, depending on the style.
    private void justify(Box b, Spread sp, int n, float room, int lastTab, boolean bidiLine,
            float[] spaceX, float[] spaceW, boolean[] rtlAt) {
        var line = sp.line;
        sp.spreadLine = false;
        var gapAt = new int[n];
        var lastReal = n - 1;
        while (lastReal >= 0 && LineText.hangs(line.get(lastReal))) lastReal--;
        var gaps = gapsAt(line, lastTab, lastReal, gapAt);
        var extra = room - sp.width;
        var wt = new float[n];
        var rubyJ = b.style.rubyJustify;
        var weights = weights(rubyJ, line, n, lastTab, gapAt, wt);
        var charSpread = interCharacter(b.style) && !b.style.rubyJustify;
        var ideoSpread = !charSpread && !b.style.rubyJustify && !b.style.nowrap()
                && lay.inlineBidi.para == null
                && b.style.textJustify.equals("auto") && extra > 0.01f && lastReal >= 0
                && ideoBoundaries(line, lastTab + 1, lastReal);
        if (bidiLine && !charSpread) {
            if (gaps > 0 && extra > 0.01f)
                spreadBidiGaps(sp, n, lastReal, gapAt, gaps, extra, room, spaceX, spaceW, rtlAt);
            gaps = 0;
            weights = 0;
        }
        if ((b.style.rubyJustify || b.style.nowrap()) && !charSpread && extra > 0.01f
                && spreadInside(b, sp, n, lastTab, wt, weights, extra, room))
            gaps = 0;
        if ((charSpread || ideoSpread) && lastReal >= 0 && extra > 0.01f) {
            spreadChars(sp, n, lastTab, lastReal, gapAt, ideoSpread, bidiLine, rtlAt, extra, room);
            gaps = 0;
        }
        if (gaps > 0 && extra > 0.01f) {
            var xs = sp.xs;
            var spread = new ArrayList<>(xs);
            int seen = 0;
            for (var i = 1; i < n; i++) {
                seen += gapAt[i];
                spread.set(i, xs.get(i) + extra * seen / gaps);
            }
            sp.xs = spread;
            sp.width = room;
        }
    }

    /// Counts the justification gaps before each item after the last tab, and
    /// returns their total.
    private static int gapsAt(List<Item> line, int lastTab, int lastReal, int[] gapAt) {
        int gaps = 0;
        for (var i = Math.max(1, lastTab + 2); i <= lastReal; i++) {
            var sj = line.get(i).space() && !line.get(i).sp().textJustify.equals("none");
            gapAt[i] = (sj && line.get(i).atom() == null ? 1 : 0)
                    + (line.get(i - 1).style().textJustify.equals("none") ? 0 : LineText.preservedSpaces(line.get(i - 1)))
                    + LineText.nbspGap(line.get(i - 1), line.get(i));
            gaps += gapAt[i];
        }
        return gaps;
    }

    /// Spreads the gaps of a visually ordered bidi line: each item moves by
    /// the gaps that lie left of it.
    private void spreadBidiGaps(Spread sp, int n, int lastReal, int[] gapAt, int gaps, float extra,
            float room, float[] spaceX, float[] spaceW, boolean[] rtlAt) {
        var line = sp.line;
        var xs = sp.xs;
        var spread = new ArrayList<>(xs);
        for (var j = 0; j < n; j++) {
            var seen = 0;
            for (var i = 1; i <= lastReal; i++) {
                var own = line.get(i).space() && line.get(i).atom() == null
                        && !line.get(i).sp().textJustify.equals("none");
                var at = spaceX != null && spaceX.length == n && spaceW[i] > 0.01f ? spaceX[i] + spaceW[i]
                        : rtlAt[i] ? xs.get(i) + line.get(i).w() : xs.get(i);
                if (own && at <= xs.get(j) + 0.01f) seen++;
                if (gapAt[i] > (own ? 1 : 0) && xs.get(i - 1) + line.get(i - 1).w() / 2 <= xs.get(j) + 0.01f)
                    seen += gapAt[i] - (own ? 1 : 0);
            }
            spread.set(j, xs.get(j) + extra * seen / gaps);
        }
        sp.xs = spread;
        sp.width = room;
        decorSlack = extra / gaps;
    }

    /// Spreads extra space inside text items (for ruby or nowrap text), or
    /// centres ruby bases when there is nothing to spread. Returns whether the
    /// line was spread.
    private boolean spreadInside(Box b, Spread sp, int n, int lastTab, float[] wt, float weights, float extra, float room) {
        var rubyJ = b.style.rubyJustify;
        var line = sp.line;
        var xs = sp.xs;
        var in = new int[n];
        float innerTotal = 0;
        for (var i = Math.max(0, lastTab + 1); i < n; i++) {
            var it = line.get(i);
            if (it.atom() != null || it.live() != null || it.text() == null
                    || it.text() == "\n" || it.text() == "\u0001" || it.text() == InlineItems.TAB) continue;
            if (!allOpportunities(it.text()) && spaceWords(it.text()) <= 0) continue;
            in[i] = allOpportunities(it.text()) ? it.text().codePointCount(0, it.text().length()) - 1
                    : (rubyJ ? 2 : 1) * spaceWords(it.text());
            innerTotal += in[i];
        }
        if (weights + innerTotal > 0) {
            var unit = extra / (weights + innerTotal + (b.style.rubyAround ? 1 : 0));
            float seen = 0, lead = b.style.rubyAround ? unit / 2 : 0;
            var spread = new ArrayList<>(xs);
            var spreadItems = new ArrayList<Item>(line);
            for (var i = 0; i < n; i++) {
                seen += wt[i];
                spread.set(i, xs.get(i) + unit * seen + lead);
                if (in[i] <= 0) continue;
                var it = line.get(i);
                var byLetter = allOpportunities(it.text());
                var grown = it.style().scaled(1, byLetter ? unit : 0);
                if (!byLetter) grown.wordSpacing += (rubyJ ? 2 : 1) * unit;
                spreadItems.set(i, new Item(it.text(), grown, null, it.owner(), null,
                        it.w() + unit * in[i], it.h(), it.sp(), it.joined(), it.fresh(),
                        it.va(), it.edges(), it.combined(), it.tls(), it.spBox()));
                seen += in[i];
            }
            sp.spreadLine = true;
            sp.line = spreadItems;
            sp.xs = spread;
            sp.width = room;
            return true;
        }
        if (!rubyJ) return false;
        sp.xs = centredBases(b, line, xs, extra, lastTab + 1);
        sp.width = room;
        return true;
    }

    /// Inter-character (or ideographic) justification: spreads the extra
    /// space between clusters by letter-spacing the items.
    private void spreadChars(Spread sp, int n, int lastTab, int lastReal, int[] gapAt,
            boolean ideoSpread, boolean bidiLine, boolean[] rtlAt, float extra, float room) {
        var line = sp.line;
        var xs = sp.xs;
        var inner = new int[n];
        int total = 0;
        for (var i = lastTab + 1; i <= lastReal; i++) {
            var it = line.get(i);
            inner[i] = it.atom() != null || it.live() != null || it.text() == null
                    || it.text() == "\n" || it.text() == "\u0001" || it.text() == InlineItems.TAB ? 0
                    : ideoSpread ? allIdeo(it.text())
                    : Math.max(0, lay.m.spacedClusters(it.text(), lay.font(it.style())) - 1);
            total += inner[i] + (ideoSpread ? ideoBetween(line, i, gapAt) : between(line, i));
        }
        if (total == 0) return;
        sp.spreadLine = true;
        // Width gained when letter-spacing disables ligatures.
        var unligated = new float[n];
        float wider = 0;
        for (var i = lastTab + 1; i <= lastReal; i++) {
            if (inner[i] == 0) continue;
            var it = line.get(i);
            unligated[i] = lay.m.textWidth(it.text(), lay.font(it.style().scaled(1, 1)))
                    - lay.m.textWidth(it.text(), lay.font(it.style()));
            wider += unligated[i];
        }
        if (wider >= extra || bidiLine) {
            java.util.Arrays.fill(unligated, 0);
            wider = 0;
        }
        var unit = (extra - wider) / total;
        float shift = 0;
        var spreadItems = new ArrayList<Item>(line);
        var spread = new ArrayList<>(xs);
        if (bidiLine) bidiCharShifts(line, xs, spread, inner, n, lastTab, lastReal, rtlAt, unit);
        for (var i = lastTab + 1; i <= lastReal; i++) {
            var it = line.get(i);
            if (!bidiLine) {
                shift += (ideoSpread ? ideoBetween(line, i, gapAt) : between(line, i)) * unit;
                spread.set(i, xs.get(i) + shift);
            }
            if (inner[i] > 0) {
                var grown = it.style().scaled(1, unit);
                spreadItems.set(i, new Item(it.text(), grown, null, it.owner(), null,
                        it.w() + unligated[i] + unit * inner[i], it.h(), it.sp(), it.joined(),
                        it.fresh(), it.va(), it.edges(), it.combined(), it.tls(), it.spBox()));
                shift += unligated[i] + unit * inner[i];
            }
        }
        if (!bidiLine) for (var i = lastReal + 1; i < n; i++) spread.set(i, xs.get(i) + shift);
        sp.line = spreadItems;
        sp.xs = spread;
        sp.width = room;
    }

    /// Shifts each item of a bidi line by the character spacing that lies
    /// visually left of it.
    private static void bidiCharShifts(List<Item> line, List<Float> xs, List<Float> spread, int[] inner, int n, int lastTab, int lastReal, boolean[] rtlAt, float unit) {
        for (var j = 0; j < n; j++) {
            float sh = 0;
            for (var i = lastTab + 1; i <= lastReal; i++) {
                var at = rtlAt[i] ? xs.get(i) + line.get(i).w() : xs.get(i);
                if (at <= xs.get(j) + 0.01f) sh += between(line, i) * unit;
                if (i != j && xs.get(i) < xs.get(j) - 0.01f) sh += inner[i] * unit;
            }
            spread.set(j, xs.get(j) + sh);
        }
    }

    /// Places atoms and emits the line's fragments into `out`, merging joined
    /// text into the previous fragment, and collects decoration extents into
    /// `decor`. Returns the index of the first fragment emitted.
    private int emitFrags(Box b, List<Item> line, List<Float> xs, boolean[] rtlAt,
            float[] spaceX, float[] spaceW, List<Box.Frag> out, float left, float y0,
            float up, float[] raise, float[] ups, Map<Object, float[]> units, float natural,
            float cw, Map<Box, List<float[]>> decor, boolean spreadLine) {
        var paint = lay.lineBreaker.paintTexts(b, line, rtlAt);
        int firstOut = out.size();
        for (var i = 0; i < line.size(); i++) {
            var item = line.get(i);
            var shown = paint != null && paint[i] != null ? paint[i] : item.text();
            var va = item.va() == null ? Align.BASELINE : item.va();
            var fx = left + xs.get(i);
            var fy = y0 + up - raise[i] - ups[i];
            if (aligned(va.kind)) {
                var u = units.get(unitKey(item, va));
                fy = y0 + unitTop(va, u, natural) + u[0] - raise[i] - ups[i];
            }
            // With RTL edges, the edge widths are split by their visual side.
            var pre = item.edges() == null ? 0f : item.edges().pre();
            var post = item.edges() == null ? 0f : item.edges().post();
            var rtl = rtlAt != null && rtlAt[i];
            if (item.edges() != null && rtlEdges(item.edges())) {
                var all = pre + post;
                pre = leftWidth(item.edges(), cw);
                post = all - pre;
            }
            if (item.atom() != null) {
                var atom = item.atom();
                atom.x = fx + pre + Layout.margin(atom, 3, cw) - atom.overhangL;
                atom.y = fy + Layout.margin(atom, 0, cw);
            }
            if (decor != null) {
                var before = i > 0 ? line.get(i - 1) : null;
                var gap = before != null && item.space() ? xs.get(i) - xs.get(i - 1) - before.w() : 0;
                var spaceLeft = rtlAt != null && !rtl && item.space() && spaceX != null
                        && spaceX.length == line.size() && spaceW[i] > 0.01f
                        && Math.abs(spaceX[i] + spaceW[i] - xs.get(i)) < 0.01f;
                if (rtlAt != null) gap = spaceLeft ? spaceW[i] : 0f;
                var base = item.atom() != null && aligned(va.kind) ? y0 + up - raise[i] : fy + ups[i];
                lineDecor(decor, item, b, fx, base, cw, rtlAt != null, before, gap,
                        lay.inlineBidi.visNext != null && lay.inlineBidi.visNext.length == line.size()
                                ? lay.inlineBidi.visNext[i] : null);
                if (rtlAt != null && decorSlack == 0 && spaceX != null && spaceX.length == line.size()
                        && item.space() && item.spBox() != null && spaceW[i] > 0.01f
                        && !(spaceLeft && startsInHolder(item, spaceHolder(item, before, b))))
                    gapDecor(decor, item.spBox(), b, left + spaceX[i], spaceW[i], base);
            }
            var last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (item.joined() && rtlAt == null && i > 0 && last != null
                    && last.atom() == null && last.live() == null
                    && !last.combined() && !item.combined() && !spreadLine
                    && !InlineItems.spacedAfter(last.text(), last.style())
                    && (last.style() == item.style()
                    || (last.style().trimBase == null && item.style().trimBase == null))) {
                out.set(out.size() - 1, new Box.Frag(last.text() + shown, last.style(),
                        null, last.owner(), null, last.x(), last.y(),
                        fx + item.w() - post - last.x(), last.h(), false, false, last.spBox()));
            } else
                out.add(new Box.Frag(shown, item.style(), item.atom(), item.owner(), item.live(),
                        fx + pre, fy, item.w() - pre - post, item.h(), rtl,
                        item.combined(), item.space() ? item.spBox() : null));
            if (emitted != null) emitted.put(item, out.get(out.size() - 1));
        }
        return firstOut;
    }

    /// Records ellipsis-hidden units, adds `::first-line` and inline box
    /// decorations of the line to `b.decors`.
    private void finishDecor(Box b, List<Item> line, List<Float> xs, List<Box.Frag> out, int firstOut,
            int currentHide, float y0, float lineH, List<Box> flBoxes, float left, float up,
            float fitK, Map<Box, List<float[]>> decor, boolean[] rtlAt, boolean firstLine, List<Box> flChain) {
        if (currentHide > 0 && out.size() > firstOut) {
            if (b.elided == null) b.elided = new IdentityHashMap<>();
            b.elided.put(out.get(out.size() - 1), new Box.Elided(currentHide, y0, y0 + lineH));
        }
        if (flBoxes != null && !out.isEmpty()) {
            float x0 = Float.MAX_VALUE, x1 = -3.4028235E38f;
            for (var i = 0; i < line.size(); i++) {
                x0 = Math.min(x0, left + xs.get(i));
                x1 = Math.max(x1, left + xs.get(i) + line.get(i).w());
            }
            for (var s : flBoxes) {
                var area = lay.lineBreaker.contentArea(s.style);
                b.decors.add(new Box.Decor(s, x0, x1,
                        y0 + up - area[0] * fitK,
                        y0 + up + area[1] * fitK, true, true));
            }
        }
        if (decor != null && rtlAt != null)
            for (var frags : decor.values()) joinFragments(frags);
        if (decor != null) {
            // Outer boxes first, so inner decorations paint over them.
            var ordered = new ArrayList<>(decor.entrySet());
            ordered.sort(Comparator.comparingInt(e -> depth(e.getKey())));
            for (var e : ordered) {
                var a = e.getKey();
                var tr = a.kind == Box.Kind.ELEMENT ? a.style.props.get("text-box-trim") : null;
                var ts = tr != null && (tr.equals("trim-both") || tr.equals("trim-start"));
                var te = tr != null && (tr.equals("trim-both") || tr.equals("trim-end"));
                var edge = !ts && !te ? null : lay.trimEdges(a, a.style);
                var area = lay.lineBreaker.contentArea(a.style);
                for (var d : e.getValue()) {
                    var over = ts ? edge[0] : area[0] * fitK;
                    var under = te ? edge[1] : area[1] * fitK;
                    var fl = firstLine && !flChain.isEmpty()
                            ? LineBreaker.firstLineStyle(a.style, flChain, b) : a.style;
                    b.decors.add(new Box.Decor(a, d[0], d[1], d[2] - over, d[2] + under, d[3] > 0,
                            d[4] > 0, fl == a.style ? null : fl));
                }
            }
        }
    }

    /// The line state changed by the justification passes.
    private static final class Spread {
        List<Item> line;
        List<Float> xs;
        float width;
        boolean spreadLine;

        Spread(List<Item> line, List<Float> xs, float width) {
            this.line = line;
            this.xs = xs;
            this.width = width;
        }
    }

    /// Whether every char of `text` passes `test`.
    static boolean allChars(String text, java.util.function.IntPredicate test) {
        for (var i = 0; i < text.length(); i++) if (!test.test(text.charAt(i))) return false;
        return true;
    }

    private static Boolean[] boxed(boolean[] a) {
        if (a == null) return new Boolean[0];
        var out = new Boolean[a.length];
        for (var i = 0; i < a.length; i++) out[i] = a[i];
        return out;
    }

    /// The justification weight before each item, and their total. Without
    /// ruby justification these are the gap counts.
    private static float weights(boolean rubyJ, List<Item> line, int n, int lastTab, int[] gapAt, float[] wt) {
        float weights = 0;
        if (!rubyJ) {
            for (var i = 0; i < n; i++) {
                wt[i] = gapAt[i];
                weights += wt[i];
            }
            return weights;
        }
        for (var i = Math.max(1, lastTab + 2); i < n; i++) {
            var p = line.get(i - 1);
            var it = line.get(i);
            weights += wt[i] = it.owner() != p.owner() ? 0
                    : it.space() && it.atom() == null ? 2
                    : textMeet(p, it) && !ideoMeet(p, it) ? 0 : 1;
        }
        return weights;
    }

    private static boolean textMeet(Item a, Item b) {
        return a.atom() == null && b.atom() == null
                && plainText(a.text()) && plainText(b.text());
    }

    private static boolean plainText(String t) {
        return t != null && !t.isEmpty() && t != "\n" && t != "\u0001" && t != InlineItems.TAB;
    }

    private static boolean ideoMeet(Item a, Item b) {
        var x = a.text();
        var y = b.text();
        return ideo(x.codePointBefore(x.length())) && ideo(y.codePointAt(0));
    }

    /// For a ruby base or annotation row of an anonymous pair, the trailing
    /// letter-spacing of the base, which is kept out of the available width.
    private static float baseTrail(Box row) {
        var pair = row.parent;
        if (pair != null && pair.anonPair && row.style != null
                && (row.rubyBase || "ruby-text".equals(row.style.rubyRole))) {
            for (var k : pair.kids) {
                if (k.rubyBase) return lastLetterSpacing(k);
            }
            return 0;
        }
        return 0;
    }

    /// The letter-spacing of the last non-blank text in `b`'s in-flow content.
    private static float lastLetterSpacing(Box b) {
        for (var i = b.kids.size() - 1; i >= 0; i--) {
            var k = b.kids.get(i);
            if (k.kind == Box.Kind.TEXT) {
                if (k.text != null && !k.text.isBlank())
                    return Math.max(0, k.style.letterSpacing);
            } else if (k.kind == Box.Kind.ELEMENT) {
                if (k.style == null || k.style.absolute || k.style.floating) continue;
                if (k.atomicInline()) return 0;
                return lastLetterSpacing(k);
            }
        }
        return 0;
    }

    /// Shares `extra` evenly between the ruby base groups from `from` on,
    /// centring each group in its share.
    private static List<Float> centredBases(Box row, List<Item> line, List<Float> xs, float extra, int from) {
        var n = line.size();
        var groups = 0;
        var base = new Box[n];
        for (var i = from; i < n; i++) {
            var o = line.get(i).owner();
            while (o != null && o != row && o.parent != row) o = o.parent;
            base[i] = (row.rubyBase && o != null && o != row && o.style != null
                    && "ruby-base".equals(o.style.rubyRole)) ? o : row;
            if (i == from || base[i] != base[i - 1]) groups++;
        }
        var share = extra / Math.max(1, groups);
        var out = new ArrayList<>(xs);
        var g = -1;
        for (var i = from; i < n; i++) {
            if (i == from || base[i] != base[i - 1]) g++;
            out.set(i, xs.get(i) + share * g + share / 2);
        }
        return out;
    }

    /// The effective `text-align` of a line, honouring `text-align-last` on
    /// the last line and resolving `justify-all` and `match-parent`.
    static TextAlign alignOf(Style s, boolean end, boolean parentRtl) {
        var a = s.textAlign;
        if (end) {
            if (s.textAlignLast != TextAlign.AUTO) a = s.textAlignLast;
            else if (a == TextAlign.JUSTIFY) a = TextAlign.START;
        }
        if (a == TextAlign.JUSTIFY_ALL) a = TextAlign.JUSTIFY;
        if (a == TextAlign.MATCH_PARENT) a = parentRtl ? TextAlign.RIGHT : TextAlign.LEFT;
        return a;
    }

    /// Character-spacing units before item `i`: two for a space, none between
    /// two atoms, otherwise one.
    private static int between(List<Item> line, int i) {
        if (i == 0) return 0;
        var it = line.get(i);
        return it.space() && it.atom() == null ? 2 : it.atom() != null
                && line.get(i - 1).atom() != null ? 0 : 1;
    }

    private static boolean interCharacter(Style s) {
        return s.textJustify.equals("inter-character") || s.textJustify.equals("distribute");
    }

    /// Whether every pair of adjacent code points in `t` is a justification
    /// opportunity: a blank on either side, or two ideographs.
    private static boolean allOpportunities(String t) {
        int prev = -1;
        int i = 0;
        while (i < t.length()) {
            int cp = t.codePointAt(i);
            i += Character.charCount(cp);
            if (prev >= 0 && !blank(prev) && !blank(cp) && (!ideo(prev) || !ideo(cp))) return false;
            prev = cp;
        }
        return true;
    }

    /// The number of spaces in `t`, or 0 if it contains an ideograph.
    private static int spaceWords(String t) {
        var n = 0;
        var i = 0;
        while (i < t.length()) {
            var cp = t.codePointAt(i);
            i += Character.charCount(cp);
            if (ideo(cp)) return 0;
            if (cp == ' ') n++;
        }
        return n;
    }

    private static boolean blank(int cp) {
        return cp == ' ' || cp == 0xA0 || cp == 0x3000;
    }

    /// Whether the line has ideographic justification opportunities between
    /// `from` and `to`.
    private static boolean ideoBoundaries(List<Item> line, int from, int to) {
        for (int i = Math.max(0, from); i <= to; i++) {
            var it = line.get(i);
            if (it.atom() == null && it.live() == null && it.text() != null
                    && it.text() != "\n" && it.text() != "\u0001" && it.text() != InlineItems.TAB
                    && allIdeo(it.text()) > 0) return true;
            if (i > from && ideoPair(line, i)) return true;
        }
        return false;
    }

    /// The number of gaps between ideographs in `t`, ignoring bidi controls,
    /// or 0 if `t` contains anything else.
    private static int allIdeo(String t) {
        int n = 0;
        for (int i = 0; i < t.length(); i += Character.charCount(t.codePointAt(i))) {
            var cp = t.codePointAt(i);
            if (bidiControl(cp)) continue;
            if (!ideo(cp)) return 0;
            n++;
        }
        return Math.max(0, n - 1);
    }

    /// Whether `cp` is an invisible bidi formatting character.
    private static boolean bidiControl(int cp) {
        return (cp >= 0x202A && cp <= 0x202E) || (cp >= 0x2066 && cp <= 0x2069)
                || cp == 0x200E || cp == 0x200F || cp == 0x061C;
    }

    /// The last code point of `t` that is no bidi control, or -1.
    private static int lastSeen(String t) {
        var i = t.length();
        while (i > 0) {
            var cp = t.codePointBefore(i);
            i -= Character.charCount(cp);
            if (!bidiControl(cp)) return cp;
        }
        return -1;
    }

    /// The first code point of `t` that is no bidi control, or -1.
    private static int firstSeen(String t) {
        var i = 0;
        while (i < t.length()) {
            var cp = t.codePointAt(i);
            i += Character.charCount(cp);
            if (!bidiControl(cp)) return cp;
        }
        return -1;
    }

    private static int ideoBetween(List<Item> line, int i, int[] gapAt) {
        return i > 0 && ideoPair(line, i) ? 1 : gapAt[i];
    }

    private static boolean ideoPair(List<Item> line, int i) {
        var it = line.get(i);
        var p = line.get(i - 1);
        if (it.space() || it.atom() != null || p.atom() != null
                || it.text() == null || p.text() == null
                || it.text().isEmpty() || p.text().isEmpty()
                || it.text() == "\n" || p.text() == "\n"
                || it.text() == "\u0001" || p.text() == "\u0001"
                || it.text() == InlineItems.TAB || p.text() == InlineItems.TAB) return false;
        var a = lastSeen(p.text());
        var b = firstSeen(it.text());
        return a >= 0 && b >= 0 && ideo(a) && ideo(b);
    }

    private static boolean ideo(int cp) {
        var sc = Character.UnicodeScript.of(cp);
        return sc == Character.UnicodeScript.HAN || sc == Character.UnicodeScript.HIRAGANA
                || sc == Character.UnicodeScript.KATAKANA || sc == Character.UnicodeScript.HANGUL;
    }

    /// Whether the line is justified: `justify` alignment and a
    /// `text-justify` other than `none`.
    private static boolean justified(TextAlign align, Style s) {
        return align == TextAlign.JUSTIFY && !s.textJustify.equals("none");
    }

    /// The number of ancestors of `a`.
    static int depth(Box a) {
        var n = 0;
        for (var p = a.parent; p != null; p = p.parent) n++;
        return n;
    }

    private static boolean rtlEdges(Edges e) {
        for (var a : e.starts()) if (a.style.rtl) return true;
        for (var a : e.ends()) if (a.style.rtl) return true;
        return false;
    }

    private static float leftWidth(Edges e, float cw) {
        float w = 0;
        for (var a : e.starts()) if (!a.style.rtl) w += InlineItems.startEdge(a, cw);
        for (var a : e.ends()) if (a.style.rtl) w += InlineItems.endEdge(a, cw);
        return w;
    }

    private static float outerSide(Edges e, Box a, boolean left, float cw) {
        float w = 0;
        for (var o : e.starts())
            if (o != a && encloses(o, a) && o.style.rtl != left) w += InlineItems.startEdge(o, cw);
        for (var o : e.ends())
            if (o != a && encloses(o, a) && o.style.rtl == left) w += InlineItems.endEdge(o, cw);
        return w;
    }

    /// Whether `outer` is an ancestor of `a`.
    static boolean encloses(Box outer, Box a) {
        for (var p = a.parent; p != null; p = p.parent) if (p == outer) return true;
        return false;
    }

    /// Extends the decorations of the painting boxes from `holder` up to
    /// `block` over the gap from `x` that is `w` wide.
    private void gapDecor(Map<Box, List<float[]>> decor, Box holder, Box block, float x, float w, float base) {
        for (var a = holder; a != null && a != block; a = a.parent) {
            if (a.kind == Box.Kind.TEXT || !paints(a)) continue;
            var frags = decor.computeIfAbsent(a, k -> new ArrayList<>());
            float[] d = null;
            for (var f : frags)
                if (x <= f[7] + 0.01f && x + w >= f[6] - 0.01f) {
                    d = f;
                    break;
                }
            if (d == null) frags.add(d = new float[]{Float.MAX_VALUE, -3.4028235E38f, base, 0, 0, 0, x, x + w});
            d[0] = Math.min(d[0], x);
            d[1] = Math.max(d[1], x + w);
            d[6] = Math.min(d[6], x);
            d[7] = Math.max(d[7], x + w);
        }
    }

    /// Merges decoration fragments whose item extents touch or overlap.
    private static void joinFragments(List<float[]> frags) {
        frags.sort(Comparator.comparingDouble(f -> f[6]));
        var i = 0;
        while (i + 1 < frags.size()) {
            var a = frags.get(i);
            var c = frags.get(i + 1);
            if (c[6] > a[7] + 0.01f) {
                i++;
                continue;
            }
            a[0] = Math.min(a[0], c[0]);
            a[1] = Math.max(a[1], c[1]);
            a[3] = Math.max(a[3], c[3]);
            a[4] = Math.max(a[4], c[4]);
            if (a[5] == 0 && c[5] == 1) {
                a[2] = c[2];
                a[5] = 1;
            }
            a[6] = Math.min(a[6], c[6]);
            a[7] = Math.max(a[7], c[7]);
            frags.remove(i + 1);
        }
    }

    /// The box below `block` that owns the space before `item`, searched from
    /// `item` and then from `before`.
    private static Box spaceHolder(Item item, Item before, Box block) {
        for (var it : new Item[]{item, before}) {
            if (it == null) continue;
            var a0 = it.atom() != null ? it.atom().parent : it.owner();
            for (var a = a0; a != null && a != block; a = a.parent)
                if (item.spBox() != null ? a == item.spBox() : a.style == item.sp())
                    return a;
        }
        return null;
    }

    /// Whether one of the boxes starting at `item` contains `holder`, which in
    /// turn contains `item`'s owner.
    private static boolean startsInHolder(Item item, Box holder) {
        if (item.edges() == null || holder == null) return false;
        for (var a : item.edges().starts())
            if (holds(a, holder) && holds(holder, item.owner())) return true;
        return false;
    }

    /// Whether `a` is `h` or one of its ancestors.
    static boolean holds(Box a, Box h) {
        for (var x = h; x != null; x = x.parent) if (x == a) return true;
        return false;
    }

    /// Extends the decorations of the boxes enclosing `item` below `block`
    /// over the item. Each fragment is `{x0, x1, baseline, started, ended,
    /// owned baseline, item x0, item x1}`.
    private void lineDecor(Map<Box, List<float[]>> decor, Item item, Box block, float fx,
            float base, float cw, boolean split, Item before, float gap, Box nextOwner) {
        if (item.atom() != null && !item.atom().atomicInline()) return;
        var e = item.edges();
        Box holder = gap > 0.01f ? spaceHolder(item, before, block) : null;
        if (gap > 0.01f && !split && holder == null && item.space()
                && item.spBox() != null
                && blankKids(item.spBox()) && !takesRoom(item.spBox()))
            gapDecor(decor, item.spBox(), block, fx - gap, gap, base);
        // Boxes that ended on the previous item inside the space's holder
        // extend over the gap.
        if (holder != null && !split && before.edges() != null)
            for (var a : before.edges().ends()) {
                if (!holds(a, holder)) continue;
                var fr = decor.get(a);
                if (fr == null || fr.isEmpty()) continue;
                var last = fr.get(fr.size() - 1);
                if (last[4] == 1) last[1] += gap;
            }
        var accounts = item.atom() != null ? item.atom().parent : item.owner();
        for (var a = accounts; a != null && a != block; a = a.parent) {
            if (!paints(a) && !(a == item.owner() && item.atom() == null && "".equals(item.text()) && filtered(a)))
                continue;
            var x0 = fx;
            var x1 = fx + item.w();
            var frags = decor.computeIfAbsent(a, k -> new ArrayList<>());
            float[] d = null;
            for (var f : frags)
                if (!split || (x0 <= f[7] + 0.01f + decorSlack && x1 >= f[6] - 0.01f - decorSlack)) {
                    d = f;
                    break;
                }
            if (d == null)
                frags.add(d = new float[]{Float.MAX_VALUE, -3.4028235E38f, base, 0, 0, 0, fx, fx + item.w()});
            if (e != null) {
                var starts = e.starts().contains(a);
                var ends = e.ends().contains(a);
                if ((starts && !a.style.rtl) || (ends && a.style.rtl)) {
                    x0 += outerSide(e, a, true, cw) + Layout.margin(a, 3, cw);
                    if (holder != null && holds(a, holder)
                            && holds(holder, item.atom() != null ? item.atom().parent : item.owner()))
                        x0 -= gap;
                    d[3] = 1;
                }
                if ((starts && a.style.rtl) || (ends && !a.style.rtl)) {
                    x1 -= outerSide(e, a, false, cw) + Layout.margin(a, 1, cw)
                            + (!Float.isNaN(item.tls()) && !a.style.rtl ? item.tls() : 0);
                    d[4] = 1;
                } else if (nextOwner != null && !holds(a, nextOwner) && !Float.isNaN(item.tls()))
                    x1 -= item.tls();
            } else if (nextOwner != null && !holds(a, nextOwner) && !Float.isNaN(item.tls()))
                x1 -= item.tls();
            d[0] = Math.min(d[0], x0);
            d[1] = Math.max(d[1], x1);
            d[6] = Math.min(d[6], fx);
            d[7] = Math.max(d[7], fx + item.w());
            if (item.owner() == a && d[5] == 0) {
                d[2] = base;
                d[5] = 1;
            }
        }
    }

    /// Splits words wider than `cw` that may break anywhere (or need a
    /// dictionary) into pieces at cluster boundaries. Returns `items` itself
    /// when nothing is split.
    List<Item> breakLongWords(List<Item> items, float cw) {
        List<Item> out = null;
        var any = false;
        for (var it : items) any |= cuttable(it, cw);
        if (!any) return items;
        for (var n = 0; n < items.size(); n++) {
            var item = items.get(n);
            if (!plain(item, cw)) {
                if (out != null) out.add(item);
                continue;
            }
            var m = n + 1;
            var total = item.w();
            var cut = cuttable(item, cw);
            while (m < items.size() && plain(items.get(m), cw) && !items.get(m).space()
                    && LineJoins.noBreakAcross(items.get(m), items.get(m - 1), true)) {
                total += items.get(m).w();
                cut |= cuttable(items.get(m), cw);
                m++;
            }
            if (!cut || total <= cw + 0.01f) {
                if (out != null) out.addAll(items.subList(n, m));
                n = m - 1;
                continue;
            }
            if (out == null) out = new ArrayList<>(items.subList(0, n));
            var used = 0f;
            var cutStart = false;
            for (var k = n; k < m; k++) {
                var it = items.get(k);
                var f = lay.font(it.style());
                var text = it.text();
                int start = 0;
                var firstAt = out.size();
                if (!cuttable(it, cw)) {
                    out.add(it);
                    used += it.w();
                    continue;
                }
                var ctx = text.codePoints().anyMatch(LineText::cursive);
                var base = used;
                for (var i = 0; i < text.length(); ) {
                    var end = lay.m.clusterEnd(text, i, lay.font(it.style()));
                    var w = lay.lineBreaker.tw(text.substring(i, end), it.style());
                    var fit = ctx ? base + joinedWidth(text, start, end, k > n, it.style()) : used + w;
                    if ((k > n || i > 0) && fit > cw + 0.01f) {
                        if (i > start)
                            out.add(cutPiece(it, text.substring(start, i), start > 0 || cutStart,
                                    k == n && start == 0, f));
                        start = i;
                        used = 0;
                        base = 0;
                        cutStart = true;
                        fit = ctx ? joinedWidth(text, start, end, false, it.style()) : w;
                    }
                    used = fit;
                    i = end;
                }
                out.add(cutPiece(it, text.substring(start), start > 0 || cutStart, k == n && start == 0, f));
                cutStart = false;
                // The item's start edges go on its first piece, its end edges on the last.
                if (it.edges() != null) {
                    var e = it.edges();
                    var lastAt = out.size() - 1;
                    out.set(firstAt, edged(out.get(firstAt), e.starts(), e.pre(), List.of(), 0));
                    out.set(lastAt, edged(out.get(lastAt), List.of(), 0, e.ends(), e.post()));
                }
            }
            n = m - 1;
        }
        return out == null ? items : out;
    }

    /// The width of `text[from, to)`, with zero-width joiners added where the
    /// cut splits a cursive join.
    private float joinedWidth(String text, int from, int to, boolean after, Style st) {
        var pre = from > 0
                ? LineText.endsCursive(text.substring(0, from)) && LineText.startsCursive(text.substring(from))
                : after && LineText.startsCursive(text);
        var post = to < text.length()
                && LineText.endsCursive(text.substring(0, to)) && LineText.startsCursive(text.substring(to));
        return lay.lineBreaker.tw((pre ? "\u200D" : "") + text.substring(from, to) + (post ? "\u200D" : ""), st);
    }

    private boolean plain(Item item, float cw) {
        return item.atom() == null && item.live() == null && item.text() != null
                && item.text() != "\n" && item.text() != "\u0001" && item.text() != InlineItems.TAB
                && cw >= 0.0f && !LineText.hangs(item);
    }

    private boolean cuttable(Item item, float cw) {
        return plain(item, cw) && (item.style().breakAnywhere || needsDictionary(item));
    }

    /// Whether the item's text contains a script that is broken by dictionary
    /// (Thai, Lao, Myanmar, Khmer and related blocks) and the style allows
    /// breaking it.
    private static boolean needsDictionary(Item item) {
        if (item.style().keepAll || item.style().wordBreakManual
                || item.style().nowrap()) return false;
        var t = item.text();
        for (int i = 0; i < t.length(); i = t.offsetByCodePoints(i, 1)) {
            int cp = t.codePointAt(i);
            if ((cp >= 0x0E00 && cp <= 0x0EFF) || (cp >= 0x1000 && cp <= 0x109F)
                    || (cp >= 0x1780 && cp <= 0x17FF) || (cp >= 0x19E0 && cp <= 0x19FF)
                    || (cp >= 0xA9E0 && cp <= 0xA9FF) || (cp >= 0xAA60 && cp <= 0xAA7F)) return true;
        }
        return false;
    }

    private Item cutPiece(Item it, String text, boolean afterCut, boolean first, Font f) {
        return (afterCut || first) ? piece(it, text, afterCut, f)
                : new Item(text, it.style(), null, it.owner(), null,
                lay.lineBreaker.tw(text, it.style()),
                it.h(), it.sp(), it.joined(), it.fresh());
    }

    /// A copy of `p` with the given edges, widened by them.
    private static Item edged(Item p, List<Box> starts, float pre, List<Box> ends, float post) {
        return new Item(p.text(), p.style(), p.atom(), p.owner(), p.live(),
                p.w() + pre + post, p.h(), p.sp(), p.joined(), p.fresh(), p.va(),
                new Edges(starts, pre, ends, post), p.combined(), p.tls(),
                p.spBox());
    }

    private Item piece(Item word, String text, boolean later, Font f) {
        return new Item(text, word.style(), null, word.owner(), null,
                lay.lineBreaker.tw(text, word.style()), word.h(),
                later ? null : word.sp(), later, !later);
    }

    /// The items for `b`'s ellipsis text, split into visually ordered bidi
    /// runs when needed; each run's RTL flag goes into `flags`.
    private List<Item> markItems(Box b, boolean rtlPara, List<Boolean> flags, float gap) {
        var mark = b.style.ellipsisText;
        var out = new ArrayList<Item>();
        if (!BidiText.needed(mark) && !rtlPara) {
            var pad = gap > 0 ? new Edges(List.of(), gap, List.of(), 0) : null;
            out.add(new Item(mark, b.style, null, b, null,
                    lay.lineBreaker.tw(mark, b.style) + gap, lay.lhOf(b.style), null, false, false,
                    null, pad));
            flags.add(false);
            return out;
        }
        var bd = new java.text.Bidi(mark, rtlPara ? java.text.Bidi.DIRECTION_RIGHT_TO_LEFT
                : java.text.Bidi.DIRECTION_LEFT_TO_RIGHT);
        var runs = bd.getRunCount();
        var lv = new byte[runs];
        var idx = new Integer[runs];
        for (var r = 0; r < runs; r++) {
            lv[r] = (byte) bd.getRunLevel(r);
            idx[r] = r;
        }
        java.text.Bidi.reorderVisually(lv, 0, idx, 0, runs);
        for (var r : idx) {
            var t = mark.substring(bd.getRunStart(r), bd.getRunLimit(r));
            out.add(new Item(t, b.style, null, b, null, lay.lineBreaker.tw(t, b.style),
                    lay.lhOf(b.style), false));
            flags.add((bd.getRunLevel(r) & 1) == 1);
        }
        return out;
    }

    /// The part of `text` that fits in `room`, cut at grapheme boundaries and
    /// kept from the visual left or right side.
    private String visualPart(String text, Style st, float room, boolean fromLeft, boolean reversed) {
        var f = lay.font(st);
        // A reversed run keeps its logical end when kept from the left.
        var prefix = fromLeft != reversed;
        var gi = java.text.BreakIterator.getCharacterInstance();
        gi.setText(text);
        if (prefix) {
            var cut = text.length();
            while (cut > 0 && lay.m.textWidth(text.substring(0, cut), f) > room + 0.01f) {
                var p = gi.preceding(cut);
                cut = p == -1 ? 0 : p;
            }
            return text.substring(0, cut);
        }
        var from = 0;
        while (from < text.length() && lay.m.textWidth(text.substring(from), f) > room + 0.01f) {
            var n = gi.following(from);
            from = n == -1 ? text.length() : n;
        }
        return text.substring(from);
    }

    /// The `text-indent` of `b`'s first line; none for ruby parts and for
    /// anonymous boxes after a block.
    static float indent(Box b, float cw) {
        return b.anonPair || b.rubyBase || b.style.rubyRole != null
                || anonymousAfterBlock(b) ? 0
                : b.style.textIndent.resolveOr(cw, 0);
    }

    /// Whether `b` is an anonymous box preceded by an in-flow block-level
    /// sibling, outside flex and grid containers.
    static boolean anonymousAfterBlock(Box b) {
        if (b.kind != Box.Kind.ANONYMOUS || b.parent == null) return false;
        if (b.style.indentEachLine || b.parent.style.isFlex() || b.parent.style.isGrid()) return false;
        for (var k : b.parent.kids) {
            if (k == b) return false;
            if (k.kind == Box.Kind.ELEMENT && !k.style.absolute && !Floats.is(k)
                    && !k.style.display.inlineLevel()
                    || k.kind == Box.Kind.ANONYMOUS && !k.inlineLevel()) return true;
        }
        return false;
    }

    /// The nearest non-anonymous ancestor of an anonymous `b` when it clips
    /// with an ellipsis, otherwise null.
    private static Box anonymousInClip(Box b) {
        if (b.kind != Box.Kind.ANONYMOUS) return null;
        Box p = b.parent;
        while (p != null && p.kind == Box.Kind.ANONYMOUS) p = p.parent;
        return p != null && p.style != null && p.style.ellipsis && p.style.overflowX != Overflow.VISIBLE
                ? p : null;
    }

    /// Clips the line to `cw` with `b`'s ellipsis, working on the items in
    /// visual order. Atoms that drop out are marked as clamped out. Returns
    /// the new width.
    private float ellipsize(List<Item> line, List<Float> xs, float cw, Box b, boolean[] rtlAt) {
        var n = line.size();
        var ord = new Integer[n];
        for (var i = 0; i < n; i++) ord[i] = i;
        java.util.Arrays.sort(ord, java.util.Comparator.comparing(xs::get));
        var vl = new ArrayList<Item>(n);
        var vx = new ArrayList<Float>(n);
        var vr = new boolean[n];
        var any = false;
        for (var k = 0; k < n; k++) {
            vl.add(line.get(ord[k]));
            vx.add(xs.get(ord[k]));
            vr[k] = rtlAt != null && ord[k] < rtlAt.length && rtlAt[ord[k]];
            any |= vr[k];
        }
        var before = new ArrayList<>(vl);
        var w = ellipsizeVisual(vl, vx, cw, b, vr);
        for (var it : before)
            if (it.atom() != null && it.atom().atomicInline() && !vl.contains(it))
                it.atom().clampedOut = true;
        line.clear();
        line.addAll(vl);
        xs.clear();
        xs.addAll(vx);
        if (ellipsisRtl == null && any) ellipsisRtl = java.util.Arrays.copyOf(vr, line.size());
        return w;
    }

    /// The autospace between the kept text before the ellipsis and the
    /// ellipsis itself.
    private static float markGap(List<Item> line, int i, String kept, Box b) {
        var before = kept.isEmpty() && i > 0 ? line.get(i - 1).text() : kept;
        return before != null && !before.isEmpty()
                && !BidiText.needed(b.style.ellipsisText)
                ? InlineItems.autospace(before, b.style.ellipsisText, b.style) : 0;
    }

    private Item cut(Item item, String kept) {
        return new Item(kept, item.style(), null, item.owner(), item.live(),
                lay.lineBreaker.tw(kept, item.style()), item.h(), item.sp(), false,
                false, item.va());
    }

    /// Clips a visually ordered line: in an RTL paragraph the ellipsis goes on
    /// the left and items are cut from that side, otherwise the ellipsis
    /// follows the last item that fits. Sets [#ellipsisRtl] and returns the
    /// new width.
    private float ellipsizeVisual(List<Item> line, List<Float> xs, float cw, Box b, boolean[] rtlAt) {
        var mark = b.style.ellipsisText;
        var rtlPara = lay.inlineBidi.para != null && lay.inlineBidi.para.rtlOf(line);
        ellipsisRtl = null;
        var flags = new ArrayList<Boolean>();
        var mw = lay.lineBreaker.tw(mark, b.style);
        if (rtlPara) {
            var x0 = xs.get(0);
            var end = xs.get(line.size() - 1) + line.get(line.size() - 1).w();
            var hide = end - cw + mw;
            var out = new ArrayList<>(markItems(b, true, flags, 0));
            var at = 0f;
            for (var mi : out) at += mi.w();
            for (int i = 0; i < line.size(); i++) {
                var item = line.get(i);
                var start = xs.get(i);
                var rev = rtlAt != null && i < rtlAt.length && rtlAt[i];
                if (start - x0 + item.w() <= hide) continue;
                if (start - x0 < hide && item.atom() == null && item.text() != null) {
                    var kept = visualPart(item.text(), item.style(),
                            item.w() - (hide - (start - x0)), false, rev);
                    if (kept.isEmpty()) continue;
                    item = cut(item, kept);
                } else if (start - x0 < hide) continue;
                out.add(item);
                flags.add(rev);
            }
            line.clear();
            line.addAll(out);
            xs.clear();
            var x = x0;
            for (var it : out) {
                xs.add(x);
                x += it.w();
            }
            ellipsisRtl = new boolean[flags.size()];
            for (var i = 0; i < ellipsisRtl.length; i++) ellipsisRtl[i] = flags.get(i);
            return x;
        }
        var limit = cw - mw;
        for (var i = 0; i < line.size(); i++) {
            var item = line.get(i);
            var start = xs.get(i);
            if (start + item.w() <= limit) continue;
            var rev = rtlAt != null && i < rtlAt.length && rtlAt[i];
            boolean lone = true;
            for (int k = 0; k < i; k++)
                lone &= line.get(k).atom() == null && (line.get(k).text() == null || line.get(k).text().isEmpty());
            if (item.atom() != null && lone) continue;
            var room = limit - start;
            var text = item.text() == null ? "" : item.text();
            var kept = visualPart(text, item.style(), room, true, rev).stripTrailing();
            var gap = rev ? 0 : markGap(line, i, kept, b);
            if (gap > 0) kept = visualPart(text, item.style(), room - gap, true, rev).stripTrailing();
            // The first item keeps at least one grapheme.
            var first = i == 0 && kept.isEmpty();
            if (first && !text.isEmpty()) {
                var gi = java.text.BreakIterator.getCharacterInstance();
                gi.setText(text);
                kept = rev ? text.substring(Math.max(0, gi.preceding(text.length()))) : text.substring(0, gi.next());
            }
            while (line.size() > i + 1) {
                line.remove(line.size() - 1);
                xs.remove(xs.size() - 1);
            }
            // A plain mark in the block's own style joins the kept text.
            var plainMark = !BidiText.needed(mark) && !rev && gap == 0;
            if (item.style() == b.style && item.atom() == null && plainMark) {
                var clipped = kept + mark;
                line.set(i, cut(item, clipped));
                return start + line.get(i).w();
            }
            var at = start;
            var keptRtl = rev;
            if (first && kept.isEmpty()) at += item.w();
            else if (kept.isEmpty()) {
                line.remove(i);
                xs.remove(i);
                keptRtl = false;
            } else {
                line.set(i, cut(item, kept));
                at += line.get(i).w();
            }
            var anyRtl = rev;
            var pre = new boolean[line.size()];
            for (var k = 0; k < line.size(); k++) pre[k] = rtlAt != null && k < rtlAt.length && rtlAt[k];
            if (!kept.isEmpty() || first) pre[Math.min(i, pre.length - 1)] = keptRtl;
            var ms = markItems(b, false, flags, gap);
            for (var mi : ms) {
                line.add(mi);
                xs.add(at);
                at += mi.w();
            }
            var all = java.util.Arrays.copyOf(pre, line.size());
            for (var k = 0; k < flags.size(); k++) {
                all[pre.length + k] = flags.get(k);
                anyRtl |= flags.get(k);
            }
            for (var v : pre) anyRtl |= v;
            ellipsisRtl = anyRtl ? all : null;
            return at;
        }
        return cw;
    }
}
