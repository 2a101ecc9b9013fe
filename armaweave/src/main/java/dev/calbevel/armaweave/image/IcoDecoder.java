/*
 * Reads Windows icon and cursor files (ICO/CUR): a directory of images, each stored as a PNG or as
 * a headerless BMP (BITMAPINFOHEADER, then an optional palette, the colour rows bottom-up with
 * twice the height, then a 1-bit AND mask). choose picks the entry that best fills the wanted
 * box, isPng tells whether it is a PNG to hand on, and bmp decodes a BMP entry to ARGB, taking
 * alpha from a 32-bit image or else from the AND mask.
 */
package dev.calbevel.armaweave.image;

import java.io.IOException;

/** ICO/CUR container reading and BMP entry decoding. */
final class IcoDecoder {

    private IcoDecoder() {}

    /** One directory entry: its size, depth and where its data lies. */
    record Entry(int width, int height, int bits, int offset, int length) {}

    /** A decoded BMP entry. */
    record Image(int width, int height, int[] argb) {}

    private static int u16(byte[] b, int o) { return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8); }

    private static int s32(byte[] b, int o) { return u16(b, o) | (u16(b, o + 2) << 16); }

    /** The ICO (type 1) or CUR (type 2) header with at least one entry. */
    static boolean isIco(byte[] b) {
        return b != null && b.length >= 22 && u16(b, 0) == 0 && (u16(b, 2) == 1 || u16(b, 2) == 2)
                && u16(b, 4) > 0;
    }

    /**
     * The entry to show in a box of maxWidth by maxHeight (zero or less: no bound): the smallest
     * that covers the box, else the largest; the deeper colour wins between equal sizes.
     */
    static Entry choose(byte[] b, int maxWidth, int maxHeight) throws IOException {
        int count = u16(b, 4);
        int want = Math.max(maxWidth, maxHeight);
        Entry best = null;
        for (int i = 0; i < count && 6 + 16 * i + 16 <= b.length; i++) {
            int o = 6 + 16 * i;
            int w = b[o] == 0 ? 256 : b[o] & 0xff;
            int h = b[o + 1] == 0 ? 256 : b[o + 1] & 0xff;
            int len = s32(b, o + 8), off = s32(b, o + 12);
            if (off < 0 || len <= 0 || off > b.length - len) continue;
            Entry e = new Entry(w, h, u16(b, o + 6), off, len);
            if (best == null || better(e, best, want)) best = e;
        }
        if (best == null) throw new IOException("ICO has no readable entry");
        return best;
    }

    private static boolean better(Entry e, Entry best, int want) {
        int size = Math.max(e.width(), e.height()), bestSize = Math.max(best.width(), best.height());
        if (size == bestSize) return e.bits() > best.bits();
        if (want <= 0) return size > bestSize;
        boolean covers = size >= want, bestCovers = bestSize >= want;
        if (covers != bestCovers) return covers;
        return covers ? size < bestSize : size > bestSize;
    }

    /** Whether the entry's data is a PNG. */
    static boolean isPng(byte[] b, Entry e) {
        int o = e.offset();
        return e.length() >= 8 && (b[o] & 0xff) == 0x89 && b[o + 1] == 'P' && b[o + 2] == 'N' && b[o + 3] == 'G';
    }

    /** Decodes a BMP entry. */
    static Image bmp(byte[] b, Entry e) throws IOException {
        int o = e.offset(), end = o + e.length();
        int header = s32(b, o);
        if (header < 12 || o + header > end) throw new IOException("ICO entry has no bitmap header");
        int w = s32(b, o + 4), h = Math.abs(s32(b, o + 8)) / 2;
        int bits = u16(b, o + 14);
        if (w <= 0 || h <= 0 || w > 4096 || h > 4096) throw new IOException("ICO bitmap size " + w + "x" + h);
        int colors = bits <= 8 ? (header >= 36 && s32(b, o + 32) > 0 ? s32(b, o + 32) : 1 << bits) : 0;
        int palette = o + header;
        int pixels = palette + colors * 4;
        int stride = (w * bits + 31) / 32 * 4;
        int maskStride = (w + 31) / 32 * 4;
        int mask = pixels + stride * h;
        if (pixels + (long) stride * h > end) throw new IOException("ICO bitmap is cut short");
        boolean hasMask = mask + (long) maskStride * h <= end;
        int[] argb = new int[w * h];
        boolean anyAlpha = false;
        for (int y = 0; y < h; y++) {
            int row = pixels + (h - 1 - y) * stride;
            for (int x = 0; x < w; x++) {
                int c;
                switch (bits) {
                    case 32 -> {
                        int p = row + x * 4;
                        c = (b[p + 3] & 0xff) << 24 | (b[p + 2] & 0xff) << 16 | (b[p + 1] & 0xff) << 8 | (b[p] & 0xff);
                        anyAlpha |= (c >>> 24) != 0;
                    }
                    case 24 -> {
                        int p = row + x * 3;
                        c = 0xff000000 | (b[p + 2] & 0xff) << 16 | (b[p + 1] & 0xff) << 8 | (b[p] & 0xff);
                    }
                    case 1, 4, 8 -> {
                        int bit = x * bits;
                        int index = ((b[row + bit / 8] & 0xff) >> (8 - bits - bit % 8)) & ((1 << bits) - 1);
                        int p = palette + Math.min(index, colors - 1) * 4;
                        c = 0xff000000 | (b[p + 2] & 0xff) << 16 | (b[p + 1] & 0xff) << 8 | (b[p] & 0xff);
                    }
                    default -> throw new IOException("ICO bitmap depth " + bits);
                }
                argb[y * w + x] = c;
            }
        }
        // Without alpha of its own the AND mask says which pixels are transparent.
        if (!anyAlpha && hasMask) {
            for (int y = 0; y < h; y++) {
                int row = mask + (h - 1 - y) * maskStride;
                for (int x = 0; x < w; x++) {
                    if ((b[row + x / 8] >> (7 - x % 8) & 1) != 0) argb[y * w + x] = 0;
                    else argb[y * w + x] |= 0xff000000;
                }
            }
        } else if (!anyAlpha) {
            for (int i = 0; i < argb.length; i++) argb[i] |= 0xff000000;
        }
        return new Image(w, h, argb);
    }
}
