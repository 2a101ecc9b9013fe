/*
 * Holds one track's description together with growable parallel sample tables (offset, size,
 * decode time, composition offset, sync flag, optional duration) indexed by absolute sample
 * number. A demuxer thread appends rows under the edit lock, and a consumer may later trim the
 * front with release, which swaps in fresh arrays inside a seqlock. The hot per-sample readers
 * take no lock: they snapshot the stamp, read the arrays and retry until the stamp proves no swap
 * happened meanwhile. Timestamps stay in native timescale units until a reader converts them,
 * applying the composition offset and edit start for presentation time. A release/acquire played
 * watermark lets the host measure how much is buffered ahead of playback.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.ColorInfo;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;

/**
 * One audio, video, or subtitle track – its kind, codec and configuration, and {@code stbl}-style sample tables.
 *
 * <p>Sample times are kept in native {@link #timescale} units and converted to nanoseconds by {@link #toNanos}.
 * See {@link dev.calbevel.armaweave.media.Codec.Kind} for the kind a track resolves to.</p>
 */
public final class MediaTrack {

    /** Four-character kind of the track: {@code vide} video, {@code soun} audio, {@code text}/{@code sbtl} subtitle. */
    public String handler = "";
    /** Codec fourcc or codec id as it appears in the container. */
    public String codec = "";
    /** ISO-639 language code, or {@code und}. */
    public String language = "und";
    /** Human-readable track name, or empty. */
    public String name = "";
    /** What the codec string maps to, or {@link Codec#UNKNOWN} to fall back to the handler. */
    public Codec codecId = Codec.UNKNOWN;
    /** Track id as numbered by the container. */
    public int id;
    /** Codec-specific configuration (codec-private data); empty when there is none. */
    public byte[] config = new byte[0];
    /** Coded video width in pixels; 0 for non-video. */
    public int width, height;
    /** Display (presentation) width and height in pixels as stated by the container; 0 when not stated. */
    public int displayWidth, displayHeight;
    /** Sample rate in Hz; 0 for non-audio. */
    public int sampleRate;
    /** Channel count; 0 for non-audio. */
    public int channels;
    /** NAL unit length prefix size (1, 2, or 4) for AVC/HEVC; 4 when not length-prefixed. */
    public int nalLength = 4;
    /** Bits per sample for integer PCM; 0 where word size doesn't apply. */
    public int bitDepth;
    /** Nominal frame (or packet) duration in nanoseconds, 0 if unknown. */
    public long defaultDurationNanos;
    /** Parameter sets (H.264 SPS/PPS, H.265 VPS/SPS/PPS, …) split out of codec-private data, or empty. */
    public byte[][] parameterSets = new byte[0][];
    /** Color description, or null when unstated. */
    public ColorInfo color;
    /** Flagged as the default track. */
    public boolean defaultTrack;
    /** Forced-subtitle flag. */
    public boolean forced;
    /** Non-blank when the codec/profile can't be decoded and the track shouldn't be offered; the reason shown to the user. */
    public String unplayable = "";
    /** Content encoding of the samples, or null for a plain track; applied to each frame when {@link ContentEncoding#appliesToFrames()}. */
    public ContentEncoding encoding;
    /** Raw track-kind hint (e.g. {@code commentary}) when the container states one, else empty. */
    public String kind = "";

    /** Samples added so far. */
    public volatile int count;

    // ── timing ──

    /** Units per second of this track's native timestamps. */
    public long timescale = 1;
    /** Track duration in native units, from the track header (0 when the container states none). */
    public long durationUnits;
    /** Edit start in native units, subtracted from each presentation time (0 when unedited). */
    long editStartUnits;

    // ── sample tables ──

    volatile long[] offset;
    /**
     * Byte size of each sample; append never stores a zero or negative size, so a populated slot
     * always holds at least one byte.
     */
    volatile int[] size;
    /** Decode timestamp per sample, in native {@link #timescale} units. */
    volatile long[] dtsUnits;
    /**
     * Composition offset per sample in native units (PTS minus DTS), nonzero when frames are
     * reordered.
     */
    volatile int[] ctsOffset;
    /**
     * Keyframe flag per sample; a slot past the populated range reads as false through keyAt.
     */
    volatile boolean[] sync;

