/*
 * Holds an in-page text selection as two Pos endpoints (a block key plus a character offset into
 * that block's joined text) and resolves them into a band over one root's blocks. blocks walks the
 * tree into a document-order list and an index map, and texts joins each block's selectable
 * fragments into one string. resolve applies the select contain, none and all rules to produce the
 * band from firstBlock/firstOffset to lastBlock/lastOffset. range, text, selectedBlocks and covers
 * resolve lazily whenever ok is false. Endpoints are changed through set; when the tree is
 * rebuilt, treeChanged or reset must be called so stale order and text caches are dropped.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * In-page text selection over one layer's {@code Box} tree, held as character-offset
 * endpoints spanning blocks. Because it stores text offsets, the band is re-measured
 * against the current tree instead of being painted once at gesture time.
 * {@code select-none} fragments are left out of both the copied text and the band.
 * {@link #treeChanged} drops the caches for a rebuilt tree.
 */
final class PageSelection {
    /**
     * off indexes the block's joined Texts.text, including any inserted joining spaces.
     */
    record Pos(String key, int off) {}
    // One block's selectable text joined into a single string: `starts[i]` = char
    // offset where frags[i] begins; a space is inserted between fragments that are
    // not physically adjacent (same row and flush edge).
    record Texts(List<Box.Frag> frags, int[] starts, String text) {}
    // Per-block texts, keyed by the identity of the block's frags list; cleared when
    // it grows past a cap.
    private final Map<List<Box.Frag>, Texts> cache = new IdentityHashMap<>();
    /**
     * anchor is where the gesture started and focus where it ended; either may come first in
     * document order.
     */
    Pos anchor, focus;
    // Document-order blocks of `root` and the resolved band.
    private List<Box> order;
    /**
     * Maps each block in order to its position, so range finds a block's index without scanning.
     */
    private Map<Box, Integer> index;
    private Box root;
    /**
     * Resolved band: from (firstBlock, firstOffset) inclusive to (lastBlock, lastOffset)
     * exclusive; it is only meaningful while ok is true.
     */
    private int firstBlock, lastBlock, firstOffset, lastOffset;
    private boolean ok;

    /**
     * Equal endpoints count as empty, so a click without a drag selects nothing.
     */
    boolean isEmpty() { return anchor == null || focus == null || anchor.equals(focus); }
    void clear() { focus = anchor = null; ok = false; }
    /** Drop the order cache and the resolved band; trims the texts cache at its cap. */
    void reset() { order = null; index = null; ok = false;
        // The texts cache is trimmed only here, and then cleared wholesale once it holds more than
        // 4000 entries.
        if (cache.size() > 4000) cache.clear(); }
    /** A text fragment that participates in selection: no atom and non-empty text. */
    static boolean selectable(Box.Frag f) { return f.atom() == null && f.text() != null
            && !f.text().isEmpty(); }
    /** A block's selectable text, cached (see `cache`). */
    Texts texts(Box b) {
        // Keyed by the identity of the frags list, so a block given a new frags list misses the
        // cache and is joined again.
        Texts t = cache.get(b.frags);
        if (t != null) return t;
        List<Box.Frag> frags = new ArrayList<>();
        for (Box.Frag f : b.frags) if (selectable(f)) frags.add(f);
        int[] starts = new int[frags.size()];
        StringBuilder sb = new StringBuilder(); Box.Frag prev = null;
        for (int i = 0; i < frags.size(); i++) {
            Box.Frag f = frags.get(i);
            // Example: frag "foo" at x=0, w=30 and frag "bar" at x=30 on the same y join as
            // "foobar" (starts 0, 3); with "bar" at x=40 or on another row the text is "foo bar"
            // (starts 0, 4). The negated form also treats NaN coordinates as non-adjacent.
            if (prev != null && (!(Math.abs(f.y() - prev.y()) < 0.5f)
                    || !(Math.abs(f.x() - (prev.x() + prev.w())) < 0.5f))) sb.append(' ');
            starts[i] = sb.length(); sb.append(f.text()); prev = f;
        }
        t = new Texts(frags, starts, sb.toString());
        cache.put(b.frags, t); return t;
    }
    /** Whether the fragment is styled select-none. */
    private static boolean none(Box.Frag f) { return f.style() != null && f.style().selectNone; }

