/*
 * Gives a StageRing a GPU backend for StreamingTexture targets. It keeps one buffer and one open
 * mapping per ring index. map creates or grows a buffer and returns a writable view of it. copy
 * slices out one plane and enqueues a buffer-to-texture copy. fence lets the ring poll whether the
 * device has finished. Allocation failures come back as null rather than an exception, and only
 * the first one is logged.
 */
package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuFence;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The GPU side of a {@link StageRing} that uploads into {@link StreamingTexture}s: one mappable
 * buffer per ring index, grown when a frame needs more, copied plane by plane into the texture and
 * fenced.
 */
public final class TextureStages implements StageRing.Gpu<StreamingTexture> {

    /**
     * Static, so across every instance only the first allocation failure is logged.
     */
    private static boolean warned;

    private final String label;

    private TextureStages(String label) {
        this.label = label;
    }

    /** A ring whose buffers are labelled {@code label}, gated by {@code budget}. */
    public static StageRing<StreamingTexture> create(String label, StageRing.Budget budget) {
        return new StageRing<>(new TextureStages(label), budget);
    }

    @Override
    public void copy(int i, long offset, int rowTexels, int rows,
            StreamingTexture target, int x, int y) {
        // Slice to exactly this plane.
        GpuBufferSlice slice = buffers[i].slice(offset, (long) rowTexels * rows);
        RenderSystem.getDevice().createCommandEncoder().copyBufferToTexture(
                slice, 0, 0, rowTexels, rows, target.getTexture(), x, y, rowTexels, rows, 0, 0);
    }

    /** Log the first failed buffer allocation only. */
    private void failed(int bytes, RuntimeException oom) {
        if (warned) return;
        warned = true;
        ArmaUi.LOGGER.warn("A video upload buffer of {} bytes could not be made; later failures are not logged",
                bytes, oom);
    }

    private GpuBuffer[] buffers = new GpuBuffer[0];
    private GpuBufferSlice.MappedView[] views = new GpuBufferSlice.MappedView[0];

    @Override
    public ByteBuffer map(int i, int bytes) {
        if (i >= buffers.length) {
            // views is kept the same length as buffers, so the two arrays share indices.
            buffers = Arrays.copyOf(buffers, Math.max(i + 1, buffers.length * 2));
            views = Arrays.copyOf(views, buffers.length);
        }
        // Reuse the buffer while it is big enough; a failed allocation frees the slot and is
        // answered with null rather than thrown.
        try {
            // A buffer is reused while it is large enough and replaced when it is too small, so a
            // buffer never shrinks here.
            if (buffers[i] == null || buffers[i].size() < bytes) {
                free(i);
                buffers[i] = RenderSystem.getDevice().createBuffer(() -> label, 18, bytes);
            }
            // An open mapping is reused until unmap closes it.
            if (views[i] == null) views[i] = buffers[i].map(false, true);
            return views[i].data();
        } catch (RuntimeException oom) {
            // After logging, the slot is freed and null is returned, so StageRing gives the
            // granted bytes back to the budget.
            failed(bytes, oom);
            free(i);
            return null;
        }
    }

    @Override
    public void unmap(int i) {
        // Does nothing when the buffer is not mapped, so free can call it unconditionally.
        if (views[i] == null) return;
        views[i].close();
        views[i] = null;
    }

    @Override
    public StageRing.Fence fence() {
        GpuFence fence = RenderSystem.getDevice().createCommandEncoder().createFence();
        return new StageRing.Fence() {
            @Override
            public boolean passed() {
                // A zero timeout polls the fence without blocking the frame.
                return fence.awaitCompletion(0L);
            }

            @Override
            public void close() {
                fence.close();
            }
        };
    }

    @Override
    public void free(int i) {
        if (i >= buffers.length || buffers[i] == null) return;
        // The buffer is unmapped before it is closed, as the Gpu contract requires.
        unmap(i);
        buffers[i].close();
        buffers[i] = null;
    }
}
