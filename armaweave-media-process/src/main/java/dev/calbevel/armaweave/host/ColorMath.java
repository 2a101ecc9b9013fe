/*
 * Turns HDR video samples into 8-bit sRGB. toneMap derives a curve (xMax, yWhite) from the
 * stream's light levels, and Curves samples the gain and the HLG scale into tables for that pair.
 * ToSdr then linearises each channel through the PQ or HLG table, applies the HLG OOTF scale,
 * applies one tone-map gain taken from the largest channel and optionally changes primaries, and
 * encode finishes with a lookup into the SRGB byte table. Tables and the Curves cache are static
 * and shared by every ToSdr, and Parts exposes the same tables and constants so they can be packed
 * elsewhere. matrix stands apart: it gives YCbCr coefficients for a bit depth.
 */
package dev.calbevel.armaweave.host;

/**
 * Colour math for showing HDR video on an 8-bit sRGB target: YCbCr to RGB coefficients, the PQ and HLG transfer
 * functions, the tone-map curve, the BT.2020 to BT.709 gamut change and the sRGB encoding.
 */
public final class ColorMath {

    private ColorMath() {
    }

    /**
     * YCbCr to RGB coefficients for |bits|-bit samples, scaled to 0..255: {@code {luma offset, luma scale, Cr to R,
     * Cb to G, Cr to G, Cb to B, chroma offset}}.
     */
    public static double[] matrix(double kr, double kb, boolean full, int bits) {
        double kg = 1.0 - kr - kb;
        int shift = bits - 8;
        double top = (1 << bits) - 1;
        // Limited range spans 219 luma and 224 chroma codes at 8 bits, shifted up for deeper
        // samples. For 10-bit limited, ys = 255/876 ≈ 0.291 and cs = 255/896 ≈ 0.285; for 10-bit
        // full, both are 255/1023.
        double ys = full ? 255.0 / top : 255.0 / (219 << shift);
        double cs = full ? 255.0 / top : 255.0 / (224 << shift);

        // For 10-bit limited the luma offset is 64 and the chroma offset 512; the chroma offset is
        // always half the code range, full or limited. The green terms divide by kg, so kr + kb
        // must stay below 1.
        return new double[]{full ? 0.0 : (16 << shift), ys, 2.0 * (1.0 - kr) * cs, 2.0 * kb * (1.0 - kb) / kg * cs, 2.0 * kr * (1.0 - kr) / kg * cs, 2.0 * (1.0 - kb) * cs, (1 << (bits - 1))};
    }

