/*
 * Plays a YouTube video either with its picture, through the track's CopyRuns and a Streamed
 * source, or with its sound alone, through the inherited YoutubeAudioTrack processing. process
 * picks an optional dub, and play then resolves picture and sound streams within a PictureRoom
 * built from the video sink's codecs and bandwidth. It takes a place for the picture, starts the
 * captions and hands the streams to the runs; any failure falls back to sound only at the resume
 * position. The volatile fields allowed, maxBits, roomChanged and playing are shared between the
 * playing thread and pictureRetake. keep, roomNarrows and Streamed.start write them, and room and
 * resolveFor read them, so a narrowed room reaches the next resolution.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.SubtitleSource;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.core.video.CueSink;
import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.Lasting;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.Passthrough;
import com.callaza.soundstage.core.video.PictureRoom;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.SubtitleChoice;
import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.VideoColour;
import com.callaza.soundstage.core.video.VideoStream;
import com.callaza.soundstage.core.video.YoutubeAudioTracks;
import com.callaza.soundstage.core.video.YoutubeCaptions;
import com.callaza.soundstage.core.video.YoutubeRelay;
import com.callaza.soundstage.core.video.YoutubeStreams;
import com.callaza.soundstage.core.video.backend.Plan;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import dev.lavalink.youtube.track.YoutubeAudioTrack;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A YouTube video that plays with its picture through {@link CopyRuns} when the
 * server's video sink wants one, and with its sound alone otherwise.
 */
public final class YoutubeVideoTrack extends YoutubeAudioTrack implements CopyTrack {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    private final YoutubeVideoSourceManager sourceManager;
    /**
     * Each instance builds its own runs, so a shallow clone never shares copies or their state
     * with the track it was cloned from.
     */
    private final CopyRuns runs;
    private final TrackAudioChoice audio;

    /**
     * Codecs the next resolution may use on top of what the viewers show; null means no such
     * limit. roomNarrows treats null and empty alike as every codec.
     */
    private volatile Set<VideoCodec> allowed;
    /**
     * Ceiling in bits per second for the next resolution; zero means none. keep only overwrites it
     * with a positive bound, so an earlier cap survives a room without one.
     */
    private volatile long maxBits;
    /**
     * Set by roomNarrows so that resolveFor resolves again even when the format height is
     * unchanged; cleared by keep and by a failed resolution.
     */
    private volatile boolean roomChanged;
    /**
     * The streams last started by a picture copy, read by roomNarrows to judge whether they still
     * fit the viewers.
     */
    private volatile YoutubeStreams.Streams playing;
    // Ten seconds, in nanoseconds, that a stream must stay over the bandwidth before it moves.
    private final Lasting bitsOver = new Lasting(10_000_000_000L);

    YoutubeVideoTrack(AudioTrackInfo trackInfo, YoutubeVideoSourceManager sourceManager) {
        super(trackInfo, sourceManager);
        this.sourceManager = sourceManager;
        this.runs = new CopyRuns("YouTube video " + trackInfo.identifier, ServerEncoders.PLANNER);
        this.audio = new TrackAudioChoice(trackInfo.identifier);
    }

    @Override
    public CopyRuns runs() {
        return runs;
    }

    @Override
    public TrackAudioChoice audio() {
        return audio;
    }

    /** How many times one copy's streams may be resolved. */
    static final int MAX_RESOLUTIONS = 8;

    @Override
    public VideoCapableTrack.PictureRetake applyAudio() {
        // reapply reports whether the chosen audio changed, and only a change asks for the track
        // to be replayed.
        return audio.reapply() ? VideoCapableTrack.PictureRetake.REPLAY : VideoCapableTrack.PictureRetake.NONE;
    }

