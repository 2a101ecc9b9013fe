/*
 * Keeps the floats of one flow root as rects in placement order and answers geometry queries
 * against them. band gives the free inline range at a y, nextEdge the next y worth trying, and
 * clearY, bottom and letterClearY the depths that pass floats. place searches downward for the
 * first y where a new float fits and appends it. Callers mark a position with size() and later
 * shift, truncate, take since, or replay from that mark. Every query goes through ask, which
 * lowers each registered Reach on the root source.
 */
package dev.calbevel.armaweave.page;

import java.util.ArrayList;
import java.util.List;

/** A flow root's float area. Each floated box is a rect record; text flow
 *  asks for the band that a line may occupy, legacy floats read which side
 *  is taken, and clear() asks for the depth that passes the floats. A child
 *  scope made by before() starts with its parent's first floats. */
final class Floats {
    /** @param letter marks an initial letter: clearY skips it, and
     *  normal floats on its side stack below it. */
    record Rect(boolean left, float x, float y, float w, float h,
                ShapeOutline shape, boolean letter) {
        /**
         * A plain float: it has no shape outline and is not an initial letter.
         */
        Rect(boolean left, float x, float y, float w, float h) {
            this(left, x, y, w, h, null, false);
        }
        float bottom() { return y + h; }
    }

    private final List<Rect> list = new ArrayList<>();

    /** The highest y at which this scope's floats were queried since
     *  the watch began. */
    static class Reach {
        float top = Float.POSITIVE_INFINITY;
    }

    /**
     * Only the root source's list is read by ask, because a child scope forwards its queries to
     * src.
     */
    private ArrayList<Reach> watching;

    void watch(Reach r) {
        // The reset makes the watch measure only the queries made after this call.
        r.top = Float.POSITIVE_INFINITY;
        if (watching == null) watching = new ArrayList<>(4);
        watching.add(r);
    }

    void unwatch(Reach r) { watching.remove(r); }

    /** Record a query at y; a child scope reports to its source's
     *  watchers. */
    void ask(float y) {
        var f = src != null ? src : this;
        if (f.watching == null) return;
        for (int i = 0; i < f.watching.size(); i++) {
            var r = f.watching.get(i);
            // Only the minimum y is kept. Queries at negative infinity, made by bottom,
            // letterClearY and settleLetter, pull top to negative infinity, meaning the whole list
            // was consulted.
            if (y < r.top) r.top = y;
        }
    }

    /** The deepest float bottom, or negative infinity when none. */
    float lowest() {
        float low = Float.NEGATIVE_INFINITY;
        for (var r : list) low = Math.max(low, r.bottom());
        return low;
    }

