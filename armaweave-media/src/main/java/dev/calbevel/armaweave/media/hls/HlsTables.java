/*
 * Turns decoded HLS pieces into samples in a set of shared microsecond track tables, and keeps
 * each piece's bytes in memory until the budget forces it out. `trackFor` finds or creates the
 * table for a stream. `append` measures a piece by its primary track, undoes timestamp wrap, fixes
 * the epoch's origin the first time the epoch is seen, and passes the samples to `write`. `write`
 * records a `Ref` holding the piece's store and the end count of each table it touched. `cut`,
 * `evict` and `drop` keep those end counts and the id base consistent, so `ref(id)` keeps
 * resolving sample references until the piece is evicted.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.media.container.MediaTrack;
import dev.calbevel.armaweave.media.container.Nanos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Places measured pieces on the timeline and writes their samples into the shared track tables. */
final class HlsTables {

    /** How much of each lane's held piece data may stay in memory. */
    static final long VIDEO_BUDGET = 150 << 20, AUDIO_BUDGET = 12 << 20;

    private final long videoBudget, audioBudget;

    /** A held piece: which lane owns it, which epoch decoded it and the samples it
     * added - tracks are shared across epochs, so the add set is remembered per piece. */
    record Ref(HlsLane lane, Piece piece, Epoch epoch, byte[] store, HlsTrack[] tracks, int[] ends) { }

    /** One measured piece's span (ns, from the epoch origin). */
    record Placed(long start, long end) { }

    /** The per-lane memory budgets. */
    HlsTables(long videoBudget, long audioBudget) {
        this.videoBudget = videoBudget;
        this.audioBudget = audioBudget;
    }

    /**
     * Tables are shared by every lane and epoch; a table is identified by its kind (video or not)
     * and its ordinal.
     */
    final List<HlsTrack> tracks = new ArrayList<>();

    /**
     * Held pieces in id order: `refs[k]` is piece id `base + k`. Pieces are only ever removed from
     * the front, so the ids stay contiguous.
     */
    private final List<Ref> refs = new ArrayList<>();
    private int base;                                   // the id of the first held piece
    private final Map<Integer, Long> origins = new HashMap<>();   // per epoch, ns
    private int lastId;

    int heldPieces() { return refs.size(); }

    int origins() { return origins.size(); }

    /** @return the held piece by id, or null once evicted. */
    Ref ref(int id) {
        // Example: with base 10 and three held pieces, id 11 gives k = 1 and is found, while id 9
        // gives k = -1 and returns null.
        int k = id - base;
        return k >= 0 && k < refs.size() ? refs.get(k) : null;
    }

    Long origin(int cc) { return origins.get(cc); }

    /** The table playing a stream's track. Video only plays from the main lane; the main
     * lane's audio yields to a playing audio rendition.
     * @return the existing or newly added track (announced through {@code added}), or null. */
    HlsTrack trackFor(HlsLane lane, boolean renditionPlays, MediaTrack format, int ordinal, Consumer<MediaTrack> added) {
        // A negative ordinal never gets a table, and video from a lane other than the main one is
        // ignored.
        if (ordinal < 0 || (format.isVideo() && !lane.main)) return null;
        // An existing table is returned before the rendition check below, so a main-lane audio
        // table created earlier is still fed after a rendition starts playing.
        for (HlsTrack t : tracks)
            if (t.video == format.isVideo() && t.ordinal == ordinal) return t;
        if (format.isAudio() && lane.main && renditionPlays) return null;
        // Track ids start at 1 and grow by one for each table created.
        HlsTrack t = new HlsTrack(format, ++lastId, ordinal);
        tracks.add(t);
        added.accept(t.table);
        return t;
    }

