/*
 * Answers layout's text and image measurement questions. Each text query resolves the font's face
 * chain from the FontSet, then either hands that chain to the shared Shaper or reads chain metrics
 * scaled by the font size. Run widths are memoised per font, with a one-entry shortcut for the
 * most recent font and a single cap on the total that drops the whole memo. Image queries go
 * through the ImageTable and record the key of every image they consult, and readsImage later
 * reports those keys.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.data.AlphaMask;
import dev.calbevel.armaweave.data.ImageReady;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.text.BitmapFace;
import dev.calbevel.armaweave.text.Face;
import dev.calbevel.armaweave.text.FaceChain;
import dev.calbevel.armaweave.text.FontSet;
import dev.calbevel.armaweave.text.LineMetrics;
import dev.calbevel.armaweave.text.Shaper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * {@link TextMetrics} answered by the shared {@link Shaper} and the font chains
 * of a {@link FontSet}, with image geometry read from an {@link ImageTable}.
 */
public final class ShapedMetrics implements TextMetrics {
    private final FontSet fonts;
    private final ImageTable images;

    public ShapedMetrics(FontSet fonts, ImageTable images) {
        this.fonts = fonts;
        this.images = images;
    }

    /** The catalogue these measurements resolve against. */
    public FontSet fonts() { return fonts; }

    // Per-font memo of measured run widths.
    private final Map<Font, Map<String, Float>> widths = new HashMap<>();
    /**
     * Counts entries added to the memo across all fonts since the memo was last dropped.
     */
    private int remembered;
    /**
     * Compared by reference, so an equal but distinct Font object takes the slower map lookup;
     * both shortcut fields are refreshed whenever that lookup runs.
     */
    private Font lastFont;
    private Map<String, Float> lastKnown;

    @Override
    public float textWidth(String text, Font font) {
        // The last (font, map) pair is kept so consecutive lookups on one
        // font skip the outer map.
        Map<String, Float> known;
        if (font == lastFont) {
            known = lastKnown;
        } else {
            known = widths.computeIfAbsent(font, f -> new HashMap<>());
            lastFont = font;
            lastKnown = known;
        }
        Float w = known.get(text);
        if (w != null) return w;
        // A miss is measured by shaping the text against the font's chain at the font's size.
        float measured = Shaper.shared().width(fonts.chain(font), text, font.size());
        // Past the cap the whole memo is dropped rather than growing without bound.
        if (++remembered > 16_384) { widths.clear(); remembered = 0;
            known = widths.computeIfAbsent(font, f -> new HashMap<>());
            lastKnown = known; }
        known.put(text, measured);
        return measured;
    }

    @Override
    public Joined join(String[] parts, Font font, boolean rtl) {
        Shaper.Split s = Shaper.shared().split(fonts.chain(font), parts, font.size(), rtl);
        // A null split from the shaper yields a null result rather than an empty Joined.
        return s == null ? null : new Joined(s.widths(), s.paint());
    }

    @Override
    public int clusterEnd(String text, int i, Font font) {
        return Shaper.shared().clusterEnd(fonts.chain(font), text, i);
    }

    @Override
    public boolean synthesisesPosition(String text, Font font) {
        return Shaper.shared().synthesisesPosition(fonts.chain(font), text);
    }

    @Override
    public int[] spaceLigatures(String text, Font font) {
        return Shaper.shared().spaceLigatures(fonts.chain(font), text);
    }

    /**
     * Whether a face listed in the font's chain covers {@code codePoint};
     * a face still pending does not count.
     */
    @Override
    public boolean hasGlyph(Font font, int codePoint) {
        FaceChain chain = fonts.chain(font);
        Face f = chain.faceFor(codePoint);
        // No glyph is reported for a code point with no face, for one whose face is still pending,
        // or for a face the chain returns but does not list.
        return f != null && f != Face.PENDING && chain.listed(f);
    }

    /** Whether the primary face advertises {@code tag}. */
    @Override
    public boolean hasFeature(Font font, String tag) {
        return fonts.chain(font).primary().hasFeature(tag);
    }

