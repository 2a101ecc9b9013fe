/*
 * Classifies a player as active, waiting or ready for engine release from its playback state,
 * whether it is viewed, and how long it has been idle. The caller owns both the idle start
 * timestamp and the clock, and passes them on every call.
 */
package com.callaza.soundstage.core;

/**
 * Idle reclaim check: whether an idle player's engine can be released.
 */
public final class IdleReclaim {

    /** How long a player must stay idle before its engine is reclaimed. */
    public static final long TIMEOUT_MILLIS = 10 * 60 * 1000;

    public enum Decision {
        /** Leave the engine alone. */
        ACTIVE,
        /** Nothing audible right now but not idle long enough yet. */
        WAITING,
        /** Idle long enough while nothing plays: release the engine. */
        RECLAIM
    }

    private IdleReclaim() {
    }

    /**
     * Decides what to do with an idle player. Viewed players are never
     * reclaimed, and a player with a track that is not paused needs nothing;
     * idleness counts only where nothing is audible.
     *
     * @param viewed          whether the player is currently being viewed
     * @param idleSinceMillis the idle timeline start, in the clock's units
     * @param nowMillis       the current value of that clock
     */
    public static Decision decide(boolean hasTrack, boolean paused, boolean viewed,
                                  long idleSinceMillis, long nowMillis) {
        if ((hasTrack && !paused) || viewed) {
            return Decision.ACTIVE;
        }
        // Elapsed time is a plain subtraction, so a start later than now gives a negative span and
        // WAITING. With start 0, now 600000 (ten minutes) yields RECLAIM and 599999 yields
        // WAITING; a paused track counts as idle.
        return nowMillis - idleSinceMillis >= TIMEOUT_MILLIS ? Decision.RECLAIM : Decision.WAITING;
    }

}
