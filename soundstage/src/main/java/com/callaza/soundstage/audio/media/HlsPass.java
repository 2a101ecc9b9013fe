/*
 * Opens one HLS reader for a copy run and serves it to the runs as a CopyRuns.Source. open reads
 * the format height and the sink's picture room. It then asks the Opener for either a picture
 * rendition that TwitchVariants picks against that room, or a sound-only rendition at height 0.
 * play wraps open with error mapping, reports the pass to a consumer, hands it to runs.play, and
 * always closes it and clears the consumer. The Source methods answer from the reader's probe, and
 * every picture answer is gated on hasVideo.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.HlsReader;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.Passthrough;
import com.callaza.soundstage.core.video.PictureRoom;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.TwitchVariants;
import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.backend.Plan;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import dev.calbevel.armaweave.media.hls.HlsVariant;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One open pass through an HLS stream, used as a source by the copy runs. With the picture it
 * opens the rendition chosen for the screens' room; without it, a sound-only rendition.
 */
final class HlsPass implements CopyRuns.Source, AutoCloseable {

    /** How long a pass may wait for its first sound. */
    static final long SOUND_WAIT_MILLIS = 30_000L;

    /**
     * The step that actually connects to the stream; open calls it exactly once per pass, with
     * either a picture chooser or the sound-only one.
     */
    interface Opener {

        /**
         * Open a reader, picking its rendition with the given chooser, for pictures up to the
         * given height (0 without a picture).
         */
        HlsReader open(Function<List<HlsVariant>, HlsVariant> chooser,
                       int maxVideoHeight) throws IOException, InterruptedException;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * The label used in log lines and in the IOException raised by ended.
     */
    private final String describes;
    /**
     * The runs supply the sink, the format height and the passthrough state this pass reads.
     */
    private final CopyRuns runs;
    private final HlsReader reader;
    /** Whether the rendition being read was opened for its picture. */
    private final boolean picture;
    /**
     * False until the first start call, so only that first run is cold; the live clock is told
     * which one it is.
     */
    private boolean started;

    private HlsPass(String describes, CopyRuns runs, HlsReader reader, boolean picture) {
        this.describes = describes;
        this.runs = runs;
        this.reader = reader;
        this.picture = picture;
    }
    /**
     * Open a pass on the source, choosing the rendition this pass asks for.
     *
     * @param describes   what to call it in a report
     * @param withPicture whether to open a rendition with a picture the screens can show
     */
    static HlsPass open(String describes, CopyRuns runs, boolean withPicture,
                        Opener opener) throws IOException, InterruptedException {
        // The same height is both the chooser's ceiling and the maximum picture height given to
        // the opener.
        int height = runs.formatHeight();
        // The room is computed even for a sound-only pass, though only the picture chooser uses
        // it.
        PictureRoom room = room(runs.videoSink(), height);
        // Without a picture the opener gets 0 as its height and the sound-only chooser, so no
        // picture limit applies.
        HlsReader reader = withPicture
                ? opener.open(variants -> TwitchVariants.choose(variants, height, room), height)
                : opener.open(TwitchVariants::soundOnly, 0);
        return new HlsPass(describes, runs, reader, withPicture);
    }

