/*
 * Builds polygon outlines, as flat x,y float arrays, for boxes whose four corners each carry radii
 * and a shape value, plus helpers for hit-testing and border-side wedges. contour turns each
 * corner into a run of points through corner and curve, which append to a shared Points buffer.
 * When there are insets and concave corners, it drops runs that sit inside another corner's cutout
 * (cuts, kept). It then trims neighbouring runs where they cross (join), concatenates them, and
 * clips the result to the inset rectangle (clip). The radius helpers (coverage, outsetRadius,
 * adjustedInset) decide how far a corner moves for a negative inset.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CornerShapes;

import java.util.Arrays;

/**
 * Polygon outlines for boxes with per-corner radii and {@code corner-shape}
 * parameters, plus the point-in-polygon and clipping helpers they use.
 */
public final class CornerGeometry {

  /**
   * Shape values at or above this draw a square corner, and values at or below its negative become
   * negative infinity, a straight notch.
   */
  private static final double LIMIT = 8.0;
  /**
   * The corner order used when no corner is dropped; it is shared, so callers must not write into
   * it.
   */
  private static final int[] ALL = {0, 1, 2, 3};

  private CornerGeometry() {}

  /**
   * A box with its per-corner radii and shape parameters, indexed
   * [top-left, top-right, bottom-right, bottom-left].
   */
  public record Shape(
      float x,
      float y,
      float w,
      float h,
      float[] rx,
      float[] ry,
      float[] s) {

    /** The outline inset by the given side depths. */
    public float[] contour(float top, float right, float bottom, float left) {
      // rx and ry need four entries each; s may be null, which contour treats as shape 1 at every
      // corner.
      return CornerGeometry.contour(x, y, w, h, rx, ry, s, top, right, bottom, left);
    }

    /** The outline inset equally on all sides. */
    public float[] contour(float by) {
      return contour(by, by, by, by);
    }
  }

  /**
   * The radii left after insetting by {@code in} [top, right, bottom, left],
   * rx values first, then ry; concave corners keep theirs.
   */
  public static float[] nearXY(float[] rx, float[] ry, float[] s, float[] in) {
    // The result holds the four rx values in slots 0 to 3 and the four ry values in slots 4 to 7.
    float[] out = new float[8];
    for (int i = 0; i < 4; i++) {
      // Only a negative shape counts as concave; a null s makes every corner convex.
      boolean cave = s != null && s[i] < 0;
      // Corners 0 and 3 sit on the left side and take in[3], the others take in[1]; corners 0 and
      // 1 sit on the top and take in[0], the others in[2].
      float ix = i == 0 || i == 3 ? in[3] : in[1];
      float iy = i < 2 ? in[0] : in[2];
      // For example, rx 10 with left inset 4 leaves 6, and an inset of 12 clamps to 0 rather than
      // going negative.
      out[i] = cave ? rx[i] : Math.max(0, rx[i] - ix);
      out[i + 4] = cave ? ry[i] : Math.max(0, ry[i] - iy);
    }
    return out;
  }

  /** The border-box outline as drawable points. */
  public static float[] outline(
      float x,
      float y,
      float w,
      float h,
      float[] rx,
      float[] ry,
      float[] s) {
    return contour(x, y, w, h, rx, ry, s, 0, 0, 0, 0);
  }

