/*
 * Drives playback by handing out compressed video access units and sound samples in time order,
 * with a blocking sound sink setting the pace. The factory methods choose a demuxer from a
 * source's leading bytes and build a feed over one combined file, a picture file plus a sound
 * file, a demuxer that is already open, or no source at all for pure silence. run seeks every
 * demuxer to the start place and waits for the first samples. It then serves whichever track is
 * due next and fills gaps in the sound with units of silence. Before each blocking sink call it
 * advances a shared AtomicLong clock, and it asks the demuxers to stay fed AHEAD_NANOS past that
 * clock.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.container.ByteSource;
import dev.calbevel.armaweave.media.container.ContainerReader;
import dev.calbevel.armaweave.media.container.Demuxer;
import dev.calbevel.armaweave.media.container.MediaTrack;
import dev.calbevel.armaweave.media.container.Mp4Demuxer;
import dev.calbevel.armaweave.media.container.Probe;
import dev.calbevel.armaweave.media.container.WebmDemuxer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Walks a picture and a sound stream together on one shared nanosecond
 * clock, handing video access units to a listener and sound samples to a
 * {@link Sound} sink that paces the walk.
 *
 * <p>Only compressed access units are demuxed; no video frame is decoded.
 */
public final class ModuleFeed implements AutoCloseable {

    /** The length of one drawn unit of silence. */
    static final int SILENCE_MILLIS = 20;
    /** A sound gap at least this long is a hole in the stream to close with silence. */
    static final long HOLE_NANOS = 100_000_000L;
    /**
     * While silence is already playing, any gap of at least this much before the next sample is
     * filled, so silence runs right up to that sample instead of stopping at the coarser
     * HOLE_NANOS threshold.
     */
    private static final long FILL_NANOS = 1_000_000L;
    /**
     * Marks a sample that has not arrived yet; it stays apart from Long.MAX_VALUE, which means the
     * track has ended.
     */
    private static final long NO_SOUND = Long.MIN_VALUE;

    /** How far ahead of the clock the demuxers are kept fed. */
    static final long AHEAD_NANOS = 10_000_000_000L;
    /** How long the file may stall arriving before it is given up on. */
    static final long STALL_NANOS = 20_000_000_000L;

    /** Samples looked at to find the track's priming units. */
    static final int EDIT_SAMPLES = 64;

    /**
     * The polling interval of await while it waits for the demuxer to index more samples.
     */
    private static final long WAIT_MILLIS = 5;

    /**
     * Where the feed's sound goes; its blocking calls pace the walk.
     */
    public interface Sound extends AutoCloseable {

        /** Begins output at the given place, with the first sample at the given time. */
        void start(long fromMillis, long soundMillis) throws InterruptedException;

        /** One compressed sample; blocks to pace. */
        void sample(byte[] data) throws InterruptedException;

        /** The given milliseconds of silence; blocks to pace. */
        void silence(int millis) throws InterruptedException;

        /** Waits for the queued sound to play out. */
        void flush() throws InterruptedException;

        /**
         * Swaps the parameters the following samples are decoded with.
         * A null part means silence follows.
         */
        default void setup(MediaTrack part, long atMillis) throws IOException, InterruptedException {}

        /** Releases whatever is held. */
        @Override
        void close();

    }

    private final List<ByteSource> sources;
    /**
     * pictures and sounds are the same demuxer when one file carries both tracks; demuxers() and
     * durationNanos compare them by identity so that such a demuxer is not handled twice.
     */
    private final Demuxer pictures;
    private final Demuxer sounds;
    private final MediaTrack video;
    private final MediaTrack audio;
    private final VideoCodec codec;
    private final long startNanos;
    /**
     * The demuxers read this clock through clock::get, so setting it in run tells them where
     * playback stands.
     */
    private final AtomicLong clock;
    private final BooleanSupplier stopped;
    /** The span a source-less feed runs for; zero when the sources run it. */
    private final long silentNanos;

    /** Whether close releases the demuxers, or they are the caller's. */
    private final boolean owns;

    /** The audio track's priming units, found once the audio is first available. */
    private long primingUnits;

    /**
     * Sets silentNanos to zero and owns to true, which suits every feed built over sources it
     * opened itself.
     */
    private ModuleFeed(
        List<ByteSource> sources,
        Demuxer pictures,
        Demuxer sounds,
        MediaTrack video,
        MediaTrack audio,
        long startNanos,
        AtomicLong clock,
        BooleanSupplier stopped
    ) {
        this(sources, pictures, sounds, video, audio, startNanos, clock, stopped, 0L, true);
    }

