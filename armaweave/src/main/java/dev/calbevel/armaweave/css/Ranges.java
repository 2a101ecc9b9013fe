/*
 * Holds fixed numeric limits for property values and clamps a single interpolated number into its
 * property's range. The table is filled once in the static block from grouped property names.
 * clamp looks up the property, parses the value into number and unit through Interpolate, and
 * clamps only the number.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-property numeric range bounds, used to clamp interpolated values.
 */
final class Ranges {

  private Ranges() {}

  /**
   * Filled only in the static block; a later bounds call for the same property replaces the
   * earlier range.
   */
  private static final java.util.Map<String, double[]> BOUNDS = new java.util.HashMap<>();

  private static void bounds(String prop, double lo, double hi) {
    BOUNDS.put(prop, new double[]{lo, hi});
  }

  static {
    for (String p : new String[]{"flex-grow", "flex-shrink", "stroke-width"}) {
      bounds(p, 0, Double.POSITIVE_INFINITY);
    }
    for (String p : new String[]{"opacity", "stroke-opacity", "fill-opacity",
        "flood-opacity", "stop-opacity", "shape-image-threshold"}) {
      bounds(p, 0, 1);
    }
    bounds("orphans", 1, Double.POSITIVE_INFINITY);
    bounds("widows", 1, Double.POSITIVE_INFINITY);
    bounds("column-count", 1, Double.POSITIVE_INFINITY);
    bounds("font-weight", 1, 1000);
    bounds("stroke-miterlimit", 1, Double.POSITIVE_INFINITY);
    for (String side : new String[]{"top", "right", "bottom", "left"}) {
      bounds("padding-" + side, 0, Double.POSITIVE_INFINITY);
      bounds("border-" + side + "-width", 0, Double.POSITIVE_INFINITY);
      bounds("scroll-padding-" + side, 0, Double.POSITIVE_INFINITY);
    }
    for (String p : new String[]{"background-size", "border-image-slice",
        "border-image-width", "border-image-outset", "mask-border-slice",
        "mask-border-width", "mask-border-outset"}) {
      bounds(p, 0, Double.POSITIVE_INFINITY);
    }
    for (String corner : new String[]{"top-left", "top-right", "bottom-right", "bottom-left"}) {
      bounds("border-" + corner + "-radius", 0, Double.POSITIVE_INFINITY);
    }
    for (String p : new String[]{"outline-width", "column-rule-width", "row-rule-width",
        "column-gap", "row-gap", "line-height", "shape-margin", "border-spacing",
        "font-size", "column-width"}) {
      bounds(p, 0, Double.POSITIVE_INFINITY);
    }
  }

  /**
   * Clamp a single-number value to its property's range, keeping its unit.
   * Values that are not a single number, and properties without bounds, pass
   * through unchanged.
   */
  static String clamp(String prop, String mixed) {
    double[] range = BOUNDS.get(prop);
    if (range == null || mixed == null) {
      return mixed;
    }
    // Null for anything that is not a single number, and such values are passed through unchanged.
    Interpolate.Dim m = Interpolate.exact(mixed);
    if (m == null) {
      return mixed;
    }
    double v = Double.parseDouble(m.number());
    // Example: opacity "1.5" clamps to 1; padding-left "-4px" clamps to 0 and keeps "px".
    double c = Math.max(range[0], Math.min(range[1], v));
    // An in-range value returns the original string untouched; a clamped one is narrowed to float
    // and re-formatted through fmt.
    return c == v ? mixed : Interpolate.fmt((float) c) + m.unit();
  }
}
