/*
 * Buffers decoded video frames until the clock reaches them and decides which one is on screen.
 * add stages a frame outside the lock and then stores it under the lock. frameAt takes the due
 * frame from the buffer, closes the one it replaces and records that frame's timing for
 * lastPresented. clear with a floor starts a preroll: frameAt keeps the current frame until
 * endPreroll sees the floor reached or the stream ended. Dropped frames plus skipped chunks form a
 * running passed-over total, and each presentation records how much of it was added since the last
 * one.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.gpu.StagedFrame;
import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.host.VideoStager;
import dev.calbevel.armaweave.media.DecodedFrame;

import java.util.function.LongSupplier;

/**
 * Holds frames decoded ahead of the clock until they are due, counting the bytes they occupy.
 *
 * <p>Frames that fall too far behind the clock are dropped; frames and chunks passed over
 * are counted so each presented frame can report how many were skipped to reach it.
 */
final class FrameHolder {
    /** a decoded frame paired with its staged form; the staging is null when no stager is set. */
    private record Picture(DecodedFrame decoded, StagedFrame staged, long readyAheadNanos) {
        /**
         * Prefers the staged form, so callers get GPU-resident storage whenever a stager was set
         * at add time.
         */
        VideoFrame frame() {
            return staged != null ? staged.frame() : decoded.frame();
        }

        long bytes() {
            // Size is always measured on the decoded host frame, even when a staged form exists.
            return PictureBytes.of(decoded.frame());
        }

        /**
         * A Picture owns both its staging and its decoded frame, so closing it releases both.
         */
        void close() {
            if (staged != null) staged.close();
            decoded.close();
        }
    }

    /**
     * Frames are keyed by pts in whole milliseconds, and the byte count is summed through
     * Picture::bytes.
     */
    private final DecodedFrames<Picture> held = new DecodedFrames<>(Picture::bytes);
    private final long maxLateMillis;
    private final LongSupplier clockNanos;
    /** the frame currently on screen, or null. */
    private Picture shown;

    /** while prerolling the shown frame stays, and discarded frames are not counted as dropped. */
    private boolean prerolling;
    /** set after a clear with a floor: the next frameAt serves the oldest frame even when it is not due. */
    private boolean firstWanted;

    /** the pts the held frames must reach before preroll ends; NaN when not prerolling. */
    private double floorMillis;
    /** frames handed to the holder. */
    private long decoded;
    /** frames discarded as late or not accepted by the buffer. */
    private long dropped;
    /** chunks reported as skipped. */
    private long skipped;
    /** frames presented so far. */
    private long presented;
    /** the decode time of the frame on screen. */
    private long shownDecodeNanos;
    /** the engine time passed in when the frame on screen was handed over. */
    private long shownEngineNanos;
    /** the passed-over total when the frame on screen was handed over; the baseline the next diffs from. */
    private long passedMark;
    /** frames and chunks passed over to reach the frame on screen. */
    private long shownPassedOver;
    /** how far ahead of the clock the frame on screen was when it was added. */
    private long shownReadyAheadNanos;
    /** turns a host-owned frame into GPU-resident storage; null keeps frames host-owned. */
    private volatile VideoStager stager;

    FrameHolder(long maxLateMillis, LongSupplier clockNanos) {
        this.maxLateMillis = maxLateMillis;
        this.clockNanos = clockNanos;
    }

    /** sets what turns added frames into GPU-resident storage; null holds them host-owned. */
    void stager(VideoStager stager) {
        this.stager = stager;
    }

    /** stages the frame when a stager is set and holds it. Returns false when the frame was not held. */
    boolean add(DecodedFrame frame, boolean key) {
        // The volatile field is read once, so one add never mixes two stagers; staging runs before
        // the lock is taken.
        VideoStager s = stager;
        StagedFrame staged = s == null ? null : s.stage(frame.frame(), null);
        // Ahead time is pts minus the clock now: pts 5_000_000_000 with clock 4_960_000_000 gives
        // 40_000_000 (40 ms ahead); a late frame gives a negative value.
        Picture p = new Picture(frame, staged, frame.frame().ptsNanos() - clockNanos.getAsLong());
        synchronized (this) {
            decoded++;
            // Integer division truncates, so 33_366_666 ns becomes key 33 ms.
            if (held.add(frame.frame().ptsNanos() / 1_000_000L, p, key)) return true;
            // The buffer refused the frame, so it stays owned here: it is counted as dropped and
            // closed.
            dropped++;
            p.close();
            return false;
        }
    }

