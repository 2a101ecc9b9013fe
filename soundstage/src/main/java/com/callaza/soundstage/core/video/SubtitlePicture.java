/*
 * Validates a bitmap subtitle once, in the compact constructor, and the of factory gives it a
 * digest. SubtitleCue builds its key from that digest, and shifted copies pass the digest along
 * unchanged. A palette-only picture stores a time in pixelsFrom, which SubtitleCue.shifted moves
 * with the cue. Otherwise pixelsFrom is OWN_PIXELS and every part holds width times height index
 * bytes. bytes feeds SubtitleBudget's memory estimate.
 */
package com.callaza.soundstage.core.video;

import java.util.List;
import java.util.zip.CRC32C;

/**
 * A bitmap subtitle: up to {@link #MAX_PARTS} rectangles on a canvas, colored
 * through one palette.
 *
 * <p>Parts either carry their own index pixels ({@code pixelsFrom ==
 * OWN_PIXELS}), or none, in which case the picture is palette-only and its
 * pixels come from {@code pixelsFrom}.
 */
public record SubtitlePicture(
        int canvasWidth, int canvasHeight,
        List<SubtitlePicture.Part> parts, int[] palette,
        long pixelsFrom,
        // Identity of geometry, pixels and palette; see of()
        long digest
) {

    /** Parts own their pixels. */
    public static final long OWN_PIXELS = -1;

    public static final int MAX_PARTS = 2;

    public static final int MAX_PALETTE = 256;

    /** One rectangle (canvas pixels, top-left origin) with one palette index
     *  per pixel, or no pixels of its own. */
    public record Part(int x, int y, int width, int height, byte[] pixels) {
        public Part {
            if (width < 1 || height < 1) throw new IllegalArgumentException("empty part");
            if (pixels != null && pixels.length != width * height) {
                throw new IllegalArgumentException("pixels");
            }
        }
    }

    public SubtitlePicture {
        if (canvasWidth < 1 || canvasHeight < 1) throw new IllegalArgumentException("canvas");
        // An empty list or three parts throw, and a palette must have between 1 and 256 colours.
        if (parts.isEmpty() || parts.size() > MAX_PARTS) throw new IllegalArgumentException("parts");
        if (palette.length < 1 || palette.length > MAX_PALETTE) throw new IllegalArgumentException("palette");
        // Copied before the loop, so the checks and the stored list see the same parts.
        parts = List.copyOf(parts);
        for (Part p : parts) {
            if (p.x < 0 || p.y < 0
                    || p.x + p.width > canvasWidth || p.y + p.height > canvasHeight) {
                throw new IllegalArgumentException("part outside the canvas");
            }
            // Pixels present exactly when the parts own them.
            if ((p.pixels == null) != (pixelsFrom != OWN_PIXELS)) {
                throw new IllegalArgumentException("pixels");
            }
        }
    }

    /** Computes the digest: a geometry hash in the high bits, XORed with a
     *  CRC32C of the pixels and palette. */
    public static SubtitlePicture of(int canvasWidth, int canvasHeight, List<Part> parts, int[] palette,
            long pixelsFrom) {
        CRC32C crc = new CRC32C();
        // Because geometry is shifted left by 32 below, only its low 32 bits survive, in the
        // digest's high half; the 32-bit CRC fills the low half.
        long geometry = (((long) canvasWidth << 16) | canvasHeight) * 31 + pixelsFrom;
        for (Part p : parts) {
            geometry = geometry * 31 + (((long) p.x << 48) | ((long) p.y << 32)
                    | ((long) p.width << 16) | p.height);
            if (p.pixels != null) crc.update(p.pixels);
        }
        for (int argb : palette) {
            // Each color as four bytes, high byte first.
            crc.update(argb >>> 24);
            crc.update(argb >>> 16);
            crc.update(argb >>> 8);
            crc.update(argb);
        }
        return new SubtitlePicture(canvasWidth, canvasHeight, parts, palette, pixelsFrom,
                (geometry << 32) ^ crc.getValue());
    }

    /** Whether the parts carry no pixels of their own. */
    public boolean paletteOnly() {
        return pixelsFrom != OWN_PIXELS;
    }

    /** Estimated in-memory size, for the subtitle budget. */
    public long bytes() {
        // Example: a 4-colour palette with one 10x2 part that owns its pixels gives 80 + 16 + 48 +
        // 16 + 20 = 180.
        long total = 80 + 4L * palette.length;
        for (Part p : parts) total += 48 + (p.pixels == null ? 0 : 16 + p.pixels.length);
        return total;
    }
}
