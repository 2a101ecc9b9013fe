/*
 * Demuxes a Matroska/WebM file in two stages. `open` checks the EBML magic, then `readHeader`
 * walks the top level up to the first Cluster. On the way it collects DocType, the timestamp scale
 * and duration, the tracks and the position of the Cues. A daemon indexer thread then walks the
 * clusters, appending each frame's offset, size and timestamp to its track while `ReadAhead` paces
 * it. `seek` runs under the monitor: it picks a cue for the lead track and posts `jumpTo`, which
 * the indexer consumes to clear the tracks and restart at that cluster. The indexer sets the
 * volatile fields that the decoder thread reads.
 */
package dev.calbevel.armaweave.media.container;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * A WebM/Matroska file, indexed in the background, with Cues-based seeking.
 */
public final class WebmDemuxer extends Demuxer {
    // EBML element IDs
    private static final long E_HEADER = 0x1A45DFA3L;
    /**
     * Element IDs include their EBML length-marker bits, matching `Ebml.head` and `EbmlReader`.
     */
    private static final long DOC_TYPE = 0x4282L;
    private static final long E_SEGMENT = 0x18538067L;
    private static final long E_CLUSTER = 0x1F43B675L;
    private static final long E_INFO = 0x1549A966L;
    private static final long E_TRACKS = 0x1654AE6BL;
    private static final long E_SEEK_HEAD = 0x114D9B74L;
    private static final long E_CUES = 0x1C53BB6BL;
    private static final long E_TAGS = 0x1254C367L;
    private static final long E_CHAPTERS = 0x1043A770L;
    private static final long E_ATTACHMENTS = 0x1941A469L;
    private static final long E_TIMESTAMP = 0xE7L;
    private static final long E_SIMPLE_BLOCK = 0xA3L;
    private static final long E_BLOCK_GROUP = 0xA0L;
    private static final long E_BLOCK = 0xA1L;
    private static final long E_REFERENCE_BLOCK = 0xFBL;
    private static final long E_BLOCK_DURATION = 0x9BL;

    private final ByteSource source;
    private final EbmlReader reader;
    private final ReadAhead ahead;
    /**
     * scaleNanos defaults to 1 ms until Info supplies a scale. segmentBody is the base that
     * SeekHead and Cue positions are measured from.
     */
    private long scaleNanos = 1_000_000, durationUnits, segmentBody;
    private String docType = "matroska";
    private final Object cueLock = new Object();
    /**
     * Absolute offset of the Cues element, or -1 while unknown. The indexer may fill it in when it
     * reaches Cues after the clusters.
     */
    private volatile long cuesAt = -1;
    /**
     * Parsed lazily by `cueList` and then fixed for the life of the demuxer.
     */
    private volatile List<CuePoint> cues;
    /**
     * True once the byte stream has been read through its end. Volatile because the
     * indexer thread sets it while the decoder thread polls it.
     */
    private volatile boolean complete, closed, running;
    /**
     * Segment-body offset to resume indexing at after a seek (-1 = none).
     */
    private volatile long jumpTo = -1;
    /**
     * Timestamp the tracks now start at after a seek (0 = from the beginning).
     */
    private volatile long firstNanos;
    /**
     * Drop blocks before this, so they are not re-appended.
     */
    private volatile long minNanos = Long.MIN_VALUE;
    /**
     * Next top-level element to read. `readHeader` leaves it at the first Cluster, and afterwards
     * only the indexer thread moves it.
     */
    private long pos;
    /**
     * Number → track, for assigning blocks (survives a seek's track reset).
     */
    private final Map<Long, MediaTrack> byNumber = new HashMap<>();
    private Thread indexer;
    private final LongSupplier indexedFn = this::indexedNanos, heldFn = this::unplayedRowBytes;
    /**
     * stopFn also fires on a pending seek, so a paced indexer wakes up to jump instead of waiting
     * for room.
     */
    private final BooleanSupplier roomFn = this::room, stopFn = () -> closed || jumpTo >= 0;

    private WebmDemuxer(ByteSource source, LongSupplier clock) {
        // The reader shares the buffered source, so header parsing and block reads go through the
        // same buffer.
        this.source = BufferedSource.of(source);
        reader = new EbmlReader(this.source);
        ahead = new ReadAhead(clock);
    }

    public String docType() {
        return docType;
    }

    @Override
    public String container() {
        return docType;
    }

