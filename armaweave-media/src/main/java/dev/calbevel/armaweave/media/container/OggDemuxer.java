/*
 * Reads an Ogg stream page by page, accepting only pages whose CRC checks out and resyncing on the
 * next capture pattern, and turns the packets of the first readable stream in each link into timed
 * rows of one audio track. Headers are read synchronously when the demuxer opens; after that an
 * optional daemon index thread keeps walking pages, paced by the read-ahead, and appends rows that
 * playback reads through `sample` and `chunk`. The producer fields belong to whichever thread is
 * walking, while `links`, `pieces`, `trims` and `fronts` are shared with readers, and `links` is
 * always replaced whole under `linkLock`. A seek bisects a single-link file by bytes and posts
 * `jumpTo`; the index thread then clears every table and restarts from the page that was found.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.EncodedChunk;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/// Demuxes Ogg (RFC 3533) holding Vorbis, Opus or FLAC into one audio track
/// of [Demuxer]. Chained links follow each other on that track; a file with a
/// single link is seeked by byte bisection, a live stream only within what it
/// still holds.
public final class OggDemuxer extends Demuxer {

    /**
     * MAX_PAGE is 27 header bytes plus up to 255 lacing values plus 255 segments of up to 255
     * bytes, which is 65307. It bounds how far a resync searches, and it is the slack that
     * `bisect` allows past its upper bound.
     */
    private static final int HEADER = 27, MAX_PAGE = HEADER + 255 + 255 * 255;
    /// How far before a seek target reading starts, so the decoder can settle.
    private static final long PREROLL_NANOS = 100_000_000L;
    /// Below this byte span bisection stops and walks forward.
    private static final long BISECT_BYTES = 65536L;
    /// The furthest back from the end the last granule is looked for.
    private static final long TAIL_BYTES = 1048576L;
    /// Played rows a live stream gathers before forgetting, and how many it keeps.
    private static final int FORGET_ROWS = 4096, KEEP_ROWS = 256;

    /**
     * `source` is what pages are read from, buffered for files. `raw` is used for the length, for
     * the fetched-range check and for releasing bytes.
     */
    private final ByteSource source, raw;
    private final ReadAhead ahead;
    /**
     * A length of Long.MAX_VALUE marks a live source: it gets no tail scan and no bisection, and
     * its played rows are forgotten.
     */
    private final boolean endless;

    // ---- shared ---------------------------------------------------------
    private final MediaTrack track = new MediaTrack();

    /**
     * Readers take this reference without locking, and writers only ever install a new copy.
     * Entries are ordered by `startIndex`.
     */
    private volatile OggLink[] links = new OggLink[0];
    private final Object linkLock = new Object();
    /// Byte spans of packets that cross pages, by chunk offset, as
    /// offset/length pairs; and the nanoseconds to discard at a chunk's end
    /// and start, by chunk index.
    private final ConcurrentSkipListMap<Long, long[]> pieces =
            new ConcurrentSkipListMap<>();
    /**
     * Both maps are keyed by chunk index, and their values are nanoseconds rounded up.
     */
    private final ConcurrentSkipListMap<Integer, Long> trims =
            new ConcurrentSkipListMap<>();
    private final ConcurrentSkipListMap<Integer, Long> fronts =
            new ConcurrentSkipListMap<>();
    /**
     * `lastGranule` treats a tail page whose serial is not in this set as a sign of another link.
     */
    private final Set<Integer> group = new HashSet<>();

    /**
     * `complete` is set only when the index thread finishes a pass with no jump pending; `running`
     * keeps `startIndexer` from starting a second thread.
     */
    private volatile boolean complete, closed, running;
    /// The position the index should restart from, posted by a `seek` and
    /// applied on the index thread.
    private volatile long jumpTo = -1L;

    /**
     * These are created once and passed to `ahead.await` on every loop turn.
     */
    private final LongSupplier indexedFn = this::indexedNanos;
    private final LongSupplier heldFn = this::unplayedRowBytes;
    private final BooleanSupplier roomFn = this::room;
    private final BooleanSupplier stopFn = this::stopping;
    /// The time of the page the last seek landed on.
    private volatile long firstNanos;

    /// The last granule of a file with one link; negative when unknown or
    /// when the file turned out to be chained.
    private volatile long singleEnd = -1L;
    /// A chain's end found by walking it ([#chainNanos]); `-2` is unresolved.
    private volatile long chainNanos = -2L;

    // ---- producer -------------------------------------------------------
    private long pos, audioStart;
    /**
     * `current` is null between groups, so the next BOS page may start a new link.
     */
    private OggLink current;
    /**
     * This is reset at each group, so a BOS page that follows data pages begins a new link of the
     * chain.
     */
    private boolean sawData;
    /// Whether any non-BOS page has been seen; BOS serials are gathered into
    /// `group` only before that.
    private boolean anyData;
    /// Whether a stream was seen that this demuxer cannot read.
    private boolean unread;
    /**
     * This is kept only so that `close` can interrupt the thread.
     */
    private Thread indexer;
    private final OggPackets packets = new OggPackets();

    /**
     * `chainNanos` builds one of these with a null clock and never starts its indexer.
     */
    private OggDemuxer(ByteSource source, LongSupplier clock) {
        raw = source;
        endless = source.length() == Long.MAX_VALUE;
        // A live source is read as it is; a file goes through a buffer.
        this.source = endless ? source : BufferedSource.of(source);
        ahead = new ReadAhead(clock);
        // Timestamps are kept in nanoseconds.
        track.handler = "soun";
        track.timescale = 1_000_000_000L;
    }

    /// `OggS` followed by stream structure version 0.
    public static boolean looksLikeOgg(byte[] b) {
        // An array shorter than five bytes is never taken for Ogg.
        return b.length >= 5 && b[0] == 'O' && b[1] == 'g' && b[2] == 'g'
                && b[3] == 'S' && b[4] == 0;
    }

    /**
     * Headers are read before this returns, so at least one link with a row exists. When `index`
     * is false, no thread runs until `begin` is called.
     */
    public static OggDemuxer open(ByteSource source, LongSupplier clock, boolean index)
            throws IOException {
        if (!looksLikeOgg(source.read(0, 5))) throw new IOException("not an Ogg file");
        OggDemuxer d = new OggDemuxer(source, clock);
        try {
            d.readHeaders();
            // A chained tail makes `lastGranule` return -1, which leaves bisection off.
            if (!d.endless) d.singleEnd = d.lastGranule();
        } catch (RuntimeException e) { throw damaged(e); }
        if (index) d.begin();
        return d;
    }

    /// Starts the index thread.
    void begin() { synchronized (this) { startIndexer(); } }

    /// Whether the file held a stream this demuxer does not read.
    public boolean hasUnreadStreams() { return unread; }

    @Override public String container() { return "ogg"; }

    // ---- walk -----------------------------------------------------------

    private void readHeaders() throws IOException {
        // The loop stops as soon as `settle` has placed the first link, meaning the first audio
        // packets have been timed.
        while (links.length == 0) {
            OggPage p = page(pos);
            if (p == null) break;
            // `gap` is true when `page` had to skip bytes to find a valid page. `pos` moves past
            // the page before `take` runs.
            boolean gap = p.at() != pos; pos = p.next(); take(p, gap);
            // `bisect` and `lastGranule` never search below this point, and a jump that finds no
            // page restarts here.
            if (audioStart == 0 && current != null && current.headersLeft == 0) audioStart = pos;
        }
        // The first error means no readable stream was found; the second means headers were found
        // but no audio row followed them.
        if (current == null && links.length == 0) throw new IOException("no Vorbis, Opus or FLAC stream");
        if (links.length == 0) throw new IOException("no sound after the headers");
        addTrack(track);
    }

    /// The next page at or after `at` whose CRC checks out, looking no further
    /// than one maximal page ahead; `null` if there is none.
    private OggPage page(long at) {
        long p = at;
        while (true) {
            byte[] head = source.read(p, HEADER);
            if (head.length < HEADER) return null;
            // Only a buffer that starts with `OggS` is parsed. A failed CRC falls through to a
            // search that begins one byte later.
            OggPage pg = head[0] == 'O' && head[1] == 'g' && head[2] == 'g' && head[3] == 'S' ? whole(p, head) : null;
            if (pg != null) return pg;
            // The limit stays fixed relative to `at`, not `p`, so one call never scans more than
            // MAX_PAGE bytes in total.
            long next = capture(p + 1, at + MAX_PAGE);
            if (next < 0) return null;
            p = next;
        }
    }

    /// The whole page at `at`, or `null` if its version, length or CRC is wrong.
    private OggPage whole(long at, byte[] head) {
        if (head[4] != 0) return null;
        // Byte 26 holds the segment count; the lacing table follows the 27-byte header.
        int segs = head[26] & 0xff;
        byte[] table = source.read(at + HEADER, segs);
        if (table.length < segs) return null;
        int body = 0;
        for (byte b : table) body += b & 0xff;
        // For example, two segments with lacing 255 and 10 give a body of 265, so 27 + 2 + 265 =
        // 294 bytes are read.
        byte[] all = source.read(at, HEADER + segs + body);
        // The stored CRC sits little-endian at offset 22. A short read, such as a page cut off at
        // the end of a file, is rejected.
        if (all.length < HEADER + segs + body || crc(all) != OggPage.le32(all, 22)) return null;
        return new OggPage(at, all, segs);
    }

    /// The offset of the next `OggS` in [from, limit), or -1.
    private long capture(long from, long limit) {
        long p = from;
        while (p < limit) {
            byte[] b = source.read(p, 4096);
            // Fewer than four bytes means the source has ended.
            if (b.length < 4) return -1;
            for (int i = 0; i + 3 < b.length; i++) {
                if (b[i] == 'O' && b[i + 1] == 'g' && b[i + 2] == 'g' && b[i + 3] == 'S') return p + i;
            }
            p += b.length - 3; // the end bytes, so a capture split over two buffers survives
        }
        return -1;
    }

    /// Feeds one page: BOS pages open streams, pages of the current link
    /// have their packets collected and timed.
    private void take(OggPage p, boolean gap) {
        if (p.bos()) {
            // A BOS page after data, or with no link open, begins a new group, which also ends the
            // previous link.
            if (sawData || current == null) beginGroup();
            // Only the serials of the first group are kept for `lastGranule`.
            if (!anyData) group.add(p.serial());
            beginStream(p);
        } else {
            sawData = true;
            anyData = true;
        }
        OggLink l = current;
        // Pages of other serials, and pages after the link's EOS, count only toward group
        // bookkeeping.
        if (l == null || p.serial() != l.serial || l.ended) return;
        // A sequence number that does not follow the last one is treated like skipped bytes.
        if (gap || (l.nextSeq >= 0 && p.seq() != l.nextSeq)) {
            packets.abandon(); // a packet cannot continue across a missing page
            l.gap = true;
        }
        l.nextSeq = p.seq() + 1;
        packets.page(p, l, this::packet);
        // When packets finish on a page with granule -1, they are timed by extending from the
        // link's end, or from 0 if no origin is set yet.
        if (p.granule() != -1) settle(l, p.granule(), p.eos());
        else if (packets.count() > 0) settle(l,
                (l.origin == Long.MIN_VALUE ? 0 : l.end) + packets.total(), p.eos());
        if (p.eos()) l.ended = true;
    }

    /// Ends the current link; the next BOS page starts a new one.
    private void beginGroup() {
        sawData = false;
        if (current != null) current.ended = true;
        current = null;
    }

    /// Makes the first readable stream of a group the current link; any
    /// other stream is skipped, and one of unknown kind is remembered as unread.
    private void beginStream(OggPage p) {
        // The BOS page's first packet identifies the codec.
        byte[] first = p.firstPacket();
        OggLink l = current == null ? OggLink.of(p.serial(), first) : null;
        if (l == null) {
            // This is reached by streams after the chosen one in a group and by streams
            // `OggLink.of` rejects; only streams that are neither known nor ignored set `unread`.
            if (!OggLink.known(first) && !OggLink.ignored(first)) unread = true;
            return;
        }
        // The first link describes the track itself; later links get a format of their own.
        MediaTrack f = links.length == 0 ? track : new MediaTrack();
        l.describe(f, p.serial());
        if (f != track) {
            // Copying the timescale keeps later links in nanoseconds as well.
            f.timescale = track.timescale;
        }
        current = l;
        l.format = f;
        // Partial packets of the previous stream are dropped.
        packets.reset();
    }

    /**
     * Called by `packets.page` for each packet it completes.
     */
    private void packet(OggLink l, byte[] head, long offset, long size, long[] split) {
        if (l.headersLeft != 0) {
            boolean header = l.header(head, size);
            // The last header completes the codec configuration.
            if (l.headersLeft == 0) l.format.config = l.config();
            // A packet that `header` rejects while headers are still outstanding falls through and
            // is treated as audio.
            if (header) return;
        }
        // Rows hold an int size, so a larger packet is skipped, as are all packets of an
        // unplayable format.
        if (!l.format.playable() || size > Integer.MAX_VALUE) return;
        long samples = l.samples(head, size);
        // A negative sample count skips the packet.
        if (samples < 0) return;
        packets.ended(offset, (int) size, split, samples);
    }

    /// Times the packets finished on a page by counting back from its granule,
    /// appends them as chunks, and records what must be trimmed before the
    /// origin and past the end of the stream.
    private void settle(OggLink l, long granule, boolean eos) {
        int n = packets.count();
        if (n == 0) return;
        // For example, a granule of 48000 with packets of 960 and 960 samples gives first = 46080.
        long first = granule - packets.total();
        if (l.origin == Long.MIN_VALUE) {
            // On an EOS page the first link's origin is clamped to 0, so a negative start is not
            // trimmed.
            start(l, eos ? Math.max(0, first) : first);
        }
        else if (l.resync) l.end = first;
        else if (l.gap) l.end = Math.max(l.end, first);
        l.resync = false;
        l.gap = false;
        long base = l.baseNanos;
        long at = l.end;
        for (int i = 0; i < n; i++) {
            long s = packets.samples(i);
            // Samples before the origin are played but discarded.
            long before = Math.max(0, Math.min(s, l.zero - at));
            long from = Math.max(base, l.nanos(at + before));
            // For example, at = 47000, s = 1200 and granule = 48000 give cut = 200 samples past
            // the stream's end.
            long cut = eos && i == n - 1 ? at + s - granule : 0;
            // Clamping `to` to at least `from` keeps durations non-negative.
            long to = Math.max(from, cut > 0 ? l.nanos(granule) : l.nanos(at + s));
            if (packets.split(i) != null) pieces.put(packets.offset(i), packets.split(i));
            track.append(packets.offset(i), packets.size(i), from, 0, true, to - from);
            if (cut > 0) trims.put(track.count - 1,
                    (cut * 1_000_000_000L + l.rate - 1) / l.rate);
            if (before > 0) fronts.put(track.count - 1,
                    (before * 1_000_000_000L + l.rate - 1) / l.rate);
            at += s;
        }
        // On EOS the end never passes the final granule; otherwise the page granule may move it
        // ahead.
        l.end = eos ? Math.min(at, granule) : Math.max(at, granule);
        packets.clear();
        grew();
    }

    /// Sets the link's origin from its first granule and adds it to the link
    /// table; a previous link that never got rows is replaced.
    private void start(OggLink l, long origin) {
        l.origin = origin;
        // Samples before `zero` are trimmed, so a negative origin starts audible time at granule
        // 0.
        l.zero = Math.max(origin, 0);
        l.end = origin;
        synchronized (linkLock) {
            OggLink[] ls = links;
            OggLink before = ls.length == 0 ? null : ls[ls.length - 1];
            // Each link starts where the previous one ended, so links follow each other on the one
            // track.
            l.baseNanos = before == null ? 0 : before.nanos(before.end);
            l.startIndex = track.count;
            // A previous link with the same `startIndex` produced no rows, so it is overwritten.
            int keep = before != null && before.startIndex == l.startIndex
                    ? ls.length - 1 : ls.length;
            OggLink[] next = Arrays.copyOf(ls, keep + 1);
            next[keep] = l;
            links = next;
        }
    }

    // ---- index ----------------------------------------------------------

    private void startIndexer() {
        // The thread is woken even when it is already running, so a waiting indexer rechecks
        // `jumpTo` and `closed`.
        ahead.wake();
        if (running || closed) return;
        running = true;
        complete = false;
        indexer = new Thread(this::indexAll, "aw-media-ogg-index");
        // As a daemon thread, the indexer does not keep the JVM alive.
        indexer.setDaemon(true);
        indexer.start();
    }

    /// Indexes until the end; a jump posted meanwhile starts another pass.
    private void indexAll() {
        try {
            boolean done;
            do {
                try { indexLoop(); } catch (RuntimeException ignored) {} // the rows read so far stay
                // `seek` posts `jumpTo` under the same lock. A jump either gets another pass or,
                // once `running` is false, a new thread.
                synchronized (this) {
                    done = jumpTo < 0 || closed;
                    if (done) { running = false; complete = true; }
                }
                grew();
            } while (!done);
        } catch (Throwable t) {
            indexerStopped(t);
            synchronized (this) { running = false; complete = true; }
            grew();
        }
    }

    private void indexLoop() {
        applyJump();
        while (true) {
            if (closed) break;
            // When `await` returns false, the pass ends.
            if (!ahead.await(indexedFn, heldFn, roomFn, stopFn)) break;
            // A jump posted while waiting is applied before the next page, so no page from the old
            // position is taken.
            if (jumpTo >= 0) applyJump();
            OggPage p = page(pos);
            if (p == null) break;
            boolean gap = p.at() != pos; pos = p.next();
            take(p, gap);
        }
    }

    /// Adopts a posted jump: the tables start over, the first link forgets
    /// its clock, and reading goes on from the jump.
    private void applyJump() {
        // The jump is read and cleared at once; a later `seek` can post another.
        long j = jumpTo; if (j < 0) return; jumpTo = -1;
        track.clear(); pieces.clear(); trims.clear(); fronts.clear();
        packets.reset();
        // Bisection only happens on single-link files, so only the first link is kept. Setting
        // `sawData` makes a following BOS page begin a new group.
        OggLink l = links[0];
        l.restart();
        synchronized (linkLock) { links = new OggLink[] { l }; }
        current = l; sawData = true;
        pos = j;
    }

    /**
     * This serves as the stop condition for `ahead.await`.
     */
    private boolean stopping() { return closed || jumpTo >= 0; }

    /// The last granule of the first link, read from the file's tail with a
    /// window growing up to [#TAIL_BYTES]; -1 if the tail shows another link.
    private long lastGranule() {
        long len = raw.length();
        int serial = links[0].serial;
        // The windows are 65307, 261228, 1044912 and then 4179648 bytes, stopping earlier if the
        // window reaches `audioStart`.
        long back = MAX_PAGE;
        while (true) {
        long from = Math.max(audioStart, len - back);
        long found = -1;
        long at = capture(from, len);
        while (at >= 0) {
            OggPage p = page(at);
            if (p == null) break;
            // A BOS page or an unknown serial in the tail means the file is chained.
            if (p.bos() || !group.contains(p.serial())) return -1;
            // Pages are read in order, so the last granule found wins.
            if (p.serial() == serial && p.granule() != -1) found = p.granule();
            at = p.next();
        }
        if (found >= 0 || from == audioStart || back >= TAIL_BYTES) return found;
        back *= 4;
        }
    }

    /// Granule, start and end of the first page of `serial` with a granule at
    /// or after `at`; a BOS page on the way marks the file as chained.
    private long[] granuleAfter(long at, int serial) {
        // The result holds the granule, the page start and the page end.
        long p = at;
        while (true) {
            OggPage pg = page(p);
            if (pg == null) return null;
            // As a side effect this turns bisection off for good.
            if (pg.bos()) { singleEnd = -1; return null; }
            if (pg.serial() == serial && pg.granule() != -1) return new long[] { pg.granule(), pg.at(), pg.next() };
            p = pg.next();
        }
    }

    // ---- seek -----------------------------------------------------------

    @Override public long seek(long nanos) {
        // The target is passed to the read-ahead even when no jump follows.
        want(nanos);
        OggLink[] ls = links;
        OggLink l = ls.length == 0 ? null : ls[0];
        if (l == null || endless || singleEnd < 0 || l.origin == Long.MIN_VALUE) {
            // Only a single-link file is bisected; anything else is reached by the index.
            return firstNanos;
        }
        long end = indexedNanos();
        // Close ahead of what is indexed: reading on gets there.
        if (nanos >= firstNanos && (end == Long.MAX_VALUE || nanos <= end + 5_000_000_000L))
            return firstNanos;
        // Reading starts 100 ms early for preroll.
        long[] at = bisect(l, Math.max(0, nanos - PREROLL_NANOS));
        // Bisection may have found the file to be chained.
        if (singleEnd < 0) return firstNanos;
        synchronized (this) {
            // The found page's granule is where the next page's packets begin, so the jump goes to
            // that page's end. With no page found, reading restarts at `audioStart` at time 0.
            firstNanos = at == null ? 0 : Math.max(0, l.nanos(at[0]));
            jumpTo = at == null ? audioStart : at[2];
            startIndexer();
            return firstNanos;
        }
    }

    /// The last page of the link whose granule is at or before `target`:
    /// bisects by bytes while the span is large, then walks forward. Granules
    /// going backwards mark the file as chained, and `null` is returned.
    private long[] bisect(OggLink l, long target) {
        long lo = audioStart, hi = raw.length();
        long hiGranule = Long.MAX_VALUE;
        long[] best = null;
        while (hi - lo > BISECT_BYTES) {
            long mid = lo + (hi - lo) / 2;
            long page = capture(mid, hi);
            long[] g = page < 0 ? null : granuleAfter(page, l.serial);
            // A granule below the best one, or above an upper bound already seen on a page before
            // `hi`, means granules went backwards.
            if (g != null && (best != null && g[0] < best[0]
                    || g[0] > hiGranule && g[1] < hi)) singleEnd = -1;
            if (singleEnd < 0) return null;
            if (g == null || l.nanos(g[0]) > target) { hi = mid; if (g != null) hiGranule = Math.min(hiGranule, g[0]); }
            else { best = g; lo = g[2]; }
        }
        // The walk goes through the remaining span page by page, accepting pages that start up to
        // MAX_PAGE past `hi`.
        for (long[] g = granuleAfter(lo, l.serial);
                g != null && g[1] < hi + MAX_PAGE && l.nanos(g[0]) <= target;
                g = granuleAfter(g[2], l.serial)) {
            if (best != null && g[0] < best[0]) singleEnd = -1;
            if (singleEnd < 0) return null;
            best = g;
        }
        return best;
    }

    // ---- queries --------------------------------------------------------

    @Override public long durationNanos() {
        if (endless) return Long.MAX_VALUE;
        OggLink[] ls = links;
        long end = singleEnd;
        // A single link's duration comes straight from its final granule.
        if (end >= 0 && ls.length > 0) {
            return ls[0].nanos(end);
        }
        if (complete) return readNanos();
        // The chain walk runs at most once; its result, including -1, is cached.
        if (chainNanos == -2) chainNanos = chainNanos();
        return chainNanos >= 0 ? chainNanos : readNanos();
    }

    /// The end of a chained file found by walking all of it with a separate
    /// demuxer; -1 unless the source already holds every byte.
    private long chainNanos() {
        long len = raw.length();
        // The walk runs only when `raw` has every byte fetched from 0.
        if (raw.fetchedEnd(0) < len) return -1;
        // The walker never starts its own indexer; it takes pages synchronously without pacing.
        try (OggDemuxer walk = new OggDemuxer(raw, null)) {
            walk.readHeaders();
            OggPage p;
            while ((p = walk.page(walk.pos)) != null) {
                boolean gap = p.at() != walk.pos;
                walk.pos = p.next();
                walk.take(p, gap);
            }
            return walk.readNanos();
        } catch (IOException | RuntimeException e) { return -1; }
    }

    private long readNanos() {
        int n = track.count;
        // The end is the last row's pts plus its duration.
        return n == 0 ? 0 : track.ptsNanos(n - 1) + track.durationNanos(n - 1);
    }

    @Override public boolean live() { return endless; }

    @Override public long seekableStartNanos() {
        if (!endless) return 0;
        int f = track.first();
        // A live stream can seek back only as far as the earliest row still kept.
        return track.count > f ? track.ptsNanos(f) : 0;
    }

    @Override public long seekableEndNanos() {
        return endless ? indexedNanos() : durationNanos();
    }

    @Override public MediaTrack format(MediaTrack t, int i) {
        if (t != track) return t;
        MediaTrack f = track;
        // Row i uses the format of the last link whose `startIndex` is at or below i.
        for (OggLink l : links) { if (l.startIndex > i) break; f = l.format; } // the stream that took effect at i
        return f;
    }

    /// Whether chunk `i` is the first of a later link.
    @Override public boolean startsStream(MediaTrack t, int i) {
        if (t != track || i == 0) return false;
        for (OggLink l : links) {
            if (l.startIndex == i) return true;
        }
        return false;
    }

    /// The bytes of chunk `i`, joined from its pieces where the packet spans
    /// pages; empty when the source no longer has them all.
    @Override public byte[] sample(MediaTrack t, int i) {
        long at = t.offsetAt(i);
        int size = t.sizeAt(i);
        // Pieces are keyed by the chunk's offset and hold offset/length pairs.
        long[] split = pieces.get(at);
        if (split == null) {
            byte[] data = source.read(at, size);
            return data.length < size ? new byte[0] : data;
        }
        byte[] out = new byte[size];
        int n = 0;
        for (int k = 0; k + 1 < split.length; k += 2) {
            byte[] part = source.read(split[k], (int) split[k + 1]);
            // A short read, or pieces that overrun the chunk size, give an empty result.
            if (part.length < split[k + 1] || n + part.length > size) return new byte[0];
            System.arraycopy(part, 0, out, n, part.length);
            n += part.length;
        }
        return n == size ? out : new byte[0];
    }

    @Override public EncodedChunk chunk(MediaTrack t, int i) {
        EncodedChunk c = super.chunk(t, i);
        Long cut = t == track ? trims.get(i) : null;
        Long front = t == track ? fronts.get(i) : null;
        // Chunks with no trim are returned unchanged.
        if (cut == null && front == null) return c;
        return c.toBuilder()
                .discardEndNanos(cut == null ? 0 : cut)
                .discardStartNanos(front == null ? 0 : front)
                .build();
    }

    @Override public boolean complete() { return complete; }

    @Override public long indexedNanos() {
        // The rows are about to be dropped for a pending jump.
        if (jumpTo >= 0) return 0;
        if (complete) return Long.MAX_VALUE;
        return track.lastPtsNanos();
    }

    @Override public void want(long nanos) { ahead.want(nanos); }
    @Override public void pace(boolean playing) { ahead.pace(playing); }
    @Override protected void took(MediaTrack t) {
        // The read-ahead is told about consumption only while the indexer runs.
        if (running) ahead.took(t);
        if (endless) forget(t);
    }

    /// Drops played rows of a live stream, keeping the last [#KEEP_ROWS], with
    /// their pieces, trims and links, and releases the bytes behind them.
    private void forget(MediaTrack t) {
        int played = t.played();
        // For example, played = 5000 and first = 0 pass the threshold; upTo = 4744, so rows before
        // 4744 are released.
        if (played - t.first() < FORGET_ROWS) return;
        int upTo = played - KEEP_ROWS;
        long offset = t.offsetAt(upTo);
        t.release(upTo);
        pieces.headMap(offset).clear();
        trims.headMap(upTo).clear();
        fronts.headMap(upTo).clear();
        synchronized (linkLock) {
            OggLink[] ls = links;
            int drop = 0;
            while (drop + 1 < ls.length && ls[drop + 1].startIndex <= upTo) drop++;
            if (drop > 0) links = Arrays.copyOfRange(ls, drop, ls.length);
        }
        // Bytes before the first kept row's offset are released from the source.
        raw.release(offset);
    }

    @Override public void close() {
        closed = true;
        ahead.wake();
        // `close` does not wait for the thread to end.
        if (indexer != null) indexer.interrupt();
    }

    // ---- CRC ------------------------------------------------------------

    /// Ogg's page CRC: polynomial 0x04c11db7, unreflected, zero initial value,
    /// with the checksum field (bytes 22 to 25) read as zero.
    static int crc(byte[] page) {
        int c = 0;
        for (int i = 0; i < page.length; i++) {
            int b = i >= 22 && i < 26 ? 0 : page[i] & 0xff;
            // The top byte of the running value, XORed with the input byte, indexes the table.
            // Processing is MSB-first with no final XOR.
            c = (c << 8) ^ CRC[((c >>> 24) ^ b) & 0xff];
        }
        return c;
    }

    private static final int[] CRC = crcTable();

    /**
     * Each byte value is shifted into the top 8 bits and run through eight rounds of
     * shift-and-conditional-XOR with the polynomial.
     */
    private static int[] crcTable() {
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int k = 0; k < 8; k++) r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
            t[i] = r;
        }
        return t;
    }
}