  /**
   * The shaped outline inset per side; empty when the inset box has no
   * area or the result is cut away entirely.
   */
  public static float[] contour(
      float x,
      float y,
      float w,
      float h,
      float[] rx,
      float[] ry,
      float[] s,
      float top,
      float right,
      float bottom,
      float left) {
    // For example, x 0, w 100, left 5 and right 10 give tx 5 and tw 85.
    float tx = x + left, ty = y + top, tw = w - left - right, th = h - top - bottom;
    if (tw <= 0 || th <= 0) return new float[0];
    float[][] runs = new float[4][];
    for (int i = 0; i < 4; i++) {
      float ix = i == 0 || i == 3 ? left : right;
      float iy = i < 2 ? top : bottom;
      // Corner i's axes rotate with i, so even corners pass rx as the start radius and odd corners
      // pass ry, which keeps each radius along its own axis.
      boolean horizontal = i % 2 == 0;
      double ox = i == 0 || i == 3 ? tx : tx + tw;
      double oy = i < 2 ? ty : ty + th;
      Points run = new Points();
      // Negative insets are converted through the outset radius curve.
      double cover = coverage(rx[i], ry[i], w, h);
      // A non-negative inset passes through unchanged; a negative one becomes the radius shift
      // from outsetRadius.
      double ax = adjustedInset(rx[i], ix, cover);
      double ay = adjustedInset(ry[i], iy, cover);
      corner(
          run,
          i,
          ox,
          oy,
          horizontal ? rx[i] : ry[i],
          horizontal ? ry[i] : rx[i],
          horizontal ? ax : ay,
          horizontal ? ay : ax,
          s == null ? 1 : s[i]);
      // The run is stored without a final point that repeats its first.
      runs[i] = run.closedRun();
    }
    // With insets and concave corners, corner runs lying inside another
    // corner's cutout are dropped.
    boolean hasInset = Math.max(Math.max(top, right), Math.max(bottom, left)) > 0;
    // The cutout handling runs only when some side is inset and some corner is concave.
    boolean caves = hasInset && s != null && Math.min(Math.min(s[0], s[1]), Math.min(s[2], s[3])) < 0;
    float[][] cuts = caves ? cuts(runs, tx, ty, tw, th) : null;
    int[] order = caves ? kept(runs, cuts) : ALL;
    // Every corner was swallowed by another corner's cutout, so nothing is drawn.
    if (order.length == 0) return new float[0];
    // join edits runs in place, so each call sees the head already trimmed by the previous one;
    // the last call trims the first run's head; a single run is left untrimmed.
    for (int k = 0; k < order.length && order.length > 1; k++) {
      join(runs, order[k], order[(k + 1) % order.length]);
    }
    Points pts = new Points();
    for (int i : order) {
      for (int j = 0; j < runs[i].length; j += 2) pts.add(runs[i][j], runs[i][j + 1]);
    }
    float[] ring = pts.closedRun();
    // The rectangle is always convex, and clip detects its winding itself.
    float[] poly = clip(ring, new float[] {tx, ty, tx + tw, ty, tx + tw, ty + th, tx, ty + th});
    // If any vertex of the clipped polygon lies well inside a cutout, the whole outline is
    // dropped.
    return caves && cutAway(poly, cuts) ? new float[0] : poly;
  }

  /** Each corner's run closed off through its box corner. */
  private static float[][] cuts(float[][] runs, float tx, float ty, float tw, float th) {
    // Appending the box corner closes the run into the region between the curve and the corner.
    float[][] cuts = new float[4][];
    for (int i = 0; i < 4; i++) {
      float[] run = runs[i];
      float[] cut = Arrays.copyOf(run, run.length + 2);
      cut[run.length] = i == 0 || i == 3 ? tx : tx + tw;
      cut[run.length + 1] = i < 2 ? ty : ty + th;
      cuts[i] = cut;
    }
    return cuts;
  }

  /** The corners with at least one point outside every other corner's cut. */
  private static int[] kept(float[][] runs, float[][] cuts) {
    // Indices stay ascending, so kept corners keep their clockwise order.
    int[] order = new int[4];
    int n = 0;
    for (int i = 0; i < 4; i++) {
      boolean out = false;
      for (int j = 0; j < runs[i].length && !out; j += 2) {
        out = !insideOther(cuts, i, runs[i][j], runs[i][j + 1]);
      }
      if (out) order[n++] = i;
    }
    return Arrays.copyOf(order, n);
  }

  private static boolean insideOther(float[][] cuts, int own, float px, float py) {
    for (int i = 0; i < 4; i++) {
      // own excludes one corner, and -1 checks all four; cuts with fewer than three points enclose
      // nothing and are skipped.
      if (i != own && cuts[i].length >= 6 && deepInside(cuts[i], px, py, 0.5f)) return true;
    }
    return false;
  }

  /** Whether any point of the polygon lies inside a corner's cut. */
  private static boolean cutAway(float[] poly, float[][] cuts) {
    for (int j = 0; j < poly.length; j += 2) {
      if (insideOther(cuts, -1, poly[j], poly[j + 1])) return true;
    }
    return false;
  }

