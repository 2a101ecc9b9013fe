/*
 * Maps position keywords to constants and reports which schemes take a box out of normal flow.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Map;

/** {@code position}: the box's positioning scheme. */
public enum Position {
  STATIC("static"),
  RELATIVE("relative"),
  ABSOLUTE("absolute"),
  FIXED("fixed"),
  STICKY("sticky");

  private final String css;

  Position(String css) { this.css = css; }

  public String css() { return css; }

  /** The CSS form. */
  @Override
  public String toString() { return css; }

  private static final Map<String, Position> BY_NAME = new HashMap<>();

  static {
    // Indexes each constant by its CSS keyword for of().
    for (Position e : values()) BY_NAME.put(e.css, e);
  }

  /** The position for a recognized {@code position} value, or {@link #STATIC} (the CSS initial
   *  value) for absent and unknown values. */
  public static Position of(String name) {
    // Exact match only: a null or differently cased name finds nothing and yields STATIC.
    Position e = BY_NAME.get(name);
    return e != null ? e : STATIC;
  }

  /** Whether a box of this scheme is taken out of the normal flow. */
  public boolean outOfFlow() { return this == ABSOLUTE || this == FIXED; }
}