    public static boolean looksLikeWebm(byte[] h) {
        return h.length >= 4 && (h[0] & 0xFF) == 0x1A && (h[1] & 0xFF) == 0x45
            && (h[2] & 0xFF) == 0xDF && (h[3] & 0xFF) == 0xA3;
    }

    public static WebmDemuxer open(ByteSource source, LongSupplier clock) throws IOException {
        return open(source, clock, true);
    }

    /**
     * @param indexAhead whether to start the indexer immediately or leave it idle
     *                   until a {@link #seek}
     */
    public static WebmDemuxer open(ByteSource source, LongSupplier clock, boolean indexAhead)
        throws IOException {
        // Only the 4-byte EBML magic is checked here. The header walk below validates the rest.
        if (!looksLikeWebm(source.read(0, 4))) {
            throw new IOException("not a WebM file");
        }
        WebmDemuxer d = new WebmDemuxer(source, clock);
        try {
            d.readHeader();
        } catch (RuntimeException e) {
            throw damaged(e);
        }
        // A file whose Tracks element yields no track is refused, since no block could be
        // assigned.
        if (d.tracks.isEmpty()) {
            throw new IOException("no track");
        }
        if (indexAhead) {
            // Started under the monitor, like `seek`, so `running` and `complete` change
            // consistently.
            synchronized (d) {
                d.startIndexer();
            }
        }
        return d;
    }

    private Ebml.Head head(long at) {
        // 12 bytes cover the longest header the code expects: a 4-byte ID plus an 8-byte size.
        return Ebml.head(source.read(at, 12), 0);
    }

    /**
     * Walks the top level to the first cluster, collecting Info, Tracks and SeekHead.
     */
    private void readHeader() throws IOException {
        EbmlReader.Element eh = reader.element(0);
        // An unknown-size EBML header would hide where the Segment begins.
        if (eh == null || eh.id() != E_HEADER || eh.sizeUnknown()) {
            throw new IOException("no EBML header");
        }
        for (EbmlReader.Element c : reader.children(eh)) {
            String t = c.id() == DOC_TYPE ? reader.string(c) : null;
            if (t != null) {
                docType = t;
            }
        }
        EbmlReader.Element seg = reader.element(eh.end());
        if (seg == null || seg.id() != E_SEGMENT) {
            throw new IOException("no Segment");
        }
        // From here on, positions taken from SeekHead and Cues are offsets relative to this body
        // position.
        pos = segmentBody = seg.bodyPosition();
        boolean gotTracks = false;
        for (EbmlReader.Element h = reader.element(pos); h != null; h = reader.element(pos)) {
            if (h.id() == E_CLUSTER) {
                break;
            }
            // Without a size the next top-level element cannot be located, so the header walk
            // cannot continue.
            if (h.sizeUnknown()) {
                throw new IOException("unsized element before the first cluster");
            }
            if (h.id() == E_INFO) {
                Matroska.Info i = Matroska.info(reader, h);
                scaleNanos = i.scaleNanos();
                durationUnits = i.durationUnits();
            } else if (h.id() == E_TRACKS && !gotTracks) {
                gotTracks = true;
                addMatroskaTracks(Matroska.trackEntries(reader, h));
            } else if (h.id() == E_SEEK_HEAD) {
                for (Matroska.Seek s : Matroska.seekHead(reader, h)) {
                    // A SeekHead entry is taken only if no Cues position is known yet.
                    if (s.id() == E_CUES && cuesAt < 0) {
                        cuesAt = segmentBody + s.position();
                    }
                }
            } else if (h.id() == E_CUES) {
                cuesAt = pos; // Cues placed ahead of the clusters they index
            }
            pos = h.end();
        }
        if (!gotTracks) {
            throw new IOException("no Tracks");
        }
    }

    /**
     * Adds tracks and indexes them by number for block assignment.
     */
    private void addMatroskaTracks(List<MediaTrack> list) {
        addTracks(list);
        for (MediaTrack t : list) {
            byNumber.put((long) t.id, t);
        }
    }

