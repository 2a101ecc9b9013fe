/*
 * Keeps a window's pixel size, density and view scale, and derives the CSS viewport and CSS-pixel
 * conversions from them. The override is fixed at construction. Each update recomputes density and
 * scale and reports whether anything moved. viewWidth, viewHeight and css read the state left by
 * the latest update, while choose and windowSize are pure helpers that share the same usable-value
 * rule.
 */
package dev.calbevel.armaweave.host;

/**
 * The host's view-to-window scale model.
 *
 * <p>The scale divides the window's pixel dimensions to give the CSS viewport.
 * It is chosen in three tiers: an explicit override, else the display scale,
 * else the display density, else 1.
 */
public final class WindowScale {
    /**
     * Zero is the automatic sentinel; any other stored value is positive and finite.
     */
    private final float override;

    private volatile float density = 1f;
    /**
     * Starts at 1 and only ever takes a usable value or 1, so viewWidth, viewHeight and css never
     * divide by zero.
     */
    private volatile float scale = 1f;
    private int pixelWidth;
    private int pixelHeight;

    /** An unusable override (non-finite or not positive) means automatic scaling. */
    public WindowScale(float override) {
        this.override = usable(override) ? override : 0f;
    }

    public boolean automatic() {
        return override == 0f;
    }

    private static boolean usable(float v) {
        return v > 0f && Float.isFinite(v);
    }

    /** The scale for the given inputs, without consulting or changing state.
     *  Precedence: a usable override, else a usable display scale, else a
     *  usable density, else 1. */
    public static float choose(float override, float displayScale, float density) {
        if (usable(override)) return override;
        if (usable(displayScale)) {
            return displayScale;
        }
        return usable(density) ? density : 1f;
    }

    /** Recompute from the window's pixel size and the two dpi inputs.
     *  Returns whether the pixel size, the density or the chosen scale changed. */
    public boolean update(int pixelWidth, int pixelHeight, float density, float displayScale) {
        // Density is sanitised separately because css() uses it even when the override or display
        // scale decides the scale.
        float d = usable(density) ? density : 1f;
        float s = choose(override, displayScale, density);
        // The first update with a nonzero size always reports a change, since the pixel fields
        // start at zero.
        boolean changed = pixelWidth != this.pixelWidth
                || pixelHeight != this.pixelHeight
                || d != this.density
                || s != scale;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.density = d;
        scale = s;
        return changed;
    }

    public float scale() {
        return scale;
    }

    public float density() {
        return density;
    }

    public int pixelWidth() {
        return pixelWidth;
    }

    public int pixelHeight() {
        return pixelHeight;
    }

    /** Window width in CSS pixels -- the page's CSS viewport. */
    public float viewWidth() {
        // Example: 1920 pixels at scale 1.5 give a 1280-wide viewport.
        return pixelWidth / scale;
    }

    /** Window height in CSS pixels -- see {@link #viewWidth}. */
    public float viewHeight() {
        return pixelHeight / scale;
    }

    /** Convert window-space units to CSS pixels. */
    public float css(float windowUnits) {
        // Example: 10 units at density 2 and scale 1.5 give 20 / 1.5, about 13.3 CSS pixels.
        return windowUnits * density / scale;
    }

    /** The window size for the given CSS content size at a {@code scale}:
     *  CSS size times scale, divided by density, each at least 1. Unusable
     *  scale or density count as 1. */
    public static int[] windowSize(float cssWidth, float cssHeight, float scale, float density) {
        float d = usable(density) ? density : 1f;
        float s = usable(scale) ? scale : 1f;
        // Example: 800 by 600 at scale 2 and density 1 gives 1600 by 1200; the max keeps a tiny
        // size from rounding to 0.
        return new int[]{
            Math.max(1, Math.round(cssWidth * s / d)),
            Math.max(1, Math.round(cssHeight * s / d))};
    }
}