    /**
     * The dub this track plays among the video's audio tracks, or null when it
     * plays the original audio.
     */
    private YoutubeAudioTracks.Track offer(List<YoutubeAudioTracks.Track> tracks) {
        if (tracks.size() < 2) return null;  // only one audio track: nothing to choose
        // The choice object picks a key from the offered choices; byKey finds no track when that
        // key names none of them.
        String key = audio.begin(YoutubeAudioTracks.choices(tracks));
        YoutubeAudioTracks.Track dub = YoutubeAudioTracks.byKey(tracks, key).orElse(null);
        // An unknown key or the original track both mean the default audio, so no dub is returned.
        if (dub == null || dub.original()) return null;
        LOGGER.info("Soundstage: YouTube video {} plays its {} audio, one of {} tracks.", trackInfo.identifier, dub.label(), tracks.size());
        return dub;
    }

    /**
     * Plays this video's sound in the dub's language, falling back to the
     * original audio when the dub has no stream or its playback fails.
     */
    private void playDub(LocalAudioTrackExecutor executor, YoutubeVideoSourceManager.Streaming streaming,
                         YoutubeAudioTracks.Track dub) throws Exception {
        YoutubeStreams.Streams streams;
        try {
            streams = streaming.resolveSound(sourceManager, trackInfo.identifier, getUserData(),
                    runs.surroundWanted(), dub);
        } catch (IOException e) {
            // A stop during resolution ends the track quietly instead of falling back to other
            // audio.
            if (runs.isStopped()) return;
            LOGGER.warn("Soundstage: YouTube video {} plays its original audio: no client gave its {} audio as a stream of its own ({}).",
                    trackInfo.identifier, dub.label(), e.getMessage());
            playSoundOnly(executor);
            return;
        }
        if (runs.isStopped()) return;
        LOGGER.info("Soundstage: YouTube video {} plays its {} audio, from {}.", trackInfo.identifier, dub.label(), streams.client());
        try {
            runs.play(executor, new Streamed(streams, dub, true));
        } catch (Exception | LinkageError e) {
            if (runs.isStopped()) return;
            // The fallback resumes where the failed copy stopped; only a positive position is
            // applied, otherwise the executor keeps its own place.
            long position = runs.resumePosition(executor);
            String why = CopyRuns.reasons(e);
            LOGGER.warn("Soundstage: YouTube video {} plays on in its original audio, from {} ms: {}",
                    trackInfo.identifier, position, why);
            if (position > 0) executor.setPosition(position);
            playSoundOnly(executor);
        }
    }

    /**
     * The room a copy of this video may take at the given height: the codecs
     * every viewer can show at that 16:9 size, the bandwidth it may use, and
     * whether the viewers play it smoothly.
     */
    PictureRoom room(int height) {
        VideoSink sink = runs.videoSink();
        // Starts from the three codecs a copy can carry, narrowed to those viewers can show at the
        // 16:9 width for this height. For height 720, the sink is asked about 1280 by 720.
        var codecs = java.util.EnumSet.of(VideoCodec.H264, VideoCodec.VP9, VideoCodec.AV1);
        if (sink != null) codecs.retainAll(sink.watchersShow(PictureSize.sixteenByNineWidth(height), height));
        Set<VideoCodec> fixed = allowed;
        if (fixed != null) codecs.retainAll(fixed);
        // The room is never empty: with no codec left, H264 is allowed anyway.
        if (codecs.isEmpty()) codecs.add(VideoCodec.H264);
        long bits = sink == null ? 0 : sink.bandwidthKbps() * 1000L;
        long most = maxBits;
        // The smaller of the sink's budget and maxBits wins. For example, a sink at 4000 kbps
        // gives 4,000,000, and a maxBits of 2,500,000 caps it at 2,500,000. A sink reporting 0
        // leaves maxBits alone as the bound.
        if (most > 0) bits = bits > 0 ? Math.min(bits, most) : most;
        return new PictureRoom(codecs, bits, sink == null ? PictureRoom.Smooth.ANY : sink::watchersPlaySmoothly);
    }

    private void keep(PictureRoom room) {
        // Called only after a resolution succeeds, so a failed resolve never narrows the stored
        // room.
        allowed = room.passable();
        if (room.maxBitsPerSecond() > 0) maxBits = room.maxBitsPerSecond();
        roomChanged = false;
    }

