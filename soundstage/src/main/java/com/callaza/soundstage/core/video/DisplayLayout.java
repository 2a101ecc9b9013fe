/*
 * Finds one display block's cells among a set of packed grid positions, moves them onto a local
 * grid whose origin is the cluster's bounding-box corner, and maps a video picture onto that grid.
 * of floods the 4-connected cluster from the start cell, floods again inside the start's tile when
 * the cluster is too big, then shifts every cell by the box minimum so that local coordinates
 * begin at zero. The static helpers place the picture on the display (fit, fill, pictureArea),
 * clip it (visible), and cut per-cell slices with texture crops. captionArea finds where a caption
 * can sit over real panels. Instances never change once built.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The cells of one display block, kept on the block's local grid: the bounding box of its cells, the start cell
 * and the panels inside the box.
 */
public final class DisplayLayout {

    /**
     * Box origin and size are on the caller's grid, in cells; startCol and startRow are local,
     * already offset by minCol and minRow.
     */
    private final int minCol, minRow, widthCells, heightCells, startCol, startRow;
    /**
     * Packed local positions, each column in 0..widthCells-1 and each row in 0..heightCells-1;
     * never empty, since the start cell is always kept.
     */
    private final Set<Long> localCells;

    private DisplayLayout(int minCol, int minRow, int widthCells, int heightCells, int startCol, int startRow, Set<Long> localCells) {
        this.minCol = minCol;
        this.minRow = minRow;
        this.widthCells = widthCells;
        this.heightCells = heightCells;
        this.startCol = startCol;
        this.startRow = startRow;
        this.localCells = localCells;
    }

    /** The largest allowed side, in blocks. */
    public static final int MAX_SPAN = 16;

    /** Packs a block-grid position. */
    public static long pack(int col, int row) {
        // The row is masked to 32 bits so a negative row does not sign-extend over the column;
        // e.g. pack(1, -1) has high word 1 and low word 0xFFFFFFFF, and unpackCol and unpackRow
        // give back 1 and -1.
        return ((long) col << 32) | ((long) row & 0xFFFFFFFFL);
    }

    /**
     * The arithmetic shift keeps a negative column's sign.
     */
    public static int unpackCol(long cell) { return (int) (cell >> 32); }

    /**
     * Casting to int keeps only the low word, which is the row.
     */
    public static int unpackRow(long cell) { return (int) cell; }

    /** The block's layout, cut only when oversized; see {@link #of(Set, long, int, boolean)}. */
    public static DisplayLayout of(Set<Long> cells, long start, int maxSpan) {
        return of(cells, start, maxSpan, false);
    }

    /**
     * The layout of the block that holds {@code start}: the cells 4-connected to it. A cluster spanning more than
     * {@code maxSpan} cells on either axis, or any cluster when {@code cut} is set, is limited to the
     * {@code maxSpan} × {@code maxSpan} tile of {@code start}. Every cell of the bounding box that fails
     * {@link #contains} is a hole.
     */
    public static DisplayLayout of(Set<Long> cells, long start, int maxSpan, boolean cut) {
        if (!cells.contains(start)) throw new IllegalArgumentException("start must be one of cells");
        // The untiled flood decides whether any cut is needed, so a cluster within bounds stays
        // whole even when it straddles tile borders.
        Set<Long> local = flood(cells, start, maxSpan, false);
        if (cut || span(local, true) > maxSpan || span(local, false) > maxSpan) {
            // The tiled flood cannot leave the start's tile, so the result spans at most maxSpan
            // on both axes; e.g. with maxSpan 16, a row of cells at columns 0..19 with the start
            // at column 18 falls in tile 1 (columns 16..31), leaving columns 16..19.
            local = flood(cells, start, maxSpan, true);
        }
        int minCol = Integer.MAX_VALUE, minRow = Integer.MAX_VALUE, maxCol = Integer.MIN_VALUE, maxRow = Integer.MIN_VALUE;
        for (long key : local) {
            minCol = Math.min(minCol, unpackCol(key));
            maxCol = Math.max(maxCol, unpackCol(key));
            minRow = Math.min(minRow, unpackRow(key));
            maxRow = Math.max(maxRow, unpackRow(key));
        }
        Set<Long> localCells = new HashSet<>(local.size());
        for (long key : local) {
            // Shifting by the box minimum makes local coordinates start at zero; in the example
            // above, column 18 becomes startCol 2 in a box 4 cells wide.
            localCells.add(pack(unpackCol(key) - minCol, unpackRow(key) - minRow));
        }
        return new DisplayLayout(minCol, minRow, maxCol - minCol + 1, maxRow - minRow + 1,
                unpackCol(start) - minCol, unpackRow(start) - minRow, localCells);
    }