    /**
     * Uses double-checked reading. The volatile `cues` is read once without the lock, and the
     * parse happens at most once under `cueLock`.
     */
    private List<CuePoint> cueList() {
        List<CuePoint> c = cues;
        if (c != null) {
            return c;
        }
        synchronized (cueLock) {
            if (cues != null) {
                return cues;
            }
            long at = cuesAt;
            if (at < 0) {
                // Not cached, so cues found later by the indexer can still be loaded on a later
                // call.
                return List.of();
            }
            EbmlReader.Element e = reader.element(at);
            // A missing, mismatched or unsized element is cached as an empty list and never
            // re-read.
            cues = e == null || e.id() != E_CUES || e.sizeUnknown()
                ? List.of() : List.copyOf(CuePoint.read(reader, e, scaleNanos));
            return cues;
        }
    }

    /**
     * Starts or reactivates the indexer.
     */
    private void startIndexer() {
        // Woken first so an indexer that is parked in `ReadAhead` but still running notices a new
        // `jumpTo`.
        ahead.wake();
        if (running || closed) {
            return;
        }
        running = true;
        complete = false;
        // A daemon thread, so an unclosed demuxer does not keep the JVM alive.
        indexer = new Thread(this::indexAll, "aw-media-webm-index");
        indexer.setDaemon(true);
        indexer.start();
    }

    /**
     * The indexer: reads the stream to the end, honouring seek requests; garbage in one
     * region ends the current pass but not the indexer.
     */
    private void indexAll() {
        try {
            while (true) {
                try {
                    indexLoop();
                } catch (RuntimeException ignored) {
                    // a damaged region ends the current pass only
                }
                // Checked under the monitor against `seek`. A jump posted after the pass ended
                // starts another pass instead of being lost while `complete` is set.
                boolean done;
                synchronized (this) {
                    done = jumpTo < 0 || closed;
                    if (done) {
                        running = false;
                        complete = true;
                    }
                }
                grew();
                if (done) {
                    return;
                }
            }
        } catch (Throwable t) {
            indexerStopped(t);
            synchronized (this) {
                running = false;
                complete = true;
            }
            grew();
        }
    }

    /**
     * Consumes a pending seek jump: drops what is indexed and aims the indexer at the
     * seek point.
     */
    private void applyJump() {
        // Read once into a local. `seek` may post a newer jump at any time, and that jump is
        // picked up on a later check.
        long j = jumpTo;
        if (j < 0) {
            return;
        }
        jumpTo = -1;
        for (MediaTrack t : tracks) {
            t.clear();
        }
        pos = j;
        // Blocks earlier than the chosen cue time are dropped, because the cue's cluster may start
        // before the seek target's window.
        minNanos = firstNanos;
    }

    private void indexLoop() {
        long clusterUnits = 0;
        applyJump();
        while (!closed) {
            // `pace` blocks until the read-ahead wants more, or returns false on close or a posted
            // jump. In the jump case the outer loop starts a new pass.
            if (!pace()) {
                return;
            }
            if (jumpTo >= 0) {
                applyJump();
                // The new cluster's own Timestamp element sets the base, so the old one must not
                // leak in.
                clusterUnits = 0;
            }
            Ebml.Head h = head(pos);
            if (h == null) {
                return;
            }
            long bodyAt = pos + h.headerLen();
            if (h.id() == E_CLUSTER) {
                // An unsized cluster is read until a top-level ID shows up.
                long end = h.size() < 0 ? Long.MAX_VALUE : bodyAt + h.size();
                long p = bodyAt;
                while (p < end && !closed && jumpTo < 0) {
                    if (!pace()) {
                        return;
                    }
                    Ebml.Head c = head(p);
                    if (c == null) {
                        return; // ran off the end mid-cluster
                    }
                    if (isTopLevel(c.id()) || c.size() < 0) {
                        if (isTopLevel(c.id())) {
                            end = p; // the next top-level element starts here
                        }
                        break; // the damaged-cluster / unsized-cluster case
                    }
                    long cb = p + c.headerLen();
                    if (c.id() == E_TIMESTAMP) {
                        // A Timestamp that fails to read as an unsigned integer returns -1 and
                        // ends the pass.
                        clusterUnits = reader.uint(cb, c.size(), -1);
                        if (clusterUnits < 0) {
                            return;
                        }
                    } else if (c.id() == E_SIMPLE_BLOCK) {
                        // SimpleBlocks carry their keyframe flag in the header, so no group key is
                        // passed.
                        block(cb, c.size(), clusterUnits, true, false, 0);
                    } else if (c.id() == E_BLOCK_GROUP) {
                        group(cb, cb + c.size(), clusterUnits);
                    }
                    p = cb + c.size();
                }
                grew();
                if (jumpTo >= 0) {
                    // `pos` is left alone here; the next loop turn calls `applyJump`, which
                    // overwrites it.
                    continue; // re-position to the seek target rather than advancing
                }
                // For an unsized cluster, `p` already points at the next top-level element.
                pos = h.size() < 0 ? p : end;
            } else if (h.id() == E_CUES && h.size() >= 0) {
                // Cues found after the clusters are recorded only if SeekHead did not already give
                // a position.
                if (cuesAt < 0) {
                    cuesAt = pos;
                }
                pos = bodyAt + h.size();
            } else {
                if (h.size() < 0) {
                    return; // unsized element outside a cluster: nothing to resync on
                }
                pos = bodyAt + h.size();
            }
            // Once past the known source length, the pass ends and `indexAll` marks the file
            // complete.
            if (pos >= source.length()) {
                return;
            }
        }
    }

