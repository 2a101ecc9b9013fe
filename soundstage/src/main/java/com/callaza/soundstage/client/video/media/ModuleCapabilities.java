/*
 * Converts the media host's decoder answers into the per-codec VideoCapabilities sent to the
 * server. proven reads a check report: 8-bit proof decides decoding, and the largest 8-bit proven
 * size against UHD_PIXELS decides large. 10-bit proof, taken only when deepShown, decides ten-bit,
 * and the entry carries 95% of the 8-bit smooth pixel rate. claimed instead asks the decoders'
 * supports function at fixed sizes and carries no smooth rate. Both build each entry through
 * support, so the size limits agree, and decodes and describe read the result back.
 */
package com.callaza.soundstage.client.video.media;

import com.callaza.soundstage.core.video.StreamConfigs;
import com.callaza.soundstage.core.video.VideoCapabilities;
import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.VideoStream;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.proof.Report;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Turns the media host's answers into protocol capabilities: either from a
 * check report ({@link #proven}) or from the decoders' own support claims
 * ({@link #claimed}).
 */

public final class ModuleCapabilities {

    private ModuleCapabilities() {
    }

    /**
     * The capabilities proven by a check report: a codec decodes when proven
     * at 8 bits, is large when proven at UHD size, and is ten-bit when the
     * deep setting is on and 10 bits was proven at the same size class.
     *
     * @param report    the check report
     * @param deepShown the current deep setting
     * @return the capabilities
     */
    public static VideoCapabilities proven(final Report report, final boolean deepShown) {
        final Map<VideoCodec, VideoCapabilities.Support> told = new EnumMap<>(VideoCodec.class);
        for (final VideoCodec codec : VideoCodec.values()) {
            final Codec c = StreamConfigs.codec(codec);
            // With a null report every codec gets NONE, so no report means nothing decodes rather
            // than an exception.
            if (report == null || !report.decodes(c, 8)) {
                told.put(codec, VideoCapabilities.Support.NONE);
                continue;
            }

            // Example: 3840x2160 proven gives 8,294,400 pixels, which is large; 2560x1440 gives
            // 3,686,400, which is not.
            final boolean large = report.largestProven(c, 8) >= UHD_PIXELS;
            // A large codec needs 10-bit proof at UHD size too; a codec that is not large needs
            // any 10-bit proof.
            final boolean deep = deepShown && report.decodes(c, 10) && (!large || report.largestProven(c, 10) >= UHD_PIXELS);
            told.put(codec, support(large, deep, smoothPixelsPerSecond(report, c)));
        }

        return VideoCapabilities.of(told);
    }

    /**
     * The decoders' capacity claim: a codec decodes when supported at
     * 1920x1080, is large when supported at 3840x2160, and is ten-bit when
     * the deep setting is on and 10-bit SDR is supported at that size. No
     * smooth rate is claimed.
     *
     * @param supports  the decoders' {@code supports}
     * @param deepShown whether ten-bit is to be claimed too
     * @return the capabilities
     */
    public static VideoCapabilities claimed(
        final Function<VideoDecoderConfig, DecoderProvider.Support> supports,
        final boolean deepShown) {
        final Map<VideoCodec, VideoCapabilities.Support> told = new EnumMap<>(VideoCodec.class);
        for (final VideoCodec codec : VideoCodec.values()) {
            final VideoStream plain = VideoStream.of(codec);
            // Only NO rules a codec out; any other answer from supports counts as supported.
            if (supports.apply(StreamConfigs.config(plain, null, 1920, 1080)) == DecoderProvider.Support.NO) {
                told.put(codec, VideoCapabilities.Support.NONE);
                continue;
            }

            final VideoStream ten = new VideoStream(codec, 10, VideoStream.Transfer.SDR);
            final boolean large = supports.apply(StreamConfigs.config(plain, null, 3840, 2160)) != DecoderProvider.Support.NO;
            told.put(codec, support(
                large,
                deepShown && supports.apply(StreamConfigs.config(ten, null, large ? 3840 : 1920, large ? 2160 : 1080)) != DecoderProvider.Support.NO,
                0));
        }

        return VideoCapabilities.of(told);
    }

    static final long UHD_PIXELS = 3840L * 2160L;

    /**
     * The share of the report's smooth pixel rate that is counted as smooth.
     */
    static final double SMOOTH_SHARE = 0.95;

    static long smoothPixelsPerSecond(final Report report, final Codec codec) {
        // Example: a reported rate of 100,000,000 becomes 95,000,000; floor drops any fraction
        // before the cast.
        return (long) Math.floor(report.smoothPixelRate(codec, 8) * SMOOTH_SHARE);
    }

    /**
     * A decoding codec's support: up to 4096x2304 when large, else
     * 1920x1088.
     *
     * @param large  whether the codec is supported at UHD size
     * @param tenBit whether it is supported at ten bits
     * @param smooth the smooth pixels per second, 0 when unknown
     * @return the support record
     */
    private static VideoCapabilities.Support support(final boolean large, final boolean tenBit, final long smooth) {
        // Both ten-bit fields of the record get the same flag, and decodes is always true because
        // NONE covers the other case.
        return new VideoCapabilities.Support(true, large ? 4096 : 1920, large ? 2304 : 1088, tenBit, tenBit, smooth);
    }

    /**
     * Whether the capabilities allow the stream. Unknown capabilities allow
     * everything; a deep stream needs ten-bit support and at most 10 bits.
     *
     * @param caps   the capabilities, {@code null} = unknown
     * @param stream the stream
     * @return {@code true} when the capabilities do not rule the stream out
     */
    public static boolean decodes(final VideoCapabilities caps, final VideoStream stream) {
        // Null capabilities rule nothing out, so streams are allowed before any claim exists.
        if (caps == null) return true;

        final VideoCapabilities.Support support = caps.support(stream.codec());
        if (!support.decodes()) return false;

        // && binds before ||: a stream that is not deep passes once its codec decodes, while a
        // deep one needs ten-bit support and at most 10 bits, so a 12-bit stream is refused.
        return !stream.deep() || support.tenBit() && stream.bitDepth() <= 10;
    }

    /**
     * A readable line: per decoding codec its largest size, ten-bit support
     * and smooth rate.
     */
    public static String describe(final VideoCapabilities caps) {
        final List<String> parts = new ArrayList<>();
        for (final VideoCodec codec : VideoCodec.values()) {
            final VideoCapabilities.Support support = caps.support(codec);
            if (!support.decodes()) continue;

            // The smooth rate is shown only when one is known
            String smooth;
            // Claims always carry 0, so a line built from a claim shows no rate.
            if (support.smoothPixelsPerSecond() <= 0L) {
                smooth = "";
            } else {
                // Example: 95,000,000 pixels per second prints as ", 95 Mpx/s in time".
                smooth = String.format(Locale.ROOT, ", %.0f Mpx/s in time", support.smoothPixelsPerSecond() / 1_000_000.0);
            }
            parts.add(codec.label() + " up to " + support.maxWidth() + "x" + support.maxHeight() + (support.tenBit() ? " (10-bit)" : "") + smooth);
        }

        // Prints "nothing" when no codec decodes.
        return parts.isEmpty() ? "nothing" : String.join(", ", parts);
    }
}
