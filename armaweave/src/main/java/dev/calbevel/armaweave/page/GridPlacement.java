/*
 * Resolves CSS grid item placement in stages. end() parses each grid-line string into a number,
 * name and span. resolve()/axis() or absLines() then join a start/end pair against the explicit
 * line count and the per-line name lists. place() takes the per-item axes, shifts them so negative
 * starts become leading implicit tracks, and fills an Occupied bitmap in three passes: fully fixed
 * items, row-fixed items, then the rest with a moving cursor. areas() parses grid-template-areas
 * into rectangles, whose outlines addAreaLines() appends to the line-name lists. Kept caches a
 * Placed result keyed on the identity of the container and item styles.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CSS Grid line resolution and auto-placement: resolves each item's grid lines
 * (numeric or named), reads {@code grid-template-areas}, and places every item
 * on an occupancy bitmap.
 */
final class GridPlacement {

    /** Upper bound on line numbers, spans and implicit tracks. */
    static final int MAX_LINES = 10000;

    /** Sentinel for "auto" on one line of one axis. */
    static final int AUTO = Integer.MIN_VALUE;
    /** Sentinel for "no such line", before the grid bounds are settled. */
    static final int NO_LINE = Integer.MIN_VALUE;

    /** One axis of one item: a 0-based start track and a span >= 1. */
    record Axis(int start, int span) {}

    /** One resolved placement: 0-based row/col of the top-left cell and its spans. */
    record Placed(Cell[] cells, int cols, int rows, int colShift, int rowShift) {
        /**
         * Arrays.equals compares the cells element by element using Cell's record equality, so two
         * placements match on content, not on array identity.
         */
        boolean same(Placed o) {
            return Arrays.equals(cells, o.cells) && cols == o.cols && rows == o.rows
                    && colShift == o.colShift && rowShift == o.rowShift;
        }
    }

    /** One resolved placement: 0-based row/col of the top-left cell and its spans. */
    record Cell(int row, int col, int rowSpan, int colSpan) {}

    /**
     * A grid container's settled placement, kept for reuse while the container style,
     * the item styles, the explicit track counts, the line names and the inherited
     * subgrid counts are unchanged.
     */
    record Kept(Style style, Style[] items, int ecols, int erows, java.util.List<java.util.List<String>> colNames,
                java.util.List<java.util.List<String>> rowNames, int icCount, int irCount,
                Placed placed) {
        /**
         * Snapshots each child's Style reference in child order; holds() compares these by
         * identity, so a replaced Style object invalidates the cache even when its values are
         * equal.
         */
        static Kept of(Box b, int ecols, int erows, java.util.List<java.util.List<String>> colLines,
                java.util.List<java.util.List<String>> rowLines, Grid.Inherit ic, Grid.Inherit ir,
                Placed placed) {
            Style[] items = new Style[b.kids.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = b.kids.get(i).style;
            }
            return new Kept(b.style, items, ecols, erows, colLines, rowLines,
                    count(ic), count(ir), placed);
        }

        private static int count(Grid.Inherit in) {
            // -1 marks an absent inheritance, so it never matches a present one whose count is
            // zero.
            return in == null ? -1 : in.count();
        }

        /** True when these placement inputs are exactly those {@code placed} was resolved from. */
        boolean holds(Box b, int ecols, int erows, java.util.List<java.util.List<String>> colLines,
                java.util.List<java.util.List<String>> rowLines, Grid.Inherit ic, Grid.Inherit ir) {
            // The cheap checks run first: container style identity, child count, explicit track
            // counts and inherited counts. The per-child loop and the line-name list equality run
            // only when these pass.
            if (b.style != style || b.kids.size() != items.length || ecols != this.ecols
                    || erows != this.erows || count(ic) != icCount || count(ir) != irCount) {
                return false;
            }
            for (int i = 0; i < items.length; i++) {
                if (b.kids.get(i).style != items[i]) {
                    return false;
                }
            }
            return colLines.equals(colNames) && rowLines.equals(rowNames);
        }

        /** A copy of the kept placement with its own cells array. */
        Placed copy() {
            // Cloning the array lets the caller replace entries without touching the cached one;
            // Cell records hold only ints, so a shallow clone is enough.
            return new Placed(placed.cells.clone(), placed.cols, placed.rows,
                    placed.colShift, placed.rowShift);
        }
    }

