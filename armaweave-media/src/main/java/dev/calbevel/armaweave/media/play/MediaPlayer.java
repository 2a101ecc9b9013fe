/*
 * Plays one media resource from open to end. A loader thread sniffs the fetched bytes and builds
 * either an HLS demuxer or a container demuxer. `start` then wires the track lists, the audio
 * sink, a `MediaClock` and daemon threads for video, audio and a tick. Element calls such as play,
 * pause, seek and track selection change shared volatile state, bump the audio and video
 * generation counters so that worker output from before the change is discarded, and wake the
 * workers. With video, the clock starts held and is released only when the presenter reports a
 * preroll for the current video generation, which also lets the pending `seeked` go out. The tick
 * thread polls duration, new tracks, HLS renditions, failures, `timeupdate`, the pause bound, data
 * starvation and the end.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.embed.MediaState;
import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.host.VideoSource;
import dev.calbevel.armaweave.host.VideoStager;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.DecoderResources;
import dev.calbevel.armaweave.media.codec.Decoders;
import dev.calbevel.armaweave.media.container.BufferedSource;
import dev.calbevel.armaweave.media.container.ByteSource;
import dev.calbevel.armaweave.media.container.Demuxer;
import dev.calbevel.armaweave.media.container.FetchedSource;
import dev.calbevel.armaweave.media.container.MediaTrack;
import dev.calbevel.armaweave.media.container.Probe;
import dev.calbevel.armaweave.media.hls.HlsDemuxer;
import dev.calbevel.armaweave.media.hls.HlsOptions;
import dev.calbevel.armaweave.media.hls.HlsRendition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Plays one media resource: opens a {@link ByteSource} or an HLS playlist, owns
 * the clock-driven audio and video workers, and answers the element's queries
 * about position, buffering and quality. Video reaches the host through
 * {@link #videoSource}.
 *
 * <p>Shared playback state (the selected tracks, the current sink, the audio
 * and video generations) lives here, guarded by {@link #trackLock} where it is
 * changed together.
 */
public final class MediaPlayer implements AutoCloseable {

    /** What the player tells the element as it plays. */
    public interface Listener {
        /** Duration, visual size and the kinds of streams are known. */
        default void metadata(double durationSeconds, int videoWidth, int videoHeight,
                              boolean hasAudio, boolean hasVideo) {}
        /** The first decoded data is available. */
        default void data() {}
        /** A seek completed and the clock is no longer held. */
        default void seeked(double seconds) {}
        /** Playback started or stopped waiting on data or a held clock. */
        default void waiting(boolean isWaiting) {}
        /** Playback reached the end and stopped. */
        default void ended(double seconds) {}
        /** Playback paused after reaching a pause boundary. */
        default void pausedAt(double seconds) {}
        /** {@code currentTime} advanced while playing. */
        default void timeupdate(double seconds) {}
        /**
         * The resource failed. Codes are the {@code MediaError.code} values:
         * 2 {@code MEDIA_ERR_NETWORK}, 3 {@code MEDIA_ERR_DECODE},
         * 4 {@code MEDIA_ERR_SRC_NOT_SUPPORTED}.
         */
        default void error(int code, String message) {}

        /** The audio tracks changed, or the selection moved. */
        default void audioTracksChanged() {}
        /** The video tracks changed, or the selection moved. */
        default void videoTracksChanged() {}
        /** The text tracks changed. */
        default void textTracksChanged() {}
        /** A text cue changed. */
        default void textCuesChanged() {}

        /** A track was discovered while playing. */
        default void trackAdded(boolean audio, int id) {}
        /** The duration changed. */
        default void durationChanged(double seconds) {}
    }

    /** The clock, its epoch and its reading, taken together. */
    record ClockMark(MediaClock clock, int epoch, long nanos) {}

    /** Decoder counters and the picture size. */
    public static final class Stats {
        /**
         * Frames the presenter decoded; `stats()` passes zero when no presenter exists yet.
         */
        private final long decoded;
        private final long dropped;
        /**
         * The size the player reports, taken from the track or the first decoded picture, not read
         * back from the decoder.
         */
        private final int width;
        private final int height;
        private final DecoderResources resources;

        /**
         * Private, so instances come only from the two `of` factories.
         */
        private Stats(long decoded, long dropped, int width, int height, DecoderResources resources) {
            this.decoded = decoded;
            this.dropped = dropped;
            this.width = width;
            this.height = height;
            this.resources = resources;
        }

        /**
         * Supplies `DecoderResources.NONE` for the resources, so `equals` and `hashCode` always
         * have an object to call into on this path.
         */
        public static Stats of(long decoded, long dropped, int width, int height) {
            return new Stats(decoded, dropped, width, height, DecoderResources.NONE);
        }

        /**
         * `resources` must not be null, because `equals`, `hashCode` and `toString` all use it
         * directly.
         */
        public static Stats of(long decoded, long dropped, int width, int height, DecoderResources resources) {
            return new Stats(decoded, dropped, width, height, resources);
        }

        public DecoderResources resources() { return resources; }

        public long decoded() { return decoded; }

        public long dropped() { return dropped; }

        public int width() { return width; }

        public int height() { return height; }

        @Override
        public boolean equals(Object o) {
            // Compares all five fields, with resources compared by `equals`, matching the fields
            // folded into `hashCode`.
            return o instanceof Stats x && decoded == x.decoded && dropped == x.dropped && width == x.width
                && height == x.height && resources.equals(x.resources);
        }

        @Override
        public int hashCode() {
            // Folds the same five fields as `equals` with the usual multiplier of 31, so equal
            // stats hash alike.
            int h = 1;
            h = 31 * h + Long.hashCode(decoded);
            h = 31 * h + Long.hashCode(dropped);
            h = 31 * h + Integer.hashCode(width);
            h = 31 * h + Integer.hashCode(height);
            h = 31 * h + resources.hashCode();
            return h;
        }

        @Override
        public String toString() {
            return "Stats[decoded=" + decoded + ", dropped=" + dropped + ", width=" + width + ", height=" + height
                + ", resources=" + resources + "]";
        }
    }

    /**
     * Numbers players across the process; each player's `id` is drawn from it and appears in its
     * thread names.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    /**
     * One second of media time: the margin `awaitIndexed` asks the demuxer to index beyond the
     * seek target.
     */
    private static final long WIDE_NANOS = 1_000_000_000L;
    /**
     * Minimum spacing of `timeupdate` calls. With the tick waking every 40 ms while playing, one
     * goes out on the first tick at or past 250 ms, that is about every seventh tick (280 ms).
     */
    private static final long TIMEUPDATE_NANOS = 250_000_000L;

    private final Decoders decoders;
    private final Supplier<AudioSink> sinks;
    private final Listener listener;
    /**
     * For example, the third player built names its threads "aw-media-open-3", "aw-media-video-3",
     * and so on.
     */
    private final int id = SEQ.incrementAndGet();

    /** The video path — decoding, presentation and prerolling. */
    private volatile VideoPresenter presenter;

