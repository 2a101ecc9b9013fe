/*
 * Walks the RIFF chunk list after the 12-byte file header. decode hands the chunk range to scan,
 * which returns the first image it reaches: a VP8 chunk with any earlier ALPH as its alpha, a VP8L
 * chunk, or the first ANMF frame drawn on a canvas sized by an earlier VP8X. animate walks the
 * chunks itself, composites every ANMF frame onto one persistent canvas, and passes each result to
 * the builder. Declared sizes go through checkSize and plausible before any canvas is allocated.
 */
package dev.calbevel.armaweave.image;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Decodes WebP container files - still lossy (VP8), still lossless (VP8L), and animated (VP8X with ANIM
 * and ANMF). The container is simple RIFF chunks; lossy data is handed to {@link WebpLossy}, and alpha
 * rides along separately in an ALPH chunk, so transparent lossy images work.
 */
final class WebpDecoder {

    /** The largest width or height accepted. */
    static final int MAX_SIDE = 16384;

    /**
     * argb is row-major; compositing indexes it as y * width + x.
     */
    record Image(int width, int height, int[] argb) {}

    private WebpDecoder() {}

    static boolean isWebp(byte[] b) {
        // Needs the RIFF magic at 0 and the WEBP form type at 8; null or fewer than 12 bytes gives
        // false.
        return b != null && b.length >= 12
                && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P';
    }

    /** Whether the file is an extended WebP whose VP8X flags mark it as animated. */
    static boolean isAnimated(byte[] b) {
        // Offset 20 is the first body byte of a VP8X chunk that starts at offset 12.
        return isWebp(b) && b.length >= 21
                && b[12] == 'V' && b[13] == 'P' && b[14] == '8' && b[15] == 'X'
                && (b[20] & 2) != 0;
    }

    /**
     * @param b the whole file
     */
    static void animate(byte[] b, Animation.Builder out) throws IOException {
        long riff = le32(b, 4);
        // The RIFF size counts from byte 8, so the data ends at riff + 8; anything under 4 cannot
        // hold even the form type.
        if (riff < 4 || riff + 8 > b.length) {
            throw err("file is truncated (RIFF size " + riff + ", " + b.length + " bytes present)");
        }
        int end = (int) riff + 8;
        int cw = 0;
        int ch = 0;
        int frames = 0;
        int[] canvas = null;
        int px = 0;
        int py = 0;
        int pw = 0;
        int ph = 0;
        boolean disposePrev = false;
        for (int pos = 12; pos + 8 <= end; ) {
            long size = le32(b, pos + 4);
            int body = pos + 8;
            // Unlike scan, a chunk running past the end stops the walk quietly and keeps the
            // frames already delivered.
            if (size > end - body) break;
            int n = (int) size;
            String id = new String(b, pos, 4, StandardCharsets.ISO_8859_1);
            if (id.equals("VP8X") && n >= 10) {
                // Canvas width and height are stored minus one as 24-bit values.
                cw = le24(b, body + 4) + 1;
                ch = le24(b, body + 7) + 1;
                checkSize(cw, ch);
                plausible(cw, ch, b.length);
                // An ANMF that appears before this point is skipped, because canvas is still null.
                canvas = new int[cw * ch];
            } else if (id.equals("ANIM") && n >= 6) {
                // 16-bit little-endian loop count, passed to the builder as read.
                int loops = b[body + 4] & 0xff | (b[body + 5] & 0xff) << 8;
                out.loops(loops);
            } else if (id.equals("ANMF") && canvas != null) {
                if (n < 16) throw err("ANMF chunk is too short");
                int fx = le24(b, body) * 2; // the stored offsets are in units of two pixels
                int fy = le24(b, body + 3) * 2;
                int fw = le24(b, body + 6) + 1;
                int fh = le24(b, body + 9) + 1;
                // The 24-bit delay is passed to the builder unconverted.
                int delay = le24(b, body + 12);
                int flags = b[body + 15] & 0xff;
                // Depth 1 makes a nested ANMF throw; canvas size 0 skips scan's own canvas check.
                Image f = scan(b, body + 16, body + n, 0, 0, 1);
                if (f == null || f.width != fw || f.height != fh) {
                    throw err("animation frame does not match its header");
                }
                if (fx + fw > cw || fy + fh > ch) throw err("animation frame is outside the canvas");
                // The dispose flag and rectangle belong to the previous frame, so its area is
                // cleared to transparent 0 before this frame is drawn.
                if (disposePrev) {
                    for (int y = py; y < py + ph; y++) {
                        for (int x = px; x < px + pw; x++) canvas[y * cw + x] = 0;
                    }
                }
                boolean blend = (flags & 2) == 0; // bit 1 means do NOT blend
                for (int y = 0; y < fh; y++) {
                    for (int x = 0; x < fw; x++) {
                        int s = f.argb[y * fw + x];
                        int i = (fy + y) * cw + fx + x;
                        // Blended frames are composited with ApngDecoder.over onto what is already
                        // on the canvas; unblended frames replace the pixels outright.
                        canvas[i] = blend ? ApngDecoder.over(s, canvas[i]) : s;
                    }
                }
                disposePrev = (flags & 1) != 0;
                px = fx;
                py = fy;
                pw = fw;
                ph = fh;
                frames++;
                // The same canvas array is passed every time and keeps changing after the call; a
                // false return stops decoding with no further checks.
                if (!out.frame(canvas, cw, ch, delay)) return;
            }
            pos = body + n + (n & 1); // chunks are padded to an even length
        }
        // This also covers a file with no VP8X, where every ANMF was skipped.
        if (frames == 0) throw err("no animation frames");
    }

