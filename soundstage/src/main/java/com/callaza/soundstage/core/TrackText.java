/*
 * The text of a track as receivers show and log it, read from lavaplayer's track info: the title,
 * falling back to the link when a source gives none, and the artist, empty when unknown. saved tells
 * whether a track's saved form fits the block entity's field.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

/** Title and artist text of a track. */
public final class TrackText {

    /** The longest saved form a receiver keeps, in characters. */
    public static final int MAX_SAVED = 16384;

    private TrackText() {
    }

    public static String title(AudioTrackInfo info) {
        if (info == null) return "";
        if (info.title != null && !info.title.isBlank()) return info.title.strip();
        return info.uri != null ? info.uri : info.identifier == null ? "" : info.identifier;
    }

    public static String artist(AudioTrackInfo info) {
        if (info == null || info.author == null || info.author.isBlank()) return "";
        return info.author.strip();
    }

    /** Whether a saved form fits. */
    public static boolean saved(String encoded) {
        return encoded != null && encoded.length() <= MAX_SAVED;
    }
}
