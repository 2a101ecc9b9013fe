/*
 * Describes what one decoder can take and checks feeds against it. accepts gets the H264 profile
 * from avcProfile, first from the codec string and otherwise from the description record, then
 * applies the profile list, the depth ceiling and the 4:2:0 restriction. takes applies the same
 * list and depth checks to a profile that is already known, and fits applies the size range.
 * encode and decode turn a limit into eight pipe-separated fields and back.
 */
package dev.calbevel.armaweave.media.wire;

import java.util.Arrays;

/**
 * One decoder's stated maximum ability: codec, accepted profiles, bit depth,
 * chroma restriction and size range.
 */
public record Limit(String codec, int[] profiles, int maxBitDepth, boolean only420,
                    int minWidth, int minHeight, int maxWidth, int maxHeight) {

    // H264 profile_idc values
    private static final int PROFILE_HIGH_10 = 110;
    private static final int PROFILE_HIGH_422 = 122;
    private static final int PROFILE_HIGH_444 = 244;
    private static final int PROFILE_CAVLC_444 = 44;

    /** A limit with no size range. */
    public Limit(String codec, int[] profiles, int maxBitDepth, boolean only420) {
        // All four size bounds of 0 make fits accept every size.
        this(codec, profiles, maxBitDepth, only420, 0, 0, 0, 0);
    }

    /** An H264 decoder restricted to 4:2:0; an empty profile list takes every profile. */
    public static Limit h264(int maxBitDepth, int... profiles) {
        // The varargs array is kept as passed; no arguments gives an empty list.
        return new Limit("AVC", profiles, maxBitDepth, true);
    }

    /**
     * Whether a decoder taking this limit can decode a feed. Profile wins over
     * chroma: 4:2:2 and the 4:4:4 family are rejected by a 4:2:0-only decoder.
     */
    public boolean accepts(String codecString, byte[] description, int bitDepth) {
        int profile = avcProfile(codecString, description);
        // An unknown profile (-1) skips the list check, so only the depth and chroma checks apply
        // to it.
        if (profile >= 0 && profiles.length > 0 && Arrays.stream(profiles).noneMatch(p -> p == profile)) {
            return false;
        }
        // Without a stated depth, the profile implies it.
        int depth = bitDepth > 0 ? bitDepth : (profile >= PROFILE_HIGH_10 || profile == PROFILE_CAVLC_444 ? 10 : 8);
        if (depth > maxBitDepth) return false;
        // These three profiles are refused even when the depth would pass.
        return !only420 || (profile != PROFILE_HIGH_422 && profile != PROFILE_HIGH_444
                && profile != PROFILE_CAVLC_444);
    }

    /** The H264 profile_idc a feed declares: the avc1 string, else the in-band SPS. */
    public static int avcProfile(String codecString, byte[] description) {
        if (codecString != null) {
            if (codecString.length() >= 7
                    && (codecString.startsWith("avc1.") || codecString.startsWith("avc3."))) {
                try {
                    // The two hex digits after the prefix are the profile: "avc1.6E0028" gives
                    // 0x6E, which is 110.
                    return Integer.parseInt(codecString.substring(5, 7), 16);
                } catch (NumberFormatException e) {
                    // fall through to the in-band profile
                }
            } else if (!codecString.startsWith("avc")) {
                // Strings starting with "avc" that are not a full avc1 or avc3 form fall through
                // to the description.
                return -1; // not H264: this check says nothing about it
            }
        }
        // Reads an avcC record: the first byte must be version 1 and the second byte is the
        // profile, read unsigned.
        return description != null && description.length > 1 && description[0] == 1 ? description[1] & 0xff : -1;
    }

    /** Whether this decoder takes a stream in a named profile at a given bit depth. */
    public boolean takes(int profile, int bitDepth) {
        // Uses the same list rule as accepts, but with no chroma check, and the depth is taken as
        // given with no inference.
        if (profile >= 0 && profiles.length > 0) {
            boolean listed = false;
            for (int p : profiles) listed |= p == profile;
            if (!listed) return false;
        }
        return bitDepth <= maxBitDepth;
    }

    /** Whether a feed size lies within the stated range; a maximum of 0 means no maximum. */
    public boolean fits(int width, int height) {
        // Minimums of 0 accept any size.
        return width >= minWidth && height >= minHeight
                && (maxWidth == 0 || width <= maxWidth)
                && (maxHeight == 0 || height <= maxHeight);
    }

    public String encode() {
        StringBuilder b = new StringBuilder(codec).append('|');
        // Profiles are joined with commas, so h264(8, 100) encodes as "AVC|100|8|1|0|0|0|0".
        for (int i = 0; i < profiles.length; i++) b.append(i == 0 ? "" : ",").append(profiles[i]);
        b.append('|').append(maxBitDepth).append('|').append(only420 ? 1 : 0);
        return b.append('|').append(minWidth).append('|').append(minHeight)
                .append('|').append(maxWidth).append('|').append(maxHeight).toString();
    }

    public static Limit decode(String s) {
        // The limit of -1 keeps trailing empty fields, so every encoded limit splits into exactly
        // eight parts.
        String[] f = s.split("\\|", -1);
        if (f.length != 8) throw new IllegalArgumentException("bad limit " + s);
        // An empty field decodes to an empty array, which accepts every profile.
        int[] profiles = f[1].isEmpty() ? new int[0]
                : Arrays.stream(f[1].split(",")).mapToInt(Integer::parseInt).toArray();
        // Only "1" reads as true for only420; any other text reads as false.
        return new Limit(f[0], profiles, Integer.parseInt(f[2]), f[3].equals("1"),
                Integer.parseInt(f[4]), Integer.parseInt(f[5]),
                Integer.parseInt(f[6]), Integer.parseInt(f[7]));
    }
}