    static IOException err(String what) {
        return new IOException("WebP: " + what);
    }

    /** Rejects a header size outside the accepted range, before anything allocates a buffer of it. */
    static void checkSize(long w, long h) throws IOException {
        if (w < 1 || h < 1 || w > MAX_SIDE || h > MAX_SIDE) {
            throw err("size " + w + "x" + h + " is outside 1 to " + MAX_SIDE);
        }
    }

    /** Rejects a declared size too large for the bytes actually present. */
    static void plausible(long w, long h, int bytes) throws IOException {
        // The limit is 4,194,304 pixels per byte, computed in long so it cannot overflow. Example:
        // a 40-byte file allows 167,772,160 pixels, and from 64 bytes up any size that checkSize
        // accepts passes.
        if (w * h > ((long) bytes) << 22) {
            throw err("size " + w + "x" + h + " is implausible for " + bytes + " bytes");
        }
    }

    static long le32(byte[] b, int o) {
        // Returned as long so sizes at or above 2^31 stay positive for the range checks.
        return (b[o] & 0xffL) | (b[o + 1] & 0xffL) << 8 | (b[o + 2] & 0xffL) << 16 | (b[o + 3] & 0xffL) << 24;
    }

    static int le24(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16;
    }

    /**
     * @param b the whole file
     */
    static Image decode(byte[] b) throws IOException {
        if (!isWebp(b)) throw err("not a WebP file");
        long riff = le32(b, 4);
        if (riff < 4 || riff + 8 > b.length) {
            throw err("file is truncated (RIFF size " + riff + ", " + b.length + " bytes present)");
        }
        // Depth 0 with no canvas; null means the range held no image chunk.
        Image img = scan(b, 12, (int) riff + 8, 0, 0, 0);
        if (img == null) throw err("no image chunk");
        return img;
    }

    /**
     * @param b     the file buffer
     * @param depth nesting depth; an ANMF holds one frame and a frame cannot hold a frame
     */
    private static Image scan(byte[] b, int start, int end, int canvasW, int canvasH, int depth)
            throws IOException {
        // Nesting deeper than one level is rejected.
        if (depth > 1) throw err("animation frames are nested");
        // The ALPH position is kept until a VP8 chunk arrives; an ALPH that comes after the image
        // is never read.
        int alph = -1;
        int alphLen = 0;
        for (int pos = start; pos + 8 <= end; ) {
            long size = le32(b, pos + 4);
            int body = pos + 8;
            // A chunk that runs past the range end is an error here rather than a stop.
            if (size > end - body) throw err(
                    "chunk '" + new String(b, pos, 4, StandardCharsets.ISO_8859_1) + "' is truncated");
            int n = (int) size;
            String id = new String(b, pos, 4, StandardCharsets.ISO_8859_1);
            switch (id) {
                case "ALPH" -> { alph = body; alphLen = n; }
                case "VP8 " -> {
                    WebpLossy y = WebpLossy.decode(b, body, n);
                    // A null alpha plane is passed when there was no ALPH chunk.
                    byte[] a = alph < 0 ? null : decodeAlpha(b, alph, alphLen, y.width, y.height);
                    return check(new Image(y.width, y.height, y.toArgb(a)), canvasW, canvasH);
                }
                case "VP8L" -> {
                    WebpLossless l = new WebpLossless(b, body, n);
                    int[] px = l.decodeImage();
                    return check(new Image(l.width, l.height, px), canvasW, canvasH);
                }
                // Sets the canvas size for the chunks that follow and continues the walk; unknown
                // chunk ids are skipped the same way.
                case "VP8X" -> {
                    if (n < 10) throw err("VP8X chunk is too short");
                    canvasW = le24(b, body + 4) + 1;
                    canvasH = le24(b, body + 7) + 1;
                    checkSize(canvasW, canvasH);
                    plausible(canvasW, canvasH, b.length);
                }
                case "ANMF" -> {
                    // Only the first frame is decoded; it is drawn onto the canvas at its offset.
                    if (n < 16) throw err("ANMF chunk is too short");
                    int fx = le24(b, body) * 2;
                    int fy = le24(b, body + 3) * 2;
                    Image f = scan(b, body + 16, body + n, 0, 0, depth + 1);
                    if (f == null) throw err("animation frame has no image");
                    // Without a preceding VP8X the frame is returned at its own size.
                    if (canvasW == 0) return f;
                    int[] canvas = new int[canvasW * canvasH];
                    // The frame is clipped to the canvas, and uncovered pixels stay 0.
                    for (int y = 0; y < f.height && fy + y < canvasH; y++) {
                        for (int x = 0; x < f.width && fx + x < canvasW; x++) {
                            canvas[(fy + y) * canvasW + fx + x] = f.argb[y * f.width + x];
                        }
                    }
                    return new Image(canvasW, canvasH, canvas);
                }
            }
            pos = body + n + (n & 1); // chunks are padded to an even length
        }
        return null;
    }