    private ModuleFeed(
        List<ByteSource> sources,
        Demuxer pictures,
        Demuxer sounds,
        MediaTrack video,
        MediaTrack audio,
        long startNanos,
        AtomicLong clock,
        BooleanSupplier stopped,
        long silentNanos,
        boolean owns
    ) {
        this.silentNanos = silentNanos;
        this.owns = owns;
        this.sources = sources;
        this.pictures = pictures;
        this.sounds = sounds;
        // A video track whose codec has no mapping is dropped here, so the feed runs as sound only
        // rather than failing.
        this.codec = video == null ? null : codec(video.codecId);
        this.video = this.codec == null ? null : video;
        this.audio = audio;
        this.startNanos = startNanos;
        this.clock = clock;
        this.stopped = stopped;
    }

    /**
     * Opens one file that carries the sound and, optionally, the picture.
     *
     * @param source the file's bytes
     * @param soundIndex the position of the sound track in the demuxed track list
     * @param picture whether the file also supplies the picture
     * @param startMillis the clock instant the walk begins at
     * @param stopped the abandonment signal shared with the run
     * @param others reads further containers, or NONE
     */
    public static ModuleFeed open(ByteSource source, int soundIndex, boolean picture, long startMillis, BooleanSupplier stopped, ContainerReader others) throws IOException {
        // A negative start place is clamped to zero before it is converted to nanoseconds, so 1500
        // ms becomes 1_500_000_000.
        AtomicLong clock = new AtomicLong(Math.max(0L, startMillis) * 1_000_000L);
        Demuxer demuxer = null;
        try {
            demuxer = demux(source, clock::get, others);
            // An index outside the track list leaves the feed without sound, and run then plays
            // silence for as long as the picture lasts.
            MediaTrack audio = soundIndex >= 0 && soundIndex < demuxer.tracks().size() ? demuxer.tracks().get(soundIndex) : null;
            if (audio != null && !audio.isAudio()) throw new IOException("track " + soundIndex + " is not sound");

            return new ModuleFeed(List.of(source), demuxer, demuxer, picture ? demuxer.video : null, audio, clock.get(), clock, stopped);
        } catch (IOException | RuntimeException e) {
            if (demuxer != null) demuxer.close();
            source.close();
            throw e;
        }
    }

    /**
     * A feed that plays only silence for the given span, or without end
     * when the duration is negative.
     */
    public static ModuleFeed silent(long durationMillis, long startMillis, BooleanSupplier stopped) {
        AtomicLong clock = new AtomicLong(Math.max(0L, startMillis) * 1_000_000L);
        // A negative duration becomes Long.MAX_VALUE, so in run the ended branch never reaches the
        // end and silence goes on until stopped.
        long silentNanos = durationMillis < 0 ? Long.MAX_VALUE : durationMillis * 1_000_000L;
        return new ModuleFeed(List.of(), null, null, null, null, clock.get(), clock, stopped, silentNanos, true);
    }

    /**
     * Walks a demuxer that is already open. The demuxer stays the
     * caller's, so closing this feed does not close it.
     */
    public static ModuleFeed over(Demuxer demuxer, AtomicLong clock, boolean picture, long startMillis, BooleanSupplier stopped) {
        // The caller's clock is reset here, so anything else reading it sees the new start place
        // as well.
        clock.set(Math.max(0L, startMillis) * 1_000_000L);
        return new ModuleFeed(List.of(), demuxer, demuxer, picture ? demuxer.video : null, demuxer.audio, clock.get(), clock, stopped, 0L, false);
    }

    /**
     * Opens a separate picture file, which may be null, and sound file.
     *
     * @param startMillis the clock instant the walk begins at
     */
    public static ModuleFeed open(ByteSource picture, ByteSource sound, long startMillis, BooleanSupplier stopped) throws IOException {
        AtomicLong clock = new AtomicLong(Math.max(0L, startMillis) * 1_000_000L);
        Demuxer pictures = null;
        Demuxer sounds = null;
        try {
            // The sound file is opened and checked first because it is required; the picture file
            // is optional.
            sounds = demux(sound, clock);
            if (sounds.audio == null) throw new IOException("the sound stream has no sound track");
            pictures = picture == null ? null : demux(picture, clock);
            if (pictures != null && pictures.video == null) throw new IOException("the picture stream has no picture");
            // Only the sources handed in are recorded, so close releases exactly those.
            List<ByteSource> owned = picture == null ? List.of(sound) : List.of(picture, sound);
            return new ModuleFeed(owned, pictures, sounds, pictures == null ? null : pictures.video, sounds.audio, clock.get(), clock, stopped);
        } catch (IOException | RuntimeException e) {
            if (pictures != null) pictures.close();
            if (sounds != null) sounds.close();
            if (picture != null) picture.close();
            sound.close();
            throw e;
        }
    }

