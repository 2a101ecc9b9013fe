/*
 * Maps hyphens keywords to constants: none drops soft hyphens, manual breaks only at them, auto
 * also hyphenates words from the language's patterns.
 */
package dev.calbevel.armaweave.css;

/** {@code hyphens}. */
public enum Hyphens {
  NONE,
  MANUAL,
  AUTO;

  /** The value for a computed keyword, {@link #MANUAL} (the initial value) for unknowns. */
  public static Hyphens of(String name) {
    if ("none".equals(name)) return NONE;
    return "auto".equals(name) ? AUTO : MANUAL;
  }
}
