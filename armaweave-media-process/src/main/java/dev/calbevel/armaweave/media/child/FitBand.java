/*
 * Resamples one band of output rows from a FitSource and writes them as 4:2:0 planes into the
 * caller's byte arrays at the output depth. run walks the band two rows at a time. Each pair
 * shares one chroma row. For packed RGBA sources, and for YUV sources that need tone mapping, the
 * pair goes to packed 8-bit RGB and fromRgb converts it back with fixed-point coefficients and 2x2
 * chroma averaging. Untouched YUV rows go through planar and store, which only change the bit
 * depth. The scratch rows and the Lines buffers are reused across calls.
 */
package dev.calbevel.armaweave.media.child;

/**
 * Converts rows of a {@link FitSource} into planar 4:2:0 output planes at the
 * set-up depth, either storing the resampled samples directly or, when a
 * {@link FitTone} is given, tone-mapping to RGB first and converting back.
 * One instance owns its scratch rows, so it is not safe to share between
 * threads.
 */
final class FitBand {
    // Fixed-point BT.709 limited-range RGB -> YCbCr coefficients: luma over
    // 256, chroma over 1024 applied to a sum of four pixels.
    private static final int YR = 47;
    private static final int YG = 157;
    private static final int YB = 16;
    private static final int UR = -26;
    private static final int UG = -87;
    private static final int UB = 113;
    private static final int VR = 112;
    private static final int VG = -102;
    private static final int VB = -10;

    private final int width;
    private final int height;
    /**
     * Chroma width, rounded up so an odd width keeps its last column; for example 1919 gives 960.
     */
    private final int cw;
    private final int depth;
    /**
     * Bytes per output sample: two above 8 bits, written little endian by put and store.
     */
    private final int bytes;
    /**
     * Scales the 8-bit coefficient math up to the output depth; 10 bits gives a shift of 2, so
     * both the product and the offsets 16 and 128 are multiplied by 4.
     */
    private final int shift;
    /**
     * Output planes indexed Y, U, V, each addressed with its entry in strides; they belong to the
     * caller and are written in place.
     */
    private final byte[][] data;
    private final int[] strides;
    private final FitSource.Lines lines = new FitSource.Lines();

    // Scratch rows for one row pair: luma, chroma, and packed RGB. Sized once
    // for the whole frame and reused every band.
    private final int[] ya;
    private final int[] yb;
    private final int[] us;
    private final int[] vs;
    private final int[] ra;
    private final int[] rb;