    @Override
    public float ascent(Font font) { return fonts.chain(font).ascent(font.size()); }
    @Override
    public float descent(Font font) { return fonts.chain(font).descent(font.size()); }
    @Override
    public float capHeight(Font font) { return fonts.chain(font).capHeight(font.size()); }
    @Override
    public float baseline(Font font, String tag) { return fonts.chain(font).baseline(tag, font.size()); }
    @Override
    public float xHeight(Font font) { return fonts.chain(font).xHeight(font.size()); }
    @Override
    public float normalLineHeight(Font font) {
        FaceChain chain = fonts.chain(font);
        float size = font.size();
        // Each metric is rounded before summing, so the height is a whole number: ascent 11.6,
        // descent 3.4 and gap 0.5 give 12 + 3 + 1 = 16, where the unrounded sum would be 15.5.
        return Math.round(chain.ascent(size)) + Math.round(chain.descent(size))
            + Math.round(chain.lineGap(size));
    }

    // The extent above and below the baseline needed by fallback faces used
    // for the text's visible code points, or null when only the first
    // available face is used.
    @Override
    public float[] usedExtent(Font font, String text) {
        FaceChain chain = fonts.chain(font);
        Face first = chain.firstAvailable();
        float size = font.size();
        float up = 0;
        float down = 0;
        boolean any = false;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            // Stepping by the char count treats a surrogate pair as one code point.
            i += Character.charCount(cp);
            // skip spaces, controls, ignorables, format characters and variation selectors
            if (cp > 32 && !FaceChain.ignorable(cp) && Character.getType(cp) != Character.FORMAT
                && (cp < 0xFE00 || cp > 0xFE0F) && (cp < 0xE0100 || cp > 0xE01EF)) {
                Face f = chain.faceFor(cp);
                // The first available face is excluded, as is any face that is pending or
                // unlisted, so only fallback use widens the extent.
                if (f != null && f != first && f != Face.PENDING && chain.listed(f)) {
                    float a = Math.round(f.ascent(size));
                    float d = Math.round(f.descent(size));
                    // LineMetrics.leadingAbove splits the line gap: the part above is added to the
                    // ascent and the rest to the descent. For a single face, up plus down
                    // therefore equals its rounded ascent, descent and gap together.
                    float above = LineMetrics.leadingAbove(a + d + Math.round(f.lineGap(size)), a, d);
                    up = Math.max(up, a + above);
                    down = Math.max(down, d + Math.round(f.lineGap(size)) - above);
                    // The extents are maxima over all fallback faces met, with each face measured
                    // on its own.
                    any = true;
                }
            }
        }
        return any ? new float[]{up, down} : null;
    }

    // Bitmap primaries get a minimum line height of 11/8 of the font size.
    @Override
    public float minLineHeight(Font font) {
        if (!(fonts.chain(font).primary() instanceof BitmapFace)) return 0;
        // Math.round keeps this whole: size 16 gives 22, and size 12 gives 16.5, which rounds to
        // 17.
        return Math.round(font.size() * 11f / 8f);
    }

    /**
     * Holds the image keys consulted by any query; in this class entries are only ever added.
     */
    private final Set<String> imageReads = new HashSet<>();

    @Override
    public boolean readsImage(String key) { return imageReads.contains(key); }

    /** No intrinsic geometry to ask for: empty source, icon reference, or no image table. */
    private boolean noPicture(String src) {
        return images == null || src.isEmpty() || src.startsWith("icon:");
    }

    // Every image query records the image key it read.
    @Override
    public float[] imageSize(String src) {
        if (noPicture(src)) return null;
        // The key is recorded before the lookup, so an image that is not ready or has failed still
        // counts as read.
        imageReads.add(ImageRef.of(src, 0, 0).key());
        ImageReady img = images.need(ImageRef.of(src, 0, 0));
        // Null when the table has nothing yet for the ref or its load failed; otherwise the source
        // width and height.
        return img == null || img.failed() ? null
            : new float[]{img.srcWidth(), img.srcHeight()};
    }

    @Override
    public float[] imageIntrinsic(String src) {
        if (noPicture(src)) return null;
        imageReads.add(ImageRef.of(src, 0, 0).key());
        ImageReady img = images.need(ImageRef.of(src, 0, 0));
        // Three values in order: intrinsic width, intrinsic height and ratio.
        return img == null || img.failed() ? null
            : new float[]{img.intrinsicWidth(), img.intrinsicHeight(), img.ratio()};
    }

    /**
     * The alpha mask of the image, or null while it is not ready or has failed.
     */
    @Override
    public AlphaMask shapeMask(String src) {
        if (noPicture(src)) return null;
        imageReads.add(ImageRef.of(src, 0, 0).key());
        ImageReady img = images.need(ImageRef.of(src, 0, 0));
        return img == null || img.failed() ? null : img.mask();
    }

}
