/*
 * Computes background tile layouts one axis at a time: axis turns a repeat mode, an area length, a
 * tile length and a position into an Axis of start, step, tile length and count, and its clip
 * overload extends that grid to span a clip range. paint crosses two axes, clips each tile to the
 * clip rect, crops the source window in proportion and hands quads to a Sink, which snapped may
 * wrap to align edges to device pixels.
 */
package dev.calbevel.armaweave.page;

/// Background-tile geometry: per-axis tile grids for the repeat modes and
/// the quads that cover a clip rect.
final class Tiles {
    private Tiles() {}

    /// Receives one tile quad: its destination rect and the source window
    /// drawn into it.
    interface Sink {
        void tile(float x, float y, float w, float h, float u0, float v0, float u1, float v1);
    }

    /// The tile size along an axis: stretched to a whole number of tiles for
    /// `round`, unchanged otherwise.
    static float fit(String mode, float area, float tile) {
        // area 100 with tile 30 gives round(3.33) = 3 tiles of 33.33; max keeps one tile when the
        // tile exceeds twice the area, e.g. tile 300 gives 100.
        return tile > 0 && area > 0 && mode.equals("round")
                ? area / Math.max(1, Math.round(area / tile)) : tile;
    }

    /// One axis of a tile grid: tiles at start + k*step, each `tile` long,
    /// `count` of them.
    record Axis(float start, float step, float tile, int count) {}

    /// Axis parameters for the repeat mode, extended so the grid covers
    /// [clip0, clip1].
    static Axis axis(String mode, float area, float tile, float pos, float clip0, float clip1) {
        if (tile > 0 && area > 0 && mode.equals("round")) {
            float t = fit(mode, area, tile);
            // Steps back from pos by whole tiles to at or before clip0; pos 10, clip0 -25, t 20
            // gives ceil(1.75) = 2 and start -30.
            float start = pos - (float) Math.ceil((pos - clip0) / t) * t;
            // Subtracting 1e-4 keeps float error from adding a tile when the span is an exact
            // multiple.
            return new Axis(start, t, t, Math.max(1, (int) Math.ceil((clip1 - start) / t - 1e-4)));
        }
        // Unlike round, repeat needs no positive area here.
        if (tile > 0 && mode.equals("repeat")) {
            float start = pos - (float) Math.ceil((pos - clip0) / tile) * tile;
            return new Axis(start, tile, tile, Math.max(1, (int) Math.ceil((clip1 - start) / tile - 1e-4)));
        }
        if (tile > 0 && area > 0 && mode.equals("round")) {
            float t = area / Math.max(1, Math.round(area / tile));
            float start = pos - (float) Math.ceil((pos - clip0) / t) * t;
            return new Axis(start, t, t, Math.max(1, (int) Math.ceil((clip1 - start) / t - 1e-4)));
        }
        // The spaced grid applies only when at least two tiles fit; otherwise the single tile
        // comes from the base overload.
        if (tile > 0 && mode.equals("space") && area > 0
                && (int) Math.floor(area / tile + 1e-4) >= 2) {
            // Continue the spaced grid leftward to clip0 and on to clip1.
            Axis one = axis(mode, area, tile, pos);
            // The base grid starts at 0, so this continues the spaced pattern back to clip0 with
            // the same step.
            float start = one.start - (float) Math.ceil((one.start - clip0) / one.step) * one.step;
            return new Axis(start, one.step, tile,
                    Math.max(one.count, (int) Math.ceil((clip1 - start) / one.step - 1e-4)));
        }
        // no-repeat, space with fewer than two tiles, and empty areas keep the base layout.
        return axis(mode, area, tile, pos);
    }

