/*
 * Declares what a video source may call on the receiver it feeds. Pictures arrive per screen
 * through begin, accept and end, and accept carries the same generation number that begin was
 * given. Every other method has a default that behaves as if there is one unconstrained watcher
 * and no panel. By default nothing is passed through, no picture place is ever refused, and state
 * notices are dropped. An implementation overrides only the questions it can answer.
 */
package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.core.video.Passthrough;
import com.callaza.soundstage.core.video.PictureAdmission;
import com.callaza.soundstage.core.video.PicturePressure;
import com.callaza.soundstage.core.video.SurroundBuffer;
import com.callaza.soundstage.core.video.VideoAccessUnit;
import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.VideoStream;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The slice of a receiver a video source touches: where its pictures go, and what it may ask
 * about the screens watching them.
 */
public interface VideoSink {

    /**
     * Starts a screen's pictures under a generation number; accept repeats both the screen and the
     * generation for each unit.
     */
    void begin(int screen, long generation);

    /**
     * Hands one access unit to the screen, tagged with the generation given to begin.
     */
    void accept(int screen, long generation, VideoAccessUnit unit);

    /**
     * Takes only the screen, with no generation.
     */
    void end(int screen);

    /** As {@link #passthrough(MediaProbe, boolean)}, with {@code outsideTs} false. */
    default Passthrough.Decision passthrough(MediaProbe probe) {
        // Callers without transport-stream knowledge land here, so overriding only the
        // two-argument form covers both entry points.
        return passthrough(probe, false);
    }

    /**
     * Whether the probed media is passed through, told whether it comes from outside a transport
     * stream. By default it is copied, since nothing shows its picture.
     */
    default Passthrough.Decision passthrough(MediaProbe probe, boolean outsideTs) {
        // The default ignores both the probe and outsideTs, so every source is copied until an
        // implementation decides otherwise.
        return Passthrough.Decision.copy("nothing shows its picture");
    }

    /** Told which stream is passed through, or null for none, and at what size. */
    default void passingThrough(@Nullable VideoStream stream, int width, int height) {}

    /** Told the stream is being copied. */
    default void copying(VideoStream stream) {}

    /** Told whether the source is parked. */
    default void parked(boolean parked) {}

    /** The source's bitrate in kbps, or 0 when it is not known. */
    default long bandwidthKbps() {
        // A zero here means unknown, not a zero-rate source, so callers must not divide by it.
        return 0;
    }

    /** The decoders the receivers watching this sink can show at this size; by default all of them. */
    default Set<VideoCodec> watchersShow(int width, int height) {
        // Width and height are ignored, and each call builds a new set of every VideoCodec
        // constant, so a caller may change the result without affecting later calls.
        return EnumSet.allOf(VideoCodec.class);
    }

    /** Whether the receivers watching this sink can show <em>these</em> pictures. */
    default boolean watchersShow(VideoStream stream, int width, int height) {
        // The stream-specific check answers true by default, so it never narrows what the
        // codec-set form allows.
        return true;
    }

    /** Whether the receivers watching this sink can keep that picture moving. */
    default boolean watchersPlaySmoothly(VideoCodec codec, int width, int height, double fps) {
        return true;
    }

    /** The source will never deliver. */
    default void abandon() {}

    /** As {@link #abandon()}, told why. */
    default void abandon(NoPictureReason reason) {
        // Drops the reason and calls the no-argument form, so an implementation that overrides
        // only abandon() still hears every abandonment.
        abandon();
    }

    /** Whether the source is paused. */
    default boolean paused() {
        return false;
    }

    /** The key of this sink's panel, or 0 when it has none. */
    default long panelKey() {
        return 0L;
    }

    /** The panel's owner, or null. */
    default Object panelOwner() {
        return null;
    }

    /** The panel's title. */
    default String panelTitle() {
        return "";
    }

    /** Whether the sink has any screens. */
    default boolean hasScreens() {
        return true;
    }

    /** Whether a screen wants this picture. */
    default boolean wantsPicture() {
        return true;
    }

    /** Whether nothing is watching. */
    default boolean unwatched() {
        return false;
    }

    default boolean watched() {
        // Always the negation of unwatched, so overriding unwatched alone keeps both answers
        // consistent.
        return !unwatched();
    }

    /** Takes a place for the picture; whether one was given. */
    default boolean takePicturePlace() {
        return true;
    }

    /**
     * Asks for a place for the picture: admitted when {@link #takePicturePlace()} gives one,
     * otherwise refused at the ceiling.
     */
    default PictureAdmission.Answer askPicturePlace(PicturePressure.Wish wish) {
        // Calls takePicturePlace exactly once per ask and ignores the wish; for example, a false
        // from takePicturePlace gives CEILING, and the second field is always null.
        return new PictureAdmission.Answer(takePicturePlace()
                ? PictureAdmission.Kind.ADMITTED : PictureAdmission.Kind.CEILING, null);
    }

    /** When the place now held was given, in {@code System.nanoTime()}. */
    default long pictureAdmittedNanos() {
        // Zero by default, matching a sink that never holds a place it would need to time.
        return 0L;
    }

    /** Gives the place back. */
    default void releasePicturePlace() {}

    /** The step remembered for the screen, or {@code 0} when there is none. */
    default int rememberedStep() {
        return 0;
    }

    /** Told the screen was stepped to this height. */
    default void stepped(int height) {}

    /** The source's surround buffer, or {@code null} when there is none. */
    default SurroundBuffer surround() {
        return null;
    }

    /** Told where to read subtitles from. */
    default void subtitleSource(SubtitleSource source) {}
}