    /** Measures a piece's samples by its primary track, fixes the epoch's origin on first
     * sight and writes the samples into their tracks.
     * @return the piece's span relative to the origin, or null without a usable track. */
    Placed append(HlsLane lane, Piece p, PieceRows rows, Epoch e,
            boolean renditionPlays, boolean resync, Consumer<MediaTrack> added) {
        // The epoch caches its tables; only empty slots are looked up, so later pieces of the
        // epoch reuse the same tables.
        for (int i = 0; i < e.formats.length; i++)
            if (e.tracks[i] == null) e.tracks[i] = trackFor(lane, renditionPlays, e.formats[i], e.ordinals[i], added);
        boolean skipSound = lane.main && renditionPlays;
        int primary = primary(rows, e, skipSound);
        // Null when no sample in the piece belongs to a track that has a table.
        if (primary < 0) return null;
        long ts = e.formats[primary].timescale;
        // A positive value is the wrap period in timescale units; decode timestamps are brought
        // back next to a reference before any measuring.
        long wrap = e.reader.wrapUnits();

        Long origin = origins.get(p.cc);
        if (wrap > 0) // without a known origin the piece's own first frame is the reference
            unwrap(rows, wrap, origin != null ? units(origin + p.start, ts) : firstUnits(rows, primary));

        // Scans only the primary track's samples: `min` is the earliest PTS, `last` the latest
        // PTS, and `max` the latest PTS plus duration.
        long min = Long.MAX_VALUE, max = Long.MIN_VALUE, last = Long.MIN_VALUE;
        int n = 0;
        for (int i = 0; i < rows.count; i++) if (rows.track[i] == primary) {
            long pts = nanos(rows.dts[i] + rows.cts[i], ts);
            min = Math.min(min, pts); last = Math.max(last, pts);
            max = Math.max(max, nanos(rows.dts[i] + rows.cts[i] + rows.duration[i], ts));
            n++;
        }
        // Example: PTS values of 0, 40 and 80 ms with zero durations give max = last, so max
        // becomes 80 + (80 − 0) / 2 = 120 ms.
        if (max <= last && n > 1) max = last + (last - min) / (n - 1);      // no usable duration
        if (origin == null) { // first piece of this epoch fixes its origin
            // The origin is chosen so that the earliest written sample lands at the piece's
            // planned start. Example: start 10 s and earliest PTS 12 s give an origin of 2 s.
            origin = earliest(rows, e, skipSound, min) - p.start;
            origins.put(p.cc, origin);
        }
        write(lane, p, rows, e, origin, skipSound, resync);
        return new Placed(min - origin, max - origin);
    }

    /** Unwraps the decode timestamps next to a reference (timescale units). */
    private static void unwrap(PieceRows rows, long wrap, long reference) {
        // Adds whichever multiple of `wrap` brings the value within half a wrap of the reference.
        // Example: wrap 1000, reference 990 and DTS 5 give floorDiv(1485, 1000) = 1, so the DTS
        // becomes 1005. Only DTS is changed; composition offsets are left as they are.
        for (int i = 0; i < rows.count; i++) rows.dts[i] += Math.floorDiv(reference - rows.dts[i] + (wrap >> 1), wrap) * wrap;
    }

    /**
     * Nanoseconds to timescale units, rounded to the nearest unit.
     */
    private static long units(long nanos, long timescale) { return Math.round(nanos / 1e9 * timescale); }

    private static long firstUnits(PieceRows rows, int primary) {
        long min = Long.MAX_VALUE;
        for (int i = 0; i < rows.count; i++)
            if (rows.track[i] == primary) min = Math.min(min, rows.dts[i] + rows.cts[i]);
        return min;
    }

    /** The earliest PTS (ns) among the samples this piece writes. */
    private static long earliest(PieceRows rows, Epoch e, boolean skipSound, long primaryMin) {
        long min = primaryMin;
        for (int i = 0; i < rows.count; i++) {
            HlsTrack t = e.tracks[rows.track[i]];
            // Applies the same skips as `write`, so the origin comes only from samples that are
            // actually written.
            if (t != null && (t.video || !skipSound))
                min = Math.min(min, nanos(rows.dts[i] + rows.cts[i], e.formats[rows.track[i]].timescale));
        }
        return min;
    }

    /** The track whose timing places the piece: the first video track, else the first audio one. */
    private static int primary(PieceRows rows, Epoch e, boolean skipSound) {
        int sound = -1;
        for (int i = 0; i < rows.count; i++) {
            int k = rows.track[i];
            if (e.tracks[k] == null) continue;
            // The first video sample in row order decides at once; otherwise the first audio
            // sample's track is used, unless sound is being skipped.
            if (e.tracks[k].video) return k;
            if (sound < 0 && !skipSound) sound = k;
        }
        return sound;
    }

