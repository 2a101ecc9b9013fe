/*
 * Adapts the YouTube audio source manager so that every track it builds or decodes is a
 * YoutubeVideoTrack bound to this manager. It holds one Streaming strategy, set at construction
 * and exposed to package code through streaming(). Streaming covers stream resolution, dubbings,
 * sound-only streams, starting a relay copy and caption fetching. Its defaults return nothing,
 * return null or throw. REAL sends each call to the static YoutubeStreams and YoutubeCaptions
 * helpers. The package-private constructor lets another Streaming take REAL's place.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.ModuleFeed;
import com.callaza.soundstage.core.video.PictureRoom;
import com.callaza.soundstage.core.video.RelaySource;
import com.callaza.soundstage.core.video.YoutubeAudioTracks;
import com.callaza.soundstage.core.video.YoutubeCaptions;
import com.callaza.soundstage.core.video.YoutubeStreams;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.clients.skeleton.Client;
import dev.lavalink.youtube.track.YoutubeAudioTrack;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class YoutubeVideoSourceManager extends YoutubeAudioSourceManager {

    /**
     * The logger is looked up by a fixed name rather than by class, so these messages share the
     * "Soundstage" logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * Where a player's YouTube streams come from; the real one goes through {@link YoutubeStreams}.
     */
    interface Streaming {

        /**
         * This is the interface's only abstract method, so an implementation must supply it and a
         * lambda is enough to create one.
         */
        YoutubeStreams.Streams resolve(YoutubeAudioSourceManager source, String videoId, int maxHeight, Object visitorData,
                boolean surround, YoutubeAudioTracks.Track audioTrack, PictureRoom pictureRoom) throws IOException;

        /** The dubbings a video has; none by default. */
        default List<YoutubeAudioTracks.Track> audioTracks(YoutubeAudioSourceManager source, String videoId, Object visitorData) {
            return List.of();
        }

        /** The dubbings already kept for the video, or null when none are kept. */
        default List<YoutubeAudioTracks.Track> audioTracksKept(YoutubeAudioSourceManager source, String videoId) {
            // Callers must check for null here, unlike audioTracks, whose default gives an empty
            // list.
            return null;
        }

        /** Hands {@code seen} the dubbings read for the video; does nothing by default. */
        default AutoCloseable whenAudioTracksSeen(YoutubeAudioSourceManager source, String videoId,
                Consumer<List<YoutubeAudioTracks.Track>> seen) {
            // The default gives back a no-op closeable, so callers can close whatever comes back
            // without checking which implementation produced it.
            return () -> {};
        }

        /** Streams that carry only a dubbing's sound; unsupported by default. */
        default YoutubeStreams.Streams resolveSound(YoutubeAudioSourceManager source, String videoId, Object visitorData,
                boolean surround, YoutubeAudioTracks.Track audioTrack) throws IOException {
            // Any caller of the default must be ready for this IOException.
            throw new IOException("this source of streams has no sound-only copies");
        }

        /** Starts a copy over {@link RelaySource}s of {@code streams}; the picture only when asked for. */
        default CopyRun startModule(YoutubeStreams.Streams streams, String formatHint, boolean withVideo) {
            // Nothing is opened until the lambda runs with a start time in milliseconds and a sync
            // value. When withVideo is false, ModuleFeed.open gets null for the picture and only
            // the audio relay.
            return new ModuleRun((startMillis, sync) -> ModuleFeed.open(
                    withVideo ? new RelaySource(streams.video()) : null, new RelaySource(streams.audio()),
                    startMillis, sync), formatHint);
        }

        /** The caption track read out to cues; empty by default. */
        default CueTrack captions(YoutubeAudioSourceManager source, YoutubeCaptions.Track track, String videoId) {
            return CueTrack.EMPTY;
        }

    }

    /**
     * REAL overrides every member except startModule, which keeps the interface default.
     */
    private static final Streaming REAL = new Streaming() {
        @Override
        public List<YoutubeAudioTracks.Track> audioTracks(YoutubeAudioSourceManager source, String videoId, Object visitorData) {
            return YoutubeStreams.audioTracks(source, videoId, visitorData);
        }

        @Override
        public List<YoutubeAudioTracks.Track> audioTracksKept(YoutubeAudioSourceManager source, String videoId) {
            return YoutubeStreams.audioTracksKept(source, videoId);
        }

        @Override
        public AutoCloseable whenAudioTracksSeen(YoutubeAudioSourceManager source, String videoId,
                                                 Consumer<List<YoutubeAudioTracks.Track>> seen) {
            return YoutubeStreams.whenAudioTracksSeen(source, videoId, seen);
        }

        @Override
        public YoutubeStreams.Streams resolveSound(YoutubeAudioSourceManager source, String videoId, Object visitorData,
                boolean surround, YoutubeAudioTracks.Track audioTrack) throws IOException {
            return YoutubeStreams.resolveSound(source, videoId, visitorData, surround, audioTrack);
        }

        @Override
        public YoutubeStreams.Streams resolve(YoutubeAudioSourceManager source, String videoId, int maxHeight,
                Object visitorData, boolean surround, YoutubeAudioTracks.Track audioTrack, PictureRoom pictureRoom) throws IOException {
            return YoutubeStreams.resolve(source, videoId, maxHeight, visitorData, surround, audioTrack, pictureRoom);
        }

        @Override
        public CueTrack captions(YoutubeAudioSourceManager source, YoutubeCaptions.Track track, String videoId) {
            try {
                // The callback logs each reason the fetch gives for skipped captions, tagged with
                // the video id.
                CueTrack cueTrack = YoutubeCaptions.fetch(source, track,
                        reason -> LOGGER.info("Soundstage: YouTube video {} has captions this mod skips: {}. Later ones are counted, not logged.",
                                videoId, reason));
                LOGGER.info("Soundstage: YouTube video {} shows captions \"{}\" ({}): {} cues.",
                        videoId, track.name(), track.languageCode(), cueTrack.cues().size());
                return cueTrack;
            } catch (IOException | RuntimeException e) {
                LOGGER.info("Soundstage: YouTube video {} shows no captions: \"{}\" could not be fetched ({}).",
                        videoId, track.name(), e.getMessage());
                return CueTrack.EMPTY;
            }
        }
    };

    /**
     * This is final and set once in the constructor, so all tracks from one manager share the same
     * strategy.
     */
    private final Streaming streaming;

    public YoutubeVideoSourceManager(boolean allowSearch, Client... clients) {
        // The public constructor always uses REAL. Only package code can pass another Streaming.
        this(allowSearch, clients, REAL);
    }

    /** Uses the given source of streams in place of the real one. */
    YoutubeVideoSourceManager(boolean allowSearch, Client[] clients, Streaming streaming) {
        // The superclass must be built with the search flag and clients before the strategy is
        // stored.
        super(allowSearch, clients);
        this.streaming = streaming;
    }

    Streaming streaming() {
        return streaming;
    }

    @Override
    public YoutubeAudioTrack buildAudioTrack(AudioTrackInfo trackInfo) {
        // Fresh tracks are YoutubeVideoTrack instances holding this manager, not plain
        // YoutubeAudioTrack objects.
        return new YoutubeVideoTrack(trackInfo, this);
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) {
        // The input is never read, so a decoded track is rebuilt from trackInfo alone, the same
        // way buildAudioTrack makes one.
        return new YoutubeVideoTrack(trackInfo, this);
    }

}
