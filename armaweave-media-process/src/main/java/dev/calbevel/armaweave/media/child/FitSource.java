/*
 * Wraps one decoded picture for the fitter and resamples it row by row with bilinear taps in 8.8
 * fixed point. Horizontal taps are worked out once per axis in Axis. Each row call then finds its
 * vertical position, loads the two source rows it lies between into the caller's Lines scratch,
 * and blends them. row serves Y and chroma planes from planar or semi-planar layouts and returns
 * samples at depth bits. rgb serves packed RGBA as packed 8-bit RGB. A Lines instance belongs to
 * one caller; a FitSource holds no mutable state of its own.
 */
package dev.calbevel.armaweave.media.child;

import java.nio.ByteBuffer;

/**
 * One decoded picture and a bilinear scaler over it in 8.8 fixed point,
 * reading planar, semi-planar or packed RGBA layouts row by row.
 */
final class FitSource {
    final Picture p;
    final boolean rgba;
    final boolean semi;
    final int depth;
    /**
     * Right shift that brings semi-planar samples above 8 bits down from the top of 16 bits; depth
     * 10 gives 6.
     */
    final int down;
    final int outW;
    final int outH;
    final int outCh;
    private final Axis luma;
    private final Axis chroma;

    /**
     * One axis's source taps: each output position's first and second source
     * index and the 8-bit weight of the second.
     */
    record Axis(int source, int[] first, int[] second, int[] weight) {

        /**
         * The taps for an output axis, from {@link InputFit#position}.
         */
        static Axis of(int source, int out) {
            // Per output index, a is the left source index, b the next one clamped at the edge,
            // and w the fraction in 1/256 steps.
            int[] a = new int[out];
            int[] b = new int[out];
            int[] w = new int[out];
            for (int i = 0; i < out; i++) {
                int pos = InputFit.position(i, source, out);
                // A position of 0x0380 gives a=3, b=4 and w=128, halfway between the two.
                a[i] = pos >> 8;
                b[i] = Math.min((pos >> 8) + 1, source - 1);
                w[i] = pos & 255;
            }
            return new Axis(source, a, b, w);
        }

        /**
         * Only compares lengths; scaled and rgb take their direct-copy path when this holds and
         * the vertical fraction is zero.
         */
        boolean same() {
            return first.length == source;
        }
    }

    /**
     * The two scratch lines a vertical step reads between, grown on demand;
     * not safe to share between threads.
     */
    static final class Lines {
        /**
         * Both lines start empty and only grow; their old contents are not cleared between rows.
         */
        private byte[] a = new byte[0];
        private byte[] b = new byte[0];

        byte[] get(boolean first, int len) {
            if ((first ? a : b).length < len) {
                if (first) a = new byte[len];
                else b = new byte[len];
            }
            return first ? a : b;
        }
    }

    /**
     * luma and chroma axes must be built for this picture's widths and the output widths, since
     * scaled indexes source rows with them.
     */
    FitSource(Picture p, Axis luma, Axis chroma, int outW, int outH) {
        this.p = p;
        this.luma = luma;
        this.chroma = chroma;
        this.outW = outW;
        this.outH = outH;
        this.outCh = (outH + 1) / 2;
        // Picture formats: 1 semi-planar, 2 packed RGBA.
        rgba = p.format() == 2;
        semi = p.format() == 1;
        // Sources at 8 bits or less are read as 8-bit.
        depth = p.bitDepth() > 8 ? p.bitDepth() : 8;
        down = semi && depth > 8 ? 16 - depth : 0;
    }

    /**
     * Resamples output row {@code y} of a plane into {@code dst}, at
     * {@code depth} bits.
     */
    void row(int plane, int y, int[] dst, Lines lines) {
        // Chroma heights are half the luma heights, rounded up, both in the source and in the
        // output.
        boolean l = plane == 0;
        int sh = l ? p.height() : (p.height() + 1) / 2;
        int dh = l ? outH : outCh;
        // Semi-planar pictures keep U and V interleaved in plane 1, so both chroma requests read
        // that plane.
        int at = l ? 0 : (semi ? 1 : plane);
        // For semi-planar chroma, step 2 skips the other component and first 1 picks V over U.
        scaled(p.planes()[at], p.strides()[at], semi && !l ? 2 : 1, semi && plane == 2 ? 1 : 0,
                bytes(), sh, dh, l ? luma : chroma, y, dst, lines);
    }

    private int bytes() {
        return depth > 8 ? 2 : 1;
    }

