/*
 * Records a page's hit boxes in paint order and answers which box lies under a point. Builder.add
 * and addCopy append boxes and hand back their indexes, and Builder.scroller binds each scroller
 * number to the box that owns it; build then freezes both. Parents must be appended before their
 * children, because both hit-test paths depend on it. at() scans forward, places each box through
 * scroll offsets (onPage) and tracks which boxes a clipping parent still lets through. walk() and
 * top() scan a range backward, map the point through per-scroller inverse matrices, and check
 * clipping ancestors through reaches. Shape refines a box's rect with rounded corners and a
 * polygon.
 */
package dev.calbevel.armaweave.data;

import dev.calbevel.armaweave.page.CornerGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Set;

/**
 * Flat hit-box record: the page tree collapsed to parent links and rects, so hit testing is a
 * reverse scan rather than a tree walk. Boxes are indexed in paint order, parents before their
 * children. Immutable once built.
 */
public final class HitTree implements Data {
    /**
     * Each flag is its own bit, and they combine with OR into HitBox.flags.
     */
    public static final int FOCUSABLE = 1, CLICKS = 1 << 1, WHEEL = 1 << 2, TEXT_INPUT = 1 << 3,
            DISABLED = 1 << 4, CLIPS = 1 << 5,
            /** The box scrolls its children. */
            SCROLLS = 1 << 6,
            /** The box is hidden: never a hit. */
            HIDDEN = 1 << 7,
            /** Ignores pointer events (CSS pointer-events none). */
            NO_POINTER = 1 << 8,
            /** Never a hit for {@link #at}, but still visited by {@link #walk}. */
            LINES = 1 << 9,
            GENERATED = 1 << 10;

    /**
     * @param shape  the box's outline when it is not its plain rect; null for the rect
     */
    public record HitBox(int index, int parent, int scroller, float x, float y, float w, float h,
            String key, String id, String tag, Set<String> classes, String text, int flags,
            String cursor, Shape shape) implements Data {
        /**
         * True when any bit of flag is set, so has(HIDDEN | NO_POINTER) matches a box with either
         * flag.
         */
        public boolean has(int flag) { return (flags & flag) != 0; }
        public boolean contains(float px, float py) {
            // The rect is half-open: a box at x 0 with w 10 takes px 0 but not px 10, so two
            // neighbours that share an edge never both hit. The point is in the box's own
            // coordinates, which Shape.contains also expects.
            return px >= x && py >= y && px < x + w && py < y + h
                    && (shape == null || shape.contains(this, px, py));
        }
        /** Whether the box limits where its children can be hit: it clips, or its shape has a polygon. */
        public boolean clipsKids() { return has(CLIPS) || shape != null && shape.poly != null; }
        /** Whether the point ({@code px}, {@code py}), in the space of this box's children, lies
         *  where they can be hit: inside the box when it clips, else inside its polygon, if any. */
        public boolean admits(float px, float py) {
            // A clipping box admits only points inside its full outline, rect and shape alike. A
            // non-clipping box limits its children only by its polygon, shifted by ox, oy, and
            // admits everything when it has no polygon.
            return has(CLIPS) ? contains(px, py) : shape == null || shape.poly == null || shape.inPoly(px - shape.ox, py - shape.oy);
        }
    }

    /**
     * Callback for walk: lx, ly are the point in the box's scroller space, and returning true ends
     * the walk.
     */
    public interface Visit { boolean stop(HitBox box, float lx, float ly); }
    /**
     * Shared tree with no boxes and no scrollers: at and top give null, and walk visits nothing.
     */
    public static final HitTree EMPTY = new HitTree(List.of(), new int[0]);

