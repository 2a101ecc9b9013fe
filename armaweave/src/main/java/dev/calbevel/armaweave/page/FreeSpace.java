/*
 * Splits leftover space along one axis into the offset of the first item, from start(), and the
 * extra gap after each item but the last, from between(), for alignment keywords.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;

/// Free-space distribution along one axis: the offset of the first item and the extra space
/// inserted between items for the distributed alignment keywords.
final class FreeSpace {
  private FreeSpace() {
  }

  /// Offset of the first item: SPACE_BETWEEN at 0, CENTER at half the free space, SPACE_AROUND and
  /// SPACE_EVENLY at their leading gap, otherwise the full free space when `atEnd`, else 0; `safe`
  /// turns any negative free space into a 0 offset.
  static float start(Align.Pos pos, boolean atEnd, boolean safe, float free, int n) {
    // safe matters only for negative free space: CENTER with free -20 gives -10 unsafe and 0 safe.
    if (free < 0 && safe) return 0;
    return switch (pos) {
      case CENTER -> free / 2;
      case SPACE_BETWEEN -> 0;
      // With free 90 and n 3, SPACE_AROUND starts at 15 with gaps of 30, and SPACE_EVENLY starts
      // at 22.5 with gaps of 22.5.
      case SPACE_AROUND -> free > 0 ? free / n / 2 : 0;
      case SPACE_EVENLY -> free > 0 ? free / (n + 1) : 0;
      default -> atEnd ? free : 0;
    };
  }

  /// Extra space to insert between adjacent items: the distributed keywords split the free space
  /// evenly; 0 otherwise or when there is no positive free space.
  static float between(Align.Pos pos, float free, int n) {
    // The negated form also returns 0 when free is NaN.
    if (!(free > 0)) return 0;
    return switch (pos) {
      // A single item under SPACE_BETWEEN gets no gap and starts at 0.
      case SPACE_BETWEEN -> n > 1 ? free / (n - 1) : 0;
      case SPACE_AROUND -> free / n;
      case SPACE_EVENLY -> free / (n + 1);
      default -> 0;
    };
  }
}
