/*
 * Computes the draw regions for a nine-slice border image and hands each one to a Tiles.Sink as a
 * destination rectangle plus normalized source coordinates. paint first clamps the source slices
 * and border widths, then emits corners through one and edges through edge. It emits the center
 * last, and only when fill is set. Edge and center spacing along each axis comes from fit.
 */
package dev.calbevel.armaweave.page;

/**
 * Pure-logic border-image region plan (shared by bordered widgets and panels):
 * the four corners at {@code slice} size, the four edges stretched (or tiled), and the
 * center by the outset-adjusted tile size when {@code fill} is set.
 */
final class NineSlice {
    private NineSlice() {}

    static void paint(float iw, float ih, float[] s, boolean fill, float[] br, String rx, String ry, float x,
            float y, float w, float h, Tiles.Sink sink) {
        // Clamp slices to the image (overlapping slices scale down like CSS).
        float st = s[0], sr = s[1], sb = s[2], sl = s[3];
        // sb is scaled by the original sum because st has already changed, so both slices shrink
        // by the same factor: st=60, sb=40, ih=80 gives 48 and 32.
        if (st + sb > ih && st + sb > 0) { st *= ih / (st + sb); sb *= ih / (s[0] + s[2]); }
        if (sl + sr > iw && sl + sr > 0) { sl *= iw / (sl + sr); sr *= iw / (s[1] + s[3]); }
        // Resolved widths, shrunk so opposite borders never overlap.
        float bt = br[0], brr = br[1], bb = br[2], bl = br[3];
        // A single factor shrinks all four widths so their proportions hold. For example, w=50
        // with bl=brr=40 gives f=0.625, so each becomes 25.
        float f = 1f;
        if (bl + brr > w) f = Math.min(f, w / (bl + brr));
        if (bt + bb > h) f = Math.min(f, h / (bt + bb));
        bt *= f; brr *= f; bb *= f; bl *= f;
        float iwMid = Math.max(0, w - bl - brr), ihMid = Math.max(0, h - bt - bb);
        float imw = iw - sl - sr, imh = ih - st - sb;
        float u0 = sl / iw, u2 = (iw - sr) / iw, v0 = st / ih, v2 = (ih - sb) / ih;
        // Corners.
        one(sink, x, y, bl, bt, 0, 0, u0, v0);
        one(sink, x + w - brr, y, brr, bt, u2, 0, 1, v0);
        one(sink, x, y + h - bb, bl, bb, 0, v2, u0, 1);
        one(sink, x + w - brr, y + h - bb, brr, bb, u2, v2, 1, 1);
        // Edges: stretch or tile along the edge; each source stripe is a
        // center-tile wide/tall.
        edge(sink, rx, true, x + bl, y, iwMid, bt, imw * (st > 0 ? bt / st : 1), u0, 0, u2, v0);
        edge(sink, rx, true, x + bl, y + h - bb, iwMid, bb, imw * (sb > 0 ? bb / sb : 1), u0, v2, u2, 1);
        edge(sink, ry, false, x, y + bt, bl, ihMid, imh * (sl > 0 ? bl / sl : 1), 0, v0, u0, v2);
        edge(sink, ry, false, x + w - brr, y + bt, brr, ihMid, imh * (sr > 0 ? brr / sr : 1), u2, v0, 1, v2);
        // Center: the inner border box tiled by the outset-adjusted center tile.
        if (fill && iwMid > 0 && ihMid > 0) {
            // The center scale borrows the top ratio, or the bottom ratio when the top is empty.
            float rxAdj = st > 0 && bt > 0 ? bt / st : sb > 0 && bb > 0 ? bb / sb : 1;
            float ryAdj = sl > 0 && bl > 0 ? bl / sl : sr > 0 && brr > 0 ? brr / sr : 1;
            float cw = imw * rxAdj, ch = imh * ryAdj;
            Tiles.Axis ax = fit(rx, iwMid, cw), ay = fit(ry, ihMid, ch);
            Tiles.paint(ax, ay, x + bl, y + bt, x + bl, y + bt, iwMid, ihMid, u0, v0, u2, v2, sink);
        }
    }

    private static void one(Tiles.Sink sink, float x, float y, float w, float h, float u0, float v0,
            float u1, float v1) {
        // Empty destination rectangles and degenerate source ranges emit nothing.
        if (w > 0 && h > 0 && u1 > u0 && v1 > v0) sink.tile(x, y, w, h, u0, v0, u1, v1);
    }

    private static void edge(Tiles.Sink sink, String mode, boolean horizontal, float x, float y, float w,
            float h, float tile, float u0, float v0, float u1, float v1) {
        if (w <= 0 || h <= 0 || u1 <= u0 || v1 <= v0) return;
        float along = horizontal ? w : h;
        Tiles.Axis a = fit(mode, along, tile);
        // Across the edge's thickness, a single stripe covers the whole width or height.
        Tiles.Axis c = new Tiles.Axis(0, horizontal ? h : w, horizontal ? h : w, 1);
        if (horizontal) Tiles.paint(a, c, x, y, x, y, w, h, u0, v0, u1, v1, sink);
        else Tiles.paint(c, a, x, y, x, y, w, h, u0, v0, u1, v1, sink);
    }

    /** An axis for a 9-slice edge/center: stretch (or a non-positive tile) covers the region with one stripe;
     *  space spreads whole tiles with equal gaps; other modes are centered via {@link Tiles#axis}. */
    static Tiles.Axis fit(String mode, float region, float tile) {
        if (mode.equals("stretch") || tile <= 0) return new Tiles.Axis(0, region, region, 1);
        if (mode.equals("space")) {
            // Nothing is painted when a single tile doesn't fit.
            if (tile > region + 0.0001f) return new Tiles.Axis(0, 1, 0, 0);
            // The epsilon keeps an exact fit from flooring one short. For example, region 100 with
            // tile 30 gives n=3 and gap 2.5.
            int n = Math.max(1, (int) Math.floor(region / tile + 0.0001));
            float gap = (region - n * tile) / (n + 1);
            return new Tiles.Axis(gap, tile + gap, tile, n);
        }
        // All other modes start from an offset that centers one tile in the region.
        return Tiles.axis(mode, region, tile, (region - tile) / 2);
    }
}
