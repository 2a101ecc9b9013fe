/*
 * Serves a track from an add-on's shaped stream. Each copy run asks streamFor for an Opened
 * stream, which ensure or soundStream either reuses as the current one or replaces by opening a
 * fresh ShapedStream on the OPENS pool, reading it through the Reader and probing it for sound.
 * The current stream, the finished flag, the ticker and the standby are guarded by the object's
 * monitor, while the add-on's close and stop reports run on EXECUTOR. reportStart starts a
 * fixed-delay ticker whose progress reports go out through tell, and closeLater reports a stop
 * before each close. retake and streamFor drive a SoundCrossover that may swap the full stream for
 * one of the sound alone opened in the background, and ended decides whether a run that stopped
 * short is reopened from where it stopped.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.api.AudioOption;
import com.callaza.soundstage.api.ShapedRequest;
import com.callaza.soundstage.api.ShapedSource;
import com.callaza.soundstage.api.ShapedStream;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.core.LogText;
import com.callaza.soundstage.core.video.HlsReader;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.Passthrough;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.SoundCrossover;
import com.callaza.soundstage.core.video.WebMediaFetch;
import com.callaza.soundstage.core.video.WebMediaLoader;
import com.callaza.soundstage.core.video.backend.Plan;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armaweave.embed.ResourceRequest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies of an add-on's shaped stream, read through the library's HLS reader,
 * with playback reports to the add-on and a crossover to a stream of the
 * sound alone while the picture is given up.
 */
final class ShapedCopies implements CopyRuns.Source {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** How long the source gets to open one shaped stream. */
    static final long OPEN_TIMEOUT_SECONDS = 15;
    /** Handed to the reader as its wait for sound. */
    static final long SOUND_WAIT_MILLIS = 30000L;
    /** The layout a stereo listener gets. */
    static final int STEREO = 2;
    /** The layout a surround listener gets. */
    static final int SURROUND = 6;
    /**
     * The longest the playhead goes unreported while its paused state stands
     * still.
     */
    static final long PROGRESS_NANOS = 10_000_000_000L;
    /** How often the playhead is read. */
    static final long TICK_MILLIS = 1000;
    /**
     * One daemon thread runs the progress ticker of every instance; each tick only reads the
     * playhead and hands any report on to EXECUTOR.
     */
    private static final ScheduledExecutorService REPORTS =
            Executors.newSingleThreadScheduledExecutor(DaemonThreads.factory("Soundstage-Shaped-Report"));
    /**
     * Shared by all instances for add-on callbacks: two threads and at most 256 queued jobs. Once
     * both are busy and the queue is full, execute and submit throw RejectedExecutionException,
     * which tell and closeQuietly catch.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(256), DaemonThreads.factory("Soundstage-Shaped"));

    static {
        // Lets both core threads end after 30 idle seconds, so the pool holds no threads while
        // nothing is reported or closed.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    // A pool for opens: overflow is turned away, not queued.
    private static final ThreadPoolExecutor OPENS = new ThreadPoolExecutor(0, 8, 60,
            TimeUnit.SECONDS, new SynchronousQueue<>(), DaemonThreads.factory("Soundstage-Shaped-Open"));
    // Opens the standby streams of the sound alone.
    private static final ExecutorService STANDBY =
            Executors.newCachedThreadPool(DaemonThreads.factory("Soundstage-Shaped-Sound"));
    /**
     * The default reader, taken by the six-argument constructor: the address picks a web source,
     * the headers go into a video resource request, and HlsReader.open reads it at the height cap
     * and start, waiting up to SOUND_WAIT_MILLIS for sound. The describes argument is not used
     * here.
     */
    private static final Reader REAL = (url, headers, maxHeight, startMillis, describes) -> {
        // A fresh web source per open, built with an empty map; the stream's own headers go on the
        // request instead.
        WebMediaSourceManager web = AddonWebSources.forShapedStream(url, Map.of());
        ResourceRequest request = ResourceRequest.builder(url.toASCIIString(), ResourceRequest.Destination.VIDEO)
                .headers(headers).build();
        WebMediaLoader loader = new WebMediaLoader(web.transport(), web::ask, web.links());
        return HlsReader.open(loader, request, maxHeight, startMillis, SOUND_WAIT_MILLIS);
    };

    /** Where the playback head stands, and whether it is paused. */
    interface Playhead {
        /**
         * May be negative or unknown; the callers here clamp it with Math.max(0, ...) before
         * reporting or opening a standby.
         */
        long positionMillis();

        boolean paused();
    }

