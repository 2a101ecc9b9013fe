/*
 * Draws and advances a run at a multiple of the size it is asked for while leaving the line's
 * vertical metrics alone. Advance, kerning, baseline and both rasterise overloads call the base
 * face with px * scale, whereas ascent, descent, line gap, underline and cap height use px
 * unchanged. The rise is only stored and handed out by rise(); nothing here moves glyphs by it.
 */
package dev.calbevel.armaweave.text;

/**
 * A face whose glyphs are measured and drawn at a multiple of the requested size, with a baseline rise.
 * Advances, kerning, baselines and rasterisation use the scaled size; ascent, descent, line gap, underline and
 * cap height stay the base face's at the unscaled size.
 */
final class ScaledFace extends Face {

    private final Face base;
    private final float scale;
    private final float rise;

    ScaledFace(Face base, float scale, float rise) {
        // The id carries the scale, so each multiple of one base face gets its own id.
        super("scaled:" + scale + ":" + base.id(), base.weight(), base.italic());
        this.base = base;
        this.scale = scale;
        this.rise = rise;
    }

    /** How far this run's baseline is raised. */
    float rise() {
        return rise;
    }

    @Override
    public int weightMax() {
        return base.weightMax();
    }

    @Override
    public int glyph(int cp) {
        return base.glyph(cp);
    }

    @Override
    public boolean has(int cp) {
        return base.has(cp);
    }

    @Override
    public int sequenceGlyph(int cp, int sel) {
        return base.sequenceGlyph(cp, sel);
    }

    @Override
    public float advance(int glyph, float px) {
        // A px of 16 with scale 0.6 is measured at 9.6.
        return base.advance(glyph, px * scale);
    }

    @Override
    public float kerning(int left, int right, float px) {
        return base.kerning(left, right, px * scale);
    }

    @Override
    public float ascent(float px) {
        // Unscaled, so a scaled run does not change the line's height.
        return base.ascent(px);
    }

    @Override
    public float descent(float px) {
        return base.descent(px);
    }

    @Override
    public float lineGap(float px) {
        return base.lineGap(px);
    }

    @Override
    public float[] underline(float px) {
        return base.underline(px);
    }

    @Override
    public float baseline(String feature, float px) {
        // Scaled like the advances, unlike the vertical metrics above.
        return base.baseline(feature, px * scale);
    }

    @Override
    public float capHeight(float px) {
        return base.capHeight(px);
    }

    /** The outline source is the base's; the scale is reported through {@link #outlineScale()}. */
    @Override
    public Face outlineSource() {
        return base.outlineSource();
    }

    @Override
    public float outlineScale() {
        // Scales multiply through nested wrappers: 0.6 over a base reporting 0.5 gives 0.3.
        return scale * base.outlineScale();
    }

    /** The slant is the base's — a wrapped oblique leans like the oblique it is. */
    @Override
    public float outlineShear() {
        return base.outlineShear();
    }

    @Override
    public Coverage rasterise(int glyph, float px) {
        return base.rasterise(glyph, px * scale);
    }

    @Override
    public boolean subpixel() {
        return base.subpixel();
    }

    @Override
    public Coverage rasterise(int glyph, float px, float fx, float fy) {
        return base.rasterise(glyph, px * scale, fx, fy);
    }

    /** Stays invisible when the base is. */
    @Override
    public boolean invisible() {
        return base.invisible();
    }
}
