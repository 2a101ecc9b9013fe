/*
 * The station TV page is laid out at a fixed design size, 960 by 540, and drawn scaled to fill the
 * card it lands on; the scale is the one that fits the design into the card, never below a quarter.
 */
package com.callaza.soundstage.core.hive365;

/** The scale of the station TV page for a card size. */
public final class StationTvSize {

    private static final float DESIGN_WIDTH = 960f;
    private static final float DESIGN_HEIGHT = 540f;
    private static final float SMALLEST = 0.25f;

    private StationTvSize() {
    }

    /** Card pixels per page unit for a card of {@code width} by {@code height} pixels. */
    public static float scale(int width, int height) {
        return Math.max(SMALLEST, Math.min(width / DESIGN_WIDTH, height / DESIGN_HEIGHT));
    }
}
