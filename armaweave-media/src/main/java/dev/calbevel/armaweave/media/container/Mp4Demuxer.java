/*
 * Demuxes MP4 by scanning top-level boxes from offset 0. The head scan stops at the first moof
 * after it has parsed moov into tracks through Mp4Tracks and loaded any sidx into the fragment
 * list. Each moof goes to Mp4Fragments, whose samples are appended to the matching track. Past the
 * first moof, a daemon thread continues the scan from pos, paced by ReadAhead. A seek stores a
 * file offset in jumpTo, and the thread applies it by clearing the tracks and restarting there.
 * The fragment list maps a time to that offset, and complete and indexedNanos report how far the
 * scan has reached.
 */
package dev.calbevel.armaweave.media.container;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;

/**
 * ISO BMFF / MP4 demuxer: progressive files as well as fragmented streams ({@code moof}/{@code trun}).
 * A {@code sidx} segment index, or else the trailing {@code mfra}, serves seeks. Fragments past the
 * first {@code moof} are indexed on a background thread paced by {@link ReadAhead}.
 */
public final class Mp4Demuxer extends Demuxer {

    /**
     * Wrapped in BufferedSource when present; null only for a demuxer built by init from moov
     * bytes alone.
     */
    private final ByteSource source;
    private final ReadAhead ahead;
    /**
     * Bytes of the whole moov box; every Boxes offset into moov data is relative to this array,
     * and null means no moov has been read yet, which is how the head scan detects a fragment
     * arriving first.
     */
    private byte[] moov;
    /**
     * mvhd timescale and duration; 1000 stays the timescale when there is no mvhd, and a zero
     * duration makes durationNanos fall back to other sources.
     */
    public long movieTimescale = 1000, movieDuration;
    /**
     * Units per second of every Fragment's startUnits and durationUnits, taken from the sidx
     * (clamped to at least 1) or from the track chosen in the mfra.
     */
    public long sidxTimescale = 1;
    private boolean fragmented;
    /**
     * mehd fragment_duration in the movie timescale, 0 when absent.
     */
    private long fragmentDuration;
    /**
     * Written by the head scan, by the indexer thread and by the mfra read under seek, and read by
     * seek and fragments(), so a copy-on-write list lets iteration proceed without locking.
     */
    private final List<Fragment> fragments = new CopyOnWriteArrayList<>();
    private Map<Integer, int[]> trex = new HashMap<>();
    /**
     * Next decode time per track id, carried from one traf to the next so a traf without tfdt
     * continues where the previous one ended; applyJump reseeds it.
     */
    private final Map<Integer, Long> nextDts = new HashMap<>();
    /**
     * Largest dts plus duration seen per track, across all moofs so far, used to grow each track's
     * durationUnits.
     */
    private final Map<MediaTrack, Long> endUnits = new HashMap<>();
    /**
     * True whenever no background scan runs: it starts true so a fully synchronous open reports
     * completion, is set false in startIndexer and returns to true when indexAll ends.
     */
    private volatile boolean complete = true;
    private volatile boolean closed, running, mfraTried;
    private long moovEnd, seenEnd = -1;
    /**
     * File offset of a queued seek, -1 when none; while it is set, indexedNanos reports 0 and
     * stopped ends the current run.
     */
    private volatile long jumpTo = -1;
    /**
     * Presentation time at which the indexed window begins: 0 until a seek moves it to the start
     * of the chosen fragment; it is the value seek returns.
     */
    private volatile long firstNanos;
    /**
     * Offset of the next top-level box to read; used by the head scan and then by the indexer
     * thread.
     */
    private long pos;
    private Thread indexer;

    /** A fragment: file {@code offset} and {@code size}, start and duration in {@link #sidxTimescale} units. */
    public record Fragment(long offset, long size, long startUnits, long durationUnits) {}

    /**
     * Box type and full size including the header, already resolved from the 64-bit and to-end
     * forms.
     */
    private record Header(String type, long size) {}

    private Mp4Demuxer(ByteSource source, LongSupplier clock) {
        this.source = source == null ? null : BufferedSource.of(source);
        this.ahead = new ReadAhead(clock);
    }

    @Override
    public String container() {return "mp4";}

