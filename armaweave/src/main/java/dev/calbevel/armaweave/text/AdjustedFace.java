/*
 * Wraps another face so that it renders at a proportion of the requested size and answers only for
 * chosen code points. Size-dependent metrics, advances and kerning call the base at size times
 * scale. Ascent, descent and gap can instead come from fixed fractions of the size, and
 * rasterising rounds the scaled size to quarter pixels. Glyph lookups outside the ranges return 0
 * or -1. The ids it does return are the base's own, so every call that takes a glyph id hands it
 * straight to the base.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.font.Features;
import dev.calbevel.armaweave.font.OpenType;

import java.util.Arrays;

/**
 * A face scaled by a size adjustment and limited to a set of code point ranges.
 * <p>
 * Every scalable measurement delegates to the base at size*scale while the glyph
 * id passes through UNCHANGED. Rasterised bitmaps snap to quarter-pixel steps.
 * Ranges subset coverage only. Optional adjust[1..3] replace the base's
 * ascent/descent/gap with explicit fractions of the size.
 */
final class AdjustedFace extends Face {

    private final Face base;
    private final float scale;
    private final float ascent, descent, gap; // NaN = delegate to base

    /** Inclusive [lo, hi] pairs; null = serve every code point. */
    private final int[] ranges;

    AdjustedFace(Face base, float[] adjust, int[] ranges) {
        // The id records the whole adjust array and the base id, so faces with different
        // adjustments get distinct ids. A non-null adjust needs at least four entries, since
        // indexes 0 to 3 are read below.
        super("adjusted:" + Arrays.toString(adjust) + ":" + base.id(), base.weight(), base.italic());
        this.base = base;
        this.scale = adjust == null ? 1 : adjust[0];
        // adjust[1..3] are explicit ascent, descent and gap fractions of the size;
        // NaN inherits the base's value.
        this.ascent = adjust == null ? Float.NaN : adjust[1];
        this.descent = adjust == null ? Float.NaN : adjust[2];
        this.gap = adjust == null ? Float.NaN : adjust[3];
        this.ranges = ranges;
    }

    /**
     * With scale 1 the size is returned untouched. Otherwise, for 13 px at scale 0.9, 13*0.9*4 =
     * 46.8 rounds to 47, giving 11.75 px. The floor of one quarter step keeps the result at 0.25
     * px or more.
     */
    private float fitted(float pixelSize) {
        // Snap to quarter-pixel steps so nearby sizes share one rasterised size.
        return scale == 1 ? pixelSize : Math.max(1, Math.round(pixelSize * scale * 4)) / 4f;
    }

    float sizeScale() { return scale; }

    /**
     * Returns the base only when no size change applies, so callers can treat an unscaled
     * adjustment as the base itself; null means the scale matters.
     */
    Face unscaled() { return scale == 1 ? base : null; }

    @Override
    public boolean inRange(int cp) {
        // Ranges are scanned linearly as consecutive lo, hi pairs, so the array must have even
        // length; both bounds are inclusive.
        if (ranges == null) return true;
        for (int i = 0; i < ranges.length; i += 2) {
            if (cp >= ranges[i] && cp <= ranges[i + 1]) return true;
        }
        return false;
    }

    @Override public int weightMax() { return base.weightMax(); }

    @Override
    public int glyph(int codePoint) {
        // Ids pass through untouched so shaping, advance, kerning and rasterising
        // all agree on the glyph.
        return inRange(codePoint) ? base.glyph(codePoint) : 0;
    }

    /**
     * Coverage needs both the range test and the base's own glyph for the code point.
     */
    @Override public boolean has(int codePoint) { return inRange(codePoint) && base.has(codePoint); }

    @Override public int sequenceGlyph(int cp, int selector) {
        // Out of range yields -1 here, whereas glyph yields 0.
        return inRange(cp) ? base.sequenceGlyph(cp, selector) : -1;
    }

    @Override public float advance(int glyph, float size) { return base.advance(glyph, size * scale); }

    @Override public float kerning(int left, int right, float size) { return base.kerning(left, right, size * scale); }

    @Override public OpenType.Layout layout(
            int[] glyphs, int n, Features features, String script) {
        return base.layout(glyphs, n, features, script);
    }

    @Override public boolean hasFeature(String tag) { return base.hasFeature(tag); }

    @Override public boolean kernsInLayout() { return base.kernsInLayout(); }

    /**
     * When an explicit fraction is set, the result is that fraction times the unscaled size; for
     * example, 0.8 at size 20 gives 16. Otherwise the base is asked at the scaled size. Descent
     * and lineGap follow the same rule.
     */
    @Override public float ascent(float size) { return Float.isNaN(ascent) ? base.ascent(size * scale) : ascent * size; }

    @Override public float descent(float size) { return Float.isNaN(descent) ? base.descent(size * scale) : descent * size; }

    @Override public float lineGap(float size) { return Float.isNaN(gap) ? base.lineGap(size * scale) : gap * size; }

    @Override public float[] underline(float size) { return base.underline(size * scale); }

    /**
     * Like the other metrics, baseline asks the base at the scaled size.
     */
    @Override public float baseline(String script, float size) { return base.baseline(script, size * scale); }

    @Override public float capHeight(float size) { return base.capHeight(size * scale); }

    @Override
    protected float[] measureUnits() {
        // The base's unit ratios, scaled by the size adjustment.
        float[] r = base.unitRatios().clone();
        // The clone keeps the multiplication from altering the array the base returned.
        for (int i = 0; i < r.length; i++) r[i] *= scale;
        return r;
    }

    @Override public Face outlineSource() { return base.outlineSource(); }

    @Override
    public float outlineScale() {
        // The adjustment compounds with the base's own outline scale.
        return scale * base.outlineScale();
    }

    @Override public float outlineShear() { return base.outlineShear(); }

    /**
     * Both rasterise variants pass the glyph id through unchanged and only swap the size for the
     * quarter-pixel fitted one.
     */
    @Override
    public Face.Coverage rasterise(int glyph, float pixelSize) { return base.rasterise(glyph, fitted(pixelSize)); }

    @Override public boolean subpixel() { return base.subpixel(); }

    @Override
    public Face.Coverage rasterise(int glyph, float pixelSize, float fx, float fy) {
        return base.rasterise(glyph, fitted(pixelSize), fx, fy);
    }

    @Override public boolean invisible() { return base.invisible(); }
}