    /** The 4-connected cells of {@code cells} reachable from {@code start}, kept inside the coarse maxSpan tile
     *  of {@code start} when tiled. */
    private static Set<Long> flood(Set<Long> cells, long start, int maxSpan, boolean tiled) {
        // floorDiv keeps tiles aligned for negative positions: column -1 with maxSpan 16 lies in
        // tile -1 (columns -16..-1), not in tile 0.
        int tileCol = Math.floorDiv(unpackCol(start), maxSpan);
        int tileRow = Math.floorDiv(unpackRow(start), maxSpan);
        Set<Long> local = new HashSet<>();
        local.add(start);
        Deque<Long> frontier = new ArrayDeque<>();
        frontier.add(start);
        // Breadth-first walk; a cell joins local when it is first queued, so each cell is queued
        // once even when several neighbours reach it.
        while (!frontier.isEmpty()) {
            long key = frontier.poll();
            int col = unpackCol(key), row = unpackRow(key);
            long[] neighbours = {pack(col + 1, row), pack(col - 1, row), pack(col, row + 1), pack(col, row - 1)};
            for (long neighbour : neighbours) {
                // In tiled mode a neighbour in another tile is skipped, so cells of the tile that
                // are reachable only through outside cells are left out as well.
                if (!local.contains(neighbour) && cells.contains(neighbour)
                        && (!tiled || (Math.floorDiv(unpackCol(neighbour), maxSpan) == tileCol
                        && Math.floorDiv(unpackRow(neighbour), maxSpan) == tileRow))) {
                    local.add(neighbour);
                    frontier.add(neighbour);
                }
            }
        }
        return local;
    }

    /** The span of {@code local} along one axis, in cells. */
    private static int span(Set<Long> local, boolean col) {
        // Only called with a non-empty flood result, so lo and hi are always set.
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (long key : local) {
            int coord = col ? unpackCol(key) : unpackRow(key);
            lo = Math.min(lo, coord);
            hi = Math.max(hi, coord);
        }
        return hi - lo + 1;
    }

    public int minCol() { return minCol; }

    public int minRow() { return minRow; }

    public int widthCells() { return widthCells; }

    public int heightCells() { return heightCells; }

    public int startCol() { return startCol; }

    public int startRow() { return startRow; }

    /** Whether the displays-local cell is a panel of this block; outside the bounding box is never. */
    public boolean contains(int localCol, int localRow) {
        return localCells.contains(pack(localCol, localRow));
    }

    /** The panel smallest by row then column; unlike the start cell, it does not depend on where the block was
     *  found from. */
    public int anchorCol() {
        // Starting beyond every real cell (no cell has row heightCells) lets the first panel
        // always win; the scan is a plain minimum and does not depend on set iteration order.
        int col = widthCells, row = heightCells;
        for (long key : localCells) {
            int c = unpackCol(key), r = unpackRow(key);
            if (r < row || (r == row && c < col)) { row = r; col = c; }
        }
        return col;
    }

    public int anchorRow() {
        // Same search as anchorCol, returning the row half of the result.
        int col = widthCells, row = heightCells;
        for (long key : localCells) {
            int c = unpackCol(key), r = unpackRow(key);
            if (r < row || (r == row && c < col)) { row = r; col = c; }
        }
        return row;
    }