    private GridPlacement() {}

    /** One axis start/end pair, resolved against the explicit grid lines (0-based). */
    static Axis axis(Style s, boolean column, int autoCount,
                     List<List<String>> lineNames) {
        return axis(s, column, autoCount, lineNames, false);
    }

    /**
     * One axis start/end pair, resolved against the explicit grid lines (0-based).
     * With {@code explicitEnd} set, lines resolved before line 1 are not clamped to it.
     */
    static Axis axis(Style s, boolean column, int autoCount,
                     List<List<String>> lineNames, boolean explicitEnd) {
        String start = column ? s.colStart : s.rowStart;
        String end = column ? s.colEnd : s.rowEnd;
        if (start == null && end == null) {
            return new Axis(AUTO, 1); // no lines given at all: auto-placed on this axis
        }
        // Both strings go through end(), so each becomes a number, name or span before resolve
        // joins them.
        return resolve(end(start), end(end), autoCount, lineNames, explicitEnd);
    }

    /**
     * One item's absolute {@code {start, end}} grid lines on one axis (1-based, as CSS
     * names lines). An entry is {@link #NO_LINE} where the line cannot be resolved
     * (auto, or a span with no resolved line on the other side).
     */
    static int[] absLines(Style s, boolean column, int autoCount,
                          List<List<String>> lineNames) {
        End a = end(column ? s.colStart : s.rowStart);
        End b = end(column ? s.colEnd : s.rowEnd);
        int s0 = a.span == 0 && a.line != 0 ? target(a, true, autoCount, lineNames, true) : NO_LINE;
        int e0 = b.span == 0 && b.line != 0 ? target(b, false, autoCount, lineNames, true) : NO_LINE;
        if (a.span != 0 && e0 != NO_LINE && b.span == 0) {
            s0 = spanTo(a, e0, false, autoCount, lineNames, true);
        } else if (b.span != 0 && s0 != NO_LINE && a.span == 0) {
            e0 = spanTo(b, s0, true, autoCount, lineNames, true);
        }
        if (s0 != NO_LINE && e0 != NO_LINE) {
            // Reversed lines are swapped and equal lines widened to one track: start 4 and end 2
            // give {2, 4}; start 3 and end 3 give {3, 4}.
            int lo = Math.min(s0, e0), hi = Math.max(s0, e0);
            s0 = lo;
            e0 = hi == lo ? hi + 1 : hi;
        }
        return new int[]{s0, e0};
    }

    // ---- one <grid-line> -----------------------------------------------------------
    private record End(int line, int span, String name, boolean bare) {
        static final End AUTO = new End(0, 0, null, false);
    }

    /** Reads one {@code <grid-line>} term and its optional ident/integer/span mix. */
    private static End end(String v) {
        if (v == null) return End.AUTO;
        String t = v.trim();
        if (t.isEmpty() || t.equalsIgnoreCase("auto")) return End.AUTO;
        try {
            boolean span = false;
            Integer num = null;
            String name = null;
            int i = 0, n = t.length();
            while (i < n) { // one whitespace-separated token per pass
                int j = i;
                while (j < n && !isSpace(t.charAt(j))) j++;
                String tok = t.substring(i, j);
                if (tok.equalsIgnoreCase("span")) span = true;
                else if (isInt(tok)) {
                    num = Integer.parseInt(tok.charAt(0) == '+' ? tok.substring(1) : tok);
                } else {
                    if (name != null) return End.AUTO; // two idents: invalid
                    name = tok;
                }
                while (j < n && isSpace(t.charAt(j))) j++;
                i = j;
            }
            if (span) {
                // A span must be positive; it is capped at MAX_LINES so later sums stay bounded.
                if (num != null && num < 1) return End.AUTO;
                return new End(0, num == null ? 1 : Math.min(num, MAX_LINES), name, false);
            }
            if (num != null && num == 0) return End.AUTO;
            if (num == null && name == null) return End.AUTO;
            // bare is set only when no number was given, which lets named() try name-start or
            // name-end first; line numbers are clamped to plus or minus MAX_LINES.
            return new End(num == null ? 1 : Math.max(-MAX_LINES, Math.min(num, MAX_LINES)),
                    0, name, num == null);
        } catch (NumberFormatException e) {
            // An integer too large for int fails parseInt, and the whole value falls back to auto.
            return End.AUTO;
        }
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == 0x0B || c == '\f' || c == '\r';
    }

