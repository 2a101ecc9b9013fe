/*
 * Maps visibility keywords to constants through a name table that the static initializer fills
 * once. of() turns a computed keyword into a constant, and css() and toString() return it.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@code visibility} longhand, the shared contract for every renderer.
 * {@link #VISIBLE} is the initial value.
 */
public enum Visibility {
  /**
   * paint the box
   */
  VISIBLE("visible"),

  /**
   * paint nothing of the box, keep its layout
   */
  HIDDEN("hidden"),

  /**
   * the {@code collapse} keyword
   */
  COLLAPSE("collapse");

  private static final Map<String, Visibility> BY_NAME = new HashMap<>();

  static {
    for (final Visibility e : values())
      BY_NAME.put(e.css, e);
  }

  private final String css;

  Visibility(final String css) {
    this.css = css;
  }

  /**
   * The value for a computed css keyword, {@link #VISIBLE} for unknowns.
   */
  public static Visibility of(final String name) {
    // HashMap.get accepts null, so a null or unknown name falls back to VISIBLE.
    final Visibility e = BY_NAME.get(name);
    return e != null ? e : VISIBLE;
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
}
