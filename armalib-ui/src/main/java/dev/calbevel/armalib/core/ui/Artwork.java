/*
 * Geometry of cover art. contentBounds finds the picture inside its borders, trimming rows and
 * columns along the edges that are fully transparent or near-black bars, as thumbnails of wide
 * video carry; a picture that is all border keeps its full bounds. fit scales a picture to the
 * largest size that fits a box, keeping its shape, and centres it there.
 */
package dev.calbevel.armalib.core.ui;

/**
 * Where artwork's content sits, and where it is drawn.
 */
public final class Artwork {

    /** Channels at or below this count as black bar. */
    private static final int DARK = 16;

    private Artwork() {
    }

    /** A pixel rectangle of a picture. */
    public record Bounds(int x, int y, int width, int height) {
    }

    /** Where a picture is drawn. */
    public record Box(double x, double y, double width, double height) {
    }

    /** The part of a {@code width}×{@code height} ARGB picture inside its transparent or black borders. */
    public static Bounds contentBounds(int[] argb, int width, int height) {
        int top = 0, bottom = height - 1, left = 0, right = width - 1;
        while (top <= bottom && border(argb, width, top, top, left, right)) {
            top++;
        }
        while (bottom > top && border(argb, width, bottom, bottom, left, right)) {
            bottom--;
        }
        while (left <= right && border(argb, width, top, bottom, left, left)) {
            left++;
        }
        while (right > left && border(argb, width, top, bottom, right, right)) {
            right--;
        }
        if (top > bottom || left > right) {
            return new Bounds(0, 0, width, height);
        }
        return new Bounds(left, top, right - left + 1, bottom - top + 1);
    }

    private static boolean border(int[] argb, int width, int y0, int y1, int x0, int x1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                int p = argb[y * width + x];
                boolean clear = (p >>> 24) == 0;
                boolean dark = ((p >> 16) & 0xFF) <= DARK && ((p >> 8) & 0xFF) <= DARK && (p & 0xFF) <= DARK;
                if (!clear && !dark) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A {@code width}×{@code height} picture scaled to fit the box at ({@code x}, {@code y}), centred in it. */
    public static Box fit(double width, double height, double x, double y, double maxWidth, double maxHeight) {
        double scale = Math.min(maxWidth / Math.max(1, width), maxHeight / Math.max(1, height));
        double w = width * scale, h = height * scale;
        return new Box(x + (maxWidth - w) / 2, y + (maxHeight - h) / 2, w, h);
    }
}
