/*
 * Turns filled outlines and stroked polylines into triangles with a per-vertex alpha, so the
 * interior is opaque and a one-pixel outer band fades to zero for analytic anti-aliasing. Fill
 * drops repeated points and cancels boundaries shared by touching contours. It then insets the
 * outline by half the feather and tries a monotone fast path for a single contour, falling back to
 * a scanbeam sweep that collects triangles in a Buffer before flushing them. Stroke maps points
 * through an affine matrix and turns every polyline vertex into one or more offset Pairs for caps
 * and joins. It then bridges consecutive pairs with strips. Nothing is kept between calls, and all
 * output reaches the caller's Sink as triangles.
 */
package dev.calbevel.armaweave.page;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Pure-Java polygon mesher: turns filled paths and stroked paths into triangles, with
 * 1px analytic anti-aliasing.
 *
 * <h2>Fill</h2>
 * Contours are inset by half a pixel, then either triangulated directly when a single contour is
 * monotone, or swept over scanbeams whose boundaries are every vertex Y plus every proper edge-edge
 * crossing, so active edges keep one left/right order across each beam. Every filled span of a beam
 * emits a body plus alpha-zero side fringes; horizontal fringes cover span changes between beams.
 *
 * <h2>Stroke</h2>
 * Each contour is walked as a sequence of (left, right) offset pairs; joins add one pair (miter) or
 * several (bevel, round), and strips between consecutive pairs carry the body and both fringes.
 * Caps and single points get their own geometry.
 */
final class VectorMesh {
    /**
     * Width in pixels of the alpha-zero fringe; fill insets by half of it, so the body edge and
     * the fringe's outer edge sit half a pixel either side of the true boundary.
     */
    static final double FEATHER = 1.0;

    private VectorMesh() {}

    /** A triangle sink: vertices are (x, y, alpha); fringe vertices carry alpha zero. */
    interface Sink {
        /**
         * Vertex alpha is one for solid coverage and zero at the outer edge of a fringe; the
         * emitters here do not normalise winding order.
         */
        void tri(float x0, float y0, float a0, float x1, float y1, float a1, float x2, float y2, float a2);

        /**
         * Splits along the diagonal from vertex 0 to vertex 2, so the four vertices must be given
         * in order around a convex quad for the two triangles to cover it.
         */
        default void quad(
            float x0,
            float y0,
            float a0,
            float x1,
            float y1,
            float a1,
            float x2,
            float y2,
            float a2,
            float x3,
            float y3,
            float a3
        ) {
            tri(x0, y0, a0, x1, y1, a1, x2, y2, a2);
            tri(x0, y0, a0, x2, y2, a2, x3, y3, a3);
        }
    }

    /**
     * All geometry is computed in double and narrowed to float only here, at the sink boundary.
     */
    private static void quad(Sink s, double x0, double y0, double a0, double x1, double y1, double a1,
                             double x2, double y2, double a2, double x3, double y3, double a3) {
        s.quad((float) x0, (float) y0, (float) a0, (float) x1, (float) y1, (float) a1,
               (float) x2, (float) y2, (float) a2, (float) x3, (float) y3, (float) a3);
    }

    // ---- fill ----

    /**
     * Triangulates a region given as contours in `outlineIn`, with `endsIn[i]` the exclusive vertex
     * index closing contour `i`, under the even-odd or non-zero rule chosen by `evenOdd`. The filled
     * body uses alpha one; the one-pixel fringes use alpha zero. Touching contours first have their
     * coincident boundary cancelled.
     */
    static void fill(float[] outlineIn, int[] endsIn, boolean evenOdd, Sink out) {
        // Copied because withoutRepeats rewrites ends in place and the caller's array must stay
        // unchanged.
        int[] ends = endsIn.clone();
        // Drop repeated vertices; ends is rewritten in place.
        float[] outline = withoutRepeats(outlineIn, ends);
        // Set once contours have been rebuilt by withoutShared; it forces the scanbeam path and
        // disables thinning even if only one loop is left.
        boolean sweep = false;
        // The cheap touching test runs first, because withoutShared hashes every vertex and splits
        // edges at every point that lies on them.
        if (ends.length > 1 && touching(outline, ends)) {
            Joined joined = withoutShared(outline, ends, evenOdd);
            if (joined != null) {
                outline = joined.pts;
                ends = joined.ends;
                sweep = true;
                // Every boundary cancelled out, for example two identical squares under even-odd,
                // so there is nothing to fill.
                if (ends.length == 0) return;
            }
        }
        // Per-vertex alpha starts at one; inset lowers it where thinning shortened the inset of a
        // vertex.
        double[] alpha = new double[outline.length / 2];
        Arrays.fill(alpha, 1);
        // Thinning runs only for a single contour that was not rebuilt, the only case the monotone
        // path can take.
        float[] p = inset(outline, ends, FEATHER / 2d, evenOdd, alpha, ends.length == 1 && !sweep);
        // The inset contour is tried first with its alphas; if insetting broke monotonicity, the
        // raw outline is tried with alpha one before falling back to the sweep.
        if (ends.length == 1 && !sweep
            && (monotone(p, ends[0], alpha, out) || monotone(outline, ends[0], null, out))) return;

        // The sweep writes into a Buffer and flushes to out only at the end.
        Buffer s = new Buffer();
        int total = p.length / 2;
        // Each non-horizontal edge is stored top-down with y0 < y1, and dir keeps its original
        // direction (+1 when it ran downward) for the non-zero winding count.
        double[] x0 = new double[total], y0 = new double[total], x1 = new double[total], y1 = new double[total];
        int[] dir = new int[total];
        int n = 0;
        int start = 0;
        for (int end : ends) {
            int count = end - start;
            // A contour with fewer than two vertices has no edge and adds nothing.
            if (count < 2) {
                start = end;
                continue;
            }
            for (int i = 0; i < count; i++) {
                // The modulo wraps the last vertex back to the first, closing the contour.
                int a = (start + i) * 2, b = (start + (i + 1) % count) * 2;
                double ax = p[a], ay = p[a + 1], bx = p[b], by = p[b + 1];
                if (ay == by) continue; // horizontal edges never cross a scan line
                boolean down = by > ay;
                x0[n] = down ? ax : bx;
                y0[n] = down ? ay : by;
                x1[n] = down ? bx : ax;
                y1[n] = down ? by : ay;
                dir[n++] = down ? 1 : -1;
            }
            start = end;
        }
        // Fewer than two sloped edges cannot bound a span.
        if (n < 2) return;
        // Boxed indices sorted by top y, so the crossing search below can stop early.
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // An effectively final alias is needed for use inside the lambda.
        double[] fy0 = y0;
        Arrays.sort(order, (a, b) -> Double.compare(fy0[a], fy0[b]));

        // Beam boundaries are every edge endpoint plus every proper crossing; the array has slack
        // for crossings and doubles when full.
        double[] ys = new double[n * 2 + 16];
        int ny = 0;
        for (int i = 0; i < n; i++) {
            ys[ny++] = y0[i];
            ys[ny++] = y1[i];
        }
        for (int oi = 0; oi < n; oi++) {
            int i = order[oi];
            // Inverse slope dx/dy; y1 > y0 holds for every stored edge, so the division is
            // defined.
            double ki = (x1[i] - x0[i]) / (y1[i] - y0[i]);
            for (int oj = oi + 1; oj < n; oj++) {
                int j = order[oj];
                if (y0[j] >= y1[i]) break; // sorted by y0; nothing later can reach i
                double kj = (x1[j] - x0[j]) / (y1[j] - y0[j]);
                if (Math.abs(ki - kj) < 1e-12) continue;
                // Solves x0i + (y - y0i)·ki = x0j + (y - y0j)·kj for y. For edge i from (0,0) to
                // (10,10) (ki = 1) and edge j from (10,0) to (0,10) (kj = -1): y = (10 - 0 + 0 -
                // 0) / 2 = 5.
                double y = (x0[j] - x0[i] + y0[i] * ki - y0[j] * kj) / (ki - kj);
                // Only crossings strictly inside both edges' y ranges are added; touches at
                // endpoints are already boundaries.
                if (y > Math.max(y0[i], y0[j]) + 1e-6 && y < Math.min(y1[i], y1[j]) - 1e-6) {
                    if (ny == ys.length) ys = Arrays.copyOf(ys, ny * 2);
                    ys[ny++] = y;
                }
            }
        }
        // Sorted, then near-duplicates within 1e-5 are merged in place; u is the count of distinct
        // boundaries.
        Arrays.sort(ys, 0, ny);
        int u = 0;
        for (int i = 0; i < ny; i++) if (u == 0 || ys[i] - ys[u - 1] > 1e-5) ys[u++] = ys[i];

        // Active edges are ordered by their x at each beam's center.
        List<double[]> prev = new ArrayList<>();
        // act and key are reused for every beam as an insertion-sorted list of active edges.
        int[] act = new int[n];
        double[] key = new double[n];
        // The loop also visits the last boundary, with no beam below it, so the final beam's spans
        // get their bottom fringes.
        for (int k = 0; k < u; k++) {
            List<double[]> cur = new ArrayList<>();
            // Beam between ys[k] and ys[k+1]; because every endpoint and crossing is a boundary,
            // no edge starts, ends or crosses another inside it.
            if (k + 1 < u) {
                double ya = ys[k], yb = ys[k + 1], ym = (ya + yb) / 2;
                int na = 0;
                for (int e = 0; e < n; e++) {
                    // An edge is active only if it spans the whole beam, give or take 1e-5.
                    if (y0[e] > ya + 1e-5 || y1[e] < yb - 1e-5) continue;
                    // x at the beam's midpoint gives a strict order, whereas edges may share an x
                    // at the beam's top or bottom.
                    double xm = x0[e] + (ym - y0[e]) * (x1[e] - x0[e]) / (y1[e] - y0[e]);
                    int at = na++; // insertion sort by x at the beam's center
                    while (at > 0 && key[at - 1] > xm) {
                        key[at] = key[at - 1];
                        act[at] = act[at - 1];
                        at--;
                    }
                    key[at] = xm;
                    act[at] = e;
                }
                // wind accumulates from left to right; left remembers the edge that opened the
                // current filled span.
                int wind = 0, left = -1;
                for (int i = 0; i < na; i++) {
                    boolean was = evenOdd ? (wind & 1) != 0 : wind != 0;
                    // Even-odd counts every edge as one so parity toggles, while non-zero adds the
                    // edge direction. Two nested squares both wound the same way give 1,2,1,0
                    // under non-zero, one span, but 1,2,3,4 under even-odd, two spans around the
                    // hole.
                    wind += evenOdd ? 1 : dir[act[i]];
                    boolean now = evenOdd ? (wind & 1) != 0 : wind != 0;
                    if (!was && now) left = act[i];
                    else if (was && !now) {
                        int r = act[i];
                        // The span's four corners are the left and right edges evaluated at the
                        // beam's top and bottom.
                        double la = at(x0, y0, x1, y1, left, ya), lb = at(x0, y0, x1, y1, left, yb);
                        double ra = at(x0, y0, x1, y1, r, ya), rb = at(x0, y0, x1, y1, r, yb);
                        // Skipped when narrower than .001 at both ends, such as a span pinched to
                        // a point by a crossing.
                        if (ra - la < .001 && rb - lb < .001) continue; // empty span
                        quad(s, la, ya, 1, ra, ya, 1, rb, yb, 1, lb, yb, 1); // body for alpha-one
                        // The left fringe is pushed toward -x and the right toward +x, since both
                        // edges run downward.
                        side(s, la, ya, lb, yb, -1); // outside fringes on both sides
                        side(s, ra, ya, rb, yb, 1);
                        // Stored as top extent (la, ra) and bottom extent (lb, rb), for the
                        // horizontal fringes at the next boundary.
                        cur.add(new double[] { la, ra, lb, rb });
                    }
                }
                // Compares the previous beam's bottom spans with this beam's top spans at their
                // shared boundary.
                level(s, ys[k], prev, cur, true);
            } else level(s, ys[k], prev, cur, true);
            prev = cur;
        }
        s.flush(out);
    }