    private static Image check(Image i, int cw, int ch) throws IOException {
        // A canvas width of 0 means no VP8X has been seen, so any size is accepted.
        if (cw != 0 && (i.width != cw || i.height != ch)) {
            throw err("image is " + i.width + "x" + i.height + " but the canvas is " + cw + "x" + ch);
        }
        return i;
    }

    /**
     * The ALPH method-1 image is a headerless VP8L stream decoded by
     * {@link WebpLossless#decodeHeaderless}; only its green channel is read, as the alpha plane.
     */
    private static byte[] decodeAlpha(byte[] b, int off, int len, int w, int h) throws IOException {
        if (len < 1) throw err("ALPH chunk is empty");
        int hdr = b[off] & 0xff;
        // Bits 0-1 give the method and bits 2-3 the filter; higher bits are ignored.
        int method = hdr & 0x3;
        int filter = (hdr >> 2) & 0x3;
        byte[] a = new byte[w * h];
        if (method == 0) {
            // Uncompressed alpha is one byte per pixel straight after the header byte.
            if (len - 1 < a.length) throw err("ALPH data is truncated");
            System.arraycopy(b, off + 1, a, 0, a.length);
        } else if (method == 1) {
            int[] px = new WebpLossless(b, off + 1, len - 1).decodeHeaderless(w, h);
            // Shifting right by 8 and narrowing to a byte keeps only bits 8-15 of each pixel.
            for (int i = 0; i < a.length; i++) a[i] = (byte) (px[i] >> 8);
        } else {
            throw err("ALPH compression method " + method + " is unknown");
        }
        // Unfiltering runs after decompression, on the complete plane.
        if (filter != 0) unfilter(a, w, h, filter);
        return a;
    }

    /** Undoes the ALPH horizontal (1), vertical (2) and gradient (3) filters in place. */
    private static void unfilter(byte[] a, int w, int h, int f) {
        for (int y = 0; y < h; y++) {
            int o = y * w;
            int p = o - w;
            // The first row always uses horizontal prediction with a start of 0, whatever the
            // filter.
            if (y == 0 || f == 1) {
                int pred = y == 0 ? 0 : a[p] & 0xff; // the first column predicts from the pixel above
                for (int x = 0; x < w; x++) {
                    // Sums wrap mod 256. Example: row 10, 5, 250 decodes to 10, 15, 9.
                    pred = pred + (a[o + x] & 0xff) & 0xff;
                    a[o + x] = (byte) pred;
                }
            } else if (f == 2) {
                // Each byte adds the already decoded byte above it; the cast wraps the sum.
                for (int x = 0; x < w; x++) a[o + x] = (byte) ((a[o + x] & 0xff) + (a[p + x] & 0xff));
            } else {
                int left = a[p] & 0xff; // first column wraps to the top pixel
                int tl = left;
                for (int x = 0; x < w; x++) {
                    int top = a[p + x] & 0xff;
                    // The gradient predictor is left + top − top-left, clamped to 0..255. Example:
                    // 100 + 120 − 90 = 130. In the first column left and top-left both equal the
                    // pixel above, so the prediction is that pixel.
                    int g = Math.max(0, Math.min(255, left + top - tl));
                    // left becomes the decoded value, so the next pixel predicts from output
                    // rather than input.
                    left = (a[o + x] & 0xff) + g & 0xff;
                    tl = top;
                    a[o + x] = (byte) left;
                }
            }
        }
    }
}
