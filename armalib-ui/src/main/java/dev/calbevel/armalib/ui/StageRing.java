/*
 * Runs the buffer side of video uploads for a backend given as a Gpu. stage hands frames to the
 * UploadRing. commit claims a frame's buffer, copies each plane into one target texture and
 * records a fence. frame retires passed fences back to the ring, frees stale buffers and maps the
 * ones the ring asks for, with growth approved by a Budget. sizes and bytes track what each buffer
 * holds, so release can return exactly those bytes to the budget.
 */
package dev.calbevel.armalib.ui;

import dev.calbevel.armaweave.gpu.StagedFrame;
import dev.calbevel.armaweave.gpu.UploadRing;
import dev.calbevel.armaweave.gpu.VideoShader;
import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.host.VideoStager;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The staging half of video playback, backend-blind: a ring of mapped buffers that frames are
 * staged into while the GPU copies earlier ones into the textures. Each commit is fenced, and its
 * buffer goes back to the ring once the fence has passed. Growing a buffer is gated by a
 * {@link Budget}.
 */
public final class StageRing<T> implements VideoStager {

    /**
     * The byte gate on buffer growth. {@link #grow} says whether the bytes may be added;
     * {@link #shrink} gives them back.
     */
    public interface Budget {
        boolean grow(long bytes);
        void shrink(long bytes);
    }

    /** Nothing asked, so everything fits. */
    public static final Budget UNLIMITED = new Budget() {
        @Override
        public boolean grow(long bytes) {
            return true;
        }

        @Override
        public void shrink(long bytes) {}
    };

    /**
     * The backend's ends of a copy, addressed by the ring's buffer indices.
     */
    public interface Gpu<T> {
        /** Map buffer {@code i} with room for {@code capacity} bytes, growing it if it is smaller;
         *  null if the buffer cannot be made. */
        ByteBuffer map(int i, int capacity);

        /** Close the mapping {@link #map} left open. */
        void unmap(int i);

        /** Copy {@code rows} rows of {@code rowTexels} from buffer {@code i} at {@code offset}
         *  into {@code target} at ({@code x}, {@code y}). */
        void copy(int i, long offset, int rowTexels, int rows, T target, int x, int y);

        /** A fence for every copy enqueued so far. */
        Fence fence();

        /** Destroy buffer {@code i}, unmapping it first. */
        void free(int i);
    }

    public interface Fence {
        /** Has the device finished everything enqueued before this fence? */
        boolean passed();

        /** Release the fence. */
        void close();
    }

    /**
     * A committed copy that is still pending: the buffer index and the fence that shows when the
     * copy is done.
     */
    private record Flight(int buffer, Fence fence) {}

    /** The ring's index bookkeeping. */
    private final UploadRing ring = new UploadRing();
    private final Gpu<T> gpu;
    private final Budget budget;
    /** Committed copies the device has not yet finished, oldest first. */
    private final ArrayDeque<Flight> flight = new ArrayDeque<>();
    /** Bytes held by each buffer, by index. */
    private long[] sizes = new long[0];

    /**
     * volatile so the accessors read the latest values from any thread.
     */
    private volatile long bytes;
    private volatile int made;
    private volatile boolean refused;

    public StageRing(Gpu<T> gpu, Budget budget) {
        this.gpu = gpu;
        this.budget = budget;
    }

    /** {@inheritDoc} */
    public StagedFrame stage(VideoFrame f, Runnable release) {
        // Only the UploadRing's bookkeeping is involved; a buffer is prepared later, in frame.
        return ring.stage(f, release);
    }

    /**
     * One frame of the ring's upkeep: retire finished copies, free the buffers the ring no longer
     * wants, and prepare the ones it asks for.
     */
    public void frame() {
        // Retire completed copies, oldest first.
        while (!flight.isEmpty() && flight.peek().fence().passed()) {
            // Fences are queued in commit order, so the loop stops at the first fence that has not
            // passed, even if later copies are done.
            Flight done = flight.poll();
            done.fence().close();
            ring.landed(done.buffer());
        }
        // Stale buffers are freed before new ones are prepared, so their bytes go back to the
        // budget before any growth is requested.
        for (int i = ring.stale(); i >= 0; i = ring.stale()) release(i);
        // Prepare requested buffers until one is refused.
        for (int i = ring.prepare(); i >= 0 && make(i, ring.wantBytes()); i = ring.prepare()) {}
    }

