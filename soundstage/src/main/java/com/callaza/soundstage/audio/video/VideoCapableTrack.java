/*
 * Only setVideoSink must be implemented. Every other hook has a default, so a track with no
 * picture target, surround wait, encoder recheck, sound choices or restart need overrides only
 * what it supports.
 */
package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.video.PictureSize;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Implemented by tracks that can feed a {@link VideoSink} from their decode loop.
 */
public interface VideoCapableTrack {
    /**
     * Hands the track a sink to render through, or {@code null} to render nothing.
     */
    void setVideoSink(@Nullable VideoSink sink);

    /**
     * The screens the picture is aimed at.
     */
    default void setPictureTarget(PictureSize.Target target) {
    }

    /**
     * Whether the track is waiting on surround output.
     */
    default boolean surroundPending() {
        // The default is never waiting.
        return false;
    }

    /**
     * Whether the track should be checked against the encoder again.
     */
    default boolean awaitsEncoderCheck() {
        return false;
    }

    /**
     * How a track must restart its picture: not at all, by seeking, or by replaying.
     */
    enum PictureRetake {NONE, SEEK, REPLAY}

    /**
     * Whether this track must restart its picture for what the watchers now want.
     */
    default PictureRetake pictureRetake() {
        // The default is NONE: the picture never needs restarting.
        return PictureRetake.NONE;
    }

    /**
     * Hands the track the sound choices of its player, or {@code null} for none.
     */
    default void setSoundChoices(@Nullable SoundChoices choices) {
    }

    /**
     * The file's audio tracks, or {@code null} when unknown.
     */
    @Nullable
    default List<AudioChoice.Entry> audioEntries() {
        // null means unknown, which is not the same as an empty list.
        return null;
    }

    /**
     * The key of the audio track this file plays, or {@code null} when none.
     */
    @Nullable
    default String audioKey() {
        return null;
    }

    /**
     * Applies the chosen sound and tells how the picture must restart for it.
     */
    default PictureRetake applyAudio() {
        // The default applies nothing and asks for no restart.
        return PictureRetake.NONE;
    }
}
