/*
 * Cuts a laid-out box tree into pages by walking it in y order. breaks() resets the per-pass state
 * and resolves an optional resume anchor, then simKids and simBox descend the tree. Whenever
 * content passes the open page's limit (colStart + hc), they call cut(), which calls add() to open
 * a page. The parallel lists starts, names, blanks, heads, feet, overs and rooms hold one entry
 * per page. Stacks of open tables and cloned boxes supply repeated header and footer runs, and
 * add() subtracts these from each page's room. After the walk, trailing pages are filled up to the
 * document end, absolute boxes are pushed and placed, and every page becomes a Pg with an anchor
 * and an optional gap.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.BreakValue;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.page.Box.Kind;

import java.util.ArrayList;
import java.util.List;

public final class Pagination {

    /**
     * Tolerance for every float comparison here, so boxes that touch a page edge to within 0.01
     * count as fitting rather than opening another page.
     */
    private static final float EPS = 0.01f;
    private static final float EPS_RUN = 0.01f;

    /** A resolved page: its top and bottom in document y, page name, blank flag, repeated header/footer runs, start anchor, gap and overrun flags. */
    public record Pg(float top, float bottom, String name, boolean blank, float[] head, Anchor anchor, float[] foot, Gap gap, int over, Frame own) {
        /**
         * Shorter constructors default the footer, gap and overrun bits to null, null and 0, and
         * the frame to null.
         */
        public Pg(float t, float b, String n, boolean bl, float[] h, Anchor a) { this(t, b, n, bl, h, a, null, null, 0, null); }
        public Pg(float t, float b, String n, boolean bl, float[] h, Anchor a, float[] f) { this(t, b, n, bl, h, a, f, null, 0, null); }
        public Pg(float t, float b, String n, boolean bl, float[] h, Anchor a, float[] f, Gap gp, int ov) { this(t, b, n, bl, h, a, f, gp, ov, null); }
        /**
         * withGap and withOwn build a new record that shares the same head and foot arrays by
         * reference.
         */
        public Pg withGap(Gap g) { return new Pg(top, bottom, name, blank, head, anchor, foot, g, over, own); }
        public Pg withOwn(Frame f) { return new Pg(top, bottom, name, blank, head, anchor, foot, gap, over, f); }
        /** Height the repeated header takes from the page, or 0 when its `over` bit is set. */
        public float headRoom() { return (over & 1) != 0 ? 0 : headHeight(); }
        /**
         * Bit 2 of over marks the footer as overrun. For example, over = 3 makes both headRoom and
         * footRoom 0, while headHeight and footHeight still report the run lengths.
         */
        public float footRoom() { return (over & 2) != 0 ? 0 : footHeight(); }
        /** The header's height, whatever `over` says. */
        public float headHeight() { return len(head); }
        public float footHeight() { return len(foot); }
    }

    /** A page start: the kid-index path to a box and a line in it, -1 for the box itself, -2 past the flow. */
    public record Anchor(int[] path, int line) {}

    /** Summed length of a [start, end] runs array. */
    public static float len(float[] iv) {
        float h = 0;
        // Only whole pairs count, so a trailing odd element is ignored, and null gives 0. For
        // example, {10, 20, 30, 35} sums 10 + 5 = 15.
        if (iv != null) for (int i = 0; i + 1 < iv.length; i += 2) h += iv[i + 1] - iv[i];
        return h;
    }

    /** Union two run arrays into one, merging overlapping or touching runs. */
    static float[] join(float[] a, float[] b) {
        // A null side returns the other array itself rather than a copy, so callers may end up
        // sharing it.
        if (a == null) return b;
        if (b == null) return a;
        List<float[]> l = new ArrayList<>();
        for (float[] iv : new float[][] { a, b }) for (int i = 0; i + 1 < iv.length; i += 2) l.add(new float[] { iv[i], iv[i + 1] });
        // Sorting by run start lets a single pass merge each run into the last open one.
        l.sort((p, q) -> Float.compare(p[0], q[0]));
        List<Float> r = new ArrayList<>();
        for (float[] iv : l) {
            int n = r.size();
            // A run merges when it starts no more than EPS past the last end. For example, {0, 10}
            // and {10.005, 20} give {0, 20}, while {0, 10} and {15, 20} stay two runs. Taking the
            // max keeps a run nested inside the previous one from shrinking its end.
            if (n > 0 && iv[0] <= r.get(n - 1) + EPS) r.set(n - 1, Math.max(r.get(n - 1), iv[1]));
            else { r.add(iv[0]); r.add(iv[1]); }
        }
        float[] o = new float[r.size()];
        for (int i = 0; i < o.length; i++) o[i] = r.get(i);
        return o;
    }

    /** Supplies page content sizes to the paginator. */
    public interface Geometry {
        /**
         * Called with the page's list index plus base, the page name, and whether the page is a
         * blank filler.
         */
        float contentHeight(int page1, String pageName, boolean blank);
        /** Content width of a page box; defaults to its height. */
        default float contentWidth(int page1, String pageName, boolean blank) { return contentHeight(page1, pageName, blank); }
    }

    public record Str(float y, String name, String value) {}

    public record Result(List<Pg> pages, Frame frame, float docHeight, Frame fixed, List<Str> strings, Frame abs, Frame top, List<Float> absTops, int flow, Frame underFixed, Frame underAbs, java.util.Map<String, Float> absAt, List<Gap> absGaps) {
        /**
         * The shorter Result constructors fill the missing parts with null frames, empty lists, an
         * empty map and a flow of 0.
         */
        public Result(List<Pg> pages, Frame frame, float docHeight, Frame fixed, List<Str> strings, Frame abs, Frame top, List<Float> absTops, int flow) { this(pages, frame, docHeight, fixed, strings, abs, top, absTops, flow, null, null, java.util.Map.of(), List.of()); }
        public Result(List<Pg> pages, Frame frame, float docHeight, Frame fixed, List<Str> strings, Frame abs, Frame top, List<Float> absTops) { this(pages, frame, docHeight, fixed, strings, abs, top, absTops, 0); }
        public Result(List<Pg> pages, Frame frame, float docHeight, Frame fixed, List<Str> strings, Frame abs, Frame top) { this(pages, frame, docHeight, fixed, strings, abs, top, List.of()); }
        public Result(List<Pg> pages, Frame frame, float docHeight) { this(pages, frame, docHeight, null, List.of(), null, null); }
        public Result(List<Pg> pages, Frame frame, float docHeight, Frame fixed, List<Str> strings) { this(pages, frame, docHeight, fixed, strings, null, null); }
    }

    private final Layout layout;
    private final Geometry geo;
    /**
     * Line boxes per block, keyed by identity. movedLines clears it whenever geometry shifts,
     * because the cached line positions would otherwise be stale.
     */
    private final java.util.Map<Box, List<float[]>> lineCache = new java.util.IdentityHashMap<>();
    // One entry per page: top y, its page's name, blank-filler flag, repeated header runs, remaining content room.
    private final List<float[]> starts = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<float[]> heads = new ArrayList<>();
    private final List<Boolean> blanks = new ArrayList<>();
    /**
     * The entry for the open page is rewritten with the final hc only when add() closes that page.
     */
    private final List<Float> rooms = new ArrayList<>();
    /**
     * Collects the moves and growths made by shiftAfter and expandUp.
     */
    final BoxShift moves = new BoxShift();
    private final PageFlows flows = new PageFlows(this);
    /**
     * Stack of the tables currently being walked. enterTable pushes onto it and leaveBox pops,
     * together with the four lists below, which are indexed the same way.
     */
    private final List<Box> tables = new ArrayList<>();
    private final List<float[]> tableHeads = new ArrayList<>();
    private final List<float[]> tableFoots = new ArrayList<>();
    /**
     * The size of clones when each table was entered; cloneLimit uses it to tell which cloned
     * boxes enclose the table.
     */
    private final List<Integer> tableClones = new ArrayList<>();
    /**
     * The bottom of each cloned table, or -1 for a table without cloned decoration.
     */
    private final List<Float> tableEnds = new ArrayList<>();
    private final List<float[]> feet = new ArrayList<>();
    /**
     * Overrun bits per page: bit 1 means the repeated header is overrun, bit 2 means the footer
     * is.
     */
    private final List<Integer> overs = new ArrayList<>();
    private final List<Box> clones = new ArrayList<>();
    /**
     * Index of a page that starts inside the last cloned box's bottom inset, or -1 for none;
     * breaks() drops that page when it is the last one.
     */
    private int sliver = -1;
    /**
     * The furthest y that content has been seen to run to. cut() and passOver compare these with
     * the page end to lay run-over pages.
     */
    private float overrun, reach;
    private final List<Float> cloneTops = new ArrayList<>();
    /**
     * colStart is the open page's top, hc the content room left after its header and footer,
     * pageRoom the full geometry height of the page, and lead the y where the page's first content
     * starts.
     */
    private float colStart, hc, pageRoom, lead;
    private String curName = "auto";
    private int base;
    // noRepeat: set by vertical(); rtlPages: left and right pages swap.
    private boolean noRepeat, rtlPages;
    /**
     * Resolved y of the resume anchor; it stays 0 on a fresh pass, and many checks use startY > 0
     * to mean resumed.
     */
    private float startY;
    private float absFrom;

    Pagination(Layout layout, Geometry geo) {
        this.layout = layout;
        this.geo = geo;
    }

    /** Continuation pass: index new pages from `base`, start at anchor `from`, and continue abs boxes from `absFrom` with the `carry` positions. */
    Pagination resume(int base, Anchor from) { return resume(base, from, 0); }
    Pagination resume(int base, Anchor from, float absFrom) { return resume(base, from, absFrom, java.util.Map.of()); }
    /**
     * Sets the continuation state and returns this so it can be chained. It must come before
     * breaks(), which reads from, absFrom and carry.
     */
    Pagination resume(int base, Anchor from, float absFrom, java.util.Map<String, Float> carry) { this.base = base; this.from = from; this.absFrom = absFrom; this.carry = carry; return this; }
    private java.util.Map<String, Float> carry = java.util.Map.of(), absAt = java.util.Map.of();
    private Anchor from;
    private float docEnd;
    /** Abs positions placed by the last breaks() pass, seeded with `carry`. */
    java.util.Map<String, Float> absAt() { return absAt; }

    /** Document end of the last breaks() pass, before any page fill. */
    float docEnd() { return docEnd; }

    /** Disable repeated table headers/footers and page gaps. */
    Pagination vertical() { this.noRepeat = true; return this; }

    /**
     * floors holds the previous pass's results, and natTop the unshifted tops they were measured
     * from. floorsNext starts each pass as a copy of floors, so floors that are not revisited
     * carry forward.
     */
    private java.util.Map<Box, Float> floors = new java.util.IdentityHashMap<>(), natTop = new java.util.IdentityHashMap<>(), floorsNext = new java.util.IdentityHashMap<>();
    /**
     * Floats pushed this pass, mapped to the index of the page they were pushed from.
     */
    private final java.util.Map<Box, Integer> pushedOn = new java.util.IdentityHashMap<>();
    private Box rootBox;
    /**
     * Set to root.y; floors are stored relative to it.
     */
    private float shift;

    /** Seed prior passes' top floors, and the unshifted tops they were measured from, for the break-vs-floor decisions below. */
    Pagination floors(java.util.Map<Box, Float> f, java.util.Map<Box, Float> n) {
        this.floors = f;
        // A null map is replaced with an empty one, so later get() calls need no null check.
        this.natTop = n == null ? new java.util.IdentityHashMap<>() : n;
        return this;
    }

    /** Floors found this pass: box → its new top relative to the shift. */
    java.util.Map<Box, Float> floorsNext() { return floorsNext; }

    private final java.util.Map<Box, Float> pageFixNext = new java.util.IdentityHashMap<>();

    /** Nested multicol adjustments found this pass: box → the room it really gets on its page. */
    java.util.Map<Box, Float> pageFixNext() { return pageFixNext; }

    /** True when no ancestor below the root forms a formatting context for the float. */
    private boolean ownFloat(Box b) {
        // The walk stops at rootBox, so context-forming ancestors above the root do not count.
        for (Box p = b.parent; p != null && p != rootBox; p = p.parent) if (Margins.formsContext(p)) return false;
        return true;
    }
    /** Height of the float's first piece: the whole box with its bottom margin when it can't split, its first lines in an inline context, else NaN. */
    private float firstPiece(Box b) {
        boolean whole = avoidWord(b.style.breakInside) || Pagination.monolith(b) || !cuttable(b) && !breakable(b);
        // Index 2 is the bottom margin, resolved against the parent width and clamped at 0.
        if (whole) return b.h + Math.max(0, Layout.margin(b, 2, b.parent.w));
        // NaN tells pushFloat that there is no measurable first piece, so the float is never
        // pushed.
        if (!Layout.inlineContext(b)) return Float.NaN;
        List<float[]> ls = lines(b);
        if (ls.isEmpty()) return Float.NaN;
        return LineCuts.firstLines(ls, b.style.orphans);
    }

    /** Push a float to the next page only when its first piece doesn't fit the open page's room (`ay` is the border-corner y). */
    private boolean pushFloat(Box b, float ay) {
        // top is the float's margin-box top, and s and end bound the open page.
        float top = ay - Layout.margin(b, 0, b.parent.w), s = colStart, end = colStart + hc;
        // With no room left, or a float starting past the page end, nothing is pushed here; the
        // normal walk handles later pages.
        if (hc <= EPS || top >= end - EPS) return false;
        // A floored float whose natural top was at or above this page's top keeps this page top as its floor.
        java.lang.Float nat = natTop.get(b);
        // For example, with shift 0, page top s = 700, natural top 690 and current top 720, the
        // floor is kept at 700 and the float stays.
        if (floors.containsKey(b) && nat != null && top > s + EPS && nat + shift <= s + EPS) { floorsNext.put(b, s - shift); return false; }
        float fp = firstPiece(b);
        // The float is pushed only when it starts below the page top, is not at the page's leading
        // edge, and its first piece overflows. The recorded page index lets breaks() add a
        // following page and set the float's floor to that page's top.
        if (!Float.isNaN(fp) && top > s + EPS && !atTop(ay) && !(ay + fp <= end + EPS)) { pushedOn.put(b, starts.size() - 1); return true; }
        return false;
    }

    /** Absolute page-stream y of a box (boxes hold parent-relative geometry). */
    private float absTop(Box b) { float y = 0; for (Box x = b; x != null && x.parent != null; x = x.parent) y += x.y; return y; }

    /** Box the last resolve() landed on. */
    private Box pathBox;
    private static final int PAST_FLOW = -2;
    /** Describes document y as an anchor: the path to the box it falls in, and the first line at or below it. */
    Anchor anchorAt(Box root, float y) {
        List<Integer> path = new ArrayList<>();
        Box b = root;
        float ay = root.y;
        while (true) {
            // Inside an inline context, the anchor counts the lines whose tops lie above y. When
            // every line is above, the line index is -1, meaning the box itself.
            if (Layout.inlineContext(b) && !b.frags.isEmpty()) {
                List<float[]> lines = lines(b);
                int n = 0;
                while (n < lines.size() && ay + lines.get(n)[0] < y - EPS) n++;
                return new Anchor(toArray(path), n < lines.size() ? n : -1);
            }
            int idx = -1;
            for (int i = 0; i < b.kids.size(); i++) {
                Box k = b.kids.get(i);
                // Text, absolute boxes, floats and kids ending at or above y cannot hold the
                // point.
                if (!flowKid(k) || Floats.is(k) || ay + k.y + k.h <= y + EPS) continue;
                // The earliest-starting kid that reaches past y wins.
                if (idx < 0 || k.y < b.kids.get(idx).y - EPS) idx = i;
            }
            // When no kid reaches past y at the root, the point is past the flow; deeper down it
            // anchors to the current box.
            if (idx < 0) return new Anchor(toArray(path), path.isEmpty() ? PAST_FLOW : -1);
            Box k = b.kids.get(idx);
            path.add(idx);
            ay += k.y;
            b = k;
            // Stop once the descent reaches y.
            if (ay >= y - EPS) return new Anchor(toArray(path), -1);
        }
    }
    private static int[] toArray(List<Integer> l) { int[] a = new int[l.size()]; for (int i = 0; i < a.length; i++) a[i] = l.get(i); return a; }

    /** Resolve an anchor to a document y: the anchored line's top, else the anchored box's top; the box lands in pathBox. */
    private float[] resolve(Box root, Anchor a) {
        // An anchor past the flow resolves to the document end.
        if (a.path().length == 0 && a.line() == PAST_FLOW) {
            pathBox = root;
            // The end is the larger of the root's bottom and the deepest non-absolute descendant
            // bottom.
            return new float[] { Math.max(root.y + root.h, bottom(root, root.y)) };
        }
        Box b = root;
        float ay = root.y;
        for (int i : a.path()) {
            // A path index that no longer exists stops the descent at the deepest box still
            // present.
            if (i >= b.kids.size()) break;
            b = b.kids.get(i);
            ay += b.y;
        }
        float y = ay;
        if (a.line() >= 0 && Layout.inlineContext(b) && !b.frags.isEmpty()) {
            List<float[]> lines = lines(b);
            // A line index past the box's current line count falls back to the box top.
            if (a.line() < lines.size()) y = ay + lines.get(a.line())[0];
        }
        pathBox = b;
        return new float[] { y };
    }

    /** Cut the laid-out document into pages, walking the box tree in y order. */
    List<Pg> breaks(Box root) {
        // The page name the document starts with, taken through the first in-flow descendants.
        curName = firstName(root, "auto");
        rootBox = root;
        shift = root.y;
        // Starting from a copy of floors keeps earlier floors that this pass does not revisit.
        floorsNext = new java.util.IdentityHashMap<>(floors);
        pushedOn.clear();
        Box rb = root;
        while (rb.kids.size() == 1 && rb.kids.get(0).kind == Kind.ELEMENT && !"html".equals(rb.tag)) rb = rb.kids.get(0);
        // Right-to-left text or writing mode 1 or 3 swaps left and right pages in cut().
        rtlPages = rb.style != null && (rb.style.rtl || rb.style.wmode == 1 || rb.style.wmode == 3);
        starts.clear();
        names.clear();
        blanks.clear();
        rooms.clear();
        heads.clear();
        feet.clear();
        overs.clear();
        startY = 0;
        reach = 0;
        pageEnd.clear();
        // On a resumed pass, the first page starts at the anchor's y. Its name comes from the last
        // explicit page value along the anchor path, then from what the anchored box starts with.
        if (from != null) {
            startY = resolve(root, from)[0];
            String inh = "auto";
            Box b = root;
            for (int i : from.path()) {
                if (i >= b.kids.size()) break;
                b = b.kids.get(i);
                String own = b.style.get("page", "auto");
                if (!own.equals("auto")) inh = own;
            }
            curName = name(pathBox, inh, true);
        }
        // The first page opens at startY, which is 0 on a fresh pass.
        add(startY, curName, false, null);
        // For example, with hc = 700 and root.y = 750, a second page opens at 750 before the walk
        // starts.
        if (from == null && shift > hc + EPS) add(shift, curName, false, null); // root starts past the first page
        noteLead(root, shift);
        simKids(root.kids, shift, "auto", true);
        // Document end; an auto-height root without bottom padding or border ends at its content.
        float end = Math.max(shift + root.h, bottom(root, shift));
        if (root.heightLen().isAuto() && root.style.minHeight.isAuto() && root.pad(2) == 0 && root.border(2) == 0)
            end = Math.min(end, Math.max(contentBottom(root, shift), startY));
        docEnd = end;

        // Drop a trailing page that holds only a cloned box's bottom edge.
        if (sliver > 0 && sliver == starts.size() - 1) {
            // The sliver page is removed from every parallel list. hc and colStart are then
            // recomputed for the page before it, so the fill loop below continues from there.
            for (List<?> l : List.of(starts, names, blanks, heads, feet, overs, rooms)) l.remove(sliver);
            hc = rooms.get(sliver - 1);
            colStart = starts.get(sliver - 1)[0];
        }
        while (hc > EPS && end - colStart > hc + EPS) add(colStart + hc, curName, false, null);
        // A float pushed off the last page needs a page after it.
        for (int i : pushedOn.values()) if (hc > EPS && i + 1 >= starts.size()) add(colStart + hc, curName, false, null);
        // Pushed floats start the page after the one they were pushed from.
        for (var e : pushedOn.entrySet()) { int i = e.getValue(); if (i + 1 < starts.size()) floorsNext.put(e.getKey(), starts.get(i + 1)[0] - shift); }
        absPush(root, shift); // push abs boxes' content off page breaks
        // Only a root that is absolute but not fixed contributes its deep bottom as reach for
        // absolute placement.
        float rootReach = root.style.absolute && !root.style.fixed ? AbsLayer.deepBottom(root, shift) : 0;
        // Abs positions placed this pass, seeded with the carried ones.
        java.util.Map<String, Float> placed = new java.util.HashMap<>(carry);
        absAt = placed;
        // AbsLayer gets a per-page room function and a callback that extends the page list to n
        // pages, all starting at docEnd.
        absTops = AbsLayer.tops(root, shift, absFrom, starts, blanks, rootReach, carry, placed,
                k -> geo.contentHeight(k + base, k < names.size() ? names.get(k) : curName, false),
                n -> { while (starts.size() < n) add(docEnd, curName, false, null); });
        List<Pg> out = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            float top = starts.get(i)[0], bot = end;
            // A page ends at the next non-blank page's top, or at the document end for the last
            // one.
            for (int j = i + 1; j < starts.size(); j++) if (!blanks.get(j)) { bot = starts.get(j)[0]; break; }
            boolean blank = blanks.get(i);
            Float pe = pageEnd.get(i);
            // A pageEnd recorded for a truncated page clips its bottom, but only when that value
            // lies strictly inside the page.
            if (pe != null && pe < bot && pe > top) bot = pe;
            // Blank pages get zero height. A gap is computed only for real pages that end before
            // the document end, and only when repeats are not disabled by vertical().
            out.add(new Pg(top, blank ? top : Math.max(top, bot), names.get(i), blank, heads.get(i), anchorAt(root, top), feet.get(i), !blank && !noRepeat && !(bot >= end - EPS) ? gap(root, i, top, bot) : null, overs.get(i)));
        }
        return out;
    }

    /** The room a page leaves below its content, with the boxes open at its bottom, or null when there's no room or no open box. */
    private Gap gap(Box root, int i, float top, float bot) {
        float[] head = heads.get(i), foot = feet.get(i);
        // The room excludes the header and footer unless their overrun bits are set.
        float room = geo.contentHeight(i + base, names.get(i), false) - ((overs.get(i) & 1) != 0 ? 0 : len(head)) - ((overs.get(i) & 2) != 0 ? 0 : len(foot));
        // For example, with room 700, top 0 and bot 650, there are 50 units left. Anything at or
        // below EPS yields no gap.
        float left = room - (bot - top);
        if (left <= EPS) return null;
        List<Recorder.Stretch> open = new ArrayList<>();
        open(root, root.x, root.y, bot, open);
        // When no box is open across the page bottom, there is nothing to stretch and no gap is
        // returned.
        return open.isEmpty() ? null : new Gap(left, open, null);
    }
    public record Gap(float height, List<Recorder.Stretch> open, Frame frame) {}
    /** Collect the in-flow element boxes open across `cut`. */
    private static void open(Box b, float x, float y, float cut, List<Recorder.Stretch> out) {
        // Text, anonymous, style-less and absolute boxes are neither recorded nor searched.
        if (b.kind != Kind.ELEMENT || b.style == null || b.style.absolute) return;
        stretch(b, x, y, cut, out);
    }
    /** Record a plain block box crossing `cut` and descend into its children. */
    static void stretch(Box b, float x, float y, float cut, List<Recorder.Stretch> out) {
        // A box starting at or below the cut is not open, and its subtree is not searched.
        if (y >= cut - EPS) return;
        Style s = b.style;
        // These kinds of box are neither recorded nor descended into.
        if (s.transformed || s.multicol() || s.isTablePart() || s.isTable() || b.inlineLevel() || b.colFrags != null || Style.flowOf(s.wmode) != 0) return;
        // A box is recorded only when it crosses the cut and has no effects, hiding, partial
        // opacity or existing cut. Its children are searched either way.
        if (y + b.h > cut + EPS && !s.effects && !s.hidden && !(s.opacity < 1) && b.cut == null) out.add(new Recorder.Stretch(b, x, y));
        // Child positions include relative-position offsets, so stretches land where the boxes are
        // painted.
        for (Box k : b.kids) open(k, x + k.x + RelativeShift.shiftX(k), y + k.y + RelativeShift.shiftY(k), cut, out);
    }

    /** Lowest bottom of a subtree's non-absolute element descendants. */
    private static float contentBottom(Box b, float ay) {
        // Starts from 0, so a box with no qualifying children reports 0 rather than its own top.
        float e = 0;
        for (Box k : b.kids) {
            if (k.kind != Kind.ELEMENT || k.style == null || k.style.absolute) continue;
            e = Math.max(e, Math.max(ay + k.y + k.h, contentBottom(k, ay + k.y)));
        }
        return e;
    }

    private static float bottom(Box b, float ay) {
        // Includes the box's own bottom, unlike contentBottom.
        float e = ay + b.h;
        for (Box k : b.kids)
            if (k.kind == Kind.ELEMENT && !k.style.absolute) e = Math.max(e, bottom(k, ay + k.y));
        return e;
    }

    private List<Float> absTops = new ArrayList<>();

    /** Abs box tops from the last breaks() pass. */
    public List<Float> absTops() { return absTops; }

    /** Push absolutely positioned boxes' content past page breaks like flow. */
    private void absPush(Box b, float ay) {
        for (Box k : b.kids) {
            // Fixed boxes are skipped outright, and absolute boxes containing them are not entered
            // through this path.
            if (k.kind != Kind.ELEMENT || k.style == null || k.style.fixed) continue;
            if (k.style.absolute) {
                // Boxes with the initial containing block as their containing block are not
                // pushed.
                if (k.icbAbs()) continue;
                float g = pushIn(k, ay + k.y);
                if (g > 0 && k.heightLen().isAuto()) k.h += g; // an auto-height box grows with its pushed content
            } else absPush(k, ay + k.y);
        }
    }
    /** Push a box's unsplittable in-flow kids off any page break they straddle, recursing into plain blocks; returns the growth. Boxes that clip or scroll are left alone. */
    private float pushIn(Box a, float ay) {
        // Inline content, clipping boxes and scrollers keep their content unmoved.
        if (Layout.inlineContext(a) || a.style.clips() || scroller(a)) return 0;
        float grown = 0;
        for (Box c : a.kids) {
            if (c.kind != Kind.ELEMENT || c.style == null || c.style.absolute || c.style.fixed || Floats.is(c)) continue;
            c.y += grown;             // siblings below inherit this growth's drop
            float top = ay + c.y;
            // An unsplittable kid that straddles a page top, starts below the previous page top
            // and is no taller than pageRoom moves down to that page top. For example, top 690,
            // height 40 and page top 700 give a shift of 10.
            if (monolith(c) || c.isImage() || c.isControl() || c.atomicInline()) {
                for (int i = 1; i < starts.size(); i++) {
                    float pt = starts.get(i)[0], ppt = starts.get(i - 1)[0];
                    // pageRoom is the room of the last opened page, so kids taller than that are
                    // left straddling.
                    if (top < pt - EPS && top + c.h > pt + EPS && top > ppt + EPS && c.h <= pageRoom + EPS) {
                        c.y += pt - top; grown += pt - top; moved = true; break;
                    }
                }
            } else if (c.style.display == Display.BLOCK || c.style.display == Display.FLOW_ROOT) {
                float g = pushIn(c, top);
                // A nested block's growth is passed up only when the block has auto height; a
                // fixed-height block absorbs it.
                if (g > 0 && c.heightLen().isAuto()) { c.h += g; grown += g; }
            }
        }
        return grown;
    }
    private static float overflowBottom(Box b, float ay) {
        float e = ay + b.h;
        // Clipping or scrolling boxes hide their overflow, so their children are not counted.
        if (b.style.clips() || b.style.scrolls()) return e;
        for (Box k : b.kids)
            if (k.kind == Kind.ELEMENT && !k.style.absolute && !k.style.fixed)
                e = Math.max(e, overflowBottom(k, ay + k.y));
        return e;
    }

    private void add(float top, String name, boolean blank, float[] head) {
        // Blank pages and callers passing an explicit head get no computed header. Otherwise the
        // head is the innermost table header, joined with the open clones' top edges unless
        // runStep is running.
        if (head == null && !blank) {
            head = tableHead(top);
            if (!clones.isEmpty() && !running) head = join(cloneHead(top), head);
        }
        // Record the final room of the page being closed.
        if (!rooms.isEmpty()) rooms.set(rooms.size() - 1, hc);
        starts.add(new float[] { top });
        names.add(name);
        blanks.add(blank);
        heads.add(head);
        float room = geo.contentHeight(starts.size() - 1 + base, name, blank);
        pageRoom = room;
        float[] foot = null;
        // Repeat the innermost table footer whose table runs past this page.
        for (int i = tableFoots.size() - 1; foot == null && !blank && i >= 0; i--) {
            float[] f = tableFoots.get(i);
            // A table footer repeats only when the page starts above the footer and the table's
            // end lies past the room left after the header.
            if (f != null && top < f[0] - EPS && footEnd(i, f) - top > room - len(head)) foot = f;
        }
        // Cloned boxes' bottom edges repeat as footers too.
        if (!blank && !running) foot = join(foot, cloneFoot(top, room - len(head)));
        feet.add(foot);
        overs.add(0);
        // Room left for content: for example, 800 from geometry minus a 40 header and a 30 footer
        // gives 730.
        hc = room - len(head) - len(foot);
        rooms.add(hc);
        colStart = top;
        // Resetting lead to the page top means atTop() only accepts y values at the new page's top
        // until noteLead raises it.
        lead = top;
    }

    /** Where a table's repeated footer counts as ending: the cloned table's bottom when set, else the footer's end. */
    private float footEnd(int table, float[] foot) {
        float e = tableEnds.get(table);
        // -1 marks a table without cloned decoration.
        return e < 0 ? foot[1] : e;
    }

    /** The table header run a page head ends with, or null. */
    private float[] tableHeadIn(float[] h) {
        // A page head built by join() ends with the table header run, so the match compares that
        // final end value.
        if (h != null && h.length >= 2) for (float[] t : tableHeads) if (t != null && Math.abs(h[h.length - 1] - t[1]) <= EPS) return t;
        return null;
    }

    private float[] tableFootIn(float[] f) {
        // A table footer starts a page's foot run, so the match compares starts.
        if (f != null && f.length >= 2) for (float[] t : tableFoots) if (t != null && Math.abs(f[0] - t[0]) <= EPS) return t;
        return null;
    }

    /** Open the next page while content runs over: the current page's footer room is released (a table footer stays, marked overrun), and a repeated table header on the new page is marked overrun too. */
    private void runStep() {
        int pi = starts.size() - 1;
        float[] f = feet.get(pi);
        if (f != null && !blanks.get(pi)) {
            // Releasing the footer frees its height. For example, hc 600 plus a 40 footer gives
            // 640, so the page breaks at its full content bottom.
            hc += len(f);
            float[] tf = tableFootIn(f);
            if (tf != null) { overs.set(pi, overs.get(pi) | 2); feet.set(pi, tf); } else feet.set(pi, null);
        }
        // running suppresses clone heads and feet in add(), and finally resets it even if add
        // throws.
        running = true;
        try { add(colStart + hc, curName, false, null); } finally { running = false; }
        int ni = starts.size() - 1;
        float[] h = heads.get(ni), nf = feet.get(ni);
        // On the new page, a repeated table header is overrun by the continuing content, so its
        // height is given back to hc.
        if (h != null && tableHeadIn(h) != null) { hc += len(h); overs.set(ni, 1); }
        if (nf != null && tableFootIn(nf) != null) overs.set(ni, overs.get(ni) | 2);
    }

    /** Lay pages for content running past the page bottom up to `bottom`; when the rest fits over the page's table footer, the footer is overrun instead. */
    private void runOver(Box box, float bottom) {
        while (hc > EPS && bottom - colStart > hc + EPS) {
            int pi = starts.size() - 1;
            float[] f = feet.get(pi);
            // The rest fits when the table footer is overrun.
            if (f != null && tableFootIn(f) != null && !blanks.get(pi) && bottom - colStart <= hc + len(f) + EPS) {
                overs.set(pi, overs.get(pi) | 2);
                // Capping overrun at the page end stops passOver and cut from laying another page
                // for this content.
                overrun = Math.min(overrun, colStart + hc);
                break;
            }
            runStep();
        }
        // When the box ends inside an overrun header, move what follows below it.
        int pi = starts.size() - 1;
        float[] h = heads.get(pi);
        if (box != null && (overs.get(pi) & 1) != 0 && h != null) {
            // For example, with the new page at 1400, a 30 header and the box ending at 1420, the
            // following content moves down by 10.
            float g = colStart + len(h) - bottom;
            if (g > EPS) shiftAfter(box, g);
        }
    }

    /** Move the siblings after `box` and its ancestors down by g, growing auto-height ancestors; absolute boxes with a set top stay. */
    private void shiftAfter(Box box, float g) {
        boolean any = false;
        for (Box b = box; b != null && b.parent != null; b = b.parent) {
            Box p = b.parent;
            for (int k = p.kids.indexOf(b) + 1; k < p.kids.size(); k++) {
                Box s = p.kids.get(k);
                // Absolute boxes with a set top offset keep their position.
                if (s.style != null && s.style.absolute && s.style.offset != null && s.style.offset[0] != null && !s.style.offset[0].isAuto()) continue;
                moves.move(s, g);
                any = true;
            }
            // Once any sibling has moved, an auto-height parent grows by g. A parent with a fixed
            // height or no style ends the walk.
            if (any) { if (p.style == null || !p.heightLen().isAuto()) break; moves.grow(p, g); }
        }
        moved |= any;
    }

    /** Footer run of the open cloned boxes' bottom edges for a page starting at `top`, or null. */
    private float[] cloneFoot(float top, float room) {
        float[] foot = null;
        // Walks from the innermost clone outward, stopping at cloneLimit, so the edges of nested
        // clones stack from the inside out.
        for (int i = cloneLimit() - 1; i >= 0; i--) {
            Box b = clones.get(i);
            float ay = cloneTops.get(i);
            float end = ay + b.h;
            // from is where the bottom inset starts; insetY minus contentTop is the bottom inset.
            // For example, ay 100, h 900, insetY 30 and contentTop 10 give a bottom inset of 20,
            // from 980 and end 1000.
            float from = end - (b.insetY() - b.contentTop());
            if (from - top <= EPS || end - top <= room + EPS
                    || from <= ay + b.contentTop() + EPS   // no content between the edges
                    || foot != null && Math.abs(foot[1] - from) > EPS) break; // runs must be contiguous
            // Each outer edge extends the run downward. With a page top of 200 and room 700, the
            // example's end − top = 800 > 700 gives a footer of {980, 1000}.
            foot = new float[] { foot == null ? from : foot[0], end };
        }
        return foot;
    }

    /** Clones belonging to tables still open on the current page. */
    private int cloneLimit() {
        // The innermost table with a repeating run limits the list to the clones that were open
        // when that table was entered, so clones opened inside it do not add edge runs.
        for (int i = tables.size() - 1; i >= 0; i--)
            if (tableHeads.get(i) != null || tableFoots.get(i) != null) return tableClones.get(i);
        return clones.size();
    }

    /**
     * Only the value clone enables repeated edges; a missing value counts as slice.
     */
    private static boolean cloneStyle(Box b) { return b.style.get("box-decoration-break", "slice").equals("clone"); }

    /** Reserve a cloned box's bottom edge as a footer on the current page when the box runs past it. */
    private void cloneRoom(Box box, float ay) {
        float end = ay + box.h;
        float from = end - (box.insetY() - box.contentTop());
        // Nothing is reserved on a blank page, when the box ends within the room, when the box has
        // no content between its insets, or when the edge would start at or above the page top.
        if (blanks.get(blanks.size() - 1) || end - colStart <= hc + EPS
                || from <= ay + box.contentTop() + EPS || from <= colStart + EPS) return;
        // Merge with a footer run that starts where this edge ends.
        float[] f = feet.get(feet.size() - 1);
        // A new run, a run that ends where the existing foot begins, or an addition to a table
        // footer (when no clones were opened inside that table) are accepted. Any other existing
        // foot leaves the room unchanged.
        if (f == null) feet.set(feet.size() - 1, new float[] { from, end });
        else if (Math.abs(f[0] - end) <= EPS) feet.set(feet.size() - 1, new float[] { from, f[1] });
        else if (tableFootIn(f) != null && clones.size() <= cloneLimit()) feet.set(feet.size() - 1, join(f, new float[] { from, end }));
        else return;
        // hc shrinks only when the edge was actually recorded.
        hc -= end - from;
    }

    /** Header run of the open cloned boxes' top edges for a page starting at `top`, or null. */
    private float[] cloneHead(float top) {
        float[] head = null;
        // Walks from the outermost clone inward, so top edges stack from the outside in.
        for (int i = 0; i < cloneLimit(); i++) {
            Box b = clones.get(i);
            float ay = cloneTops.get(i);
            float in = ay + b.contentTop();
            // A clone contributes only when the page starts below its content top and above its
            // bottom.
            if (top <= in + EPS || top >= ay + b.h - EPS) continue;
            if (head != null && Math.abs(head[1] - ay) > EPS) return head; // runs must be contiguous
            // For example, an outer clone at ay 0 with contentTop 20 and an inner clone at ay 20
            // with contentTop 35 give a head of {0, 35}.
            head = new float[] { head == null ? ay : head[0], in };
        }
        return head;
    }

    /** Top of the first in-flow content under the last noted box. */
    private float edgeEnd = -1;

    private boolean running;
    private float emptyStart;

    /** Where a break before `ay` lands: before the empty boxes leading up to it. */
    float cutAt(float ay) { return Math.min(ay, Math.max(emptyStart, colStart)); }

    /** A break at `ay` moves up before leading empty boxes when that stays below the page start. */
    private float before(float at, float ay) {
        // Only a break exactly at the box's own top is moved up.
        if (Math.abs(at - ay) > EPS) return at;
        float c = cutAt(ay);
        // Moving the break up to the page top would open an empty page, so the original point is
        // kept in that case.
        return c > colStart + EPS ? c : at;
    }

    /** Track where a run of empty leading boxes starts, and the page's lead when the box is at its top. */
    private void noteLead(Box box, float ay) {
        if (ay > edgeEnd + EPS || ay <= colStart + EPS) emptyStart = ay; // a box not directly leading into the last one starts a new run
        float e = Float.MAX_VALUE;
        for (Box k : box.kids)
            if (flowKid(k)) e = Math.min(e, k.y);
        // For example, a box at 480 whose first in-flow kid sits at offset 0 gives edgeEnd 480.
        // That kid's own noteLead at 480 then continues the same empty run.
        edgeEnd = e == Float.MAX_VALUE ? ay : Math.max(edgeEnd < ay ? ay : edgeEnd, ay + e);
        if (!atTop(ay)) return;
        float y = Float.MAX_VALUE;
        for (Box k : box.kids)
            if (flowKid(k)) y = Math.min(y, k.y);
        // At the page top, lead advances to the first in-flow kid, so the box's top padding and
        // borders still count as the top.
        if (y != Float.MAX_VALUE) lead = Math.max(lead, ay + y);
    }

    /** Whether ay is at the page top, before any content on it. */
    boolean atTop(float ay) { return ay <= Math.max(colStart, lead) + EPS; }

    private void cut(float top, int side, String name) {
        // Lay the pages for content that ran past the page end first.
        while (!truncated && hc > EPS && top - colStart > hc + EPS && (overrun > colStart + hc + EPS || clones.isEmpty() && reach > colStart + hc + EPS) && !blanks.get(blanks.size() - 1)) runStep();
        // Whether the next page is a left page.
        boolean leftNext = ((starts.size() + base) % 2 == 1) != rtlPages;
        // Side 2 adds a blank filler page at the same top when leftNext is true; side 1 adds one
        // when it is false.
        if (side != 0) { if ((side == 2 && leftNext) || (side == 1 && !leftNext)) add(top, curName, true, null); }
        // The name is set before add, so the new page takes it.
        curName = name;
        add(top, name, false, null);
    }

    /** The innermost repeating table header for a page starting at `top` below it inside its table, or null. */
    private float[] tableHead(float top) {
        for (int i = tables.size() - 1; i >= 0; i--) {
            float[] h = tableHeads.get(i);
            // A header repeats only on pages starting at or below its end and strictly below its
            // start.
            if (h != null && top >= h[1] - EPS && top > h[0] + EPS) return h;
        }
        return null;
    }
    void cut(float top) {
        // Keeps the current page name and requests no side.
        cut(top, 0, curName);
    }

    /** Saved pagination state from page `from` on, for restoring after a re-run. */
    final class Snap {
        final int from;
        private final List<float[]> st, hd, ft;
        private final List<String> nm;
        private final List<Boolean> bl;
        private final List<Integer> ov;
        private final List<Float> rm;
        private final java.util.Map<Integer, Float> ends;
        private final float cs, room, pr, ld, rc, run, es, ee;
        private final String name;
        private final int sl;
        Snap(int from) {
            this.from = from;
            st = new ArrayList<>(starts.subList(from, starts.size()));
            hd = new ArrayList<>(heads.subList(from, heads.size()));
            ft = new ArrayList<>(feet.subList(from, feet.size()));
            nm = new ArrayList<>(names.subList(from, names.size()));
            bl = new ArrayList<>(blanks.subList(from, blanks.size()));
            ov = new ArrayList<>(overs.subList(from, overs.size()));
            // The open page's room entry is only updated when it closes, so the live hc is stored
            // in its place.
            rm = new ArrayList<>(rooms.subList(from, rooms.size())); rm.set(rm.size() - 1, hc);
            ends = new java.util.HashMap<>(pageEnd);
            cs = colStart; room = hc; pr = pageRoom; ld = lead; rc = reach; run = overrun; es = emptyStart; ee = edgeEnd;
            name = curName; sl = sliver;
        }
        float[] after() {
            // Tops of the saved pages after the first one.
            float[] a = new float[st.size() - 1];
            for (int i = 1; i < st.size(); i++) a[i - 1] = st.get(i)[0];
            return a;
        }
        float start() {
            return st.get(0)[0];
        }
        float room() {
            return room;
        }
        float room(int i) {
            return rm.get(i);
        }

        boolean blank(int i) {
            return bl.get(i);
        }
        float reach() {
            return rc;
        }
        float overrun() {
            return run;
        }
        void restore() {
            // Restoring against itself with d = 0 makes since() return every saved value
            // unchanged.
            restore(null, 0, this);
        }
        /** Bring the saved state back; a non-null `at` replaces the later pages' tops. */
        void restore(float[] at, float d, Snap base) {
            // Every list is cut back to from before the saved entries are appended. The arrays are
            // the same objects that were saved.
            for (List<?> l : List.of(starts, heads, feet, names, blanks, overs, rooms)) l.subList(from, l.size()).clear();
            starts.addAll(st);
            // When at is given, it replaces the tops of the pages after the first saved one.
            if (at != null) for (int i = 0; i < at.length; i++) starts.set(from + 1 + i, new float[] { at[i] });
            heads.addAll(hd);
            feet.addAll(ft);
            names.addAll(nm);
            blanks.addAll(bl);
            overs.addAll(ov);
            rooms.addAll(rm);
            pageEnd.clear();
            pageEnd.putAll(ends);
            // colStart follows the last page's top, including a replaced one.
            colStart = starts.get(starts.size() - 1)[0];
            hc = room;
            pageRoom = pr;
            // Values unchanged since `base` stay; the others shift by d.
            lead = since(ld, base.ld, d);
            // For example, with base.rc 500, a saved rc of 800 and d = 20, reach becomes 820; a
            // saved rc of 500 stays 500.
            reach = since(rc, base.rc, d);
            overrun = since(run, base.run, d);
            emptyStart = since(es, base.es, d);
            edgeEnd = since(ee, base.ee, d);
            curName = name;
            sliver = sl;
            // A restore always clears truncated, so the next cut can lay run-over pages again.
            truncated = false;
        }
        private static float since(float v, float was, float d) {
            return v == was ? v : v + d;
        }
    }
    Snap snap(int from) {
        return new Snap(from);
    }
    int pages() {
        return starts.size();
    }
    void leadTo(float y) {
        // leadTo, reachTo and overrunTo only ever raise their values.
        lead = Math.max(lead, y);
    }
    void reachTo(float y) {
        reach = Math.max(reach, y);
    }
    void overrunTo(float y) {
        overrun = Math.max(overrun, y);
    }
    /** Drop cached lines after boxes moved. */
    void movedLines() { lineCache.clear(); moved = true; }
    static boolean forces(BreakValue v) { return v.forcesPage(); }
    static boolean avoidWord(BreakValue v) { return v.avoidsPage(); }

    /** True when a break between a and b is avoided. */
    private static boolean avoidBetween(Box a, Box b) {
        return avoidWord(a.style.breakAfter) || avoidWord(b.style.breakBefore);
    }

    /** In-flow children only: neither text nor absolutely positioned ones fill or cut a fragmentainer. */
    static boolean flowKid(Box k) { return k.kind != Kind.TEXT && (k.kind != Kind.ELEMENT || !k.style.absolute); }

    private static List<Box> inFlow(Box b) {
        List<Box> in = new ArrayList<>();
        // Floats are excluded too, since they do not take part in sibling break propagation.
        for (Box k : b.kids) if (flowKid(k) && !Floats.is(k)) in.add(k);
        return in;
    }

    /** A box's forced break-before/after, else one propagated from its first/last in-flow child or a row flex container's edge line. */
    private BreakValue edge(Box b, boolean before) {
        BreakValue own = before ? b.style.breakBefore : b.style.breakAfter;
        // A box's own forced value wins over anything it could propagate.
        if (forces(own)) return own;
        // In a row flex container, the edge line's forced items force the edge.
        if (b.style.isFlex() && b.style.isRow() && b.flexLines != null && b.flexLineAt != null && !b.flexLines.isEmpty()) {
            BreakValue v = BreakValue.AUTO;
            for (Box it : b.flexLines.get(edgeLine(b, before))) {
                if (!flowKid(it)) continue;
                BreakValue e = edge(it, before);
                // Among the edge line's forced items, the one with the largest pageSide wins. An
                // empty line yields AUTO.
                if (forces(e) && (!forces(v) || e.pageSide() > v.pageSide())) v = e;
            }
            return v;
        }
        // Unbreakable boxes do not propagate their children's forced breaks.
        if (!breakable(b)) return BreakValue.AUTO;
        List<Box> in = inFlow(b);
        if (in.isEmpty()) return BreakValue.AUTO;
        // Propagation recurses through the first or last in-flow child, so a break-before deep
        // inside the first descendant reaches this box.
        return edge(in.get(before ? 0 : in.size() - 1), before);
    }

    /** Index of the flex line with the smallest (or largest) position. */
    private static int edgeLine(Box b, boolean first) {
        int e = 0;
        // flexLineAt holds pairs of position and size per line; the bound check stops at whichever
        // runs out first.
        for (int i = 1; i < b.flexLines.size() && 2 * i < b.flexLineAt.length; i++)
            if (first ? b.flexLineAt[2 * i] < b.flexLineAt[2 * e] : b.flexLineAt[2 * i] > b.flexLineAt[2 * e]) e = i;
        return e;
    }
    /** Page name a box starts (or ends) with, taken through its first (last) in-flow child — inherited when it has none. */
    private static String name(Box b, String inh, boolean first) {
        // Inline-level boxes carry the inherited name.
        if (b.parent != null && b.inlineLevel()) return inh;
        String own = b.style.get("page", "auto");
        String used = own.equals("auto") ? inh : own;
        // Only block containers pass names on from their children.
        if (b.parent != null && !flowParent(b)) return used;
        List<Box> in = inFlow(b);
        if (in.isEmpty()) return used;
        return name(in.get(first ? 0 : in.size() - 1), used, first);
    }

    /** Page name the root starts with. */
    private static String firstName(Box root, String inh) {
        return name(root, inh, true);
    }

    /** Walk in-flow siblings, applying forced and named page breaks between them. */
    private void simKids(List<Box> kids, float pay, String inh, boolean start) {
        List<Box> in = new ArrayList<>();
        // Floats are kept here so that they are walked; pageNameBreak and the break test skip them
        // individually.
        for (Box k : kids) if (flowKid(k)) in.add(k);
        // A column flex container walks its items in y order.
        Box par = in.isEmpty() ? null : in.get(0).parent;
        if (par != null && par.style != null && par.style.isFlex() && !par.style.isRow())
            in.sort(java.util.Comparator.comparingDouble(x -> x.y));
        // A table footer group is placed last: walk in y order.
        for (Box k : in) if (k.style.display == Display.TABLE_FOOTER_GROUP) {
            in.sort(java.util.Comparator.comparingDouble(x -> x.y));
            break;
        }
        for (int i = 0; i < in.size(); i++) {
            Box k = in.get(i);
            // Content wholly above the resume point only records floors.
            if (startY > 0 && pay + k.y + k.h <= startY + -EPS) { floorGone(in, i, pay, inh, start); continue; }
            // A previous sibling that was skipped as wholly above the resume point does not count
            // as prev.
            Box prev = i > 0 && !(startY > 0 && pay + in.get(i - 1).y + in.get(i - 1).h <= startY + -EPS) ? in.get(i - 1) : null;
            float top = pay + k.y;
            if (prev != null) reach = Math.max(reach, pay + prev.y + prev.h);
            String kn = name(k, inh, true);
            boolean floated = Floats.is(k) || prev != null && Floats.is(prev);
            BreakValue bv = edge(k, true), av = prev == null ? BreakValue.AUTO : edge(prev, false);
            boolean named = pageNameBreak(in, i, inh, kn);
            boolean first = start && i == 0;
            // Floats never force breaks, and the first kid of the walk's start never breaks before
            // itself.
            if (!Floats.is(k) && !first && (forces(bv) || forces(av) || named)) {
                int side = Math.max(forces(bv) ? bv.pageSide() : 0, forces(av) ? av.pageSide() : 0);
                float m = breakMargin(k), prevEnd = prev == null ? colStart : pay + prev.y + prev.h;
                // The break sits at the kid's margin top but not above the previous sibling's end.
                // For example, prevEnd 400, top 430 and margin 20 give 410; prevEnd 420 gives 420.
                float at = Math.max(top - m, Math.min(prevEnd, top));
                // A break at or above the resume point records its floor without a page limit.
                boolean above = startY > 0 && top <= startY + EPS;
                if (!atTop(top) || above) floorBreak(k, pay, m, top, above ? Float.POSITIVE_INFINITY : colStart + hc);
                // At the page top a plain break only renames the page; a sided one may still add a blank page.
                if (!atTop(top)) cut(at, side, kn);
                else if ((side != 0 && starts.size() == 1 && prev == null) || (side != 0 && blanks.size() > 0)) cut(at, side, kn);
                else curName = kn;
            }
            // The first kid's page name applies to the current page.
            if (first && named) curName = kn;
            // The page count before the walk, used to tell whether walking k opened exactly one
            // page.
            int before = starts.size();
            String own = k.style.get("page", "auto");
            // A kid with its own page value passes it down; otherwise the inherited name
            // continues.
            simBox(k, top, own.equals("auto") ? inh : own, start && i == 0);
            // A break avoided before k moves the new page up to the start of the avoid chain.
            if (prev != null && starts.size() == before + 1 && starts.get(before)[0] == top && avoidBetween(prev, k)) {
                // The chain start is the earliest sibling linked to k by avoided breaks, found by
                // LineCuts.chainStart.
                int j = LineCuts.chainStart(in, i - 1, Pagination::avoidBetween);
                float jt = pay + in.get(j).y, prevStart = starts.get(before - 1)[0];
                // The page start moves up only when LineCuts.movesUp accepts it and the page
                // before is not a blank filler.
                if (LineCuts.movesUp(jt, prevStart, pay + k.y + k.h, hc) && !blanks.get(before - 1)) {
                    starts.set(before, new float[] { jt });
                    colStart = jt;
                }
            }
        }
    }

    /** True when a page name change opens a page here between in-flow siblings. */
    private boolean pageNameBreak(List<Box> in, int i, String inh, String kn) {
        Box k = in.get(i), pn = null;
        for (int j = i - 1; j >= 0; j--) if (!Floats.is(in.get(j))) { pn = in.get(j); break; }
        // A name break needs a previous non-float sibling inside a block-flow parent whose ending
        // name differs from k's starting name.
        return pn != null && !Floats.is(k) && flowParent(k.parent) && !kn.equals(name(pn, inh, false));
    }

    private static float breakMargin(Box k) {
        // The top margin is resolved against the parent width (0 at the root) and clamped at 0, so
        // negative margins never pull a break up.
        return k.style.margin != null && k.style.margin[0] != null ? Math.max(0, k.style.margin[0].resolveOr(k.parent == null ? 0 : k.parent.w, 0)) : 0;
    }

    /** Record a floor for k when floats above push it below `top`. */
    private void floorBreak(Box k, float pay, float m, float top, float limit) {
        if (hc <= EPS) return;
        // BreakFloors.below gives the lowest float bottom that k must clear, up to limit.
        float low = BreakFloors.below(k, pay, rootBox, limit);
        // The floor is stored relative to shift. For example, with shift 0, low 500, margin 10 and
        // top 480, the floor is 510.
        if (low + m > top + EPS) floorsNext.put(k, low + m - shift);
    }

    /** Record floors for forced breaks in content wholly above the resume point. */
    private void floorGone(List<Box> in, int i, float pay, String inh, boolean start) {
        Box k = in.get(i), last = i > 0 ? in.get(i - 1) : null;
        // Without floats in the document there are no floors to record.
        if (Floats.is(k) || !rootBox.hasFloats) return;
        boolean first = start && i == 0;
        boolean forced = !first && (forces(edge(k, true)) || last != null && forces(edge(last, false)) || pageNameBreak(in, i, inh, name(k, inh, true)));
        if (forced) floorBreak(k, pay, breakMargin(k), pay + k.y, Float.POSITIVE_INFINITY);
        String own = k.style.get("page", "auto");
        List<Box> kids = inFlow(k);
        // Only descendants also lying wholly above the resume point are searched, with the
        // inherited name and the first-kid flag passed down.
        for (int j = 0; j < kids.size(); j++) if (pay + k.y + kids.get(j).y + kids.get(j).h <= startY + -EPS)
            floorGone(kids, j, pay + k.y, own.equals("auto") ? inh : own, first && j == 0);
    }

    /** Lay the pages that content running past the page end fills before `ay`. */
    private void passOver(float ay) {
        while (!truncated && hc > EPS && ay - colStart > hc + EPS && (overrun > colStart + hc + EPS || clones.isEmpty() && reach > colStart + hc + EPS) && !blanks.get(blanks.size() - 1)) runStep();
    }

    /** Walk a box for breaks; `inh` is the page name it inherits. */
    void simBox(Box box, float ay, String inh, boolean start) {
        // A float pushed to the next page is not walked on this page.
        if (Floats.is(box) && box.kind == Kind.ELEMENT && ownFloat(box) && pushFloat(box, ay)) return;
        passOver(ay);
        for (Box k : box.kids)
            if (Floats.is(k) && k.kind == Kind.ELEMENT && ownFloat(k)) pushFloat(k, ay + k.y);
        float bottom = ay + box.h;
        noteLead(box, ay);
        // A nested multicol with laid-out column rows is handled entirely by simNested.
        if (!Float.isNaN(box.nestR0) && box.style.multicol() && box.colRows != null && hc > EPS) { simNested(box, ay, bottom); return; }
        // A box whose bottom, overflow included, fits the room needs no further walking unless it
        // holds a forced or page-name break.
        if (Math.max(bottom, overflowBottom(box, ay)) - colStart <= hc + EPS && !(forcedInside(box, inh))) return;

        // A box avoiding breaks inside that doesn't fit the rest of the page starts a new one.
        float forced = avoidWord(box.style.breakInside) ? firstForced(box, inh) : Float.NaN;
        // The first forced break's offset lets an avoid box stay on the page when that break falls
        // within the room. For example, with room to 700, a box at 500 and a forced break at
        // offset 150 ends its first piece at 650 and stays.
        if (avoidWord(box.style.breakInside) && !atTop(ay) && ((breakable(box) | cuttable(box)) && (Float.isNaN(forced) || ay + forced - colStart > hc + EPS))) { cut(cutAt(ay)); lead = Math.max(lead, ay); noteLead(box, ay); }

        // Only horizontal row flex containers with line data go line by line; a false return falls
        // through to the generic paths.
        if (box.style.isFlex() && box.style.isRow() && box.style.wmode == 0 && simRows(box, ay, inh)) return; // line by line when it has flex lines
        if (cuttable(box)) { simCuttable(box, ay, bottom); return; }
        // Unbreakable boxes, and avoid boxes that fit a page without forced breaks inside, are
        // placed as one piece.
        if (!breakable(box) || avoidWord(box.style.breakInside) && box.h <= hc + EPS && !forcedInside(box, inh)) { simMonolith(box, ay, bottom); return; }

        boolean table = box.style.display == Display.TABLE || box.style.isTable();
        // Cloned decoration repeats the box's edges on each page.
        boolean clone = box.parent != null && cloneStyle(box) && box.insetY() > EPS && box.kind == Kind.ELEMENT;
        if (table) enterTable(box, ay, clone);
        if (clone) {
            clones.add(box);
            cloneTops.add(ay);
            // Counting the table's own clone in its limit lets the table's own edges repeat with
            // its header and footer.
            if (table) tableClones.set(tableClones.size() - 1, clones.size());
            cloneRoom(box, ay);
        }
        // finally pops the table and clone stacks even when the walk throws.
        try {
            if (box.style.display == Display.TABLE_ROW) flows.row(box, ay, inh);
            else if (Layout.inlineContext(box)) simLines(box, ay, PageFlows.flow(box) ? lineEnd(box) : box.h);
            else simKids(box.kids, ay, inh, start);
        } finally { leaveBox(box, ay, table, clone); }
    }

    /** A nested multicol with laid-out column rows: cut at each row and report the room it really gets on its page. */
    private void simNested(Box box, float ay, float bottom) {
        // A first column row at 0 means the content starts on the next page.
        boolean push = box.colRows.length > 0 && box.colRows[0] == 0;
        if (!atTop(ay) && (push || ay + box.contentTop() >= colStart + hc - EPS)) cut(cutAt(ay));
        // Report the room when it differs from what the columns were laid out for.
        float real = colStart + hc - ay - box.contentTop();
        Float had = layout.pageFix.get(box);
        // The room is reported only when it differs from nestR0 and from what layout.pageFix
        // already holds, so repeated passes stop reporting once they agree.
        if (Math.abs(real - box.nestR0) > EPS && (had == null || Math.abs(had - real) > EPS)) pageFixNext.put(box, real);
        // Each row boundary below the page top becomes a cut, even when the page still has room.
        for (float r : box.colRows) if (ay + r > colStart + EPS) cut(ay + r);
        if (bottom - colStart > hc + EPS) { overrun = Math.max(overrun, bottom); runOver(box, bottom); }
    }

    /** Cut an empty block box at page ends, never inside its top or bottom insets. */
    private void simCuttable(Box box, float ay, float bottom) {
        // inTop is where the content starts and inBottom where the bottom inset starts, both in
        // document y.
        float inTop = ay + box.contentTop(), inBottom = bottom - (box.insetY() - box.contentTop());
        while (bottom - colStart > hc + EPS && hc > EPS) {
            float at = colStart + hc;
            // For example, with page end 700 and a box at 650 with a 100 top inset, 700 < 750. The
            // box starts below the page top, so it moves to the next page whole.
            if (at < inTop - EPS) {                      // the page ends inside the top inset
                if (ay > colStart + EPS) cut(before(ay, ay)); // move the box to the next page
                else cut(Math.min(inTop, bottom));       // the box starts the page: cut below its top inset
                continue;
            }
            // Taking the max with colStart + EPS guarantees the cut moves forward and the loop
            // ends.
            cut(Math.min(at, Math.max(inBottom, colStart + EPS))); // cut at the page end, not past the bottom inset
        }
    }

    /** An unbreakable box: move it to a new page when it doesn't fit, then run over if it is still too tall. */
    private void simMonolith(Box box, float ay, float bottom) {
        // In a column flex container, skip the pages the box starts past.
        Box p = box.parent;
        if (p != null && p.style != null && p.style.isFlex() && !p.style.isRow())
            while (hc > EPS && ay >= colStart + hc - EPS) cut(colStart + hc);
        if (!atTop(ay) && bottom - colStart > hc + EPS) { cut(cutAt(ay)); lead = Math.max(lead, ay); }
        // overrun is raised only when the box is still too tall after moving, so runOver has pages
        // to lay.
        if (bottom - colStart > hc + EPS) overrun = Math.max(overrun, bottom);
        runOver(box, bottom);
    }

    private void enterTable(Box box, float ay, boolean clone) {
        tables.add(box);
        // Repeated runs taller than a quarter of the page are dropped. For example, pageRoom 800
        // allows up to 200.01.
        float quarter = pageRoom / 4.0F + EPS;
        float[] head = noRepeat ? null : header(box, ay);
        if (head != null && head[1] - head[0] > quarter) head = null;
        float[] foot = noRepeat ? null : footer(box, ay);
        if (foot != null && foot[1] - foot[0] > quarter) foot = null;
        tableHeads.add(head);
        tableFoots.add(foot);
        tableClones.add(clones.size());
        tableEnds.add(clone ? ay + box.h : -1.0F);
        // A header at the page top is part of the leading edge, so lead moves below it.
        if (head != null && atTop(head[0])) lead = Math.max(lead, head[1]);
        // A resumed pass starting inside the table below its header repeats the header on its first page.
        float[] hd = tableHeads.get(tableHeads.size() - 1);
        // When a resumed pass starts inside a table below its header, that header is added to the
        // first page and its height comes out of hc.
        if (startY > 0 && starts.size() == 1 && heads.get(0) == null && hd != null && startY >= hd[1] - EPS
                && startY > hd[0] + EPS && startY < ay + box.h && starts.get(0)[0] == startY) {
            heads.set(0, hd);
            hc -= hd[1] - hd[0];
        }
        float[] had = feet.get(feet.size() - 1);
        // The footer is reserved on the current page when no table footer is there yet, the table
        // runs past the page, the walk is still above the footer, and the page is not blank.
        if (foot != null && (had == null || tableFootIn(had) == null)
                && footEnd(tables.size() - 1, foot) - colStart > hc + EPS && ay < foot[0] - EPS
                && !blanks.get(blanks.size() - 1)) {
            feet.set(feet.size() - 1, join(had, foot));
            hc -= foot[1] - foot[0];
        }
    }

    private void leaveBox(Box box, float ay, boolean table, boolean clone) {
        if (clone) {
            // A page that starts inside the cloned box's bottom inset is only a sliver.
            float last = starts.get(starts.size() - 1)[0];
            // A last real page that starts after the content top and within the bottom inset holds
            // only the edge, so it is marked as the sliver.
            if (starts.size() > 1 && !blanks.get(starts.size() - 1)
                    && last > ay + box.contentTop() + EPS && last < ay + box.h - EPS
                    && last >= ay + box.h - (box.insetY() - box.contentTop()) - EPS) {
                sliver = starts.size() - 1;
            }
            clones.remove(clones.size() - 1);
            cloneTops.remove(cloneTops.size() - 1);
        }
        if (table) {
            tables.remove(tables.size() - 1);
            tableHeads.remove(tableHeads.size() - 1);
            tableFoots.remove(tableFoots.size() - 1);
            tableClones.remove(tableClones.size() - 1);
            tableEnds.remove(tableEnds.size() - 1);
        }
    }

    /**
     * Page index mapped to an explicit bottom, set when a flex line starting past the page end
     * closes a page early.
     */
    private final java.util.Map<Integer, Float> pageEnd = new java.util.HashMap<>();
    private boolean truncated;
    private boolean moved;

    /** Break a row flex container between its flex lines, in position order; false when it has no line data. */
    private boolean simRows(Box box, float ay, String inh) {
        List<List<Box>> ls = box.flexLines;
        float[] at = box.flexLineAt;
        // Without positions for every line, the caller falls back to the generic paths.
        if (ls == null || at == null || at.length < 2 * ls.size() || ls.isEmpty()) return false;
        Integer[] order = new Integer[ls.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Lines are walked by position, which can differ from their order in the list.
        java.util.Arrays.sort(order, (p, q) -> Float.compare(at[2*p], at[2*q]));
        float c = ay + box.contentTop();
        for (int o = 0; o < order.length; o++) {
            int i = order[o];
            // A line's bottom also covers items that reach below its own extent.
            float top = c + at[2*i], bottom = top + at[2*i + 1];
            for (Box it : ls.get(i)) bottom = Math.max(bottom, ay + it.y + it.h);
            // Forced breaks on the items at the boundary with the previous line break there.
            if (o > 0) {
                // -1 means no forced break. A forced break between lines cuts at the new line's
                // top, unless the line is at the page top.
                int side = -1;
                for (Box it : ls.get(i)) if (flowKid(it) && forces(edge(it, true))) side = Math.max(side, edge(it, true).pageSide());
                for (Box it : ls.get(order[o - 1])) if (flowKid(it) && forces(edge(it, false))) side = Math.max(side, edge(it, false).pageSide());
                if (side >= 0 && !atTop(top)) { cut(top, side, curName); continue; }
            }
            List<Box> items = new ArrayList<>();
            for (Box it : ls.get(i)) if (flowKid(it)) items.add(it);
            boolean forced = false;
            for (Box it : items) forced |= (breakable(it) || cuttable(it)) && forcedInside(it, used(box, inh));
            // A line that fits without forced breaks inside its items needs no layout here.
            if (bottom - colStart <= hc + EPS && !(forced)) continue;
            int why = flows.line(box, ay, i, items, inh, !atTop(top));
            // PageFlows.line reports bit 1 when a cut is needed; bit 2 moves the cut to the first
            // item's top.
            if ((why & 1) == 0) continue;
            // A line starting past the page end cuts the page at the previous line's end.
            truncated = o > 0 && top > colStart + hc + EPS;
            // The closing page ends at the previous line's bottom instead of the next page's top.
            if (truncated) pageEnd.put(starts.size() - 1, c + at[2*order[o-1]] + at[2*order[o-1] + 1]);
            float first = Float.MAX_VALUE;
            for (Box it : items) first = Math.min(first, ay + it.y);
            // The first line breaks before leading empty boxes; later lines break at their top, or
            // at the first item top when bit 2 is set.
            cut(o == 0 ? cutAt(top) : (why & 2) != 0 ? Math.max(top, first) : top);
            truncated = false;
            lead = Math.max(lead, top);
            // Lay the line out again on the new page.
            flows.line(box, ay, i, items, inh, false);
        }
        return true;
    }

    /** Grow `box` and its growing ancestors by g, moving the siblings after them; absolute boxes with a set top stay. */
    void expandUp(Box box, float g) {
        List<Box> grown = new ArrayList<>();
        // Growth climbs while BoxShift.grows accepts the box and stops at the first flow box.
        for (Box b = box; b != null && b.style != null && BoxShift.grows(b); b = b.parent) {
            float end = b.y + b.h;
            moves.grow(b, g);
            grown.add(b);
            Box p = b.parent;
            if (p == null || PageFlows.flow(b)) break;
            int i = p.kids.indexOf(b);
            for (int k = 0; k < p.kids.size(); k++) {
                Box s = p.kids.get(k);
                // Earlier siblings starting above the grown box's old end stay put; all later
                // siblings, and earlier ones starting at or below that end, move.
                if (k == i || k < i && s.y < end - EPS) continue;
                if (s.style != null && s.style.absolute && s.style.offset != null && s.style.offset[0] != null && !s.style.offset[0].isAuto()) continue;
                moves.move(s, g);
            }
        }
        // Repeated runs of grown tables and clones follow the growth.
        moveRuns(grown, g);
        movedLines();
    }

    /** Late growth moves the repeated table footer and clone edge runs of the grown boxes along with them. */
    private void moveRuns(List<Box> grown, float g) {
        List<float[]> spans = new ArrayList<>();
        // The spans are the old extents of the grown tables' footers; the cloned tables' ends move
        // by g.
        for (int i = 0; i < tables.size(); i++) if (grown.contains(tables.get(i))) {
            float[] f = tableFoots.get(i);
            if (f != null) spans.add(new float[] { f[0], f[f.length - 1] });
            if (tableEnds.get(i) >= 0) tableEnds.set(i, tableEnds.get(i) + g);
        }
        for (int i = 0; i < clones.size(); i++) {
            Box b = clones.get(i);
            if (!grown.contains(b)) continue;
            // h already includes the growth, so g is subtracted to recover the old bottom edge.
            float end = cloneTops.get(i) + b.h - g;
            spans.add(new float[] { end - (b.insetY() - b.contentTop()), end });
        }
        if (spans.isEmpty()) return;
        // Page feet and table footers can share arrays, so the identity set shifts each array only
        // once.
        java.util.Set<float[]> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        List<float[]> runs = new ArrayList<>(tableFoots);
        runs.addAll(feet);
        for (float[] r : runs) {
            if (r == null || !seen.add(r)) continue;
            for (int j = 0; j + 1 < r.length; j += 2)
                for (float[] sp : spans) if (r[j] >= sp[0] - EPS && r[j + 1] <= sp[1] + EPS) { r[j] += g; r[j + 1] += g; break; }
        }
    }

    /** True when this pass moved boxes. */
    boolean moved() { return moved; }

    private static float[] footer(Box t, float ay) {
        float[] foot = null;
        boolean others = false, head = false, avoid = false;
        for (Box k : t.kids)
            if (k.kind == Kind.ANONYMOUS && k.style != null && k.style.display == Display.TABLE_ROW) others = true;
        for (Box k : t.kids) {
            if (k.kind != Kind.ELEMENT) continue;
            Display d = k.style.display;
            if (d == Display.TABLE_FOOTER_GROUP && foot == null) {
                // The footer run reaches up by the table's vertical spacing, so the gap above it
                // repeats too.
                foot = new float[] { ay + k.y - Pagination.spacing(t), ay + k.y + k.h };
                avoid = avoidWord(k.style.breakInside);
            } else if (d == Display.TABLE_HEADER_GROUP && !head) head = true;
            else if (k.style.isRowGroup() || d == Display.TABLE_ROW) others = true;
        }
        // A footer repeats only when there is other row content and the footer avoids breaks
        // inside it.
        return others && avoid ? foot : null;
    }
    private static float spacing(Box t) {
        // Collapsed borders have no spacing.
        return t.style != null && !t.style.collapsedBorders ? t.style.spacingY : 0;
    }

    private static float[] header(Box t, float ay) {
        for (Box k : t.kids)
            if (k.kind == Kind.ELEMENT && k.style.display == Display.TABLE_HEADER_GROUP)
                return avoidWord(k.style.breakInside) ? new float[]{ ay + k.y, ay + k.y + k.h + Pagination.spacing(t) } : null;
        return null;
    }

    private static String used(Box b, String inh) {
        String own = b.style.get("page", "auto");
        return own.equals("auto") ? inh : own;
    }

    /** True when b's subtree holds a forced or page-name break. */
    private boolean forcedInside(Box box, String inh) {
        return !Float.isNaN(firstForced(box, inh));
    }
    /** Offset of the first forced or page-name break inside box, or NaN. */
    private float firstForced(Box box, String inh) {
        String in = used(box, inh);
        // Name changes count only between children of a block-flow box.
        boolean names = flowParent(box);
        Box prev = null;
        for (Box k : box.kids) {
            if (k.kind == Kind.TEXT) continue;
            // Offsets are relative to box. For example, a kid at 300 with a forced break-before
            // returns 300, and a kid at 100 with an inner break at 50 returns 150.
            if (forces(k.style.breakBefore)) return k.y;
            float inner = firstForced(k, in);
            if (!Float.isNaN(inner)) return k.y + inner;
            // A forced break-after lands at the kid's bottom, after its subtree has been searched.
            if (forces(k.style.breakAfter)) return k.y + k.h;
            if (names && flowKid(k) && !Floats.is(k)) {
                if (prev != null && !name(prev, in, false).equals(name(k, in, true))) return k.y;
                prev = k;
            }
        }
        return Float.NaN;
    }
    /** Bottom of a box's last line plus its bottom inset, capped at its height. */
    private float lineEnd(Box box) {
        List<float[]> ls = lines(box);
        // Adds the bottom inset to the last line's bottom. For example, a line ending at 400 with
        // a 20 bottom inset gives 420, unless h is smaller.
        return ls.isEmpty() ? box.h : Math.min(box.h, ls.get(ls.size() - 1)[1] + box.insetY() - box.contentTop());
    }

    /** Page a block's line boxes: cut between lines, honouring widows and orphans.
     * `boxH` is the height the box is tested with when it is too short to split.
     */
    private void simLines(Box box, float ay, float boxH) {
        List<float[]> lines = lines(box);
        int n = lines.size();
        if (n == 0) return;
        Style s = box.style;
        // Lines already placed by an earlier piece count toward orphans.
        int orphans = Math.max(1, s.orphans - LineSplits.carried(box, ay, colStart, this::lines));
        int widows = LineCuts.widows(n, orphans, s.widows, false);
        float blockTop = LineCuts.blockTop(box, lines, ay, colStart);
        // Too few lines to split: keep them together unless they can't be.
        if (n < orphans + widows) {
            // LineCuts.tailBreak may handle the block on its own, in which case nothing more is
            // done.
            if (LineCuts.tailBreak(box, lines, ay, boxH, colStart, hc)) return;
            float tall = boxH > 0 ? boxH : lines.get(n - 1)[1];
            // here holds when the block starts at the page top or fits the rest of the page.
            boolean here = ay <= colStart + EPS || ay + tall - colStart <= hc + EPS;
            // When LineCuts.yields says the block cannot stay together, it splits anywhere with
            // one-line pieces.
            if (LineCuts.yields(tall, hc, !here && box.parent != null && LineCuts.avoidedTo(inFlow(box.parent), box, ay, colStart, Pagination::avoidBetween))) {
                orphans = widows = 1;
            } else {
                // Move the whole block to the next page when it doesn't fit here.
                if (!here) cut(before(blockTop, ay));
                return;
            }
        }
        for (int i = 0; i < n; i++) {
            float top = ay + lines.get(i)[0];
            float bottom = ay + lines.get(i)[1];
            // Each placed line's bottom raises reach, so run-over pages account for it.
            if (i > 0) reach = Math.max(reach, ay + lines.get(i - 1)[1]);
            passOver(top);
            // Lines that fit, or that start at the page top, need no cut.
            if (bottom - colStart <= hc + EPS || top <= colStart + EPS) continue;
            // LineCuts.cut picks a break that honours orphans and widows, and before() moves a
            // break at the box top above leading empty boxes.
            cut(before(LineCuts.cut(lines, i, ay, blockTop, colStart, hc, orphans, widows, false), ay));
        }
    }

    /** Boxes that never split: an orthogonal writing mode to the parent, or size/paint containment. */
    static boolean monolith(Box b) {
        // A box whose writing mode is horizontal while its parent's is not, or the reverse, never
        // splits.
        if (b.parent != null && b.parent.style != null && (b.style.wmode == 0) != (b.parent.style.wmode == 0)) return true;
        String c = b.style.get("contain", "none");
        // The contain value is matched by substring, so any value containing these words counts.
        return c.contains("size") || c.contains("strict") || c.contains("content") || c.contains("paint");
    }

    /** True for boxes that scroll in either direction. */
    private static boolean scroller(Box b) { return b.style.scrolls() || b.style.scrollsX(); }

    private static boolean flowParent(Box p) {
        // Only block-flow boxes pass page names and cut rules on to their children.
        return !p.style.isFlex() && !p.style.isGrid() && !p.style.isTable() && !p.style.display.tableOrPart();
    }
    /** An empty block box (or one holding only absolute boxes) that can be cut anywhere. */
    boolean cuttable(Box b) {
        Style ps = b.parent == null ? null : b.parent.style;
        boolean cell = ps != null && (ps.display == Display.TABLE_CELL || ps.display == Display.TABLE_CAPTION);
        boolean own = b.style.display == Display.TABLE_CELL;
        // Only empty block boxes (or ones holding only absolute boxes) inside block flow or table
        // cells qualify, with a positive height and none of the atomic, floating, transformed or
        // scrolling traits.
        return b.kind == Kind.ELEMENT && !"legend".equals(b.tag) && b.parent != null && (flowParent(b.parent) || cell || own)
                && !monolith(b) && (b.kids.isEmpty() || absOnly(b)) && b.frags.isEmpty() && b.h > 0
                && (b.style.display == Display.BLOCK || own) && !Floats.is(b) && !b.isControl() && !b.isImage() && !b.atomicInline() && !b.inlineLevel()
                && !b.style.transformed && !scroller(b) && !b.style.absolute;
    }

    private static boolean rowPart(Style s) { return s.display == Display.TABLE_ROW || s.display == Display.TABLE_CELL; }

    /** True when all of the box's children are absolutely positioned elements. */
    private static boolean absOnly(Box b) {
        for (Box k : b.kids) {
            if (k.kind == Kind.ELEMENT && k.style.absolute) continue;
            return false;
        }
        // A box with no kids also returns true.
        return true;
    }

    /** Whether a box's content can be broken across pages. */
    boolean breakable(Box b) {
        Style s = b.style;
        // Atomic and non-block boxes stay whole, except rows, cells, single-item flex stacks and block floats taller than the page.
        if (monolith(b) || b.kind == Kind.TEXT || Floats.is(b) || b.isControl() || b.isImage() || b.atomicInline() || scroller(b)
                || b.inlineLevel() || s.transformed || b.tag != null && b.tag.equals("svg")
                || s.multicol()  || s.isGrid() || s.display == Display.TABLE_ROW || s.display == Display.TABLE_CELL
                || s.isFlex() && !s.flexDirection.column()) {
            boolean stack = s.display == Display.TABLE_CELL || s.display == Display.TABLE_ROW || s.isFlex() && inFlow(b).size() == 1 || Floats.is(b) && b.kind == Kind.ELEMENT && !Layout.inlineContext(b);
            // Rows, cells, single-item flex boxes and block floats get an exception, but lose it
            // again for the listed traits. They also lose it when they fit the current room,
            // except rows and cells, so the result depends on hc at the time of the call.
            if (!stack || monolith(b) || b.kind == Kind.TEXT || b.isControl() || b.isImage() || s.clips() && scroller(b) || b.inlineLevel() || s.transformed || s.multicol() || b.h <= hc + EPS && !rowPart(s)) return false;
        }
        // A box can break only when it has lines to split or children to walk.
        return Layout.inlineContext(b) ? !b.frags.isEmpty() : !b.kids.isEmpty();
    }
    /**
     * Lines come through the shared cache, so movedLines must run after any geometry change.
     */
    List<float[]> lines(Box box) { return LineCuts.lines(box, layout, lineCache); }
}