    /** Copy a staged frame's planes into {@code target} and fence the copy; false if the frame
     *  holds no buffer. */
    public boolean commit(StagedFrame s, T target) {
        // A negative index means the frame holds no buffer, so nothing is unmapped or copied.
        int i = ring.claim(s);
        if (i < 0) return false;
        VideoFrame f = s.frame();
        // The mapping is closed before the copies are enqueued, as the Gpu contract requires.
        gpu.unmap(i);
        for (int p = 0; p < VideoShader.planes(f); p++) {
            gpu.copy(i, UploadRing.offset(f, p), rowTexels(f, p), rows(f, p), target, x(f, p), y(f, p));
        }
        // One fence covers all the plane copies, so the buffer goes back to the ring only after
        // every plane has landed.
        flight.add(new Flight(i, gpu.fence()));
        return true;
    }

    /** How many buffers have been made ready. */
    public int made() {
        return made;
    }

    /** Whether the last buffer request was refused by the budget. */
    public boolean refused() {
        return refused;
    }

    /** Bytes currently held by the ring's buffers. */
    public long bytes() {
        return bytes;
    }

    public void close() {
        ring.close();
        // Fences are closed without waiting for them.
        for (Flight f : flight) f.fence().close();
        flight.clear();
        // Every slot is visited, and release skips the ones that hold no bytes.
        for (int i = 0; i < sizes.length; i++) release(i);
    }

    /** A plane's row length, in texels. */
    public static int rowTexels(VideoFrame f, int plane) {
        // The plane width multiplied by its texel bytes.
        return VideoShader.planeWidth(f, plane) * VideoShader.texelBytes(f, plane);
    }

    /** A plane's row count. */
    public static int rows(VideoFrame f, int plane) {
        return VideoShader.planeHeight(f, plane);
    }

    /** A plane's horizontal position inside the target. */
    public static int x(VideoFrame f, int plane) {
        // Planes 1 and 2 sit side by side below plane 0. For example, if plane 0 has rows of 1920
        // and planes 1 and 2 have rows of 960, plane 2 starts at x = 960.
        return plane == 2 ? rowTexels(f, 1) : 0; // the third plane sits beside the second
    }

    /** A plane's vertical position inside the target. */
    public static int y(VideoFrame f, int plane) {
        return plane == 0 ? 0 : rows(f, 0);
    }

    /** The target's width for a frame: the widest plane row. */
    public static int width(VideoFrame f) {
        int last = VideoShader.planes(f) - 1;
        // In the same example, the width is max(1920, 960 + 960) = 1920.
        return Math.max(rowTexels(f, 0), x(f, last) + rowTexels(f, last));
    }

    /** The target's height for a frame. */
    public static int height(VideoFrame f) {
        // With more than one plane, the second plane's rows sit under the first plane's rows. For
        // example, 1080 + 540 = 1620.
        return VideoShader.planes(f) == 1 ? rows(f, 0) : rows(f, 0) + rows(f, 1);
    }

    /** Map buffer {@code i} with {@code want} bytes, growing it under the budget; a refusal or a
     *  failed mapping returns its bytes to the budget and tells the ring. */
    private boolean make(int i, int want) {
        // The array grows by doubling, or straight to i + 1 if that is larger, so new slots start
        // at zero bytes.
        if (i >= sizes.length) sizes = Arrays.copyOf(sizes, Math.max(i + 1, sizes.length * 2));
        // Only the growth is charged to the budget. For example, a buffer holding 8 MiB that is
        // asked for 12 MiB requests 4 MiB. If it is asked for 6 MiB, more is negative and the
        // budget is not asked at all.
        long more = want - sizes[i];
        if (want > 0 && (more <= 0L || budget.grow(more))) {
            ByteBuffer memory = gpu.map(i, want);
            if (memory == null) {
                // The failed mapping returns only the bytes it had been granted, and sizes[i]
                // still holds the old size.
                if (more > 0L) budget.shrink(more);
                ring.failed(i);
                return false;
            }
            // The size never shrinks here, so a buffer keeps its largest size until release.
            if (more > 0L) {
                sizes[i] = want;
                bytes += more;
            }
            refused = false;
            ring.ready(i, memory);
            made++;
            return true;
        }
        // refused is set only when the budget said no. A request for zero bytes fails without
        // counting as refused.
        refused = want > 0;
        ring.failed(i);
        return false;
    }

    /** Free buffer {@code i} and give its bytes back to the budget. */
    private void release(int i) {
        // sizes[i] is zeroed, so releasing the same buffer again does nothing and the bytes are
        // not returned twice.
        if (i < sizes.length && sizes[i] != 0L) {
            gpu.free(i);
            budget.shrink(sizes[i]);
            bytes -= sizes[i];
            sizes[i] = 0L;
        }
    }
}