    private void scaled(ByteBuffer src, int stride, int step, int first, int sb,
                        int sh, int dh, Axis cols, int y, int[] dst, Lines lines) {
        int dw = cols.first.length;
        // One source row's worth of bytes, capped at the buffer capacity so a small buffer does
        // not give an oversize read.
        int len = Math.min(cols.source * step * sb, src.capacity());
        // Equal heights skip the position lookup: row y sits exactly on source row y with no
        // fraction.
        int pos = sh == dh ? y << 8 : InputFit.position(y, sh, dh);
        int fy = pos & 255;
        int y0 = pos >> 8;
        int y1 = Math.min(y0 + 1, sh - 1);
        byte[] upper = load(src, y0 * stride, len, lines, true);
        // Direct copy with no blending, which also avoids loading a second row.
        if (cols.same() && fy == 0) {
            for (int x = 0; x < dw; x++) dst[x] = sample(upper, (x * step + first) * sb, sb);
            return;
        }
        // At the bottom edge y1 equals y0, so the same line is reused and no second buffer is
        // needed.
        byte[] lower = y1 == y0 ? upper : load(src, y1 * stride, len, lines, false);
        for (int x = 0; x < dw; x++) {
            // Byte offsets: the tap index times step (interleave) plus the component offset, times
            // the sample width.
            int a = (cols.first[x] * step + first) * sb;
            int b = (cols.second[x] * step + first) * sb;
            int fx = cols.weight[x];
            int top = sample(upper, a, sb) * (256 - fx) + sample(upper, b, sb) * fx;
            int bottom = sample(lower, a, sb) * (256 - fx) + sample(lower, b, sb) * fx;
            // top and bottom carry two 8-bit weights, so +32768 >> 16 rounds to nearest; long is
            // used since a 16-bit sample times 65536 can pass the int range.
            dst[x] = (int) (((long) top * (256 - fy) + (long) bottom * fy + 32768) >> 16);
        }
    }

    /**
     * Resamples output row {@code y} of a packed RGBA picture into packed RGB
     * in {@code dst}; each tap is a four-byte pixel, alpha ignored.
     */
    void rgb(int y, int[] dst, Lines lines) {
        ByteBuffer src = p.planes()[0];
        int stride = p.strides()[0];
        // Four bytes per pixel; alpha is loaded but never used.
        int len = p.width() * 4;
        int sh = p.height();
        // Vertical taps follow the output luma height, the same as row(0, ...).
        int pos = sh == outH ? y << 8 : InputFit.position(y, sh, outH);
        int fy = pos & 255;
        int y0 = pos >> 8;
        int y1 = Math.min(y0 + 1, sh - 1);
        byte[] upper = load(src, y0 * stride, len, lines, true);
        byte[] lower = y1 == y0 ? upper : load(src, y1 * stride, len, lines, false);
        // luma.same() is used because RGBA shares the luma axis's taps.
        if (luma.same() && fy == 0) {
            // Same width and no vertical fraction: the row is copied as it is.
            for (int x = 0; x < outW; x++)
                dst[x] = ((upper[4 * x] & 255) << 16) | ((upper[4 * x + 1] & 255) << 8) | (upper[4 * x + 2] & 255);
            return;
        }
        for (int x = 0; x < outW; x++) {
            int a = luma.first[x] * 4;
            int b = luma.second[x] * 4;
            int fx = luma.weight[x];
            int v = 0;
            for (int c = 0; c < 3; c++) {
                int top = (upper[a + c] & 255) * (256 - fx) + (upper[b + c] & 255) * fx;
                int bottom = (lower[a + c] & 255) * (256 - fx) + (lower[b + c] & 255) * fx;
                // Components are shifted in red first, so after three passes v holds red in bits
                // 16-23 and blue in 0-7.
                v = (v << 8) | ((top * (256 - fy) + bottom * fy + 32768) >> 16);
            }
            dst[x] = v;
        }
    }

    /**
     * first chooses which of the two scratch lines is filled, so upper and lower never share an
     * array unless the caller reuses one.
     */
    private static byte[] load(ByteBuffer src, int at, int len, Lines lines, boolean first) {
        byte[] line = lines.get(first, len);
        // Reads at most up to the buffer's end, so a last row shorter than a full stride does not
        // throw.
        src.get(at, line, 0, Math.min(len, src.capacity() - at));
        return line;
    }

    /**
     * One sample at {@code at}, little endian when two bytes wide, shifted
     * down by {@code down}.
     */
    private int sample(byte[] row, int at, int sb) {
        // One-byte samples are returned unshifted; down applies only to two-byte reads.
        return sb == 1 ? row[at] & 255 : (((row[at] & 255) | ((row[at + 1] & 255) << 8)) >> down);
    }
}
