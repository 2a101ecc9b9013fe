/*
 * Turns one decoded video frame into a packed ARGB int array with its rotation folded into the
 * write index, and exposes the colour matrices and tone-map parameters this is built from. toArgb
 * picks a row source per frame. An 8-bit SDR frame goes through integer 16.16 arithmetic in Rows;
 * every other frame goes through float math in WideRows, optionally mapped from HDR to SDR. Both
 * sources read plane bytes with absolute gets from offsets fixed at construction, and both cache
 * the chroma row shared by a pair of luma rows. toRgba is a separate step that rewrites ARGB ints
 * as RGBA bytes.
 */
package dev.calbevel.armaweave.host;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Conversion of a {@link VideoFrame} from its source format into tightly packed ARGB
 * {@code int}s, with the frame's rotation applied. Everything here is plain arithmetic.
 */
public final class VideoConvert {

    private VideoConvert() {
    }

    /** The decoded width once {@code rotation}'s quarter turns are applied. */
    public static int turnedWidth(VideoFrame f) {
        // An odd quarter count (90 or 270 degrees) swaps the axes; e.g. a 1920x1080 frame with
        // rotation 90 yields width 1080.
        return quarter(f.rotation()) % 2 == 1 ? f.height() : f.width();
    }

    /** The decoded height once {@code rotation}'s quarter turns are applied. */
    public static int turnedHeight(VideoFrame f) {
        return quarter(f.rotation()) % 2 == 1 ? f.width() : f.height();
    }

    /** {@code rotation} normalized to a quarter-turn count in {@code 0..3}. */
    public static int quarter(int rotation) {
        // The +4 and the second modulo fold negative turns into range: -90 gives -1 % 4 = -1, then
        // 3, and 450 gives 5 % 4 = 1. Angles between multiples of 90 truncate, so 45 counts as 0.
        return ((rotation / 90) % 4 + 4) % 4;
    }

    /** The colour matrix for 8-bit samples. */
    public static double[] matrix(VideoFrame.ColorSpace cs, VideoFrame.Range range) {
        return matrix(cs, range, 8);
    }

    /** The colour matrix for the colour space's luma weights, range and sample bit depth. */
    public static double[] matrix(VideoFrame.ColorSpace cs, VideoFrame.Range range, int bits) {
        // The weights for BT601 and BT2020 are picked explicitly; every other colour space takes
        // the last pair.
        double kr = cs == VideoFrame.ColorSpace.BT601 ? 0.299 : cs == VideoFrame.ColorSpace.BT2020 ? 0.2627 : 0.2126;
        double kb = cs == VideoFrame.ColorSpace.BT601 ? 0.114 : cs == VideoFrame.ColorSpace.BT2020 ? 0.0593 : 0.0722;
        return ColorMath.matrix(kr, kb, range == VideoFrame.Range.FULL, bits);
    }

    /** Bytes per sample: 2 for the 10-bit layouts, else 1. */
    public static int sampleBytes(VideoFrame f) {
        return f.layout() == VideoFrame.Format.I010 || f.layout() == VideoFrame.Format.P010 ? 2 : 1;
    }

    /**
     * The 3x4 row-major {@code rgb = M * [y, u, v, 1]} for samples normalized to {@code 0..1}
     * ({@code value / 255} for 8-bit samples, {@code value / 65535} for 16-bit ones), with the
     * Y/U/V columns scaled to the layout's sample unit.
     */
    public static double[] rows(VideoFrame f) {
        double[] m = matrix(f.colorSpace(), f.range(), f.bitDepth());
        // unit is how many raw sample codes a normalized 1.0 stands for, so sample * unit recovers
        // the code. For P010 the code sits in the top bits, so 10-bit data gives 65535 / 64, about
        // 1024, turning the 16-bit value back into its 10-bit code; 8-bit samples use 255.
        double unit = f.layout() == VideoFrame.Format.I010 ? 65535.0
                : f.layout() == VideoFrame.Format.P010 ? 65535.0 / (1 << (16 - f.bitDepth())) : 255.0;
        double k = unit / 255.0;
        // With code = sample * unit, red works out as (m[1] * (yCode - m[0]) + m[2] * (vCode -
        // m[6])) / 255, and green and blue likewise. Here m[0] is the luma offset, m[6] the chroma
        // value subtracted, and the / 255 brings the result to 0..1. The zero entries mark the
        // chroma term a channel does not use.
        double y = m[1] * k, base = m[1] * m[0] / 255.0, mid = m[6] / 255.0;
        return new double[] {
                y, 0, m[2] * k,                   -base - m[2] * mid,
                y, -m[3] * k, -m[4] * k,          -base + (m[3] + m[4]) * mid,
                y, m[5] * k, 0,                   -base - m[5] * mid};
    }

