/*
 * Builds the codec configuration bytes that the native decoder opens with. AVC and HEVC without a
 * description are sent down the Annex B path. A description that is given is always used as is,
 * and VP9 and AV1 without one get a record built from the dotted codec string. Missing or
 * unparsable fields fall back to defaults.
 */
package dev.calbevel.armaweave.media.child.apple;

import dev.calbevel.armaweave.media.child.StreamDepth;

/**
 * Configuration records for codecs whose setup arrives without one — VP9's
 * {@code vpcC} and AV1's {@code av1C} header, both written from the codec
 * string.
 */
final class AppleRecords {
    /**
     * Default for the colour primaries, transfer and matrix fields when the codec string omits
     * them.
     */
    private static final int UNSPECIFIED = 2;

    private AppleRecords() {
    }

    /**
     * Only AVC or HEVC with a null or empty description count as Annex B.
     */
    static boolean takesAnnexB(String codec, byte[] description) {
        return (codec.equals("AVC") || codec.equals("HEVC"))
                && (description == null || description.length == 0);
    }

    static byte[] record(String codec, String codecString, byte[] description, int bitDepth) {
        if (description != null && description.length > 0) {
            // The caller's array is returned, not a copy.
            return description;
        }

        return switch (codec) {
            case "VP9" -> vpcC(codecString, bitDepth);
            case "AV1" -> av1CHeader(codecString, bitDepth);
            // Other codecs with no description get null.
            default -> null;
        };
    }

    static byte[] vpcC(String codecString, int bitDepth) {
        // vp09.PP.LL.DD.CC.CP.TC.MC.FF
        String[] f = codecString == null ? new String[0] : codecString.split("\\.");
        int profile = f.length > 1 ? StreamDepth.number(f[1], 0) : 0;
        int level = f.length > 2 ? StreamDepth.number(f[2], 10) : 10;
        // A known bit depth wins over the codec string's.
        int depth = bitDepth > 0 ? bitDepth
                : (f.length > 3 ? StreamDepth.number(f[3], 8) : 8);
        int chroma = f.length > 4 ? StreamDepth.number(f[4], 1) : 1;
        int primaries = f.length > 5 ? StreamDepth.number(f[5], UNSPECIFIED) : UNSPECIFIED;
        int transfer = f.length > 6 ? StreamDepth.number(f[6], UNSPECIFIED) : UNSPECIFIED;
        int matrix = f.length > 7 ? StreamDepth.number(f[7], UNSPECIFIED) : UNSPECIFIED;
        int full = f.length > 8 ? StreamDepth.number(f[8], 0) : 0;

        // Laid out as the vpcC box: a version and flags word, then profile, level, one byte
        // packing depth, chroma and full range, the three colour fields, and a zero
        // initialization-data length. For example, vp09.02.10.10.01.09.16.09.01 with bitDepth 0
        // packs (10<<4)|(1<<1)|1 = 163.
        return new byte[]{
                1, 0, 0, 0, (byte) profile, (byte) level,
                (byte) ((depth << 4) | (chroma << 1) | (full & 1)),
                (byte) primaries, (byte) transfer, (byte) matrix, 0, 0
        };
    }

    static byte[] av1CHeader(String codecString, int bitDepth) {
        // av01.P.LLT.DD.M.CCC
        String[] f = codecString == null ? new String[0] : codecString.split("\\.");
        int profile = f.length > 1 ? StreamDepth.number(f[1], 0) : 0;
        int level = 8;
        int tier = 0;

        // A level field needs at least two digits plus a tier letter; anything shorter keeps level
        // 8 and tier 0.
        if (f.length > 2 && f[2].length() >= 3) {
            level = StreamDepth.number(f[2].substring(0, f[2].length() - 1), 8);
            tier = f[2].endsWith("H") ? 1 : 0;
        }

        int depth = bitDepth > 0 ? bitDepth
                : (f.length > 3 ? StreamDepth.number(f[3], 8) : 8);
        int mono = f.length > 4 ? StreamDepth.number(f[4], 0) : 0;
        // Subsampling x, y and chroma position as three digits. The default 110 means x and y are
        // both subsampled with position 0.
        String sub = f.length > 5 && f[5].length() == 3 ? f[5] : "110";
        int x = sub.charAt(0) - '0';
        int y = sub.charAt(1) - '0';
        int position = sub.charAt(2) - '0';
        // For example, av01.0.08M.10 gives tier 0, depth 10 and subsampling 110, so b2 = 64+8+4 =
        // 76.
        int b2 = (tier << 7) | ((depth > 8 ? 1 : 0) << 6) | ((depth > 10 ? 1 : 0) << 5)
                | ((mono & 1) << 4) | ((x & 1) << 3) | ((y & 1) << 2) | (position & 3);

        // Marker and version 1, profile and level, tier, depth, monochrome and
        // subsampling, then no initial presentation delay.
        return new byte[]{
                (byte) 0b10000001, (byte) ((profile << 5) | (level & 31)),
                (byte) b2, (byte) 0
        };
    }
}