    /**
     * Whether the passed-through streams that are playing now no longer fit
     * this server's viewers: a codec some viewer cannot show, or a bit rate
     * that has stayed over the video bandwidth for a while.
     */
    private boolean roomNarrows() {
        YoutubeStreams.Streams streams = playing;
        VideoSink sink = runs.videoSink();
        // Only a run that passes the picture through is judged; copies and sound-only play are
        // not.
        if (streams == null || sink == null || !runs.runPassesThrough()) {
            // Reset so that time over the budget does not carry across a stretch when nothing
            // passes through.
            bitsOver.reset();
            return false;
        }
        int height = streams.videoHeight();
        VideoCodec codec = streams.picture().codec();
        var shown = sink.watchersShow(PictureSize.sixteenByNineWidth(height), height);
        // H264 never forces a move. Any other codec the viewers cannot show at the playing height
        // removes itself from the allowed set at once.
        if (codec != null && codec != VideoCodec.H264 && !shown.contains(codec)) {
            // For example, with VP9 playing, viewers showing only H264 and allowed null, next
            // becomes every codec narrowed to H264, minus VP9, leaving just H264.
            var next = java.util.EnumSet.copyOf(
                    allowed == null || allowed.isEmpty() ? java.util.EnumSet.allOf(VideoCodec.class) : allowed);
            next.retainAll(shown);
            next.remove(codec);
            if (next.isEmpty()) next.add(VideoCodec.H264);
            allowed = next;
            roomChanged = true;
            LOGGER.info("Soundstage: YouTube video {} moves from {} to a picture every viewer can show, until the next video.",
                    trackInfo.identifier, codec.label());
            return true;
        }
        long budget = sink.bandwidthKbps() * 1000L;
        long rate = streams.picture().bitsPerSecond();
        // held returns true only once the rate has stayed over a positive budget for the ten
        // seconds given to bitsOver. A budget of 0 never counts as exceeded.
        if (!bitsOver.held(budget > 0 && rate > budget, System.nanoTime())) return false;
        // The budget becomes the ceiling for the next resolution and stays so for the rest of this
        // track.
        maxBits = budget;
        roomChanged = true;
        LOGGER.info("Soundstage: YouTube video {} moves to a smaller version, so its viewers together stay within the server's video bandwidth.",
                trackInfo.identifier);
        return true;
    }

    @Override
    public VideoCapableTrack.PictureRetake pictureRetake() {
        CopyRuns.Step step = runs.judgePace();
        // Because of short-circuiting, roomNarrows runs only when the pace step is neither SMALLER
        // nor LARGER, so bitsOver is not updated on those calls. A SEEK leaves roomChanged set for
        // the next resolveFor.
        if (step == CopyRuns.Step.SMALLER || step == CopyRuns.Step.LARGER || roomNarrows()) {
            return VideoCapableTrack.PictureRetake.SEEK;
        }
        // Other steps go to ownPathRetake with a supplier of fresh picture streams. These have no
        // dub and no surround, and their room is computed when the supplier is called.
        return runs.ownPathRetake(step, true,
                () -> new Streamed(sourceManager.streaming().resolve(sourceManager, trackInfo.identifier,
                        runs.formatHeight(), getUserData(), false, null,
                        room(runs.formatHeight())), null, false));
    }

    @Override
    public void process(LocalAudioTrackExecutor executor) throws Exception {
        YoutubeVideoSourceManager.Streaming streaming = sourceManager.streaming();
        // Live streams skip the choice of audio track altogether.
        if (trackInfo.isStream) {
            play(executor, streaming, null);
            return;
        }
        // The audio tracks already known, or fetched up front when a language is wanted.
        List<YoutubeAudioTracks.Track> known = streaming.audioTracksKept(sourceManager, trackInfo.identifier);
        // The audio tracks are fetched ahead only when a language is wanted; otherwise the choice
        // waits until they are seen.
        if (known == null && audio.wanted()) {
            known = streaming.audioTracks(sourceManager, trackInfo.identifier, getUserData());
        }
        if (known != null) {
            play(executor, streaming, offer(known));
            return;
        }
        // Otherwise the tracks are offered once they are seen during playback.
        try (AutoCloseable watching = streaming.whenAudioTracksSeen(sourceManager, trackInfo.identifier, this::offer)) {
            play(executor, streaming, null);
        }
    }