    /**
     * The plane arrays must already be large enough for height rows (and (height+1)/2 chroma rows)
     * at the given strides; nothing here checks this.
     */
    FitBand(int width, int height, int depth, byte[][] data, int[] strides) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.data = data;
        this.strides = strides;
        cw = (width + 1) / 2;
        bytes = depth > 8 ? 2 : 1;
        shift = depth - 8;
        ya = new int[width];
        yb = new int[width];
        us = new int[cw];
        vs = new int[cw];
        ra = new int[width];
        rb = new int[width];
    }

    /** Converts output rows {@code y0..y1} in pairs. {@code tone} maps an HDR
        frame's colour down to SDR; null stores the source's samples as they are. */
    void run(FitSource s, FitTone tone, int y0, int y1) {
        // y advances by two and rows y and y+1 share chroma row y/2, so a band starting on an even
        // row keeps each pair on one chroma row.
        for (int y = y0; y < y1; y += 2) {
            // With an odd height the last row has no partner: only its luma is written, and its
            // chroma pools the same row twice.
            boolean pair = y + 1 < height;
            if (s.rgba) {
                // Packed RGBA source: resampled to RGB rows, tone-mapped when
                // needed, then converted with 2x2 chroma pooling.
                s.rgb(y, ra, lines);
                if (pair) {
                    s.rgb(y + 1, rb, lines);
                }
                if (tone != null) tone.rgb(ra, width);
                if (tone != null && pair) tone.rgb(rb, width);
                // Passing the top row as the bottom when unpaired makes the 2x2 average come from
                // that row alone.
                fromRgb(y, ra, pair ? rb : ra, pair);
            } else {
                // Chroma is sampled at output row y/2 because the source scaler sizes chroma to
                // half the output height.
                s.row(0, y, ya, lines);
                if (pair) s.row(0, y + 1, yb, lines);
                s.row(1, y / 2, us, lines);
                s.row(2, y / 2, vs, lines);
                if (tone == null) {
                    // Samples come in at the source's depth (s.depth) and store widens or narrows
                    // them to the output depth.
                    planar(s.depth, y, pair);
                } else {
                    // Both rows share the same us/vs, since the two luma rows of a pair use one
                    // chroma row.
                    tone.yuv(ya, us, vs, ra, width);
                    if (pair) tone.yuv(yb, us, vs, rb, width);
                    fromRgb(y, ra, pair ? rb : ra, pair);
                }
            }
        }
    }

    /** One row pair of packed RGB to the Y plane at rows {@code y}.. and to
        both chroma planes, averaging each 2x2 block. */
    private void fromRgb(int y, int[] top, int[] bottom, boolean pair) {
        lumaRow(top, y);
        if (pair) lumaRow(bottom, y + 1);
        // Each chroma sample sums the four RGB pixels of its 2x2 block, and the coefficients sit
        // over 1024 (256 times 4), so the sum acts as an average.
        for (int x = 0; x < cw; x++) {
            int a = top[2 * x];
            // The right column is clamped so an odd width repeats its last pixel instead of
            // reading past the row.
            int b = top[Math.min(2 * x + 1, width - 1)];
            int c = bottom[2 * x];
            int d = bottom[Math.min(2 * x + 1, width - 1)];
            // Grey shows the offset: the U coefficients add to 0 (-26-87+113) and so do the V
            // ones, so any grey gives (0+512>>10)+128 = 128 at 8 bits.
            int r = red(a) + red(b) + red(c) + red(d);
            int g = green(a) + green(b) + green(c) + green(d);
            int bl = blue(a) + blue(b) + blue(c) + blue(d);
            // +512 rounds the divide by 1024 to nearest, and the result is centred on 128 scaled
            // to the depth before put clamps it.
            put(1, y / 2 * strides[1] + x * bytes,
                    ((UR * r + UG * g + UB * bl << shift) + 512 >> 10) + (128 << shift));
            put(2, y / 2 * strides[2] + x * bytes,
                    ((VR * r + VG * g + VB * bl << shift) + 512 >> 10) + (128 << shift));
        }
    }

    /**
     * Packed RGB keeps red in bits 16-23, green in 8-15 and blue in 0-7, the layout FitSource.rgb
     * and FitTone produce.
     */
    private static int red(int c) {
        return (c >> 16) & 0xFF;
    }

    private static int green(int c) {
        return (c >> 8) & 0xFF;
    }

    private static int blue(int c) {
        return c & 0xFF;
    }

    /** One output luma row to the Y plane. */
    private void lumaRow(int[] row, int y) {
        for (int x = 0; x < width; x++) {
            int c = row[x];
            // White at 8 bits: (47+157+16)*255 = 56100, +128 >> 8 = 219, +16 gives 235, the top of
            // limited-range luma.
            put(0, y * strides[0] + x * bytes,
                    ((YR * red(c) + YG * green(c) + YB * blue(c) << shift) + 128 >> 8) + (16 << shift));
        }
    }

    /** A sample clamped to the depth and written lowest byte first. */
    private void put(int plane, int at, int v) {
        // Values outside 0..2^depth-1 are clamped, since the fixed-point math can go below 0 or
        // above the top code.
        int max = (1 << depth) - 1;
        int c = v < 0 ? 0 : Math.min(v, max);
        data[plane][at] = (byte) c;
        if (bytes == 2) data[plane][at + 1] = (byte) (c >> 8);
    }

    /**
     * Writes the already resampled rows of one pair as they are, converting only from the source
     * depth to the output depth.
     */
    private void planar(int from, int y, boolean pair) {
        store(0, y, ya, width, from);
        if (pair) store(0, y + 1, yb, width, from);
        store(1, y / 2, us, cw, from);
        store(2, y / 2, vs, cw, from);
    }

    /** One plane row of {@code from}-bit samples, shifted or narrowed to the
        set-up depth and written lowest byte first. */
    private void store(int plane, int row, int[] src, int n, int from) {
        byte[] dst = data[plane];
        int at = row * strides[plane];
        // Only one of up and down is non-zero: a wider output shifts left, a narrower one shifts
        // right with rounding.
        int up = Math.max(depth - from, 0);
        int down = Math.max(from - depth, 0);
        int max = (1 << depth) - 1;
        // Narrowing rounds halves up and clamps to the depth.
        int half = down == 0 ? 0 : 1 << (down - 1);
        for (int x = 0; x < n; x++) {
            // From 10 bits to 8: down is 2 and half is 2, so 1023 gives (1025>>2) = 256, which is
            // clamped to 255; from 8 to 10, 255 becomes 1020.
            int v = down == 0 ? src[x] << up : Math.min((src[x] + half) >> down, max);
            if (bytes == 1) {
                dst[at + x] = (byte) v;
            } else {
                dst[at + 2 * x] = (byte) v;
                dst[at + 2 * x + 1] = (byte) (v >> 8);
            }
        }
    }
}