    /**
     * The widest run of panels under {@code visible} in the lowest row that has one, clipped to {@code visible}
     * and reaching up to its top; null when no row has a panel there.
     */
    public Rect captionArea(Rect visible) {
        // Tolerance so that edges landing a hair off a whole block do not pull in an extra column.
        double edge = 1e-9;
        double x0 = visible.x(), x1 = visible.x() + visible.width(), y1 = visible.y() + visible.height();
        // The columns the visible range touches; e.g. x0 0.5 and x1 3.5 give columns 0..3, while
        // an x1 of 3.0000000001 still stops at column 2.
        int firstCol = (int) Math.floor(x0 + edge), lastCol = (int) Math.ceil(x1 - edge) - 1;
        // Rows are scanned from 0 upward, not from the visible bottom, up to the last row that
        // starts below the visible top; the first row with a run wins.
        for (int row = 0; row < y1 - edge; row++) {
            double bestLeft = 0, bestRight = 0;
            int runStart = Integer.MIN_VALUE;
            //one column past the last closes a run that reaches the edge
            for (int col = firstCol; col <= lastCol + 1; col++) {
                boolean present = col <= lastCol && contains(col, row);
                if (present && runStart == Integer.MIN_VALUE) runStart = col;
                if (!present && runStart != Integer.MIN_VALUE) {
                    // Runs are clipped to the visible span, and only a strictly longer run
                    // replaces the best, so ties keep the leftmost; e.g. visible 0.5..3.5 with
                    // panels at columns 0, 1 and 3 gives runs 0.5..2 and 3..3.5, and the first
                    // wins.
                    double left = Math.max(x0, runStart), right = Math.min(x1, col);
                    if (right - left > bestRight - bestLeft) { bestLeft = left; bestRight = right; }
                    runStart = Integer.MIN_VALUE;
                }
            }
            // The area reaches from the bottom of this row to the visible top, so it can cover
            // higher rows that have no panels.
            if (bestRight > bestLeft) return new Rect(bestLeft, row, bestRight - bestLeft, y1 - row);
        }
        return null;
    }

    /** A display rectangle in block units (x grows right, y grows up; the block's edges sit at its column and row
     *  indices). */
    public record Rect(double x, double y, double width, double height) {}

    /** One block's part of the picture: the rectangle {@code cellX, cellY} plus {@code cellWidth} ×
     *  {@code cellHeight} inside the block's unit square, and the (u0, v0) → (u1, v1) texture crop it shows. */
    public record Slice(double cellX, double cellY,
                        double cellWidth, double cellHeight,
                        double u0, double v0, double u1, double v1) {
        /**
         * This slice grown by {@code margin} on every side, clipped to the block's unit square. The UVs grow by
         * the same fraction, so pixels keep their size.
         */
        public Slice widened(double margin) {
            // Growth is clipped to the unit square, so a slice never spills into a neighbouring
            // block.
            double cx = Math.max(0.0, cellX - margin), cxe = Math.min(1.0, cellX + cellWidth + margin);
            double cy = Math.max(0.0, cellY - margin), cye = Math.min(1.0, cellY + cellHeight + margin);
            // Texture units per block unit, so the new edges keep the picture's scale; v is
            // measured down from v1 because texture rows run opposite to block rows, which makes
            // the new top edge cye set the new v0.
            double du = (u1 - u0) / cellWidth, dv = (v1 - v0) / cellHeight;
            return new Slice(cx, cy, cxe - cx, cye - cy,
                    u0 + (cx - cellX) * du, v1 - (cye - cellY) * dv,
                    u0 + (cxe - cellX) * du, v1 - (cy - cellY) * dv);
        }
    }

