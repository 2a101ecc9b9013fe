/*
 * Entry point to receivers: scope methods return Selection views, at looks up a single receiver,
 * broadcasts() lists live broadcasts, and onServerThread schedules work. UNAVAILABLE is one shared
 * instance for when no backing exists. It reports available() as false, and every lookup through
 * it comes back empty.
 */
package com.callaza.soundstage.api.receiver;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

/**
 * Access to receivers: look them up and drive selections of them.
 */
public interface Receivers {

    /**
     * Stand-in used when receivers are not available: reads come back empty and
     * {@link Selection#broadcast} hands back a broadcast that is already ended.
     */
    Receivers UNAVAILABLE = new Unavailable();

    /** Whether receivers are available. */
    boolean available();

    /** Every receiver. */
    Selection all();

    /** The receivers in {@code dimension}. */
    Selection in(String dimension);

    /** The receivers within {@code radius} of a point in {@code dimension}. */
    Selection near(String dimension, double x, double y, double z, double radius);

    /** The receivers at the given keys. */
    Selection of(Collection<ReceiverKey> keys);

    /** The receiver at {@code key}. */
    Receiver at(ReceiverKey key);

    /** Active broadcasts. */
    List<Broadcast> broadcasts();

    /** Runs {@code task} on the server thread. */
    void onServerThread(Runnable task);

    /** The world directory, or {@code null} when unknown. */
    default Path worldDir() {
        // Implementations that know the world directory override this; UNAVAILABLE keeps this
        // default and returns null.
        return null;
    }
}
