/*
 * Lays out over pages the absolutely positioned boxes placed against the initial containing block,
 * after the flow has been split into pages. collect gathers these boxes with the flow page each
 * one starts on. tops then sets each box's absShift and walks page by page, ending a page at its
 * room height or at a forced break found inside a placed box by breakIn. It goes on until every
 * box is placed and the deepest bottom from deepBottom is covered. stretches later reads the
 * absShift that each box received here.
 */
package dev.calbevel.armaweave.page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntToDoubleFunction;

final class AbsLayer {

    /**
     * Tolerance for comparing positions; differences smaller than this count as equal.
     */
    private static final float EPS = 0.01F;
    private static final int INSETS = -2;  // page marker for boxes placed by their insets, not a static top

    private AbsLayer() {}

    /**
     * One found box, its y in root coordinates, and its flow page: a page index, INSETS, or -1
     * when no non-blank page starts at or before it.
     */
    private record At(Box box, float y, int page) {}

    // Places the absolutely positioned boxes on pages and returns the page tops of the
    // absolute layer, starting at absFrom. Boxes already placed earlier (carry) keep their
    // position; the rest are shifted to the top of the page they start on. pagesTo is told
    // each time a further page is added.
    static List<Float> tops(Box root, float rootY, float absFrom, List<float[]> starts,
            List<Boolean> blanks, float rootReach, Map<String, Float> carry, Map<String, Float> placed,
            IntToDoubleFunction room, IntConsumer pagesTo) {
        List<At> found = new ArrayList<>();
        List<At> onPage = new ArrayList<>();
        List<Float> breaks = new ArrayList<>(), tops = new ArrayList<>();
        collect(root, rootY, starts, blanks, found);
        float reach = rootReach;
        for (At a : found) {
            // Resetting first keeps a shift from an earlier call from piling up, since every path
            // below either sets the shift or leaves it at zero.
            a.box.absShift = 0;
            Float began = a.box.key == null ? null : carry.get(a.box.key);
            // Boxes placed by their insets stay where the flow put them; they only extend the
            // reach and add their breaks unshifted.
            if (a.page == INSETS) {
                reach = Math.max(reach, deepBottom(a.box, a.y));
                breakIn(a.box, a.y, breaks);
                continue;
            }
            // A carried box that began strictly before absFrom goes back to that earlier top. For
            // example, began 800 and y 1200 give absShift -400.
            if (began != null && began < absFrom - EPS) {
                a.box.absShift = began - a.y;
                reach = Math.max(reach, deepBottom(a.box, a.y) + a.box.absShift);
                continue;
            }
            onPage.add(a);
        }
        // Sorting by page lets the loop below place boxes with one forward index e; page -1 sorts
        // first and is placed on the first page.
        onPage.sort((s, t) -> Integer.compare(s.page, t.page));
        tops.add(absFrom);
        float t = absFrom;
        // k counts absolute pages and t is the top of the current one; each pass first places
        // every box whose flow page is at most k.
        for (int e = 0, k = 0; ; ) {
            while (e < onPage.size() && onPage.get(e).page <= k) {
                At a = onPage.get(e);
                // The box keeps its offset within its flow page, but that page's start now maps to
                // t. A box at y 1250 on a page starting at 1000, with t 3000, gets shift 2000 and
                // lands at 3250.
                a.box.absShift = t - starts.get(Math.max(a.page, 0))[0];
                if (a.box.key != null) placed.put(a.box.key, a.y + a.box.absShift);
                reach = Math.max(reach, deepBottom(a.box, a.y) + a.box.absShift);
                breakIn(a.box, a.y + a.box.absShift, breaks);
                e++;
            }
            // Breaks arrive unordered from each box; sorting lets the scan below stop at the first
            // break past t.
            Collections.sort(breaks);
            // Stop once the current top reaches the deepest bottom and no box is left unplaced;
            // the last entry in tops is then the end of the last page.
            if (t >= reach - EPS && e >= onPage.size()) break;
            float h = (float) room.applyAsDouble(k);
            // A page with no room would never move t forward, so the loop stops here instead of
            // spinning.
            if (h <= EPS) break;
            float next = t + h;
            // A forced break inside the page ends it early.
            for (float y : breaks) {
                // Breaks within EPS of either page edge are ignored, so a break at a page's top
                // cannot make an empty page.
                if (y > t + EPS && y < next - EPS) {
                    next = y;
                    break;
                }
            }
            tops.add(next);
            t = next;
            // The value passed equals the index in tops of the top just added.
            pagesTo.accept(k + 1);
            k++;
        }
        return tops;
    }

    // Collects the boxes positioned against the initial containing block; other absolute
    // boxes are not descended into.
    private static void collect(Box b, float ay, List<float[]> starts, List<Boolean> blanks,
            List<At> out) {
        for (int i = 0; i < b.kids.size(); i++) {
            Box k = b.kids.get(i);
            if (k.kind != Box.Kind.ELEMENT) continue;
            float y = ay + k.y;
            if (k.icbAbs()) {
                // When a forced break follows right at this box, its page comes from where the
                // preceding in-flow content ends, so the box stays on the page before the break.
                boolean forced = beforeBreak(b, i);
                int page = hasStaticTop(k)
                        ? pageOf(forced ? flowEnd(b, i, y) : y, forced, starts, blanks)
                        : INSETS;
                out.add(new At(k, y, page));
            } else if (!k.style.absolute) {
                collect(k, y, starts, blanks, out);
            }
        }
    }

