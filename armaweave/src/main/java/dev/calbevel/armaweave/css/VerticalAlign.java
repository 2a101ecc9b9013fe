/*
 * Maps vertical-align keywords to constants through a name table that the static initializer fills
 * once. of() turns a computed keyword back into a constant, and css() and toString() return it.
 * LENGTH stands for a length shift whose amount is held elsewhere. lineRelative picks out the
 * alignments anchored to the line box.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Map;

/**
 * Inline box vertical alignment, the shared contract for every renderer.
 * {@link #TOP}, {@link #BOTTOM} and {@link #CENTER} are anchored to the line
 * box; the others are relative to the text baseline.
 */
public enum VerticalAlign {
  /**
   * The initial value: the box's baseline sits on the parent's.
   */
  BASELINE("baseline"),

  /**
   * lower subscripts
   */
  SUB("sub"),

  /**
   * raise superscripts
   */
  SUPER("super"),

  /**
   * the text's ascent edge
   */
  TEXT_TOP("text-top"),

  /**
   * the text's descent edge
   */
  TEXT_BOTTOM("text-bottom"),

  /**
   * the parent's x-height center
   */
  MIDDLE("middle"),

  /**
   * the line box's top edge
   */
  TOP("top"),

  /**
   * the line box's bottom edge
   */
  BOTTOM("bottom"),

  /**
   * midpoint of the line box
   */
  CENTER("center"),

  /**
   * the {@code -webkit-baseline-middle} keyword
   */
  WEBKIT_BASELINE_MIDDLE("-webkit-baseline-middle"),

  /**
   * a {@code <length-percentage>} shift relative to the baseline
   */
  LENGTH("length");

  /**
   * Keys are the exact css strings, so a lookup of TOP (uppercase) falls back to BASELINE.
   */
  private static final Map<String, VerticalAlign> BY_NAME =
      new HashMap<>();

  static {
    for (final VerticalAlign e : values())
      BY_NAME.put(e.css, e);
  }

  private final String css;

  VerticalAlign(final String css) {
    this.css = css;
  }

  /**
   * The value for a computed css keyword, baseline for unknown or null input.
   */
  public static VerticalAlign of(final String name) {
    final VerticalAlign e = name == null ? null : BY_NAME.get(name);
    return e != null ? e : BASELINE;
  }

  /**
   * The computed css keyword.
   */
  public String css() {
    return css;
  }

  @Override
  public String toString() {
    return css;
  }

  /** Whether the line edge, not the text baseline, anchors this alignment. */
  public boolean lineRelative() {
    // MIDDLE follows the parent's x-height, so it is not line-relative.
    return this == TOP || this == BOTTOM || this == CENTER;
  }
}
