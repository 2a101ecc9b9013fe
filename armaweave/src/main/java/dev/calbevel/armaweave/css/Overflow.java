/*
 * Maps overflow keywords to constants, with overlay read as auto, and tells whether a value leaves
 * the box unclipped.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Map;

/** {@code overflow}: whether a box's own content is clipped to its padding box. */
public enum Overflow {
  VISIBLE("visible"),
  HIDDEN("hidden"),
  CLIP("clip"),
  SCROLL("scroll"),
  AUTO("auto");

  private static final Map<String, Overflow> BY_NAME = new HashMap<>();
  static {
    for (Overflow o : values()) BY_NAME.put(o.css, o);
    // An alias added after the loop; a value read from overlay writes back as auto.
    BY_NAME.put("overlay", AUTO);
  }

  private final String css;

  Overflow(String css) { this.css = css; }

  /** The overflow for an overflow value, or {@link #VISIBLE} (the CSS initial value) for
   *  absent and unknown names. */
  public static Overflow of(String name) {
    // The lookup is exact, with no trimming or lowercasing, and a null name finds nothing and
    // yields VISIBLE.
    Overflow o = BY_NAME.get(name);
    return o != null ? o : VISIBLE;
  }

  public String css() { return css; }

  /** Whether this is {@code visible} or {@code clip}. */
  public boolean free() { return this == VISIBLE || this == CLIP; }

  @Override public String toString() { return css; }
}