    /** Holds the piece as one unit and appends its samples (in microseconds) to their tracks,
     * cutting a video track where a keyframe restarts it. */
    private void write(HlsLane lane, Piece p, PieceRows rows, Epoch e, long origin,
            boolean skipSound, boolean resync) {
        // The id the new `Ref` will get, matching the indexing used by `ref(id)` once it is
        // appended.
        int id = base + refs.size();
        if (resync) // decode order restarts - every track re-joins at its keyframe
            for (HlsTrack t : e.tracks) if (t != null) t.resync();
        for (int i = 0; i < rows.count; i++) {
            HlsTrack t = e.tracks[rows.track[i]];
            if (t == null || (!t.video && skipSound)) continue;
            long ts = e.formats[rows.track[i]].timescale;
            long dts = rows.dts[i];
            // Microseconds from the origin. `floorDiv` rounds samples that come before the origin
            // downward as well.
            long d = Math.floorDiv(nanos(dts, ts) - origin, 1_000);
            long pts = Math.floorDiv(nanos(dts + rows.cts[i], ts) - origin, 1_000);
            // A keyframe that steps back in DTS drops that table's samples from its PTS onward
            // before the keyframe is appended.
            if (t.restartsAt(d, rows.key[i])) cut(t, pts);
            // The sample reference packs the piece id into the upper 32 bits and the byte offset
            // into the lower 32. Example: id 3 and offset 0x100 give 0x3_0000_0100.
            t.add(((long) id << 32) | (rows.offset[i] & 0xFFFFFFFFL), rows.size[i],
                    d, pts, rows.key[i], nanos(rows.duration[i], ts) / 1_000);
        }
        List<HlsTrack> touched = new ArrayList<>();
        // Every distinct table of the epoch is listed, including ones this piece gave no samples
        // to; the duplicate check removes slots that share a table.
        for (HlsTrack t : e.tracks) if (t != null && !touched.contains(t)) touched.add(t);
        int[] ends = new int[touched.size()];
        // The table's count after this piece: the exclusive end of the samples it may release.
        for (int k = 0; k < ends.length; k++) ends[k] = touched.get(k).table.count;
        refs.add(new Ref(lane, p, e, rows.store, touched.toArray(new HlsTrack[0]), ends));
        e.pieces++;
        lane.held += rows.store.length;
    }

    /** Cuts a track to the samples before {@code micros} and lowers every held piece's end
     * count on it accordingly. */
    void cut(HlsTrack t, long micros) {
        t.cutAt(micros);
        // Lowers the end counts so that eviction never releases past what the table still holds.
        for (Ref r : refs) for (int k = 0; k < r.tracks().length; k++)
            if (r.tracks()[k] == t) r.ends()[k] = Math.min(r.ends()[k], t.table.count);
    }

    /** Clears every track and drops all held pieces. */
    void clear() {
        for (HlsTrack t : tracks) t.cleared();
        while (!refs.isEmpty()) drop();
    }

    /** Drops the oldest held pieces while any lane is over its budget, stopping at a piece
     * that ends less than {@code target} behind {@code clock}. */
    void evict(long clock, long target) {
        while (!refs.isEmpty() && overBudget()) {
            Ref r = refs.get(0);
            // Held pieces are in order, so eviction stops at the first piece still within `target`
            // of `clock` and never looks past it.
            if (r.piece().end() + target > clock) return;
            // Releases the table's samples up to this piece's end count, capped at the table's
            // current count.
            for (int k = 0; k < r.tracks().length; k++) r.tracks()[k].table.release(Math.min(r.ends()[k], r.tracks()[k].table.count));
            drop();
        }
    }

    private boolean overBudget() {
        // The larger video budget applies only to the main lane, and only once some table is
        // video.
        boolean video = tracks.stream().anyMatch(t -> t.video);
        for (Ref r : refs) if (r.lane().held > (r.lane().main && video ? videoBudget : audioBudget)) return true;
        return false;
    }

    private void drop() {
        Ref r = refs.remove(0);
        // Raising `base` keeps the id of every remaining piece mapped to its new index.
        base++;
        r.lane().held -= r.store().length;
        r.epoch().pieces--;
    }

    /** Forgets measured origins of epochs no index or held piece mentions any more. */
    void retainOrigins(int lowestListed) {
        int lowest = lowestListed;
        // Epochs of held pieces keep their origins even when the index no longer lists them.
        for (Ref r : refs) lowest = Math.min(lowest, r.piece().cc);
        // A final copy so the lambda can capture it.
        int keep = lowest;
        origins.keySet().removeIf(cc -> cc < keep);
    }

    /** The latest first-sample start (ns) across all tables, from which every table holds
     * samples; MAX_VALUE when there is no table or some table is empty. */
    long coveredFrom() {
        long s = Long.MIN_VALUE;
        for (HlsTrack t : tracks) {
            MediaTrack m = t.table;
            if (m.count <= m.first()) return Long.MAX_VALUE;
            // Each table contributes its first held sample's PTS; the
            // largest value over all tables wins.
            s = Math.max(s, m.ptsNanos(m.first()));
        }
        return s == Long.MIN_VALUE ? Long.MAX_VALUE : s;
    }

    static long nanos(long units, long timescale) { return Nanos.of(units, timescale); }
}
