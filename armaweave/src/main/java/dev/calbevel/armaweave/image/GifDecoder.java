/*
 * Decodes GIF bytes into full-canvas ARGB frames pushed one at a time into an Animation.Builder.
 * decode walks the block stream after the header and optional global palette: extensions set a
 * frame's delay, transparency, disposal and the loop count, and each image descriptor is
 * LZW-decoded by lzw into palette indices, deinterlaced if flagged, then drawn onto one shared
 * canvas. The previous frame's disposal is applied just before the next frame is drawn. A false
 * return from frame ends decoding early, and isGif is the signature test to run before decode.
 */
package dev.calbevel.armaweave.image;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * GIF87a/89a decoder with its own LZW decompressor, feeding the frame sink.
 *
 * Interlacing, local/global palettes, disposal modes 2 (clear to background) and
 * 3 (restore the pre-frame buffer), transparent index. Frame data truncated deep
 * in the stream keeps the frames decoded so far.
 */
final class GifDecoder {
    /**
     * Upper limit on pixel counts for the canvas and each frame, checked as a long product before
     * any array is allocated.
     */
    private static final long SIZE_CAP = 2147483639L;

    private GifDecoder() {}

    static boolean isGif(byte[] b) {
        return b != null && b.length >= 13 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F'
                && b[3] == '8' && (b[4] == '7' || b[4] == '9') && b[5] == 'a';
    }

