/*
 * Defines the base face type that text layout asks for glyph indices, metrics, shaping and glyph
 * coverage. Its defaults describe a face with no layout tables and no outlines. Each face takes a
 * numeric id from a static registry keyed by raster key, so equal keys share one id across
 * instances. Scaled and control-character faces are derived lazily from a face and cached on it,
 * and the em measures are computed once on first request. PENDING is a shared placeholder whose
 * lookups all report nothing.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.font.Features;
import dev.calbevel.armaweave.font.OpenType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A font face at one weight and posture: glyph lookup, metrics, layout and rasterisation. Subclasses supply the cmap,
 * the metrics and the coverage; the defaults here describe a face with no layout tables and no outlines.
 */
public abstract class Face {

    /**
     * Coverage of one glyph: a {@code width} x {@code height} block of {@code alpha} bytes, one per texel, offset
     * {@code left, top} from the pen.
     */
    public record Coverage(int width, int height, float left, float top, byte[] alpha) {
    }

    /** Face ids by raster key, so faces built with the same key share an id. */
    private static final Map<String, Integer> IDS = new ConcurrentHashMap<>();
    /**
     * Source of new ids, starting at 1; a raster key draws a value only the first time it is seen.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    /** Largest face id: ids are masked to 20 bits. */
    static final int MAX_ID = 0xFFFFF;

    /** Stands in for a face that is still loading: it covers nothing and draws nothing. */
    public static final Face PENDING = new Face("pending", 400, false) {
        @Override
        public int glyph(int codePoint) {
            return 0;
        }

        @Override
        public boolean has(int codePoint) {
            return false;
        }

        @Override
        public float advance(int glyph, float pixelSize) {
            return 0f;
        }

        @Override
        public float ascent(float pixelSize) {
            return 0f;
        }

        @Override
        public float capHeight(float pixelSize) {
            return 0f;
        }

        @Override
        public Coverage rasterise(int glyph, float pixelSize) {
            // Null coverage: the placeholder draws nothing.
            return null;
        }
    };

    private final int id;
    private final int weight;
    private final boolean italic;

    /**
     * Created lazily under the face's lock by scaled; null until the first scaled call.
     */
    private volatile Map<Long, Face> scaledFaces;
    /**
     * Set once by control, under the same lock.
     */
    private volatile Face control;

    protected Face(String rasterKey, int weight, boolean italic) {
        // The counter value is masked to 20 bits, which keeps every id within MAX_ID.
        this.id = IDS.computeIfAbsent(rasterKey, key ->
                NEXT.getAndIncrement() & MAX_ID);
        this.weight = weight;
        this.italic = italic;
    }

    /** The face at this scale and rise, made on first use and memoised per pair. */
    final Face scaled(float scale, float rise) {
        // Double-checked creation: the volatile read skips the lock once the map exists, and the
        // second null check under the lock stops two threads from installing separate maps.
        var m = scaledFaces;
        if (m == null) {
            synchronized (this) {
                if (scaledFaces == null) scaledFaces = new ConcurrentHashMap<>();
                m = scaledFaces;
            }
        }
        // The key packs the float bits of scale into the high 32 bits and those of rise into the
        // low 32. Rise is masked to 32 bits first. A negative rise such as -1f has bits
        // 0xBF800000, and their sign extension would otherwise overwrite the scale half.
        return m.computeIfAbsent(
                (long) Float.floatToIntBits(scale) << 32 | Float.floatToIntBits(rise) & 0xFFFFFFFFL,
                key -> new ScaledFace(this, scale, rise)
        );
    }

    /** The control-character face over this one, made once. */
    final Face control() {
        // Same double-checked pattern as scaled, so each face gets one ControlFace.
        var c = control;
        if (c == null) {
            synchronized (this) {
                if (control == null) control = new ControlFace(this);
                c = control;
            }
        }
        return c;
    }

    /** This face's id, shared by every face built with the same raster key. */
    public final int id() {
        return id;
    }


    /** The face that actually draws for this one; {@code this} by default. */
    Face resolved() {
        return this;
    }

    /** This face once loaded, or {@code null} while it isn't; {@code this} by default. */
    Face loaded() {
        return this;
    }

    /** Whether the face is available to draw with; always by default. */
    boolean present() {
        return true;
    }

    /** The weight this face was built for. */
    public final int weight() {
        return weight;
    }

    /** The heaviest weight this face can reach; {@link #weight} by default. */
    public int weightMax() {
        return weight;
    }

    public final boolean italic() {
        return italic;
    }

    /** The glyph index for {@code codePoint}, 0 for none. */
    public abstract int glyph(int codePoint);

    /** Whether {@code codePoint} has a glyph in this face. */
    public abstract boolean has(int codePoint);

    /**
     * The glyph for {@code base} followed by the variation selector {@code selector}, or -1 when this face has none.
     */
    public int sequenceGlyph(int base, int selector) {
        return -1;
    }

    /** Whether {@code codePoint} is in this face's range; always by default. */
    public boolean inRange(int codePoint) {
        return true;
    }

    /** The horizontal advance of {@code glyph} at {@code pixelSize}. */
    public abstract float advance(int glyph, float pixelSize);

