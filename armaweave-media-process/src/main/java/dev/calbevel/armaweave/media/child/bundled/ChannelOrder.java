/*
 * Reorders interleaved PCM from Vorbis channel order, frame by frame, for 3 to 8 channels.
 * permutation picks a table row or returns null. BundledSound calls apply only when a row comes
 * back, passing a scratch buffer of one frame so each frame can be read while it is rewritten.
 */
package dev.calbevel.armaweave.media.child.bundled;

/** Reorders interleaved 32 bit float PCM that arrives in Vorbis channel order. */
final class ChannelOrder {
    private ChannelOrder() {}

    /**
     * Where each channel comes from: {@code dst[i] = src[perm[i]]}, or {@code null} when no
     * reordering is needed. Vorbis, and Opus with channel mapping family 1, are reordered for
     * 3 to 8 channels.
     */
    static int[] permutation(String codec, int channels, int opusFamily) {
        boolean vorbisOrder = codec.equals("VORBIS")
                || codec.equals("OPUS") && opusFamily == 1;
        // Mono, stereo and anything above 8 channels pass through unchanged.
        if (!vorbisOrder || channels < 3 || channels > 8) return null;
        // The row index is channels minus 3: 3 channels take {0, 2, 1}, so output channels 1 and 2
        // are input channels 2 and 1.
        return VORBIS[channels - 3];
    }

    /** The channel mapping family byte of an Opus identification header, 0 when it is absent. */
    static int opusFamily(byte[] head) {
        // Byte 18 of an Opus identification header is the channel mapping family, so the header
        // must be at least 19 bytes long.
        return head != null && head.length > 18 ? head[18] & 0xff : 0;
    }

    /** Reorders every frame in place, using {@code scratch} to hold one frame. */
    static void apply(byte[] pcm, int frames, int channels, int[] perm, byte[] scratch) {
        int bytes = 4 * channels;
        for (int f = 0; f < frames; f++) {
            int at = f * bytes;
            // The frame is copied out first, since writing destinations in place would overwrite
            // sources still to be read.
            System.arraycopy(pcm, at, scratch, 0, bytes);
            for (int c = 0; c < channels; c++) {
                System.arraycopy(scratch, perm[c] * 4, pcm, at + c * 4, 4);
            }
        }
    }

    /** Permutations for 3 to 8 channels in Vorbis order. */
    private static final int[][] VORBIS = {
        {0, 2, 1},
        {0, 1, 2, 3},
        {0, 2, 1, 3, 4},
        {0, 2, 1, 5, 3, 4},
        {0, 2, 1, 6, 5, 3, 4},
        {0, 2, 1, 7, 5, 6, 3, 4}
    };
}
