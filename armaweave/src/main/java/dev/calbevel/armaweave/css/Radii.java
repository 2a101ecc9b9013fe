/*
 * Turns the eight border-radius Lengths of a box into pixel radii that fit the box. Corners are
 * indexed top-left, top-right, bottom-right, bottom-left; the per-axis arrays hold the four
 * horizontal radii first, then the four vertical ones. Every path resolves the radii, squares off
 * any corner with a zero on either axis, and then computes one shared ratio. That ratio is the
 * smallest of 1 and each side's length over the sum of the two radii along it. When corner shapes
 * are given, it is also kept small enough that the hulls of opposite corners don't overlap.
 */
package dev.calbevel.armaweave.css;

/**
 * Corner radius resolution, shared by the code paths that turn a style's eight
 * radius Lengths into pixels.
 */
public final class Radii {

  private Radii() {}

  /**
   * Resolve the four corner radii to pixels [tl,tr,br,bl], scaled down so
   * adjacent corners never overlap. Horizontal radii resolve against the width,
   * vertical ones against the height; each corner gets the smaller of its two.
   */
  public static float[] resolve(Length[] lx, Length[] ly, float w, float h) {
    float[] rx = new float[4];
    float[] ry = new float[4];
    for (int i = 0; i < 4; i++) {
      // Negative resolved radii are clamped to zero.
      rx[i] = Math.max(0, lx[i].resolveOr(w, 0));
      ry[i] = Math.max(0, ly[i].resolveOr(h, 0));
      // A corner with either radius zero is square: drop both.
      if (rx[i] == 0 || ry[i] == 0) {
        ry[i] = 0;
        rx[i] = 0;
      }
    }
    return scale(rx, ry, w, h);
  }

  /**
   * The adjacent-corner scale applied to already-resolved horizontal and
   * vertical radii, reduced to one radius per corner, the smaller of its two.
   */
  public static float[] scale(float[] rx, float[] ry, float w, float h) {
    float[] xy = scaleXY(rx, ry, w, h);
    float[] out = new float[4];
    for (int i = 0; i < 4; i++) {
      out[i] = Math.min(xy[i], xy[i + 4]);
    }
    return out;
  }

  /** True if every corner has a zero radius on at least one axis. */
  public static boolean square(Length[] lx, Length[] ly) {
    // zero() only recognises a plain px zero, so a 0% or calc zero counts as non-zero here and the
    // answer can be false for a box that paints square.
    for (int i = 0; i < 4; i++) {
      if (!zero(lx[i]) && !zero(ly[i])) {
        return false;
      }
    }
    return true;
  }

  private static boolean zero(Length l) {
    return l.unit() == Length.Unit.PX && l.value() == 0 && l.extra() == 0 && l.extraPct() == 0
        && l.extraCalc() == null;
  }

  /**
   * Resolve the eight radius Lengths to per-axis pixels [tlx,trx,brx,blx, tly..bly],
   * scaled together by one shared ratio. Unlike {@link #resolve} this keeps each
   * corner's two radii distinct.
   */
  public static float[] resolveXY(Length[] lx, Length[] ly, float w, float h) {
    return resolveXY(lx, ly, w, h, null);
  }

  /** {@link #resolveXY(Length[], Length[], float, float)} with a resolved
   *  {@code corner-shape} per corner, or null for none. */
  public static float[] resolveXY(Length[] lx, Length[] ly, float w, float h, float[] shapes) {
    float[] rx = new float[4];
    float[] ry = new float[4];
    for (int i = 0; i < 4; i++) {
      rx[i] = Math.max(0, lx[i].resolveOr(w, 0));
      ry[i] = Math.max(0, ly[i].resolveOr(h, 0));
      if (rx[i] == 0 || ry[i] == 0) {
        ry[i] = 0;
        rx[i] = 0;
      }
    }
    return scaleXY(rx, ry, w, h, shapes);
  }

  /** Both axes scaled: {@code [tlx,trx,brx,blx,tly,try,bry,bly]}, one shared ratio. */
  public static float[] scaleXY(float[] rx, float[] ry, float w, float h) {
    return scaleXY(rx, ry, w, h, null);
  }

  /**
   * {@link #scaleXY(float[], float[], float, float)} with the resolved
   * {@code corner-shape} per corner. With shapes, the ratio is also limited so
   * the hulls of opposite corners do not overlap.
   */
  public static float[] scaleXY(float[] rx, float[] ry, float w, float h, float[] shapes) {
    float f = 1f;
    if (shapes != null) {
      // measure how far the opposite corners' hulls can grow before they meet
      float[][] hulls = new float[4][];
      for (int i = 0; i < 4; i++) {
        hulls[i] = hull(i, rx[i], ry[i], w, h, shapes[i]);
      }
      // Corners 0 and 2 are opposite each other, as are 1 and 3; the ratio starts at 1, so the
      // hull test can only lower it.
      f = (float) Math.min(f, Math.min(apart(hulls[0], hulls[2]), apart(hulls[1], hulls[3])));
    }
    // adjacent radii along each side must fit within that side
    f = fit(f, w, rx[0] + rx[1]);
    f = fit(f, w, rx[3] + rx[2]);
    f = fit(f, h, ry[0] + ry[3]);
    f = fit(f, h, ry[1] + ry[2]);
    float[] out = new float[8];
    for (int i = 0; i < 4; i++) {
      out[i] = rx[i] * f;
      out[i + 4] = ry[i] * f;
    }
    return out;
  }

