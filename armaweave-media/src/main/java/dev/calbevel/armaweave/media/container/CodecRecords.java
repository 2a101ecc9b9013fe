/*
 * Turns the payloads of AVC, HEVC, AV1 and VP9 configuration records into one Parsed value: codec
 * string, luma bit depth, NAL length size, the parameter sets or config OBUs for a decoder, and
 * color for VP9 only. Each parser first checks a minimum length. A shorter record falls back to a
 * bare family string with 8-bit depth. Later reads stop at the array's end instead of throwing.
 * take is the shared copier of 16-bit-length-prefixed sets, and audioObjectType reads the leading
 * field of an AAC AudioSpecificConfig.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.CodecString;
import dev.calbevel.armaweave.media.ColorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Parsers for codec-configuration records. */
public final class CodecRecords {
    private CodecRecords() {}

    /** What a configuration record says: codec string, bit depth, NAL length size, parameter sets and color. */
    public record Parsed(String codecString, int bitDepth, int nalLength, byte[][] parameterSets, ColorInfo color) {
        /**
         * One shared empty array, returned whenever a record carries no sets.
         */
        static final byte[][] NONE = new byte[0][];
    }

    /**
     * AVCDecoderConfigurationRecord: the NAL length size of the samples and the parameter sets for the decoder.
     */
    public static Parsed avcC(byte[] d) {
        if (d.length < 7) return new Parsed("avc1", 8, 4, Parsed.NONE, null);
        int profile = d[1] & 0xFF;
        List<byte[]> sets = new ArrayList<>();
        // Byte 5's low five bits count the first group of sets. Each set follows as a 16-bit
        // length and its bytes.
        int p = 5, n = d[p++] & 0x1F;
        for (int i = 0; i < n && p + 2 <= d.length; i++) p = take(d, p, sets);
        // A full-byte count of the second group, taken as zero when the record ends first.
        n = p < d.length ? d[p++] & 0xFF : 0;
        for (int i = 0; i < n && p + 2 <= d.length; i++) p = take(d, p, sets);
        // High profiles carry the bit depth after the picture parameter sets.
        int depth = 8;
        if ((profile == 100 || profile == 110 || profile == 122 || profile == 144) && p + 3 <= d.length) {
            depth = 8 + (d[p + 1] & 7); // bit_depth_luma_minus8.
        }
        // Byte 4's low two bits are the length size minus one, so 3 gives 4-byte NAL lengths.
        return new Parsed(CodecString.avc(profile, d[2] & 0xFF, d[3] & 0xFF), depth, (d[4] & 3) + 1, sets.toArray(new byte[0][]), null);
    }

    private static int take(byte[] d, int p, List<byte[]> into) {
        // The copy is clipped to the array, but the return is still p + 2 + len. A set cut short
        // therefore pushes p past the end and stops the callers' loops.
        int len = ((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF);
        into.add(Arrays.copyOfRange(d, p + 2, Math.min(d.length, p + 2 + len)));
        return p + 2 + len;
    }

    /** HEVCDecoderConfigurationRecord; [family] is the codec string's first part. */
    public static Parsed hvcC(byte[] d, String family) {
        if (d.length < 23) return new Parsed(family, 8, 4, Parsed.NONE, null);
        int space = d[1] >> 6 & 3, profile = d[1] & 0x1F;
        boolean high = (d[1] & 0x20) != 0;
        // If byte 2 is 0x60 and the others are zero, the value 0x60000000 reverses to 0x6 and is
        // written as "6".
        int compat = Integer.reverse((d[2] & 0xFF) << 24 | (d[3] & 0xFF) << 16 | (d[4] & 0xFF) << 8 | d[5] & 0xFF); // Reversed, by specification.
        StringBuilder s = new StringBuilder(family).append('.');
        // A profile space of 1 to 3 becomes the letter A to C before the profile number.
        if (space > 0) s.append((char) ('A' + space - 1));
        // Byte 12 follows the tier letter, giving for example "L93".
        s.append(profile).append('.').append(Integer.toHexString(compat)).append('.').append(high ? 'H' : 'L').append(d[12] & 0xFF);
        // For constraint bytes 90 00 00 00 00 00, last stops at 6 and only ".90" is appended. If
        // all six bytes are zero, nothing is appended.
        int last = 11; while (last >= 6 && d[last] == 0) last--; // The constraint bytes minus their trailing zeros.
        for (int i = 6; i <= last; i++) s.append('.').append(Integer.toHexString(d[i] & 0xFF).toUpperCase());
        int depth = 8 + (d[17] & 7); // bitDepthLumaMinus8.
        List<byte[]> sets = new ArrayList<>();
        // Byte 22 counts the arrays. Each array begins with a type byte and a 16-bit count, then
        // that many length-prefixed sets.
        int p = 23, arrays = d[22] & 0xFF;
        for (int a = 0; a < arrays && p + 3 <= d.length; a++) {
            int count = ((d[p + 1] & 0xFF) << 8) | (d[p + 2] & 0xFF);
            p += 3;
            for (int i = 0; i < count && p + 2 <= d.length; i++) p = take(d, p, sets);
        }
        // Byte 21's low two bits are the length size minus one.
        return new Parsed(s.toString(), depth, (d[21] & 3) + 1, sets.toArray(new byte[0][]), null);
    }

    /** AV1CodecConfigurationRecord. The bytes after the first four are the config OBUs. */
    public static Parsed av1C(byte[] d) {
        // The NAL length size is always 0 for AV1 here.
        if (d.length < 4) return new Parsed("av01", 8, 0, Parsed.NONE, null);
        int profile = d[1] >> 5 & 7, level = d[1] & 0x1F;
        boolean high = (d[2] & 0x80) != 0;
        // Neither flag gives 8 bits, the first flag alone gives 10, and both give 12.
        int depth = (d[2] & 0x40) != 0 ? ((d[2] & 0x20) != 0 ? 12 : 10) : 8;
        byte[][] obus = d.length > 4 ? new byte[][]{ Arrays.copyOfRange(d, 4, d.length) } : Parsed.NONE;
        return new Parsed(CodecString.av1(profile, level, high, depth), depth, 0, obus, null);
    }

    /** VP9CodecConfigurationRecord, color included. */
    public static Parsed vpcC(byte[] d) {
        if (d.length < 12) return new Parsed("vp09", 8, 0, Parsed.NONE, null);
        // The high nibble of byte 6 is the bit depth, and its lowest bit is the full-range flag
        // read next.
        int profile = d[4] & 0xFF, level = d[5] & 0xFF, depth = d[6] >> 4 & 0xF;
        boolean full = (d[6] & 1) != 0;
        // Full range is passed as 2 and limited as 1. The last argument is null.
        ColorInfo c = new ColorInfo(d[7] & 0xFF, d[8] & 0xFF, d[9] & 0xFF, full ? 2 : 1, null);
        return new Parsed(CodecString.vp9(profile, level, depth), depth, 0, Parsed.NONE, c);
    }

    /** The AudioObjectType leading an AudioSpecificConfig: the first five bits, escaped when they read 31. */
    public static int audioObjectType(byte[] asc) {
        if (asc.length == 0) return 2; // No config: AAC LC.
        int t = (asc[0] & 0xFF) >> 3;
        // Bytes F8 40 read 31 in the first five bits, then 0 and 2 in the next six, so t = 32 + 2
        // = 34. A one-byte config keeps 31.
        if (t == 31 && asc.length > 1) t = 32 + (((asc[0] & 7) << 3) | ((asc[1] & 0xFF) >> 5));
        return t;
    }
}