    /** Drops immediate repeated vertices, including a closing duplicate of the first. */
    private static float[] withoutRepeats(float[] p, int[] ends) {
        // The result is never longer than the input; at counts floats written.
        float[] q = new float[p.length];
        int at = 0, start = 0;
        for (int k = 0; k < ends.length; k++) {
            // first marks where this contour starts in q, so repeats are never compared across
            // contours.
            int first = at;
            for (int i = start; i < ends[k]; i++) {
                // A vertex within 1e-6 of the last kept vertex of the same contour is dropped.
                if (
                    at > first
                    && Math.abs(p[i * 2] - q[at - 2]) < 1e-6
                    && Math.abs(p[i * 2 + 1] - q[at - 1]) < 1e-6
                ) continue;
                q[at++] = p[i * 2];
                q[at++] = p[i * 2 + 1];
            }
            // A closing duplicate of the first vertex is removed only while at least two vertices
            // remain.
            if (
                at - first > 2
                && Math.abs(q[first] - q[at - 2]) < 1e-6
                && Math.abs(q[first + 1] - q[at - 1]) < 1e-6
            ) at -= 2;
            start = ends[k];
            // ends becomes the new exclusive vertex index into q. Example: (0,0),(0,0),(1,0),(0,0)
            // keeps (0,0),(1,0),(0,0) and then drops the closing copy, leaving two vertices.
            ends[k] = at / 2;
        }
        return Arrays.copyOf(q, at);
    }

    /**
     * Rebuilt contours: flat x,y points and exclusive end indices in vertices.
     */
    private record Joined(float[] pts, int[] ends) {}

