/*
 * Turns track fields into text for display, translating the placeholder artist.
 */
package com.callaza.soundstage.client;

import net.minecraft.network.chat.Component;

/** Display text for track fields. */
public final class TrackText {

    private TrackText() {}

    /** The artist to show; the media folder placeholder artist is translated. */
    public static String artist(String artist) {
        // Only an exact, case-sensitive match is translated; null and every other artist are
        // returned unchanged.
        if ("Media folder".equals(artist)) return Component.translatable("soundstage.artist.media_folder").getString();
        return artist;
    }
}
