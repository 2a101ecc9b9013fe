/*
 * Identifies an Ogg logical stream as Vorbis, Opus or FLAC from its first packet and keeps the
 * per-stream state used to time its packets. of() builds a link from the beginning-of-stream
 * packet, and header() is then fed each header packet in order. That fills the shared MediaTrack
 * in format and, for Vorbis, reads the mode table. After that, samples() turns each data packet
 * into a sample count and nanos() maps granule positions to time. format must be set before the
 * first header() call, and restart() resets the decode state.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One stream's identity and codec state. */
final class OggLink {
    private static final long OPUS_BYTES = 61440L;
    /**
     * 120 ms at 48000 Hz, 5760 samples: the longest duration accepted for one Opus packet.
     */
    private static final long OPUS_SAMPLES = 120L * 48000 / 1000;

    final int serial;
    final Codec codec;
    /** Header packets still expected; -1 while a FLAC stream's count is unknown. */
    int headersLeft;
    long origin = Long.MIN_VALUE;
    MediaTrack format;
    int rate;
    int channels;
    long zero;
    long end;
    long baseNanos;
    int startIndex = -1;
    long nextSeq = -1;
    boolean ended;
    boolean resync;
    boolean gap;
    /**
     * Header packets in arrival order; the first is the identification header that identify() and
     * config() read.
     */
    private final List<byte[]> headers = new ArrayList<>();
    /**
     * Opus pre-skip from the identification header, subtracted from every granule in nanos().
     */
    private int preskip;
    /**
     * Opus stream count; it scales the per-packet byte limit in samples().
     */
    private int streams = 1;
    /**
     * FLAC maximum frame size from STREAMINFO; 0 means unknown and turns the size check off.
     */
    private int maxFrame;
    private int shortBlock;
    private int longBlock;
    /**
     * Bits of a Vorbis packet's first byte that hold the mode number, sitting just above the
     * packet-type bit.
     */
    private int modeMask;
    /**
     * The bit just above the mode bits: a long-block packet's previous-window flag.
     */
    private int prevMask;
    /**
     * Block size of the last audio packet, -1 until one has been seen since the last restart.
     */
    private int prevBlock = -1;
    /**
     * Per-mode long-block flags from the setup header; while this is null, Vorbis packets count 0
     * samples.
     */
    private boolean[] longModes;

    private OggLink(int serial, Codec codec, int headerCount) {
        this.serial = serial;
        this.codec = codec;
        headersLeft = headerCount;
    }

    /**
     * Returns null when no supported codec matches. Vorbis always has three header packets and
     * Opus two; FLAC's count comes from its first packet.
     */
    static OggLink of(int serial, byte[] first) {
        Codec codec = codecOf(first);
        if (codec == null) return null;
        return new OggLink(serial, codec,
                codec == Codec.VORBIS ? 3 : codec == Codec.OPUS ? 2 : flacHeaders(first));
    }

    static boolean known(byte[] first) {
        return codecOf(first) != null;
    }

    /** Skeleton streams and empty first packets, which carry no media. */
    static boolean ignored(byte[] first) {
        return first.length == 0 || starts(first, "fishead\0") || starts(first, "fisbone\0");
    }

    /**
     * Each check demands the minimum identification header length before matching its magic: 30
     * bytes for Vorbis, 19 for Opus, and 51 for FLAC, whose fLaC marker must also sit at offset 9.
     */
    private static Codec codecOf(byte[] first) {
        if (first.length >= 7 + 23 && first[0] == 0x01
                && starts(first, 1, "vorbis")) return Codec.VORBIS;
        if (first.length >= 8 + 11 && starts(first, "OpusHead")) return Codec.OPUS;
        if (first.length >= 9 + 42 && (first[0] & 0xff) == 0x7F && starts(first, 1, "FLAC")
                && starts(first, 9, "fLaC")) return Codec.FLAC;
        return null;
    }

    private static int flacHeaders(byte[] first) {
        // Big-endian count, at bytes 7 and 8, of the header packets after the first, which is then
        // added: 2 gives 3. A count of 0 means unknown and yields -1.
        int count = (first[7] & 0xff) << 8 | (first[8] & 0xff);
        return count == 0 ? -1 : count + 1;
    }

    /** The nominal sample rate from a beginning-of-stream page, 0 if it
     *  does not say. */
    static int rate(byte[] first) {
        Codec codec = codecOf(first);
        if (codec == Codec.VORBIS) return OggPage.le32(first, 12);
        if (codec == Codec.OPUS) return 48000;
        if (codec == Codec.FLAC) {
            // FLAC rate is 20 bits spread over bytes 27 to 29, with the high nibble of byte 29 as
            // its lowest four bits.
            return (first[27] & 0xff) << 12 | (first[28] & 0xff) << 4
                    | (first[29] & 0xff) >> 4;
        }
        return 0;
    }

