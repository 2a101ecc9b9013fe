/*
 * Shader-independent numbers for the effect passes. It converts blur deviations to box-equivalent
 * sigmas, plans how many half-size levels a blur needs, and packs each pass kind's parameters into
 * a 32-float bundle. Every builder starts from params, which fills the destination rect, texture
 * size, kind, and the offsets and inverse sizes of up to two sources. Each builder then writes its
 * own slots from 7 and from 15 upward.
 */
package dev.calbevel.armaweave.fx;

import dev.calbevel.armaweave.css.Effects;

/** The shader-independent math behind the effect passes: blur sigma and level
 * planning, and the parameter bundles each pass kind is run with. */
public final class EffectMath {

    private EffectMath() {}

    // The shader's kind switch.
    public static final int COPY = 0, BLUR = 1, MATRIX = 2, SHADOW = 3,
            MASK = 4, BLEND = 5, CUT = 6, SCALE = 7, COVER = 8;
    /** Sigma above which a blur is run through downsampled levels. */
    public static final float DIRECT_SIGMA = 4f;

    /** A rectangle of a texture, and that texture's full size. */
    public record Area(int x, int y, int w, int h, int texW, int texH) {}

    /** Standard deviation to the sigma of the equivalent box-blur approximation;
     * values below 2 pass through unchanged. */
    public static float sigma(float std) {
        // Non-positive deviations disable the blur: sigma 0 and, through radius, a tap reach of 0.
        if (std <= 0f) return 0f;
        if (std < 2f) return std;
        // d is the box width from the Gaussian-to-box rule, rounded to the nearest integer.
        long d = (long) Math.floor(std * 3f * Math.sqrt(2 * Math.PI) / 4.0 + .5d);
        // A box of width d has variance (d²-1)/12. An odd d means three equal boxes. An even d
        // means two of width d and one of d+1. For example, std 2.5 gives d=5 and sigma √6 ≈
        // 2.449; std 3 gives d=6 and sigma ≈ 3.136.
        double v = d % 2 == 1 ? 3L * (d * d - 1) / 12.0
                : (2L * (d * d - 1) + (d + 1) * (d + 1) - 1) / 12.0;
        return (float) Math.sqrt(v);
    }

    /** 3*sigma rounded up: each pass's tap reach. */
    public static int radius(float sigma) { return sigma <= 0f ? 0 : (int) Math.ceil(3f * sigma); }

    /** Downsample levels: halve the sigma while it is above {@code DIRECT_SIGMA} and the
     * next level's smaller side would still be at least 2 pixels. */
    public static int levels(float sigma, int w, int h) {
        int n = 0;
        // Stops as soon as the sigma is within DIRECT_SIGMA or a further halving would leave the
        // smaller side under 2. For example, sigma 20 on 100x60 stops at 3 levels.
        while (sigma > DIRECT_SIGMA && Math.min(w, h) >> (n + 1) >= 2) { sigma /= 2f; n++; }
        return n;
    }

    /** The sigma left for the blur in the reduced space. */
    public static float reduced(float sigma, int levels) { return sigma / (1 << levels); }

    /** Half the size, rounded up. */
    public static int half(int n) { return (n + 1) / 2; }

    /** A scale pass from {@code src} into {@code dst} by factor {@code k}. */
    public static float[] scale(boolean yUp, Area dst, Area src, float k, boolean edge, boolean alpha) {
        float[] p = whole(SCALE, yUp, dst, src, null);
        // Slot 7 holds the factor: 2 when reducing, .5 when enlarging.
        p[7] = k;
        p[15] = edge ? 1f : 0f;
        p[19] = alpha ? 1f : 0f;
        return p;
    }

    /** The pixel rect {@code [x0,y0,x1,y1]} relative to {@code a}, rows flipped when
     * {@code yUp}. */
    public static float[] rect(boolean yUp, Area a, int x0, int y0, int x1, int y1) {
        // With yUp, rows are counted from the bottom, so y0 and y1 swap roles. For example, area
        // height 50 with rows 5..20 gives 30..45.
        return yUp ? new float[]{x0 - a.x, a.h - (y1 - a.y), x1 - a.x, a.h - (y0 - a.y)}
                : new float[]{x0 - a.x, y0 - a.y, x1 - a.x, y1 - a.y};
    }

    /** The offset of {@code dst} relative to {@code src}, rows flipped when {@code yUp}. */
    public static float[] offset(boolean yUp, Area src, Area dst) {
        // For example, with yUp, src (0,0,100,50) and dst (10,5,20,15) give a row offset of
        // 50+0-5-15=30.
        return new float[]{dst.x - src.x, yUp ? (float) (src.h + src.y - dst.y - dst.h) : dst.y - src.y};
    }

