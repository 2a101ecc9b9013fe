/*
 * Keeps a window of decoded subtitle cues around a moving playhead through a polling loop. Each
 * turn, run checks whether the read state still fits the position and reopens through open when it
 * does not. It then prunes cues outside the window, decodes more samples with read, and publishes
 * a sorted copy to the sink at most about once a second after the first publish. The cue list, the
 * seen-key set and the held byte count move together: every cue added in read or removed in prune
 * updates all three. open must run before read, because it creates the decoder and sets the next
 * sample index.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.container.ByteSource;
import dev.calbevel.armaweave.media.container.ContainerReader;
import dev.calbevel.armaweave.media.container.MediaTrack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Reads a container's subtitle track ahead of the playhead, so the cues are known before their moment comes. The source is re-opened
 * where the position falls behind what was read, runs far past it, or the index tables have grown a lot since the last open.
 */
public final class SubtitleReader {

    /**
     * How far ahead of the position samples are decoded: sixty seconds in nanoseconds, also the
     * end of the window passed to the blocks.
     */
    static final long AHEAD_NANOS = 60_000_000_000L;
    /**
     * Minimum gap between two publishes, except the first publish after an open.
     */
    static final long PUBLISH_NANOS = 1_000_000_000L;
    /**
     * Caps on one read call: it stops after 512 samples, or once the decoder's pixel count has
     * grown by PIXELS_PER_TURN since the call began.
     */
    static final int SAMPLES_PER_TURN = 512;
    static final long PIXELS_PER_TURN = 8_000_000L;

    private final SubtitleBlocks blocks;
    private final List<SubtitleCue> cues = new ArrayList<>();
    private final Set<Long> seen = new HashSet<>();

    private boolean opened;
    private CueDecoder decoder;
    /**
     * Where the last open started reading: one BEHIND_NANOS before the position, floored at zero.
     */
    private long fromNanos;
    /**
     * Lowest position the current window still covers; prune only raises it, so a position below
     * it forces a reopen.
     */
    private long coveredNanos;
    /**
     * The blocks' table size at the last open, compared with the current size to detect grown
     * index tables.
     */
    private long tablesAtOpen;
    /**
     * Index of the next sample read will consider; it is kept across calls so reading resumes
     * where it stopped.
     */
    private int next;
    /**
     * Consecutive samples whose decoding threw; any successful decode resets it.
     */
    private int failedRun;
    private int refused;
    /**
     * Running total of bytesHeld over the kept cues.
     */
    private long held;
    /**
     * Set when cues were added or dropped since the last publish.
     */
    private boolean changed;
    private boolean publishedSinceOpen;

    /** How far the position may run past what has been read before the reader reopens there. */
    static final long JUMP_NANOS = 30_000_000_000L;
    /** How much the index tables may grow since the last open before a reopen is worth it. */
    static final long TABLE_BYTES = 4L << 20;
    /** How far past the opening point the position must be before grown tables lead to a reopen. */
    static final long REOPEN_NANOS = 120_000_000_000L;
    /**
     * How far behind the position cues are kept and where the open point is placed: ten seconds.
     */
    static final long BEHIND_NANOS = 10_000_000_000L;
    private static final long WAIT_MILLIS = 250L;

    /** A cue's fixed cost beyond its content, counted in what the reader holds. */
    static final int SEEN_BYTES = 64;

    /**
     * Counted once the kept list reaches 10000 cues.
     */
    static final String TOO_MANY = "more cues close together than this mod keeps at once; later ones wait";
    static final String UNREADABLE = "a cue this mod could not read";
    static final int FAILED_RUN = 32;
    private final DecodeProblems problems;

    public SubtitleReader(Opener opener, int trackIndex, ContainerReader others) {
        this(opener, trackIndex, others, null);
    }

    public SubtitleReader(Opener opener, int trackIndex, ContainerReader others, Consumer<String> problem) {
        this(new DemuxedBlocks(opener, trackIndex, others), problem);
    }

    public SubtitleReader(SubtitleBlocks blocks, Consumer<String> problem) {
        this.blocks = blocks;
        this.problems = new DecodeProblems(problem);
    }

