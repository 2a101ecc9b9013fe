/*
 * Moves laid-out boxes and their content down, with an optional undo journal. open shifts
 * everything of a box at or below a given y, meaning fragments, decorations, baselines and flex
 * lines. It recurses into children that straddle y and moves those below it whole. A BoxShift
 * instance records each touched box's state before the change, and mark and undo roll the journal
 * back to an earlier point. Every change calls Extents.drop on the changed box, undo included.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Undo journal for shifting laid boxes: records each shifted box's position, height, fragments, decorations,
 *  baselines and flex line track, and restores them on {@link #undo}. */
final class BoxShift {
    /**
     * Tolerance for the at-or-below-y tests, so items a hundredth above y still move.
     */
    private static final float EPS = 0.01f;

    /** One box's state before a shift. */
    private record Saved(Box b, float y, float h, List<Box.Frag> frags, List<Box.Decor> decors,
                         float firstBase, float lastBase, float[] lineAt) {}
    private final List<Saved> saved = new ArrayList<>();

    /** A rollback point: the journal's current length. */
    int mark() { return saved.size(); }

    /** Restore every box recorded since {@code mark} to its saved state, newest first, then drop those entries. */
    void undo(int mark) {
        // Walking newest first means a box journaled several times ends at its oldest saved state.
        for (int i = saved.size() - 1; i >= mark; i--) {
            Saved s = saved.get(i);
            Box b = s.b;
            b.y = s.y; b.h = s.h;
            b.frags = s.frags; b.decors = s.decors;
            b.firstBase = s.firstBase; b.lastBase = s.lastBase;
            // Copied into the existing array, because open edits that array in place rather than
            // replacing it.
            if (s.lineAt != null) System.arraycopy(s.lineAt, 0, b.flexLineAt, 0, s.lineAt.length);
            Extents.drop(b);
        }
        // Truncating the journal lets a later mark start from the restored state.
        saved.subList(mark, saved.size()).clear();
    }

    /** Record {@code b}'s current state. */
    private void keep(Box b) {
        saved.add(new Saved(b, b.y, b.h, b.frags, b.decors, b.firstBase, b.lastBase,
            b.flexLineAt == null ? null : b.flexLineAt.clone()));
    }

    /** A journaled move: record {@code b}, then {@code b.y += dy}. */
    void move(Box b, float dy) {
        keep(b);
        b.y += dy;
        Extents.drop(b);
    }

    /** A journaled height growth: record {@code b}, then {@code b.h += dh}. */
    void grow(Box b, float dh) {
        keep(b);
        b.h += dh;
        Extents.drop(b);
    }

    /** Shift all of {@code b}'s content by {@code dy}, without journaling. */
    static void content(Box b, float dy) { open(b, Float.NEGATIVE_INFINITY, dy, null); }