  /** Even-odd membership that counts points within {@code margin} of an edge as outside. */
  private static boolean deepInside(float[] p, float px, float py, float margin) {
    boolean in = false;
    int n = p.length / 2;
    // This is a ray-crossing parity test like contains, plus an edge-distance check on every edge.
    for (int i = 0, j = n - 1; i < n; j = i++) {
      float ax = p[j * 2], ay = p[j * 2 + 1], bx = p[i * 2], by = p[i * 2 + 1];
      if (((by > py) != (ay > py)) && px < (ax - bx) * (py - by) / (ay - by) + bx) in = !in;
      float dx = bx - ax, dy = by - ay;
      float len2 = dx * dx + dy * dy;
      // t is the point's projection onto the edge, clamped to the segment; an edge of zero length
      // measures from its endpoint.
      float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2));
      float ex = ax + dx * t - px, ey = ay + dy * t - py;
      // A point within the margin of any edge is outside at once, whatever the parity so far.
      if (ex * ex + ey * ey <= margin * margin) return false;
    }
    return in;
  }

  /** Twice the smaller ratio of corner radius to side length. */
  public static double coverage(double rx, double ry, double w, double h) {
    // For example, rx 10, ry 20, w 100 and h 50 give 2 × min(0.1, 0.4) = 0.2; an empty box gives
    // 0.
    return w > 0 && h > 0 ? 2 * Math.min(rx / w, ry / h) : 0;
  }

  /**
   * A radius grown by {@code outset}; radii smaller than the outset on
   * corners with low coverage grow by less.
   */
  public static double outsetRadius(double radius, double outset, double coverage) {
    // For example, radius 2, outset 4 and coverage 0.2 give rest 0.5 and 2 + 4 × (1 − 0.125 ×
    // 0.992) ≈ 5.504, while radius 10 simply becomes 14.
    if (radius > outset || coverage > 1) return radius + outset;
    double rest = 1 - radius / outset;
    return radius + outset * (1 - rest * rest * rest * (1 - coverage * coverage * coverage));
  }

  /** A radius shrunk by a non-negative width or grown by a negative one. */
  public static float shrunkRadius(float r, float other, float by, float w, float h) {
    // Shrinking stops at zero.
    if (by >= 0) return Math.max(0, r - by);
    return (float) outsetRadius(r, -by, coverage(r, other, w, h));
  }

  /** An inset as is; for an outset, the (negative) shift of the radius. */
  private static double adjustedInset(double radius, double inset, double coverage) {
    // For example, radius 10 and inset −4 give −4, but radius 2 with coverage 0.2 gives about
    // −3.504.
    return inset >= 0 ? inset : radius - outsetRadius(radius, -inset, coverage);
  }

  /**
   * Appends corner i's points to out, running from the edge along V3 to the edge along V2. ox and
   * oy are the inset box corner, startR and endR are the radii along V2 and V3, startIn and endIn
   * are the insets, and k is the shape value.
   */
  private static void corner(
      Points out, int i, double ox, double oy,
      double startR, double endR, double startIn, double endIn, double k) {
    // Square corners and shapes at or past the limit are the box corner itself.
    if (startR <= 0 || endR <= 0 || k >= LIMIT) { out.add(ox, oy); return; }
    if (k <= -LIMIT) k = Double.NEGATIVE_INFINITY;
    // From corner i, V3 points back along the edge shared with the previous corner, and V2 points
    // along the edge toward the next corner.
    final double[] v3 = V3[i], v2 = V2[i];
    // Stepping back out by both insets recovers the border-box corner, which the radii are
    // measured from.
    double cx = ox - v3[0] * endIn - v2[0] * startIn;
    double cy = oy - v3[1] * endIn - v2[1] * startIn;
    // The start point lies endR along V3 and the end point lies startR along V2.
    double sx = cx + v3[0] * endR, sy = cy + v3[1] * endR;
    double ex = cx + v2[0] * startR, ey = cy + v2[1] * startR;
    double p = Math.sqrt(2) - 1;
    // The value from halfCorner is rescaled and clamped to [0, 1]; it sets the blend used for the
    // end normals below.
    double cp = 1 / p * CornerShapes.halfCorner(k) - 1 / Math.sqrt(2);
    cp = Math.max(0, Math.min(1, cp));
    // A concave corner whose inset difference reaches a radius collapses
    // to the box corner.
    double diff = Math.max(-startR, Math.min(endIn - startIn, endR));
    if (k <= 0 && (diff == -startR || diff == endR)) { out.add(ox, oy); return; }
    double scp = cp, ecp = cp;
    // With unequal insets, cp splits into scp and ecp; they always average back to cp, because ecp
    // = 2cp − scp.
    if (diff != 0) {
      double root = Math.sqrt(startR * startR + endR * endR - diff * diff);
      double bnx = endR * diff + startR * root;
      double bny = -startR * diff + endR * root;
      double bcp = (startR * bny) / (startR * bny + endR * bnx);
      scp = k < 0 ? bcp * (2 * cp) : 1 - (1 - bcp) * (2 * (1 - cp));
      ecp = 2 * cp - scp;
    }
    // These are the end normals as components along V3 and V2, which the next two lines turn into
    // box directions.
    double[] us = unit((1 - scp) * startR, scp * endR);
    double[] ue = unit(ecp * startR, (1 - ecp) * endR);
    double snx = v3[0] * us[0] + v2[0] * us[1], sny = v3[1] * us[0] + v2[1] * us[1];
    double enx = v3[0] * ue[0] + v2[0] * ue[1], eny = v3[1] * ue[0] + v2[1] * ue[1];
    // Each end moves along its normal by its inset; a negative inset moves it outward.
    double asx = sx + snx * startIn, asy = sy + sny * startIn;
    double aex = ex + enx * endIn, aey = ey + eny * endIn;
    // Tangent directions at the two ends.
    double stx = sny, sty = -snx;
    double etx = -eny, ety = enx;
    // Negative insets extend each end along its tangent to the box edge.
    double msx = asx, msy = asy, mex = aex, mey = aey;
    // An outset start is extended along its tangent to the line of the V3 edge. Convex shapes move
    // the curve start there, while concave shapes keep the curve start and emit the edge point
    // separately.
    if (startIn < 0) {
      double[] m = cross(asx, asy, asx + stx, asy + sty,
          ox + v3[0], oy + v3[1], ox, oy);
      if (m != null) { msx = m[0]; msy = m[1]; }
      if (k >= 0) { asx = msx; asy = msy; }
    }
    if (endIn < 0) {
      double[] m = cross(aex, aey, aex + etx, aey + ety,
          ox + v2[0], oy + v2[1], ox, oy);
      if (m != null) { mex = m[0]; mey = m[1]; }
      if (k >= 0) { aex = mex; aey = mey; }
    }
    // hgt is the end's signed offset from the start along V2; it places the curve's control point
    // below.
    double hgt = (aex - asx) * v2[0] + (aey - asy) * v2[1];
    double[] self = null;
    // When both ends of a concave corner are outset far enough, the extended legs can cross. The
    // crossing is looked for on the start leg first, then on the end leg.
    if (k < 0 && startIn < 0 && endIn < 0) {
      if (-endIn >= startR) self = segmentCross(msx, msy, asx, asy, mex, mey, aex, aey);
      if (-startIn >= endR && self == null) {
        self = segmentCross(mex, mey, aex, aey, msx, msy, asx, asy);
      }
    }
    // This equals the curve start unless the start was extended.
    out.add(msx, msy);
    if (self != null) {
      // The two extended ends cross each other.
      out.add(self[0], self[1]);
    } else if (k == Double.NEGATIVE_INFINITY) {
      out.add(asx + v2[0] * hgt, asy + v2[1] * hgt);
    } else if (k > 0 || k <= -1) {
      double n = Math.pow(2, Math.abs(k));
      // For convex shapes cc is offset from the start along V2; for concave shapes it is offset
      // from the end.
      double ccx = k < 0 ? aex - v2[0] * hgt : asx + v2[0] * hgt;
      double ccy = k < 0 ? aey - v2[1] * hgt : asy + v2[1] * hgt;
      curve(out, asx, asy, aex, aey, ccx, ccy, 2 / n, false, Math.abs(k));
    } else if (k < 0) {
      // For −1 < k < 0 the control point is where the end tangents cross; if they are parallel,
      // the start point is used instead.
      double[] t = cross(asx, asy, asx + stx, asy + sty, aex, aey,
          aex + etx, aey + ety);
      curve(out, asx, asy, aex, aey, t == null ? asx : t[0],
          t == null ? asy : t[1], 1, true, 1);
    }
    out.add(mex, mey);
  }

  /**
   * Samples an arc from start to end around the control point, with
   * exponent {@code p}; {@code flipped} draws the concave form.
   */
  private static void curve(
      Points out, double sx, double sy, double ex, double ey,
      double cx, double cy, double p, boolean flipped, double steep) {
    // Sample count grows with the curve's size and steepness.
    double size = Math.max(Math.hypot(sx - cx, sy - cy),
        Math.hypot(ex - cx, ey - cy));
    // For example, size 20 and steep 1 give ceil(14) + 4 = 18 steps, or 19 points; the count is
    // clamped to 8 to 96.
    int steps = (int) Math.max(8, Math.min(96, Math.ceil(size * 0.7) + 4 * steep));
    for (int j = 0; j <= steps; j++) {
      double t = (Math.PI / 2) * j / steps;
      // The last step is pinned to exact values, so the curve ends exactly on (ex, ey).
      double sin = j == steps ? 1 : Math.sin(t);
      double cos = j == steps ? 0 : Math.cos(t);
      double a = flipped ? 1 - cos : Math.pow(sin, p);
      double b = flipped ? 1 - sin : Math.pow(cos, p);
      out.add(cx + (ex - cx) * a + (sx - cx) * b,
          cy + (ey - cy) * a + (sy - cy) * b);
    }
  }

  // Per-corner unit axes, indexed like the corners.
  private static final double[][] V3 = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
  private static final double[][] V2 = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

  /**
   * Trims run {@code ia}'s tail and run {@code ib}'s head at their first
   * crossing, skipping a plain meeting of the last and first segments' ends.
   */
  private static void join(float[][] runs, int ia, int ib) {
    // The search walks b from its head and a from its tail, and the first crossing found wins;
    // with no crossing, both runs are left unchanged.
    float[] a = runs[ia], b = runs[ib];
    int na = a.length / 2, nb = b.length / 2;
    for (int k = 0; k + 1 < nb; k++) {
      for (int j = na - 2; j >= 0; j--) {
        double[] p = segments(a[j * 2], a[j * 2 + 1], a[j * 2 + 2], a[j * 2 + 3],
            b[k * 2], b[k * 2 + 1], b[k * 2 + 2], b[k * 2 + 3]);
        if (p == null) continue;
        // This skips the case where a's last segment already ends where b's first begins (t near
        // 1, u near 0).
        if (j == na - 2 && k == 0 && p[2] > 0.999999 && p[3] < 1e-6) continue;
        // a keeps its points up to segment j's start, followed by the crossing point.
        float[] joined = Arrays.copyOf(a, j * 2 + 4);
        joined[j * 2 + 2] = (float) p[0];
        joined[j * 2 + 3] = (float) p[1];
        runs[ia] = joined;
        // b resumes at the end point of its crossing segment.
        runs[ib] = Arrays.copyOfRange(b, k * 2 + 2, b.length);
        return;
      }
    }
  }

  /** Segment intersection as {ix, iy, t on ab, u on cd}, or null. */
  private static double[] segments(double ax, double ay, double bx, double by,
      double cx, double cy, double dx, double dy) {
    double rx = bx - ax, ry = by - ay, qx = dx - cx, qy = dy - cy;
    double det = rx * qy - ry * qx;
    // Parallel segments return null, even when they overlap.
    if (Math.abs(det) < 1e-12) return null;
    double u = ((cx - ax) * qy - (cy - ay) * qx) / det;
    double v = ((cx - ax) * ry - (cy - ay) * rx) / det;
    if (u < 0 || u > 1 || v < 0 || v > 1) return null;
    return new double[] {ax + rx * u, ay + ry * u, u, v};
  }

  private static double[] unit(double x, double y) {
    double l = Math.hypot(x, y);
    // A zero vector comes back unchanged instead of dividing by zero.
    return l == 0 ? new double[] {x, y} : new double[] {x / l, y / l};
  }

  /** Intersection of the two infinite lines, any parameter. */
  private static double[] cross(double ax, double ay, double bx, double by,
      double cx, double cy, double dx, double dy) {
    double rx = bx - ax, ry = by - ay, qx = dx - cx, qy = dy - cy;
    double det = rx * qy - ry * qx;
    // Parallel lines give null.
    if (Math.abs(det) < 1e-12) return null;
    double u = ((cx - ax) * qy - (cy - ay) * qx) / det;
    return new double[] {ax + rx * u, ay + ry * u};
  }

  /** Intersection of the lines when it lands on segment ab. */
  private static double[] segmentCross(double ax, double ay, double bx, double by,
      double cx, double cy, double dx, double dy) {
    double rx = bx - ax, ry = by - ay, qx = dx - cx, qy = dy - cy;
    double det = rx * qy - ry * qx;
    if (Math.abs(det) < 1e-12) return null;
    double u = ((cx - ax) * qy - (cy - ay) * qx) / det;
    // Only the parameter on ab is checked; cd is treated as an infinite line.
    if (u < 0 || u > 1) return null;
    return new double[] {ax + rx * u, ay + ry * u};
  }

  /** Auto-growing flat point buffer. */
  private static final class Points {
    /**
     * The buffer starts at 64 floats and doubles when full; n counts floats, not points.
     */
    float[] xy = new float[64];
    int n;

    void add(double x, double y) {
      float fx = (float) x, fy = (float) y;
      // Skip a point repeating the previous one.
      if (n >= 2 && Math.abs(xy[n - 2] - fx) < 1e-4f
          && Math.abs(xy[n - 1] - fy) < 1e-4f) return;
      if (n + 2 > xy.length) xy = Arrays.copyOf(xy, xy.length * 2);
      xy[n++] = fx;
      xy[n++] = fy;
    }

    /** The points, dropping a last one that repeats the first. */
    float[] closedRun() {
      int m = n;
      // This needs at least two points, so a lone point is never removed.
      if (m >= 4 && Math.abs(xy[m - 2] - xy[0]) < 1e-4f
          && Math.abs(xy[m - 1] - xy[1]) < 1e-4f) m -= 2;
      return Arrays.copyOf(xy, m);
    }
  }

  /** Even-odd point-in-polygon test. */
  public static boolean contains(float[] poly, float px, float py) {
    boolean in = false;
    int n = poly.length / 2;
    for (int i = 0, j = n - 1; i < n; j = i++) {
      float xi = poly[i * 2], yi = poly[i * 2 + 1];
      float xj = poly[j * 2], yj = poly[j * 2 + 1];
      // Edges are tested against a rightward ray; the strict comparisons skip horizontal edges.
      if (((yi > py) != (yj > py))
          && px < (xj - xi) * (py - yi) / (yj - yi) + xi) in = !in;
    }
    return in;
  }

  /**
   * The polygon between side {@code i}'s outer edge and the inner lines
   * set by the border widths {@code bw} [top, right, bottom, left]: a
   * triangle where the two corner lines meet, else a quad.
   */
  public static float[] wedge(int i, float x, float y, float w, float h, float[] bw) {
    // Box corners and the inward directions from them.
    float[] o = {x, y, x + w, y, x + w, y + h, x, y + h};
    // Each corner's direction is scaled by its two adjacent border widths: top-left gets (left,
    // top) and bottom-right gets (−right, −bottom).
    float[] d = {bw[3], bw[0], -bw[1], bw[0], -bw[1], -bw[2], bw[3], -bw[2]};
    int a = i, b = (i + 1) % 4;
    // This reach extends lines that never meet another line.
    float far = 4 * (w + h);
    // With no width at either end, step straight inward from the side.
    if (len(d, a) < 1e-6f && len(d, b) < 1e-6f) {
      float nx = i == 1 ? -1 : i == 3 ? 1 : 0;
      float ny = i == 0 ? 1 : i == 2 ? -1 : 0;
      d[a * 2] = nx; d[a * 2 + 1] = ny;
      d[b * 2] = nx; d[b * 2 + 1] = ny;
    }
    float own = meet(o, d, a, b);
    // Each corner line is cut short where it meets the neighbouring side's line, if that comes
    // first.
    float ta = Math.min(own, meet(o, d, a, (a + 3) % 4));
    float tb = Math.min(meet(o, d, b, a), meet(o, d, b, (b + 1) % 4));
    // The result is a triangle only when the side's own two lines meet before hitting any
    // neighbour.
    if (own < Float.POSITIVE_INFINITY
        && ta == own && tb == meet(o, d, b, a)) {
      return new float[] {
          o[a * 2], o[a * 2 + 1], o[b * 2], o[b * 2 + 1],
          o[a * 2] + d[a * 2] * own, o[a * 2 + 1] + d[a * 2 + 1] * own};
    }
    // A line that meets nothing is extended by far divided by its length.
    if (ta == Float.POSITIVE_INFINITY) ta = far / Math.max(0.001f, len(d, a));
    if (tb == Float.POSITIVE_INFINITY) tb = far / Math.max(0.001f, len(d, b));
    return new float[] {
        o[a * 2], o[a * 2 + 1], o[b * 2], o[b * 2 + 1],
        o[b * 2] + d[b * 2] * tb, o[b * 2 + 1] + d[b * 2 + 1] * tb,
        o[a * 2] + d[a * 2] * ta, o[a * 2 + 1] + d[a * 2 + 1] * ta};
  }

  private static float len(float[] d, int i) {
    // This is the Manhattan length of the direction.
    return Math.abs(d[i * 2]) + Math.abs(d[i * 2 + 1]);
  }

  /** Forward distance at which two corner lines cross; infinity if they don't. */
  private static float meet(float[] o, float[] d, int p, int q) {
    float dpx = d[p * 2], dpy = d[p * 2 + 1], dqx = d[q * 2], dqy = d[q * 2 + 1];
    float det = dpx * dqy - dpy * dqx;
    // Parallel lines never meet.
    if (Math.abs(det) <= 1e-6f) return Float.POSITIVE_INFINITY;
    float ex = o[q * 2] - o[p * 2], ey = o[q * 2 + 1] - o[p * 2 + 1];
    float t = (ex * dqy - ey * dqx) / det;
    float u = (ex * dpy - ey * dpx) / det;
    // The meeting must lie forward along both lines.
    return t > 0 && u > 0 ? t : Float.POSITIVE_INFINITY;
  }

  /** Clip a polygon to a convex one (Sutherland-Hodgman). */
  public static float[] clip(float[] poly, float[] convex) {
    int m = convex.length / 2;
    // The winding sign aligning every clipping edge's inside test.
    double area = 0;
    for (int i = 0; i < m; i++) {
      int j = (i + 1) % m;
      area += convex[i * 2] * convex[j * 2 + 1] - convex[j * 2] * convex[i * 2 + 1];
    }
    float sign = area >= 0 ? 1 : -1;
    float[] cur = poly;
    // Clipping stops early once fewer than three points remain.
    for (int e = 0; e < m && cur.length >= 6; e++) {
      int f = (e + 1) % m;
      float ax = convex[e * 2], ay = convex[e * 2 + 1];
      float bx = convex[f * 2], by = convex[f * 2 + 1];
      int n = cur.length / 2;
      // Each input edge emits at most two points, so (n + 2) × 4 floats is always enough.
      float[] out = new float[(n + 2) * 4];
      int k = 0;
      for (int i = 0; i < n; i++) {
        int j = (i + 1) % n;
        float px = cur[i * 2], py = cur[i * 2 + 1];
        float qx = cur[j * 2], qy = cur[j * 2 + 1];
        float dp = sign * ((bx - ax) * (py - ay) - (by - ay) * (px - ax));
        float dq = sign * ((bx - ax) * (qy - ay) - (by - ay) * (qx - ax));
        // Points exactly on the clip edge count as inside.
        if (dp >= 0) { out[k++] = px; out[k++] = py; }
        if ((dp >= 0) != (dq >= 0)) {
          // u is where the signed distance crosses zero between the two points.
          float u = dp / (dp - dq);
          out[k++] = px + (qx - px) * u;
          out[k++] = py + (qy - py) * u;
        }
      }
      cur = Arrays.copyOf(out, k);
    }
    // Fewer than three points is not a polygon, so empty is returned.
    return cur.length >= 6 ? cur : new float[0];
  }
}