    /** serves the frame shown at clockMillis, dropping late ones. */
    synchronized VideoFrame frameAt(double clockMillis, long engineNanos) {
        if (prerolling) {
            // while prerolling the current frame stays on screen and nothing is dropped
            return shown == null ? null : shown.frame();
        }
        // With nothing on screen the lateness limit is Long.MAX_VALUE, so no frame is dropped as
        // late before the first one shows; frames passed over go through drop and are counted.
        Picture f = held.frameFor(clockMillis, shown == null ? Long.MAX_VALUE : maxLateMillis, this::drop);
        // After a clear with a floor, the oldest frame is shown even before it is due, so the
        // screen is not empty while waiting.
        if (f == null && firstWanted) f = held.takeOldest();
        if (f != null) {
            firstWanted = false;
            // The old frame is closed only once a replacement exists; when nothing is due, the
            // last frame stays on screen.
            if (shown != null) shown.close();
            shown = f;
            presented++;
            shownDecodeNanos = f.decoded.decodeNanos();
            shownEngineNanos = engineNanos;
            shownReadyAheadNanos = f.readyAheadNanos();
            // This is the difference from the previous mark: mark 10 and total now 13 gives 3
            // passed over to reach this frame, and the mark becomes 13.
            shownPassedOver = passedOver() - passedMark;
            passedMark = passedOver();
        }
        return shown == null ? null : shown.frame();
    }

    /** discards frames the clock can no longer reach; they count as dropped unless prerolling. */
    synchronized void discardUnreachable(double clockMillis) {
        // During preroll, frames are closed without being counted, which matches frameAt dropping
        // nothing then.
        held.discardUnreachable(clockMillis, prerolling ? Picture::close : this::drop);
    }

    /** true once a prerolling buffer has reached the floor or the stream has ended. */
    synchronized boolean endPreroll(boolean streamEnded) {
        // Returns false when not prerolling, or when the stream is still going and the held frames
        // fall short of floorMillis.
        if (!prerolling || !streamEnded && !held.reaches(floorMillis)) return false;
        prerolling = false;
        return true;
    }

    /** frames not yet due at clockMillis. */
    synchronized int notDue(double clockMillis) {
        return held.notDue(clockMillis);
    }

    /** the number of frames held. */
    synchronized int size() {
        return held.size();
    }

    /** the bytes the held frames occupy. */
    synchronized long bytes() {
        return held.bytes();
    }

    synchronized long decoded() {
        return decoded;
    }

    synchronized long dropped() {
        return dropped;
    }

    /** adds chunks that were passed over without being decoded. */
    synchronized void skipped(long chunks) {
        skipped += chunks;
    }

    synchronized long skipped() {
        return skipped;
    }

    /** frames dropped plus chunks skipped. */
    synchronized long passedOver() {
        return dropped + skipped;
    }

    /** the last presented frame with its timing, null when nothing is shown. */
    synchronized FrameMetadata lastPresented() {
        if (shown == null) return null;
        VideoFrame f = shown.frame();
        // passedMark equals the total at the moment of presentation, so it is reported as
        // passedOverTotal.
        return FrameMetadata.of(
            presented, f.ptsNanos(), shownDecodeNanos, shownEngineNanos,
            f.width(), f.height(), shownReadyAheadNanos, shownPassedOver, passedMark);
    }

    synchronized void clear() {
        // NaN means no floor, so no preroll is started.
        clear(Double.NaN);
    }

    /** discards every frame; a floorMillis other than NaN starts a preroll up to that pts. */
    synchronized void clear(double floorMillis) {
        // firstWanted stays set after preroll ends, until frameAt first serves a frame.
        prerolling = firstWanted = !Double.isNaN(floorMillis);
        this.floorMillis = floorMillis;
        // Every held frame and the shown frame are closed, so frameAt returns null until a new
        // frame is served.
        held.clear(Picture::close);
        if (shown != null) shown.close();
        shown = null;
    }

    /**
     * Used as the discard callback for frames passed over outside preroll.
     */
    private void drop(Picture f) {
        dropped++;
        f.close();
    }
}
