/*
 * Carries one decode result. Every constructor feeds the eleven-field canonical one, filling mask
 * with null and vector with false when they are left out. failure() sets all sizes to 0, so its
 * intrinsic size and ratio are NaN, yet fluid() stays false because failed is set.
 */
package dev.calbevel.armaweave.data;

/**
 * A decoded image: its ref, the source pixel size (0 when it failed), the draw size, and failure.
 * {@code intrinsicWidth/Height} are the intrinsic size and {@code ratio} the intrinsic
 * width/height, NaN when unknown; {@code mask} is an optional alpha mask and {@code vector} marks
 * vector images.
 */
public record ImageReady(ImageRef ref, int srcWidth, int srcHeight, int width, int height, boolean failed,
                         float intrinsicWidth, float intrinsicHeight, float ratio,
                         AlphaMask mask, boolean vector) implements Data {
    /** Mask-less, raster. */
    public ImageReady(ImageRef ref, int srcWidth, int srcHeight, int width, int height, boolean failed,
                      float intrinsicWidth, float intrinsicHeight, float ratio) {
        this(ref, srcWidth, srcHeight, width, height, failed, intrinsicWidth, intrinsicHeight, ratio, null, false);
    }
    /** The source pixel size as the intrinsic size, NaN for an empty axis. */
    public ImageReady(ImageRef ref, int srcWidth, int srcHeight, int width, int height, boolean failed) {
        // Example: a 200 by 100 source gives an intrinsic size of 200, 100 and a ratio of 2. A
        // zero width leaves both the width and the ratio NaN, so an image that loaded reports
        // fluid().
        this(ref, srcWidth, srcHeight, width, height, failed,
                srcWidth > 0 ? srcWidth : Float.NaN, srcHeight > 0 ? srcHeight : Float.NaN,
                srcWidth > 0 && srcHeight > 0 ? (float) srcWidth / srcHeight : Float.NaN);
    }
    /**
     * The with methods copy every other field unchanged, so a mask or the vector flag can be added
     * after decoding.
     */
    public ImageReady withMask(AlphaMask mask) {
        return new ImageReady(ref, srcWidth, srcHeight, width, height, failed, intrinsicWidth, intrinsicHeight, ratio, mask, vector);
    }
    public ImageReady withVector(boolean vector) {
        return new ImageReady(ref, srcWidth, srcHeight, width, height, failed,
                intrinsicWidth, intrinsicHeight, ratio, mask, vector);
    }

    /** A failed image with no size. */
    public static ImageReady failure(ImageRef ref) { return new ImageReady(ref, 0, 0, 0, 0, true); }
    /** Whether the image loaded but has no intrinsic ratio. */
    public boolean fluid() { return !failed && Float.isNaN(ratio); }
}
