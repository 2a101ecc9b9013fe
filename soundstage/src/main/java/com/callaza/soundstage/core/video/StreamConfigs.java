/*
 * Maps a VideoStream and its first key frame onto what the media library needs to decode or encode
 * it: a Codec, a codec string, a VideoDecoderConfig and EncodedChunks. Codec strings come from the
 * stream's bit depth and from a size class worked out from width and height. For H.264, the
 * profile, constraint and level bytes are copied from the key frame's SPS when spsAt finds one.
 * config builds on codecString, so the two always agree on the string.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.CodecString;
import dev.calbevel.armaweave.media.ColorInfo;
import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.VideoDecoderConfig;

/**
 * Maps Soundstage's video streams onto the media library's codecs, codec strings and decoder configs.
 */
public final class StreamConfigs {

    /** Bounds of the size classes. */
    public static final int HD_WIDTH = 1920;
    public static final int HD_HEIGHT = 1088;
    public static final int UHD_WIDTH = 4096;
    public static final int UHD_HEIGHT = 2304;

    /** nal_unit_type of a sequence parameter set. */
    private static final int NAL_SPS = 7;
    private static final int BT2020 = 9;
    private static final int PQ = 16;
    private static final int HLG = 18;

    private StreamConfigs() {
    }

    public static Codec codec(VideoCodec codec) {
        return switch (codec) {
            case H264 -> Codec.AVC;
            case HEVC -> Codec.HEVC;
            case VP9 -> Codec.VP9;
            case AV1 -> Codec.AV1;
        };
    }

    /**
     * 0 up to 1920x1088, 1 up to 4096x2304, 2 above. The longer axis is compared with the longer
     * bound, so orientation does not matter; an unknown size counts as 0.
     */
    public static int sizeClass(int width, int height) {
        // Examples: a 1080x1920 portrait has long side 1920 and short side 1080, so class 0;
        // 3840x2160 is class 1; 7680x4320 is class 2.
        if (width <= 0 || height <= 0) {
            return 0;
        }
        int frameLong = Math.max(width, height);
        int frameShort = Math.min(width, height);
        if (frameLong <= HD_WIDTH && frameShort <= HD_HEIGHT) {
            return 0;
        }
        return frameLong <= UHD_WIDTH && frameShort <= UHD_HEIGHT ? 1 : 2;
    }

    /** The decoder codec string: profile from the bit depth, level from the size class; H.264 from its SPS when present. */
    public static String codecString(VideoStream stream, byte[] keyFrame, int width, int height) {
        int size = sizeClass(width, height);
        int depth = stream.bitDepth();
        return switch (stream.codec()) {
            case H264 -> avc(keyFrame, size);
            // A depth above 10 and a depth above 8 each pick a different profile part, and each
            // size class picks its own level part.
            case HEVC -> "hev1." + (depth > 10 ? "4.16" : depth > 8 ? "2.4" : "1.6") + ".L"
                    + (size == 0 ? 120 : size == 1 ? 153 : 183) + ".90";
            case VP9 -> CodecString.vp9(depth > 8 ? 2 : 0, size == 0 ? 40 : size == 1 ? 51 : 61, depth);
            case AV1 -> CodecString.av1(depth > 10 ? 2 : 0, size == 0 ? 8 : size == 1 ? 13 : 17, false, depth);
        };
    }

    /** The codec string for encoding: Main profile for H.264, otherwise the decoder's string. */
    public static String encoderCodecString(VideoStream video, int width, int height) {
        int size = sizeClass(width, height);
        if (video.codec() != VideoCodec.H264) {
            // The null key frame is only read for H.264, which never reaches this call.
            return codecString(video, null, width, height);
        }
        // Levels follow the same size-class mapping as the SPS-less fallback in avc.
        return CodecString.avc(0x4D, 0, size == 0 ? 40 : size == 1 ? 51 : 52);
    }

    public static String avc(byte[] keyFrame, int sizeClass) {
        int sps = spsAt(keyFrame);
        if (sps >= 0) {
            // The three bytes after the NAL header are passed as read; spsAt has checked that they
            // exist.
            return CodecString.avc(keyFrame[sps + 1] & 0xFF, keyFrame[sps + 2] & 0xFF, keyFrame[sps + 3] & 0xFF);
        }
        // No SPS: High profile at the size class's level.
        return CodecString.avc(100, 0, sizeClass == 0 ? 40 : sizeClass == 1 ? 51 : 52);
    }

    /**
     * The offset of the first SPS NAL header after an Annex B start code with the profile,
     * constraint and level bytes behind it, or -1.
     */
    public static int spsAt(byte[] unit) {
        if (unit == null) {
            return -1;
        }
        for (int i = 0; i + 6 < unit.length; i++) {
            if (unit[i] != 0 || unit[i + 1] != 0) {
                continue;
            }
            // Accepts a three-byte 00 00 01 or four-byte 00 00 00 01 start code; p is the NAL
            // header right after it. The loop bound keeps the i + 3 look-ahead in range.
            int p = unit[i + 2] == 1 ? i + 3 : unit[i + 2] == 0 && unit[i + 3] == 1 ? i + 4 : -1;
            if (p < 0) {
                continue;
            }
            // The low five bits of the header are nal_unit_type; p + 3 < length ensures the three
            // bytes read by avc are present.
            if (p + 3 < unit.length && (unit[p] & 0x1F) == NAL_SPS) {
                return p;
            }
            // Continue after the start code.
            i = p - 1;
        }
        return -1;
    }

    public static VideoDecoderConfig config(VideoStream stream, byte[] keyFrame, int width, int height) {
        String codec = codecString(stream, keyFrame, width, height);
        // Unknown sizes fall back to 1920x1080 here, while sizeClass treats them as class 0.
        VideoDecoderConfig.Builder config = VideoDecoderConfig
                .of(codec, width > 0 ? width : 1920, height > 0 ? height : 1080)
                .toBuilder()
                .bitDepth(stream.bitDepth())
                .lowLatency(true);
        if (stream.hdr()) {
            config.color(new ColorInfo( // BT.2020 primaries and matrix, PQ or HLG transfer
                    BT2020, stream.transfer() == VideoStream.Transfer.PQ ? PQ : HLG, BT2020, 0, null));
        }
        return config.build();
    }

    public static EncodedChunk chunk(byte[] unit, long ptsMillis, boolean keyframe) {
        // Example: 1500 ms becomes 1 500 000 000 ns.
        return EncodedChunk.builder().data(unit).ptsNanos(ptsMillis * 1_000_000L).key(keyframe).build();
    }
}
