package dev.calbevel.armaweave.font;

/**
 * A font of per-codepoint bitmap glyphs.
 */
public interface BitmapFont {

    /** A glyph bitmap with its size, ascent and pixel data. */
    record Glyph(int width, int height, int ascent, byte[] dots) {}

    /** @return the glyph for the given codepoint. */
    Glyph glyph(int codepoint);
}
