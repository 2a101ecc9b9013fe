/*
 * Places a line's baseline from its height and its font's ascent and descent, splitting the spare
 * height evenly above and below the content.
 */
package dev.calbevel.armaweave.text;

/**
 * Pure-arithmetic line baseline placement, independent of any {@link Face}. Ascent and descent are both
 * positive magnitudes, as {@link Face#ascent} and {@link Face#descent} report them.
 */
public final class LineMetrics {

    private LineMetrics() {
    }

    /**
     * Half of the space left over when {@code ascent + descent} is subtracted from {@code lineHeight} (the
     * half-leading), computed on values rounded to 1/64 units and floored to a whole unit. Negative when the
     * content is taller than the line.
     */
    public static float leadingAbove(float lineHeight, float ascent, float descent) {
        // Works in 1/64 units and divides by 128 to halve and convert back in one step, flooring:
        // height 20, ascent 12, descent 4 gives 1280 - 1024 = 256, so 2; height 16 with content 17
        // gives -64, so -1.
        long dUp = Math.round(lineHeight * 64f) - Math.round((ascent + descent) * 64f);
        return Math.floorDiv(dUp, 128L);
    }

    /**
     * Baseline y-offset from the line's top edge: {@code ascent + leadingAbove(lineHeight, ascent, descent)}.
     */
    public static float baseline(float lineHeight, float ascent, float descent) {
        return ascent + leadingAbove(lineHeight, ascent, descent);
    }
}
