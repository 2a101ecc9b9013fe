package com.callaza.soundstage.api.receiver;

import java.util.List;
import java.util.function.Predicate;

/**
 * A view of a set of receivers.
 */
public interface Selection {

    /** Snapshot of matched handles at call time. */
    List<Receiver> receivers();

    /** Whether a receiver is in the set. */
    boolean contains(ReceiverKey key);

    /** Subset the set by {@code filter}. */
    Selection where(Predicate<Receiver> filter);

    /** Runs {@link Receiver#stop(String)} on every matched handle; returns a count. */
    int stop(String reason);

    /** Runs {@link Receiver#pause} on every matched handle; returns a count. */
    int pause(String reason);

    /** Runs {@link Receiver#resume} on every matched handle; returns a count. */
    int resume();

    /** Runs {@link Receiver#skip(String)} on every matched handle; returns a count. */
    int skip(String reason);

    /** Runs {@link Receiver#clearQueue(String)} on every matched handle; returns a count. */
    int clearQueue(String reason);

    /**
     * Broadcasts {@code link} to these receivers — see {@link Broadcast}.
     */
    Broadcast broadcast(String link);
}
