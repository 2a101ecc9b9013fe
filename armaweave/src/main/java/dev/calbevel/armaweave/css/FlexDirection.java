/*
 * Maps flex-direction keywords to constants and reports the main axis and its direction.
 */
package dev.calbevel.armaweave.css;

/** {@code flex-direction}. */
public enum FlexDirection {
  ROW,
  ROW_REVERSE,
  COLUMN,
  COLUMN_REVERSE;

  /** The direction for a computed keyword, {@link #ROW} for unknowns. */
  public static FlexDirection of(String name) {
    if (name == null) return ROW;
    return switch (name.trim()) {
      case "row-reverse" -> ROW_REVERSE;
      case "column" -> COLUMN;
      case "column-reverse" -> COLUMN_REVERSE;
      default -> ROW;
    };
  }

  /** Whether the main axis is the block axis. */
  public boolean column() { return this == COLUMN || this == COLUMN_REVERSE; }

  /** Whether items run from the main end. */
  public boolean reverse() { return this == ROW_REVERSE || this == COLUMN_REVERSE; }
}