    @Override
    public long durationNanos() {
        // Tries in order the mvhd duration, the mehd fragment duration in the same timescale, the
        // end of the last known fragment in sidx units, and finally the longest track; for
        // instance 90000 at a timescale of 1000 gives 90 s.
        var d = Nanos.of(movieDuration, Math.max(1, movieTimescale));
        if (d > 0)
            return d;
        if (fragmentDuration > 0)
            return Nanos.of(fragmentDuration, Math.max(1, movieTimescale));
        if (!fragments.isEmpty()) {
            var last = fragments.get(fragments.size() - 1);
            // Last fragment's start plus its duration; a last entry built from an mfra has
            // duration 0, so only its start counts.
            return Nanos.of(Nanos.add(last.startUnits, last.durationUnits), sidxTimescale);
        }
        long t = 0;
        for (var track : tracks) t = Math.max(t, track.durationNanos());
        return t;
    }

    /** Magic sniff: a root box an MP4 may start with. */
    public static boolean looksLikeMp4(byte[] b) {
        if (b.length < 8)
            return false;
        // The first box type is at bytes 4 to 7, after its 32-bit size.
        var t = Boxes.fourcc(b, 4);
        return t.equals("ftyp") || t.equals("styp") || t.equals("moov") || t.equals("sidx") || t.equals("moof");
    }

    /** Open a file held in memory, indexing every fragment up front. */
    public static Mp4Demuxer open(byte[] data) throws IOException {
        // With lazy false, read scans every remaining box on the calling thread, so no indexer
        // starts and complete stays true.
        return open(new ByteSource.Memory(data), () -> 0L, true, false);
    }

    /** Index only a moov box held in memory; the demuxer has no source. */
    static Mp4Demuxer init(byte[] moov) throws IOException {
        // No source and no clock; readMoov then gives Mp4Tracks a length of 0, and seenEnd returns
        // 0.
        var d = new Mp4Demuxer(null, null);
        d.moov = moov;
        try {
            // The box spans the whole array with an 8-byte header.
            d.readMoov(new Boxes.Box("moov", 0, 8, moov.length));
        } catch (RuntimeException e) {
            throw damaged(e);
        }
        if (d.tracks.isEmpty())
            throw new java.io.IOException("no playable track");
        return d;
    }

    /** {@code mvex/trex} sample defaults of a fragmented moov, by track id. */
    Map<Integer, int[]> trex() {return trex;}

    /** Open over a source; fragments past the first are indexed on a background thread. */
    public static Mp4Demuxer open(ByteSource source) throws IOException {
        return open(source, () -> 0L, true, true);
    }

    /** Open over a source with a clock for the read-ahead pacing. */
    public static Mp4Demuxer open(ByteSource source, LongSupplier clock) throws IOException {
        return open(source, clock, true, true);
    }

    /** Open over a source; with {@code samples} false the scan stops at the first moof without indexing it. */
    public static Mp4Demuxer open(ByteSource source, boolean samples) throws IOException {
        return open(source, () -> 0L, samples, true);
    }

    /** As {@link #open(ByteSource, boolean)}, with a clock for the read-ahead pacing. */
    static Mp4Demuxer open(ByteSource source, LongSupplier clock, boolean samples) throws IOException {
        return open(source, clock, samples, true);
    }

    private static Mp4Demuxer open(ByteSource source, LongSupplier clock, boolean samples, boolean lazy) throws IOException {
        // Runtime exceptions from the box parsers become the IOException from damaged;
        // IOExceptions pass through unchanged.
        try {
            return read(source, clock, samples, lazy);
        } catch (RuntimeException e) {
            throw damaged(e);
        }
    }

