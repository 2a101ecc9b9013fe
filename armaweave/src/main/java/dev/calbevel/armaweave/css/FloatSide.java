/*
 * The physical side a box floats to once logical float values have been resolved.
 */
package dev.calbevel.armaweave.css;

/** The used {@code float} side. */
public enum FloatSide {
  NONE,
  LEFT,
  RIGHT
}
