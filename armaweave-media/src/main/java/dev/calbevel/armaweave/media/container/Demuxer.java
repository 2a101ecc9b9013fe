/*
 * Base class for container readers. Subclasses register tracks through addTrack or addTracks and
 * supply durationNanos and sample, and chunk turns a sample into an EncodedChunk. Track choice
 * lives in a three-slot array for video, audio and text, which stays null until the first choose.
 * Until then, the first playable video and audio tracks picked while adding count as playing.
 * plays, paces, pacing and room read that array without locking, because choose always swaps in a
 * whole new array under the choosing lock.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.EncodedChunk;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unwraps a container into tracks and their frames.
 */
public abstract class Demuxer implements AutoCloseable {
    /** Sentinel for no start time. */
    public static final long NO_START = Long.MIN_VALUE;

    /** The first playable video and audio tracks found. */
    public volatile MediaTrack video, audio;

    /** Every track found, playable or not. */
    protected final List<MediaTrack> tracks = new CopyOnWriteArrayList<>();

    /** The tracks found, in file order. */
    public List<MediaTrack> tracks() { return List.copyOf(tracks); }

    /** How many tracks exist. */
    public int trackCount() { return tracks.size(); }

    /** The track with this identifier, or null. */
    public MediaTrack track(int id) {
        // A linear scan. When ids repeat, the earliest added track is returned.
        for (MediaTrack t : tracks) if (t.id == id) return t;
        return null;
    }

    /** Called when the file grows; see {@link #onGrow}. */
    private volatile Runnable grew = NOBODY;
    /**
     * A no-op listener, so grew() never has to test for null.
     */
    private static final Runnable NOBODY = () -> {};
    /** Set when the indexer stops; what failure() reports. */
    private volatile String indexerFailure;

    /** The container's name; empty by default. */
    public String container() { return ""; }

    /** The duration in nanoseconds. */
    public abstract long durationNanos();

    /** The bytes of the sample at [index]. */
    public abstract byte[] sample(MediaTrack track, int index);

    /** The frame at [index] with its timestamp, duration and key flag, its bytes in the units of [format]. */
    public EncodedChunk chunk(MediaTrack track, int index) {
        // The key flag and bytes are read first. played and took run before the timestamps are
        // taken.
        boolean key = track.keyAt(index);
        byte[] raw = sample(track, index);
        track.played(index); took(track);
        long pts = track.ptsNanos(index), dur = track.durationNanos(index);
        return EncodedChunk.builder()
                .data(raw.length == 0 ? raw : format(track, index).units().unit(raw, key))
                .ptsNanos(pts).durationNanos(dur).key(key).build();
    }

    /** The track whose format the frame's bytes are in: the track itself by default. */
    public MediaTrack format(MediaTrack track, int index) { return track; }

    /** Whether the frame at [index] starts a new stream; false by default. */
    public boolean startsStream(MediaTrack track, int index) { return false; }

    /** Whether all frames are reachable; true by default. */
    public boolean complete() { return true; }

    /** How far the frames are indexed, in nanoseconds; unbounded by default. */
    public long indexedNanos() { return Long.MAX_VALUE; }

    /** Hints the position playback wants; ignored by default. */
    public void want(long nanos) {}

    /** Aims at [nanos] and returns where to start; by default hints the position and starts at zero. */
    public long seek(long nanos) { want(nanos); return 0; }

    /** Whether the file keeps growing. */
    public boolean live() { return false; }

    /** Where the timeline starts, in nanoseconds. */
    public long startNanos() { return 0; }

    /** The first seekable position, in nanoseconds. */
    public long seekableStartNanos() { return 0; }

    /** @see #seekableStartNanos */
    public long seekableEndNanos() { return durationNanos(); }

    /** Null while reading goes on, or else the reason it stopped. */
    public String failure() { return indexerFailure; }

    /** Records that the indexer thread stopped on [e]. */
    final void indexerStopped(Throwable e) { indexerFailure = "reading the file stopped: " + e; }

    /** Wraps a parse failure as an IOException about a damaged file. */
    static IOException damaged(RuntimeException e) {
        // The original exception is kept as the cause.
        return new IOException("the file is damaged: " + e, e);
    }

