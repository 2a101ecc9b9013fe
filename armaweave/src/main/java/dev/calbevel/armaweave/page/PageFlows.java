/*
 * Pages a group of side-by-side flows, either the cells of a table row or one line of a row flex
 * box, so that they break together. run walks each flow on its own from the same saved pagination
 * state and records where each one breaks. It then either undoes the walks' moves and reports
 * MOVE, so the caller can push the group to the next page, or shifts every flow's breaks to the
 * page starts of the flow with the most breaks. Shifts and growth are recorded through pg.moves,
 * whose mark lets a failed attempt be rolled back. Afterwards the row or flex line is grown to its
 * tallest shifted flow.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;

import java.util.List;

/**
 * Paginates a flow group: the cells of a table row or the items of a flex
 * line. Every flow is walked on its own, then each flow's breaks are shifted
 * to where the deepest flow breaks, and the flows and their group are grown
 * to cover what they were shifted by.
 */
final class PageFlows {
    /**
     * Tolerance for comparing positions, so float noise of up to a hundredth never counts as a
     * break, a shift or growth.
     */
    private static final float EPS = 0.01f;
    /**
     * Bit flags returned by run and line. MOVE asks for the group to restart on the next page.
     * PUSHED marks a flow whose first break leaves nothing of it on the page. AVOIDS marks a flow
     * that breaks despite a break-inside avoid value.
     */
    static final int MOVE = 1;
    static final int PUSHED = 2;
    static final int AVOIDS = 4;

    private final Pagination pg;

    PageFlows(Pagination pg) { this.pg = pg; }

    /** Whether a box paginates as one of the flows of its parent's group. */
    static boolean flow(Box b) {
        // True only under a table row or a flex box laid out as a row; a box with no parent, or
        // with an unstyled parent, is never a flow.
        Box p = b.parent;
        return p != null && p.style != null && (p.style.display == Display.TABLE_ROW || p.style.isFlex() && p.style.isRow());
    }

    /** Paginates a row from its cells: the row breaks where any of its cells breaks. */
    void row(Box tr, float ay, String inh) {
        List<Box> cells = TableRows.cells(tr);
        if (cells.isEmpty())
            return;
        // Each cell's bottom before paging, relative to the row; grow uses it to tell cells that
        // ended inside the row from cells that span below it.
        float[] was = new float[cells.size()];
        for (int i = 0; i < was.length; i++)
            was[i] = cells.get(i).y + cells.get(i).h;
        // Only a row that does not already start at the top of a page may move. When it moves, the
        // page is cut before the row and the row is walked again with moving disallowed, so the
        // second run always breaks in place instead of looping.
        if ((run(cells, ay, inh, !pg.atTop(ay), true, tr.h) & MOVE) != 0) {
            pg.cut(pg.cutAt(ay));
            pg.leadTo(ay);
            run(cells, ay, inh, false, true, tr.h);
        }
        grow(tr, cells, was);
    }

    /** Paginates one line of a flex box from its items. */
    int line(Box box, float ay, int li, List<Box> row, String inh, boolean mayMove) {
        if (row.isEmpty())
            return 0;
        // flexLineAt holds two floats per line, its start and then its height, so at[2*li+1] is
        // this line's unbroken height.
        float[] at = box.flexLineAt;
        int why = run(row, ay, inh, mayMove, false, at[2 * li + 1]);
        // A line that moves is left ungrown, since the moves from its walks were undone.
        if ((why & MOVE) == 0)
            grow(box, li, row);
        return why;
    }

