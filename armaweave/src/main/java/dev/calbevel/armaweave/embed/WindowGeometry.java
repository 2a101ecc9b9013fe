/*
 * Immutable window bounds; NONE has zero size at the origin, with bars shown.
 */
package dev.calbevel.armaweave.embed;

/** A window's position, size and whether its bars are visible. */
public record WindowGeometry(int x, int y, int width, int height, boolean barsVisible) {
   public static final WindowGeometry NONE = new WindowGeometry(0, 0, 0, 0, true);
}
