/*
 * Scans an Annex B byte sequence for the SPS NAL units that appear before the first slice, parses
 * each one with SpsReader, and reduces them to the largest coded picture and the largest
 * reference-frame count. afterStartCode finds where each NAL begins, nextSps steps through the
 * NALs and stops at the first slice, and needs cuts each SPS out between start codes and folds the
 * results. codedPixels and carriesSps are thin views of the same scan. An SPS the reader marks
 * beyond its limits turns the whole answer into REFUSED, while a truncated one is passed over.
 */
package com.callaza.soundstage.core.video;

import java.nio.ByteBuffer;

/**
 * What a stream's SPS asks of the machine decoding it: the size of the
 * coded picture, and the number of reference frames.
 */
public final class H264Headers {

    /**
     * nextSps treats every NAL type from 1 through 5 as a slice.
     */
    private static final int NAL_TYPE_SLICE = 1;
    private static final int NAL_TYPE_IDR = 5;

    private static final int NAL_TYPE_SPS = 7;

    /**
     * The most reference frames a header may claim; a header claiming more
     * is treated as untrustworthy.
     */
    public static final int MAX_REFERENCES = 16;

    /** What is answered when an SPS is beyond the reader's limits. */
    private static final Needs REFUSED = new Needs(Long.MAX_VALUE, Integer.MAX_VALUE);

    private H264Headers() {
    }

    /**
     * The requirements of a stream: the largest coded picture, and the most
     * reference frames.
     *
     * @param pixels     the coded picture size in pixels
     * @param references the reference frame count
     */
    public record Needs(long pixels, int references) {

        /** No requirements. */
        public static final Needs NONE = new Needs(0, 0);

        /**
         * The larger of each requirement.
         *
         * @param other the other requirements
         * @return the requirements of both
         */
        public Needs atLeast(Needs other) {
            // Each field takes its own maximum, so the result can combine the pixels of one input
            // with the references of the other.
            return new Needs(
                    Math.max(pixels, other.pixels),
                    Math.max(references, other.references));
        }
    }

    /**
     * Every SPS the headers declare before the first slice, the heaviest
     * answering for all.
     *
     * @param annexB the headers
     * @return the largest picture and most references found, or
     *         {@code REFUSED} when an SPS is beyond the reader's limits
     */
    public static Needs needs(byte[] annexB) {
        long largest = 0;
        int references = 0;
        // When no start code is found this gives -1, the loop never runs, and the answer is
        // Needs(0, 0).
        int at = nextSps(annexB, afterStartCode(annexB, 0));
        while (at >= 0) {
            // Searching from at + 1 keeps the current NAL's own header byte from being matched
            // again.
            int next = afterStartCode(annexB, at + 1);
            // The NAL ends just before the three-byte start code of the next one, or at the end of
            // the array.
            int end = next < 0 ? annexB.length : next - 3; // the start code before it
            // at + 1 skips the NAL header byte, so SpsReader sees only the SPS payload.
            ByteBuffer nal = ByteBuffer.wrap(annexB, at + 1, end - at - 1).slice();
            // The next SPS is located before parsing, so the continue below still advances.
            at = nextSps(annexB, next);
            SpsReader.Sps sps = SpsReader.read(nal);
            if (sps.verdict() == SpsReader.Verdict.BEYOND_LIMITS) {
                // One refused SPS overrides everything found so far.
                return REFUSED;
            }
            if (sps.verdict() == SpsReader.Verdict.CUT_SHORT) {
                continue; // a truncated SPS is skipped
            }
            // codedPixels can return Long.MAX_VALUE, which then dominates the result.
            largest = Math.max(largest, codedPixels(sps));
            references = Math.max(references, references(sps));
        }
        return new Needs(largest, references);
    }

    /**
     * @param annexB the headers
     * @return whether a sequence header is declared before the first slice
     */
    public static boolean carriesSps(byte[] annexB) {
        return nextSps(annexB, afterStartCode(annexB, 0)) >= 0;
    }

    /**
     * The next SPS, only when it comes before the slices have started.
     *
     * @param annexB annexB
     * @param at     the first byte to examine
     * @return the position of the SPS, or -1
     */
    private static int nextSps(byte[] annexB, int at) {
        while (at >= 0 && at < annexB.length) {
            // The NAL type is the low five bits of the header byte.
            int type = annexB[at] & 0x1F;
            if (type >= NAL_TYPE_SLICE && type <= NAL_TYPE_IDR) {
                return -1; // a slice: the search stops here
            }
            if (type == NAL_TYPE_SPS) {
                return at;
            }
            at = afterStartCode(annexB, at + 1);
        }
        return -1;
    }

    /**
     * The byte after the next 00 00 01, which is where a NAL begins.
     *
     * @param bytes bytes
     * @param from  the first byte to examine
     * @return the position, or -1 when there is no next NAL
     */
    private static int afterStartCode(byte[] bytes, int from) {
        // i + 2 < length keeps all three compared bytes inside the array.
        for (int i = from; i + 2 < bytes.length; i++) {
            if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1) {
                // For example, 00 00 00 01 67 matches at i = 1 and returns 4, the position of the
                // 67 header byte.
                return i + 3; // a 4-byte code ends with the same three
            }
        }
        return -1;
    }

    /**
     * The coded picture of the sequence the headers declare, the largest
     * kept when there are several.
     *
     * @param annexB annexB
     * @return the largest picture found, 0 when none could be read
     */
    public static long codedPixels(byte[] annexB) {
        // REFUSED carries the largest pixel count, so here a refused SPS never looks small.
        return needs(annexB).pixels();
    }

    /** A reference count outside 0..MAX_REFERENCES is answered as {@code Integer.MAX_VALUE}. */
    private static int references(SpsReader.Sps sps) {
        if (sps.numRefFrames() < 0 || sps.numRefFrames() > MAX_REFERENCES) {
            return Integer.MAX_VALUE; // an untrusted count never fits
        }
        // A count of zero is raised to one.
        return Math.max(1, (int) sps.numRefFrames());
    }

    private static long codedPixels(SpsReader.Sps sps) {
        long widthInMbs = sps.widthInMbs();
        long heightInMapUnits = sps.heightInMapUnits();
        if (widthInMbs <= 0 || heightInMapUnits <= 0) {
            // Dimensions that cannot be read answer as the largest picture, so they never look
            // small.
            return Long.MAX_VALUE;
        }
        try {
            // Field-coded map units span two macroblock rows, hence 32 lines. For example, 120 by
            // 68 frame-only gives 1920 * 1088 = 2,088,960.
            return Math.multiplyExact(widthInMbs * 16, heightInMapUnits * (sps.frameMbsOnly() ? 16 : 32));
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }
}