    /** The tone-map parameters an HDR frame calls for; zeros on SDR. */
    public static double[] toneMap(VideoFrame f) {
        // SDR gets a fresh two-element zero array; an HDR frame without metadata passes zero for
        // both luminance figures.
        if (f.transfer() == VideoFrame.Transfer.SDR) return new double[2];
        VideoFrame.HdrMetadata h = f.hdr();
        return ColorMath.toneMap(h == null ? 0 : h.maxCll(), h == null ? 0 : h.maxMasteringLuminance());
    }

    /** Whether the frame's primaries need the BT.2020 gamut remap. */
    public static boolean gamut(VideoFrame f) {
        return f.transfer() != VideoFrame.Transfer.SDR && f.colorSpace() == VideoFrame.ColorSpace.BT2020;
    }

    /**
     * The matrix in fixed point: coefficients scaled by 2^16 and rounded once, so each pixel is
     * integer multiplies and adds.
     */
    private record Fixed(int yBase, int yScale, int rV, int gU, int gV, int bU) {

        static Fixed of(VideoFrame f) {
            // Built from the 8-bit matrix whatever the frame's bit depth. m[0] is truncated to an
            // int offset, while the multipliers become 16.16 values, e.g. fix(1.5) = 98304.
            double[] m = matrix(f.colorSpace(), f.range());
            return new Fixed((int) m[0], fix(m[1]), fix(m[2]), fix(m[3]), fix(m[4]), fix(m[5]));
        }

        private static int fix(double v) {
            return (int) Math.round(v * (1 << 16));
        }

        /** One packed ARGB pixel from a luma and a chroma pair. */
        int argb(int y, int u, int v) {
            // Adding 1 << 15, half of 65536, to each channel before pack shifts right by 16 rounds
            // to the nearest code instead of flooring.
            int l = yScale * (y - yBase), cu = u - 128, cv = v - 128;
            return pack(l + rV * cv + (1 << 15), l - gU * cu - gV * cv + (1 << 15), l + bU * cu + (1 << 15));
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }

    /**
     * One pixel through a colour space's matrix, as RGB without alpha. Goes through the same
     * fixed-point form {@link #toArgb} uses for 8-bit SDR frames.
     */
    static int rgb(VideoFrame.ColorSpace cs, VideoFrame.Range range, int y, int u, int v) {
        double[] m = matrix(cs, range);
        // Builds the same values as Fixed.of from an explicit colour space and range, then masks
        // the alpha byte off.
        Fixed f = new Fixed((int) m[0], Fixed.fix(m[1]), Fixed.fix(m[2]),
                Fixed.fix(m[3]), Fixed.fix(m[4]), Fixed.fix(m[5]));
        return f.argb(y, u, v) & 0xFFFFFF;
    }

