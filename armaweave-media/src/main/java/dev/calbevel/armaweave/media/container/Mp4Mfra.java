/*
 * Turns the mfra box at the end of a fragmented file into seek entries. sizeFromMfro reads the
 * total size from the closing mfro, and parse walks the tfra children and picks one table. tfra
 * decodes one tfra's time and moof offset pairs, and withSizes fills in each entry's size and
 * duration from its successor. The resulting table gives Mp4Demuxer its fragment list and the
 * timescale to read it in.
 */
package dev.calbevel.armaweave.media.container;

import java.util.ArrayList;
import java.util.List;

/** Trailing {@code mfra} random-access index: {@code tfra} entries turned into a fragment table. */
final class Mp4Mfra {

    /** The chosen track's timescale with the fragments read from its tfra. */
    record Table(long timescale, List<Mp4Demuxer.Fragment> fragments) {}

    private Mp4Mfra() {}

    /** The mfra size from a trailing 16-byte {@code mfro} box, or -1 when there is none. */
    static long sizeFromMfro(byte[] tail) {
        // mfro holds version and flags at bytes 8 to 11 and the mfra size at 12.
        return tail.length < 16 || !Boxes.fourcc(tail, 4).equals("mfro") ? -1 : Boxes.u32(tail, 12);
    }

    /** The mfra box parsed into a fragment table, a video track's tfra preferred. */
    static Table parse(byte[] mfra, long mfraOffset, List<MediaTrack> tracks) {
        Table first = null;
        // Walks child boxes after the mfra's own 8-byte header; a size below 8 or one reaching
        // past the end stops the walk.
        for (int p = 8; p + 8 <= mfra.length;) {
            long size = Boxes.u32(mfra, p);
            if (size < 8 || p + size > mfra.length)
                break;
            if (Boxes.fourcc(mfra, p + 4).equals("tfra")) {
                // The tfra's track_ID follows its header and version/flags; a tfra for an unknown
                // track is skipped.
                var t = track(tracks, (int) Boxes.u32(mfra, p + 12));
                var table = t == null ? null : tfra(mfra, p, (int) size, mfraOffset, t.timescale);
                // The first video table wins at once; otherwise the first usable table of any
                // track is kept.
                if (table != null && t.isVideo())
                    return table;
                if (first == null)
                    first = table;
            }
            p += (int) size;
        }
        return first;
    }

    private static MediaTrack track(List<MediaTrack> tracks, int id) {
        for (var t : tracks)
            if (t.id == id)
                return t;
        return null;
    }

    /** One tfra in the track's timescale; sizes are the next entry's offset minus this one's (the last runs to the mfra). */
    private static Table tfra(byte[] bytes, int at, int size, long mfraOffset, long timescale) {
        int version = bytes[at + 8];
        long lengths = Boxes.u32(bytes, at + 16);
        // The low 6 bits hold three 2-bit lengths minus one, for traf_number, trun_number and
        // sample_number, so after time and moof_offset each entry carries their sum plus 3 bytes;
        // all lengths 0 in version 0 give a step of 8 + 3 = 11.
        int skip = (int) (((lengths >> 4) & 3) + ((lengths >> 2) & 3) + (lengths & 3) + 3);
        int width = version == 1 ? 16 : 8;
        int step = width + skip;
        long count = Boxes.u32(bytes, at + 20);
        int p = at + 24;
        // A count too large for the box's bytes rejects the table before any entry is read.
        if (count > (size - 24) / step)
            return null;
        var out = new ArrayList<Mp4Demuxer.Fragment>();
        long lastOffset = -1; // entries that do not move forward in the file are skipped
        for (long i = 0; i < count; i++, p += step) {
            long time = version == 1 ? Boxes.u64(bytes, p) : Boxes.u32(bytes, p);
            long offset = version == 1 ? Boxes.u64(bytes, p + 8) : Boxes.u32(bytes, p + 4);
            // Keeps offsets strictly increasing, so several entries pointing into the same moof
            // yield one fragment.
            if (offset <= lastOffset)
                continue;
            // Size and duration are filled in by withSizes.
            out.add(new Mp4Demuxer.Fragment(offset, 0, time, 0));
            lastOffset = offset;
        }
        // Entries are sized up to the mfra's offset, where fragment data ends.
        return out.isEmpty() ? null : new Table(timescale, withSizes(out, mfraOffset));
    }

    /** Each fragment sized and timed up to its successor; the last one runs to {@code end} with no duration. */
    private static List<Mp4Demuxer.Fragment> withSizes(List<Mp4Demuxer.Fragment> f, long end) {
        var out = new ArrayList<Mp4Demuxer.Fragment>(f.size());
        for (int i = 0; i < f.size(); i++) {
            var cur = f.get(i);
            boolean last = i + 1 == f.size();
            long next = last ? end : f.get(i + 1).offset();
            // Offsets 1000 and 5000 with the mfra at 9000 give sizes 4000 and 4000; the last entry
            // gets duration 0 because its next time is its own start.
            long nextTime = last ? cur.startUnits() : f.get(i + 1).startUnits();
            out.add(new Mp4Demuxer.Fragment(cur.offset(), Math.max(0, next - cur.offset()),
                cur.startUnits(), Math.max(0, nextTime - cur.startUnits())));
        }
        return out;
    }
}