    private static Mp4Demuxer read(ByteSource source, LongSupplier clock, boolean samples, boolean lazy) throws IOException {
        var d = new Mp4Demuxer(source, clock);
        // Sniffs the first 12 bytes before any box walk.
        if (!looksLikeMp4(d.source.read(0, 12)))
            throw new java.io.IOException("not an MP4 file");
        long length = source.length();
        Header h;
        // Every box before the first moof is taken, so moov and any leading sidx are read; h is
        // left at that moof, or null at the end of the file.
        while ((h = d.header(d.pos)) != null && !h.type.equals("moof"))
            d.pos = d.handle(h, d.pos);
        // A non-null h with no moov means the scan stopped at a moof before any moov.
        if (d.moov == null && h != null)
            throw new java.io.IOException("a fragment before the moov box");
        if (d.moov == null)
            throw new java.io.IOException("no moov box");
        if (d.tracks.isEmpty())
            throw new java.io.IOException("no playable track");
        // Without a moof, as in a progressive file, or when samples are not wanted, the demuxer
        // returns with complete still true and no thread.
        if (!samples || h == null)
            return d;
        d.pos = d.handle(h, d.pos); // the first moof, where the head scan stopped
        // A first moof that ends the file leaves nothing to scan, so no indexer starts.
        if (d.pos >= length)
            return d;
        // Starting under the demuxer's lock keeps running and complete consistent with seek and
        // indexAll, which change them under the same lock.
        if (lazy)
            synchronized (d) {d.startIndexer();}
        else {
            while ((h = d.header(d.pos)) != null)
                d.pos = d.handle(h, d.pos);
        }
        return d;
    }

    /** Top-level box header at {@code at}, or {@code null} when too few bytes remain for one. */
    private Header header(long at) throws IOException {
        long length = source.length();
        // Fewer than 8 bytes left cannot hold a size and type, and that ends any scan.
        if (at + 8 > length)
            return null;
        // 16 bytes cover the 64-bit largesize form; near the end of the file the read can be
        // shorter.
        var h = source.read(at, 16);
        if (h.length < 8)
            return null;
        long size = Boxes.u32(h, 0);
        var type = Boxes.fourcc(h, 4);
        // Size 1 means the real size is the 64-bit value after the type, and size 0 means the box
        // runs to the end of the file; size 0 at offset 1000 of a 5000-byte file gives 4000.
        if (size == 1 && h.length >= 16)
            size = (Boxes.u32(h, 8) << 32) | Boxes.u32(h, 12);
        else if (size == 0)
            size = length - at;
        // A size below 8 cannot contain its own header, and the upper bound keeps at + size from
        // overflowing, so the scan always moves forward.
        if (size < 8 || size > Long.MAX_VALUE - at)
            throw new java.io.IOException("bad box " + type);
        return new Header(type, size);
    }

    /** Take one top-level box, the next offset returned. */
    private long handle(Header h, long at) throws IOException {
        switch (h.type) {
            case "moov" -> {
                // Only the first moov is used; later ones are stepped over.
                if (moov == null)
                    readMoovBox(at, h.size);
            }
            // A sidx is read whole up to 16 MiB.
            case "sidx" -> readSidx(source.read(at, (int) Math.min(h.size, 16 << 20)), at);
            case "moof" -> readMoof(moof(at, h.size), at);
            // Every other box, mdat included, is skipped by its size.
            default -> {}
        }
        return at + h.size;
    }

    /** Read a whole moof box; one past the end or cut short is an error. */
    private byte[] moof(long at, long size) throws IOException {
        // The size must fit in the bytes left and in an int-sized array; anything larger cannot be
        // a complete moof.
        if (size > Math.min(source.length() - at, Integer.MAX_VALUE))
            throw new java.io.IOException("a moof past the end");
        var moof = source.read(at, (int) size);
        if (moof.length < size)
            throw new java.io.IOException("a moof box is cut short");
        return moof;
    }

    private void readMoovBox(long at, long size) throws IOException {
        // A moov above 256 MiB is refused before any allocation.
        if (size > (256 << 20))
            throw new java.io.IOException("moov too large");
        var moov = source.read(at, (int) size);
        if (moov.length < size)
            throw new java.io.IOException("moov cut short");
        this.moov = moov;
        // moovEnd is where seenEnd starts measuring the data after the moov.
        this.moovEnd = at + size;
        readMoov(new Boxes.Box("moov", 0, Boxes.u32(moov, 0) == 1 ? 16 : 8, moov.length));
    }