    /**
     * Converts {@code f} into {@code out} (tightly packed) as ARGB, applying the rotation in the
     * index mapping. {@code out} must be at least {@link #turnedWidth}{@code x}{@link #turnedHeight}
     * ints. A {@link VideoFrame.Format#TEXTURE} frame leaves it untouched.
     */
    public static void toArgb(VideoFrame f, int[] out) {
        if (f.format() == VideoFrame.Format.TEXTURE) return;
        int w = f.width(), h = f.height(), tw = turnedWidth(f);
        int a, b, step;
        // Every target index is a*y + b + step*x for source pixel (x, y), which unrotated is y*tw
        // + x. Quarter 1 (tw = h) puts (x, y) at row x, column h-1-y; quarter 2 mirrors both axes;
        // quarter 3 puts it at row w-1-x, column y. E.g. w = 4, h = 2, quarter 1: (0,0) lands at 1
        // and (3,1) at -1 + 1 + 3*2 = 6.
        switch (quarter(f.rotation())) {
            case 1 -> { a = -1; b = h - 1; step = tw; }
            case 2 -> { a = -tw; b = (h - 1) * tw + w - 1; step = -1; }
            case 3 -> { a = 1; b = (w - 1) * tw; step = -tw; }
            default -> { a = tw; b = 0; step = 1; }
        }
        // Only 8-bit SDR frames, RGBA included, take the integer path; any 2-byte layout or
        // non-SDR transfer uses floats.
        RowSource rows = sampleBytes(f) == 1 && f.transfer() == VideoFrame.Transfer.SDR ? new Rows(f) : new WideRows(f);
        if (step == 1 || step == -1) {
            // With no quarter turn each source row lands in one destination row, converted in place.
            for (int y = 0; y < h; y++) {
                // For a half turn, a*y + b is the last index of destination row h-1-y, and step -1
                // writes the row right to left.
                rows.convert(y, out, a * y + b, step);
            }
            return;
        }
        // Quarter turns map a source row to a destination column, so rows are converted into a
        // band-high staging buffer and scattered transposed from there.
        int[] band = new int[BAND * w];
        for (int y0 = 0; y0 < h; y0 += BAND) {
            // The last band may be shorter, e.g. h = 40 gives bands of 16, 16 and 8 rows.
            int n = Math.min(BAND, h - y0);
            for (int k = 0; k < n; k++) {
                rows.convert(y0 + k, band, k * w, 1);
            }
            for (int x = 0; x < w; x++) {
                // at is where pixel (x, y0) goes; each further row k of the band moves the target
                // by a, which is one destination column.
                int at = a * y0 + b + step * x;
                for (int k = 0, i = x; k < n; k++, i += w) {
                    out[at + a * k] = band[i];
                }
            }
        }
    }

    /** Source rows staged before transposing into a quarter-turn output. */
    private static final int BAND = 16;

    /** Converts one source row into {@code out}, starting at {@code at} and advancing by {@code step}. */
    private interface RowSource {
        void convert(int y, int[] out, int at, int step);
    }

    /** The fixed-point path for 8-bit SDR frames, and RGBA frames copied through as they are. */
    private static final class Rows implements RowSource {

        private final VideoFrame f;
        /** Null for RGBA, which bypasses the matrix entirely. */
        private final Fixed m;
        private final ByteBuffer plane0, plane1, plane2;
        private final int stride0, stride1, stride2;
        private final int offset0, offset1, offset2;
        /** Chroma steps: 2 and 1 interleave NV12's U and V in one plane, else both are their own. */
        private final int uMul, vOff;
        private final byte[] ys, us, vs;
        /**
         * Index of the chroma row currently held in us and vs; -1 makes the first convert always
         * load one.
         */
        private int chromaRow = -1;

        Rows(VideoFrame f) {
            this.f = f;
            // cw rounds up so an odd width keeps its last chroma sample: w = 5 gives 3.
            int w = f.width(), cw = (w + 1) / 2;
            boolean rgba = f.format() == VideoFrame.Format.RGBA, nv12 = f.format() == VideoFrame.Format.NV12;
            this.m = rgba ? null : Fixed.of(f);
            this.plane0 = f.planes()[0];
            this.plane1 = rgba ? plane0 : f.planes()[1];
            // RGBA has one plane and NV12 two, so the fields for planes the format doesn't use
            // alias an existing one instead of reading further planes entries.
            this.plane2 = rgba || nv12 ? plane1 : f.planes()[2];
            this.stride0 = f.strides()[0];
            this.stride1 = rgba ? stride0 : f.strides()[1];
            this.stride2 = rgba || nv12 ? stride1 : f.strides()[2];
            // Offsets are the buffers' positions at construction; the absolute bulk get used later
            // neither reads nor moves the position.
            this.offset0 = plane0.position();
            this.offset1 = plane1.position();
            this.offset2 = plane2.position();
            this.uMul = nv12 ? 2 : 1;
            this.vOff = nv12 ? 1 : 0;
            this.ys = new byte[rgba ? w * 4 : w];
            this.us = rgba ? null : new byte[cw * uMul];
            // For NV12, vs is the same array as us, which convert checks by identity to skip a
            // second read.
            this.vs = rgba ? null : (nv12 ? us : new byte[cw]);
        }

