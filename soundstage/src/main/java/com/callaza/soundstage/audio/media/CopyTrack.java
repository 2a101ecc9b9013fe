/*
 * Lets a track satisfy the video-capable interface just by supplying two collaborators. Every
 * picture and surround call is forwarded to runs(), and every audio-choice call to audio(), so the
 * implementing class holds no video or audio-selection state itself.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.SoundChoices;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.video.PictureSize;

import java.util.List;

/// A video-capable track whose video calls go to its runs and whose audio choices go to its
/// [TrackAudioChoice].
interface CopyTrack extends VideoCapableTrack {

    /**
     * Receives the sink, the picture target and the surround and encoder queries.
     */
    CopyRuns runs();

    /**
     * Owns the track's audio choices.
     */
    TrackAudioChoice audio();

    @Override
    default void setVideoSink(final VideoSink sink) {

        runs().setVideoSink(sink);
    }

    @Override
    default void setPictureTarget(final PictureSize.Target target) {

        runs().setPictureTarget(target);
    }

    @Override
    default boolean surroundPending() {

        return runs().surroundPending();
    }

    @Override
    default boolean awaitsEncoderCheck() {

        return runs().awaitsEncoderCheck();
    }

    @Override
    default void setSoundChoices(final SoundChoices choices) {

        // Hands the host's choices to the audio choice, which then serves entries() and key().
        audio().host(choices);
    }

    @Override
    default List<AudioChoice.Entry> audioEntries() {

        return audio().entries();
    }

    @Override
    default String audioKey() {

        return audio().key();
    }
}