    /** Splits edges at vertices lying on them, cancels opposite (or, for even-odd, equal) coincident
     *  edges and re-links the rest into loops; null means nothing was cancelled. */
    private static Joined withoutShared(float[] p, int[] ends, boolean evenOdd) {
        int total = p.length / 2, cn = ends.length;
        HashMap<Long, Integer> ids = new HashMap<>();
        int[] pid = new int[total];
        double[] cx = new double[total], cy = new double[total];
        int np = 0;
        for (int i = 0; i < total; i++) {
            // Coordinates are rounded to thousandths, x in the high 32 bits and y masked into the
            // low 32 so a negative y cannot flip x bits. Equal keys share one point id with the
            // first-seen coordinates, so (1.0004, 2) and (1.0001, 2) both become x = 1000.
            long key = (Math.round(p[i * 2] * 1e3) << 32) ^ (Math.round(p[i * 2 + 1] * 1e3) & 0xFFFFFFFFL);
            Integer id = ids.get(key);
            if (id == null) {
                id = np;
                cx[np] = p[i * 2];
                cy[np] = p[i * 2 + 1];
                ids.put(key, np++);
            }
            pid[i] = id;
        }
        // Contour bounding boxes let the on-edge search skip contours far from an edge.
        double[][] box = new double[cn][];
        int[] first = new int[cn];
        for (int k = 0, start = 0; k < cn; k++) {
            double[] b = { 1e30, 1e30, -1e30, -1e30 };
            for (int i = start; i < ends[k]; i++) {
                b[0] = Math.min(b[0], p[i * 2]);
                b[1] = Math.min(b[1], p[i * 2 + 1]);
                b[2] = Math.max(b[2], p[i * 2]);
                b[3] = Math.max(b[3], p[i * 2 + 1]);
            }
            box[k] = b;
            first[k] = start;
            start = ends[k];
        }

        // Segment arrays start at twice the vertex count and double whenever they fill.
        int[] from = new int[total * 2], to = new int[total * 2];
        int segs = 0;
        boolean cut = false;
        for (int k = 0; k < cn; k++) {
            int n = ends[k] - first[k];
            for (int i = 0; i < n; i++) {
                int ia = first[k] + i, ib = first[k] + (i + 1) % n;
                int a = pid[ia], b = pid[ib];
                // Edges whose ends merged into one point are dropped.
                if (a == b) continue;
                double ax = cx[a], ay = cy[a], bx = cx[b], by = cy[b];
                double dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
                ArrayList<double[]> on = null;
                // Collects points of any contour, including this one, that lie strictly inside
                // edge a→b within .001.
                for (int o1 = 0; o1 < cn; o1++) {
                    if (
                        box[o1][0] > Math.max(ax, bx) + .001
                        || box[o1][2] < Math.min(ax, bx) - .001
                        || box[o1][1] > Math.max(ay, by) + .001
                        || box[o1][3] < Math.min(ay, by) - .001
                    ) continue;
                    for (int j = first[o1]; j < ends[o1]; j++) {
                        int c = pid[j];
                        if (c == a || c == b) continue;
                        // t is the projection parameter along a→b; endpoints (t at 0 or 1) are
                        // excluded.
                        double t = ((cx[c] - ax) * dx + (cy[c] - ay) * dy) / l2;
                        if (t <= 0 || t >= 1 || Math.hypot(ax + t * dx - cx[c], ay + t * dy - cy[c]) > .001) continue;
                        if (on == null) on = new ArrayList<>();
                        on.add(new double[] { t, c });
                    }
                }
                // Sorting by t splits the edge in order a, c1, c2, …, b.
                if (on != null) on.sort((u, v) -> Double.compare(u[0], v[0]));
                int prev = a;
                if (on != null) for (double[] q : on) {
                    int c = (int)q[1];
                    // The same point can be found through several contours, so consecutive repeats
                    // are skipped.
                    if (c == prev) continue;
                    if (segs == from.length) {
                        from = Arrays.copyOf(from, segs * 2);
                        to = Arrays.copyOf(to, segs * 2);
                    }
                    from[segs] = prev;
                    to[segs++] = c;
                    prev = c;
                    cut = true;
                }
                if (segs == from.length) {
                    from = Arrays.copyOf(from, segs * 2);
                    to = Arrays.copyOf(to, segs * 2);
                }
                from[segs] = prev;
                to[segs++] = b;
            }
        }

        boolean[] dead = new boolean[segs];
        HashMap<Long, ArrayDeque<Integer>> pending = new HashMap<>();
        boolean cancelled = false;
        // Each segment looks for a pending reverse twin b→a (or, for even-odd, a same-direction
        // twin); a matched pair is marked dead. Two squares sharing a side give p→q in one and q→p
        // in the other, so both go and the squares merge into one loop.
        for (int e = 0; e < segs; e++) {
            ArrayDeque<Integer> rev = pending.get(((long)to[e] << 32) | from[e]);
            ArrayDeque<Integer> same = pending.get(((long)from[e] << 32) | to[e]);
            ArrayDeque<Integer> mate = rev != null && !rev.isEmpty() ? rev
                  : evenOdd && same != null && !same.isEmpty() ? same : null;
            if (mate != null) {
                dead[mate.pop()] = dead[e] = true;
                cancelled = true;
            } else pending.computeIfAbsent(((long)from[e] << 32) | to[e], x -> new ArrayDeque<>()).push(e);
        }
        // Nothing cancelled: null tells fill to keep the original contours.
        if (!cancelled) return null;

        // Per-point adjacency lists: half-edge 2e walks segment e forward and 2e+1 backward, the
        // latter only for even-odd where direction does not matter. Building in reverse leaves
        // each list in ascending segment order.
        int[] head = new int[np];
        int[] link = new int[segs * 2];
        Arrays.fill(head, -1);
        for (int e = segs - 1; e >= 0; e--) {
            if (dead[e]) continue;
            if (evenOdd) {
                link[2 * e + 1] = head[to[e]];
                head[to[e]] = 2 * e + 1;
            }
            link[2 * e] = head[from[e]];
            head[from[e]] = 2 * e;
        }
        boolean[] used = new boolean[segs];
        float[] out = new float[total * 4 + 16];
        int[] outEnds = new int[segs + 1];
        int at = 0, loops = 0;
        // Each walk starts at an unused live segment and follows outgoing half-edges until it
        // returns to its starting point.
        for (int e = 0; e < segs; e++) {
            if (dead[e] || used[e]) continue;
            int mark = at;
            int g = 2 * e, begin = from[e];
            boolean closed = false;
            for (;;) {
                // The low bit of g picks the direction of traversal, the rest the segment.
                int seg = g >> 1;
                int here = (g & 1) == 0 ? from[seg] : to[seg];
                int there = (g & 1) == 0 ? to[seg] : from[seg];
                used[seg] = true;
                if (at * 2 + 2 > out.length) out = Arrays.copyOf(out, out.length * 2);
                out[at * 2] = (float)cx[here];
                out[at * 2 + 1] = (float)cy[here];
                at++;
                if (there == begin) {
                    closed = true;
                    break;
                }
                int nx = head[there];
                while (nx >= 0 && used[nx >> 1]) nx = link[nx];
                head[there] = nx;
                if (nx < 0) break;
                g = nx;
            }
            // Only closed walks with at least three points become loops; others are rolled back by
            // resetting at.
            if (closed && at - mark >= 3) outEnds[loops++] = at;
            else at = mark;
        }
        return new Joined(Arrays.copyOf(out, at * 2), Arrays.copyOf(outEnds, loops));
    }

    /**
     * A growable triangle store, nine floats per triangle (x, y, alpha for each vertex), that lets
     * the monotone path check its output before any of it reaches the caller.
     */
    private static final class Buffer implements Sink {
        float[] v = new float[9 * 1024];
        int count;

        @Override
        public void tri(float x0, float y0, float a0, float x1, float y1, float a1, float x2, float y2, float a2) {
            // Capacity doubles when the next triangle would not fit.
            if (count * 9 + 9 > v.length) v = Arrays.copyOf(v, v.length * 2);
            int o = count++ * 9;
            v[o] = x0;
            v[o + 1] = y0;
            v[o + 2] = a0;
            v[o + 3] = x1;
            v[o + 4] = y1;
            v[o + 5] = a1;
            v[o + 6] = x2;
            v[o + 7] = y2;
            v[o + 8] = a2;
        }

        /**
         * Sum of unsigned triangle areas from the cross product, compared by monotone against the
         * polygon's shoelace area.
         */
        double area() {
            double sum = 0;
            for (int i = 0; i < count; i++) {
                int o = i * 9;
                sum += Math.abs((v[o + 3] - v[o]) * (v[o + 7] - v[o + 1]) - (v[o + 6] - v[o]) * (v[o + 4] - v[o + 1])) / 2f;
            }
            return sum;
        }

        void flush(Sink to) {
            for (int i = 0; i < count; i++) {
                int o = i * 9;
                to.tri(v[o], v[o + 1], v[o + 2], v[o + 3], v[o + 4], v[o + 5], v[o + 6], v[o + 7], v[o + 8]);
            }
        }
    }