    private void play(LocalAudioTrackExecutor executor, YoutubeVideoSourceManager.Streaming streaming,
                      YoutubeAudioTracks.Track dub) throws Exception {
        VideoSink sink = runs.videoSink();
        // A stop before the start means nothing plays at all.
        if (runs.isStopped()) return;
        if (sink != null && sink.wantsPicture() && !trackInfo.isStream) {
            if (runs.isStopped()) return;
            if (!sink.hasScreens()) {
                // No screen shows the picture yet: wait for one, then play the sound.
                runs.awaitScreen();
                if (dub != null) playDub(executor, streaming, dub); else super.process(executor);
                return;
            }
            // Once the picture has been given up for this track, only the sound plays.
            if (runs.pictureGivenUp()) {
                playSoundOnly(executor, streaming, dub);
                return;
            }
            YoutubeStreams.Streams streams;
            try {
                // The room is computed before the resolve and kept only after it succeeds.
                var room = room(runs.formatHeight());
                streams = streaming.resolve(sourceManager, trackInfo.identifier,
                        runs.formatHeight(), getUserData(), runs.surroundWanted(), dub, room);
                keep(room);
            } catch (IOException ex) {
                if (runs.isStopped()) return;
                LOGGER.warn("Soundstage: YouTube video {} plays with sound only: no client gave its picture and its sound as separate streams ({}).",
                        trackInfo.identifier, ex.getMessage());
                playSoundOnly(executor, streaming, dub);
                return;
            }
            if (runs.isStopped()) return;
            // A picture copy: pictureOptional is false, so the picture is part of what this copy
            // must deliver.
            var picture = new Streamed(streams, dub, false);
            // Without room for another picture on this server, the sound plays alone.
            if (!runs.takePlace(picture)) {
                LOGGER.info("Soundstage: YouTube video {} plays with sound only for now: this server has no room for another picture yet; its picture comes when there is.",
                        trackInfo.identifier);
                // The sound waits for a place first; then the refusal reason is recorded before
                // the sound plays alone.
                runs.awaitPlace();
                runs.noPictureBecause(runs.refusalReason());
                playSoundOnly(executor, streaming, dub);
                return;
            }
            LOGGER.info("Soundstage: YouTube video {} plays its picture: {} lines from {}.",
                    trackInfo.identifier, streams.videoHeight(), streams.client());
            // Captions are offered before the copy starts, so subtitles can be chosen while it
            // plays.
            startCaptions(streaming, streams);
            try {
                runs.play(executor, picture);
            } catch (Exception | LinkageError e) {
                if (runs.isStopped()) return;
                // The position is read before the picture is abandoned, so the sound resumes where
                // the copy stopped.
                long position = runs.resumePosition(executor);
                // A copy held out for lack of room waits for a place instead of being logged as a failure.
                if (runs.takeHeldOut()) {
                    runs.awaitPlace();
                } else {
                    String why = CopyRuns.reasons(e);
                    LOGGER.warn("Soundstage: YouTube video {} plays on with sound only, from {} ms: {}",
                            trackInfo.identifier, position, why);
                }
                runs.abandonPicture();
                if (position > 0) executor.setPosition(position);
                // The picture was already abandoned above, so this goes straight to the dub or the
                // inherited sound playback.
                if (dub != null) playDub(executor, streaming, dub); else super.process(executor);
            }
            return;
        }
        // Reached when there is no sink, the sink wants no picture, or the track is a live stream.
        playSoundOnly(executor, streaming, dub);
    }

