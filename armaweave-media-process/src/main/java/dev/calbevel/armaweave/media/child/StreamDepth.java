/*
 * Works out a stream's bit depth. A configured depth above 0 always wins. Otherwise of reads the
 * fourth dot-separated field of a VP9 or AV1 codec string, and hevc reads an hvcC record or the
 * profile in the codec string. Every unreadable input gives 0 rather than an error.
 */
package dev.calbevel.armaweave.media.child;

/**
 * How deep a stream's pictures are: what the container configured, or else what the codec's own
 * description says, with `0` when neither tells.
 */
public final class StreamDepth {
    private StreamDepth() {}

    /**
     * The depth of a VP9 or AV1 stream, read from its codec string when it was not configured.
     *
     * @param codec       the codec's name
     * @param codecString the string whose fourth field is VP9's and AV1's depth
     * @param configured  what the demuxer read, `0` when it did not say
     */
    public static int of(String codec, String codecString, int configured) {
        if (configured > 0) {
            return configured;
        }
        var f = codecString == null ? new String[0] : codecString.split("\\.");
        return switch (codec) {
            case "VP9", "AV1" -> f.length > 3 ? number(f[3], 0) : 0;
            default -> 0;
        };
    }

    private static final int HVCC_MIN_LENGTH = 23;
    private static final int HVCC_DEPTH_BYTE = 17;
    private static final int MAIN_10_PROFILE = 2;

    /**
     * The depth of an HEVC stream: from its hvcC record when it holds one, else 10 for the Main 10
     * profile in the codec string, else `0`.
     *
     * @param hvcC        the stream's decoder configuration record
     * @param codecString the string whose second field is the profile
     * @param configured  what the container asked for, `0` when it did not
     */
    public static int hevc(byte[] hvcC, String codecString, int configured) {
        if (configured > 0) {
            return configured;
        }
        // Needs at least 23 bytes and a first byte of 1. Depth is 8 plus the low three bits of
        // byte 17, so a byte of 0x02 gives 10.
        if (hvcC != null && hvcC.length >= HVCC_MIN_LENGTH && hvcC[0] == 1) {
            return 8 + (hvcC[HVCC_DEPTH_BYTE] & 0x7);
        }
        var f = codecString == null ? new String[0] : codecString.split("\\.");
        var profile = f.length > 1 ? f[1] : "";
        // A leading A, B or C before the profile number is dropped, so "hev1.A2.4.L120" gives
        // profile 2 and depth 10, while "hev1.1.6" gives 0.
        if (!profile.isEmpty() && profile.charAt(0) >= 'A' && profile.charAt(0) <= 'C') {
            profile = profile.substring(1);
        }
        return number(profile, 0) == MAIN_10_PROFILE ? 10 : 0;
    }

    /**
     * Parses a number, or gives {@code otherwise} when the string is not one.
     */
    public static int number(String s, int otherwise) {
        // A null string also gives otherwise, since parseInt throws NumberFormatException for
        // null.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