  /**
   * The hull of a corner's shape within its resolved box, placed at corner
   * {@code i} of a {@code w} by {@code h} box: a triangle for a non-negative
   * shape, a pentagon cut at {@code halfCorner} for a negative one.
   */
  private static float[] hull(int i, float rw, float rh, float w, float h, float s) {
    float d = s >= 0
        ? 1f
        : (float) (2 * CornerShapes.halfCorner(s));
    // The first unit vertex (1,1) maps to the box corner, and (1,0) and (0,1) map to the points
    // where the radius meets the two edges.
    float[] unit = s >= 0 ? new float[]{1, 1, 1, 0, 0, 1}
        : new float[]{1, 1, 1, 0, d, 0, 0, d, 0, 1};
    float[] out = new float[unit.length];
    for (int k = 0; k < unit.length; k += 2) {
      float x = unit[k];
      float y = unit[k + 1];
      // The unit shape is mirrored for each corner so it always sits against that corner's two
      // edges.
      out[k] = i == 0 ? rw - rw * y : i == 1 ? w - rw + rw * x : i == 2 ? w - rw + rw * y : rw - rw * x;
      out[k + 1] = i == 0 ? rh - rh * x : i == 1 ? rh - rh * y : i == 2 ? h - rh + rh * x : h - rh + rh * y;
    }
    return out;
  }

  /**
   * The largest ratio, up to 1, that the two polygons can be scaled by before
   * they touch, tested along the edge normals of both.
   */
  private static double apart(float[] a, float[] b) {
    // A separating-axis test, where any one axis that keeps the hulls apart is enough, so the best
    // ratio over all axes is kept.
    double best = 0;
    boolean axis = false;
    for (float[] p : new float[][]{a, b}) {
      int n = p.length / 2;
      for (int k = 0; k < n; k++) {
        int m = (k + 1) % n;
        double nx = -(p[m * 2 + 1] - p[k * 2 + 1]);
        double ny = p[m * 2] - p[k * 2];
        if (nx == 0 && ny == 0) {
          continue;
        }
        axis = true;
        for (int sign = -1; sign <= 1; sign += 2) {
          double ux = nx * sign;
          double uy = ny * sign;
          // The gap between the two anchor vertices along u; the hulls scale about these anchors.
          double gap = (b[0] - a[0]) * ux + (b[1] - a[1]) * uy;
          if (gap < 0) {
            continue;
          }
          double reach = -Double.MAX_VALUE;
          double back = Double.MAX_VALUE;
          for (int q = 0; q < a.length; q += 2) {
            // reach is never negative and back never positive, since each polygon's first vertex
            // projects to zero.
            reach = Math.max(reach, (a[q] - a[0]) * ux + (a[q + 1] - a[1]) * uy);
          }
          for (int q = 0; q < b.length; q += 2) {
            back = Math.min(back, (b[q] - b[0]) * ux + (b[q + 1] - b[1]) * uy);
          }
          double span = reach - back;
          // The hulls touch when ratio * span equals gap; an unnormalised normal is fine, because
          // gap and span scale together.
          best = Math.max(best, span <= 0 ? 1 : gap / span);
          if (best >= 1) {
            return 1;
          }
        }
      }
    }
    // With no edge of non-zero length, nothing limits the ratio.
    return axis ? best : 1;
  }

  /** True if any corner's two axis radii differ, so it paints as an ellipse. */
  public static boolean elliptical(float[] xy) {
    for (int i = 0; i < 4; i++) {
      // A difference within 0.01px counts as circular.
      if (Math.abs(xy[i] - xy[i + 4]) > 0.01f) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fold one side's overhang into the shared ratio: radii summing past the side
   * cap the ratio at side/sum, with the side floored at zero.
   */
  private static float fit(float f, float side, float sum) {
    // Example: side 100 and sum 160 cap f at 0.625; a negative side caps f at 0, and the sum > 0
    // check avoids dividing by zero.
    return sum > side && sum > 0 ? Math.min(f, Math.max(0, side) / sum) : f;
  }

  /**
   * Reads only the first four entries: the largest corner radius for resolve output, but only the
   * horizontal radii for per-axis output.
   */
  public static float max(float[] r) {
    return Math.max(Math.max(r[0], r[1]), Math.max(r[2], r[3]));
  }
}