    /**
     * Demuxes a source with no further container readers.
     *
     * @param clock the shared nanosecond clock
     */
    private static Demuxer demux(ByteSource source, AtomicLong clock) throws IOException {
        return demux(source, clock::get, ContainerReader.NONE);
    }

    /**
     * Picks a demuxer by the source's leading bytes: MP4, WebM, a plain
     * sound file, or else the probe.
     */
    public static Demuxer demux(ByteSource source, LongSupplier clock, ContainerReader others) throws IOException {
        // The first twelve bytes are enough for both the MP4 and WebM checks; WebM is also passed
        // through MatroskaHeader.check before the demuxer is opened.
        byte[] head = source.read(0, 12);
        if (Mp4Demuxer.looksLikeMp4(head)) return Mp4Demuxer.open(source, clock);
        if (WebmDemuxer.looksLikeWebm(head)) {
            MatroskaHeader.check(source);
            return WebmDemuxer.open(source, clock);
        }
        SoundFileDemuxer sound = SoundFileDemuxer.open(source);
        // When neither signature matches and SoundFileDemuxer.open returns null, the probe and the
        // extra container readers get the last attempt.
        return sound != null ? sound : Probe.open(source, clock, others);
    }

    /** The video codec a demuxed codec plays as, or null when unsupported. */
    public static VideoCodec codec(Codec codec) {
        // Any codec not listed maps to null, which the constructor takes to mean no picture.
        return switch (codec) {
            case AVC -> VideoCodec.H264;
            case HEVC -> VideoCodec.HEVC;
            case AV1 -> VideoCodec.AV1;
            case VP9 -> VideoCodec.VP9;
            default -> null;
        };
    }

    /** The track the sound is taken from. */
    public MediaTrack soundTrack() {
        return audio;
    }

    /** The stream's length in nanoseconds, the longer half governing. */
    public long durationNanos() {
        // A source-less feed reports its silent span, which may be Long.MAX_VALUE.
        if (sounds == null) return silentNanos;
        return pictures != null && pictures != sounds ? Math.max(pictures.durationNanos(), sounds.durationNanos()) : sounds.durationNanos();
    }

