/*
 * Debug cross-check of a fitted picture, enabled by a system property. The caller stages the
 * undecoded source frame in the semi-planar buffer that buffer returns, using the layout given by
 * strides and offsets. It then calls compare with the picture it produced. compare wraps the
 * staged bytes as a Picture, runs it through the InputFit set up from the FitRule, and walks every
 * luma and chroma sample of both results to find the largest absolute difference. report prints
 * the difference and can log it, with a picture counter that stays for the instance's life. close
 * releases the InputFit.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.FitRule;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Checks a fitted picture against the {@link InputFit} result for the same
 * staged source frame, reporting the largest sample difference over the frame.
 */
public final class FitCheck implements AutoCloseable {
    /** Set by the armaweave.media.fit.check system property: "true" reports to
        stderr only, any other value but "false" also names a file every
        compared picture is appended to. */
    private static final String TARGET = System.getProperty("armaweave.media.fit.check");
    /**
     * Read once when the class loads, so changing the property later has no effect.
     */
    public static final boolean ON = TARGET != null && !TARGET.equals("false");

    /** The largest difference that is not printed to stderr. */
    static final int MOST = 2;

    /**
     * Reference fitter built from the rule's size, depth and HDR-to-SDR setting; owned here and
     * closed in close.
     */
    private final InputFit fit;
    private final float maxCll;
    private final float maxMastering;
    /**
     * Starts empty and only ever grows, so repeated frames of one size reuse one direct buffer.
     */
    private ByteBuffer source = ByteBuffer.allocateDirect(0);
    private long pictures;

    public FitCheck(FitRule rule, float maxCll, float maxMastering) {
        this.fit = new InputFit(rule.width(), rule.height(), rule.depth(), rule.hdrToSdr());
        this.maxCll = maxCll;
        this.maxMastering = maxMastering;
    }

    /** Row pitch of the staged semi-planar source for both planes: the width
        rounded up to even, two bytes a sample. */
    public static int[] strides(int w) {
        // Width 1919 gives 1920 samples at two bytes each, a stride of 3840 for luma and for the
        // interleaved chroma rows.
        int s = ((w + 1) & ~1) * 2;
        return new int[] { s, s };
    }

    /** Plane offsets of the staged source: chroma follows the luma rows. */
    public static int[] offsets(int w, int h) {
        return new int[] { 0, strides(w)[0] * h };
    }

    /** The source's staging buffer, grown to hold a frame of this size. */
    public ByteBuffer buffer(int w, int h) {
        // Luma rows plus half as many chroma rows rounded up; h=1080 needs 3840*1620 bytes at
        // width 1920.
        int need = strides(w)[0] * (h + (h + 1) / 2);
        // Replacing the buffer drops any earlier staged content, so the caller must write the
        // frame after this call and before compare.
        if (source.capacity() < need) source = ByteBuffer.allocateDirect(need);
        return source;
    }

    /**
     * Fits the staged frame through the accurate fit, compares it against the
     * semi-planar slot -- luma and both chroma halves -- and reports the result.
     *
     * @param slot      the semi-planar picture to check
     * @param offsets   its plane offsets
     * @param strides   its plane strides
     * @param w         the frame's width, the staged source's and the slot's
     * @param h         likewise the height
     * @param depth     the slot's bit depth
     * @param sourceDepth the staged source's bit depth
     * @param primaries the source's signaling
     * @param transfer  likewise
     * @param matrix    likewise
     * @param range     likewise
     * @return the largest sample difference
     */
    public int compare(ByteBuffer slot, int[] offsets, int[] strides, int w, int h, int depth,
                       int sourceDepth, int primaries, int transfer, int matrix, int range) throws IOException {
        // The staged layout is always the fixed one from strides/offsets, whatever layout the slot
        // under check uses.
        int[] ss = strides(w);
        int[] so = offsets(w, h);
        // Duplicates keep the shared buffer's own position and limit untouched while the slices
        // give each plane a zero-based view.
        ByteBuffer luma = source.duplicate().position(so[0]).limit(so[1]).slice();
        ByteBuffer chroma = source.duplicate().position(so[1]).slice();
        // Format 1 marks the staged bytes as semi-planar, matching how FitSource reads a format-1
        // picture.
        Picture decoded = new Picture(1, sourceDepth, w, h, new ByteBuffer[] { luma, chroma }, ss,
                0L, 0L, primaries, transfer, matrix, range, 0);
        // maxCll and maxMastering come from construction, so every compared frame is tone mapped
        // with the same levels.
        int worst = worst(fit.fit(decoded, maxCll, maxMastering), slot, offsets, strides, depth);
        report(w, h, transfer, worst);
        return worst;
    }

    /**
     * The largest difference between a planar reference and a little-endian
     * semi-planar slot, each read at its own depth.
     */
    static int worst(Picture ref, ByteBuffer slot, int[] offsets, int[] strides, int depth) {
        int w = ref.width();
        int h = ref.height();
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        int worst = 0;
        // The duplicate gets its own little-endian order, leaving the caller's buffer settings
        // unchanged.
        ByteBuffer card = slot.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Luma is compared over the full frame; chroma below covers ceil(w/2) by ceil(h/2) with U
        // and V interleaved in the slot.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                worst = Math.max(worst, Math.abs(planar(ref, 0, x, y) - semi(card, offsets[0] + y * strides[0], x, depth)));
        for (int y = 0; y < ch; y++) {
            int row = offsets[1] + y * strides[1];
            for (int x = 0; x < cw; x++) {
                // In the slot's chroma rows U sits at even sample index 2x and V at the odd index
                // 2x+1.
                worst = Math.max(worst, Math.abs(planar(ref, 1, x, y) - semi(card, row, 2 * x, depth)));
                worst = Math.max(worst, Math.abs(planar(ref, 2, x, y) - semi(card, row, 2 * x + 1, depth)));
            }
        }
        return worst;
    }

    /**
     * Reads the reference as planar: two little-endian bytes per sample above 8 bits, otherwise
     * one.
     */
    private static int planar(Picture p, int plane, int x, int y) {
        ByteBuffer b = p.planes()[plane];
        int at = y * p.strides()[plane];
        return p.bitDepth() > 8
                ? ((b.get(at + 2 * x) & 0xFF) | ((b.get(at + 2 * x + 1) & 0xFF) << 8))
                : (b.get(at + x) & 0xFF);
    }

    /**
     * Wide samples are stored in the top bits of 16, so they are shifted down; at depth 10 the raw
     * value 0xFFC0 gives 1023.
     */
    private static int semi(ByteBuffer b, int row, int i, int depth) {
        return depth > 8 ? (b.getShort(row + 2 * i) & 0xFFFF) >> (16 - depth) : b.get(row + i) & 0xFF;
    }

    private void report(int w, int h, int transfer, int worst) throws IOException {
        // Counts every compared picture, whether or not its line is printed.
        pictures++;
        String line = "fit check: picture " + pictures + " " + w + "x" + h
                + " transfer " + transfer + " worst " + worst + "\n";
        // Only differences above the margin go to stderr; a named file gets every line.
        if (worst > MOST) System.err.print(line);
        // "true" means stderr only; any other enabled value is used as a path, and each line is
        // appended, creating the file if needed.
        if (!TARGET.equals("true"))
            Files.writeString(Path.of(TARGET), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Override
    public void close() {
        // Releases the reference fitter; the staging buffer is left to the garbage collector.
        fit.close();
    }
}
