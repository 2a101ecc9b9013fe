/*
 * Parses a RIFF/WAVE file into a single PCM audio track whose samples are fixed-size frames read
 * straight from the source. `open` walks the chunk list after the 12-byte RIFF header, remembers
 * the `fmt ` body and stops at the first `data` chunk. `build` then turns the format fields into a
 * `PcmFormat` and lays the data out as frames through `PcmChunks`. Parse failures surface as an
 * IOException from `damaged`. A file without usable `fmt ` and `data` chunks yields null rather
 * than an exception.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.PcmFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** A RIFF/WAVE file: little-endian integer and float PCM plus the A-law/µ-law wave-format
 * subtypes. */
public final class WavDemuxer extends Demuxer {
    /**
     * WAVE format tags. EXTENSIBLE defers the real tag to the start of the sub-format GUID.
     */
    private static final int PCM = 1, FLOAT = 3, ALAW = 6, ULAW = 7, EXTENSIBLE = 0xFFFE;
    private final ByteSource source;
    /**
     * Set once in `build` from the frame count and sample rate.
     */
    private long durationNanos;

    private WavDemuxer(ByteSource source) {
        this.source = source;
    }

    @Override
    public String container() {
        return "wav";
    }

    @Override
    public long durationNanos() {
        return durationNanos;
    }

    @Override
    public byte[] sample(MediaTrack t, int i) {
        byte[] d = source.read(t.offset[i], t.size[i]);
        // A short read, such as past the end of a still-growing file, yields an empty sample
        // rather than a partial frame.
        return d.length < t.size[i] ? new byte[0] : d;
    }

    public static boolean looksLikeWav(byte[] h) {
        return h.length >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
            && h[8] == 'W' && h[9] == 'A' && h[10] == 'V' && h[11] == 'E';
    }

    public static WavDemuxer open(ByteSource source) throws IOException {
        try {
            return read(source);
        } catch (RuntimeException e) {
            // Any RuntimeException from parsing, for instance an out-of-range read, becomes the
            // IOException from `damaged`.
            throw damaged(e);
        }
    }

    private static WavDemuxer read(ByteSource source) {
        long length = source.length();
        byte[] fmt = null;
        // Chunks start at 12, right after "RIFF", the file size and "WAVE". A chunk header is 4 ID
        // bytes plus a little-endian 32-bit size.
        for (long at = 12; at + 8 <= length; ) {
            byte[] h = source.read(at, 8);
            if (h.length < 8) {
                break;
            }
            long size = le(h, 4, 4);
            String id = new String(h, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            if (id.equals("fmt ")) {
                // At most 64 bytes of `fmt ` are kept, which covers the 26 bytes the extensible
                // case reads.
                fmt = source.read(at + 8, (int) Math.min(size, 64));
            } else if (id.equals("data")) {
                // Without a preceding `fmt ` chunk the frame layout is unknown, so the file is
                // rejected.
                if (fmt == null) {
                    return null;
                }
                // A zero size, or one reaching past the end of the source, is replaced by
                // "everything after the header".
                long declared = size != 0 && at + 8 + size <= length ? size : length - at - 8;
                return build(source, fmt, at + 8, declared);
            }
            // RIFF pads odd-sized chunks to an even length, so a 7-byte chunk advances by 8 + 7 +
            // 1.
            at += 8 + size + (size & 1);
        }
        return null;
    }

    private static WavDemuxer build(ByteSource source, byte[] fmt, long start, long declared) {
        if (fmt.length < 16) {
            return null;
        }
        // The usable byte count is bounded by `SourceEnd.seen` between the data start and the
        // declared end.
        long bytes = SourceEnd.seen(source, start, start + declared) - start;
        // Standard WAVE format layout: tag at 0, channels at 2, sample rate at 4, bits per sample
        // at 14.
        int tag = (int) le(fmt, 0, 2), channels = (int) le(fmt, 2, 2), rate = (int) le(fmt, 4, 4);
        int bits = (int) le(fmt, 14, 2);
        if (tag == EXTENSIBLE && fmt.length >= 26) {
            tag = (int) le(fmt, 24, 2);
        }
        var f = format(tag, bits);
        // Bytes per frame across all channels. Example: 16-bit stereo gives 2 * 2 = 4.
        int frame = f == null ? 0 : f.bytesPerSample() * channels;
        if (f == null || channels <= 0 || rate <= 0 || frame <= 0) {
            return null;
        }
        MediaTrack t = new MediaTrack();
        t.id = 1;
        t.handler = "soun";
        t.codecId = dev.calbevel.armaweave.media.Codec.PCM;
        t.codec = f.codecString();
        // Timescale equals the sample rate, so one timestamp unit is one frame.
        t.timescale = rate;
        t.sampleRate = rate;
        t.channels = channels;
        t.bitDepth = f.bits();
        // Trailing bytes short of a full frame are ignored. Example: 176 402 bytes at frame 4 give
        // 44 100 frames, which is one second at 44 100 Hz.
        long frames = bytes / frame;
        PcmChunks.append(t, start, frames, frame, 0L, 1L);
        t.durationUnits = frames;
        WavDemuxer d = new WavDemuxer(source);
        d.addTrack(t);
        d.durationNanos = Nanos.of(frames, rate);
        return d;
    }

    private static PcmFormat format(int tag, int bits) {
        return switch (tag) {
            // 8-bit WAVE PCM is unsigned. Every other PCM depth is signed.
            case PCM -> bits == 8 ? PcmFormat.of(PcmFormat.Kind.UNSIGNED, 8, false) : PcmFormat.of(PcmFormat.Kind.SIGNED, bits, false);
            case FLOAT -> PcmFormat.of(PcmFormat.Kind.FLOAT, bits, false);
            case ALAW -> PcmFormat.of(PcmFormat.Kind.ALAW, 8, false);
            case ULAW -> PcmFormat.of(PcmFormat.Kind.ULAW, 8, false);
            default -> null;
        };
    }

    /**
     * Little-endian unsigned read of n bytes, built from the highest byte down.
     */
    private static long le(byte[] b, int at, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | b[at + i] & 0xFF;
        }
        return v;
    }

}
