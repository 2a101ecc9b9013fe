/*
 * Holds a canvas's pixel array and defers drawing. Recorded ops wait in a pending list, and a
 * CanvasRaster replays them onto the pixels only when a flush, snapshot, rows read or key request
 * needs current pixels, or when the list reaches its batch size. Every resize or record bumps a
 * version counter and calls the listener, and key converts the pixels into a cached RGBA picture
 * once per version. A null pixel array marks a canvas whose size could not be allocated.
 */
package dev.calbevel.armaweave.canvas;

import dev.calbevel.armaweave.image.CanvasPictures;
import dev.calbevel.armaweave.image.DecodedImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * A canvas backing store: premultiplied ARGB pixels, a versioned journal of recorded
 * {@link CanvasOp}s (flushed to the {@link CanvasRaster} backend in batches), and a
 * version-keyed picture cache (a fresh {@link DecodedImage} per version). {@link #rows}
 * reads clip; a non-positive or unallocatable size keeps the canvas unusable
 * ({@link #usable()} false), in which case ops are dropped.
 */
public final class CanvasBitmap {

    /** Number of pending ops that triggers a flush. */
    private static final int BATCH = 2048;

    /**
     * Registered at construction; this id plus the version forms the picture key returned by
     * key().
     */
    private final long id = CanvasPictures.register(this);
    private int w, h;
    private int[] px;
    private final List<CanvasOp> pending = new ArrayList<>();
    /**
     * Advanced by every resize and record but not by flush, which only applies ops already
     * counted.
     */
    private long version;
    private boolean clean = true;
    private final Map<Long, DecodedImage> pictures = new ConcurrentHashMap<>();
    private Consumer<Boolean> listener = resized -> {};
    /**
     * True only while resize notifies the listener, so notifications from record carry false.
     */
    private boolean resized;

    /** Allocates a {@code w}x{@code h} canvas (a non-positive or oversized area stays unusable). */
    public CanvasBitmap(int w, int h) { resize(w, h); }

    /**
     * Returns the width in pixels.
     *
     * <p>Example calling code:
     * <pre>{@code bitmap.width()} -> {@code 320}</pre>
     *
     * @return width in pixels
     */
    public int width() { return w; }

    /**
     * Returns the height in pixels.
     *
     * <p>Example calling code:
     * <pre>{@code bitmap.height()} -> {@code 200}</pre>
     *
     * @return height in pixels
     */
    public int height() { return h; }

    /**
     * Returns whether the canvas is origin-clean: a resized bitmap is clean until
     * {@link #taint taint()} is called.
     *
     * @return whether the canvas is origin-clean
     */
    public boolean originClean() { return clean; }

    /**
     * Marks the canvas tainted.
     *
     * <p>Example calling code:
     * <pre>{@code bitmap.taint();} -> {@code bitmap.originClean()} is now {@code false}</pre>
     */
    public void taint() { this.clean = false; }

    /**
     * Installs the change notifier, fired after each {@link #resize} (with whether the
     * allocated size actually changed) and each {@link #record} (with {@code false}).
     *
     * @param listener {@code (sizeChanged)} callback
     */
    public void onChange(Consumer<Boolean> listener) { this.listener = listener; }

    /** Reallocates the backing store (transparent black), dropping pending ops. */
    public void resize(int w, int h) {
        // Computed before the fields change. new CanvasBitmap(320, 200) starts from 0x0 and
        // reports true; repeating the current size reports true only if the earlier allocation had
        // failed.
        boolean sizeChanged = w != this.w || h != this.h || px == null && w > 0 && h > 0;
        this.w = w;
        this.h = h;
        // Queued ops were recorded against the old array, so they are discarded rather than
        // replayed onto the new one.
        this.pending.clear();
        this.clean = true;
        try {
            // multiplyExact throws for an area past the int range, such as 65536 x 65536, instead
            // of allocating a wrapped size. Both failures leave px null.
            this.px = w > 0 && h > 0 ? new int[Math.multiplyExact(w, h)] : null;
        } catch (OutOfMemoryError | ArithmeticException tooBig) {
            this.px = null; // huge dims: a dead canvas, not a crashed thread
        }
        this.resized = sizeChanged;
        changed();
        this.resized = false;
    }

    /** Whether the backing store allocated (positive, allocatable dimensions). */
    public boolean usable() { return px != null; }

    /**
     * Records one operation (applied at flush or snapshot); a dead canvas drops it, and the
     * notification carries no resize.
     *
     * @param op the operation to replay onto the backing store
     */
    public void record(CanvasOp op) {
        // A dead canvas neither queues the op nor bumps the version, so the listener is not
        // called.
        if (px == null) return;
        pending.add(op);
        // Flushing once 2048 ops are queued bounds how many the list holds.
        if (pending.size() >= BATCH) flush();
        changed(); // the version bump invalidates the cached picture
    }

    /** Bumps the version and notifies the change listener. */
    private void changed() {
        version++;
        listener.accept(resized);
    }

    /** Returns the current content version (advances on each change). */
    public long version() { return version; }

    /**
     * Applies pending ops to the backing store through the {@link CanvasRaster} backend.
     *
     * <p>Example calling code:
     * <pre>{@code bitmap.flush();} -> pending ops are applied to the backing store</pre>
     */
    public void flush() {
        if (pending.isEmpty() || px == null) return;
        // The list is copied and emptied before replay, so it is already empty while the raster
        // runs over the batch.
        List<CanvasOp> batch = new ArrayList<>(pending);
        pending.clear();
        new CanvasRaster(w, h, px).run(batch);
    }

    /**
     * Copies the pixels with pending ops applied.
     *
     * <p>Example calling code:
     * <pre>{@code CanvasImage frozen = bitmap.snapshot();} -> a pixel copy stable against later drawing</pre>
     *
     * @return a pixel copy, or {@code null} for a dead canvas
     */
    public CanvasImage snapshot() {
        if (px == null) return null;
        flush();
        // The clone keeps the returned image fixed while later ops change px.
        return new CanvasImage(w, h, px.clone());
    }

    /**
     * Copies a rectangle with pending ops applied; pixels outside the canvas read as
     * transparent black.
     *
     * <p>Example calling code:
     * <pre>{@code int[] pixel = bitmap.rows(10, 10, 1, 1);} -> {@code [argb]} of the pixel at (10, 10)</pre>
     *
     * @param x left edge
     * @param y top edge
     * @param w the rectangle width
     * @param h the rectangle height
     * @return the pixels ({@code w*h} values, rows top-down)
     */
    public int[] rows(int x, int y, int w, int h) {
        flush();
        // Entries start at 0, and out-of-canvas positions keep that value. Reading (-1, 0, 2, 1)
        // fills only the second entry, from pixel (0, 0).
        int[] out = new int[w * h];
        for (int j = 0; j < h; j++) {
            int sy = y + j;
            if (px == null || sy < 0 || sy >= this.h) continue;
            for (int i = 0; i < w; i++) {
                int sx = x + i;
                if (sx < 0 || sx >= this.w) continue;
                // The source index uses the canvas width this.w; the destination index uses the
                // rectangle width w.
                out[j * w + i] = px[sy * this.w + sx];
            }
        }
        return out;
    }

    /**
     * Returns a content-versioned key for the renderer's image slot, caching a straight-alpha
     * RGBA picture of the current pixels under it.
     *
     * @return the cache key
     */
    public String key() {
        // Flushing first makes the picture cached under this version include every op the version
        // counts.
        flush();
        String key = CanvasPictures.key(id, version);
        // Conversion runs once per version, so repeated calls between changes reuse the cached
        // picture.
        if (px != null && !pictures.containsKey(version)) {
            ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4);
            int[] c = new int[4];
            for (int p : px) {
                // Each premultiplied pixel is converted to straight alpha into c, and its four
                // values are written in order as one RGBA pixel.
                CanvasImage.straight(p, c, 0);
                rgba.put((byte) c[0]).put((byte) c[1]).put((byte) c[2]).put((byte) c[3]);
            }
            // Flip sets the limit to the bytes written and rewinds the position, so the picture is
            // read from its start.
            rgba.flip();
            // At version 7 the removal below keeps versions 6 and 7, so a lookup for 6 still
            // succeeds after the newer picture is cached.
            pictures.put(version, DecodedImage.of(key, w, h, rgba));
            // Keep only the two newest versions.
            pictures.keySet().removeIf(v -> v < version - 1);
        }
        return key;
    }

    /** The cached picture for a snapshot version, or {@code null}. */
    public DecodedImage picture(long forVersion) { return pictures.get(forVersion); }
}
