/*
 * Reads a Matroska cue index into CuePoint entries: one entry for each track position that names a
 * cluster, with times scaled to nanoseconds. read walks the CuePoint children and hands each one
 * to point, which gathers the time and positions and adds entries to the shared list. The whole
 * table is dropped when there are fewer than two points or when the second point's time is out of
 * bounds.
 */
package dev.calbevel.armaweave.media.container;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a Matroska cue index: a time paired with the position of the cluster that holds it.
 */
public record CuePoint(long timeNanos, long track, long clusterPosition, long relativePosition, long durationNanos) {
    /**
     * EBML element IDs that the children's ids are compared against.
     */
    static final int ID_CUE_POINT = 0xBB, ID_CUE_TIME = 0xB3, ID_TRACK_POSITIONS = 0xB7, ID_CUE_TRACK = 0xF7;
    static final int ID_CUE_CLUSTER = 0xF1, ID_CUE_RELATIVE = 0xF0, ID_CUE_DURATION = 0xB2;

    /** Every cue point of an index, in nanoseconds. Empty when the table looks untrustworthy. */
    public static List<CuePoint> read(EbmlReader r, EbmlReader.Element cues, long scaleNanos) {
        List<CuePoint> out = new ArrayList<>();
        int points = 0;
        for (EbmlReader.Element point : r.children(cues)) {
            if (point.id() != ID_CUE_POINT) continue;
            // point returns the raw time even when it adds no entries.
            long time = point(r, point, scaleNanos, out);
            // A second point with an impossible time discards the whole table.
            if (++points == 2 && (time < 0 || time > 1e14 / scaleNanos)) return new ArrayList<>();
        }
        return points < 2 ? new ArrayList<>() : out; // Fewer than two points are not used.
    }

    private static long point(EbmlReader r, EbmlReader.Element point, long scale, List<CuePoint> out) {
        long time = 0;
        List<EbmlReader.Element> positions = new ArrayList<>(1);
        for (EbmlReader.Element c : r.children(point)) {
            // The time is known before any entry is built, so CueTime may follow the positions
            // inside a point.
            if (c.id() == ID_CUE_TIME) time = r.uint(c, 0);
            else if (c.id() == ID_TRACK_POSITIONS) positions.add(c);
        }
        for (EbmlReader.Element p : positions) {
            // A missing track or duration reads as 0. A missing cluster or relative position reads
            // as -1.
            long track = 0, cluster = -1, relative = -1, duration = 0;
            for (EbmlReader.Element q : r.children(p)) switch ((int) q.id()) {
                case ID_CUE_TRACK -> track = r.uint(q, 0);
                case ID_CUE_CLUSTER -> cluster = r.uint(q, -1);
                case ID_CUE_RELATIVE -> relative = r.uint(q, -1);
                case ID_CUE_DURATION -> duration = r.uint(q, 0);
                default -> {}
            }
            if (cluster < 0) continue; // No cluster position: nothing to seek to.
            // Time and duration are both raw ticks and are scaled the same way.
            long at = Nanos.multiply(time, scale);
            long length = Nanos.multiply(duration, scale);
            out.add(new CuePoint(at, track, cluster, relative, length));
        }
        return time;
    }
}