    /**
     * A box's outline when its bounding rect is not it, in the box's own coordinates: the corner
     * ellipses (radii {@code rx}, {@code ry}) when {@code rx} is set, and the polygon when
     * {@code poly} is set. The polygon is a flat x, y list split into rings at the indices in
     * {@code ends}, filled even-odd or nonzero per {@code evenOdd}; {@code ox, oy} is where its
     * origin sits in the box's space. Null fields leave the rect in charge.
     */
    public record Shape(float[] rx, float[] ry,
            /** Corner smoothing of the four corners; null = circular (1). */
            float[] s, float[] poly, int[] ends, boolean evenOdd, float ox, float oy) implements Data {
        /** Arrays compare by content, not identity. */
        @Override public boolean equals(Object o) { return o instanceof Shape q
                && Arrays.equals(rx, q.rx) && Arrays.equals(ry, q.ry) && Arrays.equals(s, q.s)
                && Arrays.equals(poly, q.poly) && Arrays.equals(ends, q.ends)
                && evenOdd == q.evenOdd && Float.compare(ox, q.ox) == 0 && Float.compare(oy, q.oy) == 0; }

        /**
         * Hashes only fields that equals also compares, so equal shapes still hash alike.
         */
        @Override public int hashCode() {
            return Arrays.hashCode(rx) * 31 + Arrays.hashCode(poly)
                    + Arrays.hashCode(s) * 17 + Float.hashCode(ox); }
        /**
         * The point is in box coordinates. It must pass the corner test when radii are set, then
         * the polygon test after being shifted by ox, oy into the polygon's own origin.
         */
        boolean contains(HitBox b, float px, float py) {
            if (rx != null && !inCorners(b, px, py)) return false;
            return poly == null || inPoly(px - ox, py - oy);
        }

        private boolean inCorners(HitBox b, float px, float py) {
            // Corners run 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. rx and ry must
            // hold four entries, and a zero or negative radius leaves that corner square.
            for (int i = 0; i < 4; i++) {
                if (rx[i] <= 0 || ry[i] <= 0) continue;
                boolean left = i == 0 || i == 3, top = i < 2;
                // dx and dy are how far the point lies in from the two edges that meet at this
                // corner.
                float dx = left ? px - b.x() : b.x() + b.w() - px;
                float dy = top ? py - b.y() : b.y() + b.h() - py;
                // Only a point inside a corner's rx by ry square can fall outside, and the first
                // such corner decides the answer.
                if (!(dx >= rx[i]) && !(dy >= ry[i])) {
                    if (s != null && s[i] != 1f) // smoothed corner: test against the full outline
                        return CornerGeometry.contains(CornerGeometry.outline(
                                b.x(), b.y(), b.w(), b.h(), rx, ry, s), px, py);
                    // Normalised offset from the ellipse centre: with radii 10, 10 and a point 1,
                    // 1 in from the corner, nx = ny = 0.9 and 0.81 + 0.81 > 1, so the point is
                    // outside.
                    float nx = (rx[i] - dx) / rx[i], ny = (ry[i] - dy) / ry[i];
                    return nx * nx + ny * ny <= 1;
                }
            }
            // No corner square holds the point, so it lies inside the rounded outline.
            return true;
        }
        /**
         * Casts a ray toward +x and counts the edges it crosses. ends holds cumulative vertex
         * counts, so vertex j sits at poly[2j], poly[2j+1], and each ring closes from its last
         * vertex back to its first.
         */
        private boolean inPoly(float qx, float qy) {
            int wind = 0, start = 0;
            for (int end : ends) {
                int n = end - start;
                for (int i = 0; i < n; i++) {
                    int ia = (start + i) * 2, ic = (start + (i + 1) % n) * 2;
                    float ay = poly[ia + 1], cy = poly[ic + 1];
                    // The half-open y test counts an edge whose endpoint lies exactly on the ray's
                    // y only once. It also skips horizontal edges, which keeps the division from
                    // being by zero.
                    if ((ay > qy) != (cy > qy) && qx < poly[ia] + (qy - ay) / (cy - ay) * (poly[ic] - poly[ia]))
                        wind += evenOdd ? 1 : cy > ay ? 1 : -1; // edge crossings to the right of the point
                }
                start = end;
            }
            // Even-odd takes an odd crossing count and nonzero takes any net winding. For the
            // square 0,0 10,0 10,10 0,10 with ends {4} and the point 5,5, only the edge at x 10
            // crosses, with y rising, so wind is 1 and the point is inside under either rule.
            return evenOdd ? (wind & 1) != 0 : wind != 0;
        }
    }