    /**
     * Walks both streams from the start place, sending video access units
     * to the listener and sound samples or silence to the sink, paced by
     * the sink.
     *
     * @param sound the sink the sound is written to
     */
    public void run(Sound sound, RunListener listener) throws InterruptedException, IOException {
        // Each demuxer is given only the track it serves and null for the other kind, so a shared
        // demuxer gets both tracks and a split pair gets one each.
        for (Demuxer demuxer : demuxers()) {
            demuxer.choose(Codec.Kind.VIDEO, demuxer == pictures ? video : null, startNanos);
            demuxer.choose(Codec.Kind.AUDIO, demuxer == sounds ? audio : null, startNanos);
            demuxer.seek(startNanos);
        }

        // Loading is requested AHEAD_NANOS past the start before waiting, so await has data to
        // index.
        want(startNanos + AHEAD_NANOS);
        // The video starts at the sync frame at or before the start place.
        int vi = -1;
        if (video != null) {
            if (!await(video, 0, startNanos)) return;
            // A negative result means no sync frame was found, and playback then starts at the
            // first sample.
            vi = Math.max(0, video.syncAtOrBefore(startNanos));
        }

        int ai = -1;
        // How far reported sound times are moved so that the first sample lines up with the start place.
        long shiftNanos = 0;
        // Where a drawn unit of silence would begin.
        long silenceAt = startNanos;
        long end = Math.max(durationNanos(), 0);
        // The part the sink's parameters were last set to; null while silence is playing.
        MediaTrack setup = audio;
        // The spacing of sound samples; zero until the first sample.
        long soundStep = 0;
        // Where the previous sound sample began, so a missing duration can be read from the spacing.
        long soundAt = NO_SOUND;
        if (audio != null) {
            if (!await(audio, 0, startNanos)) return;
            primingUnits = editUnits(audio);
            ai = audio.firstAtOrAfter(startNanos);
            // Join the sample that runs across the start place.
            if (ai > 0 && (ai >= audio.count || audio.ptsNanos(ai) > startNanos)) ai--;
            long first = ai >= 0 && ai < audio.count ? soundNanos(ai) : startNanos;
            // A first sample this far after the start is a hole, filled with silence instead.
            if (first - startNanos > HOLE_NANOS) first = startNanos;
            // A first sample at 4.99 s for a 5.00 s start gives a shift of +10 ms; one at 5.05 s
            // gives -50 ms; one at 5.20 s is reset to the start, so the shift is zero and the gap
            // becomes a hole.
            shiftNanos = startNanos - first;
            // The sink receives the start place and the first sample's time in milliseconds,
            // truncated by integer division.
            sound.start(startNanos / 1_000_000, first / 1_000_000);
        } else {
            sound.start(startNanos / 1_000_000, startNanos / 1_000_000);
        }

        while (!stopped.getAsBoolean()) {
            long aNext = audio == null ? Long.MAX_VALUE : next(audio, ai, false);
            boolean ended = audio == null || aNext == Long.MAX_VALUE;
            // Where the next sample begins, kept for sizing the silence that closes a hole.
            long holeEnd = aNext;
            // The threshold is HOLE_NANOS while sound is playing and FILL_NANOS once silence has
            // begun. For example, a sample ending at 1.000 s followed by one at 1.150 s opens a
            // hole, and silence then continues until the remaining gap drops under 1 ms.
            boolean hole = !ended && aNext != NO_SOUND && aNext - silenceAt >= (setup == null ? FILL_NANOS : HOLE_NANOS);
            boolean silent = ended || hole;
            if (hole) {
                aNext = silenceAt;
            } else if (ended) {
                // Once the sound has ended, silence continues until the picture (or, with no sound track, the duration) ends.
                long last = video != null && video.count != 0 ? video.lastPtsNanos() : 0;
                // With sound, silence runs until the last picture time; with no sound track it
                // runs until the longer of the duration and that time. Once silenceAt reaches the
                // limit the sound side reports Long.MAX_VALUE.
                aNext = silenceAt < (audio == null ? Math.max(end, last) : last) ? silenceAt : Long.MAX_VALUE;
            }
            long vNext = video == null ? Long.MAX_VALUE : next(video, vi, true);
            // A missing sample blocks until it arrives, with the waiting horizon set by the
            // current clock, and the loop then re-evaluates both tracks from scratch.
            if (aNext == NO_SOUND || vNext == NO_SOUND) {
                if (aNext == NO_SOUND) {
                    if (!await(audio, ai, clock.get())) return;
                } else {
                    if (!await(video, vi, clock.get())) return;
                }
                continue;
            }
            if (aNext == Long.MAX_VALUE && vNext == Long.MAX_VALUE) break;

            // The picture wins ties, so a unit due at the same instant goes out before the sound
            // call that may block.
            if (vNext <= aNext) {
                if (!emitVideo(vi, listener)) {
                    checkSources();
                    // Long.MAX_VALUE from next will end the picture track; checkSources has
                    // already thrown if the source failed, so only a plain empty read reaches
                    // here.
                    vi = Integer.MAX_VALUE; // To end the stream
                    continue;
                }
                ++vi;
                continue;
            }

            if (!silent) {
                byte[] data = sounds.sample(audio, ai);
                if (data.length == 0) {
                    checkSources();
                    ai = Integer.MAX_VALUE; // To end the stream
                    continue;
                }

                MediaTrack part = sounds.format(audio, ai);
                if (part != setup) {
                    // A new part whose decoding parameters match the current one needs no sink
                    // setup, but it is still recorded so that the next identity check compares
                    // against it.
                    if (!sameSetup(part, setup)) sound.setup(part, (aNext + shiftNanos) / 1_000_000);
                    setup = part;
                }

                // The time is reported before the sample blocks to pace.
                listener.onAudio(ninety(aNext + shiftNanos), 1);
                // The clock moves, and loading is requested further ahead, before the sink blocks,
                // so the demuxers keep reading while the sample plays.
                clock.set(aNext);
                want(aNext + AHEAD_NANOS);
                sound.sample(data);
                long stated = audio.durationNanos(ai);
                // A sample with no stated duration takes the spacing from the previous sample, and
                // the first such sample counts as zero length.
                long length = stated > 0 ? stated : soundAt == NO_SOUND ? 0 : aNext - soundAt;
                // A spacing more than HOLE_NANOS over the current step is not taken, so a gap read
                // from the spacing does not stretch the step; with a 21 ms step, a 500 ms spacing
                // leaves the step at 21 ms.
                if (soundStep == 0 || length - soundStep <= HOLE_NANOS) soundStep = length;
                soundAt = aNext;
                // Silence, if any, follows the end of the sample just emitted.
                silenceAt = aNext + soundStep;
                ++ai;
                continue;
            }

            // Silence begins: the sink drops its sound parameters.
            if (setup != null) {
                // The silence position is shifted like sample times, so the sink's timeline stays
                // continuous across the switch.
                sound.setup(null, (silenceAt + shiftNanos) / 1_000_000);
                setup = null;
            }
            // A hole is closed a unit at a time, the last unit cut short to end where the next sample begins.
            int millis = hole ? (int) Math.min(SILENCE_MILLIS, (holeEnd - silenceAt) / 1_000_000) : SILENCE_MILLIS;
            // For a hole from 1.000 s to 1.150 s, units of 20 ms are drawn until 1.140 s, and the
            // last one is cut to 10 ms so the next sample starts on time.
            listener.onAudio(ninety(silenceAt + shiftNanos), 1);
            clock.set(silenceAt);
            sound.silence(millis);
            silenceAt += millis * 1_000_000L;
        }
        // The queued sound is waited on only when the walk ended normally, not when it was
        // abandoned.
        if (!stopped.getAsBoolean()) sound.flush();
    }

