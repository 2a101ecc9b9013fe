/*
 * Produces an italic from an upright outline face by leaning only its rasterised glyphs. Glyph
 * lookup, advances, kerning, layout and every vertical metric are the upright's, and both
 * rasterise overloads pass the stored shear to the upright's shear-aware rasteriser. Outline
 * consumers get the upright through outlineSource() with the lean through outlineShear() and slant
 * the shapes themselves.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.font.Features;
import dev.calbevel.armaweave.font.OpenType;

/**
 * A mechanically slanted upright — every metric is the upright's, only the rasterised ink leans.
 */
final class ObliqueFace extends Face {

    /** tan(14°). */
    static final float SHEAR = (float) Math.tan(Math.toRadians(14));

    private final OutlineFace upright;
    /**
     * Horizontal lean in em per em as given to the constructor, which does not read SHEAR.
     */
    private final float shear;

    /** The upright face this one slants. */
    OutlineFace upright() {
        return upright;
    }

    ObliqueFace(OutlineFace upright, float shear) {
        // The id carries the shear and the upright's key, so two shears of one upright never share
        // an id; italic is always true whatever the upright reports.
        super("oblique:" + shear + ":" + upright.key(), upright.weight(), true);
        this.upright = upright;
        this.shear = shear;
    }

    @Override
    public int weightMax() {
        return upright.weightMax();
    }

    @Override
    public int glyph(int cp) {
        return upright.glyph(cp);
    }

    @Override
    public boolean has(int cp) {
        return upright.has(cp);
    }

    @Override
    public int sequenceGlyph(int cp, int sel) {
        return upright.sequenceGlyph(cp, sel);
    }

    @Override
    public float advance(int glyph, float px) {
        return upright.advance(glyph, px);
    }

    @Override
    public OpenType.Layout layout(int[] glyphs, int count, Features features, String script) {
        return upright.layout(glyphs, count, features, script);
    }

    @Override
    public boolean hasFeature(String tag) {
        return upright.hasFeature(tag);
    }

    @Override
    public boolean kernsInLayout() {
        return upright.kernsInLayout();
    }

    @Override
    public float kerning(int left, int right, float px) {
        return upright.kerning(left, right, px);
    }

    @Override
    public float ascent(float px) {
        return upright.ascent(px);
    }

    @Override
    public float descent(float px) {
        return upright.descent(px);
    }

    @Override
    public float lineGap(float px) {
        return upright.lineGap(px);
    }

    @Override
    public float[] underline(float px) {
        return upright.underline(px);
    }

    /** The slant is about the baseline, so the upright's baseline holds. */
    @Override
    public float baseline(String feature, float px) {
        return upright.baseline(feature, px);
    }

    @Override
    public float capHeight(float px) {
        return upright.capHeight(px);
    }

    @Override
    public Face outlineSource() {
        // Hands out the upright itself, unslanted; the lean travels separately through
        // outlineShear().
        return upright;
    }

    @Override
    public float outlineShear() {
        return shear;
    }

    @Override
    public Coverage rasterise(int glyph, float px) {
        // No sub-pixel phase: the upright adds shear times y to each x in font units before
        // scaling.
        return upright.rasterise(glyph, px, shear);
    }

    @Override
    public boolean subpixel() {
        return upright.subpixel();
    }

    /** Rasterises the slanted ink at the given sub-pixel phase. */
    @Override
    public Coverage rasterise(int glyph, float px, float fx, float fy) {
        return upright.rasterise(glyph, px, shear, fx, fy);
    }
}
