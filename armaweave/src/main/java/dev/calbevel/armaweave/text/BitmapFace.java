/*
 * Presents a dot-matrix font as a face whose glyph id is the code point itself. Every per-glyph
 * call therefore looks the dots up again, and a malformed glyph is treated as absent. Advances
 * keep the bitmap's aspect ratio at the requested size, and vertical metrics are fixed shares of
 * the size. Rasterising box-filters the dots into coverage at the requested pixel height.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.font.BitmapFont;

/**
 * A bitmap font serving as an ordinary {@link Face}: measured like any other
 * run and rasterised to anti-aliased area coverage at the requested height.
 */
public final class BitmapFace extends Face {

    private final BitmapFont font;
    private final float ascentShare;

    public BitmapFace(String rasterKey, BitmapFont font, float ascentShare) {
        // Fixed at weight 400 and upright.
        super("dots:" + rasterKey, 400, false);
        this.font = font;
        this.ascentShare = ascentShare;
    }

    private BitmapFont.Glyph dots(int codePoint) {
        // A malformed glyph (non-positive size, dots shorter than width*height)
        // degrades to missing.
        BitmapFont.Glyph g = font.glyph(codePoint);
        return g == null || g.width() <= 0 || g.height() <= 0
                || g.dots().length < g.width() * g.height() ? null : g;
    }

    @Override
    public int glyph(int codePoint) {
        return dots(codePoint) == null ? 0 : codePoint;
    }

    @Override
    public boolean has(int codePoint) {
        return dots(codePoint) != null;
    }

    @Override
    public float advance(int glyph, float size) {
        BitmapFont.Glyph g = dots(glyph);
        // Width scales with the ratio of size to bitmap height, so a 5 by 8 glyph at size 16
        // advances 10. Missing or malformed glyphs advance 0.
        return g == null ? 0 : g.width() * size / g.height();
    }

    @Override
    public float ascent(float size) {
        return size * ascentShare;
    }

    @Override
    public float descent(float size) {
        // Descent and cap height are fixed fractions, 0.3 and 0.7, of the ascent share times the
        // size.
        return size * ascentShare * 0.3f;
    }

    @Override
    public float capHeight(float size) {
        return size * ascentShare * 0.7f;
    }

    @Override
    public Face.Coverage rasterise(int glyph, float pixelSize) {
        BitmapFont.Glyph dots = dots(glyph);
        // The output is always at least one pixel tall, though a missing glyph still returns null
        // just below.
        int height = Math.max(1, Math.round(pixelSize));
        if (dots == null) return null;
        // Uniform scale from the bitmap's height to the requested pixel height.
        float scale = height / (float) dots.height();
        int width = Math.max(1, Math.round(dots.width() * scale));
        byte[] cover = new byte[width * height];
        // Exact box-filter area coverage of the source dots under each output pixel.
        for (int y = 0; y < height; y++) {
            float y0 = y / scale, y1 = (y + 1) / scale;
            for (int x = 0; x < width; x++) {
                float x0 = x / scale, x1 = (x + 1) / scale;
                float sum = 0;
                for (int sy = (int) y0; sy < Math.min(dots.height(), Math.ceil(y1)); sy++) {
                    float oy = Math.min(sy + 1, y1) - Math.max(sy, y0);
                    for (int sx = (int) x0; sx < Math.min(dots.width(), Math.ceil(x1)); sx++) {
                        if (dots.dots()[sy * dots.width() + sx] != 0) {
                            sum += oy * (Math.min(sx + 1, x1) - Math.max(sx, x0));
                        }
                    }
                }
                // Each output pixel spans 1/scale source dots per side, so multiplying the covered
                // source area by scale squared yields a 0 to 1 fraction. For example, bitmap
                // height 8 at 12 px gives scale 1.5 and a width of round(7.5) = 8. The min stops
                // rounding from going past 255.
                float a = sum * scale * scale;
                cover[y * width + x] = (byte) Math.min(255, Math.round(a * 255f));
            }
        }
        // Left is 0 and top is the glyph's ascent in output pixels, negated, so the image sits
        // above the baseline.
        return new Face.Coverage(width, height, 0, -dots.ascent() * scale, cover);
    }
}
