/*
 * The state of one elementary stream of a transport stream, as TsParser drives it: the PES bytes
 * being collected, the continuity counter, the last packet's payload to spot a repeat, and the
 * unwrapping of its 33-bit timestamps. Video access units are held until the next one arrives, so
 * each gets its duration from the gap between their decode times; a new SPS makes a new track.
 * Audio payloads go through a TsAudio framer.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.CodecString;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** One PES stream of a transport stream. */
final class TsStream {

    /** Kinds of stream: none read here, H.264, HEVC, ADTS AAC, MPEG audio, AC-3, timed metadata. */
    static final int NONE = 0, AVC = 1, HEVC = 2, ADTS = 3, MPEG = 4, AC3 = 5, METADATA = 6;
    private static final long WRAP = 1L << 33;
    /** The most one unit part may hold before it goes out in parts. */
    private static final int MAX = 1 << 23;

    final int pid;
    final int kind;
    private final String language;
    /** Continuity counter of the last packet, -1 when the next is not checked. */
    int cc = -1;
    /** A unit is being collected. */
    boolean open;
    byte[] pes = new byte[4096];
    int len;
    /** The bytes held continue a unit whose header went out in an earlier part. */
    boolean headless;
    /** Bytes the unit still declares from the start of pes, 0 when unbounded. */
    int expected;

    private final byte[] last = new byte[184];
    private int lastLength = -1;
    /** The last unwrapped decode time, or the time to count from; -1 when none. */
    private long reference = -1;
    private final TsAudio audio;
    private MediaTrack track;
    private byte[] sps;
    /** The video access unit being gathered from unit parts, and the finished one held for its duration. */
    private final ByteArrayOutputStream unit = new ByteArrayOutputStream();
    private long unitPts = -1, unitDts = -1;
    private TsUnit held;
    private long lastDuration;

    TsStream(int pid, int kind, String language) {
        this.pid = pid;
        this.kind = kind;
        this.language = language;
        this.audio = switch (kind) {
            case ADTS -> new TsAudio.Adts(pid);
            case MPEG -> new TsAudio.Mpeg(pid);
            case AC3 -> new TsAudio.Dolby(pid);
            default -> null;
        };
        if (audio != null) audio.language = language;
    }

    /** The kind of stream a PMT entry names, by its type and descriptors. */
    static int kind(int type, byte[] b, int from, int to) {
        return switch (type) {
            case 0x1b -> AVC;
            case 0x24 -> HEVC;
            case 0x0f -> ADTS;
            case 0x03, 0x04 -> MPEG;
            case 0x81 -> AC3;
            case 0x15 -> METADATA;
            case 0x06 -> descriptor(b, from, to, 0x6a) >= 0 ? AC3 : NONE;
            default -> NONE;
        };
    }

    /** The ISO 639 language a descriptor loop names, or und. */
    static String language(byte[] b, int from, int to) {
        int at = descriptor(b, from, to, 0x0a);
        return at >= 0 && b[at + 1] >= 3 ? new String(b, at + 2, 3, java.nio.charset.StandardCharsets.ISO_8859_1) : "und";
    }

    /** Where the descriptor with the tag starts in the loop, or -1. */
    static int descriptor(byte[] b, int from, int to, int tag) {
        for (int p = from; p + 2 <= to; p += 2 + (b[p + 1] & 0xff)) {
            if ((b[p] & 0xff) == tag && p + 2 + (b[p + 1] & 0xff) <= to) return p;
        }
        return -1;
    }

    /** A 33-bit pts moved by whole wraps to lie nearest an unwrapped dts. */
    static long near(long pts, long dts) {
        long base = dts - Math.floorMod(dts, WRAP);
        long p = base + pts;
        if (p - dts > WRAP / 2) p -= WRAP;
        else if (dts - p > WRAP / 2) p += WRAP;
        return p;
    }

    /** A 33-bit dts unwrapped to lie nearest the one before. */
    long unwrapDts(long dts) {
        reference = reference < 0 ? dts : near(dts, reference);
        return reference;
    }

    MediaTrack track() {
        return audio != null ? audio.track() : track;
    }

    boolean repeats(byte[] b, int start, int end) {
        return end - start == lastLength && Arrays.equals(b, start, end, last, 0, lastLength);
    }

    void remember(byte[] b, int start, int end) {
        lastLength = end - start;
        System.arraycopy(b, start, last, 0, lastLength);
    }

    /** Lost packets: the unit being collected is dropped. */
    void drop() {
        open = false;
        len = 0;
        headless = false;
        unit.reset();
        unitPts = unitDts = -1;
    }

    /** A unit starts at the file offset given. */
    void begin(long at) {
        open = true;
        len = 0;
        headless = false;
        expected = 0;
    }