    /**
     * Fills ahead of {@code positionMillis} until {@code wanted} falls, lifting what it read to {@code publish}. It follows the cursor as it
     * moves and reopens where the cursor jumps away from where it has read.
     */
    public void run(LongSupplier positionMillis, BooleanSupplier wanted, CueSink publish)
            throws IOException, InterruptedException {
        // Starting one interval in the past lets the first change publish without waiting.
        long published = System.nanoTime() - PUBLISH_NANOS;
        try {
            while (wanted.getAsBoolean()) {
                // Negative positions count as zero, and milliseconds are scaled to nanoseconds, so
                // 1500 ms becomes 1_500_000_000.
                long position = Math.max(0, positionMillis.getAsLong()) * 1_000_000L;
                // Reopens on the first pass, or when the position falls back before the covered
                // window, or when it runs more than JUMP_NANOS past the further of the reached
                // point and the open point, or when it is over REOPEN_NANOS past the open point
                // and the tables grew by more than TABLE_BYTES. Example: with the reached point at
                // 20 s and the open point at 0, a position of 60 s is 40 s past, which exceeds 30
                // s, so it reopens.
                boolean moved = !opened
                        || position < coveredNanos
                        || position - JUMP_NANOS > Math.max(reached(), fromNanos)
                        || position - fromNanos > REOPEN_NANOS
                                && blocks.tableBytes() - tablesAtOpen > TABLE_BYTES;
                if (moved) {
                    open(position);
                }
                prune(position / 1_000_000L);
                // Reads only while the sink has room for what is held.
                if (publish.room(held, blocks.heldBytes())) {
                    blocks.playing(position, position + AHEAD_NANOS);
                    read(position, wanted, publish);
                }
                // A decoder that has refused is treated as a damaged track and ends the run.
                if (decoder.refused()) {
                    throw new IOException("its subtitle pictures are damaged");
                }
                long now = System.nanoTime();
                // Publishes a pending change once a second, or at once for the first change after
                // an open, so a seek shows its cues without delay.
                if (changed && (now - published >= PUBLISH_NANOS || !publishedSinceOpen)) {
                    published = now;
                    changed = false;
                    publishedSinceOpen = true;
                    publish.accept(new CueTrack(sorted()));
                }
                Thread.sleep(WAIT_MILLIS);
            }
        } finally {
            // Closes the blocks however the loop ends, and clears opened so a later run opens
            // first.
            blocks.close();
            opened = false;
        }
    }

    /** Decodes the samples from the next unread one up to a while ahead of the position, within this turn's limits. */
    int read(long positionNanos, BooleanSupplier wanted, CueSink room) throws IOException {
        // The count is read once, so samples indexed after this point wait for the next call.
        int n = blocks.count();
        // The pixel count and reader bytes at the start bound this call's work and the room check.
        long pixelsAtStart = decoder.pixels();
        long readerBytes = blocks.heldBytes();
        // next advances on every continue, so a skipped or failed sample is never retried; a break
        // leaves next on the sample where the next call resumes.
        for (int turn = 0; next < n; next++, turn++) {
            if (cues.size() >= 10000) {
                problems.count(TOO_MANY);
                break;
            }
            if (turn >= SAMPLES_PER_TURN || decoder.pixels() - pixelsAtStart >= PIXELS_PER_TURN
                    || !wanted.getAsBoolean() || !room.room(held, readerBytes) || decoder.refused()) {
                break;
            }
            long start = blocks.startNanos(next);
            // Stops at the first sample starting beyond the read-ahead window; a later call
            // resumes with it.
            if (start > positionNanos + AHEAD_NANOS) {
                break;
            }
            long length = blocks.durationNanos(next);
            if (length == 0 && next == n - 1) {
                // The last sample without a duration ends where the track does, once that is known.
                if (!blocks.complete()) {
                    break;
                }
                length = Math.max(0, blocks.endNanos() - start);
            }
            // Cues that ended before the window behind the position are skipped.
            if (start + length < Math.max(fromNanos, positionNanos - BEHIND_NANOS)) {
                continue;
            }
            SubtitleCue cue;
            try {
                byte[] sample = blocks.sample(next, decoder.maxSampleBytes());
                // A null sample is counted as refused and as a problem, then skipped.
                if (sample == null) {
                    refused++;
                    problems.count("a sample larger than this mod reads");
                    continue;
                }
                // The edges are passed to the decoder as whole milliseconds, truncated.
                cue = decoder.decode(sample, start / 1_000_000L, (start + length) / 1_000_000L);
            } catch (RuntimeException e) {
                // A single bad sample is skipped; a long run of them gives up on the track.
                problems.count(UNREADABLE);
                if (++failedRun >= FAILED_RUN) {
                    throw new IOException("its last " + FAILED_RUN + " cues could not be read");
                }
                continue;
            }
            failedRun = 0;
            // Null cues and cues whose key is already held are dropped, so overlapping rereads
            // after a reopen add no duplicates.
            if (cue == null || !seen.add(cue.key())) {
                continue;
            }
            cues.add(cue);
            held += bytesHeld(cue);
            changed = true;
        }
        return cues.size();
    }

