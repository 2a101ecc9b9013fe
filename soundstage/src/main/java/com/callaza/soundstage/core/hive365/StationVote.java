/*
 * The station's vote buttons: two on the song playing and one on the show. Sent as an ordinal, so
 * the order is part of the wire format; named reads a page button's name.
 */
package com.callaza.soundstage.core.hive365;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** A vote a listener can send. */
public enum StationVote {
    /** The song is a good one. */
    CHOON,
    /** The song is a bad one. */
    POON,
    /** The DJ is doing well. */
    DJFTW;

    /** Whether the vote is on the song rather than the show. */
    public boolean forSong() {
        return this != DJFTW;
    }

    /** The vote a button names, in any case, or null. */
    public static @Nullable StationVote named(String name) {
        if (name == null) return null;
        for (StationVote vote : values()) if (vote.name().equals(name.strip().toUpperCase(Locale.ROOT))) return vote;
        return null;
    }
}
