/*
 * Maps resize keywords to the physical axes a user may drag; logical keywords resolve against the
 * writing mode.
 */
package dev.calbevel.armaweave.css;

/** {@code resize}: which axes of a box the user may resize. */
public enum Resize {
  NONE,
  BOTH,
  HORIZONTAL,
  VERTICAL;

  /** The resize for a computed keyword; block and inline map through the writing mode. */
  public static Resize of(String name, boolean vertical) {
    if (name == null) return NONE;
    return switch (name.trim()) {
      case "both" -> BOTH;
      case "horizontal" -> HORIZONTAL;
      case "vertical" -> VERTICAL;
      case "block" -> vertical ? HORIZONTAL : VERTICAL;
      case "inline" -> vertical ? VERTICAL : HORIZONTAL;
      default -> NONE;
    };
  }
}