    /** What a shaped stream is opened for. */
    record Key(int maxHeight, int audioTrack, int maxChannels, int videoKbps, boolean sound) {
        ShapedRequest request() {
            // The fourth argument is always false here; a stream of the sound alone differs by
            // going through openSound instead.
            return new ShapedRequest(maxHeight, audioTrack, maxChannels, false, videoKbps);
        }
    }

    /** An opened stream: closed at most once. */
    static final class Opened {
        final Key key;
        final ShapedStream stream;
        final HlsReader library;
        final MediaProbe probe;
        /**
         * Set by the first closeLater; any later close of the same stream returns at once, so the
         * reader and the add-on's stream are each closed at most once.
         */
        final AtomicBoolean closed = new AtomicBoolean();
        /** Whether the add-on was told the stream started. */
        final AtomicBoolean started = new AtomicBoolean();
        // The time and paused state of the last progress report.
        volatile long reportedNanos;
        volatile boolean reportedPaused;

        Opened(Key key, ShapedStream stream, HlsReader library) {
            this.key = key;
            this.stream = stream;
            this.library = library;
            // Probed once at construction; start and hasSurroundTrack read this value rather than
            // asking the reader again.
            this.probe = library.probe();
        }
    }

    /** Opens the reader over a shaped stream's address. */
    interface Reader {
        /**
         * startMillis may be negative when prepare had no playhead.
         */
        HlsReader open(URI url, Map<String, String> headers, int maxHeight, long startMillis,
                String describes) throws IOException, InterruptedException;
    }

    private final ShapedSource source;
    private final String identifier;
    private final String describes;
    /** The track's own length; 0 or less when unknown. */
    private final long lengthMillis;
    /** The track's audio options, asked for the chosen layout. */
    private final List<AudioOption> audioTracks;
    /**
     * Read afresh for each key, so a change of chosen audio track shows up in the next key and
     * forces a fresh open; a negative value means no choice.
     */
    private final IntSupplier audioTrack;
    private final Reader reader;
    /**
     * Null until playhead() is called; meanwhile ticks report nothing and stop reports and standby
     * opens take position 0.
     */
    private volatile Playhead playhead;
    /**
     * Starts as a no-op so use can always call it; onOpen replaces it.
     */
    private volatile Consumer<HlsReader> opened = stream -> {};
    /**
     * Guarded by this; set once by reportStart and cancelled only by finish.
     */
    private ScheduledFuture<?> ticking;

    /**
     * The stream runs read from; guarded by this, installed only in use and cleared by dropCurrent
     * and finish.
     */
    private Opened current;
    /**
     * Once set by finish, nothing more is installed: ensure and soundStream throw, and use closes
     * whatever arrives.
     */
    private boolean finished;
    // The probe of the last full stream opened.
    private volatile MediaProbe lastProbe;
    /** Decides when the sound moves to a stream of its own while the picture is given up. */
    private final SoundCrossover crossover = new SoundCrossover();
    /** The stream of the sound alone opening in the background, if any. */
    private CompletableFuture<Opened> standby;
    /** The runs copying this source. */
    volatile CopyRuns runs;
    /**
     * A stream that stops short is reopened at most this many times in a row; ended resets the
     * count after a run of REOPEN_RESET_MILLIS or more.
     */
    static final int MAX_REOPENS = 2;
    /**
     * Multiplied by the reopen count: 500 ms before the first reopen, 1000 ms before the second.
     */
    static final long REOPEN_BACKOFF_MILLIS = 500L;
    static final long REOPEN_RESET_MILLIS = 30000L;
    /**
     * Reopens since the last reset; read and written only by ended, outside the lock.
     */
    private int reopened;

    ShapedCopies(ShapedSource source, String identifier, String describes, long lengthMillis,
                 List<AudioOption> audioTracks, IntSupplier audioTrack) {
        this(source, identifier, describes, lengthMillis, audioTracks, audioTrack, REAL);
    }

    ShapedCopies(ShapedSource source, String identifier, String describes, long lengthMillis,
                 List<AudioOption> audioTracks, IntSupplier audioTrack, Reader reader) {
        this.source = source;
        this.identifier = identifier;
        this.describes = describes;
        this.lengthMillis = lengthMillis;
        // A null list is taken as empty, so chosenChannels can loop without a check.
        this.audioTracks = audioTracks == null ? List.of() : audioTracks;
        this.audioTrack = audioTrack;
        this.reader = reader;
    }

    /** Opens the full stream ahead of the first copy, at the playhead. */
    void prepare(int maxHeight, boolean surround) throws IOException, InterruptedException {
        // Read once so the null check and the position come from the same playhead; with none the
        // open starts at -1.
        Playhead head = playhead;
        ensure(key(maxHeight, surround), head == null ? -1 : head.positionMillis());
    }