    private static boolean isInt(String t) {
        // Accepts an optional sign followed by at least one digit; a lone '+' or '-' is not an
        // integer.
        int i = (t.charAt(0) == '+' || t.charAt(0) == '-') ? 1 : 0;
        if (i >= t.length()) return false;
        for (; i < t.length(); i++) if (t.charAt(i) < '0' || t.charAt(i) > '9') return false;
        return true;
    }

    /** 1-based line of a numeric end; negative numbers count back from the explicit end. */
    private static int line(End e, int autoCount, boolean explicitEnd) {
        return e.line < 0
                ? (explicitEnd ? autoCount + 2 + e.line : Math.max(1, autoCount + 2 + e.line))
                : e.line;
    }

    private static boolean has(List<List<String>> lineNames, String name) {
        for (List<String> l : lineNames) if (l.contains(name)) return true;
        return false;
    }

    /**
     * The line for a named end: the {@code N}th line carrying {@code name} (a bare name
     * prefers {@code name-start}/{@code name-end} when such a line exists), past the
     * explicit end for positive N beyond the named lines, and counted back from line 1
     * for negative N beyond them.
     */
    private static int named(End e, boolean isStart, int autoCount,
                             List<List<String>> lineNames, boolean explicitEnd) {
        String name = e.name;
        if (e.bare) { // name without a number: try the area's start/end line first
            String own = name + (isStart ? "-start" : "-end");
            if (has(lineNames, own)) name = own;
        }
        // Collects every 1-based line index whose name list holds the name, in ascending order.
        List<Integer> hits = new ArrayList<>();
        for (int i = 0; i < lineNames.size(); i++) {
            if (lineNames.get(i).contains(name)) hits.add(i + 1);
        }
        int n = e.line;
        if (n > 0) return n <= hits.size() ? hits.get(n - 1) : autoCount + 1 + (n - hits.size());
        return -n <= hits.size() ? hits.get(hits.size() + n)
                : (explicitEnd ? 1 + n + hits.size() : Math.max(1, 1 + n + hits.size()));
    }

    /** The absolute line a terminal names, numeric or named. */
    private static int target(End e, boolean isStart, int autoCount,
                              List<List<String>> lineNames, boolean explicitEnd) {
        return e.name == null ? line(e, autoCount, explicitEnd)
                : named(e, isStart, autoCount, lineNames, explicitEnd);
    }

    /** A {@code span} terminal's far line, {@code from} being its resolved sibling end. */
    private static int spanTo(End e, int from, boolean forward,
                              int autoCount, List<List<String>> lineNames,
                              boolean explicitEnd) {
        if (e.name == null) {
            return forward ? from + e.span
                    : (explicitEnd ? from - e.span : Math.max(1, from - e.span));
        }
        List<Integer> hits = new ArrayList<>();
        for (int i = 0; i < lineNames.size(); i++) {
            int at = i + 1;
            // Only lines strictly beyond from in the span's direction count, so the item covers at
            // least one track.
            if (lineNames.get(i).contains(e.name) && (forward ? at > from : at < from)) {
                hits.add(at);
            }
        }
        // Reversing puts the nearest line first for backward spans, so index span - 1 is the
        // span-th named line away.
        if (!forward) Collections.reverse(hits);
        if (e.span <= hits.size()) return hits.get(e.span - 1);
        int extra = e.span - hits.size(); // fewer named lines: the rest comes from implicit tracks
        return forward ? Math.max(from, autoCount + 1) + extra
                : (explicitEnd ? Math.min(from, 1) - extra : Math.max(1, Math.min(from, 1) - extra));
    }

