/*
 * The picture height a screen wall calls for: about 120 pixels per block of the tallest screen,
 * taken up to the next of the usual video heights and never above the server's cap. With the
 * screens not known, the cap itself is used; with no screens, the smallest height.
 */
package com.callaza.soundstage.core.video;

/** Picture heights for screen walls. */
public final class DisplayResolution {

    private static final int[] HEIGHTS = {144, 240, 360, 480, 720, 1080};
    private static final int PIXELS_PER_BLOCK = 120;

    private DisplayResolution() {
    }

    /** The height for a screen {@code blocks} tall (-1 when not known) under {@code capHeight}. */
    public static int targetHeight(int blocks, int capHeight) {
        int capped = HEIGHTS[0];
        for (int h : HEIGHTS) if (h <= capHeight) capped = h;
        if (blocks < 0) return capped;
        int wanted = blocks * PIXELS_PER_BLOCK;
        for (int h : HEIGHTS) if (h >= wanted) return Math.min(h, capped);
        return capped;
    }
}