    /**
     * The entry at position i is the box whose index() is i; at() relies on this when it fills
     * reach by index.
     */
    private final List<HitBox> boxes;
    /** [scroller] -> the index of the box bound to that scroller. */
    private final int[] scrollerBoxes;

    /**
     * Both inputs are copied, so a Builder can keep growing after build without changing this
     * tree. List.copyOf rejects null boxes.
     */
    public HitTree(List<HitBox> boxes, int[] scrollerBoxes) {
        this.boxes = List.copyOf(boxes);
        this.scrollerBoxes = scrollerBoxes.clone();
    }

    public List<HitBox> boxes() { return boxes; }
    /** The first box with {@code id}, or null. */
    public HitBox find(String id) {
        // Linear scan in paint order, so with duplicate ids the earliest-painted box wins. id
        // itself must not be null, but boxes without an id are simply passed over.
        for (HitBox b : boxes) if (id.equals(b.id())) return b;
        return null;
    }
    /** The first box whose key is {@code key}, or null. */
    public HitBox byKey(String key) {
        // Same scan as find, over keys.
        for (HitBox b : boxes) if (key.equals(b.key())) return b;
        return null;
    }
    /** A box's page-space origin under the scroll offsets given: walks the scroller chain
     *  subtracting each scroller's offset. */
    public float[] onPage(HitBox box, float[] scrollX, float[] scrollY) {
        // Subtracts each scroller's offset, then moves on to the scroller of the box that owns it,
        // until it reaches a box outside any scroller (-1). Example: a box at y 500 in scroller 0,
        // whose own box is unscrolled, with scrollY[0] at 200, lands at page y 300.
        float x = box.x(), y = box.y();
        for (int s = box.scroller(); s >= 0; s = boxes.get(scrollerBoxes[s]).scroller()) {
            x -= scrollX[s]; y -= scrollY[s];
        }
        return new float[] { x, y };
    }

    /**
     * Scans forward in paint order and keeps the last box that takes the point, so later-painted
     * boxes win. Hidden, pointer-less and LINES boxes are still tested for reach but are never
     * returned.
     */
    public HitBox at(float px, float py, float[] scrollX, float[] scrollY) {
        boolean[] reach = new boolean[boxes.size()];
        HitBox best = null;
        for (HitBox b : boxes) {
            // The shape test runs in the box's own unscrolled coordinates, so the page point is
            // shifted back by the scroll that the chain applied.
            float[] at = onPage(b, scrollX, scrollY);
            boolean in = px >= at[0] && py >= at[1] && px < at[0] + b.w() && py < at[1] + b.h()
                    && (b.shape() == null || b.shape().contains(b, px - at[0] + b.x(), py - at[1] + b.y()));
            // A box is reachable when its parent is, and the point lies in the parent or the
            // parent doesn't clip its children.
            boolean ok = b.parent() < 0 || reach[b.parent()];
            // A parent's reach must be filled before its children read it, which the parents-first
            // order guarantees. A clipping box that the point misses blocks its whole subtree.
            reach[b.index()] = ok && (in || !b.clipsKids());
            if (ok && in && !b.has(HIDDEN) && !b.has(NO_POINTER) && !b.has(LINES)) best = b;
        }
        return best;
    }

