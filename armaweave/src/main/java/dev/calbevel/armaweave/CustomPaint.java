package dev.calbevel.armaweave;

import dev.calbevel.armaweave.page.Box;

/**
 * Hook that paints a custom box with the canvas primitives.
 */
@FunctionalInterface
public interface CustomPaint {
    /** Paint the box at the given size and position. */
    void paint(Canvas canvas, Box self, float w, float h, float drawX, float drawY);
}
