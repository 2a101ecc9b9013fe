/*
 * Adapts a TrueType font to the face interface: metrics come from its tables in font units scaled
 * by px / unitsPerEm, shaping and feature checks use its OpenType tables when present, and glyphs
 * are rasterised from their outlines. Rasterising runs outline, vertical grid fit, a sheared
 * bounding box padded by a pixel, then segments fed to a Raster whose coverage returns with its
 * pixel origin. The public constructor reads the descriptor's own font; the package one takes a
 * specific instance and a suffix that keeps ids and keys apart.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.font.Features;
import dev.calbevel.armaweave.font.FontFace;
import dev.calbevel.armaweave.font.OpenType;
import dev.calbevel.armaweave.font.Raster;
import dev.calbevel.armaweave.font.TrueType;

import java.util.List;

/**
 * A face backed by a {@link FontFace}'s {@link TrueType} font: metrics and advances from the font tables,
 * GSUB/GPOS via {@link OpenType}, and glyphs rasterised by the anti-aliased {@link Raster} fill after vertical
 * grid fitting.
 */
public final class OutlineFace extends Face {

    private final FontFace source;
    /**
     * The font read for metrics and outlines, which may be an instance other than source.font().
     */
    private final TrueType font;
    // The source id followed by the instance setting suffix (empty for the source's own font).
    private final String key;

    public OutlineFace(FontFace source) {
        this(source, source.font(), "");
    }

    /**
     * The instance-specialised build: {@code instance} is the font to read, {@code setting} a suffix folded
     * into the face id and the key.
     */
    OutlineFace(FontFace source, TrueType instance, String setting) {
        // Example: source id "a", empty setting and family "Serif" give the id "ttf:a|Serif" and
        // the key "a".
        super("ttf:" + source.id() + setting + "|" + source.family(), source.weight(), source.italic());
        this.source = source;
        this.font = instance;
        this.key = source.id() + setting;
    }

    /** The source id plus the instance setting. */
    String key() {
        return key;
    }

    /** The descriptor's font feature settings. */
    public Features descriptorFeatures() {
        return Features.of(source.features());
    }

    /** Whether the font reports itself as bold. */
    public boolean isBoldFile() {
        return font.isBold();
    }

    /** The descriptor this face came from. */
    public FontFace source() {
        return source;
    }

    /** The family the descriptor names. */
    @Override
    public String family() {
        return source.family();
    }

    /** The underlying TrueType font. */
    public TrueType font() {
        return font;
    }

    @Override
    public float baseline(String feature, float px) {
        int v = font.baseCoord(feature);
        // Integer.MIN_VALUE from baseCoord means the font has no coordinate for that baseline and
        // becomes NaN, so callers must test with isNaN; otherwise 800 units at 16 px on a
        // 1000-unit em gives 12.8.
        return v == Integer.MIN_VALUE ? Float.NaN : v * px / font.unitsPerEm;
    }

    @Override
    protected float[] measureUnits() {
        return font.unitRatios();
    }

    @Override
    public int glyph(int cp) {
        return font.glyph(cp);
    }

    @Override
    public boolean has(int cp) {
        return font.has(cp);
    }

    @Override
    public int sequenceGlyph(int base, int selector) {
        return font.sequenceGlyph(base, selector);
    }

    @Override
    public float advance(int glyph, float px) {
        // Font units scaled to pixels: an advance of 500 at 16 px on a 1000-unit em is 8.
        return font.advance(glyph) * px / font.unitsPerEm;
    }

    @Override
    public float kerning(int left, int right, float px) {
        return font.kerning(left, right) * px / font.unitsPerEm;
    }

    @Override
    public OpenType.Layout layout(int[] glyphs, int count, Features features, String script) {
        OpenType ot = font.opentype();
        // Null when the font has no OpenType tables, so callers need a fallback; layout gets the
        // raw unit advances and the font's coords().
        return ot == null ? null : ot.layout(glyphs, count, features, script, font::advance, font.coords());
    }

    @Override
    public boolean hasFeature(String tag) {
        OpenType ot = font.opentype();
        return ot != null && ot.hasGsubFeature(Features.tag(tag));
    }

    /** Whether the font ligates the space glyph (see {@link OpenType#ligatesSpace}). */
    public boolean ligatesSpace() {
        OpenType ot = font.opentype();
        return ot != null && ot.ligatesSpace(glyph(' '));
    }

    /** Whether the feature changes the glyph: shape it alone with the feature on and compare. */
    @Override
    public boolean substitutes(String tag, int glyph) {
        OpenType ot = font.opentype();
        if (ot == null || !ot.hasGsubFeature(Features.tag(tag))) {
            return false;
        }
        // Shapes the glyph alone with only this feature switched on under the latn script; any
        // change in glyph count or glyph id counts as a substitution.
        OpenType.Layout l = ot.layout(new int[]{glyph}, 1, Features.of(tag + "=1"), "latn", font::advance, font.coords());
        return l != null && (l.glyphs().length != 1 || l.glyphs()[0] != glyph);
    }

    // Whether kerning comes from the GPOS table during layout.
    @Override
    public boolean kernsInLayout() {
        OpenType ot = font.opentype();
        return ot != null && ot.gposKern();
    }

    @Override
    public float ascent(float px) {
        return font.ascender * px / font.unitsPerEm;
    }

    @Override
    public float descent(float px) {
        // The descender is negative below the baseline, and negating gives a positive magnitude:
        // -200 at 16 px on 1000 units is 3.2.
        return -font.descender * px / font.unitsPerEm;
    }