    /**
     * Walks the same boxes as collect, adding each level's relative shift to x and y, and hands
     * every initial-containing-block box to Pagination.stretch at its y plus absShift.
     */
    static void stretches(Box b, float ax, float ay, float cut, List<Recorder.Stretch> out) {
        for (Box k : b.kids) {
            if (k.kind != Box.Kind.ELEMENT || k.style == null) continue;
            float x = ax + k.x + RelativeShift.shiftX(k), y = ay + k.y + RelativeShift.shiftY(k);
            if (k.icbAbs()) Pagination.stretch(k, x, y + k.absShift, cut, out);
            else if (!k.style.absolute) stretches(k, x, y, cut, out);
        }
    }

    static boolean hasStaticTop(Box k) {
        // Boxes whose offset entries 0 and 2 are both auto, or that have no offsets, are paged by
        // flow position; all others are placed by their insets.
        return k.style.offset == null || k.style.offset[0].isAuto() && k.style.offset[2].isAuto();
    }

    // Last non-blank page starting at or before y. A box sitting right before a forced break
    // that lands exactly on a page start belongs to the page before.
    private static int pageOf(float y, boolean beforeBreak, List<float[]> starts, List<Boolean> blanks) {
        // Binary search for the last start at or before y; p stays -1 when y lies above the first
        // start.
        int lo = 0, hi = starts.size() - 1, p = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (starts.get(mid)[0] <= y + EPS) {
                p = mid;
                lo = mid + 1;
            } else hi = mid - 1;
        }
        while (p >= 0 && blanks.get(p)) p--;
        // Example: starts 0, 1000 and 2000 with y 1000 before a forced break give page 1, then
        // page 0. Page 0 never steps back, and the result can still be -1 when every earlier page
        // is blank.
        if (p > 0 && beforeBreak && Math.abs(starts.get(p)[0] - y) < EPS) {
            p--;
            while (p >= 0 && blanks.get(p)) p--;
        }
        return p;
    }

    // Bottom of the nearest preceding in-flow sibling, capped at y.
    private static float flowEnd(Box parent, int i, float y) {
        // dy converts sibling positions from the parent's coordinates into the same coordinates as
        // y.
        float dy = y - parent.kids.get(i).y;
        for (int j = i - 1; j >= 0; j--) {
            Box s = parent.kids.get(j);
            // Absolute boxes and floats are skipped, so only the nearest in-flow sibling counts.
            if (s.kind == Box.Kind.ELEMENT && s.style != null && !s.style.absolute && !Floats.is(s))
                return Math.min(y, dy + s.y + s.h);
        }
        return y;
    }

    // Whether the next in-flow sibling forces a break right at this box's position.
    static boolean beforeBreak(Box parent, int i) {
        float y = parent.kids.get(i).y;
        // Only the first following in-flow sibling is checked; a break further on does not count.
        for (int j = i + 1; j < parent.kids.size(); j++) {
            Box s = parent.kids.get(j);
            if (s.kind == Box.Kind.ELEMENT && s.style != null && !s.style.absolute && !Floats.is(s))
                return Pagination.forces(s.style.breakBefore) && Math.abs(s.y - y) < EPS;
        }
        return false;
    }

    static void breakIn(Box abs, float y, List<Float> out) {
        // Named page changes are reported only for boxes with a static top, while forced breaks
        // are always reported.
        absBreaks(abs, y, abs.style.get("page", "auto"), hasStaticTop(abs), out);
    }

    // Forced breaks and named page changes inside an absolute box.
    private static void absBreaks(Box b, float ay, String name, boolean names, List<Float> out) {
        String cur = name;
        for (Box k : b.kids) {
            // Fixed and nested absolute descendants add no breaks here.
            if (k.kind != Box.Kind.ELEMENT || k.style == null || k.style.fixed || k.style.absolute) continue;
            float y = ay + k.y;
            // Floats pass the current page name through and are searched for breaks, but they
            // neither break themselves nor change the name for later siblings.
            if (Floats.is(k)) {
                absBreaks(k, y, cur, names, out);
                continue;
            }
            String own = k.style.get("page", "auto");
            String eff = own.equals("auto") ? cur : own;
            if (Pagination.forces(k.style.breakBefore)
                    || names && !eff.equals(cur) && k != b.kids.get(0)) out.add(y);
            // A forced break after a child is recorded at that child's bottom edge.
            if (Pagination.forces(k.style.breakAfter)) out.add(y + k.h);
            cur = eff;
            absBreaks(k, y, eff, names, out);
        }
    }

    // Lowest bottom edge of the box and its unclipped, non-fixed descendants.
    static float deepBottom(Box b, float ay) {
        float e = ay + b.h;
        // A clipping box hides its overflow, so its descendants are not measured.
        if (b.style.clips()) return e;
        for (Box k : b.kids)
            if (k.kind == Box.Kind.ELEMENT && !k.style.fixed)
                e = Math.max(e, deepBottom(k, ay + k.y));
        return e;
    }

}
