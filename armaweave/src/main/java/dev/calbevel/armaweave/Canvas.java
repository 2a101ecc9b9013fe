/*
 * The drawing surface an integrator implements. The abstract methods cover text metrics,
 * rectangles, rounded boxes, lines, circles, text, images, and paired clip and opacity stacks. The
 * defaults reduce richer calls (per-corner or elliptic radii, fitted images, rounded clips) to the
 * simpler primitives, so a minimal canvas still draws everything, only less exactly. Each pushClip
 * needs a matching popClip, and each pushOpacity a matching popOpacity. Colors are packed ARGB
 * ints.
 */
package dev.calbevel.armaweave;

import dev.calbevel.armaweave.page.Icons;

/** The integrator's drawing surface. */
public interface Canvas {

    // Device pixels per CSS pixel.
    default float pixelScale() {
        // Returns 1 by default, meaning one device pixel per CSS pixel.
        return 1f;
	}

    float textWidth(String text, Font f);

    float ascent(Font f);

    // Least height of a line set in this font; none by default.
    default float minLineHeight(Font f) {
        // Zero sets no floor on line height.
        return 0f;
    }

    /** Intrinsic size of the image, or null when it is not known. */
	default float[] imageSize(String src) { return null; }

    /** Draw one of the bundled icons at (x,y) at a given size and color. Default: {@link Icons#draw}. */
    default void icon(String name, float x, float y, float size, int argb) {
        // Passes this canvas so the icon is drawn with the same primitives, and by default it goes
        // through the implementer's own methods.
        Icons.draw(this, name, x, y, size, argb);
    }

    void fillRect(float x, float y, float w, float h, int argb);

    void fillRoundRect(float x, float y, float w, float h, float radius, int argb);

    /** Per-corner radii; the default fills with the largest of them. */
    default void fillRoundRect(float x, float y, float w, float h, float[] radii, int argb) {
        // Takes the largest of the four corners, so radii {2,8,4,0} are filled with radius 8 at
        // every corner.
        float r = Math.max(Math.max(radii[0], radii[1]), Math.max(radii[2], radii[3]));
        fillRoundRect(x, y, w, h, r, argb);
    }

    /** Outline the same rounded boundary drawn by fillRoundRect. */
    void strokeRoundRect(float x, float y, float w, float h, float radius, float width, int argb);

    void line(float x1, float y1, float x2, float y2, float width, int argb);

    /** Fill a circle centered at (cx,cy). */
    void fillCircle(float cx, float cy, float radius, int argb);

    /** Draw a single line of text at (x,y). */
    void text(String text, float x, float y, Font f, int argb);

    /** Draw the image named by src, stretched to w x h. */
    void image(String src, float x, float y, float w, float h);

    /** As {@code image}, object-fitted and clipped to a rounded box.
     * Default ignores fit and radius. */
    default void image(String src, float x, float y, float w, float h, String fit, float radius) {
        image(src, x, y, w, h);
    }

    /** Clip subsequent drawing to a rectangle until popClip. */
    void pushClip(float x, float y, float w, float h);

    // Clip to a rounded box; the default clips to one radius, the largest corner's.
    default void pushClip(float x, float y, float w, float h, float[] radii, float[] iRadii) {
        // Each corner uses the smaller of its outer and inner radius, and the largest result wins.
        // Radii {6,6,6,6} with iRadii {2,9,9,9} give {2,6,6,6}, which clips at 6.
        float r0 = Math.min(radii[0], iRadii[0]), r1 = Math.min(radii[1], iRadii[1]);
        float r2 = Math.min(radii[2], iRadii[2]), r3 = Math.min(radii[3], iRadii[3]);
        pushClip(x, y, w, h, Math.max(Math.max(r0, r1), Math.max(r2, r3)));
    }

    /** Per-corner elliptic radii; the default uses each corner's smaller radius. */
    default void fillRoundRect(float x, float y, float w, float h, float[] rx, float[] ry, int color) {
        // Collapses each elliptic corner to its smaller axis, then goes through the per-corner
        // default, which uses the largest of those.
        fillRoundRect(x, y, w, h, circular(rx, ry), color);
    }
    default void strokeRoundRect(float x, float y, float w, float h, float[] rx, float[] ry,
        float strokeWidth, int color) {
        // Uses the same per-corner minimum and then the maximum as the fill path, so a default
        // stroke outlines exactly the shape a default fill covers.
        strokeRoundRect(x, y, w, h, Math.max(Math.max(Math.min(rx[0], ry[0]), Math.min(rx[1], ry[1])),
            Math.max(Math.min(rx[2], ry[2]), Math.min(rx[3], ry[3]))), strokeWidth, color);
    }
    /**
     * By default the radius is dropped and the clip is a plain rectangle. The rounded pushClip
     * above therefore ends here unless one of them is overridden.
     */
    default void pushClip(float x, float y, float w, float h, float radius) { pushClip(x, y, w, h); }
    /**
     * Returns a new array and leaves the inputs untouched. For example, rx {4,1,3,3} and ry
     * {2,5,3,0} give {2,1,3,0}.
     */
    static float[] circular(float[] rx, float[] ry) {
        return new float[] { Math.min(rx[0], ry[0]), Math.min(rx[1], ry[1]),
            Math.min(rx[2], ry[2]), Math.min(rx[3], ry[3]) };
    }

    void popClip();

    /** Draw subsequent painting at the given opacity until popOpacity. */
    void pushOpacity(float alpha);

    void popOpacity();
}
