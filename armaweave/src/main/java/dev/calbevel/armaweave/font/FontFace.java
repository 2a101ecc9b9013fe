/*
 * Holds one font-face record, made of a parsed TrueType font with its family, weight range, italic
 * flag, variation ranges and settings, and measures text with it. The shorter constructors chain
 * into the canonical one. They default stretch to 100..100, slant to 0..0, settings to an empty
 * map, adjust and ranges to null, and features to an empty string. The single-weight form uses the
 * weight as both bounds.
 */
package dev.calbevel.armaweave.font;

import java.util.Map;

/**
 * One @font-face record: family name, weight range, style, variation
 * ranges and settings, and the parsed font.
 */
public record FontFace(String id, String family, int weight, int weightMax,
                       boolean italic, TrueType font,
                       float stretchMin, float stretchMax,
                       float slantMin, float slantMax,
                       Map<String, Float> settings, float[] adjust,
                       int[] ranges, String features) {

    // Shorter constructors fill in the defaults.
    public FontFace(String id, String family, int weight, int weightMax,
                    boolean italic, TrueType font) {
        this(id, family, weight, weightMax, italic, font,
                100f, 100f, 0f, 0f, Map.of());
    }

    public FontFace(String id, String family, int weight, int weightMax,
                    boolean italic, TrueType font, float stretchMin,
                    float stretchMax, float slantMin, float slantMax,
                    Map<String, Float> settings) {
        this(id, family, weight, weightMax, italic, font, stretchMin,
                stretchMax, slantMin, slantMax, settings, null, null, "");
    }

    public FontFace(String id, String family, int weight, int weightMax,
                    boolean italic, TrueType font, float stretchMin,
                    float stretchMax, float slantMin, float slantMax,
                    Map<String, Float> settings, float[] adjust,
                    int[] ranges) {
        this(id, family, weight, weightMax, italic, font, stretchMin,
                stretchMax, slantMin, slantMax, settings, adjust,
                ranges, "");
    }

    public FontFace(String id, String family, int weight, boolean italic,
                    TrueType font) {
        this(id, family, weight, weight, italic, font);
    }

    /** Pen advance width of {@code text} at the given pixel size. */
    public float width(String text, float size) {
        // Font units convert to pixels by size over unitsPerEm; at 16 px and 1000 units per em, a
        // 500-unit advance adds 8 px.
        float scale = size / font.unitsPerEm;
        float w = 0;
        int previous = -1;
        // The loop steps by code point, so a surrogate pair maps to one glyph.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            int g = font.glyph(cp);
            // Kerning applies only between consecutive glyphs, so the first glyph gets none and a
            // one-character string measures just its advance.
            if (previous >= 0) {
                w += font.kerning(previous, g) * scale;
            }
            w += font.advance(g) * scale;
            previous = g;
        }
        return w;
    }

    /** Ascent in pixels. */
    public float ascent(float size) {
        return font.ascender * size / font.unitsPerEm;
    }

    /** Cap height in pixels. */
    public float capHeight(float size) {
        return font.capHeight * size / font.unitsPerEm;
    }
}
