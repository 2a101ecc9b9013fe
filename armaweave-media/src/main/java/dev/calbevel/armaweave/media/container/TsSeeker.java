/*
 * Finds places in a transport stream file by time without reading it whole: the packets that
 * start a PES on the wanted pids carry a timestamp, so a bisection over file offsets narrows down
 * where a time lies, and a backward scan finds the key frame a picture stream must restart from.
 * Timestamps are unwrapped near the file's origin, and rel gives them relative to it.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/** Time-to-offset lookups in an MPEG-TS file. */
final class TsSeeker {

    /** A packet that starts a PES: its file offset, decode time and presentation time, in ticks. */
    record Start(long offset, long time, long pts, boolean key) {}

    private static final int P = TsParser.PACKET;
    private static final int WINDOW = P * 512;
    private static final long WRAP = 1L << 33;

    private final ByteSource source;
    private final long origin;

    TsSeeker(ByteSource source, long origin) {
        this.source = source;
        this.origin = origin;
    }

    /** A time relative to the origin, across one wrap either way. */
    long rel(long ticks) {
        long d = Math.floorMod(ticks - origin, WRAP);
        return d >= WRAP / 2 ? d - WRAP : d;
    }

    /** The PES start with the latest time near the end of the file on the pids. */
    Start last(IntPredicate pids) {
        for (long end = source.length(); end > 0; end -= WINDOW) {
            long at = Math.max(0, end - WINDOW);
            Start last = null;
            for (Start s : starts(source.read(at, (int) (end - at + P)), at, pids, -1)) {
                if (last == null || rel(s.pts()) > rel(last.pts())) last = s;
            }
            if (last != null) return last;
        }
        return null;
    }

    /** The last PES start on the pids whose time is at or before target (relative ticks); null when none is. */
    Start find(long target, IntPredicate pids) {
        long lo = 0, hi = source.length();
        while (hi - lo > WINDOW) {
            long mid = lo + (hi - lo) / 2;
            List<Start> s = starts(source.read(mid, WINDOW), mid, pids, -1);
            if (s.isEmpty() || rel(s.get(0).pts()) > target) hi = mid;
            else lo = mid;
        }
        Start best = null;
        for (long at = lo; at < Math.min(source.length(), hi + WINDOW); at += WINDOW) {
            for (Start s : starts(source.read(at, WINDOW + P), at, pids, -1)) {
                if (rel(s.pts()) > target) return best;
                best = s;
            }
        }
        return best;
    }

    /** The key frame at or before a start on the pid; null when only the file's start is left. */
    Start keyframeBefore(Start from, long target, int pid, byte[] setup) {
        int kind = kindOf(pid, setup);
        for (long end = from.offset() + P; end > 0; end -= WINDOW) {
            long at = Math.max(0, end - WINDOW);
            Start best = null;
            for (Start s : starts(source.read(at, (int) (end - at)), at, p -> p == pid, kind)) {
                if (s.key() && s.offset() <= from.offset()) best = s;
            }
            if (best != null) return best;
        }
        return null;
    }

    /** The kind of the pid's stream, from the tables in the head of the file. */
    private static int kindOf(int pid, byte[] setup) {
        List<MediaTrack> tracks = new ArrayList<>();
        TsParser parser = new TsParser(new TsParser.Sink() {
            @Override
            public void unit(TsUnit unit) {
            }

            @Override
            public void track(MediaTrack track) {
                tracks.add(track);
            }
        });
        parser.feed(setup, 0, setup.length);
        for (MediaTrack t : tracks) {
            if (t.id == pid) return t.codecId == Codec.HEVC ? TsStream.HEVC : TsStream.AVC;
        }
        return TsStream.AVC;
    }

    /** The PES starts with a timestamp in a window read at the offset. */
    private List<Start> starts(byte[] w, long at, IntPredicate pids, int kind) {
        List<Start> out = new ArrayList<>();
        int p = 0;
        while (p + P <= w.length && !((w[p] & 0xff) == 0x47 && (p + P >= w.length || (w[p + P] & 0xff) == 0x47))) p++;
        for (; p + P <= w.length; p += P) {
            if ((w[p] & 0xff) != 0x47 || (w[p + 1] & 0x40) == 0) continue;
            int pid = (w[p + 1] & 0x1f) << 8 | (w[p + 2] & 0xff);
            if (!pids.test(pid)) continue;
            int afc = w[p + 3] >> 4 & 3;
            int s = p + 4;
            boolean random = false;
            if (afc == 3) {
                random = (w[p + 4] & 0xff) > 0 && (w[p + 5] & 0x40) != 0;
                s += 1 + (w[p + 4] & 0xff);
            }
            if ((afc & 1) == 0 || s + 14 > p + P || w[s] != 0 || w[s + 1] != 0 || w[s + 2] != 1) continue;
            if ((w[s + 7] & 0x80) == 0) continue;
            long pts = TsStream.near(TsParser.timestamp(w, s + 9), origin);
            long dts = (w[s + 7] & 0x40) != 0 && s + 19 <= p + P ? TsStream.near(TsParser.timestamp(w, s + 14), pts) : pts;
            boolean key = random || kind >= 0 && keyNal(w, s + 9 + (w[s + 8] & 0xff), p + P, kind);
            out.add(new Start(at + p, dts, pts, key));
        }
        return out;
    }

    /** Whether the payload in a packet holds a key picture or its parameter sets. */
    private static boolean keyNal(byte[] w, int from, int to, int kind) {
        for (int i = from; i + 3 < to; i++) {
            if (w[i] != 0 || w[i + 1] != 0 || w[i + 2] != 1) continue;
            int b = w[i + 3];
            int type = kind == TsStream.HEVC ? b >> 1 & 0x3f : b & 0x1f;
            if (kind == TsStream.HEVC ? type >= 16 && type <= 21 || type == 32 || type == 33 : type == 5 || type == 7) {
                return true;
            }
        }
        return false;
    }
}