        @Override
        public void convert(int y, int[] out, int at, int step) {
            plane0.get(offset0 + y * stride0, ys, 0, ys.length);
            if (m == null) {
                rgba(ys, out, at, step);
                return;
            }
            // Chroma is shared by two luma rows, so its planes are re-read only when the pair changes.
            if ((y >> 1) != chromaRow) {
                chromaRow = y >> 1;
                plane1.get(offset1 + chromaRow * stride1, us, 0, us.length);
                if (vs != us) {
                    plane2.get(offset2 + chromaRow * stride2, vs, 0, vs.length);
                }
            }
            yuv(m, ys, us, vs, uMul, vOff, f.width(), out, at, step);
        }
    }

    /**
     * The float path for 16-bit samples and HDR frames: the matrix from {@link #rows}, then either
     * rounding to 8-bit codes or the HDR-to-SDR mapping.
     */
    private static final class WideRows implements RowSource {

        private final ByteBuffer plane0, plane1, plane2;
        private final int w, stride0, stride1, stride2, offset0, offset1, offset2;
        private final int uMul, vOff, bytes;
        private final boolean rgba;
        private final float[] m = new float[12];
        private final ColorMath.ToSdr hdr;
        private final byte[] ys, us, vs;
        private int chromaRow = -1;

        WideRows(VideoFrame f) {
            this.w = f.width();
            int cw = (w + 1) / 2;
            this.rgba = f.format() == VideoFrame.Format.RGBA;
            // two covers the layouts whose U and V are interleaved in one plane.
            boolean two = f.format() == VideoFrame.Format.NV12 || f.format() == VideoFrame.Format.P010;
            this.bytes = sampleBytes(f);
            double[] r = rows(f);
            for (int i = 0; i < m.length; i++) m[i] = (float) r[i];
            this.hdr = f.transfer() == VideoFrame.Transfer.SDR ? null : toSdr(f);
            this.plane0 = f.planes()[0];
            this.plane1 = rgba ? plane0 : f.planes()[1];
            this.plane2 = rgba || two ? plane1 : f.planes()[2];
            this.stride0 = f.strides()[0];
            this.stride1 = rgba ? stride0 : f.strides()[1];
            this.stride2 = rgba || two ? stride1 : f.strides()[2];
            this.offset0 = plane0.position();
            this.offset1 = plane1.position();
            this.offset2 = plane2.position();
            this.uMul = two ? 2 : 1;
            this.vOff = two ? 1 : 0;
            // Row buffers hold raw bytes, twice as many per sample for the 2-byte layouts.
            this.ys = new byte[(rgba ? w * 4 : w) * bytes];
            this.us = rgba ? null : new byte[cw * uMul * bytes];
            this.vs = rgba ? null : (two ? us : new byte[cw * bytes]);
        }

        @Override
        public void convert(int y, int[] out, int at, int step) {
            plane0.get(offset0 + y * stride0, ys, 0, ys.length);
            if (rgba) {
                // RGBA pixels keep their alpha; only the colour goes through the HDR mapping.
                for (int i = 0; i < ys.length; i += 4, at += step) {
                    out[at] = (ys[i + 3] & 0xFF) << 24
                            | hdr.rgb((ys[i] & 0xFF) / 255f, (ys[i + 1] & 0xFF) / 255f, (ys[i + 2] & 0xFF) / 255f);
                }
                return;
            }
            // One chroma row serves two luma rows, so it is read once per pair.
            if ((y >> 1) != chromaRow) {
                chromaRow = y >> 1;
                plane1.get(offset1 + chromaRow * stride1, us, 0, us.length);
                if (vs != us) {
                    plane2.get(offset2 + chromaRow * stride2, vs, 0, vs.length);
                }
            }
            for (int x = 0; x < w; x++, at += step) {
                // c is the sample index of the pair's chroma: x = 5 with interleaved chroma gives
                // c = 4, with U at 4 and V at 5.
                int c = (x >> 1) * uMul;
                float sy = sample(ys, x), su = sample(us, c), sv = sample(vs, c + vOff);
                // Only the non-zero entries of rows are applied: red skips U (m[1]) and blue skips
                // V (m[10]).
                float r = m[0] * sy + m[2] * sv + m[3];
                float g = m[4] * sy + m[5] * su + m[6] * sv + m[7];
                float b = m[8] * sy + m[9] * su + m[11];
                // Alpha is always opaque. Without HDR the 0..1 channels are rounded to codes by
                // level; with HDR, ToSdr produces the packed colour from the three channels.
                out[at] = 0xFF000000 | (hdr == null
                        ? level(r) << 16 | level(g) << 8 | level(b)
                        : hdr.rgb(r, g, b));
            }
        }

