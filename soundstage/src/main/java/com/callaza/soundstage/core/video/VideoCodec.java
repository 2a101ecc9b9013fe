/*
 * Lists the four video codecs handled, each with a display label and the name FFmpeg uses, and
 * maps names and ordinals back to a constant.
 */
package com.callaza.soundstage.core.video;

import java.util.Locale;

/**
 * The video compression standards handled, each with its display label and its
 * FFmpeg name.
 */
public enum VideoCodec {
    H264("H.264", "h264"),
    HEVC("HEVC", "hevc"),
    VP9("VP9", "vp9"),
    AV1("AV1", "av1");

    private final String label;
    private final String ffmpegName;

    VideoCodec(String label, String ffmpegName) {
        this.label = label;
        this.ffmpegName = ffmpegName;
    }

    /** The codec's display name. */
    public String label() {
        return label;
    }

    /** The codec's name in FFmpeg. */
    public String ffmpegName() {
        return ffmpegName;
    }

    /** Whether the codec is carried outside MPEG-TS. */
    public boolean outsideTs() {
        // Only VP9 and AV1 report true; H.264 and HEVC do not.
        return this == VP9 || this == AV1;
    }

    /** The codec with this FFmpeg name, case-insensitively, or null when none has it. */
    public static VideoCodec ofFfmpeg(String name) {
        if (name == null) return null;
        // Lower-casing the input makes "HEVC" match hevc; a name no constant carries gives null.
        String key = name.toLowerCase(Locale.ROOT);
        for (VideoCodec codec : values()) {
            if (codec.ffmpegName.equals(key)) return codec;
        }
        return null;
    }

    /** The codec at this ordinal, or H.264 when the ordinal is out of range. */
    public static VideoCodec ofOrdinal(int ordinal) {
        VideoCodec[] all = values();
        // Any out-of-range ordinal, negative or too large, falls back to H264 rather than
        // throwing. Reordering the constants would change what stored ordinals mean.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : H264;
    }
}
