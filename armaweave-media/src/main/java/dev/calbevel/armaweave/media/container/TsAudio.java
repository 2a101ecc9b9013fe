/*
 * Cuts an audio elementary stream (ADTS AAC, MPEG audio or AC-3) into frames. Bytes are held until
 * a whole frame stands; a PES timestamp applies to the first frame that starts in that PES's
 * payload, and the frames after it count on by their sample length. A frame whose header
 * describes another stream shape (rate, channels, codec) starts a new track, announced to the
 * sink. Bytes that are no frame are skipped one at a time, and ID3 tags as a whole when the
 * framer reads packed audio.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.CodecString;

import java.util.Arrays;

/** Frames of one audio elementary stream, with their times in 90 kHz ticks. */
abstract class TsAudio {

    private static final long TICKS = 90000;

    private final int pid;
    /** The language the stream table gives, for the tracks made here. */
    String language = "und";
    private boolean tags;
    private byte[] buf = new byte[4096];
    private int n;
    /** Positions in buf where a timestamped payload began, and the timestamps. */
    private long[] marks = new long[8];
    private int marked;
    /** The time frames count on from, and the samples given out since. */
    private long base = -1;
    private long samples;
    private MediaTrack track;

    TsAudio(int pid) {
        this.pid = pid;
    }

    /** The length of the frame at p, 0 when too few bytes stand to tell, -1 when no frame starts there. */
    abstract int length(byte[] b, int p, int end);

    /** Fills a track from the frame header at p; false when the header is no frame. */
    abstract boolean describe(byte[] b, int p, MediaTrack t);

    /** Samples per channel in the frame at p. */
    abstract int samples(byte[] b, int p);

    /** Header bytes that are not part of the coded frame. */
    int header(byte[] b, int p) {
        return 0;
    }

    /** ID3 tags between frames are skipped whole, as packed audio carries them. */
    void skipsTags() {
        tags = true;
    }

    MediaTrack track() {
        return track;
    }

    /** Forgets held bytes and timestamps; the count of time goes on. */
    void reset() {
        n = 0;
        marked = 0;
    }

    /** The frames that follow count from ticks. */
    void restart(long ticks) {
        reset();
        base = ticks;
        samples = 0;
    }