    /** Drop the block order and the texts cache — the tree was rebuilt. */
    void treeChanged() { order = null; index = null; ok = false; cache.clear(); }

    private void blocks(Box root) {
        if (order != null && this.root == root) return;
        // Rebuilt only for a different root, or after reset or treeChanged has nulled order.
        this.root = root; order = new ArrayList<>(); index = new IdentityHashMap<>();
        walk(root);
        for (int i = 0; i < order.size(); i++) index.put(order.get(i), i);
    }
    /** Text-bearing blocks in document order. TEXT boxes, unstyled, display:none,
     *  clamped-out and control boxes are skipped together with their subtrees. */
    private void walk(Box b) {
        // Returning before the kids loop prunes the whole subtree, so text under display:none,
        // clamped-out or control boxes is never selectable.
        if (b.kind == Box.Kind.TEXT || b.style == null || b.style.isNone()) return;
        if (b.clampedOut || b.isControl()) return;
        // Only blocks with selectable text become selection rows.
        if (!b.frags.isEmpty() && !texts(b).frags().isEmpty()) order.add(b);
        for (Box k : b.kids) walk(k);
    }
    /** Selectable blocks in document order. */
    List<Box> orderedBlocks(Box root) { blocks(root); return order; }
    /**
     * Linear scan by key; the first block in document order with that key wins, and null means the
     * key is not a selectable block.
     */
    Box block(Box root, String key) { blocks(root); for (Box b : order) if (b.key.equals(key)) return b; return null; }
    /**
     * Returns -1 when the key no longer names a selectable block, which resolve treats as no band.
     */
    private int at(Box root, Pos p) { blocks(root); for (int i = 0; i < order.size(); i++) if (order.get(i).key.equals(p.key)) return i; return -1; }

