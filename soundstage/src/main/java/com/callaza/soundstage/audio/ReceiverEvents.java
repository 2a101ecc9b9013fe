/*
 * Defines the callbacks a receiver's lifecycle fires into: a veto check before a play or queue
 * attempt applies, then notices for a refusal, a start, a pause, a resume, an end and a queued
 * item. Every method has an empty default, so an implementation overrides only the hooks it cares
 * about, and NONE fills in wherever nothing observes.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.api.receiver.EndReason;
import com.callaza.soundstage.core.PlayerText;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Lifecycle hooks of a receiver. Every hook is a no-op by default; returning a value from {@link #refusal} refuses that
 * start.
 *
 * <p>A receiver that does not observe anything shares {@link #NONE}, the no-op, so the lifecycle always has somewhere to
 * fire without a null check.
 */
public interface ReceiverEvents {

    /*
     * A play or queue attempt is about to apply. Returning a reason refuses it; null allows the start. The default never
     * refuses.
     */
    @Nullable
    default PlayerText refusal(AudioTrack track, Start start) {
        // Null is the allow signal, so an override that has no objection must return null; any
        // non-null text counts as a refusal, even an empty one.
        return null;
    }

    /*
     * A play or queue attempt was refused, with the reason text to show.
     */
    default void refused(TrackScheduler scheduler, Start start, PlayerText text) {
    }

    /*
     * A track began on this receiver.
     */
    default void started(AudioTrack track, Start start) {
    }

    //* Playback paused. {@code addedBy} is the member who added the track, or null when unknown.
    default void paused(AudioTrack track, @Nullable UUID addedBy) {
    }

    //* Playback resumed.
    default void resumed(AudioTrack track, @Nullable UUID addedBy) {
    }

    //* A track left the player, with the reason it ended.
    default void ended(AudioTrack track, @Nullable UUID addedBy, EndReason reason) {
    }

    //* An item joined the queue. {@code entryId} is the entry's handle.
    default void queued(long entryId, AudioTrack track, @Nullable UUID addedBy) {
    }

    //* The shared no-op for receivers that observe nothing.
    ReceiverEvents NONE = new ReceiverEvents() {
    };

}