    /** Offers the streams' captions to the video sink as subtitles. */
    private void startCaptions(YoutubeVideoSourceManager.Streaming streaming, YoutubeStreams.Streams streams) {
        VideoSink sink = runs.videoSink();
        if (sink == null) return;
        var tracks = streams.captions();
        if (tracks.isEmpty()) return;
        // The options are built once per streams and shared by every later call on this subtitle
        // source.
        var options = new java.util.ArrayList<SubtitleChoice.Option>();
        for (int i = 0; i < tracks.size(); i++) {
            options.add(new SubtitleChoice.Option(captionKey(tracks.get(i)), tracks.get(i).name()));
        }
        sink.subtitleSource(new SubtitleSource() {
            @Override public List<SubtitleChoice.Option> options() { return options; }
            @Override public String autoKey(String playerLanguage) {
                return YoutubeCaptions.choose(tracks, playerLanguage).map(YoutubeVideoTrack::captionKey).orElse(null);
            }
            @Override public void extract(String key, CueSink deliver, BooleanSupplier wanted) {
                // On duplicate keys the first matching caption track is used; an unknown key does
                // nothing.
                tracks.stream().filter(t -> captionKey(t).equals(key)).findFirst().ifPresent(track -> {
                    // Checked both before and after the fetch, since the fetch can take time and
                    // the subtitles may no longer be wanted. An empty cue track is never
                    // delivered.
                    if (runs.isStopped() || !wanted.getAsBoolean()) return;
                    CueTrack cues = streaming.captions(sourceManager, track, trackInfo.identifier);
                    if (!cues.cues().isEmpty() && !runs.isStopped() && wanted.getAsBoolean()) deliver.accept(cues);
                });
            }
        });
    }

    private static String captionKey(YoutubeCaptions.Track track) {
        // Manual English captions give "yt:en"; automatically generated ones give "yt:en:asr", so
        // the two never share a key.
        return "yt:" + track.languageCode() + (track.autoGenerated() ? ":asr" : "");
    }

    /** Gives the picture up and plays the sound alone, in the dub's language when there is one. */
    private void playSoundOnly(LocalAudioTrackExecutor executor, YoutubeVideoSourceManager.Streaming streaming,
                               YoutubeAudioTracks.Track dub) throws Exception {
        if (dub == null) {
            playSoundOnly(executor);
        } else {
            // The picture is abandoned here because playDub abandons nothing itself; its own
            // fallbacks go through the one-argument overload.
            runs.abandonPicture();
            playDub(executor, streaming, dub);
        }
    }

    private void playSoundOnly(LocalAudioTrackExecutor executor) throws Exception {
        runs.abandonPicture();
        super.process(executor);
    }

    @Override
    public void setPosition(long position) {
        // Seeks go through the runs, which are given the inherited setPosition to use for
        // sound-only playback.
        runs.seek(position, super::setPosition);
    }

    @Override
    public void stop() {
        runs.stop(super::stop);
    }

    @Override
    protected AudioTrack makeShallowClone() {
        // The clone starts with a fresh runs and audio choice, and with none of the room learned
        // by this track.
        return new YoutubeVideoTrack(trackInfo, sourceManager);
    }

    /** A copy that plays resolved streams, resolving them again when needed. */
    private final class Streamed implements CopyRuns.Source {

        private final String name = "YouTube video " + trackInfo.identifier;

        /**
         * Captured when the copy is built, so re-resolutions use the same streaming as the first.
         */
        private final YoutubeVideoSourceManager.Streaming streaming = sourceManager.streaming();
        private final YoutubeAudioTracks.Track dub;
        /** Whether these streams carry the sound alone. */
        private final boolean soundOnly;

        /**
         * Replaced on every successful resolution; the previous streams remain when a resolution
         * fails.
         */
        private YoutubeStreams.Streams streams;
        /**
         * The runs' count of copies with sound when the streams were last resolved. ended compares
         * against it to tell whether these streams ever played; it starts at 0.
         */
        private int soundAtResolution;
        private int resolutions = 1;