    /** Reference white in nits; linear light 1.0 stands for it. */
    static final double REFERENCE_WHITE = 203.0;

    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }

    /**
     * {@code {xMax, yWhite}} for the stream's peak: the maximum content light level, else the mastering display's
     * maximum luminance, else 1000 nits.
     */
    public static double[] toneMap(float maxCll, float maxMasteringLuminance) {
        double peak = maxCll > 0 ? maxCll : maxMasteringLuminance > 0 ? maxMasteringLuminance : 1000;
        // Headroom in stops above reference white, capped at 6 (peak 203 × 64 ≈ 12992 nits). For
        // example, 1000 nits gives log2(1000/203) ≈ 2.30, so xMax ≈ 4.93.
        double hb = peak > REFERENCE_WHITE ? Math.min(log2(peak / REFERENCE_WHITE), 6) : 0;
        // yWhite falls from 1 at no headroom to 0.5 once the headroom reaches that of 1000 nits. A
        // 400-nit peak gives hb ≈ 0.98 and yWhite ≈ 1 - 0.5 × 0.98/2.30 ≈ 0.79. At 203 nits or
        // below, xMax = 1 and gain turns the mapping off.
        return new double[]{Math.pow(2, hb), 1 - 0.5 * Math.min(hb / log2(1000.0 / REFERENCE_WHITE), 1)};
    }

    /** SMPTE ST 2084 (PQ) EOTF, 1.0 = 10000 nits, divided down to the reference white. */
    static double pq(double e) {
        double m1 = 2610.0 / 16384.0;
        double m2 = 2523.0 / 4096.0 * 128.0;
        double c1 = 3424.0 / 4096.0;
        double c2 = 2413.0 / 4096.0 * 32.0;
        double c3 = 2392.0 / 4096.0 * 32.0;
        // The input is clamped to 1 in magnitude and its sign restored at the end, so full scale
        // gives 10000/203 ≈ 49.3 reference whites. The max with 0 keeps codes below c1 at zero
        // light.
        double v = Math.pow(Math.min(Math.abs(e), 1), 1 / m2);
        double l = 10000.0 * Math.pow(Math.max(v - c1, 0) / (c2 - c3 * v), 1 / m1) / REFERENCE_WHITE;

        return e < 0 ? -l : l;
    }

    /** BT.2100 HLG constants. */
    static final double HLG_A = 0.17883277;
    static final double HLG_B = 0.28466892;
    static final double HLG_C = 0.55991073;
    static final double HLG_PEAK = 1000; // nominal display peak, in nits
    static final double HLG_GAMMA = 1.2; // system gamma

    /** HLG inverse OETF: signal to scene light normalised to 0..1, the sign kept. */
    static double hlg(double e) {
        double a = Math.abs(e);
        // Square-law segment up to signal 0.5 (light 1/12 there), exponential segment above it;
        // signal 1 gives light close to 1.
        double l = a <= 0.5 ? a * a / 3 : (Math.exp((a - HLG_C) / HLG_A) + HLG_B) / 12;

        return e < 0 ? -l : l;
    }

    /** The HLG OOTF scale for scene luminance |y|, relative to the reference white. */
    static double hlgScale(double y) {
        // Luminance is raised to the power HLG_GAMMA - 1 = 0.2 and multiplied by 1000/203, so
        // scene white y = 1 maps to about 4.93 reference whites and y = 0 to 0; negative y counts
        // as 0.
        return Math.pow(Math.max(y, 0), HLG_GAMMA - 1) * HLG_PEAK / REFERENCE_WHITE;
    }

    /**
     * The tone-map gain for a pixel whose largest channel is |m|: yWhite up to 1, 1/m from xMax on, and in between a
     * cubic Hermite in log2(y/x) along the quadratic curve from (1, yWhite) through (xMid, yMid) to (xMax, 1), in
     * seven segments.
     */
    static double gain(double m, double xMax, double yWhite) {
        // No headroom: the curve is the identity, whatever m is.
        if (xMax <= 1) {
            return 1;
        }
        if (m <= 1) {
            return yWhite;
        }
        if (m >= xMax) {
            return 1 / m;
        }
        // xa, xb, ya, yb are the power-form coefficients of a quadratic Bézier through these
        // control points, so x(0) = 1, x(1) = xMax, y(0) = yWhite and y(1) = 1. With yWhite = 0.5,
        // xMid = 1.65 and yMid = 0.825.
        double xMid = 0.35 + 0.65 / yWhite;
        double yMid = 0.35 * yWhite + 0.65;
        double xa = 1 - 2 * xMid + xMax;
        double xb = 2 * xMid - 2;
        double ya = yWhite - 2 * yMid + 1;
        double yb = 2 * yMid - 2 * yWhite;
        // v: the curve parameter where x(v) = m, the root of xa v^2 + xb v - (m - 1) = 0
        double v = 2 * (m - 1) / (xb + Math.sqrt(xb * xb + 4 * xa * (m - 1)));
        // Segment index floor(7v), capped at 6 so that v = 1 stays in the last segment; t and t1
        // are that segment's ends in parameter space.
        double t = Math.min(Math.floor(v * 7), 6) / 7;
        double t1 = t + 1.0 / 7;
        double x0 = 1 + t * (xb + t * xa), y0 = yWhite + t * (yb + t * ya);
        double x1 = 1 + t1 * (xb + t1 * xa), y1 = yWhite + t1 * (yb + t1 * ya);
        // The curve's gain log2(y/x) at both segment ends; interpolating in log2 makes the gain
        // move in stops.
        double g0 = log2(y0 / x0), g1 = log2(y1 / x1);
        double h = x1 - x0;
        // End slopes d log2(y/x)/dx = (x·dy/dx - y)/(ln2·x·y), with dy/dx from the parametric
        // derivatives, multiplied by the segment width h so they act as Hermite tangents over u in
        // 0..1.
        double s0 = (x0 * (2 * ya * t + yb) / (2 * xa * t + xb) - y0) / (Math.log(2) * x0 * y0) * h;
        double s1 = (x1 * (2 * ya * t1 + yb) / (2 * xa * t1 + xb) - y1) / (Math.log(2) * x1 * y1) * h;
        double u = (m - x0) / h;
        // Cubic Hermite coefficients in u: the result is g0 at u = 0 and g1 at u = 1, so adjacent
        // segments meet, and the ends meet yWhite at m = 1 and 1/xMax at m = xMax.
        double c3 = 2 * g0 + s0 - 2 * g1 + s1, c2 = -3 * g0 + 3 * g1 - 2 * s0 - s1;

        return Math.pow(2, ((c3 * u + c2) * u + s0) * u + g0);
    }

    /** sRGB encoding of linear light 0..1. */
    static double srgb(double l) {
        return l <= 0.0031308 ? 12.92 * l : 1.055 * Math.pow(l, 1.0 / 2.4) - 0.055;
    }

    /** The BT.2020 to BT.709 primaries matrix, applied after tone mapping, before the transfer. */
    static final double[] BT2020_TO_BT709 = {1.6604910021, -0.5876411388, -0.0728498633, -0.1245504745, 1.1328998971, -0.0083494226, -0.0181507634, -0.1005788980, 1.1187296614};

    /**
     * HDR (PQ or HLG) to sRGB conversion for one stream's metadata: linearise, apply the HLG OOTF, tone map on the
     * largest channel, change BT.2020 to BT.709 primaries when asked, and sRGB-encode to 8 bits.
     */
    public static final class ToSdr {

        private final boolean hlg;
        private final boolean gamut;
        private final boolean mapped;
        private final float xMax, yWhite;
        private final float kr, kg, kb;    // luma weights of the source primaries
        private final float gainScale;     // 2048/(xMax - 1)
        private final float[] table;       // the PQ or HLG linearisation table
        private final float[] gain;        // tone-map gain over 1..xMax
        private final float[] scale;       // HLG OOTF scale over luminance 0..1
        public ToSdr(boolean hlg, boolean bt2020, float maxCll, float maxMasteringLuminance) {
            this.hlg = hlg;
            this.gamut = bt2020;

            var t = ColorMath.toneMap(maxCll, maxMasteringLuminance);
            var c = Curves.of(t[0], t[1]);

            this.xMax = (float) t[0];
            this.yWhite = (float) t[1];
            // mapped is false when the peak gives no headroom; gainScale is then infinite, but
            // gain returns 1 before using it.
            this.mapped = t[0] > 1;
            this.gainScale = (float) (2048.0 / (t[0] - 1));
            this.gain = c.gain();
            this.scale = c.scale();

            // Luma weights for the HLG OOTF luminance, BT.2020 or BT.709 by the bt2020 flag.
            this.kr  = bt2020 ? 0.2627f : 0.2126f;
            this.kb  = bt2020 ? 0.0593f : 0.0722f;
            this.kg  = 1f - this.kr - this.kb;
            // The linearisation tables are shared statics; only the gain and scale tables come
            // from this stream's levels.
            this.table = this.hlg ? Tables.HLG : Tables.PQ;
        }

        /** The same state as {@link #rgb} uses, as plain values and tables, so the conversion can be done elsewhere. */
        public record Parts(boolean hlg, boolean gamut, boolean mapped, float xMax, float yWhite, float kr, float kg, float kb, float gainScale, float[] linear,
                            float[] gain, float[] scale,
                            byte[] srgb, int srgbFirst, int srgbShift,
                            float[] toBt709, double[] hlgCurve) {
        }

        public Parts parts() {
            var m = new float[9];
            for (var i = 0; i < 9; i++) {
                m[i] = (float) BT2020_TO_BT709[i];
            }
            // The arrays go out as held here, with the nine matrix entries narrowed to float as
            // rgb narrows them.
            return new Parts(hlg, gamut, mapped, xMax, yWhite, kr, kg, kb, gainScale, table, gain, scale, Tables.SRGB, SRGB_FIRST, SRGB_SHIFT, m, new double[]{HLG_A, HLG_B, HLG_C});
        }

        /** One non-linear R'G'B' pixel as packed 0xRRGGBB sRGB. */
        public int rgb(float r, float g, float b) {
            // The order of steps is linearise, HLG OOTF, tone map, primaries change, encode; gain
            // and the matrix both expect light relative to reference white.
            r = linear(r);
            g = linear(g);
            b = linear(b);

            if (hlg) {
                // HLG is scene-referred: scale by the OOTF of the pixel's luminance
                var scale = scale(kr * r + kg * g + kb * b);
                r *= scale;
                g *= scale;
                b *= scale;
            }

            // one gain for all three channels, from the largest
            var k = gain(Math.max(r, Math.max(g, b)));
            // Scaling all three channels by one factor keeps their ratios, so hue holds while the
            // brightest channel follows the curve.
            r *= k;
            g *= k;
            b *= k;

            // The primaries change comes after tone mapping, so results below 0 or above 1 can
            // appear; encode clamps them to 0 and 255.
            if (gamut) {
                var nr = (float) BT2020_TO_BT709[0] * r + (float) BT2020_TO_BT709[1] * g + (float) BT2020_TO_BT709[2] * b;
                var ng = (float) BT2020_TO_BT709[3] * r + (float) BT2020_TO_BT709[4] * g + (float) BT2020_TO_BT709[5] * b;
                var nb = (float) BT2020_TO_BT709[6] * r + (float) BT2020_TO_BT709[7] * g + (float) BT2020_TO_BT709[8] * b;
                r = nr;
                g = ng;
                b = nb;
            }

            return encode(r) << 16 | encode(g) << 8 | encode(b);
        }

        private float linear(float e) {
            var a = Math.abs(e);

            float l;

            // Signals of magnitude 1 or more fall outside the table and go to the exact function:
            // pq clamps them to 1, while hlg extends its exponential segment.
            if (a >= 1) {
                l = (float) (hlg ? ColorMath.hlg(a) : ColorMath.pq(a));
            } else {
                // linear interpolation in the 4097-entry table over 0..1
                var i = a * 4096;
                var idx = (int) i;

                // a < 1 keeps idx at most 4095, so idx + 1 stays within the 4097 entries.
                l = table[idx] + (table[idx + 1] - table[idx]) * (i - idx);
            }

            return e < 0 ? -l : l;
        }

        private float scale(float y) {
            if (y <= 0) {
                // Non-positive luminance takes the first entry, which is hlgScale(0) = 0.
                return this.scale[0];
            }
            // Luminance is clamped to 1, so idx reaches at most 4096 and idx + 1 = 4097 lands in
            // the spare entry.
            float i = Math.min(y, 1) * 4096;
            int idx = (int) i;

            return this.scale[idx] + (this.scale[idx + 1] - this.scale[idx]) * (i - idx);
        }

        private float gain(float m) {
            if (!mapped) {
                return 1;
            }
            if (m <= 1) {
                return yWhite;
            }
            if (m >= xMax) {
                return 1 / m;
            }
            // m in (1, xMax) gives i in 0..2048, and the spare entry past 2048 serves as the upper
            // neighbour at the top. For xMax ≈ 4.93, m = 2 gives i ≈ 521.6.
            float i = (m - 1) * gainScale;
            int idx = (int) i;

            return gain[idx] + (gain[idx + 1] - gain[idx]) * (i - idx);
        }
    }

    private static final class Tables {
        static final float[] PQ = linear(false), HLG = linear(true);
        static final byte[] SRGB;

        private static float[] linear(boolean hlg) {
            // 4097 samples over signal 0..1 in steps of 1/4096, both ends included.
            var t = new float[4097];
            for (var i = 0; i <= 4096; i++) {
                t[i] = (float) (hlg ? ColorMath.hlg(i / 4096.0) : ColorMath.pq(i / 4096.0));
            }
            return t;
        }

        // sRGB bytes for linear light from 2^-14 up to 1, indexed by the float's bits above the first, 2^14 patterns a slot
        static {
            // The bits of positive floats rise with their value, so the distance from 2^-14's
            // bits, shifted right 14, is a slot index. That gives 512 slots per power of two over
            // 14 powers, plus one slot for 1.0 itself: 7169 entries.
            var from = Float.floatToRawIntBits(1f / 16384);
            SRGB = new byte[(Float.floatToRawIntBits(1f) - from >> SRGB_SHIFT) + 1];

            for (var i = 0; i < SRGB.length; i++) {
                // the float at the slot's centre represents the whole slot
                var centre = Float.intBitsToFloat(from + (i << SRGB_SHIFT) + (1 << 13));
                // The min keeps the centre of 1.0's slot from going past 1.
                SRGB[i] = (byte) Math.round(255 * srgb(Math.min(centre, 1f)));
            }
        }
    }

    private static final int SRGB_FIRST = Float.floatToRawIntBits(1f / 16384);
    private static final int SRGB_SHIFT = 14;

    private static int encode(float l) {
        // 1 and above, positive infinity included, saturate to 255.
        if (l >= 1) {
            return 255;
        }
        return l >= 1f / 16384 ? Tables.SRGB[Float.floatToRawIntBits(l) - SRGB_FIRST >> SRGB_SHIFT] & 0xff : 0; // NaN, negative and below 2^-14 are 0
    }

    // the gain and scale tables keep two entries past their step counts, for the interpolation's upper neighbour
    private static final int GAIN_STEPS = 2048, SCALE_STEPS = 4096;

    /** The gain and HLG scale tables for one (xMax, yWhite); the last set built is reused while the pair repeats. */
    private record Curves(double xMax, double yWhite, float[] gain, float[] scale) {
        /**
         * Shared across threads: concurrent callers may each build a set for the same pair, and
         * whichever is stored last is kept.
         */
        static volatile Curves last;

        static Curves of(double xMax, double yWhite) {
            var c = last;

            // Exact double comparison works because the pair comes from toneMap, so the same light
            // levels give the same pair.
            if (c == null || c.xMax != xMax || c.yWhite != yWhite) {
                var g = new float[GAIN_STEPS + 2];
                var s = new float[SCALE_STEPS + 2];

                // Samples m = 1 + (xMax - 1)·i/2048 from 1 to xMax, plus one step beyond, where
                // gain gives 1/m.
                for (var i = 0; i <= GAIN_STEPS + 1; i++) {
                    g[i] = (float) ColorMath.gain(1 + (xMax - 1) * i / GAIN_STEPS, xMax, yWhite);
                }
                // The scale table does not depend on the pair, but it is rebuilt with it.
                for (var i = 0; i <= SCALE_STEPS + 1; i++) {
                    s[i] = (float) hlgScale(i / 4096.0);
                }

                last = c = new Curves(xMax, yWhite, g, s);
            }

            return c;
        }
    }
}