    /** The deepest bottom among the first n floats. */
    float lowestUpTo(int n) {
        float low = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) low = Math.max(low, list.get(i).bottom());
        return low;
    }

    /** The floats appended since `n`, relative to y0; null when there
     *  are none or one of them is an initial letter. */
    List<Rect> since(int n, float y0) {
        if (list.size() <= n) return null;
        var out = new java.util.ArrayList<Rect>(list.size() - n);
        for (int i = n; i < list.size(); i++) {
            var r = list.get(i);
            if (r.letter) return null;
            // y is stored relative to y0, so a float at 120 with y0 100 is kept as 20. replay adds
            // a new y0 back, so the same floats can be re-added at another depth. The letter flag
            // is cleared here, but any letter already made the method return null.
            out.add(new Rect(r.left, r.x, r.y - y0, r.w, r.h,
                r.shape, false));
        }
        return out;
    }

    void replay(java.util.List<Rect> made, float y0) {
        for (var r : made) {
            list.add(new Rect(r.left, r.x, r.y + y0, r.w, r.h,
                r.shape, false));
            if (r.shape != null) shaped = true;
        }
        // lastTop becomes the y of the last replayed float, so later normal floats start no higher
        // than it.
        lastTop = list.get(list.size() - 1).y;
    }

    /** A child scope holding the first n floats. */
    Floats before(int n) {
        var f = new Floats();
        // n is clamped to the list size. Rect is an immutable record, so sharing the references
        // cannot change the parent's floats.
        f.list.addAll(list.subList(0, Math.min(n, list.size())));
        // Chains are collapsed, so a child of a child still reports to the original scope.
        f.src = src != null ? src : this;   // always the root source
        return f;
    }
    private Floats src;

    private float lastTop = Float.NEGATIVE_INFINITY;
    /** True once a shaped float is placed. */
    private boolean shaped;

    static boolean is(Box b) { return b.kind == Box.Kind.ELEMENT && b.style.floating; }

    boolean shaped() { return shaped; }
    boolean isEmpty() { return list.isEmpty(); }
    int size() { return list.size(); }

    /** Move the floats added since a mark down by dy. */
    void shift(int n, float dy) {
        for (int i = n; i < list.size(); i++) {
            var r = list.get(i);
            list.set(i, new Rect(r.left, r.x, r.y + dy, r.w, r.h,
                r.shape, r.letter));
        }
        // lastTop follows the newest normal float, which keeps place's ordering rule correct after
        // the move.
        lastTop = lastNormalTop();
    }

    /** Forget the floats added since a mark. */
    void truncate(int n) {
        while (list.size() > n) list.remove(list.size() - 1);
        lastTop = lastNormalTop();
    }

    /** The y of the newest float that is not an initial letter, or
     *  negative infinity when none. */
    private float lastNormalTop() {
        for (int i = list.size() - 1; i >= 0; i--)
            if (!list.get(i).letter) return list.get(i).y;
        return Float.NEGATIVE_INFINITY;
    }

    /** The depth that passes every float, never above 0. */
    float bottom() {
        // Asking at negative infinity records that every float was consulted. Nothing is recorded
        // when the list is empty.
        if (!list.isEmpty()) ask(Float.NEGATIVE_INFINITY);
        // Starting from 0 keeps the result non-negative even when every float ends above 0.
        float low = 0;
        for (var r : list) low = Math.max(low, r.bottom());
        return low;
    }

    /** The lowest bottom among floats that start below the top,
     *  never above 0. */
    float bottomBelowTop() {
        if (!list.isEmpty()) ask(Float.NEGATIVE_INFINITY);
        float low = 0;
        // The .01 tolerance ignores floats at the very top. For example, a float at y 0 with
        // bottom 50 and a float at y 30 with bottom 40 give 40.
        for (var r : list) if (r.y > .01f) low = Math.max(low, r.bottom());
        return low;
    }

    /** The depth that clears the floats on the given sides, ignoring
     *  initial letters. */
    float clearY(boolean left, boolean right, float from) {
        ask(from);
        // The result is negative infinity when no float is on the chosen sides. Unlike bottom, it
        // is not clamped to 0.
        float low = Float.NEGATIVE_INFINITY;
        for (var r : list)
            if ((r.left ? left : right) && !r.letter)
                low = Math.max(low, r.bottom());
        return low;
    }

    private static boolean meets(Rect r, float y, float h) {
        // A zero-height band counts as .01 tall. So a band of height 0 at y 10 meets a float
        // spanning 5 to 20, but not one that ends exactly at 10.
        return r.y < y + Math.max(h, .01f) && r.bottom() > y;
    }

    /** Whether a left float occupies the band [y, y+h]: a nonzero-width
     *  one, or a zero-width one while some nonzero-width float also
     *  meets the band. */
    boolean leftFloat(float y, float h) {
        ask(y);
        boolean wide = false, left = false, zeroLeft = false;
        for (var f : list) {
            if (!meets(f, y, h)) continue;
            if (f.w > 0) wide = true;
            if (!f.left) continue;
            if (f.w > 0) left = true;
            else zeroLeft = true;
        }
        // For example, a zero-width left float meeting the band counts only if a wider float on
        // either side also meets it.
        return left || (zeroLeft && wide);
    }

    /** The inline range [l, r] within [x0, x1] left free by the floats
     *  meeting the band [y, y+h]. */
    float[] band(float y, float h, float x0, float x1) {
        return band(y, h, x0, x1, false);
    }

    float[] band(float y, float h, float x0, float x1, boolean lines) {
        ask(y);
        float l = x0, r = x1;
        // Zero-width floats only count when a wider float meets the band.
        boolean wide = false;
        // The first pass only decides whether zero-width floats should count in the second pass.
        for (var f : list)
            if (f.w > .01f && meets(f, y, h)) wide = true;
        for (var f : list) {
            if (!meets(f, y, h)) continue;
            if (f.w <= .01f && !wide) continue;
            // span takes the band relative to the float's top and gives the shape's inline start
            // and end relative to f.x. A null span means the shape misses this band, so the float
            // is skipped.
            if (lines && f.shape != null) {
                var e = f.shape.span(y - f.y,
                    y + Math.max(h, .01f) - f.y);
                if (e == null) continue;
                // l can end up greater than r when floats cover the whole range; fits then treats
                // the band as too narrow.
                if (f.left) l = Math.max(l, f.x + e[1]);
                else r = Math.min(r, f.x + e[0]);
            } else if (f.left) l = Math.max(l, f.x + f.w);
            else r = Math.min(r, f.x);
        }
        return new float[] { l, r };
    }

    /** The nearest float bottom among floats meeting the band, or NaN
     *  when none meets it. */
    float nextEdge(float y, float h) {
        return nextEdge(y, h, false);
    }

    /** With `lines`, shaped floats count only where their shape spans
     *  the band, and step down at most 1px at a time. */
    float nextEdge(float y, float h, boolean lines) {
        ask(y);
        float next = Float.NaN;
        for (var f : list) {
            if (!meets(f, y, h)) continue;
            if (lines && f.shape != null
                    && f.shape.span(y - f.y, y + Math.max(h, .01f) - f.y) == null)
                continue;
            // A shaped float yields y + 1 unless its bottom is nearer. For example, at y 50 a
            // shaped float ending at 200 gives 51, so lines step down along the curve.
            float edge = lines && f.shape != null
                ? Math.min(f.bottom(), y + 1) : f.bottom();
            // The NaN test lets the first meeting float set next.
            if (Float.isNaN(next) || edge < next) next = edge;
        }
        return next;
    }

    /** Place a w×h float no higher than minY, against x0 when left,
     *  else against x1. */
    Rect place(boolean left, float w, float h, float minY, float x0, float x1) {
        return place(left, w, h, minY, x0, x1, null);
    }

    Rect place(boolean left, float w, float h, float minY, float x0, float x1,
               ShapeOutline shape) { return place(left, w, h, minY, x0, x1, shape, false); }

    /** Whether a w-wide float fits at y: the band is wide enough, or no
     *  same-side float meets it and it clears the nearest opposite float. */
    private boolean fits(boolean left, float w, float h, float y,
                         float[] band, float x0, float x1) {
        // The .01 tolerance absorbs rounding, so a float 100.005 wide fits a band 100 wide.
        if (band[1] - band[0] >= w - .01f) return true;
        boolean mine = false;
        float limit = left ? Float.POSITIVE_INFINITY
            : Float.NEGATIVE_INFINITY;
        for (var f : list) {
            if (f.w <= .01f || !meets(f, y, h)) continue;
            if (f.left == left) mine = true;
            else limit = left ? Math.min(limit, f.x)
                              : Math.max(limit, f.x + f.w);
        }
        if (mine) return false;
        // Zero-width floats are ignored here, so a float may pass a zero-width edge. For example,
        // with a zero-width right float at x 60 and a wide one at 200, a band of [0, 60] is too
        // narrow for width 100, but 0 + 100 <= 200 fits.
        return left ? band[0] + w <= limit + .01f : band[1] - w >= limit - .01f;
    }

    Rect place(boolean left, float w, float h, float minY, float x0, float x1,
               ShapeOutline shape, boolean letter) {
        // An initial letter sits at minY itself and does not raise lastTop.
        ask(letter ? Float.NEGATIVE_INFINITY : minY);
        // A normal float never starts above lastTop, the y of the previous normal float.
        float y = letter ? minY : Math.max(minY, lastTop);
        // A normal float on an initial letter's side goes below it.
        Rect last = lastLetter();
        if (!letter && last != null && left == last.left)
            y = Math.max(y, last.bottom());
        var band = band(y, h, x0, x1);
        // Each failure moves y to the nearest bottom of a float meeting the band and tries again.
        // When no float meets the band, the float is placed at that y against the unobstructed
        // range.
        while (!fits(left, w, h, y, band, x0, x1)) {
            float next = nextEdge(y, h);
            if (Float.isNaN(next)) break;   // nothing left to deepen to
            y = next;
            band = band(y, h, x0, x1);
        }
        // A left float starts at the band's left edge, and a right float ends at the band's right
        // edge.
        var r = new Rect(left, left ? band[0] : band[1] - w, y, w, h, shape, letter);
        list.add(r);
        if (shape != null) shaped = true;
        // Later floats start no higher than this one.
        if (!letter) lastTop = y;
        return r;
    }

    /** The most recently placed initial letter, or null. */
    private Rect lastLetter() {
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).letter) return list.get(i);
        return null;
    }

    /** Give the most recent initial letter its final height and shape. */
    Rect settleLetter(float h, ShapeOutline shape) {
        ask(Float.NEGATIVE_INFINITY);
        int i = list.size() - 1;
        while (i >= 0 && !list.get(i).letter) i--;
        if (i < 0) throw new IllegalStateException("no initial letter placed");
        var s = new Rect(list.get(i).left, list.get(i).x, list.get(i).y,
            list.get(i).w, h, shape, true);
        list.set(i, s);
        if (shape != null) shaped = true;
        return s;
    }

    /** The depth that clears the initial letters on this side
     *  (negative infinity when none). */
    float letterClearY(boolean left) {
        ask(Float.NEGATIVE_INFINITY);
        float low = Float.NEGATIVE_INFINITY;
        // Only letters on the given side count, so a letter on the other side does not push the
        // result down.
        for (var r : list)
            if (r.letter && r.left == left) low = Math.max(low, r.bottom());
        return low;
    }
}