    boolean full(int more) {
        return len + more > MAX;
    }

    void append(byte[] b, int start, int n) {
        if (len + n > pes.length) pes = Arrays.copyOf(pes, Math.max(pes.length * 2, len + n));
        System.arraycopy(b, start, pes, len, n);
        boolean sized = !headless && expected == 0 && len < 6 && len + n >= 6;
        len += n;
        if (sized) {
            int declared = (pes[4] & 0xff) << 8 | (pes[5] & 0xff);
            expected = declared == 0 ? 0 : 6 + declared;
        }
    }

    boolean complete() {
        return expected > 0 && len >= expected;
    }

    /** The bytes held went out as a part; what follows continues the same unit. */
    void parted() {
        if (expected > 0) expected = Math.max(1, expected - len);
        len = 0;
        headless = true;
    }

    /** One unit's payload, or a part of it; header says it starts the unit, last that it ends it. */
    void read(byte[] b, int from, int to, long pts, long dts, boolean header, boolean last, TsParser.Sink sink) {
        if (audio != null) {
            audio.payload(b, from, to, pts, dts, sink);
            return;
        }
        if (kind != AVC && kind != HEVC) return;
        if (header) {
            unit.reset();
            unitPts = pts;
            unitDts = dts;
        }
        unit.write(b, from, to - from);
        if (last) video(sink);
    }

    private void video(TsParser.Sink sink) {
        byte[] data = unit.toByteArray();
        unit.reset();
        if (data.length == 0 || unitDts < 0) return;
        boolean key = false;
        for (int at = next(data, 0); at >= 0 && at < data.length; at = next(data, at)) {
            int type = kind == HEVC ? data[at] >> 1 & 0x3f : data[at] & 0x1f;
            key |= kind == HEVC ? type >= 16 && type <= 21 : type == 5;
            if (type == (kind == HEVC ? 33 : 7)) described(data, at, sink);
        }
        if (track == null) return; // nothing decodes before the first parameter sets
        if (held != null) {
            lastDuration = Math.max(0, unitDts - held.dtsUnits());
            sink.unit(new TsUnit(held.track(), held.data(), held.ptsUnits(), held.dtsUnits(), lastDuration, held.key()));
        }
        held = new TsUnit(track, data, unitPts < 0 ? unitDts : unitPts, unitDts, 0, key);
    }

    /** An SPS at the position; a new one makes a new track. */
    private void described(byte[] data, int at, TsParser.Sink sink) {
        int end = next(data, at);
        byte[] s = Arrays.copyOfRange(data, at, end < 0 ? data.length : end - 3);
        if (Arrays.equals(s, sps) || s.length < 4) return;
        sps = s;
        MediaTrack t = new MediaTrack();
        t.id = pid;
        t.handler = "vide";
        t.timescale = 90000;
        t.language = language;
        t.bitDepth = 8;
        if (kind == AVC) {
            t.codecId = Codec.AVC;
            t.codec = CodecString.avc(s[1] & 0xff, s[2] & 0xff, s[3] & 0xff);
        } else {
            t.codecId = Codec.HEVC;
            // The general profile, tier and level stand at the same place in the SPS as in an hvcC.
            byte[] record = new byte[23];
            record[0] = 1;
            System.arraycopy(s, 3, record, 1, Math.min(12, s.length - 3));
            t.codec = CodecRecords.hvcC(record, "hev1").codecString();
        }
        track = t;
        sink.track(t);
    }

    /** The index just past the next 00 00 01 at or after from, or -1. */
    private static int next(byte[] d, int from) {
        for (int i = from; i + 2 < d.length; i++)
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) return i + 3;
        return -1;
    }

    /** The end of the stream: what is held goes out. */
    void end(TsParser.Sink sink) {
        if (audio != null) {
            audio.end(sink);
            return;
        }
        if (held != null) {
            sink.unit(new TsUnit(held.track(), held.data(), held.ptsUnits(), held.dtsUnits(), lastDuration, held.key()));
            held = null;
        }
    }

    /** Bytes from elsewhere follow: nothing held is carried over, and times are unwrapped afresh. */
    void restart() {
        drop();
        cc = -1;
        lastLength = -1;
        held = null;
        reference = -1;
        if (audio != null) audio.reset();
    }

    /** Timestamps from here on are unwrapped near ticks. */
    void countFrom(long ticks) {
        reference = ticks;
        if (audio != null) audio.restart(-1);
    }

    /** Takes over the counting of a stream of another kind that stood at the same pid. */
    void continueFrom(TsStream old) {
        cc = old.cc;
        reference = old.reference;
    }
}
