/*
 * Accumulates, for each effect kind, how many composited layers carried it and their summed pixel
 * area, alongside a frame count. add tallies a layer once under LAYERS and again under each effect
 * it carries, reused layers are counted separately, and summary divides each total by the frame
 * count to give per-frame means.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.css.Effects;

import java.util.Arrays;

/**
 * Effect-layer volume by kind: for each kind, how many composited layers
 * carried it and their total area, summed over frames.
 */
public final class EffectCounts {

    /** Every composited layer. */
    public static final int LAYERS = 0;
    /** {@code filter: ...} present. */
    public static final int FILTER = 1;
    /** {@code backdrop-filter} present. */
    public static final int BACKDROP = 2;
    /** Non-normal {@code mix-blend-mode}. */
    public static final int BLEND = 3;
    /** A clip present. */
    public static final int CLIP_PATH = 4;
    /** A mask present. */
    public static final int MASK = 5;
    /** {@code opacity < 1}. */
    public static final int OPACITY = 6;
    /** A layer re-stamped from the content cache instead of repainting. */
    public static final int REUSED = 7;

    /** Stable short labels, indexed by the constants above; also the row order
     * of {@link #summary()}. */
    public static final String[] NAMES = {
            "layers", "filter", "backdrop-filter", "blend", "clip-path", "mask", "opacity group", "reused"
    };

    /**
     * Indexed by the kind constants and sized by NAMES, so a new name grows both arrays with it.
     */
    private final long[] count = new long[NAMES.length];
    private final long[] area = new long[NAMES.length];
    private long frames;

    /** One frame completed; the denominator of every mean. */
    void frame() {
        frames++;
    }

    /** Tally one composited layer under every effect it carries. */
    void add(RasterBackend.Layer l) {
        // The long cast comes before the multiply, so a 50000 by 50000 layer does not overflow
        // int.
        long a = (long) l.w * l.h;
        hit(LAYERS, a);
        // One layer can hit several kinds, so the effect counts together may exceed LAYERS.
        if (!l.filter.isEmpty()) hit(FILTER, a);
        if (!l.backdrop.isEmpty()) hit(BACKDROP, a);
        if (l.blend != Effects.Blend.NORMAL) hit(BLEND, a);
        if (l.clip != null) hit(CLIP_PATH, a);
        if (!l.masks.isEmpty()) hit(MASK, a);
        if (l.opacity < 1f) hit(OPACITY, a);
    }

    /** A layer re-stamped from the cache. */
    void reused(RasterBackend.Layer l) {
        // Reused layers are not counted under LAYERS unless add is also called for them.
        hit(REUSED, (long) l.w * l.h);
    }

    private void hit(int kind, long a) {
        count[kind]++;
        area[kind] += a;
    }

    /** Restart the sums. */
    public void reset() {
        Arrays.fill(count, 0);
        Arrays.fill(area, 0);
        frames = 0;
    }

    /** Frames behind the means. */
    public long frames() {
        return frames;
    }

    /** Total count of a kind since the last reset. */
    public long count(int kind) {
        return count[kind];
    }

    /** Total area of a kind since the last reset, in pixels. Layers overlap
     * freely, so the areas do not sum to coverage. */
    public long area(int kind) {
        return area[kind];
    }

    /** The per-frame means on one line; ends in " none" when nothing was
     * counted. */
    public String summary() {
        StringBuilder s = new StringBuilder("effect layers per frame (over ").append(frames).append(" frames):");
        // Zero frames divides by 1, so totals print as they are instead of NaN or infinity.
        double f = Math.max(frames, 1L);
        boolean any = false;
        for (int k = 0; k < NAMES.length; k++) {
            // Kinds never hit are left out of the line.
            if (count[k] == 0) continue;
            // E.g. 10 frames, count 25 and area 30,000,000 print as " layers 2.5 (3.00 MP)".
            s.append(any ? "," : "")
                    .append(String.format(" %s %.1f (%.2f MP)",
                            NAMES[k], count[k] / f, area[k] / f / 1e6));
            any = true;
        }
        return any ? s.toString() : s.append(" none").toString();
    }
}