    /**
     * The next time a track is served at: decode time for the picture,
     * presentation time for the sound. Long.MAX_VALUE once the track has
     * ended, NO_SOUND while its next sample has not arrived yet.
     */
    private long next(MediaTrack track, int i, boolean decodeOrder) {
        // Integer.MAX_VALUE is the ended marker that run sets, and a negative index means the
        // track was never started.
        if (i == Integer.MAX_VALUE || i < 0) return Long.MAX_VALUE;
        // Running past the indexed samples means the track has ended only when its demuxer is
        // complete; otherwise more may still arrive.
        if (i >= track.count) return demuxerOf(track).complete() ? Long.MAX_VALUE : NO_SOUND;
        return decodeOrder ? dtsNanos(track, i) : soundNanos(i);
    }

    /**
     * The priming units: how far the stored timestamp of the first sample
     * with a positive presentation time, among the first EDIT_SAMPLES,
     * runs ahead of that presentation time in track units.
     */
    static long editUnits(MediaTrack track) {
        int from = track.first();
        int samples = Math.min(track.count, from + EDIT_SAMPLES);
        for (int i = from; i < samples; i++) {
            long shown = track.ptsNanos(i);
            if (shown > 0) {
                long stored = track.dtsAt(i) + track.ctsAt(i);
                // The floorDiv with 999_999_999 added rounds the presentation time up to track
                // units. At a timescale of 48000, 21_333_333 ns becomes 1024 units, so a stored
                // timestamp of 2048 gives 1024 priming units.
                return Math.max(0L, stored - Math.floorDiv(shown * track.timescale + 999_999_999L, 1_000_000_000L));
            }
        }
        return 0L;
    }

    /**
     * The time a sound sample is played at; a sample without a positive
     * presentation time may be placed from its stored timestamp less the
     * priming units, see {@link #editUnits}.
     */
    private long soundNanos(int i) {
        long shown = audio.ptsNanos(i);
        // Samples with a positive time, or a track without priming, keep their stated time
        // unchanged.
        if (shown > 0 || primingUnits == 0) return shown;
        long units = audio.dtsAt(i) + audio.ctsAt(i) - primingUnits;
        // Only samples that still fall before zero after the priming is removed get a new time.
        // With 1024 priming units at 48000 and a stored timestamp of 0, that time is -21_333_334
        // ns, as floorDiv rounds down.
        return units >= 0 ? shown : Math.floorDiv(units * 1_000_000_000L, audio.timescale);
    }