    /** The adjustment between two adjacent glyphs at {@code pixelSize}; none by default. */
    public float kerning(int left, int right, float pixelSize) {
        return 0f;
    }

    /**
     * The glyph run laid out with {@code features} for {@code script}, or {@code null} when the face does no layout.
     */
    public OpenType.Layout layout(int[] glyphs, int n, Features features, String script) {
        return null;
    }

    /** Whether the face offers {@code feature}; not by default. */
    public boolean hasFeature(String feature) {
        return false;
    }

    /** Whether {@code feature} applies to {@code glyph}; by default whether the face offers the feature at all. */
    public boolean substitutes(String feature, int glyph) {
        // A face that offers a feature is thus taken to apply it to every glyph unless a subclass
        // narrows this.
        return hasFeature(feature);
    }

    /** Whether kerning is applied by {@link #layout}; not by default. */
    public boolean kernsInLayout() {
        return false;
    }

    /** The ascent at {@code pixelSize}. */
    public abstract float ascent(float pixelSize);

    /** The cap height at {@code pixelSize}. */
    public abstract float capHeight(float pixelSize);

    /** The offset of baseline {@code tag} at {@code pixelSize}, or {@link Float#NaN} when the face doesn't define it. */
    public float baseline(String tag, float pixelSize) {
        return Float.NaN;
    }

    /** The descent at {@code pixelSize}, by default whatever the ascent leaves of the size. */
    public float descent(float pixelSize) {
        // With pixelSize 16 and ascent 12 this gives 4; an ascent of 18 would give -2, clamped to
        // 0.
        return Math.max(0, pixelSize - ascent(pixelSize));
    }

    /** The line gap for {@code pixelSize}, by default none. */
    public float lineGap(float pixelSize) {
        return 0f;
    }


    /** The underline as {@code {position, thickness}} at {@code pixelSize}, or {@code null} when the face has none. */
    public float[] underline(float pixelSize) {
        return null;
    }

    /** The face's measures in ems, computed once by {@link #measureUnits}. */
    public final float[] unitRatios() {
        // The cache is a volatile field with no lock, so concurrent first calls may each run
        // measureUnits, and the last write stays.
        var r = unitRatios;
        return r == null ? unitRatios = measureUnits() : r;
    }

    private volatile float[] unitRatios;

    /**
     * Measures in ems: an unset slot, the advance of '0', the cap height (the ascent where the face has none), the
     * advance of U+6C34 and an unset slot. NaN where the face can't tell.
     */
    protected float[] measureUnits() {
        // All measures are taken at pixel size 1, so advances and heights come out in ems.
        int z = glyph('0');
        float cap = capHeight(1);
        // A cap height that is zero, negative or NaN falls back to the ascent; the negated
        // comparison catches NaN as well.
        if (!(cap > 0)) cap = ascent(1);
        int w = glyph(0x6C34);
        // Glyph index 0 means no glyph, so a face missing '0' or U+6C34 leaves that slot NaN
        // instead of measuring glyph 0.
        return new float[]{
                Float.NaN, z > 0 ? advance(z, 1) : Float.NaN, cap > 0 ? cap : Float.NaN, w > 0 ? advance(w, 1) : Float.NaN, Float.NaN
        };
    }

    /** The coverage of {@code glyph} at {@code pixelSize}. */
    public abstract Coverage rasterise(int glyph, float pixelSize);

    /** Whether this face rasterises at subpixel offsets; not by default. */
    public boolean subpixel() {
        return false;
    }

    /**
     * The coverage of {@code glyph} at the subpixel offset {@code fx, fy}; by default the offset is ignored.
     */
    public Coverage rasterise(int glyph, float pixelSize, float fx, float fy) {
        // A face without subpixel rendering gets the unshifted coverage.
        return rasterise(glyph, pixelSize);
    }

    /** A glyph outline: {@code unitsPerEm} units per em and its segments. */
    public record Outline(int unitsPerEm, List<float[]> segments) {
    }

    /** The outline of {@code glyph}, or {@code null} when the face has none. */
    public Outline outline(int glyph) {
        return null;
    }

    /** Whether {@link #outline} can answer; not by default. */
    public boolean hasOutlines() {
        return false;
    }

    /** Whether this face's glyphs may be embedded; yes by default. */
    public boolean embeddable() {
        return true;
    }

    /** The face whose outlines this one draws; itself by default. */
    public Face outlineSource() {
        return this;
    }

    /** The family of the outline source, {@code ""} when the face is its own source. */
    public String family() {
        // Walks outline sources: a face drawing another face's outlines reports that source's
        // family. The call recurses until a face is its own source and answers the empty string,
        // unless a subclass overrides family.
        Face s = outlineSource();
        return s == this ? "" : s.family();
    }

    /** The scale applied to the source's outlines; 1 by default. */
    public float outlineScale() {
        return 1f;
    }

    /** The horizontal shear applied to the source's outlines; none by default. */
    public float outlineShear() {
        return 0f;
    }

    /** Whether this face draws nothing; not by default. */
    public boolean invisible() {
        return false;
    }
}
