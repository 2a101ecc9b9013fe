/*
 * Turns the ways an MP4 describes raw PCM into one PcmFormat and stores it on a MediaTrack as
 * codec id, codec string and bit depth, always through set. entry picks the format from the sample
 * entry's four-character code, and version-2 lpcm entries are read from their extended
 * description. pcmC and wave only refine that result. wave acts only on a track that is already
 * PCM, so it must run after entry or pcmC.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.PcmFormat;

import java.io.IOException;

/** What a PCM sample entry, its boxes, and a {@code pcmC} box say a track is. */
final class Mp4Pcm {

    /**
     * Bits of the lpcm format-flags word: bit 0 marks float, bit 1 big-endian, bit 2 signed.
     */
    private static final int FLOAT = 0x1, BIG_ENDIAN = 0x2, SIGNED = 0x4;

    private Mp4Pcm() {
    }

    /** Reads a raw PCM sample entry; the four-character code names the format. */
    static boolean entry(MediaTrack t, String type, byte[] data, int p, int end, int ver) {
        PcmFormat format = switch (type) {
            // sowt and twos keep the bit depth already read from the entry; only their byte order
            // differs.
            case "sowt" -> PcmFormat.of(PcmFormat.Kind.SIGNED, t.bitDepth, false);
            case "twos" -> PcmFormat.of(PcmFormat.Kind.SIGNED, t.bitDepth, true);
            case "raw " -> PcmFormat.of(PcmFormat.Kind.UNSIGNED, 8, false);
            case "in24" -> PcmFormat.of(PcmFormat.Kind.SIGNED, 24, true);
            case "in32" -> PcmFormat.of(PcmFormat.Kind.SIGNED, 32, true);
            case "fl32" -> PcmFormat.of(PcmFormat.Kind.FLOAT, 32, true);
            case "fl64" -> PcmFormat.of(PcmFormat.Kind.FLOAT, 64, true);
            case "ulaw" -> PcmFormat.of(PcmFormat.Kind.ULAW, 8, false);
            case "alaw" -> PcmFormat.of(PcmFormat.Kind.ALAW, 8, false);
            // Only a version-2 entry with at least 64 bytes past p is read; any other gives null,
            // so entry returns false and leaves the track alone.
            case "lpcm" -> ver == 2 && end - p >= 64 ? lpcm(t, data, p + 8) : null;
            default -> null;
        };
        if (format == null) {
            return false;
        }
        set(t, format);
        return true;
    }

    /** A version-2 entry's description: rate and channel count, then the sample. */
    private static PcmFormat lpcm(MediaTrack t, byte[] data, int q) {
        // The rate is a 64-bit double split over two 32-bit words, high word first.
        double rate = Double.longBitsToDouble(Boxes.u32(data, q + 32) << 32 | Boxes.u32(data, q + 36));
        long channels = Boxes.u32(data, q + 40);
        // These only record why the track is unplayable; rate and channels are still stored below.
        if (Double.isNaN(rate) || rate < 0 || rate > Integer.MAX_VALUE) {
            t.unplayable = "its sample rate " + rate + " is not one FFmpeg reads";
        } else if (channels > Integer.MAX_VALUE) {
            t.unplayable = "its channel count " + channels + " is past INT_MAX";
        }
        // NaN is stored as 0, and other rates are rounded, so 44100.4 becomes 44100.
        t.sampleRate = Double.isNaN(rate) ? 0 : (int) Math.round(rate);
        t.channels = (int) Math.min(channels, Integer.MAX_VALUE);
        int bits = (int) Boxes.u32(data, q + 48);
        int flags = (int) Boxes.u32(data, q + 52);
        // Without flags, the width decides: 16 bits gives signed little-endian and 8 bits gives
        // unsigned.
        PcmFormat.Kind kind = (flags & FLOAT) != 0 ? PcmFormat.Kind.FLOAT
                : (flags & SIGNED) != 0 || bits > 8 ? PcmFormat.Kind.SIGNED : PcmFormat.Kind.UNSIGNED;
        return PcmFormat.of(kind, bits, (flags & BIG_ENDIAN) != 0);
    }

    /** Reads the {@code pcmC} box: its little-endian flag and its sample size. */
    static void pcmC(MediaTrack t, String type, byte[] b) {
        // Bodies shorter than 6 bytes are ignored; byte 4 holds the flag bit and byte 5 the sample
        // size.
        if (b.length < 6) {
            return;
        }
        boolean little = (b[4] & 1) != 0;
        // fpcm gives float and any other type gives signed; if of returns null, the track keeps
        // its format.
        PcmFormat f = PcmFormat.of(type.equals("fpcm") ? PcmFormat.Kind.FLOAT : PcmFormat.Kind.SIGNED, b[5] & 0xff,
                !little);
        if (f != null) {
            set(t, f);
        }
    }

    /** Reads a {@code wave} box's {@code enda} child into a PCM track's byte order. */
    static void wave(MediaTrack t, byte[] wave) throws IOException {
        // The track needs a PCM codec string that PcmFormat can parse again; otherwise enda is
        // ignored.
        PcmFormat f = t.codecId == Codec.PCM ? PcmFormat.of(t.codec) : null;
        if (f == null) {
            return;
        }
        for (Boxes.Box c : Boxes.boxes(wave, 0, wave.length)) {
            // An enda value of two zero bytes means big-endian; each enda child overrides the
            // previous one, so the last one wins.
            if (c.type().equals("enda") && c.end() - c.body() >= 2) {
                set(t, PcmFormat.of(f.kind(), f.bits(), wave[c.body()] == 0 && wave[c.body() + 1] == 0));
            }
        }
    }

    private static void set(MediaTrack t, PcmFormat f) {
        t.codecId = Codec.PCM;
        t.codec = f.codecString();
        t.bitDepth = f.bits();
    }
}