    private void readMoov(Boxes.Box moov) throws IOException {
        // An mvex child marks the file as fragmented; its trex defaults and mehd duration are read
        // before the tracks.
        var mvex = Boxes.child(this.moov, moov, "mvex");
        fragmented = mvex != null;
        if (fragmented) {
            trex = Mp4Fragments.trex(this.moov, moov);
            var mehd = Boxes.child(this.moov, mvex, "mehd");
            if (mehd != null) {
                // mehd version 1 stores a 64-bit duration and version 0 a 32-bit one, both after
                // the 4-byte version and flags.
                int version = Boxes.version(this.moov, mehd, 8, 12);
                fragmentDuration = version == 1 ? Boxes.u64(this.moov, mehd.body() + 4)
                    : Boxes.u32(this.moov, mehd.body() + 4);
            }
        }
        var mvhd = Boxes.child(this.moov, moov, "mvhd");
        if (mvhd != null) {
            int version = Boxes.version(this.moov, mvhd, 20, 32);
            // Skips version and flags plus the creation and modification times, 8 bytes in version
            // 0 and 16 in version 1, to reach the timescale; the duration follows it.
            int at = mvhd.body() + 4 + (version == 1 ? 16 : 8);
            movieTimescale = Boxes.u32(this.moov, at);
            movieDuration = version == 1 ? Boxes.u64(this.moov, at + 4) : Boxes.u32(this.moov, at + 4);
        }
        // seenEnd is passed as a method reference, so its scan runs on first use and is then
        // cached.
        var reader = new Mp4Tracks(this.moov, fragmented, source == null ? 0 : source.length(),
            this::seenEnd, movieTimescale);
        // Only trak children become tracks; a trak for which the reader returns null is dropped.
        for (var c : Boxes.boxes(this.moov, moov.body(), moov.end())) {
            if (!c.type().equals("trak"))
                continue;
            var t = reader.read(c);
            if (t != null)
                addTrack(t);
        }
    }

    /** Read a {@code sidx} at {@code pos} into the fragment list, unless fragments are already known. */
    private void readSidx(byte[] bytes, long pos) {
        // The first sidx wins, and a box too short for its fixed fields is ignored.
        if (!fragments.isEmpty() || bytes.length < 32)
            return;
        // After the 8-byte header come the version at byte 8, flags to byte 11 and reference_ID at
        // bytes 12 to 15, so the timescale starts at 16.
        int version = bytes[8], p = 16;
        sidxTimescale = Math.max(1, Boxes.u32(bytes, p));
        p += 4;
        long time, first;
        if (version == 0) {
            time = Boxes.u32(bytes, p);
            first = Boxes.u32(bytes, p + 4);
            p += 8;
        } else {
            time = Boxes.u64(bytes, p);
            first = Boxes.u64(bytes, p + 8);
            p += 16;
        }
        // Skips a 16-bit reserved field to reach the 16-bit reference_count.
        int count = Boxes.u16(bytes, p + 2);
        p += 4;
        long at = pos + bytes.length + first; // first_offset counts from the end of the sidx
        // Each reference is 12 bytes; the loop also stops where the bytes read run out.
        for (int i = 0; i < count && p + 12 <= bytes.length; i++, p += 12) {
            // The top bit is reference_type; the low 31 bits are the referenced size.
            long size = Boxes.u32(bytes, p) & 0x7FFFFFFFL;
            long dur = Boxes.u32(bytes, p + 4);
            // Fragments lie back to back from the first offset, and each start is the running sum
            // of earlier durations; a first offset of 0 on a 52-byte sidx at 1000 with sizes 500
            // and 700 gives fragments at 1052 and 1552.
            fragments.add(new Fragment(at, size, time, dur));
            at += size;
            time += dur;
        }
    }

    /** Index one {@code moof} read at {@code at}, through {@link Mp4Fragments}. */
    private void readMoof(byte[] moof, long at) throws IOException {
        long length = source.length();
        // A sample whose byte range does not lie wholly inside the source is dropped; writing
        // offset > length - size avoids overflowing offset + size.
        Mp4Fragments.Sink sink = (trackId, dts, cts, dur, flags, offset, size) -> {
            var t = track(trackId);
            if (t == null || offset < 0 || size < 0 || offset > length - size)
                return;
            // Non-video samples are all sync; a video sample is a keyframe when bit 0x10000,
            // sample_is_non_sync_sample, is clear.
            t.append(offset, size, dts, cts, !t.isVideo() || (flags & 0x10000) == 0);
            endUnits.merge(t, dts + dur, Math::max);
        };
        Mp4Fragments.parse(moof, 0, moof.length, at, length, trex, nextDts, sink);
        // A track's duration only grows: the largest end seen minus its edit start, kept when
        // larger than the current value.
        for (var e : endUnits.entrySet())
            e.getKey().durationUnits = Math.max(e.getKey().durationUnits, e.getValue() - e.getKey().editStartUnits);
    }

