/*
 * Converts the length-prefixed video samples of MP4-style tracks into forms a decoder can take
 * without a separate configuration record. `of` parses the codec's decoder-configuration record
 * once and keeps its NAL length size and parameter sets. `unit` then turns each sample into
 * Annex-B for AVC/HEVC, or prefixes a temporal delimiter for AV1. On key frames it re-inserts the
 * stored parameter sets or sequence header. Instances hold no mutable state after construction.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Wraps the unit payloads of H.26x and AV1 video into self-contained forms: Annex-B with start
 * codes for AVC/HEVC, a temporal delimiter (with an in-band sequence header) for AV1. */
public final class Units {
    /**
     * Set to UNKNOWN when no usable record was parsed, which makes `unit` return samples
     * unchanged.
     */
    private final Codec codec;
    /**
     * Byte width of the big-endian length prefix in front of each NAL unit in a sample.
     */
    private final int nalLength;
    /**
     * For AVC/HEVC, every parameter set from the record in record order. For AV1, only index 0 is
     * used, as the sequence header.
     */
    private final byte[][] parameterSets;

    private Units(Codec codec, int nalLength, byte[][] parameterSets) {
        this.codec = codec;
        this.nalLength = nalLength;
        this.parameterSets = parameterSets;
    }

    /** Derives the wrapper from a decoder-configuration record. */
    public static Units of(Codec codec, byte[] description) {
        // A missing or empty record, or a codec without a record parser, leaves `p` null.
        CodecRecords.Parsed p = description == null || description.length == 0 ? null : switch (codec) {
            case AVC -> CodecRecords.avcC(description);
            case HEVC -> CodecRecords.hvcC(description, "hvc1");
            case AV1 -> CodecRecords.av1C(description);
            default -> null;
        };
        // The fallback uses a 4-byte length and no parameter sets, so a direct `annexB` call still
        // splits 4-byte-prefixed NALs.
        return p == null ? new Units(Codec.UNKNOWN, 4, new byte[0][])
            : new Units(codec, p.nalLength(), p.parameterSets());
    }

    /** Wraps one sample; key frames also carry the parameter sets. */
    public byte[] unit(byte[] data, boolean keyframe) {
        return switch (codec) {
            case AVC, HEVC -> annexB(data, keyframe);
            case AV1 -> av1(data, keyframe);
            default -> data;
        };
    }

    /** Length-prefixed NAL block → Annex-B; {@code lead} re-emits the parameter sets. */
    public byte[] annexB(byte[] data, boolean lead) {
        // Room for each parameter set plus its own start code, needed only when they are
        // re-emitted.
        int extra = 0;
        if (lead) {
            for (byte[] ps : parameterSets) {
                extra += ps.length + START.length;
            }
        }
        // This is an upper bound trimmed at the end. Each NAL takes at least nalLength+1 input
        // bytes, so there are at most data.length/nalLength NALs, each growing by at most a 4-byte
        // start code. Example: 10 bytes with nalLength 4 allow 10 + 4*3 = 22 bytes.
        byte[] out = new byte[data.length + extra + START.length * (data.length / Math.max(1, nalLength) + 1)];
        int o = 0;
        if (lead) {
            for (byte[] ps : parameterSets) {
                System.arraycopy(START, 0, out, o, START.length);
                System.arraycopy(ps, 0, out, o + START.length, ps.length);
                o += START.length + ps.length;
            }
        }
        int p = 0;
        // Stops once fewer bytes than a full length prefix remain, so a trailing partial prefix is
        // dropped.
        while (p + nalLength <= data.length) {
            int n = 0;
            for (int k = 0; k < nalLength; k++) {
                // Big-endian accumulation. With nalLength 4 and the top bit set, n comes out
                // negative and the check below ends the walk.
                n = n << 8 | data[p + k] & 0xFF;
            }
            p += nalLength;
            // A zero, negative or overrunning length ends the walk, and only the NALs already
            // copied are kept. Example: prefix 00 00 00 02 followed by A B emits 00 00 00 01 A B.
            if (n <= 0 || n > data.length - p) {
                break;
            }
            System.arraycopy(START, 0, out, o, START.length);
            System.arraycopy(data, p, out, o + START.length, n);
            o += START.length + n;
            p += n;
        }
        return java.util.Arrays.copyOf(out, o);
    }

    private static final byte[] START = {0, 0, 0, 1};

    /** Prepends a temporal delimiter (and, on a key frame that lacks one, the configured sequence
     * header) unless the block already opens with a delimiter. */
    private byte[] av1(byte[] data, boolean keyframe) {
        boolean delimiter = false, sequence = false;
        int p = 0;
        // Scans OBU headers only to learn whether a temporal delimiter (type 2) or sequence header
        // (type 1) is already present.
        while (p < data.length) {
            // Bits 3–6 of the OBU header hold the type. Bit 2 flags a one-byte extension header.
            int type = data[p] >> 3 & 0xF;
            boolean extension = (data[p] & 0x04) != 0;
            if (type == 2) {
                delimiter = true;
            } else if (type == 1) {
                sequence = true;
            }
            // An OBU without a size field extends to the end of the block, so nothing after it can
            // be located.
            if ((data[p] & 0x02) == 0) {
                break;
            }
            p += 1 + (extension ? 1 : 0);
            // The size is LEB128: 7 bits per byte, low group first, high bit meaning "more". It is
            // capped at 8 bytes.
            int end = Math.min(data.length, p + 8);
            long size = 0;
            int shift = 0;
            boolean terminated = false;
            while (p < end && !terminated) {
                int b = data[p++] & 0xFF;
                size |= (long) (b & 0x7F) << shift;
                terminated = (b & 0x80) == 0;
                shift += 7;
            }
            // An unterminated size or one running past the data ends the scan with whatever flags
            // have been seen so far.
            if (!terminated || size > data.length - p) {
                break;
            }
            p += (int) size;
        }
        // A sequence header is added only on a key frame that lacks one, and only if the record
        // supplied one.
        boolean addSequence = keyframe && !sequence && parameterSets.length > 0;
        if (delimiter && !addSequence) {
            return data;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(data.length + 16);
        int from = 0;
        if (!delimiter) {
            // 0x12 decodes through the scan above as type 2 with the size flag set. The following
            // 0x00 gives it an empty body.
            out.write(0x12);
            out.write(0x00);
        } else if (data.length >= 2 && (data[0] >> 3 & 0xF) == 2 && (data[0] & 0x02) != 0) {
            from = 2 + ((data[0] & 0x04) != 0 ? 1 : 0);
        }
        out.write(data, 0, from);
        if (addSequence) {
            out.write(parameterSets[0], 0, parameterSets[0].length);
        }
        out.write(data, from, data.length - from);
        return out.toByteArray();
    }

}