        Streamed(YoutubeStreams.Streams streams, YoutubeAudioTracks.Track dub, boolean soundOnly) {
            this.streams = streams;
            this.dub = dub;
            this.soundOnly = soundOnly;
        }

        @Override
        public boolean pictureOptional() {
            return soundOnly;
        }

        private YoutubeStreams.Streams resolveStreams(int formatHeight) throws IOException {
            // Sound-only streams ignore the format height and the room.
            if (soundOnly) {
                return streaming.resolveSound(sourceManager, trackInfo.identifier, getUserData(), runs.surroundWanted(), dub);
            }
            var room = room(formatHeight);
            var resolved = streaming.resolve(sourceManager, trackInfo.identifier, formatHeight, getUserData(),
                    runs.surroundWanted(), dub, room);
            keep(room);
            return resolved;
        }

        @Override
        public CopyRun start(long startMillis, CopyRuns.Sizing sizing, boolean surround, boolean picture) throws IOException {
            if (!soundOnly) {
                // A picture copy re-resolves when the height asked for, or the room, differs from
                // what the streams were chosen for.
                resolveFor(sizing.formatHeight());
                // Recorded even when the copy does not pass through; roomNarrows checks the
                // pass-through itself.
                playing = streams;
            }
            VideoCodec codec = soundOnly ? null : streams.picture().codec();
            // The picture passes through unchanged only when its codec is known.
            boolean passes = picture && !soundOnly && runs.runPassesThrough() && codec != null;
            if (passes) {
                runs.tellPassingThrough(PictureSize.sixteenByNineWidth(streams.videoHeight()), streams.videoHeight());
            }
            // A picture that cannot pass through is copied at the size chosen from its 16:9
            // dimensions, with the module still given the picture.
            if (!passes && picture && !soundOnly) {
                PictureSize.Copy size = sizing.copy(
                        PictureSize.sixteenByNineWidth(streams.videoHeight()), streams.videoHeight());
                return runs.copying(this, moduleRelayed(streams, true), size);
            }
            // Passing through keeps the picture in the streams; otherwise it is stripped and only
            // the sound reaches the module.
            return moduleRelayed(passes ? streams : streams.withoutPicture(), passes);
        }

        /**
         * Starts the module on the streams through a relay that the started run
         * owns; the relay is closed if the start fails.
         */
        private CopyRun moduleRelayed(YoutubeStreams.Streams streams, boolean picture) throws IOException {
            YoutubeRelay relay = YoutubeRelay.open(sourceManager::getInterface, streams, name);
            try {
                // On success owning hands the relay to the run; a runtime failure closes it and is
                // thrown again.
                return streaming.startModule(relay.streams(), name, picture).owning(relay);
            } catch (RuntimeException e) {
                relay.close();
                throw e;
            }
        }

        @Override
        public void prepare() {
            // Resolves ahead of a start at the current format height; sound-only copies need
            // nothing.
            if (!soundOnly) resolveFor(runs.formatHeight());
        }

        /**
         * Resolves the streams again when the format height or the room has
         * changed since they were resolved; on failure the current streams stay.
         */
        private void resolveFor(int formatHeight) {
            // For example, streams chosen for 720 lines, asked for 720 again with no room change,
            // are kept as they are.
            if (formatHeight == streams.chosenFor() && !roomChanged) return;
            // At the cap the current streams are kept silently, whereas resolveAgain throws.
            if (resolutions >= MAX_RESOLUTIONS) return;
            resolutions++;
            try {
                streams = resolveStreams(formatHeight);
                soundAtResolution = runs.copiesWithSound();
            } catch (IOException e) {
                // Clearing the flag stops each later call from retrying only because of the room.
                roomChanged = false;
                LOGGER.debug("Soundstage: YouTube video {} keeps its {}-line stream: {}",
                        trackInfo.identifier, streams.videoHeight(), e.getMessage());
            }
        }