    /** Chooses the track [kind] plays: null to play none of that kind. A track of another kind is refused. */
    public final void choose(Codec.Kind kind, MediaTrack track, long atNanos) {
        // Video maps to slot 0, audio to 1 and text to 2. Any other kind returns without effect.
        int k = kind == Codec.Kind.VIDEO ? 0 : kind == Codec.Kind.AUDIO ? 1
                : kind == Codec.Kind.TEXT ? 2 : -1;
        if (k < 0) return;
        if (track != null && track.kind() != kind)
            throw new IllegalArgumentException("a " + track.kind() + " track chosen as " + kind);
        MediaTrack off;
        synchronized (choosing) {
            // The first choice starts from the default video and audio, so kinds not chosen keep
            // playing. Later choices clone, so a reader holding the old array never sees it
            // change.
            MediaTrack[] slots = playing == null
                    ? new MediaTrack[]{video, audio, null} : playing.clone();
            off = slots[k];
            slots[k] = track;
            playing = slots;
        }
        // Choosing the same track again changes nothing.
        if (off != track) chosen(off, track, atNanos);
    }

    /** Whether [track] plays: chosen, or before any choice the default video or audio track. */
    protected final boolean plays(MediaTrack track) {
        MediaTrack[] slots = playing;
        // Before any choice only the defaults play, so a text track plays only after it is chosen.
        return track != null
                && (slots == null ? (track == video || track == audio)
                        : track == slots[0] || track == slots[1] || track == slots[2]);
    }

    /** Whether [track] drives the pace. Text paces only when no video or audio plays. */
    protected final boolean paces(MediaTrack track) {
        if (!plays(track)) return false;
        MediaTrack[] slots = playing;
        // && binds before ||. Text paces only after a choice has left both the video and audio
        // slots empty.
        return !track.isText() || slots != null && slots[0] == null && slots[1] == null;
    }

    /** Whether any track drives the pace. */
    protected final boolean pacing() {
        for (int i = 0, k = tracks.size(); i < k; i++) if (paces(tracks.get(i))) return true;
        return false;
    }

    /** Called when the track of a kind changes from [off] to [on] at [atNanos]. */
    protected void chosen(MediaTrack off, MediaTrack on, long atNanos) {}

    /** Called after a frame of [track] was handed out. */
    protected void took(MediaTrack track) {}

    /** Whether the playing video or audio track has room. */
    protected final boolean room() {
        MediaTrack[] slots = playing;
        // Before any choice the defaults are asked. One track with room is enough.
        MediaTrack v = slots == null ? video : slots[0], a = slots == null ? audio : slots[1];
        return (v != null && v.hasRoom()) || (a != null && a.hasRoom());
    }

    /** Bytes the decoders have not been asked for yet, all tracks. */
    protected final long unplayedRowBytes() {
        long n = 0;
        // Sums over every track, played or not.
        for (int i = 0, k = tracks.size(); i < k; i++) n += tracks.get(i).unplayedBytes();
        return n;
    }

    /** Tells the demuxer whether playback runs; ignored by default. */
    public void pace(boolean playing) {}

    /** Where a live reader resumed, in nanoseconds; {@code Long.MIN_VALUE} by default. */
    public long liveResumedNanos() { return Long.MIN_VALUE; }

    /** Sets the listener told when the file grows; null removes it. */
    public void onGrow(Runnable listener) { grew = listener == null ? NOBODY : listener; }

    /** Tells the listener the file grew. */
    protected final void grew() { grew.run(); }

    @Override public void close() {}

    /** Adds a track and picks it as default video or audio if none is yet. */
    protected final void addTrack(MediaTrack track) {
        // Defaults are picked in the order tracks are added.
        tracks.add(track);
        pick(track);
    }

    /** Adds tracks and picks defaults among them. */
    protected final void addTracks(List<MediaTrack> list) {
        tracks.addAll(list);
        for (MediaTrack t : list) pick(t);
    }

    /** The first playable video and the first playable audio track become the defaults. */
    private void pick(MediaTrack t) {
        // An unplayable track is stored but never becomes a default. Once a default is set, later
        // tracks never replace it.
        if (!t.playable()) return;
        if (t.isVideo() && video == null) video = t;
        else if (t.isAudio() && audio == null) audio = t;
    }

    /**
     * Swapped whole by choose and never changed after it is published.
     */
    private volatile MediaTrack[] playing; // [video, audio, text]; null until the first choice.
    private final Object choosing = new Object();

}