    /** Whether the current stream was opened for another audio track. */
    boolean differs(int audio) {
        synchronized (this) {
            // With no stream open the answer is false.
            return current != null && current.key.audioTrack() != audio;
        }
    }

    /**
     * How a copy asking to take its picture again does so, as the crossover
     * decides; the standby of the sound alone opens or drops with it.
     */
    VideoCapableTrack.PictureRetake retake(VideoCapableTrack.PictureRetake asked, boolean pictureGivenUpForGood) {
        // One timestamp serves every crossover call here, so they agree on the time.
        long now = System.nanoTime();
        boolean retaking = asked != VideoCapableTrack.PictureRetake.NONE;
        Playhead head = playhead;
        // A missing or negative position opens the standby from 0.
        long at = head == null ? 0 : Math.max(0, head.positionMillis());
        // The standby opens only when a retake is asked, the picture is given up for good, and the
        // crossover accepts the give-up at this time and position.
        if (retaking && pictureGivenUpForGood && crossover.pictureGivenUp(now, at)) openStandby(at);
        SoundCrossover.Retake decided = crossover.retake(retaking, now);
        // Once the crossover has refused, any standby is closed when its open lands.
        if (crossover.state() == SoundCrossover.State.REFUSED) dropStandby();
        // HOLD asks for no retake; NOW retakes as asked, or by seeking when nothing was asked;
        // AS_ASKED passes the request through unchanged.
        return switch (decided) {
            case HOLD -> VideoCapableTrack.PictureRetake.NONE;
            case NOW -> retaking ? asked : VideoCapableTrack.PictureRetake.SEEK;
            case AS_ASKED -> asked;
        };
    }

    /**
     * Opens the stream of the sound alone in the background at the given
     * position; a finished track opens none.
     */
    private void openStandby(long atMillis) {
        Opened full;
        synchronized (this) {
            // Only the read of the full stream happens under the monitor; the open itself runs
            // outside it.
            full = finished ? null : current;
        }
        // The sound key takes the full stream's channel layout, so a surround track stays
        // surround.
        Key key = full != null ? soundKey(full.key.maxChannels()) : null;
        if (key == null) {
            // Nothing to cross over to.
            crossover.opened(false);
            return;
        }
        CompletableFuture<Opened> opening;
        synchronized (this) {
            // The future is created and stored under the same lock, so dropStandby and soundStream
            // always see it once it exists.
            opening = CompletableFuture.supplyAsync(() -> {
                try {
                    return open(key, atMillis);
                } catch (IOException e) {
                    // Checked failures are wrapped so the future completes exceptionally; the log
                    // below and soundStream look past the wrapper.
                    throw new CompletionException(e);
                } catch (InterruptedException e) {
                    // Restores the STANDBY thread's interrupt flag before failing the future.
                    Thread.currentThread().interrupt();
                    throw new CompletionException(e);
                }
            }, STANDBY);
            standby = opening;
        }
        // The crossover hears of every outcome, failed or not.
        opening.whenComplete((stream, failure) -> {
            // A CompletionException is unwrapped for the log so the add-on's own failure shows.
            if (failure != null)
                LOGGER.info("Soundstage: {} keeps its full stream without its picture; no stream of its sound alone: {}",
                        describes, scrubbed(failure instanceof CompletionException ? failure.getCause() : failure));
            // stream is null whenever the open failed, so the crossover then hears false.
            crossover.opened(stream != null);
        });
    }

    /**
     * Closes a standby nobody will take, once its open lands.
     */
    private void dropStandby() {
        CompletableFuture<Opened> dropped;
        synchronized (this) {
            // Taken and cleared under the lock, so only one caller gets each standby; soundStream
            // takes it the same way.
            dropped = standby;
            standby = null;
        }
        // thenAccept runs only on success, so a failed open leaves nothing to close; if the open
        // already landed, the close happens at once on this thread.
        if (dropped != null) dropped.thenAccept(this::closeLater);
    }

    /** The key of the stream of the sound alone. */
    private Key soundKey(int maxChannels) {
        // Height and bitrate 0 with sound true; the audio track is read now, so a key built before
        // a track change will not equal one built after.
        return new Key(0, audioTrack.getAsInt(), maxChannels, 0, true);
    }

    /**
     * Closes the current shaped stream, returning the close's future.
     */
    private Future<?> dropCurrent() {
        Opened last;
        synchronized (this) {
            // Cleared under the lock so no other caller picks up the old stream; closeLater's flag
            // stops a second close anyway.
            last = current;
            current = null;
        }
        // Null when there was no current stream or it was already closed.
        return closeLater(last);
    }

