/*
 * Receives one vector frame as numbered parameter slots written by param, plus an optional block
 * of byte data written by data. width and height give the frame size. colour packs an ARGB int
 * into two consecutive slots by calling param twice.
 */
package com.callaza.soundstage.api;

/**
 * The target one vector frame is written into.
 */
public interface VectorTarget {

    /**
     * Frame width.
     *
     * @return the width
     */
    int width();

    /**
     * Frame height.
     *
     * @return the height
     */
    int height();

    /**
     * Write one frame value.
     *
     * @param i     the slot
     * @param value the value
     */
    void param(int i, int value);

    /**
     * Write a colour as two 16 bit slots: red and green in the first, blue and alpha in the second.
     *
     * @param i     the first of the two slots
     * @param argb  the colour as ARGB
     */
    default void colour(int i, int argb) {
        // Red goes to the high byte and green to the low byte, so for 0x80FF4020 this writes
        // 0xFF40 into slot i.
        param(i, ((argb >> 16 & 0xff) << 8) | (argb >> 8 & 0xff));
        // Blue goes to the high byte and alpha to the low byte, giving 0x2080 for the same colour.
        // Alpha uses >>> so that a negative ARGB int (alpha 0x80 or more) still yields 0..255
        // rather than a sign-extended value.
        param(i + 1, ((argb & 0xff) << 8) | (argb >>> 24));
    }

    /**
     * Write a block of data values.
     *
     * @param x  the horizontal position of the block
     * @param y  the vertical position of the block
     * @param w  the width of the block
     * @param h  the height of the block
     * @param data  the data to store
     */
    void data(int x, int y, int w, int h, byte[] data);
}