    /** Pre-skip in samples; 0 for formats without one. */
    static int preskip(byte[] first) {
        return codecOf(first) == Codec.OPUS ? first[10] & 0xff | (first[11] & 0xff) << 8 : 0;
    }

    /** Fills in the track's handler, id and codec. */
    void describe(MediaTrack track, int id) {
        track.handler = "soun";
        track.id = id;
        track.codecId = codec;
        track.codec = codec == Codec.VORBIS ? "vorbis" : codec == Codec.OPUS ? "opus" : "flac";
    }

    /** Collects one header packet; false when a FLAC stream of unknown
     *  header count has reached its first non-header packet. */
    boolean header(byte[] packet, long size) {
        // With an unknown FLAC header count, the first empty packet or packet starting with 0xFF
        // after at least one header ends the headers. headersLeft becomes 0 so later packets count
        // as data, and this packet is not stored.
        if (codec == Codec.FLAC && headersLeft < 0 && !headers.isEmpty()
                && (packet.length == 0 || (packet[0] & 0xff) == 0xFF)) {
            headersLeft = 0;
            return false;
        }
        // An oversized header only marks the track unplayable; the packet is still stored.
        if (size > OggPackets.HEADER_CAP) {
            format.unplayable = "a header packet is over 120 MiB";
        }
        // The second Opus header is held as an empty placeholder, so headers.size() still counts
        // it without keeping its bytes.
        headers.add(codec == Codec.OPUS && headers.size() == 1 ? new byte[0] : packet);
        if (headersLeft > 0) headersLeft--;
        if (headers.size() == 1) identify(packet);
        if (codec == Codec.VORBIS && headers.size() == 3) setup(packet);
        return true;
    }

    private void identify(byte[] packet) {
        rate = rate(packet);
        preskip = preskip(packet);
        if (codec == Codec.VORBIS) {
            // Vorbis channels are at byte 11. Byte 28 holds the short block exponent in its low
            // nibble and the long one in its high nibble, so 0xB8 gives 256 and 2048.
            channels = packet[11] & 0xff;
            shortBlock = 1 << (packet[28] & 0x0F);
            longBlock = 1 << ((packet[28] & 0xff) >> 4);
        } else if (codec == Codec.OPUS) {
            channels = packet[9] & 0xff;
            // With mapping family 0 at byte 18 there is one stream; otherwise byte 19 gives the
            // count, at least 1.
            streams = packet[18] == 0 || packet.length < 20 ? 1 : Math.max(1, packet[19] & 0xff);
        } else {
            // FLAC stores the channel count minus one in three bits of byte 29, and the 24-bit
            // maximum frame size at bytes 24 to 26.
            channels = (((packet[29] & 0xff) >> 1) & 0x07) + 1;
            maxFrame = (packet[24] & 0xff) << 16 | (packet[25] & 0xff) << 8 | (packet[26] & 0xff);
        }
        format.sampleRate = rate;
        format.channels = channels;
        if (rate <= 0 || channels <= 0) format.unplayable =
                "its identification header states no rate or channels";
    }

    /** The decoder setup: an OpusHead verbatim, the FLAC STREAMINFO block
     *  with its last-metadata bit set, or the Vorbis headers Xiph-laced. */
    byte[] config() {
        if (codec == Codec.OPUS) return headers.get(0);
        if (codec == Codec.FLAC) {
            byte[] packet = headers.get(0);
            byte[] dfla = new byte[42];
            // Copies the fLaC marker, the 4-byte metadata block header and the 34-byte STREAMINFO.
            // Byte 4 of the copy is the block header's first byte, whose top bit is the last-block
            // flag.
            System.arraycopy(packet, 9, dfla, 0, dfla.length);
            dfla[4] |= 0xffffff80;
            return dfla;
        }
        // Writes the packet count minus one, then lace values for the first two headers only,
        // since the last length is implied, and then all headers back to back. Lengths 30 and 300
        // lace as 30, 255, 45.
        ByteArrayOutputStream lacing = new ByteArrayOutputStream();
        lacing.write(2);
        for (int i = 0; i < 2; i++) {
            int length = headers.get(i).length;
            while (length >= 255) { lacing.write(255); length -= 255; }
            lacing.write(length);
        }
        for (byte[] header : headers) lacing.writeBytes(header);
        return lacing.toByteArray();
    }

    /** One data packet's duration in samples, -1 when implausible. */
    long samples(byte[] packet, long size) {
        if (packet.length == 0) return 0;
        if (codec == Codec.OPUS) {
            long duration = opus(packet);
            // A packet over the byte limit times the stream count, or longer than 120 ms, gives
            // -1.
            return size > OPUS_BYTES * streams || duration > OPUS_SAMPLES ? -1 : duration;
        }
        if (codec == Codec.FLAC) return maxFrame > 0 && size > maxFrame ? -1 : flac(packet);
        return vorbis(packet[0] & 0xff);
    }

