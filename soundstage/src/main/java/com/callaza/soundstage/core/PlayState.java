/*
 * What a receiver's player is doing, as the panel and the screens show it. Sent as an ordinal, so
 * byId maps each ordinal back to its constant and anything else to PAUSED.
 */
package com.callaza.soundstage.core;

import org.jetbrains.annotations.Nullable;

/** Playing, paused (or idle), or loading: waiting for the first audio or picture. */
public enum PlayState {
    PLAYING,
    PAUSED,
    LOADING;

    private static final PlayState[] ALL = values();

    /** The state of a player: waiting wins, then a track that is not paused plays. */
    public static PlayState of(boolean hasTrack, boolean paused, boolean waiting) {
        if (waiting) return LOADING;
        return hasTrack && !paused ? PLAYING : PAUSED;
    }

    /** The constant sent as {@code id}; an unknown id reads as PAUSED. */
    public static PlayState byId(int id) {
        return id >= 0 && id < ALL.length ? ALL[id] : PAUSED;
    }

    /**
     * The state to show on a client: a missing state shows as paused, and playing audio whose
     * packets have stalled shows as loading.
     */
    public static PlayState shown(@Nullable PlayState state, boolean streaming) {
        if (state == null) return PAUSED;
        return state == PLAYING && !streaming ? LOADING : state;
    }
}
