/*
 * Adjusts laid-out cue boxes in place, in cue order, so each cue avoids those placed before it.
 * Snapped cues are set on a line counted in row strides from the start edge, or from the far edge
 * for negative lines. They are then stepped one row at a time away from overlaps and the area's
 * edges. Unsnapped cues only shift by their line alignment. Each placed box's rectangle is
 * collected so later cues see it.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.webvtt.Cue;

import java.util.ArrayList;
import java.util.List;

/// Places the laid-out cue boxes: snapped cues are moved line by line until they no
/// longer overlap earlier cues and fit the area; non-snapped cues are shifted by their
/// line alignment.
final class CuePlacement {
    private CuePlacement() {}

    /// Place each cue box in turn; `w`/`h` are the area's size.
    static void place(Box root, List<Cue> cues, float w, float h) {
        // Rectangles of boxes placed so far, including those left where layout put them.
        List<float[]> output = new ArrayList<>();
        for (int i = 0; i < cues.size() && i < root.kids.size(); i++) {
            Box b = root.kids.get(i);
            Cue c = cues.get(i);
            boolean horizontal = c.vertical() == Cue.Vertical.HORIZONTAL;
            if (c.snapToLines()) snap(b, c, horizontal, w, h, output);
            else align(b, c, horizontal);
            output.add(rect(b));
        }
    }

    /// Shifts the box back along the block axis by its line alignment: none for start,
    /// half for center, the whole extent for end.
    private static void align(Box b, Cue c, boolean horizontal) {
        float share = c.lineAlign() == Cue.LineAlign.CENTER ? 0.5f
                : c.lineAlign() == Cue.LineAlign.END ? 1 : 0;
        if (horizontal) b.y -= b.h * share; else b.x -= b.w * share;
    }

    /// Snap-to-lines positioning: moves the box to its line, then steps it line by line
    /// until it neither overlaps placed cues nor leaves the area, trying the other
    /// direction once; failing both, it keeps the position with the least area outside.
    private static void snap(Box b, Cue c, boolean horizontal, float w, float h, List<float[]> output) {
        float full = horizontal ? h : w; // the block-axis extent
        // The row stride is the gap between the first two row tops; with fewer rows, the line height.
        List<Float> tops = b.rowTops != null && b.rowTops.size() >= 2 ? b.rowTops : List.of(0f, b.style.lineHeight);
        float step = tops.get(1) - tops.get(0); // the row stride
        // The negated comparison also rejects a NaN stride, not only zero or negative ones.
        if (!(step > 0)) return; // degenerate geometry
        double line = Math.floor(c.computedLine(0) + 0.5);
        if (c.vertical() == Cue.Vertical.RL) line = -1 - line;
        float position = (float) (step * line);
        // Example: stride 40, extent 400, line -1 gives offset 360 and step -40, so the search
        // then moves back toward the start edge.
        if (line < 0) { position += full; step = -step; } // measured from the other side
        move(b, horizontal, position);
        float specified = at(b, horizontal);
        float best = specified;
        // Starts at MAX_VALUE so the first failing position is always recorded as best.
        double bestScore = Double.MAX_VALUE;

        boolean switched = false;
        while (overlaps(b, output) || !inside(b, w, h)) {
            double score = outside(b, w, h);
            if (score < bestScore) { bestScore = score; best = at(b, horizontal); }
            float start = firstLine(b, c, tops);
            float end = start + Math.abs(step);
            // Stepping one more row would take the first line past the area's edge in the current
            // direction.
            if ((step < 0 && start < 0) || (step > 0 && end > full)) {
                // Second edge reached: stop searching and settle on the position with the least
                // area outside.
                if (switched) { move(b, horizontal, best - at(b, horizontal)); return; }
                // First edge reached: return to the specified line and search the other way.
                move(b, horizontal, specified - at(b, horizontal));
                step = -step;
                switched = true;
            } else {
                move(b, horizontal, step);
            }
        }
    }

    /// The box's block-axis coordinate: Y for horizontal, X for vertical.
    private static float at(Box b, boolean horizontal) { return horizontal ? b.y : b.x; }

    private static void move(Box b, boolean horizontal, float by) {
        if (horizontal) b.y += by; else b.x += by;
    }

    /// The first line's block-axis start: the content edge plus the first row top; `RL`
    /// measures from the right edge using the second row top.
    private static float firstLine(Box b, Cue c, List<Float> tops) {
        float t0 = tops.get(0);
        float t1 = tops.get(1);
        return switch (c.vertical()) {
            case HORIZONTAL -> b.y + b.contentTop() + t0;
            case LR -> b.x + b.contentLeft() + t0;
            case RL -> b.x + b.contentLeft() + (b.w - b.insetX()) - t1;
        };
    }

    /// The box as (left, top, right, bottom).
    private static float[] rect(Box b) { return new float[]{b.x, b.y, b.x + b.w, b.y + b.h}; }

    private static boolean overlaps(Box b, List<float[]> output) {
        float[] r = rect(b);
        for (float[] o : output)
            if (r[0] < o[2] && o[0] < r[2] && r[1] < o[3] && o[1] < r[3]) return true;
        return false;
    }

    private static boolean inside(Box b, float w, float h) {
        // The 0.01 tolerance absorbs float rounding at the edges.
        return b.x >= -0.01f && b.y >= -0.01f
            && b.x + b.w <= w + 0.01f && b.y + b.h <= h + 0.01f;
    }

    // The share of the box's area lying outside the area.
    private static double outside(Box b, float w, float h) {
        double area = (double) b.w * b.h;
        // Empty boxes score 0, as if fully inside.
        if (area <= 0) return 0;
        double iw = Math.max(0, Math.min(b.x + b.w, w) - Math.max(b.x, 0));
        double ih = Math.max(0, Math.min(b.y + b.h, h) - Math.max(b.y, 0));
        // Example: a 100×50 box at y -25 in a 400-high area keeps 100×25 inside and scores 1 -
        // 2500/5000 = 0.5.
        return 1 - iw * ih / area;
    }
}