    /**
     * Optional per-sample duration in native {@link #timescale} units, {@code null} when no sample states one.
     */
    volatile long[] sampleUnits;

    /** First index still populated; {@code 0} until the host trims released samples. */
    private volatile int first;
    // ── seqlock for the hot per-sample readers ──
    //
    // Odd while a structural mutation (clear/release swapping the arrays) is in flight.
    // Hot readers (ptsNanos/dtsAt/sizeAt/offsetAt/keyAt/ctsAt/durationNanos) read `stamp`,
    // load the arrays, compute, then re-check `stamp` and retry if it moved — so a
    // half-swapped array is never read. Membership readers stay best-effort (the worst case
    // there is a briefly stale count/range).
    private volatile int stamp;
    /** One past the last played sample index. */
    private int played;
    /**
     * Gives release/acquire access to the plain played field, so a watermark stored by one thread
     * is seen in order by another without making the field volatile.
     */
    private static final VarHandle PLAYED;
    // Guards structural mutations, so two threads can't corrupt the arrays/count/first.
    private final Object edit = new Object();
    /**
     * Lazily built unit algebra, guarded by the monitor of units().
     */
    private Units units;

    static {
        try {
            // Resolved once at class load; the lookup can only fail if the field is renamed or
            // retyped, which makes the class unusable.
            PLAYED = MethodHandles.lookup().findVarHandle(MediaTrack.class, "played", int.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The kind this track resolves to — {@link #codecId}, falling back to the {@link #handler}. */
    public Codec.Kind kind() {
        // An explicitly mapped codec wins; only an unmapped codec consults the handler fourcc.
        return codecId == Codec.UNKNOWN ? kindOfHandler() : codecId.kind();
    }

    /** The kind named by the {@link #handler} fourcc (for tracks whose codec is {@link Codec#UNKNOWN}). */
    private Codec.Kind kindOfHandler() {
        // Handlers not listed here, including the empty default, resolve to OTHER.
        return switch (handler) {
            case "vide" -> Codec.Kind.VIDEO;
            case "soun" -> Codec.Kind.AUDIO;
            case "text", "sbtl", "subt", "clcp" -> Codec.Kind.TEXT;
            default -> Codec.Kind.OTHER;
        };
    }

    /** Whether this track carries video. */
    public boolean isVideo() {
        return kind() == Codec.Kind.VIDEO;
    }

    /** Whether this track carries audio. */
    public boolean isAudio() {
        return kind() == Codec.Kind.AUDIO;
    }

    /** Whether this track carries text (subtitles). */
    public boolean isText() {
        return kind() == Codec.Kind.TEXT;
    }

    /** Whether the container judged the codec decodable; false when {@link #unplayable} carries the reason. */
    public boolean playable() {
        return unplayable.isEmpty();
    }

    /** The track's unit algebra; built on first use and cached. */
    public synchronized Units units() {
        // Built from codecId and config as they stand on first call; changing either afterwards
        // doesn't rebuild the cached value.
        return units == null ? (units = Units.of(codecId, config)) : units;
    }

    /**
     * Decode one frame when this track's content encoding applies to frames and is readable. A failure yields an empty result
     * rather than stalling the demuxer; otherwise, and for empty frames, the frame passes through untouched.
     */
    public byte[] decode(byte[] frame) {
        ContentEncoding e = encoding;
        // A frame is returned as the same array whenever no decoding applies, so callers must not
        // assume a copy.
        if (e == null || !e.appliesToFrames() || !e.readable() || frame.length == 0) return frame;
        byte[] plain = e.decode(frame);
        // A null from the encoding marks a failed decode; returning an empty array lets the
        // demuxer move on instead of stalling.
        return plain == null ? new byte[0] : plain;
    }

    // ── derived views ──

    /**
     * The frame rate in frames per second — from {@link #defaultDurationNanos} when the container stated one, else measured from the decode timeline; 0 when unknown.
     */
    public double frameRate() {
        // Example: a stated 40,000,000 ns duration gives 1e9 / 4e7 = 25 fps.
        if (defaultDurationNanos > 0) return 1_000_000_000d / defaultDurationNanos;
        for (;;) {
            int f = this.first, n = this.count;
            // The span covers n - f - 1 intervals; with fewer than two samples there is no
            // interval and the rate is 0.
            long span = n - f > 1 ? dtsAt(n - 1) - dtsAt(f) : 0;
            // Retries when a concurrent release moved first between the reads. Example: 101
            // samples spanning 360,000 units at a 90,000 timescale give 100 * 90,000 / 360,000 =
            // 25 fps.
            if (f == this.first) return span > 0 ? 1d * (n - f - 1) * timescale / span : 0;
        }
    }

    // ── size accounting ──

    /** Whether a sample with {@code size} bytes is kept — an empty sample isn't. */
    static boolean kept(long size) {
        // Used by append to drop zero-byte samples before they take a row.
        return size > 0;
    }

    // ── native units ↔ nanoseconds ──

    /** {@code units} in this track's clock, as nanoseconds. */
    long toNanos(long units) {
        return Nanos.of(units, timescale);
    }

    /** Set the played watermark past the absolute sample index {@code i}. */
    void played(int i) {
        // Stores i + 1 with release semantics, so a reader that acquires the watermark also sees
        // everything written before it.
        PLAYED.setRelease(this, i + 1);
    }

    int played() {
        return (int) PLAYED.getAcquire(this);
    }

    /** Whether fewer than two samples, or less than two seconds of presentation time, are buffered past the played mark. */
    boolean hasRoom() {
        // Counting starts at the later of first and played, since released samples are no longer
        // in the tables.
        int n = count, from = Math.max(first, played());
        // Example: samples at 0 s and 1.5 s past the mark leave room; at 0 s and 2 s they don't.
        return n - from < 2 || ptsNanos(n - 1) - ptsNanos(from) < 2_000_000_000L;
    }

    /** Estimated sample-table bytes held by samples not yet played. */
    long unplayedBytes() {
        // Widened to long before subtracting; zero or negative when playback has caught up with
        // the appended samples.
        long rows = (long) count - Math.max(first, played());
        if (rows <= 0) return 0;
        // 8 B offset + 8 B dts + 4 B size + 4 B cts + 1 B sync, + 8 B/row when
        // per-sample durations are stored.
        return rows * (sampleUnits == null ? 25 : 33);
    }

    // ── single-sample reads ──

    /** The earliest index still populated; {@code 0} until the host trims released samples. */
    public int first() {
        return first;
    }

    /** Slot of {@code i} when it lies in the populated range {@code [first, first+length)}, else -1. */
    private int slot(int i, int length) {
        // Example: with first = 100 and a 256-slot array, index 99 and index 356 both give -1, and
        // index 100 gives slot 0.
        int k = i - first;
        return k < 0 || k >= length ? -1 : k;
    }

    /** Whether the seqlock snapshot taken at {@code s1} was structurally quiet (no mutation in flight, none since). */
    private boolean steady(int s1) {
        // The fence keeps the preceding array loads from being reordered after the re-read of
        // stamp, so a matching even stamp proves the snapshot came from one consistent set of
        // arrays.
        VarHandle.acquireFence();
        return (s1 & 1) == 0 && s1 == stamp;
    }

    /** Yield one contended spin of a hot reader's seqlock retry. */
    private static void spin() {
        Thread.onSpinWait();
    }

    /** The duration of sample {@code i} in nanoseconds — its explicit duration when the container stated one, else up to the next sample's PTS, else 0. */
    public long durationNanos(int i) {
        for (;;) {
            int s = stamp;
            long[] u = this.sampleUnits;
            // A missing duration column, or an index outside it, reads as 0 and falls through to
            // the next-sample estimate.
            int k = u == null ? -1 : slot(i, u.length);
            long d = k < 0 ? 0 : u[k];
            if (steady(s)) {
                // Zero is also what append stores for rows added without a duration, so those rows
                // use the fallback too.
                if (d > 0) return toNanos(d);
                break;
            }
            spin();
        }
        // The last sample has no successor and gets 0; the clamp keeps a reordered successor with
        // an earlier PTS from yielding a negative duration.
        return i + 1 < count ? Math.max(0, ptsNanos(i + 1) - ptsNanos(i)) : 0;
    }

    /** The presentation timestamp of sample {@code i} in nanoseconds: DTS plus CTS offset, less the edit start, clamped at 0. */
    public long ptsNanos(int i) {
        for (;;) {
            int s = stamp;
            long[] dd = this.dtsUnits;
            int[] co = ctsOffset;
            int k = dd == null ? -1 : slot(i, dd.length);
            // Example: DTS 3000, CTS offset 1500 and edit start 1000 give 3500 native units before
            // toNanos; an out-of-range index reads as 0 units.
            long u = k < 0 ? 0 : dd[k] + (co != null && k < co.length ? co[k] : 0);
            // Clamping before conversion keeps samples that lie before the edit start at time 0
            // rather than negative.
            if (steady(s)) return toNanos(Math.max(0, u - editStartUnits));
            spin();
        }
    }

    /** The decode timestamp of sample {@code i}, in native {@link #timescale} units. */
    public long dtsAt(int i) {
        for (;;) {
            int s = stamp;
            long[] d = this.dtsUnits;
            int k = d == null ? -1 : slot(i, d.length);
            long v = k < 0 ? 0 : d[k];
            if (steady(s)) return v;
            spin();
        }
    }

    /** The composition-time offset of sample {@code i} (PTS minus DTS). */
    public int ctsAt(int i) {
        for (;;) {
            int s = stamp;
            int[] c = this.ctsOffset;
            int k = c == null ? -1 : slot(i, c.length);
            int v = k < 0 ? 0 : c[k];
            if (steady(s)) return v;
            spin();
        }
    }

    /** Whether sample {@code i} is a sync (keyframe) sample; true when no sync table exists. */
    public boolean keyAt(int i) {
        for (;;) {
            int s = stamp;
            boolean[] y = this.sync;
            int k = y == null ? -1 : slot(i, y.length);
            // No sync table at all means every sample counts as a keyframe; with a table, an
            // out-of-range index is not a keyframe.
            boolean v = y == null || (k >= 0 && y[k]);
            if (steady(s)) return v;
            spin();
        }
    }

    /** The byte offset of sample {@code i}, or -1 when out of range. */
    public long offsetAt(int i) {
        for (;;) {
            int s = stamp;
            long[] o = this.offset;
            int k = o == null ? -1 : slot(i, o.length);
            // -1 distinguishes out of range from a real offset of 0.
            long v = k < 0 ? -1 : o[k];
            if (steady(s)) return v;
            spin();
        }
    }

    /** The byte size of sample {@code i}, or 0 when out of range. */
    public int sizeAt(int i) {
        for (;;) {
            int s = stamp;
            int[] z = this.size;
            int k = z == null ? -1 : slot(i, z.length);
            int v = k < 0 ? 0 : z[k];
            if (steady(s)) return v;
            spin();
        }
    }

    /** The track duration in nanoseconds from its header, or 0 when the container states none. */
    public long durationNanos() {
        return toNanos(durationUnits);
    }

    /**
     * The heap held by this track's sample tables, in bytes.
     */
    public long tableBytes() {
        for (;;) {
            int s = stamp;
            long[] o = this.offset, dd = this.dtsUnits, u = this.sampleUnits;
            int[] z = this.size, co = this.ctsOffset;
            boolean[] y = this.sync;
            // Measures allocated capacity of every column, including empty slots past count, not
            // just populated rows.
            long v = 8L * (o == null ? 0 : o.length)
                    + 8L * (dd == null ? 0 : dd.length) + 8L * (u == null ? 0 : u.length)
                    + 4L * (z == null ? 0 : z.length) + 4L * (co == null ? 0 : co.length)
                    + (y == null ? 0 : y.length);
            if (steady(s)) return v;
            spin();
        }
    }

    // ── lookups ──

    /**
     * The greatest sync sample at or before {@code nanos} by presentation time. PTS isn't monotonic in decode order (B-frames), so the search takes the last one presented ≤ the
     * target and stops early once a keyframe's decode time lies past the target by more than two seconds.
     */
    public int syncAtOrBefore(long nanos) {
        // When no keyframe is presented at or before the target, the first populated index is
        // returned.
        int best = first;
        for (int i = first; i < count; i++) {
            // The trailing else binds to the inner test, so the two-second early stop only fires
            // on keyframes presented after the target, comparing their decode time with the
            // target.
            if (keyAt(i)) if (ptsNanos(i) <= nanos) best = i;
            else if (toNanos(dtsAt(i)) > nanos + 2_000_000_000L) break;
        }
        return best;
    }

    /**
     * The lowest index whose PTS ≥ {@code nanos} (binary search), else the last.
     */
    public int firstAtOrAfter(long nanos) {
        int lo = first, hi = count;
        while (lo < hi) {
            // Unsigned shift keeps the midpoint correct even if lo + hi exceeds Integer.MAX_VALUE.
            int mid = (lo + hi) >>> 1;
            // The bisection relies on PTS rising with index over the searched range.
            if (ptsNanos(mid) < nanos) lo = mid + 1;
            else hi = mid;
        }
        // When every PTS is below the target, lo equals count and is clamped to count - 1; with an
        // empty table, count equals first and the result is first.
        return Math.min(lo, Math.max(first, count - 1));
    }

    // ── building the tables ──

    public void append(long offset, int size, long dtsUnits, int ctsOffset, boolean sync) {
        // Records no explicit duration, so durationNanos falls back to the next sample's PTS.
        append(offset, size, dtsUnits, ctsOffset, sync, 0);
    }

    public void append(long offset, int size, long dtsUnits, int ctsOffset, boolean sync, long durationUnits) {
        // Dropped samples get no row, so absolute indices count only non-empty samples.
        if (!kept(size)) return; // nothing to read, zero bytes
        synchronized (edit) {
            // k is the array slot of the new row, since slot 0 holds sample first.
            int n = this.count, k = n - first;
            // grow only copies existing slots, so a lock-free reader holding either the old or the
            // new array sees the same values for every populated index.
            if (this.offset == null || k == this.offset.length) grow(k, durationUnits > 0);
            // The duration column is created on the first sample that states one; earlier rows
            // read as 0 and use the PTS fallback.
            if (durationUnits > 0 && sampleUnits == null) sampleUnits = new long[this.offset.length];
            if (sampleUnits != null) sampleUnits[k] = durationUnits;
            this.offset[k] = offset;
            this.size[k] = size;
            this.dtsUnits[k] = dtsUnits;
            this.ctsOffset[k] = ctsOffset;
            this.sync[k] = sync;
            // The volatile write of count comes last, so a reader that sees the new count also
            // sees the row's stored fields.
            count = n + 1;
        }
    }

    /** Grow every table in lockstep to {@code max(256, 2·k)}, carrying the duration column only when it already exists (or is about to). */
    private void grow(int k, boolean forDurations) {
        // Example: the first append (k = 0) allocates 256 slots; a full 256-slot table grows to
        // 512.
        int cap = Math.max(256, k * 2);
        // Arrays.copyOf pads new slots with false, 0 or 0L, which the readers treat as empty
        // values.
        sync = Arrays.copyOf(sync == null ? new boolean[0] : sync, cap);
        size = Arrays.copyOf(size == null ? new int[0] : size, cap);
        dtsUnits = Arrays.copyOf(dtsUnits == null ? new long[0] : dtsUnits, cap);
        offset = Arrays.copyOf(offset == null ? new long[0] : offset, cap);
        ctsOffset = Arrays.copyOf(ctsOffset == null ? new int[0] : ctsOffset, cap);
        // The duration column stays absent until some sample needs it, saving 8 bytes per row.
        if (sampleUnits != null || forDurations)
            sampleUnits = Arrays.copyOf(sampleUnits == null ? new long[0] : sampleUnits, cap);
    }

    /**
     * Keeps the arrays allocated, so the next append writes into slot 0 of the existing storage.
     */
    public void clear() {
        synchronized (edit) {
            // An odd stamp makes any concurrent hot reader retry until the reset is complete.
            stamp++;
            first = 0;
            count = 0;
            // Zeroing the watermark inside the odd window means hasRoom and unplayedBytes never
            // pair the new zero count with a stale played mark.
            PLAYED.setRelease(this, 0); // under the seqlock: readers steady to a zeroed watermark
            stamp++;
        }
    }

    /** Keep only samples below the absolute index {@code n}, when {@code n} lies in the populated range. */
    public void truncate(int n) {
        synchronized (edit) {
            // Only count shrinks; stale rows past it remain in the arrays until later appends
            // overwrite them.
            if (n < first || n >= count) return;
            count = n;
        }
    }

    // ── consume trim ──

    /**
     * Drop samples below {@code upTo} by copying the remaining tables into fresh arrays and setting {@link #first}. Indices stay absolute; reading a dropped sample
     * yields the out-of-range value.
     */
    public void release(int upTo) {
        synchronized (edit) {
            int n = this.count;
            // Ignores trims that drop nothing or reach past count; releasing up to count leaves an
            // empty, still-allocated table.
            if (upTo <= first || upTo > n) return;
            int from = upTo - first, keep = n - upTo;
            // Example: first = 0, count = 1000, upTo = 600 gives from = 600, keep = 400 and 800
            // fresh slots, with first becoming 600 so sample 600 sits in slot 0.
            int cap = Math.max(256, keep * 2);
            // Fresh arrays are built first, then published together under the seqlock.
            long[] o = Arrays.copyOfRange(offset, from, from + cap);
            long[] d = Arrays.copyOfRange(dtsUnits, from, from + cap);
            int[] z = Arrays.copyOfRange(size, from, from + cap);
            int[] c = Arrays.copyOfRange(ctsOffset, from, from + cap);
            boolean[] y = Arrays.copyOfRange(sync, from, from + cap);
            long[] u = sampleUnits == null ? null : Arrays.copyOfRange(sampleUnits, from, from + cap);
            stamp++; // odd: publish below is in-flight for the hot readers
            offset = o;
            dtsUnits = d;
            size = z;
            ctsOffset = c;
            sync = y;
            sampleUnits = u;
            // first changes inside the same odd window, so slot() never pairs the new arrays with
            // the old origin.
            first = upTo;
            stamp++; // even: steady again
        }
    }

    /**
     * A new track with this track's description copied, without its samples, timing or playback state.
     */
    public MediaTrack describedLike() {
        // The copy starts with no samples, its own played mark and default id, timescale,
        // durations, edit start and unplayable reason.
        var t = new MediaTrack();
        t.handler = handler;
        t.codec = codec;
        t.language = language;
        t.name = name;
        t.codecId = codecId;
        // Assigns the same array, so the new track shares config bytes and parameter sets with
        // this one rather than owning copies.
        t.config = config;
        t.width = width;
        t.height = height;
        t.displayWidth = displayWidth;
        t.displayHeight = displayHeight;
        t.sampleRate = sampleRate;
        t.channels = channels;
        t.nalLength = nalLength;
        t.bitDepth = bitDepth;
        t.defaultDurationNanos = defaultDurationNanos;
        t.parameterSets = parameterSets;
        t.color = color;
        t.defaultTrack = defaultTrack;
        t.forced = forced;
        t.kind = kind;
        t.encoding = encoding;
        return t;
    }

    /**
     * The presentation timestamp of the last sample in nanoseconds (0 when none).
     */
    public long lastPtsNanos() {
        int n = count;
        // No populated samples, including after clear or a full release, gives 0.
        return n <= first ? 0 : ptsNanos(n - 1);
    }
}
