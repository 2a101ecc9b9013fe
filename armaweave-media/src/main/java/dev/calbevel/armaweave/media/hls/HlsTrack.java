/*
 * Wraps one stream's sample table in a 1 µs timescale and filters samples before they are
 * appended. It keeps the last DTS, the highest PTS and that sample's duration. Audio must move
 * past half the last sample, and video must go forward in DTS or be a later keyframe. `resync`,
 * `cleared` and `cutAt` clear `synced`, after which a backward video sample is only accepted if it
 * is a keyframe past the last PTS.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.media.container.MediaTrack;

/** One stream's sample table, fed in microseconds and guarded against out-of-order samples. */
final class HlsTrack {

    /** The table's timescale: microseconds. */
    static final long TIMESCALE = 1_000_000;

    final MediaTrack table;
    final boolean video;
    final int ordinal;

    /**
     * Highest accepted PTS and its duration, in µs; MIN_VALUE means no sample yet, so anything is
     * accepted.
     */
    private long lastPts = Long.MIN_VALUE, lastDur;
    private long lastDts;
    /** False until a sample was accepted after a resync, clear or cut. */
    private boolean synced;

    HlsTrack(MediaTrack like, int id, int ordinal) {
        // A fresh table described like the source track, with zero duration.
        table = like.describedLike();
        table.timescale = TIMESCALE;
        table.id = id;
        table.durationUnits = 0;
        video = like.isVideo();
        this.ordinal = ordinal;
    }

    /** A new epoch: its decode order restarts. */
    void resync() { synced = false; }

    /** Drops all samples and the timing state. */
    void cleared() { table.clear(); lastPts = Long.MIN_VALUE; synced = false; }

    /** Drops every sample at or after {@code micros} and rewinds the timing state to the
     * last surviving sample. */
    void cutAt(long micros) {
        MediaTrack t = table;
        int n = t.count;
        while (n > t.first() && t.ptsNanos(n - 1) / 1_000 >= micros) n--;
        t.truncate(n);
        // With no sample left, the state resets so the next sample is accepted unconditionally.
        lastPts = n > t.first() ? t.ptsNanos(n - 1) / 1_000 : Long.MIN_VALUE;
        lastDur = n > t.first() ? t.durationNanos(n - 1) / 1_000 : 0;
        lastDts = n > t.first() ? t.dtsAt(n - 1) : 0;
        synced = false;
    }

    /** True for a video keyframe that steps back in DTS on a synced track. */
    boolean restartsAt(long dts, boolean key) { return video && synced && key && dts <= lastDts; }

    /** Takes one measured sample (microseconds from the epoch origin) if the track
     * accepts it; a rejected backward video sample unsyncs the track. */
    void add(long offset, int size, long dts, long pts, boolean key, long dur) {
        if (!accepts(dts, pts, key)) {
            // Only a rejected video sample that goes backward in DTS drops sync.
            if (video && synced && dts < lastDts) synced = false;
            return;
        }
        synced = true;
        // The composition offset is stored as an int: PTS minus DTS in µs.
        table.append(offset, size, dts, (int) (pts - dts), key, dur);
        table.durationUnits = Math.max(table.durationUnits, pts + dur);
        lastDts = dts;
        // `lastPts` only moves forward, so an earlier B-frame does not lower the bar.
        if (pts >= lastPts) { lastPts = pts; lastDur = dur; }
    }

    private boolean accepts(long dts, long pts, boolean key) {
        if (lastPts == Long.MIN_VALUE) return true;
        // Example: last PTS 1000 µs with a 20000 µs duration requires a PTS greater than 11000 µs.
        if (!video) return pts > lastPts + lastDur / 2;     // past half the last sample's span
        if (synced && dts > lastDts) return true;           // forward decode order
        return key && pts > lastPts;                        // a keyframe later than the last sample
    }
}
