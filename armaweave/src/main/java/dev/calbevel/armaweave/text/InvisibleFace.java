/*
 * Wraps another face so text keeps its full measured layout but leaves no ink. Glyph lookup,
 * advances, kerning, OpenType layout, vertical metrics and outline parameters all go to the
 * wrapped face, while both rasterise overloads and outline return null and hasOutlines answers
 * false. Each delegated call goes through inner.resolved(), so a wrapped face that builds itself
 * lazily is built on the first query rather than when the wrapper is made.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.font.Features;
import dev.calbevel.armaweave.font.OpenType;

/**
 * A face that draws nothing but measures exactly like the face it wraps: every metric, shaping and layout
 * query delegates to the wrapped face, while rasterisation and outlines return nothing and
 * {@link #invisible()} answers {@code true}.
 */
final class InvisibleFace extends Face {

    /**
     * The face whose measurements are borrowed; it is only ever queried through resolved().
     */
    private final Face inner;

    InvisibleFace(Face inner) {
        // The id gains an "invisible:" prefix so it never equals the wrapped face's id, while
        // weight and style are copied as they stand at construction.
        super("invisible:" + inner.id(), inner.weight(), inner.italic());
        this.inner = inner;
    }

    @Override
    Face resolved() {
        // Returns the wrapper itself rather than the inner face, so code that resolves a face
        // before querying it still gets the invisible behaviour; loaded() does the same.
        return this;
    }

    @Override
    Face loaded() {
        return this;
    }

    @Override
    boolean present() {
        // Answers true without resolving the wrapped face.
        return true;
    }

    @Override
    public int glyph(int cp) {
        return inner.resolved().glyph(cp);
    }

    @Override
    public boolean has(int cp) {
        return inner.resolved().has(cp);
    }

    @Override
    public int sequenceGlyph(int base, int sel) {
        return inner.resolved().sequenceGlyph(base, sel);
    }

    @Override
    public int weightMax() {
        return inner.resolved().weightMax();
    }

    @Override
    public float advance(int glyph, float px) {
        return inner.resolved().advance(glyph, px);
    }

    @Override
    public float kerning(int left, int right, float px) {
        return inner.resolved().kerning(left, right, px);
    }

    @Override
    public OpenType.Layout layout(int[] glyphs, int count, Features features, String script) {
        return inner.resolved().layout(glyphs, count, features, script);
    }

    @Override
    public boolean hasFeature(String tag) {
        return inner.resolved().hasFeature(tag);
    }

    // same shaping as the wrapped face, so its substitutions are reported here too
    @Override
    public boolean substitutes(String tag, int glyph) {
        return inner.resolved().substitutes(tag, glyph);
    }

    @Override
    public boolean kernsInLayout() {
        return inner.resolved().kernsInLayout();
    }

    @Override
    public float ascent(float px) {
        return inner.resolved().ascent(px);
    }

    @Override
    public float capHeight(float px) {
        return inner.resolved().capHeight(px);
    }

    @Override
    public float baseline(String tag, float px) {
        return inner.resolved().baseline(tag, px);
    }

    @Override
    public float descent(float px) {
        return inner.resolved().descent(px);
    }

    @Override
    public float lineGap(float px) {
        return inner.resolved().lineGap(px);
    }

    @Override
    public float[] underline(float px) {
        return inner.resolved().underline(px);
    }

    @Override
    protected float[] measureUnits() {
        // Takes the wrapped face's unitRatios() result as this face's units.
        return inner.resolved().unitRatios();
    }

    @Override
    public Coverage rasterise(int glyph, float px) {
        // No coverage for any glyph at any size; the phased overload below does the same.
        return null;
    }

    @Override
    public boolean subpixel() {
        return inner.resolved().subpixel();
    }

    @Override
    public Coverage rasterise(int glyph, float px, float fx, float fy) {
        return null;
    }

    @Override
    public Outline outline(int glyph) {
        // No outline either, matching hasOutlines() answering false.
        return null;
    }

    @Override
    public boolean hasOutlines() {
        return false;
    }

    /** Paints nothing; measures still flow like the real glyphs. */
    @Override
    public boolean invisible() {
        return true;
    }

    @Override
    public boolean embeddable() {
        return inner.resolved().embeddable();
    }

    @Override
    public Face outlineSource() {
        // Reports the wrapped face's outline source even though this face gives no outline of its
        // own.
        return inner.resolved().outlineSource();
    }

    @Override
    public String family() {
        return inner.resolved().family();
    }

    @Override
    public float outlineScale() {
        return inner.resolved().outlineScale();
    }

    @Override
    public float outlineShear() {
        return inner.resolved().outlineShear();
    }
}
