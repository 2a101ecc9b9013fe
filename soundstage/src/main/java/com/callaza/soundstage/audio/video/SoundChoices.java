package com.callaza.soundstage.audio.video;

import org.jetbrains.annotations.Nullable;

/**
 * What a track needs from its player to choose and report sound, kept minimal so the audio track does not
 * depend on the video layer.
 */
public interface SoundChoices {
    /**
     * The player's language code, or null when unknown.
     */
    @Nullable
    String language();

    /**
     * The player's track choice for {@code key}, or null when there is none.
     */
    @Nullable
    String trackChoice(String key);

    /**
     * Called once the choices have been offered.
     */
    void offered();

    /**
     * Reports a track that could not be read.
     */
    default void unread(String identifier) {
    }

    /**
     * Reports a track that could not be decoded.
     */
    default void undecodable(String identifier) {
    }
}
