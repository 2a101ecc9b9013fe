/*
 * Aligns the base rows of anonymous ruby pairs on one line. align groups consecutive pairs that
 * share a parent ruby and takes the largest reach above and below the baselines of their base
 * rows. It then calls place on each pair, which moves the base row and the rows after it, sets the
 * pair's baseline and measures the pair's new height. A changed height is written to the pair box
 * and to a copied item list, so a caller can compare the result to its input by identity. Layout
 * supplies the line-height, ascent, descent and margin metrics.
 */
package dev.calbevel.armaweave.page;

import java.util.ArrayList;
import java.util.List;

/**
 * Places the base row of each anonymous ruby pair so that the pairs of one
 * ruby on a line share a baseline, and sizes each pair to hold all its rows.
 */
final class RubyRows {
    private final Layout lay;

    RubyRows(Layout lay) {
        this.lay = lay;
    }

    /** The row's index in the pair, or {@code -1} for a ruby with no base. */
    static int rowAt(Box pair) {
        // The first kid flagged rubyBase wins; any later flagged kid is ignored.
        for (int i = 0; i < pair.kids.size(); i++) {
            Box b = pair.kids.get(i);
            if (b.rubyBase) {
                return i;
            }
        }
        return -1;
    }

    /** Half the leading of the row's line height. */
    private float pull(Box row) {
        // For example, a line height of 20, ascent 12 and descent 4 gives (20 - 12 - 4) / 2 = 2; a
        // line height below ascent plus descent makes this negative.
        return (lay.lhOf(row.style) - lay.asc(row.style) - lay.desc(row.style))
                / 2;
    }

    /**
     * How far the row reaches beside its own baseline, without its
     * half-leading: {above, below}. {@code null} when the row has no baseline.
     */
    private float[] reach(Box row) {
        if (Float.isNaN(row.lastBase)) {
            return null;
        }
        float p = pull(row);
        // For example, lastBase 14, height 20 and pull 2 give {12, 4}.
        return new float[]{row.lastBase - p, row.h - row.lastBase - p};
    }

    /**
     * Sets the row's offset in the pair, moves the rows after it to follow,
     * and answers the height the pair needs for all its rows end to end.
     * {@code before} and {@code after} are the reaches above and below the
     * baseline to match; {@code NaN} leaves a side to the row's own
     * half-leading. Answers {@code NaN} for a pair with no base row.
     */
    float place(Box pair, float cw, float before, float after) {
        int at = rowAt(pair);
        if (at < 0) {
            return Float.NaN;
        }
        Box row = pair.kids.get(at);
        float p = pull(row);
        float top = pair.contentTop();
        boolean based = !Float.isNaN(row.lastBase);
        // The space trimmed against the rows before and after this one.
        float gapB = (!based || Float.isNaN(before)) ? p : row.lastBase - before;
        float gapA = (!based || Float.isNaN(after)) ? p
                : row.h - row.lastBase - after;
        // The row follows the row before it; the trim applies only when that
        // row ends below the pair's content top.
        float rowTop = top;
        if (at > 0) {
            Box last = pair.kids.get(at - 1);
            // The row starts below the previous row's margin on side 2, less the trim.
            rowTop = last.y + last.h + Layout.margin(last, 2, cw)
                    - (last.y + last.h > top ? gapB : 0);
        }
        row.y = rowTop;
        if (at + 1 < pair.kids.size()) {
            Box first = pair.kids.get(at + 1);
            // A following row with no height gets no trim and starts flush at this row's bottom.
            float to = rowTop + row.h - (first.h > 0 ? gapA : 0);
            // All following rows shift by the same dy, which keeps their spacing and puts the
            // margin top of the first one at `to`.
            float dy = to - (first.y - Layout.margin(first, 0, cw));
            for (int i = at + 1; i < pair.kids.size(); i++) {
                pair.kids.get(i).y += dy;
            }
        }
        float end = top;
        for (Box k : pair.kids) {
            // Rows above the base row count too; starting from top keeps the result at zero or
            // more.
            end = Math.max(end, k.y + k.h + Layout.margin(k, 2, cw));
        }
        // The pair's baseline is the row's, wherever the row sits.
        if (based) {
            // rowTop is measured from the pair's content top, so the baseline is in the pair's own
            // coordinates.
            pair.lastBase = rowTop + row.lastBase;
        }
        // The height is taken from the content top and excludes insets; align adds insetY.
        return end - top;
    }

    /**
     * Aligns each run of pairs of the same ruby on the line to the largest
     * reach among their rows. Returns the same instance when no height
     * changed, else a copy with the changed items' heights updated.
     */
    List<InlineItems.Item> align(List<InlineItems.Item> line) {
        // Copy on write: the list is copied only when a height first changes.
        List<InlineItems.Item> out = line;
        int n = line.size();
        for (int i = 0; i < n; ) {
            Box pair = line.get(i).atom();
            if (pair == null || !pair.anonPair) {
                i++;
                continue;
            }
            int j = i;
            // The largest reach over every row of the run.
            float before = Float.NEGATIVE_INFINITY;
            float after = Float.NEGATIVE_INFINITY;
            // The pair at i always matches its own parent, so j advances at least once and the
            // outer loop always progresses.
            while (j < n && sameRuby(line.get(j), pair.parent)) {
                int at = rowAt(line.get(j).atom());
                float[] r = at < 0 ? null : reach(line.get(j).atom().kids.get(at));
                if (r != null) {
                    before = Math.max(before, r[0]);
                    after = Math.max(after, r[1]);
                }
                j++;
            }
            for (int k = i; k < j; k++) {
                InlineItems.Item it = line.get(k);
                Box p = it.atom();
                float h = place(p, p.w - p.insetX(), before, after);
                if (!Float.isNaN(h)) {
                    h += p.insetY();
                    // Items whose height is exactly unchanged are left untouched.
                    if (h != p.h) {
                        if (out == line) {
                            out = new ArrayList<>(line);
                        }
                        // The item's height changes by the same delta as the box, so any height
                        // the item adds beyond the box is kept.
                        out.set(k, it.withH(it.h() + h - p.h));
                        p.h = h;
                    }
                }
            }
            i = j;
        }
        return out;
    }

    private static boolean sameRuby(InlineItems.Item it, Box ruby) {
        return it.atom() != null && it.atom().anonPair
                && it.atom().parent == ruby;
    }
}
