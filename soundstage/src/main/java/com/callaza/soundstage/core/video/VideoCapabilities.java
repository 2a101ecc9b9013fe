/*
 * Describes, per codec, what a decoder accepts, and answers size, depth, HDR and pixel-rate
 * questions against it. Tables are stamped with a revision; LEGACY, at revision 1, stands for no
 * table, and counts() reports it as not counting. A codec missing from the table reads as
 * Support.NONE, so every test on it fails. The map is copied into an unmodifiable one at
 * construction, so a table does not change after it is built.
 */
package com.callaza.soundstage.core.video;

import java.util.EnumMap;
import java.util.Map;

/**
 * What a build can decode, codec by codec: whether it decodes the codec at all, the
 * largest picture, 10-bit and HDR support, and the pixel rate it sustains smoothly
 * where one is known.
 *
 * <p>{@link #LEGACY} stands for a partner that announced no table.
 *
 * @param version the revision the table was written in ({@link #VERSION} for this build)
 */
public record VideoCapabilities(int version, Map<VideoCodec, VideoCapabilities.Support> codecs) {
    /** The current revision. */
    public static final int VERSION = 5;

    /** The first revision, the one a partner without a table is taken for. */
    private static final int FIXED_LIMIT = 1;

    /** The frame rate assumed where none is given. */
    public static final double ASSUMED_FPS = 30;

    /** The largest picture side. */
    public static final int MAX_SIDE = 8192;

    /**
     * One codec's support.
     *
     * @param decodes           whether the codec is decoded at all
     * @param maxWidth          the largest picture width, compared orientation-free
     * @param maxHeight         the largest picture height, compared orientation-free
     * @param tenBit            whether 10-bit samples are decoded
     * @param hdr               whether HDR pictures are shown
     * @param smoothPixelsPerSecond the pixel rate decoded smoothly, or 0 when none is known
     */
    public record Support(boolean decodes, int maxWidth, int maxHeight, boolean tenBit,
                          boolean hdr, long smoothPixelsPerSecond) {
        /** No decoder for the codec. */
        public static final Support NONE = new Support(false, 0, 0, false, false, 0);

        /** Support with no known smooth rate. */
        public Support(boolean decodes, int maxWidth, int maxHeight, boolean tenBit, boolean hdr) {
            this(decodes, maxWidth, maxHeight, tenBit, hdr, 0);
        }
    }

    /** A partner that announced nothing. */
    public static final VideoCapabilities LEGACY = new VideoCapabilities(FIXED_LIMIT, Map.of());

    public VideoCapabilities {
        // Passing through an EnumMap rejects a null key; Map.copyOf then rejects null values and
        // yields an unmodifiable map.
        Map<VideoCodec, Support> copy = new EnumMap<>(VideoCodec.class);
        copy.putAll(codecs);
        codecs = Map.copyOf(copy);
    }

    /**
     * A declared table, stamped with the current revision.
     */
    public static VideoCapabilities of(Map<VideoCodec, Support> codecs) {
        return new VideoCapabilities(VERSION, codecs);
    }

    /** Whether the table counts at all: revisions before 2 do not. */
    public boolean counts() {
        // FIXED_LIMIT + 1 is 2, so LEGACY does not count while a table from of(), at revision 5,
        // does.
        return version >= FIXED_LIMIT + 1;
    }

    /** A codec's support, {@link Support#NONE} for codecs not in the table. */
    public Support support(VideoCodec codec) {
        return codecs.getOrDefault(codec, Support.NONE);
    }

    /**
     * Whether a stream of this size is decoded: its codec, size and depth, and HDR
     * support when the stream is HDR. Never past 10 bits.
     */
    public boolean decodes(VideoStream stream, int width, int height) {
        // Anything deeper than 10 bits is refused before the table is consulted; deep() is passed
        // on as the 10-bit requirement.
        if (stream.bitDepth() > 10) return false;
        Support want = support(stream.codec());
        // HDR is checked only when the stream is HDR, against the codec's own hdr flag.
        return decodes(stream.codec(), width, height, stream.deep())
                && (!stream.hdr() || want.hdr());
    }

    /** The codec-level test, for callers without a stream. */
    public boolean decodes(VideoCodec codec, int width, int height, boolean tenBit) {
        Support want = support(codec);
        // Sides are compared orientation-free. With a 1920x1080 limit, a 1080x1920 picture passes
        // since 1920 ≤ 1920 and 1080 ≤ 1080, but 2000x500 fails on the long side.
        return want.decodes()
                && Math.max(width, height) <= Math.max(want.maxWidth(), want.maxHeight())
                && Math.min(width, height) <= Math.min(want.maxWidth(), want.maxHeight())
                && (!tenBit || want.tenBit());
    }

    /**
     * Whether a picture of this size and rate is decoded and within the codec's smooth
     * pixel rate; a codec with no known rate passes. A frame rate of 0 or less is taken
     * as {@link #ASSUMED_FPS}.
     */
    public boolean playsSmoothly(VideoCodec codec, int width, int height, double fps) {
        // The size test here never asks for 10-bit support.
        if (!decodes(codec, width, height, false)) return false;
        long limit = support(codec).smoothPixelsPerSecond();
        // For example, 1920x1080 at an unstated rate counts as 1920 × 1080 × 30 = 62,208,000
        // pixels a second; the product is taken in double, so it cannot overflow int.
        return limit <= 0 || (double) width * height * (fps > 0 ? fps : ASSUMED_FPS) <= limit;
    }
}
