/*
 * Maps object-fit keywords to constants and computes the size content takes inside its box for a
 * given natural size.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Map;

/** {@code object-fit}: how a replaced element fits its natural size into its box. */
public enum ObjectFit {
  FILL("fill"),
  CONTAIN("contain"),
  COVER("cover"),
  NONE("none"),
  SCALE_DOWN("scale-down");

  private static final Map<String, ObjectFit> BY_NAME = new HashMap<>();
  static { for (ObjectFit f : values()) BY_NAME.put(f.css, f); }

  private final String css;

  ObjectFit(String css) { this.css = css; }

  /** The fit for an {@code object-fit} value, or {@link #FILL} (the CSS initial value) for null
   *  and unknown names. */
  public static ObjectFit of(String name) {
    // The name is trimmed but matched case-sensitively against the keyword map.
    ObjectFit f = name == null ? null : BY_NAME.get(name.trim());
    return f != null ? f : FILL;
  }

  /** The content's displayed size {@code {w, h}} in a {@code boxW x boxH} box given a
   *  {@code natW x natH} natural size. */
  public float[] size(float boxW, float boxH, float natW, float natH) {
    float cw = boxW, ch = boxH;
    switch (this) {
      case CONTAIN, COVER, SCALE_DOWN -> {
        // The natural height is floored at 1, so a zero height cannot divide by zero.
        float aspect = natW / Math.max(1f, natH);
        boolean wider = aspect > boxW / boxH;
        // Parsed as (this == COVER) == wider. For a 100x100 box with 200x100 content (aspect 2),
        // contain gives 100x50, and cover takes the boxH * aspect branch and gives 200x100.
        cw = this == COVER == wider ? boxH * aspect : boxW;
        ch = cw / aspect;
        // scale-down: the natural size when it is smaller than the contained one
        if (this == SCALE_DOWN && (natW < cw || natH < ch)) { cw = natW; ch = natH; }
      }
      case NONE -> { cw = natW; ch = natH; }
      default -> {} // FILL: already {boxW, boxH}
    }
    return new float[] { cw, ch };
  }

  public String css() { return css; }

  @Override public String toString() { return css; }
}
