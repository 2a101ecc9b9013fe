/*
 * Tracks one broadcast as it moves from STARTING to ON to ENDED. on() switches it on, and joined
 * and left record which member plays it on each receiver. heard completes the start future, while
 * end fails it and hands back the members still playing. Both completions are passed to the later
 * consumer instead of running inline. A CompletableFuture settles only once, so whichever
 * completion later runs first decides the outcome and the other has no effect.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.api.LiveEnd;
import com.callaza.soundstage.api.receiver.Broadcast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The life of one broadcast: which member plays it on each receiver, which
 * receivers it moved off, whether its feed has been heard yet, and the future
 * that settles when it starts or ends.
 */
final class BroadcastLife<K, M> {

    /** The failure of a broadcast that ended before it was ever heard. */
    static final String NOT_PLAYED = "The link could not be played";

    /** The failure of a broadcast that no receiver could play. */
    static final String NO_RECEIVER = "No receiver could play it";

    /**
     * Holds one member per receiver. Calling joined again on the same receiver replaces the
     * member, so a later left with the old member returns false and changes nothing.
     */
    private final Map<K, M> members = new ConcurrentHashMap<>();
    /**
     * Holds the receivers this broadcast left for any reason other than RECEIVER_GONE or PAUSED.
     * It is never cleared, so wants stays false for those receivers for the rest of this life.
     */
    private final Set<K> movedOff = new HashSet<>();
    private final CompletableFuture<Broadcast> started = new CompletableFuture<>();
    /**
     * Runs the start future's completions; heard and end hand their completion to it and never
     * complete the future directly.
     */
    private final Consumer<Runnable> later;

    private volatile Broadcast.State state = Broadcast.State.STARTING;
    private volatile boolean heard;

    BroadcastLife(Consumer<Runnable> later) {
        this.later = later;
    }

    Broadcast.State state() {
        return state;
    }

    CompletableFuture<Broadcast> started() {
        return started;
    }

    void on() {
        // This only moves the state forward from STARTING, so calling on after end leaves the
        // broadcast ENDED.
        if (state == Broadcast.State.STARTING) {
            state = Broadcast.State.ON;
        }
    }

    /**
     * May this receiver claim the broadcast now? Only while it is on, and only
     * for a receiver the broadcast has not been moved off.
     */
    boolean wants(K receiver) {
        return state == Broadcast.State.ON && !movedOff.contains(receiver);
    }

    /** One receiver plays the broadcast from {@code member} onward. */
    void joined(K receiver, M member) {
        members.put(receiver, member);
    }

    /** The broadcast's member on {@code receiver}, if it currently plays there. */
    @Nullable
    M member(K receiver) {
        return members.get(receiver);
    }

    /** Every member currently playing the broadcast. */
    Collection<M> members() {
        return members.values();
    }

    /**
     * Record {@code receiver} leaving. Unless it left because the receiver went
     * away or paused, the receiver is never served this broadcast again (see
     * {@link #wants}). False when {@code member} was not the one playing there.
     */
    boolean left(K receiver, M member, LiveEnd reason) {
        // The two-argument remove deletes the entry only while the receiver still maps to this
        // exact member, so a stale member cannot evict the one that replaced it.
        if (!members.remove(receiver, member)) return false;
        if (reason != LiveEnd.RECEIVER_GONE && reason != LiveEnd.PAUSED) movedOff.add(receiver);
        return true;
    }

    /** Whether the broadcast is on with no receiver left playing it. */
    boolean deserted() {
        // This stays false while STARTING or ENDED, even when the map is empty.
        return state == Broadcast.State.ON && members.isEmpty();
    }

    /** The feed has been heard: complete the start future once, through {@code later}. */
    void heard(Broadcast broadcast) {
        // Only the first call schedules completion; any later call returns here.
        if (heard) return;
        heard = true;
        later.accept(() -> started.complete(broadcast));
    }

    boolean wasHeard() {
        return heard;
    }

    /** The failure to report when the source ends, or null once the broadcast was heard. */
    @Nullable
    String sourceEnded() {
        return heard ? null : NOT_PLAYED;
    }

    /**
     * Settle for good: returns the members it still carried (the caller ends
     * them) and fails the start future with {@code failure}, or with "The
     * broadcast ended" when none is given. Null once already ended.
     */
    @Nullable
    List<M> end(@Nullable String failure) {
        if (state == Broadcast.State.ENDED) return null;
        state = Broadcast.State.ENDED;
        // The members are copied before the map is cleared, so the caller still receives them to
        // end.
        var out = new ArrayList<>(members.values());
        members.clear();
        var why = failure != null ? failure : "The broadcast ended";
        // This runs through later as well. If heard's completion already ran, the future stays
        // successful and this exception is ignored.
        later.accept(() -> started.completeExceptionally(new IllegalStateException(why)));
        return out;
    }
}