    /**
     * Visits the boxes of {@code [first, first+count)} under the point, top-most first, until
     * {@code visit} returns true. {@code inverse} holds six floats per scroller mapping a page
     * point into that scroller's space ({@code x = m0·px + m2·py + m4},
     * {@code y = m1·px + m3·py + m5}); scrollers without an entry leave the point as is.
     * {@code culled} marks scrollers whose content can't be hit. Hidden and pointer-less boxes
     * are skipped, as are boxes a clipping ancestor keeps the point out of.
     */
    public boolean walk(int first, int count, float px, float py, float[] inverse, boolean[] culled,
                        Visit visit) {
        // Runs from the end of the range down to first, the reverse of paint order, so the
        // top-most box is offered first. A range that runs past the list is cut to its size.
        for (int i = Math.min(first + count, boxes.size()) - 1; i >= first; i--) {
            HitBox b = boxes.get(i);
            // Skips a box with either flag. LINES boxes are not skipped here, unlike in at.
            if (b.has(HIDDEN | NO_POINTER)) continue;
            int s = b.scroller();
            // The same scroller mapping serves both the containment test and the coordinates
            // passed to visit.
            float lx = mapX(inverse, s, px, py), ly = mapY(inverse, s, px, py);
            if (b.contains(lx, ly)
                    && (culled == null || s < 0 || s >= culled.length || !culled[s])
                    && reaches(b, first, px, py, inverse)
                    && visit.stop(b, lx, ly)) return true;
        }
        return false;
    }

    /**
     * The point mapped into the space of the first box keyed {@code key}, relative to that box's
     * origin; null when no box has the key or the mapped point is NaN.
     */
    public float[] localOf(String key, float px, float py, float[] inverse) {
        // Only the first box with the key is mapped; later boxes with the same key are never
        // looked at.
        for (int i = 0; i < boxes.size(); i++) {
            HitBox b = boxes.get(i);
            if (!key.equals(b.key())) continue;
            float x = mapX(inverse, b.scroller(), px, py), y = mapY(inverse, b.scroller(), px, py);
            // The result is relative to the box's origin in its scroller space: a mapped point of
            // 120, 40 on a box at 100, 30 gives 20, 10.
            return Float.isNaN(x) || Float.isNaN(y) ? null : new float[] { x - b.x(), y - b.y() };
        }
        return null;
    }

    /** The top-most box at a point, null for empty space. */
    public HitBox top(int first, int count, float px, float py, float[] inverse, boolean[] culled) {
        // A one-slot array lets the lambda pass the first visited box out, and walk stops there
        // because the visitor returns true.
        HitBox[] found = new HitBox[1];
        walk(first, count, px, py, inverse, culled, (b, x, y) -> { found[0] = b; return true; });
        return found[0];
    }

    /**
     * Whether every clipping ancestor of {@code b} from index {@code first} on admits the point,
     * each tested in its own scroller's space.
     */
    private boolean reaches(HitBox b, int first, float px, float py, float[] inverse) {
        // Parent links only point back, so the loop ends at a box with no parent (-1) or at an
        // index before first. Ancestors below first are never tested.
        for (int p = b.parent(); p >= first; p = boxes.get(p).parent()) {
            HitBox c = boxes.get(p);
            // Non-clipping ancestors are skipped without mapping the point. Each clipping ancestor
            // is tested with the point mapped into its own scroller's space, not the child's.
            if (!c.clipsKids()) continue;
            int s = c.scroller();
            if (!c.admits(mapX(inverse, s, px, py), mapY(inverse, s, px, py))) return false;
        }
        return true;
    }
    /**
     * One affine matrix per scroller, six floats starting at s*6: for scroller 1, m[6], m[8] and
     * m[10] give x. A negative scroller, or one past the array, leaves the point as it is.
     */
    private static float mapX(float[] m, int s, float px, float py) {
        if (s < 0 || s * 6 + 5 >= m.length) return px;
        int k = s * 6; return m[k] * px + m[k + 2] * py + m[k + 4];
    }
    private static float mapY(float[] m, int s, float px, float py) {
        if (s < 0 || s * 6 + 5 >= m.length) return py;
        int k = s * 6; return m[k + 1] * px + m[k + 3] * py + m[k + 5];
    }

    /** The first non-null cursor up the box's parent chain, or "default". */
    public String cursorAt(HitBox box) {
        // Walks parent links up to the root, so a box with no cursor inherits the nearest
        // ancestor's cursor.
        for (HitBox b = box; b != null; b = b.parent() < 0 ? null : boxes.get(b.parent()))
            if (b.cursor() != null) return b.cursor();
        return "default";
    }
    /** The box bound to {@code scroller}; -1 for a scroller out of range. */
    public int scrollerBox(int scroller) {
        return scroller >= 0 && scroller < scrollerBoxes.length ? scrollerBoxes[scroller] : -1;
    }

