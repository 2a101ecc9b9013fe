/*
 * Simulates how block content splits across columns: it walks line boxes, table row groups and
 * wrapping flex lines down a ColumnLayout, opening columns through lay.newCol whenever content
 * reaches past the current column. Parallel flows, such as the cells of a row or the items of a
 * line, are each tried from one Snap checkpoint, and endLine then levels the shared column lists
 * and records each box's cuts and ends in lay.cuts and lay.ends. Every box recorded is also
 * appended to lay.logged, so unlog can drop a range of records when a trial is undone. monoEnd and
 * lineMove carry state between calls during one walk, and Snap.restore is the only way a trial is
 * taken back. innerBreak and avoidSide answer break queries recursively, and simLines runs the
 * orphan and widow line splitter with the layout's trim fields swapped in.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.List;

/// Places parallel row and line flows into the columns they land in, and finds breaks inside boxes
/// and line runs for the column simulation.
final class ColumnFlows {
    /**
     * Shared layout state that every method here reads and changes; Snap checkpoints are the only
     * copies of it kept in this class.
     */
    final ColumnLayout lay;
    /// Shift carried to later lines after a line was pushed down to a new column.
    private float lineMove;

    ColumnFlows(ColumnLayout lay) {
        this.lay = lay;
    }

    /// Walks a block's line boxes down the columns, cutting at breaks.
    void simLineSeq(List<ColumnSim.Line> lines, float ay) {
        // The previous line, its checkpoint and flows, and whether it was kept with the one before.
        List<Box> prev = null;
        // prevEnd and prevLine include the lineMove shift as it stood for that line, while prevTop
        // is the top of the previous line's highest item without it.
        float prevEnd = 0, prevTop = 0, prevLine = 0;
        // Checkpoint taken before the previous line was placed, paired with prevMark, the
        // lay.logged size at that moment, so a redo can undo both the columns and the records.
        Snap prevAt = null;
        int prevMark = 0;
        List<List<Box>> prevFlows = null;
        boolean prevRigid = false, prevKeep = false;
        // Every line passed to avoidedLine is kept here so all the flags can be cleared once the
        // walk ends.
        List<List<Box>> marked = new ArrayList<>();
        boolean[] prevEdges = null;
        lay.spill = null;
        // st entries taken from spills that were undone; they are reopened after the walk if they
        // still lie below the current column.
        List<Float> spilled = new ArrayList<>();
        lineMove = 0;
        for (ColumnSim.Line ln : lines) {
            List<Box> items = ln.items();
            float top = ln.top() + lineMove, end = ln.end() + lineMove;
            // With no items first0 stays at Float.MAX_VALUE, so the checks below use the line top
            // alone.
            float first0 = Float.MAX_VALUE;
            for (Box k : items) first0 = Math.min(first0, ay + k.y);
            // Once both the line top and its highest item are at or past the clip end, no later
            // line is simulated.
            if (Math.min(top, first0) >= lay.sim.clipEnd() - 0.01f) break;
            if (lay.spill != null && Math.min(top, first0) < lay.colStart - 0.01f) {
                // This line starts above the column the previous one spilled into: undo the spill,
                // keeping its column starts for later.
                spilled.addAll(lay.st.subList(lay.spill.from + lay.spill.s.size(), lay.st.size()));
                lay.spill.restore();
            }
            // A spill can only be undone by the very next line; after that it stands.
            lay.spill = null;
            // A forced break before the first line starts a new column.
            if (prev == null && ln.lead()) {
                boolean force = false;
                for (Box k : items) force |= lay.breaks.edge(k, true);
                // The break opens a column only when the line sits below the column's start, so a
                // break at a column top adds no empty column.
                if (force && top > lay.colStart + 0.01f) lay.newCol(top);
            }
            // Between lines: a forced break, or a line that no longer fits, starts a new column.
            if (prev != null) {
                boolean force = false;
                for (Box k : items) force |= lay.breaks.edge(k, true);
                // A forced break before any item of this line or after any item of the previous
                // line counts.
                for (Box k : prev) force |= lay.breaks.edge(k, false);
                float first = Float.MAX_VALUE;
                for (Box k : items) first = Math.min(first, ay + k.y);
                // Skipped only when this line already starts the column and the previous line lay
                // above it, since a column already began between them.
                if (force && (top > lay.colStart + 0.01f || prevLine >= lay.colStart - 0.01f)) {
                    lay.newCol(top);
                } else if (prevEnd - lay.colStart <= lay.hc + 0.01f && top - lay.colStart > lay.hc - 0.01f &&
                        (top > prevEnd + 0.01f || first < top - 0.01f)) {
                    // A sized item moves the line to the column's end, shifting the lines after it.
                    if (!items.isEmpty() && ColumnSim.sizedItem(items.get(0))) {
                        // Starting from lineMove 0 with colStart 0, lay.hc 100 and top 102,
                        // lineMove becomes -2, the line top becomes 100 and its end moves up by 2.
                        lineMove += lay.colStart + lay.hc - top;
                        top = lay.colStart + lay.hc;
                        end = ln.end() + lineMove;
                        lay.newCol(top);
                    } else {
                        lay.newCol(top);
                    }
                }
            }
            // Mark lines that should stay with the previous one while it is placed.
            boolean keep = prev != null && avoidLines(prev, items) &&
                    (prevKeep || prevTop <= prevAt.start + 0.01f);
            lay.sim.avoidedLine(items, keep);
            marked.add(items);
            prevKeep = keep;
            List<List<Box>> flows = new ArrayList<>();
            // Each item is its own single-box flow, so all items of the line are tried side by
            // side from one checkpoint.
            for (Box k : items) flows.add(List.of(k));
            // The checkpoint covers the current column onward, so a later redo can restore this
            // line's starting state.
            Snap at = new Snap(lay.st.size() - 1);
            int mark = lay.logged.size();
            int before = lay.st.size();
            // The result of line is not used here; only the column state it leaves matters.
            line(flows, null, lineMove, top, end, ay, ln.rigid(), ln.edges(), first0 + lineMove,
                    at, mark);
            float firstTop = Float.MAX_VALUE;
            for (Box k : items) firstTop = Math.min(firstTop, ay + k.y);
            // The line broke between itself and a previous line it should stay with: redo both
            // from a new column at the previous line's top.
            if (prev != null && lay.st.size() > before &&
                    lay.st.get(before) >= prevEnd - 0.01f && lay.st.get(before) <= firstTop + 0.01f &&
                    avoidLines(prev, items) && LineCuts.movesUp(prevTop, prevAt.start, prevEnd, lay.hc)) {
                // Roll back to before the previous line and drop every cut and end logged since
                // then.
                prevAt.restore();
                for (Box k : lay.logged.subList(prevMark, lay.logged.size())) {
                    lay.cuts.remove(k);
                    lay.ends.remove(k);
                }
                lay.logged.subList(prevMark, lay.logged.size()).clear();
                lay.newCol(prevTop);
                // A second column is opened when prevTop is at or past the end of the column the
                // checkpoint held.
                if (prevTop >= prevAt.start + prevAt.room - 0.01f) lay.newCol(prevTop);
                // Both lines are placed again through parallel directly, without line's own redo,
                // so this step cannot repeat itself.
                parallel(prevFlows, null, lineMove, prevTop, prevEnd, ay, true, prevRigid, prevEdges);
                parallel(flows, null, lineMove, top, end, ay, true, ln.rigid(), ln.edges());
            }
            prev = items;
            prevEnd = end;
            prevLine = top;
            prevAt = at;
            prevMark = mark;
            prevFlows = flows;
            prevRigid = ln.rigid();
            prevEdges = ln.edges();
            // prevTop is measured without lineMove, matching firstTop in the redo test.
            float pt = Float.MAX_VALUE;
            for (Box k : items) pt = Math.min(pt, ay + k.y);
            prevTop = pt;
        }
        // The avoidedLine flags only apply while the lines are being placed.
        for (List<Box> m : marked) lay.sim.avoidedLine(m, false);
        // Re-open the undone spill columns that still lie past the current column.
        spilled.sort(null);
        for (Float f : spilled) {
            float c = f;
            if (c >= lay.colStart + lay.hc - 0.01f) lay.newCol(c);
        }
        // Reset because the six-argument parallel uses lineMove, and calls outside a line walk
        // must get no shift.
        lineMove = 0;
    }

    /// Lays out one line of flows; if it was pushed or broke and a fresh column would hold it,
    /// redoes it from a new column.
    private int line(List<List<Box>> flows, float[] tops, float move, float top, float end, float pay,
            boolean rigid, boolean[] edges, float first, Snap at, int mark) {
        // parallel returns nonzero only when a flow avoids breaks inside or was pushed to a new
        // column.
        int why = parallel(flows, tops, move, top, end, pay, true, rigid, edges);
        // Redo only when the line does not already start its column and was pushed or fits within
        // the checkpoint's room; e.g. start 0, room 100, top 40, end 120 and AVOIDS: 80 fits, so
        // it restarts at 40.
        if (!(why != 0 && top > at.start + 0.01f && ((why & PUSHED) != 0 || end - top <= at.room + 0.01f)))
            return why;
        // The new column starts at the line's top, or at its first item when it was pushed,
        // and no lower than a table cell's first cut.
        float to = why == PUSHED ? Math.max(top, first) : top;
        for (List<Box> f : flows) {
            // A table cell whose first cut lies below the checkpoint start pulls the new column up
            // to that cut.
            ColumnLayout.Cuts c = f.get(0).style.isTableCell() ? lay.cuts.get(f.get(0)) : null;
            if (c != null && c.at().length > 0 && c.at()[0] > at.start + 0.01f)
                to = Math.min(to, c.at()[0]);
        }
        at.restore();
        // Records logged during the failed trial are dropped so the second pass logs them afresh.
        unlog(mark, lay.logged.size());
        lay.newCol(to);
        parallel(flows, tops, move, top, end, pay, true, rigid, edges);
        // The first pass's result is returned, not that of the redo.
        return why;
    }

    /// Lays out a table row group as one line of its cells, each at its own top.
    void row(Box row, float ay) {
        // Each cell becomes a flow with its own absolute top: the group's ay plus its row's offset
        // within the group plus the cell's y.
        List<Box> g = TableRows.group(row);
        List<List<Box>> flows = new ArrayList<>();
        List<Float> at = new ArrayList<>();
        for (Box r : g)
            for (Box c : TableRows.cells(r)) {
                flows.add(List.of(c));
                at.add(ay + r.y - row.y + c.y);
            }
        float[] tops = new float[at.size()];
        for (int i = 0; i < tops.length; i++) tops[i] = at.get(i);
        // A group that starts below the column's start and at or past its end opens a column at
        // its own top before placement.
        if (ay > lay.colStart + 0.01f && ay >= lay.colStart + lay.hc - 0.01f) lay.newCol(ay);
        line(flows, tops, 0, ay, ay + TableRows.end(g), ay, false, null, ay, new Snap(lay.st.size() - 1),
                lay.logged.size());
    }

    /// Whether a break between the lines `above` and `below` is avoided by either side.
    private static boolean avoidLines(List<Box> above, List<Box> below) {
        // The last edge of any box above or the first edge of any box below is enough to avoid the
        // break.
        for (Box k : above) if (avoidSide(k, false)) return true;
        for (Box k : below) if (avoidSide(k, true)) return true;
        return false;
    }

    /// Whether a break before (or after) `b` is avoided by `b` or by the kid at that edge.
    static boolean avoidSide(Box b, boolean before) {
        // Otherwise the box passes the question to its edge kid; text, flex, grid and inline
        // contexts are not descended into.
        if (ColumnBreaks.avoidEdge(b, before)) return true;
        if (b.kind == Box.Kind.TEXT || b.style.isFlex() || b.style.isGrid() || Layout.inlineContext(b))
            return false;
        List<Box> in = ColumnBreaks.flow(b.kids);
        // Floats do not form an edge, and a box with no in-flow kids left cannot avoid by descent.
        in.removeIf(Floats::is);
        if (in.isEmpty()) return false;
        // All cells of a row share its edges; a table's edge kid is its topmost or lowest one,
        // other blocks' their first or last.
        if (b.style.display == Display.TABLE_ROW) {
            // Any one cell avoiding the edge makes the whole row avoid it.
            for (Box k : in) if (avoidSide(k, before)) return true;
            return false;
        }
        // For tables, before picks the kid with the smallest y and after the one with the lowest
        // bottom; otherwise before keeps the first kid and after replaces it with each kid in
        // turn, ending at the last.
        Box edge = in.get(0);
        for (Box k : in)
            if (b.style.isTable() ? before ? k.y < edge.y : k.y + k.h > edge.y + edge.h : !before) edge = k;
        return avoidSide(edge, before);
    }

    /// The lowest break position inside `b`, laid at `ay`, that lies below `after`; NaN if there is none.
    float innerBreak(Box b, float ay, float after) {
        // A multi-line flex row breaks between its lines.
        if (b.kind == Box.Kind.ELEMENT && ColumnBreaks.flexRows(b) && lay.breaks.breakable(b) &&
                !ColumnBreaks.avoidWord(b.style.breakInside)) {
            // Walking the lines in display order from the last up, the first boundary not avoided
            // wins; i stops at 1, so the top of the first line is never a break.
            Integer[] o = ColumnBreaks.rowOrder(b);
            for (int i = o.length - 1; i > 0; i--) {
                float t = ay + b.contentTop() + b.flexLineAt[2 * o[i]];
                // Once a boundary lies at or above after, no lower break remains.
                if (t <= after + 0.01f) return Float.NaN;
                if (!avoidLines(ColumnBreaks.flow(b.flexLines.get(o[i - 1])),
                        ColumnBreaks.flow(b.flexLines.get(o[i]))))
                    return t;
            }
            return Float.NaN;
        }
        // A single-line flex column breaks between its items like a block between its kids.
        boolean items = b.kind == Box.Kind.ELEMENT && b.style.isFlex() && !b.style.isRow() &&
                ColumnBreaks.along(b) && b.flexLines != null && b.flexLines.size() <= 1;
        if (b.kind == Box.Kind.TEXT || !lay.breaks.breakable(b) ||
                ColumnBreaks.avoidWord(b.style.breakInside) || Layout.inlineContext(b) ||
                b.style.isFlex() && !items || b.style.isGrid() || b.style.display == Display.TABLE_ROW)
            return Float.NaN;
        // In-flow kids from the last up: a break deeper inside a kid wins over one before it.
        List<Box> in = ColumnBreaks.flow(b.kids);
        in.removeIf(Floats::is);
        // Tables and flex columns are sorted by y so that index order matches vertical order.
        if (b.style.isTable() || items) in.sort((p, q) -> Float.compare(p.y, q.y));
        for (int i = in.size() - 1; i >= 0; i--) {
            Box k = in.get(i);
            float t = ay + k.y;
            // A kid ending at or above after has nothing below after, and nor do the kids before
            // it.
            if (t + k.h <= after + 0.01f) return Float.NaN;
            // A break inside the kid is lower than the one before its top, so it is tried first.
            float r = innerBreak(k, t, after);
            if (!Float.isNaN(r)) return r;
            if (t <= after + 0.01f) return Float.NaN;
            // A break before the kid needs a kid above it, a top inside the box and no avoid
            // between the two; e.g. after 50 and kid tops 0, 40, 80 with nothing inside gives 80.
            if (i > 0 && t < ay + b.h - 0.01f && !ColumnBreaks.avoidBetween(in.get(i - 1), k))
                return t;
        }
        return Float.NaN;
    }

    /// Simulates the lines of a column-wrapping flex box as parallel flows.
    void simFlexCols(Box box, float ay) {
        // Each non-empty wrapping line becomes one sequence flow; lines without in-flow items are
        // skipped.
        List<List<Box>> flows = new ArrayList<>();
        for (List<Box> l : box.flexLines) {
            List<Box> in = ColumnBreaks.flow(l);
            if (!in.isEmpty()) flows.add(in);
        }
        if (!flows.isEmpty())
            parallel(flows, ay + box.contentTop(), ay + box.h - (box.insetY() - box.contentTop()),
                    ay, false, false);
    }

    /// A checkpoint of the column records from `from` on and of the current column's state,
    /// restored to undo a trial layout.
    final class Snap {
        /**
         * The copy starts at index from, and callers pass the current column's index, so that
         * column's entries are restored too.
         */
        final int from;
        final List<Float> s, h, c;
        final List<List<Box>> hbs;
        /**
         * Inner fb and rp lists are copied, and copied again on restore, so one Snap can be
         * restored any number of times, as parallel does once per flow.
         */
        final List<List<Box>> fbs = new ArrayList<>();
        final List<List<ColumnLayout.Rep>> rps = new ArrayList<>();
        /**
         * The current column's start, lay.hc and monoEnd at capture time.
         */
        final float start, room, mono;

        Snap(int from) {
            this.from = from;
            s = new ArrayList<>(lay.st.subList(from, lay.st.size()));
            h = new ArrayList<>(lay.hd.subList(from, lay.hd.size()));
            c = new ArrayList<>(lay.cp.subList(from, lay.cp.size()));
            hbs = new ArrayList<>(lay.hb.subList(from, lay.hb.size()));
            for (List<Box> l : lay.fb.subList(from, lay.fb.size())) fbs.add(new ArrayList<>(l));
            for (List<ColumnLayout.Rep> l : lay.rp.subList(from, lay.rp.size()))
                rps.add(new ArrayList<>(l));
            start = lay.colStart;
            room = lay.hc;
            mono = monoEnd;
        }

        void restore() {
            // Each list is cut back to from and refilled from the saved copies, keeping all six
            // lists the same length.
            lay.st.subList(from, lay.st.size()).clear();
            lay.st.addAll(s);
            lay.hd.subList(from, lay.hd.size()).clear();
            lay.hd.addAll(h);
            lay.cp.subList(from, lay.cp.size()).clear();
            lay.cp.addAll(c);
            lay.hb.subList(from, lay.hb.size()).clear();
            lay.hb.addAll(hbs);
            lay.fb.subList(from, lay.fb.size()).clear();
            for (List<Box> l : fbs) lay.fb.add(new ArrayList<>(l));
            lay.rp.subList(from, lay.rp.size()).clear();
            for (List<ColumnLayout.Rep> l : rps) lay.rp.add(new ArrayList<>(l));
            lay.colStart = start;
            lay.hc = room;
            monoEnd = mono;
        }
    }

    /// The lowest level a new column may not be cut above.
    float monoEnd = -Float.MAX_VALUE;

    /**
     * Bit flags returned by parallel and line: AVOIDS when a flow avoids breaks inside, PUSHED
     * when a box was moved to a new column.
     */
    static final int AVOIDS = 1, PUSHED = 2;

    /// Opens columns until `y` (clipped to the clip end) fits in the current one, not cutting above `monoEnd`.
    void advance(float y) {
        // The lay.hc check stops the loop on a column with no height; e.g. colStart 0, lay.hc 100,
        // y 250 and no monoEnd opens a column at 100 first.
        for (float ce = lay.sim.clipEnd(); Math.min(y, ce) - lay.colStart > lay.hc + 0.01f &&
                 lay.hc > 0.01f;
             ce = lay.sim.clipEnd()) {
            float at = lay.colStart + lay.hc, me = Math.min(monoEnd, ce);
            // A column may not begin above monoEnd: with its end at 100 and monoEnd 150 the column
            // opens at 150, and a target at or above 150 opens nothing.
            if (at < me - 0.01f) {
                if (Math.min(y, ce) <= me + 0.01f) return;
                at = me;
            }
            lay.newCol(at);
        }
    }

    /**
     * Uses the current lineMove, without per-flow tops or grid edges.
     */
    int parallel(List<List<Box>> flows, float top, float end, float pay, boolean row, boolean rigid) {
        return parallel(flows, null, lineMove, top, end, pay, row, rigid, null);
    }

    /// Places parallel flows down the columns, each from the same checkpoint, and keeps the
    /// placement of the flow that reaches the furthest column. `tops` gives each flow its own top.
    /// Returns [AVOIDS] | [PUSHED] when a flow avoids breaks inside or a new column began at or
    /// before its start; 0 when the flows opened no new column.
    int parallel(List<List<Box>> flows, float[] tops, float move, float top, float end, float pay, boolean row,
                 boolean rigid, boolean[] edges) {
        int pushed = 0;
        int n = lay.st.size();
        // Every trial starts from this checkpoint, which covers the current column.
        Snap at = new Snap(n - 1);
        Snap best = null, deep = null;
        // c1 starts at the current column; best stays null until some flow ends past it.
        int c1 = n - 1;
        float o1 = 0;
        // One slot more than there are flows, for the pass that runs the line's own end.
        Ran ran = new Ran(new float[flows.size() + 1][], new int[flows.size() + 1],
                new float[flows.size() + 1], at.start);
        float[][] got = ran.got();
        // outer tracks the lowest outer bottom of the flows; mono gathers the highest monoEnd any
        // trial left, since every restore resets monoEnd.
        float outer = -Float.MAX_VALUE, mono = monoEnd;
        for (int f = 0; f <= flows.size(); f++) {
            mono = Math.max(mono, monoEnd);
            at.restore();
            float fe;
            if (f == flows.size()) {
                // The extra pass runs the line's own end as a flow of its own.
                boolean gridRow = row && !flows.isEmpty() && tracks(flows.get(0).get(0).parent);
                // The end pass is skipped when no flow reached above the line end, unless the line
                // is rigid or a grid or table row; its slot then gets an empty array.
                if (end <= outer + 0.01f && !rigid && !gridRow) {
                    got[f] = new float[0];
                    continue;
                }
                fe = end;
                // For those lines the end pass may not open a column above the highest monoEnd a
                // flow set.
                if (rigid || gridRow) monoEnd = Math.max(monoEnd, mono);
            } else if (row) {
                Box k = flows.get(f).get(0);
                float y = (tops == null ? pay + k.y : tops[f]) + move;
                // Columns are opened up to the item's top first, so the gap pull is measured in
                // the column the item starts in.
                advance(y);
                float pull = gapPull(k, y, pay, move, edges);
                y -= pull;
                // moved stores the shift net of the pull and is cleared when the two cancel.
                if (move == pull) lay.sim.moved.remove(k);
                else lay.sim.moved.put(k, move - pull);
                if (pull > 0 && stretched(k) && !k.blockSubgridded()) {
                    lay.sim.pulled.put(k, pull);
                } else {
                    lay.sim.pulled.remove(k);
                }
                int b = lay.st.size();
                // A breakable but uncuttable box starting inside the column whose lead reaches
                // past its end counts as pushed if a column opens at or above its top.
                boolean room = y < lay.colStart + lay.hc - 0.01f && lay.breaks.breakable(k) &&
                        !lay.breaks.cuttable(k) && y + lay.sim.lead(k) > lay.colStart + lay.hc + 0.01f;
                lay.sim.simBox(k, y);
                // A new column at or before the box's content start means the box was pushed.
                float from = k.style.isTableCell() ? y + k.contentTop() : room ? y : Float.NaN;
                if (lay.st.size() > b && lay.st.get(b) <= from + 0.01f) pushed |= PUSHED;
                // The stretched height is not used, so a flow ends where the box's own content
                // ends.
                float be = y + natural(k);
                float mb = Layout.margin(k, 2, k.parent.w);
                fe = be + mb;
                outer = Math.max(outer, row ? y + k.h + mb : fe);
                // A bottom margin past the column's end is cut off there.
                if (mb > 0 && be <= lay.colStart + lay.hc + 0.01f &&
                        fe > lay.colStart + lay.hc + 0.01f) fe = lay.colStart + lay.hc;
                if (ColumnBreaks.avoidWord(k.style.breakInside)) pushed |= AVOIDS;
            } else {
                List<Box> seq = flows.get(f);
                // For a sequence the flow ends at the lowest bottom of its boxes, with and without
                // margins, but never above colStart.
                lay.sim.simSeq(seq, pay);
                fe = lay.colStart;
                float be = lay.colStart;
                for (Box k : seq) {
                    fe = Math.max(fe, pay + k.y + k.h + Layout.margin(k, 2, k.parent.w));
                    be = Math.max(be, pay + k.y + k.h);
                }
                outer = Math.max(outer, fe);
                if (fe > be + 0.01f && be <= lay.colStart + lay.hc + 0.01f &&
                        fe > lay.colStart + lay.hc + 0.01f) fe = lay.colStart + lay.hc;
            }
            fe = Math.min(fe, end);
            // Opens the columns needed for this flow to reach its end.
            advance(fe);
            got[f] = new float[lay.st.size() - n];
            // got holds only the entries this trial added past the current column.
            for (int i = n; i < lay.st.size(); i++) got[f][i - n] = lay.st.get(i);
            // Keep the placement that opened the most columns.
            if (lay.st.size() > n && (deep == null || lay.st.size() > deep.from + deep.s.size()))
                deep = new Snap(n - 1);
            // The column the flow ends in, and its offset there.
            int cf;
            // cf is the last column starting above fe, and of the distance from that start, never
            // negative.
            for (cf = n - 1; cf + 1 < lay.st.size() && lay.st.get(cf + 1) < fe - 0.01f; cf++) ;
            float of = Math.max(0, fe - lay.st.get(cf));
            ran.col()[f] = cf;
            ran.off()[f] = of;
            // A rigid line's end is set by its own end alone.
            if (rigid && f < flows.size()) continue;
            // A later column replaces best; an equal one only raises the offset, keeping the
            // earlier Snap.
            if (cf > c1) {
                best = new Snap(n - 1);
                c1 = cf;
                o1 = of;
            } else if (cf == c1) o1 = Math.max(o1, of);
        }
        // No trial ended past the current column.
        if (c1 < n) {
            if (deep == null) at.restore();
            else {
                deep.restore();
                // The deepest trial's extra columns are kept as a spill, which simLineSeq can
                // later undo for rows.
                if (rigid) settleOverflow(flows, n, end);
            }
            monoEnd = Math.max(mono, monoEnd);
            // Only row placements that kept a deeper trial expose the checkpoint for undoing.
            lay.spill = deep != null && row ? at : null;
            for (int f = 0; f < flows.size(); f++) for (Box k : flows.get(f)) recordLine(k, n, got[f], row);
            return 0;
        }
        // best is set here, since c1 only moves past the current column together with it.
        best.restore();
        monoEnd = Math.max(mono, monoEnd);
        lay.spill = null;
        endLine(flows, ran, deep, n, c1, o1, top, end, pay, row, rigid, tops, move);
        return pushed;
    }

    /// For a rigid flex line, moves the start of the first new column down to the line's end.
    private void settleOverflow(List<List<Box>> flows, int n, float end) {
        // Acts only for flex items with a new column whose start lies above the line end.
        if (flows.isEmpty() || flows.get(0).isEmpty() || !(flows.get(0).get(0).parent.style.isFlex()) ||
                lay.st.size() <= n || lay.st.get(n) >= end - 0.01f) return;
        lay.st.set(n, end);
        // When that is the only new column it is also the current one, so colStart and lay.hc
        // follow it.
        if (lay.st.size() == n + 1) {
            lay.colStart = end;
            lay.hc = lay.cp.get(n);
        }
    }

    /// Each flow's column starts, end column and offset in it, and the column start before the trial.
    private record Ran(float[][] got, int[] col, float[] off, float start) {}

    /// Keeps the placement up to column `c1`, levels the column starts to the line's end, re-adds
    /// the deeper placement's columns past it and records the flows' cuts and ends.
    private void endLine(List<List<Box>> flows, Ran ran, Snap deep, int n, int c1, float o1, float top,
                         float end, float pay, boolean row, boolean rigid, float[] tops, float move) {
        float[][] got = ran.got();
        // Columns past c1 that a trial opened are dropped from all six lists alike.
        for (List<?> l : List.of(lay.st, lay.hd, lay.cp, lay.hb, lay.fb, lay.rp))
            l.subList(c1 + 1, l.size()).clear();
        // A rigid flex line's offset shrinks by the room its columns left unused.
        if (rigid && !flows.isEmpty() && !flows.get(0).isEmpty() &&
                flows.get(0).get(0).parent.style.isFlex()) {
            // E.g. a column at 0 whose sum with its cp entry is 100 and a next start of 90 adds 10
            // to lost.
            float lost = 0;
            for (int j = n; j <= c1; j++)
                lost += Math.max(0,
                        lay.st.get(j - 1) + lay.cp.get(j - 1) - lay.st.get(j));
            o1 = Math.max(0, o1 - lost);
        }
        // Each new column start is clamped between the previous start and end minus o1; e.g. end
        // 300 and o1 20 put column c1 at 280.
        for (int i = n; i < c1; i++) lay.st.set(i, Math.max(lay.st.get(i - 1), Math.min(lay.st.get(i), end - o1)));
        lay.st.set(c1, Math.max(lay.st.get(c1 - 1), end - o1));
        lay.colStart = lay.st.get(c1);
        lay.hc = lay.cp.get(c1);
        // Columns the deeper placement opened below the current start are kept.
        if (deep != null) {
            // deep's saved index i matches st index deep.from plus i, so the loop starts just past
            // c1 and keeps only starts below the current one, each becoming current.
            for (int i = c1 + 1 - deep.from; i < deep.s.size(); i++) {
                if (deep.s.get(i) <= lay.colStart + 0.01f) continue;
                lay.st.add(deep.s.get(i));
                lay.hd.add(deep.h.get(i));
                lay.cp.add(deep.c.get(i));
                lay.hb.add(deep.hbs.get(i));
                lay.fb.add(new ArrayList<>(deep.fbs.get(i)));
                lay.rp.add(new ArrayList<>(deep.rps.get(i)));
                lay.colStart = deep.s.get(i);
                lay.hc = deep.c.get(i);
            }
        }
        for (int f = 0; f < flows.size(); f++) {
            for (Box k : flows.get(f)) {
                // Cuts are recorded for every box; ends only for the cases below.
                recordLine(k, n, got[f], row);
                float mb = Layout.margin(k, 2, k.parent.w);
                float ky = tops == null ? pay + k.y : tops[f];
                // Whether the box ends with the line, and whether it spans the whole rigid line.
                boolean ends = Math.abs(ky + move + k.h + mb - end) < 0.01f;
                boolean whole = rigid && Math.abs(ky + move - top) < 0.01f && ends;
                if (row && k.style.isTableCell()) {
                    // Table cells always get an end; the line's offset is passed only when the
                    // cell ends with the line.
                    record(k, null, cellEnd(k, ky, f, ran, n, c1, ends ? o1 - mb : Float.NaN));
                    continue;
                }
                // A grid item ends with the line only when its area does.
                boolean area = !k.parent.style.isGrid() || ends;
                if (row && (stretched(k) && area || whole) && !k.blockSubgridded())
                    record(k, null, new float[]{c1, o1 - mb, end, rigid ? 1 : 0});
            }
        }
    }

    /// The column a table cell ends in, its offset there and its end position, from the cell's
    /// own flow and the row's track.
    private float[] cellEnd(Box k, float ky, int f, Ran ran, int n, int c1, float withLine) {
        // The track is the end pass's column starts, kept in the last slot of got.
        float[] track = ran.got()[ran.got().length - 1];
        float y = ky + k.h;
        int tf;
        // tf is the column the cell's bottom falls in on the track, and toff its distance from
        // that column's start, or from the trial's starting column start.
        for (tf = n - 1; tf - n + 1 < track.length && track[tf - n + 1] < y - 0.01f; tf++) ;
        float toff = y - (tf == n - 1 ? ran.start() : track[tf - n]);
        // The cell ends in the later of its own flow's column and the track's.
        int e = Math.max(ran.col()[f], tf);
        // A column before the line's last is filled; in the last, the line's offset applies if the
        // cell ends with the line, else the furthest of the cell's and the track's offsets.
        float off = e < c1 ? lay.cp.get(e)
                : !Float.isNaN(withLine) ? withLine
                : Math.max(ran.col()[f] == e ? ran.off()[f] : 0, tf == e ? toff : 0);
        // Returns the column, the offset, the absolute end position and 0 as the rigid flag.
        return new float[]{e, off, lay.st.get(e) + off, 0};
    }

    /// How far a grid item is pulled up when the column starts inside a row gap above it; 0 otherwise.
    private float gapPull(Box k, float y, float pay, float move, boolean[] edges) {
        Box g = k.parent;
        // Only grid items with grid lines are pulled, and only when the column starts above the
        // item.
        if (g == null || !g.style.isGrid() || g.gridLines == null ||
                lay.colStart >= y - 0.01f) return 0;
        float[] rs = GapRules.ownRows(g, g.gridLines.rowStart(), true);
        float[] re = GapRules.ownRows(g, g.gridLines.rowEnd(), false);
        int a = ColumnSim.rowSpan(g, k)[0];
        float base = pay + g.contentTop() + move;
        // Walk up the gaps above the item's first row, stopping at a row edge.
        for (int r = Math.min(a, re.length) - 1; r >= 0 && r + 1 < rs.length; r--) {
            float gs = base + re[r], ge = base + rs[r + 1];
            if (ge - gs > 0.01f &&
                    lay.colStart >= gs - 0.01f && lay.colStart < ge - 0.01f) return ge - lay.colStart;
            if (edges == null || edges[r]) break;
        }
        return 0;
    }

    /// Records a flow's column starts for `k`; a rigid item outside a row keeps its own cuts where
    /// it has them.
    private void recordLine(Box k, int n, float[] line, boolean row) {
        // Rows always take the flow's starts, as do boxes that are not rigid items or have no cuts
        // yet.
        ColumnLayout.Cuts own = row || !ColumnBreaks.rigidItem(k) ? null : lay.cuts.get(k);
        if (own == null) {
            record(k, new ColumnLayout.Cuts(n, line), null);
            return;
        }
        // The merged range covers both sets; inside the box's own range its cuts win, then the
        // flow's starts, then existing st entries, clamped to the last index.
        int end = Math.max(n + line.length, own.from() + own.at().length);
        float[] m = new float[end - n];
        for (int c = n; c < end; c++) {
            boolean mine = c >= own.from() && c < own.from() + own.at().length;
            m[c - n] = mine ? own.at()[c - own.from()] :
                    c - n < line.length ? line[c - n] : lay.st.get(Math.min(c, lay.st.size() - 1));
        }
        record(k, new ColumnLayout.Cuts(n, m), null);
    }

    /// Drops the cuts and ends of the boxes logged between `from` and `to`.
    void unlog(int from, int to) {
        // Entries are removed before the log range is cleared, so every box logged in it loses its
        // records.
        for (Box k : lay.logged.subList(from, to)) {
            lay.cuts.remove(k);
            lay.ends.remove(k);
        }
        lay.logged.subList(from, to).clear();
    }

    /// Records `k`'s cuts and/or end, and logs `k`.
    private void record(Box k, ColumnLayout.Cuts c, float[] e) {
        // A box may be logged more than once; unlog removes its records whichever entry it
        // reaches.
        if (c != null) lay.cuts.put(k, c);
        if (e != null) lay.ends.put(k, e);
        lay.logged.add(k);
    }

    /// Whether `p` lays its items in shared row tracks.
    private static boolean tracks(Box p) {
        return p.style.isGrid() || p.style.display == Display.TABLE_ROW;
    }

    /// Whether `k` stretches to the height of its line.
    private static boolean stretched(Box k) {
        Box p = k.parent;
        // Table cells always stretch; other boxes need a row parent with stretch alignment, an
        // auto height and margin entries 0 and 2 that are not auto.
        if (k.style.isTableCell()) return true;
        return p != null && p.style.isRow() && Layout.align(p, k) == Align.Pos.STRETCH &&
                k.heightLen().isAuto() && !k.style.margin[0].isAuto() && !k.style.margin[2].isAuto();
    }

    /// The height of a stretched, breakable box's own content; otherwise its height.
    private float natural(Box k) {
        // Non-stretched boxes and boxes avoiding breaks inside keep their full height.
        if (!stretched(k) || ColumnBreaks.avoidWord(k.style.breakInside)) return k.h;
        float r = k.contentTop();
        // Content extent is the lowest of the content top, the line extent, or in-flow kids'
        // bottoms plus any positive bottom margin.
        if (Layout.inlineContext(k)) r = Math.max(r, lay.placement.extentLines(k));
        else for (Box c : k.kids)
                if (ColumnBreaks.flowKid(c))
                    r = Math.max(r, c.y + c.h + Math.max(0, Layout.margin(c, 2, k.w)));
        // The bottom part of the insets is added back, and the result never exceeds h.
        return Math.min(k.h, r + k.insetY() - k.contentTop());
    }

    /// Simulates column breaks between a block's lines, with the trim state set to the block
    /// for the call.
    void simLines(Box box, float ay, float boxH) {
        // The trim fields are saved and restored in finally, so an exception or a nested call
        // leaves the outer values in place.
        Box pb = lay.trBox;
        float pa = lay.trAy;
        List<float[]> pl = lay.trLines;
        lay.trBox = box;
        lay.trAy = ay;
        lay.trLines = lay.placement.lines(box);
        try {
            lay.trimStart(box, ay, lay.trLines);
            simLines0(box, ay, boxH);
        } finally {
            lay.trBox = pb;
            lay.trAy = pa;
            lay.trLines = pl;
        }
    }

    private void simLines0(Box box, float ay, float boxH) {
        // Each entry holds a line's top at 0 and bottom at 1, relative to ay.
        List<float[]> lines = lay.placement.lines(box);
        int n = lines.size();
        if (n == 0) return;
        Style s = box.style;
        // A block that avoids breaks inside starts a new column.
        if (ColumnBreaks.avoidWord(s.breakInside) && boxH > 0) {
            // A block that avoids breaks inside and is still in the first column at its start sets
            // badStart.
            if (lay.rowsOn && lay.jumpRow(ay, boxH)) return;
            lay.badStart |= lay.st.size() == 1 && ay <= lay.colStart + 0.01f;
            if (ay > lay.colStart + 0.01f) lay.newCol(ay);
            // While balancing, a block that fits within the cap but must move flags the layout as
            // overflowed.
            if (lay.balancing && (Float.isNaN(lay.cap) || boxH <= lay.cap + 0.01f))
                lay.overflowed = true;
        }
        boolean grows = !Float.isNaN(lay.nestH) || lay.balancing && (Float.isNaN(lay.cap) || lay.hc < lay.cap - 0.01f);
        // Orphans already placed before colStart count against s.orphans, but at least one is
        // kept.
        int orphans = Math.max(1, s.orphans - LineSplits.carried(box, ay, lay.colStart, lay.placement::lines)), widows = LineCuts.widows(n, orphans, s.widows, grows);
        float blockTop = LineCuts.blockTop(box, lines, ay, lay.colStart);
        // Too few lines to split within orphans and widows.
        if (n < orphans + widows) {
            // A tail break cuts at the block's end instead of inside it.
            if (LineCuts.tailBreak(box, lines, ay, boxH, lay.colStart, lay.hc)) {
                lay.breaks.cutTail(false, ay, boxH, lines.get(n - 1)[1]);
                return;
            }
            float tall = boxH > 0 ? boxH : lines.get(n - 1)[1];
            // here is true when the block already starts its column or fits in what remains.
            boolean here = ay <= lay.colStart + 0.01f ||
                    ay + tall - lay.colStart <= lay.hc + 0.01f;
            // Unless the block must yield, it moves whole to a new column.
            if (!LineCuts.yields(tall, lay.hc, !here && (box.parent != null &&
                    LineCuts.avoidedTo(ColumnBreaks.flow(box.parent.kids), box, ay, lay.colStart, ColumnBreaks::avoidBetween) ||
                    lay.sim.inAvoidedLine(box)))) {
                // A block that does not fit moves whole to a column at its top.
                if (!here) lay.newCol(blockTop);
                return;
            }
            if (tall > lay.hc + 0.01f && lay.rowsOn && lay.jumpRow(ay, tall)) return;
            // A block that must yield splits anywhere, line by line.
            widows = 1;
            orphans = 1;
            // Lines taller in total than lay.hc cannot fit in any column.
            if (lines.get(n - 1)[1] - lines.get(0)[0] > lay.hc + 0.01f) {
                lay.overflowed = true;
                lay.badStart |= lay.st.size() == 1 && ay <= lay.colStart + 0.01f;
            }
        }
        for (int i = 0; i < n; i++) {
            float top = ay + lines.get(i)[0], bottom = ay + lines.get(i)[1];
            // A line fitting in the column, possibly after potCut trims it, needs no break.
            if (bottom - lay.colStart <= lay.hc + 0.01f || bottom - lay.potCut(box, lines, i, false) - lay.colStart <= lay.hc + 0.01f)
                continue;
            // above is the previous line's bottom, or colStart if that lies higher.
            float above = Math.max(lay.colStart, ay + (i == 0 ? 0 : lines.get(i - 1)[1]));
            // A gap above the line taller than a column: advance past it first.
            if (top - above > lay.hc + 0.01f && !lay.rowsOn) {
                advance(top);
                // After advancing, the line may fit, or it gets a column at its own top.
                if (bottom - lay.colStart <= lay.hc + 0.01f) continue;
                if (top > lay.colStart + 0.01f) {
                    lay.newCol(top);
                    lay.overflowed |= bottom - lay.colStart > lay.hc + 0.01f;
                    continue;
                }
            }
            // A line that already starts its column cannot move, so it overflows unless rowsOn
            // lets it jump.
            if (top <= lay.colStart + 0.01f) {
                // The line already starts the column and still does not fit.
                if (!lay.rowsOn || !lay.jumpRow(top, bottom - top))
                    lay.overflowed = true;
            } else {
                if (lay.balancing && (Float.isNaN(lay.cap) || lay.hc < lay.cap - 0.01f) &&
                        LineCuts.broken(lines, i, ay, blockTop, lay.colStart, lay.hc, orphans, widows, grows))
                    lay.overflowed = true;
                // LineCuts.cut picks the break keeping orphans and widows, which may be above line
                // i.
                lay.newCol(LineCuts.cut(lines, i, ay, blockTop, lay.colStart, lay.hc, orphans, widows, grows));
                if (lay.rowsOn && top <= lay.colStart + 0.01f && bottom - lay.colStart > lay.hc + 0.01f)
                    lay.jumpRow(top, bottom - top);
                lay.overflowed |= bottom - lay.colStart > lay.hc + 0.01f;
            }
        }
        // After the loop, the last lines and the tail are settled against the same orphan and
        // widow counts.
        lay.breaks.keepLast(box, ay, boxH, lines, orphans, widows);
        lay.breaks.cutTail(!ColumnBreaks.emptyTail(box, lines.get(n - 1)[1]), ay, boxH, lines.get(n - 1)[1]);
    }
}
