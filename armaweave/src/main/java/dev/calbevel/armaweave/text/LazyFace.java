/*
 * Stands in for a face that is costly to build. The raster key, weight and italic flag are known
 * up front, and the first query that needs more calls the factory; every later query delegates to
 * its result. Optional ranges let glyph, has and sequenceGlyph turn away code points outside them
 * without building anything. follow records a successor that the factory can read through next(),
 * so it must be called before the first resolution for the factory to see it.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.font.Features;
import dev.calbevel.armaweave.font.OpenType;

import java.util.function.Function;

/**
 * A face whose real implementation is built on first need by a factory. The raster key, weight and style are
 * fixed at construction; every other query resolves the real face first ({@link #resolved()}, synchronised so
 * the factory runs once). Optional code-point ranges limit which characters this face answers for.
 */
final class LazyFace extends Face {

    /**
     * Flat inclusive pairs {lo, hi, lo, hi, ...}; null accepts every code point, so {0x41, 0x5A}
     * would answer only for that one span.
     */
    private final int[] ranges;
    /**
     * Receives this LazyFace as its argument, so it can reach next() and the fixed key, weight and
     * style.
     */
    private final Function<LazyFace, Face> make;
    /** The face set by {@link #follow}, available to the factory. */
    private volatile Face next;
    /**
     * Null until the factory has run; volatile so the unlocked read in resolved() sees a fully
     * published face.
     */
    private volatile Face real;

    LazyFace(String rasterKey, int weight, boolean italic, int[] ranges, Function<LazyFace, Face> make) {
        super(rasterKey, weight, italic);
        this.ranges = ranges;
        this.make = make;
    }

    /** Records the face this one chains to. */
    void follow(Face next) {
        this.next = next;
    }

    /** The face set by {@link #follow}, or {@code null}. */
    Face next() {
        return next;
    }

    /** The real face, built once on first need. */
    @Override
    Face resolved() {
        // Double-checked: the unlocked volatile read skips the lock once the face is built, and
        // the re-read under the lock makes racing first callers share one factory call. If the
        // factory throws, real stays null and the next call tries again.
        Face r = real;
        if (r == null) {
            synchronized (this) {
                r = real;
                if (r == null) {
                    r = make.apply(this);
                    real = r;
                }
            }
        }
        return r;
    }

    @Override
    Face loaded() {
        // Unlike resolved(), this never triggers the factory and is null while nothing has been
        // built.
        return real;
    }

    @Override
    boolean present() {
        // Forces the build, so asking whether the face is present costs a factory call.
        return resolved().present();
    }

    @Override
    public boolean inRange(int cp) {
        if (ranges == null) {
            return true;
        }
        // Steps over pairs, so the array must hold an even number of entries; a code point equal
        // to either bound matches.
        for (int i = 0; i < ranges.length; i += 2) {
            if (cp >= ranges[i] && cp <= ranges[i + 1]) {
                return true;
            }
        }
        return false;
    }

    // code points outside the ranges are answered without resolving the real face
    @Override
    public int glyph(int cp) {
        // Out-of-range code points get glyph 0 here, -1 from sequenceGlyph and false from has,
        // none of which builds the real face.
        return inRange(cp) ? resolved().glyph(cp) : 0;
    }

    @Override
    public boolean has(int cp) {
        return inRange(cp) && resolved().has(cp);
    }

    @Override
    public int sequenceGlyph(int base, int sel) {
        return inRange(base) ? resolved().sequenceGlyph(base, sel) : -1;
    }

    @Override
    public int weightMax() {
        // From here on no range check applies: every query resolves the real face first.
        return resolved().weightMax();
    }

    @Override
    public float advance(int glyph, float px) {
        return resolved().advance(glyph, px);
    }

    @Override
    public float kerning(int left, int right, float px) {
        return resolved().kerning(left, right, px);
    }

    @Override
    public OpenType.Layout layout(int[] glyphs, int count, Features features, String script) {
        return resolved().layout(glyphs, count, features, script);
    }

    @Override
    public boolean hasFeature(String tag) {
        return resolved().hasFeature(tag);
    }

    @Override
    public boolean substitutes(String tag, int glyph) {
        return resolved().substitutes(tag, glyph);
    }

    @Override
    public boolean kernsInLayout() {
        return resolved().kernsInLayout();
    }

    @Override
    public float ascent(float px) {
        return resolved().ascent(px);
    }

    @Override
    public float capHeight(float px) {
        return resolved().capHeight(px);
    }

    @Override
    public float baseline(String tag, float px) {
        return resolved().baseline(tag, px);
    }

    @Override
    public float descent(float px) {
        return resolved().descent(px);
    }

    @Override
    public float lineGap(float px) {
        return resolved().lineGap(px);
    }

    @Override
    public float[] underline(float px) {
        return resolved().underline(px);
    }

    @Override
    protected float[] measureUnits() {
        return resolved().unitRatios();
    }

    @Override
    public Coverage rasterise(int glyph, float px) {
        return resolved().rasterise(glyph, px);
    }

    @Override
    public boolean subpixel() {
        return resolved().subpixel();
    }

    @Override
    public Coverage rasterise(int glyph, float px, float fx, float fy) {
        return resolved().rasterise(glyph, px, fx, fy);
    }

    @Override
    public Outline outline(int glyph) {
        return resolved().outline(glyph);
    }

    @Override
    public boolean hasOutlines() {
        return resolved().hasOutlines();
    }

    @Override
    public boolean invisible() {
        return resolved().invisible();
    }

    @Override
    public boolean embeddable() {
        return resolved().embeddable();
    }

    @Override
    public Face outlineSource() {
        return resolved().outlineSource();
    }

    @Override
    public String family() {
        return resolved().family();
    }

    @Override
    public float outlineScale() {
        return resolved().outlineScale();
    }

    @Override
    public float outlineShear() {
        return resolved().outlineShear();
    }
}
