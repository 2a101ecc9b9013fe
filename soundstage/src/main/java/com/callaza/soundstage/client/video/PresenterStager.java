/*
 * Lets decoding threads stage frames into a shared ring while the render thread advances it
 * through service and tears it down through release or close. Each stager from forPresenter
 * captures the epoch current when it was made; after a release or close, a stage call for that
 * epoch gets no ring and returns null. When the ring is full, the thread notes the ring's made
 * counter, tries again, and sleeps on the wakeup only if the counter has not moved. service
 * signals the wakeup when room appears, which ends the sleep.
 */
package com.callaza.soundstage.client.video;

import com.mojang.blaze3d.systems.RenderSystem;
import com.callaza.soundstage.core.video.Wakeup;

import dev.calbevel.armalib.ui.StageRing;
import dev.calbevel.armalib.ui.StreamingTexture;
import dev.calbevel.armalib.ui.TextureStages;
import dev.calbevel.armaweave.gpu.StagedFrame;
import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.host.VideoStager;

import net.minecraft.client.Minecraft;

/**
 * Stages decoded frames into a lazily created {@link StageRing}. When the ring is full, staging
 * waits for the ring to make room, up to {@link #WAIT_NANOS}.
 *
 * <p>{@link #release} closes the ring and bumps the epoch, so stagers handed out before it stop
 * staging and end their waits.
 */
final class PresenterStager {

    /** The longest one frame waits for room in a full ring. */
    static final long WAIT_NANOS = 250L * 1_000_000;

    private final StageRing.Budget budget;
    /** Signalled when the ring makes room or refuses, and on release. */
    private final Wakeup made = new Wakeup();
    /**
     * volatile so staging threads see a release without taking the lock; the ring is only created
     * inside the synchronized ring method.
     */
    private volatile StageRing<StreamingTexture> ring;
    private volatile boolean closed;
    /** Bumped by every release. */
    private volatile int epoch;

    PresenterStager(StageRing.Budget budget) {
        this.budget = budget;
    }

    /** A stager bound to the current epoch. */
    VideoStager forPresenter() {
        // Read once here, so any later release makes this stager stale.
        int view = epoch;
        return (frame, release) -> stage(frame, release, view);
    }

    /**
     * Stage a frame into the ring of epoch {@code view}, waiting for room until the deadline.
     *
     * @return the staged frame, or {@code null} if it could not be staged
     */
    StagedFrame stage(VideoFrame frame, Runnable release, int view) {
        StageRing<StreamingTexture> r = ring(view);
        if (r == null) {
            return null;
        }
        // One deadline covers every retry. With WAIT_NANOS at 250 ms, the loop gives up once the
        // total time passes that, not after 250 ms per try.
        long deadline = System.nanoTime() + WAIT_NANOS;
        while (true) {
            int at = r.made();
            var from = System.nanoTime();
            StagedFrame staged = r.stage(frame, release);
            if (staged != null) {
                VideoBackends.METRICS.copied(System.nanoTime() - from);
                return staged;
            }
            long left = deadline - System.nanoTime();
            // The loop ends when time is up, the stager was closed, a release moved the epoch or
            // dropped this ring, or the ring refused the frame.
            if (left <= 0 || closed || epoch != view || ring != r || r.refused()) {
                return null;
            }
            try {
                // Wait only if the ring has not made room since the attempt began.
                if (r.made() == at) {
                    // Waits for the remaining time in whole milliseconds, with at least 1. With
                    // 400,000 ns left, 400,000 / 1,000,000 is 0, so the wait is 1 ms.
                    made.await(Math.max(1, left / 1_000_000));
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and gives up on this frame.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** The ring for {@code view}, created on first use, or null if closed or the epoch moved on. */
    private synchronized StageRing<StreamingTexture> ring(int view) {
        if (closed || epoch != view) {
            return null;
        }
        // Created lazily under the lock, so concurrent stagers of the same epoch get the same
        // ring.
        if (ring == null) {
            ring = TextureStages.create("soundstage video stages", budget);
        }
        return ring;
    }

    /** Advance the ring one frame and wake waiters if it made room or refused. */
    void service() {
        StageRing<StreamingTexture> r = ring;
        if (r == null) {
            return;
        }
        int before = r.made();
        r.frame();
        // Waiters wake only when room was made or the ring refused, so a frame with no change
        // leaves them asleep.
        if (r.made() != before || r.refused()) {
            made.signal();
        }
    }

    /** The current ring; null before the first staging or after release. */
    StageRing<StreamingTexture> current() {
        return ring;
    }

    /** Drop the ring, bump the epoch, wake waiters, and close the ring on the render thread. */
    synchronized void release() {
        StageRing<StreamingTexture> r = ring;
        // The field is cleared and the epoch bumped before the signal, so woken waiters fail their
        // checks and return null.
        ring = null;
        epoch++;
        made.signal();
        if (r != null) {
            onRenderThread(r::close);
        }
    }

    /** Release for good: after this, no ring is created. */
    synchronized void close() {
        closed = true;
        release();
    }

    /** Run the task now on the render thread, or queue it to the game's executor. */
    static void onRenderThread(Runnable task) {
        // Runs inline on the render thread and has finished by the time this returns; from any
        // other thread it is only queued.
        if (RenderSystem.isOnRenderThread()) {
            task.run();
            return;
        }
        Minecraft.getInstance().execute(task);
    }
}
