/*
 * A record for one overlaid piece of a speaker card. Its factories fill the fields a kind does not
 * use with "", 0f or 0. The factories pass values through unchanged, so keeping text within
 * MAX_TEXT, staying within MAX_PIECES and using 0–1 positions is left to whoever builds the
 * pieces.
 */
package com.callaza.soundstage.api;

/**
 * One piece of overlaid artwork a {@link VisualizerFactory} draws on a speaker's display.
 *
 * @param kind  what the piece is
 * @param text  the text a {@link Kind#LABEL} draws; empty for other kinds
 * @param x     horizontal position by fraction of the card, 0 at the left edge, 1 at the right
 * @param y     vertical position by fraction of the card, 0 at the top, 1 at the bottom
 * @param size  the text size for a label, the width for a tick; unused for artwork
 * @param argb  the colour, with alpha in the top byte; unused for artwork
 * @param radius the artwork's radius; unused for other kinds
 */
public record CardDecor(Kind kind, String text, float x, float y, float size, int argb, float radius) {
    /** What an overlaid piece can be. */
    public enum Kind {
        /** A text label. */
        LABEL,
        /** A tick mark. */
        TICK,
        /** The album art. */
        ARTWORK
    }

    /** The longest text a label carries. */
    public static final int MAX_TEXT = 40;

    /** The most pieces one card may carry. */
    public static final int MAX_PIECES = 64;

    /**
     * A text label at a position, at a size, in a colour.
     *
     * @param text the words, at most {@link #MAX_TEXT} characters
     * @param x    horizontal position by fraction of the card, 0 to 1
     * @param y    vertical position by fraction of the card, 0 to 1
     * @param size the text size
     * @param argb the colour, with alpha in the top byte
     */
    public static CardDecor label(String text, float x, float y, float size, int argb) {
        // A label uses `text`, `size` and `argb`. Its radius is set to 0f because only artwork
        // reads it.
        return new CardDecor(Kind.LABEL, text, x, y, size, argb, 0f);
    }

    /**
     * A tick at a position, tinted.
     *
     * @param x     horizontal position by fraction of the card
     * @param y     vertical position by fraction of the card
     * @param width the tick's width
     * @param argb  the tick's tint, with alpha in the top byte
     */
    public static CardDecor tick(float x, float y, float width, int argb) {
        // The tick's width goes into the `size` field and its text is empty, because the record
        // shares fields across kinds.
        return new CardDecor(Kind.TICK, "", x, y, width, argb, 0f);
    }

    /**
     * The album art at a position and size.
     *
     * @param cx     horizontal position of the artwork's centre by fraction of the card
     * @param cy     vertical position of the artwork's centre by fraction of the card
     * @param radius the artwork's radius
     */
    public static CardDecor artwork(float cx, float cy, float radius) {
        // The artwork's centre is stored in `x` and `y`. `size` and `argb` are 0 because artwork
        // draws in neither.
        return new CardDecor(Kind.ARTWORK, "", cx, cy, 0f, 0, radius);
    }
}
