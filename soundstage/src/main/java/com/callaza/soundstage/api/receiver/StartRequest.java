/*
 * Holds the immutable context for one StartGate check: the receiver, the track about to start, why
 * it is starting and, optionally, the player who asked. Receiver, track and cause are required,
 * and the constructor throws NullPointerException for any of them when null.
 */
package com.callaza.soundstage.api.receiver;

import java.util.Objects;
import java.util.UUID;

/** The start-gate context handed to {@link StartGate#check}. */
public final class StartRequest {

    private final Receiver receiver;
    private final Track track;
    /** What initiated this play. */
    private final StartCause cause;
    /** The player who asked, or {@code null}. */
    private final UUID asker;

    public StartRequest(Receiver receiver, Track track, StartCause cause, UUID asker) {
        this.receiver = Objects.requireNonNull(receiver, "receiver");
        this.track = Objects.requireNonNull(track, "track");
        this.cause = Objects.requireNonNull(cause, "cause");
        // Stored without a null check, so gates must cope with a missing asker.
        this.asker = asker;
    }

    /** The receiver about to start. */
    public Receiver receiver() { return receiver; }

    /** The track to start. */
    public Track track() { return track; }

    /** What started it — see {@link StartCause}. */
    public StartCause cause() { return cause; }

    /** The player who started it, or {@code null}. */
    public UUID asker() { return asker; }
}