    private static int u16(byte[] b, int o) { return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8); }

    /**
     * Expects input for which isGif holds, since the header fields at 6..10 are read without
     * further checks.
     */
    static void decode(byte[] b, Animation.Builder out) throws IOException {
        int w = u16(b, 6), h = u16(b, 8);
        if (w < 1 || h < 1 || (long) w * h > SIZE_CAP)
            throw new IOException("GIF: canvas " + w + "x" + h);
        // Set before the walk so that a later NETSCAPE block can override it.
        out.loops(1);                                                   // absent NETSCAPE: play once
        int pos = 13;
        int[] global = null;
        int pk = b[10] & 0xff;
        if ((pk & 0x80) != 0) {                                         // global colour table
            // The table holds 2 << k entries, e.g. k=0 gives 2 and k=7 gives 256.
            int n = 2 << (pk & 7);
            if (pos + n * 3 > b.length) throw new IOException("GIF: truncated palette");
            global = palette(b, pos, n);
            pos += n * 3;
        }
        int[] canvas = new int[w * h];
        int[] saved = null;
        // disposal, delay and transparent come from the latest graphic control extension and reset
        // after each frame; the last* fields keep the previous frame's rectangle and disposal.
        int disposal = 0, delay = 0, transparent = -1, frames = 0, lastX = 0, lastY = 0, lastW = 0, lastH = 0, lastDisposal = 0;
        try {
        while (pos < b.length) {
            int block = b[pos++] & 0xff;
            if (block == 0x3b) break;                                   // trailer
            if (block == 0x21) {                                        // extension
                int label = b[pos++] & 0xff;
                // pos is at the block-size byte, and a size of at least 4 covers the packed byte,
                // the delay and the transparent index.
                if (label == 0xf9 && pos + 5 < b.length && (b[pos] & 0xff) >= 4) {
                    int g = b[pos + 1] & 0xff;                          // graphic control extension
                    disposal = (g >> 2) & 7;
                    // Example: a delay of 5 centiseconds becomes 50 ms.
                    delay = u16(b, pos + 2) * 10;                       // cs -> ms
                    transparent = (g & 1) != 0 ? b[pos + 4] & 0xff : -1;
                } else if (label == 0xff && pos + 14 < b.length && (b[pos] & 0xff) == 11
                        && new String(b, pos + 1, 11, StandardCharsets.ISO_8859_1).startsWith("NETSCAPE")) {
                    int sub = pos + 12;                                 // NETSCAPE looping block
                    // The sub-block after the 11-byte identifier is its size, id 1, then a
                    // little-endian loop count, which is passed on as read, including 0.
                    if ((b[sub] & 0xff) >= 3 && b[sub + 1] == 1) out.loops(u16(b, sub + 2));
                }
                // Skipping from the size byte consumes the whole extension, including labels that
                // are not interpreted.
                pos = skipBlocks(b, pos);                               // sub-blocks to 0-terminator
                continue;
            }
            // Decoding stops quietly here, and frames already sent are kept.
            if (block != 0x2c) break;                                   // unknown block: stop
            if (pos + 9 > b.length) throw new IOException("GIF: truncated image");
            int x = u16(b, pos), y = u16(b, pos + 2), fw = u16(b, pos + 4), fh = u16(b, pos + 6), ipk = b[pos + 8] & 0xff;
            pos += 9;
            int[] pal = global;
            if ((ipk & 0x80) != 0) {
                int n = 2 << (ipk & 7);
                if (pos + n * 3 > b.length) throw new IOException("GIF: truncated palette");
                pal = palette(b, pos, n);
                pos += n * 3;
            }
            if (pal == null) throw new IOException("GIF: frame without a palette");
            if (fw < 1 || fh < 1 || (long) fw * fh > SIZE_CAP) throw new IOException("GIF: frame size");
            int minCode = b[pos++] & 0xff;
            // A fresh zero-filled array, so pixels the LZW data never reaches use palette index 0.
            byte[] idx = new byte[fw * fh];
            pos = lzw(b, pos, minCode, idx);
            if ((ipk & 0x40) != 0) idx = deinterlace(idx, fw, fh);
            // restore what the PREVIOUS frame's disposal asked for
            if (frames > 0) {
                if (lastDisposal == 2) clear(canvas, w, h, lastX, lastY, lastW, lastH);
                else if (lastDisposal == 3 && saved != null) System.arraycopy(saved, 0, canvas, 0, canvas.length);
            }
            // The snapshot is taken before this frame is drawn, so disposal 3 can restore it
            // before the next frame.
            saved = disposal == 3 ? canvas.clone() : null;
            // Frame pixels beyond the canvas's right or bottom edge are clipped.
            for (int yy = 0; yy < fh && y + yy < h; yy++)
                for (int xx = 0; xx < fw && x + xx < w; xx++) {
                    int c = idx[yy * fw + xx] & 0xff;
                    // A transparent index leaves the pixel underneath, so earlier frames show
                    // through.
                    if (c == transparent) continue;
                    // An index past the palette's end is drawn as 0, fully transparent.
                    canvas[(y + yy) * w + x + xx] = c < pal.length ? pal[c] : 0;
                }
            frames++;
            // The same canvas array is passed for every frame, and later frames keep changing it.
            boolean more = out.frame(canvas, w, h, delay);
            lastDisposal = disposal;
            lastX = x; lastY = y; lastW = fw; lastH = fh;
            disposal = 0; delay = 0; transparent = -1;
            if (!more) return;                                           // consumer asked to stop
        }
        } catch (ArrayIndexOutOfBoundsException e) {}                   // truncated deep data: keep what decoded
        // Also reached when the trailer or an unknown block comes before any image.
        if (frames == 0) throw new IOException("GIF: no frames");
    }

    private static int[] palette(byte[] b, int pos, int n) {
        int[] p = new int[n];
        for (int i = 0; i < n; i++)
            p[i] = 0xff000000 | (b[pos + i * 3] & 0xff) << 16 | (b[pos + i * 3 + 1] & 0xff) << 8
                    | (b[pos + i * 3 + 2] & 0xff);
        return p;
    }

    private static void clear(int[] canvas, int w, int h, int x, int y, int fw, int fh) {
        // Both bounds are clipped to the canvas, so a frame hanging off the edge clears only its
        // visible part.
        for (int yy = y; yy < Math.min(h, y + fh); yy++)
            for (int xx = x; xx < Math.min(w, x + fw); xx++) canvas[yy * w + xx] = 0;
    }

    private static int skipBlocks(byte[] b, int pos) {
        // Each sub-block is a length byte followed by that many bytes; a zero length ends the
        // chain, and the result is the position just after it.
        while (pos < b.length) {
            int n = b[pos++] & 0xff;
            if (n == 0) break;
            pos += n;
        }
        return pos;
    }

    // Interlace passes: rows 8k, 8k+4, 4k+2, 2k+1, stored in that order
    private static byte[] deinterlace(byte[] src, int w, int h) {
        byte[] out = new byte[src.length];
        int row = 0;
        int[] start = {0, 4, 2, 1};
        int[] step = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            for (int y = start[pass]; y < h; y += step[pass]) System.arraycopy(src, (row++) * w, out, y * w, w);
        }
        return out;
    }

    private static int lzw(byte[] b, int pos, int minCode, byte[] out) {
        // end is found first, so the caller resumes after the image data wherever decoding itself
        // stops.
        int end = pos;                                                  // collect the data sub-blocks
        while (end < b.length) {
            int n = b[end++] & 0xff;
            if (n == 0) break;
            end += n;
        }
        // Out-of-range code sizes leave the indices all zero but still skip the data.
        if (minCode < 1 || minCode > 11) return end;
        // Example: minCode 2 gives clear 4, eoi 5, first free slot 6, and 3-bit codes.
        int clear = 1 << minCode, eoi = clear + 1, next = eoi + 1, size = minCode + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096], stack = new byte[4097];
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        // acc buffers bits least significant first; blockEnd marks the current sub-block's end, so
        // the length bytes between sub-blocks are skipped.
        int old = -1, first = 0, o = 0, bits = 0, acc = 0, p = pos, blockEnd = pos;
        boolean done = false;
        while (!done && o < out.length) {
            while (bits < size) {
                if (p >= blockEnd) {
                    if (p >= b.length) { done = true; break; }
                    int n = b[p++] & 0xff;
                    if (n == 0) { done = true; break; }
                    blockEnd = Math.min(b.length, p + n);
                }
                acc |= (b[p++] & 0xff) << bits;
                bits += 8;
            }
            if (done) break;
            int code = acc & ((1 << size) - 1);
            acc >>>= size;
            bits -= size;
            // A clear code resets the code width and empties the dictionary of added entries.
            if (code == clear) { size = minCode + 1; next = eoi + 1; old = -1; continue; }
            if (code == eoi) break;
            int sp = 0, cur = code;
            // The first code after the start or a clear must be a literal pixel; anything else
            // ends decoding.
            if (old == -1) {
                if (code >= clear) break;
                out[o++] = suffix[code];
                first = code;
                old = code;
                continue;
            }
            // A code equal to next names the entry being built: the string for old followed by its
            // own first byte.
            if (code >= next) {
                if (code > next) break;
                stack[sp++] = (byte) first;
                cur = old;
            }
            // The prefix chain is walked from the end, pushing suffix bytes so they pop out in
            // order.
            while (cur >= clear) {
                if (sp >= stack.length - 1) return end;
                stack[sp++] = suffix[cur];
                cur = prefix[cur];
            }
            first = suffix[cur] & 0xff;
            stack[sp++] = (byte) first;
            while (sp > 0 && o < out.length) out[o++] = stack[--sp];
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                // The width grows when next reaches 2^size, up to 12 bits; at 4096 entries the
                // table stops growing until a clear code.
                if (next == (1 << size) && size < 12) size++;
            }
            old = code;
        }
        return end;
    }
}