    /** Joins the two terminals of one axis into a 0-based start and a span. */
    static Axis resolve(End s, End e, int autoCount,
                        List<List<String>> lineNames, boolean explicitEnd) {
        // A terminal is a definite line when it is neither a span nor auto; the cases below are
        // both, start only, end only, and neither.
        boolean sLine = s.span == 0 && s.line != 0;
        boolean eLine = e.span == 0 && e.line != 0;
        if (sLine && eLine) {
            int a = target(s, true, autoCount, lineNames, explicitEnd);
            int b = target(e, false, autoCount, lineNames, explicitEnd);
            if (a == b) return new Axis(a - 1, 1);          // same line twice: span one track
            // Reversed lines are swapped: start 4 and end 2 give start track 1 with span 2.
            return new Axis(Math.min(a, b) - 1, Math.abs(b - a));
        }
        if (sLine) {
            int a = target(s, true, autoCount, lineNames, explicitEnd);
            // A span on the end counts forward from the start line; an auto end gives one track.
            return new Axis(a - 1, e.span != 0 ? spanTo(e, a, true, autoCount, lineNames, explicitEnd) - a : 1);
        }
        if (eLine) {
            int b = target(e, false, autoCount, lineNames, explicitEnd);
            // The start is found backward from the end line; an auto start means the line just
            // before it.
            int from = s.span != 0 ? spanTo(s, b, false, autoCount, lineNames, explicitEnd)
                    : (explicitEnd ? b - 1 : Math.max(1, b - 1));
            from = Math.min(from, b - 1);
            if (explicitEnd) return new Axis(from - 1, b - from);
            return new Axis(Math.max(0, from - 1), Math.max(1, b - Math.max(1, from)));
        }
        // both auto or spans: auto-placed with the given span
        return new Axis(AUTO, s.span != 0 ? s.span : e.span != 0 ? e.span : 1);
    }

    // ---- grid-template-areas ---------------------------------------------------------

    /**
     * The areas one {@code grid-template-areas} names: each name's bounding box
     * ({@code {row0, col0, row1, col1}}), plus the template size. {@link #NONE} when the
     * value is invalid.
     */
    record Areas(java.util.Map<String, int[]> map, int rows, int cols) {
        /**
         * An empty map of size zero, shared by every invalid or absent value.
         */
        static final Areas NONE = new Areas(java.util.Map.of(), 0, 0);
    }

    /**
     * Matches one double- or single-quoted string; group 1 or group 2 holds its text.
     */
    private static final java.util.regex.Pattern QUOTED =
            java.util.regex.Pattern.compile("\"([^\"]*)\"|'([^']*)'");

    /**
     * Reads one {@code grid-template-areas} value. Every name other than a dot sequence
     * must fill a rectangle, and every row must have the same length, or the whole value
     * is invalid.
     */
    static Areas areas(String value) {
        // Each quoted string is one template row; text outside the quotes is ignored.
        List<String[]> rows = new ArrayList<>();
        java.util.regex.Matcher m = QUOTED.matcher(value == null ? "" : value);
        while (m.find()) {
            String row = (m.group(1) != null ? m.group(1) : m.group(2)).trim();
            if (row.isEmpty()) return Areas.NONE; // an empty row invalidates the value
            rows.add(CssWords.splitSpaces(row));
        }
        if (rows.isEmpty()) return Areas.NONE;
        // The first row fixes the column count that every later row must match.
        int cols = rows.get(0).length;
        java.util.Map<String, int[]> box = new java.util.LinkedHashMap<>();
        java.util.Map<String, Integer> count = new java.util.HashMap<>();
        for (int r = 0; r < rows.size(); r++) {
            if (rows.get(r).length != cols) return Areas.NONE;
            for (int c = 0; c < cols; c++) {
                String name = rows.get(r)[c];
                // A cell of one or more dots is a null cell and belongs to no area.
                if (name.matches("\\.+")) continue;
                int[] b = box.get(name);
                // Boxes hold 0-based {row0, col0, row1, col1} with exclusive ends and widen as
                // each cell of the name appears; LinkedHashMap keeps first-appearance order.
                if (b == null) box.put(name, b = new int[]{r, c, r + 1, c + 1});
                b[0] = Math.min(b[0], r);
                b[1] = Math.min(b[1], c);
                b[2] = Math.max(b[2], r + 1);
                b[3] = Math.max(b[3], c + 1);
                count.merge(name, 1, Integer::sum);
            }
        }
        for (java.util.Map.Entry<String, int[]> e : box.entrySet()) {
            int[] b = e.getValue(); // unfilled box: the name is not a rectangle
            // Rows 'a a' and 'a .' give a 2 by 2 box but only 3 cells named a, so the value is
            // invalid.
            if ((b[2] - b[0]) * (b[3] - b[1]) != count.get(e.getKey())) return Areas.NONE;
        }
        return new Areas(box, rows.size(), cols);
    }