    /**
     * Read across the element, worker and tick threads, hence volatile. In the code shown,
     * `closed` and `failed` only ever go from false to true.
     */
    private volatile boolean closed;
    private volatile boolean playing;
    private volatile boolean loop;
    private volatile boolean ended;
    private volatile boolean failed;
    /**
     * True when there is no audio track or the audio stream has finished; it is one condition of
     * the end test in `tickLoop`.
     */
    private volatile boolean audioDone;
    /**
     * True while `holdForData` has paused the clock and sink for lack of indexed data; it feeds
     * `waiting()`.
     */
    private volatile boolean stalled;

    /**
     * Null until `start` succeeds; most public readers return empty or default answers while it is
     * null.
     */
    private volatile Demuxer dmx;
    /**
     * Set only by `open(ByteSource)`. It stays null for HLS, which is how `buffered()` picks
     * `indexedRange`.
     */
    private volatile ByteSource source;
    /**
     * Null when no audio track plays; every use checks for null first.
     */
    private volatile AudioSink sink;

    /**
     * A clock with no sink, counting from `System.nanoTime`. `start` and `moveSound` replace it,
     * so callers read the field afresh rather than keeping a clock.
     */
    private volatile MediaClock clock = new MediaClock(null, System::nanoTime);

    /** Bumped on each seek or audio switch; audio work from an older generation is stale. */
    private volatile int audioGen;

    /** Bumped on each seek or video switch; video work from an older generation is stale. */
    private volatile int videoGen;

    /**
     * Zero until a track or a decoded picture supplies them; `pictureDecoded` overwrites them only
     * while the width is still zero.
     */
    private volatile int width, height;
    /**
     * The demuxer tracks currently chosen for each kind; null means that kind is off.
     */
    private volatile MediaTrack audioTrack, videoTrack;

    /** The audio tracks the element exposes (HLS renditions or container tracks). */
    private volatile TrackList audioList = TrackList.none(false);

    /** The playable video tracks. */
    private volatile TrackList videoList = TrackList.none(true);

    /** The text tracks of an HLS presentation. */
    private volatile TextTrackList textList = TextTrackList.none();

    /** The rate/layout the open sink runs — a reopen is only needed when it moves. */
    private volatile int sinkRate, sinkChannels;

    /** The demuxer's track count last seen — a change means tracks were added. */
    private int knownTracks;

    /** The HLS rendition change count last seen. */
    private int knownRenditions;

    /** The container as an HLS stream, or {@code null}. */
    private volatile HlsDemuxer hls;

    /** Serialises changes to the shared track state. */
    private final Object trackLock = new Object();

    /**
     * The element's volume. `muted` sends zero to the sink while keeping the gain, so unmuting
     * restores the old level.
     */
    private volatile float gain = 1f;
    private volatile boolean muted;

    /**
     * Media time in nanoseconds where the workers resume after a start, seek or track switch.
     * `awaitIndexed` measures its margin from it.
     */
    private volatile long seekTarget;

    /** The media time (nanos) to pause at; {@code Long.MAX_VALUE} = not armed. */
    private volatile long pauseNanos = Long.MAX_VALUE;

    /** Seconds of a seek not yet reported as seeked, or {@code NaN}. */
    private volatile double seekedAt = Double.NaN;

    /** The last waiting state the listener heard — transitions only. */
    private boolean waitingTold;

    /**
     * Set by every `tellWaiting` call, so the current teller knows to read the state again.
     */
    private volatile boolean waitingDirty;

    /**
     * True while one thread is inside the telling loop; other threads only mark the state dirty.
     */
    private final AtomicBoolean waitingTelling = new AtomicBoolean();

    /**
     * `Long.MAX_VALUE` marks an unbounded (live) duration, which `duration()` reports as infinity
     * and the clamps in `currentTime` and `indexedRange` leave alone.
     */
    private long durationNanos;

    /**
     * Keeps later decoded pictures or sound from announcing `data()` again.
     */
    private volatile boolean dataSent;

    /**
     * Null until a track of that kind first plays; `soundTo` and `pictureTo` create the worker
     * lazily when a kind appears later.
     */
    private volatile VideoLoop videoLoop;
    private volatile AudioLoop audioLoop;
    private Thread videoThread, audioThread, tickThread;

    /** Wakes the tick thread early. */
    private final Object tickLock = new Object();

    /**
     * Set under `tickLock`, so a poke that comes while the tick thread is busy is seen before its
     * next wait and is not lost.
     */
    private boolean tickPoked;

    /** Serialises a seek against {@link #clockAfterSeek}'s reading. */
    private final Object seekLock = new Object();

    /** No start position: play from the demuxer's start. */
    public static final double NO_START = Double.NaN;

    /** A player bound to the shared decoder set; audio goes to a sink from {@code sinks}. */
    public MediaPlayer(Decoders decoders, Supplier<AudioSink> sinks, Listener listener) {
        // Only stores its collaborators; nothing is fetched and no thread runs until `load` or
        // `open`.
        this.decoders = decoders;
        this.sinks = sinks;
        this.listener = listener;
    }

    /**
     * Starts presenting {@code request}. The read runs on its own thread so the
     * caller does not block; a failure raises {@link Listener#error} instead of
     * throwing here.
     */
    public void load(ResourceLoader loader, ResourceRequest request) {
        load(loader, request, HlsOptions.defaults());
    }

    /** One resource at the given HLS options, from the start. */
    public void load(ResourceLoader loader, ResourceRequest request, HlsOptions hls) {
        // NaN here is the same as `NO_START`: play from the demuxer's start.
        load(loader, request, hls, Double.NaN);
    }

    /** One resource at the given HLS options, starting where {@code startTime} says. */
    public void load(
        ResourceLoader loader, ResourceRequest request, HlsOptions hls, double startTime
    ) {
        // The whole open, including the network fetch and the demuxer build, runs on the "open"
        // thread, so `load` returns at once.
        spawn("open", () -> {
            try {
                var file = FetchedSource.open(loader, request);
                byte[] text;
                try {
                    // Sniffs the first 16 bytes; anything that is not a playlist goes down the
                    // container path, with `file` handed over rather than closed.
                    if (!HlsDemuxer.isPlaylist(file.read(0, 16))) {
                        open(file, startTime);
                        return;
                    }
                    // When the fetch came whole, the playlist bytes are handed on so they need not be
                    // read again; otherwise null is passed.
                    text = file.whole() ? file.read(0, (int) file.length()) : null;
                } catch (Throwable e) {
                    file.close();
                    throw e;
                }
                // The fetched source is closed here because the HLS demuxer is given the loader
                // and request instead of this source.
                file.close();
                openHls(loader, request, text, file.url(), hls, startTime);
            } catch (Throwable e) {
                // Any `Throwable` from the fetch or the container open, Errors included, is
                // reported as code 2 (`MEDIA_ERR_NETWORK`).
                failed(2, why(e));
            }
        });
    }

    /** Opens an HLS playlist, reusing its already fetched text when it came whole. */
    private void openHls(
        ResourceLoader loader, ResourceRequest request, byte[] playlist,
        String url, HlsOptions hls, double startTime
    ) {
        try {
            // Seconds become nanoseconds, for example 12.5 becomes 12_500_000_000; NaN becomes
            // `Long.MIN_VALUE`.
            long at = Double.isNaN(startTime) ? Long.MIN_VALUE : (long) (startTime * 1e9);
            // The demuxer gets `decodes` to judge codec strings and `clockAfterSeek` to read the
            // playhead without landing in the middle of a seek.
            start(
                HlsDemuxer.open(
                    loader, request, playlist, url, hls, this::decodes,
                    this::clockAfterSeek, at
                ),
                startTime
            );
        } catch (Throwable e) {
            // Reported as code 4 (`MEDIA_ERR_SRC_NOT_SUPPORTED`), including a no-sink failure
            // thrown out of `start`.
            failed(4, "the stream could not be opened: " + why(e));
        }
    }