    /** Takes a payload; pts, when known, belongs to the first frame starting in it. */
    void payload(byte[] b, int from, int to, long pts, long dts, TsParser.Sink sink) {
        if (pts >= 0) {
            if (marked * 2 == marks.length) marks = Arrays.copyOf(marks, marks.length * 2);
            marks[marked * 2] = n;
            marks[marked * 2 + 1] = pts;
            marked++;
        }
        if (n + to - from > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, n + to - from));
        System.arraycopy(b, from, buf, n, to - from);
        n += to - from;
        frames(sink);
    }

    /** The end of the stream: a partial frame is dropped. */
    void end(TsParser.Sink sink) {
        frames(sink);
        reset();
    }

    private void frames(TsParser.Sink sink) {
        int p = 0;
        while (p < n) {
            int len = length(buf, p, n);
            if (len == 0 || (len > 0 && p + len > n)) break; // wait for the rest
            if (len < 0) {
                p += tags ? PackedAudio.skipAt(buf, p, n) : 1;
                continue;
            }
            frame(p, len, sink);
            p += len;
        }
        // What was used up goes; a timestamp not yet given belongs to the next frame.
        System.arraycopy(buf, p, buf, 0, n - p);
        n -= p;
        int kept = 0;
        for (int i = 0; i < marked; i++) {
            if (marks[i * 2 + 1] >= 0) {
                marks[kept * 2] = Math.max(0, marks[i * 2] - p);
                marks[kept * 2 + 1] = marks[i * 2 + 1];
                kept++;
            }
        }
        marked = kept;
    }

    private void frame(int p, int len, TsParser.Sink sink) {
        // The latest timestamp whose payload began at or before this frame applies to it.
        long pts = -1;
        for (int i = 0; i < marked; i++) {
            if (marks[i * 2] <= p && marks[i * 2 + 1] >= 0) {
                pts = marks[i * 2 + 1];
                marks[i * 2 + 1] = -1;
            }
        }
        MediaTrack t = new MediaTrack();
        if (!describe(buf, p, t)) return;
        if (track == null || !same(track, t)) {
            if (track != null && base >= 0) {
                base += samples * TICKS / track.sampleRate;
                samples = 0;
            }
            t.id = pid;
            t.timescale = TICKS;
            t.language = language;
            track = t;
            sink.track(t);
        }
        if (pts >= 0) {
            base = pts;
            samples = 0;
        }
        if (base < 0) base = 0;
        int rate = track.sampleRate;
        long at = base + samples * TICKS / rate;
        samples += samples(buf, p);
        long next = base + samples * TICKS / rate;
        int h = header(buf, p);
        sink.unit(new TsUnit(track, Arrays.copyOfRange(buf, p + h, p + len), at, at, next - at, true));
    }

    private static boolean same(MediaTrack a, MediaTrack b) {
        return a.codec.equals(b.codec) && a.sampleRate == b.sampleRate && a.channels == b.channels
                && Arrays.equals(a.config, b.config);
    }

    private static void audio(MediaTrack t, Codec codec, String codecString, int rate, int channels) {
        t.handler = "soun";
        t.codecId = codec;
        t.codec = codecString;
        t.sampleRate = rate;
        t.channels = channels;
    }

    /** AAC in ADTS frames; the units are the raw frames, described by an AudioSpecificConfig. */
    static final class Adts extends TsAudio {
        private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

        Adts(int pid) {
            super(pid);
        }

        @Override
        int length(byte[] b, int p, int end) {
            if (end - p < 2) return 0;
            if ((b[p] & 0xff) != 0xff || (b[p + 1] & 0xf6) != 0xf0) return -1;
            if (end - p < 7) return 0;
            if ((b[p + 2] >> 2 & 0xf) >= RATES.length) return -1;
            int len = (b[p + 3] & 3) << 11 | (b[p + 4] & 0xff) << 3 | (b[p + 5] & 0xff) >> 5;
            return len < header(b, p) ? -1 : len;
        }

        @Override
        int header(byte[] b, int p) {
            return (b[p + 1] & 1) == 0 ? 9 : 7;
        }

        @Override
        boolean describe(byte[] b, int p, MediaTrack t) {
            int object = (b[p + 2] >> 6 & 3) + 1;
            int rate = b[p + 2] >> 2 & 0xf;
            int channels = (b[p + 2] & 1) << 2 | (b[p + 3] >> 6 & 3);
            audio(t, Codec.AAC, CodecString.aac(object), RATES[rate], channels);
            t.config = new byte[] {(byte) (object << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)};
            return true;
        }

        @Override
        int samples(byte[] b, int p) {
            return 1024 * ((b[p + 6] & 3) + 1);
        }
    }

    /** MPEG-1 and MPEG-2 audio, layers I to III; the units are whole frames. */
    static final class Mpeg extends TsAudio {
        private static final int[][] KBPS = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // V1 L1
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // V1 L2
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // V1 L3
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // V2 L1
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};        // V2 L2, L3
        private static final int[] RATES = {44100, 48000, 32000};

        Mpeg(int pid) {
            super(pid);
        }

        @Override
        int length(byte[] b, int p, int end) {
            if (end - p < 2) return 0;
            if ((b[p] & 0xff) != 0xff || (b[p + 1] & 0xe0) != 0xe0) return -1;
            int version = b[p + 1] >> 3 & 3, layer = b[p + 1] >> 1 & 3;
            if (version == 1 || layer == 0) return -1;
            if (end - p < 4) return 0;
            int bitrate = (b[p + 2] >> 4 & 0xf), rate = b[p + 2] >> 2 & 3;
            if (bitrate == 0 || bitrate == 15 || rate == 3) return -1;
            int hz = rate(b, p);
            int kbps = KBPS[table(version, layer)][bitrate] * 1000;
            int pad = b[p + 2] >> 1 & 1;
            if (layer == 3) return (12 * kbps / hz + pad) * 4;
            return (layer == 1 && version != 3 ? 72 : 144) * kbps / hz + pad;
        }

        private static int table(int version, int layer) {
            return version == 3 ? 3 - layer : layer == 3 ? 3 : 4;
        }

        private static int rate(byte[] b, int p) {
            int version = b[p + 1] >> 3 & 3;
            return RATES[b[p + 2] >> 2 & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        }

        @Override
        boolean describe(byte[] b, int p, MediaTrack t) {
            boolean three = (b[p + 1] >> 1 & 3) == 1;
            audio(t, three ? Codec.MP3 : Codec.MP2, three ? "mp3" : "mp2", rate(b, p), (b[p + 3] >> 6 & 3) == 3 ? 1 : 2);
            return true;
        }

        @Override
        int samples(byte[] b, int p) {
            int version = b[p + 1] >> 3 & 3, layer = b[p + 1] >> 1 & 3;
            return layer == 3 ? 384 : layer == 2 || version == 3 ? 1152 : 576;
        }
    }

    /** AC-3; the units are whole sync frames. */
    static final class Dolby extends TsAudio {
        private static final int[] RATES = {48000, 44100, 32000};
        private static final int[] KBPS = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384,
            448, 512, 576, 640};
        private static final int[] CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};

        Dolby(int pid) {
            super(pid);
        }

        @Override
        int length(byte[] b, int p, int end) {
            if (end - p < 2) return 0;
            if ((b[p] & 0xff) != 0x0b || (b[p + 1] & 0xff) != 0x77) return -1;
            if (end - p < 7) return 0;
            int rate = b[p + 4] >> 6 & 3, size = b[p + 4] & 0x3f;
            if (rate == 3 || size >= 38) return -1;
            int words = rate == 0 ? KBPS[size / 2] * 2 : rate == 2 ? KBPS[size / 2] * 3
                    : KBPS[size / 2] * 320 / 147 + (size & 1);
            return words * 2;
        }

        @Override
        boolean describe(byte[] b, int p, MediaTrack t) {
            int mode = b[p + 6] >> 5 & 7;
            // The LFE bit sits after the mode's optional mix-level fields.
            int bit = 3 + ((mode & 1) != 0 && mode != 1 ? 2 : 0) + ((mode & 4) != 0 ? 2 : 0) + (mode == 2 ? 2 : 0);
            int lfe = ((b[p + 6] & 0xff) << 8 | (b[p + 7] & 0xff)) >> (15 - bit) & 1;
            audio(t, Codec.AC3, "ac-3", RATES[b[p + 4] >> 6 & 3], CHANNELS[mode] + lfe);
            return true;
        }

        @Override
        int samples(byte[] b, int p) {
            return 1536;
        }
    }
}
