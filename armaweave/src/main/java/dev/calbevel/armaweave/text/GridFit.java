/*
 * Rounds a glyph's extents above and below the baseline to whole pixels by scaling its y
 * coordinates, and leaves x untouched.
 */
package dev.calbevel.armaweave.text;

import java.util.ArrayList;
import java.util.List;

/// Scales a glyph's y coordinates so its extents on either side of the baseline land on whole
/// pixels. X coordinates are untouched.
final class GridFit {

  private GridFit() {}

  /// Copies of `segments` with every y scaled — non-negative ones by the factor fitting the
  /// largest y, negative ones by the factor fitting the smallest — or the same list untouched
  /// when both factors come out 1.
  static List<float[]> vertical(List<float[]> segments, float scale) {
    // With a positive scale, these start values make an empty list give factors of 1, so it is
    // returned unchanged.
    float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    for (float[] seg : segments) {
      // Odd indices hold the y values of the x, y pairs.
      for (int i = 1; i < seg.length; i += 2) {
        minY = Math.min(minY, seg[i]);
        maxY = Math.max(maxY, seg[i]);
      }
    }
    float up = factor(maxY * scale);     // extent on the positive side
    float down = factor(-minY * scale);  // extent on the negative side
    if (up == 1 && down == 1) return segments;
    List<float[]> out = new ArrayList<>(segments.size());
    for (float[] seg : segments) {
      float[] c = seg.clone();
      // Example: maxY 0.72 at scale 10 is 7.2 px, which rounds to 7, so every positive y is
      // multiplied by 7 / 7.2 ≈ 0.972. A y of 0 stays 0.
      for (int i = 1; i < c.length; i += 2) c[i] *= c[i] >= 0 ? up : down;
      out.add(c);
    }
    return out;
  }

  /// The multiplier that rounds `extent` to a whole number, or 1 when there is nothing to round.
  static float factor(float extent) {
    if (!(extent > 0)) return 1; // empty or non-positive extent: nothing to fit
    float rounded = Math.round(extent);
    // An extent under half a pixel rounds to 0 and is left as it is rather than collapsed.
    return rounded == 0 ? 1 : rounded / extent;
  }
}
