/*
 * Opens an HLS stream through a demuxer, picks and pins one variant, waits a bounded time for
 * sound, and then serves probe data, media feeds and subtitle cues from it. A shared clock starts
 * at the requested position and drives both the demuxer's reading and the feeds built over it.
 * Subtitle tracks are loaded on demand and counted per rendition, so several readers can share one
 * track and the last one to stop unloads it. Closing stops the text reading loops and the demuxer.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.media.container.Demuxer;
import dev.calbevel.armaweave.media.container.MediaInfo;
import dev.calbevel.armaweave.media.container.MediaTrack;
import dev.calbevel.armaweave.media.hls.HlsDemuxer;
import dev.calbevel.armaweave.media.hls.HlsOptions;
import dev.calbevel.armaweave.media.hls.HlsRendition;
import dev.calbevel.armaweave.media.hls.HlsVariant;
import dev.calbevel.armaweave.webvtt.Cue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

public final class HlsReader implements AutoCloseable {

    /**
     * Cue lists are handed to the player at most once per this interval, which is one second.
     */
    static final long TEXT_PUBLISH_NANOS = 1_000_000_000L;
    /**
     * Pause between polls of a text rendition for new cues.
     */
    private static final long TEXT_WAIT_MILLIS = 250;

    private final Demuxer demuxer;
    /**
     * Number of active readText loops per text rendition; it is only changed inside the
     * synchronized turnText.
     */
    private final Map<HlsRendition, Integer> reading = new HashMap<>();
    /**
     * Volatile so that text loops on other threads see close promptly and stop polling.
     */
    private volatile boolean closed;
    private final AtomicLong clock;
    private final MediaProbe probe;
    private final HlsVariant variant;
    /**
     * The sound wait ends once the demuxer has indexed 30 seconds past the start, even if no audio
     * has appeared.
     */
    static final long SOUND_HORIZON_NANOS = 30_000_000_000L;

    /**
     * Any start of zero or less, this value included, means reading from the stream's own start.
     */
    public static final long NO_START = -1;

    public HlsReader(Demuxer demuxer, AtomicLong clock, MediaProbe probe) {
        this(demuxer, clock, probe, null);
    }

    private HlsReader(Demuxer demuxer, AtomicLong clock, MediaProbe probe, HlsVariant variant) {
        this.demuxer = demuxer;
        this.clock = clock;
        this.probe = probe;
        this.variant = variant;
    }

    public static HlsReader open(ResourceLoader loader, ResourceRequest request, int maxHeight, long soundWaitMillis) throws IOException, InterruptedException {
        return open(loader, request, maxHeight, NO_START, soundWaitMillis);
    }

    public static HlsReader open(ResourceLoader loader, ResourceRequest request, int maxHeight, long startMillis,
                                 long soundWaitMillis) throws IOException, InterruptedException {
        // Uses chosen() to pick the tallest variant that is not above maxHeight.
        return open(loader, request, null, variants -> chosen(variants, maxHeight), maxHeight, startMillis, soundWaitMillis);
    }

    public static HlsReader open(ResourceLoader loader, ResourceRequest request, byte[] playlist,
                                 Function<List<HlsVariant>, HlsVariant> chooser, int capHeight, long soundWaitMillis) throws IOException, InterruptedException {
        return open(loader, request, playlist, chooser, capHeight, NO_START, soundWaitMillis);
    }

    /**
     * Opens an HLS reader.
     * @param loader the loader
     * @param request the request
     * @param playlist the playlist to provide, or {@code null} to fetch it
     * @param chooser the chooser function for quality
     * @param capHeight the maximum height to allow
     * @param startMillis the start position in milliseconds, or {@link #NO_START} for none
     * @param  soundWaitMillis the max time to wait for sound to be available
     * @throws IOException if an exception occurs reading data
     * @throws InterruptedException if the thread is interrupted
     */
    public static HlsReader open(ResourceLoader loader, ResourceRequest request, byte[] playlist, Function<List<HlsVariant>, HlsVariant> chooser,
                                 int capHeight, long startMillis, long soundWaitMillis) throws IOException, InterruptedException {
        // A positive start becomes nanoseconds, so 1500 ms gives 1_500_000_000. Zero or NO_START
        // becomes Long.MIN_VALUE, which marks no start for both the demuxer and the sound wait
        // below.
        long startNanos = startMillis > 0 ? startMillis * 1_000_000L : Long.MIN_VALUE;
        // The shared clock begins at the start position, or at zero when no start is given.
        AtomicLong clock = new AtomicLong(Math.max(0, startMillis) * 1_000_000L);
        // A chooser that returns null falls back to the first variant. The width cap is the height
        // times 16/9 rounded up, so 480 gives (7680 + 8) / 9 = 854. A cap of zero or less passes
        // zero for both width and height.
        HlsOptions options =  HlsOptions.builder()
                .variantChooser(variants -> {
                    HlsVariant chosen = chooser.apply(variants);
                    return chosen != null ? chosen : variants.get(0);
                })
                .capToSize(capHeight > 0 ? (capHeight * 16 + 8) / 9 : 0, Math.max(0, capHeight)) // width of a 16:9 frame at the capped height, rounded
                .build();
        // decodes filters the codecs, and clock::get lets the demuxer follow the playback
        // position.
        HlsDemuxer demuxer = HlsDemuxer.open(loader, request, playlist, null, options, HlsReader::decodes,
                clock::get, startNanos);
        try {
            // The variant picked at open is pinned by its index, and the same variant is also
            // handed to the probe and to the reader.
            HlsVariant playing = demuxer.variant();
            if (playing != null)
                demuxer.pinVariant(playing.index());
            if (demuxer.live())
                demuxer.pace(true);
            // Without a requested start, the wait is measured from the demuxer's own start.
            awaitSound(demuxer, startNanos == Long.MIN_VALUE ? demuxer.startNanos() : startNanos, soundWaitMillis);
            return new HlsReader(demuxer, clock, probe(demuxer, playing), playing);
        } catch (RuntimeException | InterruptedException e) {
            // A runtime failure or an interrupt after the demuxer opened closes it before
            // rethrowing, so a half-opened stream is not left running.
            demuxer.close();
            throw e;
        }
    }

    /**
     * Opens the stream sound-only, with no size cap and no sound wait. It reports -1 for a live
     * stream, or the probed duration in milliseconds for an ended one, and the reader is always
     * closed.
     */
    public static long endedLengthMillis(ResourceLoader loader, ResourceRequest request)
            throws IOException, InterruptedException {
        try (HlsReader stream = open(loader, request, null, TwitchVariants::soundOnly, 0, NO_START, 0)) {
            return stream.live() ? -1 : stream.probe().durationMillis();
        }
    }

    /**
     * Picks the tallest variant whose height is at most maxHeight, preferring higher bandwidth at
     * equal height; when none fits, it picks the shortest. Variants with no known height are
     * ignored, so if none has a height the result is null. Heights 360, 720 and 1080 with
     * maxHeight 800 give the 720 one; with maxHeight 240 they give the 360 one.
     */
    static HlsVariant chosen(List<HlsVariant> variants, int maxHeight) {
        HlsVariant fits = null, shortest = null;
        for (HlsVariant v : variants) {
            if (v.height() <= 0)
                continue;
            if (shortest == null || v.height() < shortest.height())
                shortest = v;
            if (v.height() > maxHeight)
                continue;
            if (fits == null || v.height() > fits.height()
                    || v.height() == fits.height() && v.bandwidth() > fits.bandwidth())
                fits = v;
        }
        return fits != null ? fits : shortest;
    }

    /**
     * Accepts a codec when its lowercased string starts with one of the listed video or audio
     * prefixes; anything else is rejected.
     */
    static boolean decodes(String codec) {
        String c = codec.toLowerCase(Locale.ROOT);
        return c.startsWith("avc1") || c.startsWith("avc3") || c.startsWith("hvc1") || c.startsWith("hev1")
                || c.startsWith("av01") || c.startsWith("vp09")
                || c.startsWith("mp4a") || c.startsWith("ac-3") || c.startsWith("ec-3") || c.startsWith("opus");
    }

    /**
     * Blocks until audio is present, the stream is complete or has failed, the index reaches
     * SOUND_HORIZON_NANOS past fromNanos, or waitMillis runs out. The demuxer's grow callback
     * wakes the wait, and the conditions are checked again after each wake.
     */
    static void awaitSound(Demuxer demuxer, long fromNanos, long waitMillis) throws InterruptedException {
        Object grew = new Object();
        demuxer.onGrow(() -> { synchronized (grew) { grew.notifyAll(); } });
        try {
            // A waitMillis of zero makes the first pass return at once if nothing is ready yet.
            long until = System.nanoTime() + waitMillis * 1_000_000L;
            long horizon = fromNanos + SOUND_HORIZON_NANOS;
            synchronized (grew) {
                while (demuxer.audio == null && !demuxer.complete() && demuxer.failure() == null
                        && demuxer.indexedNanos() < horizon) {
                    long left = until - System.nanoTime();
                    if (left <= 0)
                        return;
                    // The wait is at least one millisecond, since wait(0) would block with no
                    // timeout.
                    grew.wait(Math.max(1, left / 1_000_000L));
                }
            }
        } finally {
            // The callback is cleared even on interrupt, so the demuxer no longer notifies this
            // lock.
            demuxer.onGrow(null);
        }
    }

    /**
     * The byte size is estimated as bandwidth in bytes per second times whole seconds, with a
     * minimum of one second. 800000 bit/s over 90 s gives 100000 * 90 = 9,000,000 bytes. Live
     * streams get a zero duration and so zero bytes.
     */
    static MediaProbe probe(Demuxer demuxer, HlsVariant variant) {
        long nanos = demuxer.live() ? 0 : demuxer.durationNanos();
        long bytes = variant != null && nanos > 0 ? variant.bandwidth() / 8L * Math.max(1, nanos / 1_000_000_000L) : 0;
        List<MediaTrack> tracks = List.copyOf(demuxer.tracks());
        return ModuleMedia.probe(MediaInfo.of("hls", nanos, tracks), bytes);
    }

    public MediaProbe probe() {
        return probe;
    }

    public HlsVariant variant() {
        return variant;
    }

    public boolean live() {
        return demuxer != null && demuxer.live();
    }

    /**
     * For the first start this is the demuxer's start; otherwise it is the later of the playback
     * clock and the earliest seekable point, in milliseconds.
     */
    public long liveStartMillis(boolean first) {
        long at = first ? demuxer.startNanos() : Math.max(clock.get(), demuxer.seekableStartNanos());
        return at / 1_000_000L;
    }

    public String failure() {
        return demuxer == null ? null : demuxer.failure();
    }

    public ModuleFeed feed(boolean picture, long startMillis, BooleanSupplier stopped) {
        return ModuleFeed.over(demuxer, clock, picture, startMillis, stopped);
    }

    public List<HlsRendition> textTracks() {
        return demuxer instanceof HlsDemuxer hls ? hls.textRenditions() : List.of();
    }

    /**
     * Reads subtitle cues from a text rendition.
     * @param index the index of the text track (see {@link #textTracks()})
     * @param wanted whether the track should be read
     * @param publish the cues to apply to the player
     * @throws InterruptedException if the thread is interrupted
     */
    public void readText(int index, BooleanSupplier wanted, Consumer<CueTrack> publish) throws InterruptedException {
        // Returns at once for a non-HLS demuxer, an index out of range, or a track that fails to
        // load.
        if (!(demuxer instanceof HlsDemuxer hls))
            return;
        List<HlsRendition> tracks = hls.textRenditions();
        if (index < 0 || index >= tracks.size())
            return;
        HlsRendition track = tracks.get(index);
        if (!turnText(hls, track, true))
            return;
        try {
            List<Cue> handed = null;
            // Set one interval in the past so the first cue list is published without waiting.
            long published = System.nanoTime() - TEXT_PUBLISH_NANOS;
            while (!closed && wanted.getAsBoolean()) {
                List<Cue> now = hls.cues(track);
                long at = System.nanoTime();
                // Cue lists are compared by identity, so a list is republished only when the
                // demuxer hands back a new list object. Even then, it is never republished sooner
                // than one second after the previous one.
                if (now != handed && at - published >= TEXT_PUBLISH_NANOS) {
                    handed = now;
                    published = at;
                    publish.accept(new CueTrack(cues(now)));
                }
                // Polling continues until the reader closes or wanted turns false, and it checks
                // again every 250 ms.
                Thread.sleep(TEXT_WAIT_MILLIS);
            }
        } finally {
            // Always drops this loop's claim on the track, even on interrupt.
            turnText(hls, track, false);
        }
    }

    public String textFailure(int index) {
        if (!(demuxer instanceof HlsDemuxer hls))
            return null;
        List<HlsRendition> tracks = hls.textRenditions();
        return index >= 0 && index < tracks.size() ? hls.textFailure(tracks.get(index)) : null;
    }

    /**
     * Counts readers per track. The first reader loads the track's text, and a failed load is not
     * counted. Stopping lowers the count, and the last reader unloads the track unless the reader
     * is closed. The result matters only when turning a track on.
     */
    private synchronized boolean turnText(HlsDemuxer hls, HlsRendition track, boolean on) {
        int readers = reading.getOrDefault(track, 0);
        if (on) {
            if (readers == 0 && !hls.loadText(track, true))
                return false;
            reading.put(track, readers + 1);
            return true;
        }
        if (readers > 1)
            reading.put(track, readers - 1);
        else {
            reading.remove(track);
            // Once closed, the track is not unloaded, because close takes down the whole demuxer.
            if (!closed)
                hls.loadText(track, false);
        }
        return false;
    }

    /**
     * Converts up to 10000 cues to SubtitleCue, multiplying start and end by 1000 and rounding, so
     * 1.2345 becomes 1235. Cues the parser rejects are skipped, and the rest are ordered by start.
     */
    static List<SubtitleCue> cues(List<Cue> from) {
        List<SubtitleCue> out = new ArrayList<>(Math.min(from.size(), CueParser.MAX_CUES));
        for (Cue cue : from) {
            if (out.size() >= CueParser.MAX_CUES)
                break;
            SubtitleCue made = CueParser.cue(
                    Math.round(cue.start() * 1000.0), Math.round(cue.end() * 1000.0), cue.text(), false);
            if (made != null)
                out.add(made);
        }
        out.sort(Comparator.comparingLong(SubtitleCue::startMs));
        return out;
    }

    @Override
    public void close() {
        // Set first so that running text loops stop and turnText skips unloading.
        closed = true;
        if (demuxer != null) demuxer.close();
    }

}
