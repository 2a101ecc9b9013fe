/*
 * Holds a grid of alpha coverage that is read one cell at a time.
 */
package dev.calbevel.armaweave.data;

/// A `width` by `height` grid of alpha coverage, one byte per cell,
/// stored row by row.
public record AlphaMask(int width, int height, byte[] alpha) implements Data {
    /// The largest side of a grid.
    public static final int MAX_SIDE = 512;

    /// Coverage 0..1 at an integer grid cell.
    public float at(int x, int y) {
        // Callers keep x within 0..width-1 and y within 0..height-1. The 0xff mask reads the byte
        // as unsigned, so byte 128 gives about 0.502.
        return (alpha[y * width + x] & 0xff) / 255f;
    }
}