    /**
     * Waits on the read-ahead; false means stop.
     */
    private boolean pace() {
        return ahead.await(indexedFn, heldFn, roomFn, stopFn);
    }

    /**
     * A Matroska top-level ID, i.e. a damaged cluster ended early.
     */
    private static boolean isTopLevel(long id) {
        // Seeing one of these inside a cluster means the cluster has ended, either unsized or cut
        // short.
        return id == E_CLUSTER || id == E_CUES || id == E_TAGS
            || id == E_SEEK_HEAD || id == E_INFO || id == E_TRACKS
            || id == E_CHAPTERS || id == E_ATTACHMENTS;
    }

    /**
     * Reads one BlockGroup's children then indexes its block, if usable.
     */
    private void group(long from, long to, long clusterUnits) {
        // -1 marks "no Block seen". A BlockDuration missing from the group stays 0.
        long blockBody = -1, blockSize = 0, blockDuration = 0;
        boolean reference = false;
        for (long p = from; p < to; ) {
            Ebml.Head c = head(p);
            // An unreadable or unsized child abandons the whole group without indexing anything.
            if (c == null || c.size() < 0) {
                return;
            }
            long cb = p + c.headerLen();
            if (c.id() == E_BLOCK) {
                blockBody = cb;
                blockSize = c.size();
            } else if (c.id() == E_REFERENCE_BLOCK) {
                reference = true;
            } else if (c.id() == E_BLOCK_DURATION) {
                blockDuration = reader.uint(cb, c.size(), 0);
            }
            p = cb + c.size();
        }
        // No reference block means the frame stands on its own: a keyframe.
        if (blockBody >= 0) {
            block(blockBody, blockSize, clusterUnits, false, !reference, blockDuration);
        }
    }

    /**
     * Indexes one (Simple)Block. Samples stay in the source: only offset and size per
     * frame go into the track.
     */
    private void block(long body, long size, long clusterUnits, boolean simple, boolean groupKey,
                       long blockDuration) {
        // Caps the size so the int casts below cannot overflow.
        if (size > (1 << 30)) {
            return;
        }
        // The first 12 bytes normally hold the track number, relative timestamp and flags.
        byte[] b = source.read(body, (int) Math.min(size, 12));
        if (Matroska.laced(b)) {
            b = source.read(body, (int) size); // laced: lace geometry can be anywhere
        }
        Matroska.Block blk = Matroska.block(b, (int) size);
        if (blk == null) {
            return;
        }
        MediaTrack t = byNumber.get(blk.track());
        if (t == null || !t.playable()) {
            return;
        }
        // Non-video frames always count as key. For video, a SimpleBlock uses flag bit 0x80 and a
        // Block in a group uses the absence of a ReferenceBlock.
        boolean key = !t.isVideo()
            || (simple ? (blk.flags() & 0x80) != 0 : groupKey);
        // Example: cluster 1000, relative 20 and scale 1 000 000 give 1 020 000 000 ns.
        long first = Nanos.multiply(Nanos.add(clusterUnits, blk.relative()), scaleNanos);
        int frames = blk.offsets().length;
        long each = Matroska.frameNanos(t, blockDuration, scaleNanos, frames);
        for (int i = 0; i < frames; i++) {
            // Laced frames are spread `each` apart from the block time, so with `each` = 20 ms the
            // third frame sits at first + 40 ms.
            long at = Nanos.add(first, Nanos.multiply(i, each));
            if (at < minNanos) {
                continue; // before a seek target: already indexed, do not duplicate
            }
            // Only the first frame of a laced video block carries the block's key flag.
            t.append(body + blk.offsets()[i], blk.sizes()[i], at, 0,
                i == 0 ? key : !t.isVideo(), each);
        }
    }