    /** Whether two parts decode alike, so the sink needs no new setup between them. */
    static boolean sameSetup(MediaTrack a, MediaTrack b) {
        // Identity covers the case of two nulls; otherwise codec, sample rate, channel count and
        // the config bytes must all match.
        return a == b || (a != null && b != null && a.codecId == b.codecId && a.sampleRate == b.sampleRate && a.channels == b.channels
            && Arrays.equals(a.config, b.config));
    }

    /** Fails the run when a source gave up mid-read. */
    private void checkSources() throws IOException {
        for (ByteSource source : sources) {
            // Only FailingSource reports a failure; sources of any other type are never seen as
            // failing here.
            var failing = source instanceof FailingSource f ? f.failure() : null;
            if (failing != null) throw failing;
        }
    }

    /**
     * Sends one video access unit.
     *
     * @return false when the sample came back empty.
     */
    private boolean emitVideo(int i, RunListener listener) {
        byte[] sample = pictures.sample(video, i);
        if (sample.length == 0) return false;

        boolean key = video.keyAt(i);
        // The sample is passed through the units of the part it belongs to, together with its key
        // flag, before it is sent out.
        byte[] unit = pictures.format(video, i).units().unit(sample, key);
        listener.onVideo(new VideoAccessUnit(ninety(video.ptsNanos(i)), ninety(dtsNanos(video, i)), key, unit, codec));
        return true;
    }

    /** The decode-order timestamp. */
    private static long dtsNanos(MediaTrack track, int i) {
        // The composition offset is converted from track units to nanoseconds and subtracted; at a
        // timescale of 90000, an offset of 3000 takes away 33_333_333 ns.
        return track.ptsNanos(i) - track.ctsAt(i) * 1_000_000_000L / track.timescale;
    }

    /**
     * Waits until the track has a sample past index i (for index zero or
     * below, any sample, with the indexing at or past the given time), or
     * its demuxer is complete. Fails when the demuxer failed or nothing
     * arrived for STALL_NANOS.
     *
     * @return false if abandoned meanwhile.
     */
    private boolean await(MediaTrack track, int i, long nanos) throws InterruptedException, IOException {
        Demuxer demuxer = demuxerOf(track);
        long since = System.nanoTime();
        int seen = track.count;
        while (!stopped.getAsBoolean()) {
            int n = track.count;
            // With a positive index it is enough for a later sample to exist; otherwise some
            // sample must exist and the demuxer must have indexed up to the requested time.
            if (demuxer.complete() || (i > 0 ? n > i : n > 0 && demuxer.indexedNanos() >= nanos)) return true;
            if (demuxer.failure() != null) throw new IOException(demuxer.failure());

            // The stall timer restarts whenever the sample count grows, so only twenty seconds
            // with no new samples fail the wait.
            if (n != seen) {
                seen = n;
                since = System.nanoTime();
            } else if (System.nanoTime() - since > STALL_NANOS) {
                throw new IOException("the file stopped arriving");
            }

            // More loading is requested on every pass, because the demuxer may be waiting for a
            // horizon further out.
            demuxer.want(nanos + AHEAD_NANOS);
            Thread.sleep(WAIT_MILLIS);
        }
        return false;
    }

    /** Converts nanoseconds to 90 kHz ticks. */
    static long ninety(long nanos) {
        // Multiplying by 9 and dividing by 100_000 equals the ratio of 90000 to 1_000_000_000, so
        // one second becomes 90000 ticks; floorDiv rounds negative times down.
        return Math.floorDiv(nanos * 9, 100_000);
    }

    /** The demuxer that owns the provided track. */
    private Demuxer demuxerOf(MediaTrack track) {
        // Any track that is not the picture, including a null audio track, maps to the sound
        // demuxer.
        return track == video ? pictures : sounds;
    }

    private List<Demuxer> demuxers() {
        // A feed without a sound demuxer is the silent feed and has nothing to seek, feed or
        // close.
        if (sounds == null) return List.of();
        return pictures != null && pictures != sounds ? List.of(pictures, sounds) : List.of(sounds);
    }

    private void want(long nanos) {
        for (Demuxer demuxer : demuxers()) demuxer.want(nanos);
    }

    /**
     * Sources are closed even when the demuxers are borrowed; over never records any sources, so
     * nothing of the caller's is closed.
     */
    @Override
    public void close() {
        // Borrowed demuxers stay open for their owner.
        if (owns) for (Demuxer demuxer : demuxers()) demuxer.close();
        for (ByteSource source : sources) source.close();
    }

}
