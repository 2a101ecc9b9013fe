/*
 * Rewrites Annex B access units as length-prefixed NAL units and tracks their parameter sets.
 * convert finds each start code and trims trailing zeros, then hands each unit to unit, which
 * copies parameter sets into seen and writes a 4-byte length followed by the payload. record
 * compares seen with the sets behind the last record and builds a new record only when a complete,
 * different set arrived. size reads those same sets, so it reflects the last record rather than
 * the last unit. Calls therefore run convert, then record, then size, one instance per stream.
 */
package dev.calbevel.armaweave.media.child;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts Annex B (start-code delimited) H.264 or HEVC access units to NAL units with a 4-byte length prefix,
 * collecting the parameter sets on the way so that {@link #record} can build the configuration record through
 * {@link RecordBuilder} whenever they change.
 */
public final class AnnexB {

    private static final int PREFIX = 4;

    private final boolean hevc, strip;
    private final List<byte[]> seen = new ArrayList<>(); // the parameter sets of the last converted unit, in arrival order
    private final List<byte[]> current = new ArrayList<>(); // the sets the last returned record was built from

    public AnnexB(boolean hevc) {
        this(hevc, false);
    }

    /** With |strip|, access unit delimiters and parameter sets are left out of the converted output. */
    public AnnexB(boolean hevc, boolean strip) {
        this.hevc = hevc;
        this.strip = strip;
    }

    /** An output size that holds the conversion of |length| input bytes. */
    public static int capacity(int length) {
        // Each unit of n bytes takes at least n + 3 input bytes and gives n + 4 output bytes, so
        // the output grows by at most a quarter; the third and the 8 leave margin.
        return length + length / 3 + 8;
    }

    /** Converts the first |length| bytes of |data| into |out| from index 0, returns the bytes written. */
    public int convert(ByteBuffer data, int length, ByteBuffer out) throws IOException {
        // seen holds only this call's sets, so record judges what the latest convert found.
        seen.clear();

        int o = 0, nal = start(data, 0, length);

        if (nal < 0) {
            throw new IOException("a %s chunk with no start code".formatted(hevc ? "HEVC" : "H.264"));
        }

        while (nal >= 0) {
            var next = start(data, nal, length);
            // end is where the next 00 00 01 begins. For example, 00 00 00 01 09 F0 00 00 01 67
            // gives nal = 4, next = 9 and end = 6, a two-byte unit.
            int end = next < 0 ? length : next - 3, stop = end;

            while (stop > nal && data.get(stop - 1) == 0) { // trailing zeros belong to the next start code
                stop--;
            }

            // Units left empty after trimming are dropped.
            if (stop > nal) {
                o = unit(data, nal, stop, out, o);
            }

            nal = next;
        }

        return o;
    }

    // the index after the next 00 00 01 at or after |at|, or -1; a byte above 1 at i + 2 rules out a code at i, i + 1 and i + 2
    private static int start(ByteBuffer b, int at, int limit) {
        for (var i = at; i + 2 < limit; ) {
            // A start code at i needs 1 at i + 2, and one at i + 1 or i + 2 needs 0 there, so any
            // larger byte skips all three positions.
            if ((b.get(i + 2) & 0xff) > 1) {
                i += 3;
            } else if (b.get(i) == 0 && b.get(i + 1) == 0 && b.get(i + 2) == 1) {
                return i + 3;
            } else {
                i++;
            }
        }
        return -1;
    }

    private int unit(ByteBuffer data, int at, int stop, ByteBuffer to, int o) {
        var size = stop - at;
        var parameter = isParameterSet(data.get(at));

        if (parameter) {
            // A copy, so the set outlives the caller's buffer.
            var set = new byte[size];
            data.get(at, set);
            seen.add(set);
        }

        if (strip && (parameter || isDelimiter(data.get(at)))) {
            return o;
        }

        // Length and payload are written by absolute index at o, in out's byte order, so out's
        // position does not move.
        to.putInt(o, size);
        to.put(o + PREFIX, data, at, size);

        return o + PREFIX + size;
    }

    /** Whether the NAL is an access unit delimiter. */
    private boolean isDelimiter(byte header) {
        return hevc ? (header >> 1 & 0x3f) == 35 : (header & 0x1f) == 9; // HEVC: 35, H.264: 9
    }

    private boolean isParameterSet(byte header) {
        if (hevc) {
            var type = header >> 1 & 0x3f; // HEVC's six type bits

            return type >= 32 && type <= 34; // VPS, SPS, PPS
        }

        var type = header & 0x1f; // H.264's five

        return type == 7 || type == 8; // SPS, PPS
    }

    /**
     * The configuration record (hvcC or avcC) when the last converted unit carried a complete set of parameter sets
     * that differs from the current one, else null.
     */
    public byte[] record() {
        // A set that is incomplete returns null and leaves current as it was.
        if (complete() && !sameAs(current)) {
            current.clear();
            current.addAll(seen);

            return hevc ? RecordBuilder.hvcC(seen) : RecordBuilder.avcC(seen);
        }

        return null;
    }

    /** The picture size from the parameter sets of the last returned record. */
    public int[] size() {
        return RecordBuilder.size(current, hevc);
    }

    private boolean complete() {
        var has = new boolean[3];

        for (var s : seen) {
            // Only parameter sets reach seen, so kind is only given VPS, SPS or PPS headers.
            has[kind(s[0])] = true;
        }

        return hevc ? has[0] && has[1] && has[2] : has[1] && has[2];
    }

    private int kind(byte header) {
        return hevc ? (header >> 1 & 0x3f) - 32 : (header & 0x1f) == 7 ? 1 : 2; // 0, 1 or 2: VPS / SPS / PPS for both
    }

    private boolean sameAs(List<byte[]> other) {
        // Order counts: the same sets in a different order read as changed.
        if (other.size() != seen.size()) {
            return false;
        }

        for (var i = 0; i < seen.size(); i++) {
            if (!Arrays.equals(seen.get(i), other.get(i))) {
                return false;
            }
        }

        return true;
    }
}