    /** Audio packets start with a clear bit; the first one after a restart
     *  yields no samples. */
    private long vorbis(int first) {
        // A set low bit marks a header packet, which carries no audio.
        if ((first & 1) != 0 || longModes == null) return 0;
        // With a single mode there are no mode bits, so mode 0 is used.
        int mode = longModes.length == 1 ? 0 : (first & modeMask) >> 1;
        if (mode >= longModes.length) return 0;
        int current = longModes[mode] ? longBlock : shortBlock;
        int previous = prevBlock;
        // A long block's previous-window flag overrides the remembered size, but only once a
        // previous packet exists.
        if (longModes[mode] && previous >= 0) {
            previous = (first & prevMask) != 0 ? longBlock : shortBlock;
        }
        prevBlock = current;
        // Samples are a quarter of the sum of adjacent block sizes. Long after long with 2048
        // gives 1024, and long after short with 256 and 2048 gives 576. The first packet after a
        // restart counts 0 but sets prevBlock.
        return previous < 0 ? 0 : (previous + current) / 4;
    }

    /** Samples from the TOC byte: frame length times frame count. */
    private static long opus(byte[] packet) {
        int toc = packet[0] & 0xff;
        int config = toc >> 3;
        int frame;
        // Configs 0 to 11 give 10, 20, 40 or 60 ms, 12 to 15 give 10 or 20 ms, and 16 up give 2.5
        // to 20 ms, all counted at 48 kHz.
        if (config < 12) frame = new int[]{480, 960, 1920, 2880}[config & 3];
        else if (config < 16) frame = (config & 1) == 0 ? 480 : 960;
        else frame = 120 << (config & 3);
        // Code 3 reads the frame count from the low six bits of the next byte, or 0 when that byte
        // is missing. For example, TOC 0xFC is config 31, 960 samples, code 0, so one frame gives
        // 960.
        int frames = switch (toc & 3) {
            case 0 -> 1;
            case 1, 2 -> 2;
            default -> packet.length < 2 ? 0 : packet[1] & 0x3f;
        };
        return (long) frame * frames;
    }

    /** The block size from a FLAC frame header, 0 when it is not one. */
    private static long flac(byte[] bytes) {
        // Requires sync 0xFFF8 or 0xFFF9; anything else counts 0.
        if (bytes.length < 5 || (bytes[0] & 0xff) != 0xFF || (bytes[1] & 0xfe) != 0xF8) return 0;
        // The high nibble of byte 2 codes the block size; code 12 gives 256 shifted by 4, which is
        // 4096.
        int code = (bytes[2] & 0xff) >> 4;
        if (code == 1) return 192;
        if (code >= 2 && code <= 5) return 576L << (code - 2);
        if (code >= 8) return 256L << (code - 8);
        if (code != 6 && code != 7) return 0;
        int lead = bytes[4] & 0xff;
        // Codes 6 and 7 put an 8- or 16-bit size minus one after the frame number. That number
        // starts at byte 4 in a UTF-8-like form whose leading one bits give its length, so lead
        // byte 0xC3 means two bytes and the size sits at byte 6.
        int lengthBytes = lead < 0x80 ? 1 : Integer.numberOfLeadingZeros(~(lead << 24));
        int pos = 4 + lengthBytes;
        if (code == 6) return pos < bytes.length ? (bytes[pos] & 0xff) + 1 : 0;
        return pos + 1 < bytes.length ? ((bytes[pos] & 0xff) << 8 | (bytes[pos + 1] & 0xff)) + 1 : 0;
    }

    private void setup(byte[] setup) {
        boolean[] modes = OggVorbisModes.read(setup);
        if (modes == null) {
            format.unplayable = "its Vorbis setup header has no modes";
            return;
        }
        longModes = modes;
        // Enough bits to hold modes.length - 1. Two modes need 1 bit, which gives modeMask 0b10
        // and prevMask 0b100.
        int bits = 32 - Integer.numberOfLeadingZeros(modes.length - 1);
        modeMask = (1 << bits) - 1 << 1;
        prevMask = 1 << bits + 1;
    }

    /** A seek or a chain: decode state starts over. */
    void restart() {
        prevBlock = -1;
        resync = true;
        gap = false;
        ended = false;
        startIndex = 0;
        nextSeq = -1;
    }

    /** The granule as nanoseconds from the link's base. */
    long nanos(long granule) {
        // The granule is made relative to zero and the pre-skip before it is converted at the
        // stream's rate.
        return baseNanos + Nanos.of(granule - zero - preskip, rate);
    }

    private static boolean starts(byte[] bytes, String text) {
        return starts(bytes, 0, text);
    }

    private static boolean starts(byte[] bytes, int at, String text) {
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        return bytes.length >= at + t.length
                && Arrays.equals(bytes, at, at + t.length, t, 0, t.length);
    }
}