    /** Whether a codec string is one the decoders take; caption formats pass too. */
    private boolean decodes(String codec) {
        // A codec string starting with wvtt, stpp, c608 or c708 is accepted even when no decoder
        // in `decoders` takes it.
        return MediaTypes.takes(codec, decoders)
            || codec.startsWith("wvtt")
            || codec.startsWith("stpp")
            || codec.startsWith("c608")
            || codec.startsWith("c708");
    }

    /** Plays (or opens for metadata) the container behind {@code file}. */
    public void open(ByteSource file) {
        open(file, NO_START);
    }

    /** Plays the container, beginning at {@code startTime} seconds ({@link #NO_START}). */
    public void open(ByteSource file, double startTime) {
        // Remembered in `source` for `buffered()` and `close()` before anything can fail.
        var src = BufferedSource.of(file);
        source = src;
        try {
            // A playlist needs its address to fetch its pieces, so a byte source can't play it.
            byte[] head = src.read(0, 12);
            if (HlsDemuxer.isPlaylist(head)) {
                throw new IOException("an HLS playlist is opened by its address (load), so that its pieces can be fetched");
            }
            // `Probe.open` gets the buffered source, the clock reading and the decoders' container
            // list; `start` then takes the demuxer it returns.
            start(Probe.open(src, this::clockNanos, decoders.containers()), startTime);
        } catch (Throwable e) {
            // Also catches the `IllegalStateException` that `start` rethrows when no sink is
            // given, so that case is reported as code 4 as well.
            failed(4, "the container could not be opened: " + why(e));
        }
    }

    /** An {@code Error} may have no message, so it is described whole. */
    private static String why(Throwable e) {
        // For example, an Error built without a message has a null `getMessage()`, while
        // `toString()` still names its class.
        return e instanceof Error ? e.toString() : e.getMessage();
    }

    private void start(Demuxer d, double startTime) {
        // A snapshot of the track count; the tick thread compares later counts against it to
        // detect growth.
        knownTracks = d.trackCount();

        hls = d instanceof HlsDemuxer h ? h : null;

        // Neither list has a previous selection here, so each starts from its own first choice.
        audioList = audioList(d, null);
        videoList = TrackList.of(playable(d, false), true, this::videoChanged, null);
        textList = hls == null ? TextTrackList.none()
            : TextTrackList.of(hls, listener::textTracksChanged, listener::textCuesChanged);

        // Open the first playable track of each kind.
        MediaTrack v = firstOn(d, videoList), a = firstAudio(d, audioList);
        // With nothing playable, the demuxer is closed and code 4 is reported; `start` returns
        // normally, so the caller's catch is not hit a second time.
        if (v == null && a == null) {
            d.close();
            failed(4, "no decoder takes this file's streams");
            return;
        }

        // Records the current rendition change count so `renditionsMoved` does not rebuild the
        // audio list for the state just loaded.
        knownRenditions = hls == null ? 0 : hls.renditionChanges();

        // Hook growth and start paused, before the sink or decoders exist.
        d.onGrow(this::grew);
        // Keeps the demuxer from pacing ahead until `play` turns it on.
        d.pace(false);

        audioTrack = a;
        videoTrack = v;
        durationNanos = d.durationNanos();
        // `startAt` may already have seeked the demuxer; the result is where the clock and workers
        // begin.
        seekTarget = startAt(d, startTime);

        // A null track chooses none of that kind; both kinds are chosen at the same target so
        // audio and video start together.
        d.choose(Codec.Kind.VIDEO, v, seekTarget);
        d.choose(Codec.Kind.AUDIO, a, seekTarget);
        width = v == null ? 0 : v.width;
        height = v == null ? 0 : v.height;
        // If the sink cannot open, the demuxer is closed before rethrowing, because `dmx` is not
        // yet set and `close()` would not reach it.
        try {
            if (a != null) {
                sink = openSink(a);
            }
        } catch (RuntimeException e) {
            d.close();
            throw e;
        }
        // The clock is bound to the sink, which is null when there is no audio.
        clock = new MediaClock(sink, System::nanoTime);

        // With video, the clock is held until the first picture is ready.
        clock.seek(seekTarget, v != null);

        // Without audio, audio counts as done from the start, so the end test waits on video
        // alone.
        audioDone = a == null;
        // Written after the clock, sink and tracks are set, so a reader that finds `dmx` non-null
        // through this volatile field also sees them.
        synchronized (trackLock) {
            if (closed) {
                d.close();
                if (sink != null) sink.close();
                return;
            }
            dmx = d;
        }

        // Metadata goes out before any worker thread exists, so it always precedes `data()`.
        listener.metadata(duration(), width, height, a != null, v != null);

        if (textList.length() > 0) {
            listener.textTracksChanged();
        }

        // The presenter is built, and receives the stager and playing state, before its worker
        // thread starts.
        if (v != null) {
            videoLoop = new VideoLoop(this, startPresenter(v));
            videoThread = spawn("video", videoLoop);
        }

        if (a != null) {
            audioLoop = new AudioLoop(this);
            audioThread = spawn("audio", audioLoop);
        }

        // The tick thread starts last and runs until `close`.
        tickThread = spawn("tick", this::tickLoop);
    }

    /**
     * Where playback starts: the demuxer's start for {@link #NO_START}, otherwise
     * the requested time clamped to the seekable range, which the demuxer seeks to.
     */
    private long startAt(Demuxer d, double startTime) {
        // With no start time, the demuxer's own start is used and no seek is made.
        if (Double.isNaN(startTime)) {
            return d.startNanos();
        }
        // Example: for a 60 s file, a start of 90 s becomes 60 s and a start of -5 s becomes the
        // seekable start. An end of zero or less means no upper bound is applied.
        long end = d.live() ? d.seekableEndNanos() : d.durationNanos();
        long t = Math.max(d.seekableStartNanos(),
            end > 0 ? Math.min(end, (long) (startTime * 1e9)) : (long) (startTime * 1e9));
        d.seek(t);
        return t;
    }

    /** Creates the video presenter for {@code v} and wires its events here. */
    private VideoPresenter startPresenter(MediaTrack v) {
        // The presenter reads the player's clock and forwards decoded-picture and failure events
        // back to this player.
        VideoPresenter vp = new VideoPresenter(
            decoders, Tracks.video(v),
            this::clockNanos,
            new VideoPresenter.Events() {
                @Override public void picture(int w, int h) { MediaPlayer.this.pictureDecoded(w, h); }
                @Override public void failed(int code, String message) { MediaPlayer.this.failed(code, message); }
            },
            "aw-media-presenter-" + id);
        // Published before the preroll hook is set, so `stats`, `frameAt` and `wake` can reach it
        // at once.
        presenter = vp;
        // A close that ran before `presenter` was set could not reach it.
        if (closed) vp.close();
        vp.onPrerolled(this::prerolled);
        // A stager installed earlier governs this presenter from the start.
        vp.stager(stager);
        // Picks up a `play` that came before video existed, for example when a video track is
        // added later.
        vp.playing(playing);
        return vp;
    }