    /// Snap tile rects onto the device grid at `scale` before passing them
    /// on; rects that round away are dropped.
    static Sink snapped(float scale, Sink s) {
        // Scales below 1 are treated as 1.
        float k = Math.max(1, scale);
        return (x, y, w, h, u0, v0, u1, v1) -> {
            // Edges are rounded rather than sizes so neighbouring tiles share edges; scale 2, x
            // 0.3, w 1.0 gives x0 0.5 and x1 1.5.
            float x0 = Math.round(x * k) / k;
            float y0 = Math.round(y * k) / k;
            float x1 = Math.round((x + w) * k) / k;
            float y1 = Math.round((y + h) * k) / k;
            // Footprints that fully round away emit nothing.
            if (x1 > x0 && y1 > y0) {
                s.tile(x0, y0, x1 - x0, y1 - y0, u0, v0, u1, v1);
            }
        };
    }

    /// Per-axis parameters within `area` for the repeat mode. Without a
    /// positive tile, or with an empty area unless `no-repeat`, the axis
    /// has no tiles.
    static Axis axis(String mode, float area, float tile, float pos) {
        // && binds before ||: no positive tile, or an empty area unless no-repeat; a count of 0
        // makes paint emit nothing.
        if (tile <= 0 || area <= 0 && !mode.equals("no-repeat")) {
            return new Axis(pos, 1, 0, 0);
        }
        return switch (mode) {
            case "repeat" -> {
                // pos 25 with tile 10 gives start -5, and area 30 gives ceil(3.5) = 4 tiles.
                float start = pos - (float) Math.ceil(pos / tile) * tile;
                yield new Axis(start, tile, tile, Math.max(1, (int) Math.ceil((area - start) / tile - 1e-4)));
            }
            case "round" -> {
                // round anchors its tiles at 0 and ignores pos.
                int n = Math.max(1, Math.round(area / tile));
                tile = area / n;
                yield new Axis(0, tile, tile, n);
            }
            case "space" -> {
                // Space needs at least two tiles; fewer leaves one tile at pos.
                int n = (int) Math.floor(area / tile + 1e-4);
                if (n < 2) {
                    yield new Axis(pos, tile, tile, 1);
                }
                // The leftover space is shared between gaps: area 100, tile 30 gives n 3 and step
                // 30 + 10/2 = 35, so tiles sit at 0, 35 and 70.
                yield new Axis(0, tile + (area - n * tile) / (n - 1), tile, n);
            }
            default -> new Axis(pos, tile, tile, 1); // no-repeat and any other mode
        };
    }

    /// Draw the grid clipped to the rect (cx, cy, cw, ch), mapping each
    /// quad's source window. Returns the quads emitted. `ox, oy`: the
    /// origin the axis grids index from.
    static int paint(Axis ax, Axis ay, float ox, float oy, float cx, float cy, float cw, float ch,
                     float su0, float sv0, float su1, float sv1, Sink sink) {
        int drawn = 0;
        for (int j = 0; j < ay.count; j++) {
            float ty = oy + ay.start + j * ay.step;
            // Rows wholly outside the clip's vertical span are skipped.
            float y0 = Math.max(ty, cy), y1 = Math.min(ty + ay.tile, cy + ch);
            if (y1 <= y0) {
                continue;
            }
            for (int i = 0; i < ax.count; i++) {
                float tx = ox + ax.start + i * ax.step;
                float x0 = Math.max(tx, cx), x1 = Math.min(tx + ax.tile, cx + cw);
                if (x1 <= x0) {
                    continue;
                }
                // The source window is cropped in proportion to the clipping; a tile clipped by
                // half on the left starts halfway across the source in u.
                float u0 = su0 + (x0 - tx) / ax.tile * (su1 - su0);
                float u1 = su0 + (x1 - tx) / ax.tile * (su1 - su0);
                float v0 = sv0 + (y0 - ty) / ay.tile * (sv1 - sv0);
                float v1 = sv0 + (y1 - ty) / ay.tile * (sv1 - sv0);
                sink.tile(x0, y0, x1 - x0, y1 - y0, u0, v0, u1, v1);
                drawn++;
            }
        }
        // Counts quads sent to the sink, including any a snapped sink later drops.
        return drawn;
    }
}
