/*
 * Caches one GPU buffer per quad buffer, keyed by identity, and frees the ones a frame leaves
 * unused. Each frame runs begin, then draw or hold for every run it touches, then end. draw stamps
 * the run with the frame number and uploads it only when its placed bounds meet the target. end
 * frees unstamped runs whose owner lets FrameOwners sweep them. The owner is captured once, when
 * the entry is created, from whichever producer is current at that moment.
 */
package dev.calbevel.armaweave.gpu;

import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.host.RasterBackend;

import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * GPU buffers for quad runs, uploaded when first drawn on the target and reused across frames.
 *
 * A run neither drawn nor held in a frame is freed at the frame's end, unless its owner is still alive and did not draw
 * in that frame, as {@link FrameOwners#sweeps} decides.
 */
public final class KeptRuns<B> {

    /** What the cache needs from the GPU. */
    public interface Gpu<B> {

        /** Upload these quads into a buffer. */
        B upload(QuadBuffer quads);

        /** Release a buffer {@link #upload} returned. */
        void free(B buffer);
    }

    /** A run's bounds, owner and buffer. */
    private static final class Entry<B> {
        /**
         * Computed once from the vertices when the entry is created and never refreshed.
         */
        final int[] bounds;
        /**
         * Null when no FrameOwners was set or no producer was current; such entries are always
         * sweepable.
         */
        final WeakReference<Object> owner;
        B buffer;      // null until first uploaded, and again once freed
        int seen;      // the last frame this run was drawn or held in

        Entry(int[] bounds, WeakReference<Object> owner) { this.bounds = bounds; this.owner = owner; }
    }

    /**
     * Identity keys: two equal but distinct QuadBuffers get separate entries and separate uploads.
     */
    private final IdentityHashMap<QuadBuffer, Entry<B>> runs = new IdentityHashMap<>();
    private final Gpu<B> gpu;
    private FrameOwners owners;
    /**
     * drawn counts distinct runs stamped this frame, which lets end skip the sweep when every run
     * was used; buffers counts live uploads.
     */
    private int frame, drawn, buffers;

    public KeptRuns(Gpu<B> gpu) { this.gpu = gpu; }

    /** The producers of each frame, used to decide which runs may be swept. */
    public void owners(FrameOwners owners) { this.owners = owners; }

    /** Opens a frame. */
    public void begin() { frame++; drawn = 0; }

    /**
     * The quads' buffer, uploaded on first need, or {@code null} when the run placed by {@code place} does not reach the
     * target rectangle. The run counts as used this frame either way.
     */
    public B draw(QuadBuffer quads, RasterBackend.Place place, int tx, int ty, int tw, int th) {
        Entry<B> e = runs.get(quads);
        if (e == null) runs.put(quads, e = new Entry<>(bounds(quads), owners == null ? null : owners.current()));
        // Counts each run once per frame, even when it is drawn several times.
        if (e.seen != frame) { e.seen = frame; drawn++; }
        // The test below reads the result as {x, y, width, height}.
        int[] c = place.cut(e.bounds);
        // Empty, or wholly outside the target: for a target of (0, 0, 100, 100), a cut of {100,
        // 10, 5, 5} fails on c[0] >= tx + tw and returns null without uploading.
        if (c[2] <= 0 || c[3] <= 0 || c[0] >= tx + tw || c[1] >= ty + th || c[0] + c[2] <= tx || c[1] + c[3] <= ty) return null;
        // A run is uploaded only when it first reaches the target, even if it was known for many
        // frames before.
        if (e.buffer == null) { e.buffer = gpu.upload(quads); buffers++; }
        return e.buffer;
    }

    /** Marks known runs as used this frame without drawing them. */
    public void hold(QuadBuffer[] quads) { for (QuadBuffer q : quads) { Entry<B> e = runs.get(q); if (e != null && e.seen != frame) { e.seen = frame; drawn++; } } }

    /** Closes a frame, freeing the sweepable runs it did not use. */
    public void end() {
        // Every entry was stamped this frame, so there is nothing to free.
        if (drawn == runs.size()) return;
        Iterator<Entry<B>> it = runs.values().iterator();
        while (it.hasNext()) {
            Entry<B> e = it.next();
            // Removal goes through the iterator so the map is not changed under the loop.
            if (e.seen != frame && (owners == null || owners.sweeps(e.owner))) { free(e); it.remove(); }
        }
    }

    /**
     * Frees every buffer regardless of frame or owner, and forgets all runs.
     */
    public void close() {
        for (Entry<B> e : runs.values()) free(e);
        runs.clear();
    }

    /** Buffers currently uploaded. */
    public int buffers() { return buffers; }

    /**
     * Skips entries that were never uploaded, which keeps buffers equal to the live upload count.
     */
    private void free(Entry<B> e) { if (e.buffer != null) { gpu.free(e.buffer); e.buffer = null; buffers--; } }

    /** Integer bounds of the quads' vertex positions, as {x, y, width, height}. */
    public static int[] bounds(QuadBuffer quads) {
        float[] v = quads.vertices();
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        // Reads one position at every 24th float, four per quad.
        int n = quads.quads() * 4 * 6 * 4;
        for (int i = 0; i < n; i += QuadBuffer.FLOATS) {
            x0 = Math.min(x0, v[i]); x1 = Math.max(x1, v[i]);
            y0 = Math.min(y0, v[i + 1]); y1 = Math.max(y1, v[i + 1]);
        }
        int ix = (int) Math.floor(x0), iy = (int) Math.floor(y0);
        // Floor of the minimum and ceiling of the maximum, so the box covers partly covered
        // pixels: x from 1.5 to 3.2 gives x 1, width 3.
        return new int[] {ix, iy, (int) Math.ceil(x1) - ix, (int) Math.ceil(y1) - iy};
    }
}