    /** The tracks of one kind that are playable and that a decoder takes. */
    private List<MediaTrack> playable(Demuxer d, boolean audio) {
        // Keeps tracks of the requested kind that are marked playable and for which the decoders
        // give any answer other than `NO`.
        List<MediaTrack> out = new ArrayList<>();
        for (MediaTrack t : d.tracks()) {
            if (audio ? !t.isAudio() : !t.isVideo()) {
                continue;
            }
            if (!t.playable()) {
                continue;
            }
            boolean no = (audio ? decoders.supports(Tracks.audio(t)) : decoders.supports(Tracks.video(t))) == DecoderProvider.Support.NO;
            if (!no) {
                out.add(t);
            }
        }
        return out;
    }

    /** The selected track of {@code list}, as a {@link MediaTrack}. */
    private static MediaTrack firstOn(Demuxer d, TrackList list) {
        // The list holds track ids; the demuxer turns the selected id back into its track, or null
        // when nothing is selected.
        TrackList.Track t = list.first();
        return t == null ? null : d.track(t.id());
    }

    /** As {@link #firstOn}, but a demuxed HLS rendition plays only while one is selected. */
    private MediaTrack firstAudio(Demuxer d, TrackList list) {
        // Without renditions, audio follows the list like video does.
        if (!renditionList(d)) {
            return firstOn(d, list);
        }
        // In rendition mode, the demuxer's own audio track plays only if the list has a selection
        // and a decoder takes that track.
        return list.first() != null && playableAudio(d.audio) ? d.audio : null;
    }

    /** Whether {@code d} plays one demuxed audio rendition at a time. */
    private boolean renditionList(Demuxer d) {
        // Rendition mode requires `d` to be the HLS demuxer itself, with an audio track and at
        // least one audio rendition.
        HlsDemuxer h = hls;
        return h != null && d == h && d.audio != null
            && !h.audioRenditions().isEmpty();
    }

    /** The audio list: the HLS audio renditions, or the container's playable tracks. */
    private TrackList audioList(Demuxer d, TrackList previous) {
        if (!renditionList(d)) {
            return TrackList.of(playable(d, true), false, this::audioChanged, previous);
        }
        HlsDemuxer h = hls;
        List<HlsRendition> all = h.renditions(), group = h.audioRenditions();
        List<TrackList.Track> out = new ArrayList<>();
        int on = -1;
        for (HlsRendition r : group) {
            // `out.size()` taken before the add is the index the matching entry is about to get.
            if (r.equals(h.audioRendition())) on = out.size();
            // The default rendition is the main track, any other an alternative.
            out.add(new TrackList.Track(
                all.indexOf(r), r.isDefault() ? "main" : "alternative", r.name(), r.language()));
        }

        // A rebuilt list keeps the previous selection; a new one selects the playing rendition.
        return new TrackList(out, false, previous != null ? previous.firstIndexIn(out) : on, this::audioChanged);
    }

    private boolean playableAudio(MediaTrack t) {
        return t != null && decoders.supports(Tracks.audio(t)) != DecoderProvider.Support.NO;
    }

    /**
     * Throws if the host supplies no sink. Records the rate and channel count that `moveSound`
     * compares against, and applies the current volume before returning.
     */
    private AudioSink openSink(MediaTrack a) {
        var s = sinks.get();
        if (s == null) {
            throw new IllegalStateException("the host gave no audio sink");
        }

        s.open(a.sampleRate, a.channels);
        sinkRate = a.sampleRate;
        sinkChannels = a.channels;
        s.volume(muted ? 0 : gain);
        return s;
    }

