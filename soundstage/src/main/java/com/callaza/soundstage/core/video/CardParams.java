/*
 * Keeps a fixed block of 256 unsigned 16-bit values addressed by named slot indices, fills it
 * through set and colour, and serialises it with write into 1024 bytes. copyFrom and sameAs copy
 * or compare a whole block value by value.
 */
package com.callaza.soundstage.core.video;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A block of 256 sixteen-bit parameters for the card's shader, written out as four bytes per value.
 * The constants below name the slots.
 */
public final class CardParams {

    /**
     * 64 by 4 gives 256 values and 1024 bytes; every slot index below has to stay under 256.
     */
    public static final int COLUMNS = 64;
    public static final int ROWS = 4;
    /** The number of values in the block. */
    public static final int VALUES = COLUMNS * ROWS;
    /** The block's size in bytes. */
    public static final int BYTES = VALUES * 4;
    /** The most bar heights the block holds, stored from {@link #BAR_HEIGHTS} up to {@link #OVERLAY_TOP}. */
    public static final int MAX_BANDS = 48;

    public static final int MODE = 0, FLAGS = 1, WIDTH = 2, HEIGHT = 3;
    public static final int BAR_LEFT = 4, BAR_RIGHT = 5;
    public static final int BARS_TOP = 6, BARS_BOTTOM = 7;
    /**
     * Colour slots take two values each through colour(), so BAR_RG fills 8 and 9, BAR2_RG fills
     * 72 and 73, and PLAIN_TOP_RG and PLAIN_BOTTOM_RG fill 204 to 207.
     */
    public static final int BAR_RG = 8, BAR_BA = 9;
    public static final int DARKNESS = 10;
    public static final int PROGRESS_Y = 11, PROGRESS_H = 12, PROGRESS_FILLED = 13;
    /**
     * Bar heights run from 16 up to 63, which is the 48 slots of MAX_BANDS ending just below
     * OVERLAY_TOP.
     */
    public static final int BAR_HEIGHTS = 16;

    public static final int OVERLAY_TOP = 64;
    public static final int OVERLAY_MARGIN = 65;
    public static final int OVERLAY_BAR_Y = 66;
    public static final int OVERLAY_BAR_H = 67;
    public static final int OVERLAY_FILLED = 68;
    public static final int PIXEL_BLOOM = 69;
    public static final int PIXEL_GAP_KEEP = 70;
    public static final int PIXEL_GAP_FROM = 71;
    public static final int BAR2_RG = 72;
    public static final int BAR_COUNT = 74;
    public static final int BAR_SPLIT = 75;
    public static final int PLAIN_TOP_RG = 204, PLAIN_BOTTOM_RG = 206;

    // Which drawing:
    public static final int MODE_CARD = 0;
    public static final int MODE_PIXEL = 2;
    public static final int MODE_SCENE = 11;

    /**
     * Flags are distinct bits, so several can be ORed into the FLAGS slot; FLAG_ART | FLAG_SPLIT
     * is 5.
     */
    public static final int FLAG_ART = 1;
    public static final int FLAG_STREAM = 2;
    public static final int FLAG_SPLIT = 4;

    private final int[] values = new int[VALUES];

    /** One value, clamped to an unsigned 16-bit range. */
    public void set(int index, int value) {
        // Out-of-range values saturate: -5 stores 0 and 70000 stores 65535, while an index outside
        // 0..255 throws.
        values[index] = Math.max(0, Math.min(0xFFFF, value));
    }

    /** A colour as two values: red and green at {@code rgIndex}, blue and alpha at {@code rgIndex + 1}, eight bits each. */
    public void colour(int rgIndex, int argb) {
        set(rgIndex, (((argb >> 16) & 0xFF) << 8) | ((argb >> 8) & 0xFF));
        set(rgIndex + 1, ((argb & 0xFF) << 8) | (argb >>> 24));
    }

    public int get(int index) {
        return values[index];
    }

    public void clear() {
        java.util.Arrays.fill(values, 0);
    }

    public void copyFrom(CardParams other) {
        System.arraycopy(other.values, 0, values, 0, VALUES);
    }

    public boolean sameAs(CardParams other) {
        return other != null && java.util.Arrays.equals(values, other.values);
    }

    /** Writes each value as four bytes: high byte, low byte, {@code 0x00}, {@code 0xFF}. */
    public void write(ByteBuffer out) {
        // All values are written in slot order, so out needs BYTES remaining or ByteBuffer.put
        // throws; 0x1234 becomes 12 34 00 FF.
        for (int value : values) {
            out.put((byte) (value >> 8)).put((byte) value).put((byte) 0x00).put((byte) 0xFF);
        }
    }
}