    /**
     * Open a pass and play it through the runs, closing it afterwards.
     *
     * <p>{@code playing} is told the open pass while it plays, and {@code null} once it is done.
     */
    static void play(String describes, CopyRuns runs, LocalAudioTrackExecutor executor,
                     boolean showing, Opener opener, Consumer<HlsPass> playing) throws Exception {
        HlsPass pass;
        try {
            pass = open(describes, runs, showing, opener);
        } catch (FriendlyException e) {
            // FriendlyException is a RuntimeException, so this clause must come before the next
            // one or its message would be rewrapped in the generic one.
            throw e;
        } catch (IOException | RuntimeException e) {
            // A run stopped while its reader was opening is no longer wanted: end quietly.
            if (runs.isStopped()) return;
            // Only failures while the runs are still wanted are logged and turned into the
            // SUSPICIOUS FriendlyException below; InterruptedException passes through untouched.
            LOGGER.warn("Soundstage: {} could not be played: {}", describes, CopyRuns.reasons(e));
            throw new FriendlyException("That stream could not be played.",
                    FriendlyException.Severity.SUSPICIOUS, e);
        }
        // The consumer learns of the pass before the try, and the finally below pairs this with a
        // later null.
        playing.accept(pass);

        // Try-with-resources closes the reader on every exit, including the early return; the
        // finally runs after that close, so the consumer hears null only once the pass is closed.
        try (HlsPass held = pass) {
            // A stop that arrived during open or the consumer callback ends here without playing.
            if (runs.isStopped()) return;
            HlsVariant variant = pass.reader.variant();
            // A screen wanted a picture but the rendition states no usable video codec, so the
            // runs are told to carry on with sound only.
            if (showing && !pass.hasVideo()) {
                LOGGER.info("Soundstage: {} plays with sound only: it offers no picture a viewer could decode.", describes);
                runs.abandonPicture();
            } else if (showing) {
                // With a variant known the log reads, for example, "passes its picture as it is
                // from its 1280x720 <codecs> rendition"; without one the suffix is empty.
                LOGGER.info("Soundstage: {} passes its picture as it is{}.", describes,
                        variant == null ? "" : " from its " + variant.width() + "x" + variant.height()
                                + " " + variant.codecs() + " rendition");
            }
            // The open pass itself is the source the runs play from.
            runs.play(executor, pass);
        } finally {
            playing.accept(null);
        }
    }

    /**
     * How the picture should be retaken for the source this hop holds.
     *
     * @param playing   the pass playing, or {@code null}
     * @param awaiting  whether a screen is waiting for a picture
     * @param seekable  whether the source can be cut back to a position
     */
    static VideoCapableTrack.PictureRetake retake(HlsPass playing, CopyRuns runs,
                                                  boolean awaiting, boolean seekable) {
        // A pass that is neither live nor seekable cannot be retaken.
        if (playing != null && !playing.live() && !seekable) return VideoCapableTrack.PictureRetake.NONE;
        // A picture is only worth retaking where the screens want and can show one.
        VideoSink sink = runs.videoSink();
        // A picture counts as showable only when a sink exists, has screens, wants a picture and
        // video is enabled in the config.
        boolean showing = sink != null && sink.hasScreens() && sink.wantsPicture()
                && SoundstageConfig.enableVideo();
        // A waiting screen gets NONE when nothing can show, SEEK for a seekable source, else
        // REPLAY; for example, awaiting, showable and not seekable gives REPLAY.
        if (awaiting) {
            return !showing ? VideoCapableTrack.PictureRetake.NONE
                    : seekable ? VideoCapableTrack.PictureRetake.SEEK
                    : VideoCapableTrack.PictureRetake.REPLAY;
        }
        // With no screen waiting, nothing playing means NONE; otherwise the runs decide from
        // seekable.
        return playing == null ? VideoCapableTrack.PictureRetake.NONE : runs.copyRetake(seekable);
    }

    /**
     * What a sink can take: the codecs its watchers can show at this height, and its bandwidth.
     * Without a sink, every codec and no bandwidth.
     */
    static PictureRoom room(VideoSink sink, int ceiling) {
        // With no sink there is no watcher to filter by, so every codec is allowed and the
        // bandwidth is 0.
        if (sink == null) {
            return new PictureRoom(EnumSet.allOf(VideoCodec.class), 0L);
        }
        // A fresh EnumSet is narrowed, so the set the sink returns is never modified.
        Set<VideoCodec> everything = EnumSet.allOf(VideoCodec.class);
        // Watchers are asked at the 16:9 width for the ceiling height.
        everything.retainAll(sink.watchersShow(PictureSize.sixteenByNineWidth(ceiling), ceiling));
        // Bandwidth is scaled by 1000 with negatives clamped: 2500 becomes 2_500_000, and -1
        // becomes 0.
        return new PictureRoom(everything, Math.max(0L, sink.bandwidthKbps()) * 1000L,
                sink::watchersPlaySmoothly);
    }