    /** Drops the cues far behind or far ahead of the position. */
    void prune(long positionMillis) {
        // behind is the position minus ten seconds in ms: at 25000 ms it is 15000, and
        // coveredNanos rises to 15 s but never falls.
        long behind = positionMillis - BEHIND_NANOS / 1_000_000L;
        coveredNanos = Math.max(coveredNanos, behind * 1_000_000L);
        // A cue is kept only if it ends at or after behind and starts no later than two minutes
        // ahead.
        long ahead = positionMillis + 120_000L;
        for (Iterator<SubtitleCue> it = cues.iterator(); it.hasNext();) {
            SubtitleCue cue = it.next();
            if (cue.endMs() >= behind && cue.startMs() <= ahead) {
                continue;
            }
            it.remove();
            // Removing the key from seen lets the same cue be read again if the position returns.
            seen.remove(cue.key());
            held -= bytesHeld(cue);
            changed = true;
        }
    }

    /**
     * While indexing is incomplete this is how far the index reaches; once complete it is the next
     * unread sample's start, or Long.MAX_VALUE when every sample was read, so no forward jump can
     * trigger a reopen.
     */
    private long reached() {
        if (!blocks.complete()) {
            return blocks.indexedNanos();
        }
        long n = blocks.count();
        return next < n ? blocks.startNanos(next) : Long.MAX_VALUE;
    }

    /** Reopens the blocks a little behind the position and sets up the decoder for the track. */
    void open(long positionNanos) throws IOException {
        // opened is cleared first, so a failure partway through leaves the next turn to open
        // again.
        opened = false;
        publishedSinceOpen = false;
        fromNanos = Math.max(0, positionNanos - BEHIND_NANOS);
        coveredNanos = fromNanos;
        blocks.seek(fromNanos);
        MediaTrack track = blocks.track();
        if (!track.playable()) {
            throw new IOException("its subtitle track cannot be read: " + track.unplayable);
        }
        // The decoder is created once per reader; later opens only reset it.
        if (decoder == null) {
            this.decoder = SubtitleSamples.decoder(track, blocks.tracks(), problems);
        }
        if (decoder == null) {
            throw new IOException("its subtitle track is not one this mod reads");
        }
        decoder.reset();
        tablesAtOpen = blocks.tableBytes();
        // Reading resumes at the sample index the blocks report as first after the seek.
        next = blocks.first();
        opened = true;
    }

    /**
     * Cue content size plus the fixed SEEN_BYTES; read adds and prune subtracts the same figure,
     * so held stays balanced.
     */
    private static long bytesHeld(SubtitleCue cue) {
        return com.callaza.soundstage.core.video.SubtitleBudget.bytesOf(cue) + SEEN_BYTES;
    }

    int refused() {
        return refused;
    }

    long held() {
        return held;
    }

    DecodeProblems problems() {
        return problems;
    }

    /** A copy ordered by when each cue is shown. */
    List<SubtitleCue> sorted() {
        // Sorting a copy leaves the kept list in read order.
        List<SubtitleCue> copy = new ArrayList<>(cues);
        copy.sort(Comparator.comparingLong(SubtitleCue::startMs));
        return copy;
    }

    /** Opens the source afresh. */
    public interface Opener {
        ByteSource open() throws IOException;
    }
}