    /** The common bundle: [0..3] destination rect, [4..5] destination texture size,
     * [6] kind, [8..9] first source offset, [10..11] its inverse texture size,
     * [12..13] its content size, [14] opacity, [20..23] the second source's offset and
     * inverse texture size when there is one. */
    private static float[] params(int kind, boolean yUp, Area dst, int x0, int y0, int x1, int y1, Area t0, Area t1) {
        float[] p = new float[32];
        System.arraycopy(rect(yUp, dst, x0, y0, x1, y1), 0, p, 0, 4);
        p[4] = dst.texW;
        p[5] = dst.texH;
        p[6] = kind;
        float[] o = offset(yUp, t0, dst);
        p[8] = o[0];
        p[9] = o[1];
        // Inverse texture sizes convert pixel coordinates to normalized texture coordinates; a
        // zero-size texture would make them infinite.
        p[10] = 1f / t0.texW;
        p[11] = 1f / t0.texH;
        p[12] = t0.w;
        p[13] = t0.h;
        // Opacity defaults to 1; copy and blend overwrite it, and blur reuses the slot for sigma.
        p[14] = 1f;
        if (t1 != null) {
            o = offset(yUp, t1, dst);
            p[20] = o[0];
            p[21] = o[1];
            p[22] = 1f / t1.texW;
            p[23] = 1f / t1.texH;
        }
        return p;
    }

    /** A bundle covering all of {@code a}. */
    private static float[] whole(int kind, boolean yUp, Area a, Area t0, Area t1) {
        // The rect spans the whole area, from its origin to origin plus size.
        return params(kind, yUp, a, a.x, a.y, a.x + a.w, a.y + a.h, t0, t1);
    }

    public static float[] copy(boolean yUp, Area dst, int x0, int y0, int x1, int y1, Area src, float opacity) {
        float[] p = params(COPY, yUp, dst, x0, y0, x1, y1, src, null);
        p[14] = opacity;
        return p;
    }

    /** One direction of a separable blur: horizontal when {@code across}, else vertical. */
    public static float[] blur(boolean yUp, Area a, Area src, float sigma, boolean across, boolean edge, boolean alpha) {
        float[] p = whole(BLUR, yUp, a, src, null);
        // Slot 14 carries sigma instead of opacity. Slots 16 and 17 are the unit direction: (1,0)
        // across, (0,1) down.
        p[14] = sigma;
        p[15] = edge ? 1f : 0f;
        p[16] = across ? 1f : 0f;
        p[17] = across ? 0f : 1f;
        // Tap reach of ceil(3σ), derived from the same sigma.
        p[18] = radius(sigma);
        p[19] = alpha ? 1f : 0f;
        return p;
    }

    /** A 4x5 color matrix: its 4x4 part at [12..27], its offset column at [28..31]. */
    public static float[] matrix(boolean yUp, Area a, Area src, float[] m) {
        float[] p = whole(MATRIX, yUp, a, src, null);
        for (int row = 0; row < 4; row++) {
            // Row r of the 4x5 matrix sends its first four values to 12+4r. This replaces the
            // content size and opacity that params wrote in slots 12..14.
            System.arraycopy(m, row * 5, p, 12 + row * 4, 4);
            // The fifth value of each row is its offset.
            p[28 + row] = m[row * 5 + 4];
        }
        return p;
    }

    /** A shadow from {@code blurred} moved by (dx, dy), tinted with the ARGB {@code color}. */
    public static float[] shadow(boolean yUp, Area a, Area src, Area blurred, int dx, int dy, int color) {
        // The blurred source is read through an Area shifted by the offset, so the second source
        // offset in slots 20..21 carries the shadow's displacement.
        Area moved = new Area(blurred.x + dx, blurred.y + dy, blurred.w, blurred.h, blurred.texW, blurred.texH);
        float[] p = whole(SHADOW, yUp, a, src, moved);
        // Color channels split from ARGB to 0..1 in slots 16..19 as r, g, b, a. The unsigned shift
        // keeps alpha positive: 0x80FF0000 gives 1, 0, 0, ≈0.502.
        p[16] = (color >> 16 & 0xff) / 255f;
        p[17] = (color >> 8 & 0xff) / 255f;
        p[18] = (color & 0xff) / 255f;
        p[19] = (color >>> 24) / 255f;
        return p;
    }

    public static float[] mask(boolean yUp, Area a, Area src, Area coverage, boolean luminance) {
        float[] p = whole(MASK, yUp, a, src, coverage);
        // Slot 16 selects luminance instead of alpha as the mask value.
        p[16] = luminance ? 1f : 0f;
        return p;
    }

    public static float[] cover(boolean yUp, Area a, boolean luminance, int op, boolean hasBelow) {
        // The area serves as the destination and both sources. Slot 16 holds op, 17 the luminance
        // flag and 18 whether there is content below.
        float[] p = whole(COVER, yUp, a, a, a);
        p[16] = op;
        p[17] = luminance ? 1f : 0f;
        p[18] = hasBelow ? 1f : 0f;
        return p;
    }

    public static float[] blend(boolean yUp, Area dst, int x0, int y0, int x1, int y1, Area src, Area below,
            float opacity, Effects.Blend mode) {
        float[] p = params(BLEND, yUp, dst, x0, y0, x1, y1, src, below);
        // The blend mode is passed as its enum ordinal, so the order of Effects.Blend constants
        // must match the shader.
        p[7] = mode.ordinal();
        p[14] = opacity;
        return p;
    }

    public static float[] cut(boolean yUp, Area dst, int x0, int y0, int x1, int y1, Area src, Area coverage) {
        // The coverage texture is the second source; no extra slots are used.
        return params(CUT, yUp, dst, x0, y0, x1, y1, src, coverage);
    }
}