    /**
     * Collects the boxes and scroller bindings for one HitTree. Indexes are handed out in append
     * order, and build may be called again after more boxes are added.
     */
    public static final class Builder {
        private final List<HitBox> boxes = new ArrayList<>();
        /**
         * Maps a scroller number to a box index. scrollerCount is one past the highest bound
         * number and is the length that build keeps.
         */
        private int[] scrollers = new int[8];
        private int scrollerCount;
        /**
         * Marks which scroller slots have been set, since an unbound slot in scrollers also reads
         * 0.
         */
        private final BitSet bound = new BitSet();

        /**
         * Appends a box and returns its index, so a child can name its parent. Parents always
         * precede children.
         *
         * @param text the box's own text, or null
         */
        public int add(int parent, int scroller, float x, float y, float w, float h,
                       String key, String id, String tag, Set<String> classes, String text, int flags, String cursor) {
            return add(parent, scroller, x, y, w, h, key, id, tag, classes, text, flags, cursor, null);
        }

        public int add(int parent, int scroller, float x, float y, float w, float h,
                       String key, String id, String tag, Set<String> classes, String text, int flags, String cursor, Shape shape) {
            // The index is the box's list position at append, which keeps index() equal to the
            // position that at and reach rely on. Set.copyOf rejects a null set or null members.
            int index = boxes.size();
            boxes.add(new HitBox(index, parent, scroller, x, y, w, h, key, id, tag, Set.copyOf(classes), text, flags, cursor, shape));
            return index;
        }

        /** Binds {@code scroller} to the box that opened it, growing the table as needed. */
        public void scroller(int scroller, int box) {
            // Grows to twice the scroller number plus two, so binding 9 on an 8-slot table yields
            // 20 slots. Binding a scroller again overwrites its box.
            if (scroller >= scrollers.length) scrollers = Arrays.copyOf(scrollers, scroller * 2 + 2);
            scrollers[scroller] = box;
            bound.set(scroller);
            // The count only rises, so a later binding of a lower number keeps the trimmed length.
            scrollerCount = Math.max(scrollerCount, scroller + 1);
        }

        /** Whether {@code scroller} has been bound to a box. */
        public boolean bound(int scroller) { return bound.get(scroller); }
        /** The box bound to {@code scroller}. */
        public int boxOf(int scroller) { return scrollers[scroller]; }
        public int size() { return boxes.size(); }

        /** A copy of the boxes appended from index {@code first} on. */
        public List<HitBox> since(int first) {
            // A copy, so later appends and the caller's edits don't pass through the subList view.
            return new ArrayList<>(boxes.subList(first, boxes.size()));
        }

        /**
         * Appends a copy of {@code b} re-parented to {@code parent}, keeping its scroller, and
         * returns the new index.
         */
        public int addCopy(HitBox b, int parent) { return addCopy(b, parent, b.scroller()); }

        /**
         * Appends a copy of {@code b} re-parented to {@code parent} and {@code scroller}, returning
         * the new index; {@code b} itself is reused when none of its links change.
         */
        public int addCopy(HitBox b, int parent, int scroller) {
            // b is reused only when it would land at its own index with the same parent and
            // scroller, since every field of a copy would then equal b's. Otherwise classes and
            // shape are shared with b, not copied again.
            int index = boxes.size();
            boxes.add(b.index() == index && b.parent() == parent && b.scroller() == scroller
                    ? b : new HitBox(index, parent, scroller, b.x(), b.y(), b.w(), b.h(), b.key(), b.id(), b.tag(),
                    b.classes(), b.text(), b.flags(), b.cursor(), b.shape()));
            return index;
        }

        /**
         * Cuts the scroller table to scrollerCount; the constructor then copies it once more.
         */
        public HitTree build() { return new HitTree(boxes, Arrays.copyOf(scrollers, scrollerCount)); }
    }
}