        /** Sample {@code i} of a row, normalized to {@code 0..1}; 16-bit samples are little-endian. */
        private float sample(byte[] row, int i) {
            // For example, bytes 0x00 then 0x04 read as 0x0400 = 1024, giving 1024 / 65535.
            return bytes == 1
                    ? (row[i] & 0xFF) / 255f
                    : (row[2 * i] & 0xFF | (row[2 * i + 1] & 0xFF) << 8) / 65535f;
        }
    }

    private static ColorMath.ToSdr toSdr(VideoFrame f) {
        VideoFrame.HdrMetadata h = f.hdr();
        return new ColorMath.ToSdr(f.transfer() == VideoFrame.Transfer.HLG,
                gamut(f), h == null ? 0 : h.maxCll(), h == null ? 0 : h.maxMasteringLuminance());
    }

    /** A value clamped to an 8-bit code, rounded. */
    private static int level(float v) {
        // For example, 0.5 gives (int) (127.5 + 0.5) = 128; NaN fails both tests and casts to 0.
        return v <= 0f ? 0 : v >= 1f ? 255 : (int) (v * 255f + 0.5f);
    }

    /** Packs a row of RGBA bytes into ARGB ints. */
    private static void rgba(byte[] row, int[] out, int at, int step) {
        for (int i = 0; i < row.length; i += 4, at += step) {
            // Source bytes are R, G, B, A; alpha moves to the top byte.
            out[at] = (row[i + 3] & 0xFF) << 24 | (row[i] & 0xFF) << 16
                    | (row[i + 1] & 0xFF) << 8 | (row[i + 2] & 0xFF);
        }
    }

    /**
     * One YUV row into {@code out}. Each chroma sample is shared by two pixels, so the chroma terms
     * are computed once per pair.
     */
    private static void yuv(Fixed m, byte[] ys, byte[] us, byte[] vs, int uMul, int vOff, int w,
                            int[] out, int at, int step) {
        // Two pixels per iteration share one chroma pair: c advances by uMul (1 planar, 2
        // interleaved) and at by two steps.
        for (int x = 0, c = 0; x < w; c += uMul, at += 2 * step) {
            int u = (us[c] & 0xFF) - 128, v = (vs[c + vOff] & 0xFF) - 128;
            int r = m.rV * v + (1 << 15), g = (1 << 15) - m.gU * u - m.gV * v, b = m.bU * u + (1 << 15);
            int l = m.yScale * ((ys[x] & 0xFF) - m.yBase);
            out[at] = pack(l + r, l + g, l + b);
            // An odd width ends after the first pixel of the last pair.
            if (++x == w) return;
            l = m.yScale * ((ys[x] & 0xFF) - m.yBase);
            out[at + step] = pack(l + r, l + g, l + b);
            ++x;
        }
    }

    /** An opaque pixel from 16.16 fixed-point channels, each clamped to {@code 0..255}. */
    private static int pack(int r, int g, int b) {
        // The arithmetic shift keeps negative sums negative, so clamp maps them to 0; sums of 256
        // << 16 or more clamp to 255.
        return 0xFF000000 | (clamp(r >> 16) << 16) | (clamp(g >> 16) << 8) | clamp(b >> 16);
    }

    /**
     * Rotates the first {@code n} ARGB pixels of {@code argb} in place to RGBA and writes them
     * big-endian to {@code out} from its start.
     */
    static void toRgba(int[] argb, int n, ByteBuffer out) {
        for (int i = 0; i < n; i++) {
            int a = argb[i];
            // Rotating left by 8 turns 0xAARRGGBB into 0xRRGGBBAA, so big-endian ints lay the
            // bytes out as R, G, B, A. The caller's array is overwritten.
            argb[i] = (a << 8) | (a >>> 24);
        }
        // Writing through a duplicate with clear() starts at index 0 and leaves the position,
        // limit and byte order of out as they were.
        out.duplicate().order(ByteOrder.BIG_ENDIAN).clear().asIntBuffer().put(argb, 0, n);
    }
}