    /** Whether the live edge was opened. */
    boolean live() {
        return reader.live();
    }

    // ===== CopyRuns.Source =====

    @Override
    public CopyRun start(long fromMillis, CopyRuns.Sizing sizing,
                         boolean materializing, boolean wantPicture) {
        // cold is true on the first call only, because started stays true after it.
        boolean cold = !started;
        started = true;
        // The live edge runs its own clock.
        long origin = reader.live() ? reader.liveStartMillis(cold) : fromMillis;
        MediaProbe stated = reader.probe();
        // The run carries a picture only if the caller wants one, this pass has video, and the
        // runs pass pictures through.
        boolean pictured = wantPicture && hasVideo() && runs.runPassesThrough();
        if (pictured) {
            // The runs learn the stated picture size before the run is built.
            runs.tellPassingThrough(stated.pictureWidth(), stated.videoHeight());
        }
        // The feed closure captures pictured, so every feed of this run makes the same picture
        // choice.
        return new ModuleRun((at, stop) -> reader.feed(pictured, at, stop),
                origin, describes);
    }

    @Override
    public Passthrough.Decision passthrough() {
        VideoSink sink = runs.videoSink();
        MediaProbe stated = reader.probe();
        // With no sink there is no decision (null); otherwise the sink's verdict on the probe is
        // wrapped as passing as-is.
        return sink == null ? null : Passthrough.asIs(sink.passthrough(stated, true), stated);
    }

    @Override
    public boolean hasSurroundTrack() {
        return reader.probe().surroundSound().isPresent();
    }

    @Override
    public boolean pictureOptional() {
        return true;
    }

    @Override
    public int pictureLines() {
        // A pass without video reports 0 picture lines, even if the probe states a height.
        return hasVideo() ? reader.probe().videoHeight() : 0;
    }

    @Override
    public Plan.Source planSource() {
        return Plan.Source.of(reader.probe(), false);
    }

    @Override
    public boolean hasVideo() {
        // Only a picture-opened rendition whose probe states a video codec counts.
        MediaProbe statedPicture = reader.probe();
        // A sound-only pass never reports video, even when its probe states some.
        return picture && statedPicture.hasVideo() && statedPicture.videoCodec() != null;
    }

    @Override
    public PictureSize.Copy fullSize(PictureSize.Target target, int ceiling) {
        MediaProbe stated = reader.probe();
        // Without video the copy is sized from 0x0 at the given ceiling.
        if (!hasVideo()) return target.copy(0, 0, ceiling);
        return target.copy(stated.pictureWidth(), stated.videoHeight(), ceiling);
    }

    @Override
    public double statedFrameRate() {
        // A frame rate only when it was stated; a source stating none gets 0.
        MediaProbe stated = reader.probe();
        // A pass with no video, or a rate of 0 or below, yields 0.
        return hasVideo() && stated.videoFrameRate() > 0 ? stated.videoFrameRate() : 0;
    }

    @Override
    public boolean resizable() {
        return false;
    }

    @Override
    public CopyRuns.Next ended(CopyRuns.RunEnd end) throws IOException {
        // Any sound counts as success; a run that produced none raises an IOException such as
        // "<describes> played nothing: <failure>", or without the suffix when the reader has no
        // failure.
        if (end.producedSound()) return CopyRuns.Next.END;
        String failure = reader.failure();
        throw new IOException(describes + " played nothing" + (failure == null ? "" : ": " + failure));
    }

    @Override
    public void close() {
        // Closing the pass closes its reader; play does this through try-with-resources.
        reader.close();
    }
}
