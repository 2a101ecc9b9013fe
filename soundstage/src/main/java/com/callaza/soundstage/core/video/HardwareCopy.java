/*
 * Compares a coded picture height against a fixed line threshold.
 */
package com.callaza.soundstage.core.video;

/**
 * The picture height above which the pipeline takes the hardware path.
 */
public final class HardwareCopy {

    /** Pictures with more lines than this need the hardware path. */
    public static final int ABOVE_LINES = 1080;

    private HardwareCopy() {
    }

    /**
     * @param lines the coded picture height
     * @return whether {@code lines} exceeds {@link #ABOVE_LINES}
     */
    public static boolean needsHardware(int lines) {
        // A coded height of 1088 returns true; 1080 itself returns false.
        return lines > ABOVE_LINES;
    }
}