    /**
     * Adds the area outlines to the line names: each area's start row and column lines
     * take {@code name-start}, its end row and column lines {@code name-end}.
     */
    static void addAreaLines(Areas areas, List<List<String>> colLines, List<List<String>> rowLines) {
        // Box ends are exclusive track indices, which equal the 0-based indices of the closing
        // lines, so each list must already hold rows + 1 and cols + 1 entries. Names are appended,
        // so one line can carry several.
        for (java.util.Map.Entry<String, int[]> e : areas.map().entrySet()) {
            int[] b = e.getValue();
            rowLines.get(b[0]).add(e.getKey() + "-start");
            rowLines.get(b[2]).add(e.getKey() + "-end");
            colLines.get(b[1]).add(e.getKey() + "-start");
            colLines.get(b[3]).add(e.getKey() + "-end");
        }
    }

    /** Extra leading tracks so every start line before line 1 is addressable. */
    private static int before(Axis[] a) {
        // The most negative start, such as -2, adds two leading tracks so that start becomes track
        // 0; auto starts are ignored.
        int min = 0;
        for (Axis p : a) if (p.start != AUTO && p.start < min) min = p.start;
        return Math.min(-min, MAX_LINES);
    }

    /**
     * Places every item through a rectangular occupancy bitmap: items with both axes
     * given first, then items with only a row given, then the rest with the
     * auto-placement cursor (reset for every item when {@code dense}).
     */
    static Placed place(Axis[] cols, Axis[] rows, int autoCols, boolean dense) {
        // Starts are shifted by the leading track counts: an item at column -1 makes cb 1, so its
        // start becomes 0 and explicit column 0 becomes index 1.
        int n = cols.length;
        int cb = before(cols), rb = before(rows);
        int[] c0 = new int[n], r0 = new int[n];
        for (int i = 0; i < n; i++) {
            // -1 marks an auto start; shifted fixed starts are clamped to 0.
            c0[i] = cols[i].start == AUTO ? -1 : Math.max(0, cols[i].start + cb);
            r0[i] = rows[i].start == AUTO ? -1 : Math.max(0, rows[i].start + rb);
        }
        // The grid is at least one column wide and covers the leading plus explicit columns. It is
        // then widened to fit every fixed column end and every span, all capped at MAX_LINES.
        int width = Math.max(1, Math.min(cb + autoCols, MAX_LINES));
        for (int i = 0; i < n; i++) width = Math.min(MAX_LINES,
                Math.max(width, c0[i] >= 0 ? c0[i] + cols[i].span : cols[i].span));

        Cell[] out = new Cell[n];
        int[] w = new int[n], h = new int[n];
        for (int i = 0; i < n; i++) {
            // Spans are capped so that no item is wider than the grid or taller than MAX_LINES.
            w[i] = Math.min(cols[i].span, width);
            h[i] = Math.min(rows[i].span, MAX_LINES);
        }
        Occupied occ = new Occupied(width);

        for (int i = 0; i < n; i++) {
            // Pass 1: items with both starts fixed are marked where given, with no free check, so
            // they may overlap each other.
            if (c0[i] < 0 || r0[i] < 0) continue;
            out[i] = new Cell(Math.min(r0[i], MAX_LINES - 1), Math.min(c0[i], width - 1),
                    h[i], Math.min(w[i], width - Math.min(c0[i], width - 1)));
            occ.mark(out[i]);
        }
        int named = 0;
        // anchorCur needs one slot per row used by a row-only item; it stays null when there are
        // none.
        for (int i = 0; i < n; i++) if (out[i] == null && r0[i] >= 0) {
            named = Math.max(named, Math.min(r0[i], MAX_LINES - 1) + 1);
        }
        int[] anchorCur = named == 0 ? null : new int[named];
        for (int i = 0; i < n; i++) {
            if (out[i] != null || r0[i] < 0) continue;
            // Pass 2: a row-fixed item scans right from that row's cursor (from column 0 when
            // dense) to the first free slot, and may widen the grid.
            int r = Math.min(r0[i], MAX_LINES - 1), c = dense ? 0 : anchorCur[r];
            while (c < MAX_LINES - 1 && !occ.free(r, c, h[i], w[i])) c++;
            out[i] = new Cell(r, c, h[i], w[i]);
            occ.mark(out[i]);
            anchorCur[r] = c + w[i];
            width = Math.min(MAX_LINES, Math.max(width, c + w[i]));
        }

        // Pass 3: the remaining items, in order, share one cursor (cr, cc), which is reset to the
        // origin for each item when dense.
        int cr = 0, cc = 0;
        for (int i = 0; i < n; i++) {
            if (out[i] != null) continue;
            if (dense) { cr = 0; cc = 0; }
            int span = w[i];
            if (c0[i] >= 0) { // anchored by its column start only: place at/after it
                int c = Math.min(c0[i], width - 1);
                // In sparse mode, a column start left of the cursor moves to the next row, so the
                // cursor never goes backwards.
                if (c < cc && !dense) cr++;
                cc = c;
                span = Math.min(span, width - c);
                while (cr < MAX_LINES - 1 && !occ.free(cr, cc, h[i], span)) cr++;
            } else {
                // Auto items step right and wrap to column 0 of the next row when the span would
                // pass the right edge, until a free slot is found; the MAX_LINES - 1 bound ends
                // the search.
                while (cr < MAX_LINES - 1 && (cc + span > width || !occ.free(cr, cc, h[i], span))) {
                    if (++cc + span > width) { cc = 0; cr++; }
                }
            }
            out[i] = new Cell(cr, cc, h[i], span);
            occ.mark(out[i]);
        }

        // Track counts cover the leading tracks, the explicit columns and every placed cell; cb
        // and rb record how many leading tracks were added.
        int rowTracks = rb, colTracks = Math.min(cb + autoCols, MAX_LINES);
        for (Cell c : out) {
            rowTracks = Math.max(rowTracks, c.row + c.rowSpan);
            colTracks = Math.max(colTracks, c.col + c.colSpan);
        }
        return new Placed(out, colTracks, rowTracks, cb, rb);
    }

