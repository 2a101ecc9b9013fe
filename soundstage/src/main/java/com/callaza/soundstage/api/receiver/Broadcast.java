package com.callaza.soundstage.api.receiver;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * A live link streamed to any number of receivers. Can be ended early with {@link #end}.
 */
public interface Broadcast {

    /**
     * Lifecycle of a {@link Broadcast}.
     */
    enum State {
        /** Not yet started — {@link #started()} hasn't completed yet. */
        STARTING,

        /** Playing on its {@link #receivers() targets}. */
        ON,

        /** Ended. */
        ENDED
    }

    /** The link being broadcast. */
    String link();

    /** Where it is in its lifecycle. */
    State state();

    /**
     * Completes once the broadcast has started, or completes exceptionally when it didn't.
     */
    CompletionStage<Broadcast> started();

    /** The receivers this is targeting. */
    List<Receiver> receivers();

    /** Ends the broadcast on all its targets. */
    void end();
}
