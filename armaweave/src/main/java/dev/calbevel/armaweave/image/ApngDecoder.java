/*
 * Turns an APNG byte array into a run of full-canvas ARGB frames pushed into an Animation.Builder.
 * isAnimated is a quick chunk scan; decode walks every chunk, gathers the chunks before the first
 * fcTL into a shared block, and collects each frame's IDAT or fdAT data until the next fcTL or the
 * end. emit then applies the previous frame's disposal, rebuilds the frame as a standalone PNG and
 * reads it with ImageIO. It composites the result onto the canvas in State, which carries across
 * frames. A false return from the builder stops the chunk walk.
 */
package dev.calbevel.armaweave.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Decodes APNG: {@code javax.imageio} reads an APNG as its first frame only.
 *
 * <p>Every frame is rebuilt as a complete PNG, read with {@link ImageIO} and
 * composited onto a shared 32 bit canvas, with disposal, blending and the
 * acTL loop count honoured.
 */
final class ApngDecoder {

    private ApngDecoder() {
    }

    private static final byte[] SIG = {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a};

    /**
     * Big-endian read: bytes 00 00 01 00 give 256; a set top bit yields a negative int, which the
     * length checks reject.
     */
    private static int be32(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    private static String type(byte[] b, int o) {
        return new String(b, o, 4, StandardCharsets.ISO_8859_1);
    }

    /** Cheap structural test: an acTL chunk precedes the first IDAT. */
    static boolean isAnimated(byte[] b) {
        // The minimum is the 8-byte signature plus a complete IHDR chunk: 12 bytes of length, type
        // and CRC, and a 13-byte body.
        if (b == null || b.length < 8 + 25) return false;
        for (int i = 0; i < 8; i++) if (b[i] != SIG[i]) return false;
        int pos = 8;
        while (pos + 12 <= b.length) {
            int n = be32(b, pos);
            // Requires the body plus its 12 framing bytes to fit in what remains, written so the
            // sum cannot overflow.
            if (n < 0 || n > b.length - pos - 12) return false;
            String t = type(b, pos + 4);
            if (t.equals("acTL")) return true;
            if (t.equals("IDAT")) return false;
            pos += 12 + n;
        }
        return false;
    }

    private static void chunk(ByteArrayOutputStream out, String t, byte[] d, int off, int len) {
        // Each chunk is its big-endian length, its type, its data, then a CRC32 over the type and
        // data together, as PNG readers check.
        out.writeBytes(new byte[]{(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
        byte[] tb = t.getBytes(StandardCharsets.ISO_8859_1);
        out.writeBytes(tb);
        out.write(d, off, len);
        CRC32 crc = new CRC32();
        crc.update(tb);
        crc.update(d, off, len);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    private record Frame(int w, int h, int x, int y, int delayMs, int dispose, int blend,
                         ByteArrayOutputStream data) {
    }

    static void decode(byte[] b, Animation.Builder out) throws IOException {
        // These offsets assume IHDR is the first chunk: 8 signature bytes, then 4 length and 4
        // type bytes.
        int cw = be32(b, 16);
        int ch = be32(b, 20);
        // The product is computed as a long so that, for example, 50000x50000 is caught before
        // State allocates an int array of that size.
        if (cw < 1 || ch < 1 || (long) cw * ch > Animation.MAX_CANVAS_PIXELS) {
            throw new IOException("APNG: canvas " + cw + "x" + ch);
        }
        ByteArrayOutputStream shared = new ByteArrayOutputStream();
        byte[] ihdrTail = null;
        State st = new State(cw, ch);
        Frame cur = null;
        int frames = 0;
        boolean stop = false;
        int pos = 8;
        while (pos + 12 <= b.length && !stop) {
            int n = be32(b, pos);
            if (n < 0 || n > b.length - pos - 12) break;
            String t = type(b, pos + 4);
            int body = pos + 8;
            switch (t) {
                // These are the last 5 IHDR bytes: bit depth, colour type, compression, filter and
                // interlace. Every rebuilt frame reuses them.
                case "IHDR" -> ihdrTail = Arrays.copyOfRange(b, body + 8, body + n); // bit depth onwards
                case "acTL" -> {
                    // The acTL body holds the frame count and then the play count; only the play
                    // count is used (0 means forever).
                    if (n >= 8) out.loops(be32(b, body + 4));
                }
                case "fcTL" -> {
                    // A new fcTL means the previous frame's data is complete, so that frame is
                    // composited now.
                    if (cur != null) {
                        stop = !emit(cur, st, shared, ihdrTail, out);
                        frames++;
                    }
                    if (n < 26) throw new IOException("APNG: short fcTL");
                    int fw = be32(b, body + 4);
                    int fh = be32(b, body + 8);
                    int fx = be32(b, body + 12);
                    int fy = be32(b, body + 16);
                    int num = ((b[body + 20] & 0xff) << 8) | (b[body + 21] & 0xff);
                    int den = ((b[body + 22] & 0xff) << 8) | (b[body + 23] & 0xff);
                    // A zero denominator counts as hundredths of a second. For example, num 7 with
                    // den 0 gives 70 ms, and any delay is capped at 60 s.
                    if (den == 0) den = 100;
                    if (fw < 1 || fh < 1 || fx < 0 || fy < 0 || (long) fx + fw > cw || (long) fy + fh > ch) {
                        throw new IOException("APNG: frame outside canvas");
                    }
                    cur = new Frame(fw, fh, fx, fy, (int) Math.min(60_000L, (long) num * 1000 / den),
                            b[body + 24], b[body + 25], new ByteArrayOutputStream());
                }
                case "IDAT" -> {
                    // IDAT seen before any fcTL is not collected, so a default image with no fcTL
                    // does not become a frame.
                    if (cur != null) cur.data.write(b, body, n);
                }
                case "fdAT" -> {
                    // The first 4 bytes of fdAT are a sequence number; the rest continues the
                    // frame's compressed stream like IDAT data.
                    if (cur != null && n >= 4) cur.data.write(b, body + 4, n - 4);
                }
                // Setting pos to the end also skips the increment below, so the loop exits.
                case "IEND" -> pos = b.length;
                default -> {
                    // chunks before the first fcTL describe the whole image;
                    // they travel with IHDR on every frame PNG
                    if (cur == null && !t.equals("IHDR")) chunk(shared, t, b, body, n);
                }
            }
            if (pos < b.length) pos += 12 + n;
        }
        // The last frame has no following fcTL, so it is emitted here unless the builder already
        // asked to stop.
        if (cur != null && !stop) {
            emit(cur, st, shared, ihdrTail, out);
            frames++;
        }
        if (frames == 0) throw new IOException("APNG: no frames");
    }

    /** Canvas and disposal state carried from one frame to the next. */
    private static final class State {
        final int cw;
        final int ch;
        final int[] canvas;
        /** Canvas before the previous frame was drawn, for dispose op 2. */
        int[] snapshot;
        Frame prev;

        State(int cw, int ch) {
            this.cw = cw;
            this.ch = ch;
            // The canvas starts as all zero, which is fully transparent black.
            canvas = new int[cw * ch];
        }
    }

    /** Composites one frame onto the canvas and reports it; false to stop. */
    private static boolean emit(Frame f, State st, ByteArrayOutputStream shared, byte[] ihdrTail,
                                Animation.Builder out) throws IOException {
        int cw = st.cw;
        int[] canvas = st.canvas;
        // Disposal belongs to the previous frame and runs before this one draws: op 1 clears that
        // frame's rectangle, and op 2 restores the canvas as it was before that frame.
        if (st.prev != null) {
            if (st.prev.dispose == 1) clear(canvas, cw, st.prev);
            else if (st.prev.dispose == 2 && st.snapshot != null) System.arraycopy(st.snapshot, 0, canvas, 0, canvas.length);
        }
        // The snapshot is taken before this frame draws, so the next frame can undo it.
        st.snapshot = f.dispose == 2 ? canvas.clone() : null;
        st.prev = f;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(SIG);
        byte[] ihdr = new byte[13];
        ihdr[0] = (byte) (f.w >>> 24);
        ihdr[1] = (byte) (f.w >>> 16);
        ihdr[2] = (byte) (f.w >>> 8);
        ihdr[3] = (byte) f.w;
        ihdr[4] = (byte) (f.h >>> 24);
        ihdr[5] = (byte) (f.h >>> 16);
        ihdr[6] = (byte) (f.h >>> 8);
        ihdr[7] = (byte) f.h;
        // The rebuilt IHDR uses this frame's own width and height with the image-wide depth and
        // colour fields.
        System.arraycopy(ihdrTail, 0, ihdr, 8, 5);
        chunk(png, "IHDR", ihdr, 0, 13);
        png.writeBytes(shared.toByteArray());
        byte[] data = f.data.toByteArray();
        chunk(png, "IDAT", data, 0, data.length);
        chunk(png, "IEND", new byte[0], 0, 0);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
        if (img == null) throw new IOException("APNG: frame is not a PNG");
        int[] px = img.getRGB(0, 0, f.w, f.h, null, 0, f.w); // straight alpha
        for (int y = 0; y < f.h; y++) {
            for (int x = 0; x < f.w; x++) {
                int s = px[y * f.w + x];
                int i = (f.y + y) * cw + f.x + x;
                // Blend op 0 overwrites the canvas pixel, alpha included; any other value
                // composites with over.
                canvas[i] = f.blend == 0 ? s : over(s, canvas[i]);
            }
        }
        // The same canvas array goes out for every frame and is changed by the next one, so the
        // receiver must copy what it keeps.
        return out.frame(canvas, cw, st.ch, f.delayMs);
    }

    private static void clear(int[] canvas, int cw, Frame f) {
        for (int y = f.y; y < f.y + f.h; y++) {
            for (int x = f.x; x < f.x + f.w; x++) canvas[y * cw + x] = 0;
        }
    }

    /** Straight-alpha {@code SOURCE OVER}, rounded per channel. */
    static int over(int s, int d) {
        int sa = s >>> 24;
        if (sa == 255) return s;
        if (sa == 0) return d;
        int da = d >>> 24;
        // oa is the output alpha scaled by 255. Example: s 0x80FF0000 over d 0xFF0000FF gives oa
        // 65025, outA 255, r 128 and blue 127, so the result is 0xFF80007F.
        int oa = sa * 255 + da * (255 - sa);
        if (oa == 0) return 0;
        int outA = (oa + 127) / 255;
        int r = ch(s >> 16, sa * 255, d >> 16, da * (255 - sa), oa);
        int g = ch(s >> 8, sa * 255, d >> 8, da * (255 - sa), oa);
        int bl = ch(s, sa * 255, d, da * (255 - sa), oa);
        return (outA << 24) | (r << 16) | (g << 8) | bl;
    }

    private static int ch(int s, int sw, int d, int dw, int total) {
        // A weighted average of the two channels, rounded by adding half the total before
        // dividing.
        return ((s & 0xff) * sw + (d & 0xff) * dw + total / 2) / total;
    }
}