    /**
     * Walks each flow of a group from the same starting state, then either
     * asks for the whole group to move to the next page (returning with
     * {@code MOVE} set) or aligns every flow's breaks with the deepest one.
     * {@code tall} is the height of the group when it does not break.
     */
    private int run(List<Box> row, float pay, String inh, boolean mayMove, boolean cells, float tall) {
        int n = row.size();
        // Everything moved from here on can be rolled back to this mark if the group moves.
        int mark = pg.moves.mark();
        Pagination.Snap at = pg.snap(pg.pages() - 1);
        Pagination.Snap[] end = new Pagination.Snap[n];
        float[][] cuts = new float[n][];
        int deep = 0;
        int why = 0;
        boolean placed = false;
        for (int f = 0; f < n; f++) {
            // Every flow starts from the same saved state, so one flow's breaks never shift the
            // next flow's walk.
            at.restore();
            Box tr = row.get(f);
            float ky = pay + tr.y;
            pg.simBox(tr, ky, inh, false);
            end[f] = pg.snap(at.from);
            cuts[f] = end[f].after();
            // deep is the flow with the most breaks; on a tie the earliest flow keeps it, because
            // the test is strict.
            if (cuts[f].length > cuts[deep].length)
                deep = f;
            // A first break at or above the flow's top means nothing of it
            // stayed on the page.
            float top = cells ? ky + tr.contentTop() : ky;
            // A flow with no breaks, or whose first break lies below its top, counts as placed. A
            // rigid flex item broken at its top is not PUSHED, because open will move it whole
            // instead.
            if (cuts[f].length != 0 && !(cuts[f][0] > top + EPS)) {
                if (cells || !rigid(tr))
                    why |= PUSHED;
            } else
                placed = true;
            // A flow that breaks although it asks to avoid breaking inside.
            if (cuts[f].length > 0 && Pagination.avoidWord(tr.style.breakInside))
                why |= AVOIDS;
        }
        // Restores the shared start once more, so the move test and align read the state from
        // before any walk.
        at.restore();
        // The group moves to the next page: what the walks moved is undone.
        if (mayMove && cuts[deep].length > 0
                && ((why & PUSHED) != 0 || !placed || (why & AVOIDS) != 0 && tall <= at.room() + EPS)) {
            // Reached when some flow broke and then either a flow was pushed, no flow kept
            // anything on the page, or a flow that avoids breaking would fit whole, with tall
            // within the room left.
            pg.moves.undo(mark);
            pg.movedLines();
            return why | MOVE;
        }
        // d[f] collects how far align shifted flow f in total; only flows that were shifted are
        // stretched by fit.
        float[] d = new float[n];
        float[] starts = align(row, pay, cells, cuts, d, at, end[deep]);
        for (int f = 0; f < n; f++)
            if (d[f] > 0f)
                fit(row.get(f), cells);
        // Continue from the deepest flow's state, shifted by its own offset.
        end[deep].restore(starts, d[deep], at);
        // A flow whose reach or overrun changed during its walk raises the page's value to its own
        // end plus its shift, so shorter flows still count after the deep flow's state is
        // restored.
        for (int f = 0; f < n; f++) {
            if (end[f].reach() != at.reach())
                pg.reachTo(end[f].reach() + d[f]);
            if (end[f].overrun() != at.overrun())
                pg.overrunTo(end[f].overrun() + d[f]);
        }
        return why;
    }

    /**
     * Shifts every flow so that each of its breaks falls where the deep flow
     * breaks, accumulating each flow's shift in {@code d}. A rigid flow is
     * only aligned at its first break. Returns the start position of each
     * page after a break.
     */
    private float[] align(List<Box> row, float pay, boolean cells, float[][] cuts, float[] d, Pagination.Snap at, Pagination.Snap deep) {
        // One page start per break of the deep flow, and none for an empty group.
        float[] starts = new float[cuts.length == 0 ? 0 : deep.after().length];
        float[] floor = new float[row.size()];
        boolean[] whole = new boolean[row.size()];
        for (int f = 0; f < floor.length; f++) {
            Box tr = row.get(f);
            // floor is the flow's top on the page, its content top for cells; a break is never
            // placed above it.
            floor[f] = pay + tr.y + (cells ? tr.contentTop() : 0);
            // Rigid flex items are aligned only at their first break; their later breaks are left
            // where they are.
            whole[f] = !cells && rigid(tr);
        }
        float s = at.start();
        for (int j = 0; j < starts.length; j++) {
            // A blank page after break j starts where the previous page started, otherwise at that
            // start plus the page's room. For example, with s at 0 and room 800, a flow breaking
            // at 760 with no shift yet gets a = 40 and is opened by 40, so its break lands at 800.
            float pos = deep.blank(j) ? s : s + deep.room(j);
            for (int f = 0; f < row.size(); f++)
                if (cuts[f].length > j && (!whole[f] || j <= 0)) {
                    boolean before = cuts[f][j] <= floor[f] + EPS;
                    // The break is clamped to the flow's top and then moved by the shift already
                    // applied at earlier breaks.
                    float y = Math.max(cuts[f][j], floor[f]) + d[f];
                    float a = pos - y;
                    // Shifts under EPS are skipped. Upward shifts are refused for rigid flows and
                    // for flex items whose break sits at their top; cells may shift up.
                    if (Math.abs(a) <= EPS || a < 0f && (whole[f] || !cells && before))
                        continue;
                    open(row.get(f), pay, y, a, cells);
                    d[f] += a;
                }
            starts[j] = pos;
            s = pos;
        }
        return starts;
    }

