/*
 * Accumulates signed edge areas into a float grid and turns them into 8-bit coverage. Callers pass
 * each closed outline through line, quad and cubic, the curve methods flattening into line calls,
 * and then read the result with coverage. acc is never cleared, so a Raster serves a single
 * drawing.
 */
package dev.calbevel.armaweave.font;

/**
 * A cell-area rasterizer: each edge adds its signed area to the cells it crosses, and a running
 * sum along each row turns those areas into coverage.
 */
public final class Raster {

    public final int width;
    public final int height;
    /**
     * Two spare columns per row let edges at the right border write to columns width and width+1
     * without a bounds check; coverage never reads them.
     */
    private final int stride;
    /**
     * Row-major, stride floats per row.
     */
    private final float[] acc;

    public Raster(int width, int height) {
        this.width = width;
        this.height = height;
        this.stride = width + 2;
        this.acc = new float[stride * height];
    }

    /** Accumulates one edge; y increases downward. Horizontal edges contribute nothing. */
    public void line(float x0, float y0, float x1, float y1) {
        if (Math.abs(y0 - y1) <= 1e-6f) return;
        float dir;
        // Edges are stored top to bottom, and dir keeps the original direction, +1 for downward,
        // so the winding sign survives the swap.
        if (y0 < y1) { dir = 1; } else { dir = -1; float t = x0; x0 = x1; x1 = t; t = y0; y0 = y1; y1 = t; }
        float dxdy = (x1 - x0) / (y1 - y0);
        float x = x0;
        // Clip to the top of the raster: rows above it are skipped and x is advanced to y = 0.
        int yStart = (int) Math.max(0, Math.floor(y0));
        // Moves x along the edge to where it crosses y = 0.
        if (y0 < 0) x -= y0 * dxdy;
        int yEnd = Math.min(height, (int) Math.ceil(y1));
        for (int y = yStart; y < yEnd; y++) {
            int row = y * stride;
            // dy is the part of this row the edge spans vertically, below 1 only in its first and
            // last rows.
            float dy = Math.min(y + 1, y1) - Math.max(y, y0);
            float xnext = x + dxdy * dy;
            float d = dy * dir;
            // The horizontal span is clamped to [0, width], so area from left of the raster lands
            // in column 0, where the row sum still sees it.
            float xa = Math.max(0, Math.min(width, Math.min(x, xnext)));
            float xb = Math.max(0, Math.min(width, Math.max(x, xnext)));
            var xaFloor = (float) Math.floor(xa);
            int xai = (int) xaFloor;
            var xbCeil = (float) Math.ceil(xb);
            int xbi = (int) xbCeil;
            // An edge crossing a whole row from x 2.2 to 2.6 has its midpoint 0.4 into cell 2, so
            // cell 2 gets 0.6·d and cell 3 gets 0.4·d.
            if (xbi <= xai + 1) {
                // The edge stays within one cell column: d is split by where its midpoint falls.
                float xmf = 0.5f * (xa + xb) - xaFloor;
                acc[row + xai] += d - d * xmf;
                acc[row + xai + 1] += d * xmf;
            } else {
                // The edge spans several columns: the end cells take triangular shares, the
                // cells between take equal slices.
                float s = 1f / (xb - xa);
                float xaf = xa - xaFloor;
                float a0 = 0.5f * s * (1 - xaf) * (1 - xaf);
                float xbf = xb - xbCeil + 1;
                float am = 0.5f * s * xbf * xbf;
                acc[row + xai] += d * a0;
                if (xbi == xai + 2) {
                    acc[row + xai + 1] += d * (1 - a0 - am);
                } else {
                    float a1 = s * (1.5f - xaf);
                    acc[row + xai + 1] += d * (a1 - a0);
                    for (int xi = xai + 2; xi < xbi - 1; xi++) acc[row + xi] += d * s;
                    float a2 = a1 + (xbi - xai - 3) * s;
                    acc[row + xbi - 1] += d * (1 - a2 - am);
                }
                acc[row + xbi] += d * am;
            }
            x = xnext;
        }
    }

    public void quad(float x0, float y0, float cx, float cy, float x1, float y1) {
        float devx = x0 - 2 * cx + x1, devy = y0 - 2 * cy + y1;
        float devsq = devx * devx + devy * devy;
        // devsq measures how far the curve bends away from its chord; below about 1/3 a single
        // straight edge is drawn.
        if (devsq < 0.333f) {
            line(x0, y0, x1, y1);
            return;
        }
        // The segment count grows with the fourth root of devsq: devsq 27 gives 1 + floor(sqrt(9))
        // = 4 segments.
        int n = 1 + (int) Math.floor(Math.sqrt(Math.sqrt(3 * devsq)));
        float px = x0, py = y0;
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n, u = 1 - t;
            float qx = u * u * x0 + 2 * u * t * cx + t * t * x1;
            float qy = u * u * y0 + 2 * u * t * cy + t * t * y1;
            line(px, py, qx, qy);
            px = qx;
            py = qy;
        }
    }

    public void cubic(float x0, float y0, float c1x, float c1y, float c2x, float c2y, float x1, float y1) {
        float d1x = x0 - 2 * c1x + c2x, d1y = y0 - 2 * c1y + c2y;
        float d2x = c1x - 2 * c2x + x1, d2y = c1y - 2 * c2y + y1;
        var dev = (float) Math.sqrt(Math.max(d1x * d1x + d1y * d1y, d2x * d2x + d2y * d2y));
        // The count is ceil(sqrt(7.5·dev)), kept between 1 and 64: dev 30 gives 15 segments.
        int n = Math.max(1, Math.min(64, (int) Math.ceil(Math.sqrt(7.5f * dev))));
        float px = x0, py = y0;
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n, u = 1 - t;
            float a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, e = t * t * t;
            // The last sample is the exact end point, so the flattened curve meets the next edge
            // without a rounding gap.
            float qx = (i == n) ? x1 : a * x0 + b * c1x + c * c2x + e * x1;
            float qy = (i == n) ? y1 : a * y0 + b * c1y + c * c2y + e * y1;
            line(px, py, qx, qy);
            px = qx;
            py = qy;
        }
    }

    public byte[] coverage() {
        var out = new byte[width * height];
        for (int y = 0; y < height; y++) {
            // The running sum restarts on each row, which works because line always writes an
            // edge's full area within its row.
            float sum = 0;
            for (int x = 0; x < width; x++) {
                sum += acc[y * stride + x];
                // abs lets either winding direction cover; sums beyond 1, such as overlapping
                // shapes of the same winding, saturate at 255.
                out[y * width + x] = (byte) Math.round(Math.min(1, Math.abs(sum)) * 255);
            }
        }
        return out;
    }
}
