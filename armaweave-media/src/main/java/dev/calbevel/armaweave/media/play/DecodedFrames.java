/*
 * Parks decoded video frames sorted by presentation time, so the renderer can pick the newest
 * frame due at the clock. Frames the pick passes over are handed to a recycle callback. A weigher
 * prices each frame, and the running total is kept in step by add and release. shownPtsMillis
 * remembers the last presented time so frames at or before it are refused, and clear resets it.
 */
package dev.calbevel.armaweave.media.play;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

/**
 * Decoded video frames waiting to be shown, kept in presentation order along with their total
 * weight in bytes.
 */
final class DecodedFrames<T> {

    private record Held<T>(long ptsMillis, T frame, boolean key, long bytes) {
    }

    private final ArrayList<Held<T>> held = new ArrayList<>();
    private final ToLongFunction<? super T> weigh;
    /**
     * Long.MIN_VALUE means nothing has been shown yet, so any timestamp is accepted.
     */
    private long shownPtsMillis = Long.MIN_VALUE;
    private long heldBytes;

    /** Frames weigh nothing. */
    DecodedFrames() {
        // With the zero weigher, bytes() is always 0.
        this(f -> 0L);
    }

    /** The weigher prices each frame's decoded bytes. */
    DecodedFrames(ToLongFunction<? super T> weigh) {
        this.weigh = weigh;
    }

    /** Parks a decoded frame; drops it when playback already shows past it. Returns whether it
     *  was accepted. */
    boolean add(long ptsMillis, T frame) {
        return add(ptsMillis, frame, false);
    }

    /**
     * @param key a keyframe, which {@link #frameFor(double, long, Consumer)} never drops as late
     */
    boolean add(long ptsMillis, T frame, boolean key) {
        // A frame at or before the last shown time is refused and is not recycled here; the caller
        // keeps ownership of it.
        if (ptsMillis <= shownPtsMillis) return false;
        // Insert in presentation order: it is nearly sorted, so walk back from the tail.
        int at = held.size();
        while (at > 0 && held.get(at - 1).ptsMillis() > ptsMillis) at--;
        long bytes = weigh.applyAsLong(frame);
        held.add(at, new Held<>(ptsMillis, frame, key, bytes));
        heldBytes += bytes;
        return true;
    }

    /** The newest frame that is due at {@code clockMillis}, recycling the frames it sits on top
     *  of. Frames still ahead of the clock keep waiting. */
    T frameFor(double clockMillis, Consumer<? super T> recycle) {
        return frameFor(clockMillis, Long.MAX_VALUE, recycle);
    }

    /**
     * As {@link #frameFor(double, Consumer)}, but a non-key frame more than
     * {@code maxLateMillis} behind the clock is recycled too and {@code null} returned; keys
     * are always presented.
     */
    T frameFor(double clockMillis, long maxLateMillis, Consumer<? super T> recycle) {
        int due = newestDue(clockMillis);
        // With nothing due, or a NaN clock, nothing is recycled and nothing is shown.
        if (due < 0) return null;
        for (int i = 0; i < due; i++) recycle.accept(held.get(i).frame());
        Held<T> chosen = held.get(due);
        release(due + 1);
        // The shown time advances even when the chosen frame is then dropped as late, so frames at
        // or before it are refused afterwards.
        shownPtsMillis = chosen.ptsMillis();
        // Example: at clock 100 with frames at 40, 80 and 120, the frame at 40 is recycled and 80
        // is chosen, while 120 waits. With maxLateMillis 10, 100 - 80 = 20 > 10, so a non-key 80
        // is recycled too and null is returned.
        if (!chosen.key() && clockMillis - chosen.ptsMillis() > maxLateMillis) {
            recycle.accept(chosen.frame());
            return null;
        }
        return chosen.frame();
    }

    /** Presents the oldest parked frame outright, whatever the clock. */
    T takeOldest() {
        if (held.isEmpty()) return null;
        Held<T> chosen = held.get(0);
        release(1);
        shownPtsMillis = chosen.ptsMillis();
        return chosen.frame();
    }

    /**
     * Recycles the frames behind the newest frame due at the clock, keeping that frame.
     * Returns how many were recycled.
     */
    int discardUnreachable(double clockMillis, Consumer<? super T> recycle) {
        int due = newestDue(clockMillis);
        // An index of 0 means the due frame is already first, so nothing is discarded. The shown
        // time is left as it was.
        if (due <= 0) return 0;
        for (int i = 0; i < due; i++) recycle.accept(held.get(i).frame());
        release(due);
        return due;
    }

    /** Frames parked ahead of {@code clockMillis}. */
    int notDue(double clockMillis) {
        int n = 0;
        // Counts from the tail and stops at the first frame already due, which works because the
        // list is sorted.
        for (int i = held.size() - 1; i >= 0 && held.get(i).ptsMillis() > clockMillis; i--) n++;
        return n;
    }

    int size() {
        return held.size();
    }

    /** Decoded bytes parked. */
    long bytes() {
        return heldBytes;
    }

    /** Whether the parked frames already reach the clock. */
    boolean reaches(double clockMillis) {
        // Only the newest frame needs checking, since it is the last in the list.
        return !held.isEmpty() && held.get(held.size() - 1).ptsMillis() >= clockMillis;
    }

    void clear(Consumer<? super T> recycle) {
        for (Held<T> h : held) recycle.accept(h.frame());
        held.clear();
        heldBytes = 0;
        // Reset so frames from a new position are accepted whatever their timestamps.
        shownPtsMillis = Long.MIN_VALUE;
    }

    private void release(int n) {
        for (int i = 0; i < n; i++) {
            // Byte totals are subtracted before the prefix is removed, while the entries can still
            // be read.
            heldBytes -= held.get(i).bytes();
        }
        held.subList(0, n).clear();
    }

    private int newestDue(double clockMillis) {
        if (Double.isNaN(clockMillis)) return -1; // undefined clock, not "due"
        int due = -1;
        // The scan stops at the first frame ahead of the clock, relying on the list being in
        // presentation order.
        for (int i = 0; i < held.size() && held.get(i).ptsMillis() <= clockMillis; i++) due = i;
        return due;
    }
}