    /** Triangulates a contour that is monotone in X or Y and adds its outward rim; false if the
     *  contour is not monotone along either axis. */
    private static boolean monotone(float[] p, int n, double[] alpha, Sink s) {
        // Fewer than three vertices enclose no area.
        if (n < 3) return false;
        double[] x = new double[n], y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = p[i * 2];
            y[i] = p[i * 2 + 1];
        }
        // x-monotone is tried first; the y attempt passes coordinates swapped, and the swap flag
        // restores x,y order on output.
        return monotone(x, y, n, false, alpha, s) || monotone(y, x, n, true, alpha, s);
    }

    private static boolean monotone(double[] u, double[] v, int n, boolean swap, double[] alpha, Sink s) {
        // Extreme vertices along u; on ties the first index wins.
        int lo = 0, hi = 0;
        for (int i = 1; i < n; i++) {
            if (u[i] < u[lo]) lo = i;
            if (u[i] > u[hi]) hi = i;
        }
        // No extent along u means a degenerate sliver.
        if (u[hi] - u[lo] < 1e-9) return false;
        // The two chains from lo to hi, forward and backward around the contour; either is null if
        // u ever falls.
        int[] a = chain(u, n, lo, hi, 1), b = chain(u, n, lo, hi, -1);
        if (a == null || b == null) return false;
        // Both chains must lie consistently on one side of each other; that side picks the upper chain.
        int side = 0;
        // Each interior vertex of one chain is compared with the other chain interpolated at the
        // same u; all non-zero differences must share one sign. The second pass negates its
        // difference so both passes measure a against b.
        for (int pass = 0; pass < 2; pass++) {
            int[] c = pass == 0 ? a : b, d = pass == 0 ? b : a;
            for (int i = 1, j = 0; i + 1 < c.length; i++) {
                double ux = u[c[i]];
                while (j + 1 < d.length - 1 && u[d[j + 1]] <= ux) j++;
                double u0 = u[d[j]], u1 = u[d[j + 1]];
                // A step in d with equal u uses its first vertex's v.
                double dv = u1 - u0 < 1e-12 ? v[d[j]] : v[d[j]] + (ux - u0) / (u1 - u0) * (v[d[j + 1]] - v[d[j]]);
                double diff = (v[c[i]] - dv) * (pass == 0 ? 1 : -1);
                if (Math.abs(diff) < 1e-9) continue;
                int sg = diff > 0 ? 1 : -1;
                if (side == 0) side = sg;
                else if (side != sg) return false;
            }
        }
        // Every interior vertex lies on the other chain, so there is no side and no area.
        if (side == 0) return false;
        // side > 0 means chain a lies above chain b in v.
        int[] hiChain = side > 0 ? a : b, loChain = side > 0 ? b : a;
        // lo and hi appear in both chains, hence the minus two; this equals n.
        int total = a.length + b.length - 2;
        int[] order = new int[total];
        boolean[] upper = new boolean[total];
        int i = 0, j = 0, m = 0;
        // Chains are merged in u order; lo and hi are marked upper.
        order[m] = lo;
        upper[m++] = true;
        for (i = 1, j = 1; i < hiChain.length - 1 || j < loChain.length - 1;) {
            // On equal u the upper chain is taken first.
            boolean takeHi = j >= loChain.length - 1
                || i < hiChain.length - 1 && u[hiChain[i]] <= u[loChain[j]];
            if (takeHi) {
                order[m] = hiChain[i++];
                upper[m++] = true;
            } else {
                order[m] = loChain[j++];
                upper[m++] = false;
            }
        }
        order[m] = hi;
        upper[m++] = true;

        double[] ou = new double[m], ov = new double[m], oa = new double[m];
        for (i = 0; i < m; i++) {
            ou[i] = u[order[i]];
            ov[i] = v[order[i]];
            // A null alpha means the raw outline, drawn fully opaque.
            oa[i] = alpha == null ? 1 : alpha[order[i]];
        }
        Buffer buf = new Buffer();
        // Triangles go to a local Buffer so nothing reaches s unless the checks pass.
        if (!triangulate(ou, ov, oa, upper, m, swap, buf)) return false;

        // Twice the signed shoelace area in original x,y order; its sign gives the orientation
        // used for the rim.
        double area = 0;
        for (i = 0; i < n; i++) {
            int j2 = (i + 1) % n;
            double[] px = swap ? v : u, py = swap ? u : v;
            area += px[i] * py[j2] - px[j2] * py[i];
        }
        // The triangles must cover exactly the contour's area.
        if (Math.abs(buf.area() - Math.abs(area) / 2) > 1e-4 * Math.max(1, Math.abs(area) / 2)) return false;
        buf.flush(s);
        // The rim is offset away from the interior using the orientation sign.
        rim(swap ? v : u, swap ? u : v, alpha, n, area > 0 ? 1 : -1, s);
        return true;
    }

    /**
     * Walks from lo to hi stepping dir (+1 forward, -1 backward) modulo n and returns the indices,
     * both ends included, or null if u drops by over 1e-9. Example: n = 4, lo = 0, hi = 2, dir =
     * -1 gives 0, 3, 2.
     */
    private static int[] chain(double[] u, int n, int lo, int hi, int dir) {
        int len = 1;
        for (int i = lo; i != hi; i = (i + dir + n) % n) {
            int nx = (i + dir + n) % n;
            if (u[nx] < u[i] - 1e-9) return null; // not monotone along this axis
            len++;
        }
        int[] out = new int[len];
        for (int i = lo, k = 0; k < len; i = (i + dir + n) % n, k++) out[k] = i;
        return out;
    }

    /** Stack-based triangulation of a monotone polygon whose vertices are sorted along u. */
    private static boolean triangulate(
        double[] u,
        double[] v,
        double[] al,
        boolean[] upper,
        int m,
        boolean swap,
        Sink s
    ) {
        // The stack holds vertices not yet fully triangulated; it always ends with the previous
        // vertex j - 1.
        int[] st = new int[m];
        int top = 0;
        st[top++] = 0;
        st[top++] = 1;
        for (int j = 2; j < m; j++) {
            boolean last = j == m - 1;
            // A vertex on the other chain from the stack sees every stacked vertex, so it fans to
            // each consecutive pair; the last vertex closes all that remain.
            if (last || upper[j] != upper[st[top - 1]]) {
                for (int k = top - 1; k > 0; k--) emit(s, u, v, al, j, st[k], st[k - 1], swap);
                if (last) return true;
                // The new stack is the previous vertex and j, which is why st[0] is j - 1.
                st[0] = j - 1;
                st[1] = j;
                top = 2;
            } else {
                // Same chain: pop and emit while the triangle (j, p, b) is convex for this chain,
                // judged by the cross-product sign.
                top--;
                int p = st[top];
                while (top > 0) {
                    int b = st[top - 1];
                    double cr = (u[p] - u[b]) * (v[j] - v[p]) - (v[p] - v[b]) * (u[j] - u[p]);
                    if (upper[j] ? cr < -1e-12 : cr > 1e-12) {
                        emit(s, u, v, al, j, p, b, swap);
                        top--;
                        p = st[top];
                    } else break;
                }
                // The last vertex that could not be cut off goes back with j on top of it.
                st[top++] = p;
                st[top++] = j;
            }
        }
        return true;
    }

    private static void emit(Sink s, double[] u, double[] v, double[] al, int a, int b, int c, boolean swap) {
        // With swap the stored (u, v) are y,x, so writing v first restores x,y.
        if (swap) s.tri(
            (float)v[a],
            (float)u[a],
            (float)al[a],
            (float)v[b],
            (float)u[b],
            (float)al[b],
            (float)v[c],
            (float)u[c],
            (float)al[c]
        );
        else s.tri(
            (float)u[a],
            (float)v[a],
            (float)al[a],
            (float)u[b],
            (float)v[b],
            (float)al[b],
            (float)u[c],
            (float)v[c],
            (float)al[c]
        );
    }

    /** Writes an alpha-zero perimeter offset outward by FEATHER, mitering corners. */
    private static void rim(double[] px, double[] py, double[] al, int n, int sign, Sink s) {
        // Outer corners of the fringe, one per vertex.
        double[] rx = new double[n], ry = new double[n];
        for (int i = 0; i < n; i++) {
            int a = (i + n - 1) % n, c = (i + 1) % n;
            double ax = px[i] - px[a], ay = py[i] - py[a], bx = px[c] - px[i], by = py[c] - py[i];
            double la = Math.hypot(ax, ay), lb = Math.hypot(bx, by);
            // Next to a zero-length edge the corner stays on the vertex, giving a zero-width
            // fringe there.
            if (la < 1e-6 || lb < 1e-6) {
                rx[i] = px[i];
                ry[i] = py[i];
                continue;
            }
            // Unit normals of the incoming and outgoing edges, pointed outward by the orientation
            // sign.
            double n1x = ay / la * sign, n1y = -ax / la * sign, n2x = by / lb * sign, n2y = -bx / lb * sign;
            // Scaling n1 + n2 by 1/(1 + cos) makes the offset project to exactly FEATHER on both
            // normals; a right angle (cos 0) gives offset n1 + n2 of length √2. The .25 clamp
            // stops very sharp corners from shooting out.
            double k = 1 / Math.max(1 + n1x * n2x + n1y * n2y, 0.25);
            rx[i] = px[i] + (n1x + n2x) * k * FEATHER;
            ry[i] = py[i] + (n1y + n2y) * k * FEATHER;
        }
        // One quad per edge: the inner side carries the vertex alphas and the outer side zero.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            quad(
                s,
                px[i],
                py[i],
                al == null ? 1 : al[i],
                px[j],
                py[j],
                al == null ? 1 : al[j],
                rx[j],
                ry[j],
                0,
                rx[i],
                ry[i],
                0
            );
        }
    }

    /** Pulls fill geometry to the center of the one-pixel fringe it will paint. */
    private static float[] inset(float[] p, int[] ends, double d, boolean evenOdd, double[] alpha,
            boolean thinning) {
        // Contours that cannot be moved keep their original coordinates here, and their alpha
        // stays one.
        float[] out = p.clone();
        int[] dirs = new int[ends.length];
        for (int k = 0, start = 0; k < ends.length; k++) {
            int n = ends[k] - start;
            // 0 leaves a contour alone, 1 insets it and -1 outsets it; a lone contour is always
            // inset, several contours are probed to see which side is filled.
            dirs[k] = n < 3 ? 0 : ends.length == 1 ? 1 : side(p, ends, evenOdd, start, n);
            start = ends[k];
        }
        // Per-vertex inset distance, d everywhere unless thin lowers it.
        double[] dd = new double[p.length / 2];
        Arrays.fill(dd, d);
        if (thinning) thin(p, ends, dirs, evenOdd, d, dd); // limit the inset where opposite faces are close

        for (int k = 0, start = 0; k < ends.length; k++) {
            int n = ends[k] - start;
            if (n >= 3 && insetContour(p, out, start, n, dd, dirs[k])) {
                // Alpha follows the inset actually applied: with FEATHER 1, dd 0.5 gives alpha 1
                // and dd 0.25 gives 0.5.
                for (int i = start; i < ends[k]; i++) alpha[i] = Math.min(1, 2 * dd[i] / FEATHER);
            }
            start = ends[k];
        }
        return out;
    }

    /** Lowers the per-vertex inset dd where a boundary lies closer than 2 * d along the vertex's
     *  inset direction, so opposite faces do not cross. Edges are bucketed by Y band for the search. */
    private static void thin(float[] p, int[] ends, int[] dirs, boolean evenOdd, double d, double[] dd) {
        int total = p.length / 2;
        double lim = 2 * d;
        double minY = 1e30, maxY = -1e30;
        for (int i = 0; i < total; i++) {
            minY = Math.min(minY, p[i * 2 + 1]);
            maxY = Math.max(maxY, p[i * 2 + 1]);
        }
        // Bands are at least 4 units tall and there are at most about 4097 of them.
        double band = Math.max(4, (maxY - minY) / 4096);
        int bands = (int)((maxY - minY) / band) + 1;
        // After the prefix sum, edges overlapping band b sit at list[count[b]] up to
        // list[count[b+1]] (exclusive).
        int[] count = new int[bands + 1]; // CSR edge lists keyed by overlapped Y band
        int[] next = new int[total];
        for (int k = 0, start = 0, end; k < ends.length; k++, start = end) {
            end = ends[k];
            // next[i] is the following vertex in i's contour, wrapping at the contour end.
            for (int i = start; i < end; i++) next[i] = i + 1 < end ? i + 1 : start;
        }
        int[] lo = new int[total], hi = new int[total];
        ArrayList<Integer> wide = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            double ya = p[i * 2 + 1], yb = p[next[i] * 2 + 1];
            lo[i] = (int)((Math.min(ya, yb) - minY) / band);
            hi[i] = (int)((Math.max(ya, yb) - minY) / band);
            // Edges spanning over 64 bands go to a list checked against every vertex rather than
            // being copied into each band.
            if (hi[i] - lo[i] > 64) wide.add(i);
            else for (int b = lo[i]; b <= hi[i]; b++) count[b + 1]++;
        }
        for (int b = 0; b < bands; b++) count[b + 1] += count[b];
        int[] list = new int[count[bands]];
        // Per-band write cursors, starting at each band's offset.
        int[] fillAt = Arrays.copyOf(count, bands);
        for (int i = 0; i < total; i++) {
            if (hi[i] - lo[i] > 64) continue;
            for (int b = lo[i]; b <= hi[i]; b++) list[fillAt[b]++] = i;
        }
        for (int k = 0, start = 0, end; k < ends.length; k++, start = end) {
            end = ends[k];
            int n = end - start;
            if (n < 3 || dirs[k] == 0) continue;
            double area = 0;
            for (int i = 0; i < n; i++) {
                int a = (start + i) * 2, b = (start + (i + 1) % n) * 2;
                area += (double)p[a] * p[b + 1] - (double)p[b] * p[a + 1];
            }
            // Orientation sign, so the bisector below matches insetContour's movement.
            double sign = area > 0 ? 1 : -1;
            for (int i = 0; i < n; i++) {
                int v = start + i, s = start + (i + n - 1) % n, nx = start + (i + 1) % n;
                double ax = p[v * 2] - p[s * 2], ay = p[v * 2 + 1] - p[s * 2 + 1];
                double bx = p[nx * 2] - p[v * 2], by = p[nx * 2 + 1] - p[v * 2 + 1];
                double la = Math.hypot(ax, ay), lb = Math.hypot(bx, by);
                if (la < 1e-6 || lb < 1e-6) continue;
                // n1 + n2 with the same normals as insetContour; multiplied by dirs it points the
                // way the vertex will move.
                double ux = -ay / la * sign - by / lb * sign, uy = ax / la * sign + bx / lb * sign;
                double ul = Math.hypot(ux, uy);
                if (ul < 1e-6) continue; // hairpin: the bisector is undefined
                ux = ux / ul * dirs[k];
                uy = uy / ul * dirs[k];
                double vx = p[v * 2], vy = p[v * 2 + 1];
                double best = 1e30;
                // Only bands within lim of the vertex's y can hold a nearer boundary.
                int b0 = (int)((vy - lim - minY) / band), b1 = (int)((vy + lim - minY) / band);
                for (int b = Math.max(0, b0); b <= Math.min(bands - 1, b1); b++)
                    for (int q = count[b]; q < count[b + 1]; q++) best = Math.min(best,
                        across(p, ends, next, evenOdd, v, list[q], ux, uy, lim, best));
                for (int e : wide) best = Math.min(best, across(p, ends, next, evenOdd, v, e, ux, uy, lim, best));
                // How far a corner vertex moves per unit inset: sqrt(2 + 2c) / max(1 + c, .25), c = cos(turn)
                double cosT = (ax * bx + ay * by) / (la * lb);
                // Right angle (cos 0): √2 / 1 ≈ 1.41; straight (cos 1): 2 / 2 = 1.
                double reachOf = Math.sqrt(2 + 2 * cosT) / Math.max(1 + cosT, 0.25);
                // Capped at 0.49 of the nearest distance per unit of reach, so two faces moving
                // toward each other stop short of meeting. Example: a face 0.6 away on a straight
                // edge gives min(0.5, 0.294).
                if (best < 1e29) dd[v] = Math.min(dd[v], .49 * best / Math.max(1, reachOf));
            }
        }
    }

    /** Does any vertex of one contour lie on an edge of another contour? */
    private static boolean touching(float[] p, int[] ends) {
        // Contours' bounding boxes, used to skip pairs that cannot touch.
        int c = ends.length;
        float[][] box = new float[c][4];
        for (int k = 0, s = 0; k < c; k++) {
            float[] b = { 1e30f, 1e30f, -1e30f, -1e30f };
            for (int i = s; i < ends[k]; i++) {
                b[0] = Math.min(b[0], p[i * 2]);
                b[1] = Math.min(b[1], p[i * 2 + 1]);
                b[2] = Math.max(b[2], p[i * 2]);
                b[3] = Math.max(b[3], p[i * 2 + 1]);
            }
            box[k] = b;
            s = ends[k];
        }
        // Outer loop is the vertex (point-sized near test), inner loop the other contour's edges.
        for (int j = 0, sj = 0; j < c; sj = ends[j++]) {
            for (int k = 0, sk = 0; k < c; sk = ends[k++]) {
                if (k == j || box[j][0] > box[k][2] + .001 || box[j][2] < box[k][0] - .001
                    || box[j][1] > box[k][3] + .001 || box[j][3] < box[k][1] - .001) continue;
                for (int i = sj; i < ends[j]; i++)
                for (int e = sk; e < ends[k]; e++) {
                    // Wraps the last vertex of contour k back to its first to close the edge list.
                    int a = e * 2, b = (e + 1 < ends[k] ? e + 1 : sk) * 2;
                    if (onSegment(p[i * 2], p[i * 2 + 1], p[a], p[a + 1], p[b], p[b + 1])) return true;
                }
            }
        }
        return false;
    }

    /**
     * Clamps the projection to the segment (a zero-length segment uses a) and tests distance under
     * .001, so endpoints count as on the segment.
     */
    private static boolean onSegment(double x, double y, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
        double t = l2 < 1e-12 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / l2));
        return Math.hypot(ax + t * dx - x, ay + t * dy - y) < .001;
    }

    private static double across(
        float[] p,
        int[] ends,
        int[] next,
        boolean evenOdd,
        int v,
        int e,
        double ux,
        double uy,
        double lim,
        double best
    ) {
        // e is the edge start and f the next vertex of its contour.
        int f = next[e];
        // Edges meeting at v would always read as distance zero, so they are ignored.
        if (e == v || f == v) return 1e30;
        double vx = p[v * 2], vy = p[v * 2 + 1];
        double ex = p[e * 2], ey = p[e * 2 + 1], fx = p[f * 2] - ex, fy = p[f * 2 + 1] - ey;
        double l2 = fx * fx + fy * fy;
        // t is clamped so the nearest point lies on the edge.
        double t = l2 < 1e-18 ? 0 : Math.max(0, Math.min(1, ((vx - ex) * fx + (vy - ey) * fy) / l2));
        double dx = ex + t * fx - vx, dy = ey + t * fy - vy, dist = Math.hypot(dx, dy);
        // Rejects anything no closer than best or lim, or within 1e-6 of v itself.
        if (dist >= best || dist >= lim || dist < 1e-6) return 1e30;
        if ((dx * ux + dy * uy) / dist < .5) return 1e30; // not along the inset direction
        // Only a real boundary counts: the fill must differ on the two sides of the near point.
        double cx = vx + dx, cy = vy + dy;
        // Probes .02 short of and past the near point along the direction from v.
        double gx = dx / dist * .02, gy = dy / dist * .02;
        return filled(p, ends, evenOdd, cx - gx, cy - gy) != filled(p, ends, evenOdd, cx + gx, cy + gy)
            ? dist : 1e30;
    }

    /** Which side of a contour is filled: 1 just inside its own orientation, -1 just outside, 0 when
     *  probing its longest edges cannot tell. */
    private static int side(float[] p, int[] ends, boolean evenOdd, int start, int n) {
        // Shoelace area for orientation and each edge's length for choosing probes.
        double area = 0;
        double[] len = new double[n];
        for (int i = 0; i < n; i++) {
            int a = (start + i) * 2, b = (start + (i + 1) % n) * 2;
            area += (double)p[a] * p[b + 1] - (double)p[b] * p[a + 1];
            len[i] = Math.hypot(p[b] - p[a], p[b + 1] - p[a + 1]);
        }
        double sign = area > 0 ? 1 : -1;
        boolean[] tried = new boolean[n];
        // Up to 16 edges are tried, longest first.
        for (int round = 0; round < 16 && round < n; round++) {
            int best = -1;
            for (int i = 0; i < n; i++)
                if (!tried[i] && (best < 0 || len[i] > len[best])) best = i;
            tried[best] = true;
            // All remaining edges are shorter, so none is long enough to probe.
            if (len[best] < .001) break;
            int a = (start + best) * 2, b = (start + (best + 1) % n) * 2;
            double dx = p[b] - p[a], dy = p[b + 1] - p[a + 1];
            // Interior normal for this orientation, the same one insetContour moves along for dir
            // 1.
            double nx = -dy / len[best] * sign, ny = dx / len[best] * sign; // toward the contour's interior
            double mx = (p[a] + p[b]) / 2f, my = (p[a + 1] + p[b + 1]) / 2f;
            double e = .02; // probe distance from the edge
            boolean in = filled(p, ends, evenOdd, mx + nx * e, my + ny * e);
            boolean outside = filled(p, ends, evenOdd, mx - nx * e, my - ny * e);
            // The first edge with differing fill on its two sides decides.
            if (in != outside) return in ? 1 : -1;
        }
        return 0;
    }

    /**
     * Casts a ray toward +x and counts crossings; the half-open (ay <= y) test counts a vertex on
     * the ray once. Each crossing adds the edge direction, so a point inside one square gets wind
     * ±1.
     */
    private static boolean filled(float[] p, int[] ends, boolean evenOdd, double x, double y) {
        int wind = 0;
        int start = 0;
        for (int end : ends) {
            int n = end - start;
            for (int i = 0; i < n; i++) {
                int a = (start + i) * 2, b = (start + (i + 1) % n) * 2;
                double ay = p[a + 1], by = p[b + 1];
                if ((ay <= y) != (by <= y) && p[a] + (y - ay) / (by - ay) * (p[b] - p[a]) > x)
                    wind += by > ay ? 1 : -1;
            }
            start = end;
        }
        return evenOdd ? (wind & 1) != 0 : wind != 0;
    }

    /** Offsets one contour along its corner bisectors by dd, inward for dir > 0 and outward for
     *  dir < 0; false if the result would flip or change its area the wrong way. */
    private static boolean insetContour(float[] p, float[] out, int start, int n, double[] dd, int dir) {
        // Direction 0 means the fill side was unknown, so the contour stays as is.
        if (dir == 0) return false;
        double area = 0;
        for (int i = 0; i < n; i++) {
            int a = (start + i) * 2, b = (start + (i + 1) % n) * 2;
            area += (double)p[a] * p[b + 1] - (double)p[b] * p[a + 1];
        }
        // A zero-area contour has no orientation to offset by.
        if (Math.abs(area) < 1e-9) return false;
        double sign = area > 0 ? 1 : -1;
        double[] np = new double[n * 2];
        for (int i = 0; i < n; i++) {
            int a = (start + (i + n - 1) % n) * 2, b = (start + i) * 2, c = (start + (i + 1) % n) * 2;
            double ax = p[b] - p[a], ay = p[b + 1] - p[a + 1], bx = p[c] - p[b], by = p[c + 1] - p[b + 1];
            double la = Math.hypot(ax, ay), lb = Math.hypot(bx, by);
            // A vertex next to a zero-length edge is not moved.
            if (la < 1e-6 || lb < 1e-6) {
                np[i * 2] = p[b];
                np[i * 2 + 1] = p[b + 1];
                continue;
            }
            // Inward normals for this orientation, the negation of rim's outward ones.
            double n1x = -ay / la * sign, n1y = ax / la * sign;
            double n2x = -by / lb * sign, n2y = bx / lb * sign;
            // Same miter scaling as rim, with dir flipping inward to outward. A right-angle corner
            // with dd 0.5 moves 0.5 along each axis.
            double k = dd[start + i] * dir / Math.max(1 + n1x * n2x + n1y * n2y, 0.25);
            np[i * 2] = p[b] + (n1x + n2x) * k;
            np[i * 2 + 1] = p[b + 1] + (n1y + n2y) * k;
        }
        double after = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            after += np[i * 2] * np[j * 2 + 1] - np[j * 2] * np[i * 2 + 1];
        }
        if (after * sign <= 0) return false; // collapsed or reversed
        // An inset must not grow the area and an outset must not shrink it.
        if (dir > 0 ? Math.abs(after) > Math.abs(area) : Math.abs(after) < Math.abs(area)) return false;
        // Coordinates are written back only after both checks pass.
        for (int i = 0; i < n * 2; i++) out[start * 2 + i] = (float)np[i];
        return true;
    }

    private static double at(double[] x0, double[] y0, double[] x1, double[] y1, int e, double y) {
        // x of stored edge e at y; y1 > y0 for every stored edge.
        return x0[e] + (y - y0[e]) * (x1[e] - x0[e]) / (y1[e] - y0[e]);
    }

    /** An alpha-zero fringe of width FEATHER along one side of a span edge. */
    private static void side(Sink s, double xa, double ya, double xb, double yb, int side) {
        // Zero-length span edges get no fringe.
        double dx = xb - xa, dy = yb - ya, len = Math.hypot(dx, dy);
        if (len < 1e-6) return;
        // A perpendicular of length FEATHER; with a downward edge, side -1 points toward -x and +1
        // toward +x.
        double nx = side * dy / len * FEATHER, ny = -side * dx / len * FEATHER;
        quad(s, xa, ya, 1, xb, yb, 1, xb + nx, yb + ny, 0, xa + nx, ya + ny, 0);
    }

    /** Emits horizontal fringes at y where the spans above and below don't overlap: upward for parts
     *  only below, downward for parts only above. */
    private static void level(Sink s, double y, List<double[]> above, List<double[]> below, boolean unused) {
        // a holds the bottom extents of the beam above, b the top extents of the beam below.
        List<double[]> a = new ArrayList<>();
        List<double[]> b = new ArrayList<>();
        for (double[] sp : above) a.add(new double[] { sp[2], sp[3] });
        for (double[] sp : below) b.add(new double[] { sp[0], sp[1] });
        // Parts covered only below the boundary are open on top, so their fringe fades upward
        // toward y - FEATHER.
        for (double[] part : minus(b, a)) quad(s, part[0], y, 1, part[1], y, 1, part[1], y - FEATHER, 0, part[0], y - FEATHER, 0);
        // Parts covered only above are open underneath, so their fringe fades downward.
        for (double[] part : minus(a, b)) quad(s, part[0], y, 1, part[1], y, 1, part[1], y + FEATHER, 0, part[0], y + FEATHER, 0);
    }

    /** Returns the parts of the ranges in `from` not covered by the ranges in `by`. */
    private static List<double[]> minus(List<double[]> from, List<double[]> by) {
        // lo only moves right, so ranges in by must be sorted and non-overlapping, as the spans
        // from fill's active list are. Example: [0,10] minus [2,3] and [5,6] gives [0,2], [3,5],
        // [6,10].
        List<double[]> out = new ArrayList<>();
        for (double[] f : from) {
            double lo = f[0];
            for (double[] c : by) {
                if (c[1] <= lo || c[0] >= f[1]) continue;
                // Gaps of 1e-4 or less are dropped.
                if (c[0] > lo + 1e-4) out.add(new double[] { lo, c[0] });
                lo = Math.max(lo, c[1]);
            }
            if (f[1] > lo + 1e-4) out.add(new double[] { lo, f[1] });
        }
        return out;
    }

    // ---- stroke (point-walking) ----

    private record Pair(
        double lcx,
        double lcy,
        double lfx,
        double lfy,
        double rcx,
        double rcy,
        double rfx,
        double rfy,
        double alpha
    ) {}

    /**
     * Builds a Pair from a centre and left and right offset vectors of nominal half-widths hl and
     * hr. Core points sit at (h - .5)/h of the offset and fringe points at (h + .5)/h, so with h =
     * 2 the core lies 1.5 px out and the fringe 2.5 px. A non-positive half-width collapses both
     * onto the centre.
     */
    private static Pair pair(
        double px,
        double py,
        double lx,
        double ly,
        double hl,
        double rx,
        double ry,
        double hr,
        double alpha
    ) {
        double kc = hl <= 0 ? 0 : (hl - .5) / hl, kf = hl <= 0 ? 0 : (hl + .5) / hl;
        double jc = hr <= 0 ? 0 : (hr - .5) / hr, jf = hr <= 0 ? 0 : (hr + .5) / hr;
        return new Pair(
            px + lx * kc,
            py + ly * kc,
            px + lx * kf,
            py + ly * kf,
            px + rx * jc,
            py + ry * jc,
            px + rx * jf,
            py + ry * jf,
            alpha
        );
    }

    /**
     * Strokes each contour of `user` (flattened polylines in user space; `closed[i]` marks closed
     * ones) after mapping through the affine `mx`, reporting vertices in page space. `halfWidth` is
     * in user units; `cap` 1 is round and 2 square, `join` 0 is miter and 1 round, otherwise bevel.
     */
    static void stroke(
        float[] user,
        int[] ends,
        boolean[] closed,
        double[] mx,
        double halfWidth,
        int cap,
        int join,
        double miterLimit,
        Sink s
    ) {
        // Absolute determinant of the linear part, the factor by which the matrix scales areas.
        double det = Math.abs(mx[0] * mx[3] - mx[1] * mx[2]);
        for (int si = 0, start = 0; si < ends.length; si++) {
            int end = ends[si];
            // Transform to page space, dropping consecutive duplicates (degenerate sample pairs)
            double[] px = new double[end - start], py = new double[end - start];
            double[] ux = new double[end - start], uy = new double[end - start];
            int m = 0;
            for (int i = start; i < end; i++) {
                double x = user[i * 2], y = user[i * 2 + 1];
                double dx = mx[0] * x + mx[2] * y + mx[4], dy = mx[1] * x + mx[3] * y + mx[5];
                // Consecutive page points within 1e-6 are merged, so every segment has a nonzero
                // length.
                if (m > 0 && Math.abs(dx - px[m - 1]) < 1e-6 && Math.abs(dy - py[m - 1]) < 1e-6) continue;
                px[m] = dx;
                py[m] = dy;
                ux[m] = x;
                uy[m++] = y;
            }
            start = end;
            boolean loop = closed[si];
            // Drop a repeated closing point
            if (loop && m > 1 && Math.abs(px[0] - px[m - 1]) < 1e-6 && Math.abs(py[0] - py[m - 1]) < 1e-6) m--;
            // A closed contour with fewer than three distinct points is stroked as open.
            if (loop && m < 3) loop = false;
            if (m == 0) continue;

            // sqrt(det) is the mean linear scale, used only for a lone point.
            double rawHw = halfWidth * Math.sqrt(det);
            if (m == 1) {
                // A lone point gets at least half a pixel of half-width and fades below one pixel
                // of width: rawHw 0.25 gives h 0.5 and alpha 0.5.
                dot(s, px[0], py[0], Math.max(rawHw, .5), Math.min(1, 2 * rawHw), cap);
                continue;
            }

            // An open polyline of m points has m - 1 segments; a loop adds the closing one.
            int segs = loop ? m : m - 1;
            double[] tx = new double[segs], ty = new double[segs];
            double[] h = new double[segs], af = new double[segs];
            for (int i = 0; i < segs; i++) {
                int j = (i + 1) % m;
                double dx = px[j] - px[i], dy = py[j] - py[i], d = Math.hypot(dx, dy);
                double ul = Math.hypot(ux[j] - ux[i], uy[j] - uy[i]);
                tx[i] = dx / d;
                ty[i] = dy / d;
                // det · userLength / pageLength is the scale across this segment. With x scaled by
                // 2 and y by 1 (det 2), a horizontal segment keeps halfWidth, while a vertical one
                // gets 2 · halfWidth.
                double hd = halfWidth * det * ul / d;
                h[i] = Math.max(hd, .5); // at least half a pixel; thinner lines fade through af
                af[i] = Math.min(1, 2 * hd);
            }
            List<Pair> pairs = new ArrayList<>();
            for (int k = 0; k < m; k++) {
                // For open paths segment k - 1 precedes vertex k and segment k follows it; the two
                // ends are handled apart.
                int a = loop ? (k + segs - 1) % segs : k - 1; // previous segment
                int b = loop ? k % segs : k; // next segment
                if (!loop && k == 0) {
                    double sh = cap == 2 ? h[b] : 0; // square caps extend a full half-width
                    // A square cap moves the first pair back by a half-width along the segment.
                    double cx = px[k] - tx[b] * sh, cy = py[k] - ty[b] * sh;
                    pairs.add(
                        pair(
                            cx,
                            cy,
                            -ty[b] * h[b],
                            tx[b] * h[b],
                            h[b],
                            ty[b] * h[b],
                            -tx[b] * h[b],
                            h[b],
                            af[b]
                        )
                    );
                    // atan2(tx, -ty) is the left normal's angle, so the half disc sweeps from left
                    // through backward to right.
                    if (cap == 1) fan(s, px[k], py[k], h[b], af[b], Math.atan2(tx[b], -ty[b]));
                } else if (!loop && k == m - 1) {
                    double sh = cap == 2 ? h[a] : 0;
                    double cx = px[k] + tx[a] * sh, cy = py[k] + ty[a] * sh;
                    pairs.add(
                        pair(
                            cx,
                            cy,
                            -ty[a] * h[a],
                            tx[a] * h[a],
                            h[a],
                            ty[a] * h[a],
                            -tx[a] * h[a],
                            h[a],
                            af[a]
                        )
                    );
                    // Starts at the right normal and sweeps through the forward direction to the
                    // left.
                    if (cap == 1) fan(s, px[k], py[k], h[a], af[a], Math.atan2(-tx[a], ty[a]));
                } else {
                    // Every vertex of a loop and every interior vertex of an open path goes
                    // through joinAt, with the two segments' alphas averaged.
                    joinAt(pairs, px[k], py[k], tx[a], ty[a], tx[b], ty[b], h[a], h[b], (af[a] + af[b]) / 2, join, miterLimit);
                }
            }

            int np = pairs.size();
            if (!loop) {
                // Feather beyond the two open ends
                capEdge(s, pairs.get(0), -tx[0], -ty[0]);
                capEdge(s, pairs.get(np - 1), tx[segs - 1], ty[segs - 1]);
            }
            // A loop also strips its last pair back to the first.
            for (int i = 0; i + 1 < np || (loop && i < np); i++) {
                strip(s, pairs.get(i), pairs.get((i + 1) % np));
            }
        }
    }

    /** Emits the pair(s) for one interior polyline vertex (tangents unit, page space). */
    private static void joinAt(
        List<Pair> out,
        double x,
        double y,
        double tax,
        double tay,
        double tbx,
        double tby,
        double ha,
        double hb,
        double alpha,
        int join,
        double limit
    ) {
        // The sign of cross gives the turn direction; dot > 0 means the path keeps going forward.
        double cross = tax * tby - tay * tbx, dot = tax * tbx + tay * tby;
        // Left normals of both tangents.
        double nax = -tay, nay = tax, nbx = -tby, nby = tbx;
        if (Math.abs(cross) < 1e-6 && dot > 0) { // collinear continuation: one averaged pair
            double h = (ha + hb) / 2;
            out.add(pair(x, y, nax * h, nay * h, h, -nax * h, -nay * h, h, alpha));
            return;
        }
        // Miter offset: where the two offset lines meet.
        double mxx = 0, myy = 0, ml = 0;
        boolean parallel = Math.abs(cross) < 1e-6; // 180° reversal: the offset lines never meet
        if (!parallel) {
            // Cramer's rule for m·na = ha and m·nb = hb, so the miter point projects to each
            // half-width. Turning from (1,0) to (0,1) with ha = hb = 1 gives cross 1 and m = (-1,
            // 1), length √2.
            mxx = (ha * nby - hb * nay) / cross;
            myy = (nax * hb - nbx * ha) / cross;
            ml = Math.hypot(mxx, myy);
        }
        double h = (ha + hb) / 2;
        // Miter join within the limit: one pair at the miter point.
        if (!parallel && join == 0 && ml <= limit * h) {
            out.add(pair(x, y, mxx, myy, h, -mxx, -myy, h, alpha));
            return;
        }
        // Bevel / round, or a miter over the limit: the inner side uses the miter point, clamped to 4h.
        double cap = h * 4;
        double ix = parallel ? 0 : mxx, iy = parallel ? 0 : myy;
        if (ml > cap && ml > 0) {
            ix *= cap / ml;
            iy *= cap / ml;
        }
        // cross > 0 turns toward the left normal, so the outer side is the right and sgn is -1.
        double sgn = cross > 0 ? -1 : 1; // the outer side is opposite the turn
        double oax = sgn * nax * ha, oay = sgn * nay * ha, obx = sgn * nbx * hb, oby = sgn * nby * hb;
        // outer sequence: a, then round arc samples, then b
        double ixx = cross > 0 ? ix : -ix, iyy = cross > 0 ? iy : -iy;
        List<double[]> outer = new ArrayList<>();
        outer.add(new double[] { oax, oay });
        if (join == 1) {
            // The arc takes the shorter way between the two outer offsets and is sampled at radius
            // h.
            double a0 = Math.atan2(oay, oax), a1 = Math.atan2(oby, obx);
            double da = a1 - a0;
            while (da > Math.PI) da -= 2 * Math.PI;
            while (da < -Math.PI) da += 2 * Math.PI;
            int steps = Math.max(1, (int)Math.ceil(Math.abs(da) / arcStep(h)));
            for (int i = 1; i < steps; i++) {
                double a = a0 + da * i / steps;
                outer.add(new double[] { Math.cos(a) * h, Math.sin(a) * h });
            }
        }
        outer.add(new double[] { obx, oby });
        // Every outer sample is paired with the same inner point, so the inner side stays fixed
        // while the outer side fans around.
        for (double[] o : outer) {
            double ox = o[0], oy = o[1];
            if (cross > 0) out.add(pair(x, y, ixx, iyy, h, ox, oy, h, alpha));
            else out.add(pair(x, y, ox, oy, h, ixx, iyy, h, alpha));
        }
    }

    /** Angle step for arcs of radius r, keeping the chord error near 0.1. */
    private static double arcStep(double r) {
        // The step angle 2·acos(1 - 0.1/r) gives a chord sag of 0.1, with r floored at .5 and the
        // step held within [.12, .8]. For r = 10, acos(0.99) ≈ 0.1415, so the step is about 0.283.
        return Math.max(.12, Math.min(0.8, 2 * Math.acos(Math.max(0, 1 - .1 / Math.max(r, 0.5)))));
    }

    /** The body and both lateral fringes between two adjacent offset sample pairs. */
    private static void strip(Sink s, Pair a, Pair b) {
        // Body between the two core edges, at the pairs' alphas.
        quad(s, a.lcx, a.lcy, a.alpha, a.rcx, a.rcy, a.alpha, b.rcx, b.rcy, b.alpha, b.lcx, b.lcy, b.alpha);
        // Left fringe from core out to the alpha-zero fringe points; the next quad does the same
        // on the right.
        quad(s, a.lcx, a.lcy, a.alpha, a.lfx, a.lfy, 0, b.lfx, b.lfy, 0, b.lcx, b.lcy, b.alpha);
        quad(s, a.rcx, a.rcy, a.alpha, a.rfx, a.rfy, 0, b.rfx, b.rfy, 0, b.rcx, b.rcy, b.alpha);
    }

    /** An alpha-zero fringe of width one beyond an open end's pair, in direction (dx, dy). */
    private static void capEdge(Sink s, Pair p, double dx, double dy) {
        // One pixel, matching the fringe width on the sides.
        double f = 1;
        quad(s, p.lcx, p.lcy, p.alpha, p.rcx, p.rcy, p.alpha, p.rcx + dx * f, p.rcy + dy * f, 0,
                p.lcx + dx * f, p.lcy + dy * f, 0);
    }

    /** Half disc from angle a0: a solid core out to h - 1/2 plus an alpha-zero ring out to h + 1/2. */
    private static void fan(Sink s, double x, double y, double h, double alpha, double a0) {
        // The core radius is floored at zero; the ring reaches half a pixel past h.
        double c = Math.max(0, h - .5), r = h + .5;
        // At least two steps across the half turn.
        int steps = Math.max(2, (int)Math.ceil(Math.PI / arcStep(h)));
        for (int i = 0; i < steps; i++) {
            double a = a0 + Math.PI * i / steps, b = a0 + Math.PI * (i + 1) / steps;
            double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b);
            // Solid core wedge from the centre.
            s.tri(
                (float)x,
                (float)y,
                (float)alpha,
                (float)(x + ca * c),
                (float)(y + sa * c),
                (float)alpha,
                (float)(x + cb * c),
                (float)(y + sb * c),
                (float)alpha
            );
            // Ring segment fading from the core edge to alpha zero.
            quad(
                s,
                x + ca * c,
                y + sa * c,
                alpha,
                x + ca * r,
                y + sa * r,
                0,
                x + cb * r,
                y + sb * r,
                0,
                x + cb * c,
                y + sb * c,
                alpha
            );
        }
    }

    /** A lone point: two half discs for round caps, a feathered square for square caps, nothing
     *  for butt caps. */
    private static void dot(Sink s, double x, double y, double h, double alpha, int cap) {
        if (cap == 1) {
            fan(s, x, y, h, alpha, 0);
            fan(s, x, y, h, alpha, Math.PI);
            return;
        }
        if (cap != 2) return;
        // Core half-side c and ring half-side r; h 0.5 gives a zero-size core and just the ring.
        double c = h - .5, r = h + .5;
        quad(s, x - c, y - c, alpha, x + c, y - c, alpha, x + c, y + c, alpha, x - c, y + c, alpha);
        // Four trapezoids between core and ring corners form the alpha-zero border on each side.
        quad(s, x - c, y - c, alpha, x - r, y - r, 0, x + r, y - r, 0, x + c, y - c, alpha);
        quad(s, x + c, y + c, alpha, x + r, y + r, 0, x - r, y + r, 0, x - c, y + c, alpha);
        quad(s, x - c, y - c, alpha, x - r, y - r, 0, x - r, y + r, 0, x - c, y + c, alpha);
        quad(s, x + c, y - c, alpha, x + r, y - r, 0, x + r, y + r, 0, x + c, y + c, alpha);
    }
}