    /** Shift everything of {@code b}'s at or below {@code y} down by {@code d}: its fragments, decorations,
     *  baselines, flex lines and child boxes. A child that straddles {@code y} and may be opened is opened in turn
     *  at its own offset, and its height grows by {@code d} when it {@link #grows}. {@code keep} journals every
     *  change for rollback; null when none is needed. */
    static void open(Box b, float y, float d, BoxShift keep) {
        // A zero shift returns before journaling, so nothing is recorded for it.
        if (d == 0f) return;
        if (keep != null) keep.keep(b);
        Extents.drop(b);
        // Identity set of boxes already moved: an atom reached through several fragments, or also
        // listed among the kids, moves only once.
        Set<Box> moved = Collections.newSetFromMap(new IdentityHashMap<>());
        // Shift each fragment at or below y, moving each atomic box only once
        if (!b.frags.isEmpty()) {
            List<Box.Frag> out = new ArrayList<>(b.frags.size());
            for (Box.Frag f : b.frags) if (f.y() < y - EPS) out.add(f); else {
                if (f.atom() != null && moved.add(f.atom())) moveBox(f.atom(), d, keep);
                // Fragments are immutable records, so each shifted one is rebuilt with only y
                // changed.
                out.add(new Box.Frag(f.text(), f.style(), f.atom(), f.owner(), f.live(),
                    f.x(), f.y() + d, f.w(), f.h(), f.rtl(), f.combined(), f.spBox()));
            }
            b.frags = out;
        }
        // Decorations follow the same test as the fragments
        if (b.decors != null) {
            List<Box.Decor> out = new ArrayList<>(b.decors.size());
            for (Box.Decor x : b.decors) out.add(x.y0() < y - EPS ? x : new Box.Decor(x.box(), x.x0(), x.x1(),
                x.y0() + d, x.y1() + d, x.first(), x.last(), x.own()));
            b.decors = out;
        }
        if (!Float.isNaN(b.firstBase) && b.firstBase >= y - EPS) b.firstBase += d;
        if (!Float.isNaN(b.lastBase) && b.lastBase >= y - EPS) b.lastBase += d;
        // Flex lines: one at or below y moves, one straddling y grows
        if (b.flexLineAt != null && b.flexLines != null) {
            // flexLineAt holds offset and size pairs relative to the content top. Example: c 10,
            // offset 30 and size 20 put the line at 40; with y 35 it moves, and with y 45 it
            // straddles, so its size grows by d.
            float c = b.contentTop();
            for (int i = 0; i < b.flexLines.size() && 2 * i + 1 < b.flexLineAt.length; i++) {
                float t = c + b.flexLineAt[2 * i];
                if (t >= y - EPS) b.flexLineAt[2 * i] += d;
                else if (t + b.flexLineAt[2 * i + 1] > y + EPS) b.flexLineAt[2 * i + 1] += d;
            }
        }
        for (Box k : b.kids) {
            // Non-atomic inline kids are skipped here; only block-level and atomic kids are moved
            // or opened.
            if (k.inlineLevel() && !k.atomicInline()) continue;
            if (!moved.add(k)) continue;
            if (k.y >= y - EPS) moveBox(k, d, keep);
            else if (k.y + reach(k) > y + EPS && opens(k)) {
                // y - k.y restates the cut in the kid's own coordinates.
                open(k, y - k.y, d, keep);
                // The kid grows only when its own bottom, not just a cell's reach, lies below the
                // cut.
                if (k.y + k.h > y + EPS && grows(k)) { if (keep != null) keep.keep(k); k.h += d; }
            }
        }
    }

    /// Move box {@code b} by {@code d}, journaled when {@code keep} is given.
    private static void moveBox(Box b, float d, BoxShift keep) {
        if (keep != null) keep.move(b, d);
        else b.y += d;
    }

    /// How far {@code k}'s content reaches below its top: its height, or for a table row the lowest of its cells.
    private static float reach(Box k) {
        float r = k.h;
        if (k.style != null && k.style.display == Display.TABLE_ROW)
            for (Box c : k.kids) r = Math.max(r, c.y + c.h);
        return r;
    }

    /// May the shift descend into {@code k}: an element that is not an image, control or atomic inline, does not
    /// scroll on either axis, is not multicolumn and is not a pagination monolith.
    private static boolean opens(Box k) {
        // Boxes that scroll, are images, controls or atomic inlines, are multicolumn or are
        // pagination monoliths are moved whole or left alone, never opened.
        return k.kind == Box.Kind.ELEMENT && k.style != null && !k.isImage() && !k.isControl()
            && !k.atomicInline() && !k.style.scrolls() && !k.style.scrollsX()
            && !k.style.multicol() && !Pagination.monolith(k);
    }

    /// Does an opened {@code k}'s height grow with its content: auto height, or a table or table part.
    static boolean grows(Box k) {
        return k.style != null && (k.heightLen().isAuto() || k.style.isTable() || k.style.display.tableOrPart());
    }
}
