/*
 * Describes whether the graphics card or software can encode, decode, scale or convert a given
 * video stream at a given size. It also gives the encoder names and an opener for card encoding.
 * Only the card encode and decode checks must be implemented, and every default answers no, empty
 * or null. Facts are treated as settled unless an implementation overrides settled().
 */
package com.callaza.soundstage.core.video.backend;

import com.callaza.soundstage.core.video.PictureCopy;
import com.callaza.soundstage.core.video.VideoStream;

/**
 * What the hardware and software can do with a video stream at a given size. {@link #NONE} reports no capability.
 */
public interface EncoderFacts {

    /**
     * Answers false to both card checks and keeps every default, so NONE is settled and offers no
     * encoders.
     */
    EncoderFacts NONE = new EncoderFacts() {
        @Override
        public boolean cardEncodes(VideoStream stream, int width, int height) {
            return false;
        }

        @Override
        public boolean cardDecodes(VideoStream stream, int width, int height) {
            return false;
        }
    };

    /** Whether the graphics card encodes the stream at this size. */
    boolean cardEncodes(VideoStream stream, int width, int height);

    /** Whether the graphics card decodes the stream at this size. */
    boolean cardDecodes(VideoStream stream, int width, int height);

    /** Whether a software encoder handles the stream at this size. */
    default boolean softwareEncodes(VideoStream stream, int width, int height) {
        return false;
    }

    /** Whether these facts are final. */
    default boolean settled() {
        return true;
    }

    /** Whether the graphics card scales the stream to this size. */
    default boolean cardScales(VideoStream stream, int width, int height) {
        return false;
    }

    /** Whether the graphics card converts the stream's pixel format at this size. */
    default boolean cardConverts(VideoStream stream, int width, int height) {
        return false;
    }

    /** Opens a card encoder; null where none is available. */
    default PictureCopy.Opener opener() {
        // A null result means callers must check before opening.
        return null;
    }

    /** The card encoder's name for the stream; empty where there is none. */
    default String cardEncoder(VideoStream stream) {
        // An empty name means no card encoder, so it is not a usable name.
        return "";
    }

    /** The software encoder's name for the stream; empty where there is none. */
    default String softwareEncoder(VideoStream stream) {
        return "";
    }
}