    /**
     * Map a point to a text position: the nearest fragment, weighting vertical
     * distance far above horizontal, then the nearest character boundary within it.
     * {@code px}/{@code py} are current-scroll coords inside {@code root}'s frame.
     */
    Pos posAt(Box root, float px, float py, BiFunction<String, Box.Frag, Float> width) {
        blocks(root);
        Pos best = null; float bestScore = Float.MAX_VALUE;
        for (Box b : order) {
            Texts t = texts(b);
            // Block origin in current-scroll coordinates: its absolute position minus its own
            // scroll offsets, matching the px/py frame.
            float cx = PageView.absX(b) - b.scrollX, cy = PageView.absY(b) - b.scrollY;
            for (int i = 0; i < t.frags().size(); i++) {
                Box.Frag f = t.frags().get(i);
                float fx = cx + f.x(), fy = cy + f.y();
                // dy and dx are 0 inside the fragment's extent, and otherwise the distance to its
                // nearest edge.
                float dy = py < fy ? fy - py : py > fy + f.h() ? py - fy - f.h() : 0f;
                float dx = px < fx ? fx - px : px > fx + f.w() ? px - fx - f.w() : 0f;
                // Example: a point 2px above a fragment 500px to its right scores 2*1000+500 =
                // 2500, while a fragment on the point's row 800px away scores 800, so the same-row
                // fragment wins.
                float score = dy * 1000f + dx; // prefer same-row fragments over the next row
                // On equal scores the earlier fragment in document order is kept; a NaN score
                // still replaces.
                if (!(score >= bestScore)) { bestScore = score;
                    // The stored offset is block-relative: the fragment's start in the joined text
                    // plus the boundary chosen inside the fragment.
                    best = new Pos(b.key, t.starts()[i] + charAt(f, px - fx, width)); }
            }
        }
        // Null only when no block under root has a selectable fragment.
        return best;
    }
    /** Nearest character boundary of {@code f} to local x {@code x}, measured with
     *  {@code width}. */
    private static int charAt(Box.Frag f, float x, BiFunction<String, Box.Frag, Float> width) {
        String s = f.text();
        // For right-to-left fragments x is mirrored, because prefix widths are measured from the
        // logical start.
        if (f.rtl()) x = f.w() - x; // visual → logical
        int best = 0; float bestD = Float.MAX_VALUE;
        // Steps by code point so surrogate pairs are never split; after the last index the step
        // jumps to length+1 to end the loop, so each boundary from 0 to length is tried once.
        for (int i = 0; i <= s.length(); i = i < s.length() ? s.offsetByCodePoints(i, 1) : s.length() + 1) {
            // Each boundary measures the whole prefix up to it; the boundary whose width is
            // closest to x wins, the earliest one on ties.
            float d = Math.abs(width.apply(s.substring(0, i), f) - x);
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    /** Set the selection and resolve it against {@code root}. */
    void set(Box root, Pos from, Pos to) { anchor = from; focus = to; ok = false; resolve(root); }

    /** Select the word (or run of spaces / punctuation) at {@code p}. */
    void selectWord(Box root, Pos p) {
        // An unknown key or an empty block leaves the current selection untouched.
        Box b = block(root, p.key); if (b == null) return;
        String t = texts(b).text();
        if (t.isEmpty()) return;
        // Offsets are in the joined text, so a word can span fragments that were joined without a
        // space.
        int[] w = wordAt(t, p.off);
        set(root, new Pos(p.key, w[0]), new Pos(p.key, w[1]));
    }
    /** The `[start, end)` span of same-class characters covering char offset {@code off} in {@code t}. */
    static int[] wordAt(String t, int off) {
        if (t.isEmpty()) return new int[] { 0, 0 };
        // Example: in "foo bar" with off 7, s becomes 6 ('r'), the class is word, and the span
        // widens back to [4, 7), which is "bar".
        int s = Math.min(off, t.length());
        if (s == t.length() && s > 0) s--; // caret at block end selects the last word
        int cls = kind(t.charAt(s)), e = s; // class: word / space / other
        while (s > 0 && kind(t.charAt(s - 1)) == cls) s--;
        while (e < t.length() && kind(t.charAt(e)) == cls) e++;
        return new int[] { s, e };
    }
    /** 0 = word char (letter/digit/underscore), 1 = whitespace, 2 = punctuation/symbol. */
    private static int kind(char c) {
        return Character.isLetterOrDigit(c) || c == '_' ? 0
            : Character.isWhitespace(c) ? 1 : 2;
    }
    /** Select the whole block at {@code p}. */
    void selectBlock(Box root, Pos p) {
        Box b = block(root, p.key); if (b == null) return;
        set(root, new Pos(p.key, 0), new Pos(p.key, texts(b).text().length()));
    }
    /** Every selectable text block, start to end. */
    void selectAll(Box root) {
        // With no selectable blocks the previous endpoints are kept.
        blocks(root); if (order.isEmpty()) return;
        Box last = order.get(order.size() - 1);
        set(root, new Pos(order.get(0).key, 0), new Pos(last.key, texts(last).text().length()));
    }

    /** True iff {@code b} is {@code ancestor} or one of its descendants. */
    private static boolean within(Box b, Box ancestor) {
        for (Box a = b; a != null; a = a.parent) if (a == ancestor) return true;
        return false;
    }
    /** Which content Box a block-local character offset falls in — the last frag
     *  starting at or before {@code off}; with {@code after}, an offset exactly at a
     *  frag start belongs to the previous frag. */
    private static Box fragOwner(Texts t, int off, boolean after) {
        int at = 0;
        // Example: with starts {0, 4}, off 4 picks frag 1, but with after it picks frag 0, so an
        // offset on a boundary belongs to the fragment that ends there.
        for (int i = 0; i < t.starts().length; i++) if (t.starts()[i] <= off) at = i;
        if (after && at > 0 && off == t.starts()[at]) at--; // boundary reads from the PREVIOUS end
        // Returns null only when the block has no selectable frags.
        return t.frags().isEmpty() ? null : t.frags().get(at).owner();
    }
    /** {@code a}'s first (or, with {@code last}, last) content offset across every block
     *  whose frags it owns — `a` may span several blocks. */
    private Pos edge(Box root, Box a, boolean last) {
        blocks(root);
        Pos out = null;
        // Scans every block because one owner box may contribute frags to several blocks; the
        // forward result is the earliest frag start, and the last result is the end of the latest
        // frag.
        for (Box b : order) {
            Texts t = texts(b);
            for (int i = 0; i < t.frags().size(); i++) {
                Box.Frag f = t.frags().get(i);
                if (!within(f.owner(), a)) continue;
                Pos p = new Pos(b.key, last ? t.starts()[i] + f.text().length() : t.starts()[i]);
                if (last || out == null) out = p; // forward keeps the FIRST hit; reverse the last
            }
        }
        return out;
    }
    /** Grow an endpoint to the full extent of its outermost select-all ancestor,
     *  unless the other endpoint lies inside a non-"all" box between the two. */
    private Pos grow(Box root, Pos p, boolean forward, Pos other) {
        Box b = block(root, p.key);
        if (b == null) return p;
        // Across the two grow calls the start endpoint is always read with after=false and the end
        // endpoint with after=true, so a boundary offset belongs to the frag inside the band.
        Box owner = fragOwner(texts(b), p.off, forward);
        Box ob = block(root, other.key);
        Box otherOwner = ob == null ? null : fragOwner(texts(ob), other.off, !forward);
        Box all = null;
        // Each select-all ancestor for which no non-all box on the path down to the owner contains
        // the other endpoint replaces all, so the outermost qualifying ancestor is kept.
        for (Box o = owner; o != null; o = o.parent) {
            if (o.style == null || !o.style.selectMode.equals("all")) continue;
            // Outermost non-"all" box between the endpoint's owner and this ancestor.
            Box inner = null;
            for (Box q = owner; q != o; q = q.parent)
                if (q.style != null && !q.style.selectMode.equals("all")) inner = q;
            if (inner == null || otherOwner == null || !within(otherOwner, inner))
                all = o; // keep walking: the OUTERMOST whole "all" wins
        }
        if (all == null) return p;
        // The start grows to the all box's first offset and the end to its last; an all box with
        // no text leaves the endpoint unchanged.
        Pos e = edge(root, all, forward);
        return e != null ? e : p;
    }
    /**
     * Orders positions by block index first, then by offset within the block.
     */
    private int cmp(int ai, int ao, int bi, int bo) { return ai != bi ? Integer.compare(ai, bi) : Integer.compare(ao, bo); }
    /** Resolve the unordered endpoints into a band: clamp the focus to the anchor's
     *  nearest select-contain ancestor, move it out of select-none / contain boxes the
     *  anchor isn't inside, then grow both edges to select-all ancestors. */
    private void resolve(Box root) {
        ok = false;
        if (anchor == null || focus == null) return;
        blocks(root);
        Pos a = anchor, f = focus;
        int ai = at(root, a), fi = at(root, f);
        if (ai < 0 || fi < 0) return; // an endpoint's block left the tree — no band
        Box ab = order.get(ai);
        // The anchor's owner is read with after=false, so an anchor on a boundary belongs to the
        // following frag.
        Box owner = fragOwner(texts(ab), a.off, false);
        // Clamp the focus to the span of the nearest select-contain ancestor of the anchor.
        for (Box o = owner; o != null; o = o.parent) {
            if (o.style == null || !o.style.selectMode.equals("contain")) continue;
            Pos lo = edge(root, o, false), hi = edge(root, o, true);
            if (lo == null || hi == null) break; // contain with no text: keep the raw focus
            // Example: a contain box spanning block 3 offset 0 to block 5 offset 20 pulls a focus
            // in block 7 back to block 5 offset 20 and a focus in block 1 up to block 3 offset 0;
            // a focus inside it stays.
            if (cmp(fi, f.off, at(root, lo), lo.off) < 0) f = lo;
            else if (cmp(fi, f.off, at(root, hi), hi.off) > 0) f = hi;
            fi = at(root, f);
            break; // the FIRST matching ancestor is the smallest
        }
        // Direction is decided after clamping; equal positions count as forward.
        boolean forward = cmp(ai, a.off, fi, f.off) <= 0;
        // A focus inside a select-none / contain box that doesn't hold the anchor is
        // moved to that box's near edge.
        Box top = null;
        Box fo = fragOwner(texts(block(root, f.key)), f.off, forward);
        // The walk stops at the first ancestor without a style; top ends as the outermost none or
        // contain box that does not hold the anchor's owner.
        for (Box o = fo; o != null && o.style != null; o = o.parent)
            if ((o.style.selectNone || o.style.selectMode.equals("contain")) && !within(owner, o)) top = o;
        if (top != null) {
            // Moving forward, the focus goes to the box's start; moving backward, to its end, so
            // the band stops before the excluded box.
            Pos edge = edge(root, top, !forward);
            if (edge != null) {
                f = edge;
                fi = at(root, f);
                // Direction is recomputed because the new edge may lie on the anchor's other side.
                forward = cmp(ai, a.off, fi, f.off) <= 0;
            }
        }
        Pos s = forward ? a : f, e = forward ? f : a;
        // Both grow calls use the pre-grow endpoints as the other side, so growing the start
        // cannot change how the end grows.
        Pos s0 = s, e0 = e;
        s = grow(root, s0, false, e0);
        e = grow(root, e0, true, s0);
        firstBlock = at(root, s); firstOffset = s.off;
        lastBlock = at(root, e); lastOffset = e.off;
        // An empty or inverted band after growing leaves ok false, so queries return null, empty
        // text or no blocks.
        ok = firstBlock >= 0 && lastBlock >= 0 && cmp(firstBlock, firstOffset, lastBlock, lastOffset) < 0;
        this.root = root;
    }

    /**
     * The selected character span of {@code f} (a fragment of {@code b}) for band
     * painting, or null if none of it is selected. The end is {@code len + 1} when the
     * selection continues past the gap after this fragment (so the band also covers
     * the gap to the next frag). Exclusive upper bound.
     */
    int[] range(Box root, Box b, Box.Frag f) {
        // Resolves lazily; while resolve keeps failing, it is tried again on every call.
        if (!ok) resolve(root);
        if (!ok) return null;
        Integer bi = index.get(b);
        if (bi == null || bi < firstBlock || bi > lastBlock) return null;
        Texts t = texts(b);
        // Looks the fragment up in the selectable frag list, so a fragment missing from it gets no
        // range.
        int at = t.frags().indexOf(f);
        if (at < 0 || none(f)) return null; // select-none drops the fragment's band too
        // a is the fragment's start in the joined text; s and e are the band's limits in this
        // block, open toward the far side for middle blocks.
        int a = t.starts()[at], len = f.text().length();
        int s = bi == firstBlock ? firstOffset : 0;
        int e = bi == lastBlock ? lastOffset : Integer.MAX_VALUE;
        // Example: block text "foo bar" (starts 0, 4) and band 2..6 in one block: "foo" gets
        // from=2 and to=3, the gap is selected because 2<=3 and 6>3, so the result is {2, 4};
        // "bar" gets {0, 2}.
        int from = Math.max(s, a) - a;
        int to = Math.min(e, a + len) - a;
        // The joining space after this frag counts as selected only when the
        // selection extends past it.
        boolean gap = at + 1 < t.starts().length && t.starts()[at + 1] > a + len;
        boolean gapSelected = gap && s <= a + len && e > a + len;
        // An empty span paints nothing unless the gap after it is selected.
        if (from > len || from > to || (from == to && !gapSelected)) return null;
        return new int[] { from, gapSelected && to == len ? len + 1 : to }; // gap bit
    }
    /** Hit test: is the point {@code (px,py)} (current-scroll, {@code root}-frame) on a
     *  selected character? */
    boolean covers(Box root, float px, float py, BiFunction<String, Box.Frag, Float> width) {
        if (isEmpty()) return false;
        blocks(root);
        for (Box b : order) {
            Texts t = texts(b);
            float cx = PageView.absX(b) - b.scrollX, cy = PageView.absY(b) - b.scrollY;
            for (int i = 0; i < t.frags().size(); i++) {
                Box.Frag f = t.frags().get(i);
                float fx = cx + f.x(), fy = cy + f.y();
                // The first fragment whose rectangle holds the point decides the answer; later
                // overlapping fragments are not checked.
                if (px < fx || px > fx + f.w() || py < fy || py > fy + f.h()) continue;
                int[] r = range(root, b, f);
                int at = r == null ? -1 : charAt(f, px - fx, width);
                // The upper check is inclusive, so a boundary equal to the span's end still counts
                // as covered.
                return r != null && at >= r[0] && at <= r[1];
            }
        }
        return false;
    }

    /** The blocks the selection spans. */
    List<Box> selectedBlocks(Box root) {
        if (!ok) resolve(root);
        // A view of order from firstBlock through lastBlock inclusive.
        return ok ? order.subList(firstBlock, lastBlock + 1) : List.of();
    }
    /** Selected text: a space between non-adjacent selected fragments, a newline
     *  between blocks, select-none fragments left out. */
    String text(Box root) {
        if (!ok) resolve(root);
        if (!ok) return "";
        blocks(root);
        StringBuilder out = new StringBuilder();
        // The extra bound keeps the block index within the current order.
        for (int bi = firstBlock; bi <= lastBlock && bi < order.size(); bi++) {
            Box b = order.get(bi);
            Texts t = texts(b);
            int s = bi == firstBlock ? firstOffset : 0;
            int e = bi == lastBlock ? lastOffset : t.text().length();
            StringBuilder line = new StringBuilder();
            int prevEnd = -1; // previous frag's end — a gap > 0 means a space sits between them
            for (int i = 0; i < t.frags().size(); i++) {
                // z is the fragment's end, and lo..hi is its overlap with this block's slice of
                // the band.
                int a = t.starts()[i], z = a + t.frags().get(i).text().length();
                int lo = Math.max(s, a), hi = Math.min(e, z);
                boolean in = lo < hi && !none(t.frags().get(i)); // select-none excludes the whole frag
                if (in) {
                    // An excluded fragment resets prevEnd to -1, so no space is added right after
                    // a skipped select-none fragment.
                    if (prevEnd >= 0 && a > prevEnd) line.append(' '); // the joining separator
                    line.append(t.text(), lo, hi); prevEnd = z;
                } else prevEnd = -1;
            }
            // Blocks with nothing included add neither text nor a newline.
            if (line.length() == 0) continue;
            if (out.length() > 0) out.append('\n');
            out.append(line);
        }
        return out.toString();
    }
    /** Font built from a style's font properties. */
    static Font fontOf(Style s) { return Font.builder(s.fontFamily, s.fontSize)
        .weight(s.fontWeight).italic(s.italic).synthWeight(s.synthWeight)
        .synthStyle(s.synthStyle).features(s.fontFeatures).variations(s.fontVariations)
        .adjust(s.fontAdjust).build(); }
}