    // ---- queries and seeking ----

    public List<CuePoint> cuePoints() {
        return cueList();
    }

    public long timestampScaleNanos() {
        return scaleNanos;
    }

    public long segmentOffset() {
        return segmentBody;
    }

    @Override
    public long seek(long nanos) {
        // Read the cues before taking the lock.
        List<CuePoint> points = cueList();
        synchronized (this) {
            return seek(nanos, points);
        }
    }

    private long seek(long nanos, List<CuePoint> points) {
        // Tells the read-ahead about the target first, so pacing aims at it even when no jump
        // follows.
        want(nanos);
        // Without cues, or with a target already indexed, tracks keep their current start.
        if (points.isEmpty() || nanos >= firstNanos && nanos <= indexedNanos()) {
            return firstNanos; // in the current window: nothing to re-index
        }
        // Cues are filtered to the video track if there is one, otherwise to the audio track.
        MediaTrack lead = video != null ? video : audio;
        CuePoint best = null;
        for (CuePoint c : points) {
            if (lead != null && c.track() != lead.id) {
                continue;
            }
            // Picks the latest cue at or before the target. Example: cues at 0 s, 10 s and 20 s
            // with a target of 15 s select the 10 s cue.
            if (c.timeNanos() <= nanos && (best == null || c.timeNanos() >= best.timeNanos())) {
                best = c;
            }
        }
        if (best == null) {
            return firstNanos;
        }
        // Example: with 0–8 s indexed and a target of 15 s, a 5 s best cue is skipped in favour of
        // indexing forward.
        if (nanos > indexedNanos() && nanos >= firstNanos && !complete
            && best.timeNanos() <= indexedNanos()) {
            // The best cue lies inside the indexed window while the target lies ahead of
            // it: keep indexing forward instead of jumping back.
            return firstNanos;
        }
        if (best.timeNanos() == firstNanos && nanos >= firstNanos) {
            return firstNanos; // already here: jumping would drop indexed frames
        }
        // `firstNanos` is set before `jumpTo` is posted, and `applyJump` copies it into
        // `minNanos`.
        firstNanos = best.timeNanos();
        jumpTo = segmentBody + best.clusterPosition();
        // Starts a thread if none is running, or wakes the parked one.
        startIndexer(); // wakes a parked indexer
        return firstNanos;
    }

    @Override
    public long durationNanos() {
        if (durationUnits > 0) {
            // A duration from Info is preferred. Otherwise the result is a lower bound from what
            // has been indexed and the last cue.
            return Nanos.multiply(durationUnits, scaleNanos);
        }
        long last = Math.max(video == null ? 0 : video.lastPtsNanos(),
            audio == null ? 0 : audio.lastPtsNanos());
        long cue = 0;
        for (CuePoint c : cueList()) {
            cue = Math.max(cue, c.timeNanos());
        }
        return Math.max(cue, last);
    }

    @Override
    public byte[] sample(MediaTrack t, int i) {
        byte[] data = source.read(t.offset[i], t.size[i]);
        // A short read gives an empty sample. Full reads go through the track's `decode`.
        return data.length < t.size[i] ? new byte[0] : t.decode(data);
    }

    // ---- read-ahead ----

    @Override
    public boolean complete() {
        return complete;
    }

    @Override
    public long indexedNanos() {
        // While a jump is pending the tracks are about to be cleared, so nothing counts as
        // indexed.
        if (jumpTo >= 0) {
            return 0;
        }
        if (complete) {
            return Long.MAX_VALUE; // the whole file is indexed: the window is unbounded
        }
        // The window ends at the track that is furthest behind, so both tracks have frames up to
        // the returned time.
        long m = Long.MAX_VALUE;
        if (video != null) {
            m = Math.min(m, video.lastPtsNanos());
        }
        if (audio != null) {
            m = Math.min(m, audio.lastPtsNanos());
        }
        return m == Long.MAX_VALUE ? 0 : m;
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
        // Forwarded only while the indexer is running.
        if (running) {
            ahead.took(t);
        }
    }

    @Override
    public void close() {
        // Set before waking so `stopFn` and the indexer loops see it. The thread is interrupted
        // but not waited for.
        closed = true;
        ahead.wake();
        if (indexer != null) {
            indexer.interrupt();
        }
    }
}
