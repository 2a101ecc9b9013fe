/*
 * Keeps one subtitle rendition's cues for the pieces it holds and publishes them as one sorted,
 * immutable list. `put` and `trim` add or drop held pieces by sequence number. Both
 * reference-count cues by `HlsCues` key, so a cue repeated in neighbouring pieces is published
 * once and only withdrawn when its last holder goes. `publish` merges the additions and removals
 * into a new list and swaps the volatile field, so readers always see a whole list.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.webvtt.Cue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** One subtitle rendition: its lane, the cues of its held pieces and the published cue list. */
final class HlsText {

    final HlsRendition rendition;
    final String id;
    final HlsLane lane;

    /** The published cues, sorted by start; replaced as a whole on every change. */
    volatile List<Cue> cues = List.of();

    /** A held piece's span, epoch and cues. */
    private record Held(long start, long end, int cc, List<Cue> cues) { }

    /** A cue shared by held pieces, with the number of pieces holding it. */
    private static final class Shared {
        final Cue cue;
        int pieces;
        Shared(Cue cue) { this.cue = cue; }
    }

    private final TreeMap<Long, Held> pieces = new TreeMap<>();         // by sn
    /**
     * Equal-key cues from different pieces share one entry; the first instance seen is the one
     * published and later removed.
     */
    private final Map<HlsCues.Key, Shared> shared = new HashMap<>();    // cue reference count
    /** Start (ns) of the uninterrupted run; MAX_VALUE until anchored. */
    long runStart = Long.MAX_VALUE;
    /** The last piece failure, or null. */
    volatile String pieceFailure;
    /** What was last announced to the listeners. */
    String told;

    HlsText(HlsRendition rendition, String id) {
        this.rendition = rendition;
        this.id = id;
        // A non-main lane that starts out not wanted.
        lane = new HlsLane(false, rendition.uri());
        lane.wanted = false;
    }

    /** A playlist or piece failure - or null. */
    String failure() {
        // A playlist failure takes precedence over a piece failure.
        String playlist = lane.failure;
        return playlist != null ? playlist : pieceFailure;
    }

    /** True once the run starts at or before {@code nanos} and the index reaches it
     * within {@code slack}. */
    boolean covers(long nanos, long slack) {
        // Example: run starting at 10 s, index ending at 60 s and slack of 2 s cover 61 s but not
        // 63 s. An unanchored run (MAX_VALUE) covers nothing.
        return nanos >= runStart && nanos <= lane.indexedEnd + slack;
    }

    /** True when this exact piece is held. */
    boolean holds(Piece p) {
        Held h = pieces.get(p.sn);
        // The same sequence number under another epoch counts as a different piece.
        return h != null && h.cc() == p.cc;
    }

    /** The earliest held span start (ns), or MAX_VALUE when nothing is held. */
    long heldFrom() {
        long from = Long.MAX_VALUE;
        for (Held h : pieces.values()) from = Math.min(from, h.start());
        return from;
    }

    /** Holds one piece's cues, replacing what the same sequence number held before.
     * @return true when the published cues changed. */
    boolean put(Piece p, List<Cue> in) {
        Held old = pieces.put(p.sn, new Held(p.start, p.end(), p.cc, in));
        // Same epoch and equal cues: nothing changes, and the stored entry is simply replaced by
        // an equal one.
        if (old != null && old.cc() == p.cc && old.cues().equals(in)) return false;
        List<Cue> gone = new ArrayList<>(), added = new ArrayList<>();
        // The old piece's cues are released first. A cue held only by the old piece is reported
        // gone and then re-added as the new piece's instance.
        if (old != null) release(old, gone);
        for (Cue c : in) {
            Shared s = shared.computeIfAbsent(HlsCues.key(c), k -> new Shared(c));
            // Only the first holder of a key makes its cue a new one to publish.
            if (s.pieces++ == 0) added.add(c);
        }
        return publish(added, gone);
    }

    /** Drops held pieces ending at or before {@code floorNanos}, beyond the playlist's last
     * sequence number or listed there under another epoch.
     * @return true when the published cues changed. */
    boolean trim(long floorNanos, MediaPlaylist now) {
        List<Cue> gone = new ArrayList<>();
        Iterator<Map.Entry<Long, Held>> it = pieces.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Held> e = it.next();
            Held h = e.getValue();
            Piece listed = now.bySn(e.getKey());
            // A piece is kept only if it ends after the floor, lies within the playlist's range,
            // and is unlisted or listed under the same epoch.
            if (h.end() > floorNanos && e.getKey() <= now.lastSn()
                    && (listed == null || listed.cc == h.cc())) continue;
            it.remove();
            release(h, gone);
        }
        return publish(new ArrayList<>(), gone);
    }

    private void release(Held h, List<Cue> gone) {
        for (Cue c : h.cues()) {
            HlsCues.Key k = HlsCues.key(c);
            Shared s = shared.get(k);
            // A cue left with no holders is forgotten and reported as gone.
            if (s != null && --s.pieces == 0) { shared.remove(k); gone.add(s.cue); }
        }
    }

    private boolean publish(List<Cue> added, List<Cue> gone) {
        if (added.isEmpty() && gone.isEmpty()) return false;
        added.sort((a, b) -> Double.compare(a.start(), b.start()));
        // Removal works by identity, so an equal but different cue instance stays in the list.
        Set<Cue> drop = Collections.newSetFromMap(new IdentityHashMap<>());
        drop.addAll(gone);
        List<Cue> out = new ArrayList<>(cues.size() + added.size());
        int j = 0;
        for (Cue c : cues) {
            if (drop.contains(c)) continue;
            while (j < added.size() && added.get(j).start() < c.start()) out.add(added.get(j++));
            out.add(c);
        }
        while (j < added.size()) out.add(added.get(j++));
        cues = List.copyOf(out);
        return true;
    }
}
