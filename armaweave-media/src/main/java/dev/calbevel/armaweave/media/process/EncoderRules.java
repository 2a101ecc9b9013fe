/*
 * Decides, for a proposed video or audio encoder configuration, whether a worker can serve it and
 * as hardware or software. The decision rests on the worker's probe report: the codecs it encodes,
 * its hardware class and its encode limits, which limits decodes once so they can be passed to
 * each check. Each check returns NO at the first rule that fails and otherwise returns the
 * worker's class.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.AudioEncoderConfig;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.CodecString;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.Hardware;
import dev.calbevel.armaweave.media.VideoEncoderConfig;
import dev.calbevel.armaweave.media.wire.Limit;
import dev.calbevel.armaweave.media.wire.Msg;

/**
 * Which encoder configurations a worker may claim to support, judged from its probe's report.
 */
final class EncoderRules {

    /**
     * H.264 profile_idc values of the High 4:2:2, High 4:4:4 Predictive and CAVLC 4:4:4 Intra
     * profiles, which fourTwoZero rejects.
     */
    private static final int AVC_HIGH_422 = 122;
    private static final int AVC_HIGH_444 = 244;
    private static final int AVC_CAVLC_444 = 44;

    private EncoderRules() {
    }

    /** The encode limits a worker's probe reported, decoded for the rules below. */
    static Limit[] limits(Msg.ProviderInfo info) {
        // One decoded Limit per reported limit, in the same order.
        Limit[] out = new Limit[info.encodeLimits().length];
        for (int i = 0; i < out.length; i++) {
            out[i] = Limit.decode(info.encodeLimits()[i]);
        }
        return out;
    }

    static DecoderProvider.Support video(Msg.ProviderInfo info, Limit[] limits, VideoEncoderConfig c) {
        String codec = c.codec().name();

        // Needs a parseable codec string, an encoder for the codec and a 4:2:0 profile.
        CodecString s = CodecString.parse(c.codecString()).orElse(null);
        if (s == null || !info.encodes(codec) || !fourTwoZero(c.codec(), s.profile())) {
            return DecoderProvider.Support.NO;
        }

        // Profile, bit depth and size must be within every limit reported for the codec.
        for (Limit l : limits) {
            // Limits for other codecs are skipped, and a codec with no reported limit passes this
            // step.
            if (l.codec().equals(codec)
                    && !(l.takes(s.profile(), c.bitDepth()) && l.fits(c.width(), c.height()))) {
                return DecoderProvider.Support.NO;
            }
        }

        // Only single-layer streams are accepted.
        if (c.scalabilityMode() != null && !c.scalabilityMode().equals("L1T1")) {
            return DecoderProvider.Support.NO;
        }

        // Quantizer bitrate mode is not supported.
        if (c.bitrateMode() == VideoEncoderConfig.BitrateMode.QUANTIZER) {
            return DecoderProvider.Support.NO;
        }

        // The configuration's hardware preference decides last.
        return preferred(info.hardware(), c.hardware());
    }

    static DecoderProvider.Support audio(Msg.ProviderInfo info, Limit[] limits, AudioEncoderConfig c) {
        String codec = c.codec().name();

        CodecString s = CodecString.parse(c.codecString()).orElse(null);
        if (s == null || !info.encodes(codec)) {
            return DecoderProvider.Support.NO;
        }

        for (Limit l : limits) {
            // Audio has no bit depth, so 0 is passed; no hardware preference applies, and the
            // result follows only the worker's class.
            if (l.codec().equals(codec) && !l.takes(s.profile(), 0)) {
                return DecoderProvider.Support.NO;
            }
        }

        // Opus takes only its own sample rates, in mono or stereo.
        if (c.codec() == Codec.OPUS && !opusFormat(c.sampleRate(), c.channels())) {
            return DecoderProvider.Support.NO;
        }

        return info.hardware() ? DecoderProvider.Support.HARDWARE : DecoderProvider.Support.SOFTWARE;
    }

    /** The sample rates and channel counts Opus carries. */
    static boolean opusFormat(int rate, int channels) {
        // Example: 48000 Hz stereo passes; 44100 Hz, or three channels, fails.
        return (rate == 8000 || rate == 12000 || rate == 16000 || rate == 24000 || rate == 48000)
                && channels >= 1 && channels <= 2;
    }

    /**
     * Honours an explicit hardware preference against the class of the worker's encoders: a worker of the other class
     * is refused.
     */
    static DecoderProvider.Support preferred(boolean hardware, Hardware preference) {
        // && binds before ||: a hardware worker is refused for PREFER_SOFTWARE and a software one
        // for PREFER_HARDWARE, while any other preference takes the worker's class.
        if (hardware && preference == Hardware.PREFER_SOFTWARE
                || !hardware && preference == Hardware.PREFER_HARDWARE) {
            return DecoderProvider.Support.NO;
        }
        return hardware ? DecoderProvider.Support.HARDWARE : DecoderProvider.Support.SOFTWARE;
    }

    /** Whether the profile is a 4:2:0 one; codecs not listed pass. */
    static boolean fourTwoZero(Codec codec, int profile) {
        return switch (codec) {
            // AVC passes every profile except the three above, so profile numbers not listed also
            // pass.
            case AVC -> profile != AVC_HIGH_422 && profile != AVC_HIGH_444
                    && profile != AVC_CAVLC_444;
            // 1 is Main, 2 is Main10.
            case HEVC -> profile == 1 || profile == 2;
            case AV1 -> profile == 0;
            // Profiles 0 and 2 are the 4:2:0 ones.
            case VP9 -> profile == 0 || profile == 2;
            default -> true;
        };
    }
}