    /** End of the data seen after the moov, computed once through {@link SourceEnd}. */
    private long seenEnd() {
        // Measured once from the end of moov to the file length and cached, with -1 meaning not
        // yet computed.
        if (seenEnd < 0)
            seenEnd = source == null ? 0 : SourceEnd.seen(source, moovEnd, source.length());
        return seenEnd;
    }

    /** A snapshot of the known fragments. */
    public List<Fragment> fragments() {return List.copyOf(fragments);}

    /** True when the moov has an {@code mvex} box. */
    public boolean isFragmented() {return fragmented;}

    /** File offset of the fragment holding {@code nanos}, or -1 when no fragments are known. */
    public long seekOffset(long nanos) {
        var f = fragmentAt(nanos);
        return f == null ? -1 : f.offset;
    }

    /** Once, for a fragmented file without a sidx, read the trailing {@code mfra} index. */
    private void readMfra() {
        // Tried only for a fragmented file with no known fragments, and only once: mfraTried is
        // set before any read, so a missing or malformed mfra is not read again.
        if (mfraTried || !fragmented || !fragments.isEmpty())
            return;
        mfraTried = true;
        long length = source.length();
        // The last 16 bytes must be an mfro, which gives the size of the whole mfra ending at the
        // end of the file.
        long size = length < 16 ? -1 : Mp4Mfra.sizeFromMfro(source.read(length - 16, 16));
        // Sizes below 24, above 16 MiB or beyond the file length are ignored.
        if (size < 24 || size > length || size > (16 << 20))
            return;
        var mfra = source.read(length - size, (int) size);
        // A short read, or an mfra with no usable tfra, leaves the list empty.
        var table = mfra.length < size ? null : Mp4Mfra.parse(mfra, length - size, tracks);
        if (table == null)
            return;
        sidxTimescale = table.timescale();
        fragments.addAll(table.fragments());
    }

    /** The entry containing {@code nanos} (last at or before it; the first entry before any). */
    private Fragment fragmentAt(long nanos) {
        // Starts are taken as ascending, and the scan stops at the first start after nanos; with
        // starts at 0, 2 s and 4 s, a target of 3 s gives the 2 s entry, and a target before every
        // start gets the first entry.
        Fragment best = fragments.isEmpty() ? null : fragments.get(0);
        for (var f : fragments) {
            if (Nanos.of(f.startUnits, sidxTimescale) <= nanos)
                best = f;
            else
                break;
        }
        return best;
    }

    // Starts the daemon indexer thread unless it is already running or the demuxer is closed.
    private void startIndexer() {
        // The read-ahead is woken even when the thread already runs, so a waiting run checks its
        // conditions again.
        ahead.wake();
        if (running || closed)
            return;
        running = true;
        // Stays false until indexAll finishes, so indexedNanos reports video and audio coverage
        // rather than an unbounded value.
        complete = false;
        indexer = new Thread(this::indexAll, "aw-media-mp4-index");
        // A daemon thread never keeps the JVM alive.
        indexer.setDaemon(true);
        indexer.start();
    }

    // Runs the index loop again while seeks keep queueing; read errors end a run, anything else
    // is reported, and either way the demuxer ends up complete.
    private void indexAll() {
        // A pass of indexLoop ends at the end of the file, on close, when the read-ahead stops it,
        // or on a read or parse error. Under the lock, a jump still queued starts another pass;
        // otherwise running is cleared and complete is set, and grew follows each pass. Any other
        // Throwable goes to indexerStopped and marks the demuxer complete, so a later seek can
        // start a new thread.
        try {boolean done;do {try {this.indexLoop();} catch (IOException | RuntimeException ignored) {}synchronized (this) {done = jumpTo < 0 || closed;if (done) {running = false;complete = true;}}grew();} while (!done);} catch (Throwable e) {indexerStopped(e);synchronized (this) {running = false;complete = true;}grew();}
    }