    @Override
    public float lineGap(float px) {
        return font.lineGap * px / font.unitsPerEm;
    }

    @Override
    public float[] underline(float px) {
        // A font without a positive underline thickness yields null, so callers must handle a
        // missing array.
        if (font.underlineThickness <= 0) {
            return null;
        }
        // {underline offset below the baseline, underline thickness, strikeout centre above the baseline (0 if unset)}
        float k = px / font.unitsPerEm;
        // Subtracts half the strikeout size from its position: position 300, size 50 and k 0.016
        // give 4.4, and an underline position of -100 becomes an offset of 1.6 below.
        float strike = font.strikeoutSize > 0 && font.strikeoutPosition > 0
                ? (font.strikeoutPosition - font.strikeoutSize / 2f) * k : 0f;
        return new float[]{-font.underlinePosition * k, font.underlineThickness * k, strike};
    }

    /** Cap height from the font's metrics. */
    @Override
    public float capHeight(float px) {
        return font.capHeight * px / font.unitsPerEm;
    }

    @Override
    public int weightMax() {
        return source.weightMax();
    }

    @Override
    public boolean hasOutlines() {
        // A font with colour bitmaps reports no outlines.
        return font.colorBitmaps() == null;
    }

    @Override
    public boolean embeddable() {
        return (font.fsType() & 2) == 0;  // OS/2 fsType bit 1: restricted-license embedding
    }

    @Override
    public Outline outline(int glyph) {
        // Left in font units, with unitsPerEm passed so the consumer does its own scaling.
        return new Outline(font.unitsPerEm, font.outline(glyph).segments());
    }

    @Override
    public Coverage rasterise(int glyph, float px) {
        return rasterise(glyph, px, 0f, 0f, 0f);
    }

    @Override
    public boolean subpixel() {
        return true;
    }

    @Override
    public Coverage rasterise(int glyph, float px, float fx, float fy) {
        return rasterise(glyph, px, 0f, fx, fy);
    }

    /** Slanted rasterisation with no sub-pixel phase — see {@link #rasterise(int, float, float, float, float)}. */
    Coverage rasterise(int glyph, float px, float shear) {
        return rasterise(glyph, px, shear, 0f, 0f);
    }

    /**
     * Rasterises the glyph at {@code px} with its ink leaned {@code shear} em per em to the right and offset by
     * the sub-pixel phase {@code (fx, fy)}. The outline is grid fitted vertically ({@link GridFit}) first.
     * Returns {@code null} for an empty glyph.
     */
    Coverage rasterise(int glyph, float px, float shear, float fx, float fy) {
        // A glyph without segments has no ink and gives null.
        TrueType.Path path = font.outline(glyph);
        if (path.segments().isEmpty()) {
            return null;
        }
        float scale = px / font.unitsPerEm;
        // The fitted segments stay in font units, as the bounds below are still multiplied by
        // scale.
        List<float[]> segments = GridFit.vertical(path.segments(), scale);
        // Each segment is a flat x, y list; x is leaned by shear times y before the bounds are
        // taken, so the box covers the slanted ink.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] s : segments) {
            for (int i = 0; i < s.length; i += 2) {
                float x = s[i] + shear * s[i + 1];
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, s[i + 1]);
                maxY = Math.max(maxY, s[i + 1]);
            }
        }
        // Pixel box with y flipped (font y up, raster y down) and one spare pixel on every side: x
        // from 0 to 500 at scale 0.016 with fx 0 gives x0 -1, x1 9 and width 10.
        int x0 = (int) Math.floor(minX * scale + fx) - 1;
        int x1 = (int) Math.ceil(maxX * scale + fx) + 1;
        int y0 = (int) Math.floor(-maxY * scale + fy) - 1;
        int y1 = (int) Math.ceil(-minY * scale + fy) + 1;
        int w = x1 - x0, h = y1 - y0;
        if (w <= 0 || h <= 0) {
            return null;
        }
        Raster r = new Raster(w, h);
        // Font units → raster pixels with the slant folded in; y is flipped and the origin moved into the raster.
        float ox = fx - x0, oy = fy - y0;
        for (float[] s : segments) {
            // The array length picks the curve: 4 numbers a line, 8 a cubic, anything else a
            // quadratic of 6.
            if (s.length == 4) {
                r.line((s[0] + shear * s[1]) * scale + ox, -s[1] * scale + oy, (s[2] + shear * s[3]) * scale + ox, -s[3] * scale + oy);
            } else if (s.length == 8) {
                r.cubic((s[0] + shear * s[1]) * scale + ox, -s[1] * scale + oy, (s[2] + shear * s[3]) * scale + ox, -s[3] * scale + oy,
                        (s[4] + shear * s[5]) * scale + ox, -s[5] * scale + oy, (s[6] + shear * s[7]) * scale + ox, -s[7] * scale + oy);
            } else {
                r.quad((s[0] + shear * s[1]) * scale + ox, -s[1] * scale + oy, (s[2] + shear * s[3]) * scale + ox, -s[3] * scale + oy,
                        (s[4] + shear * s[5]) * scale + ox, -s[5] * scale + oy);
            }
        }
        // x0 and y0 travel with the coverage so it can be placed relative to the pen position; y0
        // is negative for ink above the baseline.
        return new Coverage(w, h, x0, y0, r.coverage());
    }
}