        @Override
        public boolean hasSurroundTrack() {
            return streams.surround();
        }

        @Override
        public int pictureLines() {
            // Sound-only copies report no lines.
            return soundOnly ? 0 : streams.videoHeight();
        }

        @Override
        public Plan.Source planSource() {
            VideoCodec codec = soundOnly ? null : streams.picture().codec();
            // The source is always described with SDR transfer, and with no codec for sound only.
            return new Plan.Source(pictureLines(), codec, false, VideoStream.Transfer.SDR);
        }

        @Override
        public boolean hasVideo() {
            return !soundOnly;
        }

        @Override
        public Passthrough.Decision passthrough() {
            VideoSink sink = runs.videoSink();
            if (soundOnly || sink == null) return null;
            var format = streams.picture();
            VideoCodec codec = format.codec();
            // A picture whose codec is not recognised is copied, with the raw codec list or
            // "unknown" given as the reason.
            if (codec == null) {
                return Passthrough.Decision.copy("its picture is "
                        + (format.codecs().isEmpty() ? "of an unknown kind" : format.codecs())
                        + ", which is not passed through yet");
            }
            int height = streams.videoHeight();
            // The sink decides pass-through from a probe describing the stream: the track's
            // length, the 16:9 size for this height, its frame rate, yuv420p and its bit rate.
            MediaProbe probe = new MediaProbe(trackInfo.length, true, true, height,
                    format.frameRate(), List.of(), VideoColour.UNSTATED, false,
                    List.of(), PictureSize.sixteenByNineWidth(height), null,
                    new MediaProbe.VideoFormat(codec.ffmpegName(), "yuv420p", format.bitsPerSecond(), -1));
            return sink.passthrough(probe, true);
        }

        @Override
        public CopyRuns.Next ended(CopyRuns.RunEnd end) throws IOException {
            // Exit 0 and -1 both count as no failure.
            boolean failed = end.exit() != 0 && end.exit() != -1;
            if (end.producedSound()) {
                // Sound that reached the end of the track ends it; an error exit at that point is
                // only logged.
                if (!CopyRuns.stopsShort(trackInfo.length, end.soundEndMillis())) {
                    if (failed) {
                        LOGGER.warn("Soundstage: YouTube video {}'s run ended with an error at its end.",
                                trackInfo.identifier);
                    }
                    return CopyRuns.Next.END;
                }
                // The sound stopped short: resolve the streams again and continue from there.
                resolveAgain("its sound stopped at " + end.soundEndMillis() + " ms of " + trackInfo.length
                        + " (exit " + end.exit() + ")");
                return CopyRuns.Next.CONTINUE;
            }
            // A copy that played nothing ends the track when it exited cleanly and started at or
            // near the end, as judged by stopsShort.
            if (!failed && !CopyRuns.stopsShort(trackInfo.length, end.startMillis())) return CopyRuns.Next.END;
            String why = "a copy from " + end.startMillis() + " ms played nothing (exit " + end.exit() + ")";
            // If no copy has produced sound since the last resolution, resolving again would not
            // help, so the failure is thrown.
            if (runs.copiesWithSound() == soundAtResolution) {
                // Nothing has played from these streams since they were resolved.
                throw new IOException(why + ", from streams that had not played");
            }
            resolveAgain(why);
            return CopyRuns.Next.AGAIN;
        }

        private void resolveAgain(String why) throws IOException {
            // Unlike resolveFor, reaching the cap fails the copy. With resolutions at 8, the
            // message says the streams were resolved 8 times.
            if (resolutions >= MAX_RESOLUTIONS) {
                throw new IOException(why + ", and its streams were already resolved " + resolutions + " times");
            }
            resolutions++;
            streams = resolveStreams(runs.formatHeight());
            soundAtResolution = runs.copiesWithSound();
            LOGGER.info("Soundstage: YouTube video {}: {}; its streams were resolved again, from {}.",
                    trackInfo.identifier, why, streams.client());
        }
    }
}