    /**
     * The picture's place on a display with a {@code band} of blocks kept free at the bottom: centred in the rest
     * and scaled to fit inside it, or to cover it when {@code fill}. Writes x, y, width and height to {@code out}.
     */
    public static void pictureArea(int videoW, int videoH, int displayW, int displayH, boolean fill, double band,
                                   double[] out) {
        // The floor of 0.25 blocks keeps the scale positive when the band takes the whole height.
        double usable = Math.max(0.25, displayH - band);
        // E.g. a 1920×1080 video on a 16×9 display with band 1: usable is 8, the fit scale is
        // min(16/1920, 8/1080) = 8/1080, giving about 14.22 × 8 placed at x ≈ 0.89, y = 1.
        double scale = fill ? Math.max((double) displayW / videoW, usable / videoH)
                : Math.min((double) displayW / videoW, usable / videoH);
        out[2] = videoW * scale;
        out[3] = videoH * scale;
        out[0] = (displayW - out[2]) / 2;
        // The band is added after centring, so the picture is centred in the area above the band.
        out[1] = (usable - out[3]) / 2 + band;
    }

    /** {@link #pictureArea(int, int, int, int, boolean, double, double[])} as a rectangle. */
    public static Rect pictureArea(int videoW, int videoH, int displayW, int displayH, boolean fill, double band) {
        double[] area = new double[4];
        pictureArea(videoW, videoH, displayW, displayH, fill, band, area);
        return new Rect(area[0], area[1], area[2], area[3]);
    }

    /** The video centred and scaled to fit inside the display, aspect kept. */
    public static Rect fit(int videoW, int videoH, double displayW, double displayH) {
        // The smaller ratio makes the tighter side touch the display and leaves bars on the other
        // side; fill uses the larger ratio and overflows instead.
        double scale = Math.min(displayW / videoW, displayH / videoH);
        double width = videoW * scale, height = videoH * scale;
        return new Rect((displayW - width) / 2, (displayH - height) / 2, width, height);
    }

    /** The part of {@code picture} inside the display, kept {@code inset} blocks off every edge. */
    public static Rect visible(Rect picture, double displayW, double displayH, double inset) {
        return visible(picture, displayW, displayH, inset, inset);
    }

    /** The part of {@code picture} inside the display, kept {@code inset} blocks off the sides and top and
     *  {@code bottomInset} off the bottom. */
    public static Rect visible(Rect picture, double displayW, double displayH, double inset, double bottomInset) {
        // A plain intersection with the inset box; when the two do not overlap, the width or
        // height comes out zero or negative rather than null.
        double left = Math.max(picture.x(), inset);
        double bottom = Math.max(picture.y(), bottomInset);
        double right = Math.min(picture.x() + picture.width(), displayW - inset);
        double top = Math.min(picture.y() + picture.height(), displayH - inset);
        return new Rect(left, bottom, right - left, top - bottom);
    }

    /** The video centred and scaled to cover the display, aspect kept, overflow cropped. */
    public static Rect fill(int videoW, int videoH, double displayW, double displayH) {
        // With the larger ratio the picture covers both sides, and x or y goes negative by half
        // the overflow.
        double scale = Math.max(displayW / videoW, displayH / videoH);
        double width = videoW * scale, height = videoH * scale;
        return new Rect((displayW - width) / 2, (displayH - height) / 2, width, height);
    }

    /** The cell's part of the picture placed at {@code picture}, or null when they do not meet. */
    public static Slice slice(Rect picture, int col, int row) {
        double x0 = Math.max(col, picture.x()), x1 = Math.min(col + 1.0, picture.x() + picture.width());
        double y0 = Math.max(row, picture.y()), y1 = Math.min(row + 1.0, picture.y() + picture.height());
        // Touching edges count as not meeting, so a zero-width slice is never returned.
        if (x0 >= x1 || y0 >= y1) return null;
        // u is measured from the picture's left edge as a fraction of its width.
        double u0 = (x0 - picture.x()) / picture.width();
        double u1 = (x1 - picture.x()) / picture.width();
        //texture rows run downward while block rows run upward
        double v0 = (picture.y() + picture.height() - y1) / picture.height();
        double v1 = (picture.y() + picture.height() - y0) / picture.height();
        // E.g. a 2×2 picture at the origin and cell (0, 1) give u 0..0.5 and v 0..0.5, the
        // texture's top-left quarter; the cell offsets are relative to the block's corner.
        return new Slice(x0 - col, y0 - row, x1 - x0, y1 - y0, u0, v0, u1, v1);
    }
}
