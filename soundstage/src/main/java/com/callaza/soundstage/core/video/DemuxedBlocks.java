/*
 * Serves subtitle samples for one track of a container. seek() must run first: it closes any
 * earlier session, wraps a new byte source in a counter, opens a demuxer on it, selects only the
 * chosen track and seeks. The accessors then read that track and fail while none is open.
 * playing() moves a shared clock that the demuxer reads, and heldBytes() reports memory from the
 * counted bytes and the sample tables.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.container.ByteSource;
import dev.calbevel.armaweave.media.container.ContainerReader;
import dev.calbevel.armaweave.media.container.Demuxer;
import dev.calbevel.armaweave.media.container.MediaTrack;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Subtitle blocks read from one track of a container through a demuxer; the
 * demuxer's sample tables and the bytes read count toward the held memory.
 */
final class DemuxedBlocks implements SubtitleBlocks {
    /** The most read bytes counted as held. */
    static final long BLOCK_BYTES = 16 * 1024 * 1024;

    private final SubtitleReader.Opener opener;
    private final int trackIndex;
    private final Demuxing demuxing;
    /**
     * Shared with the demuxer through clock::get; seek() and playing() write it.
     */
    private final AtomicLong clock = new AtomicLong();
    private Counted source;
    private Demuxer demuxer;
    private MediaTrack track;

    DemuxedBlocks(SubtitleReader.Opener opener, int trackIndex, ContainerReader others) {
        // The cast gives the lambda its target type, so this delegates to the Demuxing constructor
        // with ModuleFeed.demux as the factory.
        this(opener, trackIndex, (Demuxing) (source, clock) -> ModuleFeed.demux(source, clock, others));
    }

    DemuxedBlocks(SubtitleReader.Opener opener, int trackIndex, Demuxing demuxing) {
        this.opener = opener;
        this.trackIndex = trackIndex;
        this.demuxing = demuxing;
    }

    @Override
    public void seek(long fromNanos) throws IOException {
        // Each seek starts from a fresh source and demuxer, so the read count starts over.
        close();
        clock.set(fromNanos);
        source = new Counted(opener.open());
        demuxer = demuxing.open(source, clock::get);
        final List<MediaTrack> tracks = demuxer.tracks();
        track = trackIndex >= 0 && trackIndex < tracks.size() ? tracks.get(trackIndex) : null;
        // A usable track needs 0 <= trackIndex < tracks.size(); otherwise track stays null and the
        // seek fails.
        if (track == null) throw new IOException("track " + trackIndex + " is not one this mod reads");
        // Only this track is read: video and audio are deselected, and the
        // choices precede the seek.
        demuxer.choose(Codec.Kind.VIDEO, null, fromNanos);
        demuxer.choose(Codec.Kind.AUDIO, null, fromNanos);
        demuxer.choose(track.kind(), track, fromNanos);
        demuxer.seek(fromNanos);
    }

    @Override
    public int first() { return 0; }

    @Override
    public MediaTrack track() {
        return track;
    }

    @Override
    public List<MediaTrack> tracks() {
        return demuxer == null ? List.of() : demuxer.tracks();
    }

    /**
     * Track accessors need a successful seek; track is null before one and after close().
     */
    @Override
    public int count() { return track.count; }

    @Override
    public long startNanos(int i) { return track.ptsNanos(i); }

    @Override
    public long durationNanos(int i) { return track.durationNanos(i); }

    @Override
    public long endNanos() { return track.durationNanos(); }

    @Override
    public byte[] sample(int i, int maxBytes) {
        // An oversized sample is skipped by its size in the table, without reading its bytes.
        return track.sizeAt(i) > maxBytes ? null : demuxer.sample(track, i);
    }

    @Override
    public boolean complete() { return demuxer.complete(); }

    @Override
    public long indexedNanos() { return demuxer.indexedNanos(); }

    @Override
    public void playing(long positionNanos, long wantNanos) {
        // The playback position drives the demuxer's clock; wanting tells it how far to read.
        clock.set(positionNanos);
        demuxer.want(wantNanos);
    }

    /**
     * Example: 20 MiB read with 1 MiB of tables reports 17 MiB, since the read part is capped at
     * BLOCK_BYTES.
     */
    @Override
    public long heldBytes() {
        // Bytes read, up to one block, plus the sample tables.
        return source == null ? 0 : Math.min(BLOCK_BYTES, source.read.get()) + tableBytes();
    }

    @Override
    public long tableBytes() {
        if (demuxer == null) return 0;
        long bytes = 0;
        // Sums the tables of every track the demuxer lists, not only the chosen one.
        for (MediaTrack t : demuxer.tracks()) bytes += t.tableBytes();
        return bytes;
    }

    @Override
    public void close() {
        // The demuxer is closed before the source it reads from; nulling the fields makes a second
        // close do nothing.
        if (demuxer != null) demuxer.close();
        if (source != null) source.close();
        demuxer = null;
        source = null;
        track = null;
    }

    /** Opens one demuxer -- a seam for tests; production uses the module's demuxer. */
    interface Demuxing {
        Demuxer open(ByteSource bytes, LongSupplier clock) throws IOException;
    }

    /** Counts the bytes read through it. */
    private static final class Counted implements ByteSource {
        private final ByteSource source;
        final AtomicLong read = new AtomicLong();

        Counted(ByteSource source) {
            this.source = source;
        }

        @Override
        public long length() { return source.length(); }

        @Override
        public byte[] read(long offset, int len) {
            final byte[] bytes = source.read(offset, len);
            // Adds the returned array's length, not the requested len.
            read.addAndGet(bytes.length);
            return bytes;
        }

        @Override
        public long fetchedEnd(long offset) { return source.fetchedEnd(offset); }

        @Override
        public long fetchedBytes() { return source.fetchedBytes(); }

        @Override
        public void close() {
            source.close();
        }
    }
}
