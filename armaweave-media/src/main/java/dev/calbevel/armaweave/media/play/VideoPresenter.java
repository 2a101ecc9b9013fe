/*
 * Decodes video on a dedicated daemon thread and holds the resulting pictures for a display that
 * asks for the due one by clock. Producers call `push` and `end`, which add to a chunk queue under
 * `lock`. Control calls such as `reset`, `playing` and `close` change shared fields, bump
 * `generation` and then `wake` the thread by unparking it. The run loop applies each new
 * generation in `follow`, then moves decoded pictures into the `FrameHolder` in `collect`. Next it
 * feeds one chunk at a time within the picture budget, holds chunks with a new configuration until
 * the decoder can be reopened, drains at the end of input, and otherwise parks. Statistics readers
 * see the live decoder and the banked history of retired decoders through volatile fields.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.host.VideoSource;
import dev.calbevel.armaweave.host.VideoStager;
import dev.calbevel.armaweave.media.DecodedFrame;
import dev.calbevel.armaweave.media.DecoderResources;
import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.FrameOutput;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.ProviderAttempt;
import dev.calbevel.armaweave.media.VideoDecoder;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.codec.Decoders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

/// Video presenter.
///
/// Accepts undecoded chunks through [#push], decodes them with a decoder from the configured
/// [Decoders] on its own thread, and holds the resulting pictures with their key bits. The
/// display calls [#frameAt] to get the due picture.
///
/// The presenter is exposed to the engine as a [VideoSource].
public final class VideoPresenter implements AutoCloseable {
    /// Receives presenter lifecycle events.
    public interface Events {
        /// A decoded picture was queued, with its size.
        default void picture(int width, int height) {
        }

        /// The stream ended and the decoder is drained.
        default void ended() {
        }

        /// Decoder creation or decoding failed.
        default void failed(int code, String message) {
        }
    }

    /**
     * Numbers threads across all presenters, giving names aw-presenter-1, aw-presenter-2, and so
     * on.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /// The most not-yet-due pictures held before feeding stops.
    static final int BUFFERED_FRAMES = 4;
    static final int ABSOLUTE_MAX_FRAMES = 24;
    /// Idle park while playing.
    private static final long PLAYING_PARK_NANOS = 4_000_000L;
    /// Idle park while paused and the decoder may still produce output.
    private static final long PAUSED_PARK_NANOS = 250_000_000L;
    /// No pre-roll floor.
    static final long NO_FLOOR = Long.MIN_VALUE;

    /**
     * Opens the decoder for each configuration, with the options' fallback setting.
     */
    private final Decoders decoders;
    private final LongSupplier clockNanos;
    private final Events events;
    private final PresenterOptions options;
    /**
     * Owns the decoded pictures, their pre-roll floor and the presentation counters; both the run
     * loop and the display read it.
     */
    private final FrameHolder frames;

    /// Keyframe markers per pts, against which decoded pictures are stamped.
    private final KeyTimes keys = new KeyTimes();
    /**
     * Holds pushed chunks keyed by pts in milliseconds; every access holds `lock`.
     */
    private final VideoUnitQueue queue = new VideoUnitQueue();
    /**
     * Guards the queue, `config`, `configChanged`, `endOfInput`, `floorNanos`, `token` and the
     * `generation` bump, so a reset is seen as one unit.
     */
    private final Object lock = new Object();
    private final long createdNanos = System.nanoTime();

    private final Thread thread;
    /**
     * The configuration for the next generation; the run loop may replace it after a mid-stream
     * reopen.
     */
    private VideoDecoderConfig config;
    /// A new configuration was installed: the decoder is rebuilt on the next generation.
    private boolean configChanged;
    /**
     * Set by `end`, cleared by every reset; the decoder is flushed only once this is set and the
     * queue is empty.
     */
    private boolean endOfInput;
    /// Pre-roll floor, nanoseconds, or [#NO_FLOOR].
    private long floorNanos = NO_FLOOR;
    /// The seek the floor came with; handed to the preroll listener so a seek
    /// cancelled in the meantime is recognised.
    private int token;
    /// Bumped by every reset.
    private volatile int generation;
    /**
     * Checked at the top of each run-loop pass; `close` only sets it and wakes the thread, and
     * cleanup runs on that thread.
     */
    private volatile boolean closed;
    private volatile boolean failed;
    private volatile boolean playing;
    /// A picture is wanted and none has been presented yet.
    private volatile boolean wantFrame;
    /// No picture is left to present.
    private volatile boolean done;
    /// Set by [#wake]: the run loop re-polls instead of sleeping.
    private volatile boolean poked;
    /// Wakes the producer when the queue has room again.
    private volatile Runnable roomListener;
    /// Fired on the run-loop thread with a seek's token once its preroll ends.
    private volatile IntConsumer prerollListener;
    /// The active decoder, run-loop-owned; published for the statistics readers.
    private volatile VideoDecoder live;
    /// The provider attempts of decoders already closed.
    private volatile List<ProviderAttempt> retiredAttempts = List.of();
    /**
     * Reopen counts banked from retired decoders; only the run-loop thread writes it.
     */
    private volatile int retiredReopens;
    /// Decoders ever opened (run-loop writes): the first is the initial build, every later
    /// one a reopening.
    private volatile int opened;
    /// The size of the last queued picture, or the coded size of the configuration before.
    private volatile int width;
    private volatile int height;

    /// Creates and starts a presenter.
    ///
    /// The initial presentation size comes from the configuration's coded dimensions.
    ///
    /// @param decoders  the decoder providers
    /// @param config    the decoder configuration, or `null` to start dark
    /// @param clockNanos the playback clock, nanoseconds
    /// @param events    the lifecycle sink
    public VideoPresenter(Decoders decoders, VideoDecoderConfig config, LongSupplier clockNanos, Events events) {
        // Uses default presentation options.
        this(decoders, config, clockNanos, events, PresenterOptions.defaults());
    }

    /// Creates and starts a presenter with presentation [PresenterOptions].
    public VideoPresenter(Decoders decoders, VideoDecoderConfig config, LongSupplier clockNanos, Events events,
                          PresenterOptions options) {
        // Gives each presenter thread a distinct name from the shared counter.
        this(decoders, config, clockNanos, events, options, "aw-presenter-" + SEQ.incrementAndGet());
    }

    VideoPresenter(Decoders decoders, VideoDecoderConfig config, LongSupplier clockNanos, Events events, String threadName) {
        this(decoders, config, clockNanos, events, PresenterOptions.defaults(), threadName);
    }

    VideoPresenter(Decoders decoders, VideoDecoderConfig config, LongSupplier clockNanos, Events events,
                   PresenterOptions options, String threadName) {
        this.options = options;
        // The holder judges lateness against the same playback clock used for feeding.
        this.frames = new FrameHolder(options.maxLatenessMillis(), clockNanos);
        this.decoders = decoders;
        this.config = config;
        // Set so that a configuration given here counts as new; the first `follow` opens the
        // decoder either way.
        this.configChanged = config != null;
        this.clockNanos = clockNanos;
        this.events = events;
        // A picture is wanted from the start only when there is something to decode.
        this.wantFrame = config != null;
        /// Without a configuration there is nothing to present.
        this.done = config == null;
        if (config != null) {
            // Width and height start as the coded size and are replaced by the real size of each
            // queued picture.
            this.width = config.codedWidth();
            this.height = config.codedHeight();
        }
        /// The decoder is opened on the presenter thread, not here.
        thread = new Thread(this::run, threadName);
        // A daemon thread, so a presenter left unclosed does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /// Queues a chunk.
    ///
    /// @param chunk the chunk
    public void push(EncodedChunk chunk) {
        push(chunk, null);
    }

    /// Queues a chunk together with the configuration it is decoded under, when that differs from
    /// the current one.
    ///
    /// @param chunk  the chunk
    /// @param config a fresh configuration, or `null`
    public void push(EncodedChunk chunk, VideoDecoderConfig config) {
        synchronized (lock) {
            // Queued under the lock, keyed by pts in milliseconds; for example, 1_500_000_000 ns
            // queues at 1500. A non-null configuration travels with the chunk until the run loop
            // reaches it.
            queue.offer(new VideoUnitQueue.Unit(chunk.ptsNanos() / 1_000_000L, chunk, config));
        }
        // The wake makes a parked run loop take the chunk without waiting out its park time.
        wake();
    }

    /// Registers the room listener; called on the run-loop thread when queue space opens.
    ///
    /// @param listener the listener
    public void onRoom(Runnable listener) {
        roomListener = listener;
    }

    /// Sets whether a picture is still awaited.
    ///
    /// @param video `true` while video is expected
    public void awaiting(boolean video) {
        // Both flags are set together under the lock, so `done` is always the opposite of
        // `wantFrame` right after this call.
        synchronized (lock) {
            wantFrame = video;
            done = !video;
        }
    }

    /// Tells whether the presenter has nothing left to present.
    ///
    /// @return `true` when the stream has ended
    public boolean done() {
        return done;
    }

    /// Tells how many pushed chunks are not yet fed to the decoder.
    ///
    /// @return the chunk queue depth
    public int queued() {
        synchronized (lock) {
            // VideoLoop compares this with its read-ahead to decide whether to push more.
            return queue.size();
        }
    }

    /// Marks the end of input: the run loop flushes the decoder once the queue drains.
    public void end() {
        synchronized (lock) {
            // Only a flag; the decoder is flushed by `finish` on the run loop once the queue is
            // empty.
            endOfInput = true;
        }
        wake();
    }

    /// Discards all pending work and pictures.
    public void reset() {
        // Keeps the current configuration and sets no pre-roll floor.
        reset(false, null, NO_FLOOR, 0);
    }

    /// Discards all pending work and pictures and installs a configuration for the next chunks.
    ///
    /// @param config config
    public void reset(VideoDecoderConfig config) {
        // Forces a decoder rebuild on the next generation, even if the configuration is unchanged.
        reset(true, config, NO_FLOOR, 0);
    }

    /// Registers the seek-preroll listener.
    void onPrerolled(IntConsumer listener) {
        prerollListener = listener;
    }

    /// Resets for a new timeline, carrying the seek's pre-roll floor (the requested
    /// timestamp, or [#NO_FLOOR] for a full flush) and its token.
    void reset(boolean newConfig, VideoDecoderConfig c, long floor, int tok) {
        boolean wanted;
        synchronized (lock) {
            // The floor, token, queue and generation change in one locked step, so the run loop
            // never sees a new generation with an old floor or stale chunks.
            floorNanos = floor;
            token = tok;
            queue.clear();
            endOfInput = false;
            if (newConfig) {
                config = c;
                // The old decoder is closed and a new one opened in `follow`; without this flag,
                // the existing decoder is only reset in place.
                configChanged = true;
            }
            wanted = config != null;
            wantFrame = wanted;
            done = !wanted;
            // Chunks that `take` or `collect` see from before the bump are dropped, because their
            // generation no longer matches.
            generation++;
        }
        // Clears the held pictures on the caller's thread right away, with the floor in
        // milliseconds when a configuration exists. For example, 2_000_000_000 ns gives 2000.0;
        // otherwise NaN is passed, meaning no floor. `follow` clears the holder again on the run
        // loop.
        frames.clear(floor != NO_FLOOR && wanted ? floor / 1e6d : Double.NaN);
        wake();
    }

    /// Sets the playing state.
    ///
    /// @param on the state
    public void playing(boolean on) {
        // While playing, the run loop parks only briefly between passes.
        this.playing = on;
        wake();
    }

    /// The engine seam.
    ///
    /// @return the source
    public VideoSource videoSource() {
        return source;
    }

    /// Presents the due picture for the time.
    ///
    /// @param engineNanos the engine time
    /// @return the due frame, or `null` when there is none
    public VideoFrame frameAt(long engineNanos) {
        // The holder chooses by the playback clock in milliseconds; the engine time is passed
        // along with it.
        VideoFrame f = frames.frameAt(clockNanos.getAsLong() / 1e6d, engineNanos);
        if (f != null) {
            // The first picture handed out satisfies the request, so the source no longer needs to
            // report itself active while paused.
            wantFrame = false;
            /// Paused: wake the run loop so it carries on.
            if (!playing) wake();
        }
        return f;
    }

    /// Installs (or clears) the GPU staging capability.
    ///
    /// @param stager the stager
    public void stager(VideoStager stager) {
        frames.stager(stager);
    }

    /// The number of decoded pictures currently held.
    public int pictures() {
        return frames.size();
    }

    /// Tells whether the presenter reported a fatal error.
    ///
    /// @return `true` once a fatal error was reported
    public boolean failed() {
        return failed;
    }

    /// Returns the picture width last observed by the presenter.
    ///
    /// @return the width
    public int width() {
        return width;
    }

    /// Returns the picture height last observed by the presenter.
    ///
    /// @return the height
    public int height() {
        return height;
    }

    /// Reports playback quality from the frame holder's counters.
    ///
    /// @return the quality measurements
    public PlaybackQuality playbackQuality() {
        long skip = frames.skipped();
        // Reports the total as decoded plus skipped chunks, with passed-over pictures as the
        // dropped count and zero for the last figure.
        return PlaybackQuality.of(System.nanoTime(), frames.decoded() + skip, frames.passedOver(), 0L);
    }

    /// Counts chunks skipped for being behind the clock.
    ///
    /// @return chunks skipped by the behind window
    public long skippedChunks() {
        return frames.skipped();
    }

    /// Measures the pending queue against the playback position.
    ///
    /// @return how far the pending queue is behind the clock, milliseconds
    public double behindMillis() {
        synchronized (lock) {
            // Reads the queue under the lock, measured against the clock in milliseconds.
            return queue.behindMillis(clockNanos.getAsLong() / 1e6d);
        }
    }

    /// Measures the bytes of the held pictures.
    ///
    /// @return bytes
    public long pictureBytes() {
        return frames.bytes();
    }

    /// Reports the metadata of the last presented picture.
    ///
    /// @return the metadata, or `null` before the first
    public FrameMetadata lastFrame() {
        return frames.lastPresented();
    }

    /// Reports the live decoder's backend; absent once it has died.
    ///
    /// @return the provider, or `null`
    public String provider() {
        VideoDecoder d = live;
        // Returns null rather than the name of a dead decoder.
        return d != null && d.alive() ? d.provider() : null;
    }

    /// Reports how many times this presenter's decoders were reopened.
    ///
    /// @return the reopening count
    public int decoderReopens() {
        VideoDecoder d = live;
        // Counts every open after the first as a reopen, and adds the retired and live decoders'
        // own reopens. For example, opened = 3, retired 1 and live 2 gives 2 + 1 + 2 = 5.
        return Math.max(0, opened - 1) + retiredReopens + (d == null ? 0 : d.reopened());
    }

    /// Reports the provider attempts of this presenter's decoders.
    ///
    /// @return the attempts
    public List<ProviderAttempt> providerAttempts() {
        VideoDecoder d = live;
        // Joins the history of closed decoders with that of the live one.
        return concat(retiredAttempts, d == null ? List.of() : d.attempts());
    }

    /// Reports the live decoder's retained native resources.
    ///
    /// @return resource estimates
    public DecoderResources decoderResources() {
        VideoDecoder d = live;
        return d == null ? DecoderResources.NONE : d.resources();
    }

    /// The pictures decoded so far.
    ///
    /// @return the count
    long decoded() {
        return frames.decoded();
    }

    /// The pictures dropped so far.
    ///
    /// @return the count
    long dropped() {
        return frames.dropped();
    }

    /// Stops and closes everything.
    @Override
    public void close() {
        // The run loop sees this flag and leaves its loop, then retires the decoder and clears the
        // pictures in its `finally` block.
        closed = true;
        wake();
    }

    /// Wakes the run loop.
    void wake() {
        // Set before unparking, so a run loop that has not yet parked sees the flag in `idle` and
        // skips the park.
        poked = true;
        LockSupport.unpark(thread);
    }

    private final VideoSource source = new VideoSource() {
        @Override
        public VideoFrame frameAt(long engineNanos) {
            return VideoPresenter.this.frameAt(engineNanos);
        }

        @Override
        public boolean playing() {
            /// Active while playing, or while a picture is wanted and one may still come or
            /// is held.
            return !failed && !closed && (playing
                    || wantFrame && (!done || frames.size() > 0));
        }

        @Override
        public int width() {
            return VideoPresenter.this.width;
        }

        @Override
        public int height() {
            return VideoPresenter.this.height;
        }

        @Override
        public void stager(VideoStager stager) {
            VideoPresenter.this.stager(stager);
        }
    };

    /// Run-loop-owned working state.
    private static final class Run {
        /**
         * Owned by the run-loop thread, so these fields need no synchronization.
         */
        VideoDecoder dec;
        VideoDecoderConfig cfg;
        /**
         * The generation last applied by `follow`; it starts at -1, so the first pass always
         * applies generation 0.
         */
        int seen = -1;
        /**
         * The seek token copied with the generation; it is handed to the preroll listener.
         */
        int token;
        /**
         * Set once the decoder was flushed for end of input in this generation.
         */
        boolean drained;
        /// Chunks fed since the last collected picture.
        int sinceLast;
        /**
         * When true and paused, `idle` parks with no timeout until a wake.
         */
        boolean settled;
        /// A chunk with a new configuration, held until the decoder can be reopened.
        VideoUnitQueue.Unit reopen;
    }

    private void run() {
        Run r = new Run();
        try {
            while (!closed) {
                // Cleared before the pass does its work, so a wake during the pass keeps the next
                // `idle` from parking.
                poked = false;
                // Returns false only when opening a decoder failed, which was already reported.
                if (!follow(r)) return;
                if (r.cfg == null) {
                    idle(r);
                    continue;
                }
                if (!r.dec.alive()) {
                    // A dead decoder is fatal, reported with code 3 and its failure text.
                    fail(3, String.valueOf(r.dec.failure()));
                    return;
                }
                double clockMs = clockNanos.getAsLong() / 1e6d;
                // Read before collecting, so `settled` reflects whether the decoder held anything
                // at the start of this pass.
                int held = r.dec.held();
                boolean got = collect(r, clockMs);
                if (got) r.sinceLast = 0;
                /// Settled when nothing came out, the decoder held nothing and no input went in
                /// since the last picture.
                r.settled = !got && held == 0 && r.sinceLast == 0;
                // Lets the holder drop pictures the clock has already passed.
                frames.discardUnreachable(clockMs);
                /// A chunk with a new configuration waits until the old decoder holds nothing.
                if (r.reopen != null && !reopened(r)) {
                    /// The reopen failed and was reported.
                    if (r.dec == null) return;
                    idle(r);
                    continue;
                }
                // At most one chunk per pass, so each chunk is followed by a collect and a fresh
                // budget check.
                if (feed(r, clockMs)) continue;
                finish(r, clockMs);
                // While paused, a pass that produced pictures loops without parking, to drain the
                // decoder promptly.
                if (got && !playing && !poked) {
                    /// While paused, keep collecting as long as pictures arrive.
                    continue;
                }
                idle(r);
            }
        } catch (RuntimeException e) {
            fail(3, e.toString());
        } finally {
            // Cleanup always runs on this thread: the decoder is retired, its history banked and
            // the held pictures released.
            if (r.dec != null) retire(r.dec);
            live = null;
            frames.clear();
        }
    }

    /// Applies a new generation (configuration and pre-roll floor), opening the decoder
    /// when there is none.
    private boolean follow(Run r) {
        // Does nothing when no reset happened since the last pass.
        if (generation == r.seen) return true;
        VideoDecoderConfig cfg;
        boolean changed;
        long floor;
        // Takes a consistent snapshot of everything a reset wrote, and clears `configChanged` so
        // it applies once.
        synchronized (lock) {
            cfg = config;
            changed = configChanged;
            configChanged = false;
            floor = floorNanos;
            r.token = token;
            r.seen = generation;
        }
        /// A configuration change rebuilds the decoder; otherwise it is reset in place.
        if (changed && r.dec != null) {
            retire(r.dec);
            r.dec = null;
        }
        r.cfg = cfg;
        r.drained = false;
        // Drops any chunk held for a reopen, because it belonged to the old timeline.
        r.reopen = null;
        /// The timeline restarted: old key marks no longer apply.
        keys.clear();
        /// Clears the held pictures, with the pre-roll floor when there is one.
        if (cfg != null && floor != NO_FLOOR) frames.clear(floor / 1e6d);
        else frames.clear();
        if (cfg == null) return true;
        // Opens the first decoder, or one replacing a retired one; a failed open makes `run` exit.
        if (r.dec == null) return (r.dec = open(cfg)) != null;
        r.dec.reset();
        return true;
    }

    /// Opens a decoder and counts the creation.
    private VideoDecoder open(VideoDecoderConfig cfg) {
        try {
            // Asks for YUV output.
            VideoDecoder d = decoders.openVideo(cfg, FrameOutput.yuv(), options.fallback());
            // Counted only on success, so `decoderReopens` ignores failed attempts.
            opened++;
            live = d;
            return d;
        } catch (MediaException e) {
            // A failed open's attempts are still banked, so `providerAttempts` shows why no
            // decoder came up; code 4 marks the failure.
            retiredAttempts = concat(retiredAttempts, e.attempts());
            fail(4, "no decoder: " + e.getMessage());
            return null;
        }
    }

    /// Closes a decoder being set aside, banking its attempts and reopening count.
    private void retire(VideoDecoder d) {
        // Cleared first, so statistics readers stop using a decoder that is about to close.
        live = null;
        retiredAttempts = concat(retiredAttempts, d.attempts());
        retiredReopens += d.reopened();
        d.close();
    }

    /// Concatenates attempt histories, copying only when both sides have entries.
    ///
    /// @return one combined list
    private static List<ProviderAttempt> concat(List<ProviderAttempt> left, List<ProviderAttempt> right) {
        // Returns an input list itself when the other is empty; otherwise it builds an immutable
        // copy of both.
        if (right.isEmpty()) return left;
        if (left.isEmpty()) return right;
        List<ProviderAttempt> all = new ArrayList<>(left);
        all.addAll(right);
        return List.copyOf(all);
    }

    private void fail(int code, String message) {
        // Set before the event, so a listener that asks `failed()` already sees true.
        failed = true;
        wantFrame = false;
        events.failed(code, message);
        // Wakes the producer, which checks `failed()` and stops.
        notifyRoom();
    }

    /// Takes at most one chunk while there is room for pictures.
    ///
    /// A chunk with a different configuration is held back and the decoder flushed before the
    /// reopen.
    ///
    /// @param r        the run-loop state
    /// @param clockMs  the playback clock, millis
    /// @return `true` if a chunk was taken
    private boolean feed(Run r, double clockMs) {
        /// Feeds only while fewer than [#BUFFERED_FRAMES] pictures are not yet due and the
        /// holder has room.
        boolean room = frames.notDue(clockMs) < BUFFERED_FRAMES && roomForPicture();
        // Nothing is taken while the picture budget is full, so chunks wait in the queue and the
        // producer backs off at its read-ahead.
        VideoUnitQueue.Unit unit = room ? take(r.seen, clockMs) : null;
        if (unit == null) return false;
        // A chunk whose configuration differs in substance is held, and the decoder is flushed so
        // its pictures can drain before `reopened` swaps it. A configuration equal to the current
        // one is decoded normally.
        if (unit.config() != null && !sameSetup(unit.config(), r.cfg)) {
            r.reopen = unit;
            r.dec.flush();
            r.settled = false;
            // A chunk left the queue either way, so the producer is told there is room.
            notifyRoom();
            return true;
        }
        decode(r, unit.chunk());
        notifyRoom();
        return true;
    }

    private boolean reopened(Run r) {
        // Waits while the old decoder still holds pictures, so none are lost in the swap.
        if (r.dec.held() > 0) return false;
        VideoDecoderConfig cfg = r.reopen.config();
        retire(r.dec);
        // A null result means the open failed and was reported; `run` then exits.
        r.dec = open(cfg);
        if (r.dec == null) return false;
        r.cfg = cfg;
        synchronized (lock) {
            // The new configuration is written back only if no reset happened meanwhile, so a
            // newer configuration from a reset is not overwritten.
            if (generation == r.seen) config = cfg;
        }
        decode(r, r.reopen.chunk());
        r.reopen = null;
        return true;
    }

    private void decode(Run r, EncodedChunk chunk) {
        // Marks keyframes by pts in milliseconds, so `collect` can stamp the matching picture.
        if (chunk.key()) keys.add(chunk.ptsNanos() / 1000000L);
        r.dec.decode(chunk);
        // Counts input since the last picture; `run` uses it to judge whether the decoder has
        // settled.
        r.sinceLast++;
    }

    /// Compares configurations, with the description compared by content.
    static boolean sameSetup(VideoDecoderConfig left, VideoDecoderConfig right) {
        // Two null configurations are equal; a null and a non-null one are not.
        if (left == null || right == null) return left == right;
        // Compares all other fields with the descriptions removed, then compares the descriptions
        // as byte arrays, so equal bytes in distinct arrays still count as the same setup.
        return left.toBuilder().description(null).build()
                .equals(right.toBuilder().description(null).build())
                && java.util.Arrays.equals(left.description(), right.description());
    }

    private void notifyRoom() {
        // Read once into a local, so a concurrent `onRoom` cannot swap the listener between the
        // null check and the call.
        Runnable listener = roomListener;
        if (listener != null) listener.run();
    }

    /// The presentation budget.
    ///
    /// @return `true` while another picture may queue
    private boolean roomForPicture() {
        /// A hard cap on the count; the byte budget applies once a picture is held.
        int held = frames.size();
        // The byte cap is skipped while the holder is empty, so a single picture larger than the
        // byte budget can still be held.
        return held < options.maxPictures()
                && (held == 0 || frames.bytes() < options.maxPictureBytes());
    }

    /// Takes the next queued chunk, or `null` when the generation changed.
    ///
    /// Chunks too far behind the clock are skipped first when the options ask for it.
    private VideoUnitQueue.Unit take(int seen, double clockMs) {
        synchronized (lock) {
            // Refuses chunks once a reset has bumped the generation, so no chunk from the new
            // timeline is fed to a decoder not yet reset for it.
            if (generation != seen) return null;
            // Long.MAX_VALUE disables skipping; otherwise chunks more than that many milliseconds
            // behind the clock are dropped, and their count is added to the holder's skipped
            // counter.
            if (options.skipBehindMillis() != Long.MAX_VALUE) frames.skipped(queue.skipAhead(clockMs, options.skipBehindMillis()));
            return queue.next();
        }
    }

    /// Flushes the decoder once input ends, then collects the remaining pictures and reports
    /// the end.
    ///
    /// @param r        the run-loop state
    /// @param clockMs  the playback clock, millis
    private void finish(Run r, double clockMs) {
        // The flush happens once per generation, only after `end` and after the queue has fully
        // drained into the decoder.
        if (!r.drained && endedInput()) {
            r.drained = true;
            r.settled = false;
            r.dec.flush();
        }
        // Waits until the flushed decoder has released everything it holds.
        if (!r.drained || r.dec.held() > 0) return;
        if (collect(r, clockMs)) {
            r.settled = false;
        } else if (!done) {
            synchronized (lock) {
                if (generation != r.seen) return;
                done = true;
            }
            // Passes `ended` = true so the holder can end a preroll that never reached its floor.
            prerolled(r, true);
            events.ended();
        }
    }

    /// Input ended and the queue is empty.
    private boolean endedInput() {
        synchronized (lock) {
            return endOfInput && queue.isEmpty();
        }
    }

    /// Moves decoded pictures into the frame holder; pictures from an earlier generation are
    /// closed.
    private boolean collect(Run r, double clockMs) {
        boolean any = false;
        DecodedFrame f;
        while ((f = r.dec.poll()) != null) {
            any = true;
            // Pictures decoded before a newer reset are closed, not held, though they still count
            // as output for this pass.
            if (r.seen != generation) { f.close(); continue; }
            // Each picture is stamped with the keyframe mark for its pts in milliseconds. A
            // picture the holder rejects does not update the size or raise an event.
            if (!frames.add(f, keys.take(f.frame().ptsNanos() / 1_000_000L))) continue;
            width = f.frame().width();
            height = f.frame().height();
            events.picture(width, height);
        }
        // Any output, even discarded, gives the holder a chance to end its preroll.
        if (any) prerolled(r, false);
        return any;
    }

    /// Reports the seek's token once the holder ends its preroll. Ignored after a newer reset.
    private void prerolled(Run r, boolean ended) {
        // A preroll from before the latest reset is not reported, so its token cannot end a newer
        // seek.
        if (r.seen != generation) return;
        IntConsumer listener = prerollListener;
        // The token goes to the listener only when the holder says this call ended the preroll.
        if (frames.endPreroll(ended) && listener != null) listener.accept(r.token);
    }

    /// Sleeps until woken: briefly while playing, longer while paused work may still produce
    /// output, and otherwise until a wake.
    private void idle(Run r) {
        // A wake since the pass began skips the park entirely.
        if (poked) return;
        if (playing) {
            // Playing needs regular passes to collect and discard against the moving clock, so the
            // park is short.
            LockSupport.parkNanos(PLAYING_PARK_NANOS);
        } else if (r.cfg == null || r.settled) {
            /// No decoder, or nothing left to produce until the next wake.
            while (!poked && !closed) LockSupport.park(this);
        } else {
            /// Paused work that can still produce output is re-polled.
            LockSupport.parkNanos(PAUSED_PARK_NANOS);
        }
    }
}