    /**
     * Shifts one flow by {@code a} at {@code y}: a flow that is not a cell
     * and breaks at its top moves whole, otherwise it is opened at the break.
     */
    private void open(Box tr, float pay, float y, float a, boolean cells) {
        float ft = pay + tr.y;
        // A break within EPS of the flow's top means nothing of the flow precedes it, so the whole
        // box moves; otherwise the box opens at the break's offset inside it.
        if (!cells && y <= ft + EPS)
            pg.moves.move(tr, a);
        else
            BoxShift.open(tr, y - ft, a, pg.moves);
        pg.movedLines();
    }

    /** Stretches a shifted flow down to the end of its content. */
    private void fit(Box tr, boolean cells) {
        // Cells always stretch; other flows stretch only when BoxShift.grows allows it.
        if (!cells && !BoxShift.grows(tr))
            return;
        float e = tr.contentTop();
        // In an inline context the content ends at the lowest line bottom, the second entry of
        // each line. Otherwise it ends at the lowest in-flow kid's bottom plus that kid's positive
        // bottom margin.
        if (Layout.inlineContext(tr))
            for (float[] l : pg.lines(tr))
                e = Math.max(e, l[1]);
        else
            for (Box k : tr.kids)
                if (Pagination.flowKid(k))
                    e = Math.max(e, k.y + k.h + Math.max(0f, Layout.margin(k, 2, tr.w)));
        // Converts the content end to a border-box height by adding the insets below the content.
        e += tr.insetY() - tr.contentTop();
        if (e > tr.h + EPS)
            pg.moves.grow(tr, e - tr.h);
    }

    /** Held together across the break: it carries no break the walk could take inside. */
    private boolean rigid(Box k) {
        return !pg.breakable(k) && !pg.cuttable(k) && !(k.style.isFlex() && k.style.isRow() && k.flexLines != null);
    }

    /**
     * Grows the row to its grown cells, and the last row a spanning cell
     * reaches to that cell's new bottom.
     */
    private void grow(Box row, List<Box> cells, float[] was) {
        // g is how far the tallest cell that ended inside the row now reaches below the row's
        // bottom.
        float g = 0f;
        for (int i = 0; i < cells.size(); i++) {
            Box c = cells.get(i);
            if (was[i] <= row.h + EPS)
                g = Math.max(g, c.y + c.h - row.h);
        }
        if (g > EPS)
            growRow(row, g);
        for (int i = 0; i < cells.size(); i++) {
            Box c = cells.get(i);
            // Only cells that reached below the row.
            if (was[i] <= row.h + EPS)
                continue;
            // A spanning cell's original bottom, in the parent's coordinates, selects the last row
            // it covers. If the cell's new bottom reaches past that row's end, the row is grown by
            // the difference.
            Box last = TableRows.lastRow(row, row.y + was[i]);
            if (last == null)
                continue;
            float e = row.y + c.y + c.h - (last.y + last.h);
            if (e > EPS)
                growRow(last, e);
        }
    }

    /**
     * Grows a row by {@code g}, together with the cells of this and earlier
     * rows that end at its bottom.
     */
    private void growRow(Box row, float g) {
        // Only rows starting at or above this row are visited. In them, non-text cells that start
        // above this row's bottom and end at it, within EPS, are stretched to the new bottom, so
        // cells spanning down to this row stay flush with it.
        float bottom = row.y + row.h;
        for (Box r : row.parent.kids) {
            if (r.style == null || r.style.display != Display.TABLE_ROW || r.y > row.y + EPS) {
                continue;
            }
            for (Box c : r.kids) {
                float ct = r.y + c.y;
                float cb = ct + c.h;
                if (c.kind != Box.Kind.TEXT && ct < bottom - EPS && cb >= bottom - EPS && cb < bottom + g - EPS) {
                    pg.moves.grow(c, bottom + g - cb);
                }
            }
        }
        pg.expandUp(row, g);
    }

    /**
     * Grows a flex line to its tallest item; the lines that start at or
     * below its end move down with it, and the flex box grows.
     */
    private void grow(Box box, int li, List<Box> row) {
        float[] at = box.flexLineAt;
        // end is the line's bottom in content coordinates, which is how item bottoms are measured
        // once the box's content top is subtracted.
        float end = at[2 * li] + at[2 * li + 1];
        float grown = end;
        for (Box it : row)
            grown = Math.max(grown, it.y + it.h - box.contentTop());
        float g = grown - end;
        if (g <= EPS)
            return;
        pg.moves.grow(box, 0f);
        for (int j = 0; j < box.flexLines.size(); j++)
            if (j != li && !(at[2 * j] < end - EPS)) {
                at[2 * j] += g;
                for (Box it : box.flexLines.get(j))
                    pg.moves.move(it, g);
            }
        at[2 * li + 1] += g;
        pg.expandUp(box, g);
    }
}