    /**
     * Waits for a {@link #dropCurrent()} close to have happened, bounded like
     * an open.
     */
    private void awaitClosed(Future<?> closing) throws InterruptedException {
        // Null means nothing was handed to EXECUTOR, so there is nothing to wait for.
        if (closing == null) return;
        try {
            // Waits at most OPEN_TIMEOUT_SECONDS; after a timeout or a failed close the next open
            // goes ahead anyway, and only InterruptedException leaves.
            closing.get(OPEN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException | java.util.concurrent.TimeoutException e) {
            LOGGER.debug("Soundstage: {}'s last shaped stream had not closed before the next was asked for",
                    describes);
        }
    }

    /** Closes the current shaped stream (if asked before it opened, the open
     * closes itself on arrival). */
    void finish() {
        Opened last;
        ScheduledFuture<?> tick;
        synchronized (this) {
            // Set under the same lock that clears current, so an open landing later finds finished
            // in use and closes itself.
            finished = true;
            last = current;
            current = null;
            tick = ticking;
            ticking = null;
        }
        // Cancelled without interrupting a tick already running; that tick finds current null and
        // returns.
        if (tick != null) tick.cancel(false);
        closeLater(last);
        dropStandby();
    }

    /** Called with the reader of each full stream put to use. */
    void onOpen(Consumer<HlsReader> opened) {
        // The field is volatile, so the next use sees the new consumer without a lock.
        this.opened = opened;
    }

    /** The playhead the add-on's playback reports read. */
    void playhead(Playhead playhead) {
        this.playhead = playhead;
    }

    /**
     * Tells the add-on once that the current stream started, and starts the
     * progress ticker.
     */
    void reportStart(long startMillis) {
        Opened opened;
        synchronized (this) {
            opened = current;
            // A finished or not yet opened track reports nothing and starts no ticker.
            if (opened == null || finished) return;
            // The ticker starts once per instance and keeps running across stream swaps, reading
            // whichever stream is current; its first run comes TICK_MILLIS after this.
            if (ticking == null) ticking = REPORTS.scheduleWithFixedDelay(
                    () -> reportTick(System.nanoTime()), TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
        }
        // Only the first call per stream reports; a later run reusing the same Opened returns
        // here, while a fresh stream is announced again.
        if (!opened.started.compareAndSet(false, true)) return;
        // Sets reportTick's baseline: the next progress report comes after PROGRESS_NANOS or on a
        // change of paused state.
        opened.reportedNanos = System.nanoTime();
        opened.reportedPaused = false;
        // A negative start is reported as 0.
        tell(() -> source.started(opened.stream, Math.max(0, startMillis)));
    }

    /** One tick of the playhead: reported when its paused state changed or
     * the last report is old enough. */
    void reportTick(long nowNanos) {
        Opened opened;
        synchronized (this) {
            opened = current;
        }
        Playhead head = playhead;
        // Nothing is reported before the stream was announced or after it was closed, so progress
        // never follows a stop report.
        if (opened == null || head == null || !opened.started.get() || opened.closed.get()) return;
        boolean paused = head.paused();
        // Example: last report at 0 s unpaused and the player still unpaused, so ticks near 1 s to
        // 9 s send nothing and the first tick at 10 s or later reports; a pause seen at 3 s
        // reports at once.
        if (paused == opened.reportedPaused && nowNanos - opened.reportedNanos < PROGRESS_NANOS) return;
        // The state is recorded before the report is queued, so a dropped or failed report is not
        // retried.
        opened.reportedPaused = paused;
        opened.reportedNanos = nowNanos;
        long positionMillis = Math.max(0, head.positionMillis());
        tell(() -> source.progress(opened.stream, positionMillis, paused));
    }

    /**
     * Runs a provider callback on the shaped executor, so a slow add-on cannot
     * hold one of the engine's threads, and swallows its failures.
     */
    private void tell(Runnable call) {
        try {
            // Only unchecked failures and linkage errors from the callback are caught and logged.
            EXECUTOR.execute(() -> {
                try {
                    call.run();
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.debug("Soundstage: the add-on could not take a playback report for {}: {}",
                            describes, scrubbed(e));
                }
            });
        } catch (RuntimeException already) {
            // The executor turned the report away: it is dropped.
            LOGGER.debug("Soundstage: a playback report for {} was dropped: {}", describes, already.toString());
        }
    }

    private Key key(int maxHeight, boolean surround) {
        // A height below 1 is raised to 1 and the bitrate follows the raised height, so a request
        // for 0 gives the same key as one for 1.
        int height = Math.max(1, maxHeight);
        return new Key(height, audioTrack.getAsInt(), channels(surround), PictureSize.bitrateKbps(height), false);
    }

    /**
     * Surround only when asked for and the chosen track has more than two
     * channels.
     */
    private int channels(boolean surround) {
        // Example: surround asked with the chosen track at 6 channels gives 6; at 2 channels, or
        // with the count unknown (0), gives 2.
        return surround && chosenChannels() > STEREO ? SURROUND : STEREO;
    }

    /**
     * The chosen track's channel count; with no choice (a negative index) the
     * default track's, else the first's; 0 when unknown.
     */
    private int chosenChannels() {
        // Read once, so every option is compared against one value.
        int index = audioTrack.getAsInt();
        AudioOption fallback = null;
        for (AudioOption option : audioTracks) {
            if (option == null) continue;
            // A matching index wins at once, before any fallback is considered.
            if (option.index() == index) return option.channels();
            // The first option stands in until a default turns up.
            if (fallback == null || option.isDefault()) fallback = option;
        }
        // A non-negative index matching no option gives 0, so channels falls back to stereo; with
        // several default options the last one wins.
        return index < 0 && fallback != null ? fallback.channels() : 0;
    }

    /**
     * The shaped stream one run moves over: the stream of the sound alone
     * while the crossover runs on sound and no picture is asked, the full
     * stream otherwise.
     */
    Opened streamFor(long startMillis, int height, boolean surround, boolean picture)
            throws IOException, InterruptedException {
        // Tried only when no picture is wanted and the crossover runs on sound; a null answer
        // falls through to the full stream.
        if (!picture && crossover.soundRun()) {
            Opened sound = soundStream(startMillis, soundKey(channels(surround)));
            if (sound != null) return sound;
        }
        // A picture asked for from any crossover state but FULL sends the crossover back and
        // closes any standby before the full stream is ensured.
        if (picture && crossover.state() != SoundCrossover.State.FULL) {
            crossover.pictureBack();
            dropStandby();
        }
        // A full key never equals a sound key, so coming back from the sound stream closes it and
        // opens the full one.
        return ensure(key(height, surround), startMillis);
    }

    /**
     * The stream of the sound alone: the current one, the standby, or a fresh
     * open; {@code null} when the crossover does not take it.
     */
    private Opened soundStream(long startMillis, Key key) throws IOException, InterruptedException {
        CompletableFuture<Opened> waiting;
        synchronized (this) {
            // Checked before the standby is taken, so a finished track leaves its standby for
            // finish's dropStandby.
            if (finished) throw new IOException("the track has ended");
            // A current sound stream with the same key is reused, and any standby stays where it
            // is.
            if (current != null && current.key.equals(key)) return current;
            waiting = standby;
            standby = null;
        }
        Opened ready = null;
        if (waiting != null) {
            try {
                // Waits up to 45 seconds (OPEN_TIMEOUT_SECONDS plus 30); a failed or late standby
                // leaves ready null, so the crossover hears false.
                ready = waiting.get(OPEN_TIMEOUT_SECONDS + 30, TimeUnit.SECONDS);
            } catch (ExecutionException | TimeoutException e) {
                // A standby that lands late is closed.
                waiting.thenAccept(this::closeLater);
            } catch (InterruptedException e) {
                // An interrupted wait leaves the open running, so its stream is closed once it
                // lands.
                waiting.thenAccept(this::closeLater);
                throw e;
            }
            // A standby opened for another layout or audio track, say stereo when surround is now
            // wanted, is closed rather than used.
            if (ready != null && !ready.key.equals(key)) {
                closeLater(ready);
                ready = null;
            }
        } else {
            // The old stream closes before the new one opens.
            awaitClosed(dropCurrent());
            try {
                // Only an IOException is logged and absorbed here; an interrupt still leaves the
                // method.
                ready = open(key, startMillis);
            } catch (IOException e) {
                LOGGER.info("Soundstage: {} opens its full stream again; no stream of its sound alone: {}",
                        describes, scrubbed(e));
            }
        }
        // The crossover hears whether a sound stream arrived; if it declines, that stream is
        // closed (closeLater ignores null) and the caller falls back to the full stream.
        if (!crossover.took(ready != null)) {
            closeLater(ready);
            return null;
        }
        return use(ready);
    }

    /**
     * Installs a freshly opened stream as the current one, closing whatever
     * it replaced; a track finished in the meantime owns nothing.
     */
    private Opened use(Opened fresh) throws IOException {
        Opened old;
        synchronized (this) {
            // Checked under the lock that installs, so either finish sees the fresh stream as
            // current and closes it, or it is closed here.
            if (finished) {
                closeLater(fresh);
                throw new IOException("the track has ended");
            }
            old = current;
            current = fresh;
        }
        // The replaced stream closes outside the lock; it is usually null after ensure's
        // dropCurrent, but is closed if another call installed one meanwhile.
        closeLater(old);
        // Only full streams are announced.
        if (!fresh.key.sound()) opened.accept(fresh.library);
        return fresh;
    }

    /** The stream for {@code key}: the current one, or a fresh open once the
     * current one has closed. */
    private Opened ensure(Key key, long startMillis) throws IOException, InterruptedException {
        synchronized (this) {
            // A finished track refuses new streams with an IOException, which start passes on.
            if (finished) throw new IOException("the track has ended");
            // Reuse needs only an equal key; startMillis is not compared, so a reused stream
            // carries on from wherever it stands.
            if (current != null && current.key.equals(key)) return current;
        }
        // The old stream's close is waited for before the next open.
        awaitClosed(dropCurrent());
        // The open runs outside the lock, so two callers may each open; use installs both in turn
        // and the later one closes the earlier.
        Opened fresh = open(key, startMillis);
        return use(fresh);
    }

    /** A fresh stream from the source, probed - or turned away. */
    private Opened open(Key key, long startMillis) throws IOException, InterruptedException {
        CompletableFuture<ShapedStream> opening;
        // Opens are bounded: overflow is turned away at once.
        try {
            // Runs on OPENS, which has no queue: with eight opens already running, supplyAsync
            // throws RejectedExecutionException at once.
            opening = CompletableFuture.supplyAsync(() -> {
                try {
                    // The stream of the sound alone opens through openSound.
                    return key.sound() ? source.openSound(key.request()) : source.open(key.request());
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    // Checked failures are wrapped, so the cause that get reports is an
                    // IllegalStateException around them.
                    throw new IllegalStateException(e);
                }
            }, OPENS);
        } catch (RejectedExecutionException shed) {
            throw new IOException("the add-on has several shaped streams still opening");
        }
        ShapedStream stream;
        try {
            // The caller waits at most OPEN_TIMEOUT_SECONDS; the open itself is not cancelled and
            // keeps its OPENS thread until it returns.
            stream = opening.get(OPEN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new IOException("the add-on could not open a shaped stream: " + scrubbed(e.getCause()));
        } catch (java.util.concurrent.TimeoutException e) {
            // A stream that lands behind the timeout is closed.
            opening.thenAccept(late -> { if (late != null) closeQuietly(late); });
            throw new IOException("the add-on took longer than " + OPEN_TIMEOUT_SECONDS + "s to open a shaped stream");
        } catch (InterruptedException e) {
            // An interrupted wait also leaves the open running, so its stream is closed once it
            // lands.
            opening.thenAccept(late -> { if (late != null) closeQuietly(late); });
            throw e;
        }
        // A null stream from the source counts as a failed open.
        if (stream == null) throw new IOException("the add-on opened no shaped stream");
        // Only a fetchable address goes to the reader; anything else closes the add-on's stream
        // before failing.
        URI url = acceptable(stream.url());
        if (url == null) {
            closeQuietly(stream);
            throw new IOException("the shaped stream's address is not http or https");
        }
        HlsReader library;
        try {
            // Headers go through AddonWebSources.clean first; a negative startMillis from prepare
            // reaches the reader as given.
            library = reader.open(url, AddonWebSources.clean(stream.headers()), key.maxHeight(), startMillis, describes);
        } catch (IOException | RuntimeException e) {
            closeQuietly(stream);
            // A stop or skip interrupts the track's thread mid-read: that is
            // a cancellation, not an unplayable address.
            if (Thread.currentThread().isInterrupted()) throw interruptedBy(e);
            throw new IOException("the shaped stream could not be read: " + scrubbed(e));
        } catch (InterruptedException e) {
            closeQuietly(stream);
            throw e;
        }
        MediaProbe probe = library.probe();
        // A stream without sound is refused: the reader closes first, then the add-on's stream is
        // closed on EXECUTOR.
        if (!probe.hasAudio()) {
            library.close();
            closeQuietly(stream);
            throw new IOException("the shaped stream has no sound");
        }
        // Only full streams set the probe the copier plans by.
        if (key.sound()) LOGGER.info("Soundstage: {} opened a stream of its sound alone from {} ms; "
                + "its sound moves there.", describes, Math.max(0, startMillis));
        else {
            // Set before the Opened is installed, so even a stream that use then refuses leaves
            // its probe here.
            lastProbe = probe;
            LOGGER.info("Soundstage: {} opened a stream shaped by its library at {}x{} from {}.",
                    describes, probe.hasVideo() ? probe.pictureWidth() : 0,
                    probe.hasVideo() ? probe.videoHeight() : 0, url.getHost());
        }
        return new Opened(key, stream, library);
    }

    /** The stream's address when it parses and is fetchable;
     * {@code null} otherwise. */
    static URI acceptable(String raw) {
        // A null, unparsable or unfetchable address gives null.
        if (raw == null) return null;
        try {
            URI url = new URI(raw);
            return WebMediaFetch.isFetchable(url) ? url : null;
        } catch (URISyntaxException shapeless) {
            return null;
        }
    }

    /**
     * Closes a stream's reader at once and the add-on's stream on the
     * executor, never twice; a stream reported started is reported stopped
     * at the playhead first.
     */
    private Future<?> closeLater(Opened opened) {
        // The compareAndSet makes the close happen once however many callers reach it.
        if (opened == null || !opened.closed.compareAndSet(false, true)) return null;
        // The reader closes on the caller's thread; only the add-on's calls go to EXECUTOR.
        opened.library.close();
        boolean reported = opened.started.get();
        Playhead head = playhead;
        // Example: a stream announced started with the playhead at -5 reports a stop at 0; a
        // stream never announced passes -1, which skips the stop report.
        long endedMillis = reported ? Math.max(0, head == null ? 0 : head.positionMillis()) : -1;
        return closeQuietly(opened.stream, endedMillis);
    }

    private void closeQuietly(ShapedStream stream) {
        // -1 skips the stop report.
        closeQuietly(stream, -1);
    }

    /**
     * Closes the add-on's stream, reporting where it stopped first when
     * {@code endedMillis} is not negative, and swallows every failure. The
     * two calls are one job, so the stream is still closed when the report
     * fails.
     */
    private Future<?> closeQuietly(ShapedStream stream, long endedMillis) {
        try {
            return EXECUTOR.submit(() -> {
                // The stop report comes before the close and its failure is only logged, so the
                // close still runs.
                if (endedMillis >= 0) try {
                    source.stopped(stream, endedMillis);
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.debug("Soundstage: the add-on could not take a playback report for {}: {}",
                            describes, scrubbed(e));
                }
                try {
                    source.close(stream);
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.warn("Soundstage: the add-on could not close a shaped stream of {}: {}",
                            describes, scrubbed(e));
                }
            });
        } catch (RejectedExecutionException whichClosed) {
            // The executor turned the close away: the stream closes here.
            try {
                // When EXECUTOR is full the close runs here with no stop report; the null returned
                // tells awaitClosed there is nothing to wait for.
                source.close(stream);
            } catch (RuntimeException | LinkageError failed) {
                LOGGER.warn("Soundstage: a shaped stream of {} could not be closed: {}", describes, scrubbed(failed));
            }
            return null;
        }
    }

    /** An opening cut short by the track's own interruption, carrying its
     * reason. */
    private static InterruptedException interruptedBy(Exception reported) {
        // The message is fixed; the reader's failure rides along as the cause.
        InterruptedException interrupted = new InterruptedException("a stop or skip ended the opening");
        interrupted.initCause(reported);
        return interrupted;
    }

    /** A failure's type and message, with whatever address it carries cut out. */
    static String scrubbed(Throwable failure) {
        if (failure == null) return "an unknown failure";
        String text = failure.getClass().getSimpleName()
                + (failure.getMessage() == null ? "" : ": " + failure.getMessage());
        // Builds the class's simple name, plus ": " and the message when there is one, then strips
        // any addresses from the whole text.
        return LogText.withoutUrls(text);
    }

    /**
     * A run over the shaped stream; a copied picture goes through the copier
     * unless the runs pass it through.
     */
    @Override
    public CopyRun start(long startMillis, CopyRuns.Sizing sizing, boolean surround, boolean picture)
            throws Exception {
        // May reuse, replace or swap to the sound stream; throws when the track has finished.
        Opened opened = streamFor(startMillis, sizing.formatHeight(), surround, picture);
        // Reported once the stream is in place, so reportStart finds it as current; it announces
        // only the first run on each stream.
        reportStart(startMillis);
        MediaProbe probe = opened.probe;
        // A picture is copied only when asked for and the probe finds video, so a run on the sound
        // stream goes without picture.
        boolean withPicture = picture && probe.hasVideo();
        // The run feeds from the Opened's reader, which is closed only through closeLater.
        CopyRun run = new ModuleRun((from, stopped) -> opened.library.feed(withPicture, from, stopped), describes);
        CopyRuns playing = runs;
        // Passing through: only the picture's size is told.
        if (withPicture && playing != null && playing.runPassesThrough()) {
            playing.tellPassingThrough(probe.pictureWidth(), probe.videoHeight());
            return run;
        }
        // The copy size exists only with a picture; without a picture or without runs the bare run
        // is returned.
        PictureSize.Copy size = withPicture
                ? sizing.copy(probe.pictureWidth(), probe.videoHeight()) : null;
        return withPicture && playing != null ? playing.copying(this, run, size) : run;
    }

    @Override
    public Passthrough.Decision passthrough() {
        CopyRuns playing = runs;
        MediaProbe probe = lastProbe;
        // Gives null when no runs are set, no sink is offered, or no full stream has been probed
        // yet.
        VideoSink sink = playing == null ? null : playing.videoSink();
        return sink == null || probe == null ? null : sink.passthrough(probe);
    }

    /**
     * Whether the track has surround sound: a current surround stream's probe
     * answers; otherwise a chosen track of more than two channels, or the
     * last probe.
     */
    @Override
    public boolean hasSurroundTrack() {
        // A current surround stream's own probe answers first, even when it finds no surround
        // sound.
        MediaProbe probe = lastProbe;
        synchronized (this) {
            if (current != null && current.key.maxChannels() == SURROUND)
                return current.probe.surroundSound().isPresent();
        }
        // Example: a chosen 6-channel track answers true before any stream is open.
        if (chosenChannels() > STEREO) return true;
        return probe != null && probe.surroundSound().isPresent();
    }

    @Override
    public boolean pictureOptional() {
        return true;
    }

    @Override
    public boolean fromProvider() {
        return true;
    }

    /** The picture lines of the last probe, 0 without a picture. */
    @Override
    public int pictureLines() {
        MediaProbe probe = lastProbe;
        return probe != null && probe.hasVideo() ? probe.videoHeight() : 0;
    }

    @Override
    public Plan.Source planSource() {
        // lastProbe is still null here until the first full stream opens.
        return Plan.Source.of(lastProbe, false);
    }

    /** Taken to have video until a probe says otherwise. */
    @Override
    public boolean hasVideo() {
        MediaProbe probe = lastProbe;
        // Before the first probe this answers true.
        return probe == null || probe.hasVideo();
    }

    /** The copy size for the probed picture, or for an unknown one. */
    @Override
    public PictureSize.Copy fullSize(PictureSize.Target target, int capHeight) {
        MediaProbe probe = lastProbe;
        if (probe != null && probe.hasVideo())
            return target.copy(probe.pictureWidth(), probe.videoHeight(), capHeight);
        // 0 by 0 asks the target for a copy of an unknown picture under the cap.
        return target.copy(0, 0, capHeight);
    }

    /** The probed frame rate, 0 when unknown. */
    @Override
    public double statedFrameRate() {
        MediaProbe probe = lastProbe;
        // A zero or negative rate gives 0.
        if (probe != null && probe.videoFrameRate() > 0) return probe.videoFrameRate();
        return 0;
    }

    /** Ends the track, reopens the stream where it stopped short, or fails
     * once the reopens are spent. */
    @Override
    public CopyRuns.Next ended(CopyRuns.RunEnd end) throws IOException, InterruptedException {
        // An unknown length counts as endless, so stopsShort judges against Long.MAX_VALUE.
        long length = lengthMillis > 0 ? lengthMillis : Long.MAX_VALUE;
        // Exit codes 0 and -1 both count as clean.
        boolean failed = end.exit() != 0 && end.exit() != -1;
        if (end.producedSound()) {
            // A run whose sound reached the end, as stopsShort judges it, ends the track, with a
            // warning when its exit failed.
            if (!CopyRuns.stopsShort(length, end.soundEndMillis())) {
                if (failed)
                    LOGGER.warn("Soundstage: the shaped stream of {} ended with a failure.", describes);
                return CopyRuns.Next.END;
            }
            // A long enough run counts the reopens afresh.
            if (end.soundEndMillis() - end.startMillis() >= REOPEN_RESET_MILLIS) reopened = 0;
            // Example: short stops in a row reopen twice, waiting 500 then 1000 ms; a third short
            // stop throws below.
            if (reopened < MAX_REOPENS) {
                reopened++;
                LOGGER.info("Soundstage: {}'s shaped stream stopped at {} ms of {} (exit {}); a fresh one is opened from there.",
                        describes, end.soundEndMillis(), length, end.exit());
                // The stopped stream is closed and waited for, so the next ensure finds no current
                // stream and opens a fresh one.
                awaitClosed(dropCurrent());
                // Backs off longer with each reopen.
                Thread.sleep(REOPEN_BACKOFF_MILLIS * reopened);
                return CopyRuns.Next.CONTINUE;
            }
            // Reached on a short stop with both reopens spent.
            throw new IOException("its shaped stream stopped at " + end.soundEndMillis()
                    + " ms of " + length + " (exit " + end.exit() + ")");
        }
        // A run that produced no sound ends the track quietly only with a clean exit and a start
        // not short of the end; otherwise it fails.
        if (failed || CopyRuns.stopsShort(length, end.startMillis()))
            throw new IOException("a copy of its shaped stream from " + end.startMillis()
                    + " ms played nothing (exit " + end.exit() + ")");
        return CopyRuns.Next.END;
    }
}
