package com.callaza.soundstage.api;

import java.util.UUID;

/**
 * Plays live audio on a receiver. An implementation with nothing to offer is
 * {@link #UNAVAILABLE}.
 */
public interface LiveAudio {
    /** The unavailable implementation: every start is refused. */
    LiveAudio UNAVAILABLE = (player, x, y, z, title, feed) ->
            LiveStart.refused(LiveStart.Outcome.UNAVAILABLE);

    /**
     * Starts playing the feed on the receiver at those coordinates.
     *
     * @param player   the player starting the share
     * @param x        the receiver's x
     * @param y        the receiver's y
     * @param z        the receiver's z
     * @param title    what is shown for the share
     * @param feed     the audio to play
     * @return the outcome, and the share when it started
     */
    LiveStart start(UUID player, int x, int y, int z, String title, LiveFeed feed);
}
