/*
 * Lays out a picture description as 23 integer slots with fixed indices, fills the sample-depth
 * and colour slots from stream metadata, and encodes the block into a buffer at four bytes per
 * slot. writeOutput later overwrites the output size in an already encoded buffer.
 */
package com.callaza.soundstage.core.video;

import java.nio.ByteBuffer;

public final class PictureParams {
    /**
     * Matches the index constants 0 to 22, so put writes 92 bytes for a full array.
     */
    public static final int PARAMS = 23;

    public static final int ORIGIN_X = 0;
    public static final int ORIGIN_Y = 1;
    public static final int LUMA_ROWS = 2;
    public static final int CR_OFFSET = 3;
    public static final int Y_SCALE = 4;
    public static final int Y_OFFSET = 5;
    public static final int R_CR = 6;
    public static final int G_CB = 7;
    public static final int G_CR = 8;
    public static final int B_CB = 9;
    public static final int PICTURE_WIDTH = 10;
    public static final int PICTURE_HEIGHT = 11;
    public static final int OUTPUT_WIDTH = 12;
    public static final int OUTPUT_HEIGHT = 13;
    public static final int SAMPLE_BITS = 14;
    public static final int TRANSFER = 15;
    public static final int KR = 16;
    public static final int KB = 17;
    public static final int FULL_RANGE = 18;
    public static final int PEAK = 19;
    public static final int CHROMA_STEP = 20;
    public static final int CB_OFFSET = 21;
    public static final int SAMPLE_SHIFT = 22;

    public static final int DEFAULT_PEAK = 1200;

    private PictureParams() {}

    /** Fills the sample-depth, transfer, colour-matrix, range and peak fields. */
    public static void putWide(int[] p, int bits, VideoStream.Transfer transfer, ColorMatrix mx, boolean fullRange) {
        p[SAMPLE_BITS] = bits;
        // The enum position is stored, so reordering Transfer constants changes the encoded
        // values.
        p[TRANSFER] = transfer.ordinal();
        p[KR] = mx.kr10000();
        p[KB] = mx.kb10000();
        p[FULL_RANGE] = fullRange ? 1 : 0;
        p[PEAK] = DEFAULT_PEAK;
    }

    /**
     * Writes the parameter block from the start of the buffer, four bytes per value in array
     * order: high byte, low byte, 0, 0xFF.
     */
    public static void put(ByteBuffer out, int[] p) {
        // The duplicate writes from byte 0 and leaves out's position and limit unchanged; a buffer
        // shorter than p.length*4 bytes throws BufferOverflowException.
        ByteBuffer dup = out.duplicate().clear();
        for (int v : p) {
            // Only the low 16 bits are kept, so 1200 becomes 04 B0 00 FF.
            dup.put((byte) (v >> 8)).put((byte) v).put((byte) 0).put((byte) 0xFF);
        }
    }

    /** Overwrites the OUTPUT_WIDTH and OUTPUT_HEIGHT slots of a parameter block. */
    public static void writeOutput(ByteBuffer params, int width, int height) {
        ByteBuffer dup = params.duplicate().clear();
        // Byte 48 is where slot 12 starts, and the height follows at byte 52.
        dup.position(OUTPUT_WIDTH * 4);
        dup.put((byte) (width >> 8)).put((byte) width).put((byte) 0).put((byte) 0xFF);
        dup.put((byte) (height >> 8)).put((byte) height).put((byte) 0).put((byte) 0xFF);
    }
}