    /**
     * Daemon threads, so an unclosed player does not keep the JVM alive; named, for example,
     * "aw-media-tick-3".
     */
    private Thread spawn(String name, Runnable body) {
        var t = new Thread(body, "aw-media-" + name + "-" + id);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Resumes from the current position, or replays from the start once ended. */
    public void play() {
        // Before a successful open there is nothing to play, and the call does nothing.
        var d = dmx;

        if (d == null) return;

        if (ended) {
            seek(d.seekableStartNanos() / 1e9); // ended: replay from the start of the seekable range
        } else {
            // For live, this catches up when the paused clock has fallen out of the seekable
            // window.
            fallBehind(d);
        }

        // The order matters: pacing and the flags come first, then the clock starts, then
        // `runSink` starts the sink only if the clock is not held, and `wake` pushes `playing` to
        // the presenter.
        d.pace(true);
        playing = true;
        ended = false;
        clock.start();
        runSink();
        wake();
        tellWaiting();
    }

    /** Arms the pause bound: pause on reaching {@code seconds}; {@code NaN} disarms. */
    public void pauseAt(double seconds) {
        // Example: 3.5 arms the bound at 3_500_000_000 ns. The bound fires once, because
        // `pausedAtBound` disarms it.
        pauseNanos = Double.isNaN(seconds) ? Long.MAX_VALUE : (long) (seconds * 1e9);
    }

    /** Pauses at the current position. */
    public void pause() {
        playing = false;
        // Clearing `stalled` makes `waiting()` false, so a paused player never reports waiting.
        stalled = false;
        var d = dmx;
        if (d != null) d.pace(false);
        presenterPlaying();
        clock.pause();
        if (sink != null) sink.pause();
        tellWaiting();
    }

    /** Seeks to {@code seconds}, clamped to the seekable range. */
    public void seek(double seconds) {
        var d = dmx;
        if (d == null) return;

        // `seekLock` makes `clockAfterSeek` readers wait until the new clock position is set.
        synchronized (seekLock) {
            // Example: for a 60 s file, `seek(75)` goes to 60 s. NaN goes to 0, and then to the
            // seekable start if that is later.
            long end = d.live() ? d.seekableEndNanos() : durationNanos;
            long t = Math.max(d.seekableStartNanos(),
                Math.min(end, Double.isNaN(seconds) ? 0 : (long) (seconds * 1e9)));
            // The flags are reset before the demuxer seeks, so end detection waits for audio and
            // the presenter awaits a picture again.
            synchronized (trackLock) {
                seekTarget = t;
                ended = false;
                audioDone = audioTrack == null;
                awaitingPicture(videoTrack != null);
            }

            // The demuxer seek runs outside `trackLock`, so `prerolled` and `fireSeeked` are not
            // blocked behind it.
            d.seek(t);
            synchronized (trackLock) {
                // From here until `fireSeeked` clears it, `seeking()` is true.
                seekedAt = t / 1e9;

                // The presenter reset is tagged with `videoGen + 1`, the value the bump below
                // produces, so the preroll for this seek matches in `prerolled`.
                seekPictures(t);
                if (sink != null) {
                    // Drops audio queued before the target.
                    sink.flush();
                }

                // With video, the clock stays held until the target picture is prerolled.
                clock.seek(t, videoTrack != null);
                // While the clock is held for video, this pauses the sink instead of starting it.
                runSink();
                // Both generations move, so audio and video work begun before the seek is treated
                // as stale.
                audioGen++;
                videoGen++;
            }
        }
        wake();
        // Without video the clock is not held, so `seeked` goes out at once; with video it waits
        // for the preroll.
        fireSeeked();
    }

    public boolean seeking() {
        return !Double.isNaN(seekedAt);
    }

    /** Whether playback is waiting: playing, but stalled on data or held by the clock. */
    public boolean waiting() {
        var c = clock;

        // False whenever paused, ended, failed or closed, whatever the stall or hold state.
        return playing && !ended && !failed && !closed && c != null
            && (stalled || c.held());
    }

    /**
     * Tells the listener about waiting transitions. One thread tells at a time;
     * it keeps re-reading while others mark the state dirty.
     */
    private void tellWaiting() {
        waitingDirty = true;
        // The outer loop checks the dirty mark again after giving up the flag, so a mark set just
        // as this thread was leaving is still told by someone.
        while (waitingDirty && waitingTelling.compareAndSet(false, true)) {
            try {
                while (waitingDirty) {
                    // Cleared before the read: a change racing the read is told again.
                    waitingDirty = false;
                    // The listener hears only changes, for example a true after a false, never the
                    // same value twice in a row.
                    boolean now = waiting();
                    if (now != waitingTold) {
                        waitingTold = now;
                        listener.waiting(now);
                    }
                }
            } finally {
                waitingTelling.set(false);
            }
        }
    }

    public void loop(boolean on) { loop = on; }

    /**
     * Applied to an open sink at once; a sink opened later picks the values up in `openSink`.
     */
    public void volume(double gain, boolean muted) {
        this.gain = (float) gain;
        this.muted = muted;
        if (sink != null) sink.volume(muted ? 0 : this.gain);
    }

    /** The audio tracks the element's list is seeded from. */
    public TrackList audioTracks() { return audioList; }

    /** The video tracks the element's list is seeded from. */
    public TrackList videoTracks() { return videoList; }

    /** The text tracks the element's list is seeded from. */
    public TextTrackList textTracks() { return textList; }

    public boolean playing() { return playing; }

    /**
     * The seekable {@code TimeRanges}: the whole duration for a non-live
     * resource, the playlist's seekable window for live.
     */
    public List<MediaState.Range> seekable() {
        var d = dmx;
        if (d == null) return List.of();
        // Non-live: one range from 0 to the duration. Live: the demuxer's current seekable window.
        if (!d.live()) {
            return List.of(new MediaState.Range(0, durationNanos / 1e9));
        }
        return List.of(new MediaState.Range(d.seekableStartNanos() / 1e9, d.seekableEndNanos() / 1e9));
    }

    /** The container as an HLS stream, or {@code null}. */
    public HlsDemuxer hls() { return hls; }

    /** Every track this container carries that is not playable. */
    public List<MediaTrack> unplayedTracks() {
        // Tracks skipped only by a decoder's `Support.NO` are not listed here; only tracks marked
        // not playable are.
        var d = dmx;
        List<MediaTrack> out = new ArrayList<>();

        if (d != null) {
            for (MediaTrack t : d.tracks()) {
                if (!t.playable()) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    public double currentTime() {
        // Example: with the clock at 60.02 s and a 60 s duration, this reports 60.0. For live, the
        // `Long.MAX_VALUE` duration leaves the clock unclamped.
        return dmx == null ? 0 : Math.min(durationNanos, clockNanos()) / 1e9;
    }

    public boolean ended() { return ended; }

    /** Seconds; {@code NaN} before opening and infinite for live. */
    public double duration() {
        return dmx == null ? Double.NaN
            : durationNanos == Long.MAX_VALUE ? Double.POSITIVE_INFINITY : durationNanos / 1e9;
    }

    /** How much of the source has been fetched from the playback position on. */
    public List<MediaState.Range> buffered() {
        var d = dmx;
        var src = source;
        // Before a successful open, nothing is buffered.
        if (d == null) return List.of();
        if (src == null) return indexedRange(d); // HLS: no byte source, the index tells

        double whole = durationNanos / 1e9;
        // Once every byte has been fetched, the whole duration counts as buffered.
        if (src.fetchedEnd(0) >= src.length()) return List.of(new MediaState.Range(0, whole));

        // Video sample offsets are used when there is video, otherwise audio.
        var t = videoTrack != null ? videoTrack : audioTrack;
        if (t == null) return List.of();
        int n = t.count;
        if (n == 0) return List.of();

        // The fetched run at and after the playhead, as a range of sample times.
        int i = t.firstAtOrAfter(clockNanos());
        long at = t.offsetAt(i);
        long end = src.fetchedEnd(at);
        if (end <= at) return List.of();
        int j = i;
        while (j + 1 < n && t.offsetAt(j + 1) + t.sizeAt(j + 1) <= end) j++;
        // The range is capped at the duration, since the last sample's time can run past it.
        return List.of(new MediaState.Range(t.ptsNanos(i) / 1e9, Math.min(whole, t.ptsNanos(j) / 1e9)));
    }

    /** Buffered as far as the demuxer has indexed samples. */
    private List<MediaState.Range> indexedRange(Demuxer d) {
        var t = videoTrack != null ? videoTrack : audioTrack;
        // With no retained samples (count not past `first()`), nothing is reported.
        if (t == null || t.count <= t.first()) return List.of();
        // Once indexing is complete, the range runs to the duration; before that, it runs to the
        // indexed time, capped at the duration unless the duration is unbounded.
        long end = d.complete() ? durationNanos : d.indexedNanos();
        return List.of(new MediaState.Range(t.ptsNanos(t.first()) / 1e9,
            Math.min(end, durationNanos == Long.MAX_VALUE ? end : durationNanos) / 1e9));
    }

    /** Decoder counters and the picture size. */
    public Stats stats() {
        // With no presenter, the counters are zero and the resources are `NONE`.
        var vp = presenter;
        return Stats.of(
            vp == null ? 0 : vp.decoded(),
            vp == null ? 0 : vp.dropped(),
            width, height,
            vp == null ? DecoderResources.NONE : vp.decoderResources());
    }

    /** The presenter's playback quality readings, or zeros without video. */
    public PlaybackQuality playbackQuality() {
        var vp = presenter;
        // The zero reading is stamped with the current `System.nanoTime`.
        return vp == null ? PlaybackQuality.of(System.nanoTime(), 0, 0, 0)
            : vp.playbackQuality();
    }

    /** The metadata of the last presented frame, or {@code null}. */
    public FrameMetadata lastFrame() {
        var vp = presenter;
        return vp == null ? null : vp.lastFrame();
    }

    // ── Render-thread accessor ───────────────────────────────────

    /** The frame source the host draws this player's video from. */
    public VideoSource videoSource() {
        return videoSource;
    }

    // ── Worker cross-thread access ───────────────────────────────

    Demuxer demuxer() {
        return dmx;
    }

    Decoders decoders() {
        return decoders;
    }

    boolean closed() {
        return closed;
    }

    /** The workers' shared stop question. */
    boolean stopped() {
        // Workers stop on either close or the first failure.
        return closed || failed;
    }

    int audioGeneration() {
        return audioGen;
    }

    int videoGeneration() {
        return videoGen;
    }

    MediaTrack audioTrack() {
        return audioTrack;
    }

    MediaTrack videoTrack() {
        return videoTrack;
    }

    AudioSink sink() {
        return sink;
    }

    long seekTarget() {
        return seekTarget;
    }

    /**
     * Reads whichever clock is current; `start` and `moveSound` replace it.
     */
    long clockNanos() { return clock.nanos(); }

    /** The clock reading, taken outside any seek in progress. */
    private long clockAfterSeek() {
        // Blocks while a `seek` holds `seekLock`, so the reader never sees a half-applied seek.
        synchronized (seekLock) {
            return clockNanos();
        }
    }

    /** Whether the clock follows the sink's playback position. */
    boolean clockHooked() {
        return clock.hooked();
    }

    /** The clock's current reference, read as one tuple under its monitor. */
    ClockMark clockMark() {
        var c = clock;
        ClockMark mark;
        // The epoch and reading are taken under the clock's monitor so they belong together;
        // `joinSound` later checks that the clock object is still the current one.
        synchronized (c) {
            mark = new ClockMark(c, c.epoch(), c.nanos());
        }
        return mark;
    }

    int sinkRate() {
        return sinkRate;
    }

    int sinkChannels() {
        return sinkChannels;
    }

    /** How long a worker sleeps when idle, in nanoseconds: 4 ms playing, 250 ms paused. */
    long idleNanos() {
        // Example: a paused worker sleeps 250 ms between checks, a playing one 4 ms.
        return playing ? 4_000_000L : 250_000_000L;
    }

    /** A picture was decoded: take its size if none is known, and announce data once. */
    void pictureDecoded(int w, int h) {
        // A size known from the track is not overwritten; only a zero width is replaced by the
        // picture's size.
        if (width == 0) { width = w; height = h; }
        if (!dataSent) {
            dataSent = true;
            listener.data();
        }
    }

    /** Sound was decoded: without video, that is the data to announce. */
    void soundDecoded() {
        // With video, `pictureDecoded` makes this announcement instead.
        if (!dataSent && videoTrack == null) {
            dataSent = true;
            listener.data();
        }
    }

    /** Resets the presenter to the pictures from {@code target} on, or settles the wait without video. */
    private void seekPictures(long target) {
        // The reset is tagged with the generation the caller is about to bump to; without video,
        // nothing will preroll, so the presenter is told to stop awaiting a picture.
        var vp = presenter;
        if (videoTrack != null && vp != null) {
            vp.reset(false, null, target, videoGen + 1);
        } else {
            awaitingPicture(false);
        }
    }

    /** Tells the presenter whether a picture is awaited. */
    private void awaitingPicture(boolean video) {
        var vp = presenter;
        if (vp != null) {
            vp.awaiting(video);
        }
    }

    /** Whether the presenter has passed its last frame, or there is none. */
    private boolean videoDone() {
        // With no presenter at all, video counts as done, so an audio-only end is not blocked.
        var vp = presenter;
        return vp == null || vp.done();
    }

    /** Marks the audio stream finished so the clock runs on without it. */
    void audioDone() {
        // Repeat calls return early, so the clock hears of the audio end once until a seek or
        // switch resets `audioDone`.
        if (audioDone) return;
        audioDone = true;
        clock.audioEnded();
    }

    /** Reports {@code error} for the first failure only; later ones are ignored. */
    void failed(int code, String message) {
        if (failed) return;
        failed = true;
        listener.error(code, message);
        // Once failed, `waiting()` is false, and the wake lets workers and the tick see
        // `stopped()`.
        tellWaiting();
        wake();
    }

    /**
     * Blocks until the demuxer has indexed a second past the seek target, or it
     * fails or completes, or the player stops or the generation moves. Returns
     * whether the caller's generation is still current.
     */
    boolean awaitIndexed(int g, IntSupplier generation, Poke poke) {
        var d = dmx;
        // Saturate instead of overflowing past Long.MAX_VALUE.
        long target = seekTarget, until = target > Long.MAX_VALUE - WIDE_NANOS
            ? Long.MAX_VALUE : target + WIDE_NANOS;
        // A live source can't index past its seekable end.
        if (d.live()) until = Math.min(until, d.seekableEndNanos());
        // Asks the demuxer to index up to the bound before waiting on it.
        d.want(until);
        while (true) {
            poke.clear();
            // Each pass rechecks every exit condition before blocking, so a wake for any of them
            // ends the wait.
            if (stopped() || g != generation.getAsInt() || d.failure() != null
                || d.complete() || d.indexedNanos() >= until) break;
            poke.await(this::stopped);
        }
        // A demuxer failure is reported as code 2, and only the first report reaches the listener.
        if (d.failure() != null) failed(2, d.failure());
        // The caller should drop its work when this is false.
        return !stopped() && g == generation.getAsInt();
    }

    // ── Track lists (audio/video) ────────────────────────────────

    /** Switches to the audio track or HLS rendition the list now selects. */
    private void audioChanged() {
        synchronized (trackLock) {
            var d = dmx;
            // A change after close, or before open, is ignored.
            if (d == null || closed) return;
            MediaTrack now = firstAudio(d, audioList);
            HlsRendition r = renditionOn();
            // Moved means the list selects a rendition other than the one the demuxer is playing
            // now.
            boolean moved = r != null && !r.equals(hls.audioRendition());
            // Nothing changed, so no switch is made and the listener is not told.
            if (now == audioTrack && !moved) return;

            // The switch takes effect at the current playhead, so playback continues from where it
            // is.
            long at = clockNanos();
            if (moved) {
                hls.audioRendition(r, at);
            }
            // Count this move as seen, so renditionsMoved does not rebuild the list for it.
            if (moved) knownRenditions = hls.renditionChanges();
            soundTo(now, at);
        }
        // The wake and the listener call happen after the lock is released.
        wake();
        listener.audioTracksChanged();
    }

    /** The rendition the audio list now selects, or null when a container plays. */
    private HlsRendition renditionOn() {
        HlsDemuxer h = hls;
        TrackList.Track t = audioList.first();
        if (h == null || t == null || !renditionList(h)) return null;
        List<HlsRendition> all = h.renditions();
        // An id outside the current rendition list gives null rather than throwing.
        return t.id() >= 0 && t.id() < all.size() ? all.get(t.id()) : null;
    }

    /** Makes {@code now} the sounding audio stream at media time {@code at}, or silences audio. */
    private void soundTo(MediaTrack now, long at) {
        // The demuxer, the track and the seek target move together under the caller's `trackLock`;
        // bumping `audioGen` makes the old track's queued audio stale.
        dmx.choose(Codec.Kind.AUDIO, now, at);
        audioTrack = now;
        seekTarget = at;
        audioDone = now == null;
        audioGen++;
        if (now == null) {
            // Without a track, the clock stops waiting for audio and the sink drops what it holds.
            clock.audioEnded();
            if (sink != null) {
                sink.flush();
            }
        } else {
            moveSound(now, at);
            if (audioLoop == null) { // the first audio track gets its worker now
                audioLoop = new AudioLoop(this);
                audioThread = spawn("audio", audioLoop);
            }
        }
    }

    /** Rebuilds the track lists after the demuxer found new tracks, and announces them. */
    private void tracksGrew(Demuxer d) {
        // The listener is told after the lock is released.
        List<int[]> added = new ArrayList<>(); // {audio ? 1:0, id}
        synchronized (trackLock) {
            int n = d.trackCount();
            // Another caller may already have handled this growth.
            if (n == knownTracks) {
                return;
            }

            knownTracks = n;
            TrackList oldAudio = audioList, oldVideo = videoList;
            // The old lists are passed in so an existing selection survives the rebuild.
            audioList = audioList(d, oldAudio);
            videoList = TrackList.of(playable(d, false), true, this::videoChanged, oldVideo);

            // New tracks are matched by id against the old lists.
            for (TrackList.Track t : audioList.tracks()) {
                // A track counts as added when its id is absent from the old list.
                if (oldAudio.indexOf(t.id()) < 0) {
                    added.add(new int[] { 1, t.id() });
                }
            }
            for (TrackList.Track t : videoList.tracks()) {
                if (oldVideo.indexOf(t.id()) < 0) {
                    added.add(new int[] { 0, t.id() });
                }
            }

            // A kind that had no track yet takes the new list's selection.
            var a = firstAudio(d, audioList);
            // Only a kind with no track yet is switched; an existing selection is left alone.
            if (audioTrack == null && a != null) {
                soundTo(a, clockNanos());
            }
            var v = firstOn(d, videoList);
            if (videoTrack == null && v != null) {
                pictureTo(v);
            }
        }
        wake();
        // The added tracks are announced in list order, audio first, outside the lock.
        for (int[] a : added) {
            listener.trackAdded(a[0] == 1, a[1]);
        }
    }

    /**
     * Moves the sink to {@code now} at media time {@code at}: the open sink is
     * flushed and reused when rate and channels match, otherwise reopened. The
     * clock is renewed either way.
     */
    private void moveSound(MediaTrack now, long at) {
        AudioSink old = sink;
        // The hold is captured before the swap and carried over into the new clock.
        boolean held = clock.held();
        // Example: going from 48000 Hz stereo to 48000 Hz stereo reuses the sink after a flush;
        // going to 44100 Hz opens a new sink and closes the old one.
        if (old != null && sinkRate == now.sampleRate && sinkChannels == now.channels) {
            old.flush();
        } else {
            sink = openSink(now);
            if (old != null) {
                old.close();
            }
            // A reopened sink starts only when playing and not held; a reused sink keeps whatever
            // run state it had.
            if (playing && !held) {
                sink.start();
            }
        }

        // A fresh clock, so any `ClockMark` taken from the old clock fails `joinSound`. It is
        // placed at `at`, with the previous hold, and started if playing.
        var c = new MediaClock(sink, System::nanoTime);
        c.seek(at, held);
        if (playing) {
            c.start();
        }
        c.unhook();
        // Published last, once fully set up.
        clock = c;
    }

    /** Switches the presenter to the newly selected video track, or none. */
    private void videoChanged() {
        synchronized (trackLock) {
            var d = dmx;
            if (d == null || closed) {
                return;
            }

            var now = firstOn(d, videoList);
            // Reselecting the current track does nothing and tells no one.
            if (now == videoTrack) {
                return;
            }

            pictureTo(now);
        }
        wake();

        // Reports any seek still pending if the switch left the clock unheld.
        fireSeeked();

        listener.videoTracksChanged();
    }

    /** Moves the presentation to {@code now} at the current time, or to no video. */
    private void pictureTo(MediaTrack now) {
        videoTrack = now;

        // The current playhead becomes the target, so the new track resumes from there.
        seekTarget = clockNanos();
        dmx.choose(Codec.Kind.VIDEO, now, seekTarget);
        seekPictures(seekTarget);
        width = now == null ? 0 : now.width;
        height = now == null ? 0 : now.height;
        // Matches the `videoGen + 1` token passed through `seekPictures` above.
        videoGen++;

        // Without video no picture will release the clock's hold.
        if (now == null) {
            releaseHold();
        }

        // The first video track to appear gets its presenter and worker here.
        if (now != null && videoLoop == null) {
            videoLoop = new VideoLoop(this, startPresenter(now));
            videoThread = spawn("video", videoLoop);
        }
    }

    /** The demuxer indexed more: wake the workers and the tick. */
    private void grew() {
        // Unlike `wake`, this leaves the presenter's playing state untouched.
        var audio = audioLoop;
        if (audio != null) audio.wake();
        var loop = videoLoop;
        if (loop != null) loop.wake();

        pokeTick();
    }

    /** Wakes both workers, the presenter and the tick to re-evaluate their state. */
    private void wake() {
        var audio = audioLoop;
        if (audio != null) audio.wake();
        var loop = videoLoop;
        if (loop != null) loop.wake();
        var vp = presenter;
        if (vp != null) {
            // The presenter is told the current playing state on every wake, before being woken.
            vp.playing(playing);
            vp.wake();
        }
        pokeTick();
    }

    private void pokeTick() {
        synchronized (tickLock) {
            tickPoked = true;
            tickLock.notifyAll();
        }
    }

    // ── Render-thread accessor view ──────────────────────────────

    /** The frame accessor the host samples. */
    private final VideoSource videoSource = new VideoSource() {
        @Override public VideoFrame frameAt(long engineNanos) {
            var vp = presenter;
            // The host gets no frame before open or without video.
            if (dmx == null || vp == null) return null;
            return vp.frameAt(engineNanos);
        }
        @Override public boolean playing() {
            var vp = presenter;
            if (failed || closed) return false;
            // Without a presenter, the player's own flags decide; with one, the presenter's source
            // does.
            return vp == null ? (MediaPlayer.this.playing && !ended) : vp.videoSource().playing();
        }
        @Override public int width() {
            return width;
        }
        @Override public int height() {
            return height;
        }
        @Override public void stager(VideoStager s) {
            // Remembered, so a presenter created later is given it in `startPresenter`.
            stager = s;

            var vp = presenter;
            if (vp != null) vp.stager(s);
        }
    };

    private volatile VideoStager stager;

    /**
     * Only passes the current flag on; it does not wake the presenter.
     */
    private void presenterPlaying() {
        var vp = presenter;
        if (vp != null) vp.playing(playing);
    }

    /**
     * For live, when the clock has fallen behind the seekable start: stays put if
     * the retained samples still cover the clock past the resume point, otherwise
     * seeks to the resume point or to the demuxer's start.
     */
    private void fallBehind(Demuxer d) {
        long now = clockNanos();
        // Example: with a seekable window starting at 100 s and the clock at 95 s, this applies; a
        // clock at 105 s leaves it alone.
        if (d.live() && now < d.seekableStartNanos()) {
            MediaTrack t = videoTrack != null ? videoTrack : audioTrack;
            boolean any = t != null && t.count > t.first();
            boolean held = any && t.ptsNanos(t.first()) <= now && t.lastPtsNanos() >= now;
            long resumed = d.liveResumedNanos();

            // If the retained samples still span the clock and the clock is at or past the resume
            // point, playback stays where it is.
            if (held && now >= resumed) return;

            // Otherwise it jumps to the resume point when that lies inside the window and the
            // samples reach it, else to the demuxer's start.
            boolean after = any && resumed >= d.seekableStartNanos()
                && t.lastPtsNanos() >= resumed;
            seek((after ? resumed : d.startNanos()) / 1e9);
        }
    }

    /**
     * Pauses the clock and sink while the demuxer, not yet complete, has indexed
     * no further than the clock, and resumes them once it has.
     */
    private void holdForData(Demuxer d) {
        // Example: with 30 s indexed and the clock at 30 s, playback is starved; once 30.5 s is
        // indexed, it resumes.
        boolean starved = !d.complete() && d.indexedNanos() <= clockNanos();
        // Only a change of state acts, so repeated ticks in the same state do nothing.
        if (starved == stalled) {
            return;
        }

        stalled = starved;

        if (starved) {
            clock.pause();
            if (sink != null) {
                sink.pause();
            }
        } else if (playing) {
            clock.start();

            // Runs under `trackLock`, like the other callers, so the sink's state matches the
            // clock's hold.
            synchronized (trackLock) {
                runSink();
            }
        }

        tellWaiting();
    }

    /** Rebuilds the audio list when the HLS renditions changed without a selection here. */
    private void renditionsMoved() {
        HlsDemuxer h = hls;
        // A change the player made itself was already counted in `audioChanged`, so only outside
        // changes rebuild the list here.
        if (h != null && h.renditionChanges() != knownRenditions) {
            synchronized (trackLock) {
                knownRenditions = h.renditionChanges();
                audioList = audioList(h, null);
            }
            listener.audioTracksChanged();
        }
    }

    /**
     * Refreshes the duration from the demuxer: infinite for live, otherwise only
     * ever growing. Tells the listener when it changed.
     */
    private void refreshDuration(Demuxer d) {
        long was = durationNanos;
        if (d.live()) {
            // Live always reads as unbounded.
            durationNanos = Long.MAX_VALUE;
        } else {
            long now = d.durationNanos();
            // The duration only grows: 59.9 s followed by 60.0 s gives 60.0 s, and a later 59.8 s
            // is ignored. Leaving the unbounded state takes the new value directly.
            durationNanos = durationNanos == Long.MAX_VALUE ? now : Math.max(durationNanos, now);
        }
        if (durationNanos != was) {
            listener.durationChanged(duration());
        }
    }

    /**
     * The tick thread: refreshes duration and tracks, reports failures, sends
     * {@code timeupdate}, honours the pause bound, waits for data and detects the end.
     */
    private void tickLoop() {
        long told = 0;
        while (!closed) {
            synchronized (tickLock) {
                try {
                    if (!tickPoked) {
                        // Waits 40 ms while playing; when paused or failed, `wait(0)` sleeps until
                        // a poke.
                        tickLock.wait(playing && !failed ? 40 : 0);
                    }
                } catch (InterruptedException e) {
                    return;
                }

                // Cleared under the lock, so a poke after this point causes another pass.
                tickPoked = false;
            }

            if (closed) return;

            var d = dmx;

            refreshDuration(d);

            // The count is checked here and again inside `tracksGrew` under the lock.
            if (d.trackCount() != knownTracks) {
                tracksGrew(d);
            }

            renditionsMoved();
            if (d.failure() != null) {
                failed(2, d.failure());
            }

            if (playing && !failed) {
                long now = System.nanoTime();
                if (now - told >= TIMEUPDATE_NANOS) {
                    told = now;
                    listener.timeupdate(currentTime());
                }

                // The pause bound is checked before the end test, so a bound at or before the end
                // wins.
                if (clockNanos() >= pauseNanos) {
                    pausedAtBound();
                    // Skips the rest of this pass, because the player is now paused.
                    continue;
                }
                fallBehind(d);
                holdForData(d);
                // Ended when both streams are done, the sink has drained, and the clock is within
                // 1 ms of the duration. For a 60 s file, that means a clock at 59.999 s or later.
                boolean over = audioDone && videoDone()
                    && (sink == null || sink.bufferedNanos() <= 0)
                    && clockNanos() >= durationNanos - 1_000_000L;
                if (over) {
                    if (loop) {
                        // `seek(0)` clamps to the seekable start; `playing` stays true, so
                        // playback continues from there.
                        seek(0);
                    } else {
                        playing = false;
                        presenterPlaying();
                        d.pace(false);
                        ended = true;
                        clock.pause();
                        if (sink != null) {
                            sink.pause();
                        }
                        // The reported time is clamped to the duration.
                        listener.ended(Math.min(durationNanos, clockNanos()) / 1e9);
                        tellWaiting();
                    }
                }
            }
        }
    }

    /** The pause bound reached: pause there and tell the element. */
    private void pausedAtBound() {
        long at = pauseNanos;
        // Disarmed before pausing, so the bound fires only once. A bound at 70 s on a 60 s file
        // reports 60 s.
        pauseNanos = Long.MAX_VALUE;
        pause();
        listener.pausedAt(Math.min(durationNanos, at) / 1e9);
    }

    /** Starts the sink while playing and the clock isn't held; pauses it otherwise. */
    private void runSink() {
        var s = sink;
        if (s == null) return;
        // A held clock keeps the sink paused, so audio does not run ahead of the first picture.
        if (playing && !clock.held()) {
            s.start();
        } else {
            s.pause();
        }
    }

    /** Unhooks the clock from the sink when the audio runs late. */
    void soundLate() {
        clock.unhook();
    }

    /** Rejoins the clock at {@code mark}, if the clock is still the one it was taken from. */
    boolean joinSound(ClockMark mark) {
        var c = clock;
        // A mark from a replaced clock is refused.
        return c == mark.clock() && c.join(mark.nanos(), mark.epoch());
    }

    /** Releases the clock's hold and, if that let it go, runs the sink to match. */
    private void releaseHold() {
        // The sink is touched only when the release actually let the clock go.
        if (clock.release()) {
            runSink();
        }
    }

    /** The presenter prerolled the picture of generation {@code token}: release the hold. */
    private void prerolled(int token) {
        synchronized (trackLock) {
            // A preroll from an earlier seek or switch carries an old generation and is ignored.
            if (token != videoGen) {
                return;
            }

            releaseHold();
        }

        wake();

        fireSeeked();
    }

    /**
     * Sends {@code seeked} once the clock is no longer held. The mark is cleared
     * under the lock before the dispatch, so each seek is reported once.
     */
    private void fireSeeked() {
        double at = Double.NaN;
        synchronized (trackLock) {
            // While the clock is held, the mark is left in place for a later call to report.
            if (!clock.held()) {
                at = seekedAt;
                seekedAt = Double.NaN;
            }
        }

        // Dispatched outside the lock; the waiting state is refreshed either way.
        if (!Double.isNaN(at)) listener.seeked(at);
        tellWaiting();
    }

    @Override
    public void close() {
        // A second call does nothing.
        if (closed) {
            return;
        }

        synchronized (trackLock) {
            closed = true;
        }
        playing = false;

        var vp = presenter;
        // The presenter closes first, then the byte source, the demuxer and the sink.
        if (vp != null) vp.close();

        if (source != null) source.close();
        if (dmx != null) dmx.close();
        if (sink != null) sink.close();

        // Wakes every worker and the tick so each sees `closed` and exits.
        wake();
    }
}