    /** Occupancy as one bitmap row per grid row, resized as columns are added. */
    private static final class Occupied {
        /**
         * Column count of every row array; it only grows, in mark().
         */
        private int width;
        private final List<boolean[]> rows = new ArrayList<>();
        Occupied(int width) { this.width = width; }

        boolean free(int r0, int c0, int rs, int cs) {
            // Rows not yet allocated and columns past width count as free.
            for (int r = r0; r < r0 + rs && r < rows.size(); r++) {
                boolean[] row = rows.get(r);
                for (int c = c0; c < c0 + cs && c < width; c++) if (row[c]) return false;
            }
            return true;
        }

        void mark(Cell p) {
            int need = p.col + p.colSpan;
            // A cell wider than the bitmap first widens every existing row, padding with false;
            // new rows are then added at the new width.
            if (need > width) {
                width = need;
                for (int i = 0; i < rows.size(); i++) rows.set(i, Arrays.copyOf(rows.get(i), width));
            }
            while (rows.size() < p.row + p.rowSpan) rows.add(new boolean[width]);
            for (int r = p.row; r < p.row + p.rowSpan; r++) {
                for (int c = p.col; c < p.col + p.colSpan && c < width; c++) {
                    rows.get(r)[c] = true;
                }
            }
        }
    }

}
