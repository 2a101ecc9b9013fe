/*
 * Lists three standard YCbCr matrices by their red and blue luma weights and derives fixed-point
 * coefficients for converting Y, Cb and Cr back to R, G and B.
 */
package com.callaza.soundstage.core.video;

/**
 * <h2>The YCbCr colour matrices and their luma coefficients.</h2>
 */
public enum ColorMatrix {

    BT601(0.299, 0.114),
    BT709(0.2126, 0.0722),
    BT2020(0.2627, 0.0593);

    /** Red's share of brightness. Green's is 1 minus this and {@link #kb}. */
    public final double kr;
    /** Blue's share of brightness. */
    public final double kb;

    ColorMatrix(double kr, double kb) {
        this.kr = kr;
        this.kb = kb;
    }

    /** {@code kr} per ten thousand. */
    public int kr10000() {
        // Rounded to the nearest integer: BT601 gives 2990 and BT709 gives 2126.
        return (int) Math.round(kr * 10000);
    }

    public int kb10000() {
        return (int) Math.round(kb * 10000);
    }

    /**
     * Integer coefficients for turning Y, Cb, Cr back into R, G, B. {@code fullRange} uses full
     * levels (no scaling, no Y offset); otherwise studio levels, with a Y offset of 16.
     */
    public Coefficients coefficients(boolean fullRange) {
        // Green's weight follows from the other two: for BT709, 1 - 0.2126 - 0.0722 = 0.7152. Full
        // range with BT709 yields yScale 256, offset 0, rCr 403 and bCb 475; studio range scales Y
        // by 255/219, giving 298, and chroma by 255/224.
        double kg = 1.0 - kr - kb;
        double ys = fullRange ? 1.0 : 255.0 / 219.0;
        double cs = fullRange ? 1.0 : 255.0 / 224.0;
        return new Coefficients(
                (int) Math.round(ys * 256),
                fullRange ? 0 : 16,
                (int) Math.round(cs * 2.0 * (1.0 - kr) * 256),
                (int) Math.round(cs * (2.0 * (1.0 - kb) * kb / kg) * 256),
                (int) Math.round(cs * (2.0 * (1.0 - kr) * kr / kg) * 256),
                (int) Math.round(cs * 2.0 * (1.0 - kb) * 256));
    }

    /** The conversion coefficients, each scaled by 256, plus the Y offset. */
    public record Coefficients(int yScale256, int yOffset, int rCr256, int gCb256, int gCr256, int bCb256) {}
}