    /** Move to a queued seek: clear the tracks, point {@link #pos} at its offset, reset the DTS chain. */
    private void applyJump() {
        long j, first;
        synchronized (this) {
            j = jumpTo;
            first = firstNanos;
            if (j >= 0)
                jumpTo = -1;
        }
        if (j < 0)
            return;
        // Samples indexed before the jump are dropped, so each track holds only the window that
        // starts at the new fragment.
        for (var t : tracks)
            t.clear();
        pos = j;
        nextDts.clear();
        // Tracks without a tfdt continue from the seek time: firstNanos in each track's timescale
        // plus its edit start, floored at 0; a firstNanos of 2 s on a 90000 timescale with edit
        // start 0 seeds 180000.
        for (var t : tracks)
            nextDts.put(t.id, Math.max(0, Nanos.add(Nanos.units(first, t.timescale),
                t.editStartUnits)));
    }

    private void indexLoop() throws IOException {
        applyJump(); // a seek queued before the first box
        while (!closed) {
            // Blocks until the read-ahead lets another box be read; a false return ends this run.
            if (!ahead.await(this::indexedNanos, this::unplayedRowBytes, this::room, this::stopped))
                return;
            // A seek queued while waiting takes effect before the next header is read.
            if (jumpTo >= 0)
                applyJump();
            var h = header(pos); // no further box header ends the run
            if (h == null)
                return;
            long next = handle(h, pos);
            if (jumpTo < 0)
                pos = next; // a jump queued during this box leaves pos to applyJump
            // grew is called after each box so new samples are announced as they arrive.
            grew();
        }
    }

    /** Seek to the start of the fragment containing {@code nanos}, queued for the indexer. */
    @Override
    public synchronized long seek(long nanos) {
        // The target goes to the read-ahead first, even when no jump follows.
        want(nanos);
        // Only a target outside the indexed window from firstNanos to indexedNanos can need the
        // mfra.
        if ((nanos < firstNanos || nanos > indexedNanos()))
            readMfra();
        var f = fragmentAt(nanos);
        // With no fragment list, or with a target already inside the window, no jump is needed and
        // the current window start is returned.
        if (f == null || (nanos >= firstNanos && nanos <= indexedNanos()))
            return firstNanos;
        long start = Nanos.of(f.startUnits, sidxTimescale);
        // The target lies in the fragment where the window already starts.
        if (start == firstNanos && nanos >= firstNanos)
            return firstNanos;
        // A target ahead of the indexed range whose fragment the running scan has already reached
        // is left to the scan.
        if (nanos > indexedNanos() && nanos >= firstNanos && !complete && start <= indexedNanos())
            return firstNanos;
        // The window moves to the fragment's start, which can be before the target, and the caller
        // gets that start; with fragments at 0, 2 s and 4 s, a target of 5 s moves firstNanos to 4
        // s and queues that fragment's offset.
        firstNanos = start;
        jumpTo = f.offset;
        startIndexer(); // restarts the indexer if it has stopped
        return firstNanos;
    }

    @Override
    public boolean complete() {return complete;}

    /** 0 while a seek is pending, unbounded once complete, else the lower last pts of video and audio. */
    @Override
    public long indexedNanos() {
        // While a jump is pending nothing of the new window is indexed yet, so 0 is reported.
        if (jumpTo >= 0)
            return 0;
        if (complete)
            return Long.MAX_VALUE;
        // The lower of the two keeps both tracks covered; with neither track, the result is 0.
        long m = Long.MAX_VALUE;
        if (video != null)
            m = Math.min(m, video.lastPtsNanos());
        if (audio != null)
            m = Math.min(m, audio.lastPtsNanos());
        return m == Long.MAX_VALUE ? 0 : m;
    }

    @Override
    public void want(long nanos) {ahead.want(nanos);}

    @Override
    public void pace(boolean playing) {ahead.pace(playing);}

    // The read-ahead counts consumed samples only while the indexer runs.
    @Override
    protected void took(MediaTrack t) {if (running)
        ahead.took(t);}

    /** True once closed or a seek is queued: the run must stop. */
    private boolean stopped() {return closed || jumpTo >= 0;}

    @Override
    public void close() {closed = true;ahead.wake();if (indexer != null)
        indexer.interrupt();}

    /** A sample's bytes, empty on a short read. */
    @Override
    public byte[] sample(MediaTrack t, int i) {
        var d = source.read(t.offset[i], t.size[i]);
        return d.length < t.size[i] ? new byte[0] : d;
    }
}
