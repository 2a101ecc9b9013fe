/*
 * Builds a seekable sample index from a container delivered as a stream of packets, keeping each
 * stream's sample bytes in memory. A daemon reader thread loops over pending jumps, idling once
 * reading is complete, and reading batches while the read-ahead allows. Callers on other threads
 * seek, switch streams, take samples and close. All shared index state is guarded by this object's
 * monitor, and `wait`/`notifyAll` on it wakes the reader. A seek inside the held range only
 * rewinds each lane's bytes. Any other seek posts a jump, which the reader turns into a source
 * seek.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.container.Demuxer;
import dev.calbevel.armaweave.media.container.HeldBytes;
import dev.calbevel.armaweave.media.container.MediaTrack;
import dev.calbevel.armaweave.media.container.ReadAhead;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/// [Demuxer] for a container read as raw packets from a [Source] in one streaming pass:
/// it indexes what was read and holds the sample bytes; a jump to a spot it cannot serve
/// from held samples seeks the source and reads on from there.
///
final class FormatDemuxer extends Demuxer {
    /// Packets asked for per read.
    private static final int BATCH = 32;

    /// Where the packets come from.
    interface Source {
        /// Opens the container and returns its streams.
        Msg.Tracks open() throws IOException;

        /// Reads about `min` packets from the current position, or null when the read
        /// gave no result.
        Msg.Packets read(int min);

        /// Seeks the container to `micros`, or null when it did not seek.
        Msg.Packets seek(long micros);

        void close();
    }

    /// One stream's held samples and read state.
    private static final class Lane {
        /**
         * The track is the one the mapped form made. Its id is the stream index, which is how
         * `lane` finds a lane from a track.
         */
        final MediaTrack t;
        final FormatTracks.Mapped form;
        final HeldBytes bytes = new HeldBytes();

        /// Where the next sample's timestamp continues when the source omits one.
        long nextDts;

        /// The last timestamp held before a resume: re-read samples at or before it are
        /// skipped.
        long resumeAfter = Long.MIN_VALUE;

        /// The stream was newly chosen and cleared; samples read for it are not kept until
        /// a jump refills it.
        boolean refill;

        Lane(FormatTracks.Mapped form) {
            this.form = form;
            this.t = form.track();
        }

        /**
         * Leaves `nextDts` alone, so a timestamp-less packet after a clear still continues from
         * the last one seen.
         */
        void clear() {
            t.clear();
            bytes.clear();
            resumeAfter = Long.MIN_VALUE;
            refill = false;
        }
    }

    private final Source source;
    private final ReadAhead ahead;
    private final Lane[] lanes;
    private final String format;
    private final long startMicros;
    private final long declaredNanos;

    /**
     * Created once, so the reader loop does not build new method-reference objects on every pass.
     */
    private final LongSupplier indexedFn = this::indexed;
    private final LongSupplier heldFn = this::held;
    private final BooleanSupplier roomFn = () -> room();
    private final BooleanSupplier stopFn = this::stopping;

    /// The earliest held sample time in nanoseconds; a seek before it needs a jump.
    private long tableStart;

    /// Where indexing is: the newest paced sample timestamp indexed, in nanoseconds.
    private long indexed;

    /// The pending jump in nanoseconds, or Long.MIN_VALUE.
    private long jumpTo = Long.MIN_VALUE;

    /// The pending jump clears every lane, not only the swapped or not playing ones.
    private boolean allLanes;

    /// A jump was taken and its seek has not returned yet.
    private boolean jumping;
    /**
     * Volatile because `complete()` and the loop checks read these without the monitor.
     */
    private volatile boolean complete;
    private volatile boolean closed;

    private Thread reader;

    /**
     * Missing start and duration become 0. For example, a duration of 5_000_000 µs gives a
     * `declaredNanos` of 5_000_000_000. Lanes are created in stream order, so lane i maps stream
     * i.
     */
    private FormatDemuxer(Source source, LongSupplier clock, Msg.Tracks info) {
        this.source = source;
        this.ahead = new ReadAhead(clock);
        this.format = info.format();
        this.startMicros = info.startMicros() == Long.MIN_VALUE ? 0 : info.startMicros();
        this.declaredNanos = info.durationMicros() == Long.MIN_VALUE
                ? 0 : info.durationMicros() * 1000;
        this.lanes = new Lane[info.streams().length];
        for (int i = 0; i < lanes.length; i++) {
            lanes[i] = new Lane(FormatTracks.map(info.streams()[i], i, info.durationMicros()));
            addTrack(lanes[i].t);
        }
    }

    /// Opens `source`; with `clock` null nothing is read and no reader runs. Otherwise
    /// the first reads run here, synchronously, until ADTS streams have their setup.
    static FormatDemuxer open(Source source, LongSupplier clock) throws IOException {
        var d = new FormatDemuxer(source, clock, source.open());
        if (clock == null) return d;
        d.readFirst();
        d.reader = new Thread(d::run, "aw-media-format-read");
        d.reader.setDaemon(true);
        d.reader.start();
        return d;
    }

    @Override
    public String container() {
        return format;
    }

    Source source() {
        return source;
    }

    /// A bounded number of reads, so something unusable cannot hang opening.
    private void readFirst() {
        // At most 8 batches of 32, about 256 packets, and it stops early once every ADTS stream
        // has a config.
        for (int batch = 0; batch < 8 && !complete && missingSetup(); batch++)
            step();
    }

    private synchronized boolean missingSetup() {
        for (var l : lanes) if (l.form.form() == FormatTracks.Form.ADTS && l.t.config.length == 0)
            return true;
        return false;
    }

    private void run() {
        try {
            // Jumps are handled first, so a seek posted mid-read is taken before more packets are
            // read. An `await` that returns false when nothing is stopping the reader marks the
            // read complete.
            for (; !closed; ) {
                var jump = takeJump();
                if (jump != Long.MIN_VALUE) jump(jump);
                else if (complete) idle();
                else if (ahead.await(indexedFn, heldFn, roomFn, stopFn)) step();
                else if (!stopping()) complete = true;
                grew();
            }
        } catch (RuntimeException e) {
            // Keep whatever was read so far and treat the read as complete.
            System.getLogger("armaweave.media").log(
                    System.Logger.Level.WARNING, "container reading stopped: " + e);
            complete = true;
            grew();
        }
    }

    private void step() {
        // Returns without holding the monitor, so a slow source read does not block callers.
        var p = source.read(BATCH);
        if (p == null) {
            // No result: re-open and read on unless closed.
            if (!closed) resume();
            return;
        }
        add(p.packets());
        if (p.end()) {
            if (p.error() != null) System.getLogger("armaweave.media").log(
                    System.Logger.Level.INFO, "container read to a fault: " + p.error());
            complete = true;
        }
    }

    /// Re-opens the source and seeks to the earliest last-held sample across lanes, or to
    /// the table start when nothing is held. Re-read samples are skipped by add.
    private void resume() {
        try {
            source.open();
        } catch (IOException e) {
            complete = true;
            return;
        }
        // `from` stays `Long.MAX_VALUE` only when no lane holds samples. For last dts values of
        // 4_000_000 and 3_500_000 µs, the seek goes to `startMicros` + 3_500_000.
        long from = Long.MAX_VALUE;
        synchronized (this) {
            for (var l : lanes) {
                int n = l.t.count;
                l.resumeAfter = n == 0 ? Long.MIN_VALUE : l.t.dtsAt(n - 1);
                if (n > 0) from = Math.min(from, l.resumeAfter);
            }
        }
        // `tableStart` is in nanoseconds, while held dts values are in microseconds, hence the `/
        // 1000` in one branch only.
        if (source.seek(startMicros + (from == Long.MAX_VALUE ? tableStart / 1000 : from)) == null)
            complete = true;
    }

    /**
     * Sleeps until `seek`, `chosen` or `close` calls `notifyAll`. An interrupt is taken as a
     * close.
     */
    private synchronized void idle() {
        if (jumpTo == Long.MIN_VALUE && !closed)
            try {
                wait();
            } catch (InterruptedException _) {
                closed = true;
            }
    }

    private synchronized boolean stopping() {
        return closed || jumpTo != Long.MIN_VALUE;
    }

    /**
     * Setting `jumping` makes `indexedNanos` report 0 until the seek returns. Clearing `complete`
     * restarts reading past the jump target.
     */
    private synchronized long takeJump() {
        long j = jumpTo;
        if (j == Long.MIN_VALUE) return Long.MIN_VALUE;
        jumpTo = Long.MIN_VALUE;
        jumping = true;
        complete = false;
        // A full jump clears every lane; otherwise lanes that still play keep their
        // samples and skip re-read ones up to their last.
        for (var l : lanes) {
            int n = l.t.count;
            if (allLanes || l.refill || !plays(l.t)) l.clear();
            else l.resumeAfter = n == 0 ? Long.MIN_VALUE : l.t.dtsAt(n - 1);
        }
        // For a partial jump with `tableStart` at 2e9 and j at 5e9, the start becomes 5e9. Lanes
        // that kept earlier samples now cover only from j onward with every other lane.
        tableStart = allLanes ? j : Math.max(tableStart, j);
        indexed = j;
        return j;
    }

    private void jump(long nanos) {
        // With `startMicros` at 1_000_000 and `nanos` at 7_500_000_000, the source is sought to
        // 8_500_000 µs.
        var p = source.seek(startMicros + nanos / 1000);
        // A seek that gave no result falls back to re-opening the source.
        if (p == null) resume();
        else if (p.error() != null) System.getLogger("armaweave.media").log(
                System.Logger.Level.INFO, "container seek failed: " + p.error());
        synchronized (this) {
            jumping = false;
        }
    }

    private synchronized void add(Msg.Packet[] packets) {
        for (var k : packets) {
            // Packets for streams outside the mapped range are dropped.
            var l = k.stream() < 0 || k.stream() >= lanes.length ? null : lanes[k.stream()];
            if (l == null) continue;

            // The fallback adds `startMicros` back because `nextDts` is stored relative. If the
            // previous dts was 1_000_000 with duration 23_220, a packet lacking both timestamps
            // gets dts 1_023_220.
            long dts = k.dts() != Long.MIN_VALUE ? k.dts()
                    : k.pts() != Long.MIN_VALUE ? k.pts() : l.nextDts + startMicros;
            long pts = k.pts() != Long.MIN_VALUE ? k.pts() : dts;
            dts -= startMicros;
            pts -= startMicros;
            // A negative or unknown duration counts as 0, so `nextDts` never moves backward.
            l.nextDts = dts + Math.max(0, k.duration());

            if (l.refill || !plays(l.t)) {
                // Samples are not kept here; an ADTS stream still lacking its setup takes
                // it from the packet.
                if (l.form.form() == FormatTracks.Form.ADTS && l.t.config.length == 0)
                    FormatTracks.sample(l.form, k.data(), k.key());
                continue;
            }
            // Skip samples already held before a resume.
            if (l.resumeAfter != Long.MIN_VALUE) {
                // The first sample newer than the marker clears it, so later samples are never
                // compared again.
                if (dts <= l.resumeAfter) continue;
                l.resumeAfter = Long.MIN_VALUE;
            }

            append(l, k, dts, pts);
        }
    }

    /**
     * Runs only from `add`, under the monitor.
     */
    private void append(Lane l, Msg.Packet k, long dts, long pts) {
        byte[] data = FormatTracks.sample(l.form, k.data(), k.key());
        int n = l.t.count;
        l.bytes.put(n, data);
        // The composition offset is clamped to the `int` range before the cast, so the cast cannot
        // wrap.
        long cts = Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, pts - dts));
        // Without a byte position, a sample reuses the previous sample's offset, or 0 if it is the
        // first.
        long at = k.pos() >= 0 ? k.pos()
                : n == 0 ? 0 : l.t.offsetAt(n - 1);
        // Every non-video sample is marked as a key.
        l.t.append(at, data.length, dts, (int) cts, k.key() || !l.t.isVideo(),
                Math.max(0, k.duration()));
        // Only pacing tracks move `indexed`, which is converted from microseconds to nanoseconds.
        if (paces(l.t))
            indexed = Math.max(indexed, dts * 1000);
        // Negative dts counts as 0, so `tableStart` never goes below 0.
        tableStart = Math.min(tableStart, Math.max(0, dts) * 1000);
    }

    private synchronized long indexed() {
        return pacing() ? indexed : 0;
    }

    /**
     * Releases consumed bytes before summing, so the read-ahead sees memory that is actually still
     * held.
     */
    private synchronized long held() {
        long n = unplayedRowBytes();
        for (var l : lanes) {
            l.bytes.release(l.t);
            n += l.bytes.bytes();
        }
        return n;
    }

    /// The key at or before a nanosecond time: what a render from that time decodes.
    static int keyBefore(MediaTrack t, long nanos) {
        // Binary search for the last sample with dts at or before `nanos/1000`, then a walk back
        // to a key. For dts values 0, 40000 and 80000 µs with a key only at 0, `nanos` 90_000_000
        // finds index 2 and returns 0. A time before the first sample returns `from`.
        int from = t.first();
        int lo = from, hi = t.count - 1, at = from - 1;
        long units = nanos / 1000;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (t.dtsAt(mid) <= units) {
                at = mid;
                lo = mid + 1;
            } else hi = mid - 1;
        }
        for (; at > from && !t.keyAt(at); at--) ;
        return Math.max(from, at);
    }

    /// Whether a seek can be served from held samples: no jump pending, not before the
    /// table start, within 30 seconds of the indexed time unless the read is complete, and
    /// no lane's starting key already released.
    private boolean covered(long nanos) {
        if (jumpTo != Long.MIN_VALUE || nanos < tableStart) return false;
        // With `indexed` at 10 s and an incomplete read, any seek past 40 s needs a jump.
        if (!complete && nanos > indexed + 30_000_000_000L) return false;
        for (var l : lanes)
            if (l.t.count > 0 && keyBefore(l.t, nanos) < l.bytes.released()) return false;
        return true;
    }

    @Override
    public synchronized long seek(long nanos) {
        // Recorded before the coverage check, so the read-ahead learns of the new spot on both
        // paths.
        ahead.want(nanos);
        if (covered(nanos)) {
            // Served from held samples: rewind each lane's bytes to the new spot.
            for (var l : lanes) l.bytes.rewind(l.t, nanos);
            // A served seek returns the table start, while a jump returns the target itself.
            return tableStart;
        }
        // A caller seek always clears every lane.
        jumpTo = nanos;
        allLanes = true;
        notifyAll();
        return nanos;
    }

    @Override
    public void want(long nanos) {
        ahead.want(nanos);
    }

    @Override
    public void pace(boolean playing) {
        ahead.pace(playing);
    }

    @Override
    protected void took(MediaTrack t) {
        // The lane's bytes are released under the monitor, and the read-ahead is told afterward,
        // outside it.
        synchronized (this) {
            var l = lane(t);
            if (l != null) l.bytes.release(t);
        }
        ahead.took(t);
    }

    @Override
    protected synchronized void chosen(MediaTrack off, MediaTrack on, long atNanos) {
        var gone = lane(off);
        var l = lane(on);
        // The dropped stream's samples go now.
        if (gone != null) gone.clear();
        if (l == null) return;
        l.clear();
        l.refill = true;
        // A pending full jump refills the new stream too; otherwise jump to the earliest
        // requested spot.
        if (jumpTo != Long.MIN_VALUE && allLanes) return;
        // When several stream changes are pending, the earliest requested time wins, so each new
        // stream refills from its own spot or earlier.
        jumpTo = jumpTo == Long.MIN_VALUE ? atNanos : Math.min(jumpTo, atNanos);
        allLanes = false;
        notifyAll();
        // Wakes the read-ahead in case the reader is blocked in `await` rather than `idle`.
        ahead.wake();
    }

    private Lane lane(MediaTrack t) {
        // The identity check rejects a track from another demuxer that happens to have a matching
        // id.
        return t != null && t.id >= 0 && t.id < lanes.length && lanes[t.id].t == t
                ? lanes[t.id] : null;
    }

    @Override
    public synchronized byte[] sample(MediaTrack t, int i) {
        var l = lane(t);
        // An unknown track gets an empty array rather than null.
        return l == null ? new byte[0] : l.bytes.get(i);
    }

    @Override
    public long durationNanos() {
        // Without a declared duration, the value grows with each track's last pts as reading
        // proceeds.
        if (declaredNanos > 0) return declaredNanos;
        long last = 0;
        for (var t : tracks) last = Math.max(last, t.lastPtsNanos());
        return last;
    }

    @Override
    public boolean complete() {
        return complete;
    }

    @Override
    public synchronized long indexedNanos() {
        // Reports 0 while a jump is pending or in flight, and `Long.MAX_VALUE` once the read is
        // complete.
        return jumpTo != Long.MIN_VALUE || jumping ? 0 : complete ? Long.MAX_VALUE : indexed();
    }

    /**
     * Unlike `held`, this sums without releasing anything first.
     */
    synchronized long heldBytes() {
        long n = 0;
        for (var l : lanes) n += l.bytes.bytes();
        return n;
    }

    @Override
    public void close() {
        // Sets `closed` and notifies under the monitor, so an idle reader wakes and exits its
        // loop. The source is closed outside the monitor.
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        ahead.wake();
        source.close();
    }
}
