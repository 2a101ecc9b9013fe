/*
 * Pairs a Track with the long id a receiver assigned to it in its queue. The track must be
 * non-null, and the id is stored exactly as given.
 */
package com.callaza.soundstage.api.receiver;

import java.util.Objects;

/** A queued track with a receiver-local id ({@link Receiver#remove}). */
public final class QueuedTrack {

    private final long id;
    private final Track track;

    public QueuedTrack(long id, Track track) {
        this.id = id;
        this.track = Objects.requireNonNull(track, "track");
    }

    /** The receiver-local id used with {@link Receiver#remove}. */
    public long id() { return id; }

    public Track track() { return track; }

    @Override
    public String toString() { return "QueuedTrack[" + id + " " + track + "]"; }
}
